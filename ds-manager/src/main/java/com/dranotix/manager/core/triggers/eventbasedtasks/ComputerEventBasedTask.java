package com.dranotix.manager.core.triggers.eventbasedtasks;

import com.dranotix.manager.core.db.EventBasedTaskAction;
import com.dranotix.manager.core.db.EventBasedTaskCondition;
import com.dranotix.manager.core.db.Host;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An event-based task about computers, ready to run: the task with its conditions (all must
 * match the computer; each matches a regular expression against a fact about the computer) and
 * its actions.
 * <p>
 * The facts about a computer come from the caller that fires the event (for what only it knows,
 * such as the vCenter or the NSX security group) and from the providers registered for the
 * conditions ({@link #registerConditionValueProvider}); the core knows the host name, the last
 * IP address used and the platform. A fact is a String, a Collection of Strings (any may match),
 * or, for cloud instance metadata, a Map of keys to values (a pair must match the key and the
 * value).
 */
public class ComputerEventBasedTask implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final Log log = LogFactory.getLog(ComputerEventBasedTask.class);

    /**
     * What a condition matches, by the field name stored in eventbasedtaskconditions.FieldName.
     */
    public enum Condition {
        HOSTNAME("hostname", 1),
        VCENTER_NAME("vcenter", 2),
        CLOUD_PROVIDER("cloudProvider", 3),
        CLOUD_INSTANCE_SECURITY_GROUP("cloudInstanceSecurityGroup", 4),
        CLOUD_INSTANCE_IMAGE_ID("cloudInstanceImageId", 5),
        ESX_NAME("esx", 6),
        FOLDER_NAME("folder", 7),
        PLATFORM("platform", 8),
        APPLIANCE_PROTECTION_AVAILABLE("applianceProtectionAvailable", 9),
        APPLIANCE_PROTECTION_ACTIVATED("applianceProtectionActivated", 10),
        LAST_USED_IP("lastUsedIP", 11),
        CLOUD_INSTANCE_METADATA("cloudInstanceMetadata", 12),
        NSX_SECURITY_GROUP("nsxSecurityGroup", 13),
        CLOUD_VENDOR("cloudVendor", 14),
        GCP_NETWORK_TAG("gcpNetworkTag", 15);

        private final String name;
        private final int value;

        Condition(String name, int value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public int getValue() {
            return value;
        }

        /**
         * The condition of a stored field name; null for none.
         */
        public static Condition forName(String name) {
            for (Condition condition : values()) {
                if (condition.name.equals(name)) {
                    return condition;
                }
            }
            return null;
        }
    }

    /**
     * What a task does to the computer, by the number stored in eventbasedtaskactions.Type.
     */
    public enum Action {
        /** activate the computer's agent, after ParamInt1 seconds */
        ACTIVATION(1),
        DEACTIVATION(2),
        /** assign the policy SecurityProfileID */
        ASSIGN_SECURITYPROFILE(3),
        /** assign the relay group RelayListID */
        ASSIGN_RELAYLIST(4),
        /** move the computer to the group ParamInt1 */
        ASSIGN_HOSTGROUP(5);

        private final int value;

        Action(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public int intValue() {
            return value;
        }

        /**
         * The action of a number; null for none (and for null).
         */
        public static Action valueOf(Integer value) {
            if (value == null) {
                return null;
            }
            for (Action action : values()) {
                if (action.value == value.intValue()) {
                    return action;
                }
            }
            return null;
        }
    }

    /**
     * The cloud vendors a cloud vendor condition names.
     */
    public enum CloudVendor {
        AWS, AZURE, GCP;

        /**
         * The vendor of a name, whatever its case; null for none.
         */
        public static CloudVendor getCloudVendorByName(String name) {
            if (name == null) {
                return null;
            }
            for (CloudVendor vendor : values()) {
                if (vendor.name().equalsIgnoreCase(name.trim())) {
                    return vendor;
                }
            }
            return null;
        }
    }

    /**
     * Supplies a fact about a computer for a condition.
     */
    public interface IConditionValueProvider {
        /**
         * @return a String, a Collection of Strings or a Map of Strings; null when unknown
         */
        Object getValue(Host host, TNSession session) throws SQLException;
    }

    private static final Map<Condition, IConditionValueProvider> providers = Collections.synchronizedMap(new EnumMap<Condition, IConditionValueProvider>(Condition.class));
    private static final Map<Namespace, Map<CoreEventBasedTaskType.Type, List<Condition>>> unsupportedConditions = new LinkedHashMap<Namespace, Map<CoreEventBasedTaskType.Type, List<Condition>>>();

    static {
        providers.put(Condition.HOSTNAME, (host, session) -> {
            List<String> names = new ArrayList<String>();
            if (host.getHostname() != null) {
                names.add(host.getHostname());
            }
            if (host.getDisplayname() != null && !host.getDisplayname().isEmpty()) {
                names.add(host.getDisplayname());
            }
            return names;
        });
        providers.put(Condition.LAST_USED_IP, (host, session) -> host.getLastIPUsed());
        providers.put(Condition.PLATFORM, (host, session) -> host.getPlatform() == null ? null : String.valueOf(host.getPlatform()));
    }

    public static void registerConditionValueProvider(Condition condition, IConditionValueProvider provider) {
        if (provider == null) {
            providers.remove(condition);
        } else {
            providers.put(condition, provider);
        }
    }

    static IConditionValueProvider getConditionValueProvider(Condition condition) {
        return providers.get(condition);
    }

    /**
     * Conditions the tasks of an event type cannot use (the screens leave them out), kept under
     * the namespace that registered them.
     */
    public static void registerUnsupportedConditions(Namespace namespace, CoreEventBasedTaskType.Type type, List<Condition> conditions) {
        synchronized (unsupportedConditions) {
            List<Condition> list = unsupportedConditions.computeIfAbsent(namespace, ns -> new HashMap<CoreEventBasedTaskType.Type, List<Condition>>())
                    .computeIfAbsent(type, t -> new ArrayList<Condition>());
            for (Condition condition : conditions) {
                if (!list.contains(condition)) {
                    list.add(condition);
                }
            }
        }
    }

    public static void clearUnsupportedConditions(Namespace namespace) {
        synchronized (unsupportedConditions) {
            unsupportedConditions.remove(namespace);
        }
    }

    public static List<Condition> getUnsupportedConditions(CoreEventBasedTaskType.Type type) {
        synchronized (unsupportedConditions) {
            List<Condition> all = new ArrayList<Condition>();
            for (Map<CoreEventBasedTaskType.Type, List<Condition>> byType : unsupportedConditions.values()) {
                for (Condition condition : byType.getOrDefault(type, Collections.<Condition>emptyList())) {
                    if (!all.contains(condition)) {
                        all.add(condition);
                    }
                }
            }
            return all;
        }
    }

    // ------------------------------------------------------------------------------------------------

    /**
     * One condition of a task.
     */
    public static final class TaskCondition implements Serializable {
        private static final long serialVersionUID = 1L;

        private final String fieldName;
        private final Condition condition;
        private final String matches;
        private final String matchesKey;

        public TaskCondition(String fieldName, String matches, String matchesKey) {
            this.fieldName = fieldName;
            this.condition = Condition.forName(fieldName);
            this.matches = matches == null ? "" : matches;
            this.matchesKey = matchesKey;
        }

        public String getFieldName() {
            return fieldName;
        }

        public Condition getCondition() {
            return condition;
        }

        public String getMatches() {
            return matches;
        }

        public String getMatchesKey() {
            return matchesKey;
        }

        /**
         * Whether a fact about the computer meets the condition.
         */
        public boolean matches(Object fact) {
            if (condition == Condition.CLOUD_VENDOR) {
                CloudVendor wanted = CloudVendor.getCloudVendorByName(matches);
                return wanted != null && fact != null && wanted == CloudVendor.getCloudVendorByName(String.valueOf(fact));
            }
            if (fact instanceof Map) {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) fact).entrySet()) {
                    if ((matchesKey == null || regexMatches(matchesKey, String.valueOf(entry.getKey())))
                            && regexMatches(matches, entry.getValue() == null ? "" : String.valueOf(entry.getValue()))) {
                        return true;
                    }
                }
                return false;
            }
            if (fact instanceof Collection) {
                Collection<?> values = (Collection<?>) fact;
                if (values.isEmpty()) {
                    return regexMatches(matches, "");
                }
                for (Object value : values) {
                    if (regexMatches(matches, value == null ? "" : String.valueOf(value))) {
                        return true;
                    }
                }
                return false;
            }
            return regexMatches(matches, fact == null ? "" : String.valueOf(fact));
        }
    }

    /**
     * Whether the whole value matches the regular expression; a pattern that is
     * not a valid regular expression must equal the value.
     */
    static boolean regexMatches(String pattern, String value) {
        try {
            return Pattern.compile(pattern, Pattern.DOTALL).matcher(value).matches();
        } catch (PatternSyntaxException ex) {
            return pattern.equalsIgnoreCase(value);
        }
    }

    /**
     * One action of a task.
     */
    public static final class TaskAction implements Serializable {
        private static final long serialVersionUID = 1L;

        private final Action action;
        private final Integer paramInt1;
        private final Integer securityProfileID;
        private final Integer relayListID;

        public TaskAction(Action action, Integer paramInt1, Integer securityProfileID, Integer relayListID) {
            this.action = action;
            this.paramInt1 = paramInt1;
            this.securityProfileID = securityProfileID;
            this.relayListID = relayListID;
        }

        public Action getAction() {
            return action;
        }

        public Integer getParamInt1() {
            return paramInt1;
        }

        public Integer getSecurityProfileID() {
            return securityProfileID;
        }

        public Integer getRelayListID() {
            return relayListID;
        }
    }

    private final Integer scheduledTaskID;
    private final String name;
    private final CoreEventBasedTaskType.Type type;
    private final List<TaskCondition> conditions;
    private final List<TaskAction> actions;

    public ComputerEventBasedTask(Integer scheduledTaskID, String name, CoreEventBasedTaskType.Type type, List<TaskCondition> conditions,
            List<TaskAction> actions) {
        this.scheduledTaskID = scheduledTaskID;
        this.name = name;
        this.type = type;
        this.conditions = Collections.unmodifiableList(new ArrayList<TaskCondition>(conditions));
        this.actions = Collections.unmodifiableList(new ArrayList<TaskAction>(actions));
    }

    /**
     * The task with its stored conditions and actions.
     *
     * @param type - the task's event (CoreEventBasedTaskType number)
     */
    public static ComputerEventBasedTask of(Integer scheduledTaskID, String name, Integer type, List<EventBasedTaskCondition> conditions,
            List<EventBasedTaskAction> actions) {
        List<TaskCondition> taskConditions = new ArrayList<TaskCondition>();
        for (EventBasedTaskCondition condition : conditions) {
            taskConditions.add(new TaskCondition(condition.getFieldName(), condition.getMatches(), condition.getMatchesKey()));
        }
        List<TaskAction> taskActions = new ArrayList<TaskAction>();
        for (EventBasedTaskAction action : actions) {
            Action kind = Action.valueOf(action.getType());
            if (kind == null) {
                log.warn("Event-based task " + name + " has an action of unknown type " + action.getType());
                continue;
            }
            taskActions.add(new TaskAction(kind, action.getParamInt1(), action.getSecurityProfileID(), action.getRelayListID()));
        }
        return new ComputerEventBasedTask(scheduledTaskID, name, CoreEventBasedTaskType.Type.valueOf(type), taskConditions, taskActions);
    }

    public Integer getScheduledTaskID() {
        return scheduledTaskID;
    }

    public String getName() {
        return name;
    }

    public CoreEventBasedTaskType.Type getType() {
        return type;
    }

    public List<TaskCondition> getConditions() {
        return conditions;
    }

    public List<TaskAction> getActions() {
        return actions;
    }

    /**
     * Whether the computer meets every condition. The facts given win over those the providers
     * supply; conditions of fields nothing knows about do not match.
     */
    public boolean matches(Host host, Map<Condition, Object> facts, TNSession session) throws SQLException {
        Map<Condition, Object> known = new HashMap<Condition, Object>();
        for (TaskCondition condition : conditions) {
            Condition kind = condition.getCondition();
            if (kind == null) {
                log.debug("Event-based task " + name + " has a condition on the unknown field " + condition.getFieldName());
                return false;
            }
            Object fact;
            if (facts != null && facts.containsKey(kind)) {
                fact = facts.get(kind);
            } else if (known.containsKey(kind)) {
                fact = known.get(kind);
            } else {
                IConditionValueProvider provider = getConditionValueProvider(kind);
                fact = provider == null || host == null ? null : provider.getValue(host, session);
                known.put(kind, fact);
            }
            if (!condition.matches(fact)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return "ComputerEventBasedTask[" + scheduledTaskID + " " + name + " " + type + ", " + conditions.size() + " conditions, " + actions.size()
                + " actions]";
    }

    static String lower(String s) {
        return s == null ? null : s.toLowerCase(Locale.ROOT);
    }
}

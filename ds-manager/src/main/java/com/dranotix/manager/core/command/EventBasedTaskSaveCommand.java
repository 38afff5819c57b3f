/*
 * Builds a new event-based task and, unless summaryOnly is set, stores it in one transaction.
 * authorize needs TASK_CREATE, plus the same right on securityProfileID when one is given.
 * transactionBody checks the name, type and actions only when storing, then builds both summary
 * strings from resources and database names. It saves and audits the task row, then saves each
 * condition and action with the new task's ID. The triggers are reloaded only after a real save.
 * getSaved, getActionsString and getConditionsString return the results.
 */
package com.dranotix.manager.core.command;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.db.EventBasedTaskAction;
import com.dranotix.manager.core.db.EventBasedTaskCondition;
import com.dranotix.manager.core.db.HostGroup;
import com.dranotix.manager.core.db.HostGroupPeer;
import com.dranotix.manager.core.db.RelayList;
import com.dranotix.manager.core.db.RelayListPeer;
import com.dranotix.manager.core.db.ScheduledTask;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SecurityProfilePeer;
import com.dranotix.manager.core.triggers.Triggers;
import com.dranotix.manager.core.triggers.eventbasedtasks.ComputerEventBasedTask;
import com.dranotix.manager.core.triggers.eventbasedtasks.CoreEventBasedTaskType;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Creates an event-based task: a scheduled task row whose type is the event
 * ({@link CoreEventBasedTaskType.Type}), with its actions and conditions (TASK_CREATE). The
 * actions and conditions are validated, and the summary strings the wizard shows are built.
 * With summaryOnly nothing is stored: the command only validates and builds the summary.
 */
public class EventBasedTaskSaveCommand extends TransactionalCommand implements ISaveCommand {

    private final String name;
    private final Namespace namespace;
    private final CoreEventBasedTaskType.Type type;
    private final boolean enabled;
    private final Integer securityProfileID;
    private final List<EventBasedTaskAction> actions;
    private final List<EventBasedTaskCondition> conditions;
    private final boolean summaryOnly;

    private ScheduledTask saved;
    private String actionsString = "";
    private String conditionsString = "";

    public EventBasedTaskSaveCommand(ILimitedContext context, String name, Namespace namespace, CoreEventBasedTaskType.Type type,
            boolean enabled, Integer securityProfileID, List<EventBasedTaskAction> actions, List<EventBasedTaskCondition> conditions,
            boolean summaryOnly) {
        super(context);
        this.name = name;
        this.namespace = namespace;
        this.type = type;
        this.enabled = enabled;
        this.securityProfileID = securityProfileID;
        // Null lists become empty ones, so the loops and the isEmpty check need no null test.
        // Non-null lists are kept by reference, not copied, so their own items are the objects
        // that get the task ID and are saved.
        this.actions = actions == null ? Collections.<EventBasedTaskAction>emptyList() : actions;
        this.conditions = conditions == null ? Collections.<EventBasedTaskCondition>emptyList() : conditions;
        this.summaryOnly = summaryOnly;
    }

    @Override
    protected void authorize() throws AuthorizationException {
        if (!can(Rights.Right.TASK_CREATE)) {
            throw new AuthorizationException();
        }
        // The general right is checked first. A given profile must also pass the per-profile
        // check, so TASK_CREATE alone is not enough for a profile the context may not use.
        if (securityProfileID != null && !canWithSecurityProfile(Rights.Right.TASK_CREATE, securityProfileID)) {
            throw new AuthorizationException();
        }
    }

    @Override
    protected void transactionBody(TNTransaction transaction) throws Exception {
        // The required fields are checked only when storing, so a summary can be built for a
        // wizard that is not filled in yet.
        if (!summaryOnly) {
            if (name == null || name.trim().isEmpty()) {
                throw new ValidationException(new Resource(CoreNamespace.CNS, "error.nameRequired"));
            }
            if (type == null || type == CoreEventBasedTaskType.Type.NONE) {
                throw new ValidationException(new Resource(CoreNamespace.CNS, "error.eventBasedTaskWithoutType"));
            }
            if (actions.isEmpty()) {
                throw new ValidationException(new Resource(CoreNamespace.CNS, "error.eventBasedTaskWithoutAction"));
            }
        }
        actionsString = describeActions(transaction);
        conditionsString = describeConditions();
        if (summaryOnly) {
            return;
        }

        ScheduledTask task = new ScheduledTask();
        // The checks above ensure that name is non-null and non-blank here, and that type is
        // non-null and not NONE.
        task.setName(name.trim());
        task.setType(type.intValue());
        // event-based tasks are the ones with an event
        task.setEventType(Integer.valueOf(type.intValue()));
        task.setEnabled(enabled);
        if (namespace != null) {
            task.setNameSpace(namespace.toString());
        }
        // The task is saved before the loops, so that each condition and action below can take the
        // task's ID.
        task.save(transaction);
        task.auditCreated(transaction);

        // Each condition is validated just before it is saved. A failure throws partway through,
        // after the task and any earlier rows were written in this transaction.
        for (EventBasedTaskCondition condition : conditions) {
            condition.setScheduledTaskID(task.getScheduledTaskID());
            condition.validate();
            condition.save(transaction);
        }
        for (EventBasedTaskAction action : actions) {
            action.setScheduledTaskID(task.getScheduledTaskID());
            action.validate();
            action.save(transaction);
        }
        saved = task;
    }

    @Override
    protected void postTransactionBody() throws Exception {
        // A summary-only run writes nothing, so the triggers are reloaded only when a task was
        // stored.
        if (!summaryOnly) {
            Triggers.reloadTriggers(true, context);
        }
    }

    private String describeActions(TNSession session) throws SQLException {
        List<String> parts = new ArrayList<>();
        for (EventBasedTaskAction action : actions) {
            // When the lookup gives null, the action is left out of the summary and nothing fails.
            ComputerEventBasedTask.Action kind = ComputerEventBasedTask.Action.valueOf(action.getType());
            if (kind == null) {
                continue;
            }
            Object parameter;
            // For profile, relay list and group assignments, the text parameter is the object's
            // name from the database. For every other kind it is the action's first integer
            // parameter, or 0 when that is null.
            switch (kind) {
                case ASSIGN_SECURITYPROFILE:
                    parameter = securityProfileName(action.getSecurityProfileID(), session);
                    break;
                case ASSIGN_RELAYLIST:
                    parameter = relayListName(action.getRelayListID(), session);
                    break;
                case ASSIGN_HOSTGROUP:
                    parameter = hostGroupName(action.getParamInt1(), session);
                    break;
                default:
                    parameter = action.getParamInt1() == null ? Integer.valueOf(0) : action.getParamInt1();
            }
            // The resource key is "eventBasedTasks.action." followed by the kind's value, and the
            // text is formatted with the parameter. The parts are joined with ", ", so an empty
            // action list gives an empty string.
            parts.add(new Resource(CoreNamespace.CNS, "eventBasedTasks.action." + kind.getValue()).format(context, parameter));
        }
        return String.join(", ", parts);
    }

    private String describeConditions() {
        List<String> parts = new ArrayList<>();
        for (EventBasedTaskCondition condition : conditions) {
            ComputerEventBasedTask.Condition kind = ComputerEventBasedTask.Condition.forName(condition.getFieldName());
            // A field name that maps to no known condition kind is shown as it is; String.valueOf
            // turns a null name into "null". Known kinds use their resource text.
            String field = kind == null ? String.valueOf(condition.getFieldName())
                    : new Resource(CoreNamespace.CNS, "eventBasedTasks.condition." + kind.getName()).getString(context);
            // A non-empty matches key is appended in brackets, so field "Tag" with key "env"
            // becomes "Tag [env]".
            if (condition.getMatchesKey() != null && !condition.getMatchesKey().isEmpty()) {
                field = field + " [" + condition.getMatchesKey() + "]";
            }
            parts.add(new Resource(CoreNamespace.CNS, "eventBasedTasks.conditionMatches").format(context, field, condition.getMatches()));
        }
        // With no conditions, the summary is a fixed no-conditions text rather than an empty
        // string, unlike the action summary.
        if (parts.isEmpty()) {
            return new Resource(CoreNamespace.CNS, "eventBasedTasks.noConditions").getString(context);
        }
        return String.join(", ", parts);
    }

    /**
     * A null ID gives an empty name and skips the lookup. An ID with no profile falls back to the
     * ID's own text, so 42 gives "42".
     */
    private static String securityProfileName(Integer id, TNSession session) throws SQLException {
        if (id == null) {
            return "";
        }
        SecurityProfile profile = SecurityProfilePeer.retrieveByPKNoExtensions(id, session);
        return profile == null ? String.valueOf(id) : profile.getName();
    }

    private static String relayListName(Integer id, TNSession session) throws SQLException {
        // A missing relay list gives an empty name, not the ID's text as the other two lookups
        // give.
        RelayList list = RelayListPeer.retrieveByPK(id, session);
        return list == null ? "" : list.getName();
    }

    /**
     * Follows the same rules as securityProfileName: an empty name for a null ID, and the ID's
     * text when the group is missing.
     */
    private static String hostGroupName(Integer id, TNSession session) throws SQLException {
        if (id == null) {
            return "";
        }
        HostGroup group = HostGroupPeer.retrieveByPK(id, session);
        return group == null ? String.valueOf(id) : group.getName();
    }

    /** The task stored by the last run; null in summary mode. */
    @Override
    public ScheduledTask getSaved() {
        return saved;
    }

    /** The actions, as the wizard's summary shows them. */
    public String getActionsString() {
        return actionsString;
    }

    /** The conditions, as the wizard's summary shows them. */
    public String getConditionsString() {
        return conditionsString;
    }
}

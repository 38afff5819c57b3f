package com.dranotix.manager.core.util;

import com.dranotix.manager.core.db.IDependency;
import com.dranotix.persistence1.TNPersistentObject;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Rule dependencies: a rule may require other rules (by TBUID), and a rule may be marked as
 * assignable only together with a rule that requires it. Each module registers a provider that
 * reads its rules and knows the bridge tables that assign them to computers and policies.
 */
public class DependencyUtilities {

    /** Providers by name (for example "dpi"), with the namespace that registered each. */
    private static final Map<String, DependencyProvider> providers = new ConcurrentHashMap<>();
    private static final Map<String, Namespace> providerNamespaces = new ConcurrentHashMap<>();

    private DependencyUtilities() {
    }

    // ------------------------------------------------------------------ bridge resolvers

    /**
     * The bridge table that assigns a module's rules to one kind of object.
     */
    public abstract static class DependencyResolver {

        /**
         * A new, empty bridge row.
         */
        public abstract TNPersistentObject getNewBridge();

        /**
         * The bridge rows of the object.
         */
        public abstract List<? extends TNPersistentObject> getCurrentBridges(Integer referenceID, TNSession connection) throws SQLException;

        /**
         * Deletes the object's bridge rows of the rules.
         */
        public abstract void doDelete(Integer referenceID, Object[] dependentIDs, TNSession connection) throws SQLException;
    }

    /** Assignments to computers. */
    public abstract static class DependencyResolverHost extends DependencyResolver {
    }

    /** Assignments to policies. */
    public abstract static class DependencyResolverSecurityProfile extends DependencyResolver {
    }

    /** Assignments to computers that may also be made per network interface. */
    public abstract static class DependencyResolverHostInterface extends DependencyResolverHost {

        public abstract TNPersistentObject getNewHostInterfaceBridge();

        public abstract List<? extends TNPersistentObject> getCurrentHostInterfaceBridges(Integer hostID, TNSession connection) throws SQLException;
    }

    /** Assignments to policies that may also be made per interface type. */
    public abstract static class DependencyResolverInterfaceType extends DependencyResolverSecurityProfile {

        public abstract TNPersistentObject getNewInterfaceTypeBridge();

        public abstract List<? extends TNPersistentObject> getCurrentInterfaceTypeBridges(Integer securityProfileID, TNSession connection)
                throws SQLException;

        /**
         * Deletes the policy's bridge rows of the rules for one interface type.
         */
        public abstract void doDelete(Integer securityProfileID, Object[] dependentIDs, Integer interfaceTypeID, TNSession connection)
                throws SQLException;
    }

    /**
     * What a module tells about its rules' dependencies.
     */
    public abstract static class DependencyProvider {

        private final DependencyResolverHost hostResolver;
        private final DependencyResolverSecurityProfile securityProfileResolver;

        protected DependencyProvider(DependencyResolverHost hostResolver, DependencyResolverSecurityProfile securityProfileResolver) {
            this.hostResolver = hostResolver;
            this.securityProfileResolver = securityProfileResolver;
        }

        public DependencyResolverHost getHostResolver() {
            return hostResolver;
        }

        public DependencyResolverSecurityProfile getSecurityProfileResolver() {
            return securityProfileResolver;
        }

        /**
         * The module's rules, with at least their ID, TBUID, required TBUIDs, name and flags.
         */
        public abstract List<? extends IDependency> getDependentObjects(TNSession connection) throws SQLException;
    }

    public static void registerDependencyProvider(Namespace namespace, String providerName, DependencyProvider provider)
            throws IllegalArgumentException {
        if (providers.putIfAbsent(providerName, provider) != null) {
            throw new IllegalArgumentException("A dependency provider named " + providerName + " is already registered");
        }
        providerNamespaces.put(providerName, namespace);
    }

    public static void deregisterAllProviders(Namespace namespace) {
        for (Map.Entry<String, Namespace> entry : new HashMap<>(providerNamespaces).entrySet()) {
            if (entry.getValue().equals(namespace)) {
                providers.remove(entry.getKey());
                providerNamespaces.remove(entry.getKey());
            }
        }
    }

    public static DependencyProvider getDependencyProvider(String providerName) {
        return providers.get(providerName);
    }

    // ------------------------------------------------------------------ the dependency set

    /**
     * The dependencies of all rules of one provider, by rule ID.
     */
    public static class DependencySet {

        /** Rule ID to the IDs of the rules it requires, in the order they are named. */
        private final Map<Integer, List<Integer>> dependencies = new LinkedHashMap<>();
        /** Rules that may be assigned only with a rule that requires them. */
        private final Set<Integer> cannotAssignAlone = new HashSet<>();
        private final Map<Integer, String> names = new LinkedHashMap<>();

        public DependencySet(List<? extends IDependency> rules) {
            Map<String, Integer> idByTBUID = new HashMap<>();
            for (IDependency rule : rules) {
                if (rule.getTBUID() != null && !rule.getTBUID().isEmpty()) {
                    idByTBUID.put(rule.getTBUID(), rule.getID());
                }
            }
            for (IDependency rule : rules) {
                names.put(rule.getID(), rule.getFullName());
                if (rule.getFlagRequiresDependentFilterForAssignment()) {
                    cannotAssignAlone.add(rule.getID());
                }
                String[] required = rule.getRequiresTBUIDArray();
                if (required != null && required.length > 0) {
                    List<Integer> ids = new ArrayList<>();
                    for (String tbuid : required) {
                        Integer id = idByTBUID.get(tbuid);
                        if (id != null && !id.equals(rule.getID())) {
                            ids.add(id);
                        }
                    }
                    if (!ids.isEmpty()) {
                        dependencies.put(rule.getID(), ids);
                    }
                }
            }
        }

        /**
         * The rules the rule requires, or null when it requires none.
         */
        public List<Integer> getDependency(Integer ruleID) {
            List<Integer> ids = dependencies.get(ruleID);
            return ids == null ? null : Collections.unmodifiableList(ids);
        }

        public boolean canAssignAlone(Integer ruleID) {
            return !cannotAssignAlone.contains(ruleID);
        }

        public String getName(Integer ruleID) {
            return names.get(ruleID);
        }

        /**
         * "name = {}; name[id] = [dep, dep]; ..." for the screens' scripts.
         */
        public String getDependencyMapInJavascript(String arrayName) {
            StringBuilder js = new StringBuilder(arrayName).append(" = {};\n");
            for (Map.Entry<Integer, List<Integer>> entry : dependencies.entrySet()) {
                js.append(arrayName).append('[').append(entry.getKey()).append("] = [");
                for (int i = 0; i < entry.getValue().size(); i++) {
                    js.append(i == 0 ? "" : ",").append(entry.getValue().get(i));
                }
                js.append("];\n");
            }
            return js.toString();
        }

        public String getCannotAssignAloneMapInJavascript(String arrayName) {
            StringBuilder js = new StringBuilder(arrayName).append(" = {};\n");
            for (Integer id : cannotAssignAlone) {
                js.append(arrayName).append('[').append(id).append("] = true;\n");
            }
            return js.toString();
        }

        public String getNameMapInJavascript(String arrayName) {
            StringBuilder js = new StringBuilder(arrayName).append(" = {};\n");
            for (Map.Entry<Integer, String> entry : names.entrySet()) {
                js.append(arrayName).append('[').append(entry.getKey()).append("] = '").append(escape(entry.getValue())).append("';\n");
            }
            return js.toString();
        }

        private static String escape(String s) {
            if (s == null) {
                return "";
            }
            StringBuilder out = new StringBuilder(s.length());
            for (char c : s.toCharArray()) {
                switch (c) {
                    case '\\':
                        out.append("\\\\");
                        break;
                    case '\'':
                        out.append("\\'");
                        break;
                    case '\n':
                        out.append("\\n");
                        break;
                    case '\r':
                        out.append("\\r");
                        break;
                    case '<':
                        out.append("\\x3C");
                        break;
                    default:
                        out.append(c);
                }
            }
            return out.toString();
        }
    }

    /**
     * The dependencies of the rules of the named provider.
     *
     * @throws IllegalArgumentException when no provider has the name
     */
    public static DependencySet getDependencySet(String providerName, TNSession connection) throws SQLException {
        DependencyProvider provider = providers.get(providerName);
        if (provider == null) {
            throw new IllegalArgumentException("No dependency provider named " + providerName);
        }
        return new DependencySet(provider.getDependentObjects(connection));
    }

    /**
     * For the rules that are to be assigned (desired): adds to toAssign every rule they require,
     * at any depth, that is not among them; adds to toRemove every rule among them that may not be
     * assigned alone and that no rule of the resulting set requires.
     */
    public static void getMissingDependencyIDs(DependencySet dependencySet, Set<Integer> desired, Set<Integer> toAssign,
            Set<Integer> toRemove) {
        Set<Integer> all = new HashSet<>(desired);
        List<Integer> todo = new ArrayList<>(desired);
        while (!todo.isEmpty()) {
            Integer ruleID = todo.remove(todo.size() - 1);
            List<Integer> required = dependencySet.getDependency(ruleID);
            if (required != null) {
                for (Integer requiredID : required) {
                    if (all.add(requiredID)) {
                        toAssign.add(requiredID);
                        todo.add(requiredID);
                    }
                }
            }
        }
        Set<Integer> requiredByOthers = new HashSet<>();
        for (Integer ruleID : all) {
            List<Integer> required = dependencySet.getDependency(ruleID);
            if (required != null) {
                requiredByOthers.addAll(required);
            }
        }
        for (Integer ruleID : desired) {
            if (!dependencySet.canAssignAlone(ruleID) && !requiredByOthers.contains(ruleID)) {
                toRemove.add(ruleID);
            }
        }
    }
}

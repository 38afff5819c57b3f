/*
 * Keeps a static, ordered registry of rights groups, where each group is a described set of rights
 * with an optional icon and visibility tester. The core groups are built through core() and
 * registered under the core namespace by the static block; other namespaces add and remove theirs
 * through the register and deregister methods, each of which locks the registry list.
 * getAllRightsGroups copies the registry, and getUnusedRights compares that copy with
 * Rights.getAllRights to find the rights no group holds, which checkForRightsNotInGroup logs.
 */
package com.pelsavio.ds.platform.objects.security;

import com.pelsavio.ds.platform.objects.AbstractVisibilityTester;
import com.pelsavio.ds.platform.objects.AssetPath;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.Resource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Rights shown together on the role screens (all the rights on contacts, for example). A right
 * that no registered group holds is not offered and not reported by the API
 * ({@link #getUnusedRights()}). The core's groups are registered when this class loads; plug-ins
 * register theirs per namespace (RightsManager).
 */
public class RightsGroup implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final Log log = LogFactory.getLog(RightsGroup.class);

    /**
     * Each entry pairs a group with the namespace that registered it, kept in insertion order.
     * Every access synchronizes on this list. It is declared above the static block so that it
     * already exists when that block adds the core groups.
     */
    private static final List<Registration> registered = new ArrayList<>();

    private final Resource description;
    private final Rights[] members;
    private final AssetPath icon;
    /**
     * Null means the group is always shown; core() and the three-argument constructor always leave
     * it null.
     */
    private final AbstractVisibilityTester visibilityTester;

    /**
     * Passes a null tester, so groups built this way are always shown.
     */
    public RightsGroup(Resource description, Rights[] members, AssetPath icon) {
        this(description, members, icon, null);
    }

    /**
     * @param visibilityTester decides when the group is shown; null to always show it
     */
    public RightsGroup(Resource description, Rights[] members, AssetPath icon, AbstractVisibilityTester visibilityTester) {
        this.description = description;
        // The array is copied so that later changes to the caller's array don't alter the group;
        // only the array is copied, and the Rights elements are shared. Null becomes an empty
        // array, so getMembers and getUnusedRights can iterate without a null check.
        this.members = members == null ? new Rights[0] : members.clone();
        this.icon = icon;
        this.visibilityTester = visibilityTester;
    }

    /**
     * Only the first five groups are public; the later ones are private and reachable only through
     * the registry.
     */
    public static final RightsGroup ADMIN_RIGHTS_GROUP = core("administrators", Rights.Right.ADMINISTRATOR_CREATE,
                    Rights.Right.ADMINISTRATOR_DELETE,
                    Rights.Right.ADMINISTRATOR_UPDATE,
                    Rights.Right.ADMINISTRATOR_VIEW);
    public static final RightsGroup ADMIN_ROLES_RIGHTS_GROUP = core("administratorRoles", Rights.Right.ADMINISTRATOR_ROLE_CREATE,
                    Rights.Right.ADMINISTRATOR_ROLE_DELETE,
                    Rights.Right.ADMINISTRATOR_ROLE_UPDATE,
                    Rights.Right.ADMINISTRATOR_ROLE_VIEW);
    public static final RightsGroup API_KEY_RIGHTS_GROUP = core("apiKeys", Rights.Right.API_KEY_CREATE,
                    Rights.Right.API_KEY_DELETE,
                    Rights.Right.API_KEY_UPDATE,
                    Rights.Right.API_KEY_VIEW);
    public static final RightsGroup MULTI_TENANT_RIGHTS_GROUP = core("multiTenant", Rights.Right.CREATE_AND_EDIT_TENANT_DATABASE_SERVERS,
                    Rights.Right.CREATE_TENANTS,
                    Rights.Right.DELETE_TENANTS,
                    Rights.Right.DELETE_TENANT_DATABASE_SERVERS,
                    Rights.Right.EDIT_TENANT_ACCOUNT_DETAILS,
                    Rights.Right.EDIT_TENANT_FEATURES,
                    Rights.Right.EDIT_TENANT_GENERAL_PROPERTIES,
                    Rights.Right.EDIT_TENANT_MODULES,
                    Rights.Right.EDIT_TENANT_SETTINGS,
                    Rights.Right.MANAGE_TENANT_APIKEYS,
                    Rights.Right.SIGN_IN_AS_TENANT,
                    Rights.Right.VIEW_TENANTS);
    public static final RightsGroup SCAN_CACHES_RIGHTS_GROUP = core("scanCaches", Rights.Right.MANAGE_SCAN_CACHE);
    private static final RightsGroup HOSTS_RIGHTS_GROUP = core("computers", Rights.QualifiedRight.HOST_CREATE,
                    Rights.QualifiedRight.HOST_UPDATE,
                    Rights.QualifiedRight.HOST_DELETE,
                    Rights.QualifiedRight.HOST_GROUP_ADD_AND_REMOVE,
                    Rights.QualifiedRight.HOST_TAG,
                    Rights.Right.HOST_ASSET_IMPORTANCE_CREATE,
                    Rights.Right.HOST_ASSET_IMPORTANCE_DELETE,
                    Rights.Right.HOST_ASSET_IMPORTANCE_UPDATE,
                    Rights.Right.HOST_IMPORT,
                    Rights.Right.HOST_STATUS_LOGS_DELETE,
                    Rights.Right.MANAGE_CLOUD,
                    Rights.Right.MANAGE_DIRECTORIES,
                    Rights.Right.MANAGE_VIRTUAL,
                    Rights.Right.VIEW_NON_HOST,
                    Rights.Right.VIEW_OTHER_HOSTS);
    private static final RightsGroup SECURITY_PROFILES_RIGHTS_GROUP = core("policies", Rights.QualifiedRight.SECURITY_PROFILE_UPDATE,
                    Rights.QualifiedRight.SECURITY_PROFILE_DELETE,
                    Rights.Right.SECURITY_OBJECT_IMPORT,
                    Rights.Right.SECURITY_PROFILE_CREATE,
                    Rights.Right.VIEW_OTHER_SECURITY_PROFILES);
    private static final RightsGroup ALERTS_RIGHTS_GROUP = core("alerts", Rights.QualifiedRight.ALERTS_DISMISS,
                    Rights.Right.ALERTS_DISMISS,
                    Rights.Right.ALERT_TYPE_UPDATE);
    private static final RightsGroup CONTACTS_RIGHTS_GROUP = core("contacts", Rights.Right.CONTACT_CREATE,
                    Rights.Right.CONTACT_DELETE,
                    Rights.Right.CONTACT_UPDATE,
                    Rights.Right.CONTACT_VIEW);
    private static final RightsGroup LISTS_RIGHTS_GROUP = core("lists", Rights.Right.IP_LIST_CREATE,
                    Rights.Right.IP_LIST_DELETE,
                    Rights.Right.IP_LIST_UPDATE,
                    Rights.Right.PORT_LIST_CREATE,
                    Rights.Right.PORT_LIST_DELETE,
                    Rights.Right.PORT_LIST_UPDATE);
    private static final RightsGroup PROXIES_RIGHTS_GROUP = core("proxies", Rights.Right.PROXY_CREATE,
                    Rights.Right.PROXY_DELETE,
                    Rights.Right.PROXY_UPDATE);
    private static final RightsGroup RELAYS_RIGHTS_GROUP = core("relayGroups", Rights.Right.RELAY_LIST_CREATE,
                    Rights.Right.RELAY_LIST_DELETE,
                    Rights.Right.RELAY_LIST_UPDATE);
    private static final RightsGroup SCHEDULES_RIGHTS_GROUP = core("schedules", Rights.Right.SCHEDULE_CREATE,
                    Rights.Right.SCHEDULE_DELETE,
                    Rights.Right.SCHEDULE_UPDATE);
    private static final RightsGroup TASKS_RIGHTS_GROUP = core("scheduledTasks", Rights.Right.TASK_CREATE,
                    Rights.Right.TASK_DELETE,
                    Rights.Right.TASK_EXECUTE,
                    Rights.Right.TASK_UPDATE,
                    Rights.Right.TASK_VIEW);
    private static final RightsGroup SETTINGS_RIGHTS_GROUP = core("settings", Rights.Right.EXPERT_SETTINGS_UPDATE,
                    Rights.Right.EXPERT_SETTINGS_VIEW,
                    Rights.Right.SETTINGS_UPDATE,
                    Rights.Right.SETTINGS_VIEW);
    private static final RightsGroup SYSLOG_RIGHTS_GROUP = core("syslogConfigurations", Rights.Right.SYSLOG_CONFIGURATION_CREATE,
                    Rights.Right.SYSLOG_CONFIGURATION_DELETE,
                    Rights.Right.SYSLOG_CONFIGURATION_UPDATE);
    private static final RightsGroup CERTIFICATES_RIGHTS_GROUP = core("certificates", Rights.Right.SSL_CERTIFICATE_CREATE,
                    Rights.Right.SSL_CERTIFICATE_DELETE);
    private static final RightsGroup SAML_RIGHTS_GROUP = core("identityProviders", Rights.Right.SAML_IDENTITY_PROVIDER_CREATE,
                    Rights.Right.SAML_IDENTITY_PROVIDER_DELETE,
                    Rights.Right.SAML_IDENTITY_PROVIDER_UPDATE,
                    Rights.Right.SAML_IDENTITY_PROVIDER_VIEW);
    private static final RightsGroup LICENSE_RIGHTS_GROUP = core("license", Rights.Right.LICENSE_CHANGE,
                    Rights.Right.LICENSE_VIEW);
    private static final RightsGroup TAGS_RIGHTS_GROUP = core("tags", Rights.Right.AUTO_TAG_RULE_DELETE,
                    Rights.Right.AUTO_TAG_RULE_RUN,
                    Rights.Right.AUTO_TAG_RULE_UPDATE,
                    Rights.Right.TAG,
                    Rights.Right.TAG_DELETE);
    private static final RightsGroup UPDATES_RIGHTS_GROUP = core("updates", Rights.Right.AGENT_INSTALLER_CREATE,
                    Rights.Right.AGENT_INSTALLER_DELETE,
                    Rights.Right.AGENT_INSTALLER_UPDATE,
                    Rights.Right.AGENT_VERSION_CONTROL_UPDATE,
                    Rights.Right.DEEP_SECURITY_RULE_UPDATES_DELETE,
                    Rights.Right.MANAGE_UPDATE_COMPONENTS,
                    Rights.Right.MANAGE_UPDATE_VIEW);
    private static final RightsGroup SYSTEM_RIGHTS_GROUP = core("system", Rights.Right.DIAGNOSTIC_CREATE,
                    Rights.Right.MANAGE_EXTENSIONS,
                    Rights.Right.MANAGE_NODES,
                    Rights.Right.SNS_CONFIGURATION_VIEW,
                    Rights.Right.SNS_STATUS_UPDATE,
                    Rights.Right.SUSPICIOUS_OJBECTS_UPDATE,
                    Rights.Right.SYSTEM_INFORMATION_VIEW);

    static {

        // Registration order here becomes the order that getAllRightsGroups returns, so reordering
        // these calls reorders the core groups for callers.
        registerRightGroup(CoreNamespace.CNS, ADMIN_RIGHTS_GROUP);
        registerRightGroup(CoreNamespace.CNS, ADMIN_ROLES_RIGHTS_GROUP);
        registerRightGroup(CoreNamespace.CNS, API_KEY_RIGHTS_GROUP);
        registerRightGroup(CoreNamespace.CNS, MULTI_TENANT_RIGHTS_GROUP);
        registerRightGroup(CoreNamespace.CNS, SCAN_CACHES_RIGHTS_GROUP);
        registerRightGroup(CoreNamespace.CNS, HOSTS_RIGHTS_GROUP);
        registerRightGroup(CoreNamespace.CNS, SECURITY_PROFILES_RIGHTS_GROUP);
        registerRightGroup(CoreNamespace.CNS, ALERTS_RIGHTS_GROUP);
        registerRightGroup(CoreNamespace.CNS, CONTACTS_RIGHTS_GROUP);
        registerRightGroup(CoreNamespace.CNS, LISTS_RIGHTS_GROUP);
        registerRightGroup(CoreNamespace.CNS, PROXIES_RIGHTS_GROUP);
        registerRightGroup(CoreNamespace.CNS, RELAYS_RIGHTS_GROUP);
        registerRightGroup(CoreNamespace.CNS, SCHEDULES_RIGHTS_GROUP);
        registerRightGroup(CoreNamespace.CNS, TASKS_RIGHTS_GROUP);
        registerRightGroup(CoreNamespace.CNS, SETTINGS_RIGHTS_GROUP);
        registerRightGroup(CoreNamespace.CNS, SYSLOG_RIGHTS_GROUP);
        registerRightGroup(CoreNamespace.CNS, CERTIFICATES_RIGHTS_GROUP);
        registerRightGroup(CoreNamespace.CNS, SAML_RIGHTS_GROUP);
        registerRightGroup(CoreNamespace.CNS, LICENSE_RIGHTS_GROUP);
        registerRightGroup(CoreNamespace.CNS, TAGS_RIGHTS_GROUP);
        registerRightGroup(CoreNamespace.CNS, UPDATES_RIGHTS_GROUP);
        registerRightGroup(CoreNamespace.CNS, SYSTEM_RIGHTS_GROUP);
    }

    private static RightsGroup core(String key, Rights... members) {
        // Builds the description key from the short key in the core namespace, for example
        // core("contacts", ...) gives "rightGroups.contacts". Core groups get no icon and no
        // visibility tester.
        return new RightsGroup(new Resource(CoreNamespace.CNS, "rightGroups." + key), members, null);
    }

    /**
     * Keeps the registering namespace beside the group so that the deregister methods can match on
     * it.
     */
    private static final class Registration {
        final Namespace namespace;
        final RightsGroup group;

        Registration(Namespace namespace, RightsGroup group) {
            this.namespace = namespace;
            this.group = group;
        }
    }

    public Resource getDescription() {
        return description;
    }

    public Rights[] getMembers() {
        // Returns a copy so callers cannot change the group's array; getUnusedRights reads the
        // field directly instead.
        return members.clone();
    }

    public AssetPath getIcon() {
        return icon;
    }

    /**
     * @return what decides when the group is shown, or null when it always is
     */
    public AbstractVisibilityTester getAbstractVisibilityTester() {
        return visibilityTester;
    }

    public static void registerRightGroup(Namespace namespace, RightsGroup group) {
        synchronized (registered) {
            // Duplicates are detected by identity with a linear scan. A group instance already
            // registered is ignored even when a different namespace registers it, so the first
            // namespace keeps it. A distinct but equal instance is still added.
            for (Registration r : registered) {
                if (r.group == group) {
                    return;
                }
            }
            registered.add(new Registration(namespace, group));
        }
    }

    /**
     * Removes one group that the namespace registered.
     */
    public static void deregisterRightGroups(Namespace namespace, RightsGroup group) {
        synchronized (registered) {
            // Removes an entry only when both the instance and the namespace match, so a group
            // registered by another namespace stays. Nothing happens when no entry matches.
            registered.removeIf(r -> r.group == group && r.namespace.equals(namespace));
        }
    }

    public static void deregisterAllRightGroups(Namespace namespace) {
        synchronized (registered) {
            // Removes every entry of the namespace. Passing the core namespace removes the core
            // groups, and nothing re-adds them, because the static block runs only once per class
            // load.
            registered.removeIf(r -> r.namespace.equals(namespace));
        }
    }

    /**
     * @return the registered groups, in order of registration
     */
    public static Collection<RightsGroup> getAllRightsGroups() {
        // The copy is taken under the lock, so callers iterate it without holding the lock and
        // without seeing later registrations. The returned list is new, so changing it does not
        // touch the registry.
        List<RightsGroup> l = new ArrayList<>();
        synchronized (registered) {
            for (Registration r : registered) {
                l.add(r.group);
            }
        }
        return l;
    }

    /**
     * @return the IDs of the registered rights that no registered group holds
     */
    public static Set<String> getUnusedRights() {
        // Comparison is by ID, so a right counts as grouped when any group holds an instance with
        // the same ID. Duplicates across groups collapse.
        Set<String> grouped = new LinkedHashSet<>();
        // Works on a copy of the registry, so a group deregistered during the loop is still
        // counted for this call.
        for (RightsGroup g : getAllRightsGroups()) {
            for (Rights r : g.members) {
                grouped.add(r.getID());
            }
        }
        Set<String> unused = new LinkedHashSet<>();
        // The result follows the order of Rights.getAllRights. For example, if the registered IDs
        // are A, B and C and the groups hold A and C, the result is {B}. When every right is
        // grouped, the result is empty.
        for (Rights r : Rights.getAllRights()) {
            if (!grouped.contains(r.getID())) {
                unused.add(r.getID());
            }
        }
        return unused;
    }

    /**
     * Logs the registered rights that no group holds.
     */
    public static void checkForRightsNotInGroup() {
        // Logs one warning per ungrouped ID and nothing when the set is empty. It reflects the
        // registry at the time of the call, so rights from groups registered later are reported
        // until those groups exist.
        for (String id : getUnusedRights()) {
            log.warn("Right " + id + " is registered but in no rights group");
        }
    }

    @Override
    public String toString() {
        // Relies on the description's own string form; the members and icon are not included.
        return "RightsGroup[" + description + "]";
    }
}

/*
 * Keeps a static registry of administrator rights, keyed by each right's encoded key and recording
 * the namespace that registered each one. Every right ever constructed is also recorded in a
 * created set, so checkCreatedButUnregisteredRights can report rights that never reached the
 * registry. The register, deregister and listing methods all hold the registered map's monitor, so
 * the owner check and the updates to both maps happen as one step. Loading Rights loads both
 * nested classes, whose static blocks register their constants under the core namespace. As a
 * result, the core rights are present once any of the three classes has been initialized.
 */
package com.pelsavio.ds.platform.objects.security;

import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.RightKey;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A right that an administrator role can hold: its key (stored encoded as the right's unique key,
 * see {@link #getID()}), its description and what kind of action it allows. The core's rights are
 * in {@link Right}; the rights whose use is limited to the hosts and policies a role may see are in
 * {@link QualifiedRight}. Plug-ins create their own and register them per namespace (RightsManager);
 * the core's are registered when this class loads.
 */
public class Rights implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Used only to warn about created but unregistered rights.
     */
    private static final Log log = LogFactory.getLog(Rights.class);

    /**
     * What a right allows to do with its objects.
     */
    public enum RightType {
        /**
         * Each right has exactly one type. Running and executing actions, such as
         * AUTO_TAG_RULE_RUN, TASK_EXECUTE and SIGN_IN_AS_TENANT, are filed as UPDATE. Imports such
         * as HOST_IMPORT are filed as CREATE.
         */
        VIEW, CREATE, UPDATE, DELETE
    }

    /** Registered rights by ID, in order of registration. */
    private static final Map<String, Rights> registered = Collections.synchronizedMap(new LinkedHashMap<String, Rights>());
    /** The namespace each registered right belongs to. */
    private static final Map<String, Namespace> registeredNamespace = new ConcurrentHashMap<>();
    /** Every right made, to find the ones nobody registered. */
    private static final Set<Rights> created = ConcurrentHashMap.newKeySet();

    /**
     * The key alone decides the right's ID, and through it equals, hashCode and the registry
     * entry.
     */
    private final RightKey key;
    private final Resource description;
    private final RightType rightType;

    public Rights(RightKey key, Resource description, RightType rightType) {
        this.key = key;
        this.description = description;
        this.rightType = rightType;
        // Every construction is recorded, registered or not. The set compares by ID, so if a
        // second object with an ID already present is built, the set keeps the first one.
        created.add(this);
    }

    static {
        // Loads the core's rights, which register themselves, whichever class is used first.
        Right.load();
        // Static initializers run in textual order, so the maps and the created set above already
        // exist when these loads run the nested constructors and registerRight. If Right itself is
        // touched first, its initialization is already in progress here. Right.load then returns
        // at once, QualifiedRight's rights register first, and Right's are registered afterwards
        // when its own static block runs.
        QualifiedRight.load();
    }

    /**
     * @return the right's unique key: the encoded right key
     */
    public String getID() {
        // The ID is computed from the key on each call. Registry keys, equality and hashing all
        // use it, so two separate objects with the same encoded key count as one right.
        return key.encode();
    }

    /**
     * @return the right's key (the ID is its encoded form)
     */
    public RightKey getUniqueKey() {
        return key;
    }

    public Namespace getNamespace() {
        // This is the key's namespace. The namespace stored at registration is passed separately,
        // registerRight does not compare the two, and getAllRightsFrom filters by the registered
        // one.
        return key.getNamespace();
    }

    public Resource getDescription() {
        return description;
    }

    public RightType getRightType() {
        return rightType;
    }

    /**
     * Registers a right under a namespace.
     *
     * @throws IllegalArgumentException when another namespace registered a right with that ID
     */
    public static void registerRight(Namespace namespace, Rights right) throws IllegalArgumentException {
        // Locks the same monitor that the synchronized map uses, so no other registry call can
        // slip between the owner lookup and the two puts.
        synchronized (registered) {
            Namespace owner = registeredNamespace.get(right.getID());
            // For example, if namespace A registered an ID, a later call with namespace B and that
            // ID throws, and both maps stay unchanged.
            if (owner != null && !owner.equals(namespace)) {
                throw new IllegalArgumentException("Right " + right.getID() + " is already registered by " + owner);
            }
            // Re-registering from the owning namespace replaces the stored object. LinkedHashMap
            // keeps the ID's original position in the registration order.
            registered.put(right.getID(), right);
            registeredNamespace.put(right.getID(), namespace);
        }
    }

    public static void deregisterRight(Namespace namespace, Rights right) {
        synchronized (registered) {
            // Only the registering namespace can remove a right. A call from another namespace, or
            // for an ID that is not registered, does nothing. The namespace must not be null,
            // since equals is called on it.
            if (namespace.equals(registeredNamespace.get(right.getID()))) {
                registered.remove(right.getID());
                registeredNamespace.remove(right.getID());
            }
        }
    }

    public static void deregisterAllRights(Namespace namespace) {
        synchronized (registered) {
            // getAllRightsFrom returns a fresh list, so removing from the map during this loop
            // does not disturb the iteration. Its own synchronized block re-enters the monitor
            // already held here.
            for (Rights r : getAllRightsFrom(namespace)) {
                registered.remove(r.getID());
                registeredNamespace.remove(r.getID());
            }
        }
    }

    /**
     * @return the registered right with that ID, or null
     */
    public static Rights getRight(String id) {
        // A null ID returns null without consulting the map.
        return id == null ? null : registered.get(id);
    }

    /**
     * @return every registered right, in order of registration
     */
    public static Collection<Rights> getAllRights() {
        synchronized (registered) {
            // Iterating a synchronized map's view requires holding its monitor. The copy gives
            // callers a snapshot they can iterate without the lock, and later registrations do not
            // change it.
            return new ArrayList<>(registered.values());
        }
    }

    public static List<Rights> getAllRightsFrom(Namespace namespace) {
        List<Rights> l = new ArrayList<>();
        synchronized (registered) {
            for (Rights r : registered.values()) {
                // Matches on the namespace stored at registration, not the key's own namespace.
                if (namespace.equals(registeredNamespace.get(r.getID()))) {
                    l.add(r);
                }
            }
        }
        return l;
    }

    /**
     * Logs the rights that were made but never registered (they cannot be granted).
     *
     * @return their IDs
     */
    public static List<String> checkCreatedButUnregisteredRights() {
        List<String> ids = new ArrayList<>();
        // Walks every right ever built, including ones whose owners have since deregistered them.
        // Those are reported as unregistered as well.
        for (Rights r : created) {
            // The check is by ID only. A created object counts as registered if any registered
            // right has the same ID, even a different object.
            if (!registered.containsKey(r.getID())) {
                ids.add(r.getID());
                log.warn("Right " + r.getID() + " was created but never registered");
            }
        }
        return ids;
    }

    @Override
    public boolean equals(Object o) {
        // Equality ignores description, type and subclass. A Right and a QualifiedRight built from
        // the same key are equal.
        return (o instanceof Rights) && getID().equals(((Rights) o).getID());
    }

    @Override
    public int hashCode() {
        // Consistent with equals: both depend only on the ID.
        return getID().hashCode();
    }

    @Override
    public String toString() {
        // Prints the ID, so messages such as the one in registerRight show the encoded key.
        return getID();
    }

    /**
     * The core's rights.
     */
    public static final class Right extends Rights {
        private static final long serialVersionUID = 1L;

        /**
         * The private constructor limits core rights to the constants below. Each key is put in
         * the core namespace, and its description resource is "rights." plus the key; for example,
         * "canTag" becomes "rights.canTag".
         */
        private Right(String key, RightType type) {
            super(new RightKey(CoreNamespace.CNS, key), new Resource(CoreNamespace.CNS, "rights." + key), type);
        }

        /**
         * The constants are declared before the static block that registers them, so each is
         * already built, and recorded in created, when registerRight runs. A constant added here
         * without a matching registerRight line below is reported by
         * checkCreatedButUnregisteredRights.
         */
        public static final Right ADMINISTRATOR_CREATE = new Right("canCreateNewAdministrators", RightType.CREATE);
        public static final Right ADMINISTRATOR_DELETE = new Right("canDeleteAdministrators", RightType.DELETE);
        public static final Right ADMINISTRATOR_ROLE_CREATE = new Right("canCreateNewAdministratorRoles", RightType.CREATE);
        public static final Right ADMINISTRATOR_ROLE_DELETE = new Right("canDeleteAdministratorRoles", RightType.DELETE);
        public static final Right ADMINISTRATOR_ROLE_UPDATE = new Right("canEditAdministratorRoleProperties", RightType.UPDATE);
        public static final Right ADMINISTRATOR_ROLE_VIEW = new Right("canViewAdministratorRoles", RightType.VIEW);
        public static final Right ADMINISTRATOR_UPDATE = new Right("canEditAdministratorProperties", RightType.UPDATE);
        public static final Right ADMINISTRATOR_VIEW = new Right("canViewAdministrators", RightType.VIEW);
        public static final Right AGENT_CERTIFICATE_ISSUER_VIEW = new Right("canViewAgentCertificateIssuer", RightType.VIEW);
        public static final Right AGENT_INSTALLER_CREATE = new Right("canImportSoftware", RightType.CREATE);
        public static final Right AGENT_INSTALLER_DELETE = new Right("canDeleteSoftware", RightType.DELETE);
        public static final Right AGENT_INSTALLER_UPDATE = new Right("canEditSoftwareProperties", RightType.UPDATE);
        public static final Right AGENT_VERSION_CONTROL_UPDATE = new Right("canEditAgentVersionControls", RightType.UPDATE);
        public static final Right ALERTS_DISMISS = new Right("canDismissGlobalAlerts", RightType.UPDATE);
        public static final Right ALERT_TYPE_UPDATE = new Right("canEditAlertConfigurations", RightType.UPDATE);
        public static final Right API_KEY_CREATE = new Right("canCreateNewApiKeys", RightType.CREATE);
        public static final Right API_KEY_DELETE = new Right("canDeleteApiKeys", RightType.DELETE);
        public static final Right API_KEY_UPDATE = new Right("canEditApiKeyProperties", RightType.UPDATE);
        public static final Right API_KEY_VIEW = new Right("canViewApiKeys", RightType.VIEW);
        public static final Right AUTO_TAG_RULE_DELETE = new Right("canDeleteAutoTagRules", RightType.DELETE);
        public static final Right AUTO_TAG_RULE_RUN = new Right("canRunAutoTagRules", RightType.UPDATE);
        public static final Right AUTO_TAG_RULE_UPDATE = new Right("canUpdateAutoTagRules", RightType.UPDATE);
        public static final Right CONTACT_CREATE = new Right("canCreateNewContacts", RightType.CREATE);
        public static final Right CONTACT_DELETE = new Right("canDeleteContacts", RightType.DELETE);
        public static final Right CONTACT_UPDATE = new Right("canEditContactProperties", RightType.UPDATE);
        public static final Right CONTACT_VIEW = new Right("canViewContacts", RightType.VIEW);
        public static final Right CREATE_AND_EDIT_TENANT_DATABASE_SERVERS = new Right("canCreateAndEditTenantDatabaseServers", RightType.CREATE);
        public static final Right CREATE_TENANTS = new Right("canCreateTenants", RightType.CREATE);
        public static final Right DEEP_SECURITY_RULE_UPDATES_DELETE = new Right("canDeleteRuleUpdates", RightType.DELETE);
        public static final Right DELETE_TENANTS = new Right("canDeleteTenants", RightType.DELETE);
        public static final Right DELETE_TENANT_DATABASE_SERVERS = new Right("canDeleteTenantDatabaseServers", RightType.DELETE);
        public static final Right DIAGNOSTIC_CREATE = new Right("canCreateDiagnosticPackages", RightType.CREATE);
        public static final Right EDIT_TENANT_ACCOUNT_DETAILS = new Right("canEditTenantAccountDetails", RightType.UPDATE);
        public static final Right EDIT_TENANT_FEATURES = new Right("canEditTenantFeatures", RightType.UPDATE);
        public static final Right EDIT_TENANT_GENERAL_PROPERTIES = new Right("canEditTenantGeneralProperties", RightType.UPDATE);
        public static final Right EDIT_TENANT_MODULES = new Right("canEditTenantModules", RightType.UPDATE);
        public static final Right EDIT_TENANT_SETTINGS = new Right("canEditTenantSettings", RightType.UPDATE);
        public static final Right EXPERT_SETTINGS_UPDATE = new Right("canEditExpertSettings", RightType.UPDATE);
        public static final Right EXPERT_SETTINGS_VIEW = new Right("canViewExpertSettings", RightType.VIEW);
        public static final Right HOST_ASSET_IMPORTANCE_CREATE = new Right("canCreateNewAssetValues", RightType.CREATE);
        public static final Right HOST_ASSET_IMPORTANCE_DELETE = new Right("canDeleteAssetValues", RightType.DELETE);
        public static final Right HOST_ASSET_IMPORTANCE_UPDATE = new Right("canEditAssetValueProperties", RightType.UPDATE);
        public static final Right HOST_IMPORT = new Right("canImportHosts", RightType.CREATE);
        public static final Right HOST_STATUS_LOGS_DELETE = new Right("canDeleteHostStatusLogs", RightType.DELETE);
        public static final Right IP_LIST_CREATE = new Right("canCreateNewIPLists", RightType.CREATE);
        public static final Right IP_LIST_DELETE = new Right("canDeleteIPLists", RightType.DELETE);
        public static final Right IP_LIST_UPDATE = new Right("canEditIPListProperties", RightType.UPDATE);
        public static final Right LICENSE_CHANGE = new Right("canChangeLicense", RightType.UPDATE);
        public static final Right LICENSE_VIEW = new Right("canViewLicense", RightType.VIEW);
        public static final Right MANAGE_CLOUD = new Right("canManageCloud", RightType.UPDATE);
        public static final Right MANAGE_DIRECTORIES = new Right("canManageDirectories", RightType.UPDATE);
        public static final Right MANAGE_EXTENSIONS = new Right("canManageExtensions", RightType.UPDATE);
        public static final Right MANAGE_NODES = new Right("canManageNodes", RightType.UPDATE);
        public static final Right MANAGE_SCAN_CACHE = new Right("canManageScanCache", RightType.UPDATE);
        public static final Right MANAGE_TENANT_APIKEYS = new Right("canManageTenantAPIKeys", RightType.UPDATE);
        public static final Right MANAGE_UPDATE_COMPONENTS = new Right("canImportRuleUpdates", RightType.UPDATE);
        public static final Right MANAGE_UPDATE_VIEW = new Right("canViewRuleUpdates", RightType.VIEW);
        public static final Right MANAGE_VIRTUAL = new Right("canManageVirtual", RightType.UPDATE);
        public static final Right PORT_LIST_CREATE = new Right("canCreateNewPortLists", RightType.CREATE);
        public static final Right PORT_LIST_DELETE = new Right("canDeletePortLists", RightType.DELETE);
        public static final Right PORT_LIST_UPDATE = new Right("canEditPortListProperties", RightType.UPDATE);
        public static final Right PROXY_CREATE = new Right("canCreateNewProxies", RightType.CREATE);
        public static final Right PROXY_DELETE = new Right("canDeleteProxies", RightType.DELETE);
        public static final Right PROXY_UPDATE = new Right("canEditProxyProperties", RightType.UPDATE);
        public static final Right RELAY_LIST_CREATE = new Right("canCreateNewRelayGroups", RightType.CREATE);
        public static final Right RELAY_LIST_DELETE = new Right("canDeleteRelayGroups", RightType.DELETE);
        public static final Right RELAY_LIST_UPDATE = new Right("canEditRelayGroupProperties", RightType.UPDATE);
        public static final Right SAML_IDENTITY_PROVIDER_CREATE = new Right("canCreateNewSAMLIdentityProviders", RightType.CREATE);
        public static final Right SAML_IDENTITY_PROVIDER_DELETE = new Right("canDeleteSAMLIdentityProviders", RightType.DELETE);
        public static final Right SAML_IDENTITY_PROVIDER_UPDATE = new Right("canEditSAMLIdentityProviders", RightType.UPDATE);
        public static final Right SAML_IDENTITY_PROVIDER_VIEW = new Right("canViewSAMLIdentityProviders", RightType.VIEW);
        public static final Right SCHEDULE_CREATE = new Right("canCreateNewSchedules", RightType.CREATE);
        public static final Right SCHEDULE_DELETE = new Right("canDeleteSchedules", RightType.DELETE);
        public static final Right SCHEDULE_UPDATE = new Right("canEditScheduleProperties", RightType.UPDATE);
        public static final Right SECURITY_OBJECT_IMPORT = new Right("canImportSecurityObjects", RightType.CREATE);
        public static final Right SECURITY_PROFILE_CREATE = new Right("canCreateNewSecurityProfiles", RightType.CREATE);
        public static final Right SETTINGS_UPDATE = new Right("canEditSettings", RightType.UPDATE);
        public static final Right SETTINGS_VIEW = new Right("canViewSettings", RightType.VIEW);
        public static final Right SIGN_IN_AS_TENANT = new Right("canSignInAsTenant", RightType.UPDATE);
        public static final Right SNS_CONFIGURATION_VIEW = new Right("canViewSNSConfiguration", RightType.VIEW);
        public static final Right SNS_STATUS_UPDATE = new Right("canUpdateSNSStatus", RightType.UPDATE);
        public static final Right SSL_CERTIFICATE_CREATE = new Right("canCreateNewSSLCertificates", RightType.CREATE);
        public static final Right SSL_CERTIFICATE_DELETE = new Right("canDeleteSSLCertificates", RightType.DELETE);
        public static final Right SUSPICIOUS_OJBECTS_UPDATE = new Right("canEditSuspiciousObjects", RightType.UPDATE);
        public static final Right SYSLOG_CONFIGURATION_CREATE = new Right("canCreateNewSyslogConfigurations", RightType.CREATE);
        public static final Right SYSLOG_CONFIGURATION_DELETE = new Right("canDeleteSyslogConfigurations", RightType.DELETE);
        public static final Right SYSLOG_CONFIGURATION_UPDATE = new Right("canEditSyslogConfigurationProperties", RightType.UPDATE);
        public static final Right SYSTEM_INFORMATION_VIEW = new Right("canViewSystemInformation", RightType.VIEW);
        /**
         * TAG is a separate right from QualifiedRight.HOST_TAG, since its key "canTag" differs
         * from "canTagHosts".
         */
        public static final Right TAG = new Right("canTag", RightType.UPDATE);
        public static final Right TAG_DELETE = new Right("canDeleteTags", RightType.DELETE);
        public static final Right TASK_CREATE = new Right("canCreateNewScheduledTasks", RightType.CREATE);
        public static final Right TASK_DELETE = new Right("canDeleteScheduledTasks", RightType.DELETE);
        public static final Right TASK_EXECUTE = new Right("canExecuteScheduledTasks", RightType.UPDATE);
        public static final Right TASK_UPDATE = new Right("canEditScheduledTaskProperties", RightType.UPDATE);
        public static final Right TASK_VIEW = new Right("canViewScheduledTasks", RightType.VIEW);
        public static final Right VIEW_NON_HOST = new Right("canViewNotRelatedToHosts", RightType.VIEW);
        public static final Right VIEW_OTHER_HOSTS = new Right("canViewOtherHosts", RightType.VIEW);
        public static final Right VIEW_OTHER_SECURITY_PROFILES = new Right("canViewOtherSecurityProfiles", RightType.VIEW);
        public static final Right VIEW_TENANTS = new Right("canViewTenants", RightType.VIEW);

        /**
         * Empty on purpose: calling it forces Right's class initialization, which constructs and
         * registers the constants.
         */
        static void load() {
        }

        static {
            // Registers each constant in declaration order, all under the core namespace. Within
            // Right, that is the order getAllRights reports them in. A key repeated here or in
            // QualifiedRight stays within the same namespace, so it raises no error; the later
            // registration replaces the earlier object.
            registerRight(CoreNamespace.CNS, ADMINISTRATOR_CREATE);
            registerRight(CoreNamespace.CNS, ADMINISTRATOR_DELETE);
            registerRight(CoreNamespace.CNS, ADMINISTRATOR_ROLE_CREATE);
            registerRight(CoreNamespace.CNS, ADMINISTRATOR_ROLE_DELETE);
            registerRight(CoreNamespace.CNS, ADMINISTRATOR_ROLE_UPDATE);
            registerRight(CoreNamespace.CNS, ADMINISTRATOR_ROLE_VIEW);
            registerRight(CoreNamespace.CNS, ADMINISTRATOR_UPDATE);
            registerRight(CoreNamespace.CNS, ADMINISTRATOR_VIEW);
            registerRight(CoreNamespace.CNS, AGENT_CERTIFICATE_ISSUER_VIEW);
            registerRight(CoreNamespace.CNS, AGENT_INSTALLER_CREATE);
            registerRight(CoreNamespace.CNS, AGENT_INSTALLER_DELETE);
            registerRight(CoreNamespace.CNS, AGENT_INSTALLER_UPDATE);
            registerRight(CoreNamespace.CNS, AGENT_VERSION_CONTROL_UPDATE);
            registerRight(CoreNamespace.CNS, ALERTS_DISMISS);
            registerRight(CoreNamespace.CNS, ALERT_TYPE_UPDATE);
            registerRight(CoreNamespace.CNS, API_KEY_CREATE);
            registerRight(CoreNamespace.CNS, API_KEY_DELETE);
            registerRight(CoreNamespace.CNS, API_KEY_UPDATE);
            registerRight(CoreNamespace.CNS, API_KEY_VIEW);
            registerRight(CoreNamespace.CNS, AUTO_TAG_RULE_DELETE);
            registerRight(CoreNamespace.CNS, AUTO_TAG_RULE_RUN);
            registerRight(CoreNamespace.CNS, AUTO_TAG_RULE_UPDATE);
            registerRight(CoreNamespace.CNS, CONTACT_CREATE);
            registerRight(CoreNamespace.CNS, CONTACT_DELETE);
            registerRight(CoreNamespace.CNS, CONTACT_UPDATE);
            registerRight(CoreNamespace.CNS, CONTACT_VIEW);
            registerRight(CoreNamespace.CNS, CREATE_AND_EDIT_TENANT_DATABASE_SERVERS);
            registerRight(CoreNamespace.CNS, CREATE_TENANTS);
            registerRight(CoreNamespace.CNS, DEEP_SECURITY_RULE_UPDATES_DELETE);
            registerRight(CoreNamespace.CNS, DELETE_TENANTS);
            registerRight(CoreNamespace.CNS, DELETE_TENANT_DATABASE_SERVERS);
            registerRight(CoreNamespace.CNS, DIAGNOSTIC_CREATE);
            registerRight(CoreNamespace.CNS, EDIT_TENANT_ACCOUNT_DETAILS);
            registerRight(CoreNamespace.CNS, EDIT_TENANT_FEATURES);
            registerRight(CoreNamespace.CNS, EDIT_TENANT_GENERAL_PROPERTIES);
            registerRight(CoreNamespace.CNS, EDIT_TENANT_MODULES);
            registerRight(CoreNamespace.CNS, EDIT_TENANT_SETTINGS);
            registerRight(CoreNamespace.CNS, EXPERT_SETTINGS_UPDATE);
            registerRight(CoreNamespace.CNS, EXPERT_SETTINGS_VIEW);
            registerRight(CoreNamespace.CNS, HOST_ASSET_IMPORTANCE_CREATE);
            registerRight(CoreNamespace.CNS, HOST_ASSET_IMPORTANCE_DELETE);
            registerRight(CoreNamespace.CNS, HOST_ASSET_IMPORTANCE_UPDATE);
            registerRight(CoreNamespace.CNS, HOST_IMPORT);
            registerRight(CoreNamespace.CNS, HOST_STATUS_LOGS_DELETE);
            registerRight(CoreNamespace.CNS, IP_LIST_CREATE);
            registerRight(CoreNamespace.CNS, IP_LIST_DELETE);
            registerRight(CoreNamespace.CNS, IP_LIST_UPDATE);
            registerRight(CoreNamespace.CNS, LICENSE_CHANGE);
            registerRight(CoreNamespace.CNS, LICENSE_VIEW);
            registerRight(CoreNamespace.CNS, MANAGE_CLOUD);
            registerRight(CoreNamespace.CNS, MANAGE_DIRECTORIES);
            registerRight(CoreNamespace.CNS, MANAGE_EXTENSIONS);
            registerRight(CoreNamespace.CNS, MANAGE_NODES);
            registerRight(CoreNamespace.CNS, MANAGE_SCAN_CACHE);
            registerRight(CoreNamespace.CNS, MANAGE_TENANT_APIKEYS);
            registerRight(CoreNamespace.CNS, MANAGE_UPDATE_COMPONENTS);
            registerRight(CoreNamespace.CNS, MANAGE_UPDATE_VIEW);
            registerRight(CoreNamespace.CNS, MANAGE_VIRTUAL);
            registerRight(CoreNamespace.CNS, PORT_LIST_CREATE);
            registerRight(CoreNamespace.CNS, PORT_LIST_DELETE);
            registerRight(CoreNamespace.CNS, PORT_LIST_UPDATE);
            registerRight(CoreNamespace.CNS, PROXY_CREATE);
            registerRight(CoreNamespace.CNS, PROXY_DELETE);
            registerRight(CoreNamespace.CNS, PROXY_UPDATE);
            registerRight(CoreNamespace.CNS, RELAY_LIST_CREATE);
            registerRight(CoreNamespace.CNS, RELAY_LIST_DELETE);
            registerRight(CoreNamespace.CNS, RELAY_LIST_UPDATE);
            registerRight(CoreNamespace.CNS, SAML_IDENTITY_PROVIDER_CREATE);
            registerRight(CoreNamespace.CNS, SAML_IDENTITY_PROVIDER_DELETE);
            registerRight(CoreNamespace.CNS, SAML_IDENTITY_PROVIDER_UPDATE);
            registerRight(CoreNamespace.CNS, SAML_IDENTITY_PROVIDER_VIEW);
            registerRight(CoreNamespace.CNS, SCHEDULE_CREATE);
            registerRight(CoreNamespace.CNS, SCHEDULE_DELETE);
            registerRight(CoreNamespace.CNS, SCHEDULE_UPDATE);
            registerRight(CoreNamespace.CNS, SECURITY_OBJECT_IMPORT);
            registerRight(CoreNamespace.CNS, SECURITY_PROFILE_CREATE);
            registerRight(CoreNamespace.CNS, SETTINGS_UPDATE);
            registerRight(CoreNamespace.CNS, SETTINGS_VIEW);
            registerRight(CoreNamespace.CNS, SIGN_IN_AS_TENANT);
            registerRight(CoreNamespace.CNS, SNS_CONFIGURATION_VIEW);
            registerRight(CoreNamespace.CNS, SNS_STATUS_UPDATE);
            registerRight(CoreNamespace.CNS, SSL_CERTIFICATE_CREATE);
            registerRight(CoreNamespace.CNS, SSL_CERTIFICATE_DELETE);
            registerRight(CoreNamespace.CNS, SUSPICIOUS_OJBECTS_UPDATE);
            registerRight(CoreNamespace.CNS, SYSLOG_CONFIGURATION_CREATE);
            registerRight(CoreNamespace.CNS, SYSLOG_CONFIGURATION_DELETE);
            registerRight(CoreNamespace.CNS, SYSLOG_CONFIGURATION_UPDATE);
            registerRight(CoreNamespace.CNS, SYSTEM_INFORMATION_VIEW);
            registerRight(CoreNamespace.CNS, TAG);
            registerRight(CoreNamespace.CNS, TAG_DELETE);
            registerRight(CoreNamespace.CNS, TASK_CREATE);
            registerRight(CoreNamespace.CNS, TASK_DELETE);
            registerRight(CoreNamespace.CNS, TASK_EXECUTE);
            registerRight(CoreNamespace.CNS, TASK_UPDATE);
            registerRight(CoreNamespace.CNS, TASK_VIEW);
            registerRight(CoreNamespace.CNS, VIEW_NON_HOST);
            registerRight(CoreNamespace.CNS, VIEW_OTHER_HOSTS);
            registerRight(CoreNamespace.CNS, VIEW_OTHER_SECURITY_PROFILES);
            registerRight(CoreNamespace.CNS, VIEW_TENANTS);
        }
    }

    /**
     * The core's rights on hosts, host groups and policies, which apply only to the hosts and
     * policies the role may see.
     */
    public static final class QualifiedRight extends Rights {
        private static final long serialVersionUID = 1L;

        /**
         * Built like Right: same core namespace and "rights." plus key for the description. Only
         * the class differs, and equality ignores that.
         */
        private QualifiedRight(String key, RightType type) {
            super(new RightKey(CoreNamespace.CNS, key), new Resource(CoreNamespace.CNS, "rights." + key), type);
        }

        /**
         * Not the same right as Right.ALERTS_DISMISS: the keys "canDismissAlerts" and
         * "canDismissGlobalAlerts" differ, so the two have separate IDs and both can be
         * registered.
         */
        public static final QualifiedRight ALERTS_DISMISS = new QualifiedRight("canDismissAlerts", RightType.UPDATE);
        public static final QualifiedRight HOST_CREATE = new QualifiedRight("canCreateNewHosts", RightType.CREATE);
        public static final QualifiedRight HOST_DELETE = new QualifiedRight("canDeleteHosts", RightType.DELETE);
        public static final QualifiedRight HOST_GROUP_ADD_AND_REMOVE = new QualifiedRight("canAddAndRemoveHostGroups", RightType.UPDATE);
        public static final QualifiedRight HOST_TAG = new QualifiedRight("canTagHosts", RightType.UPDATE);
        public static final QualifiedRight HOST_UPDATE = new QualifiedRight("canEditHostProperties", RightType.UPDATE);
        public static final QualifiedRight SECURITY_PROFILE_DELETE = new QualifiedRight("canDeleteSecurityProfiles", RightType.DELETE);
        public static final QualifiedRight SECURITY_PROFILE_UPDATE = new QualifiedRight("canEditSecurityProfileProperties", RightType.UPDATE);

        /**
         * Empty on purpose: calling it forces QualifiedRight's class initialization and with it
         * the registrations below.
         */
        static void load() {
        }

        static {
            // These go under the same core namespace as Right's constants, so getAllRightsFrom for
            // the core namespace returns both groups together.
            registerRight(CoreNamespace.CNS, ALERTS_DISMISS);
            registerRight(CoreNamespace.CNS, HOST_CREATE);
            registerRight(CoreNamespace.CNS, HOST_DELETE);
            registerRight(CoreNamespace.CNS, HOST_GROUP_ADD_AND_REMOVE);
            registerRight(CoreNamespace.CNS, HOST_TAG);
            registerRight(CoreNamespace.CNS, HOST_UPDATE);
            registerRight(CoreNamespace.CNS, SECURITY_PROFILE_DELETE);
            registerRight(CoreNamespace.CNS, SECURITY_PROFILE_UPDATE);
        }
    }
}

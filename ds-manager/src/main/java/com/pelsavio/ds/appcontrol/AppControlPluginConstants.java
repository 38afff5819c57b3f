/*
 * Holds the constants that the application control module shares. While the class initializes, it
 * registers several of them with platform registries: the namespace altitude, four database locks
 * and one security-configuration element type are registered by explicit calls. The rights, event
 * types, tagging property sets and codes are built from constructors and builders. Java runs the
 * static initializers top to bottom on the first active use of the class, so NAMESPACE exists
 * before any Resource, RightKey or AssetPath that embeds it. Reading a literal String, int or
 * boolean constant here does not start initialization, because the compiler copies such values
 * into the caller.
 */
package com.pelsavio.ds.appcontrol;

import com.dranotix.commoncore.detectionengine.SecurityConfigurationElementAssignmentAction;
import com.dranotix.commoncore.detectionengine.VersionConcrete;
import com.dranotix.commoncore.general.AgentVersion;
import com.dranotix.manager.core.db.Locks;
import com.dranotix.manager.core.tagging.SelectionUtilities;
import com.pelsavio.ds.appcontrol.db.AppControlRuleset;
import com.pelsavio.ds.appcontrol.db.InventoryMetadata;
import com.pelsavio.ds.platform.objects.AssetPath;
import com.pelsavio.ds.platform.objects.LicenseCode;
import com.pelsavio.ds.platform.objects.ModuleCode;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.RightKey;
import com.pelsavio.ds.platform.objects.audit.SystemEventType;
import com.pelsavio.ds.platform.objects.mt.TenantFeature;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.util.ArrayList;
import java.util.List;

/**
 * Suppresses every compiler warning for the whole class, so no warning raised by any declaration
 * below is reported at build time.
 */
@SuppressWarnings("all")
public class AppControlPluginConstants {

    /**
     * Every Resource, RightKey and AssetPath below is built from this value, so it must stay the
     * first static initializer. A field above it that used it would either fail to compile as a
     * forward reference or, if reached through the class name, see null.
     */
    public static final Namespace NAMESPACE = Namespace.getNamespace("com.pelsavio.ds.appcontrol");

    static {
        // Runs right after NAMESPACE is assigned and before any later initializer. The altitude
        // number is handed to the Namespace registry unchanged.
        Namespace.registerAltitude(NAMESPACE, 500);
    }

    /**
     * Tagging properties for application control events.
     */
    public static final List<SelectionUtilities.PropertySet> appControlTaggingProperties = new ArrayList<SelectionUtilities.PropertySet>(10);

    static {
        // Adds ten property sets in alphabetical order of their first argument, which matches the
        // initial capacity of ten given to the ArrayList. Each entry pairs that name with a label
        // Resource under NAMESPACE, a boolean flag and a one-element String array. Only operation,
        // process and reason pass true for the flag.
        appControlTaggingProperties.add(new SelectionUtilities.PropertySet("blockReason", new Resource(NAMESPACE, "all.tagging.propertySet.256.blockReason"), false, new String[]{"BlockReason"}));
        appControlTaggingProperties.add(new SelectionUtilities.PropertySet("filename", new Resource(NAMESPACE, "all.tagging.propertySet.256.filename"), false, new String[]{"FileName"}));
        appControlTaggingProperties.add(new SelectionUtilities.PropertySet("group", new Resource(NAMESPACE, "all.tagging.propertySet.256.group"), false, new String[]{"GroupName"}));
        appControlTaggingProperties.add(new SelectionUtilities.PropertySet("hash", new Resource(NAMESPACE, "all.tagging.propertySet.256.hash"), false, new String[]{"SHA256"}));
        appControlTaggingProperties.add(new SelectionUtilities.PropertySet("host", new Resource(NAMESPACE, "all.tagging.propertySet.256.host"), false, new String[]{"HostID"}));
        appControlTaggingProperties.add(new SelectionUtilities.PropertySet("operation", new Resource(NAMESPACE, "all.tagging.propertySet.256.operation"), true, new String[]{"Operation"}));
        appControlTaggingProperties.add(new SelectionUtilities.PropertySet("path", new Resource(NAMESPACE, "all.tagging.propertySet.256.path"), false, new String[]{"Path"}));
        appControlTaggingProperties.add(new SelectionUtilities.PropertySet("process", new Resource(NAMESPACE, "all.tagging.propertySet.256.process"), true, new String[]{"ProcessName"}));
        // The entry named reason carries ACRulesetID in its array, unlike most entries, whose
        // array string is close to their own name, as with filename and FileName.
        appControlTaggingProperties.add(new SelectionUtilities.PropertySet("reason", new Resource(NAMESPACE, "all.tagging.propertySet.256.reason"), true, new String[]{"ACRulesetID"}));
        appControlTaggingProperties.add(new SelectionUtilities.PropertySet("user", new Resource(NAMESPACE, "all.tagging.propertySet.256.user"), false, new String[]{"UserName"}));
    }

    /**
     * The license takes its label from NAMESPACE, and its numeric, string and boolean arguments
     * are passed through as given. AC on the next line holds a reference to this object, so this
     * field must be initialized first.
     */
    public static final LicenseCode LICENSE_APPCONTROL = new LicenseCode(2, new Resource(NAMESPACE, "license.friendlyName"), "3D", 8, true);
    /**
     * AC is tied to LICENSE_APPCONTROL. Its toString result is spliced into the summary key
     * strings further down, so those keys change if that result changes.
     */
    public static final ModuleCode AC = new ModuleCode("AC", "application-control", new Resource(NAMESPACE, "friendlyName"), true, LICENSE_APPCONTROL);
    /**
     * Literal String constants here and below are compile-time constants that callers compile into
     * their own code, so changing one needs those callers rebuilt as well.
     */
    public static final String APP_CONTROL_SYSLOG_CODE = "APPCONTROL";
    public static final String APP_CONTROL_APPLIES_TO = "appcontrol";

    /**
     * Each right pairs a RightKey under NAMESPACE with a label Resource whose key adds the rights.
     * prefix, and with the RightType of the operation: CREATE, VIEW, UPDATE or DELETE.
     */
    public static final Rights APP_CONTROL_RULESET_CREATE = new Rights(new RightKey(NAMESPACE, "canCreateNewAppControlRulesets"), new Resource(NAMESPACE, "rights.canCreateNewAppControlRulesets"),
            Rights.RightType.CREATE);
    public static final Rights APP_CONTROL_RULESET_VIEW = new Rights(new RightKey(NAMESPACE, "canViewAppControlRulesets"), new Resource(NAMESPACE, "rights.canViewAppControlRulesets"), Rights.RightType.VIEW);
    public static final Rights APP_CONTROL_RULESET_UPDATE = new Rights(new RightKey(NAMESPACE, "canEditAppControlRulesetProperties"), new Resource(NAMESPACE, "rights.canEditAppControlRulesetProperties"),
            Rights.RightType.UPDATE);
    public static final Rights APP_CONTROL_RULESET_DELETE = new Rights(new RightKey(NAMESPACE, "canDeleteAppControlRuleset"), new Resource(NAMESPACE, "rights.canDeleteAppControlRulesets"),
            Rights.RightType.DELETE);

    public static final Rights APP_CONTROL_RULE_CREATE = new Rights(new RightKey(NAMESPACE, "canCreateNewAppControlRules"), new Resource(NAMESPACE, "rights.canCreateNewAppControlRules"), Rights.RightType.CREATE);
    public static final Rights APP_CONTROL_RULE_VIEW = new Rights(new RightKey(NAMESPACE, "canViewAppControlRules"), new Resource(NAMESPACE, "rights.canViewAppControlRules"), Rights.RightType.VIEW);
    public static final Rights APP_CONTROL_RULE_UPDATE = new Rights(new RightKey(NAMESPACE, "canEditAppControlRulesProperties"), new Resource(NAMESPACE, "rights.canEditAppControlRulesProperties"),
            Rights.RightType.UPDATE);
    public static final Rights APP_CONTROL_RULE_DELETE = new Rights(new RightKey(NAMESPACE, "canDeleteAppControlRules"), new Resource(NAMESPACE, "rights.canDeleteAppControlRules"), Rights.RightType.DELETE);

    public static final Rights APP_CONTROL_DRIFT_VIEW = new Rights(new RightKey(NAMESPACE, "canViewAppControlDrift"), new Resource(NAMESPACE, "rights.canViewAppControlDrift"), Rights.RightType.VIEW);
    /**
     * Reviewing drift is modeled as RightType.UPDATE. Drift has no create or delete right, which
     * is why ALL_DRIFT_RIGHTS holds only two entries.
     */
    public static final Rights APP_CONTROL_DRIFT_REVIEW = new Rights(new RightKey(NAMESPACE, "canReviewAppControlDrift"), new Resource(NAMESPACE, "rights.canReviewAppControlDrift"), Rights.RightType.UPDATE);

    public static final Rights APP_CONTROL_SOFTWARE_INVENTORY_CREATE = new Rights(new RightKey(NAMESPACE, "canCreateAppControlSoftwareInventory"), new Resource(NAMESPACE, "rights.canCreateAppControlSoftwareInventory"),
            Rights.RightType.CREATE);
    public static final Rights APP_CONTROL_SOFTWARE_INVENTORY_VIEW = new Rights(new RightKey(NAMESPACE, "canViewAppControlSoftwareInventory"),
            new Resource(NAMESPACE, "rights.canViewAppControlSoftwareInventory"), Rights.RightType.VIEW);
    public static final Rights APP_CONTROL_SOFTWARE_INVENTORY_DELETE = new Rights(new RightKey(NAMESPACE, "canDeleteAppControlSoftwareInventory"),
            new Resource(NAMESPACE, "rights.canDeleteAppControlSoftwareInventory"), Rights.RightType.DELETE);

    /**
     * The group arrays are separate literals from ALL_APP_CONTROL_RIGHTS, so a new right has to be
     * added both to its group here and to the combined array.
     */
    public static final Rights[] ALL_RULESET_RIGHTS = new Rights[]{
            APP_CONTROL_RULESET_CREATE, APP_CONTROL_RULESET_VIEW, APP_CONTROL_RULESET_UPDATE, APP_CONTROL_RULESET_DELETE
    };

    public static final Rights[] ALL_RULE_RIGHTS = new Rights[]{
            APP_CONTROL_RULE_CREATE, APP_CONTROL_RULE_VIEW, APP_CONTROL_RULE_UPDATE, APP_CONTROL_RULE_DELETE
    };

    public static final Rights[] ALL_DRIFT_RIGHTS = new Rights[]{
            APP_CONTROL_DRIFT_VIEW, APP_CONTROL_DRIFT_REVIEW
    };

    public static final Rights[] ALL_SOFTWARE_INVENTORY_RIGHTS = new Rights[]{
            APP_CONTROL_SOFTWARE_INVENTORY_CREATE, APP_CONTROL_SOFTWARE_INVENTORY_VIEW, APP_CONTROL_SOFTWARE_INVENTORY_DELETE
    };

    /**
     * Lists all thirteen rights in group order: rulesets (4), rules (4), drift (2) and software
     * inventory (3). These are the same objects, in the same order, as the four group arrays
     * joined end to end.
     */
    public static final Rights[] ALL_APP_CONTROL_RIGHTS = new Rights[]{
            APP_CONTROL_RULESET_CREATE, APP_CONTROL_RULESET_VIEW, APP_CONTROL_RULESET_UPDATE, APP_CONTROL_RULESET_DELETE,
            APP_CONTROL_RULE_CREATE, APP_CONTROL_RULE_VIEW, APP_CONTROL_RULE_UPDATE, APP_CONTROL_RULE_DELETE,
            APP_CONTROL_DRIFT_VIEW, APP_CONTROL_DRIFT_REVIEW,
            APP_CONTROL_SOFTWARE_INVENTORY_CREATE, APP_CONTROL_SOFTWARE_INVENTORY_VIEW, APP_CONTROL_SOFTWARE_INVENTORY_DELETE
    };

    /**
     * Each lock is created and registered with Locks under a name and a number when the class
     * initializes, and these three use the consecutive numbers 10109 to 10111. The name strings of
     * the last two drop the _LOCK suffix that their field names carry, so search by the string
     * when tracing them.
     */
    public static final Locks.LockInstance RULESET_UPDATE_LOCK = Locks.LockInstance.createAndRegisterLockInstance("RULESET_UPDATE_LOCK", 10109);
    public static final Locks.LockInstance CREATE_RULESET_PACKAGE_LOCK = Locks.LockInstance.createAndRegisterLockInstance("CREATE_RULESET_PACKAGE", 10110);
    public static final Locks.LockInstance MOVE_HOST_GROUP_LOCK = Locks.LockInstance.createAndRegisterLockInstance("MOVE_HOST_GROUP", 10111);

    /**
     * Every event type is built by a SystemEventTypeBuilder seeded with its numeric id. Here the
     * ids run from 7000 to 7043 with gaps, since 7001 to 7006, 7016 to 7019 and 7039 are not used.
     * Severity 3 is set on the offline, failed and error events, and severity 1 on the rest.
     */
    public static final SystemEventType APP_CONTROL_EVENTS_EXPORTED = (new SystemEventType.SystemEventTypeBuilder(7000))
            .name("APP_CONTROL_EVENTS_EXPORTED").severity(1).title(new Resource(NAMESPACE, "all.systemEvents.titles.appControlSecurityEventsExported")).auditType(SystemEventType.AuditType.NONE).build();

    /**
     * This is the only event type here that turns off both recording and notification by default.
     */
    public static final SystemEventType ADMINISTRATOR_VIEWED_APP_CONTROL_EVENT = (new SystemEventType.SystemEventTypeBuilder(7007))
            .name("ADMINISTRATOR_VIEWED_APP_CONTROL_EVENT").severity(1).title(new Resource(NAMESPACE, "all.systemEvents.titles.administratorViewedAppControlEvent"))
            .auditType(SystemEventType.AuditType.NONE).doNotRecordEventByDefault(true).doNotNotifyByDefault(true).build();

    /**
     * The engine offline event carries a description as well as a title and is marked as
     * originating from the agent by default. Its online counterpart, 7009, has only a title.
     */
    public static final SystemEventType AGENT_APPCONTROL_ENGINE_OFFLINE = (new SystemEventType.SystemEventTypeBuilder(7008))
            .name("AGENT_APPCONTROL_ENGINE_OFFLINE").severity(3).title(new Resource(NAMESPACE, "all.systemEvents.titles.agentAppControlEngineOffline"))
            .description(new Resource(NAMESPACE, "all.systemEvents.descriptions.agentAppControlEngineOffline"))
            .auditType(SystemEventType.AuditType.NONE).eventOriginDefaultIsAgent(true).build();

    public static final SystemEventType AGENT_APPCONTROL_ENGINE_ONLINE = (new SystemEventType.SystemEventTypeBuilder(7009))
            .name("AGENT_APPCONTROL_ENGINE_ONLINE").severity(1).title(new Resource(NAMESPACE, "all.systemEvents.titles.agentAppControlEngineBackOnline"))
            .auditType(SystemEventType.AuditType.NONE).eventOriginDefaultIsAgent(true).build();

    public static final SystemEventType APP_CONTROL_CONFIGURATION_UPDATED = (new SystemEventType.SystemEventTypeBuilder(7010))
            .name("APP_CONTROL_CONFIGURATION_UPDATED").severity(1).title(new Resource(NAMESPACE, "all.systemEvents.titles.appControlConfigurationUpdated")).auditType(SystemEventType.AuditType.NONE).build();

    /**
     * The three extension install events and the download event set
     * eventOriginDefaultIsAgent(true), as do the engine online and offline events and
     * APP_CONTROL_APPLY_RULESET_SUCCEEDED. Events that never call that setter keep whatever
     * default the builder has.
     */
    public static final SystemEventType APP_CONTROL_AGENT_EXTENSION_INSTALL_STARTED = (new SystemEventType.SystemEventTypeBuilder(7011))
            .name("APP_CONTROL_AGENT_EXTENSION_INSTALL_STARTED").severity(1).title(new Resource(NAMESPACE, "all.systemEvents.titles.appControlExtensionInstallStarted")).description(new Resource(NAMESPACE, "all.systemEvents.descriptions.appControlExtensionInstallStarted"))
            .auditType(SystemEventType.AuditType.NONE).eventOriginDefaultIsAgent(true).build();

    public static final SystemEventType APP_CONTROL_AGENT_EXTENSION_INSTALL_SUCCEEDED = (new SystemEventType.SystemEventTypeBuilder(7012))
            .name("APP_CONTROL_AGENT_EXTENSION_INSTALL_SUCCEEDED").severity(1).title(new Resource(NAMESPACE, "all.systemEvents.titles.appControlExtensionInstallSucceeded")).description(new Resource(NAMESPACE, "all.systemEvents.descriptions.appControlExtensionInstallSucceeded"))
            .auditType(SystemEventType.AuditType.NONE).eventOriginDefaultIsAgent(true).build();

    public static final SystemEventType APP_CONTROL_AGENT_EXTENSION_INSTALL_FAILED = (new SystemEventType.SystemEventTypeBuilder(7013))
            .name("APP_CONTROL_AGENT_EXTENSION_INSTALL_FAILED").severity(3).title(new Resource(NAMESPACE, "all.systemEvents.titles.appControlExtensionInstallFailed")).description(new Resource(NAMESPACE, "all.systemEvents.descriptions.appControlExtensionInstallFailed"))
            .auditType(SystemEventType.AuditType.NONE).eventOriginDefaultIsAgent(true).build();

    public static final SystemEventType APP_CONTROL_AGENT_EXTENSION_DOWNLOAD_SUCCEEDED = (new SystemEventType.SystemEventTypeBuilder(7014))
            .name("APP_CONTROL_AGENT_EXTENSION_DOWNLOAD_SUCCEEDED").severity(1).title(new Resource(NAMESPACE, "all.systemEvents.titles.appControlExtensionDownloadSucceeded")).description(new Resource(NAMESPACE, "all.systemEvents.descriptions.appControlExtensionDownloadSucceeded"))
            .auditType(SystemEventType.AuditType.NONE).eventOriginDefaultIsAgent(true).build();

    /**
     * This is the only event type that passes false to eventOriginDefaultIsAgent explicitly.
     */
    public static final SystemEventType APP_CONTROL_RULESET_UPDATED_FROM_EVENT = (new SystemEventType.SystemEventTypeBuilder(7015))
            .name("APP_CONTROL_RULESET_UPDATED_FROM_EVENT").severity(1).title(new Resource(NAMESPACE, "all.systemEvents.titles.appControlRulesetUpdateFromEvent"))
            .description(new Resource(NAMESPACE, "all.systemEvents.descriptions.appControlRulesetUpdateFromEvent"))
            .auditType(SystemEventType.AuditType.NONE).eventOriginDefaultIsAgent(false).build();


    /**
     * The inventory events 7020 to 7025 and 7030 are named for the inventory build steps:
     * retrieved, started, completed, failed, changes detected, requested and cancelled. Of these,
     * only the build failure uses severity 3.
     */
    public static final SystemEventType INVENTORY_RETRIEVED = (new SystemEventType.SystemEventTypeBuilder(7020))
            .name("INVENTORY_RETRIEVED").severity(1).title(new Resource(NAMESPACE, "all.systemEvents.titles.inventoryRetrieved")).auditType(SystemEventType.AuditType.NONE).build();

    public static final SystemEventType INVENTORY_BUILD_STARTED = (new SystemEventType.SystemEventTypeBuilder(7021))
            .name("INVENTORY_BUILD_STARTED").severity(1).title(new Resource(NAMESPACE, "all.systemEvents.titles.inventoryBuildStarted")).description(new Resource(NAMESPACE, "all.systemEvents.descriptions.inventoryBuildStarted"))
            .auditType(SystemEventType.AuditType.NONE).build();

    public static final SystemEventType INVENTORY_BUILD_COMPLETED = (new SystemEventType.SystemEventTypeBuilder(7022))
            .name("INVENTORY_BUILD_COMPLETED").severity(1).title(new Resource(NAMESPACE, "all.systemEvents.titles.inventoryBuildCompleted")).description(new Resource(NAMESPACE, "all.systemEvents.descriptions.inventoryBuildCompleted"))
            .auditType(SystemEventType.AuditType.NONE).build();

    public static final SystemEventType INVENTORY_BUILD_FAILED = (new SystemEventType.SystemEventTypeBuilder(7023))
            .name("INVENTORY_BUILD_FAILED").severity(3).title(new Resource(NAMESPACE, "all.systemEvents.titles.inventoryBuildFailed")).description(new Resource(NAMESPACE, "all.systemEvents.descriptions.inventoryBuildFailed"))
            .auditType(SystemEventType.AuditType.NONE).build();

    public static final SystemEventType SOFTWARE_CHANGES_DETECTED = (new SystemEventType.SystemEventTypeBuilder(7024))
            .name("SOFTWARE_CHANGES_DETECTED").severity(1).title(new Resource(NAMESPACE, "all.systemEvents.titles.softwareChangesDetected")).description(new Resource(NAMESPACE, "all.systemEvents.descriptions.softwareChangesDetected"))
            .auditType(SystemEventType.AuditType.NONE).build();

    public static final SystemEventType INVENTORY_BUILD_REQUESTED = (new SystemEventType.SystemEventTypeBuilder(7025))
            .name("INVENTORY_BUILD_REQUESTED").severity(1).title(new Resource(NAMESPACE, "all.systemEvents.titles.inventoryBuildRequested")).auditType(SystemEventType.AuditType.NONE).build();

    /**
     * The trusted update mode events 7026 to 7029 and 7036 take their title and description keys
     * from the autoAuthorizeMode prefix, so look under that prefix in the resource bundle.
     */
    public static final SystemEventType TRUSTED_UPDATE_MODE_START_REQUESTED = (new SystemEventType.SystemEventTypeBuilder(7026))
            .name("TRUSTED_UPDATE_MODE_START_REQUESTED").severity(1).title(new Resource(NAMESPACE, "all.systemEvents.titles.autoAuthorizeModeStartRequested")).auditType(SystemEventType.AuditType.NONE).build();

    public static final SystemEventType TRUSTED_UPDATE_MODE_STOP_REQUESTED = (new SystemEventType.SystemEventTypeBuilder(7027))
            .name("TRUSTED_UPDATE_MODE_STOP_REQUESTED").severity(1).title(new Resource(NAMESPACE, "all.systemEvents.titles.autoAuthorizeModeStopRequested")).auditType(SystemEventType.AuditType.NONE).build();

    public static final SystemEventType TRUSTED_UPDATE_MODE_ACTIVE = (new SystemEventType.SystemEventTypeBuilder(7028))
            .name("TRUSTED_UPDATE_MODE_ACTIVE").severity(1).title(new Resource(NAMESPACE, "all.systemEvents.titles.autoAuthorizeModeActive")).description(new Resource(NAMESPACE, "all.systemEvents.descriptions.autoAuthorizeModeActive")).auditType(SystemEventType.AuditType.NONE).build();

    public static final SystemEventType TRUSTED_UPDATE_MODE_STOPPED = (new SystemEventType.SystemEventTypeBuilder(7029))
            .name("TRUSTED_UPDATE_MODE_STOPPED").severity(1).title(new Resource(NAMESPACE, "all.systemEvents.titles.autoAuthorizeModeStopped")).description(new Resource(NAMESPACE, "all.systemEvents.descriptions.autoAuthorizeModeStopped")).auditType(SystemEventType.AuditType.NONE).build();

    public static final SystemEventType INVENTORY_BUILD_CANCELLED = (new SystemEventType.SystemEventTypeBuilder(7030))
            .name("INVENTORY_BUILD_CANCELLED").severity(1).title(new Resource(NAMESPACE, "all.systemEvents.titles.inventoryBuildCancelled")).description(new Resource(NAMESPACE, "all.systemEvents.descriptions.inventoryBuildCancelled"))
            .auditType(SystemEventType.AuditType.NONE).build();

    public static final SystemEventType APP_CONTROL_APPLY_RULESET_FAILED = (new SystemEventType.SystemEventTypeBuilder(7031))
            .name("APP_CONTROL_APPLY_RULESET_FAILED").severity(3).title(new Resource(NAMESPACE, "all.systemEvents.titles.appControlApplyRulesetFailed")).description(new Resource(NAMESPACE, "all.systemEvents.descriptions.appControlApplyRulesetFailed"))
            .auditType(SystemEventType.AuditType.NONE).build();

    public static final SystemEventType APP_CONTROL_APPLY_RULESET_SUCCEEDED = (new SystemEventType.SystemEventTypeBuilder(7032))
            .name("APP_CONTROL_APPLY_RULESET_SUCCEEDED").severity(1).title(new Resource(NAMESPACE, "all.systemEvents.titles.appControlApplyRulesetSucceeded")).description(new Resource(NAMESPACE, "all.systemEvents.descriptions.appControlApplyRulesetSucceeded"))
            .auditType(SystemEventType.AuditType.NONE).eventOriginDefaultIsAgent(true).build();

    /**
     * These three events and APP_CONTROL_SOFTWARE_INVENTORY_DELETED are the only event types here
     * whose audit type is not NONE. Each names the audited class through auditClass:
     * AppControlRuleset for these three, InventoryMetadata for the inventory one.
     */
    public static final SystemEventType APP_CONTROL_RULESET_CREATED = (new SystemEventType.SystemEventTypeBuilder(7033))
            .name("APP_CONTROL_RULESET_CREATED").severity(1).title(new Resource(NAMESPACE, "all.systemEvents.titles.rulesetCreated")).auditType(SystemEventType.AuditType.CREATED).auditClass(AppControlRuleset.class).build();

    public static final SystemEventType APP_CONTROL_RULESET_UPDATED = (new SystemEventType.SystemEventTypeBuilder(7034))
            .name("APP_CONTROL_RULESET_UPDATED").severity(1).title(new Resource(NAMESPACE, "all.systemEvents.titles.rulesetUpdated")).auditType(SystemEventType.AuditType.UPDATED).auditClass(AppControlRuleset.class).build();

    public static final SystemEventType APP_CONTROL_RULESET_DELETED = (new SystemEventType.SystemEventTypeBuilder(7035))
            .name("APP_CONTROL_RULESET_DELETED").severity(1).title(new Resource(NAMESPACE, "all.systemEvents.titles.rulesetDeleted")).auditType(SystemEventType.AuditType.DELETED).auditClass(AppControlRuleset.class).build();

    public static final SystemEventType TRUSTED_UPDATE_MODE_RESET_DURATION_REQUESTED = (new SystemEventType.SystemEventTypeBuilder(7036))
            .name("TRUSTED_UPDATE_MODE_RESET_DURATION_REQUESTED").severity(1).title(new Resource(NAMESPACE, "all.systemEvents.titles.autoAuthorizeModeResetDurationRequested")).auditType(SystemEventType.AuditType.NONE).build();

    public static final SystemEventType APP_CONTROL_APPLY_RULESET_FAILED_VERIFICATION = (new SystemEventType.SystemEventTypeBuilder(7037))
            .name("APP_CONTROL_APPLY_RULESET_FAILED_VERIFICATION").severity(3).title(new Resource(NAMESPACE, "all.systemEvents.titles.appControlApplyRulesetFailedVerification")).description(new Resource(NAMESPACE, "all.systemEvents.descriptions.appControlApplyRulesetFailedVerification"))
            .auditType(SystemEventType.AuditType.NONE).build();

    public static final SystemEventType APP_CONTROL_DRIFT_THRESHOLD_ERROR = (new SystemEventType.SystemEventTypeBuilder(7038))
            .name("APP_CONTROL_DRIFT_THRESHOLD_ERROR").severity(3).title(new Resource(NAMESPACE, "all.systemEvents.titles.appControlDriftThresholdError")).description(new Resource(NAMESPACE, "all.systemEvents.descriptions.appControlDriftThresholdError"))
            .auditType(SystemEventType.AuditType.NONE).build();

    public static final SystemEventType APP_CONTROL_INCOMPATIBLE_HASH_RULESET_ERROR = (new SystemEventType.SystemEventTypeBuilder(7040))
            .name("APP_CONTROL_INCOMPATIBLE_HASH_RULESET_ERROR").severity(3).title(new Resource(NAMESPACE, "all.systemEvents.titles.appControlIncompatibleHashRulesetError")).description(new Resource(NAMESPACE, "all.systemEvents.descriptions.appControlIncompatibleHashRulesetError"))
            .auditType(SystemEventType.AuditType.NONE).build();

    public static final SystemEventType APP_CONTROL_RULESET_UPGRADED_TO_HASH_RULESET = (new SystemEventType.SystemEventTypeBuilder(7041))
            .name("APP_CONTROL_RULESET_UPGRADED_TO_HASH_RULESET").severity(1).title(new Resource(NAMESPACE, "all.systemEvents.titles.appControlRulesetUpgradedToHashRuleset")).description(new Resource(NAMESPACE, "all.systemEvents.descriptions.appControlRulesetUpgradedToHashRuleset"))
            .auditType(SystemEventType.AuditType.NONE).build();

    /**
     * This is audited as DELETED against InventoryMetadata, and it is the only audited event here
     * that is not about rulesets.
     */
    public static final SystemEventType APP_CONTROL_SOFTWARE_INVENTORY_DELETED = (new SystemEventType.SystemEventTypeBuilder(7042))
            .name("APP_CONTROL_SOFTWARE_INVENTORY_DELETED").severity(1).title(new Resource(NAMESPACE, "all.systemEvents.titles.softwareInventoryDeleted")).auditType(SystemEventType.AuditType.DELETED).auditClass(InventoryMetadata.class).build();

    public static final SystemEventType APP_CONTROL_REBOOT_REQUIRED = (new SystemEventType.SystemEventTypeBuilder(7043))
            .name("APP_CONTROL_REBOOT_REQUIRED").severity(1).title(new Resource(NAMESPACE, "all.systemEvents.titles.appControlRebootRequired")).description(new Resource(NAMESPACE, "all.systemEvents.descriptions.appControlRebootRequired"))
            .auditType(SystemEventType.AuditType.NONE).build();

    /**
     * The two type codes are distinct single bits, 0x100 = 256 and 0x200 = 512, so they do not
     * overlap when combined with a bitwise OR.
     */
    public static final int TYPE_APP_CONTROL_EVENT = 0x100;
    public static final int TYPE_APP_CONTROL_DECISION_LOG = 0x200;

    // Summary information keys
    public static final String SUMMARY_LAST_AC_EVENT_FETCH = "summaryLastACEventFetch";
    public static final String SUMMARY_LAST_AC_EVENT_FETCH_SMART = "summaryLastACEventFetchSmart";
    public static final String SUMMARY_LAST_AC_EVENT_FETCH_LONG = "summaryLastACEventFetchLong";
    public static final String SUMMARY_AC_MAINTENANCE_MODE_STATUS = "summaryAcMaintenanceModeStatus";
    /**
     * Unlike the literal keys above, these concatenate AC, so they are not compile-time constants.
     * Each string is built at class initialization from AC's toString, and reading one triggers
     * initialization of this class. For example, if toString returned X, this key would be
     * module-X-icon.
     */
    public static final String SUMMARY_AC_ICON = "module-" + AC + "-" + "icon";
    public static final String SUMMARY_AC_LIGHT = "module-" + AC + "-" + "light";
    public static final String SUMMARY_AC_TOOLTIP = "module-" + AC + "-" + "tooltip";
    public static final String SUMMARY_AC_OVERRIDE = "module-" + AC + "-" + "override";

    // Merged summary information keys
    public static final String SUMMARY_MERGED_AC_ICON = "module-" + AC + "-" + "merged" + "-" + "icon";
    /**
     * The merged keys insert -merged- between the module part and the suffix. With the same
     * toString X, this key reads module-X-merged-light, which never equals the unmerged
     * module-X-light.
     */
    public static final String SUMMARY_MERGED_AC_LIGHT = "module-" + AC + "-" + "merged" + "-" + "light";
    public static final String SUMMARY_MERGED_AC_TOOLTIP = "module-" + AC + "-" + "merged" + "-" + "tooltip";
    /**
     * The icon path is given relative to NAMESPACE as images/icons/app_control.svg.
     */
    public static final AssetPath FEATURE_ICON_AC = new AssetPath(NAMESPACE, "images/icons/app_control.svg");

    /**
     * ACTION_BUILD_INVENTORY and HOSTBEAN_BUILD_INVENTORY hold the same string, BUILD_INVENTORY,
     * so equals cannot tell them apart. A Java switch on these strings can use only one of them as
     * a case label, since duplicate labels do not compile.
     */
    public static final String ACTION_FETCH_INVENTORY = "FETCH_INVENTORY";
    public static final String ACTION_BUILD_INVENTORY = "BUILD_INVENTORY";
    public static final String ACTION_START_TRUSTED_UPDATES = "START_TRUSTED_UPDATES";
    public static final String ACTION_STOP_TRUSTED_UPDATES = "STOP_TRUSTED_UPDATES";
    public static final String HOSTBEAN_BUILD_INVENTORY = "BUILD_INVENTORY";
    public static final String MAINTENANCE_MODE_STATE_CHANGE = "MAINTENANCE_MODE_STATE_CHANGE";

    public static final String COMMAND_INVENTORY = "Inventory";

    /**
     * The tenant feature is named application, labelled under NAMESPACE and created with the
     * CAN_BE_DISABLED option.
     */
    public static final TenantFeature APPLICATION_FEATURE = new TenantFeature("application",
            new Resource(NAMESPACE, "tenantFeature.application")
            , TenantFeature.FeatureOptions.CAN_BE_DISABLED);

    /**
     * This lock is registered with the number 190, outside the 10109 to 10111 run used by the
     * other three locks in this class. Like them, it is created when the class initializes.
     */
    public static final Locks.LockInstance REVIEW_SOFTWARE_DRIFT_LOCK = Locks.LockInstance.createAndRegisterLockInstance("REVIEW_SOFTWARE_DRIFT", 190);

    /**
     * These booleans name the two trusted update switch values. Being compile-time constants, they
     * are inlined into callers.
     */
    public static final boolean APP_CONTROL_TRUSTED_UPDATE_TURN_OFF = false;
    public static final boolean APP_CONTROL_TRUSTED_UPDATE_TURN_ON = true;

    /**
     * Durations count minutes, as the pairs show: 15 for 15 minutes, 60 for one hour and 480 for
     * eight hours (8 × 60). The two values below one are markers rather than lengths, -1 for now
     * and 0 for indefinitely, so a check such as value > 0 separates real lengths from both
     * markers.
     */
    public static final int APP_CONTROL_TRUSTED_UPDATE_DURATION_NOW = -1;
    public static final int APP_CONTROL_TRUSTED_UPDATE_DURATION_INDEFINITELY = 0;
    public static final int APP_CONTROL_TRUSTED_UPDATE_DURATION_15_MINUTES = 15;
    public static final int APP_CONTROL_TRUSTED_UPDATE_DURATION_30_MINUTES = 30;
    public static final int APP_CONTROL_TRUSTED_UPDATE_DURATION_1_HOUR = 60;
    public static final int APP_CONTROL_TRUSTED_UPDATE_DURATION_2_HOURS = 120;
    public static final int APP_CONTROL_TRUSTED_UPDATE_DURATION_4_HOURS = 240;
    public static final int APP_CONTROL_TRUSTED_UPDATE_DURATION_8_HOURS = 480;

    /**
     * The maintenance mode operation codes are ints unrelated to the trusted update booleans
     * above. Here TURN_ON is 0, TURN_OFF is 1, MODIFY is 2 and -1 marks an unknown operation.
     */
    public static final int APP_CONTROL_MAINTENACE_MODE_OP_UNKNOWN = -1;
    public static final int APP_CONTROL_MAINTENACE_MODE_TURN_ON = 0;
    public static final int APP_CONTROL_MAINTENACE_MODE_TURN_OFF = 1;
    public static final int APP_CONTROL_MAINTENACE_MODE_MODIFY = 2;

    // The minimum agent version that supports global AC ruleset
    public static final AgentVersion agentVersionSupportingGlobalRuleset = new AgentVersion(10, 2, 0, 0);

    // The minimum agent version that supports hash-based advanced AC rulesets
    public static final AgentVersion minAgentVersionSupportingHashRuleset = new AgentVersion(11, 0, 0, 0);
    public static final String minAgentVersionSupportingHashRulesetString = "11.0.0.0";

    // register App Control rule type
    public static SecurityConfigurationElementAssignmentAction.ElementType APPCONTROLRULE;
    static {
        // APPCONTROLRULE is not final and stays null until this block runs. Because this is the
        // last static initializer, it is assigned after every other field, so no earlier
        // initializer in this class can use it. The type is registered once per initialization of
        // this class, under the name APPCONTROLRULE with a VersionConcrete of 6.0.0.
        APPCONTROLRULE = SecurityConfigurationElementAssignmentAction.ElementType.registerType(
                "APPCONTROLRULE",
                0,
                new VersionConcrete(new int[]{6, 0, 0}),
                null // no extra data
        );
    }
}

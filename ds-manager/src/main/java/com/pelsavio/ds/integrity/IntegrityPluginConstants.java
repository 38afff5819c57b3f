/*
 * Defines the integrity monitoring module's fixed identifiers in one place: its namespace, license
 * and module codes, access rights, system event types, tagging property sets, command and
 * summary-key strings, agent version thresholds, colors and asset paths. Everything is static, so
 * it is built once when the class is first initialized, in the textual order of the declarations.
 * Nearly every value is keyed by NAMESPACE, which is declared first and registered with an
 * altitude in the next static block before anything else is built. IM reads LICENSE_IM, and the
 * module summary keys read IM, so those declarations must keep their relative order. Static String
 * and int fields set straight from literals are compile-time constants that Java copies into the
 * classes reading them, so changing one means recompiling those classes.
 */
package com.pelsavio.ds.integrity;

import com.dranotix.commoncore.detectionengine.SecurityConfigurationElementAssignmentAction;
import com.dranotix.commoncore.detectionengine.VersionConcrete;
import com.dranotix.commoncore.general.AgentVersion;
import com.dranotix.commoncore.images.Graph;
import com.dranotix.manager.core.tagging.SelectionUtilities;
import com.pelsavio.ds.integrity.db.IntegrityRule;
import com.pelsavio.ds.platform.objects.AssetPath;
import com.pelsavio.ds.platform.objects.LicenseCode;
import com.pelsavio.ds.platform.objects.ModuleCode;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.PlatformAssetPaths;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.RightKey;
import com.pelsavio.ds.platform.objects.WidthKey;
import com.pelsavio.ds.platform.objects.audit.SystemEventType;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/**
 * A holder of static members only; it declares no constructor, so Java supplies a public
 * no-argument one, though nothing in the class needs an instance.
 */
public class IntegrityPluginConstants {
    /**
     * Every Resource, RightKey, WidthKey and AssetPath this class constructs is created under this
     * namespace. It must stay the first field, because Java rejects a simple-name read of a static
     * field in an initializer placed before its declaration.
     */
    public final static Namespace NAMESPACE = Namespace.getNamespace("com.pelsavio.ds.integrity");

    static {
        // Runs right after NAMESPACE is assigned and before the tagging list is filled, so the
        // altitude 400 is registered as soon as the class initializes; what the number controls is
        // decided inside Namespace.
        Namespace.registerAltitude(NAMESPACE, 400);
    }

    /**
     * Ordered list of tagging property sets, filled once by the static block below. The final
     * modifier fixes only the reference: the ArrayList itself stays modifiable, so any code that
     * adds or removes entries changes the list for every reader.
     */
    public static final List<SelectionUtilities.PropertySet> integrityTaggingProperties = new ArrayList<SelectionUtilities.PropertySet>();

    static {
        // Each PropertySet pairs a key, a label resource, a boolean flag and an array of column
        // names. Nine sets are added, and the order of these calls is the order of the list. The
        // host set reads the single column HostID.
        integrityTaggingProperties.add(new SelectionUtilities.PropertySet("host", new Resource(NAMESPACE, "all.tagging.propertySet.8.host"),
                false, new String[] { "HostID" }));
        // The reason set is the only one here that reads two columns, IntegrityRuleID and then
        // Status; every other set reads exactly one.
        integrityTaggingProperties.add(new SelectionUtilities.PropertySet("reason", new Resource(NAMESPACE, "all.tagging.propertySet.8.reason"),
                true, new String[] { "IntegrityRuleID", "Status" }));
        integrityTaggingProperties.add(new SelectionUtilities.PropertySet("change", new Resource(NAMESPACE, "all.tagging.propertySet.8.change"),
                true, new String[] { "Change" }));
        integrityTaggingProperties.add(new SelectionUtilities.PropertySet("rank", new Resource(NAMESPACE, "all.tagging.propertySet.8.rank"),
                false, new String[] { "Rank" }));
        // Severity, type, key and description are built the same way with the flag true; only the
        // set keys, label keys and column names differ.
        integrityTaggingProperties.add(new SelectionUtilities.PropertySet("severity", new Resource(NAMESPACE, "all.tagging.propertySet.8.severity"),
                true, new String[] { "Severity" }));
        integrityTaggingProperties.add(new SelectionUtilities.PropertySet("type", new Resource(NAMESPACE, "all.tagging.propertySet.8.type"),
                true, new String[] { "Type" }));
        // The column given here is the literal Keyy, spelled differently from the set key; column
        // names and set keys are separate strings, so changing one does not change the other.
        integrityTaggingProperties.add(new SelectionUtilities.PropertySet("key", new Resource(NAMESPACE, "all.tagging.propertySet.8.key"),
                true, new String[] { "Keyy" }));
        // The description set reads the FastHash column rather than a column named after the set,
        // another case where the set key and the column differ.
        integrityTaggingProperties.add(new SelectionUtilities.PropertySet("description", new Resource(NAMESPACE, "all.tagging.propertySet.8.description"),
                true, new String[] { "FastHash" }));
        // Origin, like host and rank, passes false for the flag; the other six sets pass true,
        // giving three false and six true.
        integrityTaggingProperties.add(new SelectionUtilities.PropertySet("origin", new Resource(NAMESPACE, "all.tagging.propertySet.8.origin"),
                false, new String[] { "Origin" }));
    }

    /**
     * License for the module; the meanings of its two numbers, short code and flag are defined by
     * LicenseCode. It is declared before IM because IM's initializer reads it and the compiler
     * would reject the read if the order were swapped.
     */
    public static final LicenseCode LICENSE_IM = new LicenseCode(2,
                new Resource(NAMESPACE, "license.friendlyName"), "3D", 8, true);

    /**
     * Module code tied to LICENSE_IM. Its string form is spliced into the module summary keys
     * further down, so it must be initialized before them.
     */
    public static final ModuleCode IM = new ModuleCode("IM", "integrity-monitoring",
            new Resource(NAMESPACE, "friendlyName"), true, LICENSE_IM);

    public static final int REPORT_GROUPID = 3;
    /**
     * The syslog code is upper case and the applies-to value below is lower case, so the two
     * strings cannot stand in for each other.
     */
    public static final String INTEGRITY_SYSLOG_CODE = "INTEGRITY";
    public static final String INTEGRITY_APPLIES_TO = "integrity";

    public static final WidthKey INTEGRITY_EVENT_VIEWER_WIDTH = new WidthKey(NAMESPACE,
            "dimensions.screen.integrityEventViwer.width", 580);

    /**
     * Each right pairs a RightKey and a label Resource that share the same suffix, for example
     * canCreateNewIntegrityRules and rights.canCreateNewIntegrityRules, with one RightType;
     * create, update and delete each get exactly one right.
     */
    public static final Rights INTEGRITY_RULE_CREATE = new Rights(new RightKey(NAMESPACE, "canCreateNewIntegrityRules"),
            new Resource(NAMESPACE, "rights.canCreateNewIntegrityRules"), Rights.RightType.CREATE);
    public static final Rights INTEGRITY_RULE_UPDATE = new Rights(new RightKey(NAMESPACE, "canEditIntegrityRuleProperties"),
            new Resource(NAMESPACE, "rights.canEditIntegrityRuleProperties"), Rights.RightType.UPDATE);
    public static final Rights INTEGRITY_RULE_DELETE = new Rights(new RightKey(NAMESPACE, "canDeleteIntegrityRules"),
            new Resource(NAMESPACE, "rights.canDeleteIntegrityRules"), Rights.RightType.DELETE);
    /**
     * Groups the three rights declared just above in create, update, delete order; they must
     * precede this line because the array initializer reads them. The array elements stay
     * replaceable despite final.
     */
    public static final Rights ALL_INTEGRITY_RIGHTS[] = new Rights[] { INTEGRITY_RULE_CREATE, INTEGRITY_RULE_UPDATE,
                    INTEGRITY_RULE_DELETE };

    // host system integrity event types
    public static final SystemEventType HOST_SYSTEM_INTEGRITY_SCAN_REQUESTED = new SystemEventType.SystemEventTypeBuilder(305)
            .name("HOST_SYSTEM_INTEGRITY_SCAN_REQUESTED").severity(1)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.hostSystemIntegrityScanRequested"))
            .auditType(SystemEventType.AuditType.NONE).build();

    /**
     * Each event type is built from a numeric id followed by name, severity, title resource and
     * audit type. Every id used in this class differs from all the others, and ids come only from
     * the builder argument, never from declaration order.
     */
    public static final SystemEventType HOST_SYSTEM_INTEGRITY_REBUILD_BASELINE_REQUESTED = new SystemEventType.SystemEventTypeBuilder(
            306).name("HOST_SYSTEM_INTEGRITY_REBUILD_BASELINE_REQUESTED").severity(1)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.hostSystemIntegrityRebuildBaselineRequested"))
            .auditType(SystemEventType.AuditType.NONE).build();

    /**
     * The compile-issue type and its resolved counterpart both use severity 1, unlike the scan and
     * baseline failure types further down, which use 2.
     */
    public static final SystemEventType HOST_SYSTEM_INTEGRITY_COMPILE_ISSUE = new SystemEventType.SystemEventTypeBuilder(308)
            .name("HOST_SYSTEM_INTEGRITY_COMPILE_ISSUE").severity(1)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.hostSystemIntegrityCompileIssue"))
            .auditType(SystemEventType.AuditType.NONE).build();

    public static final SystemEventType HOST_SYSTEM_INTEGRITY_COMPILE_ISSUE_RESOLVED = new SystemEventType.SystemEventTypeBuilder(
            309).name("HOST_SYSTEM_INTEGRITY_COMPILE_ISSUE_RESOLVED").severity(1)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.hostSystemIntegrityCompileIssueResolved"))
            .auditType(SystemEventType.AuditType.NONE).build();

    // event types
    public static final SystemEventType INTEGRITY_RULE_CREATED = new SystemEventType.SystemEventTypeBuilder(480)
            .name("INTEGRITY_RULE_CREATED").severity(1)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.integrityRuleCreated"))
            .auditType(SystemEventType.AuditType.CREATED).auditClass(IntegrityRule.class).build();

    /**
     * The created, deleted and updated rule types are the only ones here that set an audit type
     * other than NONE, each paired with auditClass(IntegrityRule.class); the exported and imported
     * types below keep NONE and set no audit class.
     */
    public static final SystemEventType INTEGRITY_RULE_DELETED = new SystemEventType.SystemEventTypeBuilder(481)
            .name("INTEGRITY_RULE_DELETED").severity(1)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.integrityRuleDeleted"))
            .auditType(SystemEventType.AuditType.DELETED).auditClass(IntegrityRule.class).build();

    public static final SystemEventType INTEGRITY_RULE_UPDATED = new SystemEventType.SystemEventTypeBuilder(482)
            .name("INTEGRITY_RULE_UPDATED").severity(1)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.integrityRuleUpdated"))
            .auditType(SystemEventType.AuditType.UPDATED).auditClass(IntegrityRule.class).build();

    public static final SystemEventType INTEGRITY_RULE_EXPORTED = new SystemEventType.SystemEventTypeBuilder(483)
            .name("INTEGRITY_RULE_EXPORTED").severity(1)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.integrityRuleExported"))
            .auditType(SystemEventType.AuditType.NONE).build();

    public static final SystemEventType INTEGRITY_RULE_IMPORTED = new SystemEventType.SystemEventTypeBuilder(484)
            .name("INTEGRITY_RULE_IMPORTED").severity(1)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.integrityRuleImported"))
            .auditType(SystemEventType.AuditType.NONE).build();

    /**
     * One of the types given a description resource as well as a title, and raised at severity 2.
     */
    public static final SystemEventType INTEGRITY_RULES_REQUIRE_CONFIGURATION = new SystemEventType.SystemEventTypeBuilder(578)
            .name("INTEGRITY_RULES_REQUIRE_CONFIGURATION").severity(2)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.integrityRulesRequireConfiguration"))
            .description(new Resource(NAMESPACE, "all.systemEvents.descriptions.integrityRulesRequireConfiguration"))
            .auditType(SystemEventType.AuditType.NONE).build();

    /**
     * Counterpart of the type above, with matching title and description key names plus a Resolved
     * suffix, and severity 1 instead of 2.
     */
    public static final SystemEventType INTEGRITY_RULES_REQUIRE_CONFIGURATION_RESOLVED = new SystemEventType.SystemEventTypeBuilder(
            585).name("INTEGRITY_RULES_REQUIRE_CONFIGURATION_RESOLVED")
            .severity(1)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.integrityRulesRequireConfigurationResolved"))
            .description(new Resource(NAMESPACE, "all.systemEvents.descriptions.integrityRulesRequireConfigurationResolved"))
            .auditType(SystemEventType.AuditType.NONE).build();

    /**
     * The only type in this class that sets doNotRecordEventByDefault and doNotNotifyByDefault,
     * both true; every other type leaves those builder settings untouched.
     */
    public static final SystemEventType ADMINISTRATOR_VIEWED_INTEGRITY_EVENT = new SystemEventType.SystemEventTypeBuilder(616)
            .name("ADMINISTRATOR_VIEWED_INTEGRITY_EVENT").severity(1)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.administratorViewedIntegrityEvent"))
            .auditType(SystemEventType.AuditType.NONE).doNotRecordEventByDefault(true)
            .doNotNotifyByDefault(true).build();

    /**
     * In both agent failure pairs the resolved type is declared first and takes the id one lower
     * than its failure type, 782 before 783 and 786 before 787.
     */
    public static final SystemEventType AGENT_SYSTEM_INTEGRITY_REBUILD_BASELINE_FAILURE_RESOLVED = new SystemEventType.SystemEventTypeBuilder(
            782).name("AGENT_SYSTEM_INTEGRITY_REBUILD_BASELINE_FAILURE_RESOLVED")
            .severity(1)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.agentSystemIntegrityRebuildBaselineFailureResolved"))
            .auditType(SystemEventType.AuditType.NONE).build();

    /**
     * Failure types in these pairs use severity 2, while their resolved types use 1.
     */
    public static final SystemEventType AGENT_SYSTEM_INTEGRITY_REBUILD_BASELINE_FAILURE = new SystemEventType.SystemEventTypeBuilder(
            783).name("AGENT_SYSTEM_INTEGRITY_REBUILD_BASELINE_FAILURE").severity(2)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.agentSystemIntegrityRebuildBaselineFailure"))
            .auditType(SystemEventType.AuditType.NONE).build();

    public static final SystemEventType AGENT_SYSTEM_INTEGRITY_SCAN_FOR_CHANGE_FAILURE_RESOLVED = new SystemEventType.SystemEventTypeBuilder(
            786).name("AGENT_SYSTEM_INTEGRITY_SCAN_FOR_CHANGE_FAILURE_RESOLVED")
            .severity(1)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.agentSystemIntegrityScanForChangeFailureResolved"))
            .auditType(SystemEventType.AuditType.NONE).build();

    public static final SystemEventType AGENT_SYSTEM_INTEGRITY_SCAN_FOR_CHANGE_FAILURE = new SystemEventType.SystemEventTypeBuilder(
            787).name("AGENT_SYSTEM_INTEGRITY_SCAN_FOR_CHANGE_FAILURE").severity(2)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.agentSystemIntegrityScanForChangeFailure"))
            .auditType(SystemEventType.AuditType.NONE).build();

    /**
     * The contact success and failure types take the adjacent ids 995 and 996, both carry a
     * description resource, and only the failure uses severity 2.
     */
    public static final SystemEventType GRID_CONTACT_SUCCESSED = new SystemEventType.SystemEventTypeBuilder(995)
            .name("GRID_CONTACT_SUCCESSED").severity(1)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.successedGridContact"))
            .description(new Resource(NAMESPACE, "all.systemEvents.descriptions.successedGridContact"))
            .auditType(SystemEventType.AuditType.NONE).build();

    public static final SystemEventType GRID_CONTACT_FAILED = new SystemEventType.SystemEventTypeBuilder(996)
            .name("GRID_CONTACT_FAILED").severity(2)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.failedGridContact"))
            .description(new Resource(NAMESPACE, "all.systemEvents.descriptions.failedGridContact"))
            .auditType(SystemEventType.AuditType.NONE).build();

    /**
     * Baseline lifecycle types take the consecutive ids 1660 to 1665 in the order started, paused,
     * resumed, failure, stalled, completed; failure and stalled use severity 2, the rest 1.
     */
    public static final SystemEventType HOST_SYSTEM_INTEGRITY_REBUILD_BASELINE_STARTED = new SystemEventType.SystemEventTypeBuilder(
            1660).name("HOST_SYSTEM_INTEGRITY_REBUILD_BASELINE_STARTED").severity(1)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.hostSystemIntegrityRebuildBaselineStarted"))
            .auditType(SystemEventType.AuditType.NONE).build();

    public static final SystemEventType HOST_SYSTEM_INTEGRITY_REBUILD_BASELINE_PAUSED = new SystemEventType.SystemEventTypeBuilder(
            1661).name("HOST_SYSTEM_INTEGRITY_REBUILD_BASELINE_PAUSED").severity(1)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.hostSystemIntegrityRebuildBaselinePaused"))
            .auditType(SystemEventType.AuditType.NONE).build();

    public static final SystemEventType HOST_SYSTEM_INTEGRITY_REBUILD_BASELINE_RESUMED = new SystemEventType.SystemEventTypeBuilder(
            1662).name("HOST_SYSTEM_INTEGRITY_REBUILD_BASELINE_RESUMED").severity(1)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.hostSystemIntegrityRebuildBaselineResumed"))
            .auditType(SystemEventType.AuditType.NONE).build();

    public static final SystemEventType HOST_SYSTEM_INTEGRITY_REBUILD_BASELINE_FAILURE = new SystemEventType.SystemEventTypeBuilder(
            1663).name("HOST_SYSTEM_INTEGRITY_REBUILD_BASELINE_FAILURE").severity(2)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.hostSystemIntegrityRebuildBaselineFailure"))
            .auditType(SystemEventType.AuditType.NONE).build();

    /**
     * Stalled shares severity 2 with failure, so both abnormal states of a baseline rebuild are
     * raised above the routine ones.
     */
    public static final SystemEventType HOST_SYSTEM_INTEGRITY_REBUILD_BASELINE_STALLED = new SystemEventType.SystemEventTypeBuilder(
            1664).name("HOST_SYSTEM_INTEGRITY_REBUILD_BASELINE_STALLED").severity(2)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.hostSystemIntegrityRebuildBaselineStalled"))
            .auditType(SystemEventType.AuditType.NONE).build();

    public static final SystemEventType HOST_SYSTEM_INTEGRITY_REBUILD_BASELINE_COMPLETED = new SystemEventType.SystemEventTypeBuilder(
            1665).name("HOST_SYSTEM_INTEGRITY_REBUILD_BASELINE_COMPLETED").severity(1)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.hostSystemIntegrityRebuildBaselineCompleted"))
            .auditType(SystemEventType.AuditType.NONE).build();

    /**
     * Scan lifecycle types continue the same numbering at 1666 to 1671 in the same order as the
     * baseline ones, again with severity 2 only for failure and stalled.
     */
    public static final SystemEventType HOST_SYSTEM_INTEGRITY_SCAN_STARTED = new SystemEventType.SystemEventTypeBuilder(1666)
            .name("HOST_SYSTEM_INTEGRITY_SCAN_STARTED").severity(1)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.hostSystemIntegrityScanStarted"))
            .auditType(SystemEventType.AuditType.NONE).build();

    public static final SystemEventType HOST_SYSTEM_INTEGRITY_SCAN_PAUSED = new SystemEventType.SystemEventTypeBuilder(1667)
            .name("HOST_SYSTEM_INTEGRITY_SCAN_PAUSED").severity(1)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.hostSystemIntegrityScanPaused"))
            .auditType(SystemEventType.AuditType.NONE).build();

    public static final SystemEventType HOST_SYSTEM_INTEGRITY_SCAN_RESUMED = new SystemEventType.SystemEventTypeBuilder(1668)
            .name("HOST_SYSTEM_INTEGRITY_SCAN_RESUMED").severity(1)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.hostSystemIntegrityScanResumed"))
            .auditType(SystemEventType.AuditType.NONE).build();

    public static final SystemEventType HOST_SYSTEM_INTEGRITY_SCAN_FAILURE = new SystemEventType.SystemEventTypeBuilder(1669)
            .name("HOST_SYSTEM_INTEGRITY_SCAN_FAILURE").severity(2)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.hostSystemIntegrityScanFailure"))
            .auditType(SystemEventType.AuditType.NONE).build();

    /**
     * Stalled scans are the only lifecycle type in either sequence that also carries a description
     * resource.
     */
    public static final SystemEventType HOST_SYSTEM_INTEGRITY_SCAN_STALLED = new SystemEventType.SystemEventTypeBuilder(1670)
            .name("HOST_SYSTEM_INTEGRITY_SCAN_STALLED").severity(2)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.hostSystemIntegrityScanStalled"))
            .description(new Resource(NAMESPACE, "all.systemEvents.descriptions.hostSystemIntegrityScanStalled"))
            .auditType(SystemEventType.AuditType.NONE).build();

    public static final SystemEventType HOST_SYSTEM_INTEGRITY_SCAN_COMPLETED = new SystemEventType.SystemEventTypeBuilder(1671)
            .name("HOST_SYSTEM_INTEGRITY_SCAN_COMPLETED").severity(1)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.hostSystemIntegrityScanCompleted"))
            .auditType(SystemEventType.AuditType.NONE).build();

    /**
     * The offline and online types set eventOriginDefaultIsAgent(true). Offline is one of the two
     * types here at severity 3, the other being the TPM error, while online drops back to 1; their
     * title keys name a driver going offline and coming back online.
     */
    public static final SystemEventType AGENT_SYSTEM_INTEGRITY_OFFLINE = new SystemEventType.SystemEventTypeBuilder(1675)
            .name("AGENT_SYSTEM_INTEGRITY_OFFLINE").severity(3)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.agentSystemIntegrityDriverOffline"))
            .auditType(SystemEventType.AuditType.NONE).eventOriginDefaultIsAgent(true).build();

    public static final SystemEventType AGENT_SYSTEM_INTEGRITY_ONLINE = new SystemEventType.SystemEventTypeBuilder(1676)
            .name("AGENT_SYSTEM_INTEGRITY_ONLINE").severity(1)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.agentSystemIntegrityDriverBackOnline"))
            .auditType(SystemEventType.AuditType.NONE).eventOriginDefaultIsAgent(true).build();

    /**
     * Id 1552 falls outside the surrounding 1675 to 1681 range; placement in the file has no
     * effect on it.
     */
    public static final SystemEventType INTEGRITY_CONFIGURATION_UPDATED = new SystemEventType.SystemEventTypeBuilder(1552)
            .name("INTEGRITY_CONFIGURATION_UPDATED").severity(1)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.integrityConfigurationUpdated"))
            .auditType(SystemEventType.AuditType.NONE).build();

    /**
     * TPM types take the consecutive ids 1677 to 1681; the error uses severity 3, a register
     * change 2, and loaded, check disabled and unreliable results 1.
     */
    public static final SystemEventType HOST_SYSTEM_INTEGRITY_TPM_ERROR = new SystemEventType.SystemEventTypeBuilder(1677)
            .name("HOST_SYSTEM_INTEGRITY_TPM_ERROR").severity(3)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.hostSystemIntegrityTpmError"))
            .auditType(SystemEventType.AuditType.NONE).build();

    public static final SystemEventType HOST_SYSTEM_INTEGRITY_TPM_REGISTERS_LOADED = new SystemEventType.SystemEventTypeBuilder(
            1678).name("HOST_SYSTEM_INTEGRITY_TPM_REGISTERS_LOADED").severity(1)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.hostSystemIntegrityTpmRegistersLoaded"))
            .auditType(SystemEventType.AuditType.NONE).build();

    public static final SystemEventType HOST_SYSTEM_INTEGRITY_TPM_REGISTERS_CHANGED = new SystemEventType.SystemEventTypeBuilder(
            1679).name("HOST_SYSTEM_INTEGRITY_TPM_REGISTERS_CHANGED").severity(2)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.hostSystemIntegrityTpmRegistersChanged"))
            .auditType(SystemEventType.AuditType.NONE).build();

    public static final SystemEventType HOST_SYSTEM_INTEGRITY_TPM_CHECK_DISABLED = new SystemEventType.SystemEventTypeBuilder(
            1680).name("HOST_SYSTEM_INTEGRITY_TPM_CHECK_DISABLED").severity(1)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.hostSystemIntegrityTpmCheckDisabled"))
            .auditType(SystemEventType.AuditType.NONE).build();

    public static final SystemEventType HOST_SYSTEM_INTEGRITY_TPM_RESULTS_UNRELIABLE = new SystemEventType.SystemEventTypeBuilder(
            1681).name("HOST_SYSTEM_INTEGRITY_TPM_REGISTERS_UNRELIABLE")
            .severity(1)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.hostSystemIntegrityTpmResultsUnreliable"))
            .auditType(SystemEventType.AuditType.NONE).build();

    /**
     * Extension types 2600 to 2603 all set eventOriginDefaultIsAgent(true) and carry descriptions;
     * only the install failure uses severity 2.
     */
    public static final SystemEventType INTEGRITY_AGENT_EXTENSION_INSTALL_STARTED = new SystemEventType.SystemEventTypeBuilder(
            2600).name("INTEGRITY_AGENT_EXTENSION_INSTALL_STARTED").severity(1)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.integrityExtensionInstallStarted"))
            .description(new Resource(NAMESPACE, "all.systemEvents.descriptions.integrityExtensionInstallStarted"))
            .auditType(SystemEventType.AuditType.NONE).eventOriginDefaultIsAgent(true).build();

    public static final SystemEventType INTEGRITY_AGENT_EXTENSION_INSTALL_SUCCEEDED = new SystemEventType.SystemEventTypeBuilder(
            2601).name("INTEGRITY_AGENT_EXTENSION_INSTALL_SUCCEEDED").severity(1)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.integrityExtensionInstallSucceeded"))
            .description(new Resource(NAMESPACE, "all.systemEvents.descriptions.integrityExtensionInstallSucceeded"))
            .auditType(SystemEventType.AuditType.NONE).eventOriginDefaultIsAgent(true).build();

    public static final SystemEventType INTEGRITY_AGENT_EXTENSION_INSTALL_FAILED = new SystemEventType.SystemEventTypeBuilder(
            2602).name("INTEGRITY_AGENT_EXTENSION_INSTALL_FAILED").severity(2)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.integrityExtensionInstallFailed"))
            .description(new Resource(NAMESPACE, "all.systemEvents.descriptions.integrityExtensionInstallFailed"))
            .auditType(SystemEventType.AuditType.NONE).eventOriginDefaultIsAgent(true).build();

    public static final SystemEventType INTEGRITY_AGENT_EXTENSION_DOWNLOAD_SUCCEEDED = new SystemEventType.SystemEventTypeBuilder(
            2603).name("INTEGRITY_AGENT_EXTENSION_DOWNLOAD_SUCCEEDED")
            .severity(1)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.integrityExtensionDownloadSucceeded"))
            .description(new Resource(NAMESPACE, "all.systemEvents.descriptions.integrityExtensionDownloadSucceeded"))
            .auditType(SystemEventType.AuditType.NONE).eventOriginDefaultIsAgent(true).build();

    /**
     * Unlike the extension types before it, this one does not set eventOriginDefaultIsAgent, and
     * its description key sits under a hostErrors segment while its title key does not.
     */
    public static final SystemEventType HOST_SYSTEM_INTEGRITY_REBOOT_REQUIRED = new SystemEventType.SystemEventTypeBuilder(
            2604).name("HOST_SYSTEM_INTEGRITY_REBOOT_REQUIRED").severity(1)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.integrityRebootRequired"))
            .description(new Resource(NAMESPACE, "all.systemEvents.descriptions.hostErrors.integrityRebootRequired"))
            .auditType(SystemEventType.AuditType.NONE).build();

    /**
     * Three spellings for the same two operations, scan and rebuild baseline: upper-case
     * identifiers, upper-case host bean keys without separators, and mixed-case command names.
     * Each pair differs from the others, so one spelling cannot replace another.
     */
    public static final String SYSTEM_INTEGRITY_SCAN = "SYSTEM_INTEGRITY_SCAN";
    public static final String SYSTEM_INTEGRITY_REBUILD_BASELINE = "SYSTEM_INTEGRITY_REBUILD_BASELINE";
    public static final String HOSTBEAN_SYSTEM_INTEGRITY_SCAN = "SCANFORSYSTEMINTEGRITY";
    public static final String HOSTBEAN_SYSTEM_INTEGRITY_REBUILD_BASELINE = "REBUILDBASELINE";
    public static final String COMMAND_SYSTEM_INTEGRITY_SCAN = "IntegrityScan";
    public static final String COMMAND_SYSTEM_INTEGRITY_REBUILD_BASELINE = "RebuildBaseline";

    // Integrity monitoring purging
    public static final int INTEGRITY_PURGING_START = 600;
    /**
     * Consecutive with the start value above: 600, 601 and 602, for the start, ongoing and
     * complete stages named by the fields.
     */
    public static final int INTEGRITY_PURGING_ONGOING = 601;
    public static final int INTEGRITY_PURGING_COMPLETE = 602;

    /**
     * Declared as a plain int code, so like the other int literals here it is inlined into any
     * class that reads it.
     */
    public static final int TYPE_INTEGRITY_MONITORING_EVENT = 8;

    /**
     * Plain keys; the merged set below repeats these five with Merged inserted after summary, so
     * each unmerged key has exactly one merged twin, for example summaryLastIMScanComplete and
     * summaryMergedLastIMScanComplete.
     */
    public static final String SUMMARY_LAST_IM_EVENT_FETCH = "summaryLastIMEventFetch";
    public static final String SUMMARY_LAST_IM_EVENT_FETCH_SMART = "summaryLastIMEventFetchSmart";
    public static final String SUMMARY_LAST_IM_EVENT_FETCH_LONG = "summaryLastIMEventFetchLong";
    public static final String SUMMARY_LAST_IM_SCAN_COMPLETE = "summaryLastIMScanComplete";
    public static final String SUMMARY_LAST_FULL_BASELINE_COMPLETE = "summaryLastFullBaselineComplete";

    public static final String SUMMARY_MERGED_LAST_IM_EVENT_FETCH = "summaryMergedLastIMEventFetch";
    public static final String SUMMARY_MERGED_LAST_IM_EVENT_FETCH_SMART = "summaryMergedLastIMEventFetchSmart";
    public static final String SUMMARY_MERGED_LAST_IM_EVENT_FETCH_LONG = "summaryMergedLastIMEventFetchLong";
    public static final String SUMMARY_MERGED_LAST_IM_SCAN_COMPLETE = "summaryMergedLastIMScanComplete";
    public static final String SUMMARY_MERGED_LAST_FULL_BASELINE_COMPLETE = "summaryMergedLastFullBaselineComplete";

    /**
     * Built by concatenating IM, which calls its toString(), so these keys are not compile-time
     * constants: they are computed at class initialization and follow whatever string ModuleCode
     * produces. If IM printed as X, this key would be module-X-icon.
     */
    public static final String SUMMARY_IM_ICON = "module-" + IM + "-" + "icon";
    public static final String SUMMARY_IM_LIGHT = "module-" + IM + "-" + "light";
    public static final String SUMMARY_IM_TOOLTIP = "module-" + IM + "-" + "tooltip";
    /**
     * Status and override keys exist only in this unmerged form.
     */
    public static final String SUMMARY_IM_STATUS = "module-" + IM + "-" + "status";
    public static final String SUMMARY_IM_OVERRIDE = "module-" + IM + "-" + "override";

    /**
     * The merged keys insert merged between the module and the suffix, so with IM printing as X
     * this gives module-X-merged-icon; merged forms exist for icon, light and tooltip only, not
     * for status or override.
     */
    public static final String SUMMARY_MERGED_IM_ICON = "module-" + IM + "-" + "merged" + "-" + "icon";
    public static final String SUMMARY_MERGED_IM_LIGHT = "module-" + IM + "-" + "merged" + "-" + "light";
    public static final String SUMMARY_MERGED_IM_TOOLTIP = "module-" + IM + "-" + "merged" + "-" + "tooltip";

    /**
     * Feature icon resolved inside NAMESPACE, unlike the ransomware icon at the end, which reuses
     * a platform path.
     */
    public static final AssetPath FEATURE_ICON_IM = new AssetPath(NAMESPACE, "images/icons/integrity_monitoring.svg");

    // FEATURE TYPES
    public static SecurityConfigurationElementAssignmentAction.ElementType INTEGRITYRULE = SecurityConfigurationElementAssignmentAction.ElementType
            .registerType("INTEGRITYRULE", 0,
                    new VersionConcrete(new int[] { 6, 0, 0 }), null);

    // AGENT VERSIONS SUPPORTING INTEGRITY MONITORING
    public static final AgentVersion agentVersionSupportingSystemIntegrity = new AgentVersion(6, 0, 0, 0);
    public static final AgentVersion agentVersionSupportingViewableBaseline = new AgentVersion(7, 0, 0, 262);
    public static final AgentVersion agentVersionSupportingImScanStatus = new AgentVersion(8, 0, 0, 55);

    // COLOR
    public static final Color COLOR_INTEGRITY_SEVERITY_LOW = Graph.COLOR_GREEN;
    /**
     * Severity colors run low to critical as green, yellow, orange and red, each taken from Graph
     * rather than defined here.
     */
    public static final Color COLOR_INTEGRITY_SEVERITY_MEDIUM = Graph.COLOR_YELLOW;
    public static final Color COLOR_INTEGRITY_SEVERITY_HIGH = Graph.COLOR_ORANGE;
    public static final Color COLOR_INTEGRITY_SEVERITY_CRITICAL = Graph.COLOR_RED;
    /**
     * The ransomware bar uses Graph.COLOR_IM_GREEN, a separate constant from the green used for
     * low severity.
     */
    public static final Color RANSOMWARE_BAR_COLOR_IM = Graph.COLOR_IM_GREEN;

    // RANSOMWARE
    public static final String RANSOMWARE_RULE_NAME_KEYWORD_IM = "ransomware";
    /**
     * The ransomware keyword is lower case, and the screen name is a separate mixed-case string
     * that appears nowhere else in this class.
     */
    public static final String RANSOMWARE_SCREEN_NAME_IM = "IntegrityEvents";
    /**
     * Reuses a platform-wide asset path instead of building one in NAMESPACE, unlike
     * FEATURE_ICON_IM.
     */
    public static final AssetPath RANSOMWARE_ICON_IM = PlatformAssetPaths.ICON_IM_GREEN;
}

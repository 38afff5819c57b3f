/*
 * Persistent record of one row of the agentevents table, holding the agent's event code, its data
 * text and an optional link to a system event. The nested Type enum maps each known code to a
 * title resource key and a severity from 1 to 3. getType looks the stored Number up in that enum,
 * and populateSummaryFields turns the result into a localized title and severity word. Those
 * summary strings stay empty until populateSummaryFields has been called. One static SchemaTable,
 * built when the class loads and rebuilt by reinitialize, is shared by every instance.
 */
package com.dranotix.manager.core.db;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.hosts.AgentEventType;

import java.util.Date;
import java.util.Locale;

/**
 * An event that an agent logged about itself (a scan started, an extension installed, a rule it
 * could not compile), as fetched from the agent and stored for its computer. Number is the agent's
 * event code (see Type). An agent event that raised or cleared an active host error is linked to the
 * system event that was logged for it.
 */
public class AgentEvent extends TNPersistentObject
{
    /**
     * AgentEventPeer passes this name when it updates or deletes rows, so the table's name and
     * this constant must stay the same.
     */
    public static final String TABLE_NAME = "agentevents";
    /**
     * These column names serve both as the schema's column names and as the property keys of every
     * getter and setter below, so the two must change together.
     */
    public static final String AGENTEVENTID = "AgentEventID";
    public static final String HOSTID = "HostID";
    public static final String TIME = "Time";
    public static final String NUMBER = "Number";
    public static final String DATA = "Data";
    public static final String SYSTEMEVENTID = "SystemEventID";

    /**
     * The agents' event codes that the manager acts on. Codes run in ranges by module: 1000 the
     * agent and its extensions, 2000 configuration, 5000 payload filters, 6000 log inspection,
     * 7000 port probes, 8000 integrity, 9000 application control, 9500 container control.
     */
    public enum Type implements AgentEventType
    {
        /**
         * The arguments are code, title key suffix and severity. For example, 1102 with
         * "extensionInstallFailed" and 3 gives the resource keys
         * "all.agentEvents.titles.extensionInstallFailed" and "all.severity.3".
         */
        AGENTEVENT_EXTENSION_INSTALL_STARTED(1100, "extensionInstallStarted", 1),
        AGENTEVENT_EXTENSION_INSTALL_SUCCEEDED(1101, "extensionInstallSucceeded", 1),
        AGENTEVENT_EXTENSION_INSTALL_FAILED(1102, "extensionInstallFailed", 3),
        AGENTEVENT_EXTENSION_DOWNLOAD_SUCCEEDED(1103, "extensionDownloadSucceeded", 1),
        AGENTEVENT_FIPS_PUBLICKEY_NOT_ENROLLED(1104, "fipsPublicKeyNotEnrolled", 3),
        AGENTEVENT_CONFIG_SIZE_ERROR(2000, "configSizeError", 2),
        AGENTEVENT_PAYLOAD_COMPILER_ERROR(5000, "payloadCompilerError", 3),
        AGENTEVENT_PAYLOAD_COMPILE_FILTER_ERROR(5001, "payloadCompileFilterError", 3),
        AGENTEVENT_PAYLOAD_COMPILE_GENERIC_ERROR(5002, "payloadCompileGenericError", 3),
        AGENTEVENT_LOG_INSPECTION_ERROR_MAJOR(6000, "logInspectionErrorMajor", 3),
        AGENTEVENT_PROBE_FINGERPRINT(7000, "probeFingerprint", 2),
        AGENTEVENT_PROBE_SCAN(7001, "probeScan", 2),
        AGENTEVENT_PROBE_NULL(7002, "probeNull", 2),
        AGENTEVENT_PROBE_SYNFIN(7003, "probeSynFin", 2),
        AGENTEVENT_PROBE_XMAS(7004, "probeXmas", 2),
        AGENTEVENT_INTEGRITY_SCAN_STARTED(8000, "integrityScanStarted", 1),
        AGENTEVENT_INTEGRITY_SCAN_START_FAILED(8001, "integrityScanStartFailed", 3),
        AGENTEVENT_INTEGRITY_SCAN_PAUSED(8002, "integrityScanPaused", 1),
        AGENTEVENT_INTEGRITY_SCAN_RESUMED(8003, "integrityScanResumed", 1),
        AGENTEVENT_INTEGRITY_SCAN_TERMINATED(8004, "integrityScanTerminated", 2),
        AGENTEVENT_INTEGRITY_SCAN_VM_STALLED(8005, "integrityScanVMStalled", 2),
        AGENTEVENT_SCAN_FOR_CHANGE_COMPLETED(8006, "scanForChangeCompleted", 1),
        AGENTEVENT_BASELINE_CREATED_FULL(8010, "baselineCreatedFull", 1),
        AGENTEVENT_BASELINE_CREATED_PARTIAL(8011, "baselineCreatedPartial", 2),
        AGENTEVENT_INTEGRITY_REBOOT_REQUIRED(8020, "integrityRebootRequired", 2),
        AGENTEVENT_INTEGRITY_RULE_UNKNOWN_ENVIRONMENT_VARIABLE(8100, "integrityRuleUnknownEnvironmentVariable", 2),
        AGENTEVENT_INTEGRITY_RULE_BAD_BASE(8101, "integrityRuleBadBase", 2),
        AGENTEVENT_INTEGRITY_RULE_UNKNOWN_ENTITY(8102, "integrityRuleUnknownEntity", 2),
        AGENTEVENT_INTEGRITY_RULE_UNSUPPORTED_ENTITY(8103, "integrityRuleUnsupportedEntity", 2),
        AGENTEVENT_INTEGRITY_RULE_UNKNOWN_ATTRIBUTE(8104, "integrityRuleUnknownAttribute", 2),
        AGENTEVENT_INTEGRITY_RULE_UNSUPPORTED_ATTRIBUTE(8105, "integrityRuleUnsupportedAttribute", 2),
        AGENTEVENT_INTEGRITY_RULE_ENTITYSET_UNKNOWN_ATTRIBUTE(8106, "integrityRuleEntitySetUnknownAttribute", 2),
        AGENTEVENT_INTEGRITY_RULE_UNKNOWN_FEATURE(8107, "integrityRuleUnknownFeature", 2),
        AGENTEVENT_INTEGRITY_RULE_UNSUPPORTED_FEATURE(8108, "integrityRuleUnsupportedFeature", 2),
        AGENTEVENT_INTEGRITY_RULE_UNKNOWN_REGISTRY_STRING(8109, "integrityRuleUnknownRegistryString", 2),
        AGENTEVENT_INTEGRITY_RULE_INCOMPATIBLE(8110, "integrityRuleIncompatible", 2),
        AGENTEVENT_INTEGRITY_RULE_WQLSET_MISSING_NAMESPACE_WQL_QUERY(8111, "integrityRuleWqlSetMissingNamespaceWqlQuery", 2),
        AGENTEVENT_INTEGRITY_RULE_WQLSET_UNKNOWN_PROVIDER_VALUE(8112, "integrityRuleWqlSetUnknownProviderValue", 2),
        AGENTEVENT_INTEGRITY_RULE_MD5_WARNING(8113, "integrityRuleMd5Warning", 2),
        AGENTEVENT_INTEGRITY_RULE_MD5_FIPS_ERROR(8114, "integrityRuleMd5FipsError", 3),
        AGENTEVENT_APPCONTROL_INVENTORY_BUILD_STARTED(9000, "appControlInventoryBuildStarted", 1),
        AGENTEVENT_APPCONTROL_INVENTORY_BUILD_COMPLETED(9001, "appControlInventoryBuildCompleted", 1),
        AGENTEVENT_APPCONTROL_INVENTORY_BUILD_FAILED(9002, "appControlInventoryBuildFailed", 3),
        AGENTEVENT_APPCONTROL_INVENTORY_BUILD_CANCELLED(9003, "appControlInventoryBuildCancelled", 2),
        AGENTEVENT_APPCONTROL_TRUSTED_UPDATE_MODE_ACTIVE(9010, "appControlTrustedUpdateModeActive", 1),
        AGENTEVENT_APPCONTROL_TRUSTED_UPDATE_MODE_STOPPED(9011, "appControlTrustedUpdateModeStopped", 1),
        AGENTEVENT_APPCONTROL_TRUSTED_UPDATE_MODE_DURATION_RESET(9012, "appControlTrustedUpdateModeDurationReset", 1),
        AGENTEVENT_APPCONTROL_APPLY_RULESET_SUCCEEDED(9020, "appControlApplyRulesetSucceeded", 1),
        AGENTEVENT_APPCONTROL_APPLY_RULESET_FAILED(9021, "appControlApplyRulesetFailed", 3),
        AGENTEVENT_APPCONTROL_APPLY_RULESET_MISMATCH(9022, "appControlApplyRulesetMismatch", 2),
        AGENTEVENT_APPCONTROL_REBOOT_REQUIRED(9030, "appControlRebootRequired", 2),
        AGENTEVENT_CONTAINERCTL_AUTHZ_INSTALL_SUCCEEDED(9500, "containerControlAuthzInstallSucceeded", 1),
        AGENTEVENT_CONTAINERCTL_AUTHZ_INSTALL_FAILED(9501, "containerControlAuthzInstallFailed", 3),
        AGENTEVENT_CONTAINERCTL_AUTHZ_DOCKER_CONNECTED(9502, "containerControlAuthzDockerConnected", 1),
        AGENTEVENT_CONTAINERCTL_AUTHZ_DOCKER_NOT_CONNECTED(9503, "containerControlAuthzDockerNotConnected", 3),
        AGENTEVENT_CONTAINERCTL_AUTHZ_SEND_CONFIG_SUCCEEDED(9504, "containerControlAuthzSendConfigSucceeded", 1),
        AGENTEVENT_CONTAINERCTL_AUTHZ_SEND_CONFIG_FAILED(9505, "containerControlAuthzSendConfigFailed", 3),
        /**
         * forNumber returns the first constant with a matching code, so a second constant with a
         * code already in use could never be found by code.
         */
        AGENTEVENT_CONTAINERCTL_AUTHZ_CANNOT_PARSE_REQUEST(9506, "containerControlAuthzCannotParseRequest", 2);

        private final int number;
        private final String titleKey;
        /**
         * Used only to build the "all.severity." key, and nothing checks that it is 1, 2 or 3.
         */
        private final int severity;

        Type(int number, String titleKey, int severity)
        {
            this.number = number;
            this.titleKey = titleKey;
            this.severity = severity;
        }

        /**
         * The agent's code for the event.
         */
        public int getNumber()
        {
            return number;
        }

        /**
         * The agent's code for the event, as the protocol's event code is compared with it.
         */
        public int getTypeValue()
        {
            // Returns the same field as getNumber, so the two always agree.
            return number;
        }

        /**
         * 1 information, 2 warning, 3 error.
         */
        public int getSeverity()
        {
            return severity;
        }

        public Resource getTitleResource()
        {
            // A new Resource is built on each call, and it is resolved only when
            // populateSummaryFields asks for its string in a locale.
            return new Resource(CoreNamespace.CNS, "all.agentEvents.titles." + titleKey);
        }

        /**
         * The type with this code, or null.
         */
        public static Type forNumber(int number)
        {
            // Scans every constant in declaration order, because no lookup map exists. For
            // example, 8011 returns AGENTEVENT_BASELINE_CREATED_PARTIAL, while 8007, which falls
            // in a gap, returns null.
            for (Type type : values())
            {
                if (type.number == number)
                {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * These fields are not schema columns, so they are never stored. They keep "" until
     * populateSummaryFields fills them, and each later call overwrites them for the new locale.
     */
    private String summaryTitle = "";
    private String summarySeverity = "";


    /**
     * Shared by all instances, so reinitialize on any one object replaces the table for every
     * object.
     */
    private static SchemaTable schemaTable;

    /**
     * Builds the table when the class loads, so getSchemaTableStatic normally returns it without
     * building it again.
     */
    static
    {
        initSchemaTable();
    }

    public SchemaTable getSchemaTable()
    {
        return getSchemaTableStatic();
    }

    public static SchemaTable getSchemaTableStatic()
    {
        // This lazy rebuild only happens if schemaTable is null after class loading.
        if (schemaTable == null)
        {
            initSchemaTable();
        }
        return schemaTable;
    }

    public void reinitialize()
    {
        initSchemaTable();
    }

    /**
     * The table is also the events store's (events.entities.AgentEvent, brought to its definition
     * at each start): HostID has no foreign key to hosts there, as in every events table, so none
     * is declared here either, else each start would add it and the events store drop it again.
     */
    private static void initSchemaTable()
    {
        // The Date default for Time is created once, when this table is built, and not once per
        // row. SystemEventID is the one column that accepts null and has no default, which lets an
        // event be stored without a link.
        schemaTable = new SchemaTable(TABLE_NAME, new SchemaColumn[] {
            new SchemaColumn(AGENTEVENTID, Types.BIGINT, null, false, 0, 0, 0, true, true, false),
            new SchemaColumn(HOSTID, Types.INTEGER, Integer.valueOf(0), false),
            new SchemaColumn(TIME, Types.TIMESTAMP, new Date(), false),
            new SchemaColumn(NUMBER, Types.INTEGER, Integer.valueOf(0), false),
            new SchemaColumn(DATA, Types.LONGVARCHAR, "", false, SchemaColumn.MAX_SIZE),
            new SchemaColumn(SYSTEMEVENTID, Types.BIGINT, null, true) });
    }

    public AgentEvent()
    {
        // Sets an inherited field holding the resource key for the object's display name.
        this.friendlyNameResourceKey = "all.databaseObjectNames.agentEvent";
    }

    public Long getAgentEventID()
    {
        return getPropertyAsLong(AGENTEVENTID);
    }

    public void setAgentEventID(Long agentEventID)
    {
        setProperty(AGENTEVENTID, agentEventID);
    }

    public Integer getHostID()
    {
        return getPropertyAsInteger(HOSTID);
    }

    public void setHostID(Integer hostID)
    {
        setProperty(HOSTID, hostID);
    }

    public Date getTime()
    {
        return getPropertyAsDate(TIME);
    }

    public void setTime(Date time)
    {
        setProperty(TIME, time);
    }

    public Integer getNumber()
    {
        return getPropertyAsInteger(NUMBER);
    }

    public void setNumber(Integer number)
    {
        setProperty(NUMBER, number);
    }

    public String getData()
    {
        return getPropertyAsString(DATA);
    }

    public void setData(String data)
    {
        setProperty(DATA, data);
    }

    public Long getSystemEventID()
    {
        return getPropertyAsLong(SYSTEMEVENTID);
    }

    public void setSystemEventID(Long systemEventID)
    {
        // AgentEventPeer.saveLinkMap sets this to the ID of the system event the agent event is
        // filed under, or to null, just before the batch insert.
        setProperty(SYSTEMEVENTID, systemEventID);
    }


    /**
     * Returns null in two cases: when no Number is set, and when the code has no constant in Type.
     */
    public Type getType()
    {
        Integer number = getNumber();
        // The null check runs first because unboxing a null Integer would throw a
        // NullPointerException.
        return number == null ? null : Type.forNumber(number.intValue());
    }

    /**
     * The title of the event, and its severity in words, in the locale given. An event of a code
     * the manager does not know is titled with its code.
     */
    public void populateSummaryFields(Locale locale)
    {
        // This manager resolves the unknown-title key and both severity keys. The known title goes
        // through the Type's own Resource instead.
        ResourceManager rm = ResourceManager.getInstance(locale, CoreNamespace.CNS);
        Type type = getType();
        if (type == null)
        {
            // The raw code is formatted into the unknown title, so an event numbered 4242 still
            // gets a readable title. Severity is fixed at the level-2 key, because no severity is
            // known for such a code.
            summaryTitle = rm.format("all.agentEvents.titles.unknown", new Object[] { getNumber() });
            summarySeverity = rm.getString("all.severity.2");
        }
        else
        {
            summaryTitle = type.getTitleResource().getString(locale);
            // The severity number picks the key. For example, AGENTEVENT_CONFIG_SIZE_ERROR has
            // severity 2 and reads "all.severity.2".
            summarySeverity = rm.getString("all.severity." + type.getSeverity());
        }
    }

    public String getSummaryTitle()
    {
        // Returns "" if populateSummaryFields has not run. Otherwise it returns text in the locale
        // of the latest call.
        return summaryTitle;
    }

    public String getSummarySeverity()
    {
        return summarySeverity;
    }
}

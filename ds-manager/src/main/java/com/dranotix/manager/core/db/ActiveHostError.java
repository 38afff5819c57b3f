/*
 * Maps one row of the activehosterrors table: a host, an integer error code, a start time, an
 * optional end time and an optional system event ID. The nested Type class defines the core error
 * types and registers each one under the core namespace when it loads. An error row finds its type
 * by passing its stored code to ActiveHostErrorType.getType, and both its severity and its summary
 * text come from that type. The summary fields are not columns: they stay empty, with severity 0,
 * until populateSummaryFields fills them for one locale.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.platform.api.DatabaseManager;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.audit.SystemEventType;
import com.pelsavio.ds.platform.objects.hosts.ActiveHostErrorType;

import java.util.Date;
import java.util.Locale;

/**
 * An error condition of one computer, open from StartTime until the condition clears (EndTime).
 * An open error (EndTime null) turns the computer's status and the module's light to error or
 * warning, after its type's severity.
 */
public class ActiveHostError extends TNPersistentObject
{
    public static final String TABLE_NAME = "activehosterrors";
    public static final String ACTIVEHOSTERRORID = "ActiveHostErrorID";
    public static final String HOSTID = "HostID";
    public static final String ERRORTYPE = "ErrorType";
    public static final String STARTTIME = "StartTime";
    public static final String ENDTIME = "EndTime";
    public static final String SYSTEMEVENTID = "SystemEventID";

    /**
     * A public column object that initSchemaTable places in the schema as it is. The error code is
     * a non-null integer defaulting to 0, a code that no core type uses, since theirs run from 100
     * to 126.
     */
    public static final SchemaColumn<Integer> ERRORTYPE_COLUMN = new SchemaColumn<Integer>(ERRORTYPE, Types.INTEGER, Integer.valueOf(0), false);
    /**
     * A nullable timestamp: null means the error is still open, which is exactly what isActive
     * tests.
     */
    public static final SchemaColumn<Date> ENDTIME_COLUMN = new SchemaColumn<Date>(ENDTIME, Types.TIMESTAMP, null, true).optimizeForNullSearches();

    /**
     * The error types of the core: agent status, activation, updates, upgrades and the
     * appliance. The plug-ins keep theirs beside their own ActiveHostErrorPlugin. Severity 3 is an
     * error, 2 a warning.
     */
    public static final class Type
    {
        /**
         * Each core type gets its own number, from 100 to 126 in declaration order, and a severity
         * of 3 (error) or 2 (warning). Each also gets a failure event, most get a success event,
         * and most set some of the builder's logging or resolving options.
         */
        public static final ActiveHostErrorType ACTIVATE = new ActiveHostErrorType.ActiveHostErrorTypeBuilder(100)
            .name("ACTIVATE").severity(3)
            .successEvent(SystemEvent.Type.AGENT_ACTIVATE_FAILURE_RESOLVED).failureEvent(SystemEvent.Type.AGENT_ACTIVATE_FAILED)
            .logOnlyOnFailureAndResolution(true).build();
        public static final ActiveHostErrorType UPDATE_SECURITY_CONFIG = new ActiveHostErrorType.ActiveHostErrorTypeBuilder(101)
            .name("UPDATE_SECURITY_CONFIG").severity(3)
            .successEvent(SystemEvent.Type.AGENT_UPDATE_FAILURE_RESOLVED).failureEvent(SystemEvent.Type.AGENT_UPDATE_FAILED)
            .logOnlyOnFailureAndResolution(true).build();
        public static final ActiveHostErrorType AGENT_HEARTBEAT_STATUS = new ActiveHostErrorType.ActiveHostErrorTypeBuilder(102)
            .name("AGENT_HEARTBEAT_STATUS").severity(3)
            .successEvent(SystemEvent.Type.AGENT_BACK_ONLINE).failureEvent(SystemEvent.Type.AGENT_OFFLINE)
            .logOnlyOnFailureAndResolution(true).build();
        /**
         * This type and AGENT_ABNORMAL_RESTART set logEveryFailure together with
         * resolveOnFirstSuccess and have only a failure event. LOGS_SUPPRESSED and
         * EVENTS_TRUNCATED set resolveOnFirstSuccess alone.
         */
        public static final ActiveHostErrorType AGENT_CLOCK_CHANGE = new ActiveHostErrorType.ActiveHostErrorTypeBuilder(103)
            .name("AGENT_CLOCK_CHANGE").severity(2)
            .failureEvent(SystemEvent.Type.AGENT_CLOCK_CHANGED).logEveryFailure(true).resolveOnFirstSuccess(true).build();
        public static final ActiveHostErrorType INSUFFICIENT_DISK_SPACE = new ActiveHostErrorType.ActiveHostErrorTypeBuilder(104)
            .name("INSUFFICIENT_DISK_SPACE").severity(2)
            .successEvent(SystemEvent.Type.AGENT_INSUFFICIENT_DISK_SPACE_RESOLVED).failureEvent(SystemEvent.Type.AGENT_INSUFFICIENT_DISK_SPACE)
            .logOnlyOnFailureAndResolution(true).build();
        public static final ActiveHostErrorType LOGS_SUPPRESSED = new ActiveHostErrorType.ActiveHostErrorTypeBuilder(105)
            .name("LOGS_SUPPRESSED").severity(2)
            .failureEvent(SystemEvent.Type.AGENT_LOGS_SUPPRESSED).resolveOnFirstSuccess(true).build();
        public static final ActiveHostErrorType EVENTS_TRUNCATED = new ActiveHostErrorType.ActiveHostErrorTypeBuilder(106)
            .name("EVENTS_TRUNCATED").severity(2)
            .failureEvent(SystemEvent.Type.AGENT_EVENTS_TRUNCATED).resolveOnFirstSuccess(true).build();
        public static final ActiveHostErrorType AGENT_ABNORMAL_RESTART = new ActiveHostErrorType.ActiveHostErrorTypeBuilder(107)
            .name("AGENT_ABNORMAL_RESTART").severity(2)
            .failureEvent(SystemEvent.Type.AGENT_ABNORMAL_RESTART).logEveryFailure(true).resolveOnFirstSuccess(true).build();
        public static final ActiveHostErrorType AGENT_COMMUNICATIONS_PROBLEM = new ActiveHostErrorType.ActiveHostErrorTypeBuilder(108)
            .name("AGENT_COMMUNICATIONS_PROBLEM").severity(3)
            .successEvent(SystemEvent.Type.AGENT_COMMUNICATIONS_PROBLEM_RESOLVED).failureEvent(SystemEvent.Type.AGENT_COMMUNICATIONS_PROBLEM)
            .logOnlyOnFailureAndResolution(true).build();
        public static final ActiveHostErrorType DUPLICATE_HOST_ERROR = new ActiveHostErrorType.ActiveHostErrorTypeBuilder(109)
            .name("DUPLICATE_HOST_ERROR").severity(2)
            .successEvent(SystemEvent.Type.DUPLICATE_COMPUTER_RESOLVED).failureEvent(SystemEvent.Type.DUPLICATE_COMPUTER_DETECTED)
            .logOnlyOnFailureAndResolution(true).build();
        public static final ActiveHostErrorType AGENT_SOFTWARE_UPDATE = new ActiveHostErrorType.ActiveHostErrorTypeBuilder(110)
            .name("AGENT_SOFTWARE_UPDATE").severity(3)
            .successEvent(SystemEvent.Type.AGENT_SOFTWARE_UPGRADE_FAILURE_RESOLVED).failureEvent(SystemEvent.Type.AGENT_SOFTWARE_UPGRADE_FAILED)
            .logOnlyOnFailureAndResolution(true).build();
        /**
         * This type and the next two share AGENT_VERSION_INCOMPATIBILITY_RESOLVED as their success
         * event. The two rule-incompatibility types after them share
         * RULE_INCOMPATIBILITY_RESOLVED.
         */
        public static final ActiveHostErrorType AGENT_OLD_VERSION_DETECTED = new ActiveHostErrorType.ActiveHostErrorTypeBuilder(111)
            .name("AGENT_OLD_VERSION_DETECTED").severity(2)
            .successEvent(SystemEvent.Type.AGENT_VERSION_INCOMPATIBILITY_RESOLVED).failureEvent(SystemEvent.Type.AGENT_OLD_VERSION_DETECTED)
            .logOnlyOnFailureAndResolution(true).build();
        public static final ActiveHostErrorType AGENT_VERSION_UPGRADE_REQUIRED = new ActiveHostErrorType.ActiveHostErrorTypeBuilder(112)
            .name("AGENT_VERSION_UPGRADE_REQUIRED").severity(3)
            .successEvent(SystemEvent.Type.AGENT_VERSION_INCOMPATIBILITY_RESOLVED).failureEvent(SystemEvent.Type.AGENT_VERSION_UPGRADE_REQUIRED)
            .logOnlyOnFailureAndResolution(true).build();
        public static final ActiveHostErrorType AGENT_UPVERSION_DETECTED = new ActiveHostErrorType.ActiveHostErrorTypeBuilder(113)
            .name("AGENT_UPVERSION_DETECTED").severity(2)
            .successEvent(SystemEvent.Type.AGENT_VERSION_INCOMPATIBILITY_RESOLVED).failureEvent(SystemEvent.Type.AGENT_UPVERSION_DETECTED)
            .logOnlyOnFailureAndResolution(true).build();
        public static final ActiveHostErrorType AGENT_VERSION_UPGRADE_RECOMMENDED_RULE_INCOMPATIBILITY = new ActiveHostErrorType.ActiveHostErrorTypeBuilder(114)
            .name("AGENT_VERSION_UPGRADE_RECOMMENDED_RULE_INCOMPATIBILITY").severity(2)
            .successEvent(SystemEvent.Type.RULE_INCOMPATIBILITY_RESOLVED).failureEvent(SystemEvent.Type.AGENT_UPGRADE_RECOMMENDED_RULE_INCOMPATIBILITY)
            .logOnlyOnFailureAndResolution(true).build();
        public static final ActiveHostErrorType MANAGER_VERSION_UPGRADE_RECOMMENDED_RULE_INCOMPATIBILITY = new ActiveHostErrorType.ActiveHostErrorTypeBuilder(115)
            .name("MANAGER_VERSION_UPGRADE_RECOMMENDED_RULE_INCOMPATIBILITY").severity(2)
            .successEvent(SystemEvent.Type.RULE_INCOMPATIBILITY_RESOLVED).failureEvent(SystemEvent.Type.MANAGER_UPGRADE_RECOMMENDED_RULE_INCOMPATIBILITY)
            .logOnlyOnFailureAndResolution(true).build();
        /**
         * The two reboot-required types set only a failure event and none of the builder's logging
         * or resolving options.
         */
        public static final ActiveHostErrorType HOST_REBOOT_REQUIRED = new ActiveHostErrorType.ActiveHostErrorTypeBuilder(116)
            .name("HOST_REBOOT_REQUIRED").severity(2)
            .failureEvent(SystemEvent.Type.COMPUTER_REBOOT_REQUIRED).build();
        public static final ActiveHostErrorType HOST_REBOOT_REQUIRED_DISABLE_WINDOWS_DEFENDER = new ActiveHostErrorType.ActiveHostErrorTypeBuilder(117)
            .name("HOST_REBOOT_REQUIRED_DISABLE_WINDOWS_DEFENDER").severity(2)
            .failureEvent(SystemEvent.Type.COMPUTER_REBOOT_REQUIRED_DISABLE_WINDOWS_DEFENDER).build();
        public static final ActiveHostErrorType INSTALL = new ActiveHostErrorType.ActiveHostErrorTypeBuilder(118)
            .name("INSTALL").severity(3)
            .successEvent(SystemEvent.Type.AGENT_INSTALL_FAILURE_RESOLVED).failureEvent(SystemEvent.Type.AGENT_INSTALL_FAILED)
            .logOnlyOnFailureAndResolution(true).build();
        /**
         * Both move types share COMPUTER_MOVE_RESOLVED as their success event but differ in
         * severity: an unprotected move is a warning, while a failed move is an error.
         */
        public static final ActiveHostErrorType MOVE_UNPROTECTED = new ActiveHostErrorType.ActiveHostErrorTypeBuilder(119)
            .name("MOVE_UNPROTECTED").severity(2)
            .successEvent(SystemEvent.Type.COMPUTER_MOVE_RESOLVED).failureEvent(SystemEvent.Type.COMPUTER_MOVED_UNPROTECTED)
            .logOnlyOnFailureAndResolution(true).build();
        public static final ActiveHostErrorType MOVE_FAILED = new ActiveHostErrorType.ActiveHostErrorTypeBuilder(120)
            .name("MOVE_FAILED").severity(3)
            .successEvent(SystemEvent.Type.COMPUTER_MOVE_RESOLVED).failureEvent(SystemEvent.Type.COMPUTER_MOVE_FAILED)
            .logOnlyOnFailureAndResolution(true).build();
        public static final ActiveHostErrorType APPLIANCE_FASTPATH_CONNECTION_FAILURE = new ActiveHostErrorType.ActiveHostErrorTypeBuilder(121)
            .name("APPLIANCE_FASTPATH_CONNECTION_FAILURE").severity(3)
            .successEvent(SystemEvent.Type.APPLIANCE_FASTPATH_CONNECTION_RESTORED).failureEvent(SystemEvent.Type.APPLIANCE_FASTPATH_CONNECTION_FAILURE)
            .logOnlyOnFailureAndResolution(true).build();
        public static final ActiveHostErrorType APPLIANCE_FASTPATH_DRIVER_INCOMPATIBILITY = new ActiveHostErrorType.ActiveHostErrorTypeBuilder(122)
            .name("APPLIANCE_FASTPATH_DRIVER_INCOMPATIBILITY").severity(3)
            .successEvent(SystemEvent.Type.APPLIANCE_FASTPATH_DRIVER_INCOMPATIBILITY_RESOLVED).failureEvent(SystemEvent.Type.APPLIANCE_FASTPATH_DRIVER_INCOMPATIBILITY)
            .logOnlyOnFailureAndResolution(true).build();
        public static final ActiveHostErrorType MULTIPLE_ACTIVATED_APPLIANCES = new ActiveHostErrorType.ActiveHostErrorTypeBuilder(123)
            .name("MULTIPLE_ACTIVATED_APPLIANCES").severity(3)
            .successEvent(SystemEvent.Type.MULTIPLE_ACTIVATED_APPLIANCES_RESOLVED).failureEvent(SystemEvent.Type.MULTIPLE_ACTIVATED_APPLIANCES)
            .logOnlyOnFailureAndResolution(true).build();
        public static final ActiveHostErrorType VMWARE_TOOLS_NOT_INSTALLED = new ActiveHostErrorType.ActiveHostErrorTypeBuilder(124)
            .name("VMWARE_TOOLS_NOT_INSTALLED").severity(2)
            .successEvent(SystemEvent.Type.VMWARE_TOOLS_INSTALLED).failureEvent(SystemEvent.Type.VMWARE_TOOLS_NOT_INSTALLED)
            .logOnlyOnFailureAndResolution(true).build();
        public static final ActiveHostErrorType AGENT_SOFTWARE_PACKAGE_MISSING = new ActiveHostErrorType.ActiveHostErrorTypeBuilder(125)
            .name("AGENT_SOFTWARE_PACKAGE_MISSING").severity(2)
            .successEvent(SystemEvent.Type.AGENT_SOFTWARE_PACKAGE_FOUND).failureEvent(SystemEvent.Type.AGENT_SOFTWARE_PACKAGE_MISSING)
            .logOnlyOnFailureAndResolution(true).build();
        public static final ActiveHostErrorType CENSUS_GFR_SERVER_CONNECTION = new ActiveHostErrorType.ActiveHostErrorTypeBuilder(126)
            .name("CENSUS_GFR_SERVER_CONNECTION").severity(2)
            .successEvent(SystemEvent.Type.CENSUS_GFR_SERVER_CONNECTED).failureEvent(SystemEvent.Type.CENSUS_GFR_SERVER_DISCONNECTED)
            .logOnlyOnFailureAndResolution(true).build();

        /**
         * Every core type. They are registered under the core namespace when this class loads, so
         * that an error's code finds its type.
         */
        public static final ActiveHostErrorType[] ALL = { ACTIVATE, UPDATE_SECURITY_CONFIG, AGENT_HEARTBEAT_STATUS,
            AGENT_CLOCK_CHANGE, INSUFFICIENT_DISK_SPACE, LOGS_SUPPRESSED, EVENTS_TRUNCATED, AGENT_ABNORMAL_RESTART,
            AGENT_COMMUNICATIONS_PROBLEM, DUPLICATE_HOST_ERROR, AGENT_SOFTWARE_UPDATE, AGENT_OLD_VERSION_DETECTED,
            AGENT_VERSION_UPGRADE_REQUIRED, AGENT_UPVERSION_DETECTED, AGENT_VERSION_UPGRADE_RECOMMENDED_RULE_INCOMPATIBILITY,
            MANAGER_VERSION_UPGRADE_RECOMMENDED_RULE_INCOMPATIBILITY, HOST_REBOOT_REQUIRED,
            HOST_REBOOT_REQUIRED_DISABLE_WINDOWS_DEFENDER, INSTALL, MOVE_UNPROTECTED, MOVE_FAILED,
            APPLIANCE_FASTPATH_CONNECTION_FAILURE, APPLIANCE_FASTPATH_DRIVER_INCOMPATIBILITY, MULTIPLE_ACTIVATED_APPLIANCES,
            VMWARE_TOOLS_NOT_INSTALLED, AGENT_SOFTWARE_PACKAGE_MISSING, CENSUS_GFR_SERVER_CONNECTION };

        /**
         * This block must stay below ALL. Static initializers run in text order, so if it were
         * placed above ALL the array would still be null and the loop would throw when Type loads.
         */
        static
        {
            // Registration covers only the entries of ALL and uses CoreNamespace.CNS, so a
            // constant added to Type but left out of ALL is not registered by this loop.
            for (ActiveHostErrorType type : ALL)
            {
                ActiveHostErrorType.registerType(CoreNamespace.CNS, type);
            }
        }

        private Type()
        {
        }
    }

    private static SchemaTable schemaTable;

    /**
     * The summary fields live only in memory and are not part of the schema. They keep these
     * defaults until populateSummaryFields runs.
     */
    private String summaryHostname = "";
    private String summaryEventTitle = "";
    private String summaryDetailedEventTitle = "";
    private int summarySeverity = 0;

    static
    {
        initSchemaTable();
    }

    public SchemaTable getSchemaTable()
    {
        return getSchemaTableStatic();
    }

    /**
     * Returns the static table shared by every instance, building it first if the field is still
     * null.
     */
    public static SchemaTable getSchemaTableStatic()
    {
        if (schemaTable == null)
        {
            initSchemaTable();
        }
        return schemaTable;
    }

    /**
     * Replaces the shared table for every ActiveHostError, not only for this object.
     */
    public void reinitialize()
    {
        initSchemaTable();
    }

    /**
     * The StartTime default is the Date object created when this method runs, at class load or on
     * reinitialize. The host column comes from DatabaseManager, and the HostID accessors read it
     * by the name HOSTID, so that name must match the column this call supplies.
     */
    private static void initSchemaTable()
    {
        // Most reads are "the open errors of these hosts", so EndTime is kept searchable for null.
        schemaTable = new SchemaTable(TABLE_NAME, new SchemaColumn[] {
            new SchemaColumn(ACTIVEHOSTERRORID),
            DatabaseManager.getHostForeignKeyColumn(),
            ERRORTYPE_COLUMN,
            new SchemaColumn(STARTTIME, Types.TIMESTAMP, new Date(), false),
            ENDTIME_COLUMN,
            new SchemaColumn(SYSTEMEVENTID, Types.BIGINT, null, true) });
    }

    public ActiveHostError()
    {
        this.friendlyNameResourceKey = "all.databaseObjectNames.activeHostError";
    }

    public Integer getActiveHostErrorID()
    {
        return getPropertyAsInteger(ACTIVEHOSTERRORID);
    }

    public void setActiveHostErrorID(Integer activeHostErrorID)
    {
        setProperty(ACTIVEHOSTERRORID, activeHostErrorID);
    }

    public Integer getHostID()
    {
        return getPropertyAsInteger(HOSTID);
    }

    public void setHostID(Integer hostID)
    {
        setProperty(HOSTID, hostID);
    }

    public Integer getErrorType()
    {
        return getPropertyAsInteger(ERRORTYPE);
    }

    public void setErrorType(Integer errorType)
    {
        setProperty(ERRORTYPE, errorType);
    }

    public Date getStartTime()
    {
        return getPropertyAsDate(STARTTIME);
    }

    public void setStartTime(Date startTime)
    {
        setProperty(STARTTIME, startTime);
    }

    public Date getEndTime()
    {
        return getPropertyAsDate(ENDTIME);
    }

    public void setEndTime(Date endTime)
    {
        setProperty(ENDTIME, endTime);
    }

    /**
     * The column is a nullable BIGINT, which is why this returns a Long rather than an Integer.
     */
    public Long getSystemEventID()
    {
        return getPropertyAsLong(SYSTEMEVENTID);
    }

    public void setSystemEventID(Long systemEventID)
    {
        setProperty(SYSTEMEVENTID, systemEventID);
    }

    /**
     * True while the condition has not cleared.
     */
    public boolean isActive()
    {
        return getEndTime() == null;
    }

    /**
     * The registered type of this error, or null when no plug-in registered its code.
     */
    public ActiveHostErrorType getActiveHostErrorType()
    {
        Integer code = getErrorType();
        // Loading Type registers the core types before the first look-up.
        if (Type.ALL.length == 0 || code == null)
        {
            // Reached only for a null code, because ALL always holds the 27 core types and its
            // length is never 0.
            return null;
        }
        return ActiveHostErrorType.getType(code.intValue());
    }

    /**
     * The severity of the error's type: 3 error, 2 warning; 0 for an unknown type.
     */
    public int getSeverity()
    {
        ActiveHostErrorType type = getActiveHostErrorType();
        return type == null ? 0 : type.getSeverity();
    }

    /**
     * Fills the summary fields in the locale given, the host name from the host given.
     */
    public void populateSummaryFields(String hostname, Locale locale)
    {
        // A null hostname is replaced by the unknown-host text for the given locale.
        this.summaryHostname = hostname == null ? PlatformResources.UNKNOWN_HOSTNAME.getString(locale) : hostname;
        // Severity is copied at this call, so summarySeverity keeps the value it had then.
        this.summarySeverity = getSeverity();
        ActiveHostErrorType type = getActiveHostErrorType();
        SystemEventType failureEvent = type == null ? null : type.getFailureEvent();
        // Every core type sets a failure event, so this branch is taken only for an unregistered
        // code or for a type registered elsewhere without one.
        if (failureEvent == null)
        {
            // With no type, the title is the raw code as text: an unregistered code 250 gives
            // "250" and a null code gives "null". Otherwise the title is the type's name. In both
            // cases the detailed title is the same as the title.
            this.summaryEventTitle = type == null ? String.valueOf(getErrorType()) : type.getName();
            this.summaryDetailedEventTitle = this.summaryEventTitle;
            return;
        }
        // The title comes from the failure event's resource in the given locale, so the same row
        // can give different text in different locales.
        this.summaryEventTitle = failureEvent.getTitleResource().getString(locale);
        if (failureEvent.getDescriptionResource() != null)
        {
            String description = failureEvent.getDescriptionResource().getString(locale);
            // An empty or null description leaves the detailed title equal to the plain title.
            // Otherwise the two are joined with a colon and a space, so a title T and a
            // description D give "T: D".
            this.summaryDetailedEventTitle = description == null || description.length() == 0
                ? this.summaryEventTitle : this.summaryEventTitle + ": " + description;
        }
        else
        {
            this.summaryDetailedEventTitle = this.summaryEventTitle;
        }
    }

    /**
     * These getters return what the last populateSummaryFields call stored, or the defaults if it
     * was never called.
     */
    public String getSummaryHostname()
    {
        return summaryHostname;
    }

    public String getSummaryEventTitle()
    {
        return summaryEventTitle;
    }

    public String getSummaryDetailedEventTitle()
    {
        return summaryDetailedEventTitle;
    }

    public int getSummarySeverity()
    {
        return summarySeverity;
    }
}

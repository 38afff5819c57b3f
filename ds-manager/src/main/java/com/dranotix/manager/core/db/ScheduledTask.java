/*
 * Persists one administrator-defined task row and holds the logic that decides when it runs next
 * and how it is listed. The column-name constants feed a shared SchemaTable that the
 * TNPersistentObject base reaches through getSchemaTable, and typed getters and setters wrap
 * getProperty and setProperty on those names. calculateNextRunTime resolves a time zone (the
 * task's own, else the context from setContext, else the JVM default) and passes frequency, first
 * time and schedule string to computeNextRunTime, which walks forward day by day through runsOn.
 * populateSummaryFields must run before the getSummary* getters, which otherwise return empty
 * strings; it combines computeScheduleString with the compute*DetailsString helpers, some of which
 * query other tables. Audit hooks record system events, and validate plus the validateReport*
 * methods reject bad input with ValidationException.
 */
package com.dranotix.manager.core.db;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.general.IParameters;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.manager.core.db.cloud.Cloud;
import com.dranotix.manager.core.db.cloud.CloudPeer;
import com.dranotix.manager.core.db.view.LightHost;
import com.dranotix.manager.core.scheduler.jobschedulers.scheduledtasks.AllTaskTypes;
import com.dranotix.manager.core.scheduler.jobschedulers.scheduledtasks.CoreScheduledTaskType;
import com.dranotix.manager.core.util.AuditBuilder;
import com.dranotix.manager.core.util.HostFilter;
import com.dranotix.manager.core.util.ValidationUtilities;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.dranotix.ui1.encoding.EncodingUtilities;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.db.ITNAuditable;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.tasks.AbstractTaskType;
import org.w3c.dom.Document;

import java.sql.SQLException;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * A task administrators set up: a scheduled task (Type, a task type of its namespace, run by the
 * scheduled task job scheduler at NextRunTime, then at the next time of its schedule: Frequency,
 * Time, Schedule, TimezoneID) or an event-based task (Event, run on computer events, with its
 * EventBasedTaskConditions and EventBasedTaskActions). The other columns are the parameters of the
 * task types: the computers it acts on (HostFilterType with the group, computer, policy or smart
 * folder), the tag filter, the report and its time range, the discovery range, the recipients of
 * alert summaries (all administrators, else ScheduledTaskAdministrators and ScheduledTaskContacts),
 * the script to run, the components to update and the time allowed.
 */
public class ScheduledTask extends TNPersistentObject implements ITNAuditable
{
    public static final String TABLE_NAME = "scheduledtasks";
    /**
     * Each constant is both a column name and the property key the getters and setters use, so
     * renaming one renames the column everywhere.
     */
    public static final String SCHEDULEDTASKID = "ScheduledTaskID";
    public static final String NAME = "Name";
    public static final String NAMESPACE = "NameSpace";
    public static final String TYPE = "Type";
    public static final String EVENT = "Event";
    public static final String ENABLED = "Enabled";
    public static final String FREQUENCY = "Frequency";
    public static final String TIME = "Time";
    public static final String SCHEDULE = "Schedule";
    public static final String TIMEZONEID = "TimezoneID";
    public static final String LASTRUNTIME = "LastRunTime";
    public static final String NEXTRUNTIME = "NextRunTime";
    public static final String SELFDESTRUCTCOUNTER = "SelfDestructCounter";
    public static final String TIMEOUTMINUTES = "TimeoutMinutes";
    public static final String HOSTFILTERTYPE = "HostFilterType";
    public static final String HOSTGROUPID = "HostGroupID";
    public static final String HOSTID = "HostID";
    public static final String SECURITYPROFILEID = "SecurityProfileID";
    public static final String SMARTFOLDERID = "SmartFolderID";
    public static final String TAGFILTERTYPE = "TagFilterType";
    public static final String TAGFILTERTAGSTRING = "TagFilterTagString";
    public static final String REPORTTEMPLATEMETADATAID = "ReportTemplateMetadataID";
    public static final String REPORTFORMAT = "ReportFormat";
    public static final String REPORTCLASSIFICATION = "ReportClassification";
    public static final String REPORTTIMERANGEUNIT = "ReportTimeRangeUnit";
    public static final String REPORTTIMERANGEVALUE = "ReportTimeRangeValue";
    public static final String IPRANGE = "IPRange";
    public static final String RESOLVEIPS = "ResolveIPs";
    public static final String SCANDISCOVEREDHOSTS = "ScanDiscoveredHosts";
    public static final String TESSCANTYPE = "TESScanType";
    public static final String ALLADMINISTRATORSFLAG = "AllAdministratorsFlag";
    public static final String FILENAME = "Filename";
    public static final String COMPONENTSELECTION = "ComponentSelection";

    /**
     * One table description shared by every instance; it is built when the class loads and rebuilt
     * by reinitialize.
     */
    private static SchemaTable schemaTable;

    static
    {
        initSchemaTable();
    }

    public SchemaTable getSchemaTable()
    {
        // Instances do not keep their own schema; they all return the shared static one.
        return getSchemaTableStatic();
    }

    public static SchemaTable getSchemaTableStatic()
    {
        // Builds the table on demand if the field is still null when first asked for.
        if (schemaTable == null)
        {
            initSchemaTable();
        }
        return schemaTable;
    }

    public void reinitialize()
    {
        // Rebuilding replaces the shared static table, so it affects every instance, not only this
        // one.
        initSchemaTable();
    }

    private static void initSchemaTable()
    {
        // Columns with a null default are those given true after the default; every other column
        // carries a non-null default (empty text, false, or zero). Name is the unique naming
        // column, and its 254-character size matches the limit validate reports.
        schemaTable = new SchemaTable(TABLE_NAME,
            new SchemaColumn[] {
            new SchemaColumn(SCHEDULEDTASKID),
            new SchemaColumn(NAME, Types.VARCHAR, "", false, 254).uniqueKey().naming(),
            new SchemaColumn(NAMESPACE, Types.VARCHAR, "", false, 254),
            new SchemaColumn(TYPE, Types.INTEGER, null, true),
            new SchemaColumn(EVENT, Types.INTEGER, null, true),
            new SchemaColumn(ENABLED, Types.BOOLEAN, false, false),
            new SchemaColumn(FREQUENCY, Types.INTEGER, null, true),
            new SchemaColumn(TIME, Types.TIMESTAMP, null, true),
            new SchemaColumn(SCHEDULE, Types.VARCHAR, "", false, 254),
            new SchemaColumn(TIMEZONEID, Types.VARCHAR, "", false, 64),
            new SchemaColumn(LASTRUNTIME, Types.TIMESTAMP, null, true),
            new SchemaColumn(NEXTRUNTIME, Types.TIMESTAMP, null, true),
            new SchemaColumn(SELFDESTRUCTCOUNTER, Types.INTEGER, PersistentObject.integer0, false),
            new SchemaColumn(TIMEOUTMINUTES, Types.INTEGER, PersistentObject.integer0, false),
            new SchemaColumn(HOSTFILTERTYPE, Types.INTEGER, PersistentObject.integer0, false),
            new SchemaColumn(HOSTGROUPID, Types.INTEGER, null, true),
            new SchemaColumn(HOSTID, Types.INTEGER, null, true),
            new SchemaColumn(SECURITYPROFILEID, Types.INTEGER, null, true),
            new SchemaColumn(SMARTFOLDERID, Types.BIGINT, null, true),
            new SchemaColumn(TAGFILTERTYPE, Types.INTEGER, PersistentObject.integer0, false),
            new SchemaColumn(TAGFILTERTAGSTRING, Types.LONGVARCHAR, "", false, SchemaColumn.MAX_SIZE),
            new SchemaColumn(REPORTTEMPLATEMETADATAID, Types.INTEGER, null, true),
            new SchemaColumn(REPORTFORMAT, Types.INTEGER, PersistentObject.integer0, false),
            new SchemaColumn(REPORTCLASSIFICATION, Types.INTEGER, PersistentObject.integer0, false),
            new SchemaColumn(REPORTTIMERANGEUNIT, Types.INTEGER, null, true),
            new SchemaColumn(REPORTTIMERANGEVALUE, Types.INTEGER, null, true),
            new SchemaColumn(IPRANGE, Types.VARCHAR, "", false, 254),
            new SchemaColumn(RESOLVEIPS, Types.BOOLEAN, false, false),
            new SchemaColumn(SCANDISCOVEREDHOSTS, Types.BOOLEAN, false, false),
            new SchemaColumn(TESSCANTYPE, Types.INTEGER, null, true),
            new SchemaColumn(ALLADMINISTRATORSFLAG, Types.BOOLEAN, false, false),
            new SchemaColumn(FILENAME, Types.VARCHAR, "", false, 1024),
            new SchemaColumn(COMPONENTSELECTION, Types.BIGINT, PersistentObject.long0, false) });
    }

    public ScheduledTask()
    {
        // Resource key for the display name of this kind of object, kept in the inherited field.
        this.friendlyNameResourceKey = "all.databaseObjectNames.scheduledTask";
    }

    public Integer getScheduledTaskID()
    {
        return getPropertyAsInteger(SCHEDULEDTASKID);
    }

    public void setScheduledTaskID(Integer scheduledTaskID)
    {
        setProperty(SCHEDULEDTASKID, scheduledTaskID);
    }

    public Integer getType()
    {
        return getPropertyAsInteger(TYPE);
    }

    public void setType(Integer type)
    {
        setProperty(TYPE, type);
    }

    public Integer getEvent()
    {
        return getPropertyAsInteger(EVENT);
    }

    public void setEvent(Integer event)
    {
        setProperty(EVENT, event);
    }

    public Integer getFrequency()
    {
        return getPropertyAsInteger(FREQUENCY);
    }

    public void setFrequency(Integer frequency)
    {
        setProperty(FREQUENCY, frequency);
    }

    public Date getTime()
    {
        return getPropertyAsDate(TIME);
    }

    public void setTime(Date time)
    {
        setProperty(TIME, time);
    }

    public String getSchedule()
    {
        return getPropertyAsString(SCHEDULE);
    }

    public void setSchedule(String schedule)
    {
        setProperty(SCHEDULE, schedule);
    }

    public String getTimezoneID()
    {
        return getPropertyAsString(TIMEZONEID);
    }

    public void setTimezoneID(String timezoneID)
    {
        setProperty(TIMEZONEID, timezoneID);
    }

    public Date getLastRunTime()
    {
        return getPropertyAsDate(LASTRUNTIME);
    }

    public void setLastRunTime(Date lastRunTime)
    {
        setProperty(LASTRUNTIME, lastRunTime);
    }

    public Date getNextRunTime()
    {
        return getPropertyAsDate(NEXTRUNTIME);
    }

    public void setNextRunTime(Date nextRunTime)
    {
        setProperty(NEXTRUNTIME, nextRunTime);
    }

    public Integer getSelfDestructCounter()
    {
        return getPropertyAsInteger(SELFDESTRUCTCOUNTER);
    }

    public void setSelfDestructCounter(Integer selfDestructCounter)
    {
        setProperty(SELFDESTRUCTCOUNTER, selfDestructCounter);
    }

    public Integer getTimeoutMinutes()
    {
        return getPropertyAsInteger(TIMEOUTMINUTES);
    }

    public void setTimeoutMinutes(Integer timeoutMinutes)
    {
        setProperty(TIMEOUTMINUTES, timeoutMinutes);
    }

    public Integer getHostFilterType()
    {
        return getPropertyAsInteger(HOSTFILTERTYPE);
    }

    public void setHostFilterType(Integer hostFilterType)
    {
        setProperty(HOSTFILTERTYPE, hostFilterType);
    }

    public Integer getHostGroupID()
    {
        return getPropertyAsInteger(HOSTGROUPID);
    }

    public void setHostGroupID(Integer hostGroupID)
    {
        setProperty(HOSTGROUPID, hostGroupID);
    }

    public Integer getHostID()
    {
        return getPropertyAsInteger(HOSTID);
    }

    public void setHostID(Integer hostID)
    {
        setProperty(HOSTID, hostID);
    }

    public Integer getSecurityProfileID()
    {
        return getPropertyAsInteger(SECURITYPROFILEID);
    }

    public void setSecurityProfileID(Integer securityProfileID)
    {
        setProperty(SECURITYPROFILEID, securityProfileID);
    }

    public Long getSmartFolderID()
    {
        return getPropertyAsLong(SMARTFOLDERID);
    }

    public void setSmartFolderID(Long smartFolderID)
    {
        setProperty(SMARTFOLDERID, smartFolderID);
    }

    public Integer getTagFilterType()
    {
        return getPropertyAsInteger(TAGFILTERTYPE);
    }

    public void setTagFilterType(Integer tagFilterType)
    {
        setProperty(TAGFILTERTYPE, tagFilterType);
    }

    public String getTagFilterTagString()
    {
        return getPropertyAsString(TAGFILTERTAGSTRING);
    }

    public void setTagFilterTagString(String tagFilterTagString)
    {
        setProperty(TAGFILTERTAGSTRING, tagFilterTagString);
    }

    public Integer getReportTemplateMetadataID()
    {
        return getPropertyAsInteger(REPORTTEMPLATEMETADATAID);
    }

    public void setReportTemplateMetadataID(Integer reportTemplateMetadataID)
    {
        setProperty(REPORTTEMPLATEMETADATAID, reportTemplateMetadataID);
    }

    public Integer getReportFormat()
    {
        return getPropertyAsInteger(REPORTFORMAT);
    }

    public void setReportFormat(Integer reportFormat)
    {
        setProperty(REPORTFORMAT, reportFormat);
    }

    public Integer getReportClassification()
    {
        return getPropertyAsInteger(REPORTCLASSIFICATION);
    }

    public void setReportClassification(Integer reportClassification)
    {
        setProperty(REPORTCLASSIFICATION, reportClassification);
    }

    public Integer getReportTimeRangeUnit()
    {
        return getPropertyAsInteger(REPORTTIMERANGEUNIT);
    }

    public void setReportTimeRangeUnit(Integer reportTimeRangeUnit)
    {
        setProperty(REPORTTIMERANGEUNIT, reportTimeRangeUnit);
    }

    public Integer getReportTimeRangeValue()
    {
        return getPropertyAsInteger(REPORTTIMERANGEVALUE);
    }

    public void setReportTimeRangeValue(Integer reportTimeRangeValue)
    {
        setProperty(REPORTTIMERANGEVALUE, reportTimeRangeValue);
    }

    public String getIPRange()
    {
        return getPropertyAsString(IPRANGE);
    }

    public void setIPRange(String iPRange)
    {
        setProperty(IPRANGE, iPRange);
    }

    public Integer getTESScanType()
    {
        return getPropertyAsInteger(TESSCANTYPE);
    }

    public void setTESScanType(Integer tESScanType)
    {
        setProperty(TESSCANTYPE, tESScanType);
    }

    public String getFilename()
    {
        return getPropertyAsString(FILENAME);
    }

    public void setFilename(String filename)
    {
        setProperty(FILENAME, filename);
    }

    public Long getComponentSelection()
    {
        return getPropertyAsLong(COMPONENTSELECTION);
    }

    public void setComponentSelection(Long componentSelection)
    {
        setProperty(COMPONENTSELECTION, componentSelection);
    }


    public void auditCreated(TNSession session)
        throws SQLException
    {
        // The three audit hooks each save a system event of the matching created, updated or
        // deleted type, labelled with the task's current name.
        SystemEventPeer.savePersistentObjectEvent(SystemEvent.Type.SCHEDULED_TASK_CREATED, this, getName(), session);
    }

    public void auditUpdated(TNSession session)
        throws SQLException
    {
        SystemEventPeer.savePersistentObjectEvent(SystemEvent.Type.SCHEDULED_TASK_UPDATED, this, getName(), session);
    }

    public void auditDeleted(TNSession session)
        throws SQLException
    {
        SystemEventPeer.savePersistentObjectEvent(SystemEvent.Type.SCHEDULED_TASK_DELETED, this, getName(), session);
    }

    public String getFullDescription(Date date, Document snapshot, boolean hideUnlicensedModulesAuditDesc, TNSession session)
        throws SQLException
    {
        // Builds the text in the session's locale. Type and frequency are passed as their stored
        // integers, and Time is passed as a Date.
        AuditBuilder builder = new AuditBuilder(session.getLocale());
        builder.append(AuditBuilder.NAME, getName());
        builder.append(new Resource(CoreNamespace.CNS, "all.audit.type"), getType());
        builder.append(new Resource(CoreNamespace.CNS, "all.audit.frequency"), getFrequency());
        builder.append(new Resource(CoreNamespace.CNS, "all.audit.schedule"), getSchedule());
        builder.append(new Resource(CoreNamespace.CNS, "all.audit.time"), getTime());
        builder.append(new Resource(CoreNamespace.CNS, "all.audit.enabled"), isEnabled());
        return builder.toString();
    }

    public String getChangedDescription(Date date, Document snapshot, PersistentObject<?> lastObject, Date lastDate, Document lastSnapshot,
        boolean hideUnlicensedModulesAuditDesc, TNSession session)
        throws SQLException
    {
        // A previous snapshot of any other class gives an empty description instead of failing on
        // the cast below.
        if (!(lastObject instanceof ScheduledTask))
        {
            return "";
        }
        ScheduledTask last = (ScheduledTask)lastObject;
        AuditBuilder builder = new AuditBuilder(session.getLocale());
        // Covers the same six fields as getFullDescription, but each is appended only when the old
        // and new values differ.
        builder.appendIfChanged(AuditBuilder.NAME, last.getName(), getName());
        builder.appendIfChanged(new Resource(CoreNamespace.CNS, "all.audit.type"), last.getType(), getType());
        builder.appendIfChanged(new Resource(CoreNamespace.CNS, "all.audit.frequency"), last.getFrequency(), getFrequency());
        builder.appendIfChanged(new Resource(CoreNamespace.CNS, "all.audit.schedule"), last.getSchedule(), getSchedule());
        builder.appendIfChanged(new Resource(CoreNamespace.CNS, "all.audit.time"), last.getTime(), getTime());
        builder.appendIfChanged(new Resource(CoreNamespace.CNS, "all.audit.enabled"), last.isEnabled(), isEnabled());
        return builder.toString();
    }


    /** Frequencies (the Frequency column). */
    public static final int FREQUENCY_HOURLY = 1;
    /**
     * The frequencies form the contiguous range 1 to 5. Both isFrequencyEnabledForType and
     * validate test against the HOURLY and ONCE bounds, so a new frequency must extend that range
     * or those checks reject it.
     */
    public static final int FREQUENCY_DAILY = 2;
    public static final int FREQUENCY_WEEKLY = 3;
    public static final int FREQUENCY_MONTHLY = 4;
    public static final int FREQUENCY_ONCE = 5;

    /** Monthly schedules: the day index of the last day of the month, and of "the Nth weekday". */
    public static final int MONTHLY_LAST_DAY = 32;
    /**
     * With index 0, runsOn and computeScheduleString read the week number from the second part and
     * the weekday from the third.
     */
    public static final int MONTHLY_CUSTOM = 0;

    /** Report time range units (ReportTimeRangeUnit). */
    public static final int TIME_RANGE_HOURS = 0;
    /**
     * The unit number is also appended to the resource key "scheduledTask.timeRangeUnit." when
     * report details are shown.
     */
    public static final int TIME_RANGE_DAYS = 1;
    public static final int TIME_RANGE_WEEKS = 2;
    public static final int TIME_RANGE_MONTHS = 3;

    /** Tag filter types (TagFilterType). */
    public static final int TAG_FILTER_ALL = 0;
    /**
     * validateReportTagFilter accepts only the range TAG_FILTER_ALL to TAG_FILTER_TAGS.
     */
    public static final int TAG_FILTER_UNTAGGED = 1;
    public static final int TAG_FILTER_TAGS = 2;

    /** How far ahead next run times are looked for. */
    private static final int MAX_DAYS_AHEAD = 366 * 5;

    /**
     * Not persisted. It is read only by calculateNextRunTime, through getTimezoneID(context), so
     * it matters only for tasks without a time zone of their own.
     */
    private transient ILimitedContext context;

    /**
     * The computer event an event-based task runs on (CoreEventBasedTaskType.Type); null for a
     * scheduled task.
     */
    public Integer getEventType()
    {
        // Another name for the Event column.
        return getEvent();
    }

    public void setEventType(Integer eventType)
    {
        setEvent(eventType);
    }

    /**
     * Makes the task an event-based task of the type: it runs when the event happens, never on a
     * schedule (no next run time).
     */
    public void setEventType(com.dranotix.manager.core.triggers.eventbasedtasks.CoreEventBasedTaskType.Type eventType)
    {
        // Stores the enum's integer. A non-null type also clears NextRunTime, so isRunNow stays
        // false and the task runs only on its event. A null type clears Event but leaves
        // NextRunTime as it was.
        setEvent(eventType == null ? null : Integer.valueOf(eventType.intValue()));
        if (eventType != null)
        {
            setNextRunTime(null);
        }
    }

    /**
     * Display-only values, not columns, so they are never stored. Each starts empty and is filled
     * only by populateSummaryFields.
     */
    private String summaryType = "";
    private String summarySchedule = "";
    private String summaryNextRun = "";
    private String summaryLastRun = "";
    private String summaryDetails = "";
    private String enabledTooltip = "";

    public String getName()
    {
        return getPropertyAsString(NAME);
    }

    public void setName(String name)
    {
        setProperty(NAME, name);
    }

    public String getNamespace()
    {
        String namespace = getPropertyAsString(NAMESPACE);
        // A null column value reads as "", so isCoreTaskType can call isEmpty without a null
        // check.
        return namespace == null ? "" : namespace;
    }

    public void setNameSpace(String namespace)
    {
        // Null is stored as "", matching the column's non-null empty default.
        setProperty(NAMESPACE, namespace == null ? "" : namespace);
    }

    public void setType(int type)
    {
        setProperty(TYPE, Integer.valueOf(type));
    }

    public boolean isEnabled()
    {
        Boolean value = getPropertyAsBoolean(ENABLED);
        // A missing value reads as disabled.
        return value != null && value.booleanValue();
    }

    public void setEnabled(Boolean enabled)
    {
        // Null is stored as false so the non-null Boolean column always has a value; the other
        // Boolean setters do the same.
        setProperty(ENABLED, enabled == null ? Boolean.FALSE : enabled);
    }

    public void setEnabled(boolean enabled)
    {
        setProperty(ENABLED, Boolean.valueOf(enabled));
    }

    public void setFrequency(int frequency)
    {
        setProperty(FREQUENCY, Integer.valueOf(frequency));
    }

    public boolean getAllAdministratorsFlag()
    {
        // Reads through flag, so an unset column counts as false.
        return flag(ALLADMINISTRATORSFLAG);
    }

    public void setAllAdministratorsFlag(Boolean flag)
    {
        setProperty(ALLADMINISTRATORSFLAG, flag == null ? Boolean.FALSE : flag);
    }

    public void setAllAdministratorsFlag(boolean flag)
    {
        setProperty(ALLADMINISTRATORSFLAG, Boolean.valueOf(flag));
    }

    public boolean getResolveIPs()
    {
        return flag(RESOLVEIPS);
    }

    public void setResolveIPs(Boolean resolveIPs)
    {
        setProperty(RESOLVEIPS, resolveIPs == null ? Boolean.FALSE : resolveIPs);
    }

    public void setResolveIPs(boolean resolveIPs)
    {
        setProperty(RESOLVEIPS, Boolean.valueOf(resolveIPs));
    }

    public boolean getScanDiscoveredHosts()
    {
        return flag(SCANDISCOVEREDHOSTS);
    }

    public void setScanDiscoveredHosts(Boolean scanDiscoveredHosts)
    {
        setProperty(SCANDISCOVEREDHOSTS, scanDiscoveredHosts == null ? Boolean.FALSE : scanDiscoveredHosts);
    }

    public void setScanDiscoveredHosts(boolean scanDiscoveredHosts)
    {
        setProperty(SCANDISCOVEREDHOSTS, Boolean.valueOf(scanDiscoveredHosts));
    }

    public void setTESScanType(int tesScanType)
    {
        setProperty(TESSCANTYPE, Integer.valueOf(tesScanType));
    }

    public void setTimeoutMinutes(int timeoutMinutes)
    {
        setProperty(TIMEOUTMINUTES, Integer.valueOf(timeoutMinutes));
    }

    public void setComponentSelection(long componentSelection)
    {
        setProperty(COMPONENTSELECTION, Long.valueOf(componentSelection));
    }

    private boolean flag(String column)
    {
        Boolean value = getPropertyAsBoolean(column);
        // Shared null-as-false reading for the Boolean columns.
        return value != null && value.booleanValue();
    }

    /**
     * The context whose time zone a task without its own time zone follows.
     */
    public void setContext(ILimitedContext context)
    {
        // Must be set before calculateNextRunTime or setNextRunTime when the task has no time zone
        // of its own; otherwise the JVM default zone is used.
        this.context = context;
    }

    /**
     * The task's time zone: its own, else the context's.
     */
    public String getTimezoneID(ILimitedContext context)
    {
        String id = getTimezoneID();
        // An empty stored ID counts as unset, the same as null.
        if (id != null && !id.isEmpty())
        {
            return id;
        }
        // Falls back to the context's zone and then to the JVM default. For example, an empty
        // TimezoneID with a context in Europe/Paris gives "Europe/Paris".
        return context == null || context.getTimeZone() == null ? TimeZone.getDefault().getID() : context.getTimeZone().getID();
    }

    // ------------------------------------------------------------------------------------------
    // Kinds of task

    /**
     * Whether the task runs on events (rather than on a schedule).
     */
    public boolean isEventBasedTaskType()
    {
        // The only test is a non-null Event column; a task may also carry a Type and still count
        // as event-based.
        return getEventType() != null;
    }

    /**
     * Whether the task is of a type of the core (not of a plug-in).
     */
    public boolean isCoreTaskType()
    {
        // An empty namespace counts as core, as does any namespace name that resolves to the core
        // namespace.
        return getNamespace().isEmpty() || Namespace.getNamespace(getNamespace()) == CoreNamespace.CNS;
    }

    /**
     * Whether the task's type is known and visible in the session's tenant.
     */
    public boolean isCanDisplay(TNSession session)
    {
        if (getType() == null)
        {
            return false;
        }
        // Core types are looked up in the core namespace and plug-in types in their own. An
        // unknown type number gives null and so false.
        AbstractTaskType taskType = AllTaskTypes.getTaskOfType(getType().intValue(), isCoreTaskType() ? CoreNamespace.CNS : Namespace.getNamespace(getNamespace()));
        return taskType != null && taskType.isVisible(this, session);
    }

    /**
     * Whether the task is due now (run by hand, or its time has come).
     */
    public boolean isRunNow()
    {
        // A next run time equal to now counts as due, since the test is "not after now". Disabled
        // tasks and tasks with no next run time, including event-based ones, are never due.
        return isEnabled() && getNextRunTime() != null && !getNextRunTime().after(new Date());
    }

    /**
     * The frequency new tasks of the type start with.
     */
    public static int getDefaultFrequency(Namespace namespace, Integer type)
    {
        // Every namespace and type gets daily; the arguments do not change the result.
        return FREQUENCY_DAILY;
    }

    /**
     * Whether tasks of the type may run at the frequency: once, hourly, daily, weekly or monthly;
     * reports are not made hourly.
     */
    public static boolean isFrequencyEnabledForType(Namespace namespace, Integer type, Integer frequency)
    {
        // Null and anything outside 1 to 5 are refused, whatever the namespace or type.
        if (frequency == null || frequency.intValue() < FREQUENCY_HOURLY || frequency.intValue() > FREQUENCY_ONCE)
        {
            return false;
        }
        boolean core = namespace == null || namespace == CoreNamespace.CNS;
        // Only an hourly core report is refused, and a null namespace counts as core. A plug-in
        // type that shares the report's number may still run hourly.
        return !(core && frequency.intValue() == FREQUENCY_HOURLY && type != null && type.intValue() == CoreScheduledTaskType.Type.REPORT.intValue());
    }

    // ------------------------------------------------------------------------------------------
    // Discovery range: "first-last", or "address/bits"

    public String getIPRangeFrom()
    {
        String range = getIPRange();
        return DiscoveryJob.isIPRange(range) ? range.substring(0, range.indexOf('-')).trim() : "";
    }

    public String getIPRangeTo()
    {
        String range = getIPRange();
        return DiscoveryJob.isIPRange(range) ? range.substring(range.indexOf('-') + 1).trim() : "";
    }

    public String getIP()
    {
        String range = getIPRange();
        // The address and mask getters cover only the non-range form; a null or range-form value
        // gives "".
        if (range == null || DiscoveryJob.isIPRange(range))
        {
            return "";
        }
        int slash = range.indexOf('/');
        return (slash < 0 ? range : range.substring(0, slash)).trim();
    }

    public String getMask()
    {
        String range = getIPRange();
        if (range == null || DiscoveryJob.isIPRange(range))
        {
            return "";
        }
        int slash = range.indexOf('/');
        // The bits after the slash ("24" in the example above), or "" when there is no slash.
        return slash < 0 ? "" : range.substring(slash + 1).trim();
    }

    // ------------------------------------------------------------------------------------------
    // Next run time

    /**
     * Sets the next run time to the first time of the schedule after now (null when the task
     * runs no more).
     */
    public void setNextRunTime()
    {
        // Measures from the current moment; a ONCE task whose time has passed gets null here and
        // so has no further run.
        setNextRunTime(calculateNextRunTime(new Date()));
    }

    /**
     * The first time of the task's schedule after the date, or null.
     */
    public Date calculateNextRunTime(Date after)
    {
        // The zone comes from the task's own TimezoneID or the context given to setContext, so the
        // same stored schedule can give different instants in different zones.
        ZonedDateTime next = computeNextRunTime(getFrequency(), getTime(), getSchedule(), getTimezoneID(context), after);
        // A null result passes through, meaning the task has no further run.
        return next == null ? null : Date.from(next.toInstant());
    }

    /**
     * The first time of the schedule after now.
     *
     * @param frequency FREQUENCY_*
     * @param time the first time the task runs (its time of day is that of every run)
     * @param schedule the schedule of the frequency: daily "0" on weekdays or "N" every N days;
     *            weekly "N,SMTWTFS" (every N weeks, on the days marked 1); monthly
     *            "index,week,weekday,JFMAMJJASOND" (index 1-31 the day of the month, 32 its last
     *            day, 0 the week (1-4, 5 the last) and weekday (1 Sunday - 7 Saturday), in the
     *            months marked 1)
     */
    public static ZonedDateTime computeNextRunTimeDirect(Integer frequency, Date time, String schedule, String timezoneID)
    {
        // Entry point for callers that have the schedule values but no task object; it always
        // measures from now.
        return computeNextRunTime(frequency, time, schedule, timezoneID, new Date());
    }

    static ZonedDateTime computeNextRunTime(Integer frequency, Date time, String schedule, String timezoneID, Date after)
    {
        // Without a frequency or a first time there is nothing to count from, so there is no run.
        if (frequency == null || time == null)
        {
            return null;
        }
        ZoneId zone;
        try
        {
            // A null or empty zone ID uses the system default.
            zone = timezoneID == null || timezoneID.isEmpty() ? ZoneId.systemDefault() : ZoneId.of(timezoneID);
        }
        catch (Exception e)
        {
            // An ID that ZoneId.of rejects also falls back to the system default, so a bad stored
            // zone still yields run times.
            zone = ZoneId.systemDefault();
        }
        // Both moments are converted into the task's zone so that day boundaries and the time of
        // day are local to the task, not to the server.
        ZonedDateTime start = ZonedDateTime.ofInstant(time.toInstant(), zone);
        ZonedDateTime from = ZonedDateTime.ofInstant(after.toInstant(), zone);
        String text = schedule == null ? "" : schedule.trim();
        switch (frequency.intValue())
        {
        case FREQUENCY_ONCE:
            // A one-off run exists only while its time is still in the future; after that the
            // result is null.
            return start.isAfter(from) ? start : null;
        case FREQUENCY_HOURLY:
        {
            if (start.isAfter(from))
            {
                return start;
            }
            // Steps forward whole hours from the first run, ignoring the schedule string. For a
            // start at 10:00 and from at 12:30, the gap is 2h30, which truncates to 2 hours;
            // adding 1 gives 3, so the next run is 13:00.
            long hours = Duration.between(start, from).toHours() + 1;
            ZonedDateTime next = start.plusHours(hours);
            return next.isAfter(from) ? next : next.plusHours(1);
        }
        case FREQUENCY_DAILY:
        case FREQUENCY_WEEKLY:
        case FREQUENCY_MONTHLY:
            break;
        default:
            return null;
        }
        // The scan starts on the later of the first run's day and from's day, so a future start is
        // never preceded by a run.
        LocalDate day = start.toLocalDate().isAfter(from.toLocalDate()) ? start.toLocalDate() : from.toLocalDate();
        // Checks at most MAX_DAYS_AHEAD (1830) consecutive days. A schedule that matches no day in
        // that window, such as a monthly one with no month marked, gives null.
        for (int i = 0; i < MAX_DAYS_AHEAD; i++, day = day.plusDays(1))
        {
            // Intervals are counted from the first run's day, not from today, so "every 3 days"
            // keeps its original rhythm.
            if (!runsOn(frequency.intValue(), text, start.toLocalDate(), day))
            {
                continue;
            }
            // Each run keeps the first run's local time of day. A time that falls in a
            // daylight-saving gap is shifted by ZonedDateTime.of.
            ZonedDateTime candidate = ZonedDateTime.of(day, start.toLocalTime(), zone);
            // Today's slot may already have passed, so the candidate must be after from; it also
            // may not precede the first run. The first run itself qualifies because it is not
            // before start.
            if (candidate.isAfter(from) && !candidate.isBefore(start))
            {
                return candidate;
            }
        }
        return null;
    }

    private static int number(String text, int fallback)
    {
        // Parses the trimmed text as a decimal int. Anything unparseable, including an empty
        // string, gives the fallback.
        try
        {
            return Integer.parseInt(text.trim());
        }
        catch (NumberFormatException e)
        {
            return fallback;
        }
    }

    /**
     * Whether the schedule runs on the day (counted from the first day).
     */
    static boolean runsOn(int frequency, String schedule, LocalDate first, LocalDate day)
    {
        if (day.isBefore(first))
        {
            // No day before the first run ever matches, whatever the frequency.
            return false;
        }
        if (frequency == FREQUENCY_DAILY)
        {
            // A blank or non-numeric daily schedule means every day (interval 1), and 0 means
            // Monday to Friday. With a first run on day 0 and interval 3, it runs on days 0, 3, 6
            // and so on.
            int interval = number(schedule, 1);
            if (interval == 0)
            {
                return day.getDayOfWeek() != DayOfWeek.SATURDAY && day.getDayOfWeek() != DayOfWeek.SUNDAY;
            }
            // A negative interval is raised to 1 and so runs daily.
            return ChronoUnit.DAYS.between(first, day) % Math.max(interval, 1) == 0;
        }
        // Weekly and monthly schedules are comma-separated; any other frequency falls through to
        // the monthly rules.
        String[] parts = schedule.split(",");
        if (frequency == FREQUENCY_WEEKLY)
        {
            if (parts.length != 2 || parts[1].length() != 7)
            {
                // A weekly schedule without exactly an interval and a seven-character day mask
                // never runs.
                return false;
            }
            int interval = Math.max(number(parts[0], 1), 1);
            // getValue counts Monday=1 to Sunday=7, so modulo 7 maps Sunday to 0 and Saturday to
            // 6, the positions of "SMTWTFS" in the mask.
            int dayIndex = day.getDayOfWeek().getValue() % 7;
            // Both dates are moved back to the Sunday of their week, so weeks are counted as whole
            // Sunday-to-Saturday weeks. For example, with interval 2 and a first run on a
            // Wednesday, that week is week 0; its marked days before Wednesday are excluded by the
            // earlier day check.
            LocalDate firstSunday = first.minusDays(first.getDayOfWeek().getValue() % 7);
            LocalDate daySunday = day.minusDays(dayIndex);
            long weeks = ChronoUnit.WEEKS.between(firstSunday, daySunday);
            return parts[1].charAt(dayIndex) == '1' && weeks % interval == 0;
        }
        // A monthly schedule needs exactly four parts and a 12-character month mask, with January
        // at position 0. A day in an unmarked month never matches.
        if (parts.length != 4 || parts[3].length() != 12 || parts[3].charAt(day.getMonthValue() - 1) != '1')
        {
            return false;
        }
        // A non-numeric index becomes -1, which matches none of the branches below.
        int index = number(parts[0], -1);
        int lastDay = day.lengthOfMonth();
        if (index == MONTHLY_LAST_DAY)
        {
            return day.getDayOfMonth() == lastDay;
        }
        if (index >= 1 && index <= 31)
        {
            // Days past the end of a month are clamped to its last day: index 31 runs on April 30,
            // and index 30 runs on the last day of February.
            return day.getDayOfMonth() == Math.min(index, lastDay);
        }
        if (index == MONTHLY_CUSTOM)
        {
            int week = number(parts[1], 0);
            int weekday = number(parts[2], 0);
            // The weekday is 1 for Sunday through 7 for Saturday. (getValue % 7) + 1 turns
            // Sunday's 7 into 1 and Saturday's 6 into 7.
            if (weekday < 1 || weekday > 7 || (day.getDayOfWeek().getValue() % 7) + 1 != weekday)
            {
                return false;
            }
            if (week == 5)
            {
                // Week 5 means the last such weekday, which lies within the final seven days. In a
                // 30-day month, day 24 matches (24+7=31>30) but day 23 does not (23+7=30).
                return day.getDayOfMonth() + 7 > lastDay;
            }
            // Week N covers days 7N-6 to 7N. Day 15 gives (14/7)+1 = 3, so it is the third such
            // weekday.
            return (day.getDayOfMonth() - 1) / 7 + 1 == week;
        }
        // Any other index (negative, or 33 and above) never runs.
        return false;
    }

    // ------------------------------------------------------------------------------------------
    // Descriptions

    private static String timeOfDay(ResourceManager rm, Date time, TimeZone timeZone)
    {
        // Formats a short time in the resource manager's locale, in the given zone or, when none
        // is given, in the formatter's default zone.
        DateFormat format = DateFormat.getTimeInstance(DateFormat.SHORT, rm.getLocale());
        if (timeZone != null)
        {
            format.setTimeZone(timeZone);
        }
        return format.format(time);
    }

    /**
     * The schedule as text ("Every day at 10:00", ...).
     */
    public static String computeScheduleString(ResourceManager rm, Integer frequency, Date time, String schedule, TimeZone timeZone,
        TNSession session)
    {
        // The same guard as computeNextRunTime: without a frequency or a first time there is no
        // schedule to describe.
        if (frequency == null || time == null)
        {
            return "";
        }
        String at = timeOfDay(rm, time, timeZone);
        String text = schedule == null ? "" : schedule.trim();
        String[] parts = text.split(",");
        switch (frequency.intValue())
        {
        case FREQUENCY_ONCE:
        {
            DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, rm.getLocale());
            if (timeZone != null)
            {
                format.setTimeZone(timeZone);
            }
            // A one-off run shows its full date and time rather than only the time of day.
            return rm.format("scheduledTask.schedule.once", format.format(time));
        }
        case FREQUENCY_HOURLY:
            return rm.format("scheduledTask.schedule.hourly", at);
        case FREQUENCY_DAILY:
        {
            // Reads the interval the same way runsOn does: 0 means weekdays, a blank or
            // non-numeric value counts as 1 and means daily, and anything else is shown as "every
            // N days".
            int interval = number(text, 1);
            return interval == 0 ? rm.format("scheduledTask.schedule.weekdays", at)
                : interval == 1 ? rm.format("scheduledTask.schedule.daily", at) : rm.format("scheduledTask.schedule.everyNDays", interval, at);
        }
        case FREQUENCY_WEEKLY:
        {
            if (parts.length != 2 || parts[1].length() != 7)
            {
                // A malformed weekly schedule is shown as "", matching runsOn, which never runs
                // it.
                return "";
            }
            // The weekday-name array is indexed from 1 for Sunday (index 0 is empty), so mask
            // position i uses names[i + 1].
            String[] names = DateFormatSymbols.getInstance(rm.getLocale()).getShortWeekdays();
            StringBuilder days = new StringBuilder();
            for (int i = 0; i < 7; i++)
            {
                if (parts[1].charAt(i) == '1')
                {
                    days.append(days.length() == 0 ? "" : ", ").append(names[i + 1]);
                }
            }
            // The interval is shown as parsed, with a non-numeric value shown as 1.
            return rm.format("scheduledTask.schedule.weekly", number(parts[0], 1), days.toString(), at);
        }
        case FREQUENCY_MONTHLY:
        {
            if (parts.length != 4 || parts[3].length() != 12)
            {
                return "";
            }
            // The short month names start with January at index 0, which lines up with the mask
            // positions.
            String[] monthNames = DateFormatSymbols.getInstance(rm.getLocale()).getShortMonths();
            StringBuilder months = new StringBuilder();
            for (int i = 0; i < 12; i++)
            {
                if (parts[3].charAt(i) == '1')
                {
                    months.append(months.length() == 0 ? "" : ", ").append(monthNames[i]);
                }
            }
            int index = number(parts[0], -1);
            if (index == MONTHLY_LAST_DAY)
            {
                return rm.format("scheduledTask.schedule.monthlyLastDay", months.toString(), at);
            }
            if (index == MONTHLY_CUSTOM)
            {
                String[] weekdays = DateFormatSymbols.getInstance(rm.getLocale()).getWeekdays();
                // The weekday is clamped to 1..7 only for display. The week number goes unclamped
                // into the resource key "scheduledTask.schedule.week.N".
                int weekday = Math.min(Math.max(number(parts[2], 1), 1), 7);
                return rm.format("scheduledTask.schedule.monthlyWeekday", rm.getString("scheduledTask.schedule.week." + number(parts[1], 1)),
                    weekdays[weekday], months.toString(), at);
            }
            // Any other index, including -1 from a non-numeric value, is shown as a day-of-month
            // number.
            return rm.format("scheduledTask.schedule.monthlyDay", index, months.toString(), at);
        }
        default:
            return "";
        }
    }

    public static String computeAlertDetailsString(ResourceManager rm, boolean allAdministrators)
    {
        return rm.getString(allAdministrators ? "scheduledTask.details.alertSummary.allAdministrators" : "scheduledTask.details.alertSummary.selected");
    }

    public static String computeDiscoveryDetailsString(ResourceManager rm, boolean isRange, String from, String to, String ip, String mask)
    {
        // Shows either the from-to range form or the address-and-mask form, depending on isRange.
        return isRange ? rm.format("scheduledTask.details.discovery.range", from, to) : rm.format("scheduledTask.details.discovery.mask", ip, mask);
    }

    public static String computeReportDetailsString(ResourceManager rm, ReportTemplateMetadata metadata, Integer timeRangeValue, int timeRangeUnit)
    {
        if (metadata == null)
        {
            return "";
        }
        // The template's stored name is used as a resource key, not shown as it stands.
        String name = rm.getString(metadata.getName());
        // Templates without a period filter, and tasks without a range value, show only the report
        // name.
        if (!metadata.getPeriodFilter() || timeRangeValue == null)
        {
            return name;
        }
        // The unit number is appended to the resource key, so units 0 to 3 need matching resource
        // entries.
        return rm.format("scheduledTask.details.report", name, timeRangeValue, rm.getString("scheduledTask.timeRangeUnit." + timeRangeUnit));
    }

    public static String computeRunScriptDetailsString(ResourceManager rm, String filename)
    {
        // A null filename is shown as empty.
        return rm.format("scheduledTask.details.runScript", filename == null ? "" : filename);
    }

    public static String computeDirectorySyncDetailsString(ResourceManager rm, Integer hostGroupID, TNSession session)
    {
        try
        {
            // A null group ID searches group 0, the same lookup that computeUserSyncDetailsString
            // makes. Only the first directory found is named, and a database error gives ""
            // instead of failing the list.
            List<Directory> directories = DirectoryPeer.doSelect(new Criteria(new Where("HostGroupID", hostGroupID == null ? Integer.valueOf(0) : hostGroupID)), session);
            return directories.isEmpty() ? "" : rm.format("scheduledTask.details.directory", directories.get(0).getName());
        }
        catch (SQLException e)
        {
            return "";
        }
    }

    public static String computeUserSyncDetailsString(ResourceManager rm, TNSession session)
    {
        // User synchronization is described as the directory synchronization of group 0.
        return computeDirectorySyncDetailsString(rm, Integer.valueOf(0), session);
    }

    public static String computeVirtualSyncDetailsString(ResourceManager rm, Integer hostGroupID, TNSession session)
    {
        try
        {
            // Without a group ID there is no query and the text is "". Only the first
            // virtualization server found is named, and database errors give "".
            List<Virtual> virtuals = hostGroupID == null ? new ArrayList<Virtual>()
                : VirtualPeer.doSelect(new Criteria(new Where(Virtual.HOSTGROUPID, hostGroupID)), session);
            return virtuals.isEmpty() ? "" : rm.format("scheduledTask.details.virtual", virtuals.get(0).getServerAddress());
        }
        catch (SQLException e)
        {
            return "";
        }
    }

    public static String computeCloudProviderSyncDetailsString(ResourceManager rm, Integer hostGroupID, TNSession session)
    {
        try
        {
            // Works like the virtual-server lookup: a null group gives "", only the first cloud
            // account is named, and errors give "".
            List<Cloud> clouds = hostGroupID == null ? new ArrayList<Cloud>()
                : CloudPeer.doSelect(new Criteria(new Where(Cloud.HOSTGROUPID, hostGroupID)), session);
            return clouds.isEmpty() ? "" : rm.format("scheduledTask.details.cloud", clouds.get(0).getName());
        }
        catch (SQLException e)
        {
            return "";
        }
    }

    /**
     * The computers a task acts on, as text.
     */
    public static String computeHostFilterDetailsString(ResourceManager rm, int hostFilterType, Integer hostID, Long smartFolderID,
        Integer hostGroupID, Integer securityProfileID, List<LightHost> hosts, List<SmartFolder> smartFolders, List<HostGroup> hostGroups,
        List<SecurityProfile> securityProfiles)
    {
        String name = "";
        // ALL_HOSTS uses fixed text. The other supported types look up a name in the matching
        // list: null lists count as empty, and if no item matches, the name stays "" but the text
        // is still formatted. Unsupported types give "".
        switch (hostFilterType)
        {
        case HostFilter.ALL_HOSTS:
            return rm.getString("scheduledTask.hostFilter.allHosts");
        case HostFilter.HOST:
        case HostFilter.HOST_AND_CHILDREN:
            for (LightHost host : hosts == null ? new ArrayList<LightHost>() : hosts)
            {
                // Each loop keeps the last matching item, and a null ID matches nothing.
                if (host.getHostID().equals(hostID))
                {
                    name = host.getDisplayName();
                }
            }
            break;
        case HostFilter.HOST_GROUP:
        case HostFilter.HOST_GROUP_AND_SUBGROUPS:
            for (HostGroup group : hostGroups == null ? new ArrayList<HostGroup>() : hostGroups)
            {
                if (group.getHostGroupID().equals(hostGroupID))
                {
                    name = group.getName();
                }
            }
            break;
        case HostFilter.SECURITY_PROFILE:
        case HostFilter.SECURITY_PROFILE_AND_DESCENDANTS:
            for (SecurityProfile profile : securityProfiles == null ? new ArrayList<SecurityProfile>() : securityProfiles)
            {
                if (profile.getSecurityProfileID().equals(securityProfileID))
                {
                    name = profile.getName();
                }
            }
            break;
        case HostFilter.SMART_FOLDER:
            for (SmartFolder folder : smartFolders == null ? new ArrayList<SmartFolder>() : smartFolders)
            {
                if (folder.getSmartFolderID().equals(smartFolderID))
                {
                    name = folder.getName();
                }
            }
            break;
        default:
            return "";
        }
        // The filter type number is part of the resource key, so each supported type needs its own
        // "scheduledTask.hostFilter.N" entry.
        return rm.format("scheduledTask.hostFilter." + hostFilterType, name);
    }

    // ------------------------------------------------------------------------------------------
    // Validation

    public void validate(TNSession session)
        throws ValidationException
    {
        // Checks run in order and stop at the first failure: name, then type or event, then
        // frequency.
        if (getName() == null || getName().trim().isEmpty())
        {
            throw new ValidationException(PlatformResources.ERROR_NAME_CANNOT_BE_BLANK);
        }
        if (!ValidationUtilities.isValidName(getName()))
        {
            // Any name that isValidName refuses is reported as too long, citing the 254-character
            // limit of the Name column.
            throw new ValidationException(PlatformResources.ERROR_NAME_TOO_LONG.setFormatObjects(new Object[] { Integer.valueOf(254) }));
        }
        // A task needs either a scheduled type or an event.
        if (getType() == null && getEventType() == null)
        {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.scheduledTask.typeRequired"));
        }
        // Frequency is checked only for scheduled tasks, and only when set. A null frequency
        // passes here, and computeNextRunTime then gives no run time.
        if (!isEventBasedTaskType() && getFrequency() != null && (getFrequency().intValue() < FREQUENCY_HOURLY || getFrequency().intValue() > FREQUENCY_ONCE))
        {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.scheduledTask.invalidFrequency"));
        }
    }

    public void validateReportHostFilter()
        throws ValidationException
    {
        // A null filter type is treated as all computers, which never needs a computer ID.
        validateReportHostFilter(getHostFilterType() == null ? HostFilter.ALL_HOSTS : getHostFilterType().intValue(), getHostID());
    }

    /**
     * A report of one computer must name it.
     */
    public static void validateReportHostFilter(int hostFilterType, Integer hostID)
        throws ValidationException
    {
        // Only the filters for a single computer, with or without its children, require a computer
        // ID.
        if ((hostFilterType == HostFilter.HOST || hostFilterType == HostFilter.HOST_AND_CHILDREN) && hostID == null)
        {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.scheduledTask.report.hostRequired"));
        }
    }

    public void validateReportTagFilter()
        throws ValidationException
    {
        // A null tag filter type counts as TAG_FILTER_ALL and passes.
        validateReportTagFilter(getTagFilterType() == null ? TAG_FILTER_ALL : getTagFilterType().intValue());
    }

    public static void validateReportTagFilter(int tagFilterType)
        throws ValidationException
    {
        if (tagFilterType < TAG_FILTER_ALL || tagFilterType > TAG_FILTER_TAGS)
        {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.scheduledTask.report.invalidTagFilter"));
        }
    }

    public void validateReportTimeFilter()
        throws ValidationException
    {
        // A null unit counts as days. A null value becomes -1, so a report without a range value
        // is rejected.
        validateReportTimeFilter(getReportTimeRangeUnit() == null ? TIME_RANGE_DAYS : getReportTimeRangeUnit().intValue(),
            getReportTimeRangeValue() == null ? -1 : getReportTimeRangeValue().intValue());
    }

    public static void validateReportTimeFilter(int unit, String value)
        throws ValidationException
    {
        int number;
        try
        {
            // A null, blank or non-numeric value becomes -1 and fails the positive-value check.
            number = Integer.parseInt(value == null ? "" : value.trim());
        }
        catch (NumberFormatException e)
        {
            number = -1;
        }
        validateReportTimeFilter(unit, number);
    }

    /**
     * A time range of a positive number of hours, days, weeks or months.
     */
    public static void validateReportTimeFilter(int unit, int value)
        throws ValidationException
    {
        // The unit is checked before the value, so a bad unit is reported even when the value is
        // also bad.
        if (unit < TIME_RANGE_HOURS || unit > TIME_RANGE_MONTHS)
        {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.scheduledTask.report.invalidTimeRangeUnit"));
        }
        if (value <= 0)
        {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.scheduledTask.report.invalidTimeRangeValue"));
        }
    }

    // ------------------------------------------------------------------------------------------
    // Event-based tasks

    /**
     * The task's actions as text (one per line; HTML lines when html).
     */
    public String getActionsFromDatabase(boolean html, TNSession session)
    {
        // Texts come from the core namespace in the session's locale.
        ResourceManager rm = ResourceManager.getInstance(session.getLocale(), CoreNamespace.CNS);
        StringBuilder text = new StringBuilder();
        try
        {
            // Loads this task's actions by its ID. Each action's parameter is chosen in order: its
            // security profile's name, else its relay list's name, else its first integer
            // parameter, else "".
            for (EventBasedTaskAction action : EventBasedTaskActionPeer.doSelect(new Criteria(new Where(SCHEDULEDTASKID, getScheduledTaskID())), session))
            {
                String parameter;
                if (action.getSecurityProfileID() != null)
                {
                    List<SecurityProfile> profiles = SecurityProfilePeer.doSelectNoExtensions(
                        new Criteria(new Where(SecurityProfile.SECURITYPROFILEID, action.getSecurityProfileID())), session);
                    parameter = profiles.isEmpty() ? "" : profiles.get(0).getName();
                }
                else if (action.getRelayListID() != null)
                {
                    RelayList relayList = RelayListPeer.retrieveByPK(action.getRelayListID(), session);
                    parameter = relayList == null ? "" : relayList.getName();
                }
                else
                {
                    parameter = action.getParamInt1() == null ? "" : action.getParamInt1().toString();
                }
                // The action type number selects the resource key. Any database error throws away
                // the lines built so far and returns "".
                appendLine(text, rm.format("eventBasedTask.action." + action.getType(), parameter), html);
            }
        }
        catch (SQLException e)
        {
            return "";
        }
        return text.toString();
    }

    /**
     * The task's conditions as text (one per line; HTML lines when html).
     */
    public String getConditionsFromDatabase(boolean html, TNSession session)
    {
        ResourceManager rm = ResourceManager.getInstance(session.getLocale(), CoreNamespace.CNS);
        StringBuilder text = new StringBuilder();
        try
        {
            for (EventBasedTaskCondition condition : EventBasedTaskConditionPeer.doSelect(new Criteria(new Where(SCHEDULEDTASKID, getScheduledTaskID())), session))
            {
                // The field name is looked up as a resource. A non-empty match key is added in
                // parentheses, for example "Field (key)".
                String field = rm.getString("eventBasedTask.condition." + condition.getFieldName());
                String key = condition.getMatchesKey() == null || condition.getMatchesKey().isEmpty() ? "" : " (" + condition.getMatchesKey() + ")";
                appendLine(text, rm.format("eventBasedTask.condition.matches", field + key, condition.getMatches()), html);
            }
        }
        catch (SQLException e)
        {
            return "";
        }
        return text.toString();
    }

    private static void appendLine(StringBuilder text, String line, boolean html)
    {
        // The separator goes only between lines, never before the first or after the last.
        if (text.length() > 0)
        {
            text.append(html ? "<br />" : "\n");
        }
        // In HTML mode each line is encoded, while the "<br />" separators are added as markup.
        text.append(html ? EncodingUtilities.encodeHTML(line) : line);
    }

    // ------------------------------------------------------------------------------------------
    // Summary fields

    /**
     * The list's texts: type, schedule, next run and details of the task.
     */
    public void populateSummaryFields(ResourceManager rm, List<LightHost> hosts, List<SmartFolder> smartFolders, List<HostGroup> hostGroups,
        List<SecurityProfile> securityProfiles, Map<Integer, ReportTemplateMetadata> reportTemplates, TNSession session)
    {
        // Looks up the type the same way isCanDisplay does; an unknown type leaves the type text
        // empty.
        AbstractTaskType taskType = getType() == null ? null
            : AllTaskTypes.getTaskOfType(getType().intValue(), isCoreTaskType() ? CoreNamespace.CNS : Namespace.getNamespace(getNamespace()));
        summaryType = taskType == null ? "" : taskType.getNameResource().getString(rm.getLocale());
        enabledTooltip = rm.getString(isEnabled() ? "all.enabled" : "all.disabled");
        // Event-based tasks show no schedule or run times; their details are their actions as
        // plain text, read from the database.
        if (isEventBasedTaskType())
        {
            summarySchedule = "";
            summaryNextRun = "";
            summaryLastRun = "";
            summaryDetails = getActionsFromDatabase(false, session);
            return;
        }
        // The schedule text uses the task's own zone or the session context's zone. Run times use
        // the session's zone when it has one, else that same task zone.
        TimeZone timeZone = TimeZone.getTimeZone(getTimezoneID(session.getContext()));
        summarySchedule = computeScheduleString(rm, getFrequency(), getTime(), getSchedule(), timeZone, session);
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, rm.getLocale());
        format.setTimeZone(session.getTimeZone() == null ? timeZone : session.getTimeZone());
        // A disabled task shows no next run even when one is stored.
        summaryNextRun = isEnabled() && getNextRunTime() != null ? format.format(getNextRunTime()) : "";
        summaryLastRun = getLastRunTime() != null ? format.format(getLastRunTime()) : "";
        summaryDetails = "";
        // Types that use a host filter always show the chosen computers. Only other core types
        // fall through to the per-type details below.
        if (taskType != null && taskType.usesHostFilter())
        {
            summaryDetails = computeHostFilterDetailsString(rm, getHostFilterType() == null ? HostFilter.ALL_HOSTS : getHostFilterType().intValue(),
                getHostID(), getSmartFolderID(), getHostGroupID(), getSecurityProfileID(), hosts, smartFolders, hostGroups, securityProfiles);
        }
        else if (isCoreTaskType() && getType() != null)
        {
            CoreScheduledTaskType.Type type = CoreScheduledTaskType.Type.valueOf(getType());
            if (type == CoreScheduledTaskType.Type.ALERT_SUMMARY)
            {
                summaryDetails = computeAlertDetailsString(rm, getAllAdministratorsFlag());
            }
            else if (type == CoreScheduledTaskType.Type.DISCOVER_HOSTS)
            {
                summaryDetails = computeDiscoveryDetailsString(rm, DiscoveryJob.isIPRange(getIPRange()), getIPRangeFrom(), getIPRangeTo(), getIP(), getMask());
            }
            else if (type == CoreScheduledTaskType.Type.REPORT && reportTemplates != null)
            {
                summaryDetails = computeReportDetailsString(rm, reportTemplates.get(getReportTemplateMetadataID()), getReportTimeRangeValue(),
                    getReportTimeRangeUnit() == null ? TIME_RANGE_DAYS : getReportTimeRangeUnit().intValue());
            }
            else if (type == CoreScheduledTaskType.Type.RUN_SCRIPT)
            {
                summaryDetails = computeRunScriptDetailsString(rm, getFilename());
            }
            else if (type == CoreScheduledTaskType.Type.DIRECTORY_SYNCHRONIZATION)
            {
                summaryDetails = computeDirectorySyncDetailsString(rm, getHostGroupID(), session);
            }
            else if (type == CoreScheduledTaskType.Type.USER_SYNCHRONIZATION)
            {
                summaryDetails = computeUserSyncDetailsString(rm, session);
            }
            else if (type == CoreScheduledTaskType.Type.VIRTUAL_HOST_SYNCHRONIZATION)
            {
                summaryDetails = computeVirtualSyncDetailsString(rm, getHostGroupID(), session);
            }
            else if (type == CoreScheduledTaskType.Type.CLOUD_HOST_SYNCHRONIZATION)
            {
                summaryDetails = computeCloudProviderSyncDetailsString(rm, getHostGroupID(), session);
            }
        }
    }

    public String getSummaryType()
    {
        // Like the other summary getters, returns "" until populateSummaryFields has run.
        return summaryType;
    }

    public String getSummarySchedule()
    {
        return summarySchedule;
    }

    public String getSummaryNextRun()
    {
        return summaryNextRun;
    }

    public String getSummaryLastRun()
    {
        return summaryLastRun;
    }

    public String getSummaryDetails()
    {
        return summaryDetails;
    }

    public String getEnabledTooltip()
    {
        return enabledTooltip;
    }

    public String toString()
    {
        // Returns the Name column and does not replace null.
        return getName();
    }
}

/*
 * Maps one row of the schedules table to a persistent object whose HourOfWeek string holds 168
 * flags, one per hour of the week. isOn answers for an hour index or for a date in a given time
 * zone, and populateSummaryFields turns the flags and description into the display text that
 * getSummarySchedule and getSummaryDescription return and the audit descriptions use, so it must
 * run before those. validate checks the name, description and flag string; readParameters copies
 * request values in. The schema table is static and shared by every instance.
 */
package com.dranotix.manager.core.db;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.general.IParameters;
import com.dranotix.manager.core.util.AuditBuilder;
import com.dranotix.manager.core.util.ValidationUtilities;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.db.ITNAuditable;
import com.pelsavio.ds.platform.objects.mt.ITimeZoneAndLocaleProvider;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import org.w3c.dom.Document;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * The hours of the week in which something (a rule, an upgrade) is in force: HourOfWeek holds one
 * character a hour from Sunday 0:00, "1" for on and "0" for off, in the time zone of the tenant.
 */
public class Schedule extends TNPersistentObject implements ITNAuditable
{
    public static final String TABLE_NAME = "schedules";
    public static final String SCHEDULEID = "ScheduleID";
    public static final String TBUID = "TBUID";
    public static final String NAME = "Name";
    public static final String DESCRIPTION = "Description";
    public static final String HOUROFWEEK = "HourOfWeek";

    /**
     * Shared by all instances; rebuilt by each initSchemaTable call.
     */
    private static SchemaTable schemaTable;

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

    private static void initSchemaTable()
    {
        // Name is declared unique and the naming column; HourOfWeek defaults to 168 '1'
        // characters, so a new schedule is on in every hour until changed. repeat can run here
        // because HOURS_IN_WEEK is a compile-time constant, ready before this static block runs.
        schemaTable = new SchemaTable(TABLE_NAME,
            new SchemaColumn[] {
            new SchemaColumn(SCHEDULEID),
            new SchemaColumn(TBUID, Types.VARCHAR, "", false, 254),
            new SchemaColumn(NAME, Types.VARCHAR, "", false, 254).uniqueKey().naming(),
            new SchemaColumn(DESCRIPTION, Types.VARCHAR, "", false, ValidationUtilities.MAX_DESCRIPTION_LENGTH),
            new SchemaColumn(HOUROFWEEK, Types.VARCHAR, repeat('1'), false, 168) });
    }

    public Schedule()
    {
        this.friendlyNameResourceKey = "all.databaseObjectNames.schedule";
    }

    public Integer getScheduleID()
    {
        return getPropertyAsInteger(SCHEDULEID);
    }

    public void setScheduleID(Integer scheduleID)
    {
        setProperty(SCHEDULEID, scheduleID);
    }

    public String getTBUID()
    {
        return getPropertyAsString(TBUID);
    }

    public void setTBUID(String tBUID)
    {
        setProperty(TBUID, tBUID);
    }

    public String getName()
    {
        return getPropertyAsString(NAME);
    }

    public void setName(String name)
    {
        setProperty(NAME, name);
    }

    public String getDescription()
    {
        return getPropertyAsString(DESCRIPTION);
    }

    public void setDescription(String description)
    {
        setProperty(DESCRIPTION, description);
    }

    public String getHourOfWeek()
    {
        // Returned as stored; isOn treats any character but '1' as off, and validate rejects
        // anything but '0' and '1'.
        return getPropertyAsString(HOUROFWEEK);
    }

    public void setHourOfWeek(String hourOfWeek)
    {
        setProperty(HOUROFWEEK, hourOfWeek);
    }


    public void auditCreated(TNSession session)
        throws SQLException
    {
        // Events carry the name at the time of the call.
        SystemEventPeer.savePersistentObjectEvent(SystemEvent.Type.SCHEDULE_CREATED, this, getName(), session);
    }

    public void auditUpdated(TNSession session)
        throws SQLException
    {
        SystemEventPeer.savePersistentObjectEvent(SystemEvent.Type.SCHEDULE_UPDATED, this, getName(), session);
    }

    public void auditDeleted(TNSession session)
        throws SQLException
    {
        SystemEventPeer.savePersistentObjectEvent(SystemEvent.Type.SCHEDULE_DELETED, this, getName(), session);
    }

    public String getFullDescription(Date date, Document snapshot, boolean hideUnlicensedModulesAuditDesc, TNSession session)
        throws SQLException
    {
        AuditBuilder builder = new AuditBuilder(session.getLocale());
        builder.append(AuditBuilder.NAME, getName());
        builder.append(AuditBuilder.DESCRIPTION, getDescription());
        // Uses the cached summary, which is "" unless populateSummaryFields ran on this object
        // first.
        builder.append(new Resource(CoreNamespace.CNS, "all.audit.hours"), getSummarySchedule());
        return builder.toString();
    }

    public String getChangedDescription(Date date, Document snapshot, PersistentObject<?> lastObject, Date lastDate, Document lastSnapshot,
        boolean hideUnlicensedModulesAuditDesc, TNSession session)
        throws SQLException
    {
        // A null or other-typed previous object gives "" rather than a list of changes.
        if (!(lastObject instanceof Schedule))
        {
            return "";
        }
        Schedule last = (Schedule)lastObject;
        AuditBuilder builder = new AuditBuilder(session.getLocale());
        builder.appendIfChanged(AuditBuilder.NAME, last.getName(), getName());
        builder.appendIfChanged(AuditBuilder.DESCRIPTION, last.getDescription(), getDescription());
        // The hours change is found by comparing the two cached summaries, so both objects need
        // populateSummaryFields first, and a schedule whose hours move but keep the same count,
        // such as 40, gives the same summary twice and shows no change.
        builder.appendIfChanged(new Resource(CoreNamespace.CNS, "all.audit.hours"), last.getSummarySchedule(), getSummarySchedule());
        return builder.toString();
    }

    protected void validateNameAndDescription()
        throws ValidationException
    {
        // Whitespace-only names count as blank.
        if (getName() == null || getName().trim().length() == 0)
        {
            throw new ValidationException(PlatformResources.ERROR_NAME_CANNOT_BE_BLANK);
        }
        if (!ValidationUtilities.isValidName(getName()))
        {
            // 254 matches the Name column's size.
            throw new ValidationException(PlatformResources.ERROR_NAME_TOO_LONG.setFormatObjects(new Object[] { Integer.valueOf(254) }));
        }
        if (!ValidationUtilities.isValidDescription(getDescription()))
        {
            throw new ValidationException(PlatformResources.ERROR_DESCRIPTION_TOO_LONG.setFormatObjects(
                new Object[] { Integer.valueOf(ValidationUtilities.MAX_DESCRIPTION_LENGTH) }));
        }
    }

    public String toString()
    {
        return getName();
    }

    public static final int HOURS_IN_WEEK = 168;
    /**
     * Reference strings of 168 '1' and 168 '0' characters.
     */
    public static final String ALL_HOURS = repeat('1');
    public static final String NO_HOURS = repeat('0');

    /**
     * Filled only by populateSummaryFields; "" until then, and not refreshed when HourOfWeek or
     * Description change afterwards.
     */
    private String summarySchedule = "";
    private String summaryDescription = "";

    private static String repeat(char c)
    {
        // One character per hour of the week: 168 copies of c.
        char[] chars = new char[HOURS_IN_WEEK];
        java.util.Arrays.fill(chars, c);
        return new String(chars);
    }

    /**
     * Whether the schedule is on in the hour of the week (0 is Sunday 0:00).
     */
    public boolean isOn(int hourOfWeek)
    {
        String hours = getHourOfWeek();
        // Out-of-range hours (negative or past the string's end) and a null string give false
        // instead of throwing.
        return hours != null && hourOfWeek >= 0 && hourOfWeek < hours.length() && hours.charAt(hourOfWeek) == '1';
    }

    /**
     * Whether the schedule is on at the time, in the time zone.
     */
    public boolean isOn(Date time, TimeZone timeZone)
    {
        Calendar calendar = Calendar.getInstance(timeZone);
        calendar.setTime(time);
        // Calendar numbers Sunday as 1, so subtracting SUNDAY makes Sunday day 0; Tuesday 13:00
        // gives (3 - 1) * 24 + 13 = 61, and character 61 decides. Day and hour come from the given
        // zone, not the server's.
        return isOn((calendar.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY) * 24 + calendar.get(Calendar.HOUR_OF_DAY));
    }

    /**
     * The description on one line (for the list); set by populateSummaryFields.
     */
    public String getSummaryDescription()
    {
        return summaryDescription == null ? "" : summaryDescription;
    }

    public String getSummarySchedule()
    {
        return summarySchedule;
    }

    /**
     * Computes the summary: all hours, no hours, or the number of hours on in the week.
     */
    public void populateSummaryFields(ITimeZoneAndLocaleProvider localeProvider)
    {
        String description = getDescription();
        // Line breaks, \n or \r\n, become single spaces so the description fits on one line;
        // "a\r\nb" becomes "a b".
        summaryDescription = description == null ? "" : description.replaceAll("\\r?\\n", " ");
        // A null flag string counts as zero hours on.
        String hours = getHourOfWeek() == null ? "" : getHourOfWeek();
        int on = 0;
        // Counts '1' characters only; any other character counts as off, and a string of the wrong
        // length is still counted as it is.
        for (int i = 0; i < hours.length(); i++)
        {
            if (hours.charAt(i) == '1')
            {
                on++;
            }
        }
        // Exactly 168 on gives the all-hours text, none gives the no-hours text, and anything
        // between, such as 40, is passed as the count to the hours-per-week text.
        if (on == HOURS_IN_WEEK)
        {
            summarySchedule = new Resource(CoreNamespace.CNS, "scheduleProperties.allHours").getString(localeProvider);
        }
        else if (on == 0)
        {
            summarySchedule = new Resource(CoreNamespace.CNS, "scheduleProperties.noHours").getString(localeProvider);
        }
        else
        {
            summarySchedule = new Resource(CoreNamespace.CNS, "scheduleProperties.hoursPerWeek", on).getString(localeProvider);
        }
    }

    public void validate()
        throws ValidationException
    {
        validateNameAndDescription();
        String hours = getHourOfWeek();
        // The flags must be exactly 168 characters of '0' and '1'; a 167-character string or one
        // holding '2' is rejected with error.invalidSchedule.
        if (hours == null || hours.length() != HOURS_IN_WEEK || !hours.matches("[01]*"))
        {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.invalidSchedule"));
        }
    }

    public void validateProperties()
        throws Exception
    {
        // Base property checks run first, then the schedule's own.
        super.validateProperties();
        validate();
    }

    public void readParameters(IParameters parameters)
    {
        setName(parameters.getParameterAsString("name"));
        setDescription(parameters.getParameterAsString("description"));
        String hours = parameters.getParameterAsString("hourOfWeek");
        // A request without hourOfWeek leaves the current flags as they are, unlike name and
        // description, which are set from the request either way.
        if (hours != null)
        {
            setHourOfWeek(hours);
        }
    }
}

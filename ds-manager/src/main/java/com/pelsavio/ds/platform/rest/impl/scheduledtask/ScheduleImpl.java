/*
 * Maps schedules between the stored ScheduledTask record and the REST Schedule object in both
 * directions, and checks a stored task's schedule fields. convert reads the task's time, frequency
 * code, self-destruct counter and schedule string and builds a Schedule, with the recurrence type
 * choosing how the string is parsed. apply writes only the non-null Schedule fields onto the task,
 * then encodes the parameters for that recurrence type into the schedule string. validate checks
 * the stored fields, including the string layout for each type. Daily strings are "1", "0" or an
 * integer; weekly strings are "interval,7-char bitmap"; monthly strings are
 * "index,week,day,12-char bitmap".
 */
package com.pelsavio.ds.platform.rest.impl.scheduledtask;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.db.ScheduledTask;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.rest.object.scheduledtask.DailyScheduleParameters;
import com.pelsavio.ds.platform.rest.object.scheduledtask.IScheduleParameters;
import com.pelsavio.ds.platform.rest.object.scheduledtask.MonthlyScheduleParameters;
import com.pelsavio.ds.platform.rest.object.scheduledtask.Schedule;
import com.pelsavio.ds.platform.rest.object.scheduledtask.WeeklyScheduleParameters;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.ws.rs.BadRequestException;

public class ScheduleImpl {

    /**
     * Start time comes back as epoch milliseconds from the stored Date. Counter values below 1 are
     * returned as a null recurrence count, so a stored 0 reads back as null and 3 reads back as 3.
     * A daily schedule string that is not an integer makes convertScheduleParameters throw
     * BadRequestException out of this method.
     */
    public static Schedule convert (ScheduledTask dbTask) throws BadRequestException {
        
        return new Schedule ()
            .withStartTime (dbTask.getTime ().getTime ())
            .withRecurrenceType (Schedule.RecurrenceType.forValue (dbTask.getFrequency ()))
            .withRecurrenceCount (dbTask.getSelfDestructCounter () < 1 ? null : dbTask.getSelfDestructCounter ())
            .withScheduleParameters (convertScheduleParameters (dbTask));
    }

    /**
     * create selects the rules: on create, missing sections are errors; on update, a missing
     * Schedule or parameters section leaves the stored values as they are. Each error is a
     * Resource in CoreNamespace.CNS carrying a message key and the offending field and container
     * names.
     */
    public static void apply (ScheduledTask dbTask, Schedule schedule, boolean create) throws ValidationException {
        
        if (schedule == null) {
            if (create) {
                throw new ValidationException (new Resource (CoreNamespace.CNS, "error.rest.scheduledTask.required", new Object[] {"Schedule","ScheduledTask"}));
            }
            return;
        }
        
        // Each top-level field is copied only when it is non-null, so a partial update keeps the
        // stored time, frequency and counter.
        if (schedule.getStartTime () != null) {
            dbTask.setTime (new Date (schedule.getStartTime ()));
        }

        if (schedule.getRecurrenceType () != null) {
            dbTask.setFrequency (schedule.getRecurrenceType ().getValue ());
        }
        
        Integer recurrenceCount = schedule.getRecurrenceCount ();
        if (recurrenceCount != null) {
            dbTask.setSelfDestructCounter (recurrenceCount);
        }
        
        // The type is read back from the task, not from the request. An update that omits the
        // recurrence type still applies parameters for the stored frequency. For example, on a
        // stored weekly task, weekly parameters in the request rewrite the weekly string.
        // Parameters for any other type in the request are ignored.
        Schedule.RecurrenceType recurrence = Schedule.RecurrenceType.forValue (dbTask.getFrequency ());
        switch (recurrence) {
        // NONE and HOURLY carry no parameters, so the schedule string is left untouched.
        case NONE:
            break;
        case HOURLY:
            break;
        case DAILY:
            applyDailyScheduleParameters (dbTask, schedule.getDailyScheduleParameters (), create);
            break;
        case WEEKLY:
            applyWeeklyScheduleParameters (dbTask, schedule.getWeeklyScheduleParameters (), create);
            break;
        case MONTHLY:
            applyMonthlyScheduleParameters (dbTask, schedule.getMonthlyScheduleParameters (), create);
            break;
        }
    }
    
    /**
     * Checks the task as stored, independent of any Schedule. It throws on the first failing rule:
     * time, then frequency, then counter, then the string layout for the type.
     */
    public static void validate (ScheduledTask dbTask) throws ValidationException {
        
        if (dbTask.getTime () == null) {
            throw new ValidationException (new Resource (CoreNamespace.CNS, "error.rest.scheduledTask.required", new Object[] {"StartTime","Schedule"}));
        }
        
        // A frequency code of zero is rejected the same way as a missing one.
        if (dbTask.getFrequency () == null || dbTask.getFrequency () == 0) {
            throw new ValidationException (new Resource (CoreNamespace.CNS, "error.rest.scheduledTask.required", new Object[] {"Recurrence","Schedule"}));
        }

        if (dbTask.getSelfDestructCounter () == null) {
            throw new ValidationException (new Resource (CoreNamespace.CNS, "error.rest.scheduledTask.required", new Object[] {"RecurrenceCount","Schedule"}));
        }
        else if (dbTask.getSelfDestructCounter ().intValue () < 0) {
            throw new ValidationException (new Resource (CoreNamespace.CNS, "error.rest.scheduledTask.invalid", new Object[] {dbTask.getSelfDestructCounter ().toString (), "RecurrenceCount"}));
        }
        
        // NONE and HOURLY have no schedule string layout to check.
        Schedule.RecurrenceType recurrence = Schedule.RecurrenceType.forValue (dbTask.getFrequency ());
        switch (recurrence) {
        case NONE:
            break;
        case HOURLY:
            break;
        case DAILY:
            validateDailyScheduleParameters (dbTask);
            break;
        case WEEKLY:
            validateWeeklyScheduleParameters (dbTask);
            break;
        case MONTHLY:
            validateMonthlyScheduleParameters (dbTask);
            break;
        }        
    }
    
    /**
     * Returns null for NONE and HOURLY, so their Schedule carries no parameters. Java needs the
     * trailing return because the switch has no default.
     */
    private static IScheduleParameters convertScheduleParameters (ScheduledTask dbTask) throws BadRequestException {
        
        switch (Schedule.RecurrenceType.forValue (dbTask.getFrequency ())) {
        case NONE:
            return null;
        case HOURLY:
            return null;
        case DAILY:
            return convertDailyScheduleParameters (dbTask);
        case WEEKLY:
            return convertWeeklyScheduleParameters (dbTask);
        case MONTHLY:
            return convertMonthlyScheduleParameters (dbTask);
        }
        
        return null;
    }
    
    /**
     * The string is trimmed first. Empty or "1" gives EVERYDAY, "0" gives WEEKDAYS, and any other
     * integer gives CUSTOM with that interval; for example, "3" gives CUSTOM with interval 3.
     * Because EVERYDAY and a custom interval of 1 both store "1", such a task reads back as
     * EVERYDAY.
     */
    private static DailyScheduleParameters convertDailyScheduleParameters (ScheduledTask dbTask) {
        
        String scheduleString = dbTask.getSchedule ().trim ();
        
        DailyScheduleParameters.FrequencyType frequencyType = DailyScheduleParameters.FrequencyType.EVERYDAY;
        Integer customInterval = null;
        if (scheduleString.isEmpty ()) {
            frequencyType = DailyScheduleParameters.FrequencyType.EVERYDAY;
        }
        else {
            
            if (scheduleString.equals ("1")) {
                frequencyType = DailyScheduleParameters.FrequencyType.EVERYDAY;
            }
            else if (scheduleString.equals ("0")) {
                frequencyType = DailyScheduleParameters.FrequencyType.WEEKDAYS;
            }
            else {
                frequencyType = DailyScheduleParameters.FrequencyType.CUSTOM;
                try {
                    customInterval = Integer.valueOf (scheduleString);
                }
                catch (NumberFormatException ex) {
                    // A non-integer string becomes a BadRequestException with no message.
                    throw new BadRequestException ();
                }
            }
        }
        return new DailyScheduleParameters ()
            .withFrequencyType (frequencyType)
            .withCustomInterval (customInterval);
    }
    
    /**
     * A missing section or a missing frequency type is an error on create. On update it returns
     * without touching the stored string.
     */
    private static void applyDailyScheduleParameters (ScheduledTask dbTask, DailyScheduleParameters parameters, boolean create) throws ValidationException {
        
        if (parameters == null) {
            if (create) {
                throw new ValidationException (new Resource (CoreNamespace.CNS, "error.rest.scheduledTask.required", new Object[] {"DailyScheduleParameters","Schedule"}));
            }
            return;
        }
        
        if (parameters.getFrequencyType () == null) {
            if (create) {
                throw new ValidationException (new Resource (CoreNamespace.CNS, "error.rest.scheduledTask.required", new Object[] {"FrequencyType","DailyScheduleParameters"}));
            }
            return;
        }

        // EVERYDAY and WEEKDAYS reject any interval and store "1" and "0". CUSTOM needs an
        // interval of at least 1, stored in decimal; for example, 5 is stored as "5".
        Integer interval = parameters.getCustomInterval ();
        switch (parameters.getFrequencyType ()) {
        case EVERYDAY: {
            if (interval != null) {
                throw new ValidationException (new Resource (CoreNamespace.CNS, "error.rest.scheduledTask.notAllowed", new Object[] {"CustomInterval","DailyScheduleParameters"}));
            }
            dbTask.setSchedule ("1");
            break;
        }

        case WEEKDAYS: {
            if (interval != null) {
                throw new ValidationException (new Resource (CoreNamespace.CNS, "error.rest.scheduledTask.notAllowed", new Object[] {"CustomInterval","DailyScheduleParameters"}));
            }
            dbTask.setSchedule ("0");
            break;
        }

        case CUSTOM: {
            if (interval == null) {
                throw new ValidationException (new Resource (CoreNamespace.CNS, "error.rest.scheduledTask.required", new Object[] {"CustomInterval","DailyScheduleParameters"}));
            }
            if (interval.intValue () <= 0) {
                throw new ValidationException (new Resource (CoreNamespace.CNS, "error.rest.scheduledTask.invalid", new Object[] {interval.toString (), "CustomInterval"}));
            }
            dbTask.setSchedule (interval.toString ());
            break;
        }
        }
    }

    /**
     * Only checks that the string is non-empty and parses as an int; the range is not checked.
     * Unlike convert it does not trim, so " 3" fails here even though convert would accept it.
     */
    private static void validateDailyScheduleParameters (ScheduledTask dbTask) throws ValidationException {

        String scheduleString = dbTask.getSchedule ();
        if (scheduleString.isEmpty ()) {
            throw new ValidationException (new Resource (CoreNamespace.CNS, "error.rest.scheduledTask.required", new Object[] {"Interval","DailyScheduleParameters"}));
        }
        else {
            try {
                Integer.parseInt (scheduleString);
            }
            catch (NumberFormatException ex) {
                throw new ValidationException (new Resource (CoreNamespace.CNS, "error.rest.scheduledTask.invalid", new Object[] {scheduleString, "Interval"}));
            }
        }
    }
    
    /**
     * Expects exactly two comma-separated parts after trimming and returns null otherwise. For
     * example, "2,0100100" gives interval 2 and the days whose values are 1 and 4. A second part
     * that is not exactly 7 characters yields an empty day list rather than an error.
     */
    private static WeeklyScheduleParameters convertWeeklyScheduleParameters (ScheduledTask dbTask) {
        
        String scheduleString = dbTask.getSchedule ().trim ();

        String[] scheduleParts = scheduleString.split (",");
        if (scheduleParts.length == 2) {

            // The interval parse is not wrapped, so a non-numeric first part throws
            // NumberFormatException from here.
            Integer interval = Integer.valueOf (scheduleParts[0]);
            List<WeeklyScheduleParameters.Day> days = new ArrayList<> ();
            if (scheduleParts[1].length () == 7) {
                for (int i = 0; i < 7; i++) {
                    if (scheduleParts[1].charAt (i) == '1') {
                        days.add (WeeklyScheduleParameters.Day.forValue (i));
                    }
                }
            }
            return new WeeklyScheduleParameters ()
                .withInterval (interval)
                .withDays (days);
        }
        return null;
    }
    
    /**
     * Only a missing section is tolerated on update. Once parameters are present, interval and
     * days are required in full, because the whole string is rebuilt.
     */
    private static void applyWeeklyScheduleParameters (ScheduledTask dbTask, WeeklyScheduleParameters parameters, boolean create) throws ValidationException {
        
        if (parameters == null) {
            if (create) {
                throw new ValidationException (new Resource (CoreNamespace.CNS, "error.rest.scheduledTask.required", new Object[] {"WeeklyScheduleParameters","Schedule"}));
            }
            return;
        }
        
        // The interval must be at least 1; 0 or a negative value is reported as invalid.
        Integer interval = parameters.getInterval ();
        if (interval == null) {
            throw new ValidationException (new Resource (CoreNamespace.CNS, "error.rest.scheduledTask.required", new Object[] {"Interval","WeeklyScheduleParameters"}));
        }
        if (interval.intValue () < 1) {
            throw new ValidationException (new Resource (CoreNamespace.CNS, "error.rest.scheduledTask.invalid", new Object[] {interval.toString (), "Interval"}));
        }

        List<WeeklyScheduleParameters.Day> days = parameters.getDays ();
        if (days == null || days.isEmpty ()) {
            throw new ValidationException (new Resource (CoreNamespace.CNS, "error.rest.scheduledTask.required", new Object[] {"Days","WeeklyScheduleParameters"}));
        }
        
        // Each day's getValue is used as an index into the 7-character bitmap, so it must lie in
        // 0..6. A day listed twice just sets the same character again. For example, interval 2
        // with day values 1 and 4 gives "2,0100100".
        char[] bitmap = "0000000".toCharArray ();
        for (WeeklyScheduleParameters.Day day : days) {
            bitmap[day.getValue ()] = '1';
        }
        
        dbTask.setSchedule (interval +","+ new String (bitmap));
    }

    /**
     * Requires a non-empty string with exactly two parts: an int interval and a 7-character string
     * of only '0' and '1'. An all-'0' bitmap passes here, although apply rejects an empty day
     * list.
     */
    private static void validateWeeklyScheduleParameters (ScheduledTask dbTask) throws ValidationException {

        String scheduleString = dbTask.getSchedule ();
        if (scheduleString.isEmpty ()) {
            throw new ValidationException (new Resource (CoreNamespace.CNS, "error.rest.scheduledTask.required", new Object[] {"Interval","WeeklyScheduleParameters"}));
        }
        
        String[] scheduleParts = scheduleString.split (",");
        if (scheduleParts.length != 2) {
            throw new ValidationException (new Resource (CoreNamespace.CNS, "error.rest.scheduledTask.invalid", new Object[] {scheduleString, "Interval"}));
        }
        
        try {
            Integer.parseInt (scheduleParts[0]);
        }
        catch (NumberFormatException ex) {
            throw new ValidationException (new Resource (CoreNamespace.CNS, "error.rest.scheduledTask.invalid", new Object[] {scheduleString, "Interval"}));
        }
        
        if (scheduleParts[1].length () != 7) {
            throw new ValidationException (new Resource (CoreNamespace.CNS, "error.rest.scheduledTask.invalid", new Object[] {scheduleParts[1], "Days"}));
        }
        
        for (int i = 0; i < 7; i++) {
            if (scheduleParts[1].charAt (i) != '0' && scheduleParts[1].charAt (i) != '1') {
                throw new ValidationException (new Resource (CoreNamespace.CNS, "error.rest.scheduledTask.invalid", new Object[] {scheduleParts[1], "Days"}));
            }
        }
    }

    /**
     * Expects four comma-separated parts after trimming and returns null otherwise. Months come
     * from a 12-character bitmap; any other length yields an empty list. For example,
     * "15,0,0,100000000001" gives DAY_OF_MONTH 15 with the months whose values are 0 and 11.
     */
    private static MonthlyScheduleParameters convertMonthlyScheduleParameters (ScheduledTask dbTask) {
        
        String scheduleString = dbTask.getSchedule ().trim ();
        
        String[] scheduleParts = scheduleString.split (",");
        if (scheduleParts.length == 4) {

            List<MonthlyScheduleParameters.Month> months = new ArrayList<> ();
            if (scheduleParts[3].length () == 12) {
                for (int i = 0; i < 12; i++) {
                    if (scheduleParts[3].charAt (i) == '1') {
                        MonthlyScheduleParameters.Month month = MonthlyScheduleParameters.Month.forValue (i);
                        months.add (month);
                    }
                }
            }
            
            // The first part selects the form: 0 means week-of-month plus day-of-week, read from
            // parts 1 and 2; 32 means last day; any other number is taken as the day of month.
            // Non-numeric parts throw NumberFormatException here.
            int index = Integer.parseInt (scheduleParts[0]);
            if (index == 0) { // custom
                return new MonthlyScheduleParameters ()
                    .withFrequency (MonthlyScheduleParameters.FrequencyType.CUSTOM)
                    .withDayOfMonth (null)
                    .withWeekOfMonth (MonthlyScheduleParameters.Week.forValue (Integer.parseInt (scheduleParts[1])))
                    .withDayOfWeek (MonthlyScheduleParameters.Day.forValue (Integer.parseInt (scheduleParts[2])))
                    .withMonths (months);                
            }
            else if (index == 32) { // last day of month
                return new MonthlyScheduleParameters ()
                    .withFrequency (MonthlyScheduleParameters.FrequencyType.LAST_DAY_OF_MONTH)
                    .withDayOfMonth (null)
                    .withWeekOfMonth (null)
                    .withDayOfWeek (null)
                    .withMonths (months);
            }
            else { // day of month
                return new MonthlyScheduleParameters ()
                    .withFrequency (MonthlyScheduleParameters.FrequencyType.DAY_OF_MONTH)
                    .withDayOfMonth (index)
                    .withWeekOfMonth (null)
                    .withDayOfWeek (null)
                    .withMonths (months);
            }
        }
        return null;
    }
    
    /**
     * Once parameters are present, frequency type and at least one month are required even on
     * update, since the full string is rebuilt. The fields that are not allowed for the chosen
     * type must be null.
     */
    private static void applyMonthlyScheduleParameters (ScheduledTask dbTask, MonthlyScheduleParameters parameters, boolean create) throws ValidationException {
        
        if (parameters == null) {
            if (create) {
                throw new ValidationException (new Resource (CoreNamespace.CNS, "error.rest.scheduledTask.required", new Object[] {"MonthlyScheduleParameters","Schedule"}));
            }
            return;
        }
     
        MonthlyScheduleParameters.FrequencyType frequencyType = parameters.getFrequencyType ();
        if (frequencyType == null) {
            throw new ValidationException (new Resource (CoreNamespace.CNS, "error.rest.scheduledTask.required", new Object[] {"FrequencyType","MonthlyScheduleParameters"}));
        }
        
        List<MonthlyScheduleParameters.Month> months = parameters.getMonths ();
        if (months == null || months.isEmpty ()) {
            throw new ValidationException (new Resource (CoreNamespace.CNS, "error.rest.scheduledTask.required", new Object[] {"Months","MonthlyScheduleParameters"}));
        }

        // Each month's getValue indexes the 12-character bitmap, so it must lie in 0..11.
        // Duplicate months set the same character again.
        char[] bitmap = "000000000000".toCharArray ();
        for (MonthlyScheduleParameters.Month month : months) {
            bitmap[month.getValue ()] = '1';
        }
        
        Integer dayOfMonth = parameters.getDayOfMonth ();
        MonthlyScheduleParameters.Week weekOfMonth = parameters.getWeekOfMonth ();
        MonthlyScheduleParameters.Day dayOfWeek = parameters.getDayOfWeek ();
        
        // Every form writes four parts so convert can split them. DAY_OF_MONTH stores
        // "day,0,0,bitmap", and 32 marks the last day. CUSTOM stores "0,week,day,bitmap", using
        // the enum values.
        switch (frequencyType) {
        case DAY_OF_MONTH: {
            if (dayOfMonth == null) {
                throw new ValidationException (new Resource (CoreNamespace.CNS, "error.rest.scheduledTask.required", new Object[] {"DayOfMonth","MonthlyScheduleParameters"}));
            }
            // The day of month must be 1..31. It is kept out of 0 and 32 because those first-part
            // values mean CUSTOM and LAST_DAY_OF_MONTH when read back.
            if (dayOfMonth.intValue () < 1 || dayOfMonth.intValue () > 31) {
                throw new ValidationException (new Resource (CoreNamespace.CNS, "error.rest.scheduledTask.invalid", new Object[] {dayOfMonth.toString (), "DayOfMonth"}));
            }
            if (weekOfMonth != null) {
                throw new ValidationException (new Resource (CoreNamespace.CNS, "error.rest.scheduledTask.notAllowed", new Object[] {"WeekOfMonth","MonthlyScheduleParameters"}));
            }
            if (dayOfWeek != null) {
                throw new ValidationException (new Resource (CoreNamespace.CNS, "error.rest.scheduledTask.notAllowed", new Object[] {"DayOfWeek","MonthlyScheduleParameters"}));
            }
            
            // set schedule
            dbTask.setSchedule (dayOfMonth.toString() +",0,0,"+ new String (bitmap));
            break;
        }
        
        case LAST_DAY_OF_MONTH: {
            if (dayOfMonth != null) {
                throw new ValidationException (new Resource (CoreNamespace.CNS, "error.rest.scheduledTask.notAllowed", new Object[] {"DayOfMonth","MonthlyScheduleParameters"}));
            }
            if (weekOfMonth != null) {
                throw new ValidationException (new Resource (CoreNamespace.CNS, "error.rest.scheduledTask.notAllowed", new Object[] {"WeekOfMonth","MonthlyScheduleParameters"}));
            }
            if (dayOfWeek != null) {
                throw new ValidationException (new Resource (CoreNamespace.CNS, "error.rest.scheduledTask.notAllowed", new Object[] {"DayOfWeek","MonthlyScheduleParameters"}));
            }
            
            // set schedule
            dbTask.setSchedule ("32,0,0,"+ new String (bitmap));
            break;
        }

        case CUSTOM: {
            if (dayOfMonth != null) {
                throw new ValidationException (new Resource (CoreNamespace.CNS, "error.rest.scheduledTask.notAllowed", new Object[] {"DayOfMonth","MonthlyScheduleParameters"}));
            }
            if (weekOfMonth == null) {
                throw new ValidationException (new Resource (CoreNamespace.CNS, "error.rest.scheduledTask.required", new Object[] {"WeekOfMonth","MonthlyScheduleParameters"}));
            }
            if (dayOfWeek == null) {
                throw new ValidationException (new Resource (CoreNamespace.CNS, "error.rest.scheduledTask.required", new Object[] {"DayOfWeek","MonthlyScheduleParameters"}));
            }
            
            // set schedule
            dbTask.setSchedule ("0,"+ weekOfMonth.getValue () +","+ dayOfWeek.getValue () +","+ new String (bitmap));
            break;
        }
        }
    }
    
    /**
     * Trims the string and requires four comma-separated parts, then checks the first three parts
     * against the form picked by the first part, and finally checks the month bitmap.
     */
    private static void validateMonthlyScheduleParameters (ScheduledTask dbTask) throws ValidationException {

        String scheduleString = dbTask.getSchedule ().trim ();
        if (scheduleString.isEmpty ()) {
            throw new ValidationException (new Resource (CoreNamespace.CNS, "error.rest.scheduledTask.required", new Object[] {"FrequencyType","MonthlyScheduleParameters"}));
        }

        String[] scheduleParts = scheduleString.split (",");
        if (scheduleParts.length != 4 && !scheduleString.isEmpty ()) {
            throw new ValidationException (new Resource (CoreNamespace.CNS, "error.rest.scheduledTask.invalid", new Object[] {scheduleString, "FrequencyType"}));
        }
                
        // For "0", parts 1 and 2 must parse and be accepted by the Week and Day forValue methods.
        // Any exception from either step becomes a ValidationException.
        if (scheduleParts[0].equals ("0")) { // custom
            
            try {
                MonthlyScheduleParameters.Week.forValue (Integer.parseInt (scheduleParts[1]));
            }
            catch (Exception ex) {
                throw new ValidationException (new Resource (CoreNamespace.CNS, "error.rest.scheduledTask.invalid", new Object[] {scheduleParts[1], "Week"}));                
            }

            try {
                MonthlyScheduleParameters.Day.forValue (Integer.parseInt (scheduleParts[2]));
            }
            catch (Exception ex) {
                throw new ValidationException (new Resource (CoreNamespace.CNS, "error.rest.scheduledTask.invalid", new Object[] {scheduleParts[2], "Day"}));                
            }
        }
        else if (scheduleParts[0].equals ("32")) { // last day of month
            
            if (!scheduleParts[1].equals ("0")) {
                throw new ValidationException (new Resource (CoreNamespace.CNS, "error.rest.scheduledTask.invalid", new Object[] {scheduleParts[1], "Week"}));                                
            }
            
            if (!scheduleParts[2].equals ("0")) {
                throw new ValidationException (new Resource (CoreNamespace.CNS, "error.rest.scheduledTask.invalid", new Object[] {scheduleParts[2], "Day"}));                                
            }
        }
        else {
            // Any other first part must be an int from 1 to 31. Parts 1 and 2 are not checked on
            // this path. The range error thrown inside the try is not a NumberFormatException, so
            // it passes out of the catch unchanged.
            try {
                int index = Integer.parseInt (scheduleParts[0]);
                if (index < 1 || index > 31) {
                    throw new ValidationException (new Resource (CoreNamespace.CNS, "error.rest.scheduledTask.invalid", new Object[] {scheduleParts[0], "FrequencyType"}));
                }
            }
            catch (NumberFormatException ex) {
                throw new ValidationException (new Resource (CoreNamespace.CNS, "error.rest.scheduledTask.invalid", new Object[] {scheduleParts[0], "FrequencyType"}));                
            }
        }        

        // The month bitmap must be exactly 12 characters of '0' or '1'. An all-'0' bitmap passes
        // here.
        if (scheduleParts[3].length () != 12) {
            throw new ValidationException (new Resource (CoreNamespace.CNS, "error.rest.scheduledTask.invalid", new Object[] {scheduleParts[3], "Months"}));
        }
        
        for (int i = 0; i < 12; i++) {
            if (scheduleParts[3].charAt (i) != '0' && scheduleParts[3].charAt (i) != '1') {
                throw new ValidationException (new Resource (CoreNamespace.CNS, "error.rest.scheduledTask.invalid", new Object[] {scheduleParts[3], "Months"}));
            }
        }
    }
}

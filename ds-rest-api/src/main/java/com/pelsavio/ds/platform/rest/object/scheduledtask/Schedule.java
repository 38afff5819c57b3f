/*
 * Holds when and how often a scheduled task runs, as a JAXB-bound object for the REST API: a start
 * time in epoch milliseconds, a recurrence type, a recurrence count and one set of recurrence
 * parameters. Plain setters and the with* methods write the same fields, and the with* ones return
 * this so calls can be chained. The daily, weekly and monthly accessors all share one parameters
 * field, so the last one set wins. Only the matching getter returns it; the others return null,
 * and JAXB leaves null properties out of the XML.
 */
package com.pelsavio.ds.platform.rest.object.scheduledtask;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Feature Name: Scheduled Tasks
 */

@XmlRootElement(name = "Schedule")
public class Schedule
{
    /**
     * Milliseconds since the epoch, as Date.getTime gives them; null means no start time is set.
     */
    private Long startTime;
    private RecurrenceType recurrenceType;
    private Integer recurrenceCount;
    /**
     * Single slot behind all the typed parameter accessors below; its runtime class decides which
     * getter returns it.
     */
    private IScheduleParameters scheduleParameters;

    @XmlElement(required = false)
    public Long getStartTime() { return startTime; }

    public void setStartTime(Long startTime) { this.startTime = startTime; }

    public Schedule withStartTime(Long startTime) {
        this.startTime = startTime;
        return this;
    }

    /**
     * Converts a Date to epoch milliseconds, so a Date one second after the epoch stores 1000;
     * null clears the field. A bare null literal matches both withStartTime overloads and does not
     * compile, so cast it to Long or Date.
     */
    public Schedule withStartTime(Date startTime) {
        if(startTime == null) {
            this.startTime = null;
        }
        else {
            this.startTime = startTime.getTime();
        }

        return this;
    }

    @XmlElement(required = false)
    public RecurrenceType getRecurrenceType() { return recurrenceType; }

    public void setRecurrenceType(RecurrenceType recurrenceType) {
        this.recurrenceType = recurrenceType;
    }

    public Schedule withRecurrenceType(RecurrenceType recurrenceType) {
        this.recurrenceType = recurrenceType;
        return this;
    }

    @XmlElement(required = false)
    public Integer getRecurrenceCount() { return recurrenceCount; }

    public void setRecurrenceCount(Integer recurrenceCount) {
        this.recurrenceCount = recurrenceCount;
    }

    public Schedule withRecurrenceCount(Integer recurrenceCount) {
        this.recurrenceCount = recurrenceCount;
        return this;
    }

    @XmlElement(required = false)
    public DailyScheduleParameters getDailyScheduleParameters() {
        // instanceof decides the result: with WeeklyScheduleParameters stored, this returns null
        // rather than throwing ClassCastException.
        if(scheduleParameters != null && scheduleParameters instanceof DailyScheduleParameters) {
            return (DailyScheduleParameters)scheduleParameters;
        }
        return null;
    }

    public void setDailyScheduleParameters(DailyScheduleParameters scheduleParameters) {
        // Replaces any weekly or monthly parameters already stored, since all three share the one
        // field.
        this.scheduleParameters = scheduleParameters;
    }

    public Schedule withDailyScheduleParameters(DailyScheduleParameters scheduleParameters) {
        this.scheduleParameters = scheduleParameters;
        return this;
    }

    @XmlElement(required = false)
    public WeeklyScheduleParameters getWeeklyScheduleParameters() {
        if(scheduleParameters != null && scheduleParameters instanceof WeeklyScheduleParameters) {
            return (WeeklyScheduleParameters)scheduleParameters;
        }
        return null;
    }

    public void setWeeklyScheduleParameters(WeeklyScheduleParameters scheduleParameters) {
        this.scheduleParameters = scheduleParameters;
    }

    public Schedule withWeeklyScheduleParameters(WeeklyScheduleParameters scheduleParameters) {
        this.scheduleParameters = scheduleParameters;
        return this;
    }

    @XmlElement(required = false)
    public MonthlyScheduleParameters getMonthlyScheduleParameters() {
        if(scheduleParameters != null && scheduleParameters instanceof MonthlyScheduleParameters) {
            return (MonthlyScheduleParameters)scheduleParameters;
        }
        return null;
    }

    public void setMonthlyScheduleParameters(MonthlyScheduleParameters scheduleParameters) {
        this.scheduleParameters = scheduleParameters;
    }

    public Schedule withMonthlyScheduleParameters(MonthlyScheduleParameters scheduleParameters) {
        this.scheduleParameters = scheduleParameters;
        return this;
    }

    /**
     * Accepts any IScheduleParameters. An implementation other than the three typed classes is
     * stored and printed by toString, but none of the typed getters returns it.
     */
    public Schedule withScheduleParameters(IScheduleParameters scheduleParameters) {
        this.scheduleParameters = scheduleParameters;
        return this;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Schedule\n");
        builder.append("startTime = "); builder.append(startTime); builder.append("\n");
        builder.append("recurrenceType = "); builder.append(recurrenceType); builder.append("\n");
        builder.append("recurrenceCount = "); builder.append(recurrenceCount); builder.append("\n");
        // Delegates to the parameters' own toString, with the literal null when none are set.
        builder.append("scheduleParameters = "); builder.append(scheduleParameters == null ? "null" : scheduleParameters.toString());

        return builder.toString();
    }

    @XmlEnum
    public enum RecurrenceType
    {
        /**
         * XML carries the lowercase names such as daily, while getValue and forValue use the
         * separate integer codes, which do not follow declaration order.
         */
        @XmlEnumValue("none") NONE(5),
        @XmlEnumValue("hourly") HOURLY(1),
        @XmlEnumValue("daily") DAILY(2),
        @XmlEnumValue("weekly") WEEKLY(3),
        @XmlEnumValue("monthly") MONTHLY(4);

        private final int value;

        RecurrenceType(int v) { value = v; }

        public int getValue() { return value; }

        /**
         * Scans the constants in order and returns the one whose code matches, so forValue(2)
         * returns DAILY. The codes are unique, so at most one matches. An unknown code such as 7
         * throws IllegalArgumentException with the message Recurrence: 7.
         */
        public static RecurrenceType forValue(int v) {
            for (RecurrenceType t : RecurrenceType.values()) {
                if (t.value == v) return t;
            }
            throw new IllegalArgumentException("Recurrence: " + v);
        }
    }
}

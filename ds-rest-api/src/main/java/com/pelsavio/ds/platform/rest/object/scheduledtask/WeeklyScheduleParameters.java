/*
 * Describes a weekly repeat as an interval, which defaults to 1, and a list of weekdays, which
 * starts empty. The days can be replaced all at once with either withDays form, or added one at a
 * time with addDay. Each Day has a lowercase XML name and an integer code, from 0 for Sunday to 6
 * for Saturday.
 */
package com.pelsavio.ds.platform.rest.object.scheduledtask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "WeeklyScheduleParameters")
public class WeeklyScheduleParameters implements IScheduleParameters {
    /**
     * The default of 1 stays in place when the XML has no interval element, because JAXB calls the
     * setter only for elements that are present.
     */
    private Integer interval = 1;
    private List<Day> days = new ArrayList<>();

    @XmlElement(required = false)
    public Integer getInterval() {
        return interval;
    }

    public void setInterval(Integer interval) {
        this.interval = interval;
    }

    public WeeklyScheduleParameters withInterval(Integer interval) {
        this.interval = interval;
        return this;
    }

    @XmlElement(required = false)
    public List<Day> getDays() {
        return days;
    }

    public void setDays(List<Day> days) {
        this.days = days;
    }

    /**
     * The list is stored exactly as given. A later addDay call therefore needs it to be mutable:
     * an Arrays.asList or List.of argument makes addDay throw UnsupportedOperationException, and a
     * null argument makes it throw NullPointerException.
     */
    public WeeklyScheduleParameters withDays(List<Day> days) {
        this.days = days;
        return this;
    }

    public WeeklyScheduleParameters withDays(Day... days) {
        // copied into a growable list so addDay keeps working
        this.days = new ArrayList<>(Arrays.asList(days));
        return this;
    }

    /**
     * Duplicates are not checked, so adding MONDAY twice leaves two MONDAY entries in the list.
     */
    public WeeklyScheduleParameters addDay(WeeklyScheduleParameters.Day day) {
        this.days.add(day);
        return this;
    }

    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("WeeklyScheduleParameters\n");
        builder.append("interval = ");
        builder.append(this.interval);
        builder.append("\n");
        builder.append("days = ");
        builder.append(this.days);
        return builder.toString();
    }

    @XmlEnum
    public enum Day {
        @XmlEnumValue("sunday") SUNDAY(0),
        @XmlEnumValue("monday") MONDAY(1),
        @XmlEnumValue("tuesday") TUESDAY(2),
        @XmlEnumValue("wednesday") WEDNESDAY(3),
        @XmlEnumValue("thursday") THURSDAY(4),
        @XmlEnumValue("friday") FRIDAY(5),
        @XmlEnumValue("saturday") SATURDAY(6);

        private final int value;

        Day(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * Scans the seven constants for a matching code, so 3 returns WEDNESDAY. Any code outside
         * 0 to 6 throws IllegalArgumentException.
         */
        public static Day forValue(int value) {
            for (Day day : values()) {
                if (day.getValue() == value) {
                    return day;
                }
            }
            throw new IllegalArgumentException("Day: " + value);
        }
    }
}

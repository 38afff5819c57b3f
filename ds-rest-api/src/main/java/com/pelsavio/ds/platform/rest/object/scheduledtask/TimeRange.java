/*
 * Pairs an integer count with a unit of hour, day, week or month, and both are optional in the XML
 * binding. Each Unit constant has a lowercase XML name and also a separate integer code, and
 * forValue maps such a code back to its constant.
 */
package com.pelsavio.ds.platform.rest.object.scheduledtask;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

public class TimeRange {
    private Unit unit;
    private Integer value;

    @XmlElement(required = false)
    public Unit getUnit() {
        return unit;
    }

    public void setUnit(Unit unit) {
        this.unit = unit;
    }

    public TimeRange withUnit(Unit unit) {
        this.unit = unit;
        return this;
    }

    @XmlElement(required = false)
    public Integer getValue() {
        return value;
    }

    public void setValue(Integer value) {
        this.value = value;
    }

    public TimeRange withValue(Integer value) {
        this.value = value;
        return this;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("TimeRange\n");
        builder.append("unit = ");
        builder.append(this.unit);
        builder.append("\n");
        builder.append("value = ");
        builder.append(this.value);
        return builder.toString();
    }

    @XmlEnum
    public enum Unit {
        @XmlEnumValue("hour") HOUR(0),
        @XmlEnumValue("day") DAY(1),
        @XmlEnumValue("week") WEEK(2),
        @XmlEnumValue("month") MONTH(3);

        /**
         * This integer code is set explicitly and does not depend on declaration order or on the
         * XML names.
         */
        private final int value;

        Unit(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * Scans the four constants for a matching code, so 2 returns WEEK. Any code outside 0 to 3
         * throws IllegalArgumentException instead of returning null.
         */
        public static Unit forValue(int value) {
            for (Unit unit : values()) {
                if (unit.getValue() == value) {
                    return unit;
                }
            }
            throw new IllegalArgumentException("Unit: " + value);
        }
    }
}

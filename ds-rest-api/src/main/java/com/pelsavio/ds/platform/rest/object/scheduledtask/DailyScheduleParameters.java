package com.pelsavio.ds.platform.rest.object.scheduledtask;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Daily schedule settings: which kind of day pattern to use, plus an optional interval number.
 */
@XmlRootElement(name = "DailyScheduleParameters")
public class DailyScheduleParameters implements IScheduleParameters
{
    // frequencyType
    private FrequencyType frequencyType;

    /**
     * Gets the frequencyType of the DailyScheduleParameters.
     * <p>
     * It may be null if :
     * <ul>
     *   <li>The element is not present.</li>
     *   <li>The element is explicitly set as "null".</li>
     * </ul>
     */
    @XmlElement(required = false)
    public FrequencyType getFrequencyType() {
        return this.frequencyType;
    }
    /**
     * Sets the frequencyType of the DailyScheduleParameters.
     */
    public void setFrequencyType(FrequencyType frequencyType) {
        this.frequencyType = frequencyType;
    }
    /**
     * Sets the frequencyType of the DailyScheduleParameters.
     */
    public DailyScheduleParameters withFrequencyType(FrequencyType frequencyType) {
        this.frequencyType = frequencyType;
        return this;
    }
    // customInterval
    private Integer customInterval;

    /**
     * Gets the customInterval of the DailyScheduleParameters.
     * <p>
     * It may be null if :
     * <ul>
     *   <li>The element is not present.</li>
     *   <li>The element is explicitly set as "null".</li>
     * </ul>
     */
    @XmlElement(required = false)
    public Integer getCustomInterval() {
        return this.customInterval;
    }
    /**
     * Sets the customInterval of the DailyScheduleParameters.
     */
    public void setCustomInterval(Integer customInterval) {
        this.customInterval = customInterval;
    }
    /**
     * Sets the customInterval of the DailyScheduleParameters.
     */
    public DailyScheduleParameters withCustomInterval(Integer customInterval) {
        this.customInterval = customInterval;
        return this;
    }

    /**
     * frequencyType (FrequencyType)
     */
    @XmlEnum
    public static enum FrequencyType {
        /**
         * The XML text ("everyday", "weekdays", "custom") is what is written and read. The int
         * code is a separate mapping, used only by getValue and forValue.
         */
        @XmlEnumValue("everyday")
        EVERYDAY(1),
        @XmlEnumValue("weekdays")
        WEEKDAYS(0),
        @XmlEnumValue("custom")
        CUSTOM(-1);

        private final int value;
        private FrequencyType(int value) { this.value = value; }
        public int getValue() { return value; }

        /**
         * This is a linear search by code. An unknown code such as 2 throws
         * IllegalArgumentException; it never returns null.
         */
        public static FrequencyType forValue(int value) {
            for (FrequencyType element : values()) {
                if (element.getValue() == value) {
                    return element;
                }
            }
            throw new IllegalArgumentException("Frequency: " + value);
        }
    }

    @Override
    public String toString() {
        StringBuilder strBldr = new StringBuilder();
        strBldr.append("DailyScheduleParameters").append("\n");
        // Appending the enum prints its constant name, e.g. EVERYDAY, not the XML text. A null
        // field prints "null".
        strBldr.append("frequencyType = ").append(this.frequencyType).append("\n");
        strBldr.append("customInterval = ").append(this.customInterval);
        return strBldr.toString();
    }
}

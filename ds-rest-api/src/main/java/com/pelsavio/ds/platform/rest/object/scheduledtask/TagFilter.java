/*
 * Binds a tag filter to XML as two optional elements, a Type and a value string. The nested Type
 * enum gives each constant both an XML name and an integer code. getValue turns a constant into
 * its code, and forValue turns a code back into a constant. Each setter has a with-method twin
 * that returns this for chaining.
 */
package com.pelsavio.ds.platform.rest.object.scheduledtask;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

/**
 * Which events a report takes by their tags: all, untagged only, or those with the tags of value
 * (only used with TAGS).
 */
public class TagFilter {
    private Type type;
    private String value;

    @XmlElement(required = false)
    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public TagFilter withType(Type type) {
        this.type = type;
        return this;
    }

    @XmlElement(required = false)
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public TagFilter withValue(String value) {
        this.value = value;
        return this;
    }

    /**
     * Both fields print even when null, one per line, after a TagFilter header line.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("TagFilter\n");
        builder.append("type = ").append(this.type).append("\n");
        builder.append("value = ").append(this.value);
        return builder.toString();
    }

    /** The stored tag filter type codes. */
    @XmlEnum
    public enum Type {
        /**
         * The lowercase XML names (all, untagged, tags) and the integer codes 0, 1 and 2 are
         * separate mappings. JAXB uses the names; getValue and forValue use the codes.
         */
        @XmlEnumValue("all") ALL(0),
        @XmlEnumValue("untagged") UNTAGGED(1),
        @XmlEnumValue("tags") TAGS(2);

        private final int value;

        Type(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        /** An unknown code throws IllegalArgumentException. */
        public static Type forValue(int value) {
            // A linear scan over all constants. For example, forValue(2) passes ALL (0) and
            // UNTAGGED (1), then returns TAGS.
            for (Type type : values()) {
                if (type.getValue() == value) {
                    return type;
                }
            }
            // The message carries the rejected code, so forValue(5) throws with the text "Type:
            // 5".
            throw new IllegalArgumentException("Type: " + value);
        }
    }
}

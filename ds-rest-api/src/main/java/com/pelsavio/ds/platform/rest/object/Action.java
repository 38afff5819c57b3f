/*
 * Models one step of an event-based task for JAXB binding: an action kind plus an optional integer
 * argument. Type gives each constant two codes, the string that also appears in @XmlEnumValue and
 * a small integer, and its two fromValue overloads map either code back to a constant.
 */
package com.pelsavio.ds.platform.rest.object;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Action")
public class Action {

    private Type type;
    /**
     * Optional in the XML mapping and null until set; the shown code does not tie it to any
     * particular Type.
     */
    private Integer parameterValue;

    @XmlElement(required = true)
    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    /**
     * Fluent setter: it changes this instance and returns it, so calls chain, as in new
     * Action().withType(Type.ASSIGN_POLICY).withParameterValue(7).
     */
    public Action withType(Type type) {
        this.type = type;
        return this;
    }

    @XmlElement(required = false)
    public Integer getParameterValue() {
        return parameterValue;
    }

    public void setParameterValue(Integer parameterValue) {
        this.parameterValue = parameterValue;
    }

    public Action withParameterValue(Integer parameterValue) {
        this.parameterValue = parameterValue;
        return this;
    }

    @XmlEnum(String.class)
    public static enum Type {
        @XmlEnumValue("activate")
        ACTIVATE("activate", 1),

        @XmlEnumValue("assign-policy")
        ASSIGN_POLICY("assign-policy", 2),

        @XmlEnumValue("assign-relay")
        ASSIGN_RELAY("assign-relay", 3),

        @XmlEnumValue("assign-group")
        ASSIGN_GROUP("assign-group", 4),

        @XmlEnumValue("deactivate")
        DEACTIVATE("deactivate", 5);

        private final String value;
        private final int intValue;

        private Type(String value, int intValue) {
            this.value = value;
            this.intValue = intValue;
        }

        public String getValue() {
            return value;
        }

        public int getIntValue() {
            return intValue;
        }

        /**
         * Scans the constants by string code: fromValue("assign-relay") gives ASSIGN_RELAY, and an
         * unknown string throws IllegalArgumentException carrying that string. A null value
         * matches nothing, so value.toString() raises NullPointerException instead.
         */
        public static Type fromValue(String value) {
            for (Type type : Type.values()) {
                if (type.value.equals(value)) {
                    return type;
                }
            }
            throw new IllegalArgumentException(value.toString());
        }

        /**
         * Looks up by the integer code 1 to 5: fromValue(3) gives ASSIGN_RELAY, and fromValue(0)
         * throws IllegalArgumentException with message "0".
         */
        public static Type fromValue(int value) {
            for (Type type : Type.values()) {
                if (type.intValue == value) {
                    return type;
                }
            }
            throw new IllegalArgumentException(String.valueOf(value));
        }
    }
}

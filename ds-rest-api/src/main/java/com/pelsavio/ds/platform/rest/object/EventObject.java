/*
 * Abstract base holding fields shared by logged events: when the event was logged, which component
 * produced it, and a tags string, with plain getters and setters and no fluent methods. Being
 * abstract, it must be subclassed before any instance can exist. EnumEventOrigin names each
 * source, and each of its string codes equals the constant name.
 */
package com.pelsavio.ds.platform.rest.object;

import java.util.Date;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "EventObject")
public abstract class EventObject {

    private Date logTime;
    private EnumEventOrigin origin;
    /**
     * A single String rather than a list; the shown code never splits or parses it.
     */
    private String tags;

    public Date getLogTime() {
        return logTime;
    }

    public void setLogTime(Date logTime) {
        this.logTime = logTime;
    }

    public EnumEventOrigin getOrigin() {
        return origin;
    }

    public void setOrigin(EnumEventOrigin origin) {
        this.origin = origin;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    @XmlEnum(String.class)
    public static enum EnumEventOrigin {
        @XmlEnumValue("UNKNOWN")
        UNKNOWN("UNKNOWN"),

        @XmlEnumValue("AGENT")
        AGENT("AGENT"),

        @XmlEnumValue("GUESTAGENT")
        GUESTAGENT("GUESTAGENT"),

        @XmlEnumValue("APPLIANCEAGENT")
        APPLIANCEAGENT("APPLIANCEAGENT"),

        @XmlEnumValue("MANAGER")
        MANAGER("MANAGER");

        private final String value;

        private EnumEventOrigin(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Exact, case-sensitive match, so fromValue("AGENT") gives AGENT but fromValue("agent")
         * throws IllegalArgumentException.
         */
        public static EnumEventOrigin fromValue(String value) {
            for (EnumEventOrigin origin : EnumEventOrigin.values()) {
                if (origin.value.equals(value)) {
                    return origin;
                }
            }
            throw new IllegalArgumentException(value.toString());
        }
    }
}

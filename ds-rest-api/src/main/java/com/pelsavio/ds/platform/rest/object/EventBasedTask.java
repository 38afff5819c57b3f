/*
 * Describes a rule that fires on a system event: a name, the EventType that triggers it, an
 * enabled flag, and lists of Condition filters and Action steps, bound to XML through JAXB. Each
 * property has a plain setter and a with-method that returns this object, so a task can be built
 * in one chained expression; both list properties also accept varargs. EventType maps each event
 * to a string code, matching its @XmlEnumValue, and to an integer from 1001 to 1006, with lookups
 * both ways.
 */
package com.pelsavio.ds.platform.rest.object;

import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "EventBasedTask")
public class EventBasedTask {

    /**
     * Optional in the XML mapping and null until set.
     */
    private Integer id;

    private String name;

    private EventType type;

    /**
     * Primitive, so it is never null, and it starts true to match defaultValue = "true" on
     * isEnabled. A task stays enabled unless disable, withEnabled(false) or setEnabled(false) is
     * called.
     */
    private boolean enabled = true;

    private List<Condition> conditions;

    private List<Action> actions;

    @XmlElement(required = false)
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public EventBasedTask withId(Integer id) {
        this.id = id;
        return this;
    }

    @XmlElement(required = true)
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public EventBasedTask withName(String name) {
        this.name = name;
        return this;
    }

    @XmlElement(required = true)
    public EventType getType() {
        return type;
    }

    public void setType(EventType type) {
        this.type = type;
    }

    public EventBasedTask withType(EventType type) {
        this.type = type;
        return this;
    }

    @XmlElement(required = false, defaultValue = "true")
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public EventBasedTask withEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    /**
     * Same effect as withEnabled(false); enable below mirrors it with true.
     */
    public EventBasedTask disable() {
        this.enabled = false;
        return this;
    }

    public EventBasedTask enable() {
        this.enabled = true;
        return this;
    }

    @XmlElement(required = false)
    public List<Condition> getConditions() {
        return conditions;
    }

    public void setConditions(List<Condition> conditions) {
        this.conditions = conditions;
    }

    public EventBasedTask withConditions(List<Condition> conditions) {
        this.conditions = conditions;
        return this;
    }

    /**
     * Arrays.asList keeps the caller's array as backing store, so the list is fixed-size: add or
     * remove on getConditions() then throws UnsupportedOperationException, and writes to the array
     * show up in the list. Calling this with no arguments gives an empty list rather than null.
     */
    public EventBasedTask withConditions(Condition... conditions) {
        this.conditions = Arrays.asList(conditions);
        return this;
    }

    @XmlElement(required = false)
    public List<Action> getActions() {
        return actions;
    }

    public void setActions(List<Action> actions) {
        this.actions = actions;
    }

    public EventBasedTask withActions(List<Action> actions) {
        this.actions = actions;
        return this;
    }

    /**
     * Produces the same fixed-size, array-backed list as withConditions(Condition...).
     */
    public EventBasedTask withActions(Action... actions) {
        this.actions = Arrays.asList(actions);
        return this;
    }

    @XmlEnum(String.class)
    public static enum EventType {
        @XmlEnumValue("computer-created-by-system")
        COMPUTER_CREATED_BY_SYSTEM("computer-created-by-system", 1001),

        @XmlEnumValue("computer-moved-by-system")
        COMPUTER_MOVED_BY_SYSTEM("computer-moved-by-system", 1002),

        @XmlEnumValue("agent-initiated-activation")
        AGENT_INITIATED_ACTIVATION("agent-initiated-activation", 1003),

        @XmlEnumValue("agent-ip-changed")
        AGENT_IP_CHANGED("agent-ip-changed", 1004),

        @XmlEnumValue("nsx-protection-changed")
        NSX_PROTECTION_CHANGED("nsx-protection-changed", 1005),

        @XmlEnumValue("computer-powered-on-by-system")
        COMPUTER_POWERED_ON_BY_SYSTEM("computer-powered-on-by-system", 1006);

        private final String value;
        private final int intValue;

        private EventType(String value, int intValue) {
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
         * Looks up by string code: "nsx-protection-changed" gives NSX_PROTECTION_CHANGED. A null
         * value ends in NullPointerException from value.toString().
         */
        public static EventType fromValue(String value) {
            for (EventType type : EventType.values()) {
                if (type.value.equals(value)) {
                    return type;
                }
            }
            throw new IllegalArgumentException(value.toString());
        }

        /**
         * Looks up by integer code: fromValue(1004) gives AGENT_IP_CHANGED, and any number outside
         * 1001 to 1006 throws IllegalArgumentException with the number as message.
         */
        public static EventType fromValue(int value) {
            for (EventType type : EventType.values()) {
                if (type.intValue == value) {
                    return type;
                }
            }
            throw new IllegalArgumentException(String.valueOf(value));
        }
    }
}

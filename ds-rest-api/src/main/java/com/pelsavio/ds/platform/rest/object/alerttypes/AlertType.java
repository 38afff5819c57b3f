/*
 * Holds the settings of one alert type: id, name, description, a severity, and nullable Boolean
 * flags for dismissible, enabled, notify on start, change and end, and alert always. Each property
 * has an optional-element getter, a setter and a with-method returning this for chaining. The
 * nested Severity enum links three forms: the XML text, the constant, and an int code, and Alert
 * uses it for its own severity.
 */
package com.pelsavio.ds.platform.rest.object.alerttypes;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

public class AlertType {
    private Integer id;
    private String name;
    private String description;
    private Boolean dismissible;
    private Boolean enabled;
    private Severity severity;
    private Boolean notifyStart;
    private Boolean notifyChange;
    private Boolean notifyEnd;
    private Boolean alertAlways;
 
    /**
     * The explicit name makes the element "id" rather than the name derived from getID.
     */
    @XmlElement(required = false, name = "id")
    public Integer getID() { return id; }
    public void setID(Integer id) { this.id = id; }
    public AlertType withID(Integer id)
    {
        this.id = id;
        return this;
    }

    @XmlElement(required = false)
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public AlertType withName(String name)
    {
        this.name = name; 
        return this;
    }

    @XmlElement(required = false)
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public AlertType withDescription(String description)
    {
        this.description = description;
        return this;
    }

    @XmlElement(required = false)
    public Boolean isDismissible() { return dismissible; }
    public void setDismissible(Boolean dismissible) { this.dismissible = dismissible; }
    public AlertType withDismissible(Boolean dismissible)
    {
        this.dismissible = dismissible;
        return this;
    }

    @XmlElement(required = false)
    public Boolean isEnabled() { return enabled; }
    public void setEnabled(Boolean enabled) { this.enabled = enabled; }
    public AlertType withEnabled(Boolean enabled)
    {
        this.enabled = enabled;
        return this;
    }

    @XmlElement(required = false)
    public Severity getSeverity() { return severity; }
    public void setSeverity(Severity severity) { this.severity = severity; }
    public AlertType withSeverity(Severity severity)
    {
        this.severity = severity;
        return this;
    }

    @XmlElement(required = false)
    public Boolean isNotifyStart() { return notifyStart; }
    public void setNotifyStart(Boolean notifyStart) { this.notifyStart = notifyStart; }
    public AlertType withNotifyStart(Boolean notifyStart)
    {
        this.notifyStart = notifyStart;
        return this;
    }

    @XmlElement(required = false)
    public Boolean isNotifyChange() { return notifyChange; }
    public void setNotifyChange(Boolean notifyChange) { this.notifyChange = notifyChange; }
    public AlertType withNotifyChange(Boolean notifyChange)
    {
        this.notifyChange = notifyChange;
        return this;
    }

    @XmlElement(required = false)
    public Boolean isNotifyEnd() { return notifyEnd; }
    public void setNotifyEnd(Boolean notifyEnd) { this.notifyEnd = notifyEnd; }
    public AlertType withNotifyEnd(Boolean notifyEnd)
    {
        this.notifyEnd = notifyEnd;
        return this;
    }

    @XmlElement(required = false)
    public Boolean isAlertAlways() { return alertAlways; }
    public void setAlertAlways(Boolean alertAlways) { this.alertAlways = alertAlways; }
    public AlertType withAlertAlways(Boolean alertAlways)
    {
        this.alertAlways = alertAlways;
        return this;
    }

    /**
     * In XML, the constants are written and read as "warning" and "critical"; the int code is
     * separate and is used only through getValue and forValue.
     */
    @XmlEnum
    public enum Severity {
        @XmlEnumValue("warning") WARNING(0),
        @XmlEnumValue("critical") CRITICAL(1);

        /**
         * Code per constant: WARNING is 0 and CRITICAL is 1.
         */
        private final int value;
        Severity(int value) { this.value = value; }
        public int getValue() { return value; }
        /**
         * Scans values() in order and returns the first constant with a matching code. For
         * example, forValue(1) gives CRITICAL, and forValue(2) matches nothing and throws
         * IllegalArgumentException with the message "2".
         */
        public static Severity forValue(int value) {
            Severity[] list = values();
            for (Severity x : list) {
                if (x.value == value)
                    return x;
            }
            throw new IllegalArgumentException(String.valueOf(value));
        }
    }
}

/*
 * Event carries one integrity monitoring event as a flat set of properties, each read and written
 * by JAXB through its @XmlElement getter and its setter. The entity before and after the change is
 * held as two nested Entity objects. Severity is the one typed field: the nested enum links the
 * lowercase names written to XML with the integer codes that forValue and getValue translate to
 * and from.
 */
package com.pelsavio.ds.integrity.rest.object;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One integrity monitoring event: a change to a monitored entity of a computer, with the entity as
 * it is and as it was (only in the extended description).
 */
@XmlRootElement
public class Event {

    /**
     * Boxed types throughout, so any field left unset stays null rather than zero.
     */
    private Long eventID;
    private Integer hostID;
    private String hostName;
    private Date logTime;
    private Integer integrityRuleID;
    private String key;
    private String change;
    private String type;
    private String description;
    private String process;
    private String user;
    private Integer rank;
    private String reason;
    private IntegrityRuleSeverity severity;
    private String tags;
    /**
     * The current and the previous state share the Entity type; either may be left null, and JAXB
     * then writes no element for it.
     */
    private Entity isEntity;
    private Entity wasEntity;

    @XmlElement
    public Long getEventID() {
        return eventID;
    }

    public void setEventID(Long eventID) {
        this.eventID = eventID;
    }

    @XmlElement
    public Integer getHostID() {
        return hostID;
    }

    public void setHostID(Integer hostID) {
        this.hostID = hostID;
    }

    @XmlElement
    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    @XmlElement
    public Date getLogTime() {
        return logTime;
    }

    public void setLogTime(Date logTime) {
        this.logTime = logTime;
    }

    @XmlElement
    public Integer getIntegrityRuleID() {
        return integrityRuleID;
    }

    public void setIntegrityRuleID(Integer integrityRuleID) {
        this.integrityRuleID = integrityRuleID;
    }

    @XmlElement
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @XmlElement
    public String getChange() {
        return change;
    }

    public void setChange(String change) {
        this.change = change;
    }

    @XmlElement
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @XmlElement
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @XmlElement
    public String getProcess() {
        return process;
    }

    public void setProcess(String process) {
        this.process = process;
    }

    @XmlElement
    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    @XmlElement
    public Integer getRank() {
        return rank;
    }

    public void setRank(Integer rank) {
        this.rank = rank;
    }

    @XmlElement
    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    @XmlElement
    public IntegrityRuleSeverity getSeverity() {
        return severity;
    }

    public void setSeverity(IntegrityRuleSeverity severity) {
        this.severity = severity;
    }

    @XmlElement
    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    @XmlElement
    public Entity getIsEntity() {
        return isEntity;
    }

    public void setIsEntity(Entity isEntity) {
        this.isEntity = isEntity;
    }

    @XmlElement
    public Entity getWasEntity() {
        return wasEntity;
    }

    public void setWasEntity(Entity wasEntity) {
        this.wasEntity = wasEntity;
    }

    /** The severity of the integrity monitoring rule that raised the event, by its stored code. */
    @XmlEnum
    public enum IntegrityRuleSeverity {
        /**
         * Codes run 1 to 4 in rising order of severity, and each code maps to exactly one
         * constant.
         */
        @XmlEnumValue("low") LOW(1),
        @XmlEnumValue("medium") MEDIUM(2),
        @XmlEnumValue("high") HIGH(3),
        @XmlEnumValue("critical") CRITICAL(4);

        private final int value;

        IntegrityRuleSeverity(int value) {
            this.value = value;
        }

        /**
         * The inverse of forValue: HIGH.getValue() gives 3, and forValue(3) gives HIGH back.
         */
        public int getValue() {
            return value;
        }

        /** null gives null; an unknown code throws IllegalArgumentException. */
        public static IntegrityRuleSeverity forValue(Integer value) {
            // A missing code yields null, matching an unset severity field, rather than an
            // exception.
            if (value == null) {
                return null;
            }
            // Linear scan of the four constants; forValue(3) checks LOW(1) and MEDIUM(2), then
            // returns HIGH.
            for (IntegrityRuleSeverity severity : values()) {
                // The Integer argument is unboxed here, so this compares numbers and not object
                // identity.
                if (severity.value == value) {
                    return severity;
                }
            }
            // Reached for any code outside 1 to 4; forValue(5) throws with the message
            // IntegrityRuleSeverity: 5.
            throw new IllegalArgumentException("IntegrityRuleSeverity: " + value);
        }
    }
}

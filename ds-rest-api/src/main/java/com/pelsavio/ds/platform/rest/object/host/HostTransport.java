/*
 * A JAXB bean for one computer: its identity, names, platform, agent version, times, last address,
 * group, and two nested types for its assigned policy and its status light. The scalar properties
 * are wrappers or strings, so each stays null until set, and a null is left out of the written
 * output. HostStatus pairs a Status constant with its text and offers chaining with methods, while
 * PolicySummaryInfo has only setters.
 */
package com.pelsavio.ds.platform.rest.object.host;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A computer for REST transport. Times are milliseconds since the epoch.
 */
@XmlRootElement(name = "host")
public class HostTransport {

    private Integer id;
    private String hostname;
    private String displayname;
    private String description;
    private String externalId;
    private String instanceId;
    private String platform;
    private String agentReportedVersion;
    /**
     * These are Long rather than Integer because epoch milliseconds exceed the int range; for
     * example, 1,500,000,000,000 ms is far above Integer.MAX_VALUE, which is 2,147,483,647.
     */
    private Long created;
    private Long lastModified;
    private String lastUpdateAttempt;
    private String lastIpUsed;
    private Integer hostGroupId;
    private PolicySummaryInfo policy;
    private HostStatus hostStatus;

    public HostTransport() { }

    @XmlElement
    public Integer getId() { return id; }

    public void setId(Integer id) { this.id = id; }

    @XmlElement
    public String getHostname() { return hostname; }

    public void setHostname(String hostname) { this.hostname = hostname; }

    @XmlElement
    public String getDisplayname() { return displayname; }

    public void setDisplayname(String displayname) { this.displayname = displayname; }

    @XmlElement
    public String getDescription() { return description; }

    public void setDescription(String description) { this.description = description; }

    @XmlElement
    public String getExternalId() { return externalId; }

    public void setExternalId(String externalId) { this.externalId = externalId; }

    /** The cloud instance ID of the computer, if it is a cloud instance. */
    @XmlElement
    public String getInstanceId() { return instanceId; }

    public void setInstanceId(String instanceId) { this.instanceId = instanceId; }

    @XmlElement
    public String getPlatform() { return platform; }

    public void setPlatform(String platform) { this.platform = platform; }

    @XmlElement
    public String getAgentReportedVersion() { return agentReportedVersion; }

    public void setAgentReportedVersion(String agentReportedVersion) { this.agentReportedVersion = agentReportedVersion; }

    @XmlElement
    public Long getCreated() { return created; }

    public void setCreated(Long created) { this.created = created; }

    @XmlElement
    public Long getLastModified() { return lastModified; }

    public void setLastModified(Long lastModified) { this.lastModified = lastModified; }

    @XmlElement
    public String getLastUpdateAttempt() { return lastUpdateAttempt; }

    public void setLastUpdateAttempt(String lastUpdateAttempt) { this.lastUpdateAttempt = lastUpdateAttempt; }

    @XmlElement
    public String getLastIpUsed() { return lastIpUsed; }

    public void setLastIpUsed(String lastIpUsed) { this.lastIpUsed = lastIpUsed; }

    /** 0 when the computer is in no group. */
    @XmlElement
    public Integer getHostGroupId() { return hostGroupId; }

    public void setHostGroupId(Integer hostGroupId) { this.hostGroupId = hostGroupId; }

    /** The assigned policy; null when none is assigned. */
    @XmlElement
    public PolicySummaryInfo getPolicy() { return policy; }

    public void setPolicy(PolicySummaryInfo policy) { this.policy = policy; }

    @XmlElement
    public HostStatus getHostStatus() { return hostStatus; }

    public void setHostStatus(HostStatus hostStatus) { this.hostStatus = hostStatus; }

    /**
     * Prints only some fields and leaves out the description, the external and instance IDs, the
     * agent version, the times and the last IP. The policy and status print through their own
     * toString, for example "policy=5: Base Policy, hostStatus=GREEN: Online".
     */
    @Override
    public String toString() {
        return "HostTransport{id=" + id + ", hostname=" + hostname + ", displayname=" + displayname + ", platform=" + platform
                + ", hostGroupId=" + hostGroupId + ", policy=" + policy + ", hostStatus=" + hostStatus + "}";
    }

    /** The colour of a computer's status light. */
    @XmlEnum
    public enum Status {
        /**
         * Each constant is written with its lower-case XML name, so GREEN appears as green and
         * NOT_SUPPORTED as not-supported. A name outside these six matches no constant on reading.
         */
        @XmlEnumValue("green") GREEN,
        @XmlEnumValue("orange") ORANGE,
        @XmlEnumValue("red") RED,
        @XmlEnumValue("grey") GREY,
        @XmlEnumValue("not-supported") NOT_SUPPORTED,
        @XmlEnumValue("blank") BLANK
    }

    /** The status light of a computer with the status text it stands for. */
    public static class HostStatus {
        /**
         * status and value are set on their own, and nothing here keeps the text consistent with
         * the colour.
         */
        private Status status;
        private String value;

        @XmlElement
        public Status getStatus() { return status; }

        public void setStatus(Status status) { this.status = status; }

        /**
         * Sets the field on this instance and returns it, so a status can be built as new
         * HostStatus().withStatus(Status.RED).withValue(text).
         */
        public HostStatus withStatus(Status status) {
            this.status = status;
            return this;
        }

        @XmlElement
        public String getValue() { return value; }

        public void setValue(String value) { this.value = value; }

        public HostStatus withValue(String value) {
            this.value = value;
            return this;
        }

        /**
         * Prints the status, a colon and the value, for example "GREY: Offline". An unset field
         * prints as null.
         */
        @Override
        public String toString() {
            return status + ": " + value;
        }
    }

    /** The ID and name of a policy. */
    public static class PolicySummaryInfo {
        /**
         * The ID is an Integer wrapper, so an unset ID prints as null in toString rather than 0.
         */
        private Integer id;
        private String name;

        @XmlElement
        public Integer getId() { return id; }

        public void setId(Integer id) { this.id = id; }

        @XmlElement
        public String getName() { return name; }

        public void setName(String name) { this.name = name; }

        /**
         * For example, id 7 and name "Default" give "7: Default".
         */
        @Override
        public String toString() {
            return id + ": " + name;
        }
    }
}

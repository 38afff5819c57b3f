/*
 * Event holds one log inspection event as a flat bean of boxed numbers and strings. Each value is
 * exposed to JAXB by an @XmlElement getter and filled by its setter, with no logic, defaults or
 * validation between them. It shares no supertype with the integrity monitoring Event of the same
 * simple name, so code using both must qualify one of them by package.
 */
package com.pelsavio.ds.loginspection.rest.object;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One log inspection event: the computer it came from, the rule that matched and the fields the
 * agent decoded from the log entry (the decoder's names: source and destination address, port and
 * user, program, command, URL and so on).
 */
@XmlRootElement
public class Event {

    /**
     * Boxed, like every numeric field here, so an unset value stays null and JAXB writes no
     * element for it, instead of a zero.
     */
    private Long eventID;
    /**
     * Both the ID and the name of the computer are carried; nothing here keeps them consistent.
     */
    private Integer hostID;
    private String hostName;
    /**
     * JAXB maps java.util.Date to the XML Schema dateTime type.
     */
    private Date logTime;
    private Integer rank;
    private String reason;
    private String description;
    /**
     * Kept apart from ruleID as a separate Integer; nothing in this class relates or converts the
     * two.
     */
    private Integer logInspectionRuleID;
    private Integer ruleID;
    /**
     * Plain text here, whereas the integrity event uses an enum; any string is accepted and passed
     * through unchanged.
     */
    private String severity;
    /**
     * One string, not a list; this class neither splits nor joins it.
     */
    private String groups;
    private String sourceHostName;
    private String programName;
    private String message;
    private String location;
    /**
     * Addresses are plain strings with no format check, so any text passes through as set.
     */
    private String sourceIP;
    /**
     * Ports are strings too, not numbers, so a value that is not numeric is carried as is and no
     * range check applies.
     */
    private String sourcePort;
    private String destinationIP;
    private String destinationPort;
    private String protocol;
    /**
     * Free text like the other decoded fields; no set of allowed values is enforced here.
     */
    private String action;
    private String sourceUser;
    private String destinationUser;
    private String sourceID;
    private String status;
    private String command;
    /**
     * Held as a String, not java.net.URL, so it is never parsed or resolved.
     */
    private String url;
    private String data;
    private String systemName;
    /**
     * The whole log entry as one string, alongside the decoded fields above; setting one does not
     * update the other.
     */
    private String fullEvent;
    /**
     * Like groups, this arrives as one string rather than a list.
     */
    private String tags;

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
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @XmlElement
    public Integer getLogInspectionRuleID() {
        return logInspectionRuleID;
    }

    public void setLogInspectionRuleID(Integer logInspectionRuleID) {
        this.logInspectionRuleID = logInspectionRuleID;
    }

    @XmlElement
    public Integer getRuleID() {
        return ruleID;
    }

    public void setRuleID(Integer ruleID) {
        this.ruleID = ruleID;
    }

    @XmlElement
    public String getSeverity() {
        return severity;
    }

    public void setSeverity(String severity) {
        this.severity = severity;
    }

    @XmlElement
    public String getGroups() {
        return groups;
    }

    public void setGroups(String groups) {
        this.groups = groups;
    }

    @XmlElement
    public String getSourceHostName() {
        return sourceHostName;
    }

    public void setSourceHostName(String sourceHostName) {
        this.sourceHostName = sourceHostName;
    }

    @XmlElement
    public String getProgramName() {
        return programName;
    }

    public void setProgramName(String programName) {
        this.programName = programName;
    }

    @XmlElement
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @XmlElement
    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    @XmlElement
    public String getSourceIP() {
        return sourceIP;
    }

    public void setSourceIP(String sourceIP) {
        this.sourceIP = sourceIP;
    }

    @XmlElement
    public String getSourcePort() {
        return sourcePort;
    }

    public void setSourcePort(String sourcePort) {
        this.sourcePort = sourcePort;
    }

    @XmlElement
    public String getDestinationIP() {
        return destinationIP;
    }

    public void setDestinationIP(String destinationIP) {
        this.destinationIP = destinationIP;
    }

    @XmlElement
    public String getDestinationPort() {
        return destinationPort;
    }

    public void setDestinationPort(String destinationPort) {
        this.destinationPort = destinationPort;
    }

    @XmlElement
    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    @XmlElement
    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    @XmlElement
    public String getSourceUser() {
        return sourceUser;
    }

    public void setSourceUser(String sourceUser) {
        this.sourceUser = sourceUser;
    }

    @XmlElement
    public String getDestinationUser() {
        return destinationUser;
    }

    public void setDestinationUser(String destinationUser) {
        this.destinationUser = destinationUser;
    }

    @XmlElement
    public String getSourceID() {
        return sourceID;
    }

    public void setSourceID(String sourceID) {
        this.sourceID = sourceID;
    }

    @XmlElement
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @XmlElement
    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    @XmlElement
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @XmlElement
    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    @XmlElement
    public String getSystemName() {
        return systemName;
    }

    public void setSystemName(String systemName) {
        this.systemName = systemName;
    }

    @XmlElement
    public String getFullEvent() {
        return fullEvent;
    }

    public void setFullEvent(String fullEvent) {
        this.fullEvent = fullEvent;
    }

    @XmlElement
    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }
}

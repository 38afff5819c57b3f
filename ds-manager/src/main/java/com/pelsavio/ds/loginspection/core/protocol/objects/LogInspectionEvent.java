/*
 * Holds the values of one log inspection event as plain fields, with getters and setters that
 * store and return them unchanged and do no parsing, trimming or checking. Every field starts null
 * and stays null until its setter runs, so a reader must handle null for any value that was never
 * set. The boxed Long and Integer types allow that for numbers too. The only conversion is the
 * recorded time, which is taken as a long and kept as a Date. validate accepts any state, so an
 * incomplete event still passes.
 */
package com.pelsavio.ds.loginspection.core.protocol.objects;

import com.pelsavio.ds.platform.objects.protocol.ProtocolObject;
import com.pelsavio.ds.platform.objects.protocol.ProtocolValidationException;

import java.util.Date;

/**
 * One log inspection event parsed from an agent reply (a LogInspectionEvent element of GetEvents).
 * The fields are set from the element's properties; LogInspectionEventConverter turns it into the
 * LOGINSPECTION JSON event, whose OSSEC_* fields are these values.
 */
public class LogInspectionEvent extends ProtocolObject {
  /**
   * Read back through getRecordedTimestamp; this class has no getRecorded to pair with
   * setRecorded.
   */
  private Date recorded;
  /**
   * Boxed, so an unset identifier stays null instead of reading as 0.
   */
  private Long logInspectionEventId;
  private Integer logInspectionRuleId;
  private Integer ruleId;
  private Integer level;
  private String action;
  private String command;
  private String data;
  /**
   * Addresses and ports are kept as text with no numeric or format check, so any string passed to
   * a setter is stored as is.
   */
  private String destinationIP;
  private String destinationPort;
  private String destinationUser;
  private String fullLog;
  private String groups;
  private String hostname;
  /**
   * Kept apart from the Long logInspectionEventId and the Integer ruleId; none of these three is
   * derived from another here.
   */
  private String id;
  private String location;
  private String log;
  private String programName;
  private String protocol;
  private String sourceIP;
  private String sourcePort;
  private String sourceUser;
  private String status;
  private String systemName;
  private String url;
  private String description;

  public Date getRecordedTimestamp() {
    // Returns the held Date itself, so a caller that changes it also changes this event's time.
    return recorded;
  }

  /**
   * Takes epoch milliseconds, as the agent sends them.
   */
  public void setRecorded(long recorded) {
    // Each call makes a new Date from the epoch milliseconds. Because the argument is a primitive
    // long, this setter can't put the time back to null once it is set.
    this.recorded = new Date(recorded);
  }

  public Long getLogInspectionEventId() {
    return logInspectionEventId;
  }

  public void setLogInspectionEventId(Long logInspectionEventId) {
    this.logInspectionEventId = logInspectionEventId;
  }

  public Integer getLogInspectionRuleId() {
    return logInspectionRuleId;
  }

  public void setLogInspectionRuleId(Integer logInspectionRuleId) {
    this.logInspectionRuleId = logInspectionRuleId;
  }

  public Integer getRuleId() {
    return ruleId;
  }

  public void setRuleId(Integer ruleId) {
    this.ruleId = ruleId;
  }

  public Integer getLevel() {
    return level;
  }

  public void setLevel(Integer level) {
    this.level = level;
  }

  public String getAction() {
    return action;
  }

  public void setAction(String action) {
    this.action = action;
  }

  public String getCommand() {
    return command;
  }

  public void setCommand(String command) {
    this.command = command;
  }

  public String getData() {
    return data;
  }

  public void setData(String data) {
    this.data = data;
  }

  public String getDestinationIP() {
    return destinationIP;
  }

  public void setDestinationIP(String destinationIP) {
    this.destinationIP = destinationIP;
  }

  public String getDestinationPort() {
    return destinationPort;
  }

  public void setDestinationPort(String destinationPort) {
    this.destinationPort = destinationPort;
  }

  public String getDestinationUser() {
    return destinationUser;
  }

  public void setDestinationUser(String destinationUser) {
    this.destinationUser = destinationUser;
  }

  public String getFullLog() {
    return fullLog;
  }

  public void setFullLog(String fullLog) {
    this.fullLog = fullLog;
  }

  public String getGroups() {
    return groups;
  }

  public void setGroups(String groups) {
    this.groups = groups;
  }

  public String getHostname() {
    return hostname;
  }

  public void setHostname(String hostname) {
    this.hostname = hostname;
  }

  public String getId() {
    return id;
  }

  /**
   * Unlike the int fields of LogInspectionDecoder, no has-flag goes with this value; null alone
   * marks it as unset.
   */
  public void setId(String id) {
    this.id = id;
  }

  public String getLocation() {
    return location;
  }

  public void setLocation(String location) {
    this.location = location;
  }

  public String getLog() {
    return log;
  }

  public void setLog(String log) {
    this.log = log;
  }

  public String getProgramName() {
    return programName;
  }

  public void setProgramName(String programName) {
    this.programName = programName;
  }

  public String getProtocol() {
    return protocol;
  }

  public void setProtocol(String protocol) {
    this.protocol = protocol;
  }

  public String getSourceIP() {
    return sourceIP;
  }

  public void setSourceIP(String sourceIP) {
    this.sourceIP = sourceIP;
  }

  public String getSourcePort() {
    return sourcePort;
  }

  public void setSourcePort(String sourcePort) {
    this.sourcePort = sourcePort;
  }

  public String getSourceUser() {
    return sourceUser;
  }

  public void setSourceUser(String sourceUser) {
    this.sourceUser = sourceUser;
  }

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  public String getSystemName() {
    return systemName;
  }

  public void setSystemName(String systemName) {
    this.systemName = systemName;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public String getDescription() {
    return description;
  }

  /**
   * Stored as given, null included; nothing checks this text here or in validate.
   */
  public void setDescription(String description) {
    this.description = description;
  }

  /**
   * Required by ProtocolObject. It accepts any content, like IntegrityEvent.
   */
  @Override
  public void validate() throws ProtocolValidationException {
  }
}

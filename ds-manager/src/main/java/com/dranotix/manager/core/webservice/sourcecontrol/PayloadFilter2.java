/*
 * Holds one intrusion prevention rule, carried in a SourceControlGroup's payloadFilter2S array.
 * Checked-out and fetched rules arrive this way from checkOut and getObjects, and changed rules
 * leave this way in checkIn. Jackson maps each getter and setter pair to a JSON property and skips
 * unknown incoming ones. Nothing is validated or computed here: ints and booleans take Java
 * defaults and strings take "" until set, and each setter stores its argument as given.
 */
package com.dranotix.manager.core.webservice.sourcecontrol;

import java.io.Serializable;

/**
 * An intrusion prevention rule as the source control exchanges it; Issued is in milliseconds (0 for none).
 */
public class PayloadFilter2 implements Serializable
{
    /**
     * The fixed serialVersionUID lets older Java-serialized copies still load. Fields absent from
     * them read as null, 0 or false, not "".
     */
    private static final long serialVersionUID = 1L;

    /**
     * Strings start as "" so unset fields serialize as empty strings. The setters do not guard
     * against null, so a JSON null from the service ends up stored as null.
     */
    private String tbuid = "";
    private String version = "";
    private String identifier = "";
    private String name = "";
    private String description = "";
    /**
     * type, priority, severity and mode all default to 0 and accept any int; JSON without one of
     * them keeps that 0.
     */
    private int type;
    private int priority;
    /**
     * A TBUID string pointing at another object. The connection types themselves travel in the
     * same SourceControlGroup's connectionTypes array, and nothing here checks that the referenced
     * one is present.
     */
    private String connectionTypeTBUID = "";
    /**
     * The four logging flags are independent booleans that each default to false; no combination
     * is rejected here.
     */
    private boolean disableLog;
    private boolean logPacketDrop;
    private boolean logPacketModify;
    private boolean includePacketData;
    private String ruleXML = "";
    private String gdl = "";
    private int severity;
    /**
     * A long, because millisecond values exceed the int maximum of 2,147,483,647 after under 25
     * days' worth. It stays 0, meaning none, when the JSON omits it.
     */
    private long issued;
    private int mode;
    private boolean confidential;
    private String source = "";
    private String tags = "";
    /**
     * Both default flags start false and are stored without checks.
     */
    private boolean assignByDefault;
    private boolean alertByDefault;
    private String minimumAgentVersion = "";
    private boolean requiresConfiguration;
    /**
     * Held as a single string; nothing here parses it or confirms that the named objects exist.
     */
    private String requiresTBUIDs = "";
    private String flags = "";

    public String getTBUID() { return tbuid; }

    public void setTBUID(String tbuid) { this.tbuid = tbuid; }

    public String getVersion() { return version; }

    public void setVersion(String version) { this.version = version; }

    public String getIdentifier() { return identifier; }

    public void setIdentifier(String identifier) { this.identifier = identifier; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getDescription() { return description; }

    public void setDescription(String description) { this.description = description; }

    public int getType() { return type; }

    public void setType(int type) { this.type = type; }

    public int getPriority() { return priority; }

    public void setPriority(int priority) { this.priority = priority; }

    public String getConnectionTypeTBUID() { return connectionTypeTBUID; }

    public void setConnectionTypeTBUID(String connectionTypeTBUID) { this.connectionTypeTBUID = connectionTypeTBUID; }

    public boolean isDisableLog() { return disableLog; }

    public void setDisableLog(boolean disableLog) { this.disableLog = disableLog; }

    public boolean isLogPacketDrop() { return logPacketDrop; }

    public void setLogPacketDrop(boolean logPacketDrop) { this.logPacketDrop = logPacketDrop; }

    public boolean isLogPacketModify() { return logPacketModify; }

    public void setLogPacketModify(boolean logPacketModify) { this.logPacketModify = logPacketModify; }

    public boolean isIncludePacketData() { return includePacketData; }

    public void setIncludePacketData(boolean includePacketData) { this.includePacketData = includePacketData; }

    public String getRuleXML() { return ruleXML; }

    public void setRuleXML(String ruleXML) { this.ruleXML = ruleXML; }

    public String getGDL() { return gdl; }

    public void setGDL(String gdl) { this.gdl = gdl; }

    public int getSeverity() { return severity; }

    public void setSeverity(int severity) { this.severity = severity; }

    public long getIssued() { return issued; }

    public void setIssued(long issued) { this.issued = issued; }

    public int getMode() { return mode; }

    public void setMode(int mode) { this.mode = mode; }

    public boolean isConfidential() { return confidential; }

    public void setConfidential(boolean confidential) { this.confidential = confidential; }

    public String getSource() { return source; }

    public void setSource(String source) { this.source = source; }

    public String getTags() { return tags; }

    public void setTags(String tags) { this.tags = tags; }

    public boolean isAssignByDefault() { return assignByDefault; }

    public void setAssignByDefault(boolean assignByDefault) { this.assignByDefault = assignByDefault; }

    public boolean isAlertByDefault() { return alertByDefault; }

    public void setAlertByDefault(boolean alertByDefault) { this.alertByDefault = alertByDefault; }

    public String getMinimumAgentVersion() { return minimumAgentVersion; }

    public void setMinimumAgentVersion(String minimumAgentVersion) { this.minimumAgentVersion = minimumAgentVersion; }

    public boolean isRequiresConfiguration() { return requiresConfiguration; }

    public void setRequiresConfiguration(boolean requiresConfiguration) { this.requiresConfiguration = requiresConfiguration; }

    public String getRequiresTBUIDs() { return requiresTBUIDs; }

    public void setRequiresTBUIDs(String requiresTBUIDs) { this.requiresTBUIDs = requiresTBUIDs; }

    public String getFlags() { return flags; }

    public void setFlags(String flags) { this.flags = flags; }
}

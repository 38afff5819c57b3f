/*
 * Holds one integrity monitoring rule as serializable fields with a getter and setter each: text
 * fields, int codes for type and severity, a long timestamp and boolean flags. Every value is
 * stored exactly as passed, with no checks or conversions, so any validation of ranges, XML or
 * versions must be done by callers.
 */
package com.dranotix.manager.core.webservice.sourcecontrol;

import java.io.Serializable;

/**
 * An integrity monitoring rule as the source control exchanges it; Issued is in milliseconds (0 for none).
 */
public class IntegrityRule implements Serializable
{
    /**
     * Fixed at 1L so Java serialization uses this value instead of one derived from the fields;
     * adding a field does not by itself break reading a stream that lacks it.
     */
    private static final long serialVersionUID = 1L;

    private String tbuid = "";
    private String version = "";
    private String identifier = "";
    private String name = "";
    private String description = "";
    /**
     * Both ints default to 0 and take any int; this class gives neither a range nor a meaning.
     */
    private int type;
    private int severity;
    /**
     * A long rather than an int because an int stops at 2,147,483,647, which as milliseconds is
     * under 25 days; 0 is also what a new object holds.
     */
    private long issued;
    private String ruleXML = "";
    private String gdl = "";
    private String source = "";
    private String tags = "";
    /**
     * All three flags default to false on a new object and are stored as given; none of them
     * changes what the other fields hold or return.
     */
    private boolean alertByDefault;
    private boolean confidential;
    private boolean requiresConfiguration;
    /**
     * Both minimum versions are plain text; this class does not compare them with any agent or
     * manager version.
     */
    private String minimumAgentVersion = "";
    private String minimumManagerVersion = "";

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

    public int getSeverity() { return severity; }

    public void setSeverity(int severity) { this.severity = severity; }

    public long getIssued() { return issued; }

    public void setIssued(long issued) { this.issued = issued; }

    public String getRuleXML() { return ruleXML; }

    public void setRuleXML(String ruleXML) { this.ruleXML = ruleXML; }

    public String getGDL() { return gdl; }

    public void setGDL(String gdl) { this.gdl = gdl; }

    public String getSource() { return source; }

    public void setSource(String source) { this.source = source; }

    public String getTags() { return tags; }

    public void setTags(String tags) { this.tags = tags; }

    public boolean isAlertByDefault() { return alertByDefault; }

    public void setAlertByDefault(boolean alertByDefault) { this.alertByDefault = alertByDefault; }

    public boolean isConfidential() { return confidential; }

    public void setConfidential(boolean confidential) { this.confidential = confidential; }

    public boolean isRequiresConfiguration() { return requiresConfiguration; }

    public void setRequiresConfiguration(boolean requiresConfiguration) { this.requiresConfiguration = requiresConfiguration; }

    public String getMinimumAgentVersion() { return minimumAgentVersion; }

    public void setMinimumAgentVersion(String minimumAgentVersion) { this.minimumAgentVersion = minimumAgentVersion; }

    public String getMinimumManagerVersion() { return minimumManagerVersion; }

    public void setMinimumManagerVersion(String minimumManagerVersion) { this.minimumManagerVersion = minimumManagerVersion; }
}

/*
 * Holds one detection rule as serializable fields with accessors: its XML definition, the TBUID of
 * its expression, a disabled flag and a minimum manager version, all stored as given with no
 * validation.
 */
package com.dranotix.manager.core.webservice.sourcecontrol;

import java.io.Serializable;

/**
 * A detection rule as the source control exchanges it; its expression goes by TBUID.
 */
public class DetectionRule implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String tbuid = "";
    private String version = "";
    private String name = "";
    private String description = "";
    private String detectionRuleXML = "";
    /**
     * A plain string rather than a DetectionExpression object, so a rule can be exchanged without
     * its expression; nothing here checks that a matching expression exists.
     */
    private String detectionExpressionTBUID = "";
    /**
     * Defaults to false, so a newly built rule reads as not disabled until setDisabled(true) is
     * called.
     */
    private boolean disabled;
    /**
     * Stored as text only; no version comparison happens in this class.
     */
    private String minimumManagerVersion = "";

    public String getTBUID() { return tbuid; }

    public void setTBUID(String tbuid) { this.tbuid = tbuid; }

    public String getVersion() { return version; }

    public void setVersion(String version) { this.version = version; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getDescription() { return description; }

    public void setDescription(String description) { this.description = description; }

    public String getDetectionRuleXML() { return detectionRuleXML; }

    public void setDetectionRuleXML(String detectionRuleXML) { this.detectionRuleXML = detectionRuleXML; }

    public String getDetectionExpressionTBUID() { return detectionExpressionTBUID; }

    public void setDetectionExpressionTBUID(String detectionExpressionTBUID) { this.detectionExpressionTBUID = detectionExpressionTBUID; }

    public boolean isDisabled() { return disabled; }

    public void setDisabled(boolean disabled) { this.disabled = disabled; }

    public String getMinimumManagerVersion() { return minimumManagerVersion; }

    public void setMinimumManagerVersion(String minimumManagerVersion) { this.minimumManagerVersion = minimumManagerVersion; }
}

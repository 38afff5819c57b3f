/*
 * Holds one detection expression as serializable string fields with accessors, carrying its
 * definition as XML text and a minimum manager version, with no checks or derived values.
 */
package com.dranotix.manager.core.webservice.sourcecontrol;

import java.io.Serializable;

/**
 * A detection expression as the source control exchanges it.
 */
public class DetectionExpression implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String tbuid = "";
    private String version = "";
    private String name = "";
    private String description = "";
    /**
     * Opaque text; the class neither parses nor validates it, and "" is what a new object returns.
     */
    private String detectionExpressionXML = "";
    /**
     * Kept as text; this class does not compare it with any running version or check its format.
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

    public String getDetectionExpressionXML() { return detectionExpressionXML; }

    public void setDetectionExpressionXML(String detectionExpressionXML) { this.detectionExpressionXML = detectionExpressionXML; }

    public String getMinimumManagerVersion() { return minimumManagerVersion; }

    public void setMinimumManagerVersion(String minimumManagerVersion) { this.minimumManagerVersion = minimumManagerVersion; }
}

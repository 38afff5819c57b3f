/*
 * Gathers the lab objects of one exchange into 13 arrays, one per kind. SourceControl.checkOut and
 * getObjects return it, read from JSON, and checkIn sends it under the "group" key next to the
 * comment. Rules and connection types travel beside separate metadata arrays, while detection
 * rules, detection expressions and port lists have none. Every setter replaces null with a new
 * empty array, so readers can loop over any getter's result without a null check. Jackson leaves a
 * kind at its initial empty array when the JSON omits it.
 */
package com.dranotix.manager.core.webservice.sourcecontrol;

import java.io.Serializable;

/**
 * Objects of the rule lab, by kind, as checked out of or into the source control.
 * Each list is empty, never null, until set.
 */
public class SourceControlGroup implements Serializable
{
    /**
     * The fixed serialVersionUID keeps older serialized copies loadable. A kind added later and
     * missing from such a copy comes back null, because Java deserialization skips field
     * initializers and never calls the setters.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Each array starts zero-length, so a group built in code for checkIn serializes every
     * untouched kind as [] rather than null.
     */
    private ConnectionType[] connectionTypes = new ConnectionType[0];
    private ConnectionTypeMetadata[] connectionTypeMetadatas = new ConnectionTypeMetadata[0];
    /**
     * The trailing S belongs to the property name Jackson derives from getPayloadFilter2S and
     * setPayloadFilter2S. Renaming that pair changes the JSON key the service exchanges.
     */
    private PayloadFilter2[] payloadFilter2S = new PayloadFilter2[0];
    private PayloadFilter2Metadata[] payloadFilter2Metadatas = new PayloadFilter2Metadata[0];
    private IntegrityRule[] integrityRules = new IntegrityRule[0];
    private IntegrityRuleMetadata[] integrityRuleMetadatas = new IntegrityRuleMetadata[0];
    private LogInspectionRule[] logInspectionRules = new LogInspectionRule[0];
    private LogInspectionRuleMetadata[] logInspectionRuleMetadatas = new LogInspectionRuleMetadata[0];
    private LogInspectionDecoder[] logInspectionDecoders = new LogInspectionDecoder[0];
    private LogInspectionDecoderMetadata[] logInspectionDecoderMetadatas = new LogInspectionDecoderMetadata[0];
    /**
     * Unlike the rule kinds above, detection rules, detection expressions and port lists have no
     * metadata arrays in this group.
     */
    private DetectionRule[] detectionRules = new DetectionRule[0];
    private DetectionExpression[] detectionExpressions = new DetectionExpression[0];
    private PortList[] portLists = new PortList[0];

    /**
     * Each getter returns the stored array itself, not a copy. Writing an element through it
     * changes the group, but resizing requires calling the setter with a new array.
     */
    public ConnectionType[] getConnectionTypes() { return connectionTypes; }

    /**
     * Every setter in this class works the same way. A Java null, or a JSON null that Jackson
     * passes in, becomes a fresh empty array, and any other array is kept as given without
     * copying.
     */
    public void setConnectionTypes(ConnectionType[] connectionTypes) { this.connectionTypes = connectionTypes == null ? new ConnectionType[0] : connectionTypes; }

    public ConnectionTypeMetadata[] getConnectionTypeMetadatas() { return connectionTypeMetadatas; }

    public void setConnectionTypeMetadatas(ConnectionTypeMetadata[] connectionTypeMetadatas) { this.connectionTypeMetadatas = connectionTypeMetadatas == null ? new ConnectionTypeMetadata[0] : connectionTypeMetadatas; }

    public PayloadFilter2[] getPayloadFilter2S() { return payloadFilter2S; }

    public void setPayloadFilter2S(PayloadFilter2[] payloadFilter2S) { this.payloadFilter2S = payloadFilter2S == null ? new PayloadFilter2[0] : payloadFilter2S; }

    public PayloadFilter2Metadata[] getPayloadFilter2Metadatas() { return payloadFilter2Metadatas; }

    public void setPayloadFilter2Metadatas(PayloadFilter2Metadata[] payloadFilter2Metadatas) { this.payloadFilter2Metadatas = payloadFilter2Metadatas == null ? new PayloadFilter2Metadata[0] : payloadFilter2Metadatas; }

    public IntegrityRule[] getIntegrityRules() { return integrityRules; }

    public void setIntegrityRules(IntegrityRule[] integrityRules) { this.integrityRules = integrityRules == null ? new IntegrityRule[0] : integrityRules; }

    public IntegrityRuleMetadata[] getIntegrityRuleMetadatas() { return integrityRuleMetadatas; }

    public void setIntegrityRuleMetadatas(IntegrityRuleMetadata[] integrityRuleMetadatas) { this.integrityRuleMetadatas = integrityRuleMetadatas == null ? new IntegrityRuleMetadata[0] : integrityRuleMetadatas; }

    public LogInspectionRule[] getLogInspectionRules() { return logInspectionRules; }

    public void setLogInspectionRules(LogInspectionRule[] logInspectionRules) { this.logInspectionRules = logInspectionRules == null ? new LogInspectionRule[0] : logInspectionRules; }

    public LogInspectionRuleMetadata[] getLogInspectionRuleMetadatas() { return logInspectionRuleMetadatas; }

    public void setLogInspectionRuleMetadatas(LogInspectionRuleMetadata[] logInspectionRuleMetadatas) { this.logInspectionRuleMetadatas = logInspectionRuleMetadatas == null ? new LogInspectionRuleMetadata[0] : logInspectionRuleMetadatas; }

    public LogInspectionDecoder[] getLogInspectionDecoders() { return logInspectionDecoders; }

    public void setLogInspectionDecoders(LogInspectionDecoder[] logInspectionDecoders) { this.logInspectionDecoders = logInspectionDecoders == null ? new LogInspectionDecoder[0] : logInspectionDecoders; }

    public LogInspectionDecoderMetadata[] getLogInspectionDecoderMetadatas() { return logInspectionDecoderMetadatas; }

    public void setLogInspectionDecoderMetadatas(LogInspectionDecoderMetadata[] logInspectionDecoderMetadatas) { this.logInspectionDecoderMetadatas = logInspectionDecoderMetadatas == null ? new LogInspectionDecoderMetadata[0] : logInspectionDecoderMetadatas; }

    public DetectionRule[] getDetectionRules() { return detectionRules; }

    public void setDetectionRules(DetectionRule[] detectionRules) { this.detectionRules = detectionRules == null ? new DetectionRule[0] : detectionRules; }

    public DetectionExpression[] getDetectionExpressions() { return detectionExpressions; }

    public void setDetectionExpressions(DetectionExpression[] detectionExpressions) { this.detectionExpressions = detectionExpressions == null ? new DetectionExpression[0] : detectionExpressions; }

    /**
     * A group fetched with getObjects for only port lists still returns [] from the twelve other
     * getters, never null.
     */
    public PortList[] getPortLists() { return portLists; }

    /**
     * Like the other setters, this one keeps the caller's array. Changes the caller makes to it
     * afterwards show up in the group and in any later checkIn.
     */
    public void setPortLists(PortList[] portLists) { this.portLists = portLists == null ? new PortList[0] : portLists; }
}

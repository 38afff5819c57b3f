/*
 * Lists, kind by kind, the objects whose current lab versions SourceControl.getObjects should
 * return. Jackson serializes it as the body of that POST. Its 13 arrays carry the same field names
 * and property names as SourceControlGroup's, so each requested kind lines up with the matching
 * array of the response. Every entry is a LabObjectInformation whatever the kind, and every setter
 * turns null into an empty array. A kind left unset is therefore sent as [], asking for none of
 * that kind.
 */
package com.dranotix.manager.core.webservice.sourcecontrol;

import java.io.Serializable;

/**
 * The objects (class name, TBUID) whose lab versions are asked for, by kind.
 * Each list is empty, never null, until set.
 */
public class UpdateRequest implements Serializable
{
    /**
     * A fixed serialVersionUID keeps older serialized copies loadable. Arrays missing from such a
     * copy come back null, since Java deserialization bypasses both the initializers and the
     * setters.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Each array starts zero-length, so a request that fills in only one kind still sends every
     * other kind as an empty JSON array.
     */
    private LabObjectInformation[] connectionTypes = new LabObjectInformation[0];
    private LabObjectInformation[] connectionTypeMetadatas = new LabObjectInformation[0];
    /**
     * The S suffix is part of the Jackson property name derived from getPayloadFilter2S and
     * setPayloadFilter2S. It matches the same key in SourceControlGroup, and renaming either pair
     * breaks that match.
     */
    private LabObjectInformation[] payloadFilter2S = new LabObjectInformation[0];
    private LabObjectInformation[] payloadFilter2Metadatas = new LabObjectInformation[0];
    private LabObjectInformation[] integrityRules = new LabObjectInformation[0];
    private LabObjectInformation[] integrityRuleMetadatas = new LabObjectInformation[0];
    private LabObjectInformation[] logInspectionRules = new LabObjectInformation[0];
    private LabObjectInformation[] logInspectionRuleMetadatas = new LabObjectInformation[0];
    private LabObjectInformation[] logInspectionDecoders = new LabObjectInformation[0];
    private LabObjectInformation[] logInspectionDecoderMetadatas = new LabObjectInformation[0];
    private LabObjectInformation[] detectionRules = new LabObjectInformation[0];
    private LabObjectInformation[] detectionExpressions = new LabObjectInformation[0];
    /**
     * Port lists, detection rules and detection expressions have no metadata kinds here, mirroring
     * SourceControlGroup.
     */
    private LabObjectInformation[] portLists = new LabObjectInformation[0];

    /**
     * Each getter returns the stored array itself. Replacing an element through it changes what
     * the next getObjects call sends, with no setter call needed.
     */
    public LabObjectInformation[] getConnectionTypes() { return connectionTypes; }

    /**
     * All 13 setters follow this rule: null becomes a new empty array and any other array is kept
     * without a copy. If Jackson ever reads this class from JSON, a null there also ends up empty
     * rather than null.
     */
    public void setConnectionTypes(LabObjectInformation[] connectionTypes) { this.connectionTypes = connectionTypes == null ? new LabObjectInformation[0] : connectionTypes; }

    public LabObjectInformation[] getConnectionTypeMetadatas() { return connectionTypeMetadatas; }

    public void setConnectionTypeMetadatas(LabObjectInformation[] connectionTypeMetadatas) { this.connectionTypeMetadatas = connectionTypeMetadatas == null ? new LabObjectInformation[0] : connectionTypeMetadatas; }

    public LabObjectInformation[] getPayloadFilter2S() { return payloadFilter2S; }

    public void setPayloadFilter2S(LabObjectInformation[] payloadFilter2S) { this.payloadFilter2S = payloadFilter2S == null ? new LabObjectInformation[0] : payloadFilter2S; }

    public LabObjectInformation[] getPayloadFilter2Metadatas() { return payloadFilter2Metadatas; }

    public void setPayloadFilter2Metadatas(LabObjectInformation[] payloadFilter2Metadatas) { this.payloadFilter2Metadatas = payloadFilter2Metadatas == null ? new LabObjectInformation[0] : payloadFilter2Metadatas; }

    public LabObjectInformation[] getIntegrityRules() { return integrityRules; }

    public void setIntegrityRules(LabObjectInformation[] integrityRules) { this.integrityRules = integrityRules == null ? new LabObjectInformation[0] : integrityRules; }

    public LabObjectInformation[] getIntegrityRuleMetadatas() { return integrityRuleMetadatas; }

    public void setIntegrityRuleMetadatas(LabObjectInformation[] integrityRuleMetadatas) { this.integrityRuleMetadatas = integrityRuleMetadatas == null ? new LabObjectInformation[0] : integrityRuleMetadatas; }

    public LabObjectInformation[] getLogInspectionRules() { return logInspectionRules; }

    public void setLogInspectionRules(LabObjectInformation[] logInspectionRules) { this.logInspectionRules = logInspectionRules == null ? new LabObjectInformation[0] : logInspectionRules; }

    public LabObjectInformation[] getLogInspectionRuleMetadatas() { return logInspectionRuleMetadatas; }

    public void setLogInspectionRuleMetadatas(LabObjectInformation[] logInspectionRuleMetadatas) { this.logInspectionRuleMetadatas = logInspectionRuleMetadatas == null ? new LabObjectInformation[0] : logInspectionRuleMetadatas; }

    public LabObjectInformation[] getLogInspectionDecoders() { return logInspectionDecoders; }

    public void setLogInspectionDecoders(LabObjectInformation[] logInspectionDecoders) { this.logInspectionDecoders = logInspectionDecoders == null ? new LabObjectInformation[0] : logInspectionDecoders; }

    public LabObjectInformation[] getLogInspectionDecoderMetadatas() { return logInspectionDecoderMetadatas; }

    public void setLogInspectionDecoderMetadatas(LabObjectInformation[] logInspectionDecoderMetadatas) { this.logInspectionDecoderMetadatas = logInspectionDecoderMetadatas == null ? new LabObjectInformation[0] : logInspectionDecoderMetadatas; }

    public LabObjectInformation[] getDetectionRules() { return detectionRules; }

    public void setDetectionRules(LabObjectInformation[] detectionRules) { this.detectionRules = detectionRules == null ? new LabObjectInformation[0] : detectionRules; }

    public LabObjectInformation[] getDetectionExpressions() { return detectionExpressions; }

    public void setDetectionExpressions(LabObjectInformation[] detectionExpressions) { this.detectionExpressions = detectionExpressions == null ? new LabObjectInformation[0] : detectionExpressions; }

    /**
     * With nothing set, this returns a zero-length array, so a request naming no port lists sends
     * "portLists": [].
     */
    public LabObjectInformation[] getPortLists() { return portLists; }

    /**
     * The caller's array is kept as is, so filling it after this call still changes the request
     * that gets sent.
     */
    public void setPortLists(LabObjectInformation[] portLists) { this.portLists = portLists == null ? new LabObjectInformation[0] : portLists; }
}

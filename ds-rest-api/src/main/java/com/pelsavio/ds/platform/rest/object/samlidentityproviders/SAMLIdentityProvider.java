/*
 * Data object for one SAML identity provider, marshalled as the root element
 * "SAMLIdentityProvider" and nested inside the create, describe, list and modify wrappers. Every
 * field is a String or boxed Long with a public getter and setter that JAXB maps. Each field also
 * has a with-method that assigns the same field and returns this for chaining. Each element is
 * marked not required, so a partly filled object marshals only its non-null fields.
 */
package com.pelsavio.ds.platform.rest.object.samlidentityproviders;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "SAMLIdentityProvider")
public class SAMLIdentityProvider {
    /**
     * Boxed Long rather than long lets each numeric field be null. JAXB then omits the field when
     * marshalling, and it stays null when the element is absent on input.
     */
    private Long id;
    private String urn;
    private String name;
    private String description;
    private String metadataXML;
    private Long created;
    private Long updated;
    private Long validUntil;

    /**
     * The element name is pinned explicitly to "id" instead of being derived from the getter name
     * getID.
     */
    @XmlElement(required = false, defaultValue = "", name = "id")
    public Long getID() {
        return id;
    }

    public void setID(Long id) {
        this.id = id;
    }

    public SAMLIdentityProvider withID(Long id) {
        this.id = id;
        return this;
    }

    /**
     * The element name is pinned to "urn" in the same way, rather than derived from getURN.
     */
    @XmlElement(required = false, defaultValue = "", name = "urn")
    public String getURN() {
        return urn;
    }
    
    public void setURN(String urn) {
        this.urn = urn;
    }

    public SAMLIdentityProvider withURN(String urn) {
        this.urn = urn;
        return this;
    }

    @XmlElement(required = false, defaultValue = "")
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public SAMLIdentityProvider withName(String name) {
        this.name = name;
        return this;
    }

    @XmlElement(required = false, defaultValue = "")
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public SAMLIdentityProvider withDescription(String description) {
        this.description = description;
        return this;
    }

    /**
     * The metadata travels as a single String. JAXB escapes any markup in it as text when
     * marshalling, rather than embedding it as child elements.
     */
    @XmlElement(required = false, defaultValue = "")
    public String getMetadataXML() {
        return metadataXML;
    }

    public void setMetadataXML(String metadataXML) {
        this.metadataXML = metadataXML;
    }

    public SAMLIdentityProvider withMetadataXML(String metadataXML) {
        this.metadataXML = metadataXML;
        return this;
    }

    /**
     * created, updated and validUntil are plain Long values. No unit, range check or conversion is
     * applied in this class.
     */
    @XmlElement(required = false, defaultValue = "")
    public Long getCreated() {
        return created;
    }

    public void setCreated(Long created) {
        this.created = created;
    }

    public SAMLIdentityProvider withCreated(Long created) {
        this.created = created;
        return this;
    }

    @XmlElement(required = false, defaultValue = "")
    public Long getUpdated() {
        return updated;
    }

    public void setUpdated(Long updated) {
        this.updated = updated;
    }

    public SAMLIdentityProvider withUpdated(Long updated) {
        this.updated = updated;
        return this;
    }

    @XmlElement(required = false, defaultValue = "")
    public Long getValidUntil() {
        return validUntil;
    }

    public void setValidUntil(Long validUntil) {
        this.validUntil = validUntil;
    }

    public SAMLIdentityProvider withValidUntil(Long validUntil) {
        this.validUntil = validUntil;
        return this;
    }
}

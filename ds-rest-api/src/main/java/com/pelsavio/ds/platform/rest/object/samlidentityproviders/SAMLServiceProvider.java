/*
 * Data object for SAML service-provider settings, marshalled as the root element
 * "SAMLServiceProvider" and carried by the describe and modify service-provider wrappers. Each
 * String or Long field has a public getter and setter that JAXB maps, plus a with-method that
 * assigns the same field and returns this for chaining. Every element is marked not required, and
 * null fields are left out when marshalled.
 */
package com.pelsavio.ds.platform.rest.object.samlidentityproviders;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "SAMLServiceProvider")
public class SAMLServiceProvider {
    private String entityID;
    private String serviceName;
    private String certificate;
    /**
     * privateKey and passphrase are ordinary String properties with public getters. JAXB writes
     * them out like any other field whenever they hold a value.
     */
    private String privateKey;
    private String passphrase;
    private Long validUntil;

    @XmlElement(required = false, defaultValue = "")
    public String getEntityID() {
        return entityID;
    }

    public void setEntityID(String entityID) {
        this.entityID = entityID;
    }

    public SAMLServiceProvider withEntityID(String entityID) {
        this.entityID = entityID;
        return this;
    }

    @XmlElement(required = false, defaultValue = "")
    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public SAMLServiceProvider withServiceName(String serviceName) {
        this.serviceName = serviceName;
        return this;
    }

    /**
     * The getters appear in a different order from the fields, with the private key before the
     * certificate. No propOrder is given, so element order in the XML is left to JAXB rather than
     * fixed here.
     */
    @XmlElement(required = false, defaultValue = "")
    public String getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(String privateKey) {
        this.privateKey = privateKey;
    }

    public SAMLServiceProvider withPrivateKey(String privateKey) {
        this.privateKey = privateKey;
        return this;
    }

    @XmlElement(required = false, defaultValue = "")
    public String getCertificate() {
        return certificate;
    }

    public void setCertificate(String certificate) {
        this.certificate = certificate;
    }

    public SAMLServiceProvider withCertificate(String certificate) {
        this.certificate = certificate;
        return this;
    }

    @XmlElement(required = false, defaultValue = "")
    public String getPassphrase() {
        return passphrase;
    }

    public void setPassphrase(String passphrase) {
        this.passphrase = passphrase;
    }

    public SAMLServiceProvider withPassphrase(String passphrase) {
        this.passphrase = passphrase;
        return this;
    }

    /**
     * validUntil is a nullable Long with no unit or conversion applied in this class, matching the
     * same-named field in SAMLIdentityProvider.
     */
    @XmlElement(required = false, defaultValue = "")
    public Long getValidUntil() {
        return validUntil;
    }

    public void setValidUntil(Long validUntil) {
        this.validUntil = validUntil;
    }

    public SAMLServiceProvider withValidUntil(Long validUntil) {
        this.validUntil = validUntil;
        return this;
    }
}

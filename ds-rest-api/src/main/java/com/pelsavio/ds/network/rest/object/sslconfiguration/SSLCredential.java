/*
 * Describes an SSL credential as a JAXB-mapped bean nested inside SSLConfiguration, with each
 * property exposed through a getter that carries the XML mapping, a setter and a chaining with
 * method. The nested Type enum connects the credential format names used in XML to short internal
 * codes.
 */
package com.pelsavio.ds.network.rest.object.sslconfiguration;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "SSLCredential")
public class SSLCredential {

    private Integer id;
    private Type type;
    private String name;
    private String details;
    private String identifier;
    private String privateKey;
    private String passphrase;

    /**
     * The explicit name keeps the element as id, since JavaBeans decapitalization would leave
     * getID mapped to ID.
     */
    @XmlElement(required = false, defaultValue = "", name ="id")
    public Integer getID() {
        return id;
    }

    public void setID(Integer id) {
        this.id = id;
    }

    public SSLCredential withID(Integer id) {
        this.id = id;
        return this;
    }

    @XmlElement(required = false, defaultValue = "")
    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public SSLCredential withType(Type type) {
        this.type = type;
        return this;
    }

    @XmlElement(required = false, defaultValue = "")
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public SSLCredential withName(String name) {
        this.name = name;
        return this;
    }

    @XmlElement(required = false, defaultValue = "")
    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public SSLCredential withIdentifier(String identifier) {
        this.identifier = identifier;
        return this;
    }

    @XmlElement(required = false, defaultValue = "")
    public String getPassphrase() {
        return passphrase;
    }

    public void setPassphrase(String passphrase) {
        this.passphrase = passphrase;
    }

    public SSLCredential withPassphrase(String passphrase) {

        this.passphrase = passphrase;
        return this;
    }

    @XmlElement(required = false, defaultValue = "")
    public String getDetails() {
      return details;
    }

    public void setDetails(String details) {
      this.details = details;
    }

    public SSLCredential withDetails(String details) {
      this.details = details;
      return this;
    }

    @XmlElement(required = false, defaultValue = "")
    public String getPrivateKey() {
      return privateKey;
    }

    public void setPrivateKey(String privateKey) {
      this.privateKey = privateKey;
    }

    public SSLCredential withPrivateKey(String key) {
      this.privateKey = key;
      return this;
    }

    /**
     * Each constant has two spellings: the XmlEnumValue name used in XML (pkcs12, pem, capi) and
     * the internal code returned by getValue (P12, PEM, CAPI).
     */
    public enum Type {

        @XmlEnumValue("pkcs12") PKCS12("P12"),
        @XmlEnumValue("pem") PEM("PEM"),
        @XmlEnumValue("capi") CAPI("CAPI");

        private final String value;

        Type(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Looks up a constant by its internal code, not its XML name, using String.equals, so
         * matching is case-sensitive. For example, fromValue("P12") returns PKCS12, while
         * fromValue("pkcs12") or fromValue("pem") matches nothing.
         */
        public static Type fromValue(String s) {
            for (Type type : values()) {
                if (type.value.equals(s)) {
                    return type;
                }
            }
            // Reached only when no constant's code matches; the exception message is the rejected
            // input string.
            throw new IllegalArgumentException(s.toString());
        }
    }

}

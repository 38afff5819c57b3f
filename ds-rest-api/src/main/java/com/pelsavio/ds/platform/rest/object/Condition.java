/*
 * Describes one filter of an event-based task for JAXB binding: which computer attribute to test
 * (Field), an optional key, and the value to compare. Field pairs each constant with a string code
 * that fromValue maps back, and for some constants that code differs from the XML name in
 * @XmlEnumValue.
 */
package com.pelsavio.ds.platform.rest.object;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Condition")
public class Condition {

    private Field field;
    /**
     * Optional (required = false), unlike field and value, which the XML mapping marks required.
     */
    private String key;

    private String value;

    @XmlElement(required = true)
    public Field getField() {
        return field;
    }

    public void setField(Field field) {
        this.field = field;
    }

    public Condition withField(Field field) {
        this.field = field;
        return this;
    }

    @XmlElement(required = false)
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Condition withKey(String key) {
        this.key = key;
        return this;
    }

    @XmlElement(required = true)
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Condition withValue(String value) {
        this.value = value;
        return this;
    }

    @XmlEnum(String.class)
    public static enum Field {
        @XmlEnumValue("hostname")
        HOSTNAME("hostname"),

        @XmlEnumValue("vcenter")
        VCENTER("vcenter"),

        @XmlEnumValue("cloudProvider")
        CLOUD_PROVIDER("cloudProvider"),

        /**
         * Here the XML name and the code differ: XML uses "securityGroup", while getValue and
         * fromValue use "cloudInstanceSecurityGroup". The same split holds for IMAGE_ID and TAG.
         */
        @XmlEnumValue("securityGroup")
        SECURITY_GROUP("cloudInstanceSecurityGroup"),

        @XmlEnumValue("imageId")
        IMAGE_ID("cloudInstanceImageId"),

        @XmlEnumValue("esx")
        ESX("esx"),

        @XmlEnumValue("folder")
        FOLDER("folder"),

        @XmlEnumValue("platform")
        PLATFORM("platform"),

        @XmlEnumValue("applianceProtectionAvailable")
        APPLIANCE_PROTECTION_AVAILABLE("applianceProtectionAvailable"),

        @XmlEnumValue("applianceProtectionActivated")
        APPLIANCE_PROTECTION_ACTIVATED("applianceProtectionActivated"),

        @XmlEnumValue("lastUsedIP")
        IP("lastUsedIP"),

        @XmlEnumValue("tag")
        TAG("cloudInstanceMetadata"),

        @XmlEnumValue("nsxSecurityGroup")
        NSX_SECURITY_GROUP("nsxSecurityGroup");

        private final String value;

        private Field(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Matches the code, not the XML name, so fromValue("cloudInstanceMetadata") gives TAG
         * while fromValue("tag") throws IllegalArgumentException. A null value ends in
         * NullPointerException from value.toString().
         */
        public static Field fromValue(String value) {
            for (Field field : Field.values()) {
                if (field.value.equals(value)) {
                    return field;
                }
            }
            throw new IllegalArgumentException(value.toString());
        }
    }
}

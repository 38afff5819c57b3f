/*
 * Holds a map from module name to LicenseInfo for JAXB binding, with a fluent withModules that
 * stores the given map and returns this object. ModuleType lists the modules, each with two string
 * codes: a short code such as "FW" and the longer name also given in @XmlEnumValue. fromValue and
 * fromXmlValue each scan every constant for one of the two codes and throw
 * IllegalArgumentException when nothing matches.
 */
package com.pelsavio.ds.platform.rest.object;

import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;

/**
 * Reports licensing per module, keyed by the module's API name (such as "anti-malware").
 */
@XmlRootElement(name = "DescribeLicenseStatusResponse")
public class DescribeLicenseStatusResponse {

    /**
     * Stored exactly as passed, with no copy and no default, so it stays null until set.
     */
    private Map<String, LicenseInfo> modules;

    @XmlElement(name = "modules", required = true)
    public Map<String, LicenseInfo> getModules() {
        return modules;
    }

    @XmlElement
    public void setModules(Map<String, LicenseInfo> modules) {
        this.modules = modules;
    }

    public DescribeLicenseStatusResponse withModules(Map<String, LicenseInfo> modules) {
        this.modules = modules;
        return this;
    }

    @XmlEnum(String.class)
    public static enum ModuleType {
        @XmlEnumValue("anti-malware")
        ANTI_MALWARE("AM", "anti-malware"),

        @XmlEnumValue("web-reputation")
        WEB_REPUTATION("WRS", "web-reputation"),

        @XmlEnumValue("firewall")
        FIREWALL("FW", "firewall"),

        @XmlEnumValue("intrusion-prevention")
        INTRUSION_PREVENTION("DPI", "intrusion-prevention"),

        @XmlEnumValue("integrity-monitoring")
        INTEGRITY_MONITORING("IM", "integrity-monitoring"),

        @XmlEnumValue("application-control")
        APPLICATION_CONTROL("AC", "application-control"),

        @XmlEnumValue("log-inspection")
        LOG_INSPECTION("LI", "log-inspection"),

        /**
         * The two codes differ only in case, and the lookups use case-sensitive equals. So
         * fromValue("sap") throws, while fromXmlValue("sap") and fromValue("SAP") both give SAP.
         */
        @XmlEnumValue("sap")
        SAP("SAP", "sap"),

        @XmlEnumValue("icap")
        ICAP("ICAP", "icap"),

        @XmlEnumValue("multi-tenant")
        MULTI_TENANT("MT", "multi-tenant");

        @XmlValue
        private final String value;

        @XmlValue
        private final String xmlValue;

        private ModuleType(String value, String xmlValue) {
            this.value = value;
            this.xmlValue = xmlValue;
        }

        public String getValue() {
            return value;
        }

        public String getXmlValue() {
            return xmlValue;
        }

        /**
         * Looks up by the short code: fromValue("DPI") gives INTRUSION_PREVENTION.
         * fromValue("intrusion-prevention") throws IllegalArgumentException because only value is
         * compared.
         */
        public static ModuleType fromValue(String value) {
            for (ModuleType type : ModuleType.values()) {
                if (type.value.equals(value)) {
                    return type;
                }
            }
            throw new IllegalArgumentException(value);
        }

        public static ModuleType fromXmlValue(String xmlValue) {
            for (ModuleType type : ModuleType.values()) {
                if (type.xmlValue.equals(xmlValue)) {
                    return type;
                }
            }
            throw new IllegalArgumentException(xmlValue);
        }
    }
}

package com.pelsavio.ds.scanner.rest.object;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The scanner settings of a policy: its own values, or with overrides only the ones it overrides.
 */
@XmlRootElement(name = "DescribePolicyScannerSettingsResponse")
public class DescribePolicyScannerSettingsResponse {

    private Integer policyID;
    private Map<String, String> settings = new LinkedHashMap<>();

    @XmlElement(required = false)
    public Integer getPolicyID() { return policyID; }

    public void setPolicyID(Integer policyID) { this.policyID = policyID; }

    public DescribePolicyScannerSettingsResponse withPolicyID(Integer policyID) {
        this.policyID = policyID;
        return this;
    }

    /** Scanner setting values by setting name. */
    @XmlElement(required = true)
    public Map<String, String> getSettings() { return settings; }

    public void setSettings(Map<String, String> settings) { this.settings = settings; }

    public DescribePolicyScannerSettingsResponse withSettings(Map<String, String> settings) {
        this.settings = settings;
        return this;
    }

    public DescribePolicyScannerSettingsResponse withSetting(String name, String value) {
        if (settings == null) {
            settings = new LinkedHashMap<>();
        }
        settings.put(name, value);
        return this;
    }

    @Override
    public String toString() {
        return "DescribePolicyScannerSettingsResponse\npolicyID = " + policyID + "\nsettings = " + settings;
    }
}

package com.pelsavio.ds.scanner.rest.object;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The scanner settings of a policy after a change.
 */
@XmlRootElement(name = "ModifyPolicyScannerSettingsResponse")
public class ModifyPolicyScannerSettingsResponse {

    private Integer policyID;
    private Map<String, String> settings = new LinkedHashMap<>();

    @XmlElement(required = false)
    public Integer getPolicyID() { return policyID; }

    public void setPolicyID(Integer policyID) { this.policyID = policyID; }

    public ModifyPolicyScannerSettingsResponse withPolicyID(Integer policyID) {
        this.policyID = policyID;
        return this;
    }

    /** Scanner setting values by setting name. */
    @XmlElement(required = true)
    public Map<String, String> getSettings() { return settings; }

    public void setSettings(Map<String, String> settings) { this.settings = settings; }

    public ModifyPolicyScannerSettingsResponse withSettings(Map<String, String> settings) {
        this.settings = settings;
        return this;
    }

    public ModifyPolicyScannerSettingsResponse withSetting(String name, String value) {
        if (settings == null) {
            settings = new LinkedHashMap<>();
        }
        settings.put(name, value);
        return this;
    }

    @Override
    public String toString() {
        return "ModifyPolicyScannerSettingsResponse\npolicyID = " + policyID + "\nsettings = " + settings;
    }
}

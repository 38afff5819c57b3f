package com.pelsavio.ds.scanner.rest.object;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Scanner setting values to set on a computer; settings left out keep their value.
 */
@XmlRootElement(name = "ModifyHostScannerSettingsRequest")
public class ModifyHostScannerSettingsRequest {

    private Integer hostID;
    private Map<String, String> settings = new LinkedHashMap<>();

    @XmlElement(required = false)
    public Integer getHostID() { return hostID; }

    public void setHostID(Integer hostID) { this.hostID = hostID; }

    public ModifyHostScannerSettingsRequest withHostID(Integer hostID) {
        this.hostID = hostID;
        return this;
    }

    /** Scanner setting values by setting name. */
    @XmlElement(required = true)
    public Map<String, String> getSettings() { return settings; }

    public void setSettings(Map<String, String> settings) { this.settings = settings; }

    public ModifyHostScannerSettingsRequest withSettings(Map<String, String> settings) {
        this.settings = settings;
        return this;
    }

    public ModifyHostScannerSettingsRequest withSetting(String name, String value) {
        if (settings == null) {
            settings = new LinkedHashMap<>();
        }
        settings.put(name, value);
        return this;
    }

    @Override
    public String toString() {
        return "ModifyHostScannerSettingsRequest\nhostID = " + hostID + "\nsettings = " + settings;
    }
}

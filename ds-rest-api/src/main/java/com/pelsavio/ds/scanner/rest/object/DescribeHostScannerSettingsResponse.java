package com.pelsavio.ds.scanner.rest.object;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The scanner settings of a computer: its own values, or with overrides only the ones it overrides.
 */
@XmlRootElement(name = "DescribeHostScannerSettingsResponse")
public class DescribeHostScannerSettingsResponse {

    private Integer hostID;
    private Map<String, String> settings = new LinkedHashMap<>();

    @XmlElement(required = false)
    public Integer getHostID() { return hostID; }

    public void setHostID(Integer hostID) { this.hostID = hostID; }

    public DescribeHostScannerSettingsResponse withHostID(Integer hostID) {
        this.hostID = hostID;
        return this;
    }

    /** Scanner setting values by setting name. */
    @XmlElement(required = true)
    public Map<String, String> getSettings() { return settings; }

    public void setSettings(Map<String, String> settings) { this.settings = settings; }

    public DescribeHostScannerSettingsResponse withSettings(Map<String, String> settings) {
        this.settings = settings;
        return this;
    }

    public DescribeHostScannerSettingsResponse withSetting(String name, String value) {
        if (settings == null) {
            settings = new LinkedHashMap<>();
        }
        settings.put(name, value);
        return this;
    }

    @Override
    public String toString() {
        return "DescribeHostScannerSettingsResponse\nhostID = " + hostID + "\nsettings = " + settings;
    }
}

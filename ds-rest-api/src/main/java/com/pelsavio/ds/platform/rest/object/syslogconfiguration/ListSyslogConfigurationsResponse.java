package com.pelsavio.ds.platform.rest.object.syslogconfiguration;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ListSyslogConfigurationsResponse")
public class ListSyslogConfigurationsResponse {

    private List<SyslogConfiguration> syslogConfigurations = new ArrayList<>();

    @XmlElement(required = true)
    public List<SyslogConfiguration> getSyslogConfigurations() { return syslogConfigurations; }

    public void setSyslogConfigurations(List<SyslogConfiguration> syslogConfigurations) {
        this.syslogConfigurations = syslogConfigurations;
    }

    public ListSyslogConfigurationsResponse withSyslogConfigurations(List<SyslogConfiguration> syslogConfigurations) {
        this.syslogConfigurations = syslogConfigurations;
        return this;
    }

    public void addSyslogConfiguration(SyslogConfiguration syslogConfiguration) {
        if (syslogConfigurations == null) {
            syslogConfigurations = new ArrayList<>();
        }
        syslogConfigurations.add(syslogConfiguration);
    }

    @Override
    public String toString() {
        return "ListSyslogConfigurationsResponse\n" + syslogConfigurations;
    }
}

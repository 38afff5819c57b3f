package com.pelsavio.ds.platform.rest.object.syslogconfiguration;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "DescribeSyslogConfigurationResponse")
public class DescribeSyslogConfigurationResponse {

    private SyslogConfiguration syslogConfiguration;

    @XmlElement(required = true)
    public SyslogConfiguration getSyslogConfiguration() { return syslogConfiguration; }

    public void setSyslogConfiguration(SyslogConfiguration syslogConfiguration) {
        this.syslogConfiguration = syslogConfiguration;
    }

    public DescribeSyslogConfigurationResponse withSyslogConfiguration(SyslogConfiguration syslogConfiguration) {
        this.syslogConfiguration = syslogConfiguration;
        return this;
    }

    @Override
    public String toString() {
        return "DescribeSyslogConfigurationResponse\n" + syslogConfiguration;
    }
}

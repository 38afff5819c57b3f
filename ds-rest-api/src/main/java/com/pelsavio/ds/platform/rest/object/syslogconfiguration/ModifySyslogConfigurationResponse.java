package com.pelsavio.ds.platform.rest.object.syslogconfiguration;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ModifySyslogConfigurationResponse")
public class ModifySyslogConfigurationResponse {

    private SyslogConfiguration syslogConfiguration;

    @XmlElement(required = true)
    public SyslogConfiguration getSyslogConfiguration() { return syslogConfiguration; }

    public void setSyslogConfiguration(SyslogConfiguration syslogConfiguration) {
        this.syslogConfiguration = syslogConfiguration;
    }

    public ModifySyslogConfigurationResponse withSyslogConfiguration(SyslogConfiguration syslogConfiguration) {
        this.syslogConfiguration = syslogConfiguration;
        return this;
    }

    @Override
    public String toString() {
        return "ModifySyslogConfigurationResponse\n" + syslogConfiguration;
    }
}

/*
 * Returned by the list GET on ssl-configurations, holding the SSLConfiguration entries as the
 * sslConfigurations element. Two fluent setters accept either an existing List or the entries one
 * by one.
 */
package com.pelsavio.ds.network.rest.object.sslconfiguration;

import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement (name = "ListSSLConfigurationsResponse")
public class ListSSLConfigurationsResponse {

    private List<SSLConfiguration> sslConfigurations;

    @XmlElement(required = true, name = "sslConfigurations")
    public List<SSLConfiguration> getSSLConfigurations() {
        return sslConfigurations;
    }

    public void setSSLConfigurations(List<SSLConfiguration> sslConfigurations) {
        this.sslConfigurations = sslConfigurations;
    }

    public ListSSLConfigurationsResponse withSSLConfigurations(List<SSLConfiguration> sslConfigurations) {
        this.sslConfigurations = sslConfigurations;
        return this;
    }

    // Arrays.asList gives a fixed-size list backed by the varargs array, so add or remove on it
    // later throws UnsupportedOperationException. Calling with no arguments gives an empty list.
    public ListSSLConfigurationsResponse withSSLConfigurations(SSLConfiguration... configurations) {
        this.sslConfigurations = Arrays.asList(configurations);
        return this;
    }

}

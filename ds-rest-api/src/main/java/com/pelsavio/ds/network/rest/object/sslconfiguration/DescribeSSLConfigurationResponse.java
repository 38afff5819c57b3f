/*
 * Returned by the GET on ssl-configurations/{id}, wrapping the single SSLConfiguration for that id
 * under the element sslConfiguration.
 */
package com.pelsavio.ds.network.rest.object.sslconfiguration;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement (name = "DescribeSSLConfigurationResponse")
public class DescribeSSLConfigurationResponse {

    private SSLConfiguration sslConfiguration;

    @XmlElement(required = true, name = "sslConfiguration")
    public SSLConfiguration getSSLConfiguration() {
        return sslConfiguration;
    }

    public void setSSLConfiguration(SSLConfiguration sslConfiguration) {
        this.sslConfiguration = sslConfiguration;
    }

    // Sets the field and returns this, so the response can be filled in the same expression that
    // creates it.
    public DescribeSSLConfigurationResponse withSSLConfiguration(SSLConfiguration sslConfiguration) {
        this.sslConfiguration = sslConfiguration;
        return this;
    }

}

/*
 * Carries the body of the POST on ssl-configurations/{id}, wrapping the SSLConfiguration whose
 * values update the configuration named by the path id.
 */
package com.pelsavio.ds.network.rest.object.sslconfiguration;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement (name = "ModifySSLConfigurationRequest")
public class ModifySSLConfigurationRequest {

    private SSLConfiguration sslConfiguration;

    @XmlElement(required = true, name = "sslConfiguration")
    public SSLConfiguration getSSLConfiguration() {
        return sslConfiguration;
    }

    public void setSSLConfiguration(SSLConfiguration sslConfiguration) {
        this.sslConfiguration = sslConfiguration;
    }

    // Sets the field and returns this for chained construction.
    public ModifySSLConfigurationRequest withSSLConfiguration(SSLConfiguration sslConfiguration) {
        this.sslConfiguration = sslConfiguration;
        return this;
    }

}

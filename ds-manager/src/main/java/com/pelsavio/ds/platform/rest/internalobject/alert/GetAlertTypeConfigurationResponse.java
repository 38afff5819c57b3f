/*
 * Carries two strings as a JAXB root element named getAlertTypeConfigurationResponse, filled
 * through plain setters and read back through matching getters.
 */
package com.pelsavio.ds.platform.rest.internalobject.alert;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The name and description of one alert type.
 */
@XmlRootElement(name = "getAlertTypeConfigurationResponse")
public class GetAlertTypeConfigurationResponse {

    /**
     * Both fields start null and stay null until their setters run.
     */
    private String alert;
    private String description;

    public String getAlert() {
        return alert;
    }

    public void setAlert(String alert) {
        this.alert = alert;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}

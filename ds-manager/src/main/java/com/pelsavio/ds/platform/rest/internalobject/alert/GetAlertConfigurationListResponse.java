/*
 * Wraps a list of alert type configuration responses as the XML root element
 * getAlertConfigurationListResponse.
 */
package com.pelsavio.ds.platform.rest.internalobject.alert;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "getAlertConfigurationListResponse")
public class GetAlertConfigurationListResponse {

    /**
     * Null until the setter is called; the getter returns the stored list itself, not a copy.
     */
    private List<AlertTypeConfigurationResponse> alertTypeConfigurationResponse;

    public List<AlertTypeConfigurationResponse> getAlertTypeConfigurationResponse() {
        return alertTypeConfigurationResponse;
    }

    public void setAlertTypeConfigurationResponse(List<AlertTypeConfigurationResponse> alertTypeConfigurationResponse) {
        this.alertTypeConfigurationResponse = alertTypeConfigurationResponse;
    }
}

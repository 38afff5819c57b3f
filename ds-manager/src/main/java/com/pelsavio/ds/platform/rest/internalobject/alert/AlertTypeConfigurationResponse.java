package com.pelsavio.ds.platform.rest.internalobject.alert;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * One alert type in the list of alert configurations: its name, whether it is on and its severity.
 */
@XmlRootElement(name = "alertTypeConfigurationResponse")
public class AlertTypeConfigurationResponse {

    private String alert;
    private boolean alertOn;
    private String severity;

    public String getAlert() {
        return alert;
    }

    public void setAlert(String alert) {
        this.alert = alert;
    }

    public boolean isAlertOn() {
        return alertOn;
    }

    public void setAlertOn(boolean alertOn) {
        this.alertOn = alertOn;
    }

    public String getSeverity() {
        return severity;
    }

    public void setSeverity(String severity) {
        this.severity = severity;
    }
}

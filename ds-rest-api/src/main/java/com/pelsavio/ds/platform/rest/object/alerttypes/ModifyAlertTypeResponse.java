/*
 * Root element ModifyAlertTypeResponse wrapping one required AlertType as returned after a change;
 * withAlertType sets it and returns this for chaining.
 */
package com.pelsavio.ds.platform.rest.object.alerttypes;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ModifyAlertTypeResponse")
public class ModifyAlertTypeResponse {
    private AlertType AlertType;

    @XmlElement(required = true)
    public AlertType getAlertType() { return AlertType; }
    public void setAlertType(AlertType AlertType) { this.AlertType = AlertType; }

    public ModifyAlertTypeResponse withAlertType(AlertType AlertType)
    {
        this.AlertType = AlertType;
        return this;
    }
}

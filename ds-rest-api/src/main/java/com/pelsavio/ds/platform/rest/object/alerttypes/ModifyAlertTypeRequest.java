/*
 * Root element ModifyAlertTypeRequest carrying one required AlertType with the settings to apply;
 * withAlertType sets it and returns this.
 */
package com.pelsavio.ds.platform.rest.object.alerttypes;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ModifyAlertTypeRequest")
public class ModifyAlertTypeRequest {
    private AlertType AlertType;

    /**
     * JAXB needs a no-argument constructor to create this object when unmarshalling a request.
     */
    public ModifyAlertTypeRequest() { }

    @XmlElement(required = true)
    public AlertType getAlertType() { return AlertType; }
    public void setAlertType(AlertType AlertType) { this.AlertType = AlertType; }

    public ModifyAlertTypeRequest withAlertType(AlertType AlertType)
    {
        this.AlertType = AlertType;
        return this;
    }
}

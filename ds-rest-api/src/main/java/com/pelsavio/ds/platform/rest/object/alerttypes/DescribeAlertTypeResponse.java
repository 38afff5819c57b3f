/*
 * Wraps one AlertType as the DescribeAlertTypeResponse root element, where it is a required
 * element; withAlertType sets it and returns this for chaining.
 */
package com.pelsavio.ds.platform.rest.object.alerttypes;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "DescribeAlertTypeResponse")
public class DescribeAlertTypeResponse {
    private AlertType AlertType;

    @XmlElement(required = true)
    public AlertType getAlertType() { return AlertType; }
    public void setAlertType(AlertType AlertType) { this.AlertType = AlertType; }

    public DescribeAlertTypeResponse withAlertType(AlertType AlertType)
    {
        this.AlertType = AlertType;
        return this;
    }
}

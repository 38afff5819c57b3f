/*
 * Wraps a single Alert as the DescribeAlertResponse root element, where the alert is a required
 * element; withAlert sets it and returns this for chaining.
 */
package com.pelsavio.ds.platform.rest.object.alerts;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "DescribeAlertResponse")
public class DescribeAlertResponse {
    private Alert alert;

    @XmlElement(required = true)
    public Alert getAlert() { return alert; }
    public void setAlert(Alert alert) { this.alert = alert; }

    public DescribeAlertResponse withAlert(Alert alert)
    {
        this.alert = alert;
        return this;
    }
}

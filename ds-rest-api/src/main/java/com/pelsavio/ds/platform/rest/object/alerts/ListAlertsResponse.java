/*
 * Root element ListAlertsResponse holding a list of Alert objects, which starts as an empty
 * ArrayList that addAlert appends to. Unlike Alert.getTargets, getAlerts gives the list even when
 * it is empty.
 */
package com.pelsavio.ds.platform.rest.object.alerts;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ListAlertsResponse")
public class ListAlertsResponse {
    private List<Alert> alerts = new ArrayList<>();

    @XmlElement(required = true)
    public List<Alert> getAlerts() { return alerts; }
    public void setAlerts(List<Alert> alerts) { this.alerts = alerts; }

    /**
     * Replaces the list reference, so a later addAlert appends to the caller's list and needs it
     * to be modifiable.
     */
    public ListAlertsResponse withAlerts(List<Alert> alerts)
    {
        this.alerts = alerts;
        return this;
    }
    public void addAlert(Alert alert)
    {
        this.alerts.add(alert);
    }
}

/*
 * Root element ListAlertTypesResponse holding a list of AlertType objects. The list starts as an
 * empty ArrayList, addAlertType appends to it, and getAlertTypes gives it even when it is empty.
 */
package com.pelsavio.ds.platform.rest.object.alerttypes;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ListAlertTypesResponse")
public class ListAlertTypesResponse {
    private List<AlertType> alertTypes = new ArrayList<AlertType>();

    @XmlElement(required = true)
    public List<AlertType> getAlertTypes() { return alertTypes; }
    /**
     * Replaces the whole list with the caller's reference; a later addAlertType appends to that
     * list, so it must be modifiable.
     */
    public void setAlertType(List<AlertType> alertTypes) { this.alertTypes = alertTypes; }

    public ListAlertTypesResponse withAlertType(List<AlertType> alertTypes)
    {
        this.alertTypes = alertTypes;
        return this;
    }

    public void addAlertType(AlertType alertType) {
        this.alertTypes.add(alertType);
    }
}

/*
 * Wraps a single required drift Action, either allow or block, that is applied to a drifted item.
 */
package com.pelsavio.ds.appcontrol.rest.object.drift;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Describes whether the drifted item is either allowed or blocked.
 */
@XmlRootElement
public class ActionRequest {
    private Action action;

    /**
     * JAXB needs this no-argument constructor to create the object while unmarshalling.
     */
    public ActionRequest(){}

    public ActionRequest(Action action){
        this.action = action;
    }

    @XmlElement(required = true)
    public Action getAction() {
        return action;
    }
    public void setAction(Action action) {
        this.action = action;
    }
}

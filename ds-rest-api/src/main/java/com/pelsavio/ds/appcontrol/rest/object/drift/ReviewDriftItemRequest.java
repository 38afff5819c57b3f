/*
 * JAXB-bound request body that carries a single Action, marked as a required element when it is
 * bound.
 */
package com.pelsavio.ds.appcontrol.rest.object.drift;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ReviewDriftItemRequest")
public class ReviewDriftItemRequest {
    private Action action;

    @XmlElement(required = true)
    public Action getAction() {
        return action;
    }

    public void setAction(Action action) {
        this.action = action;
    }

    /**
     * Sets the action and returns this object, so the request can be built in one chained
     * expression.
     */
    public ReviewDriftItemRequest withAction(Action action) {
        this.action = action;
        return this;
    }
}

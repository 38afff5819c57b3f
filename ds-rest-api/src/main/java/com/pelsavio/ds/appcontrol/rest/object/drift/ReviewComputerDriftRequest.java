/*
 * JAXB-bound request under the root ReviewComputerDriftRequest that pairs a required
 * DriftQueryScope, holding a time range and filters, with a required Action. Each field has a
 * setter and a chaining with-method returning this, and both fields stay null until set.
 */
package com.pelsavio.ds.appcontrol.rest.object.drift;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ReviewComputerDriftRequest")
public class ReviewComputerDriftRequest {
    private DriftQueryScope scope;
    private Action action;

    @XmlElement(required = true)
    public DriftQueryScope getScope() {
        return this.scope;
    }

    public void setScope(DriftQueryScope scope) {
        this.scope = scope;
    }

    public ReviewComputerDriftRequest withScope(DriftQueryScope scope) {
        this.scope = scope;
        return this;
    }

    @XmlElement(required = true)
    public Action getAction() {
        return this.action;
    }

    public void setAction(Action action) {
        this.action = action;
    }

    public ReviewComputerDriftRequest withAction(Action action) {
        this.action = action;
        return this;
    }
}

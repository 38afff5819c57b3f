/*
 * JAXB-bound request under the root ReviewApplicationDriftRequest that pairs a required
 * ScopeWithHostGroup with a required Action. Each field has a setter and a chaining with-method
 * returning this, and both fields stay null until set.
 */
package com.pelsavio.ds.appcontrol.rest.object.drift;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ReviewApplicationDriftRequest")
public class ReviewApplicationDriftRequest {
    private ScopeWithHostGroup scope;
    /**
     * Its value comes only from a setter, a with-method or unmarshalled input.
     */
    private Action action;

    @XmlElement(required = true)
    public ScopeWithHostGroup getScope() {
        return this.scope;
    }

    public void setScope(ScopeWithHostGroup scope) {
        this.scope = scope;
    }

    public ReviewApplicationDriftRequest withScope(ScopeWithHostGroup scope) {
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

    public ReviewApplicationDriftRequest withAction(Action action) {
        this.action = action;
        return this;
    }
}

/*
 * JAXB-bound request body that wraps one required ScopeWithHostGroup under the root
 * DescribeDriftRequest. The no-argument constructor, which JAXB needs for unmarshalling, leaves
 * scope null; the other constructor, setScope and the chaining withScope all write the same field.
 */
package com.pelsavio.ds.appcontrol.rest.object.drift;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "DescribeDriftRequest")
public class DescribeDriftRequest {
    public DescribeDriftRequest() {
    }

    public DescribeDriftRequest(ScopeWithHostGroup scope) {
        this.scope = scope;
    }

    private ScopeWithHostGroup scope;

    @XmlElement(required = true)
    public ScopeWithHostGroup getScope() {
        return scope;
    }

    public void setScope(ScopeWithHostGroup scope) {
        this.scope = scope;
    }

    public DescribeDriftRequest withScope(ScopeWithHostGroup scope) {
        this.scope = scope;
        return this;
    }
}

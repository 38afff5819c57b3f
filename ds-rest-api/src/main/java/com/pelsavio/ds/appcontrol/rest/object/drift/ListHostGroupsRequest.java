/*
 * JAXB-bound request wrapping a required DriftQueryScope, which carries a time range and property
 * filters, under the root ListHostGroupsRequest. The constructor, setter and chaining withScope
 * all write the same field.
 */
package com.pelsavio.ds.appcontrol.rest.object.drift;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ListHostGroupsRequest")
public class ListHostGroupsRequest {

    public ListHostGroupsRequest() {
    }

    public ListHostGroupsRequest(DriftQueryScope scope) {
        this.scope = scope;
    }

    private DriftQueryScope scope;

    @XmlElement(required = true)
    public DriftQueryScope getScope() {
        return scope;
    }

    public void setScope(DriftQueryScope scope) {
        this.scope = scope;
    }

    public ListHostGroupsRequest withScope(DriftQueryScope scope) {
        this.scope = scope;
        return this;
    }
}

/*
 * JAXB-bound request pairing a ScopeWithHostGroup with long count and start paging values. Since
 * @XmlRootElement gives no name, JAXB derives the root element name from the class name. It has no
 * chaining methods, and no element is marked required.
 */
package com.pelsavio.ds.appcontrol.rest.object.drift;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class OccurrencesForApplicationRequest {

    @XmlElement()
    public ScopeWithHostGroup getScope() {
        return scope;
    }

    public void setScope(ScopeWithHostGroup scope) {
        this.scope = scope;
    }

    @XmlElement()
    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }

    @XmlElement()
    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    private ScopeWithHostGroup scope;
    private long count;
    private long start;
}

/*
 * JAXB-bound response carrying the root DriftHostGroup of a host group tree under
 * ListHostGroupsResponse. The getter and setter are named for driftHostGroup, so JAXB binds the
 * property under that name rather than the field's name hostGroup.
 */
package com.pelsavio.ds.appcontrol.rest.object.drift;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ListHostGroupsResponse")
public class ListHostGroupsResponse {

    public ListHostGroupsResponse() {
    }

    public ListHostGroupsResponse(DriftHostGroup hostGroup) {
        this.hostGroup = hostGroup;
    }

    private DriftHostGroup hostGroup;

    @XmlElement(required = true)
    public DriftHostGroup getDriftHostGroup() {
        return hostGroup;
    }

    public void setDriftHostGroup(DriftHostGroup hostGroup) {
        this.hostGroup = hostGroup;
    }

    public ListHostGroupsResponse withDriftHostGroup(DriftHostGroup hostGroup) {
        this.hostGroup = hostGroup;
        return this;
    }
}

/*
 * Adds two optional identifiers to the inherited DriftQueryScope fields, an Integer host group ID
 * and a Long smart folder ID, and binds them under the root element scope.
 */
package com.pelsavio.ds.appcontrol.rest.object.drift;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * scope with hostgroup / smartfolder information
 */
@XmlRootElement(name = "scope")
public class ScopeWithHostGroup extends DriftQueryScope {

    /**
     * Stays null when unset, and its getter is not required, so an absent element leaves it null.
     */
    private Integer hostGroupID;

    private Long smartFolderID;

    @XmlElement(required = false)
    public Integer getHostGroupID() {
        return hostGroupID;
    }

    public void setHostGroupID(Integer hostGroupID) {
        this.hostGroupID = hostGroupID;
    }

    public ScopeWithHostGroup withHostGroupID(Integer hostGroupID) {
        this.hostGroupID = hostGroupID;
        return this;
    }

    @XmlElement(required = false)
    public Long getSmartFolderID() {
        return smartFolderID;
    }

    public void setSmartFolderID(Long smartFolderID) {
        this.smartFolderID = smartFolderID;
    }

    /**
     * Each with method sets only its own field and returns this, so both IDs can be set in one
     * chain.
     */
    public ScopeWithHostGroup withSmartFolderID(Long smartFolderID) {
        this.smartFolderID = smartFolderID;
        return this;
    }
}

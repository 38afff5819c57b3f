/*
 * Pairs a module code with an integer affinity state and a group flag for XML transfer.
 */
package com.pelsavio.ds.platform.rest.internalobject.host;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "affinityElement")
public class AffinityElement {

    private String moduleCode;
    private Integer state;
    /**
     * The no-argument and two-argument constructors both leave isGroup false. Only the
     * three-argument constructor or setIsGroup can make it true or null.
     */
    private Boolean isGroup = new Boolean(false);

    public AffinityElement() {

    }

    public AffinityElement(String moduleCode, Integer state) {
        this.moduleCode = moduleCode;
        this.state = state;
        this.isGroup = false;
    }

    public AffinityElement(String moduleCode, Integer state, Boolean isGroup) {
        this.moduleCode = moduleCode;
        this.state = state;
        this.isGroup = isGroup;
    }

    public String getModuleCode() {
        return moduleCode;
    }

    public Integer getState() {
        return state;
    }

    public void setModuleCode(String moduleCode) {
        this.moduleCode = moduleCode;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    /**
     * Because the accessors are named getIsGroup and setIsGroup, the bean property name is
     * isGroup.
     */
    public void setIsGroup(Boolean isGroup) {
        this.isGroup = isGroup;
    }

    public Boolean getIsGroup() {
        return isGroup;
    }

}

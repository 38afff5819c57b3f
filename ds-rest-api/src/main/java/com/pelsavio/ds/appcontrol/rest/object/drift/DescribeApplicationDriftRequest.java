/*
 * Declares the request for application drift. It carries a required ScopeWithHostGroup and
 * optional count and start values for paging, each of which can be set through a setter or a
 * chained withX method.
 */
package com.pelsavio.ds.appcontrol.rest.object.drift;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "DescribeApplicationDriftRequest")
public class DescribeApplicationDriftRequest {
    private ScopeWithHostGroup scope;
    /**
     * As primitives, count and start read 0 when absent, so an unset value cannot be told apart
     * from an explicit 0.
     */
    private int count;
    private int start;


    /**
     * JAXB needs this no-argument constructor to unmarshal the request.
     */
    public DescribeApplicationDriftRequest(){
    }

    public DescribeApplicationDriftRequest(ScopeWithHostGroup scope){
        this.scope = scope;
    }

    @XmlElement(required = true)
    public ScopeWithHostGroup getScope() {
        return scope;
    }

    public void setScope(ScopeWithHostGroup scope) {
        this.scope = scope;
    }

    /**
     * Sets the field directly and returns this, so calls can be chained.
     */
    public DescribeApplicationDriftRequest withScope(ScopeWithHostGroup scope){
        this.scope = scope;
        return this;
    }

    @XmlElement(required = false)
    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public DescribeApplicationDriftRequest withCount(int count){
        this.count = count;
        return this;
    }

    @XmlElement(required = false)
    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public DescribeApplicationDriftRequest withStart(int start){
        this.start = start;
        return this;
    }


}

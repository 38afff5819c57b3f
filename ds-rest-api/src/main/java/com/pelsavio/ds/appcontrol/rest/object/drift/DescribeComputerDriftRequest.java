/*
 * Declares the request for computer drift. It carries a required DriftQueryScope plus optional
 * count and start values for paging, which can be set through setters or chained withX methods.
 */
package com.pelsavio.ds.appcontrol.rest.object.drift;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "DescribeComputerDriftRequest")
public class DescribeComputerDriftRequest {
    private DriftQueryScope scope;
    /**
     * Primitive ints default to 0, so a missing count or start arrives as 0 and cannot be told
     * apart from a 0 that was sent.
     */
    private int count;
    private int start;

    /**
     * JAXB needs this no-argument constructor to unmarshal the request.
     */
    public DescribeComputerDriftRequest(){
    }

    public DescribeComputerDriftRequest(DriftQueryScope scope){
        this.scope = scope;
    }

    @XmlElement(required = true)
    public DriftQueryScope getScope() {
        return scope;
    }

    public void setScope(DriftQueryScope scope) {
        this.scope = scope;
    }

    /**
     * Assigns the field directly and returns this, so calls can be chained.
     */
    public DescribeComputerDriftRequest withScope(DriftQueryScope scope){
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

    public DescribeComputerDriftRequest withCount(int count){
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

    public DescribeComputerDriftRequest withStart(int start){
        this.start = start;
        return this;
    }


}

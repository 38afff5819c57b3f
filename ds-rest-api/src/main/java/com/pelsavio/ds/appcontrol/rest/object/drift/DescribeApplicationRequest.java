/*
 * Declares the JAXB root element DescribeApplicationRequest, which holds a single required
 * ScopeWithHostGroup. It can be set through a constructor, a setter or the chained withScope.
 */
package com.pelsavio.ds.appcontrol.rest.object.drift;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "DescribeApplicationRequest")
public class DescribeApplicationRequest {
    private ScopeWithHostGroup scope;

    /**
     * JAXB needs this no-argument constructor when unmarshalling.
     */
    public DescribeApplicationRequest(){
    }

    public DescribeApplicationRequest(ScopeWithHostGroup scope){
        this.scope = scope;
    }

    public DescribeApplicationRequest withScope(ScopeWithHostGroup scope){
        this.scope = scope;
        return this;
    }

    @XmlElement(required = true)
    public ScopeWithHostGroup getScope() {
        return scope;
    }

    public void setScope(ScopeWithHostGroup scope) {
        this.scope = scope;
    }

}

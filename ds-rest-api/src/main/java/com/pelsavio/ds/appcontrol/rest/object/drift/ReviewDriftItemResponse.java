/*
 * JAXB-bound reply for reviewing one drift item, holding a single decision log ID written as a
 * required element.
 */
package com.pelsavio.ds.appcontrol.rest.object.drift;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ReviewDriftItemResponse")
public class ReviewDriftItemResponse {

    private Long decisionLogID;

    @XmlElement(required = true)
    public Long getDecisionLogID() {
        return decisionLogID;
    }

    public void setDecisionLogID(Long decisionLogID) {
        this.decisionLogID = decisionLogID;
    }

    /**
     * Has the same effect as setDecisionLogID but returns this instance, so construction and
     * return can be chained.
     */
    public ReviewDriftItemResponse withDecisionLog(Long decisionLogID) {
        this.decisionLogID = decisionLogID;
        return this;
    }

}

/*
 * JAXB-bound response carrying one decision log id under the root ReviewApplicationDriftResponse.
 */
package com.pelsavio.ds.appcontrol.rest.object.drift;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ReviewApplicationDriftResponse")
public class ReviewApplicationDriftResponse {
    private Long decisionLogID;

    @XmlElement(required = true)
    public Long getDecisionLogID() {
        return this.decisionLogID;
    }

    public void setDecisionLogID(Long decisionLogID) {
        this.decisionLogID = decisionLogID;
    }

    /**
     * Sets decisionLogID just as the setter does and returns this. The boxed Long allows null even
     * though the element is marked required.
     */
    public ReviewApplicationDriftResponse withDecisionLog(Long decisionLogID) {
        this.decisionLogID = decisionLogID;
        return this;
    }
}

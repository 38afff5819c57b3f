/*
 * JAXB-bound response body holding one DriftItemDetails element under the root name
 * DescribeDriftDetailsResponse. The getter marks the element required, and withDriftItemDetails
 * writes the same field as the setter but returns this so calls can be chained.
 */
package com.pelsavio.ds.appcontrol.rest.object.drift;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "DescribeDriftDetailsResponse")
public class DescribeDriftDetailsResponse {
    private DriftItemDetails driftItemDetails;

    @XmlElement(required = true)
    public DriftItemDetails getDriftItemDetails() {
        return this.driftItemDetails;
    }

    public void setDriftItemDetails(DriftItemDetails driftItemDetails) {
        this.driftItemDetails = driftItemDetails;
    }

    public DescribeDriftDetailsResponse withDriftItemDetails(DriftItemDetails driftItemDetails) {
        this.driftItemDetails = driftItemDetails;
        return this;
    }
}

/*
 * JAXB-bound response holding one required Histogram under the root DescribeDriftResponse.
 * setHistogram and the chaining withHistogram write the same field, which stays null until one of
 * them is called.
 */
package com.pelsavio.ds.appcontrol.rest.object.drift;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "DescribeDriftResponse")
public class DescribeDriftResponse {
    @XmlElement(required = true)
    public Histogram getHistogram() {
        return histogram;
    }

    public void setHistogram(Histogram histogram) {
        this.histogram = histogram;
    }

    public DescribeDriftResponse withHistogram(Histogram histogram) {
        this.histogram = histogram;
        return this;
    }

    private Histogram histogram;
}

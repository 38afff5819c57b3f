/*
 * JAXB-bound pair of nullable Long bounds, start and end, both optional elements, built empty,
 * through the two-argument constructor, or by chaining withStart and withEnd.
 */
package com.pelsavio.ds.appcontrol.rest.object.drift;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class TimeRange {

    private Long start;
    private Long end;

    /**
     * JAXB needs this no-argument constructor to create the object before it fills in the fields.
     */
    public TimeRange() {
    }

    public TimeRange(Long start, Long end) {
        this.start = start;
        this.end = end;
    }

    @XmlElement(required = false)
    public Long getStart() {
        return start;
    }

    public void setStart(Long start) {
        this.start = start;
    }

    public TimeRange withStart(Long start) {
        this.start = start;
        return this;
    }

    @XmlElement(required = false)
    public Long getEnd() {
        return end;
    }

    public void setEnd(Long end) {
        this.end = end;
    }

    public TimeRange withEnd(Long end) {
        this.end = end;
        return this;
    }
}

package com.pelsavio.ds.appcontrol.rest.object.drift;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The root element is named scope, not after the class.
 */
@XmlRootElement(name = "scope")
public class DriftQueryScope {

    public DriftQueryScope() {
    }

    /**
     * Builds the time range from the given bounds and adds a new PropertyFilter. The no-argument
     * constructor leaves both null.
     */
    public DriftQueryScope(Long startTime, Long endTime) {
        this.timeRange = new TimeRange(startTime, endTime);
        this.filter = new PropertyFilter();
    }

    private TimeRange timeRange;
    private PropertyFilter filter;

    @XmlElement(required = true)
    public TimeRange getTimeRange() {
        return timeRange;
    }

    public void setTimeRange(TimeRange timeRange) {
        this.timeRange = timeRange;
    }

    public DriftQueryScope withTimeRange(TimeRange timeRange) {
        this.timeRange = timeRange;
        return this;
    }

    @XmlElement(required = true)
    public PropertyFilter getFilter() {
        return filter;
    }

    public void setFilter(PropertyFilter filter) {
        this.filter = filter;
    }

    public DriftQueryScope withFilter(PropertyFilter filter) {
        this.filter = filter;
        return this;
    }
}

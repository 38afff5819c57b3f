package com.pelsavio.ds.appcontrol.rest.object.drift;

import java.util.ArrayList;
import java.util.List;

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
     * Builds the time range from the given bounds, with no filters. The no-argument constructor
     * leaves the time range null.
     */
    public DriftQueryScope(Long startTime, Long endTime) {
        this.timeRange = new TimeRange(startTime, endTime);
    }

    private TimeRange timeRange;
    private List<PropertyFilter> filters = new ArrayList<PropertyFilter>();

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

    /**
     * Every filter must hold; an empty list filters nothing. A null list set from outside reads
     * as empty.
     */
    @XmlElement(required = false)
    public List<PropertyFilter> getFilters() {
        if (filters == null) {
            filters = new ArrayList<PropertyFilter>();
        }
        return filters;
    }

    public void setFilters(List<PropertyFilter> filters) {
        this.filters = filters;
    }

    public DriftQueryScope withFilters(List<PropertyFilter> filters) {
        this.filters = filters;
        return this;
    }

    public DriftQueryScope withFilter(PropertyFilter filter) {
        getFilters().add(filter);
        return this;
    }
}

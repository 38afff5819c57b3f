/*
 * JAXB response carrying a list of performance profiles, filled either by replacing the whole list
 * or by appending one profile at a time.
 */
package com.pelsavio.ds.platform.rest.object.performanceprofiles;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ListPerformanceProfilesResponse")
public class ListPerformanceProfilesResponse
{
    private List<PerformanceProfile> performanceProfiles = new ArrayList<>();

    @XmlElement(required = true)
    public List<PerformanceProfile> getPerformanceProfiles()
    {
        return performanceProfiles;
    }

    /**
     * Stores the caller's list by reference; a null or fixed-size list here makes a later
     * addPerformanceProfile throw.
     */
    public void setPerformanceProfile(List<PerformanceProfile> performanceProfiles)
    {
        this.performanceProfiles = performanceProfiles;
    }

    public ListPerformanceProfilesResponse withPerformanceProfiles(List<PerformanceProfile> performanceProfiles) {
        this.performanceProfiles = performanceProfiles;
        return this;
    }

    public ListPerformanceProfilesResponse withPerformanceProfiles(PerformanceProfile... profiles) {
        // Copies into a new ArrayList because Arrays.asList returns a fixed-size list; without the
        // copy, addPerformanceProfile would throw UnsupportedOperationException.
        this.performanceProfiles = new ArrayList<>(Arrays.asList(profiles));
        return this;
    }

    public void addPerformanceProfile(PerformanceProfile profile) {
        performanceProfiles.add(profile);
    }
}

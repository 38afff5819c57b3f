/*
 * JAXB response wrapper around one required PerformanceProfile element, marshalled as
 * ModifyPerformanceProfileResponse.
 */
package com.pelsavio.ds.platform.rest.object.performanceprofiles;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ModifyPerformanceProfileResponse")
public class ModifyPerformanceProfileResponse
{

    private PerformanceProfile performanceProfile;

    @XmlElement(required = true)
    public PerformanceProfile getPerformanceProfile()
    {
        return performanceProfile;
    }

    public void setPerformanceProfile(PerformanceProfile performanceProfile)
    {
        this.performanceProfile = performanceProfile;
    }

    /**
     * Assigns the profile and returns this, so a handler can build the response inline; no copy is
     * made, so the response shares the caller's object.
     */
    public ModifyPerformanceProfileResponse withPerformanceProfile(PerformanceProfile performanceProfile)
    {
        this.performanceProfile = performanceProfile;
        return this;
    }
}

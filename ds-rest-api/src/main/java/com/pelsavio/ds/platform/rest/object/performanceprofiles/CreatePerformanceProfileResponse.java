/*
 * JAXB response wrapper carrying one PerformanceProfile as a required element.
 */
package com.pelsavio.ds.platform.rest.object.performanceprofiles;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "CreatePerformanceProfileResponse")
public class CreatePerformanceProfileResponse
{

    /**
     * Null until set; the with-method and the setter both assign it by reference, so later edits
     * to the profile object are visible through this response.
     */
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

    public CreatePerformanceProfileResponse withPerformanceProfile(PerformanceProfile performanceProfile)
    {
        this.performanceProfile = performanceProfile;
        return this;
    }
}

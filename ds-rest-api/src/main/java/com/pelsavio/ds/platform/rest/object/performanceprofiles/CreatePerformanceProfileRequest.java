/*
 * JAXB request wrapper around a single PerformanceProfile, declared required in the generated
 * schema.
 */
package com.pelsavio.ds.platform.rest.object.performanceprofiles;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "CreatePerformanceProfileRequest")
public class CreatePerformanceProfileRequest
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
     * Stores the given profile by reference and returns this, so it chains after construction, for
     * example new CreatePerformanceProfileRequest().withPerformanceProfile(p).
     */
    public CreatePerformanceProfileRequest withPerformanceProfile(PerformanceProfile performanceProfile)
    {
        this.performanceProfile = performanceProfile;
        return this;
    }
}

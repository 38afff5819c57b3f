/*
 * JAXB request wrapper around one required PerformanceProfile element.
 */
package com.pelsavio.ds.platform.rest.object.performanceprofiles;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ModifyPerformanceProfileRequest")
public class ModifyPerformanceProfileRequest
{

    /**
     * Null until assigned by the setter or withPerformanceProfile. Both keep the reference they
     * are given, and the with-method returns this for chaining.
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

    public ModifyPerformanceProfileRequest withPerformanceProfile(PerformanceProfile performanceProfile)
    {
        this.performanceProfile = performanceProfile;
        return this;
    }
}

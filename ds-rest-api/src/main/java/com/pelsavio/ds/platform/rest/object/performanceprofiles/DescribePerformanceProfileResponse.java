/*
 * JAXB response wrapper returning a single PerformanceProfile, marshalled under the
 * DescribePerformanceProfileResponse root element.
 */
package com.pelsavio.ds.platform.rest.object.performanceprofiles;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "DescribePerformanceProfileResponse")
public class DescribePerformanceProfileResponse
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
     * Same assignment as setPerformanceProfile but returns this, letting a caller build and return
     * the response in one expression.
     */
    public DescribePerformanceProfileResponse withPerformanceProfile(PerformanceProfile performanceProfile)
    {
        this.performanceProfile = performanceProfile;
        return this;
    }
}

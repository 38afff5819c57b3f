/*
 * Role ARN and external id pair that add and update requests accept as their crossAccountRole
 * element, carried alongside the optional AwsCredentials and the useInstanceRole flag.
 */
package com.pelsavio.ds.platform.rest.object.cloud;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "crossAccountRole")
public class CrossAccountRole
{
    private String roleArn;
    private String externalId;

    @XmlElement(required = true, defaultValue = "")
    public String getRoleArn()
    {
        return this.roleArn;
    }

    public void setRoleArn(String arn)
    {
        this.roleArn = arn;
    }

    @XmlElement(required = true, defaultValue = "")
    public String getExternalId()
    {
        return this.externalId;
    }

    public void setExternalId(String externalId)
    {
        this.externalId = externalId;
    }

    /**
     * Sets the same field as setRoleArn and returns this, so both values can be filled in one
     * chained call.
     */
    public CrossAccountRole withRoleArn(String roleArn)
    {
        this.roleArn = roleArn;
        return this;
    }

    public CrossAccountRole withExternalId(String externalId)
    {
        this.externalId = externalId;
        return this;
    }
}

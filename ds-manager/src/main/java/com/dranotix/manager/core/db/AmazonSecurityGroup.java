package com.dranotix.manager.core.db;

/**
 * An AWS security group that an instance belongs to, as its cloud record lists it.
 */
public class AmazonSecurityGroup
{
    private final String securityGroupID;
    private final String name;

    public AmazonSecurityGroup(String securityGroupID, String name)
    {
        this.securityGroupID = securityGroupID;
        this.name = name;
    }

    /**
     * The group's ID in AWS, such as sg-0123abcd.
     */
    public String getSecurityGroupID()
    {
        return securityGroupID;
    }

    public String getName()
    {
        return name;
    }
}

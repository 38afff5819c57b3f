/*
 * Read model of a stored AWS account, marshalled by JAXB: internal id, account id, alias, access
 * key, seed region, instance-role flag, cross-account role ARN, last sync time, per-region counts
 * as a list of AwsRegion, and the WorkSpaces flag. Unlike the request types, the role is flattened
 * to its ARN string and the credentials to a single access key string, and the class has no field
 * for a secret key. Every field has both a setter and a chaining with-method that write it the
 * same way.
 */
package com.pelsavio.ds.platform.rest.object.cloud;

import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "GetAwsAccountResponse")
public class GetAwsAccountResponse
{
	private Integer internalId;
	/**
	 * This field-level annotation names the element accountID, while the with-method and setter
	 * use the spelling accountId.
	 */
	@XmlElement(name = "accountID", required = true)
	private String accountId;
	private String accountAlias;
	private String accessKey;
	private String seedRegion;
	/**
	 * Primitive, so it always marshals, as false when never set.
	 */
	private boolean useInstanceRole;
	private String crossAccountRoleArn;
	/**
	 * The Date reference passed to the setter or with-method is stored as is, so later changes to
	 * that Date object show up here.
	 */
	private Date lastSyncTime;
	/**
	 * Holds the caller's list itself, not a copy; a null list leaves the element out of the XML
	 * entirely.
	 */
	private List<AwsRegion> syncedRegions;
	/**
	 * Primitive here, unlike the boxed flag in the request types, so the response always states
	 * true or false.
	 */
	private boolean workspacesEnabled;

	@XmlElement(required = true)
	public Integer getInternalId()
	{
		return internalId;
	}

	public void setInternalId(Integer internalId)
	{
		this.internalId = internalId;
	}

	public String getAccountID()
	{
		return accountId;
	}

	public void setAccountId(String accountID)
	{
		this.accountId = accountID;
	}

	@XmlElement(required = true)
	public String getAccountAlias()
	{
		return accountAlias;
	}

	public void setAccountAlias(String accountAlias)
	{
		this.accountAlias = accountAlias;
	}

	@XmlElement(required = true)
	public String getAccessKey()
	{
		return accessKey;
	}

	public void setAccessKey(String accessKey)
	{
		this.accessKey = accessKey;
	}

	@XmlElement(required = true)
	public String getSeedRegion()
	{
		return seedRegion;
	}

	public void setSeedRegion(String seedRegion)
	{
		this.seedRegion = seedRegion;
	}

	@XmlElement(required = true)
	public boolean isUseInstanceRole()
	{
		return useInstanceRole;
	}

	public void setUseInstanceRole(boolean useInstanceRole)
	{
		this.useInstanceRole = useInstanceRole;
	}

	@XmlElement(required = true)
	public String getCrossAccountRoleArn()
	{
		return crossAccountRoleArn;
	}

	public void setCrossAccountRoleArn(String crossAccountRoleArn)
	{
		this.crossAccountRoleArn = crossAccountRoleArn;
	}

	@XmlElement(required = true)
	public Date getLastSyncTime()
	{
		return lastSyncTime;
	}

	public void setLastSyncTime(Date lastSyncTime)
	{
		this.lastSyncTime = lastSyncTime;
	}

	@XmlElement(required = true)
	public List<AwsRegion> getSyncedRegions()
	{
		return syncedRegions;
	}

	public void setSyncedRegions(List<AwsRegion> syncedRegions)
	{
		this.syncedRegions = syncedRegions;
	}

	public GetAwsAccountResponse withInternalId(Integer internalId)
	{
		this.internalId = internalId;
		return this;
	}
	
	public GetAwsAccountResponse withAccountId(String accountId)
	{
		this.accountId = accountId;
		return this;
	}

	public GetAwsAccountResponse withAccountAlias(String accountAlias)
	{
		this.accountAlias = accountAlias;
		return this;
	}

	public GetAwsAccountResponse withAccessKey(String accessKey)
	{
		this.accessKey = accessKey;
		return this;
	}

	public GetAwsAccountResponse withUseInstanceRole(boolean useInstanceRole)
	{
		this.useInstanceRole = useInstanceRole;
		return this;
	}

	public GetAwsAccountResponse withCrossAccountRoleArn(String crossAccountRoleArn)
	{
		this.crossAccountRoleArn = crossAccountRoleArn;
		return this;
	}

	public GetAwsAccountResponse withLastSyncTime(Date lastSyncTime)
	{
		this.lastSyncTime = lastSyncTime;
		return this;
	}

	public GetAwsAccountResponse withSyncedRegions(List<AwsRegion> syncedRegions)
	{
		this.syncedRegions = syncedRegions;
		return this;
	}

	public GetAwsAccountResponse withSeedRegion(String seedRegion)
	{
		this.seedRegion = seedRegion;
		return this;
	}

	@XmlElement(required = true)
	public boolean isWorkspacesEnabled()
	{
		return workspacesEnabled;
	}

	public void setWorkspacesEnabled(boolean workspacesEnabled)
	{
		this.workspacesEnabled = workspacesEnabled;
	}

	public GetAwsAccountResponse withWorkspacesEnabled(boolean workspacesEnabled)
	{
		this.workspacesEnabled = workspacesEnabled;
		return this;
	}
}

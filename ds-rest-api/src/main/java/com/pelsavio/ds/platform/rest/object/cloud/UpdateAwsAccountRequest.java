/*
 * Request body for changing a stored AWS account, with the same five fields, annotations and
 * chaining methods as AddAwsAccountRequest. The two classes share no base type, so a field added
 * to one has to be added to the other by hand.
 */
package com.pelsavio.ds.platform.rest.object.cloud;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "UpdateAwsAccountRequest")
public class UpdateAwsAccountRequest
{
	/**
	 * Null when the element is absent; nothing here checks which of credentials, role and
	 * instance-role flag are set, or in what combination.
	 */
	private AwsCredentials awsCredentials;
	private CrossAccountRole crossAccountRole;
	/**
	 * Primitive, so a request that omits it still carries false; it cannot hold a null marker the
	 * way workspacesEnabled does.
	 */
	private boolean useInstanceRole;
	private String seedRegion;
	/**
	 * Boxed so that null, meaning an omitted element, stays distinct from an explicit false.
	 */
	private Boolean workspacesEnabled;

	@XmlElement(required = false, defaultValue = "false")
	public boolean getUseInstanceRole()
	{
		return this.useInstanceRole;
	}

	public void setUseInstanceRole(boolean useInstanceRole)
	{
		this.useInstanceRole = useInstanceRole;
	}

	@XmlElement(required = false, defaultValue = "null")
	public AwsCredentials getAwsCredentials()
	{
		return awsCredentials;
	}

	public void setAwsCredentials(AwsCredentials awsCredentials)
	{
		this.awsCredentials = awsCredentials;
	}

	@XmlElement(required = false, defaultValue = "")
	public String getSeedRegion()
	{
		return seedRegion;
	}

	public void setSeedRegion(String seedRegion)
	{
		this.seedRegion = seedRegion;
	}

	@XmlElement(required = false, defaultValue = "null")
	public CrossAccountRole getCrossAccountRole()
	{
		return crossAccountRole;
	}

	public void setCrossAccountRole(CrossAccountRole crossAccountRole)
	{
		this.crossAccountRole = crossAccountRole;
	}

	public UpdateAwsAccountRequest withAwsCredentials(AwsCredentials awsCredentials)
	{
		this.awsCredentials = awsCredentials;
		return this;
	}
	
	public UpdateAwsAccountRequest withUseInstanceRole(boolean useInstanceRole)
	{
		this.useInstanceRole = useInstanceRole;
		return this;
	}

	public UpdateAwsAccountRequest withSeedRegion(String seedRegion)
	{
		this.seedRegion = seedRegion;
		return this;
	}

	public UpdateAwsAccountRequest withCrossAccountRole(CrossAccountRole crossAccountRole)
	{
		this.crossAccountRole = crossAccountRole;
		return this;
	}

	/**
	 * Whether Amazon WorkSpaces of the account are synchronized too; null keeps the stored value.
	 */
	@XmlElement(name = "workspacesEnabled", required = false)
	public Boolean isWorkspacesEnabled()
	{
		return workspacesEnabled;
	}

	public void setWorkspacesEnabled(Boolean workspacesEnabled)
	{
		this.workspacesEnabled = workspacesEnabled;
	}

	public UpdateAwsAccountRequest withWorkspacesEnabled(Boolean workspacesEnabled)
	{
		this.workspacesEnabled = workspacesEnabled;
		return this;
	}
}

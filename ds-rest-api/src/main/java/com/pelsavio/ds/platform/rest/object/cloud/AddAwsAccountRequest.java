/*
 * Request body for adding an AWS account, bound to XML by JAXB through the annotated getters. It
 * bundles an optional AwsCredentials pair, an optional CrossAccountRole, a useInstanceRole flag, a
 * seed region name and an optional WorkSpaces switch, and the class itself checks none of them
 * against each other. Each field has a plain setter for JAXB and a with-method that sets the same
 * field and returns this, so a caller can build a whole request in one chained expression.
 */
package com.pelsavio.ds.platform.rest.object.cloud;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "AddAwsAccountRequest")
public class AddAwsAccountRequest
{
	private AwsCredentials awsCredentials;
	private CrossAccountRole crossAccountRole;
	/**
	 * Primitive, so an absent element leaves it false, and a request that never sent it cannot be
	 * told apart from one that sent false.
	 */
	private boolean useInstanceRole;
	private String seedRegion;
	/**
	 * Boxed rather than primitive so that an omitted element stays null and remains distinct from
	 * an explicit false.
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

	public AddAwsAccountRequest withAwsCredentials(AwsCredentials awsCredentials)
	{
		this.awsCredentials = awsCredentials;
		return this;
	}
	
	public AddAwsAccountRequest withUseInstanceRole(boolean useInstanceRole)
	{
		this.useInstanceRole = useInstanceRole;
		return this;
	}

	public AddAwsAccountRequest withSeedRegion(String seedRegion)
	{
		this.seedRegion = seedRegion;
		return this;
	}

	public AddAwsAccountRequest withCrossAccountRole(CrossAccountRole crossAccountRole)
	{
		this.crossAccountRole = crossAccountRole;
		return this;
	}

	/**
	 * Whether Amazon WorkSpaces of the account are synchronized too; null counts as false.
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

	public AddAwsAccountRequest withWorkspacesEnabled(Boolean workspacesEnabled)
	{
		this.workspacesEnabled = workspacesEnabled;
		return this;
	}
}

/*
 * Per-region sync counts used as the items of GetAwsAccountResponse.syncedRegions, with setters
 * for JAXB and with-methods for chained building.
 */
package com.pelsavio.ds.platform.rest.object.cloud;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One region and the number of computers (and WorkSpaces) synced from it.
 */
@XmlRootElement(name = "awsRegion")
public class AwsRegion
{
	private String region;
	/**
	 * Primitive, so it reads 0 until set and JAXB always writes it, even for a region where
	 * nothing was counted.
	 */
	private int computersSynced;
	/**
	 * 0 when WorkSpaces are not synchronized for the account.
	 */
	private int workspacesSynced;

	@XmlElement(required = true)
	public String getRegion()
	{
		return region;
	}

	public void setRegion(String region)
	{
		this.region = region;
	}

	@XmlElement(required = true)
	public int getComputersSynced()
	{
		return computersSynced;
	}

	public void setComputersSynced(int computersSynced)
	{
		this.computersSynced = computersSynced;
	}

	public AwsRegion withRegion(String region)
	{
		this.region = region;
		return this;
	}

	public AwsRegion withComputersSynced(int computersSynced)
	{
		this.computersSynced = computersSynced;
		return this;
	}

	/**
	 * Marked optional for the schema, but as an int it is still marshalled on every object, as 0
	 * when never set.
	 */
	@XmlElement(required = false)
	public int getWorkspacesSynced()
	{
		return workspacesSynced;
	}

	public void setWorkspacesSynced(int workspacesSynced)
	{
		this.workspacesSynced = workspacesSynced;
	}

	public AwsRegion withWorkspacesSynced(int workspacesSynced)
	{
		this.workspacesSynced = workspacesSynced;
		return this;
	}
}

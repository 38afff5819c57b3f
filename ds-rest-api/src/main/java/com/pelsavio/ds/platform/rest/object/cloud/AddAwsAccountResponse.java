/*
 * Response body returned after adding an AWS account, holding the internal numeric id, the AWS
 * account id and its alias, marshalled by JAXB from the annotated getters. Setters and chaining
 * with-methods write the same three fields.
 */
package com.pelsavio.ds.platform.rest.object.cloud;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "AddAwsAccountResponse")
public class AddAwsAccountResponse
{
	private Integer internalId;
	private String awsAccountId;
	private String awsAccountAlias;

	/**
	 * required = true only marks the element as mandatory in a generated schema; JAXB still leaves
	 * the element out when the value is null.
	 */
	@XmlElement(required = true)
	public String getAwsAccountId()
	{
		return awsAccountId;
	}

	public void setAwsAccountId(String awsAccountId)
	{
		this.awsAccountId = awsAccountId;
	}

	@XmlElement(required = true)
	public Integer getInternalId()
	{
		return internalId;
	}

	public void setInternalId(Integer internalId)
	{
		this.internalId = internalId;
	}

	@XmlElement(required = true)
	public String getAwsAccountAlias()
	{
		return awsAccountAlias;
	}

	public void setAwsAccountAlias(String awsAccountAlias)
	{
		this.awsAccountAlias = awsAccountAlias;
	}

	public AddAwsAccountResponse withAwsAccountId(String awsAccountId)
	{
		this.awsAccountId = awsAccountId;
		return this;
	}

	public AddAwsAccountResponse withInternalId(Integer id)
	{
		this.internalId = id;
		return this;
	}

	public AddAwsAccountResponse withAwsAccountAlias(String awsAccountAlias)
	{
		this.awsAccountAlias = awsAccountAlias;
		return this;
	}
}

/*
 * Adds four fields to Administrator: role URN, tenant ID, tenant GUID and Cloud One account ID.
 * Being READ_ONLY, they are written out when the object is serialized to JSON, under the root name
 * administratorCurrent, but are ignored when JSON is read in. Each field has a getter, a setter
 * and a with-method that sets it and returns this for chaining.
 */
package com.pelsavio.ds.api.base.administrator.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@JsonRootName("administratorCurrent")
@ApiModel(description="Details of an Administrator.  An Administrator object represents a Deep Security user.")
public class AdministratorCurrent extends Administrator {
	/**
	 * Because of READ_ONLY, a request body carrying roleURN leaves this field untouched, so server
	 * code has to fill it through setRoleURN or withRoleURN.
	 */
	@JsonProperty(access=JsonProperty.Access.READ_ONLY)
	@ApiModelProperty(value="Uniform resource name of the role assigned to the Administrator.", accessMode=ApiModelProperty.AccessMode.READ_ONLY)
	private String roleURN;
	@JsonProperty(access=JsonProperty.Access.READ_ONLY)
	@ApiModelProperty(value="Tenant ID of the Administrator.", accessMode=ApiModelProperty.AccessMode.READ_ONLY)
	private Integer tenantID;
	@JsonProperty(access=JsonProperty.Access.READ_ONLY)
	@ApiModelProperty(value="Tenant GUID of the Administrator.", accessMode=ApiModelProperty.AccessMode.READ_ONLY)
	private String tenantGUID;
	@ApiModelProperty(value = "{\"description\":\"Cloud One Account ID.\",\"dsmswaggerDocumentTypes\":[\"DSM_SWAGGER_DOC_TYPE:DSAAS\"]}",accessMode=ApiModelProperty.AccessMode.READ_ONLY)
	@JsonProperty(access=JsonProperty.Access.READ_ONLY)
	private String cloudOneAccountID;

	
	public AdministratorCurrent() {
		super();
	}
	
	/**
	 * Hands the given Administrator to the parent constructor; the four fields declared here stay
	 * null until set.
	 */
	public AdministratorCurrent(Administrator administator) {
		super(administator);
	}
	
	public String getRoleURN() {
		return this.roleURN;
	}
	
	public void setRoleURN(String roleURN) {
		this.roleURN = roleURN;
	}
	
	/**
	 * Returns the same instance, so new AdministratorCurrent().withRoleURN(urn).withTenantID(5)
	 * sets both fields on one object.
	 */
	public AdministratorCurrent withRoleURN(String roleURN) {
		setRoleURN(roleURN);
		return this;
	}

	public Integer getTenantID() {
		return this.tenantID;
	}
	
	public void setTenantID(Integer tenantID) {
		this.tenantID = tenantID;
	}
	
	public AdministratorCurrent withTenantID(Integer tenantID) {
		setTenantID(tenantID);
		return this;
	}

	public String getTenantGUID() {
		return this.tenantGUID;
	}
	
	public void setTenantGUID(String tenantGUID) {
		this.tenantGUID = tenantGUID;
	}
	
	public AdministratorCurrent withTenantGUID(String tenantGUID) {
		setTenantGUID(tenantGUID);
		return this;
	}
	
	public String getCloudOneAccountID() {
		return cloudOneAccountID;
	}

	public void setCloudOneAccountID(String cloudOneAccountID) {
		this.cloudOneAccountID = cloudOneAccountID;
	}

	public AdministratorCurrent withCloudOneAccountID(String cloudOneAccountID) {
		this.cloudOneAccountID = cloudOneAccountID;
		return this;
	}
}

/*
 * Holds the sign-in request body that starts a session: tenant name, user name, password and an
 * optional multi-factor code, each with a plain getter and setter for Jackson to bind. Password
 * and mfaCode are marked write-only, so Jackson reads them from incoming JSON but leaves them out
 * when an instance is serialized.
 */
package com.pelsavio.ds.api.base.session.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@JsonRootName("DSCredentials")
@ApiModel(description = "Credentials of an administrator signing in to start a Session.")
public class DSCredentials {

    /**
     * Only the API description says that an empty value selects the primary tenant; this class
     * stores whatever string it is given.
     */
    @ApiModelProperty(value = "Name of the tenant the administrator belongs to. Leave empty for the primary tenant.")
    private String tenantName;

    @ApiModelProperty(value = "Username of the administrator.", required = true)
    private String userName;

    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    @ApiModelProperty(value = "Password of the administrator.", required = true)
    private String password;

    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    @ApiModelProperty(value = "Code from the administrator's multi-factor authentication device, when multi-factor authentication is enabled.")
    private String mfaCode;

    public String getTenantName() {
        return tenantName;
    }

    public void setTenantName(String tenantName) {
        this.tenantName = tenantName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getMfaCode() {
        return mfaCode;
    }

    public void setMfaCode(String mfaCode) {
        this.mfaCode = mfaCode;
    }
}

/*
 * A plain Jackson bean holding the settings that a VCenterConnector carries under its NSXManager
 * key. Each field maps to a JSON property of the same name, with a matching getter and setter. The
 * setters store their argument unchanged, so any check on host, port or credentials must happen in
 * the code that reads this object.
 */
package com.pelsavio.ds.api.base.vcenterconnector.objects;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModelProperty;

public class NSXManagerInfo {
    @JsonProperty("host")
    @ApiModelProperty(value = "NSX Manager IP address or hostname.")
    private String host;

    /**
     * Boxed, so it stays null when the JSON leaves port out; code that unboxes it must handle that
     * case.
     */
    @JsonProperty("port")
    @ApiModelProperty(value = "NSX Manager port.")
    private Integer port;

    @JsonProperty("username")
    @ApiModelProperty(value = "Username that the connector will use to authenticate to NSX Manager.")
	private String username;

    /**
     * Stored exactly as received, since nothing here encodes or decodes it, so getPassword returns
     * the same string the client sent.
     */
    @JsonProperty("password")
    @ApiModelProperty(value = "Password of the NSX Manager user. Must be base64-encoded.")
	private String password;

    /**
     * Starts as an empty string rather than null, so getWebserverUrl returns "" until a setter or
     * the JSON input supplies a value.
     */
    @JsonProperty("webserverUrl")
    @ApiModelProperty(value = "URL to the appliance OVF file.")
    private String webserverUrl = "";

    @JsonProperty("nsxPolicySync")
    @ApiModelProperty(value = "Enable or disable the NSX policy sync feature.")
    private boolean nsxPolicySync = false;

    @JsonProperty("createDefaultEBT")
    @ApiModelProperty(value = "Create the default event-based task (also called the 'default EBT').")
    private boolean createDefaultEBT;

    public String getHost() {
        return this.host;
    }

    public void setHost(String address) {
        this.host = address;
    }

    public Integer getPort() {
        return this.port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public String getUsername() {
        return this.username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return this.password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getWebserverUrl() {
        return this.webserverUrl;
    }

    public void setWebserverUrl(String webserverUrl) {
        this.webserverUrl = webserverUrl;
    }

    public boolean isNsxPolicySync() {
        return this.nsxPolicySync;
    }

    public void setNsxPolicySync(boolean nsxPolicySync) {
        this.nsxPolicySync = nsxPolicySync;
    }

    @JsonIgnore
    public boolean isCreateDefaultEBT() {
        return this.createDefaultEBT;
    }

    public void setCreateDefaultEBT(boolean createDefaultEBT) {
        this.createDefaultEBT = createDefaultEBT;
    }
}

/*
 * Holds the connection details and display text for one vCenter as exchanged in request and
 * response bodies. Jackson maps each field by the name in its @JsonProperty. The setters store
 * values exactly as given, with no checks or decoding. The password is read from input but never
 * written to output.
 */
package com.pelsavio.ds.api.base.vcenterconnector.objects;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModelProperty;

public class VCenterInfo {
    @JsonProperty("host")
    @ApiModelProperty(value = "vCenter IP address or hostname.")
    private String host;

    /**
     * This is a boxed Integer, so a body that omits the port leaves it null rather than 0, and
     * unboxing it without a null check would throw.
     */
    @JsonProperty("port")
    @ApiModelProperty(value = "vCenter port.")
    private Integer port;

    @JsonProperty("username")
    @ApiModelProperty(value = "Username that the connector will use to authenticate to vCenter.")
    private String username;

    /**
     * Never returned by a describe or list.
     */
    @JsonProperty(value = "password", access = JsonProperty.Access.WRITE_ONLY)
    @ApiModelProperty(value = "Password of the vCenter user. Must be base64-encoded.")
    private String password;

    @JsonProperty("name")
    @ApiModelProperty(value = "Name of the vCenter, as shown in the computer group tree.")
    private String name;

    @JsonProperty("description")
    @ApiModelProperty(value = "Description of the vCenter.")
    private String description;

    public String getHost() {
        return this.host;
    }

    public void setHost(String host) {
        this.host = host;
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

    /**
     * Jackson's write-only access skips this getter when serializing, so only Java callers ever
     * see the stored value, which is the same string it received.
     */
    public String getPassword() {
        return this.password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}

/*
 * Read-only description of one security update component on a computer: its name, product,
 * platform, installed version and whether that version is the latest. All five fields are
 * READ_ONLY for Jackson, so values in a request body are not read into them and only responses
 * carry them. Each with-method sets one field and returns this for chaining.
 */
package com.pelsavio.ds.api.base.computer.objects;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "A security update component on the computer: its version and whether it is the latest.")
public class Component {
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value = "Name of the component.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String name;

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value = "Product the component is for.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String forUseBy;

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value = "Platform the component is for.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String platform;

    /**
     * Kept as the reported string; nothing here parses or compares versions.
     */
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value = "Version of the component on the computer.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String version;

    /**
     * Boxed, so there are three cases: true, false, and null when never set.
     */
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value = "True if the version is the latest available.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private Boolean latest;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Component withName(String name) {
        this.name = name;
        return this;
    }

    public String getForUseBy() {
        return forUseBy;
    }

    public void setForUseBy(String forUseBy) {
        this.forUseBy = forUseBy;
    }

    public Component withForUseBy(String forUseBy) {
        this.forUseBy = forUseBy;
        return this;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public Component withPlatform(String platform) {
        this.platform = platform;
        return this;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Component withVersion(String version) {
        this.version = version;
        return this;
    }

    /**
     * Returns the boxed value, so using a null result in a boolean context throws
     * NullPointerException.
     */
    public Boolean isLatest() {
        return latest;
    }

    public void setLatest(Boolean latest) {
        this.latest = latest;
    }

    public Component withLatest(Boolean latest) {
        this.latest = latest;
        return this;
    }
}

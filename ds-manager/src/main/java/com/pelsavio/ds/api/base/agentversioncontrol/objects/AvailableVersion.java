/*
 * Holds one agent version as a read-only JSON and Swagger model: a version string plus flags for
 * latest and latest LTS. Plain setters and chaining with* methods write the same fields.
 */
package com.pelsavio.ds.api.base.agentversioncontrol.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@JsonRootName("availableVersion")
@ApiModel(description = "Available version details.")
public class AvailableVersion {
    /**
     * READ_ONLY lets Jackson write this field to JSON but ignore it when reading request bodies;
     * the blank line below does not detach the annotation.
     */
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)

    @ApiModelProperty(value = "version of the available version. Searchable as String.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String version;

    /**
     * Boolean rather than boolean, so the flag stays null until set and unset is distinct from
     * false.
     */
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value = "`true` if the the version is the latest. Searchable as Boolean.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private Boolean isLatest;

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value = "`true` if the the version is the latest LTS. Searchable as Boolean.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private Boolean isLatestLTS;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public AvailableVersion withVersion(String version) {
        this.version = version;
        return this;
    }

    /**
     * Jackson derives the property name isLatest from this getter, matching the annotated field.
     */
    public Boolean getIsLatest() {
        return isLatest;
    }

    public void setIsLatest(Boolean isLatest) {
        this.isLatest = isLatest;
    }

    public AvailableVersion withIsLatest(Boolean isLatest) {
        this.isLatest = isLatest;
        return this;
    }

    public Boolean getIsLatestLTS() {
        return isLatestLTS;
    }

    public void setIsLatestLTS(Boolean isLatestLTS) {
        this.isLatestLTS = isLatestLTS;
    }

    /**
     * Returns this, so a value builds in one expression, e.g. new
     * AvailableVersion().withVersion(v).withIsLatestLTS(true).
     */
    public AvailableVersion withIsLatestLTS(Boolean isLatestLTS) {
        this.isLatestLTS = isLatestLTS;
        return this;
    }
}

/*
 * Groups a computer's security update details: an UpdateStatus, a last-changed time in
 * milliseconds since epoch, and five arrays of Component, one each for rules, anti-malware, web
 * reputation service, manifests and other. Every field except updateStatus is READ_ONLY, so
 * updateStatus is the only one Jackson takes from incoming JSON. Each field has a getter, a setter
 * and a with method that sets it and returns this object for chaining.
 */
package com.pelsavio.ds.api.base.computer.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@Api(hidden = true)
@JsonRootName("securityUpdates")
@ApiModel(description = "Security update details.")
public class SecurityUpdates {
    /**
     * Carries no Jackson annotation, unlike the other fields, so it follows the mapper's default
     * handling in both directions.
     */
    private UpdateStatus updateStatus;

    /**
     * Boxed Long of epoch milliseconds, null until set. Convert it with Instant.ofEpochMilli only
     * after a null check, because auto-unboxing null throws.
     */
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value = "Date when components were last updated, in milliseconds since epoch.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private Long lastChanged;

    /**
     * The component arrays are stored and returned as the same array objects with no copy, so a
     * caller editing a returned array edits this object's state. The same holds for the four
     * arrays below.
     */
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value = "Security update components: rules.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private Component[] rules;

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value = "Security update components: anti-malware.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private Component[] antiMalware;

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value = "Security update components: web reputation service.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private Component[] webReputationService;

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value = "Security update components: manifests.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private Component[] manifests;

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value = "Security update components: other.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private Component[] other;

    public UpdateStatus getUpdateStatus() {
        return updateStatus;
    }

    public void setUpdateStatus(UpdateStatus updateStatus) {
        this.updateStatus = updateStatus;
    }

    /**
     * Sets the field on this object and returns it, so new
     * SecurityUpdates().withUpdateStatus(s).withLastChanged(t) builds one object.
     */
    public SecurityUpdates withUpdateStatus(UpdateStatus updateStatus) {
        this.updateStatus = updateStatus;
        return this;
    }

    /**
     * May return null, so assigning it straight to a primitive long can throw
     * NullPointerException.
     */
    public Long getLastChanged() {
        return lastChanged;
    }

    public void setLastChanged(Long lastChanged) {
        this.lastChanged = lastChanged;
    }

    public SecurityUpdates withLastChanged(Long lastChanged) {
        this.lastChanged = lastChanged;
        return this;
    }

    public Component[] getRules() {
        return rules;
    }

    public void setRules(Component[] rules) {
        this.rules = rules;
    }

    /**
     * Keeps the caller's array reference, and the other array with methods do the same.
     */
    public SecurityUpdates withRules(Component[] rules) {
        this.rules = rules;
        return this;
    }

    public Component[] getAntiMalware() {
        return antiMalware;
    }

    public void setAntiMalware(Component[] antiMalware) {
        this.antiMalware = antiMalware;
    }

    public SecurityUpdates withAntiMalware(Component[] antiMalware) {
        this.antiMalware = antiMalware;
        return this;
    }

    public Component[] getWebReputationService() {
        return webReputationService;
    }

    public void setWebReputationService(Component[] webReputationService) {
        this.webReputationService = webReputationService;
    }

    public SecurityUpdates withWebReputationService(Component[] webReputationService) {
        this.webReputationService = webReputationService;
        return this;
    }

    public Component[] getManifests() {
        return manifests;
    }

    public void setManifests(Component[] manifests) {
        this.manifests = manifests;
    }

    public SecurityUpdates withManifests(Component[] manifests) {
        this.manifests = manifests;
        return this;
    }

    public Component[] getOther() {
        return other;
    }

    public void setOther(Component[] other) {
        this.other = other;
    }

    public SecurityUpdates withOther(Component[] other) {
        this.other = other;
        return this;
    }
}

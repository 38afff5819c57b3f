/*
 * Holds one firewall context as a mutable bean that Jackson serializes under the root name
 * "context" and Swagger documents as an API model. Each field has a plain getter, a setter and a
 * with-method. A with-method assigns the same field as the setter and then returns this instance,
 * so calls chain: new RuleContext().withName(n).withDescription(d) sets both fields on one object.
 * No field is validated or given a default, so any field left unset stays null.
 */
package com.pelsavio.ds.api.base.rulecontext.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * The root name only appears in output when the ObjectMapper has root wrapping turned on;
 * otherwise the fields are written without the "context" wrapper.
 */
@ApiModel(description = "Firewall context information.")
@JsonRootName("context")
public class RuleContext {

    /**
     * READ_ONLY lets Jackson write the ID out but makes it ignore the ID on input, so a request
     * body cannot set or change it. The JSON key is "ID", not "id".
     */
    @JsonProperty(value = "ID", access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value = "ID of the context. Searchable as ID.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private Integer id;

    @ApiModelProperty(value = "Name of the context. Searchable as String.")
    private String name;
    
    @ApiModelProperty(value = "Description of the context. Searchable as String.")
    private String description;

    @ApiModelProperty(value = "Minimum supported agent version.")
    private String minimumAgentVersion;

    /**
     * The connection flags are Boolean wrappers rather than primitives, so each one has three
     * states: true, false, and null when it was never set.
     */
    @ApiModelProperty(value = "Specifies whether the context applies to connections that are locally conntected to a domain. Set to true to apply to locally connected.")
    private Boolean localConnectionsEnabled;

    @ApiModelProperty(value = "Specifies whether the context applies to connections that are remotely conntected to a domain. Set to true to apply to remotely connected.")
    private Boolean remoteConnectionsEnabled;

    @ApiModelProperty(value = "Specifies whether the context applies to connections that are no connection enabled. Set to true to apply to no connection enabled.")
    private Boolean noConnectionEnabled;

    @ApiModelProperty(value = "Specifies whether the context applies to connections that are neither connection nor Internet enabled. Set to true to apply.")
    private Boolean noInternetEnabled;

    @ApiModelProperty(value = "Controls if the firewall contents are restricted from view and duplication. Set to true if it's restricted. Searchable as Boolean.")
    private Boolean restrictedInterfacesEnabled;

    public Integer getID() {
        return id;
    }

    public void setID(Integer value) {
        this.id = value;
    }

    /**
     * Writes the field in place and returns this rather than a copy, so a RuleContext held by
     * other code changes for that code too.
     */
    public RuleContext withID(Integer value) {
        this.id = value;
        return this;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public RuleContext withName(String value) {
        this.name = value;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        this.description = value;
    }

    public RuleContext withDescription(String value) {
        this.description = value;
        return this;
    }

    public String getMinimumAgentVersion() {
        return minimumAgentVersion;
    }

    public void setMinimumAgentVersion(String value) {
        this.minimumAgentVersion = value;
    }

    public RuleContext withMinimumAgentVersion(String value) {
        this.minimumAgentVersion = value;
        return this;
    }

    /**
     * Returns the wrapper as stored, so the result can be null; unboxing it straight into a
     * boolean condition throws NullPointerException when the flag is unset.
     */
    public Boolean isLocalConnectionsEnabled() {
        return localConnectionsEnabled;
    }

    public void setLocalConnectionsEnabled(Boolean value) {
        this.localConnectionsEnabled = value;
    }

    public RuleContext withLocalConnectionsEnabled(Boolean value) {
        this.localConnectionsEnabled = value;
        return this;
    }

    public Boolean isRemoteConnectionsEnabled() {
        return remoteConnectionsEnabled;
    }

    public void setRemoteConnectionsEnabled(Boolean value) {
        this.remoteConnectionsEnabled = value;
    }

    public RuleContext withRemoteConnectionsEnabled(Boolean value) {
        this.remoteConnectionsEnabled = value;
        return this;
    }

    public Boolean isNoConnectionEnabled() {
        return noConnectionEnabled;
    }

    public void setNoConnectionEnabled(Boolean value) {
        this.noConnectionEnabled = value;
    }

    public RuleContext withNoConnectionEnabled(Boolean value) {
        this.noConnectionEnabled = value;
        return this;
    }

    public Boolean isNoInternetEnabled() {
        return noInternetEnabled;
    }

    public void setNoInternetEnabled(Boolean value) {
        this.noInternetEnabled = value;
    }

    public RuleContext withNoInternetEnabled(Boolean value) {
        this.noInternetEnabled = value;
        return this;
    }

    /**
     * The same null rule as the connection flags applies here, so a caller testing for restriction
     * must handle null separately from false.
     */
    public Boolean isRestrictedInterfacesEnabled() {
        return restrictedInterfacesEnabled;
    }

    public void setRestrictedInterfacesEnabled(Boolean value) {
        this.restrictedInterfacesEnabled = value;
    }

    public RuleContext withRestrictedInterfacesEnabled(Boolean value) {
        this.restrictedInterfacesEnabled = value;
        return this;
    }

}

/*
 * Represents the create, delete and edit rights for stateful configurations as three nullable
 * Boolean fields. Each field is read through an is-getter and written through either a void setter
 * or a with-method. Both writers assign the field directly, and the with-method returns this
 * object so several flags can be set in a single chained expression.
 */
package com.pelsavio.ds.api.base.administratorrole.objects.rights.firewall;

import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "Stateful configuration right details.")
@JsonRootName("statefulConfigurationRights")
public class StatefulConfigurationRights {

    /**
     * Left null until set. The default constructor assigns nothing, so a freshly built object
     * reports null for all three rights.
     */
    @ApiModelProperty("Right to create new stateful configurations.")
    private Boolean canCreateNewStatefulConfigurations;

    @ApiModelProperty("Right to delete stateful configurations.")
    private Boolean canDeleteStatefulConfigurations;

    @ApiModelProperty("Right to edit stateful configuration properties.")
    private Boolean canEditStatefulConfigurationProperties;

    public Boolean isCanCreateNewStatefulConfigurations() {
        return canCreateNewStatefulConfigurations;
    }

    public void setCanCreateNewStatefulConfigurations(final Boolean canCreateNewStatefulConfigurations) {
        this.canCreateNewStatefulConfigurations = canCreateNewStatefulConfigurations;
    }

    /**
     * Returns the same instance, not a copy, so a reference held before the call sees the change
     * too.
     */
    public StatefulConfigurationRights withCanCreateNewStatefulConfigurations(final Boolean canCreateNewStatefulConfigurations) {
        this.canCreateNewStatefulConfigurations = canCreateNewStatefulConfigurations;
        return this;
    }

    public Boolean isCanDeleteStatefulConfigurations() {
        return canDeleteStatefulConfigurations;
    }

    public void setCanDeleteStatefulConfigurations(final Boolean canDeleteStatefulConfigurations) {
        this.canDeleteStatefulConfigurations = canDeleteStatefulConfigurations;
    }

    public StatefulConfigurationRights withCanDeleteStatefulConfigurations(final Boolean canDeleteStatefulConfigurations) {
        this.canDeleteStatefulConfigurations = canDeleteStatefulConfigurations;
        return this;
    }

    /**
     * Returns null when the edit right was never assigned, and unboxing it without a check throws
     * NullPointerException.
     */
    public Boolean isCanEditStatefulConfigurationProperties() {
        return canEditStatefulConfigurationProperties;
    }

    public void setCanEditStatefulConfigurationProperties(final Boolean canEditStatefulConfigurationProperties) {
        this.canEditStatefulConfigurationProperties = canEditStatefulConfigurationProperties;
    }

    public StatefulConfigurationRights withCanEditStatefulConfigurationProperties(final Boolean canEditStatefulConfigurationProperties) {
        this.canEditStatefulConfigurationProperties = canEditStatefulConfigurationProperties;
        return this;
    }
}

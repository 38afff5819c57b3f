/*
 * Bundles three nullable flags for syslog configurations: create, delete and edit properties. Each
 * flag is stored once and reached in three ways: a getter, a void setter, and a with-method that
 * writes the same field and returns this instance for chaining. Jackson serializes the object
 * under the root name syslogConfigurationRights when root wrapping is enabled. It takes property
 * names from these members, so renaming one changes the JSON that clients see.
 */
package com.pelsavio.ds.api.base.administratorrole.objects.rights.platform;

import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "Syslog configuration right details.")
@JsonRootName("syslogConfigurationRights")
public class SyslogConfigurationRights {

    @ApiModelProperty(value = "Right to create new syslog configurations.")
    private Boolean canCreateNewSyslogConfigurations;

    @ApiModelProperty(value = "Right to delete syslog configurations.")
    private Boolean canDeleteSyslogConfigurations;

    /**
     * Its JSON property is canEditSyslogConfigurationProperties, derived from the member names.
     * The annotation text only feeds the generated documentation.
     */
    @ApiModelProperty(value = "Right to edit syslog configurations.")
    private Boolean canEditSyslogConfigurationProperties;

    public Boolean isCanCreateNewSyslogConfigurations() {
        return canCreateNewSyslogConfigurations;
    }

    public void setCanCreateNewSyslogConfigurations(Boolean canCreateNewSyslogConfigurations) {
        this.canCreateNewSyslogConfigurations = canCreateNewSyslogConfigurations;
    }

    /**
     * Returns this, not a copy. Calling a.withCanCreateNewSyslogConfigurations(true) therefore
     * also changes a, and every holder of a shared instance sees the change.
     */
    public SyslogConfigurationRights withCanCreateNewSyslogConfigurations(Boolean canCreateNewSyslogConfigurations) {
        this.canCreateNewSyslogConfigurations = canCreateNewSyslogConfigurations;
        return this;
    }

    public Boolean isCanDeleteSyslogConfigurations() {
        return canDeleteSyslogConfigurations;
    }

    public void setCanDeleteSyslogConfigurations(Boolean canDeleteSyslogConfigurations) {
        this.canDeleteSyslogConfigurations = canDeleteSyslogConfigurations;
    }

    public SyslogConfigurationRights withCanDeleteSyslogConfigurations(Boolean canDeleteSyslogConfigurations) {
        this.canDeleteSyslogConfigurations = canDeleteSyslogConfigurations;
        return this;
    }

    public Boolean isCanEditSyslogConfigurationProperties() {
        return canEditSyslogConfigurationProperties;
    }

    public void setCanEditSyslogConfigurationProperties(Boolean canEditSyslogConfigurationProperties) {
        this.canEditSyslogConfigurationProperties = canEditSyslogConfigurationProperties;
    }

    public SyslogConfigurationRights withCanEditSyslogConfigurationProperties(Boolean canEditSyslogConfigurationProperties) {
        this.canEditSyslogConfigurationProperties = canEditSyslogConfigurationProperties;
        return this;
    }
}

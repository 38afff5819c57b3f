/*
 * Holds three independent nullable flags: manage extensions, manage nodes and view system
 * information. Nothing here ties the two manage flags to the view flag, so any rule that view must
 * come before manage belongs to the caller. Every flag has a getter, a setter and a chainable
 * with-method that returns this. Jackson uses the root name systemInformationRights when root
 * wrapping is enabled.
 */
package com.pelsavio.ds.api.base.administratorrole.objects.rights.platform;

import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "System information right details.")
@JsonRootName("systemInformationRights")
public class SystemInformationRights {

    @ApiModelProperty(value = "Right to manage extensions.")
    private Boolean canManageExtensions;

    @ApiModelProperty(value = "Right to manage nodes.")
    private Boolean canManageNodes;

    @ApiModelProperty(value = "Right to view system information.")
    private Boolean canViewSystemInformation;

    public Boolean isCanManageExtensions() {
        return canManageExtensions;
    }

    public void setCanManageExtensions(Boolean canManageExtensions) {
        this.canManageExtensions = canManageExtensions;
    }

    public SystemInformationRights withCanManageExtensions(Boolean canManageExtensions) {
        this.canManageExtensions = canManageExtensions;
        return this;
    }

    /**
     * Yields null until it is set, because the field is a boxed Boolean with no default.
     */
    public Boolean isCanManageNodes() {
        return canManageNodes;
    }

    public void setCanManageNodes(Boolean canManageNodes) {
        this.canManageNodes = canManageNodes;
    }

    /**
     * For example, new SystemInformationRights().withCanManageNodes(true) sets nodes to true while
     * extensions and view stay null.
     */
    public SystemInformationRights withCanManageNodes(Boolean canManageNodes) {
        this.canManageNodes = canManageNodes;
        return this;
    }

    public Boolean isCanViewSystemInformation() {
        return canViewSystemInformation;
    }

    public void setCanViewSystemInformation(Boolean canViewSystemInformation) {
        this.canViewSystemInformation = canViewSystemInformation;
    }

    public SystemInformationRights withCanViewSystemInformation(Boolean canViewSystemInformation) {
        this.canViewSystemInformation = canViewSystemInformation;
        return this;
    }
}

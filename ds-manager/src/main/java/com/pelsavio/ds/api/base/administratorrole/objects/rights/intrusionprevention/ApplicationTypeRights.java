/*
 * Holds three independent nullable flags for creating, deleting and editing application types.
 * Each flag can be set by a plain setter or by a with-method that assigns the same field and
 * returns this instance, so calls chain on one object.
 */
package com.pelsavio.ds.api.base.administratorrole.objects.rights.intrusionprevention;

import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "Application type right details.")
@JsonRootName(value = "applicationTypeRights")
public class ApplicationTypeRights
{
    /**
     * Uses a wrapper type so that null, the value before any setter runs, stays separate from an
     * explicit false.
     */
    @ApiModelProperty(value = "Right to create new application types.")
    private Boolean canCreateNewApplicationTypes;
    @ApiModelProperty(value = "Right to delete application types.")
    private Boolean canDeleteApplicationTypes;
    @ApiModelProperty(value = "Right to edit application type properties.")
    private Boolean canEditApplicationTypeProperties;

    /**
     * Hands back the wrapper unchanged, null included; unboxing it to boolean when null throws
     * NullPointerException.
     */
    public Boolean isCanCreateNewApplicationTypes()
    {
        return canCreateNewApplicationTypes;
    }

    public void setCanCreateNewApplicationTypes(Boolean canCreateNewApplicationTypes)
    {
        this.canCreateNewApplicationTypes = canCreateNewApplicationTypes;
    }

    public ApplicationTypeRights withCanCreateNewApplicationTypes(Boolean canCreateNewApplicationTypes)
    {
        this.canCreateNewApplicationTypes = canCreateNewApplicationTypes;
        return this;
    }

    public Boolean isCanDeleteApplicationTypes()
    {
        return canDeleteApplicationTypes;
    }

    public void setCanDeleteApplicationTypes(Boolean canDeleteApplicationTypes)
    {
        this.canDeleteApplicationTypes = canDeleteApplicationTypes;
    }

    /**
     * Mutates this object rather than copying it, so chaining on a shared instance changes it for
     * every holder.
     */
    public ApplicationTypeRights withCanDeleteApplicationTypes(Boolean canDeleteApplicationTypes)
    {
        this.canDeleteApplicationTypes = canDeleteApplicationTypes;
        return this;
    }

    public Boolean isCanEditApplicationTypeProperties()
    {
        return canEditApplicationTypeProperties;
    }

    public void setCanEditApplicationTypeProperties(Boolean canEditApplicationTypeProperties)
    {
        this.canEditApplicationTypeProperties = canEditApplicationTypeProperties;
    }

    /**
     * Example: withCanEditApplicationTypeProperties(true) on a fresh object leaves the create and
     * delete flags null.
     */
    public ApplicationTypeRights withCanEditApplicationTypeProperties(Boolean canEditApplicationTypeProperties)
    {
        this.canEditApplicationTypeProperties = canEditApplicationTypeProperties;
        return this;
    }
}

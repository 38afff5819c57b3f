/*
 * Holds three optional flags for context rights, each exposed as a field with an is-getter, a
 * plain setter and a fluent with-method that returns the same instance so calls can be chained.
 * Nothing validates or derives values: whatever is set is what is read back, null included.
 */
package com.pelsavio.ds.api.base.administratorrole.objects.rights.firewall;

import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "Context right details.")
@JsonRootName("contextRights")
public class ContextRights {

    @ApiModelProperty("Right to create new contexts.")
    private Boolean canCreateNewContexts;

    @ApiModelProperty("Right to delete contexts.")
    private Boolean canDeleteContexts;

    @ApiModelProperty("Right to edit context properties.")
    private Boolean canEditContextProperties;

    /**
     * Returns the wrapper as stored, so it may be null. Unboxing it directly in a condition throws
     * NullPointerException when no value was ever set.
     */
    public Boolean isCanCreateNewContexts() {
        return canCreateNewContexts;
    }

    public void setCanCreateNewContexts(final Boolean canCreateNewContexts) {
        this.canCreateNewContexts = canCreateNewContexts;
    }

    /**
     * Changes this object rather than a copy and returns it. For example, new
     * ContextRights().withCanCreateNewContexts(true).withCanDeleteContexts(false) yields one
     * object with two flags set and the third still null.
     */
    public ContextRights withCanCreateNewContexts(final Boolean canCreateNewContexts) {
        this.canCreateNewContexts = canCreateNewContexts;
        return this;
    }

    public Boolean isCanDeleteContexts() {
        return canDeleteContexts;
    }

    public void setCanDeleteContexts(final Boolean canDeleteContexts) {
        this.canDeleteContexts = canDeleteContexts;
    }

    public ContextRights withCanDeleteContexts(final Boolean canDeleteContexts) {
        this.canDeleteContexts = canDeleteContexts;
        return this;
    }

    public Boolean isCanEditContextProperties() {
        return canEditContextProperties;
    }

    public void setCanEditContextProperties(final Boolean canEditContextProperties) {
        this.canEditContextProperties = canEditContextProperties;
    }

    public ContextRights withCanEditContextProperties(final Boolean canEditContextProperties) {
        this.canEditContextProperties = canEditContextProperties;
        return this;
    }
}

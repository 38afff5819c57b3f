/*
 * Holds a single nullable flag for viewing fixes, read by an is-getter and written by a setter or
 * by a with-method that returns this object so it can be chained.
 */
package com.pelsavio.ds.api.base.administratorrole.objects.rights.hostedservice;

import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "Fix right details.")
@JsonRootName("fixRights")
public class FixRights {

    @ApiModelProperty("Right to view fixes.")
    private Boolean canViewFixes;

    public Boolean isCanViewFixes() {
        return canViewFixes;
    }

    public void setCanViewFixes(final Boolean canViewFixes) {
        this.canViewFixes = canViewFixes;
    }

    public FixRights withCanViewFixes(final Boolean canViewFixes) {
        this.canViewFixes = canViewFixes;
        return this;
    }
}

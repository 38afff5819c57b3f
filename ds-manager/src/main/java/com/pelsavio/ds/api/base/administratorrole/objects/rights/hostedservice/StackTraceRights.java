/*
 * Carries a single nullable flag for viewing stack traces; the setter and the with-method assign
 * it the same way, and the with-method also returns this object so calls can chain.
 */
package com.pelsavio.ds.api.base.administratorrole.objects.rights.hostedservice;

import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "Stack trace right details.")
@JsonRootName(value = "stackTraceRights")
public class StackTraceRights
{
    /**
     * Starts as null until set, and null differs from false.
     */
    @ApiModelProperty(value = "Right to view stack traces.")
    private Boolean canViewStackTraces;

    public Boolean isCanViewStackTraces()
    {
        return canViewStackTraces;
    }

    public void setCanViewStackTraces(Boolean canViewStackTraces)
    {
        this.canViewStackTraces = canViewStackTraces;
    }

    /**
     * Returns this same instance, not a copy.
     */
    public StackTraceRights withCanViewStackTraces(Boolean canViewStackTraces)
    {
        this.canViewStackTraces = canViewStackTraces;
        return this;
    }
}

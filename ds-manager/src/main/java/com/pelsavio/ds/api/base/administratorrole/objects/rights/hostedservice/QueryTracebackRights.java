/*
 * Carries one nullable flag for viewing query tracebacks, separate from the flag in QueryRights.
 * It is written by a setter or a chaining with-method and read back unchanged, null included.
 */
package com.pelsavio.ds.api.base.administratorrole.objects.rights.hostedservice;

import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "Query traceback right details.")
@JsonRootName("queryTracebackRights")
public class QueryTracebackRights {

    @ApiModelProperty("Right to view query tracebacks.")
    private Boolean canViewQueryTracebacks;

    public Boolean isCanViewQueryTracebacks() {
        return canViewQueryTracebacks;
    }

    public void setCanViewQueryTracebacks(final Boolean canViewQueryTracebacks) {
        this.canViewQueryTracebacks = canViewQueryTracebacks;
    }

    /**
     * Returns this instance rather than a copy.
     */
    public QueryTracebackRights withCanViewQueryTracebacks(final Boolean canViewQueryTracebacks) {
        this.canViewQueryTracebacks = canViewQueryTracebacks;
        return this;
    }
}

/*
 * Holds one nullable flag for viewing the query page. The setter and with-method assign it
 * directly, the with-method returns this object, and the getter may return null.
 */
package com.pelsavio.ds.api.base.administratorrole.objects.rights.hostedservice;

import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "Query right details.")
@JsonRootName("queryRights")
public class QueryRights {

    @ApiModelProperty("Right to view the query page.")
    private Boolean canViewQuery;

    public Boolean isCanViewQuery() {
        return canViewQuery;
    }

    public void setCanViewQuery(final Boolean canViewQuery) {
        this.canViewQuery = canViewQuery;
    }

    public QueryRights withCanViewQuery(final Boolean canViewQuery) {
        this.canViewQuery = canViewQuery;
        return this;
    }
}

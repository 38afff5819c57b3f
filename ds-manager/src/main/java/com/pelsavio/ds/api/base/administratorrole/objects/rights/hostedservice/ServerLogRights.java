/*
 * Holds one nullable flag for viewing server logs, set either by a plain setter or by a chainable
 * with-method that changes this object in place.
 */
package com.pelsavio.ds.api.base.administratorrole.objects.rights.hostedservice;

import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "Server log right details.")
@JsonRootName(value = "serverLogRights")
public class ServerLogRights
{
    /**
     * A Boolean wrapper, so null, the starting value, stays distinct from false.
     */
    @ApiModelProperty(value = "Right to view server logs.")
    private Boolean canViewServerLogs;

    public Boolean isCanViewServerLogs()
    {
        return canViewServerLogs;
    }

    public void setCanViewServerLogs(Boolean canViewServerLogs)
    {
        this.canViewServerLogs = canViewServerLogs;
    }

    public ServerLogRights withCanViewServerLogs(Boolean canViewServerLogs)
    {
        this.canViewServerLogs = canViewServerLogs;
        return this;
    }
}

/*
 * Carries a single optional flag for dismissing global alerts, with an is-getter, a setter and a
 * chaining with-method over one field.
 */
package com.pelsavio.ds.api.base.administratorrole.objects.rights.platform;

import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "Alert right details.")
@JsonRootName(value = "alertRights")
public class AlertRights {

    /**
     * Null means unset and is kept distinct from an explicit false.
     */
    @ApiModelProperty(value = "Right to dismiss global alerts.")
    private Boolean canDismissGlobalAlerts;


    public Boolean isCanDismissGlobalAlerts() {
        return canDismissGlobalAlerts;

    }

    public void setCanDismissGlobalAlerts(Boolean canDismissGlobalAlerts) {
        this.canDismissGlobalAlerts = canDismissGlobalAlerts;
    }

    /**
     * Returns this, so new AlertRights().withCanDismissGlobalAlerts(true) builds and sets in one
     * step.
     */
    public AlertRights withCanDismissGlobalAlerts(Boolean canDismissGlobalAlerts) {
        this.canDismissGlobalAlerts = canDismissGlobalAlerts;
        return this;
    }

}

/*
 * Holds one nullable flag for creating device authorization tokens, exposed through an is-getter,
 * a setter and a with-method that assigns it and returns this object so it can be chained.
 */
package com.pelsavio.ds.api.base.administratorrole.objects.rights.hostedservice;

import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "Network Security right details.")
@JsonRootName("networkSecurityRights")
public class NetworkSecurityRights {

    @ApiModelProperty("Right to create Network Security Device authorization tokens.")
    private Boolean canCreateDeviceAuthorizationTokens;

    /**
     * Returns the stored wrapper, which is null until a value is assigned, so check it before
     * unboxing.
     */
    public Boolean isCanCreateDeviceAuthorizationTokens() {
        return canCreateDeviceAuthorizationTokens;
    }

    public void setCanCreateDeviceAuthorizationTokens(final Boolean canCreateDeviceAuthorizationTokens) {
        this.canCreateDeviceAuthorizationTokens = canCreateDeviceAuthorizationTokens;
    }

    public NetworkSecurityRights withCanCreateDeviceAuthorizationTokens(final Boolean canCreateDeviceAuthorizationTokens) {
        this.canCreateDeviceAuthorizationTokens = canCreateDeviceAuthorizationTokens;
        return this;
    }
}

/*
 * Wraps a single nullable flag for managing scan cache configuration, which Jackson serializes
 * under the root name scanCacheRights when root wrapping is on. The with-method sets the flag just
 * as the setter does, but it returns this so calls can be chained.
 */
package com.pelsavio.ds.api.base.administratorrole.objects.rights.platform;

import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "Scan cache right details.")
@JsonRootName("scanCacheRights")
public class ScanCacheRights {

    @ApiModelProperty(value = "Right to manage scan cache configuration.")
    private Boolean canManageScanCache;

    public Boolean isCanManageScanCache() {
        return canManageScanCache;
    }

    public void setCanManageScanCache(Boolean canManageScanCache) {
        this.canManageScanCache = canManageScanCache;
    }

    public ScanCacheRights withCanManageScanCache(Boolean canManageScanCache) {
        this.canManageScanCache = canManageScanCache;
        return this;
    }
}

/*
 * Holds three optional proxy permissions: creating, deleting, and editing properties. It is the
 * proxy area of PlatformRights. Each right has a getter, a void setter, and a chaining with-method
 * that writes the same Boolean field and returns this.
 */
package com.pelsavio.ds.api.base.administratorrole.objects.rights.platform;

import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "Proxy right details.")
@JsonRootName("proxyRights")
public class ProxyRights {

    /**
     * Null, true and false are all possible values, and a freshly built instance has all three
     * flags null until they are set.
     */
    @ApiModelProperty(value = "Right to create new proxies.")
    private Boolean canCreateNewProxies;

    @ApiModelProperty(value = "Right to delete proxies.")
    private Boolean canDeleteProxies;

    @ApiModelProperty(value = "Right to edit proxy properties.")
    private Boolean canEditProxyProperties;

    public Boolean isCanCreateNewProxies() {
        return canCreateNewProxies;
    }

    public void setCanCreateNewProxies(Boolean canCreateNewProxies) {
        this.canCreateNewProxies = canCreateNewProxies;
    }

    /**
     * Mutates and returns the same object, so chained calls such as
     * withCanCreateNewProxies(true).withCanDeleteProxies(false) build up one instance rather than
     * copies.
     */
    public ProxyRights withCanCreateNewProxies(Boolean canCreateNewProxies) {
        this.canCreateNewProxies = canCreateNewProxies;
        return this;
    }

    public Boolean isCanDeleteProxies() {
        return canDeleteProxies;
    }

    public void setCanDeleteProxies(Boolean canDeleteProxies) {
        this.canDeleteProxies = canDeleteProxies;
    }

    public ProxyRights withCanDeleteProxies(Boolean canDeleteProxies) {
        this.canDeleteProxies = canDeleteProxies;
        return this;
    }

    /**
     * Returns the wrapper unchanged, possibly null, so a caller needing a plain boolean must
     * decide how an unset value is treated.
     */
    public Boolean isCanEditProxyProperties() {
        return canEditProxyProperties;
    }

    public void setCanEditProxyProperties(Boolean canEditProxyProperties) {
        this.canEditProxyProperties = canEditProxyProperties;
    }

    public ProxyRights withCanEditProxyProperties(Boolean canEditProxyProperties) {
        this.canEditProxyProperties = canEditProxyProperties;
        return this;
    }
}

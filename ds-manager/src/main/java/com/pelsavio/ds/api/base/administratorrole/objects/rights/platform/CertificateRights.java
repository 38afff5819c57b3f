/*
 * Holds two optional flags for certificates (create and delete) as a mutable bean that Jackson
 * serializes and Swagger documents. Each flag has an is-getter, a setter and a with-method
 * returning this, all over the same field.
 */
package com.pelsavio.ds.api.base.administratorrole.objects.rights.platform;

import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "Certificate right details.")
@JsonRootName(value = "certificateRights")
public class CertificateRights {

    /**
     * Both flags are Boolean wrappers, so either may be null when unset. The two are independent
     * of each other.
     */
    @ApiModelProperty(value = "Right to create new certificates.")
    private Boolean canCreateNewCertificates;
    @ApiModelProperty(value = "Right to delete certificates.")
    private Boolean canDeleteCertificates;

    public Boolean isCanCreateNewCertificates() {
        return canCreateNewCertificates;

    }

    public void setCanCreateNewCertificates(Boolean canCreateNewCertificates) {
        this.canCreateNewCertificates = canCreateNewCertificates;
    }

    public CertificateRights withCanCreateNewCertificates(Boolean canCreateNewCertificates) {
        this.canCreateNewCertificates = canCreateNewCertificates;
        return this;
    }

    public Boolean isCanDeleteCertificates() {
        return canDeleteCertificates;

    }

    public void setCanDeleteCertificates(Boolean canDeleteCertificates) {
        this.canDeleteCertificates = canDeleteCertificates;
    }

    /**
     * Returns this, so both flags can be set in one chained expression, such as
     * withCanCreateNewCertificates(true).withCanDeleteCertificates(false).
     */
    public CertificateRights withCanDeleteCertificates(Boolean canDeleteCertificates) {
        this.canDeleteCertificates = canDeleteCertificates;
        return this;
    }
}

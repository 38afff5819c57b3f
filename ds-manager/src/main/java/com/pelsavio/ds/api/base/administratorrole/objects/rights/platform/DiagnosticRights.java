/*
 * Wraps one nullable Boolean flag for creating diagnostic packages, read through an is-getter and
 * written through a setter or a chaining with-method.
 */
package com.pelsavio.ds.api.base.administratorrole.objects.rights.platform;

import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "Diagnostic right details.")
@JsonRootName("diagnosticRights")
public class DiagnosticRights {

    @ApiModelProperty(
            value = "Right to create diagnostic packages.")
    private Boolean canCreateDiagnosticPackages;

    public Boolean isCanCreateDiagnosticPackages () {
        return canCreateDiagnosticPackages;
    }

    public void setCanCreateDiagnosticPackages(Boolean canCreateDiagnosticPackages) {
        this.canCreateDiagnosticPackages = canCreateDiagnosticPackages;
    }

    /**
     * Assigns the field on this instance and returns it, so new
     * DiagnosticRights().withCanCreateDiagnosticPackages(true) builds a ready object in one
     * expression.
     */
    public DiagnosticRights withCanCreateDiagnosticPackages(Boolean canCreateDiagnosticPackages) {
        this.canCreateDiagnosticPackages = canCreateDiagnosticPackages;
        return this;
    }
}

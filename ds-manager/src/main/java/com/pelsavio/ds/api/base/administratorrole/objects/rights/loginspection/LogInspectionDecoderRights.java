/*
 * Holds three optional flags saying whether a role may create, delete or edit log inspection
 * decoders, as a mutable bean that Jackson serializes and Swagger documents. Each flag has an
 * is-getter, a setter and a chaining with-method. All three read or write the same field, so the
 * latest write wins whichever form made it.
 */
package com.pelsavio.ds.api.base.administratorrole.objects.rights.loginspection;

import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "Log inspection decoder right details.")
@JsonRootName(value = "logInspectionDecoderRights")
public class LogInspectionDecoderRights {

    /**
     * Each flag is a Boolean wrapper rather than a primitive, so null means the right was never
     * set, which is distinct from an explicit false. Unboxing a null flag into a boolean throws a
     * NullPointerException.
     */
    @ApiModelProperty(value = "Right to create new log inspection decoders.")
    private Boolean canCreateNewLogInspectionDecoders;
    @ApiModelProperty(value = "Right to delete log inspection decoders.")
    private Boolean canDeleteLogInspectionDecoders;
    @ApiModelProperty(value = "Right to edit log inspection decoder properties.")
    private Boolean canEditLogInspectionDecoderProperties;

    /**
     * Returns the stored value as it is, including null when neither the setter nor the
     * with-method has run.
     */
    public Boolean isCanCreateNewLogInspectionDecoders() {
        return canCreateNewLogInspectionDecoders;

    }

    public void setCanCreateNewLogInspectionDecoders(Boolean canCreateNewLogInspectionDecoders) {
        this.canCreateNewLogInspectionDecoders = canCreateNewLogInspectionDecoders;
    }

    /**
     * Writes the field on this same instance and returns it, so calls chain. For example, new
     * LogInspectionDecoderRights().withCanCreateNewLogInspectionDecoders(true).withCanDeleteLogInspectionDecoders(false)
     * leaves create true, delete false and edit null.
     */
    public LogInspectionDecoderRights withCanCreateNewLogInspectionDecoders(Boolean canCreateNewLogInspectionDecoders) {
        this.canCreateNewLogInspectionDecoders = canCreateNewLogInspectionDecoders;
        return this;
    }

    public Boolean isCanDeleteLogInspectionDecoders() {
        return canDeleteLogInspectionDecoders;

    }

    public void setCanDeleteLogInspectionDecoders(Boolean canDeleteLogInspectionDecoders) {
        this.canDeleteLogInspectionDecoders = canDeleteLogInspectionDecoders;
    }

    public LogInspectionDecoderRights withCanDeleteLogInspectionDecoders(Boolean canDeleteLogInspectionDecoders) {
        this.canDeleteLogInspectionDecoders = canDeleteLogInspectionDecoders;
        return this;
    }

    public Boolean isCanEditLogInspectionDecoderProperties() {
        return canEditLogInspectionDecoderProperties;

    }

    public void setCanEditLogInspectionDecoderProperties(Boolean canEditLogInspectionDecoderProperties) {
        this.canEditLogInspectionDecoderProperties = canEditLogInspectionDecoderProperties;
    }

    public LogInspectionDecoderRights withCanEditLogInspectionDecoderProperties(Boolean canEditLogInspectionDecoderProperties) {
        this.canEditLogInspectionDecoderProperties = canEditLogInspectionDecoderProperties;
        return this;
    }

}

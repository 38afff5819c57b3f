/*
 * Groups the decoder rights and rule rights for log inspection under one object, holding one
 * reference to each. When serialized, each child is nested under its own field, and either child
 * may be null if it was never attached.
 */
package com.pelsavio.ds.api.base.administratorrole.objects.rights.loginspection;

import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "Log inspection rights details.")
@JsonRootName(value = "logInspectionRights")
public class LogInspectionRights {

    /**
     * Stored and returned by reference with no copy, so changes made through the object from
     * getLogInspectionDecoderRights also show up in this one.
     */
    @ApiModelProperty(value = "Rights related to log insepection decoders.")
    private LogInspectionDecoderRights logInspectionDecoderRights;
    @ApiModelProperty(value = "Rights related to log inspection rules.")
    private LogInspectionRuleRights logInspectionRuleRights;


    public LogInspectionDecoderRights getLogInspectionDecoderRights() {
        return logInspectionDecoderRights;
    }

    public void setLogInspectionDecoderRights(LogInspectionDecoderRights logInspectionDecoderRights) {
        this.logInspectionDecoderRights = logInspectionDecoderRights;
    }

    public LogInspectionRights withLogInspectionDecoderRights(LogInspectionDecoderRights logInspectionDecoderRights) {
        this.logInspectionDecoderRights = logInspectionDecoderRights;
        return this;
    }

    public LogInspectionRuleRights getLogInspectionRuleRights() {
        return logInspectionRuleRights;
    }

    public void setLogInspectionRuleRights(LogInspectionRuleRights logInspectionRuleRights) {
        this.logInspectionRuleRights = logInspectionRuleRights;
    }

    /**
     * Like the decoder with-method, this mutates this instance and returns it, so both children
     * can be attached in one chained expression.
     */
    public LogInspectionRights withLogInspectionRuleRights(LogInspectionRuleRights logInspectionRuleRights) {
        this.logInspectionRuleRights = logInspectionRuleRights;
        return this;
    }
}

/*
 * Groups the SNS rights object as this section's single nested member.
 */
package com.pelsavio.ds.api.base.administratorrole.objects.rights.internal;

import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * The description is JSON text kept in an escaped Java string, so edits must keep its quotes
 * escaped.
 */
@ApiModel(description = "{\"description\":\"Internal right details\"," +
        "\"dsmswaggerDocumentTypes\":[\"DSM_SWAGGER_DOC_TYPE:MICROSERVICE\"]}")
@JsonRootName(value = "internalRights")
public class InternalRights
{
    @ApiModelProperty(value = "Right related to SNS information..")
    private SnsRights snsRights;

    public SnsRights getSnsRights()
    {
        return snsRights;
    }

    public void setSnsRights(SnsRights snsRights)
    {
        this.snsRights = snsRights;
    }

    /**
     * Replaces the whole nested SNS object with the given one and returns this.
     */
    public InternalRights withCanUpdateSnsStatus(SnsRights snsRights)
    {
        this.snsRights = snsRights;
        return this;
    }
}

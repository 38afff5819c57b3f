/*
 * Declares an empty Jackson/Swagger model for event setting details, wrapped as eventSetting and
 * documented for the T0 and DSAAS document types.
 */
package com.pelsavio.ds.api.base.storageserver.objects;

import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;

@ApiModel(description = "{\"description\":\"EventSetting details.\",\"dsmswaggerDocumentTypes\":["
		+ "\"DSM_SWAGGER_DOC_TYPE:T0\",\"DSM_SWAGGER_DOC_TYPE:DSAAS\"]}")
@JsonRootName("eventSetting")
public class EventSetting {
}

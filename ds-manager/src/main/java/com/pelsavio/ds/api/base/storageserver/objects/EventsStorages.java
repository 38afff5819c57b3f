/*
 * Declares a field-less Jackson/Swagger model with the root name eventsStorages, described in
 * Swagger as a list of EventsStorage objects for the T0 and DSAAS types.
 */
package com.pelsavio.ds.api.base.storageserver.objects;

import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;

@ApiModel(description = "{\"description\":\"List of EventsStorage objects.\",\""
		+ "dsmswaggerDocumentTypes\":[\"DSM_SWAGGER_DOC_TYPE:T0\",\"DSM_SWAGGER_DOC_TYPE:DSAAS\"]}")
@JsonRootName("eventsStorages")
public class EventsStorages {
}

/*
 * Wraps a list of microservice API keys for JSON output: list() exposes the inherited objectList
 * under the name "microserviceAPIKeys", and withMicroserviceAPIKey appends one key and returns
 * this for chaining.
 */
package com.pelsavio.ds.api.base.microserviceapikey.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelsavio.ds.api.APIArrayList;

import io.swagger.annotations.ApiModel;

import java.util.List;

@ApiModel(description = "{\"description\":\"List of microservice API keys\",\"dsmswaggerDocumentTypes\":[\"DSM_SWAGGER_DOC_TYPE:MICROSERVICE\"]}")
public class MicroserviceAPIKeys extends APIArrayList<MicroserviceAPIKey> {

    public MicroserviceAPIKeys withMicroserviceAPIKey(MicroserviceAPIKey microserviceAPIKey) {
        this.add(microserviceAPIKey);
        return this;
    }

    @JsonProperty("microserviceAPIKeys")
    public List<MicroserviceAPIKey> list() {
        return this.objectList;
    }

}

/*
 * A JSON-serializable list of Tenant objects that builds on APIArrayList and exposes the list
 * under the JSON property "tenants".
 */
package com.pelsavio.ds.api.base.tenant.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelsavio.ds.api.APIArrayList;

import io.swagger.annotations.ApiModel;

import java.util.List;

@SuppressWarnings("serial")
@ApiModel(description = "{\"description\":\"List of Tenant objects\",\"dsmswaggerDocumentTypes\":[\"DSM_SWAGGER_DOC_TYPE:T0\"]}")
public class Tenants extends APIArrayList<Tenant> {

    /**
     * Appends through the inherited add and returns this list, so several tenants can be chained
     * into one response.
     */
    public Tenants withTenant(Tenant tenant) {
        add(tenant);
        return this;
    }

    /**
     * Returns the inherited objectList itself, not a copy, so callers edit the list directly.
     */
    @JsonProperty("tenants")
    public List<Tenant> list() {
        return objectList;
    }
}

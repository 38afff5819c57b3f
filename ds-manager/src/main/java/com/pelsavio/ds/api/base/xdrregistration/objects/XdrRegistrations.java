/*
 * Holds a list of XdrRegistration objects for the API and exposes the entries to JSON under the
 * key xdrRegistrations.
 */
package com.pelsavio.ds.api.base.xdrregistration.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelsavio.ds.api.APIArrayList;

import io.swagger.annotations.ApiModel;

import java.util.List;

@ApiModel(description = "{\"description\":\"\",\"dsmswaggerDocumentTypes\":[\"DSM_SWAGGER_DOC_TYPE:CONTROLLED_BY_FEATURE_FLAG\"]}")
public class XdrRegistrations extends APIArrayList<XdrRegistration> {
    public XdrRegistrations withXdrRegistration(XdrRegistration xdrRegistration) {
        add(xdrRegistration);
        return this;
    }

    /**
     * Returns the inherited objectList field itself, so changes made through the result change
     * this collection.
     */
    @JsonProperty("xdrRegistrations")
    public List<XdrRegistration> list() {
        return this.objectList;
    }
}

/*
 * Wraps a list of interface types for responses, with add calls from the API code and JSON output
 * under "interfaceTypes".
 */
package com.pelsavio.ds.api.base.interfacetype.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelsavio.ds.api.APIArrayList;

import java.util.List;

public class InterfaceTypes extends APIArrayList<InterfaceType> {
    public InterfaceTypes withInterfaceType(InterfaceType interfaceType) {
        this.add(interfaceType);
        return this;
    }

    /**
     * Exposes the inherited objectList as the JSON property named "interfaceTypes".
     */
    @JsonProperty("interfaceTypes")
    public List<InterfaceType> list() {
        return objectList;
    }
}

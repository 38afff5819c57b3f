/*
 * List of Interface objects whose elements are serialized under the JSON key "interfaces".
 */
package com.pelsavio.ds.api.base.computer.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelsavio.ds.api.APIArrayList;

import java.util.List;

public class Interfaces extends APIArrayList<Interface> {

    /**
     * Passes i to the inherited add and returns this list, so several calls chain.
     */
    public Interfaces withInterface(Interface i) {
        add(i);
        return this;
    }
    @JsonProperty("interfaces")
    public List<Interface> list() {
        return this.objectList;
    }
}

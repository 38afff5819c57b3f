/*
 * Collection wrapper for MAC list results, serialized as JSON under macLists.
 */
package com.pelsavio.ds.api.base.maclist.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.pelsavio.ds.api.APIArrayList;

import java.util.List;

@JsonRootName("macLists")
public class MACLists extends APIArrayList<MACList> {

    /**
     * Adds the list and returns this for chained building.
     */
    public MACLists withMACList(MACList macList) {
        this.add(macList);
        return this;
    }

    @JsonProperty("macLists")
    public List<MACList> list() {
        return objectList;
    }
}

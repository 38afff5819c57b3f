/*
 * Wraps a list of VCenterConnector objects so that it serializes as a JSON object whose
 * vcenterconnectors property holds the list itself.
 */
package com.pelsavio.ds.api.base.vcenterconnector.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelsavio.ds.api.APIArrayList;

import java.util.List;

public class VCenterConnectors extends APIArrayList<VCenterConnector> {
    @JsonProperty("vcenterconnectors")
    public List<VCenterConnector> list() {
        return objectList;
    }
}

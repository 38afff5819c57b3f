/*
 * Holds a list of GCPConnectorAction objects. A chainable add appends to it, and the inherited
 * backing list is serialized under the JSON key "actions".
 */
package com.pelsavio.ds.api.base.gcpconnector.action.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelsavio.ds.api.APIArrayList;

import java.util.List;

public class GCPConnectorActions extends APIArrayList<GCPConnectorAction> {
    public GCPConnectorActions withGCPConnectorAction(GCPConnectorAction action) {
        this.add(action);
        return this;
    }

    @JsonProperty("actions")
    public List<GCPConnectorAction> list() {
        return objectList;
    }
}

/*
 * List of computer groups: withGroup appends one and returns the same list for chaining, and
 * list() exposes the backing objectList under the JSON key computerGroups.
 */
package com.pelsavio.ds.api.base.computergroup.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelsavio.ds.api.APIArrayList;

import java.util.List;

public class ComputerGroups extends APIArrayList<ComputerGroup> {

    public ComputerGroups withGroup(final ComputerGroup computerGroup) {
        this.add(computerGroup);
        return this;
    }

    @JsonProperty("computerGroups")
    public List<ComputerGroup> list() {
        return this.objectList;
    }
}

/*
 * Gathers SoftwareChange objects in an APIArrayList, and withSoftwareChange returns the same
 * instance so that additions can be chained.
 */
package com.pelsavio.ds.api.base.softwarechange.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelsavio.ds.api.APIArrayList;

import java.util.List;

public class SoftwareChanges extends APIArrayList<SoftwareChange> {

    public SoftwareChanges withSoftwareChange(SoftwareChange softwareChange) {
        this.add(softwareChange);
        return this;
    }

    /**
     * Serializes the inherited objectList under the JSON name softwareChanges.
     */
    @JsonProperty("softwareChanges")
    public List<SoftwareChange> list() {
        return this.objectList;
    }
}

/*
 * Collects ApplicationType results in an APIArrayList, serializing objectList under
 * applicationTypes. withApplicationType appends one item and returns this list for chaining.
 */
package com.pelsavio.ds.api.base.applicationtype.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelsavio.ds.api.APIArrayList;

import java.util.List;

public class ApplicationTypes extends APIArrayList<ApplicationType> {
    public ApplicationTypes withApplicationType(ApplicationType applicationType) {
        add(applicationType);
        return this;
    }

    @JsonProperty("applicationTypes")
    public List<ApplicationType> list() {
        return objectList;
    }
}

package com.pelsavio.ds.api.base.policy.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelsavio.ds.api.APIArrayList;

import java.util.List;

/**
 * An APIArrayList of Policy objects.
 */
public class Policies extends APIArrayList<Policy> {
    public Policies withPolicy(Policy policy) {
        add(policy);

        return this;
    }

    /**
     * Serialized under "policies". Returns the backing field itself, not a copy.
     */
    @JsonProperty("policies")
    public List<Policy> list() {
        return objectList;
    }
}

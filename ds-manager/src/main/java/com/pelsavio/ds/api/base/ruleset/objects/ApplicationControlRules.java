/*
 * Collection wrapper for application control rules that serializes its list under the JSON key
 * applicationControlRules; withRule appends one rule and returns the wrapper for chaining.
 */
package com.pelsavio.ds.api.base.ruleset.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelsavio.ds.api.APIArrayList;

import java.util.List;

public class ApplicationControlRules extends APIArrayList<ApplicationControlRule> {
    public ApplicationControlRules withRule(ApplicationControlRule rule) {
        add(rule);

        return this;
    }

    @JsonProperty("applicationControlRules")
    public List<ApplicationControlRule> list() {
        return objectList;
    }
}

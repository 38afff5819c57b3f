/*
 * Wraps a list of RuleContext objects for JSON, reusing the list handling of APIArrayList.
 */
package com.pelsavio.ds.api.base.rulecontext.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.pelsavio.ds.api.APIArrayList;

import java.util.List;

@JsonRootName("contexts")
public class RuleContexts extends APIArrayList<RuleContext> {

    public RuleContexts withRuleContext(RuleContext context) {
        this.add(context);
        return this;
    }

    /**
     * Returns the inherited objectList itself, so changes to the returned list change this
     * collection.
     */
    @JsonProperty("contexts")
    public List<RuleContext> list() {
        return this.objectList;
    }
}

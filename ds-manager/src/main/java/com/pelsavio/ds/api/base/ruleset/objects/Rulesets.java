/*
 * Collection wrapper for rulesets that serializes its list under the JSON key rulesets;
 * withRuleset appends one ruleset and returns the wrapper for chaining.
 */
package com.pelsavio.ds.api.base.ruleset.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelsavio.ds.api.APIArrayList;

import java.util.List;

public class Rulesets extends APIArrayList<Ruleset>
{
    public Rulesets withRuleset(Ruleset ruleset)
    {
        add(ruleset);

        return this;
    }

    @JsonProperty("rulesets")
    public List<Ruleset> list()
    {
        return objectList;
    }
}

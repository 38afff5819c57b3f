package com.pelsavio.ds.api.base.applicationcontrolglobalrule.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelsavio.ds.api.APIArrayList;

import java.util.List;

/**
 * A list of global rules that serializes as a JSON object holding an
 * "applicationControlGlobalRules" array.
 */
public class ApplicationControlGlobalRules extends APIArrayList<ApplicationControlGlobalRule> {
  /**
   * Add a rule to the AC Global rule list, then return this.
   *
   * @param globalRule the global rule to add
   * @return this rule list with the global rule added to it
   */
  public ApplicationControlGlobalRules withGlobalRule(final ApplicationControlGlobalRule globalRule) {
    // Returns this list so that several calls can be chained.
    add(globalRule);
    return this;
  }

  @JsonProperty(value = "applicationControlGlobalRules")
  public List<ApplicationControlGlobalRule> list() {
    return objectList;
  }
}

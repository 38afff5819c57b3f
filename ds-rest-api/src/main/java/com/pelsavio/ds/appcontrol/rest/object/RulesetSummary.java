/*
 * Adds fluent setters for the ruleset fields, which stay private in the base class. Each one goes
 * through the inherited setter and returns this as a RulesetSummary, so chains keep the subtype.
 */
package com.pelsavio.ds.appcontrol.rest.object;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A ruleset in a listing, without its rules.
 */
@XmlRootElement
public class RulesetSummary extends RulesetBase {

  public RulesetSummary withRulesetID(Long rulesetID) {
    this.setRulesetID(rulesetID);
    return this;
  }

  public RulesetSummary withName(String name) {
    this.setName(name);
    return this;
  }

  public RulesetSummary withDescription(String description) {
    this.setDescription(description);
    return this;
  }

  public RulesetSummary withVersion(Integer version) {
    this.setVersion(version);
    return this;
  }
}

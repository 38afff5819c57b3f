package com.pelsavio.ds.appcontrol.rest.object;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ListRulesetsResponse")
public class ListRulesetsResponse {

  private List<RulesetSummary> rulesets;
  
  @XmlElement(required = true)
  public List<RulesetSummary> getRulesets() {
    // With no list set, a new empty list is created and stored, so items added to it are kept.
    if ( this.rulesets == null ) {
      this.rulesets = new ArrayList<RulesetSummary>();
    }
    return this.rulesets;
  }

  public void setRulesets(List<RulesetSummary> rulesets) {
    this.rulesets = rulesets;
  }

  public ListRulesetsResponse withRulesets(List<RulesetSummary> rulesets) {
    this.rulesets = rulesets;
    return this;
  }

  
  /**
   * Creates the backing list on first use.
   */
  public void addRuleset(RulesetSummary ruleset) {
    if ( this.rulesets == null ) {
      this.rulesets = new ArrayList<RulesetSummary>();
    }
    
    this.rulesets.add(ruleset);
  }

}

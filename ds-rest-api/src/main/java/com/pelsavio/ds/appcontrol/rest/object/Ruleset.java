package com.pelsavio.ds.appcontrol.rest.object;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 *
 * Extends RulesetBase to include Rule objects
 */
@XmlRootElement
public class Ruleset extends RulesetBase {

  private List<Rule> rules;

  public Ruleset() {
  }

  /**
   * Initialize a ruleset with an array of Rule objects
   * @param rules array of rules objects to initialize with
   */
  public Ruleset(Rule... rules) {
    // The array is copied into a growable list, so addRule can extend the ruleset later.
    setRules(new ArrayList<Rule>(Arrays.asList(rules)));
  }

  /**
   * Initialize a ruleset with a list of Rule objects
   * @param rules list of rules objects to initialize with
   */
  public Ruleset(List<Rule> rules) {
    // The list is stored as given, not copied, so later changes to it show in the ruleset.
    setRules(rules);
  }

  /**
   * Add an additional rule to the ruleset.
   * @param rule Rule object to insert.
   */
  public void addRule(Rule rule) {
    if ( this.rules == null ) {
      this.rules = new ArrayList<Rule>();
    }

    this.rules.add(rule);
  }


  /**
   * The rules of the ruleset
   */
  @XmlElement(required = true)
  public List<Rule> getRules() {
    // Returns null when no rules were set. The list responses return an empty list in that case.
    return rules;
  }
  public void setRules(List<Rule> rules) {
    this.rules = rules;
  }
  public Ruleset withRules(List<Rule> rules) {
    this.setRules(rules);
    return this;
  }

  /**
   * These fluent setters return Ruleset, so a chain keeps the subclass type after calling
   * base-class setters.
   */
  public Ruleset withRulesetID(Long rulesetID) {
    this.setRulesetID(rulesetID);
    return this;
  }

  public Ruleset withName(String name) {
    this.setName(name);
    return this;
  }

  public Ruleset withDescription(String description) {
    this.setDescription(description);
    return this;
  }

  public Ruleset withVersion(int version) {
    this.setVersion(version);
    return this;
  }

}

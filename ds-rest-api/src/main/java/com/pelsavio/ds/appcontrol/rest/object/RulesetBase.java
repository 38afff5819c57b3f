package com.pelsavio.ds.appcontrol.rest.object;

import javax.xml.bind.annotation.XmlElement;

/**
 * The fields every application control ruleset shows: its ID, name, description and the version
 * that each change of its rules increments.
 */
public abstract class RulesetBase {

  private Long rulesetID;
  private String name;
  private String description;
  private Integer version;

  @XmlElement(required = true)
  public Long getRulesetID() {
    return rulesetID;
  }

  public void setRulesetID(Long rulesetID) {
    this.rulesetID = rulesetID;
  }

  @XmlElement(required = true)
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  @XmlElement(required = false)
  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  @XmlElement(required = false)
  public Integer getVersion() {
    return version;
  }

  public void setVersion(Integer version) {
    this.version = version;
  }
}

/*
 * Maps one file rule to XML. The rule holds an optional rule ID, a SHA-256 string, a size, a path,
 * a file name and an allow or block action. Each mapped property has a getter, a setter and a
 * fluent withX method that sets the value and returns this, so a rule can be built by chaining.
 * The nested Action enum turns the lowercase XML values to and from constants. The description is
 * filled only by the full constructor and is read only by toString.
 */
package com.pelsavio.ds.appcontrol.rest.object;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class Rule {

  private Long ruleID;
  private String filename;
  private String sha256;
  private String path;
  private String description;
  private Long size;

  private Action action;
  
  public Rule() {
  }
  
  /**
   * The arguments come in the order ID, hash, size, path, file name, description, action, which is
   * not the order the fields are declared in. Callers must match this order, because path and file
   * name are both Strings and would not be caught if swapped.
   */
  public Rule(Long ruleID, String sha256, Long size, String path, String filename,
      String description, Action action) {
    this.ruleID = ruleID;
    this.sha256 = sha256;
    this.size = size;
    this.path = path;
    this.filename = filename;
    this.description = description;
    this.action = action;
  }

  @XmlElement(required = true)
  public String getSha256() {
    return sha256;
  }

  public void setSha256(String sha256) {
    this.sha256 = sha256;
  }

  public Rule withSha256(String sha256) {
    this.sha256 = sha256;
    return this;
  }

  @XmlElement(required = true)
  public Long getSize() {
    return size;
  }

  public void setSize(Long size) {
    this.size = size;
  }

  public Rule withSize(Long size) {
    this.size = size;
    return this;
  }

  @XmlElement(required = true)
  public String getPath() {
    return path;
  }

  public void setPath(String path) {
    this.path = path;
  }
  
  public Rule withPath(String path) {
    this.path = path;
    return this;
  }

  /**
   * The getter is named getFileName, so the XML property is fileName, even though the field is
   * spelled filename.
   */
  @XmlElement(required = true)
  public String getFileName() {
    return filename;
  }
  
  public void setFileName(String filename) {
    this.filename = filename;
  }

  public Rule withFileName(String filename) {
    this.filename = filename;
    return this;
  }
  
  @XmlEnum
  public enum Action {
    @XmlEnumValue("allow")
    ALLOW("allow"), 
    @XmlEnumValue("block")
    BLOCK("block");

    private final String value;

    Action(String v) {
        value = v;
    }

    public String getValue() {
        return value;
    }

    /**
     * Matching is exact and case-sensitive. For example, "block" returns BLOCK, while "Block"
     * throws IllegalArgumentException. A null value matches no constant and then fails with
     * NullPointerException on v.toString().
     */
    public static Action fromValue(String v) {
        for (Action c: Action.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v.toString());
    }

    
  }

  /**
   * The defaultValue applies only to the XML mapping. A Rule built in code without an action holds
   * null here.
   */
  @XmlElement(required = false, defaultValue = "allow")
  public Action getAction() {
    return action;
  }
  
  public void setAction(Action action) {
    this.action = action;
  }

  public Rule withAction(Action action) {
    this.action = action;
    return this;
  }

  @Override
  public String toString() {
    return "Rule [sha256=" + sha256 + ", size=" + size + ", path=" + path + ", filename=" + filename
        + ", description=" + description + ", action=" + action + "]";
  }

  /**
   * The rule ID is optional, so a rule may carry a null ID.
   */
  @XmlElement(required = false, defaultValue = "")
  public Long getRuleID() {
    return this.ruleID;
  }
  
  public void setRuleID(Long ruleID) {
    this.ruleID = ruleID;
  }

  public Rule withRuleID(Long ruleID) {
    this.ruleID = ruleID;
    return this;
  }
}

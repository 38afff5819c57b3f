package com.pelsavio.ds.api.base.applicationcontrolglobalrule.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.pelsavio.ds.api.APIEnum;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * The details of an application control global rule.
 *
 */
@JsonRootName(value = "applicationControlGlobalRule")
@ApiModel(description = "Rule details.")
public class ApplicationControlGlobalRule {

  /**
   * Wire names for rule actions. BLOCK serializes as "block" and maps to ACTION_BLOCK_INT.
   */
  public static final String ACTION_ALLOW = "allow";
  public static final String ACTION_BLOCK = "block";
  /**
   * Stored integer codes for the actions. They match Action.getValue(), which fromValue searches.
   */
  public static final int ACTION_ALLOW_INT = 0;
  public static final int ACTION_BLOCK_INT = 1;

  /**
   * Only BLOCK has a constant, so this enum can only send or receive "block" as JSON.
   */
  public enum Action implements APIEnum {
    @JsonProperty(ACTION_BLOCK)
    BLOCK(ACTION_BLOCK_INT);

    private final int value;

    private Action(final int value) {
      this.value = value;
    }

    public final int getValue() {
      return value;
    }

    /**
     * Finds the constant whose stored code equals value. Codes with no constant are rejected
     * rather than returned as null.
     */
    public static Action fromValue(final int value) {
      for (final Action type : Action.values()) {
        if (type.value == value) {
          return type;
        }
      }
      // The exception message is the bare number, e.g. "7".
      throw new IllegalArgumentException(String.valueOf(value));
    }
  }

  /**
   * ID is sent in responses but ignored in request bodies, because Jackson skips READ_ONLY
   * properties when reading. Server code sets it through setRuleID or withRuleID.
   */
  @JsonProperty(value = "ID", access = JsonProperty.Access.READ_ONLY)
  @ApiModelProperty(value = "ID of the application control rule. Searchable as ID.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
  private Long ruleID;

  /**
   * Clients may write sha256 and description. The other fields here are output-only.
   */
  @ApiModelProperty(value = "SHA-256 hash of the executable named in the rule. Searchable as String.")
  private String sha256;

  @ApiModelProperty(value = "Description of the rule. Searchable as String.")
  private String description;

  /**
   * Action is read-only in JSON, so a client cannot choose it in a request. It is set only through
   * setAction or withAction.
   */
  @JsonProperty(access = JsonProperty.Access.READ_ONLY)
  @ApiModelProperty(value = "Action to take when a user attempts to launch the executable named in the rule. Searchable as Choice.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
  private ApplicationControlGlobalRule.Action action;

  /**
   * The administrator ID and the timestamp are read-only in JSON. A request body never changes
   * them.
   */
  @JsonProperty(access = JsonProperty.Access.READ_ONLY)
  @ApiModelProperty(value = "ID of the last administrator to update the rule. Searchable as Numeric.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
  private Integer lastUpdatedAdministrator;

  /**
   * lastUpdated is in epoch milliseconds. For example, 1000 means one second after the epoch.
   */
  @JsonProperty(access = JsonProperty.Access.READ_ONLY)
  @ApiModelProperty(value = "Timestamp of the last rule modification, in milliseconds since epoch. Searchable as Date.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
  private Long lastUpdated;

  /**
   * Jackson needs this no-argument constructor to deserialize request bodies. All fields start as
   * null.
   */
  public ApplicationControlGlobalRule() {
  }

  /**
   * Gets the ID of the rule.
   *
   * @return the long rule ID or null
   */
  public Long getRuleID() {
    return ruleID;
  }

  /**
   * Sets the ID of the rule.
   *
   * @param ruleID long ID
   */
  public void setRuleID(final Long ruleID) {
    this.ruleID = ruleID;
  }

  /**
   * Sets the ID of the rule and returns this object.
   *
   * @param ruleID long the rule ID
   * @return this object
   */
  public ApplicationControlGlobalRule withRuleID(final Long ruleID) {
    this.ruleID = ruleID;
    return this;
  }

  /**
   * Gets the SHA-256 hash of the executable to which this rule applies.
   *
   * @return the SHA-256 hash as a string or null
   */
  public String getSha256() {
    return sha256;
  }

  /**
   * Sets the SHA-256 hash for a rule.
   *
   * @param sha256 the SHA-256 hash as a string
   */
  public void setSha256(final String sha256) {
    this.sha256 = sha256;
  }

  /**
   * Sets the SHA-256 hash and returns this object.
   *
   * @param sha256 string hash for the rule
   * @return this object
   */
  public ApplicationControlGlobalRule withSha256(final String sha256) {
    this.sha256 = sha256;
    return this;
  }

  /**
   * Gets the description of the rule as a string.
   *
   * @return the description as a string
   */
  public String getDescription() {
    return description;
  }

  /**
   * Sets the description of a rule.
   *
   * @param description string description
   */
  public void setDescription(final String description) {
    this.description = description;
  }

  /**
   * Sets the rule's description and returns this object.
   *
   * @param description the string description
   * @return the AC global rule object
   */
  public ApplicationControlGlobalRule withDescription(final String description) {
    this.description = description;
    return this;
  }

  /**
   * Gets the action applied to this rule.
   *
   * @return the action
   */
  public Action getAction() {
    return action;
  }

  /**
   * Set the action for the rule.
   *
   * @param action the action for the rule
   */
  public void setAction(final Action action) {
    this.action = action;
  }

  /**
   * Sets the rule action and returns this object.
   *
   * @param action the action for the rule
   * @return the AC global rule object
   */
  public ApplicationControlGlobalRule withAction(final Action action) {
    this.action = action;
    return this;
  }

  /**
   * Returns the ID of the administrator who last updated this global rule.
   *
   * @return the administrator ID or null
   */
  public Integer getLastUpdatedAdministrator() {
    return lastUpdatedAdministrator;
  }

  /**
   * Sets the administrator who last updated the rule.
   *
   * @param lastUpdatedAdministrator the administrator ID
   */
  public void setLastUpdatedAdministrator(final Integer lastUpdatedAdministrator) {
    this.lastUpdatedAdministrator = lastUpdatedAdministrator;
  }

  /**
   * Sets the rule's administrator ID and returns this object.
   *
   * @param lastUpdatedAdministrator the administrator ID
   * @return the AC global rule object
   */
  public ApplicationControlGlobalRule withLastUpdatedAdministrator(final Integer lastUpdatedAdministrator) {
    this.lastUpdatedAdministrator = lastUpdatedAdministrator;
    return this;
  }

  /**
   * Returns the date and time of the last modification to this global rule.
   * The value is in milliseconds since Epoch.
   *
   * @return the milliseconds since epoch
   */
  public Long getLastUpdated() {
    return lastUpdated;
  }

  /**
   * Sets the last modified value, in milliseconds since epoch, for the rule.
   *
   * @param lastUpdated the last modified value, in milliseconds
   */
  public void setLastUpdated(final Long lastUpdated) {
    this.lastUpdated = lastUpdated;
  }

  /**
   * Sets the last modified value and returns this object.
   *
   * @param lastUpdated the last modified value, in milliseconds
   * @return the AC Global rule object
   */
  public ApplicationControlGlobalRule withLastUpdated(final Long lastUpdated) {
    this.lastUpdated = lastUpdated;
    return this;
  }

}

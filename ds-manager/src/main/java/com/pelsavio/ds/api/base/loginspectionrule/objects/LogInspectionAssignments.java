/*
 * Carries the outcome of a log inspection recommendation: the rule IDs assigned now, the IDs
 * recommended to add and to remove, and the status and time of the last recommendation scan. Every
 * field is an object or boxed type and so may be null. Each is set through a plain or a chained
 * with* setter. The nested enum maps each scan status between a JSON name and an integer code.
 */
package com.pelsavio.ds.api.base.loginspectionrule.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.pelsavio.ds.api.APIEnum;
import com.pelsavio.ds.api.base.common.ruleid.ModuleRuleIDs;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description="Result of a log inspection recommendation.")
@JsonRootName("logInspectionAssignments")
public class LogInspectionAssignments
{
  /**
   * The assigned IDs and the two recommendation lists share the ModuleRuleIDs type, so the same
   * container holds what is assigned and what to add or remove.
   */
  @ApiModelProperty("IDs of the log inspection rules currently assigned.")
  private ModuleRuleIDs assignedRuleIDs;
  @ApiModelProperty("Status of the last recommendation scan.")
  private RecommendationScanStatus recommendationScanStatus;
  /**
   * Boxed Long, so an absent scan time can stay null instead of reading as zero; a value of 1000
   * means one second after the epoch.
   */
  @ApiModelProperty("Timestamp of the last recommendation scan, in milliseconds since epoch.")
  private Long lastRecommendationScanDate;
  @ApiModelProperty("IDs of the log inspection rules recommended for assignment.")
  private ModuleRuleIDs recommendedToAssignRuleIDs;
  @ApiModelProperty("IDs of the log inspection rules recommended for unassignment.")
  private ModuleRuleIDs recommendedToUnassignRuleIDs;
  
  /**
   * JSON uses the hyphenated names while getValue and forValue use the codes 0 to 3, so
   * out-of-date in JSON corresponds to code 2.
   */
  public static enum RecommendationScanStatus implements APIEnum
  {
    @JsonProperty("none") NONE(0), 
    
    @JsonProperty("valid") VALID(1), 
    
    @JsonProperty("out-of-date") OUT_OF_DATE(2), 
    
    @JsonProperty("unknown") UNKNOWN(3);
    
    private final int value;
    
    private RecommendationScanStatus(int value)
    {
      this.value = value;
    }
    
    @Override
    public int getValue() {
      return value;
    }
    
    /**
     * Scans all four constants for a matching code; forValue(3) returns UNKNOWN, and any code
     * outside 0 to 3, such as -1 or 4, throws IllegalArgumentException with the number as message.
     */
    public static RecommendationScanStatus forValue(int value) {
      for (RecommendationScanStatus t : values()) {
        if (t.value == value) return t;
      }
      throw new IllegalArgumentException(String.valueOf(value));
    }
  }
  
  public LogInspectionAssignments() {}
  
  public RecommendationScanStatus getRecommendationScanStatus() {
    return recommendationScanStatus;
  }
  
  public void setRecommendationScanStatus(RecommendationScanStatus recommendationScanStatus)
  {
    this.recommendationScanStatus = recommendationScanStatus;
  }
  
  /**
   * Each with* method delegates to its setter and returns this, so an instance can be built in one
   * expression, e.g. new
   * LogInspectionAssignments().withRecommendationScanStatus(RecommendationScanStatus.VALID).withLastRecommendationScanDate(ts).
   */
  public LogInspectionAssignments withRecommendationScanStatus(RecommendationScanStatus recommendationScanStatus) {
    setRecommendationScanStatus(recommendationScanStatus);
    return this;
  }
  
  public ModuleRuleIDs getAssignedRuleIDs() {
    return assignedRuleIDs;
  }
  
  public void setAssignedRuleIDs(ModuleRuleIDs assignedRuleIDs)
  {
    this.assignedRuleIDs = assignedRuleIDs;
  }
  
  public LogInspectionAssignments withAssignedRuleIDs(ModuleRuleIDs assignedRuleIDs) {
    setAssignedRuleIDs(assignedRuleIDs);
    return this;
  }
  
  public Long getLastRecommendationScanDate() {
    return lastRecommendationScanDate;
  }
  
  public void setLastRecommendationScanDate(Long lastRecommendationScanDate)
  {
    this.lastRecommendationScanDate = lastRecommendationScanDate;
  }
  
  public LogInspectionAssignments withLastRecommendationScanDate(Long lastRecommendationScanDate) {
    setLastRecommendationScanDate(lastRecommendationScanDate);
    return this;
  }
  
  public ModuleRuleIDs getRecommendedToAssignRuleIDs() {
    return recommendedToAssignRuleIDs;
  }
  
  public void setRecommendedToAssignRuleIDs(ModuleRuleIDs recommendedToAssignRuleIDs)
  {
    this.recommendedToAssignRuleIDs = recommendedToAssignRuleIDs;
  }
  
  public LogInspectionAssignments withRecommendedToAssignRuleIDs(ModuleRuleIDs recommendedToAssignRuleIDs) {
    setRecommendedToAssignRuleIDs(recommendedToAssignRuleIDs);
    return this;
  }
  
  public ModuleRuleIDs getRecommendedToUnassignRuleIDs() {
    return recommendedToUnassignRuleIDs;
  }
  
  public void setRecommendedToUnassignRuleIDs(ModuleRuleIDs recommendedToUnassignRuleIDs)
  {
    this.recommendedToUnassignRuleIDs = recommendedToUnassignRuleIDs;
  }
  
  public LogInspectionAssignments withRecommendedToUnassignRuleIDs(ModuleRuleIDs recommendedToUnassignRuleIDs) {
    setRecommendedToUnassignRuleIDs(recommendedToUnassignRuleIDs);
    return this;
  }
}

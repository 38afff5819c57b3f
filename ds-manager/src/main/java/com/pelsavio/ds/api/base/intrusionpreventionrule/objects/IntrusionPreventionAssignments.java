/*
 * Holds the intrusion prevention assignment state that is exchanged as JSON: the assigned rule
 * IDs, the read-only application type IDs, the last recommendation scan's status and time, and the
 * rule IDs that scan suggests assigning or unassigning. Jackson maps the fields through the
 * accessors, and the Swagger annotations describe them for API docs. Each field has a getter, a
 * setter and a chaining with-method, and the nested enum converts scan status between JSON strings
 * and integer codes.
 */
package com.pelsavio.ds.api.base.intrusionpreventionrule.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.pelsavio.ds.api.APIEnum;
import com.pelsavio.ds.api.base.common.ruleid.ModuleRuleIDs;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

/**
 * Jackson uses this root name only when root wrapping is enabled on the mapper; otherwise the
 * fields are written at the top level.
 */
@JsonRootName(value = "intrusionPreventionAssignments")
public class IntrusionPreventionAssignments {

    @ApiModelProperty("IDs of the intrusion prevention rules currently assigned.")
    private ModuleRuleIDs assignedRuleIDs;

    /**
     * READ_ONLY lets Jackson write this list on output but ignore it on input, so a value sent in
     * a request body is dropped.
     */
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @ApiModelProperty(value = "IDs of the application types currently assigned.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private List<Integer> assignedApplicationTypeIDs;

    @ApiModelProperty("Status of the last recommendation scan.")
    private RecommendationScanStatus recommendationScanStatus;

    /**
     * Boxed Long so that "no scan yet" can stay null instead of becoming 0.
     */
    @ApiModelProperty("Timestamp of the last recommendation scan, in milliseconds since epoch.")
    private Long lastRecommendationScanDate;

    @ApiModelProperty("IDs of the intrusion prevention rules recommended for assignment.")
    private ModuleRuleIDs recommendedToAssignRuleIDs;

    @ApiModelProperty("IDs of the intrusion prevention rules recommended for unassignment.")
    private ModuleRuleIDs recommendedToUnassignRuleIDs;

    public enum RecommendationScanStatus implements APIEnum {
        @JsonProperty("none")
        NONE(0),
        @JsonProperty("valid")
        VALID(1),
        @JsonProperty("out-of-date")
        OUT_OF_DATE(2),
        @JsonProperty("unknown")
        UNKNOWN(3),
        ;

        private final int value;

        RecommendationScanStatus(int value) {
            this.value = value;
        }

        @Override
        public int getValue() {
            return value;
        }

        /**
         * Linear scan over the constants; forValue(2) returns OUT_OF_DATE, while an unmatched code
         * such as 7 throws IllegalArgumentException with message "7".
         */
        public static RecommendationScanStatus forValue(int value) {
            for (RecommendationScanStatus t : values()) {
                if (t.value == value) {
                    return t;
                }
            }
            throw new IllegalArgumentException(String.valueOf(value));
        }
    }

    public RecommendationScanStatus getRecommendationScanStatus() {
        return recommendationScanStatus;
    }

    public void setRecommendationScanStatus(RecommendationScanStatus recommendationScanStatus) {
        this.recommendationScanStatus = recommendationScanStatus;
    }

    /**
     * The with-methods change this same instance and return it, so calls chain, e.g. new
     * IntrusionPreventionAssignments().withAssignedRuleIDs(ids).withLastRecommendationScanDate(0L).
     */
    public IntrusionPreventionAssignments withRecommendationScanStatus(RecommendationScanStatus recommendationScanStatus) {
        this.recommendationScanStatus = recommendationScanStatus;
        return this;
    }

    public ModuleRuleIDs getAssignedRuleIDs() {
        return assignedRuleIDs;
    }

    public void setAssignedRuleIDs(ModuleRuleIDs assignedRuleIDs) {
        this.assignedRuleIDs = assignedRuleIDs;
    }

    public IntrusionPreventionAssignments withAssignedRuleIDs(ModuleRuleIDs assignedRuleIDs) {
        this.assignedRuleIDs = assignedRuleIDs;
        return this;
    }

    public List<Integer> getAssignedApplicationTypeIDs() {
        return assignedApplicationTypeIDs;
    }

    /**
     * Stores the caller's list reference as is, so later changes to that list show through this
     * object.
     */
    public void setAssignedApplicationTypeIDs(List<Integer> assignedApplicationTypeIDs) {
        this.assignedApplicationTypeIDs = assignedApplicationTypeIDs;
    }

    public IntrusionPreventionAssignments withAssignedApplicationTypeIDs(List<Integer> assignedApplicationTypeIDs) {
        this.assignedApplicationTypeIDs = assignedApplicationTypeIDs;
        return this;
    }

    public Long getLastRecommendationScanDate() {
        return lastRecommendationScanDate;
    }

    public void setLastRecommendationScanDate(Long lastRecommendationScanDate) {
        this.lastRecommendationScanDate = lastRecommendationScanDate;
    }

    public IntrusionPreventionAssignments withLastRecommendationScanDate(Long lastRecommendationScanDate) {
        this.lastRecommendationScanDate = lastRecommendationScanDate;
        return this;
    }

    public ModuleRuleIDs getRecommendedToAssignRuleIDs() {
        return recommendedToAssignRuleIDs;
    }

    public void setRecommendedToAssignRuleIDs(ModuleRuleIDs recommendedToAssignRuleIDs) {
        this.recommendedToAssignRuleIDs = recommendedToAssignRuleIDs;
    }

    /**
     * Setting the recommended lists leaves assignedRuleIDs unchanged; nothing here moves rules
     * between the lists.
     */
    public IntrusionPreventionAssignments withRecommendedToAssignRuleIDs(ModuleRuleIDs recommendedToAssignRuleIDs) {
        this.recommendedToAssignRuleIDs = recommendedToAssignRuleIDs;
        return this;
    }

    public ModuleRuleIDs getRecommendedToUnassignRuleIDs() {
        return recommendedToUnassignRuleIDs;
    }

    public void setRecommendedToUnassignRuleIDs(ModuleRuleIDs recommendedToUnassignRuleIDs) {
        this.recommendedToUnassignRuleIDs = recommendedToUnassignRuleIDs;
    }

    public IntrusionPreventionAssignments withRecommendedToUnassignRuleIDs(ModuleRuleIDs recommendedToUnassignRuleIDs) {
        this.recommendedToUnassignRuleIDs = recommendedToUnassignRuleIDs;
        return this;
    }
}

/*
 * Carries the integrity monitoring rule assignments of one computer or policy as a JSON object. It
 * holds the rule IDs currently assigned, plus the outcome of the last recommendation scan: its
 * status, its time, and the rule IDs it suggests adding or removing. Jackson maps the fields by
 * name. The four scan-result fields are marked read-only, so they are written in responses but
 * skipped when a request body is read, which leaves assignedRuleIDs as the only field a client can
 * set. Each field has a setter and a with-method that sets it on the same object and returns it
 * for chaining.
 */
package com.pelsavio.ds.api.base.integritymonitoringrule.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.pelsavio.ds.api.APIEnum;
import com.pelsavio.ds.api.base.common.ruleid.ModuleRuleIDs;

import io.swagger.annotations.ApiModelProperty;
import io.swagger.annotations.ApiModelProperty.AccessMode;

@JsonRootName(value = "integrityMonitoringAssignments")
public class IntegrityMonitoringAssignments {

	/**
	 * Ties each status to an int code for APIEnum and to a lowercase JSON name. The codes happen
	 * to equal declaration order (NONE 0 to UNKNOWN 3), but conversions should still go through
	 * getValue and forValue rather than ordinal().
	 */
	public static enum RecommendationScanStatus implements APIEnum {
		@JsonProperty("none") NONE(0),
		@JsonProperty("valid") VALID(1),
		@JsonProperty("out-of-date") OUT_OF_DATE(2),
		@JsonProperty("unknown") UNKNOWN(3);

		private final int value;

		private RecommendationScanStatus(int value) {
			this.value = value;
		}

		@Override
		public int getValue() {
			return this.value;
		}

		/**
		 * Finds the constant by a linear scan over values(). forValue(2) returns OUT_OF_DATE,
		 * while a code outside 0 to 3, such as 7, throws IllegalArgumentException with the message
		 * "7".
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

	/**
	 * Null until set. Because it is read-only, a status sent in a request body is not bound, and
	 * the field keeps whatever the setters gave it.
	 */
	@ApiModelProperty(value = "Status of the last recommendation scan done on a computer or policy.", accessMode = AccessMode.READ_ONLY)
	@JsonProperty(access = JsonProperty.Access.READ_ONLY)
	private RecommendationScanStatus recommendationScanStatus;
	
	@ApiModelProperty(value = "IDs of IntegrityMonitoringRules assigned to the computer or policy.")
	private ModuleRuleIDs assignedRuleIDs;
	
	/**
	 * Epoch milliseconds in a boxed Long, so an unset value stays null and is distinct from 0, the
	 * epoch instant itself.
	 */
	@ApiModelProperty(value = "Timestamp of the last recommendation scan date, in milliseconds since epoch.", accessMode = AccessMode.READ_ONLY)
	@JsonProperty(access = JsonProperty.Access.READ_ONLY)
	private Long lastRecommendationScanDate;

	@ApiModelProperty(value = "IntegrityMonitoringRules separated by commas, that were recommended to be assigned to the computer or policy by a recommendation scan.", accessMode = AccessMode.READ_ONLY)
	@JsonProperty(access = JsonProperty.Access.READ_ONLY)
	private ModuleRuleIDs recommendedToAssignRuleIDs;

	@ApiModelProperty(value = "IntegrityMonitoringRules, separated by commas, that were recommended to be unassigned from the computer or policy by a recommendation scan.", accessMode = AccessMode.READ_ONLY)
	@JsonProperty(access = JsonProperty.Access.READ_ONLY)
	private ModuleRuleIDs recommendedToUnassignRuleIDs;
	
	public RecommendationScanStatus getRecommendationScanStatus() {
		return recommendationScanStatus;
	}

	public void setRecommendationScanStatus(RecommendationScanStatus recommendationScanStatus) {
		this.recommendationScanStatus = recommendationScanStatus;
	}

	/**
	 * Assigns on this same object, not a copy, and returns it so calls chain. For example, new
	 * IntegrityMonitoringAssignments().withRecommendationScanStatus(RecommendationScanStatus.VALID).withAssignedRuleIDs(ids)
	 * builds one object.
	 */
	public IntegrityMonitoringAssignments withRecommendationScanStatus(RecommendationScanStatus recommendationScanStatus) {
		this.recommendationScanStatus = recommendationScanStatus;
		return this;
	}

	public ModuleRuleIDs getAssignedRuleIDs() {
		return assignedRuleIDs;
	}

	public void setAssignedRuleIDs(ModuleRuleIDs assignedRuleIDs) {
		this.assignedRuleIDs = assignedRuleIDs;
	}

	public IntegrityMonitoringAssignments withAssignedRuleIDs(ModuleRuleIDs assignedRuleIDs) {
		this.assignedRuleIDs = assignedRuleIDs;
		return this;
	}

	public Long getLastRecommendationScanDate() {
		return lastRecommendationScanDate;
	}

	public void setLastRecommendationScanDate(Long lastRecommendationScanDate) {
		this.lastRecommendationScanDate = lastRecommendationScanDate;
	}

	public IntegrityMonitoringAssignments withLastRecommendationScanDate(Long lastRecommendationScanDate) {
		this.lastRecommendationScanDate = lastRecommendationScanDate;
		return this;
	}

	public ModuleRuleIDs getRecommendedToAssignRuleIDs() {
		return recommendedToAssignRuleIDs;
	}

	public void setRecommendedToAssignRuleIDs(ModuleRuleIDs recommendedToAssignRuleIDs) {
		this.recommendedToAssignRuleIDs = recommendedToAssignRuleIDs;
	}

	public IntegrityMonitoringAssignments withRecommendedToAssignRuleIDs(ModuleRuleIDs recommendedToAssignRuleIDs) {
		this.recommendedToAssignRuleIDs = recommendedToAssignRuleIDs;
		return this;
	}

	public ModuleRuleIDs getRecommendedToUnassignRuleIDs() {
		return recommendedToUnassignRuleIDs;
	}

	public void setRecommendedToUnassignRuleIDs(ModuleRuleIDs recommendedToUnassignRuleIDs) {
		this.recommendedToUnassignRuleIDs = recommendedToUnassignRuleIDs;
	}

	public IntegrityMonitoringAssignments withRecommendedToUnassignRuleIDs(ModuleRuleIDs recommendedToUnassignRuleIDs) {
		this.recommendedToUnassignRuleIDs = recommendedToUnassignRuleIDs;
		return this;
	}
}

/*
 * Describes which computers a scheduled task acts on: a filter Type plus the ID fields that go
 * with that type. The Type enum maps each JSON name to an int code and four flags that tell
 * callers which ID field to read. Every field is a nullable wrapper. Setting one ID leaves the
 * others as they were, and nothing here checks that the ID matches the type. The with-methods
 * mutate and return this for chaining.
 */
package com.pelsavio.ds.api.base.scheduledtask.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.pelsavio.ds.api.APIEnum;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "Details of a computer filter. A computer filter identifies the computers that certain types of scheduled tasks act on.")
@JsonRootName("ComputerFilter")
public class ComputerFilter {
	// Type
	public enum Type implements APIEnum {
		/**
		 * At most one flag per constant is true, and ALL_COMPUTERS has none because it needs no
		 * ID. The int codes (3, 0, 1, 5, 2, 7, 8) are not in declaration order and skip 4 and 6,
		 * so each code has to be kept exactly as it is.
		 */
		@JsonProperty("computer") COMPUTER(3, true, false, false, false),
		@JsonProperty("all-computers") ALL_COMPUTERS(0, false, false, false, false),
		@JsonProperty("computers-in-group") COMPUTERS_IN_GROUP(1, false, true, false, false),
		@JsonProperty("computers-in-group-or-subgroup") COMPUTERS_IN_GROUP_OR_SUBGROUP(5, false, true, false, false),
		@JsonProperty("computers-using-policy") COMPUTERS_USING_POLICY(2, false, false, true, false),
		@JsonProperty("computers-using-policy-or-subpolicy") COMPUTERS_USING_POLICY_OR_SUBPOLICY(7, false, false, true, false),
		@JsonProperty("computers-in-smart-folder") COMPUTERS_IN_SMART_FOLDER(8, false, false, false, true);

		/**
		 * This is the code that getValue returns for the APIEnum interface, and forValue matches
		 * against it.
		 */
		private final int value;
		private final boolean usesComputerID;
		private final boolean usesComputerGroupID;
		private final boolean usesPolicyID;
		private final boolean usesSmartFolderID;

		Type(int value, boolean usesComputerID, boolean usesComputerGroupID, boolean usesPolicyID, boolean usesSmartFolderID) {
			this.value = value;
			this.usesComputerID = usesComputerID;
			this.usesComputerGroupID = usesComputerGroupID;
			this.usesPolicyID = usesPolicyID;
			this.usesSmartFolderID = usesSmartFolderID;
		}
		@Override
		public int getValue() {
			return value;
		}
		/**
		 * The four flags map a type to its ID field. For example, COMPUTERS_IN_GROUP_OR_SUBGROUP
		 * has only usesComputerGroupID true, so computerGroupID is the field to read.
		 */
		public boolean usesComputerID() {
			return usesComputerID;
		}
		public boolean usesComputerGroupID() {
			return usesComputerGroupID;
		}
		public boolean usesPolicyID() {
			return usesPolicyID;
		}
		public boolean usesSmartFolderID() {
			return usesSmartFolderID;
		}
		/**
		 * Finds the Type by its int code with a linear scan. For example, 5 gives
		 * COMPUTERS_IN_GROUP_OR_SUBGROUP, while 4 or 6 throws IllegalArgumentException.
		 */
		public static Type forValue(int value) {
			for (Type t : Type.values()) {
				if (t.value == value) {
					return t;
				}
			}
			throw new IllegalArgumentException("Type: " + value);
		}
	}

	@ApiModelProperty(value = "The type of computer filter.")
	private Type type;

	/**
	 * Null unless set. The class never clears it when the type changes, so a stale ID can remain
	 * alongside a type that does not use it.
	 */
	@ApiModelProperty(value = "Computer ID for filter type: computer.")
	private Integer computerID;

	@ApiModelProperty(value = "Computer Group ID for filter type: computers-in-group or computers-in-group-or-subgroup.")
	private Integer computerGroupID;

	@ApiModelProperty(value = "Policy ID for filter type: computers-using-policy or computers-using-policy-or-subpolicy.")
	private Integer policyID;
	
	/**
	 * A Long, unlike the other three IDs, which are Integer.
	 */
	@ApiModelProperty(value = "Smart Folder ID for filter type: computers-in-smart-folder.")
	private Long smartFolderID;
	
	// Getters & Setters
	
	public Type getType() {
		return type;
	}
	public void setType(Type type) {
		this.type = type;
	}
	/**
	 * Changing the type here does not reset any ID field. Callers set the matching ID themselves.
	 */
	public ComputerFilter withType(Type type) {
		this.type = type;
		return this;
	}
	
	public Integer getComputerID() {
		return computerID;
	}
	public void setComputerID(Integer computerID) {
		this.computerID = computerID;
	}
	public ComputerFilter withComputerID(Integer computerID) {
		this.computerID = computerID;
		return this;
	}

	public Integer getComputerGroupID() {
		return computerGroupID;
	}
	public void setComputerGroupID(Integer computerGroupID) {
		this.computerGroupID = computerGroupID;
	}
	public ComputerFilter withComputerGroupID(Integer computerGroupID) {
		this.computerGroupID = computerGroupID;
		return this;
	}

	public Integer getPolicyID() {
		return policyID;
	}
	public void setPolicyID(Integer policyID) {
		this.policyID = policyID;
	}
	public ComputerFilter withPolicyID(Integer policyID) {
		this.policyID = policyID;
		return this;
	}

	public Long getSmartFolderID() {
		return smartFolderID;
	}
	public void setSmartFolderID(Long smartFolderID) {
		this.smartFolderID = smartFolderID;
	}
	public ComputerFilter withSmartFolderID(Long smartFolderID) {
		this.smartFolderID = smartFolderID;
		return this;
	}
}

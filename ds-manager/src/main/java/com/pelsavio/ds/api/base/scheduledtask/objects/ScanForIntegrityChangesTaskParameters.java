/*
 * Holds the settings of a task that scans for integrity changes: a computer filter that picks the
 * computers, and a TrustedComputers value that narrows them by whether they are trusted.
 * TrustedComputers maps each JSON name to a stored code from 0 to 2, and forValue maps a code
 * back. Each field has a getter, a setter and a chaining with* method.
 */
package com.pelsavio.ds.api.base.scheduledtask.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "Controls the behavior of a scheduled task of type scan-for-integrity-changes.")
@JsonRootName("ScanForIntegrityChangesTaskParameters")
public class ScanForIntegrityChangesTaskParameters {

	/**
	 * The stored integrity scan type.
	 */
	public enum TrustedComputers {
		/**
		 * Codes here follow declaration order, from 0 for all computers to 2 for excluding trusted
		 * ones.
		 */
		@JsonProperty("all-computers") ALL_COMPUTERS(0),
		@JsonProperty("trusted-computers-only") TRUSTED_COMPUTERS_ONLY(1),
		@JsonProperty("exclude-trusted-computers") EXCLUDE_TRUSTED_COMPUTERS(2);

		private final int value;

		TrustedComputers(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		public static TrustedComputers forValue(int value) {
			for (TrustedComputers t : TrustedComputers.values()) {
				if (t.value == value) {
					return t;
				}
			}
			// An unknown code such as 3 fails with the message "TrustedComputers: 3".
			throw new IllegalArgumentException("TrustedComputers: " + value);
		}
	}

	/**
	 * ComputerFilter is the same type the open-ports and recommendations tasks use to pick
	 * computers.
	 */
	@ApiModelProperty(value = "Controls which computer(s) to scan for integrity changes.")
	private ComputerFilter computerFilter;

	@ApiModelProperty(value = "Which computers to scan, by whether they are trusted computers.")
	private TrustedComputers trustedComputers;

	public ComputerFilter getComputerFilter() {
		return computerFilter;
	}
	public void setComputerFilter(ComputerFilter computerFilter) {
		this.computerFilter = computerFilter;
	}
	public ScanForIntegrityChangesTaskParameters withComputerFilter(ComputerFilter computerFilter) {
		this.computerFilter = computerFilter;
		return this;
	}

	public TrustedComputers getTrustedComputers() {
		return trustedComputers;
	}
	public void setTrustedComputers(TrustedComputers trustedComputers) {
		this.trustedComputers = trustedComputers;
	}
	public ScanForIntegrityChangesTaskParameters withTrustedComputers(TrustedComputers trustedComputers) {
		this.trustedComputers = trustedComputers;
		return this;
	}
}

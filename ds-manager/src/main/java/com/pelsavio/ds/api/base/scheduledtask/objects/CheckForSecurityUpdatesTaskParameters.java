/*
 * Holds the settings for a check-for-security-updates scheduled task: a ComputerFilter that picks
 * the target computers, and a Timeout. Jackson reads and writes it under the root name
 * CheckForSecurityUpdatesTaskParameters. Both fields start as null and nothing here fills them in.
 * The setters and the with-methods change this same instance, and the with-methods return it so
 * calls can be chained.
 */
package com.pelsavio.ds.api.base.scheduledtask.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "Controls the behavior of a scheduled task of type check-for-security-updates.")
@JsonRootName("CheckForSecurityUpdatesTaskParameters")
public class CheckForSecurityUpdatesTaskParameters {
	
	// Computer Filtering
	@ApiModelProperty(value = "Controls which computer(s) to update.")
	private ComputerFilter computerFilter;


	// Timeout
	public enum Timeout {
		/**
		 * Each constant pairs a JSON name with an int. NEVER holds 0, so forValue(0) returns
		 * NEVER, while one-hour holds 60.
		 */
		@JsonProperty("never") NEVER(0),
		@JsonProperty("one-hour") ONE_HOUR(60),
		@JsonProperty("two-hours") TWO_HOURS(120),
		@JsonProperty("four-hours") FOUR_HOURS(240),
		@JsonProperty("eight-hours") EIGHT_HOURS(480);

		private final int value;

		Timeout(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Scans the constants in declaration order and returns the one whose int matches. An
		 * unlisted value such as 90 throws IllegalArgumentException rather than returning null.
		 */
		public static Timeout forValue(int value) {
			for (Timeout t : Timeout.values()) {
				if (t.value == value) {
					return t;
				}
			}
			throw new IllegalArgumentException("Timeout: " + value);
		}
	}

	@ApiModelProperty(value = "Time after the scheduled start time that security updates will not be started.")
	private Timeout timeout;


	// Getters & Setters
	
	public ComputerFilter getComputerFilter() {
		return computerFilter;
	}
	public void setComputerFilter(ComputerFilter computerFilter) {
		this.computerFilter = computerFilter;
	}
	public CheckForSecurityUpdatesTaskParameters withComputerFilter(ComputerFilter computerFilter) {
		this.computerFilter = computerFilter;
		return this;
	}

	public Timeout getTimeout() {
		return timeout;
	}
	public void setTimeout(Timeout timeout) {
		this.timeout = timeout;
	}
	/**
	 * Sets the same field as setTimeout but returns this, so it can be chained after
	 * withComputerFilter.
	 */
	public CheckForSecurityUpdatesTaskParameters withTimeout(Timeout timeout) {
		this.timeout = timeout;
		return this;
	}
}

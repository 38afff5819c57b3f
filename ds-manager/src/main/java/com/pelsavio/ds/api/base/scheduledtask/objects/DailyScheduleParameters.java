/*
 * Holds a daily schedule for a scheduled task: a start time as a Long, a FrequencyType and an
 * optional custom interval. The start time can be given as a Long or as a Date, which is turned
 * into milliseconds since the epoch. The with-methods mutate and return this for chaining.
 */
package com.pelsavio.ds.api.base.scheduledtask.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

@ApiModel(description = "Details for the daily schedule of a scheduled task.")
@JsonRootName("DailyScheduleParameters")
public class DailyScheduleParameters {

	/**
	 * The codes are EVERYDAY 1, WEEKDAYS 0 and CUSTOM -1. Any other int passed to forValue throws
	 * IllegalArgumentException.
	 */
	public enum FrequencyType {
		@JsonProperty("everyday") EVERYDAY(1),
		@JsonProperty("weekdays") WEEKDAYS(0),
		@JsonProperty("custom") CUSTOM(-1);

		private final int value;
		FrequencyType(int value) {
			this.value = value;
		}
		public int getValue() {
			return value;
		}
		public static FrequencyType forValue(int value) {
			for (FrequencyType t : FrequencyType.values()) {
				if (t.value == value) {
					return t;
				}
			}
			throw new IllegalArgumentException("Frequency: " + value);
		}
	}

	// Start Time
	@ApiModelProperty(value = "Date/Time when the task should run.")
	private Long startTime;

	// Frequency
	@ApiModelProperty(value = "Frequency type.")
	private FrequencyType frequencyType;

	/**
	 * Nullable. Nothing here requires it to be set when frequencyType is CUSTOM, or to be empty
	 * otherwise.
	 */
	@ApiModelProperty(value = "Custom interval.")
	private Integer customInterval;


	// Getters & Setters
	
	public Long getStartTime() {
		return startTime;
	}
	public void setStartTime(Long startTime) {
		this.startTime = startTime;
	}
	public DailyScheduleParameters withStartTime(Long startTime) {
		this.startTime = startTime;
		return this;
	}
	/**
	 * Date.getTime gives milliseconds since the epoch, and a null Date clears the field instead of
	 * throwing. Because this overload sits beside the Long one, a bare withStartTime(null) does
	 * not compile; the null must be cast to Long or Date.
	 */
	public DailyScheduleParameters withStartTime(Date startTime) {
		if (startTime == null) {
			this.startTime = null;
		}
		else {
			this.startTime = startTime.getTime();
		}
		return this;
	}

	public FrequencyType getFrequencyType() {
		return frequencyType;
	}
	public void setFrequencyType(FrequencyType frequencyType) {
		this.frequencyType = frequencyType;
	}
	public DailyScheduleParameters withFrequencyType(FrequencyType frequencyType) {
		this.frequencyType = frequencyType;
		return this;
	}

	public Integer getCustomInterval() {
		return customInterval;
	}
	public void setCustomInterval(Integer customInterval) {
		this.customInterval = customInterval;
	}
	public DailyScheduleParameters withCustomInterval(Integer customInterval) {
		this.customInterval = customInterval;
		return this;
	}
}

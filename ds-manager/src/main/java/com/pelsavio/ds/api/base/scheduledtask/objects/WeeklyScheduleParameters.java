/*
 * Models a weekly schedule for the JSON and API documentation layers: the first run time in epoch
 * milliseconds, a week interval and the days of the week to run. Day maps each lowercase JSON name
 * to an int from 0 (Sunday) to 6 (Saturday), and forValue maps that int back. Every field has a
 * plain setter and a fluent with method that returns the same instance, so calls can be chained.
 * withStartTime is overloaded to take a Date as well as a Long.
 */
package com.pelsavio.ds.api.base.scheduledtask.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;
import java.util.List;

@ApiModel(description = "Details for a weekly schedule for a scheduled task.")
@JsonRootName("WeeklyScheduleParameters")
public class WeeklyScheduleParameters {

	/**
	 * The int is the day's position in the stored day bitmap.
	 */
	public enum Day {
		@JsonProperty("sunday") SUNDAY(0),
		@JsonProperty("monday") MONDAY(1),
		@JsonProperty("tuesday") TUESDAY(2),
		@JsonProperty("wednesday") WEDNESDAY(3),
		@JsonProperty("thursday") THURSDAY(4),
		@JsonProperty("friday") FRIDAY(5),
		@JsonProperty("saturday") SATURDAY(6);

		private final int value;

		Day(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Scans all seven constants in order, so forValue(3) returns WEDNESDAY; any int outside 0
		 * to 6, such as 7, throws IllegalArgumentException rather than returning null.
		 */
		public static Day forValue(int value) {
			for (Day t : Day.values()) {
				if (t.value == value) {
					return t;
				}
			}
			throw new IllegalArgumentException("Day: " + value);
		}
	}

	@ApiModelProperty(value = "Date/Time when the task first runs, in milliseconds since epoch.")
	private Long startTime;

	/**
	 * The 1-52 range appears only in the API description; the setters store any Integer, including
	 * null.
	 */
	@ApiModelProperty(value = "Number of weeks between runs (1-52).")
	private Integer interval;

	@ApiModelProperty(value = "Days of the week when the task runs.")
	private List<Day> days;

	public Long getStartTime() {
		return startTime;
	}
	public void setStartTime(Long startTime) {
		this.startTime = startTime;
	}
	public WeeklyScheduleParameters withStartTime(Long startTime) {
		this.startTime = startTime;
		return this;
	}

	public Integer getInterval() {
		return interval;
	}
	public void setInterval(Integer interval) {
		this.interval = interval;
	}
	public WeeklyScheduleParameters withInterval(Integer interval) {
		this.interval = interval;
		return this;
	}

	public List<Day> getDays() {
		return days;
	}
	public void setDays(List<Day> days) {
		this.days = days;
	}
	public WeeklyScheduleParameters withDays(List<Day> days) {
		this.days = days;
		return this;
	}

	/**
	 * Converts via Date.getTime(); a null Date clears the start time.
	 */
	public WeeklyScheduleParameters withStartTime(Date startTime) {
		this.startTime = startTime == null ? null : startTime.getTime();
		return this;
	}
}

/*
 * Holds the single run time of a task that runs once, kept as epoch milliseconds. It can be set
 * directly as a Long or from a Date, and both with* forms return the same object for chaining.
 */
package com.pelsavio.ds.api.base.scheduledtask.objects;

import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

@ApiModel(description = "Details for a schedule that runs a scheduled task once.")
@JsonRootName("OnceOnlyScheduleParameters")
public class OnceOnlyScheduleParameters {

	@ApiModelProperty(value = "Date/Time when the task runs, in milliseconds since epoch.")
	private Long startTime;

	public Long getStartTime() {
		return startTime;
	}
	public void setStartTime(Long startTime) {
		this.startTime = startTime;
	}
	public OnceOnlyScheduleParameters withStartTime(Long startTime) {
		this.startTime = startTime;
		return this;
	}

	/**
	 * Converts via Date.getTime(); a null Date clears the start time.
	 */
	public OnceOnlyScheduleParameters withStartTime(Date startTime) {
		// Checking for null first keeps getTime() from throwing NullPointerException.
		this.startTime = startTime == null ? null : startTime.getTime();
		return this;
	}
}

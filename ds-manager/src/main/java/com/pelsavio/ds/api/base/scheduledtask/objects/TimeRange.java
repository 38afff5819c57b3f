/*
 * Data model for the time span a scheduled report covers, given as a count of units. Units go to
 * JSON as the lowercase names in their JsonProperty annotations, and `getValue` and `forValue` map
 * them to int codes 0 to 3. `value` is a boxed Integer, so it stays null when unset. Setters and
 * the chaining with* methods write the two fields.
 */
package com.pelsavio.ds.api.base.scheduledtask.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.pelsavio.ds.api.APIEnum;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * Details for a time range. Based on time units and a time value.
 */
@JsonRootName("TimeRange")
@ApiModel(description = "Details for a time range. A time range identifies the period of time for which a report is generated via a scheduled task.")
public class TimeRange {

	@ApiModelProperty(value = "Units for the time range")
	private Units units;

	@ApiModelProperty(value = "Value of the time range. With the units, defines the report's time range as the length of time previous to the current time.")
	private Integer value;

	public enum Units implements APIEnum {
		@JsonProperty("hour")
		HOUR(0),
		@JsonProperty("day")
		DAY(1),
		@JsonProperty("week")
		WEEK(2),
		@JsonProperty("month")
		MONTH(3);

		private final int value;

		Units(int value) {
			this.value = value;
		}

		@Override
		public int getValue() {
			return this.value;
		}

		/**
		 * Linear lookup by code. For example, 2 returns WEEK, and any code outside 0 to 3 throws
		 * IllegalArgumentException.
		 */
		public static Units forValue(int value) {
			for (Units t : Units.values()) {
				if (t.getValue() == value) {
					return t;
				}
			}
			throw new IllegalArgumentException("Unit: " + value);
		}
	}

	public Units getUnits() {
		return this.units;
	}

	public void setUnits(Units units) {
		this.units = units;
	}

	public TimeRange withUnits(Units units) {
		this.units = units;
		return this;
	}

	public Integer getValue() {
		return this.value;
	}

	public void setValue(Integer value) {
		this.value = value;
	}

	public TimeRange withValue(Integer value) {
		this.value = value;
		return this;
	}
}

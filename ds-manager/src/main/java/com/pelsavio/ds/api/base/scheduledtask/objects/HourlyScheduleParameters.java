/*
 * Holds an hourly schedule for a scheduled task: the minute past each hour at which the task runs,
 * limited to multiples of five from 0 to 55. The enum ties each JSON name, which is the number
 * written as a string, to its int. The field stays null until set, and the with-method mutates and
 * returns this.
 */
package com.pelsavio.ds.api.base.scheduledtask.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "Details for an hourly schedule for a scheduled task.")
@JsonRootName("HourlyScheduleParameters")
public class HourlyScheduleParameters {

	/**
	 * There are twelve constants, from 0 to 55 in steps of five, and each JSON name is its number
	 * written as a string, for example "15" for FIFTEEN.
	 */
	public enum MinutesPastTheHour {
		@JsonProperty("0") ZERO(0),
		@JsonProperty("5") FIVE(5),
		@JsonProperty("10") TEN(10),
		@JsonProperty("15") FIFTEEN(15),
		@JsonProperty("20") TWENTY(20),
		@JsonProperty("25") TWENTYFIVE(25),
		@JsonProperty("30") THIRTY(30),
		@JsonProperty("35") THIRTYFIVE(35),
		@JsonProperty("40") FOURTY(40),
		@JsonProperty("45") FOURTYFIVE(45),
		@JsonProperty("50") FIFTY(50),
		@JsonProperty("55") FIFTYFIVE(55);
		
		private final int value;
		
		MinutesPastTheHour(int value) { this.value = value; }
		
		public int getValue() {
			return value;
		}
		
		/**
		 * Maps an int back to its constant. For example, 15 gives FIFTEEN, while a value that is
		 * not a multiple of five, such as 7, or one above 55, throws IllegalArgumentException.
		 */
		public static MinutesPastTheHour forValue(int value) {
			for (MinutesPastTheHour t : MinutesPastTheHour.values()) {
				if (t.value == value) {
					return t;
				}
			}
			throw new IllegalArgumentException("Minutes: " + value);
		}
	}
	@ApiModelProperty(value = "Minutes past the hour when the task should run.")
	private MinutesPastTheHour minutesPastTheHour;
	
	public MinutesPastTheHour getMinutesPastTheHour() {
		return minutesPastTheHour;
	}
	public void setMinutesPastTheHour(MinutesPastTheHour minutesPastTheHour) {
		this.minutesPastTheHour = minutesPastTheHour;
	}
	public HourlyScheduleParameters withMinutesPastTheHour(MinutesPastTheHour minutesPastTheHour) {
		this.minutesPastTheHour = minutesPastTheHour;
		return this;
	}
}

/*
 * Models the monthly form of a scheduled task's timing for JSON and Swagger: a start time in epoch
 * milliseconds, a frequency type that chooses how the day is picked, and the day-of-month,
 * week-of-month, day-of-week and month fields that the chosen type reads. Four nested enums map
 * JSON names to numeric codes and back. Each has a forValue lookup that throws
 * IllegalArgumentException naming the enum and the code when nothing matches. Every field has a
 * getter, a setter and a chaining with* method, and two extra with* methods accept a Date or use a
 * shorter name.
 */
package com.pelsavio.ds.api.base.scheduledtask.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;
import java.util.List;

@ApiModel(description = "Details for a monthly schedule for a scheduled task.")
@JsonRootName("MonthlyScheduleParameters")
public class MonthlyScheduleParameters {

	public enum FrequencyType {
		/**
		 * Declaration order differs from the codes. LAST_DAY_OF_MONTH has ordinal 1 but code 2,
		 * and CUSTOM has ordinal 2 but code 1, so forValue(1) returns CUSTOM.
		 */
		@JsonProperty("day-of-month") DAY_OF_MONTH(0),
		@JsonProperty("last-day-of-month") LAST_DAY_OF_MONTH(2),
		@JsonProperty("custom") CUSTOM(1);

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
			// The message carries the enum name, so forValue(3) fails with "FrequencyType: 3".
			throw new IllegalArgumentException("FrequencyType: " + value);
		}
	}

	public enum Day {
		/**
		 * Codes run from 1 to 7 starting with Sunday, so forValue(0) and forValue(8) both throw.
		 */
		@JsonProperty("sunday") SUNDAY(1),
		@JsonProperty("monday") MONDAY(2),
		@JsonProperty("tuesday") TUESDAY(3),
		@JsonProperty("wednesday") WEDNESDAY(4),
		@JsonProperty("thursday") THURSDAY(5),
		@JsonProperty("friday") FRIDAY(6),
		@JsonProperty("saturday") SATURDAY(7);

		private final int value;

		Day(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		public static Day forValue(int value) {
			for (Day t : Day.values()) {
				if (t.value == value) {
					return t;
				}
			}
			throw new IllegalArgumentException("Day: " + value);
		}
	}

	public enum Week {
		/**
		 * LAST has code 5, one past FOURTH, so week codes here run from 1 to 5.
		 */
		@JsonProperty("first") FIRST(1),
		@JsonProperty("second") SECOND(2),
		@JsonProperty("third") THIRD(3),
		@JsonProperty("fourth") FOURTH(4),
		@JsonProperty("last") LAST(5);

		private final int value;

		Week(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		public static Week forValue(int value) {
			for (Week t : Week.values()) {
				if (t.value == value) {
					return t;
				}
			}
			throw new IllegalArgumentException("Week: " + value);
		}
	}

	/**
	 * The int is the month's position in the stored month bitmap.
	 */
	public enum Month {
		/**
		 * Codes are zero-based, with JANUARY at 0 and DECEMBER at 11, so forValue(12) throws.
		 */
		@JsonProperty("january") JANUARY(0),
		@JsonProperty("february") FEBRUARY(1),
		@JsonProperty("march") MARCH(2),
		@JsonProperty("april") APRIL(3),
		@JsonProperty("may") MAY(4),
		@JsonProperty("june") JUNE(5),
		@JsonProperty("july") JULY(6),
		@JsonProperty("august") AUGUST(7),
		@JsonProperty("september") SEPTEMBER(8),
		@JsonProperty("october") OCTOBER(9),
		@JsonProperty("november") NOVEMBER(10),
		@JsonProperty("december") DECEMBER(11);

		private final int value;

		Month(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		public static Month forValue(int value) {
			for (Month t : Month.values()) {
				if (t.value == value) {
					return t;
				}
			}
			throw new IllegalArgumentException("Month: " + value);
		}
	}

	@ApiModelProperty(value = "Date/Time when the task first runs, in milliseconds since epoch.")
	private Long startTime;

	@ApiModelProperty(value = "Which day of the month the task runs: a day of the month, the last day of the month, or a day of a week of the month.")
	private FrequencyType frequencyType;

	/**
	 * Kept as Integer so that an absent value stays null instead of becoming 0.
	 */
	@ApiModelProperty(value = "Day of the month (1-31), for frequency type day-of-month.")
	private Integer dayOfMonth;

	@ApiModelProperty(value = "Week of the month, for frequency type custom.")
	private Week weekOfMonth;

	@ApiModelProperty(value = "Day of the week, for frequency type custom.")
	private Day dayOfWeek;

	/**
	 * A list, so one task can cover several months. getMonths returns this same list object.
	 */
	@ApiModelProperty(value = "Months when the task runs.")
	private List<Month> months;

	public Long getStartTime() {
		return startTime;
	}
	public void setStartTime(Long startTime) {
		this.startTime = startTime;
	}
	/**
	 * This Long overload takes a raw epoch value, while the Date overload further down converts
	 * its argument first.
	 */
	public MonthlyScheduleParameters withStartTime(Long startTime) {
		this.startTime = startTime;
		return this;
	}

	public FrequencyType getFrequencyType() {
		return frequencyType;
	}
	public void setFrequencyType(FrequencyType frequencyType) {
		this.frequencyType = frequencyType;
	}
	public MonthlyScheduleParameters withFrequencyType(FrequencyType frequencyType) {
		this.frequencyType = frequencyType;
		return this;
	}

	public Integer getDayOfMonth() {
		return dayOfMonth;
	}
	public void setDayOfMonth(Integer dayOfMonth) {
		this.dayOfMonth = dayOfMonth;
	}
	public MonthlyScheduleParameters withDayOfMonth(Integer dayOfMonth) {
		this.dayOfMonth = dayOfMonth;
		return this;
	}

	public Week getWeekOfMonth() {
		return weekOfMonth;
	}
	public void setWeekOfMonth(Week weekOfMonth) {
		this.weekOfMonth = weekOfMonth;
	}
	public MonthlyScheduleParameters withWeekOfMonth(Week weekOfMonth) {
		this.weekOfMonth = weekOfMonth;
		return this;
	}

	public Day getDayOfWeek() {
		return dayOfWeek;
	}
	public void setDayOfWeek(Day dayOfWeek) {
		this.dayOfWeek = dayOfWeek;
	}
	public MonthlyScheduleParameters withDayOfWeek(Day dayOfWeek) {
		this.dayOfWeek = dayOfWeek;
		return this;
	}

	public List<Month> getMonths() {
		return months;
	}
	public void setMonths(List<Month> months) {
		this.months = months;
	}
	public MonthlyScheduleParameters withMonths(List<Month> months) {
		this.months = months;
		return this;
	}

	/**
	 * Converts via Date.getTime(); a null Date clears the start time.
	 */
	public MonthlyScheduleParameters withStartTime(Date startTime) {
		// The null check keeps getTime() from throwing NullPointerException. For example, a Date
		// whose getTime() is 86400000 stores 86400000L, the same result as
		// withStartTime(86400000L).
		this.startTime = startTime == null ? null : startTime.getTime();
		return this;
	}

	/**
	 * Same as withFrequencyType.
	 */
	public MonthlyScheduleParameters withFrequency(FrequencyType frequencyType) {
		this.frequencyType = frequencyType;
		return this;
	}
}

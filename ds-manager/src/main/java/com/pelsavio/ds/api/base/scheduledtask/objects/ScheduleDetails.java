/*
 * Describes when and how often a scheduled task runs: a time zone name, a recurrence type, an
 * optional run count, and one parameter object for each kind of schedule. The Swagger descriptions
 * pair each recurrence type with one parameter field, for example MONTHLY with
 * monthlyScheduleParameters and NONE with onceOnlyScheduleParameters. The class itself holds all
 * five parameter fields and does not clear the others. Each field has a getter, a setter and a
 * chaining with* method.
 */
package com.pelsavio.ds.api.base.scheduledtask.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "Details of the schedule of a scheduled task: when and how often it runs.")
@JsonRootName("ScheduleDetails")
public class ScheduleDetails {

	/**
	 * The int is the task's stored frequency.
	 */
	public enum RecurrenceType {
		/**
		 * NONE is declared first but has code 5, while HOURLY to MONTHLY take codes 1 to 4. So
		 * forValue(5) returns NONE and forValue(0) throws.
		 */
		@JsonProperty("none") NONE(5),
		@JsonProperty("hourly") HOURLY(1),
		@JsonProperty("daily") DAILY(2),
		@JsonProperty("weekly") WEEKLY(3),
		@JsonProperty("monthly") MONTHLY(4);

		private final int value;

		RecurrenceType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		public static RecurrenceType forValue(int value) {
			for (RecurrenceType t : RecurrenceType.values()) {
				if (t.value == value) {
					return t;
				}
			}
			// The message names the enum, for example "RecurrenceType: 6".
			throw new IllegalArgumentException("RecurrenceType: " + value);
		}
	}

	/**
	 * Kept as a plain string, so a zone ID such as "America/New_York" is not parsed or checked in
	 * this class.
	 */
	@ApiModelProperty(value = "Time zone of the schedule, for example \"America/New_York\".")
	private String timeZone;

	@ApiModelProperty(value = "How often the task runs.")
	private RecurrenceType recurrenceType;

	/**
	 * Integer rather than int, so a missing limit stays null instead of reading as zero.
	 */
	@ApiModelProperty(value = "Number of runs after which the task deletes itself; absent for no limit.")
	private Integer recurrenceCount;

	@ApiModelProperty(value = "Schedule of a task that runs once (recurrence type none).")
	private OnceOnlyScheduleParameters onceOnlyScheduleParameters;

	@ApiModelProperty(value = "Schedule of an hourly task.")
	private HourlyScheduleParameters hourlyScheduleParameters;

	@ApiModelProperty(value = "Schedule of a daily task.")
	private DailyScheduleParameters dailyScheduleParameters;

	@ApiModelProperty(value = "Schedule of a weekly task.")
	private WeeklyScheduleParameters weeklyScheduleParameters;

	@ApiModelProperty(value = "Schedule of a monthly task.")
	private MonthlyScheduleParameters monthlyScheduleParameters;

	/**
	 * Returns the zone string exactly as stored, or null if none was given.
	 */
	public String getTimeZone() {
		return timeZone;
	}
	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}
	public ScheduleDetails withTimeZone(String timeZone) {
		this.timeZone = timeZone;
		return this;
	}

	public RecurrenceType getRecurrenceType() {
		return recurrenceType;
	}
	public void setRecurrenceType(RecurrenceType recurrenceType) {
		this.recurrenceType = recurrenceType;
	}
	/**
	 * Changing the type touches no parameter field, so after a switch from DAILY to WEEKLY the
	 * daily parameters stay set until they are replaced.
	 */
	public ScheduleDetails withRecurrenceType(RecurrenceType recurrenceType) {
		this.recurrenceType = recurrenceType;
		return this;
	}

	public Integer getRecurrenceCount() {
		return recurrenceCount;
	}
	public void setRecurrenceCount(Integer recurrenceCount) {
		this.recurrenceCount = recurrenceCount;
	}
	public ScheduleDetails withRecurrenceCount(Integer recurrenceCount) {
		this.recurrenceCount = recurrenceCount;
		return this;
	}

	public OnceOnlyScheduleParameters getOnceOnlyScheduleParameters() {
		return onceOnlyScheduleParameters;
	}
	public void setOnceOnlyScheduleParameters(OnceOnlyScheduleParameters onceOnlyScheduleParameters) {
		this.onceOnlyScheduleParameters = onceOnlyScheduleParameters;
	}
	/**
	 * Each with* method returns this same instance, so a schedule can be built as new
	 * ScheduleDetails().withRecurrenceType(RecurrenceType.NONE).withOnceOnlyScheduleParameters(params).
	 */
	public ScheduleDetails withOnceOnlyScheduleParameters(OnceOnlyScheduleParameters onceOnlyScheduleParameters) {
		this.onceOnlyScheduleParameters = onceOnlyScheduleParameters;
		return this;
	}

	public HourlyScheduleParameters getHourlyScheduleParameters() {
		return hourlyScheduleParameters;
	}
	public void setHourlyScheduleParameters(HourlyScheduleParameters hourlyScheduleParameters) {
		this.hourlyScheduleParameters = hourlyScheduleParameters;
	}
	public ScheduleDetails withHourlyScheduleParameters(HourlyScheduleParameters hourlyScheduleParameters) {
		this.hourlyScheduleParameters = hourlyScheduleParameters;
		return this;
	}

	public DailyScheduleParameters getDailyScheduleParameters() {
		return dailyScheduleParameters;
	}
	public void setDailyScheduleParameters(DailyScheduleParameters dailyScheduleParameters) {
		this.dailyScheduleParameters = dailyScheduleParameters;
	}
	public ScheduleDetails withDailyScheduleParameters(DailyScheduleParameters dailyScheduleParameters) {
		this.dailyScheduleParameters = dailyScheduleParameters;
		return this;
	}

	public WeeklyScheduleParameters getWeeklyScheduleParameters() {
		return weeklyScheduleParameters;
	}
	public void setWeeklyScheduleParameters(WeeklyScheduleParameters weeklyScheduleParameters) {
		this.weeklyScheduleParameters = weeklyScheduleParameters;
	}
	public ScheduleDetails withWeeklyScheduleParameters(WeeklyScheduleParameters weeklyScheduleParameters) {
		this.weeklyScheduleParameters = weeklyScheduleParameters;
		return this;
	}

	public MonthlyScheduleParameters getMonthlyScheduleParameters() {
		return monthlyScheduleParameters;
	}
	public void setMonthlyScheduleParameters(MonthlyScheduleParameters monthlyScheduleParameters) {
		this.monthlyScheduleParameters = monthlyScheduleParameters;
	}
	/**
	 * Stores the given object itself, so later changes made to it through another reference show
	 * up in this schedule.
	 */
	public ScheduleDetails withMonthlyScheduleParameters(MonthlyScheduleParameters monthlyScheduleParameters) {
		this.monthlyScheduleParameters = monthlyScheduleParameters;
		return this;
	}
}

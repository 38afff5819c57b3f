/*
 * Describes when a monthly scheduled task runs, as a JAXB bean implementing IScheduleParameters.
 * frequencyType picks the pattern; dayOfMonth, weekOfMonth and dayOfWeek hold its details; and
 * months lists the months it applies to. Each nested enum pairs an XML string with an integer
 * code. Each forValue maps a code back by scanning values() and throws IllegalArgumentException
 * for an unknown code. Fields are stored as given, and nothing checks that they agree with each
 * other.
 */
package com.pelsavio.ds.platform.rest.object.scheduledtask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Every with-method returns this, so calls chain, for example new
 * MonthlyScheduleParameters().withFrequency(FrequencyType.CUSTOM).withMonths(Month.JANUARY).
 */
@XmlRootElement(name = "MonthlyScheduleParameters")
public class MonthlyScheduleParameters implements IScheduleParameters {
	/**
	 * Codes do not follow declaration order: CUSTOM is 1 and LAST_DAY_OF_MONTH is 2. forValue
	 * matches the code, not the ordinal.
	 */
	@XmlEnum
	public static enum FrequencyType {
		@XmlEnumValue("day-of-month") DAY_OF_MONTH(0), //
		@XmlEnumValue("last-day-of-month") LAST_DAY_OF_MONTH(2), //
		@XmlEnumValue("custom") CUSTOM(1);
		
		private final int value;
		
		FrequencyType(int value) {
			this.value = value;
		}
		
		public int getValue() {
			return value;
		}
		
		/**
		 * Scans in declaration order and returns the first constant whose code matches. For
		 * example, forValue(2) returns LAST_DAY_OF_MONTH, and forValue(3) throws with the message
		 * Type: 3.
		 */
		public static FrequencyType forValue(int value) {
			for (FrequencyType t : values()) {
				if (t.value == value) {
					return t;
				}
			}
			throw new IllegalArgumentException("Type: " + value);
		}
	};
	
	/**
	 * Codes run from 1 to 7 starting with Sunday, so SUNDAY is 1 and SATURDAY is 7. forValue(0)
	 * and forValue(8) throw.
	 */
	@XmlEnum
	public static enum Day {
		@XmlEnumValue("sunday") SUNDAY(1), //
		@XmlEnumValue("monday") MONDAY(2), //
		@XmlEnumValue("tuesday") TUESDAY(3), //
		@XmlEnumValue("wednesday") WEDNESDAY(4), //
		@XmlEnumValue("thursday") THURSDAY(5), //
		@XmlEnumValue("friday") FRIDAY(6), //
		@XmlEnumValue("saturday") SATURDAY(7);
		
		private final int value;
		
		Day(int value) {
			this.value = value;
		}
		
		public int getValue() {
			return value;
		}
		
		/**
		 * For example, forValue(4) returns WEDNESDAY. Note that the error message starts with Day
		 * rather than Type.
		 */
		public static Day forValue(int value) {
			for (Day t : values()) {
				if (t.value == value) {
					return t;
				}
			}
			throw new IllegalArgumentException("Day: " + value);
		}
	};
	
	/**
	 * LAST has code 5, one above FOURTH, and forValue(6) throws.
	 */
	@XmlEnum
	public static enum Week {
		@XmlEnumValue("first") FIRST(1), //
		@XmlEnumValue("second") SECOND(2), //
		@XmlEnumValue("third") THIRD(3), //
		@XmlEnumValue("fourth") FOURTH(4), //
		@XmlEnumValue("last") LAST(5);
		
		private final int value;
		
		Week(int value) {
			this.value = value;
		}
		
		public int getValue() {
			return value;
		}
		
		public static Week forValue(int value) {
			for (Week t : values()) {
				if (t.value == value) {
					return t;
				}
			}
			throw new IllegalArgumentException("Week: " + value);
		}
	};
	
	/**
	 * Codes are zero-based, unlike Day and Week: JANUARY is 0 and DECEMBER is 11.
	 */
	@XmlEnum
	public static enum Month {
		@XmlEnumValue("january") JANUARY(0), //
		/**
		 * The wire string is exactly "feburary". Changing it changes which XML value is read and
		 * written for this month.
		 */
		@XmlEnumValue("feburary") FEBRUARY(1), //
		@XmlEnumValue("march") MARCH(2), //
		@XmlEnumValue("april") APRIL(3), //
		@XmlEnumValue("may") MAY(4), //
		@XmlEnumValue("june") JUNE(5), //
		@XmlEnumValue("july") JULY(6), //
		@XmlEnumValue("august") AUGUST(7), //
		@XmlEnumValue("september") SEPTEMBER(8), //
		@XmlEnumValue("october") OCTOBER(9), //
		@XmlEnumValue("november") NOVEMBER(10), //
		@XmlEnumValue("december") DECEMBER(11);
		
		private final int value;
		
		Month(int value) {
			this.value = value;
		}
		
		public int getValue() {
			return value;
		}
		
		/**
		 * Because codes are zero-based, a one-based month number must be lowered by one first:
		 * March as 3 becomes forValue(2), and forValue(12) throws.
		 */
		public static Month forValue(int value) {
			for (Month t : values()) {
				if (t.value == value) {
					return t;
				}
			}
			throw new IllegalArgumentException("Month: " + value);
		}
	};
	
	/**
	 * All twelve months in code order, 0 to 11.
	 */
	public static final Month[] ALL_MONTHS = new Month[] { //
	Month.JANUARY, Month.FEBRUARY, Month.MARCH, Month.APRIL, Month.MAY, Month.JUNE, //
			Month.JULY, Month.AUGUST, Month.SEPTEMBER, Month.OCTOBER, Month.NOVEMBER, Month.DECEMBER };
	
	/**
	 * This stays null until set, and a null value is left out of the XML.
	 */
	private FrequencyType frequencyType;
	/**
	 * Stored as given. Nothing here limits it to a range or ties it to frequencyType.
	 */
	private Integer dayOfMonth;
	/**
	 * Like dayOfMonth, this is stored as given, and nothing requires weekOfMonth and dayOfWeek to
	 * be set together.
	 */
	private Week weekOfMonth;
	private Day dayOfWeek;
	/**
	 * Starts empty. withMonths(Month...) replaces it with a growable copy, so addMonth still works.
	 */
	private List<Month> months = new ArrayList<Month>();
	
	@XmlElement(required = false)
	public FrequencyType getFrequencyType() {
		return frequencyType;
	}
	
	public void setFrequencyType(FrequencyType frequencyType) {
		this.frequencyType = frequencyType;
	}
	
	/**
	 * Sets the same field as setFrequencyType despite the different name.
	 */
	public MonthlyScheduleParameters withFrequency(FrequencyType frequencyType) {
		this.frequencyType = frequencyType;
		return this;
	}
	
	@XmlElement(required = false)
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
	
	@XmlElement(required = false)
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
	
	@XmlElement(required = false)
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
	
	/**
	 * Returns the live list rather than a copy, so a caller's changes through it change this
	 * object.
	 */
	@XmlElement(required = false)
	public List<Month> getMonths() {
		return months;
	}
	
	/**
	 * Stores the list without copying it. A null list makes a later addMonth throw
	 * NullPointerException, and an unmodifiable list makes it throw UnsupportedOperationException.
	 */
	public void setMonths(List<Month> months) {
		this.months = months;
	}
	
	public MonthlyScheduleParameters withMonths(List<Month> months) {
		this.months = months;
		return this;
	}
	
	/**
	 * Arrays.asList alone would be fixed-size. The ArrayList copy also keeps later changes to the
	 * caller's array out of this list. With no arguments, the list becomes empty.
	 */
	public MonthlyScheduleParameters withMonths(Month... months) {
		this.months = new ArrayList<Month>(Arrays.asList(months));
		return this;
	}
	
	/**
	 * With the default ArrayList, duplicates are kept, so adding MAY twice lists it twice.
	 */
	public MonthlyScheduleParameters addMonth(Month month) {
		months.add(month);
		return this;
	}
	
	@Override
	public String toString() {
		// Writes one label = value line per field. Enums print their constant names, such as
		// LAST_DAY_OF_MONTH rather than last-day-of-month, and months prints in list form, such as
		// [JANUARY, MAY].
		StringBuilder builder = new StringBuilder();
		builder.append("MonthlyScheduleParameters\n");
		builder.append("frequencyType = ");
		builder.append(frequencyType);
		builder.append("\n");
		builder.append("dayOfMonth = ");
		builder.append(dayOfMonth);
		builder.append("\n");
		builder.append("weekOfMonth = ");
		builder.append(weekOfMonth);
		builder.append("\n");
		builder.append("dayOfWeek = ");
		builder.append(dayOfWeek);
		builder.append("\n");
		builder.append("months = ");
		// No newline follows the months value, so the text ends on that line.
		builder.append(months);
		return builder.toString();
	}
}

/*
 * Maps a scheduled task's report time range between the unit and value columns and the API
 * TimeRange. convert reads both columns, converting the unit through Units.forValue. apply copies
 * only non-null fields, and a null range changes nothing.
 */
package com.pelsavio.ds.api.base.scheduledtask.impl;

import com.dranotix.manager.core.db.ScheduledTask;
import com.pelsavio.ds.api.base.scheduledtask.objects.TimeRange;

public class TimeRangeAPI {

	public static TimeRange convert(ScheduledTask dbScheduledTask) {
		return new TimeRange()
				.withUnits(TimeRange.Units.forValue(dbScheduledTask.getReportTimeRangeUnit()))
				.withValue(dbScheduledTask.getReportTimeRangeValue());
	}
	
	public static void apply(ScheduledTask dbScheduledTask, TimeRange timeRange) {
		if (timeRange == null) {
			return;
		}
		
		TimeRange.Units timeRangeUnits = timeRange.getUnits();
		
		if (timeRangeUnits != null) {
			dbScheduledTask.setReportTimeRangeUnit(timeRangeUnits.getValue());
		}
		
		Integer timeRangeValue = timeRange.getValue();
		
		if (timeRangeValue != null) {
			dbScheduledTask.setReportTimeRangeValue(timeRangeValue);
		}
	}
	
}

/*
 * Maps a report time range between the REST object and the unit and value fields of a database
 * task. convert reads the stored pair, apply writes only the non-null parts, and validate checks
 * the stored unit and rejects negative values.
 */
package com.pelsavio.ds.platform.rest.impl.scheduledtask;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.rest.object.scheduledtask.TimeRange;

public class TimeRangeImpl {
    public static TimeRange convert(com.dranotix.manager.core.db.ScheduledTask dbTask) {
        return new TimeRange()
                .withUnit(TimeRange.Unit.forValue(dbTask.getReportTimeRangeUnit()))
                .withValue(dbTask.getReportTimeRangeValue());
    }

    public static void apply(com.dranotix.manager.core.db.ScheduledTask dbTask, TimeRange timeRange) {
        // A null range leaves the record as it is. The generate-report path in TaskParametersImpl
        // already checks for null before calling this.
        if (timeRange == null) {
            return;
        }

        TimeRange.Unit unit = timeRange.getUnit();
        if (unit != null) {
            dbTask.setReportTimeRangeUnit(unit.getValue());
        }

        Integer value = timeRange.getValue();
        if (value != null) {
            dbTask.setReportTimeRangeValue(value);
        }
    }

    public static void validate(com.dranotix.manager.core.db.ScheduledTask dbTask) throws ValidationException {
        // forValue rejects an unknown stored unit
        TimeRange.Unit.forValue(dbTask.getReportTimeRangeUnit());

        int value = dbTask.getReportTimeRangeValue();
        // Zero is accepted and only negatives fail. For example, -3 raises an invalid-value error
        // with arguments "-3" and "Value".
        if (value < 0) {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.rest.scheduledTask.invalid", new Object[]{String.valueOf(value), "Value"}));
        }
    }
}

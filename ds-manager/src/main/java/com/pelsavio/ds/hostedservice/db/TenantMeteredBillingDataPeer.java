/*
 * Reads TenantMeteredBillingData rows and sums their billed hours per local day and host variant.
 * getBilledHoursPerDayForTenant filters by tenant, status and an IntervalEnding range, then folds
 * each row into a nested map keyed first by the startOfDay of its interval end.
 */
package com.pelsavio.ds.hostedservice.db;

import com.dranotix.manager.core.db.TenantHostUsage.Variant;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.IT0Session;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.T0Connection;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

public class TenantMeteredBillingDataPeer extends PersistentPeer {

    public static List<TenantMeteredBillingData> doSelect(Criteria criteria, IT0Session t0Session) throws SQLException {
        return PersistentPeer.doSelect(TenantMeteredBillingData.class, criteria, t0Session);
    }

    /**
     * The hours billed to a tenant per day and host variant, from the records in the given state
     * whose hour ends in [minDate, maxDate]. Days start at midnight in the primary tenant's time
     * zone, and each day's map holds every variant, at zero when nothing was billed for it.
     */
    public static Map<Date, Map<Variant, AtomicInteger>> getBilledHoursPerDayForTenant(Integer tenantId, Date minDate,
            Date maxDate, int status, T0Connection t0Connection) throws SQLException {
        Criteria criteria = new Criteria(new Where(TenantMeteredBillingData.TENANTID, Where.EQUAL, Types.Type.INTEGER, tenantId));
        // status is the int form of a TenantMeteredBillingDataStatus, as stored in the Status
        // column.
        criteria.and(new Where(TenantMeteredBillingData.STATUS, Where.EQUAL, Types.Type.INTEGER, status));
        // Both bounds are inclusive, so a row ending exactly at minDate or maxDate is counted.
        criteria.and(new Where(TenantMeteredBillingData.INTERVALENDING, Where.GREATER_THAN_OR_EQUAL_TO, Types.Type.TIMESTAMP, minDate));
        criteria.and(new Where(TenantMeteredBillingData.INTERVALENDING, Where.LESS_THAN_OR_EQUAL_TO, Types.Type.TIMESTAMP, maxDate));

        // The context's time zone may be null, and startOfDay then uses the JVM default.
        TimeZone timeZone = t0Connection.getContext().getTimeZone();
        Map<Date, Map<Variant, AtomicInteger>> billedHoursPerDay = new HashMap<>();
        for (TenantMeteredBillingData record : doSelect(criteria, t0Connection)) {
            Date day = startOfDay(record.getIntervalEnding(), timeZone);
            Map<Variant, AtomicInteger> hoursPerVariant = billedHoursPerDay.computeIfAbsent(day, d -> Variant.getZeroVariantMap());
            // Quantities add up per variant: rows ending at 01:00 and 23:00 on the same local day
            // with quantities 2 and 3 give 5, and a row ending exactly at 00:00 counts toward the
            // day that midnight starts.
            hoursPerVariant.computeIfAbsent(record.getVariant(), v -> new AtomicInteger()).addAndGet(record.getQuantity());
        }
        return billedHoursPerDay;
    }

    private static Date startOfDay(Date date, TimeZone timeZone) {
        Calendar calendar = Calendar.getInstance(timeZone != null ? timeZone : TimeZone.getDefault());
        calendar.setTime(date);
        // Clearing the hour through the millisecond maps every instant of a local day to the same
        // Date key, so the HashMap groups rows by day.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}

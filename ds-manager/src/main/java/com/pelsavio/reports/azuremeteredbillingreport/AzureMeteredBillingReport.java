/*
 * Builds a CSV report, returned as UTF-8 bytes, of billed hours per day and per variant for the
 * current tenant, using only metered billing records with the Azure success status. generateReport
 * moves the selected time window between the tenant's time zone and the system context's time
 * zone, caps its end at the current time and opens a T0 connection. generateReportContent then
 * writes a header of variant names and one row per day in ascending date order. Header and rows
 * both take their column order from the static sortedVariants list, so they stay aligned.
 */
package com.pelsavio.reports.azuremeteredbillingreport;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.util.DateUtilities;
import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.db.TenantHostUsage.Variant;
import com.dranotix.manager.core.db.TenantHostUsagePeer;
import com.dranotix.manager.core.reports.Report;
import com.dranotix.manager.core.util.TimeFilter;
import com.pelsavio.ds.hostedservice.billing.TenantMeteredBillingDataStatus;
import com.pelsavio.ds.hostedservice.db.TenantMeteredBillingDataPeer;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TenantInfo;

import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

public class AzureMeteredBillingReport extends Report {

    /**
     * Holds the keys of the zero variant map, sorted by their string form; this one order fixes
     * the columns of both the header and every row.
     */
    private static List<Variant> sortedVariants = Variant.getZeroVariantMapOther().keySet().stream().sorted((v1, v2) -> v1.asString().compareTo(v2.asString())).collect(Collectors.toList());

    @Override
    protected byte[] generateReport() throws SQLException, UnsupportedEncodingException {
        return generateReport(null, null, null);
    }

    /**
     * A null argument keeps the inherited field and a non-null one replaces it, and because the
     * fields are overwritten, the replaced values remain after this call.
     */
    protected byte[] generateReport(TimeFilter testTimeFilter, TNConnection testConnection, ResourceManager testReportResourceManager) throws SQLException, UnsupportedEncodingException {
        timeFilter = (testTimeFilter != null) ? testTimeFilter : timeFilter;
        connection = (testConnection != null) ? testConnection : connection;
        reportResourceManager = (testReportResourceManager != null) ? testReportResourceManager : reportResourceManager;

        Context context = Tenants.getT0SystemContext();
        TenantInfo tenantInfo = connection.getContext().getTenantInfo();

        try (T0Connection t0Connection = context.beginT0Connection()) {
            // Initialize the time window to the user selection
            Date minDate = timeFilter.getFrom();
            Date maxDate = timeFilter.getTo();
            log.debug(String.format("minDate = %s maxDate = %s", minDate, maxDate));
            // Adjust the window between the data timezone and the tenant's timezone.
            long tenantTimeZoneOffset = connection.getContext().getTimeZone().getOffset(minDate.getTime());
            long dataTimeZoneOffset = context.getTimeZone().getOffset(minDate.getTime());
            // Each bound uses the offsets in force at its own instant. For example, with the
            // tenant at +2h and the data at 0h, a bound of 00:00 becomes 02:00.
            minDate = new Date(minDate.getTime() + tenantTimeZoneOffset - dataTimeZoneOffset);
            tenantTimeZoneOffset = connection.getContext().getTimeZone().getOffset(maxDate.getTime());
            dataTimeZoneOffset = context.getTimeZone().getOffset(maxDate.getTime());
            maxDate = new Date(maxDate.getTime() + tenantTimeZoneOffset - dataTimeZoneOffset);
            // Limit the select to the current time.
            Date now = new Date();
            if (maxDate.getTime() > now.getTime()) {
                maxDate = now;
            }

            String titleDate = reportResourceManager.getString("azureMeteredBillingReport.title.date");
            Integer tenantId = tenantInfo.getID();

            return generateReportContent(titleDate, tenantId, t0Connection, minDate, maxDate);
        } catch (SQLException ex) {
            // The exception is logged and then rethrown, and try-with-resources closes the T0
            // connection in either case.
            log.error("Could not load data for tenant " + tenantInfo, ex);
            throw ex;
        }
    }

    protected byte[] generateReportContent(String titleDate, Integer tenantId, T0Connection t0Connection, Date minDate, Date maxDate) throws SQLException, UnsupportedEncodingException {

        StringBuilder output = new StringBuilder();
        // The byte order mark ends up as the first encoded character of the returned bytes, ahead
        // of the header.
        output.append('\ufeff'); // Unicode Byte Order Mark
        // Header
        output.append(titleDate).append(",");
        output.append(sortedVariants.stream().map(Variant::asString).collect(Collectors.joining(",")));
        output.append("\n");

        Map<Date, Map<Variant, AtomicInteger>> billingRecords = TenantMeteredBillingDataPeer.getBilledHoursPerDayForTenant(tenantId, minDate, maxDate, TenantMeteredBillingDataStatus.AZURE_SUCCESS.getStatus(), t0Connection);
        for (Date entryDate : billingRecords.keySet()) {
            Map<Variant, AtomicInteger> reducedVariantToCount = billingRecords.get(entryDate);
            // Each day's map is handed to mapAWSVariantsToOther, which may change it in place.
            // Replace then stores the same map under its existing key, so no key is added while
            // the key set is iterated.
            TenantHostUsagePeer.mapAWSVariantsToOther(reducedVariantToCount);
            billingRecords.replace(entryDate, reducedVariantToCount);
        }
        
        billingRecords.entrySet().stream()
                .sorted((day1, day2) -> day1.getKey().compareTo(day2.getKey()))
                .forEachOrdered(billingForDay -> {
                    // The date text comes from DateUtilities using the T0 connection.
                    output.append(DateUtilities.getDateShort(t0Connection, billingForDay.getKey()));
                    output.append(",");
                    // get(variant).toString() throws a NullPointerException if a day's map lacks
                    // any variant in sortedVariants, so every day must hold a count for each one.
                    output.append(sortedVariants.stream().map(variant -> billingForDay.getValue().get(variant).toString()).collect(Collectors.joining(",")));
                    output.append("\n");
                });

        // "UTF8" is looked up by name, which is why UnsupportedEncodingException is declared.
        return output.toString().getBytes("UTF8");
    }

}

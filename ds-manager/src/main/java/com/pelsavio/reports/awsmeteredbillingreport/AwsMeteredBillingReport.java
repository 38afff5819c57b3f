/*
 * Builds a UTF-8 CSV of billed hours per day for the current tenant, split into one column per
 * host usage variant. It converts the report's time filter from the tenant's time zone to the T0
 * system zone and caps the end at the current time. It then writes a header row and one row per
 * day, read from T0 billing data with AWS success status. Any SQLException is logged and rethrown.
 */
package com.pelsavio.reports.awsmeteredbillingreport;

import com.dranotix.commoncore.util.DateUtilities;
import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.db.TenantHostUsage.Variant;
import com.dranotix.manager.core.reports.Report;
import com.pelsavio.ds.hostedservice.billing.TenantMeteredBillingDataStatus;
import com.pelsavio.ds.hostedservice.db.TenantMeteredBillingDataPeer;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.TenantInfo;

import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

public class AwsMeteredBillingReport extends Report {

  /**
   * Sorting the variants by their string form fixes one column order, shared by the header and
   * every data row.
   */
  private static List<Variant> sortedVariants = Variant.getZeroVariantMap().keySet().stream()
      .sorted((v1, v2) -> v1.asString().compareTo(v2.asString())).collect(Collectors.toList());

  @Override
  protected byte[] generateReport() throws SQLException, UnsupportedEncodingException {

    Context t0Context = Tenants.getT0SystemContext();
    Date minDate = timeFilter.getFrom();
    Date maxDate = timeFilter.getTo();

    log.debug(String.format("minDate = %s maxDate = %s", minDate, maxDate));

    // get the time zone offset of the current tenant and of T0. Update the dates
    // to this T0 timezone
    long tenantTimeZoneOffset = connection.getContext().getTimeZone().getOffset(minDate.getTime());
    long dataTimeZoneOffset = t0Context.getTimeZone().getOffset(minDate.getTime());
    // The shift re-expresses the tenant's wall-clock time in T0's zone. For example, with the
    // tenant at +2h and T0 at 0, minDate moves forward two hours.
    minDate = new Date(minDate.getTime() + tenantTimeZoneOffset - dataTimeZoneOffset);

    // Each offset is taken at its own instant, so a daylight-saving change between the two bounds
    // is handled.
    tenantTimeZoneOffset = connection.getContext().getTimeZone().getOffset(maxDate.getTime());
    dataTimeZoneOffset = t0Context.getTimeZone().getOffset(maxDate.getTime());
    maxDate = new Date(maxDate.getTime() + tenantTimeZoneOffset - dataTimeZoneOffset);

    Date now = new Date();
    // The range never reaches into the future.
    if (maxDate.getTime() > now.getTime()) {
      maxDate = now;
    }

    StringBuilder output = new StringBuilder();

    // Byte Order Mark at the start of the CSV output
    output.append("\uFEFF");
    
    output.append(reportResourceManager.getString("awsMeteredBillingReport.title.date"));
    output.append(",");
    output.append(sortedVariants.stream().map(Variant::asString).collect(Collectors.joining(",")));
    output.append("\n");

    TenantInfo tenantInfo = connection.getContext().getTenantInfo();
    try {
      try (T0Connection t0Connection = t0Context.beginT0Connection()) {
        Map<Date, Map<Variant, AtomicInteger>> billingRecords = TenantMeteredBillingDataPeer.getBilledHoursPerDayForTenant(tenantInfo.getID(), minDate, maxDate,
                TenantMeteredBillingDataStatus.AWS_SUCCESS.getStatus(), t0Connection);
          // Days are sorted by date, so the rows come out in ascending order whatever order the
          // map gives.
          billingRecords.entrySet().stream().sorted((day1, day2) -> day1.getKey().compareTo(day2.getKey())).forEachOrdered(billingForDay -> {
            output.append(DateUtilities.getDateShort(t0Context, billingForDay.getKey()));
            output.append(",");
            // Each day's map needs an entry for every sorted variant, because each value has
            // toString called on it directly.
            output.append(sortedVariants.stream().map(variant -> billingForDay.getValue().get(variant).toString()).collect(Collectors.joining(",")));
            output.append("\n");
          });
      }

    } catch (SQLException ex) {
      log.error("Could not load data for tenant " + tenantInfo, ex);
      // The exception is rethrown so the caller still sees the failure after it is logged.
      throw ex;
    }

    // The leading byte order mark encodes as three bytes in UTF-8.
    byte[] bytes = output.toString().getBytes("UTF8");
    return bytes;
  }
}

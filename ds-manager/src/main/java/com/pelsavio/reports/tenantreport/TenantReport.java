/*
 * Builds the tenant usage report. It reads all tenants and their creation history over a
 * primary-tenant connection and adds the primary tenant itself. For a window (the time filter
 * range, or the last 24 hours) it attaches aggregate protection seconds from the monitoring API,
 * then per tenant the latest database size and the peak count of simultaneously protected hosts.
 * Rows are sorted by protection hours, largest first, then by name. With more than one tenant, a
 * pie chart of the ten largest shares plus an "Other Tenants" slice is rendered. Everything goes
 * as parameters into the loaded template, which produces the returned bytes.
 */
package com.pelsavio.reports.tenantreport;

import com.dranotix.commoncore.images.Graph;
import com.dranotix.commoncore.images.GraphCache;
import com.dranotix.commoncore.images.PieGraph;
import com.dranotix.commoncore.images.PieSection;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.util.DateUtilities;
import com.dranotix.commoncore.util.FileUtilities;
import com.dranotix.manager.core.Colors;
import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.db.Tenant;
import com.dranotix.manager.core.db.TenantDatabaseUsage;
import com.dranotix.manager.core.db.TenantDatabaseUsagePeer;
import com.dranotix.manager.core.db.TenantHistory;
import com.dranotix.manager.core.db.TenantHistoryPeer;
import com.dranotix.manager.core.db.TenantHostUsage;
import com.dranotix.manager.core.db.TenantHostUsagePeer;
import com.dranotix.manager.core.db.TenantPeer;
import com.dranotix.manager.core.reports.Report;
import com.dranotix.manager.core.reports.ReportDataSource;
import com.dranotix.manager.core.reports.ReportManager;
import com.dranotix.manager.core.reports.ReportTemplate;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.PlatformAssetPaths;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.SystemContext;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.TenantInfo;
import com.pelsavio.ds.platform.objects.mt.TenantOperationType;
import com.pelsavio.ds.platform.rest.impl.MonitoringAPI;
import com.pelsavio.ds.platform.rest.object.monitoring.TenantAggregateHostProtectionElement;
import com.pelsavio.ds.platform.rest.object.monitoring.TenantAggregateHostProtectionListing;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TenantReport extends Report
{
    /**
     * Count of report rows including the primary tenant; it decides whether the pie chart is built
     * (more than one) and, through adaptiveRound, how many decimals percentages get.
     */
    private int numberOfTenants;
    
    /**
     * Core method that generates the report.
     * 
     * @return The byte array representation of the generated report.
     */
    protected byte[] generateReport() throws Exception 
    {
        // create data structures for utilization data
        Map<Integer, TenantInformationBean> tenantInfos = new LinkedHashMap<>();
        // Gather Tenant information
        final SystemContext systemContext = Tenants.getT0SystemContext();
        // Declared outside the try so the finally block can close it; it is reused for the
        // per-tenant connections further down.
        T0Connection t0Connection = null;
        List<Tenant> allTenants;
        List<TenantHistory> allTenantCreations;
        try {
            // One connection serves both selects and is closed in finally even if a select throws.
            t0Connection = systemContext.beginT0Connection();
            Criteria criteria = new Criteria();
            // Get All Tenants
            criteria.orderBy(Tenant.TENANTID, true);
            // Ascending tenant ID order plus the LinkedHashMap keeps rows in ID order after the
            // primary tenant; a put with an ID already present replaces the earlier bean.
            allTenants = TenantPeer.doSelect(criteria, t0Connection);
        
            // Get All Creation Dates
            criteria.clear();
            // The same criteria object is cleared and reused, now matching only CREATE history
            // rows.
            criteria.where("OperationType", TenantOperationType.CREATE.getTypeCode());
            allTenantCreations = TenantHistoryPeer.doSelect(criteria, t0Connection);
        } finally {
            systemContext.close(t0Connection);
            t0Connection = null;
        }    
        // Build Tenant Information for T0 Tenant
      	TenantInfo primaryTenant = TenantInfo.getT0();
        // Inserted first so the primary tenant heads the map, since it is not among the selected
        // tenants.
        TenantInformationBean t0Information = new TenantInformationBean();
        t0Information.setTenantID(primaryTenant.getID());
        t0Information.setTenantName(primaryTenant.getTenantName());
        tenantInfos.put(primaryTenant.getID(), t0Information);
        
        // Build tenant information for all other tenants
        for(Tenant tenant:allTenants) {
            TenantInformationBean tenantInformationBean = new TenantInformationBean();
            tenantInformationBean.setTenantName(tenant.getName());
            tenantInformationBean.setTenantID(tenant.getTenantID());
            tenantInfos.put(tenant.getTenantID(), tenantInformationBean);
        }
        // Add creation Dates
        for(TenantHistory tenantHistory:allTenantCreations) {
            TenantInformationBean tenantInformationBean = tenantInfos.get(tenantHistory.getTenantID());
            // History rows for IDs not in the map are skipped; if several CREATE rows share an ID,
            // the last one read wins.
            if (tenantInformationBean!=null) {
                tenantInformationBean.setCreationDate(tenantHistory.getTime().toString());
            }
        }
        // Clear List
        allTenantCreations = null;

        MonitoringAPI ma = new MonitoringAPI();
        // Add Aggregate protection & Count protection records
        // set protectionSeconds
        final Date to;
        final Date from;
        // Without a time filter the window ends now and starts 24 hours earlier; from and to are
        // reused by every later query.
        if (timeFilter ==null) {
            // no time range given, use last 24h for statistics
            to = new Date();
            from = DateUtilities.get24HoursAgo(to);
        } else {
            // use timefilter range for statistics
            from = timeFilter.getFrom();
            to   = timeFilter.getTo();
        }
        TenantAggregateHostProtectionListing aggregateListing = ma.listAggregateHostUsage(
                null, // hostID
                null, // serialNumber
                from,
                to,
                (Context) connection.getContext());
        // go through data to attach them to the Tenants they belong to
        long totalProtectionSeconds = 0;
        if (aggregateListing.getProtectionElements()!=null) {
            // The total also counts elements whose tenant is not in the map, so listed shares can
            // sum below 100, e.g. tenant A 3600 s plus an unknown tenant 3600 s gives A 50. A
            // repeated tenant ID overwrites that bean's seconds but adds to the total twice.
            for (TenantAggregateHostProtectionElement hostUsage:aggregateListing.getProtectionElements()) {
                final TenantInformationBean tenantInformationBean = tenantInfos.get(hostUsage.getTenantID());
                if (tenantInformationBean!=null) {
                    tenantInformationBean.setProtectionSeconds(hostUsage.getAggregateProtection());
                }
                totalProtectionSeconds += hostUsage.getAggregateProtection();
            }
        }
        
        // With a zero total this pass is skipped and percentages stay null until the chart loop
        // below.
        if( totalProtectionSeconds> 0 ) { // avoid division by zero
            for(TenantInformationBean tenantInfo: tenantInfos.values()) {
                // Float division of percent-scaled seconds, e.g. 1800 of 7200 seconds gives
                // 100*1800/7200 = 25.0, formatted as "25" with whole-number rounding.
                tenantInfo.setPercentOfTotalProtectionHours(
                    adaptiveRound( (float) (100*tenantInfo.getProtectionSeconds())/totalProtectionSeconds)
                );
            }
        }
        
        // Determine Database sizes
        numberOfTenants = tenantInfos.size();
        // Each tenant gets its own connection, opened and closed in the finally block, so N rows
        // open N connections in turn.
        for(TenantInformationBean tenantInfo: tenantInfos.values()) {
            final long dbSize;
            try {
                // get latest database size
                t0Connection = systemContext.beginT0Connection();
                Criteria criteria = new Criteria();
                criteria.where("TenantID", tenantInfo.getTenantID());
                // Only usage rows at or after from qualify; descending time with one max row
                // yields the newest, and no rows leaves the size at 0.
                criteria.where(Where.AND, 
                                new Where("tenantdbusage", "Time",
                                            Where.GREATER_THAN_OR_EQUAL_TO, Types.TIMESTAMP ,from));
                criteria.orderBy("Time", Types.TIMESTAMP, false);
                criteria.setMaxRows(1);
                List<TenantDatabaseUsage> usages = TenantDatabaseUsagePeer.doSelect(criteria, t0Connection);
                if(usages.size()>0) {
                    dbSize = usages.get(0).getDatabaseSize();
                } else {
                    dbSize = 0;
                }
                usages = null;

                // get max simultaneous hosts
                criteria.clear();
                criteria.where(TenantHostUsage.TENANTID, tenantInfo.getTenantID());
                // Restricts host usage rows to those getOverlappingRecords selects for the from–to
                // window.
                criteria.where(Where.Connector.AND, TenantHostUsagePeer.getOverlappingRecords(from, to));
                List<TenantHostUsage> hostUsages = TenantHostUsagePeer.doSelect(criteria, t0Connection);
                // to is passed as the end point for records that have no stop date.
                int maxSimultaneousHosts = computeMaxSimultaneousHosts(hostUsages, to.getTime());
                tenantInfo.setMaxSimultaneousHosts(String.valueOf(maxSimultaneousHosts));
            } finally {
                systemContext.close(t0Connection);
                t0Connection = null;
            }
            // Converted to gigabytes and formatted through a localized resource pattern.
            Double dbSizeInGB = FileUtilities.bytesToGbDouble(dbSize);
            String dbSizeInGBString = ResourceManager.getInstance(locale, CoreNamespace.CNS).format(
                    "all.storageSize.sizeFormat", new Object[] { dbSizeInGB });
            tenantInfo.setDbSizeInGB(dbSizeInGBString);
        }
           
        // Copied into a list because the map cannot be sorted in place.
        List<TenantInformationBean> sortedInfos = new ArrayList<TenantInformationBean>(tenantInfos.values());
        Collections.sort(sortedInfos,
                         (TenantInformationBean f1, TenantInformationBean f2) -> {
                            // f2 minus f1 sorts descending, e.g. f1 with 5 h and f2 with 3 h gives
                            // diff -2, so f1 comes first; equal hours fall back to a
                            // case-insensitive name order.
                            long diff = Long.parseLong(f2.getProtectionHours())
                                        - Long.parseLong(f1.getProtectionHours());

                            if (diff > 0)
                                return 1;
                            if (diff < 0)
                                return -1;
                            return f1.getTenantName().compareToIgnoreCase(f2.getTenantName());
                        }
        );
        
        Map<String, Object> parameters = new HashMap<String, Object>();
        
        parameters.put("tenantReportPath", ReportManager.getProprietaryTemplatePath(
        		"TenantReportTenantsList.jasper", dsmResourceManager.getLocale()));
        parameters.put("tenantIconPath", PlatformAssetPaths.ICON_TENANTS.getResourcePath());
        parameters.put("tenantsDataSource", sortedInfos);
        parameters.put("numberOfTenants", numberOfTenants);
        
        // A chart is only built when there is more than one tenant.
        if (numberOfTenants>1)  
        {
            PieGraph tenantPieGraph = new PieGraph(
        	dsmResourceManager.getLocale());
            
            int protectedTenantCount = 0;
            float tenantOtherPercentageOfHrs = 0;
            for (TenantInformationBean tenantInfo: sortedInfos){
                long protectionSeconds = tenantInfo.getProtectionSeconds();
                // Recomputed here with a guard, so a zero total gives 0 instead of dividing by
                // zero.
                float percentageOfHrs = totalProtectionSeconds > 0
                        ? (float) (100 * protectionSeconds) / totalProtectionSeconds : 0f;
                // This overwrites any earlier value with a " %" suffix, so in this branch every
                // row gets text, "0 %" when it had no protection.
                tenantInfo.setPercentOfTotalProtectionHours(adaptiveRound(percentageOfHrs)+" %");
                if( percentageOfHrs >0f ) {
                    
                    // Rows are already largest-first, so the first ten tenants with a positive
                    // share get their own slices. The color index is taken after the increment,
                    // running 1 to 9 and then 0 for the tenth.
                    if (protectedTenantCount < 10) // do we still have 10 able to show yet?
                    {
                        protectedTenantCount++; 
            	        tenantPieGraph.addSection(
                            new PieSection( tenantInfo.getTenantName(),
                                        percentageOfHrs, Colors.RANDOM_COLORS[protectedTenantCount % 10] )
                        );
                    } else {
                        // Shares after the tenth are pooled into a single white slice.
                        tenantOtherPercentageOfHrs += percentageOfHrs;
                    }
                }
            }
            
            if ( tenantOtherPercentageOfHrs>0 ) {// exists at all?
                tenantPieGraph.addSection(
                    new PieSection("Other Tenants", tenantOtherPercentageOfHrs, Color.WHITE )
                );
            }
            tenantPieGraph.setLegendPosition( Graph.LegendPosition.RIGHT);
            tenantPieGraph.setLegendPrecision(0);
            tenantPieGraph.setLegendShowValues(false);
            tenantPieGraph.setHeight(520);
            tenantPieGraph.setWidth(796);
            // Must run before getImage reads the bytes below.
            GraphCache.render(tenantPieGraph, connection.getContext());
                
            ByteArrayInputStream tenantPieGraphInputStream =
                new ByteArrayInputStream(tenantPieGraph.getImage());
            parameters.put("tenantPieGraph", tenantPieGraphInputStream);
            // Closing a ByteArrayInputStream has no effect, so the template can still read it.
            tenantPieGraphInputStream.close();
        }
        addCommonHeaderParameters(parameters);
		
        // Generate the report.
        ReportDataSource dataSource = new ReportDataSource();
        dataSource.setParameters(parameters);
        ReportTemplate template = ReportManager.loadReportTemplate(
                repositoryKey, locale);
        return template.generateReportAsByteArray(format, dataSource,
                encryptReport, reportPassword, connection);
    }

    /**
     * One end of a host protection interval, with mark in epoch milliseconds and isStart telling
     * start from stop.
     */
    static class ProtectionStartStop {
        long mark;
        boolean isStart; 
        public ProtectionStartStop( long mark, boolean isStart ) {
            this.mark = mark;
            this.isStart = isStart;
        }
        @Override
        public String toString() {
            if( isStart ) {
                return "start: "+mark;
            } else {
                return "end: "+mark;
            }
        }
    }
    
    /**
     * Orders by time, and at equal times puts stops before starts, so an interval ending at t and
     * another starting at t never count as overlapping.
     */
    private static final Comparator<ProtectionStartStop> START_STOP_COMPARATOR = (f1, f2) -> {
        long diff = f1.mark - f2.mark;
        if (diff > 0) {
            return 1;
        }
        if (diff < 0) {
            return -1;
        }
        if (f1.isStart == f2.isStart) {
            return 0;
        }
        if (f1.isStart && !f2.isStart) {
            return 1;
        }
        if (!f1.isStart && f2.isStart) {
            return -1;
        }
        return 0;
    };
    
    /**
     * Sweep line: each record becomes a start and a stop event; after sorting, starts raise a
     * running count, stops lower it, and the highest count is returned. An empty list returns 0.
     * E.g. [0,10] and [10,20] sort as 0 start, 10 stop, 10 start, 20 stop, giving counts 1, 0, 1,
     * 0 and a maximum of 1.
     */
    private static int  computeMaxSimultaneousHosts( List<TenantHostUsage> protectionRecords, long now ) {
        // create array filled with start/stop for all records
        final ProtectionStartStop[] startStops = new ProtectionStartStop[protectionRecords.size()*2];
        for( int i=0;i<protectionRecords.size(); i++) {
            TenantHostUsage record = protectionRecords.get(i);
            // Every record must have a start date; a null one throws here.
            startStops[2*i]     = new ProtectionStartStop(record.getProtectionStartDate().getTime(), true );
            if (record.getProtectionStopDate()==null) {
                // still protected: treat as stopping at the end of the range
                startStops[2*i + 1] = new ProtectionStartStop(now, false );
            } else {
                startStops[2*i +1]  = new ProtectionStartStop( record.getProtectionStopDate().getTime(), false );
            }
        }

        // sort array by start/stop date
        Arrays.sort(startStops, START_STOP_COMPARATOR );
        
        
        // walk through sorted list of start/stop date and count simultaneous
        int maxSimultaneous = 0;
        int currentSimultaneous = 0;
        for( int i=0; i<startStops.length; i++ ) {
            if( startStops[i].isStart ) {
                currentSimultaneous++;
                if(currentSimultaneous>maxSimultaneous) {
                    maxSimultaneous = currentSimultaneous;
                }
            } else {
                currentSimultaneous--; 
            }
            // These assertions only run when the JVM has assertions enabled.
            assert currentSimultaneous >= 0;
        }
        assert currentSimultaneous == 0;
        return maxSimultaneous;
    }
    
    /**
     * DecimalFormat rounds HALF_EVEN and uses the default locale's separators, so the result may
     * show a comma.
     */
    private String round2(float number){
        
        DecimalFormat df = new DecimalFormat("0.00");
        return df.format(number);

    }
    
    /**
     * Whole-number rounding, also HALF_EVEN, so 2.5 becomes "2" and 3.5 becomes "4".
     */
    private String round0(float number){
        
        DecimalFormat df = new DecimalFormat("0");
        return df.format(number);

    }
    
    /**
     * Reads numberOfTenants as it is at call time: more than 15 tenants gives two decimals,
     * otherwise whole numbers.
     */
    private String adaptiveRound(float number) {
        if (numberOfTenants > 15) {
            return round2(number);
        } else {
            return round0(number);
        }
    }

}

/*
 * Builds the rows for a dashboard widget that ranks up to five tenants by database size. onLoad
 * first runs a grouped SQL query for each tenant's largest size since previousNow, ranks the
 * results, and pads the ranking with zero-size database-ready tenants when fewer than five had
 * rows. It then loads every usage sample for the ranked tenants inside the unrounded time filter.
 * For each tenant it picks the latest size and averages the samples into an inline spark line, and
 * getDisplayInfo hands out the resulting list.
 */
package com.dranotix.manager.webclient.screens.widgets;

import com.dranotix.commoncore.images.SparkLine;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.util.FileUtilities;
import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.db.TenantDatabaseUsage;
import com.dranotix.manager.core.db.TenantDatabaseUsagePeer;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Persistence1;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.dranotix.persistence1.db.DBInstance;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.TenantInfo;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Top5TenantsByDBSizeWidget extends BaseWidget {

    public static final double BYTES_PER_GB = 1024 * 1024 * 1024;

    private static final int N = 5;
    private List<DisplayInfo> displayInfo;
    private static final String PRE_QUERY = "SELECT TenantID, MAX(DatabaseSize) FROM tenantdbusage WHERE ";
    private static final String POST_QUERY = " GROUP BY TenantID";

    @Override
    protected void onLoad() throws Exception {
        // Outside a T0 context onLoad returns at once and never assigns displayInfo, so
        // getDisplayInfo then returns null.
        if (!this.context.isT0()) {
            return;
        }
        // create the queries to get the ids of the Top N based on DatabaseSize
        DBInstance dbInstance = Persistence1.getDBInstance(context.getTenantInfo());
        // Produces SELECT TenantID, MAX(DatabaseSize) FROM tenantdbusage WHERE <Time> >= ? GROUP
        // BY TenantID, with the Time column written by sqlIdentifier and the single placeholder
        // bound to previousNow below.
        StringBuilder query = new StringBuilder(256);
        query.append(PRE_QUERY);
        query.append(dbInstance.sqlIdentifier("Time"));
        query.append(" >= ").append('?');
        query.append(POST_QUERY);

        T0Connection t0Connection = null;
        PreparedStatement p = null;
        ResultSet rs = null;
        List<TenantDatabaseUsage> usages = null;
        // Ranking holder sized by N; each tenant is added with its maximum size as both value
        // arguments.
        TenantDisplayInfo.TopN<Integer, Long> top5Tenants = new TenantDisplayInfo.TopN<Integer, Long>(N);
        try {
            t0Connection = context.beginT0Connection();
            p = Persistence1.getInstance(context.getTenantInfo()).getPreparedStatement(t0Connection, query.toString(), null);
            dbInstance.setPropertyForPreparedStatement(Types.TIMESTAMP, p, 1, previousNow, null);
            rs = p.executeQuery();
            while (rs.next()) {
                Integer tenantId = rs.getInt(1);
                TenantInfo tInfo = Tenants.getTenantInfo(tenantId);
                // Rows for tenant IDs that Tenants does not know are skipped, so they never enter
                // the ranking.
                if (tInfo == null) {
                    continue;
                }
                Long maxSize = rs.getLong(2);
                top5Tenants.add(tenantId, maxSize, maxSize);
            }
            // Padding example: if three tenants had rows and ten database-ready tenants exist, the
            // loop adds the first two not already ranked with size 0 and stops once the count
            // reaches five.
            if (top5Tenants.getNumInTopN() < N) {
                List<TenantInfo> allTenantInfos = Tenants.getAllTenantInfoDatabaseReady();
                if (allTenantInfos.size() > top5Tenants.getNumInTopN()) {
                    for (TenantInfo tenantInfo : allTenantInfos) {
                        if (!top5Tenants.contains(tenantInfo.getID())) {
                            top5Tenants.add(tenantInfo.getID(), 0L, 0L);
                            // make sure it contains 5
                            if (top5Tenants.getNumInTopN() >= N) {
                                break;
                            }
                        }
                    }
                }
            }
            Criteria criteria = new Criteria();
            getUnroundedTimeFilter().appendToCriteria(criteria, "tenantdbusage", "Time");
            // The IN filter uses only the ranked IDs, so the second query fetches samples just for
            // the tenants being shown.
            Integer[] tenantIds = new Integer[top5Tenants.getNumInTopN()];
            top5Tenants.getIds(tenantIds);
            criteria.where(Where.Connector.AND, new Where("TenantID", Where.Operator.IN, Types.INTEGER, tenantIds));
            usages = TenantDatabaseUsagePeer.doSelect(criteria, t0Connection);
        } finally {
            // Closes the result set, then the statement, then hands the connection back to the
            // context, whether the queries succeeded or threw.
            if (rs != null) {
                rs.close();
                rs = null;
            }
            if (p != null) {
                p.close();
                p = null;
            }
            context.close(t0Connection);
        }

        displayInfo = new ArrayList<DisplayInfo>();
        for (int i = 0; i < top5Tenants.getNumInTopN(); i++) {
            Integer tenantId = top5Tenants.getObjectId(i);
            long currentDbSize = 0;
            // Only samples strictly after from can replace the current size; a tenant with none,
            // such as a padded one, keeps currentDbSize 0.
            Date latestSizeSampleTime = from;

            // chart over the entire timeperiod
            AveragingSampler sampler = new AveragingSampler(previousNow, now, getHoursPerSampleBucket());
            // Every usage row is scanned for each ranked tenant. Example: samples at 10:00 of 8 GB
            // and 11:00 of 9 GB give currentDbSize 9 GB, and both feed the sampler.
            for (TenantDatabaseUsage aUsage : usages) {
                if (aUsage.getTenantID().equals(tenantId)) {
                    Date sampleTime = aUsage.getTime();
                    if (latestSizeSampleTime.before(sampleTime)) {
                        currentDbSize = aUsage.getDatabaseSize();
                        latestSizeSampleTime = sampleTime;
                    }
                    sampler.addSample(sampleTime, aUsage.getDatabaseSize());
                }
            }
            SparkLine sparkLine = getInlineSparkLine();
            // Values come from buckets spanning previousNow to now, getHoursPerSampleBucket hours
            // each, using the AFTER_FIRST_SAMPLE interpolation mode.
            float[] values = sampler.getValues(AveragingSampler.InterpolationMode.AFTER_FIRST_SAMPLE, true, 2);
            sparkLine.setValues(values);
            sparkLine.setShowFinalDot(true);

            displayInfo.add(new DisplayInfo(tenantId, currentDbSize, sparkLine, rm, context));
        }
    }

    public List<DisplayInfo> getDisplayInfo() {
        return displayInfo;
    }

    public static class DisplayInfo extends TenantDisplayInfo {

        private String dbSizeText;

        /**
         * Converts the byte count to gigabytes, formats it with the sizeFormat resource string,
         * and renders the graph during construction, so building a row needs a usable context.
         */
        DisplayInfo(Integer tenantID, long dbSize, SparkLine sparkLine, ResourceManager rm, ILimitedContext context) throws IOException, Exception {
            super(tenantID, sparkLine, rm);
            Double dbSizeInGB = FileUtilities.bytesToGbDouble(dbSize);
            dbSizeText = rm.format("all.widget.top5TenantsByDBSize.sizeFormat", new Object[] { dbSizeInGB });
            renderGraph(context);
        }

        public String getDbSizeText() {
            return dbSizeText;
        }
    }
}

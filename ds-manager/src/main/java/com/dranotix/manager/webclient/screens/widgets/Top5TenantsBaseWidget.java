/*
 * Runs only in the T0 context. It ranks tenants by a grouped SUM of the subclass's column in
 * tenantstats from previousNow onward, pads the ranking with zero-valued tenants when fewer than
 * five qualify, and then loads the filtered stats rows of the ranked tenants. Each ranked tenant
 * gets one sparkline, and all lines are rendered against one shared min/max range.
 * top5Contribution divides the sampled top-five total by the ranked total over all known tenants;
 * outside T0 both outputs stay null.
 */
package com.dranotix.manager.webclient.screens.widgets;

import com.dranotix.commoncore.images.SparkLine;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.db.TenantStats;
import com.dranotix.manager.core.db.TenantStatsPeer;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Persistence1;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.dranotix.persistence1.db.DBInstance;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.TenantInfo;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * This widget code supports defining a widget that shows the top 5 tenants for a given statistic.
 * Subclasses specialize this class by implementing specific TenantStats data values for the pieces
 * of data that actually get displayed.
 *
 */
public abstract class Top5TenantsBaseWidget
    extends BaseWidget
{
    //
    // Implementation note: this class uses a native database query to SUM the
    // values in the tenantstats table for the column named by the subclass.
    //

    //
    // Widget subclass interface
    //

    protected abstract String getSumColumnName();
    /**
     * Gives the per-row value sampled into each ranked tenant's sparkline, while the ranking
     * itself sums the column named by getSumColumnName.
     */
    protected abstract long getStatValue(TenantStats stats);

    //
    // internal fields
    //

    private static final String POST_QUERY = " GROUP BY TenantID";
    /**
     * N caps both the TopN ranking and the zero-value padding loop.
     */
    private static final int N = 5;

    private List<DisplayInfo> displayInfos;
    private Float top5Contribution;

    //
    // BaseWidget implementation
    //

    @Override
    protected void onLoad()
        throws Exception
    {
        if (!context.isT0()) {
            // Returning here leaves displayInfos and top5Contribution null.
            return;
        }

        //
        // get the top 5 tenants and their totals
        //

        DBInstance dbInstance = Persistence1.getDBInstance(context.getTenantInfo());

        StringBuilder query = new StringBuilder(256);
        // The finished statement has the form SELECT TenantID, SUM(column) FROM tenantstats WHERE
        // StartDate >= ? GROUP BY TenantID, giving one row per tenant.
        query.append("SELECT TenantID, SUM(");

        query.append(getSumColumnName());
        query.append(") FROM tenantstats");
        query.append(" WHERE ");
        query.append(dbInstance.sqlIdentifier("StartDate"));
        query.append(" >= ");
        query.append('?');

        query.append(POST_QUERY);

        T0Connection t0Connection = null;
        PreparedStatement p = null;
        ResultSet rs = null;
        List<TenantStats> tenantStats = null;

        TenantDisplayInfo.TopN<Integer, Long> top5Tenants = new TenantDisplayInfo.TopN<Integer, Long>(N);
        long totalForAllTenants = 0;
        try {
            t0Connection = context.beginT0Connection();

            p = Persistence1.getInstance(context.getTenantInfo()).getPreparedStatement(t0Connection, query.toString());

            // The only parameter is bound to previousNow as a timestamp, so the ranking counts
            // rows from previousNow onward.
            dbInstance.setPropertyForPreparedStatement(Types.TIMESTAMP, p, 1, previousNow, null);

            rs = p.executeQuery();

            while (rs.next()) {
                Integer tenantId = rs.getInt(1);
                // Rows for tenant IDs that Tenants cannot resolve are skipped and are left out of
                // totalForAllTenants as well.
                if (Tenants.getTenantInfo(tenantId) == null) {
                    continue;
                }
                Long sum = rs.getLong(2);
                // Every known tenant's sum is offered to the ranking and added to the grand total,
                // whether or not it lands in the top five.
                top5Tenants.add(tenantId, sum, sum);
                totalForAllTenants += sum;
            }

            //
            //  if there are less tenants than 5, then add the missing tenants
            //  so that zero values will be displayed.
            //

            if (top5Tenants.getNumInTopN() < N) {
                List<TenantInfo> allTenantInfos = Tenants.getAllTenantInfoDatabaseReady();
                // Padding runs only when more tenants exist than are ranked. The contains check
                // prevents duplicates, and the loop stops at N; for example, with 2 ranked and 10
                // tenants, 3 zero entries are added.
                if (allTenantInfos.size() > top5Tenants.getNumInTopN()) {
                    for (TenantInfo tenantInfo : allTenantInfos) {
                        if (!top5Tenants.contains(tenantInfo.getID())) {
                            top5Tenants.add(tenantInfo.getID(), 0L, 0L);
                            if (top5Tenants.getNumInTopN() >= N) {
                                break;
                            }
                        }
                    }
                }
            }


            //
            // get the individual tenant stats for those top tenants in the selected timeframe
            //

            Criteria criteria = new Criteria();
            getUnroundedTimeFilter().appendToCriteria(criteria, "tenantstats", "StartDate");
            // The array is sized to the ranked count and filled by getIds, and feeds the IN
            // condition that limits the stats rows to these tenants.
            Integer [] tenantIds = new Integer[top5Tenants.getNumInTopN()];
            top5Tenants.getIds(tenantIds);
            criteria.where(Where.Connector.AND, new Where("TenantID", Where.Operator.IN, Types.INTEGER, tenantIds));
            tenantStats = TenantStatsPeer.doSelect(criteria, t0Connection);
        }
        finally {
            // The result set and statement are closed before the connection, each only if it was
            // opened.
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

        //
        // calculate the values and min/max range for the spark lines
        //

        long totalForTop5 = 0;
        displayInfos = new ArrayList<Top5TenantsBaseWidget.DisplayInfo>();
        // The min starts at Float.MAX_VALUE so the first values replace it, and the max starts at
        // 0, so the shared range never tops out below zero.
        float [] minMax = new float[] { Float.MAX_VALUE, 0 };
        for (int i = 0; i < top5Tenants.getNumInTopN(); i++) {
            Integer tenantId = top5Tenants.getObjectId(i);
            AveragingSampler sampler = new AveragingSampler(previousNow, now, getHoursPerSampleBucket());
            // For each ranked tenant the whole stats list is scanned, and rows are matched by
            // tenant ID equality.
            for (TenantStats tenantStat : tenantStats) {
                if (tenantStat.getTenantID().equals(tenantId)) {
                    long objectValue = getStatValue(tenantStat);
                    sampler.addSample(tenantStat.getStartDate(), objectValue);
                }
            }

            SparkLine sparkLine = getInlineSparkLine();
            float [] values = sampler.getValues(AveragingSampler.InterpolationMode.NONE, false, 2);
            sparkLine.setValues(values);
            TenantDisplayInfo.updateMinMax(minMax, values);

            // The display total is the ranking SUM (0 for padded tenants), while totalForTop5 adds
            // the sampler total built from the time-filtered rows.
            displayInfos.add(new DisplayInfo(tenantId, top5Tenants.getObject(i), sparkLine, rm));
            totalForTop5 += sampler.getTotal();
        }

        //
        // render the graphs
        //

        for (DisplayInfo displayInfo : displayInfos) {
            // Graphs are rendered only after every tenant has updated minMax, so all lines share
            // the final range.
            displayInfo.renderGraph(minMax[0], minMax[1], context);
        }

        // A zero grand total, including the case of no ranked rows, gives 0 and avoids dividing by
        // zero.
        if (totalForAllTenants == 0) {
            top5Contribution = 0.0f;
        }
        else {
            // For example, a top-five total of 300 against an all-tenant total of 1200 gives 0.25.
            top5Contribution = (float)totalForTop5 / totalForAllTenants;
        }
    }

    //
    // public accessors
    //

    public List<DisplayInfo> getDisplayInfo()
    {
        return displayInfos;
    }

    public Float getTop5Contribution()
    {
        return top5Contribution;
    }

    //
    // models the individual tenant spark line information
    //

    public static class DisplayInfo
        extends TenantDisplayInfo
    {
        /**
         * Holds the tenant's ranking SUM from the grouped query.
         */
        private Long total;

        DisplayInfo(Integer tenantId, Long total, SparkLine sparkLine, ResourceManager rm)
            throws IOException, Exception
        {
            super(tenantId, sparkLine, rm);
            this.total = total;
        }

        public Long getTotal()
        {
            return total;
        }
    }
}

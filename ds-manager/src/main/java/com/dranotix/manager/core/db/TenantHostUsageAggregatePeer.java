package com.dranotix.manager.core.db;

import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.platform.objects.mt.T0Session;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Totals the protection periods of tenants.
 */
public class TenantHostUsageAggregatePeer
{
    private TenantHostUsageAggregatePeer()
    {
    }

    /**
     * The total of each tenant among the periods the criteria select (open ones counted up to
     * now).
     */
    public static List<TenantHostUsageAggregate> doSelect(Criteria criteria, T0Session session)
        throws SQLException
    {
        Date now = new Date();
        Map<Integer, TenantHostUsageAggregate> totals = new LinkedHashMap<Integer, TenantHostUsageAggregate>();
        for (TenantHostUsage usage : TenantHostUsagePeer.doSelect(criteria, session))
        {
            totals.computeIfAbsent(usage.getTenantID(), TenantHostUsageAggregate::new).add(usage, now);
        }
        return new ArrayList<TenantHostUsageAggregate>(totals.values());
    }
}

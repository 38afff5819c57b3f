/*
 * Ranks tenants by total job count, giving the base top-five widget the per-row value and the
 * matching TotalJobCount column name.
 */
package com.dranotix.manager.webclient.screens.widgets;

import com.dranotix.manager.core.db.TenantStats;

public class Top5TenantsByJobsWidget extends Top5TenantsBaseWidget {

    /**
     * {@inheritDoc}
     */
    @Override
    protected long getStatValue(TenantStats tenantStat) {
        return tenantStat.getTotalJobCount().longValue();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getSumColumnName() {
        return "TotalJobCount";
    }
}

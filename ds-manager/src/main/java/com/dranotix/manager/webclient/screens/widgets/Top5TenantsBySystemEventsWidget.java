/*
 * Ranks tenants by total system event count, giving the base top-five widget the per-row value and
 * the matching TotalSystemEventCount column name.
 */
package com.dranotix.manager.webclient.screens.widgets;

import com.dranotix.manager.core.db.TenantStats;

public class Top5TenantsBySystemEventsWidget extends Top5TenantsBaseWidget {

    /**
     * {@inheritDoc}
     */
    @Override
    protected long getStatValue(TenantStats tenantStat) {
        return tenantStat.getTotalSystemEventCount().longValue();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getSumColumnName() {
        return "TotalSystemEventCount";
    }

}

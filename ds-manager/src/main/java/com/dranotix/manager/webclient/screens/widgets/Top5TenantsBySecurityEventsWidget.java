/*
 * Ranks tenants by total security event count, giving the base top-five widget the per-row value
 * and the matching TotalSecurityEventCount column name.
 */
package com.dranotix.manager.webclient.screens.widgets;

import com.dranotix.manager.core.db.TenantStats;

public class Top5TenantsBySecurityEventsWidget extends Top5TenantsBaseWidget {

    /**
     * {@inheritDoc}
     */
    @Override
    protected long getStatValue(TenantStats tenantStat) {
        return tenantStat.getTotalSecurityEventCount().longValue();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getSumColumnName() {
        return "TotalSecurityEventCount";
    }
}

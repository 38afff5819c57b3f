/*
 * Ranks tenants by total login count, giving the base top-five widget the per-row value and the
 * matching TotalLoginCount column.
 */
package com.dranotix.manager.webclient.screens.widgets;

import com.dranotix.manager.core.db.TenantStats;

public class Top5TenantsByLoginsWidget extends Top5TenantsBaseWidget {

    @Override
    protected long getStatValue(TenantStats tenantStat) {
        return tenantStat.getTotalLoginCount().longValue();
    }

    @Override
    protected String getSumColumnName() {
        return "TotalLoginCount";
    }
}

package com.dranotix.manager.webclient.screens;

import com.dranotix.manager.webclient.ScreenBean;
import com.pelsavio.ds.platform.objects.mt.TenantDatabaseState;

import java.util.EnumSet;

public abstract class AbstractTenantsDatabaseServersBean extends ScreenBean {

    /**
     * Sets the localized labels for all of the TenantDatabaseState enum constants.
     */
    protected void initTenantDatabaseStateLabels() {

        // Replace the database name's in the enum values with nice localized labels
        for (TenantDatabaseState s : EnumSet.allOf(TenantDatabaseState.class)) {
            // The key is tenantsDatabaseServerProperties.state.<stateCode>. Enum constants are
            // shared, so the label changes for every user of the state.
            s.setDisplayString(rm.getString("tenantsDatabaseServerProperties.state." + s.getStateCode()));
        }
    }

}

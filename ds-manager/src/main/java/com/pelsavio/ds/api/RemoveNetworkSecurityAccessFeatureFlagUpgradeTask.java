/*
 * Upgrade task that deletes, in the T0 database, every tenant feature-state row whose FeatureName
 * is networkSecurityService, for all tenants at once.
 */
package com.pelsavio.ds.api;

import com.dranotix.manager.core.db.TenantFeatureStatePeer;
import com.dranotix.manager.core.upgradetasks.BaseUpgradeTask;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.T0Connection;

import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Removes the network security service feature flag from the T0 tenant feature states.
 */
public class RemoveNetworkSecurityAccessFeatureFlagUpgradeTask extends BaseUpgradeTask<Context> {

    private static final Log log = LogFactory.getLog(RemoveNetworkSecurityAccessFeatureFlagUpgradeTask.class);

    protected RemoveNetworkSecurityAccessFeatureFlagUpgradeTask() {
        super(RemoveNetworkSecurityAccessFeatureFlagUpgradeTask.class.getName(), APIPlugin.NAMESPACE.getNamespace(), "0.0.1", "Remove network security access feature flag from T0 tenantfeaturestates table.");
    }

    @Override
    public void doModify(Context context) {

        // try-with-resources closes the T0 connection whether the delete succeeds or throws.
        try (T0Connection connection = context.beginT0Connection()) {

            log.debug("Removing network security feature flag for per tenant.");
            Where where = new Where("FeatureName", "networkSecurityService");
            // When no rows match, the delete removes nothing and the task still reports
            // completion.
            TenantFeatureStatePeer.doDelete(where, connection);
        } catch (SQLException e) {
            // Rethrown unchecked so the upgrade fails instead of going on. The completion message
            // is logged only when the delete returns normally.
            log.error("Error removing tenant feature flag: ", e);
            throw new RuntimeException("Error removing tenant feature flag", e);
        }

        log.info("RemoveNetworkSecurityAccessFeatureFlagUpgradeTask completed succesfully.");
    }

}

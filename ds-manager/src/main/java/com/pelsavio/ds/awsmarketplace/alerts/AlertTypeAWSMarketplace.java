/*
 * Base for the AWS Marketplace alert types. It fixes their bind ID and their answers on expiry,
 * modules and T0 scope, and lists one instance of each of the three subclasses.
 */
package com.pelsavio.ds.awsmarketplace.alerts;

import com.dranotix.persistence1.PersistentObject;
import com.pelsavio.ds.platform.objects.alerts.AbstractAlertType;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AlertTypeAWSMarketplace extends AbstractAlertType<Integer> {
    protected AlertTypeAWSMarketplace() {
        // Every subclass binds with PersistentObject.integer0 as its ID.
        super(PersistentObject.integer0);
    }

    public static final Log log = LogFactory.getLog(AlertTypeAWSMarketplace.class);

    /**
     * Building this array creates the subclass instances while this base class is still
     * initializing.
     */
    public static final AlertTypeAWSMarketplace[] allAWSMarketplaceAlerts = new AlertTypeAWSMarketplace[] { new AlertTypeSeatSubscriptionLimitReached(),
        new AlertTypeSeatSubscriptionLimitReachedSoon(), new AlertTypeFailedBilling() };

    /**
     * Fixed answers for all subclasses: tied to expiry, not tied to modules, and never T0-only.
     */
    public boolean isLinkedToExpiry() {
        return true;
    }

    public boolean isLinkedToModules() {
        return false;
    }

    public boolean isT0Only(ILimitedContext context) {
        return false;
    }
}

/*
 * Base of the integrity module's alert types. Each one binds on an Integer, starts from the
 * persistence layer's integer-zero constant, and is shown only when the module identified by
 * IntegrityPluginConstants.IM is visible in the given context. allIntegrityAlerts holds one
 * instance of each concrete type in a fixed order.
 */
package com.pelsavio.ds.integrity.alerts;

import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.persistence1.PersistentObject;
import com.pelsavio.ds.integrity.IntegrityPluginConstants;
import com.pelsavio.ds.platform.objects.alerts.AbstractAlertType;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;

public abstract class AlertTypeIntegrity extends AbstractAlertType<Integer> {

    protected AlertTypeIntegrity() {
        super(PersistentObject.integer0);
    }

    protected boolean isModuleVisible(ILimitedContext context) {
        // Visibility is delegated to ManagerGlobals for the IM module constant.
        return ManagerGlobals.isVisible(IntegrityPluginConstants.IM, context);
    }

    protected boolean isModuleVisible(boolean userChooseToHideUnlicensedModule,
            ILimitedContext context) {
        // This overload also forwards the user's choice to hide unlicensed modules.
        return ManagerGlobals.isVisible(IntegrityPluginConstants.IM,
                userChooseToHideUnlicensedModule, context);
    }
    /**
     * The array is built once during class initialization; a new integrity alert type is
     * registered only if it is added here.
     */
    public static final AlertTypeIntegrity[] allIntegrityAlerts = {
        new AlertTypeIntegrityDeclined(),
        new AlertTypeIntegrityRuleAlert(),
        new AlertTypeIntegrityRuleRequiresConfiguration(),
        new AlertTypeRecommendationIntegrityRule(),
        new AlertTypeIntegrityDriverOffline(),
        new AlertTypeIntegrityRuleCompileIssue(),
        new AlertTypeIntegrityGridServiceOffline(),
        new AlertTypeIntegrityTpmNotEnabled(),
        new AlertTypeIntegrityTpmRegistersChanged(),
        new AlertTypeIntegrityRebootRequired()
    };
}

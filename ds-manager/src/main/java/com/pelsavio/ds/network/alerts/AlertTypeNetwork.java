/*
 * Serves as the base for the network alert types: it fixes their bind ID type to Integer through
 * AbstractAlertType and holds a static array with one instance of each listed network alert type.
 * It also makes an alert visible when either the FW or the DPI module is visible.
 * AlertTypeFirewall and AlertTypeDPI narrow that rule to a single module, while concrete types
 * supply key, severity and processing hooks.
 */
package com.pelsavio.ds.network.alerts;

import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.persistence1.PersistentObject;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.platform.objects.alerts.AbstractAlertType;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AlertTypeNetwork extends AbstractAlertType<Integer> {
    /**
     * Static logger that nested classes in subclasses also use, as the payload filter dismiss hook
     * does.
     */
    protected static final Log log = LogFactory.getLog(AlertTypeNetwork.class);

    /**
     * Every network alert type hands PersistentObject.integer0 to AbstractAlertType, because none
     * of the shown subclasses declares a constructor of its own.
     */
    protected AlertTypeNetwork() {
        super(PersistentObject.integer0);
    }

    /**
     * Holds nineteen instances, built when this class is initialized. It includes types defined
     * elsewhere in the package, such as the recommendation and agent config types.
     */
    public static final AlertTypeNetwork[] allNetworkAlertTypes = new AlertTypeNetwork[] {
        new AlertTypePacketFilterAlert(),
        new AlertTypePayloadFilterAlert(),
        new AlertTypePayloadFilterRequiresConfiguration(),
        new AlertTypeRecommendationApplicationType(),
        new AlertTypeRecommendationFirewallRule(),
        new AlertTypeRecommendationPayloadFilter(),
        new AlertTypeRecommendationPayloadFilterUnassign(),
        new AlertTypeAgentProbeFingerprintDetected(),
        new AlertTypeAgentProbeNullDetected(),
        new AlertTypeAgentProbeScanDetected(),
        new AlertTypeAgentProbeSynfinDetected(),
        new AlertTypeAgentProbeXmasDetected(),
        new AlertTypeConnectionTypeIncompatibility(),
        new AlertTypeGlobalDetectModeIncompatibility(),
        new AlertTypePacketDriverOffline(),
        new AlertTypePayloadDriverOffline(),
        new AlertTypeAgentConfigSize(),
        new AlertTypeVirtualAgentInterfaceMismatch(),
        new AlertTypeAgentPayloadCompiler()
    };

    /**
     * The default is the union of both modules: with FW hidden and DPI visible for the given
     * limited context, the result is still true.
     */
    @Override
    protected boolean isModuleVisible(ILimitedContext limitedContext) {
        return(ManagerGlobals.isVisible(NetworkPluginConstants.FW, limitedContext) ||
               ManagerGlobals.isVisible(NetworkPluginConstants.DPI, limitedContext));
    }

    /**
     * Uses the same union, passing the user's hide-unlicensed choice to each module check.
     */
    @Override
    protected boolean isModuleVisible(boolean userChooseToHideUnlicensedModule, ILimitedContext limitedContext) {
        return(ManagerGlobals.isVisible(NetworkPluginConstants.FW, userChooseToHideUnlicensedModule, limitedContext) ||
               ManagerGlobals.isVisible(NetworkPluginConstants.DPI, userChooseToHideUnlicensedModule, limitedContext));
    }
}

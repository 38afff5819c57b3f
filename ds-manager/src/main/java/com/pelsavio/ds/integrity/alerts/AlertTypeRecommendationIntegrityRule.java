/*
 * Defines the integrity rule recommendation alert, a dismissible WARNING tied to hosts and host
 * recommendations that is off by default and flagged as a recommendation alert. Its data comes
 * from the host recommendation store: getDetailedRecommendations returns the unresolved
 * rule-specific integrity rule entries. getRules and getRuleOverrides expose the module's rules
 * and overrides as recommendation modes and overrides. Dismissing the alert for a host resolves
 * that host's recommendation for the alert's bound rule and then marks the host complete in the
 * store. Bind IDs are integrity rule IDs, through IntegrityRuleBindIDOverrideSet.
 */
package com.pelsavio.ds.integrity.alerts;

import com.dranotix.manager.core.db.HostRecoMemDb;
import com.dranotix.manager.core.db.HostRecoMemQuery;
import com.pelsavio.ds.integrity.IntegrityPluginConstants;
import com.pelsavio.ds.integrity.db.Alert2IntegrityRulePeer;
import com.pelsavio.ds.platform.objects.alerts.AbstractAlertType;
import com.pelsavio.ds.platform.objects.alerts.IAlert2Host;
import com.pelsavio.ds.platform.objects.alerts.IAlertData;
import com.pelsavio.ds.platform.objects.alerts.IAlertDataShared;
import com.pelsavio.ds.platform.objects.alerts.IAlertProcessingAlgorithm;
import com.pelsavio.ds.platform.objects.alerts.IBindIDOverrideSet;
import com.pelsavio.ds.platform.objects.alerts.IDatabaseAlert;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.recommendation.IRecommendationsMode;
import com.pelsavio.ds.platform.objects.recommendation.IRecommendationsModeOverride;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public class AlertTypeRecommendationIntegrityRule extends AlertTypeIntegrity
{
    public String getKey()
    {
        return "all.alertTypes.recommendationIntegrityRule";
    }
    
    @Override
    public boolean isLinkedToHostRecommendations()
    {
        return true;
    }
    
    @Override
    public boolean defaultToOn()
    {
        return false;
    }

    @Override
    public void setExtensionPoints(IAlertProcessingAlgorithm alertProcessingAlgorithm)
    {
        RecommendationIntegrityRuleExtensionPoints extensionPoints = new RecommendationIntegrityRuleExtensionPoints();
        // Only the dismiss-for-hosts step is replaced; this type does not customise the is-current
        // step.
        alertProcessingAlgorithm.setDismissForAlertHostsExtensionPoint(extensionPoints);
    }
    
    protected static class RecommendationIntegrityRuleExtensionPoints implements IAlertProcessingAlgorithm.DismissForAlertHostsExtensionPoint
    {
        /**
         * Runs for one host at a time. alertHosts and updateAlertsWhenDone are not read, and the
         * rule ID comes from the alert's Alert2IntegrityRule link.
         */
        public void dismissForAlertHosts(IAlert2Host alertHost, IDatabaseAlert databaseAlert, List<? extends IAlert2Host> alertHosts, boolean updateAlertsWhenDone, TNSession session) throws SQLException
        {
            // Mark rule as resolved
            HostRecoMemQuery.resolveHostRecommendation(alertHost.getHostID(), IntegrityPluginConstants.INTEGRITYRULE, true /* rule-specific */, Alert2IntegrityRulePeer.getIntegrityRuleID(databaseAlert, session), session);
            // Both store calls key on the same host ID; this one takes the session's context
            // rather than the session itself.
            HostRecoMemDb.markComplete(alertHost.getHostID(), session.getContext());
        }
        
    }
    
    // Special handling for Recommendation Alerts
    public boolean isRecommendationAlert()
    {
        return true;
    }
    
    /**
     * Retrieves the unresolved Integrity Rule recommendations.
     * 
     * This overriding method simply retrieves the existing content from the "reco db"
     */
    public Map<Integer, List<Integer>> getDetailedRecommendations(IAlertDataShared sharedData, IAlertData moduleData, TNSession session) throws SQLException
    {
        // sharedData and moduleData are not consulted, so the result depends only on the store's
        // unresolved rule-specific entries for integrity rules.
        return HostRecoMemQuery.getUnresolvedRecommendationsForAction(IntegrityPluginConstants.INTEGRITYRULE, true /* rule-specific */, session);
    }

    /**
     * @return list IntegrityRule object, specific of the plugin
     */
    public List<? extends IRecommendationsMode> getRules(IAlertDataShared sharedData, IAlertData moduleData)
    {
        // The cast requires module data from the integrity module; its rules double as
        // recommendation modes.
        return ((AlertDataIntegrity)moduleData).getIntegrityRules();
    }

    
    /**
     * @return list IntegrityRuleOverride objects, specific of the plugin
     */
    public List<? extends IRecommendationsModeOverride> getRuleOverrides(IAlertDataShared sharedData, IAlertData moduleData)
    {
        // This is the same override list that evaluateOverridePresent scans for the
        // requires-configuration alert.
        return ((AlertDataIntegrity)moduleData).getIntegrityRuleOverrides();
    }
    
    @Override
    public AbstractAlertType.Severity getSeverity()
    {
        return AbstractAlertType.Severity.WARNING;
    }
    
    @Override
    public boolean isDismissible()
    {
        return true;
    }
    
    @Override
    public boolean isLinkedToHosts() {
        return true;
    }
    
    public IBindIDOverrideSet<Integer> getBindIDOverrideSet()
    {
        // A new instance per call maps this type's alerts to integrity rule IDs.
        return new IntegrityRuleBindIDOverrideSet();
    }
    
    
    
}

/*
 * Decides whether the "integrity rule requires configuration" alert is current for one integrity
 * rule ID. The alert is current when that rule is assigned to hosts, either directly or through
 * security profiles, and the rule is neither user edited nor listed in the module's override list.
 * setExtensionPoints plugs the check into the alert algorithm. The check reads host assignments,
 * profile assignments, the rule map and the overrides from the module's AlertDataIntegrity, and
 * reads profile-to-host membership from the shared data. It collects the affected host IDs into
 * the returned data. Bind IDs are integrity rule IDs, which IntegrityRuleBindIDOverrideSet links
 * to stored alerts.
 */
package com.pelsavio.ds.integrity.alerts;

import com.pelsavio.ds.integrity.db.HostIntegrityRule;
import com.pelsavio.ds.integrity.db.IntegrityRuleOverride;
import com.pelsavio.ds.integrity.db.SecurityProfileIntegrityRule;
import com.pelsavio.ds.integrity.db.view.LightIntegrityRule;
import com.pelsavio.ds.platform.objects.alerts.IAlertData;
import com.pelsavio.ds.platform.objects.alerts.IAlertDataShared;
import com.pelsavio.ds.platform.objects.alerts.IAlertProcessingAlgorithm;
import com.pelsavio.ds.platform.objects.alerts.IBindIDOverrideSet;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class AlertTypeIntegrityRuleRequiresConfiguration extends AlertTypeIntegrity
{
    public String getKey()
    {
        return "all.alertTypes.integrityRuleRequiresConfiguration";
    }

    public void setExtensionPoints(IAlertProcessingAlgorithm alertProcessingAlgorithm)
    {
        // Only the is-current step of the algorithm is customised by this type.
        alertProcessingAlgorithm.setIsCurrentExtensionPoint(new IsCurrentIntegrityRuleRequiresConfiguration());
    }
    
    /**
     * Holds no state, so each setExtensionPoints call can hand the algorithm a fresh instance.
     */
    protected static class IsCurrentIntegrityRuleRequiresConfiguration implements IAlertProcessingAlgorithm.IsCurrentExtensionPoint<Integer>
    {
        /**
         * bindID is an integrity rule ID, and isStoredReturnData and connection are not read.
         * isAlertCurrent is only ever set to true here, and only when a qualifying assignment
         * exists.
         */
        public IAlertProcessingAlgorithm.IsCurrentReturnData isCurrent(Integer bindID, IAlertDataShared sharedData, IAlertData moduleData,IAlertProcessingAlgorithm.IsStoredReturnData isStoredReturnData, TNSession connection) throws Exception
        {
            // moduleData must be the integrity module's AlertDataIntegrity, or the cast throws
            // ClassCastException.
            AlertDataIntegrity integrityData = (AlertDataIntegrity) moduleData;
            IAlertProcessingAlgorithm.IsCurrentReturnData returnData = new IAlertProcessingAlgorithm.IsCurrentReturnData();
            
            // Hosts with the rule assigned directly, where the rule is neither user edited nor overridden
            for (HostIntegrityRule hostIntegrityRule : integrityData.getHostIntegrityRules())
            {
                // Integer.equals compares values, so IDs such as 1000 match even when boxed
                // separately.
                if (hostIntegrityRule.getIntegrityRuleID().equals(bindID))
                {
                    // The map must hold every assigned rule ID, because rule is dereferenced on
                    // the next lines without a null check.
                    LightIntegrityRule rule = integrityData.getMapIntegrityRuleIDToIntegrityRule().get(hostIntegrityRule.getIntegrityRuleID());
                    // The override check matches on rule ID alone, so one override for the rule
                    // suppresses the alert for every host that has it.
                    boolean ruleOverriden = evaluateOverridePresent(integrityData.getIntegrityRuleOverrides(), rule);
                    if (! rule.getUserEdited() && ! ruleOverriden)
                    {
                        returnData.isAlertCurrent = true;
                        returnData.currentHostIDs.add(hostIntegrityRule.getHostID());
                    }
                }
            }

            // Hosts of security profiles with the rule assigned, where the rule is neither user edited nor overridden
            for (SecurityProfileIntegrityRule securityProfileIntegrityRule : integrityData.getSecurityProfileIntegrityRules())
            {
                if (securityProfileIntegrityRule.getIntegrityRuleID().equals(bindID))
                {
                    LightIntegrityRule rule = integrityData.getMapIntegrityRuleIDToIntegrityRule().get(securityProfileIntegrityRule.getIntegrityRuleID());
                    boolean ruleOverriden = evaluateOverridePresent(integrityData.getIntegrityRuleOverrides(), rule);
                    if (! rule.getUserEdited() && ! ruleOverriden)
                    {
                        // The shared map gives the hosts currently in the profile; a null result
                        // means the profile contributes nothing.
                        Set<Integer> hostSet = sharedData.getMapSecurityProfileIDToHostID().get(securityProfileIntegrityRule.getSecurityProfileID());
                        if (hostSet != null)
                        {
                            // A non-null but empty host set still marks the alert current, without
                            // adding any host.
                            returnData.isAlertCurrent = true;
                            for (Integer hostID : hostSet)
                                returnData.currentHostIDs.add(hostID);
                        }
                    }
                }
            }

            return returnData;
        }
    }
    
    /**
     * Ties alerts of this type to the host IDs gathered in isCurrent.
     */
    public boolean isLinkedToHosts()
    {
        return true;
    }

    public IBindIDOverrideSet<Integer> getBindIDOverrideSet()
    {
        // The returned set links alerts to rules through Alert2IntegrityRule records, so bind IDs
        // are integrity rule IDs.
        return new IntegrityRuleBindIDOverrideSet();
    }
    
    
    /**
     * Evaluate if override present for this rule
     */
    static boolean evaluateOverridePresent(List<IntegrityRuleOverride> imRuleOverrideList, LightIntegrityRule rule)
    {
        boolean overridePresent = false;
        // A null or empty override list yields false without touching rule.
        if (imRuleOverrideList != null && ! imRuleOverrideList.isEmpty())
        {
            for (Iterator iterator = imRuleOverrideList.iterator(); iterator.hasNext();)
            {
                IntegrityRuleOverride curOverride = (IntegrityRuleOverride) iterator.next();
                // Comparing intValue avoids Integer identity comparison; for example, override ID
                // 1000 matches rule ID 1000 even in separate boxes.
                if (curOverride.getIntegrityRuleID().intValue() == rule.getIntegrityRuleID().intValue())
                {
                    overridePresent = true;
                    break;
                }
            }
        }
        return overridePresent;
    }
}

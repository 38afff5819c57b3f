/*
 * Builds, for each given integrity rule, four flags telling whether the current user may switch
 * the rule's alert setting or its allow-on-change setting to the opposite state. The update right
 * is checked once, and each flag is that right ANDed with the rule's current value or its
 * negation. So in each pair exactly one flag is true when the right is held, and both are false
 * when it is not. For example, with the right held and alert true, the alert-on-any-host entry is
 * false and the do-not-alert entry is true. Results go into four maps keyed by rule ID, and a
 * repeated ID keeps the last rule's values.
 */
package com.pelsavio.ds.integrity.security;

import com.pelsavio.ds.integrity.IntegrityPluginConstants;
import com.pelsavio.ds.integrity.db.IntegrityRule;
import com.pelsavio.ds.platform.api.RightsManager;
import com.pelsavio.ds.platform.objects.mt.Context;

import java.util.HashMap;
import java.util.List;

/**
 * Integrity rule "Alert on Any Host" and "Do Not Alert" can be assigned.  
 * This class maintains the state on when they are allowed to be assigned.
 */
public class SpecialIntegrityRuleRights
{
    // these are keyed by IntegrityRuleID
    private HashMap<Integer, Boolean> alertOnAnyHostRights = new HashMap<Integer, Boolean>();
    private HashMap<Integer, Boolean> doNotAlertRights = new HashMap<Integer, Boolean>();
    private HashMap<Integer, Boolean> allowOnChangeOn = new HashMap<Integer, Boolean>();
    private HashMap<Integer, Boolean> allowOnChangeOff = new HashMap<Integer, Boolean>();
    
    public SpecialIntegrityRuleRights(Context context, List<IntegrityRule> rulesToLoadRightsFor) throws Exception
    {
        // Checked once, outside the loop, so every rule in the list shares the same right.
        boolean canUpdate = RightsManager.can(context, IntegrityPluginConstants.INTEGRITY_RULE_UPDATE);
        
        for ( IntegrityRule rule : rulesToLoadRightsFor )
        {
            Integer id = rule.getIntegrityRuleID();
            
            boolean alertAll = rule.getAlert();
            // alertNone is always the negation of alertAll, so the two alert flags below are never
            // both true.
            boolean alertNone = !rule.getAlert();
            
            boolean canSetAlertOnAnyHost   = canUpdate && !alertAll;
            boolean canSetDoNotAlert       = canUpdate && !alertNone;
            
            boolean canSetAllowOnChangeOn  = canUpdate && !rule.getAllowOnChange();
            boolean canSetAllowOnChangeOff = canUpdate && rule.getAllowOnChange();
            
            alertOnAnyHostRights.put(id, canSetAlertOnAnyHost);
            doNotAlertRights.put(id, canSetDoNotAlert);
            allowOnChangeOn.put(id, canSetAllowOnChangeOn);
            allowOnChangeOff.put(id, canSetAllowOnChangeOff);
        }
    }
    
    /**
     * The getters return the maps themselves, so any change a caller makes is seen by every other
     * holder of this object.
     */
    public HashMap<Integer, Boolean> getAlertOnAnyHostRights()
    {
        return alertOnAnyHostRights;
    }
    public HashMap<Integer, Boolean> getDoNotAlertRights()
    {
        return doNotAlertRights;
    }
    public HashMap<Integer, Boolean> getAllowOnChangeOn()
    {
        return allowOnChangeOn;
    }
    public HashMap<Integer, Boolean> getAllowOnChangeOff()
    {
        return allowOnChangeOff;
    }
}

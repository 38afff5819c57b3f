/*
 * Fetches the override record of one integrity rule, scoped to a host or to a security profile.
 */
package com.pelsavio.ds.integrity.util;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.integrity.db.IntegrityRuleOverride;
import com.pelsavio.ds.integrity.db.IntegrityRuleOverridePeer;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.util.List;

public class IntegrityOverrideUtilities {

    public static IntegrityRuleOverride getIntegrityRuleOverride(Integer integrityRuleID, Integer securityProfileID, Integer hostID, 
                                                                TNSession con) throws Exception {
        IntegrityRuleOverride ruleOverride = null;
        
        Criteria crit = new Criteria();
        crit.where("IntegrityRuleID", integrityRuleID);
        // A host ID takes precedence: when both are given, only HostID is matched and
        // securityProfileID is ignored. When neither is given, any override of the rule matches.
        if(hostID != null) {
            crit.where(Where.AND, new Where("HostID", hostID));
        }
        else if(securityProfileID != null) {
            crit.where(Where.AND, new Where("SecurityProfileID", securityProfileID));
        }
        

        List<IntegrityRuleOverride> list = IntegrityRuleOverridePeer.doSelect(crit, con);
        // With several matches, the first row the peer returns is used; with none, null is
        // returned.
        if (list.size() > 0) {
            ruleOverride = list.get(0);
        }
        
        return ruleOverride;
    }
    
}

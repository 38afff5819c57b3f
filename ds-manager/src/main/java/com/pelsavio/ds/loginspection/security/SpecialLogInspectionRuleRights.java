/*
 * Works out, for each log inspection rule ID, whether the user may switch the rule to
 * alert-on-any-host or to do-not-alert. Both rights need the rule update permission, which is
 * checked once for the whole list. A rule that already alerts can only be switched off, and a
 * non-alerting rule can only be switched on. The constructor fills the maps, and the getters
 * return them directly.
 */
package com.pelsavio.ds.loginspection.security;

import com.dranotix.manager.core.security.Security;
import com.pelsavio.ds.loginspection.LogInspectionPluginConstants;
import com.pelsavio.ds.loginspection.db.LogInspectionRule;
import com.pelsavio.ds.platform.objects.mt.UserContext;

import java.util.HashMap;
import java.util.List;

public class SpecialLogInspectionRuleRights {

	private HashMap<Integer, Boolean> alertOnAnyHostRights = new HashMap<Integer, Boolean>();
    private HashMap<Integer, Boolean> doNotAlertRights = new HashMap<Integer, Boolean>();

    public SpecialLogInspectionRuleRights(UserContext userContext, List<?> rulesToLoadRightsFor) throws Exception {

        boolean canUpdate = Security.can(userContext, LogInspectionPluginConstants.LOG_INSPECTION_RULE_UPDATE);

        for (Object o : rulesToLoadRightsFor) {

            // Every element must be a LogInspectionRule or the cast throws ClassCastException. A
            // repeated rule ID overwrites its earlier entries.
            final LogInspectionRule r = (LogInspectionRule)o;
            final Integer id = r.getLogInspectionRuleID();
            
            final boolean alertAll = r.getAlert();
            final boolean alertNone = !r.getAlert();
            // Example: with update rights and getAlert() true, alert-on-any-host is false and
            // do-not-alert is true. Without update rights, both are false.
            final boolean canSetAlertOnAnyHost = canUpdate && !alertAll;
            final boolean canSetDoNotAlert = canUpdate && !alertNone;
            alertOnAnyHostRights.put(id, canSetAlertOnAnyHost);
            doNotAlertRights.put(id, canSetDoNotAlert);

        }
    }

	public HashMap<Integer, Boolean> getAlertOnAnyHostRights() {
		return alertOnAnyHostRights;
	}

	public HashMap<Integer, Boolean> getDoNotAlertRights() {
		return doNotAlertRights;
	}

}

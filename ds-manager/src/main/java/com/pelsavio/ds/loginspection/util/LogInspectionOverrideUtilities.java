/*
 * Finds the single override of one log inspection rule, scoped to a host or a security profile.
 */
package com.pelsavio.ds.loginspection.util;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.loginspection.db.LogInspectionRuleOverride;
import com.pelsavio.ds.loginspection.db.LogInspectionRuleOverridePeer;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.util.List;

public class LogInspectionOverrideUtilities {
	public static LogInspectionRuleOverride getLogInspectionRuleOverride(Integer logInspectionRuleID,
			Integer securityProfileID, Integer hostID, TNSession con) throws Exception {
		Criteria crit = new Criteria();
		crit.where("LogInspectionRuleID", logInspectionRuleID);
		// Host wins over profile: if both IDs are given, only HostID is matched, and if both are
		// null, any override of the rule matches. When several rows match, the first returned is
		// used; none gives null.
		if (hostID != null)
			crit.where(Where.AND, new Where("HostID", hostID));
		else if (securityProfileID != null)
			crit.where(Where.AND, new Where("SecurityProfileID", securityProfileID));

		List<LogInspectionRuleOverride> list = LogInspectionRuleOverridePeer.doSelect(crit, con);

		if (list.size() > 0)
			return list.get(0);
		else
			return null;
	}
}

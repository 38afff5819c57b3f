/*
 * Computes the log inspection usage record of a host and decides whether it changed.
 * getCurrentState returns null when any input, or the host's log inspection extension, is missing.
 * Otherwise it starts from state 2 and replaces that with the host's effective state only when the
 * capability is not disabled and the pre-check passes. It then marks the module enabled for any
 * state other than 2. isDifferent compares only the module state, and since enabled is derived
 * from the state, it cannot change on its own.
 */
package com.pelsavio.ds.loginspection.util;

import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.TenantHostUsage;
import com.dranotix.manager.core.db.TenantHostUsageExtensionUtil;
import com.dranotix.manager.core.util.SecurityProfileChainData;
import com.pelsavio.ds.loginspection.LogInspectionPluginConstants;
import com.pelsavio.ds.loginspection.db.LogInspectionHost;
import com.pelsavio.ds.loginspection.db.LogInspectionSecurityProfile;
import com.pelsavio.ds.loginspection.db.LogInspectionTenantHostUsage;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LogInspectionTenantHostUsageUtil extends TenantHostUsageExtensionUtil<LogInspectionTenantHostUsage> {
	protected static final Log log = LogFactory.getLog(LogInspectionTenantHostUsageUtil.class);

	public LogInspectionTenantHostUsageUtil() {
		super(LogInspectionPluginConstants.LI, LogInspectionTenantHostUsage.class, LogInspectionTenantHostUsage.TABLE_NAME,
				3);
	}

	@Override
	protected boolean isDifferent(LogInspectionTenantHostUsage oldUsage, LogInspectionTenantHostUsage newUsage) {
		// Only a change of module state marks the usage as different.
		if (oldUsage.getModuleState() != newUsage.getModuleState())
			return true;

		return false;
	}

	@Override
	protected LogInspectionTenantHostUsage getCurrentState(TenantHostUsage hostUsage,
			Host configurationHost, Host stateHost, SecurityProfileChainData securityProfileChainData,
			TNSession session) throws SQLException {
		if (hostUsage == null)
			return null;

		if (configurationHost == null)
			return null;

		if (stateHost == null)
			return null;

		if (securityProfileChainData == null)
			return null;

		LogInspectionHost hostExtension = (LogInspectionHost) configurationHost
				.getExtension(LogInspectionPluginConstants.NAMESPACE);

		if (hostExtension == null)
			return null;

		// A host without a security profile passes a null chain to getEffectiveLogInspectionState.
		Integer securityProfileID = configurationHost.getSecurityProfileID();
		List<LogInspectionSecurityProfile> securityProfileChain = null;

		if (securityProfileID != null) {
			securityProfileChain = LogInspectionSecurityProfile
					.getLogInspectionSecurityProfiles(securityProfileChainData.getProfilesInChainOrder(securityProfileID));
		}

		// State 2 (off) unless the module is available and passes the pre-check
		int state = 2;

		// Use the state host for capabilities when the agent is not activated
		Host capabilityHost = configurationHost.isAgentActivated() ? configurationHost : stateHost;
		// The capability map comes from the host chosen above, so a host whose agent is not
		// activated is judged by the state host's capabilities.
		Host.CapabilityMap capabilityMap = capabilityHost.getCapabilityMapCached(session);

		// Example: a disabled capability or a failed pre-check leaves state at 2, so enabled below
		// is false.
		if (!capabilityMap.disabled(LogInspectionPluginConstants.LI)
				&& capabilityHost.passPreCheck(LogInspectionPluginConstants.LI,
						LogInspectionPluginConstants.FEATURE_ICON_LI, session)) {
			state = hostExtension.getEffectiveLogInspectionState(securityProfileChain, session);

			log.debug("state = " + state);
		}

		// Any state other than 2 gives true, whether it came from the host extension or not.
		boolean enabled = state != 2;

		log.debug("enabled = " + enabled);

		LogInspectionTenantHostUsage usageExtension = new LogInspectionTenantHostUsage();
		usageExtension.setModuleEnabled(enabled);
		usageExtension.setModuleState(state);
		return usageExtension;
	}
}

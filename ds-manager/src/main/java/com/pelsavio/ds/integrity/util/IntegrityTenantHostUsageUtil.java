/*
 * Derives the integrity monitoring usage of a host for tenant host usage records. getCurrentState
 * returns null when any input or the host's integrity extension is missing. Otherwise it starts
 * from state 2 and asks the host extension for the effective state from the security profile chain
 * only when the capability host can run the module. The result records that state and an enabled
 * flag derived from it. isDifferent lets the base class detect a changed usage by comparing module
 * states only.
 */
package com.pelsavio.ds.integrity.util;

import com.dranotix.commoncore.util.StringUtilities;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.TenantHostUsage;
import com.dranotix.manager.core.db.TenantHostUsageExtensionUtil;
import com.dranotix.manager.core.util.SecurityProfileChainData;
import com.pelsavio.ds.integrity.IntegrityPluginConstants;
import com.pelsavio.ds.integrity.db.IntegrityHost;
import com.pelsavio.ds.integrity.db.IntegritySecurityProfile;
import com.pelsavio.ds.integrity.db.IntegrityTenantHostUsage;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IntegrityTenantHostUsageUtil extends TenantHostUsageExtensionUtil<IntegrityTenantHostUsage> {

	protected static final Log log = LogFactory.getLog(IntegrityTenantHostUsageUtil.class);

	public IntegrityTenantHostUsageUtil() {
		super(IntegrityPluginConstants.IM, IntegrityTenantHostUsage.class,
		        IntegrityTenantHostUsage.TABLE_NAME, 3);
	}

	@Override
	protected boolean isDifferent(IntegrityTenantHostUsage oldUsage, IntegrityTenantHostUsage newUsage) {
		// Only module state is compared; enabled is derived from state in getCurrentState, so it
		// cannot change while the state stays the same.
		if (oldUsage.getModuleState() != newUsage.getModuleState()) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected IntegrityTenantHostUsage getCurrentState(TenantHostUsage hostUsage,
			Host configurationHost, Host stateHost, SecurityProfileChainData securityProfileChainData, TNSession session)
			throws SQLException {
	    // Each missing input gives null rather than a usage record, before any extension or
	    // capability lookup happens.
	    if (hostUsage == null)
            return null;
	    
	    if (configurationHost == null)
            return null;
	    
	    if (stateHost == null)
            return null;
	    
	    if (securityProfileChainData == null)
            return null;

		IntegrityHost hostExtension = (IntegrityHost) configurationHost
		        .getExtension(IntegrityPluginConstants.NAMESPACE);
		if (hostExtension == null) {
			return null;
		}

		Integer securityProfileID = configurationHost.getSecurityProfileID();
		List<IntegritySecurityProfile> securityProfileChain = null;
		// With no profile assigned, the chain stays null and is passed on as null to
		// getEffectiveSystemIntegrityState.
		if (securityProfileID != null) {
			securityProfileChain = IntegritySecurityProfile
			        .getIntegritySecurityProfiles(securityProfileChainData
			                .getProfilesInChainOrder(securityProfileID));
		}

		// state 2 is the default used when the module cannot run on the host
		int state = 2;

		// Capabilities and pre-checks come from the configuration host when its agent is
		// activated, and from the state host otherwise.
		final Host capabilityHost = configurationHost.isAgentActivated() ? configurationHost : stateHost;
        final Host.CapabilityMap capabilityMap = capabilityHost.getCapabilityMapCached(session);

        /* Determine whether a virtual appliance protected host can run integrity monitoring (partly decided by the cached DSVA record) */
        boolean dsvaCapable = true;
        // For virtual appliance based hosts, three checks run in order, and any one can rule the
        // module out. The normalized platform must be Windows. The state host must be a capable
        // virtual agent endpoint. Either the state host is NSX or its cached DSVA record is
        // registered with NSX. Other hosts skip all three and stay capable.
        if (Host.isDSVABasedType(capabilityHost.getVirtualType())) {
            final String normalizedPlatform = StringUtilities.normalizeVMwarePlatformName(configurationHost.getVirtualHostType());
            
            if (!StringUtilities.isWindowsHostPlatform(normalizedPlatform))
                dsvaCapable = false;
            else if (!stateHost.isVirtualAgentEndpointCapable(configurationHost, session.getContext()))
                dsvaCapable = false;
            else if((!stateHost.isNSX(session) && !stateHost.getCachedVirtualDsva(session.getContext()).getRegisteredWithNSX()))
                dsvaCapable = false;
        }
        
		// All three conditions must hold; short-circuiting means passPreCheck runs only when the
		// host is DSVA capable and the capability is not disabled.
		if (dsvaCapable && !capabilityMap.disabled(IntegrityPluginConstants.IM) && capabilityHost.passPreCheck(IntegrityPluginConstants.IM, 
				IntegrityPluginConstants.FEATURE_ICON_IM, session)) {
			state = hostExtension.getEffectiveSystemIntegrityState(
			        securityProfileChain, capabilityMap, session.getContext());
			log.debug("state = " + state);
		}

		// Any state other than 2 counts as enabled; the default state 2 gives enabled false.
		boolean enabled = state != 2;
		log.debug("enabled = " + enabled);

		// A fresh usage object is built on each call, carrying both the enabled flag and the state
		// that isDifferent compares.
		IntegrityTenantHostUsage usageExtension = new IntegrityTenantHostUsage();
		usageExtension.setModuleEnabled(enabled);
		usageExtension.setModuleState(state);
		return usageExtension;
	}
}

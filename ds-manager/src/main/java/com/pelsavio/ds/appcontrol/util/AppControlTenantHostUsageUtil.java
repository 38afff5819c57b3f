/*
 * Supplies the Application Control part of per-tenant host usage records, registered with
 * TenantHostUsageExtensionUtil under the AC key, with AppControlTenantHostUsage as the record type
 * and the name appcontroltenanthostusages. getCurrentState builds a fresh record from the host's
 * extension, its capability map and the caller's precomputed policy chain. isDifferent then
 * decides whether an old and a new record differ.
 */
package com.pelsavio.ds.appcontrol.util;

import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.TenantHostUsage;
import com.dranotix.manager.core.db.TenantHostUsageExtensionUtil;
import com.dranotix.manager.core.util.SecurityProfileChainData;
import com.pelsavio.ds.appcontrol.AppControlPluginConstants;
import com.pelsavio.ds.appcontrol.db.AppControlHost;
import com.pelsavio.ds.appcontrol.db.AppControlSecurityProfile;
import com.pelsavio.ds.appcontrol.db.AppControlTenantHostUsage;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AppControlTenantHostUsageUtil extends TenantHostUsageExtensionUtil<AppControlTenantHostUsage> {
    protected static final Log log = LogFactory.getLog(AppControlTenantHostUsageUtil.class);

    public AppControlTenantHostUsageUtil() {
        super(AppControlPluginConstants.AC, AppControlTenantHostUsage.class, "appcontroltenanthostusages");
    }

    /**
     * Only the module state is compared; in records built by getCurrentState the enabled flag is
     * derived from that state, so equal states also mean equal flags.
     */
    @Override
    protected boolean isDifferent(AppControlTenantHostUsage oldUsage, AppControlTenantHostUsage newUsage) {
        if (oldUsage.getModuleState() != newUsage.getModuleState()) {
            return true;
        }

        return false;
    }

    @Override
    protected AppControlTenantHostUsage getCurrentState(TenantHostUsage hostUsage, Host configurationHost, Host stateHost,
                                                        SecurityProfileChainData securityProfileChainData, TNSession session) throws SQLException {
        // Each missing input yields null instead of a record filled with defaults.
        if (hostUsage == null) {
            return null;
        }
        if (configurationHost == null) { // this should not happen
            return null;
        }
        if (stateHost == null) {
            return null;
        }

        if (securityProfileChainData == null) { // this should not happen
            return null;
        }

        // get the AppControlHost from the host and get the effective app control state
        AppControlHost hostExtension = (AppControlHost) configurationHost.getExtension(AppControlPluginConstants.NAMESPACE);
        if (hostExtension == null) { // this should not happen
            return null;
        }
        // Without a security profile the chain stays null and is passed on to
        // getEffectiveAppControlState as null.
        Integer securityProfileID = configurationHost.getSecurityProfileID();
        List<AppControlSecurityProfile> securityProfileChain = null;
        if (securityProfileID != null) {
            securityProfileChain = AppControlSecurityProfile.getAppControlSecurityProfiles(securityProfileChainData.getProfilesInChainOrder(securityProfileID));
        }

        // The default 2 is kept when the capability is disabled or the pre-check fails, which
        // makes enabled false below.
        int state = 2;
        // Capabilities are read from the configuration host once its agent is activated, otherwise
        // from the state host.
        Host capabilityHost = (configurationHost.isAgentActivated()) ? configurationHost : stateHost;
        Host.CapabilityMap capabilityMap = capabilityHost.getCapabilityMapCached(session);
        // Both checks must pass before the effective state is computed; for example, a disabled AC
        // capability keeps state 2 and gives enabled false, while a computed state of 0 gives
        // enabled true.
        if ((!capabilityMap.disabled(AppControlPluginConstants.AC)) && capabilityHost.passPreCheck(
                AppControlPluginConstants.AC, AppControlPluginConstants.FEATURE_ICON_AC, session)) {
            state = hostExtension.getEffectiveAppControlState(securityProfileChain, session.getContext());
            log.debug("state = " + state);
        }

        // Any state other than 2 counts as enabled, the same rule
        // AppControlStateChangeNotification applies.
        boolean enabled = state != 2;
        log.debug("enabled = " + enabled);

        AppControlTenantHostUsage usageExtension = new AppControlTenantHostUsage();
        usageExtension.setModuleEnabled(enabled);
        usageExtension.setModuleState(state);
        return usageExtension;
    }
}

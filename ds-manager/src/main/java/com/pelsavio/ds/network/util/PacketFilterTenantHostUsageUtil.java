/*
 * Builds the firewall-module usage snapshot for a host and tells the shared tenant host usage base
 * class when it has changed. getCurrentState returns null when any input or the host's network
 * extension is missing. Otherwise it resolves the host's security profile chain and, if the
 * firewall capability is available, asks the network extension for the effective network control
 * state. It stores that state together with an enabled flag derived from it, and isDifferent then
 * compares only the stored state.
 */
package com.pelsavio.ds.network.util;

import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.TenantHostUsage;
import com.dranotix.manager.core.db.TenantHostUsageExtensionUtil;
import com.dranotix.manager.core.util.SecurityProfileChainData;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.NetworkSecurityProfile;
import com.pelsavio.ds.network.db.NetworkHost;
import com.pelsavio.ds.network.db.PacketFilterTenantHostUsage;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PacketFilterTenantHostUsageUtil extends TenantHostUsageExtensionUtil<PacketFilterTenantHostUsage> {
    protected static final Log log = LogFactory.getLog(PacketFilterTenantHostUsageUtil.class);
    
    public PacketFilterTenantHostUsageUtil() {
        super(NetworkPluginConstants.FW, PacketFilterTenantHostUsage.class, PacketFilterTenantHostUsage.TABLE_NAME, 2);
    }

    @Override
    protected boolean isDifferent(PacketFilterTenantHostUsage oldUsage, PacketFilterTenantHostUsage newUsage) {
        // Only module state is compared, because module enabled is derived from state in
        // getCurrentState; equal states therefore imply equal enabled flags.
        if (oldUsage.getModuleState() != newUsage.getModuleState())
            return true;
        else
            return false;
    }

    @Override
    protected PacketFilterTenantHostUsage getCurrentState(TenantHostUsage hostUsage, Host configurationHost,
            Host stateHost, SecurityProfileChainData securityProfileChainData, TNSession tnSession) throws SQLException {
        if (hostUsage == null) {
            return null;
        }
        
        if (configurationHost == null) {
            return null;
        }
        
        if (stateHost == null) {
            return null;
        }
        
        if (securityProfileChainData == null) {
            return null;
        }
        
        NetworkHost hostExtension = (NetworkHost)configurationHost.getExtension(NetworkPluginConstants.NAMESPACE);
        
        if (hostExtension == null) {
            return null;
        }
        
        Integer securityProfileID = configurationHost.getSecurityProfileID();
        // Stays null when the host has no security profile and is passed to the state lookup as
        // null.
        List<NetworkSecurityProfile> securityProfileChain = null;
        
        if (securityProfileID != null) {
            securityProfileChain = NetworkSecurityProfile
                .getNetworkSecurityProfiles(securityProfileChainData.getProfilesInChainOrder(securityProfileID));
        }
        
        // This default is kept when the capability check below fails; 2 is the one value that
        // yields enabled false.
        int state = 2;
        // Capabilities come from the configuration host when its agent is activated, otherwise
        // from the state host.
        Host capabilityHost = configurationHost.isAgentActivated() ? configurationHost : stateHost;
        Host.CapabilityMap capabilityMap = capabilityHost.getCapabilityMapCached(tnSession);
        
        // Both conditions must hold. If the capability is disabled or the pre-check fails, state
        // keeps its default of 2 and the module is reported as not enabled.
        if (!capabilityMap.disabled(NetworkPluginConstants.FW)
                && capabilityHost.passPreCheck(NetworkPluginConstants.FW, NetworkPluginConstants.FEATURE_ICON_FW, tnSession)) {
            state = hostExtension.getEffectiveNetworkControlState(securityProfileChain, tnSession);
            log.debug("state = " + state);
        }

        // Any state other than 2 counts as enabled; for example, 0 or 1 gives true.
        boolean enabled = state != 2;
        log.debug("enabled = " + enabled);

        PacketFilterTenantHostUsage usageExtension = new PacketFilterTenantHostUsage();
        usageExtension.setModuleEnabled(enabled);
        usageExtension.setModuleState(state);
        
        return usageExtension;
    }
}

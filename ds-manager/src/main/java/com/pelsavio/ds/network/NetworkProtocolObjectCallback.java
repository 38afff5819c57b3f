/*
 * Turns on both the firewall and the DPI features in a security configuration when the
 * configuration host is both a DSVA and a Lego agent. Any other protocol object or host leaves the
 * object untouched.
 */
package com.pelsavio.ds.network;

import com.dranotix.manager.core.protocol.objects.SecurityConfiguration;
import com.pelsavio.ds.platform.api.ProtocolManager;
import com.pelsavio.ds.platform.objects.hosts.IHost;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.protocol.ProtocolObject;
import com.pelsavio.ds.platform.objects.protocol.ProtocolObjectCallback;

public class NetworkProtocolObjectCallback extends ProtocolObjectCallback {

    @Override
    public void callback(ProtocolObject object, IHost configurationHost, IHost stateHost, Context context) {
        if (object == null) return;
        // Objects of any other protocol type are ignored, so the cast below cannot fail.
        if (!(object instanceof SecurityConfiguration)) return;

        SecurityConfiguration sc = (SecurityConfiguration)object;
        
        // Both conditions must hold; the stateHost and context arguments do not affect the result.
        if (configurationHost.isDSVA() && configurationHost.isLegoAgent()) {
            ProtocolManager.enableFeature(sc, NetworkPluginConstants.FW, true);
            ProtocolManager.enableFeature(sc, NetworkPluginConstants.DPI, true);
        }
                
    }
    
}

/*
 * Clears the AC feature in a SecurityConfiguration when the configuration host's agent-reported
 * host type fails AppControlPlatformVersionUtil's platform check. Objects of any other type are
 * left unchanged.
 */
package com.pelsavio.ds.appcontrol;

import com.dranotix.manager.core.protocol.objects.SecurityConfiguration;
import com.pelsavio.ds.appcontrol.util.AppControlPlatformVersionUtil;
import com.pelsavio.ds.platform.api.ProtocolManager;
import com.pelsavio.ds.platform.objects.hosts.IHost;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.protocol.ProtocolObject;
import com.pelsavio.ds.platform.objects.protocol.ProtocolObjectCallback;

/**
 * Disables AC on non-supported platforms.
 */
public class AppControlProtocolObjectCallback extends ProtocolObjectCallback {

    public void callback(ProtocolObject object, IHost configurationHost, IHost stateHost, Context context) {

        // Only configurationHost is consulted; stateHost is not read here.
        if (!AppControlPlatformVersionUtil.isNonWindowsOrSupportedWindowsACPlatform(configurationHost.getAgentReportedHostType())) {
            // A null object, or one that is not a SecurityConfiguration, returns quietly with
            // nothing changed.
            if (object == null) {
                return; // silently fail
            }
            if (!(object instanceof SecurityConfiguration)) {
                return;
            }
            SecurityConfiguration sc = (SecurityConfiguration)object;
            ProtocolManager.enableFeature(sc, AppControlPluginConstants.AC, false);
        }
    }

}

/*
 * When a security configuration is built for a configuration host that is both a DSVA and a Lego
 * agent, the IM feature is enabled on it. Every other object or host is left unchanged.
 */
package com.pelsavio.ds.integrity;

import com.dranotix.manager.core.protocol.objects.SecurityConfiguration;
import com.pelsavio.ds.platform.api.ProtocolManager;
import com.pelsavio.ds.platform.objects.hosts.IHost;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.protocol.ProtocolObject;
import com.pelsavio.ds.platform.objects.protocol.ProtocolObjectCallback;

public class IntegrityProtocolObjectCallback extends ProtocolObjectCallback {
  @Override
  public void callback(ProtocolObject object, IHost configurationHost, IHost stateHost, Context context) {
    if(object == null) return;

    // The check and cast go through Object, so they compile whatever the static relation of the
    // two types is. Objects that are not a SecurityConfiguration return early.
    if(!((Object) object instanceof SecurityConfiguration)) return;

    SecurityConfiguration sc = (SecurityConfiguration) (Object) object;

    //Enable IM for Lego agents on a DSVA
    if(configurationHost.isDSVA() && configurationHost.isLegoAgent()) {
      ProtocolManager.enableFeature(sc, IntegrityPluginConstants.IM, true);
    }    
  }
}

package com.pelsavio.ds.platform.objects.protocol;

import com.pelsavio.ds.platform.objects.hosts.IHost;
import com.pelsavio.ds.platform.objects.mt.Context;

/**
 * Called with the protocol object made for a host (the security configuration) before it is sent,
 * so that a module can change it; modules register theirs (ProtocolManager).
 */
public abstract class ProtocolObjectCallback {

    public abstract void callback(ProtocolObject object, IHost configurationHost, IHost stateHost, Context context);
}

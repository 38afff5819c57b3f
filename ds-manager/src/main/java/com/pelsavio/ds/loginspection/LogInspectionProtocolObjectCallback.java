/*
 * Receives a protocol object together with its configuration host, state host and context, and
 * takes no action on any of them.
 */
package com.pelsavio.ds.loginspection;

import com.pelsavio.ds.platform.objects.hosts.IHost;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.protocol.ProtocolObject;
import com.pelsavio.ds.platform.objects.protocol.ProtocolObjectCallback;

public class LogInspectionProtocolObjectCallback extends ProtocolObjectCallback {

    public void callback(ProtocolObject object, IHost configurationHost, IHost stateHost, Context context) {
    }

}

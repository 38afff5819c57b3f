/*
 * Factory that hands out a newly built network security configuration component provider on every
 * getProvider call, sharing no state between calls.
 */
package com.pelsavio.ds.network.core.protocol.objects;

import com.pelsavio.ds.platform.objects.protocol.AbstractSecurityConfigurationComponentProvider;
import com.pelsavio.ds.platform.objects.protocol.ISCCPFactory;

public class NetworkSCCPFactory implements ISCCPFactory {

    @Override
    public AbstractSecurityConfigurationComponentProvider getProvider() {
        return new NetworkSecurityConfigurationComponentProvider();
    }

}

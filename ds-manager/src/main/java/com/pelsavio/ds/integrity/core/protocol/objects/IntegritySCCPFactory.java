/*
 * Implements ISCCPFactory by returning a new IntegritySecurityComponentProvider on every
 * getProvider call, so no provider is shared between calls.
 */
package com.pelsavio.ds.integrity.core.protocol.objects;

import com.pelsavio.ds.platform.objects.protocol.AbstractSecurityConfigurationComponentProvider;
import com.pelsavio.ds.platform.objects.protocol.ISCCPFactory;

public class IntegritySCCPFactory implements ISCCPFactory {
    public AbstractSecurityConfigurationComponentProvider getProvider() {
        return new IntegritySecurityComponentProvider();
    }
}

package com.pelsavio.ds.platform.objects.protocol;

/**
 * Makes a module's provider of its part of the security configuration; modules register theirs
 * (ProtocolManager).
 */
public interface ISCCPFactory {
    AbstractSecurityConfigurationComponentProvider getProvider();
}

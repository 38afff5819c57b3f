package com.pelsavio.ds.platform.objects.hosts;

/**
 * A policy, as the modules see it.
 */
public interface ISecurityProfile {
    Integer getSecurityProfileID();

    /**
     * @return whether the policy has its own interface types
     */
    boolean getMultipleInterfaceTypes();
}

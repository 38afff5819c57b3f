package com.dranotix.manager.core.util;

import com.dranotix.manager.core.db.SecurityProfile;

import java.util.List;

/**
 * Policy chains read ahead, so that plug-ins working over many computers or policies do not read
 * the chain of each again.
 */
public interface ISecurityProfileChainData {

    /**
     * The policy's ID, then its parent's, up to the root.
     */
    List<Integer> getProfileInheritanceChain(Integer securityProfileID);

    /**
     * The policies of the policy's chain, the policy first.
     */
    List<SecurityProfile> getProfilesInChainOrder(Integer securityProfileID);
}

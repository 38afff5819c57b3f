package com.dranotix.manager.core.util;

import com.dranotix.manager.core.db.SecurityProfile;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Policy chains held in memory: either of one policy (read when made, or handed in), or of every
 * policy of a list read beforehand, so any policy's chain is answered without the database.
 */
public class SecurityProfileChainData implements ISecurityProfileChainData {

    private final Map<Integer, SecurityProfile> profilesByID = new HashMap<>();
    private final Map<Integer, Integer> parents = new HashMap<>();
    private final Map<Integer, List<Integer>> chains = new HashMap<>();

    /**
     * The chain of the policy, read with the session.
     */
    public SecurityProfileChainData(Integer securityProfileID, TNSession session) throws SQLException {
        LinkedList<Integer> chain = SecurityProfileChainUtils.getProfileInheritanceChain(securityProfileID, session);
        for (SecurityProfile profile : SecurityProfileChainUtils.getProfilesInChainOrder(chain, session)) {
            add(profile);
        }
        chains.put(securityProfileID, chain);
    }

    /**
     * The chain of the policy as already read.
     */
    public SecurityProfileChainData(Integer securityProfileID, List<Integer> chain, List<SecurityProfile> profilesInChainOrder) {
        for (SecurityProfile profile : profilesInChainOrder) {
            add(profile);
        }
        chains.put(securityProfileID, new ArrayList<>(chain));
    }

    private SecurityProfileChainData(List<SecurityProfile> profiles) {
        for (SecurityProfile profile : profiles) {
            add(profile);
        }
    }

    private void add(SecurityProfile profile) {
        profilesByID.put(profile.getSecurityProfileID(), profile);
        parents.put(profile.getSecurityProfileID(), profile.getParentSecurityProfileID());
    }

    /**
     * The chains of all the policies given (normally every policy of the tenant).
     */
    public static SecurityProfileChainData getSecurityProfileChainData(TNSession session, List<SecurityProfile> profiles) {
        return new SecurityProfileChainData(profiles == null ? Collections.<SecurityProfile>emptyList() : profiles);
    }

    /**
     * As getSecurityProfileChainData(TNSession, List); without a list, every policy of the
     * context's tenant is read.
     */
    public static SecurityProfileChainData getSecurityProfileChainData(Context context, List<SecurityProfile> profiles) throws SQLException {
        if (profiles != null) {
            return new SecurityProfileChainData(profiles);
        }
        try (TNConnection connection = context.beginConnection()) {
            return new SecurityProfileChainData(com.dranotix.manager.core.db.SecurityProfilePeer.doSelect(
                    new com.dranotix.persistence1.Criteria(), connection));
        }
    }

    @Override
    public List<Integer> getProfileInheritanceChain(Integer securityProfileID) {
        List<Integer> chain = chains.get(securityProfileID);
        if (chain == null) {
            chain = SecurityProfileChainUtils.chainOf(securityProfileID, parents);
            chains.put(securityProfileID, chain);
        }
        return chain;
    }

    @Override
    public List<SecurityProfile> getProfilesInChainOrder(Integer securityProfileID) {
        List<SecurityProfile> result = new ArrayList<>();
        for (Integer id : getProfileInheritanceChain(securityProfileID)) {
            SecurityProfile profile = profilesByID.get(id);
            if (profile != null) {
                result.add(profile);
            }
        }
        return result;
    }
}

package com.dranotix.manager.core.vs;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Base of the appliers that delete the objects an update no longer carries
 * (IApplierDeleteNonExistant). Deleting an object also removes its assignments; the policies and
 * computers that had it are then audited and updated.
 */
public abstract class ApplierDeleteNonExistantBaseImpl extends ApplierBaseImpl
{
    /** Key of the policy IDs in the result of deleteObjectAndAllReferences. */
    public static final String SECURITY_PROFILE_IDS = "SecurityProfileID";
    /** Key of the computer IDs in that result. */
    public static final String HOST_IDS = "HostID";

    /**
     * Adds the policies and computers that a deletion affected (the result of
     * deleteObjectAndAllReferences, by SECURITY_PROFILE_IDS and HOST_IDS) to the sets to audit.
     * A null set is left alone.
     */
    protected void appendEffectedIDs(Object effected, Set<Integer> securityProfileIDsToAudit, Set<Integer> hostIDsToAudit)
    {
        if (!(effected instanceof Map))
        {
            return;
        }
        Map<?, ?> map = (Map<?, ?>) effected;
        addAll(map.get(SECURITY_PROFILE_IDS), securityProfileIDsToAudit);
        addAll(map.get(HOST_IDS), hostIDsToAudit);
    }

    private static void addAll(Object ids, Set<Integer> target)
    {
        if (target == null || !(ids instanceof Collection))
        {
            return;
        }
        for (Object id : (Collection<?>) ids)
        {
            if (id instanceof Integer)
            {
                target.add((Integer) id);
            }
        }
    }
}

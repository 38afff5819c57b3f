package com.pelsavio.ds.platform.objects.recommendation;

/**
 * A host's or policy's override of a rule's recommendations mode.
 */
public interface IRecommendationsModeOverride {

    /**
     * @return the ID of the overridden rule
     */
    Integer getObjectID();

    /**
     * @return the host the override is for, or null when it is for a policy
     */
    Integer getHostID();

    /**
     * @return the policy the override is for, or null when it is for a host
     */
    Integer getSecurityProfileID();

    /**
     * @return the overriding mode, or null when the override does not set it
     */
    Integer getRecommendationsMode();
}

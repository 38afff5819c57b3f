package com.dranotix.manager.core.util;

import com.dranotix.commoncore.detectionengine.SecurityConfigurationElementAssignmentAction.ElementType;
import com.dranotix.manager.core.db.HostRecoMemQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * The recommendations a rules list shows next to its rules: those of a computer, or the summaries
 * of the computers of a policy, with what the list needs to word them (how many computers use
 * the policy directly, which policies inherit from it, whether the recommendation data exists and
 * is recent).
 */
public class HostRecommendationContainer {

    private Collection<? extends HostRecoMemQuery.IRecommendation> hostRecommendations;
    private Integer hostsUsingSecurityProfile;
    private Set<Integer> securityProfileIDsUsingSecurityProfile;
    private boolean recommendationDataAvailable;
    private boolean recommendationDataUpToDate;

    /**
     * All the recommendations; null when none were read.
     */
    public Collection<? extends HostRecoMemQuery.IRecommendation> getHostRecommendations() {
        return hostRecommendations;
    }

    /**
     * The recommendations of one object (of the element type and ID); null when none were read.
     */
    public Collection<? extends HostRecoMemQuery.IRecommendation> getHostRecommendations(ElementType elementType, Integer objectID) {
        if (hostRecommendations == null) {
            return null;
        }
        List<HostRecoMemQuery.IRecommendation> result = new ArrayList<>();
        for (HostRecoMemQuery.IRecommendation recommendation : hostRecommendations) {
            if (elementType != null && elementType.equals(recommendation.getElementType()) && objectID != null
                    && objectID.equals(recommendation.getAssignObjectID())) {
                result.add(recommendation);
            }
        }
        return result;
    }

    public void setHostRecommendations(Collection<? extends HostRecoMemQuery.IRecommendation> hostRecommendations) {
        this.hostRecommendations = hostRecommendations == null ? null : Collections.unmodifiableCollection(hostRecommendations);
    }

    /**
     * How many computers have the policy assigned directly; null for a computer's list.
     */
    public Integer getNumberOfHostsDirectlyAssignedToProfile() {
        return hostsUsingSecurityProfile;
    }

    public void setHostsUsingSecurityProfile(Integer hostsUsingSecurityProfile) {
        this.hostsUsingSecurityProfile = hostsUsingSecurityProfile;
    }

    /**
     * The policies that inherit from the policy (directly or not); null for a computer's list.
     */
    public Set<Integer> getSecurityProfileIDsUsingSecurityProfile() {
        return securityProfileIDsUsingSecurityProfile;
    }

    public void setSecurityProfileIDsUsingSecurityProfile(Set<Integer> securityProfileIDsUsingSecurityProfile) {
        this.securityProfileIDsUsingSecurityProfile = securityProfileIDsUsingSecurityProfile;
    }

    public boolean isRecommendationDataAvailable() {
        return recommendationDataAvailable;
    }

    public void setRecommendationDataAvailable(boolean recommendationDataAvailable) {
        this.recommendationDataAvailable = recommendationDataAvailable;
    }

    public boolean isRecommendationDataUpToDate() {
        return recommendationDataUpToDate;
    }

    public void setRecommendationDataUpToDate(boolean recommendationDataUpToDate) {
        this.recommendationDataUpToDate = recommendationDataUpToDate;
    }
}

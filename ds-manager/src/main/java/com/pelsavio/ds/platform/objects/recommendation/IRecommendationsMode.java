package com.pelsavio.ds.platform.objects.recommendation;

/**
 * A rule that recommendation scans may assign or unassign: its recommendations mode tells whether
 * they may.
 */
public interface IRecommendationsMode {

    /**
     * @return the ID of the rule
     */
    Integer getObjectID();

    /**
     * @return the rule's recommendations mode (the RECOMMENDATIONS_MODE_* values of the rules)
     */
    int getRecommendationsMode();

    /**
     * @return true when recommendation scans leave the rule alone
     */
    boolean isRecommendationsOff();
}

package com.pelsavio.ds.platform.objects.alerts;

/**
 * What the alerts need to know about a manager node.
 */
public interface IManagerNode {
    Integer getManagerNodeID();

    /**
     * @return how many integrity locks the node failed to take
     */
    int getFailedIntegrityLocks();

    /**
     * @return true when the node could not reach the file reputation (GRID) service
     */
    boolean getFailedToContactGRID();
}

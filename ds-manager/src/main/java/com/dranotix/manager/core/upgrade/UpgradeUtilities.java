package com.dranotix.manager.core.upgrade;

import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.ManagerNode;
import com.dranotix.manager.core.db.ManagerNodePeer;
import com.dranotix.manager.core.db.SystemEvent;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.T0Session;
import com.pelsavio.ds.platform.objects.mt.T0Transaction;

import java.sql.SQLException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * One-click upgrade of the manager nodes. A plugin that knows how to fetch and run the new
 * installer registers a ManagerUpgrader; the nodes' upgrade status (ManagerNode.UPGRADESTATUS)
 * tells the console whether an upgrade is running or has failed.
 */
public class UpgradeUtilities
{
    private static final Log log = LogFactory.getLog(UpgradeUtilities.class);

    /** The node that finishes the upgrade (runs the last installer) and the others. */
    public enum UpgradeNodeType
    {
        CONTROL_NODE, WORKER_NODE
    }

    /** Values of ManagerNode.UPGRADESTATUS. */
    public enum UpgradeStatus
    {
        NONE(0), UPGRADING(1), FAILED(2);

        private final int value;

        UpgradeStatus(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }

        public static UpgradeStatus fromValue(Integer value)
        {
            for (UpgradeStatus status : values())
            {
                if (value != null && status.value == value.intValue())
                {
                    return status;
                }
            }
            return NONE;
        }
    }

    /**
     * Fetches, checks and runs the new installer on this node.
     */
    public interface ManagerUpgrader
    {
        void performUpgrade(UpgradeNodeType nodeType) throws Exception;

        /** The system event code recorded when this upgrader is started. */
        short getUpgradeTriggerType();
    }

    private static volatile ManagerUpgrader managerUpgrader = null;

    public static void registerManagerUpgrader(ManagerUpgrader upgrader)
    {
        managerUpgrader = upgrader;
    }

    public static void deregisterManagerUpgrader()
    {
        managerUpgrader = null;
    }

    public static ManagerUpgrader getManagerUpgrader()
    {
        return managerUpgrader;
    }

    /**
     * True while any node is marked as upgrading.
     */
    public static boolean isUpgradeRunning(T0Session session) throws SQLException
    {
        Criteria criteria = new Criteria().where(ManagerNode.UPGRADESTATUS.eq(UpgradeStatus.UPGRADING.getValue()));
        return ManagerNodePeer.doCount(criteria, session) > 0;
    }

    /**
     * Marks every node as upgrading and runs the registered upgrader on this node, which becomes
     * the control node. When the upgrader fails, this node is marked failed and the others go
     * back to no upgrade, and the error is rethrown.
     */
    public static void startUpgrade(Context context, String versionFrom, String versionTo) throws Exception
    {
        ManagerUpgrader upgrader = managerUpgrader;
        if (upgrader == null)
        {
            throw new IllegalStateException("No manager upgrader is registered.");
        }
        Integer thisNodeID = ManagerGlobals.getManagerNodeID();
        setAllNodesStatus(UpgradeStatus.UPGRADING, null, context);
        SystemEventPeer.saveEventLogOnException(SystemEvent.Type.MANAGER_UPGRADE_STARTED,
                new Resource(CoreNamespace.CNS, "all.systemEvents.descriptions.managerUpgradeStarted",
                        new Object[] { versionFrom, versionTo }), context);
        try
        {
            upgrader.performUpgrade(UpgradeNodeType.CONTROL_NODE);
        }
        catch (Exception e)
        {
            log.error("Manager upgrade from " + versionFrom + " to " + versionTo + " failed", e);
            setAllNodesStatus(UpgradeStatus.NONE, null, context);
            setAllNodesStatus(UpgradeStatus.FAILED, thisNodeID, context);
            throw e;
        }
    }

    /**
     * Sets the upgrade status of one node, or of every node when nodeID is null.
     */
    static void setAllNodesStatus(UpgradeStatus status, Integer nodeID, Context context) throws SQLException
    {
        T0Transaction transaction = null;
        try
        {
            transaction = context.beginT0Transaction();
            List<ManagerNode> nodes = ManagerNodePeer.doSelect(new Criteria(), transaction);
            for (ManagerNode node : nodes)
            {
                if (nodeID == null || nodeID.equals(node.getManagerNodeID()))
                {
                    node.setUpgradeStatus(Integer.valueOf(status.getValue()));
                    node.save(transaction);
                }
            }
            context.commit(transaction);
        }
        finally
        {
            context.rollback(transaction);
        }
    }
}

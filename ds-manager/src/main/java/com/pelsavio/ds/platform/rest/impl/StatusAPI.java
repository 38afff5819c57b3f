package com.pelsavio.ds.platform.rest.impl;

import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.db.JVMStats;
import com.dranotix.manager.core.db.JVMStatsPeer;
import com.dranotix.manager.core.db.ManagerHistory;
import com.dranotix.manager.core.db.ManagerHistoryPeer;
import com.dranotix.manager.core.db.ManagerNode;
import com.dranotix.manager.core.db.ManagerNodePeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Types.Type;
import com.dranotix.persistence1.Where;
import com.dranotix.persistence1.Where.Connector;
import com.dranotix.persistence1.Where.Operator;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.rest.api.IStatusAPI;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StatusAPI implements IStatusAPI {

    /**
     * Read once when the class is loaded, like every static threshold and period below, so setting
     * changes take effect only after a restart. This rate is used by the overloads that take no
     * fail rate.
     */
    private static Integer nodesWarningFailRate = new Integer(
            Settings.loadT0SystemSettingFromT0AsInt(SystemSettingHidden.nodesWarningFailRate));

    /**
     * The check-period settings are in minutes and are turned into milliseconds here; for example,
     * a setting of 5 becomes 300000 ms.
     */
    private static final int MINTUE                   = 60 * 1000;
    private static int       monitoringCheckPeriod    = Settings.loadT0SystemSettingFromT0AsInt(SystemSettingHidden.monitoringCheckPeriod)
                                                              * MINTUE;
    private static int       systemCheckPeriod        = Settings.loadT0SystemSettingFromT0AsInt(SystemSettingHidden.systemCheckPeriod)
                                                              * MINTUE;
    private static int       nodeCheckPeriod          = Settings.loadT0SystemSettingFromT0AsInt(SystemSettingHidden.nodeCheckPeriod)
                                                              * MINTUE;
    private static final int MAX_CHECK_TIMES          = 3;          // upper limit of stats checked per node

    /**
     * Each constant's value is the warning threshold from its setting, read once when the enum is
     * loaded. The constant names double as the item names accepted by the detail-status methods.
     */
    private enum Threshold {
        cpu(Settings.loadT0SystemSettingFromT0AsInt(SystemSettingHidden.cpuWarningThreshold)), memory(
                Settings.loadT0SystemSettingFromT0AsInt(SystemSettingHidden.memoryWarningThreshold)), event(
                Settings.loadT0SystemSettingFromT0AsInt(SystemSettingHidden.eventWarningThreshold)), job(
                Settings.loadT0SystemSettingFromT0AsInt(SystemSettingHidden.jobWarningThreshold)), disk(
                Settings.loadT0SystemSettingFromT0AsInt(SystemSettingHidden.lowDiskWarningThreshold));

        private int value = 0;

        private Threshold(int value) {
            this.value = value;
        }

        /**
         * Boxed copy for the public overloads that take an Integer threshold.
         */
        public Integer getValue() {
            return new Integer(this.value);
        }

        public int intValue() {
            return this.value;
        }
    }

    /** The logger */
    protected final static Log log = LogFactory.getLog(StatusAPI.class);

    /**
     * Check the status of all running manager nodes, using the configured nodes warning fail rate.
     * 
     * @return 200 when cpu, memory, job, event and disk are healthy; otherwise an error status
     */
    @Override
    public Response ping() throws Exception {
        return this.ping(nodesWarningFailRate);
    }

    /**
     * Check the status of all running manager nodes.
     * 
     * @param failRate the percentage of failed nodes
     * @return 200 when cpu, memory, job, event and disk are healthy; 503 when no node is running
     *         or on DB error; otherwise an error status
     */
    @Override
    public Response ping(Integer failRate) throws Exception {
        Context context = null;
        T0Connection t0Connection = null;
        List<ManagerNode> nodes = null;
        try {
            context = Tenants.getT0SystemContext();
            t0Connection = context.beginT0Connection();
            nodes = this.getAlivedManagerNode(t0Connection);
            return this.ping(nodes, failRate, t0Connection);
        } catch (SQLException ex) {
            if (log.isDebugEnabled()) {
                // The error is written only when debug logging is enabled; otherwise the 503 is
                // returned silently.
                log.error("DB connection error", ex);
            }
            return Response.status(Status.SERVICE_UNAVAILABLE).build();
        } finally {
            if (null != context) {
                context.close(t0Connection);
            }
            context = null;
        }
    }

    /**
     * Check the status of the current manager node (ManagerGlobals.getManagerNodeID()).
     * 
     * @return 200 when the current node is healthy on cpu/mem/disk/job/event; 503 on DB error;
     *         otherwise an error status
     */
    @Override
    public Response pingNode() throws Exception {
        Context context = null;
        T0Connection t0Connection = null;
        List<ManagerNode> nodes = null;
        ManagerNode node = null;
        try {
            context = Tenants.getT0SystemContext();
            t0Connection = context.beginT0Connection();
            node = ManagerNodePeer.retrieveByPK(ManagerGlobals.getManagerNodeID(), t0Connection);
            nodes = new ArrayList<ManagerNode>();
            nodes.add(node);
            // A 100% rate over a single node gives failCount 1 * 100 / 100 = 1, so this node
            // failing any check is enough to report it.
            return this.ping(nodes, new Integer(100), t0Connection);
        } catch (SQLException ex) {
            if (log.isDebugEnabled()) {
                log.error("DB connection error", ex);
            }
            return Response.status(Status.SERVICE_UNAVAILABLE).build();
        } finally {
            if (null != context) {
                context.close(t0Connection);
            }
            context = null;
        }
    }

    /**
     * Check the status of the given manager nodes.
     * 
     * @return 200 when all checks are healthy; 503 when there are no nodes or on DB error;
     *         400 on an invalid failRate; 403 when the status monitoring API is disabled;
     *         500 when more than two checks fail; otherwise the status of the failed check
     */
    private Response ping(List<ManagerNode> nodes, Integer failRateInt, T0Connection t0Connection) throws Exception {

        int[] statusList = null; // Keep track of our conditions
        int failCount = 0; // Number of failed running nodes
        int errorCount = 0; // Number of error count, if errorCount >=3, return.
        int status = 200; // initialize output status
        int failRate = 0; // missing node rate

        // Validation order decides the status the caller sees: no nodes gives 503, then a bad fail
        // rate gives 400, then a disabled API gives 403.
        if (nodes.isEmpty()) {
            return Response.status(Status.SERVICE_UNAVAILABLE).build();
        }

        if (null == failRateInt || failRateInt < 0) {
            // error parm
            return Response.status(Status.BAD_REQUEST).build();
        }

        if (!Settings.loadT0SystemSettingFromT0AsBoolean(SystemSettingEditable.statusMonitoringAPIEnabled)) {
            return Response.status(Status.FORBIDDEN).build();
        }

        try {
            statusList = new int[5]; // Get a few conditions set up

            Integer[] nodeIDs = new Integer[nodes.size()];
            int i = 0;
            for (ManagerNode node : nodes) {
                nodeIDs[i] = node.getManagerNodeID();
                i++;
            }

            // Rates above 100 are capped, so 150 behaves like 100. Negative rates were already
            // rejected above.
            failRate = failRateInt.intValue();
            // figure out the limit of failed nodes given our list of IDs (base 100)
            if (failRate > 100) {
                failRate = 100;
            }
            if (failRate < 0) {
                failRate = 0;
            }

            // Integer division rounds down: 3 nodes at 50% give failCount 1. 3 nodes at 30% give
            // 0, and with 0 the very first failing node trips the check, because
            // ++currentFailCount >= 0 is always true.
            failCount = nodes.size() * failRate / 100;

            // Check the last few minutes to see if the history info. still exists
            List<JVMStats> stats = this.getSystemStats(nodeIDs, monitoringCheckPeriod, t0Connection);
            // One stats query serves both the CPU and the memory checks. It returns rows from the
            // last monitoringCheckPeriod, sorted by node, newest first.
            statusList[0] = this.getCPUStatus(stats, monitoringCheckPeriod, failCount, Threshold.cpu.intValue());

            statusList[1] = this.getMemoryStatus(stats, monitoringCheckPeriod, failCount, Threshold.memory.intValue());

            // Check the job and event status
            List<ManagerHistory> history = this.getManagerStats(nodeIDs, monitoringCheckPeriod, t0Connection);
            statusList[2] = getJobStatus(history, monitoringCheckPeriod, failCount, Threshold.job.intValue());
            statusList[3] = this.getEventStatus(history, monitoringCheckPeriod, failCount, Threshold.event.intValue());

            // Disk is read from the node rows themselves, not from history, so it needs no query.
            statusList[4] = this.getDiskStatus(nodes, failCount, Threshold.disk.intValue());

            // Take the last failing status, or 500 once more than two checks fail
            for (int response : statusList) {
                // The checks run in the order cpu, memory, job, event, disk. A later failure
                // overwrites an earlier one, so with two failures the later code wins (for
                // example, 507 over 521). A third failure returns 500 at once.
                if (response != 200) {
                    errorCount++;
                    if (errorCount > 2) {
                        return Response.status(Status.INTERNAL_SERVER_ERROR).build();
                    }
                    status = response;
                }
            }
        } catch (SQLException ex) {
            if (log.isDebugEnabled()) {
                log.error("DB connection error", ex);
            }
            return Response.status(Status.SERVICE_UNAVAILABLE).build();
        }
        // return final status
        return Response.status(status).build();
    }

    /**
     * Send a detail status for items on all manager nodes
     * 
     * @param item cpu, memory, event, disk and job
     * @return the item status, using the predefined fail rate and warning threshold
     */
    @Override
    public Response getDetailStatus(String item) throws Exception {

        return this.getDetailStatus(item, nodesWarningFailRate);
    }

    /**
     * Send a detail status for items on all manager nodes
     * 
     * @param item cpu, memory, event, disk and job
     * @param failRate the percentage of failed nodes
     * @return the item status, using the predefined warning threshold; 501 for an unknown item
     */
    @Override
    public Response getDetailStatus(String item, Integer failRate) throws Exception {

        try {
            // valueOf is case-sensitive and throws IllegalArgumentException for any name that is
            // not exactly a constant. That exception is mapped to 501 here.
            return this.getDetailStatus(item, failRate, Threshold.valueOf(item).getValue());
        } catch (IllegalArgumentException ex) {
            log.error("Illegal argument request error", ex);
            return Response.status(501).build();
        }
    }

    /**
     * Sending a detail status for items on all manager nodes.
     * 
     * @param item cpu, memory, event, disk and job
     * @param failRate the percentage of failed nodes
     * @param warningThreshold the value at which the item counts as failing
     * @return 200 when the item is within the warning threshold; 503 on DB error; otherwise an
     *         error status
     */
    @Override
    public Response getDetailStatus(String item, Integer failRate, Integer warningThreshold) throws Exception {
        Context context = null;
        T0Connection t0Connection = null;
        try {
            context = Tenants.getT0SystemContext();
            t0Connection = context.beginT0Connection();
            List<ManagerNode> nodes = this.getAlivedManagerNode(t0Connection);
            return this.getDetailStatus(nodes, item, failRate, warningThreshold, t0Connection);
        } catch (SQLException ex) {
            if (log.isDebugEnabled()) {
                log.error("DB connection error", ex);
            }
            return Response.status(Status.SERVICE_UNAVAILABLE).build();
        } finally {
            if (null != context) {
                context.close(t0Connection);
            }
            context = null;
        }
    }

    /**
     * Sending a detail status for items of current manager node(ManagerNodeID).
     * 
     * @param item cpu, memory, event, disk and job
     * @return the item status, using the predefined warning threshold
     */
    @Override
    public Response getNodeDetailStatus(String item) throws Exception {
        // Threshold.valueOf is called here with no catch, so an unknown item name leaves this
        // method as an IllegalArgumentException instead of a status.
        return this.getNodeDetailStatus(item, Threshold.valueOf(item).getValue());
    }

    /**
     * Sending a detail status for items of current manager node(ManagerNodeID).
     * 
     * @param item cpu, memory, event, disk and job
     * @param warningThreshold the value at which the item counts as failing
     * @return 200 when the item is within the warning threshold; 503 on DB error; otherwise an
     *         error status
     */
    @Override
    public Response getNodeDetailStatus(String item, Integer warningThreshold) throws Exception {
        Context context = null;
        T0Connection t0Connection = null;
        try {
            context = Tenants.getT0SystemContext();
            t0Connection = context.beginT0Connection();
            List<ManagerNode> nodes = new ArrayList<ManagerNode>();
            ManagerNode node = ManagerNodePeer.retrieveByPK(ManagerGlobals.getManagerNodeID(), t0Connection);
            nodes.add(node);
            // 100% of one node gives failCount 1; see ping.
            return this.getDetailStatus(nodes, item, new Integer(100), warningThreshold, t0Connection);
        } catch (SQLException ex) {
            if (log.isDebugEnabled()) {
                log.error("DB connection error", ex);
            }
            return Response.status(Status.SERVICE_UNAVAILABLE).build();
        } finally {
            if (null != context) {
                context.close(t0Connection);
            }
            context = null;
        }
    }

    /**
     * Sending a detail status for items of manager nodes.
     * 
     * @param item cpu, memory, event, disk and job
     * @param failRateInt the percentage of failed nodes
     * @param warningThreshold the value at which the item counts as failing
     * @return 200 when the item is within the warning threshold; 503 on missing nodes or DB error;
     *         400 on an invalid fail rate or threshold; 403 when the status monitoring API is
     *         disabled; 501=Illegal argument; otherwise the item's error status.
     */
    private Response getDetailStatus(final List<ManagerNode> nodes, String item, Integer failRateInt,
            Integer warningThreshold, T0Connection t0Connection) throws Exception {
        int status = 200; // initialize output status
        int failCount = 0; // Number of failed running nodes
        int failRate = 0; // missing node rate
        Threshold thresholdType = null;

        try {
            // Checks are ordered: null nodes give 503, then a missing item or threshold gives 501,
            // then a negative rate or a non-positive threshold gives 400, then a disabled API
            // gives 403.
            if (null == nodes) { return Response.status(Status.SERVICE_UNAVAILABLE).build(); }
            if (item == null || item.isEmpty() || null == warningThreshold) { return Response.status(501).build(); }
            if (null == failRateInt || failRateInt < 0 || warningThreshold <= 0) { return Response.status(
                    Status.BAD_REQUEST).build(); }
            if (!Settings.loadT0SystemSettingFromT0AsBoolean(SystemSettingEditable.statusMonitoringAPIEnabled)) {

                return Response.status(Status.FORBIDDEN).build();
            }

            // Lower-cased here, so this path accepts mixed-case item names. An unknown name throws
            // IllegalArgumentException, which is caught below as 501.
            thresholdType = Threshold.valueOf(item.toLowerCase());
            // Stays null for disk, which reads the nodes directly and issues no IN query.
            Integer[] nodeIDs = null;

            // disk status is read from the nodes directly, so no IDs are needed
            if (!Threshold.disk.equals(thresholdType)) {

                nodeIDs = new Integer[nodes.size()];
                int i = 0;
                for (ManagerNode node : nodes) {
                    nodeIDs[i] = node.getManagerNodeID();
                    i++;
                }
            }

            failRate = failRateInt.intValue();
            // figure out the limit of failed nodes given our list of IDs (base 100)
            if (failRate > 100) {
                failRate = 100;
            }
            if (failRate < 0) {
                failRate = 0;
            }

            // Same rounding as in ping: for example, 4 nodes at 50% give failCount 2.
            failCount = nodes.size() * failRate / 100;

            List<JVMStats> stats = null;
            List<ManagerHistory> history = null;

            switch (thresholdType) {
                case cpu:
                    stats = this.getSystemStats(nodeIDs, monitoringCheckPeriod, t0Connection);
                    status = getCPUStatus(stats, monitoringCheckPeriod, failCount, warningThreshold);
                    break;
                case memory:
                    stats = this.getSystemStats(nodeIDs, monitoringCheckPeriod, t0Connection);
                    status = getMemoryStatus(stats, monitoringCheckPeriod, failCount, warningThreshold);
                    break;
                case job:
                    history = this.getManagerStats(nodeIDs, monitoringCheckPeriod, t0Connection);
                    status = getJobStatus(history, monitoringCheckPeriod, failCount, warningThreshold);
                    break;
                case event:
                    history = this.getManagerStats(nodeIDs, monitoringCheckPeriod, t0Connection);
                    status = getEventStatus(history, monitoringCheckPeriod, failCount, warningThreshold);
                    break;
                case disk:
                    status = getDiskStatus(nodes, failCount, warningThreshold);
                    break;
                default:
                    return Response.status(501).build();
            }
        } catch (IllegalArgumentException ex) {
            log.error("Illegal argument request error", ex);
            return Response.status(501).build();
        } catch (SQLException ex) {
            log.error("DB connection error", ex);
            return Response.status(Status.SERVICE_UNAVAILABLE).build();
        }

        // return final status
        return Response.status(status).build();
    }

    /**
     * Running nodes are those with no shutdown date. They are ordered by ascending ID.
     */
    private List<ManagerNode> getAlivedManagerNode(T0Connection t0Connection) throws Exception {
        Criteria criteria = new Criteria();

        criteria.where(ManagerNode.SHUTDOWNDATE.isNull()).orderBy(ManagerNode.MANAGERNODEID, true);

        List<ManagerNode> nodes = ManagerNodePeer.doSelect(criteria, t0Connection);
        return nodes;
    }

    private List<ManagerHistory> getManagerStats(Integer[] nodeIDs, int period, T0Connection t0Connection)
            throws IOException, Exception {
        // Check the last few minutes to see if the history info still exists
        final long endTime = System.currentTimeMillis();
        // The window runs from now back over period milliseconds; rows whose StartDate equals the
        // boundary are included.
        Date lastCheckTime = new Date(endTime - period);

        Criteria criteria = new Criteria();
        // Node ascending, then StartDate descending. The job and event checks rely on this order
        // to see each node's rows together, newest first.
        criteria.where("ManagerNodeID", Operator.IN, Type.INTEGER, nodeIDs).where(
                Connector.AND,
                new Where("StartDate", Operator.GREATER_THAN_OR_EQUAL_TO, Types.TIMESTAMP, lastCheckTime)).orderBy(
                ManagerHistory.getSchemaTableStatic().get("ManagerNodeID"), true).orderBy(
                ManagerHistory.getSchemaTableStatic().get("StartDate"), false);
        List<ManagerHistory> managerHistories = ManagerHistoryPeer.doSelect(criteria, t0Connection);

        return managerHistories;
    }

    private List<JVMStats> getSystemStats(Integer[] nodeIDs, int period, T0Connection t0Connection) throws Exception {
        // Check the last few minutes to see if the history info still exists
        final long endTime = System.currentTimeMillis();
        Date lastCheckTime = new Date(endTime - period);

        Criteria criteria = new Criteria();
        // Node ascending, then Time descending. The CPU and memory checks rely on this order to
        // see each node's rows together, newest first.
        criteria.where("ManagerNodeID", Operator.IN, Type.INTEGER, nodeIDs).where(
                Connector.AND,
                new Where("Time", Operator.GREATER_THAN_OR_EQUAL_TO, Types.TIMESTAMP, lastCheckTime)).orderBy(
                JVMStats.getSchemaTableStatic().get("ManagerNodeID"), true).orderBy(
                JVMStats.getSchemaTableStatic().get("Time"), false);
        List<JVMStats> stats = JVMStatsPeer.doSelect(criteria, t0Connection);

        return stats;
    }

    private int getCPUStatus(List<JVMStats> stats, int period, int failCount, int warningThreshold) throws Exception {

        Integer nodeID = null;
        Integer oldNodeID = null;

        int statCount = 0;
        int nodeFailCount = 0;
        int currentFailCount = 0;

        int failTolerance = 0;

        // failTolerance is the number of most recent samples per node that are inspected, and all
        // of them must exceed the threshold for the node to count as failed. For example, a
        // 15-minute window with a 5-minute system check gives 3, and 10/5 gives 2. 40/5 gives 8,
        // which is capped at MAX_CHECK_TIMES = 3. A window no longer than one check gives 1.
        if (period <= systemCheckPeriod) {
            // only one stat collection should exists for each node
            failTolerance = 1;
        } else {
            if (period / systemCheckPeriod >= MAX_CHECK_TIMES) {
                failTolerance = MAX_CHECK_TIMES;
            } else {
                failTolerance = period / systemCheckPeriod;
            }
        }

        // The && chain short-circuits. nodeFailCount rises only on a sample over the threshold,
        // and currentFailCount rises only when a node reaches failTolerance such samples. A node
        // with fewer samples in the window than failTolerance can never count as failed.
        for (JVMStats history : stats) {

            nodeID = history.getManagerUniqueNodeID();

            // A new node ID starts a fresh per-node count. Its first row is counted as 1 and
            // checked immediately. Rows beyond the first failTolerance of the same node are
            // skipped, so only the newest samples matter.
            if (null != oldNodeID && !oldNodeID.equals(nodeID)) {
                statCount = 1;
                nodeFailCount = 0;
            } else if (statCount >= failTolerance) {
                continue;
            } else {
                // update count
                statCount++;
            }

            // current node had failed cpu usage; should turn out abnormal 521
            if (history.getSummaryNativeCPUAverageUsage() >= warningThreshold && ++nodeFailCount >= failTolerance
                    && ++currentFailCount >= failCount) { return 521; }

            // Left unchanged by the skip above, which only happens while the node is the same.
            oldNodeID = nodeID;
        }

        return 200;
    }

    /**
     * Same sampling rules as getCPUStatus, applied to percent of native memory used, with 531 as
     * the failure status.
     */
    private int getMemoryStatus(List<JVMStats> stats, int period, int failCount, int warningThreshold) throws Exception {

        Integer nodeID = null;
        Integer oldNodeID = null;

        int statCount = 0;
        int nodeFailCount = 0;
        int currentFailCount = 0;

        int failTolerance = 0;

        if (period <= systemCheckPeriod) {
            // only one stat collection should exists for each node
            failTolerance = 1;
        } else {
            if (period / systemCheckPeriod >= MAX_CHECK_TIMES) {
                failTolerance = MAX_CHECK_TIMES;
            } else {
                failTolerance = period / systemCheckPeriod;
            }
        }

        for (JVMStats history : stats) {

            nodeID = history.getManagerUniqueNodeID();

            if (null != oldNodeID && !oldNodeID.equals(nodeID)) {
                statCount = 1;
                nodeFailCount = 0;
            } else if (statCount >= failTolerance) {
                continue;
            } else {
                // update count
                statCount++;
            }

            // current node had failed memory usage; should turn out abnormal 531
            if (history.getNativeMemoryPercentUsed() >= warningThreshold && ++nodeFailCount >= failTolerance
                    && ++currentFailCount >= failCount) { return 531; }

            oldNodeID = nodeID;
        }

        return 200;
    }

    /**
     * Same sampling rules as getCPUStatus, using nodeCheckPeriod and the total system event count,
     * with 541 as the failure status.
     */
    private int getEventStatus(List<ManagerHistory> stats, int period, int failCount, int warningThreshold)
            throws Exception {
        Integer nodeID = null;
        Integer oldNodeID = null;

        int statCount = 0;
        int nodeFailCount = 0;
        int currentFailCount = 0;

        int failTolerance = 0;

        if (period <= nodeCheckPeriod) {
            // only one stat collection should exists for each node
            failTolerance = 1;
        } else {
            if (period / nodeCheckPeriod >= MAX_CHECK_TIMES) {
                failTolerance = MAX_CHECK_TIMES;
            } else {
                failTolerance = period / nodeCheckPeriod;
            }
        }

        for (ManagerHistory history : stats) {

            nodeID = history.getManagerNodeID();

            if (null != oldNodeID && !oldNodeID.equals(nodeID)) {
                statCount = 1;
                nodeFailCount = 0;
            } else if (statCount >= failTolerance) {
                continue;
            } else {
                // update count
                statCount++;
            }

            // current node had failed event count; should turn out abnormal 541
            if (history.getTotalSystemEventCount().intValue() >= warningThreshold && ++nodeFailCount >= failTolerance
                    && ++currentFailCount >= failCount) { return 541; }

            // finish nodeID validation
            oldNodeID = nodeID;
        }

        // finish error count and all threshold validation
        return 200;
    }

    /**
     * Same sampling rules as getEventStatus, applied to the total job count, with 551 as the
     * failure status.
     */
    private int getJobStatus(List<ManagerHistory> stats, int period, int failCount, int warningThreshold)
            throws Exception {
        Integer nodeID = null;
        Integer oldNodeID = null;

        int statCount = 0;
        int nodeFailCount = 0;
        int currentFailCount = 0;

        int failTolerance = 0;

        if (period <= nodeCheckPeriod) {
            // only one stat collection should exists for each node
            failTolerance = 1;
        } else {
            if (period / nodeCheckPeriod >= MAX_CHECK_TIMES) {
                failTolerance = MAX_CHECK_TIMES;
            } else {
                failTolerance = period / nodeCheckPeriod;
            }
        }

        // A row with a null job count never counts toward a failure, but it still uses up one of
        // the node's sample slots.
        for (ManagerHistory history : stats) {
            nodeID = history.getManagerNodeID();

            if (null != oldNodeID && !oldNodeID.equals(nodeID)) {
                statCount = 1;
                nodeFailCount = 0;
            } else if (statCount >= failTolerance) {
                continue;
            } else {
                // update count
                statCount++;
            }

            // current node had failed total job count; should turn out abnormal 551
            if (null != history.getTotalJobCount() && history.getTotalJobCount().intValue() >= warningThreshold
                    && ++nodeFailCount >= failTolerance && ++currentFailCount >= failCount) { return 551; }
            oldNodeID = nodeID;
        }

        // finish error count and all threshold validation
        return 200;
    }

    /**
     * Disk measures space available, so a node fails when it is strictly below the threshold,
     * unlike the other checks, which fail at or above it. Each node counts at most once, with no
     * per-sample tolerance.
     */
    private int getDiskStatus(List<ManagerNode> nodes, int failCount, int warningThreshold) throws Exception {
        int currentFailCount = 0;

        // A value of -1 never counts as low. With failCount 0, the first low node returns 507.
        for (ManagerNode node : nodes) {

            // a disk space of -1 is not counted as low
            // current node had low disk spec; should turn out abnormal 507
            if (node.getAvailableDiskSpacePercent() < warningThreshold
                    && node.getAvailableDiskSpacePercent() != -1
                    && ++currentFailCount >= failCount) { return 507; }
        }
        // finish all threshold validation
        return 200;
    }

}

/*
 * Computes, on each reviewSituation call, a new maximum size for one database's connection pool so
 * that the pools of all participating managers share a global connection target. A poll reads the
 * published pool states from state storage and merges in this manager's fresh state. It then
 * scales every pool's size from its blocked-get and activity figures, normalises the sum to the
 * global target, limits the change per step, applies a floor, and sets and publishes the result.
 * The fractional size survives between polls in _lastMaxTotalFractional, and copies of each state
 * are kept per host so the next poll can see whether blocked gets grew.
 */
package com.dranotix.persistence1.dynalloc;

import com.dranotix.persistence1.JmxUtilities;
import com.dranotix.persistence1.P1Properties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.management.ObjectName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * All the math of DynamicConnectionPool algorithm.
 */
public class DynAllocAllocator implements DynAllocAllocatorMXBean {
    protected static final Log log = LogFactory.getLog(DynAllocAllocator.class);
    private IDynAllocStateStorage _stateStorage;
    private IDynAllocPoolObject _poolif;

    private int _globalConnectionTarget;
    private int _minConnPerServer; // minimum number of connections to use
    private int _maxDeltaInConnections; // max changes in the connection allocation in a single step
    /**
     * Activity ratio is active connections over fractional pool size; below this threshold a
     * pool's size is multiplied by the reduce factor.
     */
    private double _activeRatioReduceThreshold;
    private double _activeRatioReduceFactor;
    /**
     * Multiplier used when a pool's blocked-get count grew since the previous poll; it takes
     * precedence over the activity checks.
     */
    private double _waitIncreaseFactor;
    private double _activeRatioIncreaseThreshold;
    private double _activeRatioIncreaseFactor;
    private double _lastActiveRatio = 0.0d;
    /**
     * Pool size kept as a double so growth smaller than one connection accumulates across polls
     * instead of being lost to the int cast; it starts at the per-server minimum.
     */
    private double _lastMaxTotalFractional;
    private long _numIncreases = 0;
    private long _numDecreases = 0;
    private long _numPolls = 0;
    private int _prevNumServers = 0;
    /**
     * Copies of the previous poll's states, keyed by host, used to detect growth in blocked gets.
     */
    private Map<String, DynAllocPoolState> _prevStates;
    private ObjectName _jmxObjectName = null;
    private boolean _firstTime;

    public DynAllocAllocator(IDynAllocStateStorage stateStorage, IDynAllocPoolObject poolif, Properties props,
            boolean enableJMX) {
        _stateStorage = stateStorage;
        _poolif = poolif;

        _globalConnectionTarget = P1Properties.PROP_NAME_DYNCONNALLOC_GLOBAL_CONNECTION_TARGET.getValue(props);
        _activeRatioReduceThreshold = P1Properties.PROP_NAME_DYNCONNALLOC_ACTIVE_RATIO_REDUCE_THRESHOLD.getValue(props);
        _activeRatioReduceFactor = P1Properties.PROP_NAME_DYNCONNALLOC_ACTIVE_RATIO_REDUCE_FACTOR.getValue(props);
        _activeRatioIncreaseThreshold = P1Properties.PROP_NAME_DYNCONNALLOC_ACTIVE_RATIO_INCREASE_THRESHOLD.getValue(props);
        _activeRatioIncreaseFactor = P1Properties.PROP_NAME_DYNCONNALLOC_ACTIVE_RATIO_INCREASE_FACTOR.getValue(props);
        _waitIncreaseFactor = P1Properties.PROP_NAME_DYNCONNALLOC_WAIT_INCREASE_FACTOR.getValue(props);
        _minConnPerServer = P1Properties.PROP_NAME_DYNCONNALLOC_MIN_CONN_PER_DB_SERVER.getValue(props);
        _maxDeltaInConnections = P1Properties.PROP_NAME_DYNCONNALLOC_CONN_DELTA.getValue(props);

        _lastMaxTotalFractional = _minConnPerServer;
        // Increase and wait factors below 1 and a reduce factor or thresholds above 1 are
        // rejected, so an increase step never lowers a positive size and a reduce step never
        // raises it.
        if (_activeRatioIncreaseFactor < 1.0d) {
            throw new IllegalArgumentException("Property " + P1Properties.PROP_NAME_DYNCONNALLOC_ACTIVE_RATIO_INCREASE_FACTOR.getName() + " must be >= 1.0");
        }

        if (_activeRatioIncreaseThreshold > 1.0d) {
            throw new IllegalArgumentException("Property " + P1Properties.PROP_NAME_DYNCONNALLOC_ACTIVE_RATIO_INCREASE_THRESHOLD.getName() + " must be <= 1.0");
        }

        if (_activeRatioReduceFactor > 1.0d) {
            throw new IllegalArgumentException("Property " + P1Properties.PROP_NAME_DYNCONNALLOC_ACTIVE_RATIO_REDUCE_FACTOR.getName() + " must be <= 1.0");
        }

        if (_activeRatioReduceThreshold > 1.0d) {
            throw new IllegalArgumentException("Property " + P1Properties.PROP_NAME_DYNCONNALLOC_ACTIVE_RATIO_REDUCE_THRESHOLD.getName() + " must be <= 1.0");
        }

        if (_waitIncreaseFactor < 1.0d) {
            throw new IllegalArgumentException("Property " + P1Properties.PROP_NAME_DYNCONNALLOC_WAIT_INCREASE_FACTOR.getName() + " must be >= 1.0");
        }

        // The returned name is kept so shutdown can unregister the bean.
        if (enableJMX) {
            _jmxObjectName = JmxUtilities.jmxRegister(this, "com.pelsavio.ds.db", "type=DynAllocAllocator,name=db-", poolif.getDbName(), false);
        }

        _firstTime = true;
        _prevStates = new HashMap<String, DynAllocPoolState>();
    }

    public void shutdown() {
        if (_jmxObjectName != null) {
            JmxUtilities.jmxUnregister(_jmxObjectName);
        }
    }

    public void reviewSituation() {
        final String dsmName = _stateStorage.getMgrNodeId();
        _numPolls++;

        log.debug("Checking situation for DB " + _poolif.getDbName());
        // Acquire all of the pool state information for this DB instance, from all DSM's
        List<DynAllocPoolState> states = _stateStorage.acquireAllStates(_poolif.getDbName());

        DynAllocPoolState currentState = _poolif.readCurrentState();

        // Our own entry must carry last poll's fractional size, because computeNewPoolValue scales
        // _maxTotalFractional, not the pool's integer maximum.
        currentState._maxTotalFractional = _lastMaxTotalFractional;
        currentState._host = dsmName;

        // After the merge the list holds this manager's state at selfIndex, so it has at least one
        // entry.
        int selfIndex = mergeInMyNewInformation(states, currentState, dsmName);

        if (_firstTime)
        {
            if (states.isEmpty())
            {
                // if I'm the first dsm with messages, use the entire division of resource of possible connections
                _lastMaxTotalFractional = _globalConnectionTarget;
            }
            else
            {
                // The first review splits the target evenly: a target of 100 with four states
                // gives 25, which also replaces this manager's size before the decision.
                _firstTime = false;
                // share the pool evenly with the other DSMs
                _lastMaxTotalFractional = (double) _globalConnectionTarget / states.size();
            }
            currentState._maxTotalFractional = _lastMaxTotalFractional;
            currentState._maxTotal = (int) _lastMaxTotalFractional;
        }

        // The decision updates _lastMaxTotalFractional, and the state is refreshed with it before
        // publishing so other managers see the new size.
        decideOnNewParameters(states, selfIndex, currentState, dsmName);
        currentState._maxTotalFractional = _lastMaxTotalFractional;
        currentState._maxTotal = (int) _lastMaxTotalFractional;
        // publish the current state of my pool
        _stateStorage.publishMyState(currentState);
        // States from hosts absent in this poll are dropped from the saved copies.
        _prevStates.clear();
        for (DynAllocPoolState state : states) {
            _prevStates.put(state._host, new DynAllocPoolState(state));
        }
    }

    private void decideOnNewParameters(List<DynAllocPoolState> states, int selfIndex, DynAllocPoolState currentState,
                String myDsmName) {
        // Recorded for the MXBean using the size in effect before this decision; e.g. 9 active of
        // 12 gives 0.75.
        _lastActiveRatio = (double) currentState._numActive / currentState._maxTotalFractional;
        ArrayList<Double> poolSizeList = new ArrayList<Double>(states.size());

        // This code calculates the optimum number of connections for each
        // dynamic pool.
        for (DynAllocPoolState state : states) {
            poolSizeList.add(computeNewPoolValue(state));
        }

        // get the recommended new value for our dynamic pool
        _lastMaxTotalFractional = normalizeNewPoolValue(poolSizeList, poolSizeList.get(selfIndex).doubleValue());
        // Comparing the truncated size with the current integer maximum means sub-connection
        // changes skip the step limit and counters while the fractional value still moves.
        if ((int) _lastMaxTotalFractional != currentState._maxTotal) {
            // Our pool needs to change size
            int maxDelta = _maxDeltaInConnections;
            // The server count is only updated here, when a size change is made.
            if (_prevNumServers != states.size()) {
                log.info("Number of servers changed from " + _prevNumServers + " to " + states.size());
                _prevNumServers = states.size();
            }

            // The change is capped at maxDelta: current 10, suggested 20, delta 4 gives 14; a drop
            // from 10 to 3 with delta 4 gives 6.
            if (_lastMaxTotalFractional > currentState._maxTotal) {
                // Increase the size of our pool
                if (_lastMaxTotalFractional - currentState._maxTotal > maxDelta) {
                    // Increases should not exceed our max allowed delta
                    _lastMaxTotalFractional = currentState._maxTotal + maxDelta;
                }
                log.debug("Pool[" + _poolif.getDbName() + "][" + currentState._host + "]: Increasing maxTotal from "
                    + currentState._maxTotal + " to " + _lastMaxTotalFractional);
                _numIncreases++;
            } else {
                // Decrease the size of our pool

                if (currentState._maxTotal - _lastMaxTotalFractional > maxDelta) {
                    // Decreases should not exceed our max allowed delta
                    _lastMaxTotalFractional = currentState._maxTotal - maxDelta;
                }
                log.debug("Pool[" + _poolif.getDbName() + "][" + currentState._host + "]: Decreasing maxTotal from "
                    + currentState._maxTotal + " to " + _lastMaxTotalFractional);
                _numDecreases++;
            }

        }

        // The floor is applied after the step limit and may exceed it: current 2, suggestion 2,
        // minimum 5 gives 5 even with delta 1.
        if (_lastMaxTotalFractional < _minConnPerServer) {
            if (log.isTraceEnabled()) {
                log.trace("Algorithm suggested " + _lastMaxTotalFractional + " but not dropping below " + _minConnPerServer);
            }
            _lastMaxTotalFractional = _minConnPerServer;
        }
        // Only the integer part reaches the pool: 14.7 sets a maximum of 14.
        _poolif.setMaxTotal((int) _lastMaxTotalFractional);
    }

    /**
     * Replaces the first state whose host equals this manager's name or appends the fresh state,
     * so the returned index always points at it; the list must accept set and add.
     */
    private int mergeInMyNewInformation(List<DynAllocPoolState> states, DynAllocPoolState currentState,
               String myDsmName) {
        int selfIndex = -1;
        for (int i = 0; i < states.size(); i++) {
            if (states.get(i)._host.equals(myDsmName)) {
                selfIndex = i;
                break;
            }
        }

        if (selfIndex == -1) {
            // not found, so append it
            selfIndex = states.size();
            states.add(currentState);
        } else {
            // replace with newest information
            states.set(selfIndex, currentState);
        }

        return selfIndex;
    }

    /**
     * Scales a suggestion by the global target over the sum of all suggestions: target 100 with
     * suggestions 12, 30 and 18 (sum 60) turns my 12 into 20; a zero sum leaves it unscaled.
     */
    private double normalizeNewPoolValue(ArrayList<Double> totalFactors, double newPoolValue) {
        double totalConn = 0.0d;
        for (Double i : totalFactors) {
            totalConn += i.doubleValue();
        }
        double normalizingFactor;
        if (totalConn == 0.0d) {
            normalizingFactor = 1.0d;
        } else {
            normalizingFactor = (double) _globalConnectionTarget / totalConn;
        }

        // keep my share of the pool of funds (resources)
        double normalizedNewPoolValue = newPoolValue * normalizingFactor;
        return normalizedNewPoolValue;
    }

    /**
     * Suggests a size from the pool's fractional size: a rise in blocked gets since the saved
     * state, or any count above zero for an unseen host, multiplies by the wait factor; a fall
     * changes nothing and skips the activity checks.
     */
    private double computeNewPoolValue(DynAllocPoolState state) {
        double numConn = state._maxTotalFractional;
        long prevBlockedGets = 0L;
        DynAllocPoolState prevState = _prevStates.get(state._host);
        if (prevState != null) {
            prevBlockedGets = prevState._numBlockedGets;
        }

        if (state._numBlockedGets != prevBlockedGets) {
            // someone was waiting for a connection, ignore all of the other
            // checks
            if (state._numBlockedGets > prevBlockedGets) {
                log.trace("dsm[" + state._host + "] marked is blocked (numActive=" + state._numActive
                    + " maxTotalFract=" + state._maxTotalFractional + ")");
                numConn *= _waitIncreaseFactor;
            }
        } else {
            // With blocked gets unchanged the activity ratio decides: size 10 with 9 active is
            // 0.9, above an increase threshold of 0.8, so factor 1.2 suggests 12; ratios between
            // thresholds keep the size.
            double activeRatio = (double) state._numActive / state._maxTotalFractional;
            if (activeRatio > _activeRatioIncreaseThreshold) {
                log.trace("dsm[" + state._host + "] marked very active (numActive=" + state._numActive
                    + " maxTotalFract=" + state._maxTotalFractional + ")");
                numConn *= _activeRatioIncreaseFactor;
            } else if (activeRatio < _activeRatioReduceThreshold) {
                log.trace("dsm[" + state._host + "] marked very inactive (numActive=" + state._numActive
                    + " maxTotalFract=" + state._maxTotalFractional + ")");
                numConn *= _activeRatioReduceFactor;
            }
        }

        return numConn;
    }

    /**
     * Returns the fractional size, which may differ from the pool's integer maximum.
     */
    @Override
    public double getMaxTotal() {
        return _lastMaxTotalFractional;
    }

    @Override
    public long getNumIncreases() {
        return _numIncreases;
    }

    @Override
    public long getNumDecreases() {
        return _numDecreases;
    }

    @Override
    public long getNumPolls() {
        return _numPolls;
    }

    @Override
    public double getActiveRatio() {
        return _lastActiveRatio;
    }

    /**
     * Server count as of the last size change, not of the last poll.
     */
    @Override
    public int getNumServers() {
        return _prevNumServers;
    }

    @Override
    public int getGlobalConnectionTarget() {
        return _globalConnectionTarget;
    }

    @Override
    public double getActiveRatioReduceThreshold() {
        return _activeRatioReduceThreshold;
    }

    @Override
    public double getActiveRatioReduceFactor() {
        return _activeRatioReduceFactor;
    }

    @Override
    public double getActiveRatioIncreaseThreshold() {
        return _activeRatioIncreaseThreshold;
    }

    @Override
    public double getActiveRatioIncreaseFactor() {
        return _activeRatioIncreaseFactor;
    }

    @Override
    public double getWaitIncreaseFactor() {
        return _waitIncreaseFactor;
    }

    @Override
    public int getMinConnPerDbServer() {
        return _minConnPerServer;
    }

    @Override
    public int getConnDelta() {
        return _maxDeltaInConnections;
    }
}

/*
 * Holds one snapshot of a database connection pool's counters, keyed by database name and
 * publishing host, and gives it value equality. DynAllocStateStorageRedis serializes instances to
 * JSON, and its publish step fills in _host.
 */
package com.dranotix.persistence1.dynalloc;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class DynAllocPoolState {
	public String _dbName;
	public long _lastUpdateTime;
	/**
	 * The main constructor does not set this field, so it stays 0.0 unless assigned directly. The
	 * copy constructor carries it over.
	 */
	public double _maxTotalFractional;
	public int _maxTotal;
	public int _numActive;
	public int _numIdle;
	public long _numBlockedGets;
	public String _host;
	
	public DynAllocPoolState(String dbName, long lastUpdateTime, int maxTotal, 
			int numActive, int numIdle, long numBlockedGets) {
		_dbName = dbName;
		_lastUpdateTime = lastUpdateTime;
		_maxTotal = maxTotal;
		_numActive = numActive;
		_numIdle = numIdle;
		_numBlockedGets = numBlockedGets;
		// Host starts null. DynAllocStateStorageRedis.publishMyState overwrites it with the node
		// id before storing.
		_host = null;
	}

	public DynAllocPoolState(DynAllocPoolState state) {
		this(state._dbName, state._lastUpdateTime, state._maxTotal, 
				state._numActive, state._numIdle, state._numBlockedGets);
		this._host = state._host;
		this._maxTotalFractional = state._maxTotalFractional;
	}

    @Override
	public int hashCode() {
    	HashCodeBuilder h = new HashCodeBuilder(13, 37);
    	h.append(_dbName);
    	h.append(_lastUpdateTime);
    	h.append(_maxTotal);
    	h.append(_maxTotalFractional);
    	h.append(_numActive);
    	h.append(_numBlockedGets);
    	h.append(_host);
    	return h.toHashCode();
	}

    @Override
	public boolean equals(Object obj) {
		if (this==obj) return true;
		if (obj==null) return false;
		if (getClass() != obj.getClass()) return false;
		DynAllocPoolState other = (DynAllocPoolState) obj;
    	EqualsBuilder h = new EqualsBuilder();
    	h.append(_dbName, other._dbName);
    	h.append(_lastUpdateTime, other._lastUpdateTime);
    	h.append(_maxTotal, other._maxTotal);
    	h.append(_maxTotalFractional, other._maxTotalFractional);
    	h.append(_numActive, other._numActive);
    	h.append(_numBlockedGets, other._numBlockedGets);
    	h.append(_host, other._host);
		return h.isEquals();
	}
}

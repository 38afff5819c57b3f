/*
 * Stores each manager node's pool state per database in Redis and reads back the states of every
 * node. publishMyState writes a node's state as JSON under a per-database, per-node key that
 * expires, and records that key in a per-database set. acquireAllStates reads the set, fetches the
 * listed keys in one mget, and drops entries that expired or fail to parse. Until
 * setRedisConfiguration runs, the pool is null: reads return an empty list and writes do nothing.
 */
package com.dranotix.persistence1.dynalloc;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

public class DynAllocStateStorageRedis implements IDynAllocStateStorage {
	
    protected static final Log log = LogFactory.getLog(DynAllocStateStorageRedis.class);
    
    private static final String DYN_ALLOC_KEY_PREFIX = "DYN_ALLOC_";
    private static final String DYN_ALLOC_KEY_LIST_SUFFIX = "_KEY_LIST"; // set of keys tracking all "DYN_ALLOC_" info keys of a db
    private static final String DYN_ALLOC_DB_INFO_SUFFIX = "_DB_INFO_"; // +db +_host identifies a Dyn Alloc DB in Redis
    
	/**
	 * The shared instance is only what setInstance stored, so getInstance returns null before
	 * that.
	 */
	private static DynAllocStateStorageRedis _instance = null;
	
	private String _my_host;
	Gson _gson;
	private int _expire_seconds;
	/**
	 * Counts the set entries and keys that acquireAllStates removes, one for each expired or
	 * unparsable entry.
	 */
	public long _purgeCount = 0;
	private JedisPool _jedisPool = null;
	private boolean _configurationIsSet = false;
	
	public static DynAllocStateStorageRedis getInstance() {
		return _instance;
	}

	public static void setInstance(DynAllocStateStorageRedis instance) {
		_instance = instance;
	}
	
	public DynAllocStateStorageRedis(int expire_seconds) {
		_gson = new GsonBuilder().create();
		_expire_seconds = expire_seconds;
	}
	
	public void setMyMgrNodeId(String mgrNodeName) {
		_my_host = mgrNodeName;
	}

	public void setRedisConfiguration(String redisHost, int redisPort, int connectionTimeoutInMs) {
	    final JedisPoolConfig config = new redis.clients.jedis.JedisPoolConfig();
	    // Allows up to four pooled connections. A borrow waits at most 1000 ms, and each borrowed
	    // connection is tested first.
	    config.setMaxTotal(4);
	    config.setMaxWaitMillis(1000);
	    config.setJmxNamePrefix("redis-dynalloc-" + redisHost);
	    config.setTestOnBorrow(true);
		this._jedisPool = new JedisPool(config, redisHost, redisPort, connectionTimeoutInMs);
		_configurationIsSet = true;
	}
	
	public void setRedisExpireTime(int expire_seconds) {
		_expire_seconds = expire_seconds;
	}

	/**
	 * With dbName "orders" and node id "mgr1", this gives "DYN_ALLOC_orders_DB_INFO_mgr1". A null
	 * node id is concatenated as "null".
	 */
	private String getKeyForDbInfo(String dbName) {
		return (DYN_ALLOC_KEY_PREFIX + dbName + 
				DYN_ALLOC_DB_INFO_SUFFIX + _my_host);
	}

	private String getKeyListKeyForDb(String dbName) {
        return (DYN_ALLOC_KEY_PREFIX + dbName + DYN_ALLOC_KEY_LIST_SUFFIX);
	}
	
    public List<DynAllocPoolState> acquireAllStates(String dbName) {
    	if (_jedisPool==null) return new ArrayList<DynAllocPoolState>();
        
    	String my_key_list_key = getKeyListKeyForDb(dbName);

        try (Jedis jedis = _jedisPool.getResource()) {
        	
	        Set<String> keys = jedis.smembers(my_key_list_key);
	        
	        List<DynAllocPoolState> poolStateList = new ArrayList<DynAllocPoolState>(keys.size());
	        
			if (keys.size() > 0) {
				String[] keyArray = keys.toArray(new String[keys.size()]);
				// mget returns values in the order of keyArray, so index i matches keyArray[i]. A
				// key that has expired comes back as null.
				List<String> lst = jedis.mget(keyArray);
				for (int i=0; i<keys.size(); ++i) {
					String item = lst.get(i);
					if (item==null) {
						// cleanup keys that expired
						jedis.srem(my_key_list_key, keyArray[i]);
						_purgeCount++;
						continue;
					}
					try {
						DynAllocPoolState poolState = _gson.fromJson(item, DynAllocPoolState.class);
						poolStateList.add(poolState);
					} catch (JsonSyntaxException e) {
						log.warn("Error in parsing JSON: '" + item + "'", 
								e);
						// try to cleanup
						jedis.del(keyArray[i]);
						_purgeCount++;
						continue;
					}
				}
			}
			return poolStateList;
        }
    }

    public void publishMyState(DynAllocPoolState poolState) {
    	if (_jedisPool==null) return;

    	// Mutates the caller's object so that the stored JSON names this node.
    	poolState._host = _my_host;

    	String my_info_key = getKeyForDbInfo(poolState._dbName);

        try (Jedis jedis = _jedisPool.getResource()) {
            // The info key expires after _expire_seconds unless it is republished. The set entry
            // has no expiry; acquireAllStates prunes it once the key is gone.
            jedis.setex(my_info_key, _expire_seconds, _gson.toJson(poolState));
            jedis.sadd(getKeyListKeyForDb(poolState._dbName), my_info_key);
        }
    }

	public void clearStateInfo(String dbName) {
    	if (_jedisPool==null) return;

        try (Jedis jedis = _jedisPool.getResource()) {
            jedis.srem(getKeyListKeyForDb(dbName), getKeyForDbInfo(dbName));
        	jedis.del(getKeyForDbInfo(dbName));
        }
	}

	@Override
	public String getMgrNodeId() {
		return _my_host;
	}

	public boolean configurationIsSet() {
		return _configurationIsSet;
	}
	
}

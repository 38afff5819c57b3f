/*
 * Aggregates packet-log and payload-log events into in-memory counters, then batch-inserts them as
 * Counter3, Counter3IP and Counter3Port rows. Main counters are keyed by time key, host, type,
 * filter, action and tag set; optional extra counters also key on the source IP or the destination
 * port. Events enter through addToCounters, addToPayloadLogCounters or addToTaggableCounters. Each
 * newly created main counter goes through processCounter3, which loads its filter rule through
 * per-host caches with profile-chain overrides and queues a CounterMatchNetwork when that rule
 * alerts. The init methods must run before events arrive, or no matches are queued; flush writes
 * the counters and batchInsertCounterMatches stores the queued matches.
 */
package com.pelsavio.ds.network.util;

import com.dranotix.manager.core.db.AlertTypeConfiguration;
import com.dranotix.manager.core.db.AlertTypeConfigurationPeer;
import com.dranotix.manager.core.db.CounterTracker;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.core.tagging.environment.ITagableObject;
import com.dranotix.manager.core.util.SecurityProfileChainUtils;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentObjectBatchInsertList;
import com.dranotix.persistence1.PersistentObjectCache;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.events.api.EventType;
import com.pelsavio.ds.network.alerts.AlertTypePacketFilterAlert;
import com.pelsavio.ds.network.alerts.AlertTypePayloadFilterAlert;
import com.pelsavio.ds.network.db.Counter3;
import com.pelsavio.ds.network.db.Counter3IP;
import com.pelsavio.ds.network.db.Counter3Port;
import com.pelsavio.ds.network.db.CounterMatchNetwork;
import com.pelsavio.ds.network.db.CounterMatchNetworkPeer;
import com.pelsavio.ds.network.db.NetworkHost;
import com.pelsavio.ds.network.db.PacketFilter;
import com.pelsavio.ds.network.db.PacketFilterOverride;
import com.pelsavio.ds.network.db.PacketFilterOverridePeer;
import com.pelsavio.ds.network.db.PayloadFilter2;
import com.pelsavio.ds.network.db.PayloadFilter2Override;
import com.pelsavio.ds.network.db.PayloadFilter2OverridePeer;
import com.pelsavio.ds.network.events.PacketLogJSONEvent;
import com.pelsavio.ds.network.events.PayloadLogJSONEvent;
import com.pelsavio.ds.platform.objects.alerts.ICounterMatch;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.manager.core.events.JSONEvent;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Each of the three maps below is keyed by the int from getHashCode, so events with identical key
 * fields land on the same compact counter and their repeat counts accumulate in its value.
 */
public class NetworkCounterTracker extends CounterTracker {

	/**
	 * util class to encapsulate common fields
	 */
	public static class NetworkCompactCounter extends CompactCounter {
		/**
		 * Type is 1 for a packet log with a filter ID and 2 for a payload log with a filter ID;
		 * otherwise it is the log's own Type or Status value. IP counters use 21 or 22, and port
		 * counters use 31.
		 */
		public int type = 0;
		/**
		 * This class sets at most one of the two filter IDs on a counter and leaves the other
		 * null; both are null when the log had no filter.
		 */
		public Integer packetFilterID = null;
		public Integer payloadFilterID = null;
		public int action = 0;
        /**
         * IP is set only on counters in the IP map, and port only on counters in the port map.
         */
        public String IP = null;
        public Integer port = null;

        /**
         * 0 means either pf /plf is null (not from ransomware! ) Or Non-ransomware plf.
         * 1 means Ransomware
         */
        public Integer ransomwareState = null;
        
		/**
		 * The inherited common fields are written first by the base helper, then the
		 * network-specific ones, including the accumulated value.
		 */
		public void populateCounter3(Counter3 counter) {
			populateCounterPersistentObject(counter);
			counter.setType(this.type);
			counter.setPacketFilterID(this.packetFilterID);
			counter.setPayloadFilter2ID(this.payloadFilterID);
			counter.setValue(this.value);
			counter.setAction(this.action);
			counter.setRansomwareState(this.ransomwareState);
		}
		/**
		 * Builds on populateCounter3 and adds only the IP.
		 */
		public void populateCounterIP(Counter3IP counter) {
			populateCounter3(counter);
			counter.setIP(this.IP);
		}
		/**
		 * Builds on populateCounter3 and adds only the port.
		 */
		public void populateCounterPort(Counter3Port counter) {
			populateCounter3(counter);
			counter.setPort(this.port);
		}

	}
	
	/**
	 * Holds one main counter per distinct key. Creating an entry here is the only point where
	 * alert matching through processCounter3 happens.
	 */
	private final Map<Integer, NetworkCompactCounter> compactCounter3s = new HashMap<Integer, NetworkCompactCounter>();
    /**
     * Holds per-source-IP counters, keyed with the IP string as the extra item.
     */
    private final Map<Integer, NetworkCompactCounter> compactCounterIPs = new HashMap<Integer, NetworkCompactCounter>();
    /**
     * Holds per-destination-port counters, keyed with the port's string form as the extra item.
     */
    private final Map<Integer, NetworkCompactCounter> compactCounterPorts = new HashMap<Integer, NetworkCompactCounter>();


	/**
	 * Maps rule ID to a rule with overrides already applied, filled on demand. It stays null until
	 * initPacketFilterCache runs, and the lookups treat null as "not initialised".
	 */
	private HashMap<Integer, PacketFilter> packetFilterCache = null;
	/**
	 * Stays null when packet alerts are always on, so lookups then apply no overrides.
	 */
	private List<PacketFilterOverride> packetFilterOverrides = null;
	private HashMap<Integer, PayloadFilter2> payloadFilter2Cache = null;
	private List<PayloadFilter2Override> payloadFilterOverrides = null;

	/**
	 * Holds filter IDs that already have a CounterMatchNetwork row for the host; processCounter3
	 * queues nothing for these.
	 */
	private Set<Integer>  packetFilterCounterMatchCache=null; 
	private Set<Integer>  payloadFilterCounterMatchCache=null; 
	/**
	 * Holds IDs that PersistentObjectCache returned nothing for, so later lookups fail at once
	 * without querying. The set is created lazily, and the init methods do not reset it.
	 */
	private Set<Integer> packetFilterIdsNotInDBCache = null;
	private Set<Integer> payloadFilterIdsNotInDBCache = null;
	
	/**
	 * When true, every packet-filter hit alerts without loading the rule. The value comes from the
	 * alert type configuration at init.
	 */
	private boolean alwaysAlertOnPacket = false;
	private boolean alwaysAlertOnPayload = false;
	/**
	 * These default to true; only the session-taking constructor replaces them with system
	 * settings.
	 */
	private boolean countPacketSourceIPs = true;
	private boolean countPacketDestinationPorts = true;
	private boolean countPayloadSourceIPs = true;

	
	/**
	 * Keeps all three count switches true, so source IPs and destination ports are counted.
	 */
	public NetworkCounterTracker() {
		super();
	}

	/**
	 * Reads from hidden system settings, through the given session, which extra IP and port
	 * counters to keep.
	 */
	public NetworkCounterTracker(int granularityUnit, int granularityAmount, TNSession con) throws IllegalArgumentException {
		super(granularityUnit, granularityAmount);
		this.countPacketSourceIPs = Settings.loadSystemSettingAsBoolean(SystemSettingHidden.countPacketSourceIPEnabled, con);
		this.countPacketDestinationPorts = Settings.loadSystemSettingAsBoolean(SystemSettingHidden.countPacketDestinationPortEnabled, con);
		this.countPayloadSourceIPs = Settings.loadSystemSettingAsBoolean(SystemSettingHidden.countPayloadSourceIPEnabled, con);
	}
	
    /**
     * Returns a HashMap values view backed by the live map, so it reflects counters added later.
     */
    public Collection<NetworkCompactCounter> getCompactCounter3s() {
        return compactCounter3s.values();
    }
    public Collection<NetworkCompactCounter> getCompactCounterIPs() {
        return compactCounterIPs.values();
    }
    public Collection<NetworkCompactCounter> getCompactCounterPorts() {
        return compactCounterPorts.values();
    }

    
	/**
	 * Resets the packet rule cache and reloads the host's existing packet-filter matches.
	 * Overrides are looked up by host ID and the inheritance chain of the host's security profile.
	 * That lookup is skipped when alerts are always on.
	 */
	public void initPacketFilterCache(NetworkHost host, TNSession session) throws SQLException {
		packetFilterCache = new HashMap<Integer, PacketFilter>();
		alwaysAlertOnPacket = alwaysAlertOnPacket(session);
		if (!alwaysAlertOnPacket) {
			LinkedList<Integer> profileChain = SecurityProfileChainUtils.getProfileInheritanceChain(host.getSecurityProfileID(), session);
			this.packetFilterOverrides = PacketFilterOverridePeer.getPacketFilterOverridesFor(host.getHostID(), profileChain, session);
		}

		packetFilterCounterMatchCache = new HashSet<Integer>();
		Criteria packetFilterCounterMatchCriteria = new Criteria(); 
		packetFilterCounterMatchCriteria.where("HostID", host.getHostID());
		// Restricts the select to this host's match rows that name a packet filter.
		packetFilterCounterMatchCriteria.where(Where.AND, new Where("PacketFilterID", Where.IS_NOT_NULL));
		List<CounterMatchNetwork> packetFilterCounterMatchs = CounterMatchNetworkPeer.doSelect(packetFilterCounterMatchCriteria, session);
		for (CounterMatchNetwork packetFilterCounterMatch : packetFilterCounterMatchs) {
			packetFilterCounterMatchCache.add(packetFilterCounterMatch.getPacketFilterID());
		}
	}

	/**
	 * Returns false before initialisation and true when alerts are always on. Otherwise it returns
	 * the loaded rule's alert flag; a rule that cannot be loaded gives false.
	 */
	private boolean alertForPacketFilter(Integer packetFilterID, Integer hostID, TNSession session) {
		if (this.packetFilterCache == null) {
			return false; // this shouldn't happen
		}
		
		if (alwaysAlertOnPacket) {
			return true;
		}
		
		PacketFilter rule = getPacketFilter(packetFilterID, hostID, session);
		if (rule!=null) {
			return rule.getAlert();
		}
		return false; 
	}
	
	
	/**
	 * Looks first in the in-memory cache, then in PersistentObjectCache. Every failure, including
	 * the exceptions thrown on purpose below, is caught and logged at trace level, so callers only
	 * ever see a rule or null.
	 */
	public PacketFilter getPacketFilter(Integer packetFilterID, Integer hostID, TNSession session) {
		if (this.packetFilterCache == null) {
			return null; // this shouldn't happen
		}

		PacketFilter rule = this.packetFilterCache.get(packetFilterID);
		if (rule!=null) {
			return rule;
		}
		else {
		    try {
                // An ID already recorded as missing skips the query and falls through to the null
                // return.
                if (packetFilterIdsNotInDBCache != null && packetFilterIdsNotInDBCache.contains(packetFilterID)) {
                    throw new Exception("Rule ID not found:" + packetFilterID);
                }else{

                    List<Integer> ids = new ArrayList<Integer>(1);
                    ids.add(packetFilterID);
                    // Asks for a one-element list because the override helper below works on
                    // lists.
                    List<PacketFilter> rules = PersistentObjectCache.getObjects(PacketFilter.class, ids, session, false);
                    if (rules.isEmpty()) {
                        if (packetFilterIdsNotInDBCache == null) {
                            packetFilterIdsNotInDBCache = new HashSet<Integer>();
                        }
                        // Records the miss before throwing, so the next call for this ID takes the
                        // fast path above.
                        packetFilterIdsNotInDBCache.add(packetFilterID);
                        throw new Exception("Rule ID not found:" + packetFilterID + ". Will not query PersistentObjectCache/database again for this rule ID.");
                    }

                    // The overrides were loaded for the init host, but the chain used to apply
                    // them comes from the host ID passed here.
                    Host host = HostPeer.retrieveByPK(hostID, session);
                    LinkedList<Integer> profileChain = SecurityProfileChainUtils.getProfileInheritanceChain(host.getSecurityProfileID(),
                            session);
                    if (this.packetFilterOverrides != null) {
                        PacketFilterOverridePeer.apply(rules, packetFilterOverrides, false, profileChain);
                    }

                    rule = rules.get(0);
                    // Caches the rule after overrides are applied, so later hits return the
                    // already-adjusted rule without another lookup.
                    this.packetFilterCache.put(packetFilterID, rule);
                    return rule;
                }
		    } catch (Exception ex) {
		        log.trace("Unable to load rule from cache", ex);
		    }
		    return null;
		}
	}

	/**
	 * This is the payload counterpart of initPacketFilterCache, with the same steps. It must run
	 * before payload events for payload matches and ransomware states to be found.
	 */
	public void initPayloadFilterCache(NetworkHost host, TNSession session) throws SQLException {
		payloadFilter2Cache = new HashMap<Integer, PayloadFilter2>();

		alwaysAlertOnPayload = alwaysAlertOnPayload(session);
		if (!alwaysAlertOnPayload) {
			LinkedList<Integer> profileChain = SecurityProfileChainUtils.getProfileInheritanceChain(host.getSecurityProfileID(), session);
			this.payloadFilterOverrides = PayloadFilter2OverridePeer.getPayloadFilter2OverridesFor(host.getHostID(), profileChain, session);
		}

		payloadFilterCounterMatchCache = new HashSet<Integer>();
		Criteria payloadFilterCounterMatchCriteria = new Criteria(); 
		payloadFilterCounterMatchCriteria.where("HostID", host.getHostID());
		payloadFilterCounterMatchCriteria.where(Where.AND, new Where("PayloadFilter2ID", Where.IS_NOT_NULL));
		List<CounterMatchNetwork> payloadFilterCounterMatchs = CounterMatchNetworkPeer.doSelect(payloadFilterCounterMatchCriteria, session);
		for (CounterMatchNetwork payloadFilterCounterMatch : payloadFilterCounterMatchs) {
			payloadFilterCounterMatchCache.add(payloadFilterCounterMatch.getPayloadFilter2ID());
		}
	}
	
	/**
	 * Follows the same order as alertForPacketFilter: uninitialised gives false, always-alert
	 * gives true, and otherwise the rule's own flag decides.
	 */
	private boolean alertForPayloadFilter2(Integer payloadFilterID, Integer hostID, TNSession session) {
		if (this.payloadFilter2Cache == null) {
			return false; // this shouldn't happen
		}
		
		if (alwaysAlertOnPayload) {
			return true;
		}
		
		PayloadFilter2 rule = getPayloadFilter(payloadFilterID, hostID, session);
		if (rule!=null) {
			return rule.getAlert();
		}
		return false; 
	}

	/**
	 * Behaves like getPacketFilter, with its own caches and overrides; every failure ends in null.
	 */
	public PayloadFilter2 getPayloadFilter(Integer payloadFilterID, Integer hostID, TNSession session) {
		if (this.payloadFilter2Cache == null) {
			return null; // this shouldn't happen
		}

		PayloadFilter2 rule = this.payloadFilter2Cache.get(payloadFilterID);
		if (rule!=null) {
			return rule;
		}
		else {
            try {

                if (payloadFilterIdsNotInDBCache != null && payloadFilterIdsNotInDBCache.contains(payloadFilterID)) {
                    // An ID already recorded as missing is not queried again.
                    throw new Exception("Rule ID not found:" + payloadFilterID);
                } else {
                    List<Integer> ids = new ArrayList<Integer>(1);
                    ids.add(payloadFilterID);
                    List<PayloadFilter2> rules = PersistentObjectCache.getObjects(PayloadFilter2.class, ids, session, false);
                    if (rules.isEmpty()) {
                        if (payloadFilterIdsNotInDBCache == null) {
                            payloadFilterIdsNotInDBCache = new HashSet<Integer>();
                        }
                        // Records the missing ID before throwing, so repeat lookups skip
                        // PersistentObjectCache.
                        payloadFilterIdsNotInDBCache.add(payloadFilterID);
                        throw new Exception("Rule ID not found:" + payloadFilterID + ". Will not query PersistentObjectCache/database again for this rule ID.");
                    }

                    // The profile chain comes from the host passed in, while the override list
                    // comes from the host given at init.
                    Host host = HostPeer.retrieveByPK(hostID, session);
                    LinkedList<Integer> profileChain = SecurityProfileChainUtils.getProfileInheritanceChain(host.getSecurityProfileID(),
                            session);
                    if (this.payloadFilterOverrides != null) {
                        PayloadFilter2OverridePeer.apply(rules, payloadFilterOverrides, false, profileChain);
                    }

                    rule = rules.get(0);
                    // The stored rule is the one with overrides applied.
                    this.payloadFilter2Cache.put(payloadFilterID, rule);
                    return rule;
                }
            } catch (Exception ex) {
                log.trace("Unable to load rule from cache", ex);
            }
            return null;

		}
	}
	
	/**
	 * A rule counts as ransomware when its name contains "ransomware" in any case; an unloadable
	 * rule counts as not. When payload alerts are always on, the rule is loaded without overrides.
	 */
	private boolean isRansomwarePayloadFilter(Integer payloadFilterID, Integer hostID, TNSession session) {
		boolean result = false;
		PayloadFilter2 rule = getPayloadFilter(payloadFilterID, hostID, session);
		if (rule == null) {
			result = false;
		} else {
			result = rule.getName().toLowerCase().contains("ransomware".toLowerCase());
		}
		return result;
	}
	
	/**
	 * Routes the whole list by the EventType of its first event only, and every event is counted
	 * as that kind. An empty list makes get(0) throw, and any other type throws
	 * IllegalArgumentException.
	 */
	public void addToCounters(List<JSONEvent> events, boolean increment, TNSession session) {
		if (EventType.PACKETLOG.toString().equals(events.get(0).getPropertyAsString("EventType"))){
			events.forEach(e -> addToPacketLogCounters(e,increment, session));
		}else if (EventType.PAYLOADLOG.toString().equals(events.get(0).getPropertyAsString("EventType"))) {
			events.forEach(e -> addToPayloadLogCounters(e, increment, session));
		} else {
			throw new IllegalArgumentException("Illegal Event type passed, recieved: " + events.get(0).getPropertyAsString("EventType") + ", unable to continue");
		}
	}
	
	/**
	 * Counts one packet log: the main counter always, a source-IP counter when enabled and the IP
	 * is non-empty, and a destination-port counter when enabled and the port is not 0.
	 */
	private void addToPacketLogCounters(JSONEvent packetLog, boolean increment, TNSession session) {
		String sourceIp = packetLog.getPropertyAsString("SourceIP");
		int repeatCount = packetLog.getPropertyAsInteger("RepeatCount");
		Integer packetFilterId = packetLog.getPropertyAsInteger("PacketFilterID");
		// For example, a PacketFilterID of 42 gives type 1 whatever the Type property says; a null
		// filter ID uses the Type property.
		int type = packetFilterId != null ? 1 : packetLog.getPropertyAsInteger("Type");
		int action = packetLog.getPropertyAsInteger("Action");
		// Logs whose dates map to the same time key share counters.
		long timeKey = getTimeKeyFromLogDate(packetLog.getPropertyAsDate("LogDate"));
	
		addToPacketLogCounters(packetLog, timeKey, type, action, increment, session);
		
		if (this.countPacketSourceIPs && !StringUtils.isEmpty(sourceIp)) {
			// count the source IP addresses here
			addToCounterIPs(packetLog.getHostID(), packetFilterId, null, repeatCount, timeKey, 21, action, sourceIp,
					packetLog.getTagSetID(), increment, session);
		}

		if (this.countPacketDestinationPorts && packetLog.getPropertyAsInteger("DestinationPort") != 0) {
			// count the destination Port here
			addToCounterPorts(packetLog.getHostID(), packetFilterId, null, repeatCount, timeKey, 31, action, packetLog.getPropertyAsInteger("DestinationPort"), packetLog.getTagSetID(), increment, session);
		}
	}

	/**
	 * Finds or creates the main counter for this key. A new counter goes through processCounter3
	 * once, at creation, before any value is added. Its ransomware state is fixed at 0 because
	 * packet logs carry no payload filter.
	 */
	private void addToPacketLogCounters(JSONEvent packetLog, long timeKey, int type, int action, boolean increment, TNSession session) {
		int hash = getHashCode(timeKey, packetLog.getHostID(), type, packetLog.getPropertyAsInteger("PacketFilterID"), null, action, null, packetLog.getTagSetID());

		NetworkCompactCounter compactCounter = this.compactCounter3s.get(hash);
		if (compactCounter==null) {
			compactCounter = new NetworkCompactCounter();
			compactCounter.time = timeKey;
			compactCounter.hostID = packetLog.getHostID();
			compactCounter.type = type;
			compactCounter.packetFilterID = packetLog.getPropertyAsInteger("PacketFilterID");
			compactCounter.action = action;
			compactCounter.ransomwareState = 0;
			compactCounter.tagSetID = packetLog.getTagSetID();
			this.compactCounter3s.put(hash, compactCounter);	

			this.processCounter3(compactCounter, session);
		}

		// For example, RepeatCount 5 adds 5, and 0 or a negative count adds 1. With increment
		// false the same amounts are subtracted, so a later decrement undoes an earlier increment
		// of the same log.
		int repeatCount = packetLog.getPropertyAsInteger("RepeatCount");
		if (increment) {
			compactCounter.value += (repeatCount > 0) ? repeatCount : 1;	// There is a repeat count, increment by that amount or by 1.
		} else {
			compactCounter.value -= (repeatCount > 0) ? repeatCount : 1;
		}
	}

	
	/**
	 * This is the payload counterpart: a filter ID gives type 2, otherwise the Status property is
	 * used. No port counter is kept for payload logs.
	 */
	public void addToPayloadLogCounters(JSONEvent payloadLog, boolean increment, TNSession session) {
		String sourceIp = payloadLog.getPropertyAsString("SourceIP");
		Integer payloadFilterId = payloadLog.getPropertyAsInteger("PayloadFilterID");
		int type = payloadFilterId != null ? 2 : payloadLog.getPropertyAsInteger("Status");
		int action = payloadLog.getPropertyAsInteger("Action");
		long timeKey = getTimeKeyFromLogDate(payloadLog.getPropertyAsDate("LogDate"));

		addToPayloadLogCounters(payloadLog, timeKey, type, action, increment, session);

		if (this.countPayloadSourceIPs && !StringUtils.isEmpty(sourceIp)) {
			this.addToCounterIPs(payloadLog.getHostID(), null, payloadFilterId, payloadLog.getPropertyAsInteger("RepeatCount"), timeKey, 22, action, sourceIp, payloadLog.getTagSetID(), increment, session);
		}
	}

	
	
	/**
	 * Uses the same find-or-create as packets, but the ransomware state is looked up, which may
	 * load the rule into the payload cache.
	 */
	private void addToPayloadLogCounters(JSONEvent payloadLog, long timeKey, int type, int action, boolean increment, TNSession session) {
		Integer hostID = payloadLog.getHostID();
		Integer payloadFilterID = payloadLog.getPropertyAsInteger("PayloadFilterID");
		int hash = getHashCode(timeKey, payloadLog.getHostID(), type, null, payloadFilterID, action, null, payloadLog.getTagSetID());
		NetworkCompactCounter compactCounter = this.compactCounter3s.get(hash);
		if (compactCounter==null) {
			compactCounter = new NetworkCompactCounter();
			compactCounter.time = timeKey;
			compactCounter.hostID = hostID;
			compactCounter.type = type;
			compactCounter.payloadFilterID = payloadFilterID;
			compactCounter.action = action;
			// A null filter ID gives 0 without any rule lookup.
			compactCounter.ransomwareState = payloadFilterID == null? 0:(isRansomwarePayloadFilter(payloadFilterID, hostID, session) ? 1 : 0);
			compactCounter.tagSetID = payloadLog.getTagSetID();
			this.compactCounter3s.put(hash, compactCounter);	

			this.processCounter3(compactCounter, session);		
		}
		
		int repeatCount = payloadLog.getPropertyAsInteger("RepeatCount");
		if (increment) {
			compactCounter.value += (repeatCount > 0) ? repeatCount : 1;	// There is a repeat count, increment by that amount or by 1.
		} else {
			compactCounter.value -= (repeatCount > 0) ? repeatCount : 1;
		}
	}

	/**
	 * This typed overload reads getters instead of JSON properties, and addToTaggableCounters uses
	 * it. Its key fields and counter handling match addToPayloadLogCounters, so both paths feed
	 * the same counters.
	 */
	public void addToCounters(PayloadLogJSONEvent payloadLog, boolean increment, TNSession session) {
		int type = payloadLog.getPayloadFilterID()!=null ? 2 : payloadLog.getStatus();
		int action = payloadLog.getAction();
		long timeKey = getTimeKeyFromLogDate(payloadLog.getLogDate());

		addToCounters(payloadLog, timeKey, type, action, increment, session);
		
		// Null and empty IPs are skipped, the same cases StringUtils.isEmpty rejects in the JSON
		// path.
		if (this.countPayloadSourceIPs && (payloadLog.getSourceIP()!=null) && (payloadLog.getSourceIP().length()>0)) {
			this.addToCounterIPs(payloadLog.getHostID(), null, payloadLog.getPayloadFilterID(), payloadLog.getRepeatCount(), timeKey, 22, action, payloadLog.getSourceIP(), payloadLog.getTagSetID(), increment, session);
		}		
	}

	/**
	 * The hash is built from the same fields as in the JSON path, so an event counted either way
	 * updates the same main counter.
	 */
	private void addToCounters(PayloadLogJSONEvent payloadLog, long timeKey, int type, int action, boolean increment, TNSession session) {
        Integer hostID = payloadLog.getHostID();
        Integer payloadFilterID = payloadLog.getPayloadFilterID();
        int hash = getHashCode(timeKey, payloadLog.getHostID(), type, null, payloadLog.getPayloadFilterID(), action, null, payloadLog.getTagSetID());
        NetworkCompactCounter compactCounter = this.compactCounter3s.get(hash);
        if (compactCounter==null) {
            compactCounter = new NetworkCompactCounter();
            compactCounter.time = timeKey;
            compactCounter.hostID = hostID;
            compactCounter.type = type;
            compactCounter.payloadFilterID = payloadFilterID;
            compactCounter.action = action;
            compactCounter.ransomwareState = payloadFilterID == null? 0:(isRansomwarePayloadFilter(payloadFilterID, hostID, session) ? 1 : 0);
            compactCounter.tagSetID = payloadLog.getTagSetID();
            this.compactCounter3s.put(hash, compactCounter); 

            this.processCounter3(compactCounter, session);      
        }
        
        int repeatCount = payloadLog.getRepeatCount();
        if (increment) {
            compactCounter.value += (repeatCount > 0) ? repeatCount : 1;	// There is a repeat count, increment by that amount or by 1.
        } else {
            compactCounter.value -= (repeatCount > 0) ? repeatCount : 1;
        }
		
	}

	/**
	 * The value is the log's repeat count. A count of zero or less is added or subtracted as one.
	 */
	private void addToCounterIPs(Integer hostID, Integer packetFilterID, Integer payloadFilterID, long value, long timeKey, int type, int action, String IP, Integer tagSetID, boolean increment, TNSession session) {
		// The IP string is the extra key item, so each source IP gets its own counter within a
		// time key, host, type, filter, action and tag set.
		int hash = getHashCode(timeKey, hostID, type, packetFilterID, payloadFilterID, action, IP, tagSetID);
		NetworkCompactCounter compactCounter = this.compactCounterIPs.get(hash);
		// IP counters are never passed to processCounter3, so they never queue matches.
		if (compactCounter==null) {
			compactCounter = new NetworkCompactCounter();
			compactCounter.time = timeKey;
			compactCounter.hostID = hostID;
			compactCounter.type = type;
			compactCounter.packetFilterID = packetFilterID;
			compactCounter.payloadFilterID = payloadFilterID;
			compactCounter.action = action;
			compactCounter.ransomwareState = payloadFilterID == null? 0:(isRansomwarePayloadFilter(payloadFilterID, hostID, session) ? 1 : 0);
			compactCounter.IP = IP;
			compactCounter.tagSetID = tagSetID;
			this.compactCounterIPs.put(hash, compactCounter);	
		}

		if (increment) {
			compactCounter.value += (value > 0) ? value : 1;	// There is a value, increment by that amount or by 1.
		} else {
			compactCounter.value -= (value > 0) ? value : 1;
		}
	}
	
	private void addToCounterPorts(Integer hostID, Integer packetFilterID, Integer payloadFilterID, long value, long timeKey, int type, int action, Integer port, Integer tagSetID, boolean increment, TNSession session) {
		// String.valueOf turns the port into the key text; a null port becomes the text "null".
		int hash = getHashCode(timeKey, hostID, type, packetFilterID, payloadFilterID, action, String.valueOf(port), tagSetID);
		NetworkCompactCounter compactCounter = this.compactCounterPorts.get(hash);
		// Like IP counters, port counters do not go through processCounter3.
		if (compactCounter==null) {
			compactCounter = new NetworkCompactCounter();
			compactCounter.time = timeKey;
			compactCounter.hostID = hostID;
			compactCounter.type = type;
			compactCounter.packetFilterID = packetFilterID;
			compactCounter.payloadFilterID = payloadFilterID;
			compactCounter.action = action;
			compactCounter.ransomwareState = payloadFilterID == null? 0:(isRansomwarePayloadFilter(payloadFilterID, hostID, session) ? 1 : 0);
			compactCounter.port = port;
			compactCounter.tagSetID = tagSetID;
			this.compactCounterPorts.put(hash, compactCounter);	
		}
		
		if (increment) {
			compactCounter.value += (value > 0) ? value : 1;	// There is a value, increment by that amount or by 1.
		} else {
			compactCounter.value -= (value > 0) ? value : 1;
		}
	}

	/**
	 * Combines all key fields into one int with HashCodeBuilder. Null IDs and a null tag set are
	 * appended as 0. The item is the IP or port text, or null for main counters.
	 */
	protected int getHashCode(long timeKey, Integer hostID, int type, Integer packetFilterID, Integer payloadFilterID, int action, String item, Integer tagSetID) {
		HashCodeBuilder hashCodeBuilder = new HashCodeBuilder();
		hashCodeBuilder.append(timeKey);
		hashCodeBuilder.append((hostID==null) ? 0 : hostID.intValue());
		hashCodeBuilder.append(type);
		hashCodeBuilder.append((packetFilterID==null) ? 0 : packetFilterID.intValue());
		hashCodeBuilder.append((payloadFilterID==null) ? 0 : payloadFilterID.intValue());
		hashCodeBuilder.append(action);
		hashCodeBuilder.append(item);
		hashCodeBuilder.append((tagSetID==null) ? 0 : tagSetID.intValue());
		return hashCodeBuilder.toHashCode();
	}
	
	/**
	 * This is called only when a main counter is first created. Type 1 and type 2 counters whose
	 * filter is not in the host's match cache get a CounterMatchNetwork added to the base class
	 * list if the filter alerts. Other types and null filters are ignored, and so is everything
	 * before the matching init method runs.
	 */
	private void processCounter3(NetworkCompactCounter compactCounter, TNSession session) {
		int type = compactCounter.type;
		
		if (1==type) {
			
			
			Integer packetFilterID = compactCounter.packetFilterID;
			Integer hostID = compactCounter.hostID;
			// A null match cache means initPacketFilterCache has not run, so no packet match is
			// queued.
			if (packetFilterID!=null && packetFilterCounterMatchCache!= null && !packetFilterCounterMatchCache.contains(packetFilterID)) {
				if (alertForPacketFilter(packetFilterID, compactCounter.hostID, session)) {
					CounterMatchNetwork cm = new CounterMatchNetwork();
					cm.setHostID(hostID);
					cm.setPacketFilterID(packetFilterID);
					this.getCounterMatches().add(cm);
				}
			}
		} else if (2==type) {
			Integer payloadFilterID = compactCounter.payloadFilterID;
			Integer hostID = compactCounter.hostID;
			// A null match cache means initPayloadFilterCache has not run, so no payload match is
			// queued.
			if (payloadFilterID!=null && payloadFilterCounterMatchCache!=null && !payloadFilterCounterMatchCache.contains(payloadFilterID)) {
				if (alertForPayloadFilter2(payloadFilterID, compactCounter.hostID, session)) {
					CounterMatchNetwork cm = new CounterMatchNetwork();
					cm.setHostID(hostID);
					cm.setPayloadFilter2ID(payloadFilterID);
					this.getCounterMatches().add(cm);
				}
			}
		}
	}
	/**
	 * Uses the alert-always flag of the first configuration row for the packet-filter alert key;
	 * with no row it returns false.
	 */
	private static boolean alwaysAlertOnPacket(TNSession session) throws SQLException {
		List<AlertTypeConfiguration> alertTypes = AlertTypeConfigurationPeer.doSelect(new Criteria().where("ResourceKey", new AlertTypePacketFilterAlert().getKey()), session);
		if (alertTypes.size() > 0) {
			return alertTypes.get(0).getAlertAlways();
		}
		return false;
	}

	/**
	 * Uses the same lookup as alwaysAlertOnPacket, for the payload-filter alert key.
	 */
	private static boolean alwaysAlertOnPayload(TNSession session) throws SQLException {
		List<AlertTypeConfiguration> alertTypes = AlertTypeConfigurationPeer.doSelect(new Criteria().where("ResourceKey", new AlertTypePayloadFilterAlert().getKey()), session);
		if (alertTypes.size() > 0) {
			return alertTypes.get(0).getAlertAlways();
		}
		return false;
	}
    
	/**
	 * Turns each compact counter into its row and writes each group in batches of
	 * batchInsertPerRun: main counters, then IPs, then ports. Each group's list is flushed before
	 * the next group starts, and any SQLException ends the run at that point.
	 */
	public void flush(int batchInsertPerRun, TNSession session) throws SQLException {
		Set<Date> counterDates = new HashSet<Date>();
		PersistentObjectBatchInsertList<Counter3> countersToInsert = new PersistentObjectBatchInsertList<Counter3>(batchInsertPerRun);
		for (NetworkCompactCounter compactCounter : compactCounter3s.values()) {
			Counter3 counter = new Counter3();
			compactCounter.populateCounter3(counter);
			countersToInsert.addWithThrow(counter, session);
			counterDates.add(counter.getCountDate());
		}
		countersToInsert.flush(session);

		PersistentObjectBatchInsertList<Counter3IP> counterIPsToInsert = new PersistentObjectBatchInsertList<Counter3IP>(batchInsertPerRun);
		for (NetworkCompactCounter compactCounter : compactCounterIPs.values()) {
			Counter3IP counterIP = new Counter3IP();
			compactCounter.populateCounterIP(counterIP);
			counterIPsToInsert.addWithThrow(counterIP, session);
		}
		counterIPsToInsert.flush(session);

		PersistentObjectBatchInsertList<Counter3Port> counterPortsToInsert = new PersistentObjectBatchInsertList<Counter3Port>(batchInsertPerRun);
		for (NetworkCompactCounter compactCounter : compactCounterPorts.values()) {
			Counter3Port counterPort = new Counter3Port();
			compactCounter.populateCounterPort(counterPort);
			counterPortsToInsert.addWithThrow(counterPort, session);
		}
		counterPortsToInsert.flush(session);

	}

	/**
	 * Moves an event's counts from its old tag set to its new one: the counts are subtracted under
	 * the old ID and added under the new ID. For example, moving from tag set 3 to 7 with
	 * RepeatCount 2 takes 2 from the tag-3 counters and adds 2 to the tag-7 counters. The event is
	 * left carrying tagSetIDIs, and other object types are ignored.
	 */
	public void addToTaggableCounters(ITagableObject object, Integer tagSetIDWas, Integer tagSetIDIs, TNSession session) {
		if(object instanceof PacketLogJSONEvent) {
			PacketLogJSONEvent pl = (PacketLogJSONEvent)object;
			pl.setTagSetID(tagSetIDWas);
			// If this tracker holds no counter for the old tag set, the subtraction creates one
			// with a negative value.
			addToPacketLogCounters(pl, false, session);
			pl.setTagSetID(tagSetIDIs);
			addToPacketLogCounters(pl, true, session);
		} else if(object instanceof PayloadLogJSONEvent) {
			PayloadLogJSONEvent pl = (PayloadLogJSONEvent)object;
			pl.setTagSetID(tagSetIDWas);
			addToCounters(pl, false, session);
			pl.setTagSetID(tagSetIDIs);
			addToCounters(pl, true, session);
		}
	}

	@Override
	public void batchInsertCounterMatches(List<? extends ICounterMatch> toSave, TNSession session) throws SQLException {
		// This cast relies on processCounter3 queuing only CounterMatchNetwork objects.
		CounterMatchNetworkPeer.doBatchInsert((List<CounterMatchNetwork>)toSave, session);
	}

}

package com.pelsavio.ds.integrity.util.tes;

import com.dranotix.manager.core.db.AutoTagRule;
import com.dranotix.manager.core.db.AutoTagRulePeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.integrity.core.protocol.objects.AgentEntity;
import com.pelsavio.ds.integrity.core.protocol.objects.AgentEntityAttribute;
import com.pelsavio.ds.integrity.db.KnownGoodHash;
import com.pelsavio.ds.integrity.db.settings.IntegritySettingHidden;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TenantInfo;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TESUtilities {
	public static final Log log = LogFactory.getLog(TESUtilities.class);
	
	/**
	 * Twenty bytes, the length of a SHA-1 CMK, so a missing side keeps the combined hash layout at
	 * a fixed size.
	 */
	private final static byte[] NONE_HASH =  new byte[]{0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
	
	private final static String seperator = ":";

	public static ConcurrentHashMap<TenantInfo, Map<String, Set<String>>> disallowedKeySets = new ConcurrentHashMap<TenantInfo, Map<String, Set<String>>>();
	
	public static Map<String, Set<String>> getDisallowedKeySets(ILimitedContext context) {
		// Loaded once per tenant and then kept. Nothing here reloads it after the settings change.
		Map<String, Set<String>> map = disallowedKeySets.get(context.getTenantInfo());
		if (map == null) {
			map = loadDisallowedKeySets(context);
			// If two threads load at once, the loser drops its map and uses the winner's, so every
			// caller shares one map.
			Map<String, Set<String>> other = disallowedKeySets.putIfAbsent(context.getTenantInfo(), map);
			if (other != null) {
				map = other;
			}
		}
		return map;
	}
	
	private static Map<String, Set<String>> loadDisallowedKeySets(ILimitedContext context) {
		Map<String, Set<String>> map = new HashMap<String, Set<String>>();
		for(String key : IntegritySettingHidden.tesExcludedAttributes.keySet()){
			Set<String> disallowedKeys = new HashSet<String>();
			// The set is registered before loading. A failed setting load throws, so the map is not
			// cached and the next call loads it again.
			map.put(key, disallowedKeys);
			try {
				String s = Settings.loadSystemSetting(IntegritySettingHidden.tesExcludedAttributes.get(key), context).getValueAsString();
				// Comma-separated, trimmed, blanks dropped, uppercased to match the keys in
				// calculateEntityHash. For example, " sha1, size ," gives {SHA1, SIZE}.
				String[] attributes = s.split(",");
				for(String att : attributes){
					att = att.trim();
					if(att.length() > 0){
						disallowedKeys.add(att.toUpperCase((Locale.ENGLISH)));
					}
				}
			} catch (Exception ex) {
				log.error("Failed to load excluded attributes for Entity type: " + key, ex);
				throw new IllegalStateException("Failed to load excluded attributes for Entity type: " + key, ex);
			}
		}
		return map;
	}
	
	/**
	 * Calculates the Integrity Event Hash for an Integrity Event.
	 * 
	 * The return byte[] can be set to the IntegrityEvent.Cmk property in order to assign the hash for the change.
	 * 
	 * @param wasEntityCMK
	 * @param isEntityCMK
	 * @return the hash, or null if both CMKs are null
	 * @throws Exception
	 */
	public static byte[] calculateIntegrityEventHash(byte[] wasEntityCMK, byte[] isEntityCMK) throws Exception{
		//workaround for creation of new entities
		if(wasEntityCMK == null){
			if(isEntityCMK == null){
				return null;
			}
			// A missing side is replaced by NONE_HASH, so creations and deletions still hash. Both
			// missing gives null.
			wasEntityCMK = NONE_HASH;
		}
		//workaround for deletion of new entities
		if(isEntityCMK == null){
			isEntityCMK = NONE_HASH; 
		}
		return KnownGoodHash.calculateHash(wasEntityCMK, isEntityCMK);
	}
	
	public static byte[] getIsEntityCmk(byte[] integrityEventHash, boolean isDeletion){
		if(integrityEventHash == null){
			log.debug("This method cannot work with null arrays.");
			return null;
		}
		// The layout is the was CMK in bytes 0-19 followed by the is CMK in bytes 20-39.
		if(integrityEventHash.length != 40){
			log.debug("This method only works with 40 byte arrays");
			return null;
		}
		if(isDeletion){
			//The deletion hash is the SHA-1 of the first 20 bytes (the WAS Entity CMK)
			//followed by the string "DELETED".
			MessageDigest md;
			try {
				md = MessageDigest.getInstance("SHA-1");
			} catch (NoSuchAlgorithmException e) {
				throw new IllegalStateException("SHA-1 algorithm not available",e);
			}
			md.update(integrityEventHash,0,20);
			md.update("DELETED".getBytes());
			return md.digest();
		}else{
			//The is Entity is the second 20 bytes
			byte[] isCmk = new byte[20];
			System.arraycopy(integrityEventHash, 20, isCmk, 0, 20);
			return isCmk;
		}
	}

	//TODO we should consider caching this per tenant
	public static byte[] calculateEntityHash(AgentEntity e, ILimitedContext context) throws NoSuchAlgorithmException{
		//algorithm
		//1. Create a HashMap<String,String> with all the Entity Attributes with their keys in uppercase
		Map<String,String> base = new HashMap<String,String>();
		for(AgentEntityAttribute a: e.getEntityAttributeList()){
			// Names are uppercased, so attributes differing only in case collapse, and the last
			// one wins.
			base.put(a.getName().toUpperCase(Locale.ENGLISH), a.getValue());
		}
		//2. Remove any disallowed fields
		Set<String> disallowedKeys = getDisallowedKeySets(context).get(e.getType());
		for(String key: disallowedKeys){
			base.remove(key);
		}
		//3. Sort the key, val pairs by value
		StringValueComparator bvc =  new StringValueComparator(base);
		TreeMap<String,String> sortedMap = new TreeMap<String,String>(bvc);
		sortedMap.putAll(base);
		 
		//4. Convert the sorted set to a string with KEYS and VALs
		StringBuilder sb = new StringBuilder();
		// The string is TYPE:KEY:NAME:VALUE..., with no separator between pairs. For example, type
		// "F", key "/a" and SIZE=5 give "F:/a:SIZE:5".
		sb.append(e.getType());
		sb.append(seperator);
		sb.append(e.getKey());
		sb.append(seperator);
		for(String key : sortedMap.keySet()){
			String value = sortedMap.get(key);
			sb.append(key);
			sb.append(seperator);
			sb.append(value);
		}
		//5. Hash it, and return
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		return md.digest(sb.toString().getBytes());
	}
	
	public static String getIsHash(AgentEntity e) throws NoSuchAlgorithmException{
		for(AgentEntityAttribute att: e.getEntityAttributeList()){
			// This is an exact, case-sensitive match on "sha1", unlike the uppercased names used
			// for hashing. The first match wins, and null is returned when there is none.
			if("sha1".equals(att.getName())){
				return att.getValue();
			}
		}
		return null;
	}

	static class StringValueComparator implements Comparator<String>{
	    Map<String, String> base;
	    public StringValueComparator(Map<String, String> base) {
	        this.base = base;
	    }
	    public int compare(String a, String b) {
	        String va = base.get(a);
	        String vb = base.get(b);
	        int c;
	        if (va == null) {
	            c = (vb == null) ? 0 : -1;
	        } else if (vb == null) {
	            c = 1;
	        } else {
	            c = va.compareTo(vb);
	        }
	        return c;
	    }
	}

	/**
	 * Find and return all TES ConfigurationSource Hosts.
	 * @param connection TNSession 
	 * @return A list of Host IDs of the TES AutoTag rules.
	 * @throws SQLException
	 */
	public static List<Integer> getTESHostIDs(TNSession connection) throws SQLException {
		List<Integer> returnList = new ArrayList<Integer>();
		Where whereTES = new Where("CriteriaType", new Integer(2));
		List<AutoTagRule> tesRules = AutoTagRulePeer.doSelect(new Criteria(whereTES), connection);
		// Returns a list, so a host ID appears once for each rule that names it.
		for(AutoTagRule tesRule : tesRules) {
			returnList.add(tesRule.getCriteriaHostID());
		}
		return returnList;
	}


	/**
	 * Gets a list of all the TES sources that have not been paused.
	 * 
	 * @param session
	 * @return A set of host IDs that identify of non-paused TES Hosts.
	 * @throws SQLException
	 */
	public static Set<Integer> getActiveTESSourceList(TNSession session) throws SQLException {
		// Filters only on PauseCollection, not on CriteriaType. The set drops repeated host IDs.
		List<AutoTagRule> list = AutoTagRulePeer.doSelect(new Criteria(new Where("PauseCollection",false)), session);
		Set<Integer> set = new HashSet<Integer>();
		for (AutoTagRule rule : list) {
			set.add(rule.getCriteriaHostID());
		}
		return set;
	}
	
	/**
	 * Pauses all of the AutoTag rules for the given host. It does this by setting the PauseCollection
	 * property for all rules of the given host to TRUE.
	 * 
	 * This does NOT load all of the rules and set them individually; it does it as single query.
	 * 
	 * @param hostID The ID of the Host whose TES sources will be paused.
	 * @param connection The database connection.
	 * @throws SQLException
	 */
	public static void pauseAllCollectionFor(Integer hostID,TNSession connection) throws SQLException {
		Values v = new Values();
		v.add("PauseCollection",Types.BOOLEAN,new Boolean(true));
		Where whereIsHost = new Where("CriteriaHostID",hostID);
		// One UPDATE pauses every rule for the host, whatever its CriteriaType.
		AutoTagRulePeer.doUpdate(v, whereIsHost, connection);
		
	}

}

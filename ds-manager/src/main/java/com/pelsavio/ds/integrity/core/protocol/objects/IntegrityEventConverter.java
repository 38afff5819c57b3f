/*
 * Converts a parsed integrity event, plus the baseline entities and attribute lists supplied in
 * the caller's params map, into a JSONEvent of type INTEGRITY. toJsonEventImpl starts from a map
 * of defaults, overwrites it with event data and entity details, then fills derived fields using
 * the static helpers getKey, getType, getFastHash and getRank. The helpers are public and static,
 * so they can be called on their own with the same change code and entities.
 */
package com.pelsavio.ds.integrity.core.protocol.objects;

import com.pelsavio.ds.events.api.EventType;
import com.pelsavio.ds.integrity.db.Attribute2;
import com.pelsavio.ds.integrity.db.Entity;
import com.pelsavio.ds.integrity.util.IntegrityUtilities;
import com.pelsavio.ds.integrity.util.tes.TESUtilities;
import com.pelsavio.manager.core.events.AbstractProtocolObjectEventConverter;
import com.pelsavio.manager.core.events.IEventUniqueIDGenerator;
import com.pelsavio.manager.core.events.JSONEvent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IntegrityEventConverter extends
		AbstractProtocolObjectEventConverter {
	
	public IntegrityEventConverter(IEventUniqueIDGenerator uniqueIdGenerator) {
		super(uniqueIdGenerator);
	}

	protected final static Log log = LogFactory
			.getLog(IntegrityEventConverter.class);

	public static final String PARAM_SEVERITYTORANKMAP = "severityToRankMap";
	public static final String PARAM_ISENTITY = "isEntity";
	public static final String PARAM_WASENTITY = "wasEntity";
	public static final String PARAM_WASATTRIBUTELIST = "wasAttributeList";
	public static final String PARAM_ISATTRIBUTELIST = "isAttributeList";
	public static final String IM_BASELINE_PARAMS = "imBaselineParams";

	@Override
	public JSONEvent toJsonEventImpl(Map<String, Object> params) {
		// Expects "protocolObject", "hostID", "hostAssetValue", the severity-to-rank map and the
		// baseline sub-map in params; each key in the baseline sub-map is optional and stays null
		// when absent.
		IntegrityEvent imEvent = (IntegrityEvent) params.get("protocolObject");
		Integer hostID = (Integer) params.get("hostID");
        Short hostAssetValue = (Short) params.get("hostAssetValue");
		Map<Integer,Integer> severityToRankMap = (Map) params.get(PARAM_SEVERITYTORANKMAP);
		Map<String, Object> imBaselineParams = (Map)params.get(IM_BASELINE_PARAMS);
		
		// Written back into params before computeUniqueID runs, so the identifier and time are in
		// the map passed to the unique-ID generator.
		params.put("AgentEventIdentifier", imEvent.getIntegrityEventId());
		params.put("eventTime", imEvent.getRecordedTimestamp());
		
		
		Entity isEntity = null;
		if(imBaselineParams.containsKey(PARAM_ISENTITY)){
			isEntity =  (Entity)imBaselineParams.get(PARAM_ISENTITY);
		}
		Entity wasEntity = null;
		if(imBaselineParams.containsKey(PARAM_WASENTITY)){
			wasEntity = (Entity)imBaselineParams.get(PARAM_WASENTITY);
		}
		List<Attribute2> wasAttributeList = null;
		if(imBaselineParams.containsKey(PARAM_WASATTRIBUTELIST)){
			wasAttributeList = (List<Attribute2>)imBaselineParams.get(PARAM_WASATTRIBUTELIST);
		}
		List<Attribute2> isAttributeList = null;
		if(imBaselineParams.containsKey(PARAM_ISATTRIBUTELIST)){
			isAttributeList = (List<Attribute2>)imBaselineParams.get(PARAM_ISATTRIBUTELIST);
		}
		
		// Every later put overwrites a default; fields the event does not supply keep these
		// values.
		Map<String, Object> fields = instantiateMapWithDefaultValues();

		if (params.containsKey("origin")) {
            fields.put("Origin", params.get("origin"));
        }

        // UniqueID is added only when that check passes; it is computed from the whole params map,
        // including the two entries added above.
        if (shouldPopulateUniqueId(params)) {
            fields.put("UniqueID", uniqueIdGenerator.computeUniqueID(params));
        }
        
        fields.put("AgentEventIdentifier", imEvent.getIntegrityEventId());
        fields.put("HostID", hostID);
		// A null severity or change keeps the default of 2, so the Integer casts below and getRank
		// always receive a value.
		fields.put("Severity", imEvent.getSeverity() != null ? imEvent.getSeverity() : fields.get("Severity"));
        fields.put("LogDate", imEvent.getRecordedTimestamp());
        fields.put("IntegrityRuleID", imEvent.getIntegrityRuleId());
        fields.put("Status", imEvent.getStatus());
        fields.put("Change", imEvent.getChange() != null ? imEvent.getChange() : fields.get("Change"));
        putIfNotNull("Process", imEvent.getProcess(), fields);
        putIfNotNull("User", imEvent.getUser(), fields);
        // the user is also stored under the "Uzer" field
        putIfNotNull("Uzer", imEvent.getUser(), fields);
        // The same change code and entities feed "Key" and "Keyy", and "EntityType" and "Type", so
        // each pair always holds equal values.
        fields.put("Key", getKey((Integer) fields.get("Change"), isEntity, wasEntity));
        fields.put("Keyy", getKey((Integer) fields.get("Change"), isEntity, wasEntity));
        fields.put("EntityType", getType((Integer) fields.get("Change"), isEntity, wasEntity));
        fields.put("Type", getType((Integer) fields.get("Change"), isEntity, wasEntity));
        
        byte[] wasCMK = null;
        byte[] isCMK = null;
        
        // Each side is filled in only when its entity exists; a missing side keeps its defaults
        // and leaves its CMK null for the hash below.
        if(isEntity != null){
        	fields.put("IsEntity", isEntity.getEntityID());
        	fields.put("IsHash", isEntity.getIsHash());
        	isCMK = isEntity.getCmk();
        	fields.put("IsKey", isEntity.getKey());
        	fields.put("IsAttributesJson", IntegrityUtilities.getAttributesJsonFromAttribute2List(isAttributeList));
        }
        if(wasEntity != null){
        	fields.put("WasEntity", wasEntity.getEntityID());
        	wasCMK = wasEntity.getCmk();
        	fields.put("WasKey", wasEntity.getKey());
        	fields.put("WasAttributesJson", IntegrityUtilities.getAttributesJsonFromAttribute2List(wasAttributeList));
        }
        
        // calculate the hash of both entities
        try{
        	// Either CMK may be null here; if the calculation throws, the error is logged and
        	// "Cmk" keeps its null default instead of failing the whole conversion.
        	byte[] ieHash = TESUtilities.calculateIntegrityEventHash(wasCMK, isCMK);
        	fields.put("Cmk", ieHash);
        }catch(Exception e){
        	log.error("Caught an exception during calculate integrity event hash:", e);
        }
        
        fields.put("FastHash", getFastHash(isEntity, wasEntity));

        // rank
        
        putHostAssetValue(hostAssetValue, fields);
        // Uses the severity after the default fallback, so an event with no severity is ranked as
        // severity 2.
        fields.put("Rank", getRank((Integer) fields.get("Severity"), severityToRankMap, hostAssetValue));
        
        return new JSONEvent(EventType.INTEGRITY.toString(), fields);
	}

	/**
	 * this function returns the default values for the event specified.
	 */
	protected Map<String, Object> instantiateMapWithDefaultValues() {
		// Defaults cover the fields the converter may leave unset; "Change" and "Severity" both
		// default to 2.
		Map<String, Object> fields = new HashMap<String, Object>();
		
		fields.put("Change", 2);
		fields.put("Cmk", null);
		fields.put("FastHash", "");
		fields.put("IsAttributesJson", "");
		fields.put("IsEntity", null);
		fields.put("IsHash", null);
		fields.put("IsKey", "");
		fields.put("Keyy", "");
		fields.put("Process", "");
		fields.put("Severity", 2);
		fields.put("Status", -1);
		fields.put("Type", "");
		fields.put("Uzer", "");
		fields.put("WasAttributesJson", "");
		fields.put("WasEntity", null);
		fields.put("WasKey", "");
		fields.put("Origin", 0);
		
		return fields;
	}

	/**
	 * Calculate the key value for an event
	 * @param change
	 * @param isEntity
	 * @param wasEntity
	 */
	public static String getKey(int change, Entity isEntity, Entity wasEntity) {
    	// Change 3 uses only the was-entity and change 4 needs both entities; for example, was key
    	// "a" and is key "b" give "a -> b". Every other code takes the is-entity key. When the
    	// needed entity is missing, the result is "".
    	switch(change){
    	case 3:
    		if (wasEntity != null) {
    			return wasEntity.getKey();
    		}
    		break;
    	case 4:
    		if (isEntity != null && wasEntity != null) {
    			return wasEntity.getKey() + " -> " + isEntity.getKey();
    		}
    		break;
    	default:
    		// for the default case, if is entity is not null, just return that value.
    		// otherwise return "".
    		if (isEntity != null) {
    			return isEntity.getKey();
    		}
    	}
    	
    	return "";
    }
	
	/**
	 * Get the object type for an event
	 * @param change
	 * @param isEntity
	 * @param wasEntity
	 */
	public static String getType(int change, Entity isEntity, Entity wasEntity) {
    	// Same case split as getKey, except that change 4 reports only the is-entity type, not a
    	// combined value.
    	switch(change){
    	case 3:
    		if (wasEntity != null) {
    			return wasEntity.getType();
    		}
    		break;
    	case 4:
    		if (isEntity != null && wasEntity != null) {
    			return isEntity.getType();
    		}
    		break;
    	default:
    		// for the default case, if is entity is not null, just return that value.
    		// otherwise return "".
    		if (isEntity != null) {
    			return isEntity.getType();
    		}
    	}
    	
    	return "";
    }
	
	/**
	 * Get the Rank for an event
	 * @param severityValue
	 * @param severityToRankMap
	 * @param hostAssetValue
	 */
	public static Integer getRank(Integer severityValue, Map<Integer,Integer> severityToRankMap, Short hostAssetValue) {
        //get rank multiplier from severityToRankMap. if the severity type is out of range, then just use the nearest rank multiplier.
		int severity = severityValue.intValue();
        // Severity is clamped to 1..4 before lookup, so 0 is treated as 1 and 7 as 4.
        if(severity < 1){
            severity = 1;
        }
        if(severity > 4){
            severity = 4;
        }
        Integer rankMultiplier = severityToRankMap.get(severity);
        
        // A severity with no entry in the map counts as multiplier 1, so the rank then equals the
        // host asset value.
        if(rankMultiplier == null){
        	rankMultiplier = 1;
        }
        
        //multiply the rank multiplier by the host asset value (rank) for the integrity event.
        return hostAssetValue * rankMultiplier;
    }
	
	/**
	 * Combine the fast hash values from two entities
	 * @param isEntity
	 * @param wasEntity
	 */
	public static String getFastHash(Entity isEntity, Entity wasEntity) {
    	// The is-entity hash comes first, then the was-entity hash, and "none" stands in for a
    	// missing entity; for example, no is-entity and a was-hash "ab" give "noneab".
    	String fastHash = "";
    	if(isEntity != null){
    		fastHash = isEntity.getFastHash();
    	}else{
    		fastHash = "none";
    	}
    	if(wasEntity != null){
    		fastHash += wasEntity.getFastHash();
    	}else{
    		fastHash += "none";
    	}
    	
    	return fastHash;
    }
	
}

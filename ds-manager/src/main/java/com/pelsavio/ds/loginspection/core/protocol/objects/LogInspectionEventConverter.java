/*
 * Turns one log inspection event, taken from the context map, into a JSON event of type
 * LOGINSPECTION. toJsonEventImpl reads the event, host ID, host asset value and a level-to-rank
 * map from the context, and writes the event identifier and time back into it. It then starts from
 * a field map holding a default for each OSSEC field, overwrites those defaults with event values,
 * and adds a rank computed from the asset value and the event level.
 */
package com.pelsavio.ds.loginspection.core.protocol.objects;

import com.pelsavio.ds.events.api.EventType;
import com.pelsavio.manager.core.events.AbstractProtocolObjectEventConverter;
import com.pelsavio.manager.core.events.IEventUniqueIDGenerator;
import com.pelsavio.manager.core.events.JSONEvent;

import java.util.HashMap;
import java.util.Map;

public class LogInspectionEventConverter extends AbstractProtocolObjectEventConverter {

    public LogInspectionEventConverter(IEventUniqueIDGenerator uniqueIdGenerator) {
        super(uniqueIdGenerator);
    }

    @Override
    public JSONEvent toJsonEventImpl(Map<String, Object> context) {
        // The casts assume the caller stored these types under these keys; a different type throws
        // ClassCastException. levelToRankMap and hostAssetValue must be non-null, because the rank
        // step below dereferences the map and unboxes the asset value.
        LogInspectionEvent liEvent = (LogInspectionEvent) context.get("protocolObject");
        Integer hostID = (Integer) context.get("hostID");
        Short hostAssetValue = (Short) context.get("hostAssetValue");
        @SuppressWarnings("unchecked")
        Map<Integer, Integer> levelToRankMap = (Map<Integer, Integer>)context.get("levelToRankMap");
        
        // These entries go into the context before computeUniqueID receives it, so they are
        // present when the unique ID is computed.
        context.put("AgentEventIdentifier", liEvent.getLogInspectionEventId());
        context.put("eventTime", liEvent.getRecordedTimestamp());
        
        Map<String, Object> fields = instantiateMapWithDefaultValues();
        
        if (shouldPopulateUniqueId(context)) {
            fields.put("UniqueID", uniqueIdGenerator.computeUniqueID(context));
        }
        // HostID, LogInspectionRuleID and LogDate are put even when their values are null.
        fields.put("AgentEventIdentifier", liEvent.getLogInspectionEventId());
        fields.put("HostID", hostID);
        fields.put("LogInspectionRuleID", liEvent.getLogInspectionRuleId());
        fields.put("LogDate", liEvent.getRecordedTimestamp());

        // For each OSSEC field not overwritten here, the default from
        // instantiateMapWithDefaultValues remains.
        putIfNotNull("OSSEC_Action", liEvent.getAction(), fields);
        putIfNotNull("OSSEC_Command", liEvent.getCommand(), fields);
        putIfNotNull("OSSEC_Data", liEvent.getData(), fields);
        putIfNotNull("OSSEC_DestinationIP", liEvent.getDestinationIP(), fields);
        putIfNotNull("OSSEC_DestinationPort", liEvent.getDestinationPort(), fields);
        putIfNotNull("OSSEC_DestinationUser", liEvent.getDestinationUser(), fields);
        putIfNotNull("OSSEC_FullLog", liEvent.getFullLog(), fields);
        putIfNotNull("OSSEC_Groups", liEvent.getGroups(), fields);
        putIfNotNull("OSSEC_Hostname", liEvent.getHostname(), fields);
        putIfNotNull("OSSEC_ID", liEvent.getId(), fields);
        putIfNotNull("OSSEC_Location", liEvent.getLocation(), fields);
        putIfNotNull("OSSEC_Log", liEvent.getLog(), fields);
        putIfNotNull("OSSEC_ProgramName", liEvent.getProgramName(), fields);
        putIfNotNull("OSSEC_Protocol", liEvent.getProtocol(), fields);
        putIfNotNull("OSSEC_RuleID", liEvent.getRuleId(), fields);
        putIfNotNull("OSSEC_SourceIP", liEvent.getSourceIP(), fields);
        putIfNotNull("OSSEC_SourcePort", liEvent.getSourcePort(), fields);
        putIfNotNull("OSSEC_SourceUser", liEvent.getSourceUser(), fields);
        putIfNotNull("OSSEC_Status", liEvent.getStatus(), fields);
        putIfNotNull("OSSEC_SystemName", liEvent.getSystemName(), fields);
        putIfNotNull("OSSEC_URL", liEvent.getUrl(), fields);
        putIfNotNull("OSSEC_Description", liEvent.getDescription(), fields);
        
        // A null level becomes 0. The level is stored before clamping, so OSSEC_Level can lie
        // outside 0..15 while the rank uses the clamped value. Example: level 20 is stored as 20
        // but ranked as level 15.
        int level = (liEvent.getLevel()==null) ? 0 : liEvent.getLevel();
        fields.put("OSSEC_Level", level);

        putHostAssetValue(hostAssetValue, fields);

        // Compute rank now
        // The rank is computed as asset value * LevelToRank map lookup
        if (level<0) {
            level = 0;
        }
        if (level>15) {
            level = 15; // level should now be in range 0..15
        }
        // Example: asset value 3 and a map entry mapping level 15 to 4 give Rank 12. A level with
        // no map entry uses multiplier 1, so Rank equals the asset value. The int level is
        // autoboxed to an Integer key for the lookup.
        Integer rankMultiplier = levelToRankMap.get(level);

        // Sanity check that the map was populated correctly such that there is a valid entry for level 0 to 15
        if (rankMultiplier == null) {
            rankMultiplier = 1;
        }
        fields.put("Rank", hostAssetValue * rankMultiplier.intValue());
        
        return new JSONEvent(EventType.LOGINSPECTION.toString(), fields);
    }
    
    /**
     * Every OSSEC field starts as an empty string except OSSEC_RuleID and OSSEC_Level, which start
     * at 0, and Origin is 0. Subclasses can override this method to change the defaults.
     */
    protected Map<String, Object> instantiateMapWithDefaultValues() {
        Map<String, Object> fields = new HashMap<String, Object>();
        
        // Default values for the event fields
        fields.put("OSSEC_Action", "");
        fields.put("OSSEC_Command", "");
        fields.put("OSSEC_Data", "");
        fields.put("OSSEC_DestinationIP", "");
        fields.put("OSSEC_DestinationPort", "");
        fields.put("OSSEC_DestinationUser", "");
        fields.put("OSSEC_FullLog", "");
        fields.put("OSSEC_Groups", "");
        fields.put("OSSEC_Hostname", "");
        fields.put("OSSEC_ID", "");
        fields.put("OSSEC_Location", "");
        fields.put("OSSEC_Log", "");
        fields.put("OSSEC_ProgramName", "");
        fields.put("OSSEC_Protocol", "");
        fields.put("OSSEC_RuleID", 0);
        fields.put("OSSEC_Level", 0);
        fields.put("OSSEC_SourceIP", "");
        fields.put("OSSEC_SourcePort", "");
        fields.put("OSSEC_SourceUser", "");
        fields.put("OSSEC_Status", "");
        fields.put("OSSEC_SystemName", "");
        fields.put("OSSEC_URL", "");
        fields.put("OSSEC_Description", "");
        
        //Default entries
        fields.put("Origin", 0);
        
        return fields;
    }
}

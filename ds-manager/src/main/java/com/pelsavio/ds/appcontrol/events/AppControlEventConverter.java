/*
 * Turns one AppControl JSON record, passed in a params map together with host and ruleset values,
 * into an APPCONTROL JSONEvent. toJsonEventImpl reads the record, writes the event time, path,
 * file name, operation type and block reason back into the same params map so the unique ID
 * generator can read them, then overlays the parsed values on a map pre-filled by
 * instantiateMapWithDefaultValues. Optional JSON fields that are absent keep their defaults. The
 * params puts must stay before computeUniqueID is called, because the generator reads those keys.
 */
package com.pelsavio.ds.appcontrol.events;

import com.fasterxml.jackson.databind.JsonNode;
import com.pelsavio.ds.appcontrol.events.AppControlEventConstants.BlockReason;
import com.pelsavio.ds.appcontrol.events.AppControlEventConstants.OperationType;
import com.pelsavio.ds.events.api.EventType;
import com.pelsavio.manager.core.events.AbstractProtocolObjectEventConverter;
import com.pelsavio.manager.core.events.IEventUniqueIDGenerator;
import com.pelsavio.manager.core.events.JSONEvent;
import com.pelsavio.manager.core.events.JsonTokenBatchId;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class AppControlEventConverter extends AbstractProtocolObjectEventConverter {

    /**
     * Defaults for fields the record may lack; BlockReason and Operation default to the UNKNOWN
     * code 0, while HostAssetValue and TagSetID default to null.
     */
    public static final Integer DEFAULT_HOSTID = 0;
    public static final Long DEFAULT_RULESETID = 0L;
    public static final String DEFAULT_PATH = "";
    public static final String DEFAULT_FILENAME = "";
    public static final Long DEFAULT_SIZE = 0L;
    public static final String DEFAULT_SHA256 = "";
    public static final String DEFAULT_SHA1 = "";
    public static final String DEFAULT_MD5 = "";
    public static final Integer DEFAULT_BLOCK_REASON = BlockReason.BLOCK_REASON_UNKNOWN.asInteger();
    public static final Integer DEFAULT_OPERATION = OperationType.OPERATION_UNKNOWN.asInteger();
    public static final String DEFAULT_USER = "";
    public static final String DEFAULT_USER_ID = "";
    public static final String DEFAULT_GROUP_NAME = "";
    public static final String DEFAULT_GROUP_ID = "";
    public static final Integer DEFAULT_PROCESS_ID = 0;
    public static final String DEFAULT_PROCESS_NAME = "";
    public static final Short DEFAULT_HOSTASSETVALUE = null;
    public static final Integer DEFAULT_TAGSETID = null;
    public static final Integer DEFAULT_ORIGIN = 0;
    public static final Integer DEFAULT_REPEATCOUNT = 1;
    public static final Short DEFAULT_AGGREGATION_TYPE = (short) 0;

    public AppControlEventConverter(IEventUniqueIDGenerator uniqueIdGenerator) {
        super(uniqueIdGenerator);
    }

    /**
     * Returns a corresponding JSONEvent for a Map of jsonNode, hostId, hostAssetValue and acRuleSetID. <p>
     *
     * @param params
     * @return JSONEvent
     */
    @Override
    public JSONEvent toJsonEventImpl(Map<String, Object> params) {
        // Jackson's get returns null for a missing key, so operationDate, path, fileName,
        // operationType and pid must all be present or the calls below throw NullPointerException.
        JsonNode jsonNode = (JsonNode) params.get("jsonNode");
        Integer hostID = (Integer) params.get("hostID");
        Short hostAssetValue = (Short) params.get("hostAssetValue");

        Long rulesetID = null;
        // Without this key rulesetID stays null, and the put further down replaces the default 0
        // with null.
        if(params.containsKey("ACRulesetID")) {
            rulesetID = (Long) params.get("ACRulesetID");
        }
        Date logDate = new Date(jsonNode.get("operationDate").asLong());
        String path = jsonNode.get("path").asText();
        String fileName = jsonNode.get("fileName").asText();

        // Matching ignores case: "detectOnly" gives DETECT_ONLY, "block" or "Blocked" gives
        // BLOCKED, and any other text gives UNKNOWN.
        OperationType operationType = OperationType.fromValue(jsonNode.get("operationType").asText());

        // Left null when absent, so the BlockReason field keeps its default 0 instead of being
        // overwritten.
        Integer blockReason = null;
        if(jsonNode.has("blockReason")) {
            blockReason = jsonNode.get("blockReason").asInt();
        }

        //For computing unique id
        params.put("eventTime", logDate);
        params.put("path", path);
        params.put("fileName", fileName);
        params.put("operationType", operationType);
        // An absent block reason is recorded as -1, which keeps it distinct from an explicit 0 in
        // the unique ID inputs.
        params.put("blockReason", blockReason != null ? blockReason.intValue() : -1);

        // Defaults are filled first so every later put overrides them; UniqueID is added only when
        // shouldPopulateUniqueId returns true.
        Map<String, Object> fields = instantiateMapWithDefaultValues();
        if(shouldPopulateUniqueId(params)) {
            fields.put("UniqueID", uniqueIdGenerator.computeUniqueID(params));
        }
        fields.put("jsonToken", (JsonTokenBatchId) params.get("jsonToken"));
        // HostID, HostAssetValue and ACRulesetID are put unconditionally, so a param missing from
        // the map becomes null rather than its default.
        fields.put("HostID", hostID);
        fields.put("HostAssetValue", hostAssetValue);
        fields.put("ACRulesetID", rulesetID);
        fields.put("LogDate", logDate);
        // Stored as the numeric code: DETECT_ONLY is 1, BLOCKED is 2, UNKNOWN is 0.
        fields.put("Operation", operationType.asInteger());
        fields.put("Path", path);
        fields.put("FileName", fileName);
        // Jackson's asInt yields 0 when pid is not a number.
        fields.put("ProcessID", jsonNode.get("pid").asInt());

        // JSON names differ from the stored names, for example size becomes FileSize and procUser
        // becomes UserName.
        if(jsonNode.has("processName")) {
            fields.put("ProcessName", jsonNode.get("processName").asText());
        }
        if(jsonNode.has("sha256")) {
            fields.put("SHA256", jsonNode.get("sha256").asText());
        }
        if(jsonNode.has("sha1")) {
            fields.put("SHA1", jsonNode.get("sha1").asText());
        }
        if(jsonNode.has("md5")) {
            fields.put("MD5", jsonNode.get("md5").asText());
        }
        if(jsonNode.has("size")) {
            fields.put("FileSize", jsonNode.get("size").asLong());
        }
        if(jsonNode.has("procUser")) {
            fields.put("UserName", jsonNode.get("procUser").asText());
        }
        if(jsonNode.has("procUid")) {
            fields.put("UserID", jsonNode.get("procUid").asText());
        }
        if(jsonNode.has("procGroup")) {
            fields.put("GroupName", jsonNode.get("procGroup").asText());
        }
        if(jsonNode.has("procGid")) {
            fields.put("GroupID", jsonNode.get("procGid").asText());
        }
        // Stored as the raw integer from the record, so a value such as 7 is kept as 7.
        if(blockReason != null) {
            fields.put("BlockReason", blockReason);
        }

        return new JSONEvent(EventType.APPCONTROL.toString(), fields);
    }

    /**
     * TagSetID, Origin, RepeatCount and AggregationType are never set by toJsonEventImpl, so their
     * values here, including RepeatCount 1 and AggregationType 0, are what each event carries;
     * LogDate defaults to the current time.
     */
    @Override
    protected Map<String, Object> instantiateMapWithDefaultValues() {
        Map<String, Object> fields = new HashMap<String, Object>();
        fields.put("LogDate", new Date());
        fields.put("HostID", DEFAULT_HOSTID);
        fields.put("ACRulesetID", DEFAULT_RULESETID);
        fields.put("Path", DEFAULT_PATH);
        fields.put("FileName", DEFAULT_FILENAME);
        fields.put("FileSize", DEFAULT_SIZE);
        fields.put("SHA256", DEFAULT_SHA256);
        fields.put("SHA1", DEFAULT_SHA1);
        fields.put("MD5", DEFAULT_MD5);
        fields.put("BlockReason", DEFAULT_BLOCK_REASON);
        fields.put("Operation", DEFAULT_OPERATION);
        fields.put("UserName", DEFAULT_USER);
        fields.put("UserID", DEFAULT_USER_ID);
        fields.put("GroupName", DEFAULT_GROUP_NAME);
        fields.put("GroupID", DEFAULT_GROUP_ID);
        fields.put("ProcessID", DEFAULT_PROCESS_ID);
        fields.put("ProcessName", DEFAULT_PROCESS_NAME);
        fields.put("HostAssetValue", DEFAULT_HOSTASSETVALUE);
        fields.put("TagSetID", DEFAULT_TAGSETID);
        fields.put("Origin", DEFAULT_ORIGIN);
        fields.put("RepeatCount", DEFAULT_REPEATCOUNT);
        fields.put("AggregationType", DEFAULT_AGGREGATION_TYPE);

        return fields;
    }
}

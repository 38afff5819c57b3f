/*
 * Turns one packet-log line, passed in the params map with its recording info and session, into a
 * PACKETLOG JSONEvent, or returns null when the line or its split fields fail validation.
 * toJsonEventImpl fills a map of defaults from instantiateMapWithDefaultValues, then runs the
 * parseAndPut helpers in a fixed order, because later steps read values that earlier ones stored:
 * Type copies Status, the rank multiplier reads PacketFilterID, HostID and Action, and Rank reads
 * FilterSeverityValue. getLogData decodes the hex packet data in field 24, and a unique ID is
 * hashed from a fixed subset of fields when requested. A static counter, shared by all instances,
 * throttles the message about lines with neither filter ID nor status.
 */
package com.pelsavio.ds.network.core.protocol.objects;

import com.pelsavio.ds.events.api.EventType;
import com.pelsavio.ds.network.db.AgentLogRecordingInfo;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.manager.core.events.IEventUniqueIDGenerator;
import com.pelsavio.manager.core.events.JSONEvent;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PacketLogConverter extends AbstractAgentLogConverter {

    protected static final Log log = LogFactory.getLog(PacketLogConverter.class);
    /**
     * Shared by every converter instance, it counts lines where neither the filter ID (field 16)
     * nor the status (field 15) is set, so that only the first such line and every hundredth one
     * after it is logged.
     */
    private static AtomicInteger errorLogCount = new AtomicInteger(0);

    public PacketLogConverter(IEventUniqueIDGenerator uniqueIdGenerator) {
        super(uniqueIdGenerator);
    }

    /**
     * Expects the params keys "logString", "logRecordingInfo" and "tnSession", and reads
     * "tenantID" only when a unique ID is made; logRecordingInfo must be non-null for any line
     * that passes validation, since it is dereferenced from the next checks onward.
     */
    public JSONEvent toJsonEventImpl(Map<String, Object> params) {
        String logString        = (String)params.get("logString");
        AgentLogRecordingInfo logRecordingInfo = (AgentLogRecordingInfo)params.get("logRecordingInfo");
        TNSession session       = (TNSession)params.get("tnSession");

        if (!isValidLogString(logString))
            return null;

        String[] splitLogString = getLogFields(logString);

        if (!isValidSplitLogString(splitLogString))
            return null;

        // A non-numeric field 15 or 16 makes Integer.parseInt throw NumberFormatException here,
        // before any field is parsed. Lines with only the status set, or only a positive filter
        // ID, are not logged.
        if (!isFilterIdSet(splitLogString[16]) && !isStatusSet(splitLogString[15])) {
            // getAndIncrement returns the count before adding one, so counts 0, 100, 200 and so on
            // pass the test: the 1st, 101st and 201st such lines are logged.
            if (errorLogCount.getAndIncrement() % 100 == 0) {
                log.info("Neither filterID nor status were set in packetlog from HostID "+logRecordingInfo.getHostId()+": "+logString);
            }
        }

        // Instantiate map containing event fields
        Map<String, Object> fields = instantiateMapWithDefaultValues();

        parseAndPutLogDateAndDriverTime("LogDate", "DriverTime", splitLogString, fields);
        parseAndPutDirection("Direction", splitLogString, fields);
        parseAndPutFlow("Flow", splitLogString, fields);
        parseAndPutInterface("Interface", splitLogString, fields);
        parseAndPutEthType("Frame", splitLogString, fields);
        parseAndPutSourceMac("SourceMAC", splitLogString, fields);
        parseAndPutDestMac("DestinationMAC", splitLogString, fields);
        parseAndPutProtocol("Protocol", splitLogString, fields);
        parseAndPutFlags("Flags", splitLogString, fields);
        parseAndPutSourceIp("SourceIP", splitLogString, fields);
        parseAndPutSourcePort("SourcePort", splitLogString, fields);
        parseAndPutDestIp("DestinationIP", splitLogString, fields);
        parseAndPutDestPort("DestinationPort", splitLogString, fields);
        parseAndPutPacketSize("PacketSize", splitLogString, fields);
        parseAndPutAction("Action", splitLogString, fields);
        parseAndPutStatus("Status", splitLogString, fields);
        // Must follow parseAndPutStatus, because a line without a positive filter ID takes its
        // Type from the Status already in the map.
        parseAndPutTypeAndFilterID("Type", "PacketFilterID", splitLogString, fields);
        parseAndPutNote("Note", splitLogString, fields);
        parseAndPutDataFlags("DataFlags", splitLogString, fields);

        // DataFlags and DataIndex are put first because the next call reads both back out of the
        // map to parse the packet data.
        parseAndPutDataIndex("DataIndex", splitLogString, fields);
        parseAndPutAgentLogData("PacketLogData", splitLogString, (Integer) fields.get("DataFlags"), (Integer)fields.get("DataIndex"), fields);

        parseAndPutRepeatCountAndLogDate("RepeatCount", "EndLogDate", splitLogString, fields);
        // HostID has to be in the map before parseAndPutRankMultiplier, which passes
        // fields.get("HostID") to the packet-filter lookup.
        parseAndPutHostId("HostID", logRecordingInfo, fields);

        parseAndPutRankMultiplier("FilterSeverityValue", logRecordingInfo, fields, session);
        // The host asset value is narrowed to a short with shortValue, which keeps only the low 16
        // bits of the int.
        putHostAssetValue(Integer.valueOf(logRecordingInfo.getHostAssetValue()).shortValue(), fields);
        // Rank is computed from the FilterSeverityValue that the multiplier step just stored, so
        // these two calls cannot swap.
        parseAndPutRank("Rank", logRecordingInfo, (Short) fields.get("FilterSeverityValue"), fields);

        parseAndPutOrigin("Origin", logRecordingInfo, fields);

        // For lines that fail this format check, the process, thread, container, image, pod and
        // interface-type keys keep their null defaults.
        if (isLogStringAtLeast12_5Format(splitLogString)) {
            parseAndPutProcessID("ProcessID", splitLogString, fields);
            parseAndPutThreadID("ThreadID", splitLogString, fields);
            parseAndPutProcessName("ProcessName", splitLogString, fields);
            parseAndPutContainerID("ContainerID", splitLogString, fields);
            parseAndPutContainerName("ContainerName", splitLogString, fields);
            parseAndPutRepoDigest("RepoDigest", splitLogString, fields);
            parseAndPutImageName("ImageName", splitLogString, fields);
            parseAndPutImageID("ImageID", splitLogString, fields);
            parseAndPutPodID("PodID", splitLogString, fields);
            parseAndPutInterfaceType("InterfaceType", splitLogString, fields);
        }

        //Put the unique ID
        if (shouldPopulateUniqueId(params)) {
            //Create the map of fields that are unique for this log
            Integer tenantId = (Integer) params.get("tenantID");
            // Status, Flow, Frame, Note, Origin, PacketFilterID and the process and container
            // fields are not in this list, so they never enter the map passed to computeUniqueID.
            Map<String, Object> uniqueFields = getUniqueFieldsMap(tenantId,
                    logRecordingInfo.getHostId(),
                    Arrays.asList("Type","Action","Direction","Protocol","LogDate","EndLogDate","SourcePort","SourceIP","SourceMAC","DestinationPort","DestinationIP","DestinationMAC","RepeatCount","Interface","Flags","PacketSize","DataIndex","PacketLogData"),
                    fields);
            //Create unique identifier by hashing the map of relevant values
            fields.put("UniqueID", uniqueIdGenerator.computeUniqueID(uniqueFields));
        }

        return new JSONEvent(EventType.PACKETLOG.toString(), fields);
    }

    /**
     * Keys start with placeholders that stand until a parseAndPut step overwrites them: -1 for
     * Frame, Protocol and Flow, empty strings for addresses and text, 0 for ports, sizes and
     * flags, 1 for Type and RepeatCount, and null for the process and container fields so those
     * keys exist even when the line lacks them.
     */
    protected Map<String, Object> instantiateMapWithDefaultValues() {
        Map<String, Object> fields = new HashMap<String, Object>();

        fields.put("Direction", 0);
        fields.put("Interface", "");
        fields.put("Frame", -1);
        fields.put("SourceMAC", "");
        fields.put("DestinationMAC", "");
        fields.put("Protocol", -1);
        fields.put("Flags", "");
        fields.put("SourceIP", "");
        fields.put("SourcePort", 0);
        fields.put("DestinationIP", "");
        fields.put("DestinationPort", 0);
        fields.put("PacketSize", 0);
        fields.put("Type", 1);
        fields.put("Action", 0);
        fields.put("RepeatCount", 1);
        fields.put("Flow", -1);
        fields.put("Status", 0);
        fields.put("DataFlags", 0);
        fields.put("Origin", 0);
        fields.put("ProcessID", null);
        fields.put("ThreadID", null);
        fields.put("ProcessName", null);
        fields.put("ContainerID", null);
        fields.put("ContainerName", null);
        fields.put("RepoDigest", null);
        fields.put("ImageName", null);
        fields.put("ImageID", null);
        fields.put("PodID", null);
        fields.put("InterfaceType", null);

        return fields;
    }

    /**
     * Field 16 holds the packet filter ID, and an empty field counts as 0. Example: field 16 "42"
     * gives Type 1 and PacketFilterID 42; field 16 "0" with Status 3 already in the map gives Type
     * 3 and PacketFilterID null.
     */
    protected void parseAndPutTypeAndFilterID(String typeKey, String packetFilterIdKey, String[] splitLogString, Map<String, Object> fields) {
        // Parse out PacketFilterID
        int filterID = 0;
        if (!StringUtils.isEmpty(splitLogString[16])) {
            filterID = Integer.parseInt(splitLogString[16]);
        }
        if (filterID > 0) {
            fields.put(typeKey, 1);
            fields.put(packetFilterIdKey, filterID);
        } else {
            fields.put(typeKey, fields.get("Status"));
            fields.put(packetFilterIdKey, null);
        }
    }

    /**
     * Starts from 1 and picks the rank from packetActionToRankMap: the entry under the null key
     * when there is no filter ID, which that map must then hold, or the entry for the filter's
     * action when the counter tracker finds the filter and the map has that action. If bit 0x80 of
     * Action is set, the entry under key 0 wins over both; e.g. Action 0x81 gives 0x81 & 0x80 =
     * 0x80, so key 0 is used. The result is stored as a short.
     */
    @Override
    protected void parseAndPutRankMultiplier(String rankMultiplierKey,
                                                   AgentLogRecordingInfo logRecordingInfo,
                                                   Map<String, Object> fields,
                                                   TNSession session) {

        Integer packetFilterID = (Integer) fields.get("PacketFilterID");
        Map<Integer, Integer> packetActionToRankMap = logRecordingInfo.getPacketActionToRankMap();
        short actionRankValue = 1;

        if (packetFilterID == null) {
            actionRankValue = packetActionToRankMap.get(null).shortValue();
        } else {
            com.pelsavio.ds.network.db.PacketFilter pf = logRecordingInfo.getCounterTracker().getPacketFilter(packetFilterID, (Integer)fields.get("HostID"), session);
            if (pf != null) {
                Integer action = pf.getFilterAction();
                if (packetActionToRankMap.containsKey(action)) {
                    actionRankValue = packetActionToRankMap.get(action).shortValue();
                }
            }
        }

        // Action is cast to Integer, so it must already be in the map; the default 0 from
        // instantiateMapWithDefaultValues covers lines where parsing leaves it unchanged.
        if (((Integer) fields.get("Action") & 0x80) == 0x80) {
            actionRankValue = packetActionToRankMap.get(0).shortValue();
        }

        fields.put(rankMultiplierKey, actionRankValue);
    }

    /**
     * An empty string means unset; otherwise the string must parse as an int, and only values
     * above zero count.
     */
    boolean isFilterIdSet(String filterId) {
        return !StringUtils.isEmpty(filterId) && Integer.parseInt(filterId) > 0;
    }

    /**
     * Any non-zero status counts, negative values included.
     */
    boolean isStatusSet(String status) {
        return !StringUtils.isEmpty(status) && Integer.parseInt(status) != 0;
    }

    @Override
    protected String getAgentLogType() {
        return "f";
    }

    @Override
    protected Object getLogData(String[] splitLogString) {
        byte[] logData = null;
        try {
            // decodeHex rejects odd lengths and non-hex characters with DecoderException; in that
            // case the warning is logged and null is returned instead of throwing.
            logData = Hex.decodeHex(splitLogString[24].toCharArray()); // "data" field
        } catch (DecoderException ex) {
            log.warn("Invalid hex data in packet log 'data' field", ex);
        }
        return logData;
    }

    @Override
    protected String getLogType() {
        return "PacketLog";
    }
}

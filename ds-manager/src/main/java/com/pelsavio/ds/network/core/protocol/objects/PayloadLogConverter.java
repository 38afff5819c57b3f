/*
 * Turns one delimited agent payload log line into a PayloadLog JSONEvent. toJsonEventImpl checks
 * and splits the line, then fills a map preset with defaults by running a fixed sequence of parse
 * helpers that each write one or two keys. Filter, severity and rank values are looked up through
 * the AgentLogRecordingInfo and TNSession taken from params. Several steps read keys written by
 * earlier steps, so the call order matters. A unique ID is added only when requested, built from a
 * fixed subset of the keys.
 */
package com.pelsavio.ds.network.core.protocol.objects;

import com.pelsavio.ds.events.api.EventType;
import com.pelsavio.ds.network.db.AgentLogRecordingInfo;
import com.pelsavio.ds.network.db.PayloadFilter2;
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

public class PayloadLogConverter extends AbstractAgentLogConverter {
    protected static final Log log = LogFactory.getLog(PayloadLogConverter.class);

    /**
     * Shared by every instance and thread. It is incremented only for logs lacking both a filter
     * ID and a status, so the info message fires on the 1st, 101st, 201st such log and so on.
     */
    private static AtomicInteger errorLogCount = new AtomicInteger(0);

    /**
     * Indexes into the split log fields: 19 holds the buffer position, 20 the stream position and
     * 25 the hex text stored as ForwardedSrc.
     */
    protected static final int POSINBUFFER = 19;
    protected static final int POSINSTREAM = 20;
    protected static final int NOTE2_INDEX = 25;

    @Override
    protected String getAgentLogType() {
        return "d";
    }

    @Override
    protected Object getLogData(String[] splitLogString) {
        // Field 24 is the raw data field handed to the base class.
        return splitLogString[24];
    }

    @Override
    protected String getLogType() {
        return "PayloadLog";
    }

    public PayloadLogConverter(IEventUniqueIDGenerator uniqueIdGenerator) {
        super(uniqueIdGenerator);
    }

    public JSONEvent toJsonEventImpl(Map<String, Object> params) {

        String logString = (String) params.get("logString");
        AgentLogRecordingInfo logRecordingInfo = (AgentLogRecordingInfo) params.get("logRecordingInfo");
        TNSession session = (TNSession) params.get("tnSession");

        // An invalid line, or one whose split form fails the check, yields null rather than an
        // event.
        if (!isValidLogString(logString)) return null;

        String[] splitLogString = getLogFields(logString);

        if (!isValidSplitLogString(splitLogString)) return null;

        // Report only every 100th log that has neither a filter ID nor a status set.
        if (!isFilterIdSet(splitLogString[16]) && !isStatusSet(splitLogString[15]) &&
                ((errorLogCount.getAndIncrement() % 100) == 0)) {
            log.info("Neither filterID nor status were set in PayloadLog from HostID " + logRecordingInfo.getHostId()
                    + ": " + logString);
        }

        // Starting from defaults keeps each listed key present even when a later helper does not
        // write it.
        Map<String, Object> fields = instantiateMapWithDefaultValues();

        parseAndPutLogDateAndDriverTime("LogDate", "DriverTime", splitLogString, fields);
        parseAndPutDirection("Direction2", splitLogString, fields);
        parseAndPutFlow("Direction", splitLogString, fields);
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
        parseAndPutPacketSize("IPDatagramLength", splitLogString, fields);
        parseAndPutAction("Action", splitLogString, fields);
        parseAndPutStatus("Status", splitLogString, fields);
        parseAndPutNote("Note", splitLogString, fields);
        parseAndPutDataFlags("PayloadFlags", splitLogString, fields);
        parseAndPutDataIndex("DataIndex", splitLogString, fields);
        // Reads PayloadFlags and DataIndex, which the two previous steps wrote, so those steps
        // must run first; the casts need each value to be an Integer or null.
        parseAndPutAgentLogData("PayloadLogData", splitLogString, (Integer) fields.get("PayloadFlags"),
                (Integer) fields.get("DataIndex"), fields);
        parseAndPutRepeatCountAndLogDate("RepeatCount", "EndLogDate", splitLogString, fields);
        parseAndPutPositionInBuffer("PosInBuffer", splitLogString, fields);
        parseAndPutPositionInStream("PosInStream", splitLogString, fields);
        parseAndPutForwardedSrc("ForwardedSrc", splitLogString, fields);

        parseAndPutInterfaceId("InterfaceID", splitLogString, fields);
        // HostID must be in the map before the next two calls, which look up the payload filter
        // with fields.get("HostID").
        parseAndPutHostId("HostID", logRecordingInfo, fields);
        parseConnectionTypeIdFilterId("ConnectionTypeID", "PayloadFilterID", splitLogString, logRecordingInfo, fields, session);

        // Depends on PayloadFilterID written by parseConnectionTypeIdFilterId just above, and
        // stores the Short that the Rank step casts back.
        parseAndPutRankMultiplier("FilterSeverityValue", logRecordingInfo, fields, session);
        // The asset value is narrowed to short, so a value outside -32768..32767 wraps around.
        Integer hostAssetValue = Integer.valueOf(logRecordingInfo.getHostAssetValue());
        putHostAssetValue(hostAssetValue.shortValue(), fields);

        parseAndPutRank("Rank", logRecordingInfo, (Short) fields.get("FilterSeverityValue"), fields);
        parseAndPutOrigin("Origin", logRecordingInfo, fields);

        // Process, container and image fields are parsed only for lines in the 12.5 layout; for
        // older lines they keep their null defaults.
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

        if (shouldPopulateUniqueId(params)) {
            Integer tenantId = (Integer) params.get("tenantID");
            // This list equals the one in PayloadLogUniqueIDGenerator minus tenantID and hostID,
            // which are passed separately here, so change the two together.
            Map<String, Object> uniqueFields = getUniqueFieldsMap(tenantId, logRecordingInfo.getHostId(),
                    Arrays.asList("Action", "Direction2", "Protocol", "LogDate",
                            "EndLogDate", "SourcePort", "SourceIP", "SourceMAC", "DestinationPort", "DestinationIP", "DestinationMAC", "Interface",
                            "Flags", "DataIndex", "PayloadLogData"),
                    fields);

            fields.put("UniqueID", uniqueIdGenerator.computeUniqueID(uniqueFields));
        }
        return new JSONEvent(EventType.PAYLOADLOG.toString(), fields);
    }

    @Override
    protected void parseAndPutRankMultiplier(String RankMultiplierKey, AgentLogRecordingInfo logRecordingInfo, Map<String, Object> fields, TNSession session) {

        // Null here means the log had no positive filter ID.
        Integer payloadFilterID = (Integer) fields.get("PayloadFilterID");
        Map<Integer, Integer> sevToRank = logRecordingInfo.getSeverityToRankMap();
        short severityRankValue = 1;

        if (payloadFilterID == null) {
            // Without a filter, the rank comes from the map entry under the null key, and Severity
            // keeps its null default.
            severityRankValue = sevToRank.get(null).shortValue();
        } else {
            // This default is used as Severity, with rank 1, when the filter is not found or its
            // severity is null or is not a key in the map.
            short severity = 4;  // default severity
            PayloadFilter2 pf = logRecordingInfo.getCounterTracker().getPayloadFilter(payloadFilterID, (Integer) fields.get("HostID"), session);

            if (pf != null) {
                Integer s = pf.getSeverity();
                // Example: a filter of severity 2 with a map entry 2 -> 5 gives
                // FilterSeverityValue 5 and Severity 2.
                if (sevToRank.containsKey(s) && s != null) {
                    severityRankValue = sevToRank.get(s).shortValue();
                    severity = s.shortValue();
                }
            }
            fields.put("Severity", severity);  // put severity in JSON events
        }
        // The short is boxed to a Short, the type the Rank step casts to.
        fields.put(RankMultiplierKey, severityRankValue);
    }

    /**
     * Defaults are Frame 2048, Protocol 6 and RepeatCount 1. PosInStream is a Long 0, matching the
     * long parse. The optional IDs and 12.5 fields default to null.
     */
    protected Map<String, Object> instantiateMapWithDefaultValues() {
        Map<String, Object> fields = new HashMap<String, Object>();
        fields.put("Direction2", 0);
        fields.put("Interface", "");
        fields.put("InterfaceID", null);
        fields.put("Frame", 2048);
        fields.put("SourceMAC", "");
        fields.put("DestinationMAC", "");
        fields.put("Protocol", 6);
        fields.put("Flags", "");
        fields.put("SourceIP", "");
        fields.put("SourcePort", 0);
        fields.put("DestinationIP", "");
        fields.put("DestinationPort", 0);
        fields.put("IPDatagramLength", 0);
        fields.put("Action", 0);
        fields.put("RepeatCount", 1);
        fields.put("Direction", 0);
        fields.put("Status", 0);
        fields.put("Origin", 0);
        fields.put("PosInBuffer", 0);
        fields.put("PosInStream", 0l);
        fields.put("PayloadFlags", 0);
        fields.put("Severity", null);
        // 12.5 fields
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

    boolean isFilterIdSet(String filterId) {
        // True only for a positive numeric ID; a non-numeric string throws NumberFormatException.
        return !StringUtils.isEmpty(filterId) && Integer.parseInt(filterId) > 0;
    }

    boolean isStatusSet(String status) {
        // Any nonzero value counts as set, negative values included; a non-numeric string throws
        // NumberFormatException.
        return !StringUtils.isEmpty(status) && Integer.parseInt(status) != 0;
    }

    protected void parseConnectionTypeIdFilterId(String typeKey, String payloadFilterIdKey, String[] splitLogString,
                                                 AgentLogRecordingInfo logRecordingInfo, Map<String, Object> fields, TNSession session) {

        // An empty field leaves filterID at 0, which takes the else branch.
        int filterID = 0;
        if (!StringUtils.isEmpty(splitLogString[16])) {
            filterID = Integer.parseInt(splitLogString[16]);
        }
        // Only a positive ID is stored; zero or a negative ID sets both keys to null. A filter
        // that is found supplies the connection type, otherwise that key is null.
        if (filterID > 0) {
            fields.put(payloadFilterIdKey, filterID);
            PayloadFilter2 pf = logRecordingInfo.getCounterTracker().getPayloadFilter(filterID, (Integer) fields.get("HostID"), session);
            if (pf != null) {
                fields.put(typeKey, pf.getConnectionTypeID());
            } else {
                fields.put(typeKey, null);
            }
        } else {
            fields.put(typeKey, null);
            fields.put(payloadFilterIdKey, null);
        }
    }

    protected void parseAndPutPositionInBuffer(String positionInBufferKey, String[] splitLogString,
                                               Map<String, Object> fields) {
        putIntegerIfNotEmpty(positionInBufferKey, splitLogString[POSINBUFFER], fields);
    }

    protected void parseAndPutPositionInStream(String positionInStreamKey, String[] splitLogString,
                                               Map<String, Object> fields) {
        putLongIfNotEmpty(positionInStreamKey, splitLogString[POSINSTREAM], fields);

    }

    protected void parseAndPutForwardedSrc(String note2Key, String[] splitLogString,
                                           Map<String, Object> fields) {
        // An empty field stores null. Otherwise the hex text is decoded to a byte array, so "0a0b"
        // becomes {10, 11}. If decoding fails, a warning is logged and the key is not written.
        if (splitLogString[NOTE2_INDEX].length() > 0) {
            try {
                fields.put(note2Key, Hex.decodeHex(splitLogString[NOTE2_INDEX].toCharArray()));
            } catch (DecoderException ex) {
                log.warn("Invalid hex data in payload log 'note' field", ex);
            }
        } else {
            fields.put(note2Key, null);
        }
    }
}

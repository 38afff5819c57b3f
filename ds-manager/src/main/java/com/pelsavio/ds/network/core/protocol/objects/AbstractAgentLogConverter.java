/*
 * Turns one comma-separated agent log line into a map of named event fields; subclasses supply the
 * log type, the payload parsing and the rank multiplier. The helpers expect an array from
 * getLogFields that has passed isValidSplitLogString. Most parseAndPut helpers read one fixed
 * position of that array and write into the shared fields map under a key the caller names; the
 * host ID, rank and origin come from the AgentLogRecordingInfo instead. Most fields sit at a
 * constant index from the start, but the repeat count, first-seen time and log date sit at an
 * offset from the end. getUniqueFieldsMap then reduces chosen fields to comparable values
 * alongside the tenant and host IDs.
 */
package com.pelsavio.ds.network.core.protocol.objects;

import com.dranotix.commoncore.util.NoNullHashMap;
import com.pelsavio.ds.network.db.AgentLogRecordingInfo;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.manager.core.events.AbstractProtocolObjectEventConverter;
import com.pelsavio.manager.core.events.IEventUniqueIDGenerator;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractAgentLogConverter extends AbstractProtocolObjectEventConverter {
	protected static final Log log = LogFactory.getLog(AbstractAgentLogConverter.class);

	/**
	 * A line needs at least 28 parts to pass isValidSplitLogString; reading indexes 28 to 35 needs
	 * more parts than that, which isLogStringAtLeast12_5Format checks for as 38 or more.
	 */
	protected static final int NUM_FIELDS_IN_70_FORMAT = 28;
	protected static final int NUM_FIELDS_IN_12_5_FORMAT = 38;

	protected static final int LOGTYPE_INDEX = 0;
	protected static final int DIRECTION_INDEX = 1;
	protected static final int FLOW_INDEX = 2;
	protected static final int INTERFACE_INDEX = 3;
	protected static final int ETHTYPE_INDEX = 4;
	protected static final int SOURCEMAC_INDEX = 5;
	protected static final int DESTINATIONMAC_INDEX = 6;
	protected static final int PROTOCOL_INDEX = 7;
	protected static final int FLAGS_INDEX = 8;
	protected static final int SOURCEIP_INDEX = 9;
	protected static final int SOURCEPORT_INDEX = 10;
	protected static final int DESTINATIONIP_INDEX = 11;
	protected static final int DESTINATIONPORT_INDEX = 12;
	protected static final int PACKETSIZE_INDEX = 13;
	protected static final int ACTION_INDEX = 14;
	protected static final int STATUS_INDEX = 15;
	protected static final int FILTERID_INDEX = 16;
	protected static final int INTERFACEID_INDEX = 17;
	protected static final int NOTE_INDEX = 18;
	/**
	 * Indexes 19, 20, 22 and 25 have no constant and are not read here.
	 */
	protected static final int PAYLOADFLAGS_INDEX = 21;
	protected static final int DATAINDEX_INDEX = 23;
	protected static final int DATA_INDEX = 24;
	protected static final int PROCESSID_INDEX = 26;
	protected static final int THREADID_INDEX = 27;
	protected static final int PROCESSNAME_INDEX = 28;
	protected static final int CONTAINERID_INDEX = 29;
	protected static final int CONTAINERNAME_INDEX = 30;
	protected static final int REPODIGEST_INDEX = 31;
	protected static final int IMAGENAME_INDEX = 32;
	protected static final int IMAGEID_INDEX = 33;
	protected static final int PODID_INDEX = 34;
	protected static final int INTERFACETYPE_INDEX = 35;
	/**
	 * These are offsets from the end of the array: for n parts, the log date is at n-1, the time
	 * first seen at n-2 and the repeat count at n-3.
	 */
	protected static final int REPEATCOUNT_INDEX_FROM_END = 3;
	protected static final int TIMEFIRSTSEEN_INDEX_FROM_END = 2;
	protected static final int LOGDATE_INDEX_FROM_END = 1;

	/**
	 * These are the values parseAndPutInterfaceType stores for the raw strings "0", "1" and "7".
	 */
	public static final Integer INTERFACETYPE_HOST = 0;
	public static final Integer INTERFACETYPE_VIRTUAL = 1;
	public static final Integer INTERFACETYPE_UNRECOGNIZED = 7;

	/**
	 * Subclasses return the parsed payload, or null when it is missing or invalid;
	 * parseAndPutAgentLogData logs a null instead of storing it.
	 */
	protected abstract Object getLogData(String[] splitLogString);

	/*
	 * Provides the driver log type string.
	 */
	protected abstract String getAgentLogType();

	/*
	 * Provides the current log type.
	 */
	protected abstract String getLogType();

	/*
	 * Parses the log rank multiplier for the specific log type and puts it into the fields.
	 */
	protected abstract void parseAndPutRankMultiplier(String rankKey, AgentLogRecordingInfo recordInfo, Map<String,
			Object> fields, TNSession session);

	protected boolean isValidSplitLogString(String[] splitLogString) {
		// The length check runs first, so the type comparison never indexes a null or short array.
		if (!isLogStringAtLeast70Format(splitLogString)) {
			log.warn("Unexpected Agent log format. Got less than [" + NUM_FIELDS_IN_70_FORMAT + "] parts. The log string is likely malformed.");
			return false;
		} else if (!splitLogString[LOGTYPE_INDEX].equals(getAgentLogType())) {
			log.warn("Parsing a " + getLogType() + " , but the log type is [" + splitLogString[0] + "], cannot continue");
			return false;
		}

		return true;
	}

	/**
	 * String.split drops trailing empty strings, so a line ending in empty fields yields fewer
	 * parts; for example "a , b,c" gives [a, b, c].
	 */
	protected String[] getLogFields(String logString) {
		// rm whitespace surrounding ','s
		return logString.split("\\s*,\\s*");
	}

	protected void parseAndPutAgentLogData(String dataKey, String[] splitLogString, int payloadFlags, Integer dataIndex, Map<String, Object> fields) {
		// only continue when one of the 'have data' flags (0x10, 0x08) is set
		if ((payloadFlags & 0x18) == 0) {
			return;
		}
		// A null dataIndex stops here even though only the 0x08 branch below reads data; with 0x10
		// set alone, nothing is stored either way.
		if (dataIndex == null) {
			log.warn("Log 'have data' flag is set, but dataIndex is null.");
			return;
		}

		if ((payloadFlags & 8) != 0) {
			Object logData = null;
			// An empty data field skips getLogData, so logData stays null and falls into the
			// missing-data branch.
			if (splitLogString[DATA_INDEX].length() > 0) {
				logData = getLogData(splitLogString);
			}

			if (logData == null) {
				// Flag 0x01 only picks the log level: without it a missing payload is logged as a
				// warning, and with it as a debug message.
				if ((payloadFlags & 1) == 0) {
					log.warn("Log data is missing or invalid, flags: " + payloadFlags);
				} else {
					//not having binary data is usually okay.
					log.debug("Log data is missing or invalid, flags: " + payloadFlags);
				}
			} else {
				fields.put(dataKey, logData);
			}
		}
	}

	protected boolean isValidLogString(String logString) {
		// Requires a non-empty string with at least one comma; it does not count fields, which
		// isValidSplitLogString does after splitting.
		return !StringUtils.isEmpty(logString) && logString.contains(",");
	}

	protected boolean isLogStringAtLeast70Format(String[] splitLogString) {
		return splitLogString != null && splitLogString.length >= NUM_FIELDS_IN_70_FORMAT;
	}

	protected boolean isLogStringAtLeast12_5Format(String[] splitLogString) {
		return splitLogString != null && splitLogString.length >= NUM_FIELDS_IN_12_5_FORMAT;
	}

	/**
	 * An empty value leaves the key unset; a non-numeric one throws NumberFormatException to the
	 * caller, because parseInt is not guarded here.
	 */
	protected void putIntegerIfNotEmpty(String key, String value, Map<String, Object> fields) {
		if (value.length() > 0) {
			fields.put(key, Integer.parseInt(value));
		}
	}

	protected void putLongIfNotEmpty(String key, String value, Map<String, Object> fields) {
		if (value.length() > 0) {
			fields.put(key, Long.parseLong(value));
		}
	}

	/**
	 * match is a regular expression for String.replaceAll; the callers pass " " and ":", so "00 1a
	 * 2b" is stored as "00:1a:2b".
	 */
	protected void replaceAndPut(String key, String value, Map<String, Object> fields, String match, String replacement) {
		fields.put(key, value.replaceAll(match, replacement));
	}

	protected void parseAndPutLogDateAndDriverTime(String logDateKey, String timeKey, String[] splitLogString, Map<String, Object> fields) {
		// The last field is a time in microseconds; dividing by 1000 gives the milliseconds Date
		// expects, so 1500000 becomes Date(1500), while timeKey keeps the raw value.
		long microSecondTime = Long.parseLong(splitLogString[splitLogString.length - LOGDATE_INDEX_FROM_END]);
		fields.put(logDateKey, new Date(microSecondTime / 1000));
		fields.put(timeKey, microSecondTime);
	}

	protected void parseAndPutDirection(String key, String[] splitLogString, Map<String, Object> fields) {
		// Only "1" and "0" are recognised; any other value leaves the key unset.
		if (splitLogString[DIRECTION_INDEX].equals("1")) {
			fields.put(key, 1);
		} else if (splitLogString[DIRECTION_INDEX].equals("0")) {
			fields.put(key, 0);
		}
	}

	protected void parseAndPutFlow(String key, String[] splitLogString, Map<String, Object> fields) {
		// Same rule as direction: only "1" or "0" is stored.
		if (splitLogString[FLOW_INDEX].equals("1")) {
			fields.put(key, 1);
		} else if (splitLogString[FLOW_INDEX].equals("0")) {
			fields.put(key, 0);
		}
	}

	protected void parseAndPutInterface(String key, String[] splitLogString, Map<String, Object> fields) {
		replaceAndPut(key, splitLogString[INTERFACE_INDEX], fields, " ", ":");
	}

	protected void parseAndPutEthType(String key, String[] splitLogString, Map<String, Object> fields) {
		String ethType = splitLogString[ETHTYPE_INDEX];
		// Known names map case-insensitively to their EtherType numbers in decimal, for example
		// "IPv6" to 34525 (0x86DD).
		if (ethType.equalsIgnoreCase("IP")) {
			fields.put(key, 2048);
		} else if (ethType.equalsIgnoreCase("IPv6")) {
			fields.put(key, 34525);
		} else if (ethType.equalsIgnoreCase("ARP")) {
			fields.put(key, 2054);
		} else if (ethType.equalsIgnoreCase("REVARP")) {
			fields.put(key, 32821);
		} else if (ethType.equalsIgnoreCase("NETBEUI")) {
			fields.put(key, 33169);
		} else {
			try {
				// Other values are read as hexadecimal with or without a 0x prefix, so "0x0806"
				// and "806" both give 2054; an empty value leaves the key unset, and unparsable
				// text is logged and skipped.
				if (ethType.length() > 0) {
					if (ethType.startsWith("0x")) {
						fields.put(key, Integer.parseInt(ethType.substring(2), 16));
					} else {
						fields.put(key, Integer.parseInt(ethType, 16));
					}
				}
			} catch (Exception e) {
				log.warn("Exception caught parsing log field for value '" + ethType + "', ignoring.", e);
			}
		}
	}

	protected void parseAndPutSourceMac(String key, String[] splitLogString, Map<String, Object> fields) {
		replaceAndPut(key, splitLogString[SOURCEMAC_INDEX], fields, " ", ":");
	}

	protected void parseAndPutDestMac(String key, String[] splitLogString, Map<String, Object> fields) {
		replaceAndPut(key, splitLogString[DESTINATIONMAC_INDEX], fields, " ", ":");
	}

	protected void parseAndPutProtocol(String key, String[] splitLogString, Map<String, Object> fields) {
		// Matching ignores case because the value is uppercased first; named protocols map to
		// their IP protocol numbers, for example "udp" to 17.
		String protocol = StringUtils.upperCase(splitLogString[PROTOCOL_INDEX]);
		Integer protocolValue = null;
		switch (protocol) {
			case "TCP":
				protocolValue = 6;
				break;
			case "UDP":
				protocolValue = 17;
				break;
			case "ICMP":
				protocolValue = 1;
				break;
			case "ICMPV6":
				protocolValue = 58;
				break;
			case "IGMP":
				protocolValue = 2;
				break;
			case "GGP":
				protocolValue = 3;
				break;
			case "PUP":
				protocolValue = 12;
				break;
			case "IDP":
				protocolValue = 22;
				break;
			case "ND":
				protocolValue = 77;
				break;
			case "RAW":
				protocolValue = 255;
				break;
			case "IP":
				// "IP" stores 0 directly and leaves protocolValue null, so the check after the
				// switch adds nothing more.
				fields.put(key, 0);
				break;
			case "":
				// An empty field is stored as -1 rather than left unset.
				protocolValue = -1;
				break;
			default:
				try {
					//for the rest protocol try to parse.
					if (protocol.length() > 0) {
						// Numeric text such as "47" is stored as 47; other text is logged and
						// leaves the key unset.
						protocolValue = Integer.parseInt(protocol);
					}
				} catch (Exception e) {
					log.warn("Exception caught parsing log field for protocol '" + protocol + "', ignoring.", e);
				}
		}
		if (protocolValue != null) {
			fields.put(key, protocolValue);
		}
	}

	protected void parseAndPutFlags(String key, String[] splitLogString, Map<String, Object> fields) {
		// Flags, IPs, and process and thread IDs are stored as the raw strings.
		fields.put(key, splitLogString[FLAGS_INDEX]);
	}

	protected void parseAndPutSourceIp(String sourceIpKey, String[] splitLogString, Map<String, Object> fields) {
		fields.put(sourceIpKey, splitLogString[SOURCEIP_INDEX]);
	}

	protected void parseAndPutSourcePort(String sourcePortKey, String[] splitLogString, Map<String, Object> fields) {
		// Ports, packet size, status, data flags, data index and interface ID all go through
		// putIntegerIfNotEmpty, so an empty field is simply absent from the map.
		putIntegerIfNotEmpty(sourcePortKey, splitLogString[SOURCEPORT_INDEX], fields);
	}

	protected void parseAndPutDestIp(String destIpKey, String[] splitLogString, Map<String, Object> fields) {
		fields.put(destIpKey, splitLogString[DESTINATIONIP_INDEX]);
	}

	protected void parseAndPutDestPort(String destPortKey, String[] splitLogString, Map<String, Object> fields) {
		putIntegerIfNotEmpty(destPortKey, splitLogString[DESTINATIONPORT_INDEX], fields);
	}

	protected void parseAndPutPacketSize(String packetSizeKey, String[] splitLogString, Map<String, Object> fields) {
		putIntegerIfNotEmpty(packetSizeKey, splitLogString[PACKETSIZE_INDEX], fields);
	}

	protected void parseAndPutAction(String actionKey, String[] splitLogString, Map<String, Object> fields) {
		// Unlike the other numeric fields, action has no empty check, so an empty or non-numeric
		// value throws NumberFormatException.
		fields.put(actionKey, Integer.parseInt(splitLogString[ACTION_INDEX]));
	}

	protected void parseAndPutStatus(String statusKey, String[] splitLogString, Map<String, Object> fields) {
		putIntegerIfNotEmpty(statusKey, splitLogString[STATUS_INDEX], fields);
	}

	protected void parseAndPutNote(String noteKey, String[] splitLogString, Map<String, Object> fields) {
		// The note is hex-decoded and kept as raw bytes; an empty field stores an explicit null,
		// while bad hex logs a warning and leaves the key unset.
		if (splitLogString[NOTE_INDEX].length() > 0) {
			try {
				fields.put(noteKey, Hex.decodeHex(splitLogString[NOTE_INDEX].toCharArray()));
			} catch (DecoderException ex) {
				log.warn("Invalid hex data in payload log 'note' field", ex);
			}
		} else {
			fields.put(noteKey, null);
		}
	}

	protected void parseAndPutDataFlags(String dataFlagsKey, String[] splitLogString, Map<String, Object> fields) {
		putIntegerIfNotEmpty(dataFlagsKey, splitLogString[PAYLOADFLAGS_INDEX], fields);
	}

	protected void parseAndPutDataIndex(String dataIndexKey, String[] splitLogString, Map<String, Object> fields) {
		putIntegerIfNotEmpty(dataIndexKey, splitLogString[DATAINDEX_INDEX], fields);
	}

	protected void parseAndPutRepeatCountAndLogDate(String repeatCountKey, String durationKey, String[] splitLogString, Map<String, Object> fields) {
		// grab the repeat count
		int repeatCount = Integer.parseInt(splitLogString[splitLogString.length - REPEATCOUNT_INDEX_FROM_END]);
		// A count of 1 or less stores neither key; above 1, the first-seen microsecond time is
		// turned into a Date under durationKey the same way as the log date.
		if (repeatCount > 1) {
			fields.put(repeatCountKey, repeatCount);

			fields.put(durationKey,
					new Date(Long.parseLong(splitLogString[splitLogString.length - TIMEFIRSTSEEN_INDEX_FROM_END]) / 1000));
		}
	}

	protected void parseAndPutHostId(String hostIdKey, AgentLogRecordingInfo recordInfo, Map<String, Object> fields) {
		fields.put(hostIdKey, recordInfo.getHostId());
	}

	protected void parseAndPutRank(String rankKey, AgentLogRecordingInfo recordInfo, short rankMultiplier, Map<String, Object> fields) {
		// Rank is the host's asset value times the subclass's multiplier, so 10 and 3 give 30.
		fields.put(rankKey, recordInfo.getHostAssetValue() * rankMultiplier);
	}

	protected void parseAndPutOrigin(String originKey, AgentLogRecordingInfo recordInfo, Map<String, Object> fields) {
		fields.put(originKey, recordInfo.getOrigin());
	}

	protected void parseAndPutInterfaceId(String interfaceIdKey, String[] splitLogString, Map<String, Object> fields) {
		putIntegerIfNotEmpty(interfaceIdKey, splitLogString[INTERFACEID_INDEX], fields);
	}

	protected void parseAndPutProcessID(String key, String[] splitLogString, Map<String, Object> fields) {
		fields.put(key, splitLogString[PROCESSID_INDEX]);
	}

	protected void parseAndPutThreadID(String key, String[] splitLogString, Map<String, Object> fields) {
		fields.put(key, splitLogString[THREADID_INDEX]);
	}

	protected void parseAndPutProcessName(String key, String[] splitLogString, Map<String, Object> fields) {
		parseAndPutValue(key, PROCESSNAME_INDEX, splitLogString, fields);
	}

	protected void parseAndPutContainerID(String key, String[] splitLogString, Map<String, Object> fields) {
		parseAndPutValue(key, CONTAINERID_INDEX, splitLogString, fields);
	}

	protected void parseAndPutContainerName(String key, String[] splitLogString, Map<String, Object> fields) {
		parseAndPutValue(key, CONTAINERNAME_INDEX, splitLogString, fields);
	}

	protected void parseAndPutRepoDigest(String key, String[] splitLogString, Map<String, Object> fields) {
		parseAndPutValue(key, REPODIGEST_INDEX, splitLogString, fields);
	}

	protected void parseAndPutImageName(String key, String[] splitLogString, Map<String, Object> fields) {
		parseAndPutValue(key, IMAGENAME_INDEX, splitLogString, fields);
	}

	protected void parseAndPutImageID(String key, String[] splitLogString, Map<String, Object> fields) {
		parseAndPutValue(key, IMAGEID_INDEX, splitLogString, fields);
	}

	protected void parseAndPutPodID(String key, String[] splitLogString, Map<String, Object> fields) {
		parseAndPutValue(key, PODID_INDEX, splitLogString, fields);
	}

	protected void parseAndPutInterfaceType(String key, String[] splitLogString, Map<String, Object> fields) {
		// Only "0", "1" and "7" are stored, as the INTERFACETYPE constants; any other value leaves
		// the key unset.
		if (splitLogString[INTERFACETYPE_INDEX].equals("0")) {
			fields.put(key, INTERFACETYPE_HOST);
		} else if (splitLogString[INTERFACETYPE_INDEX].equals("1")) {
			fields.put(key, INTERFACETYPE_VIRTUAL);
		} else if (splitLogString[INTERFACETYPE_INDEX].equals("7")) {
			fields.put(key, INTERFACETYPE_UNRECOGNIZED);
		}
	}

	/**
	 * Works like parseAndPutNote, but the decoded bytes become a String in the platform default
	 * charset; an empty field stores null, and bad hex logs a warning and leaves the key unset.
	 */
	protected void parseAndPutValue(String field, int index, String[] splitLogString, Map<String, Object> fields) {
		if (splitLogString[index].length() > 0) {
			try {
				fields.put(field, new String(Hex.decodeHex(splitLogString[index].toCharArray())));
			} catch (DecoderException ex) {
				log.warn("Invalid hex data in payload log " + field + " field", ex);
			}
		} else {
			fields.put(field, null);
		}
	}

	/**
	 * Builds the values that identify an event: the tenant and host IDs plus each named field
	 * normalised to a comparable form.
	 */
	protected Map<String, Object> getUniqueFieldsMap(Integer tenantId, Integer hostId, List<String> uniqueFieldNames, Map<String, Object> fields) {
		final Map<String, Object> uniqueFields = new NoNullHashMap();
		uniqueFields.put("tenantID", tenantId);
		uniqueFields.put("hostID", hostId);

		for (String uniqueFieldName : uniqueFieldNames) {
			// A null or absent field such as "note" is stored as "nullnote", so different missing
			// fields stay distinct.
			if (fields.get(uniqueFieldName) != null) {
				if (fields.get(uniqueFieldName) instanceof Date) {
					// Dates become epoch milliseconds and byte arrays become Strings, so equal
					// contents give equal values.
					uniqueFields.put(uniqueFieldName, ((Date) fields.get(uniqueFieldName)).getTime());
				} else if (fields.get(uniqueFieldName) instanceof byte[]) {
					uniqueFields.put(uniqueFieldName, new String((byte[]) fields.get(uniqueFieldName)));
				} else {
					uniqueFields.put(uniqueFieldName, fields.get(uniqueFieldName));
				}
			} else {
				// null values are replaced by a per-field placeholder string
				uniqueFields.put(uniqueFieldName, "null" + uniqueFieldName);
			}
		}
		return uniqueFields;
	}

	/**
	 * Subclasses pass the ID generator straight to AbstractProtocolObjectEventConverter.
	 */
	protected AbstractAgentLogConverter(IEventUniqueIDGenerator theEventUniqueIDGenerator) {
		super(theEventUniqueIDGenerator);
	}
}

/*
 * Wraps one packet event's property map and exposes its fields through typed getters keyed by
 * property name. It turns numeric codes into display strings through a ResourceManager and lookup
 * providers, and can write the record as a CSV row or as a JSONEvent. The expected order is:
 * construct from EventProperties, optionally call populateHex with the raw packet bytes, call
 * populateSummaryFields, then read the summary getters or call toCSV or getJsonEventForSns. The
 * summary strings and the hex/hexBytes pair are instance state set by those calls and shared by
 * every output method; they are not recomputed when properties change.
 */
package com.pelsavio.ds.network.events;

import com.microsoft.sqlserver.jdbc.StringUtils;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.util.DateUtilities;
import com.dranotix.commoncore.util.HexStringUtilities;
import com.dranotix.manager.core.notifications.ISnsEvent;
import com.dranotix.manager.core.tagging.TagSummaryProvider;
import com.dranotix.manager.core.util.HostNameProvider;
import com.pelsavio.ds.events.api.EventProperties;
import com.pelsavio.ds.events.api.EventType;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.search.PayloadLogSearchConverter;
import com.pelsavio.ds.network.util.ConnectionTypeNameProvider;
import com.pelsavio.ds.network.util.DPINameProvider;
import com.pelsavio.ds.platform.objects.AssetPath;
import com.pelsavio.ds.platform.objects.PlatformAssetPaths;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.utils.io.CsvWriter;
import com.pelsavio.manager.core.events.JSONEvent;

import java.nio.charset.Charset;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@SuppressWarnings("deprecation")
public class PayloadLogJSONEvent extends AgentLogJSONEvent implements ISnsEvent {
	protected static final Log log = LogFactory.getLog(PayloadLogJSONEvent.class);

	public static final Resource USED_WITH_IPS = new Resource(NetworkPluginConstants.NAMESPACE, "eventProperties.usedWith.ips");

	private static final String APPLICATION_TYPE = "ApplicationType";
	private static final String PACKET_DATA = "PacketData";
	private static final String FLOW = "Flow";
	private static final String DIRECTION = "Direction";
	
	/**
	 * Severity codes run from 1 (low) to 4 (critical); the default and minimum are both the low
	 * value.
	 */
	public static final int SEVERITY_LOW = 1;
	public static final int SEVERITY_MEDIUM = 2;
	public static final int SEVERITY_HIGH = 3;
	public static final int SEVERITY_CRITICAL = 4;
	public static final int SEVERITY_DEFAULT = SEVERITY_LOW;
	public static final int SEVERITY_MIN = SEVERITY_LOW;
	public static final int SEVERITY_MAX = SEVERITY_CRITICAL;

	/**
	 * Both fields stay empty strings until populateSummaryFields assigns them; their getters check
	 * the populated state first.
	 */
	private String summaryConnectionTypeName = "";
	private String summarySeverity = "";

	/**
	 * Every getter below reads from the property map copied here, so a key missing from ep
	 * surfaces as whatever the typed property accessor yields for an absent key.
	 */
	public PayloadLogJSONEvent(EventProperties ep) {
		this.setProperties(ep.getProperties());
	}

	public Long getPayloadLogID() {
		return this.getPropertyAsLong("PayloadLogID");
	}
	public Date getLogDate() {
		return this.getPropertyAsDate("LogDate");
	}
	public Integer getHostID() {
		return this.getPropertyAsInteger("HostID");
	}
	/**
	 * Reads the property stored under the DIRECTION key ("Direction"), while getDirection reads
	 * "Direction2"; the JSON output keeps that pairing under its FLOW and DIRECTION keys.
	 */
	public int getFlow() {
		return this.getPropertyAsInteger(DIRECTION);
	}
	public String getInterface() {
		return this.getPropertyAsString("Interface");
	}
	public String getSourceMAC() {
		return this.getPropertyAsString("SourceMAC");
	}
	public String getDestinationMAC() {
		return this.getPropertyAsString("DestinationMAC");
	}
	public int getProtocol() {
		return this.getPropertyAsInteger("Protocol");
	}
	public String getFlags() {
		return this.getPropertyAsString("Flags");
	}
	public String getSourceIP() {
		return this.getPropertyAsString("SourceIP");
	}
	public int getSourcePort() {
		return this.getPropertyAsInteger("SourcePort");
	}
	public String getDestinationIP() {
		return this.getPropertyAsString("DestinationIP");
	}
	public int getDestinationPort() {
		return this.getPropertyAsInteger("DestinationPort");
	}
	/**
	 * Packet size is the IP datagram length property, read through getIPDatagramLength.
	 */
	public int getPacketSize() {
		return getIPDatagramLength();
	}
	public int getIPDatagramLength() {
		return this.getPropertyAsInteger("IPDatagramLength");
	}
	public int getAction() {
		return this.getPropertyAsInteger("Action");
	}
	public int getStatus() {
		return this.getPropertyAsInteger("Status");
	}
	public Integer getPayloadFilterID() {
		return this.getPropertyAsInteger("PayloadFilterID");
	}
	public Integer getInterfaceID() {
		return this.getPropertyAsInteger("InterfaceID");
	}
	public byte[] getNote() {
		return this.getPropertyAsByteArray("Note");
	}
	public int getPositionInBuffer() {
		return this.getPropertyAsInteger("PosInBuffer");
	}
	public long getPositionInStream() {
		return this.getPropertyAsLong("PosInStream");
	}
	public int getDataFlags() {
		return this.getPropertyAsInteger("PayloadFlags");
	}
	/**
	 * The agent-log data ID is the payload-log data ID, so the generic accessor and
	 * isRawPacketDataAvailable both test the same property.
	 */
	public Long getAgentLogDataID() {
		return getPayloadLogDataID();
	}
	public Long getPayloadLogDataID() {
		return this.getPropertyAsLong("PayloadLogDataID");
	}
	public Integer getDataIndex() {
		return this.getPropertyAsInteger("DataIndex");
	}
	public int getRepeatCount() {
		return this.getPropertyAsInteger("RepeatCount");
	}
	public Date getEndLogDate() {
		return this.getPropertyAsDate("EndLogDate");
	}
	public Integer getConnectionTypeID() {
		return this.getPropertyAsInteger("ConnectionTypeID");
	}
	public String getConnectionTypeName() {
		return this.getPropertyAsString("ConnectionTypeName");
	}
	public Integer getRank() {
		return this.getPropertyAsInteger("Rank");
	}
	public Short getHostAssetValue() {
		return this.getPropertyAsShort("HostAssetValue");
	}
	public Short getFilterSeverityValue() {
		return this.getPropertyAsShort("FilterSeverityValue");
	}
	public Integer getSeverity() {
		return this.getPropertyAsInteger("Severity");
	}
	public int getDirection() {
		return this.getPropertyAsInteger("Direction2");
	}
	public Long getDriverTime() {
		return this.getPropertyAsLong("DriverTime");
	}
	public int getFrame() {
		return this.getPropertyAsInteger("Frame");
	}
	public byte[] getForwardedSrc() {
		return this.getPropertyAsByteArray("ForwardedSrc");
	}
	/**
	 * Decodes the forwarded-source bytes as UTF-8 and returns an empty string when the property is
	 * null, so CSV output never holds a null for this column.
	 */
	public String getForwardedSrcString() {
		if (null == getForwardedSrc()) {
			return "";
		} 
		return new String(getForwardedSrc(), Charset.forName("UTF-8"));
	}
	public String getHostName() {
		return this.getPropertyAsString("HostName");
	}
	public String getTags() {
		return this.getPropertyAsString("Tags");
	}
	public Integer getHostGroupID() {
		return this.getPropertyAsInteger("HostGroupID");
	}
	public String getHostGroupName() {
		return this.getPropertyAsString("HostGroupName");
	}
	public Integer getHostSecurityPolicyID() {
		return this.getPropertyAsInteger("HostSecurityPolicyID");
	}
	public String getHostSecurityPolicyName() {
		return this.getPropertyAsString("HostSecurityPolicyName");
	}
	public String getHostInstanceID() {
		return this.getPropertyAsString("HostInstanceID");
	}
	public String getHostCloudType() {
		return this.getPropertyAsString("HostCloudType");
	}
	public String getHostCloudRegion() {
		return this.getPropertyAsString("HostCloudRegion");
	}
	public String getHostOwnerID() {
		return this.getPropertyAsString("HostOwnerID");
	}
	public String getHostVCUUID() {
		return this.getPropertyAsString("HostVCUUID");
	}
	public String getHostAgentVersion() {
		return this.getPropertyAsString("HostAgentVersion");
	}
	public String getHostOS() {
		return this.getPropertyAsString("HostOS");
	}
	public String getHostAgentGUID() {
		return this.getPropertyAsString("HostAgentGUID");
	}
	public Integer getInterfaceType() {
		return this.getPropertyAsInteger("InterfaceType");
	}
	public String getProcessID() {
		return getPropertyAsString("ProcessID");
	}
	public String getThreadID() {
		return getPropertyAsString("ThreadID");
	}
	public String getProcessName() {
		return getPropertyAsString("ProcessName");
	}
	public String getContainerID() {
		return getPropertyAsString("ContainerID");
	}
	public String getContainerName() {
		return getPropertyAsString("ContainerName");
	}
	public String getRepoDigest() {
		return getPropertyAsString("RepoDigest");
	}
	public String getImageName() {
		return getPropertyAsString("ImageName");
	}
	public String getImageID() {
		return getPropertyAsString("ImageID");
	}
	public String getPodID() {
		return getPropertyAsString("PodID");
	}
	/**
	 * Goes through validateSummaryFieldsPopulated before returning, because the value exists only
	 * after populateSummaryFields has run.
	 */
	public String getSummarySeverity() {
		validateSummaryFieldsPopulated();
		return summarySeverity;
	}
	public String getSummaryConnectionTypeName(){
		validateSummaryFieldsPopulated();
		return summaryConnectionTypeName;
	}
	/**
	 * Returns the same property as getPayloadLogID, but as a Number.
	 */
	public Number getID(){
		return getPropertyAsNumber("PayloadLogID");
	}
	public boolean isRawPacketDataAvailable() {
		return null != getPayloadLogDataID();
	}
	/**
	 * Picks one of four icons from two tests: a repeat count above 1 and a non-null payload data
	 * ID. For example, a count of 3 with a data ID gives the repeated-with-data icon, and a count
	 * of 1 without one gives the plain event icon.
	 */
	public String getIcon(){
		if (getRepeatCount()> 1) {
			if (getPayloadLogDataID() == null) {
				return PlatformAssetPaths.ICON_MULTI_EVENT.getEffectivePath();
			} else {
				return new AssetPath(NetworkPluginConstants.NAMESPACE, "images/icons/generic_repeated_event_w_data.svg").getEffectivePath();
			}
		} else {
			if (getPayloadLogDataID() == null) {
				return PlatformAssetPaths.ICON_EVENT.getEffectivePath();
			} else {
				return new AssetPath(NetworkPluginConstants.NAMESPACE, "images/icons/generic_event_w_data.svg").getEffectivePath();
			}
		}
	}
	public String getAgentLogDataAsHex() {
		return hex;
	}
	public byte[] getAgentLogData() {
		return hexBytes;
	}
	/**
	 * True when the ACTION_WOULDHAVE bit is set in the action value, whatever the other bits hold;
	 * fetchSummaryAction uses the same test for its suppressed prefix.
	 */
	public boolean isDetectionOnly() {
		return ((this.getAction() & ACTION_WOULDHAVE) == ACTION_WOULDHAVE);
	}
	/*
	 * Stores the raw bytes and their hex string form for easier transport and reading
	 */
	public void populateHex(byte[] hexBytes) {
		// The array is stored as given, including null. A null or empty array leaves the hex
		// string empty, and a non-empty one becomes each byte's toHex form joined in order. This
		// hex string is what toCSV writes to the data column and what the JSON event carries as
		// PacketData.
		this.hexBytes = hexBytes;
		StringBuilder hexLine = new StringBuilder();
		if (hexBytes != null && hexBytes.length > 0) {
			for (int i=0; i<hexBytes.length; i++) {
				hexLine.append(HexStringUtilities.toHex(hexBytes[i]));
			}
		}
		this.hex = hexLine.toString();
	}

	/**
	 * When forwarding events and an agent GUID is present, the stored HostName is returned
	 * unchanged and hostIdExists is left alone. Otherwise the provider resolves the host ID, with
	 * the stored name passed as a fallback, and records whether that host exists.
	 */
	String fetchSummaryHostname(HostNameProvider hnp, boolean forEventForwarding, Locale locale) {
		if (forEventForwarding && !StringUtils.isEmpty(getHostAgentGUID())) {
			return getHostName();
		} else {
			Integer hostID = getHostID();
			String name = hnp.getName(hostID, locale, getHostName());
			hostIdExists = hnp.doesExist(hostID);
			return name;
		}
	}
	
	/**
	 * When forwarding with a non-empty stored reason, that text wins. Otherwise a positive filter
	 * ID is resolved through the provider, which also sets summaryFilterIdExists. A missing or
	 * non-positive ID falls back to the status code.
	 */
	String fetchSummaryReason(ResourceManager rm, DPINameProvider np, boolean forEventForwarding, Locale locale) {
		String reason = getReason();
		if (forEventForwarding && !StringUtils.isEmpty(reason)) {
			return reason;
		} else {
			Integer payloadFilterID = getPayloadFilterID();
			if (payloadFilterID != null && payloadFilterID > 0) {
				reason = np.getName(payloadFilterID, locale, reason);
				summaryFilterIdExists = np.doesExist(payloadFilterID);
			} else {
				// containStatus receives the raw status, but the resource key uses its absolute
				// value. For example, status -5 gives key "all.payloadLog.status.5" when
				// recognised, and otherwise the generic error text followed by " 5".
				if (PayloadLogSearchConverter.containStatus(getStatus())) {
					reason = rm.getString("all.payloadLog.status." + Math.abs(getStatus()));
				} else {
					reason = rm.getString("all.payloadLog.error") + " " + Math.abs(getStatus());
				}
			}
			return reason;
		}
	}

	/**
	 * Uses a stored connection type name if there is one. If not, a positive filter ID is
	 * required; the stored connection type ID is used when it is positive, and otherwise the
	 * provider looks it up from the filter ID. Every other path, including a null lookup result,
	 * ends in the localized N/A string.
	 */
	String fetchSummaryConnectionTypeName(DPINameProvider np, ConnectionTypeNameProvider ctnp, Locale locale) {
		String name = getConnectionTypeName();
		if (name != null) {
			return name;
		} else {
			Integer payloadFilterID = getPayloadFilterID();
			if (payloadFilterID != null && payloadFilterID > 0) {
				Integer localConnectionTypeID = getConnectionTypeID();
				Integer connectionTypeID;
				if (localConnectionTypeID != null && localConnectionTypeID > 0) {
					connectionTypeID = localConnectionTypeID;
				} else {
					connectionTypeID = np.getConnectionTypeID(getPayloadFilterID());
				}
				if (connectionTypeID != null) {
					name = ctnp.getName(connectionTypeID, locale);
					return name;
				}
			}
		}
		return PlatformResources.NA.getString(locale);
	}

	String fetchSummaryLogDate(TNSession session) {
		return DateUtilities.getDatetimeWithSeconds(session, getLogDate());
	}

	String fetchSummaryEndLogDate(TNSession session) {
		return DateUtilities.getDatetimeWithSeconds(session, getEndLogDate());
	}

	/**
	 * A repeat count above 1 yields a formatted message built from the count and the formatted end
	 * date. Counts of 0 or 1 return defaultValue, which populateSummaryFields passes as the
	 * localized N/A.
	 */
	String fetchSummaryRepeatCount(ResourceManager rm, String defaultValue, TNSession session) {
		int repeatCount = getRepeatCount();
		if (repeatCount > 1) {
			return rm.format("all.payloadLog.repeated", new Object[]{repeatCount, DateUtilities.getDatetimeWithSeconds(session, getEndLogDate())});
		} else {
			return defaultValue;
		}
	}

	/**
	 * Follows the same two tests as getIcon. Data plus repeats gives the combined message with the
	 * count, data alone gives the data-available text, repeats alone gives the repeated text, and
	 * neither gives an empty string.
	 */
	String fetchSummaryIconTooltip(ResourceManager rm) {
		if (getPayloadLogDataID() != null && getRepeatCount() > 1) {
			return rm.format("all.payloadLog.payloadDataAvailableAndRepeatedLog", new Object[]{getRepeatCount()});
		} else if (getPayloadLogDataID() != null) {
			return rm.getString("all.payloadLog.payloadDataAvailable");
		} else if (getRepeatCount() > 1) {
			return rm.format("all.payloadLog.repeatedLog", new Object[]{getRepeatCount()});
		} else {
			return "";
		}
	}

	/**
	 * The resource key is the raw direction integer appended to a fixed prefix. For example,
	 * direction 1 looks up "all.payloadLog.direction.1", so every value that can occur needs a
	 * matching resource entry.
	 */
	String fetchSummaryDirection(ResourceManager rm) {
		return rm.getString("all.payloadLog.direction." + getDirection());
	}

	String fetchSummaryFlow(ResourceManager rm) {
		return rm.getString("all.payloadLog.flow." + getFlow());
	}

	/**
	 * Known protocol constants map to fixed names, and PROTOCOL_NA maps to the caller's N/A text.
	 * Any other value n becomes the localized "other" label, a space and n in decimal.
	 */
	String fetchSummaryProtocol(ResourceManager rm, String nA) {
		int protocol = getProtocol();
		switch (protocol){
		case PROTOCOL_NA:
			return nA;
		case PROTOCOL_ICMP:
			return "ICMP";
		case PROTOCOL_IGMP:
			return "IGMP";
		case PROTOCOL_GGP:
			return "GGP";
		case PROTOCOL_TCP:
			return "TCP";
		case PROTOCOL_PUP:
			return "PUP";
		case PROTOCOL_UDP:
			return "UDP";
		case PROTOCOL_IDP:
			return "IDP";
		case PROTOCOL_ICMPv6:
			return "ICMPv6";
		case PROTOCOL_ND:
			return "ND";
		default:
			return rm.getString("all.payloadLog.other") + " " + getProtocol();
		}
	}

	/**
	 * A frame matching neither constant is shown as the "other" label plus four upper-case hex
	 * digits of its low 16 bits. For example, -1 masks to 0xffff and shows "FFFF", while a small
	 * value whose hex form is "806" is zero-padded to "0806".
	 */
	String fetchSummaryFrame(ResourceManager rm) {
		int frame = getFrame();
		switch (frame) {
		case FRAME_IP:
			return "IP";
		case FRAME_IPv6:
			return "IPv6";
		default:
			String fx = Integer.toHexString(frame & 0xffff);
			while (fx.length() < 4) {
				fx = "0" + fx;
			}
			return rm.getString("all.payloadLog.other") + " " + fx.toUpperCase();
		}
	}

	String fetchSummaryAction(ResourceManager rm) {
		// The would-have bit only adds a prefix and is then cleared, so the switch sees the base
		// action. For example, ACTION_BLOCK combined with ACTION_WOULDHAVE yields the suppressed
		// prefix followed by the block text.
		String suppressedString = "";
		if ((getAction() & ACTION_WOULDHAVE) == ACTION_WOULDHAVE) {
			suppressedString = rm.getString("all.payloadLog.action.suppressed") + " ";
		}
		int action = getAction() & (~ACTION_WOULDHAVE);
		// The fail-open bit is treated the same way: it sets a prefix and is cleared from action
		// before the switch.
		if ((action & ACTION_FAILOPEN) == ACTION_FAILOPEN) {
			suppressedString = rm.getString("all.payloadLog.action.failopen") + " ";
			action = action & (~ACTION_FAILOPEN);
		}
		switch (action) {
		case ACTION_BLOCK: 
			return suppressedString + rm.getString("all.payloadLog.action.block");
		case ACTION_RESET: 
			return suppressedString + rm.getString("all.payloadLog.action.reset");
		case ACTION_INSERT: 
			return suppressedString + rm.getString("all.payloadLog.action.insert");
		case ACTION_DELETE: 
			return suppressedString + rm.getString("all.payloadLog.action.delete");
		case ACTION_REPLACE: 
			return suppressedString + rm.getString("all.payloadLog.action.replace");
		case ACTION_LOG: 
			return suppressedString + rm.getString("all.payloadLog.action.log");
		// A value left over that matches no single action constant produces an empty string and
		// drops any prefix.
		default:
			return "";
		}
	}

	/**
	 * A null rank gives defaultValue; any other rank is printed in decimal.
	 */
	String fetchSummaryRank(String defaultValue) {
		Integer rank = getRank();
		if (rank != null) {
			return String.valueOf(rank);
		} else {
			return defaultValue;
		}
	}

	String fetchSummaryOrigin(Locale locale) {
		return PlatformResources.getOriginResource(this.getOrigin()).getString(locale);
	}

	/**
	 * The key uses the plural "payloadLogs" prefix followed by the severity number, so severity 3
	 * looks up "all.payloadLogs.severity.3". A null severity returns defaultValue.
	 */
	String fetchSummarySeverity(ResourceManager rm, String defaultValue) {
		Integer filterSeverity = getSeverity();
		if (filterSeverity != null) {
			return rm.getString("all.payloadLogs.severity." + filterSeverity);
		}
		else {
			return defaultValue;
		}
	}

	/**
	 * A null interface type gives an empty string; otherwise the number selects a resource key
	 * under "all.payloadLog.interfaceType.".
	 */
	String fetchSummaryInterfaceType(ResourceManager rm) {
		String interfaceTypePacketlog = "";
		Integer interfaceType = getInterfaceType();
		if (interfaceType != null) {
			interfaceTypePacketlog = rm.getString("all.payloadLog.interfaceType." + interfaceType);
		} else {
			interfaceTypePacketlog = "";
		}
		return interfaceTypePacketlog;
	}

	/**
	 * Same as the full overload with forEventForwarding set to false, so host name and reason are
	 * always resolved through the providers.
	 */
	public void populateSummaryFields(ResourceManager rm, HostNameProvider hnp, DPINameProvider np, ConnectionTypeNameProvider ctnp, TagSummaryProvider tg, TNSession session) throws SQLException {
		populateSummaryFields(rm, hnp, np, ctnp, tg, false, session);
	}

	/**
	 * The locale comes from rm, and the N/A text is computed once and reused as the default for
	 * repeat count, protocol, rank and severity. summaryFieldsPopulated is set only after every
	 * field is assigned, so an exception partway through (for example a SQLException) leaves the
	 * flag unset while some fields may already be filled.
	 */
	public void populateSummaryFields(ResourceManager rm, HostNameProvider hnp, DPINameProvider np, ConnectionTypeNameProvider ctnp, TagSummaryProvider tg, boolean forEventForwarding, TNSession session) throws SQLException {
		Locale locale = rm.getLocale();
		String nA = PlatformResources.NA.getString(locale);
		summaryHostname = fetchSummaryHostname(hnp, forEventForwarding, locale);
		summaryReason = fetchSummaryReason(rm, np, forEventForwarding, locale);
		summaryConnectionTypeName = fetchSummaryConnectionTypeName(np, ctnp, locale);

		// Tag summary is filled by the inherited setSummaryTags with the same forwarding flag and
		// session.
		setSummaryTags(tg, forEventForwarding, session);

		summaryLogDate = fetchSummaryLogDate(session);
		summaryEndLogDate = fetchSummaryEndLogDate(session);
		summaryRepeatCount = fetchSummaryRepeatCount(rm, nA, session);
		summaryIconTooltip = fetchSummaryIconTooltip(rm);
		summaryDirection = fetchSummaryDirection(rm);
		summaryFlow = fetchSummaryFlow(rm);
		summaryProtocol = fetchSummaryProtocol(rm, nA);
		summaryFrame = fetchSummaryFrame(rm);
		summaryAction = fetchSummaryAction(rm);
		// Source and destination addresses are copied unchanged, and the ports are turned into
		// decimal strings.
		summarySourceIP = getSourceIP();
		summarySourcePort = String.valueOf(getSourcePort());
		summaryDestinationIP = getDestinationIP();
		summaryDestinationPort = String.valueOf(getDestinationPort());
		summaryRank = fetchSummaryRank(nA);
		summaryOrigin = fetchSummaryOrigin(locale);
		summarySeverity = fetchSummarySeverity(rm, nA);
		summaryInterfaceType = fetchSummaryInterfaceType(rm);

		summaryFieldsPopulated = true;
	}

	/**
	 * Writes 40 localized column titles. The order must match the 40 values that toCSV writes, so
	 * a column added or moved in one method must change in the other.
	 */
	public static void writeHeaderRow(CsvWriter out, ResourceManager rm) throws Exception{
		out.writeLine(new String[]{
				rm.getString("payloadLogs.column.time"),
				rm.getString("payloadLogs.column.driverTime"),
				rm.getString("payloadLogs.column.host"),
				rm.getString("payloadLogs.column.reason"),
				rm.getString("payloadLogs.column.tags"),
				rm.getString("payloadLogs.column.connectionType"),
				rm.getString("payloadLogs.column.action"),
				rm.getString("payloadLogs.column.rank"),
				rm.getString("payloadLogs.column.direction"),
				rm.getString("payloadLogs.column.flow"),
				rm.getString("payloadLogs.column.interface"),
				rm.getString("payloadLogs.column.protocol"),
				rm.getString("payloadLogs.column.flags"),
				rm.getString("payloadLogs.column.sourceIP"),
				rm.getString("payloadLogs.column.sourceMAC"),
				rm.getString("payloadLogs.column.sourcePort"),
				rm.getString("payloadLogs.column.destinationIP"),
				rm.getString("payloadLogs.column.destinationMAC"),
				rm.getString("payloadLogs.column.destinationPort"),
				rm.getString("payloadLogs.column.packetSize"),
				rm.getString("payloadLogs.column.note"),
				rm.getString("payloadLogs.column.repeatCount"),
				rm.getString("payloadLogs.column.endTime"),
				rm.getString("payloadLogs.column.positionInBuffer"),
				rm.getString("payloadLogs.column.positionInStream"),
				rm.getString("payloadLogs.column.dataflags"),
				rm.getString("payloadLogs.column.dataindex"),
				rm.getString("payloadLogs.column.data"),
				rm.getString("payloadLogs.column.summaryOrigin"),
				rm.getString("payloadLogs.column.forwardedSrc"),
				rm.getString("payloadLogs.column.processID"),
				rm.getString("payloadLogs.column.threadID"),
				rm.getString("payloadLogs.column.processName"),
				rm.getString("payloadLogs.column.containerID"),
				rm.getString("payloadLogs.column.containerName"),
				rm.getString("payloadLogs.column.repoDigest"),
				rm.getString("payloadLogs.column.imageName"),
				rm.getString("payloadLogs.column.imageID"),
				rm.getString("payloadLogs.column.podID"),
				rm.getString("payloadLogs.column.interfaceType"),
		});
	}

	/**
	 * Reads summary getters and the hex field, so populateSummaryFields, and populateHex if packet
	 * data is wanted, must run first. A null driver time prints as "null" through String.valueOf,
	 * while a null data index or interface type becomes an empty cell.
	 */
	public void toCSV(CsvWriter out) throws Exception{
		out.writeLine(new String[]{
				getSummaryLogDate(),
				String.valueOf(getDriverTime()),
				getSummaryHostname(),
				getSummaryReason(),
				getSummaryTags(),
				getSummaryConnectionTypeName(),
				getSummaryAction(),
				getSummaryRank(),
				getSummaryDirection(),
				getSummaryFlow(),
				getInterface(),
				getSummaryProtocol(),
				getFlags(),
				getSummarySourceIP(),
				getSourceMAC(),
				getSummarySourcePort(),
				getSummaryDestinationIP(),
				getDestinationMAC(),
				getSummaryDestinationPort(),
				Integer.valueOf(getPacketSize()).toString(),
				getNoteString(),
				String.valueOf(getRepeatCount()),
				getSummaryEndLogDate(),
				String.valueOf(getPositionInBuffer()),
				String.valueOf(getPositionInStream()),
				String.valueOf(getDataFlags()),
				getDataIndex() == null ? "": String.valueOf(getDataIndex()),
				hex,
				getSummaryOrigin(),
				getForwardedSrcString(),
				getProcessID(),
				getThreadID(),
				getProcessName(),
				getContainerID(),
				getContainerName(),
				getRepoDigest(),
				getImageName(),
				getImageID(),
				getPodID(),
				getInterfaceType() == null ? "": String.valueOf(getInterfaceType()),
		});
	}

	/**
	 * Builds a field map through the inherited addField, pairing raw values with their localized
	 * summary strings (for example Action and ActionString). It therefore needs
	 * populateSummaryFields to have run. EventID carries the payload log ID, ApplicationType
	 * carries the connection type name, and PacketData carries the hex string from populateHex.
	 */
	@Override
	public JSONEvent getJsonEventForSns() {
		Map<String, Object>  fields = new HashMap<String, Object>();

		addField(fields, "EventID", getPayloadLogID());
		addField(fields, "HostAssetValue", getHostAssetValue());
		addField(fields, "HostID", getHostID());
		addField(fields, "LogDate", getLogDate());
		addField(fields, "Origin", getOrigin());
		addField(fields, "OriginString", getSummaryOrigin());
		addField(fields, "Rank", getRank());
		addField(fields, "Reason", getSummaryReason());
		addField(fields, "Severity", getSeverity());
		addField(fields, "SeverityString", getSummarySeverity());
		addField(fields, "Action", getAction());
		addField(fields, "ActionString", getSummaryAction());
		addField(fields, APPLICATION_TYPE, getSummaryConnectionTypeName());
		addField(fields, "DataIndex", getDataIndex());
		addField(fields, "DestinationIP", getDestinationIP());
		addField(fields, "DestinationMAC", getDestinationMAC());
		addField(fields, "DestinationPort", getDestinationPort());
		addField(fields, FLOW, getFlow());
		addField(fields, DIRECTION, getDirection());
		addField(fields, "DirectionString", getSummaryDirection());
		addField(fields, "DriverTime", getDriverTime());
		addField(fields, "EndLogDate", getEndLogDate());
		addField(fields, "Flags", getFlags());
		addField(fields, "FlowString", getSummaryFlow());
		addField(fields, "ForwardedSrc", getForwardedSrc());
		addField(fields, "Frame", getFrame());
		addField(fields, "FrameString", getSummaryFrame());
		addField(fields, "Interface", getInterface());
		addField(fields, "IPDatagramLength", getIPDatagramLength());
		addField(fields, "Note", getNote());
		addField(fields, PACKET_DATA, hex);
		addField(fields, "PayloadFlags", getDataFlags());
		addField(fields, "PosInBuffer", getPositionInBuffer());
		addField(fields, "PosInStream", getPositionInStream());
		addField(fields, "Protocol", getProtocol());
		addField(fields, "ProtocolString", getSummaryProtocol());
		addField(fields, "RepeatCount", getRepeatCount());
		addField(fields, "SourceIP", getSourceIP());
		addField(fields, "SourceMAC", getSourceMAC());
		addField(fields, "SourcePort", getSourcePort());
		addField(fields, "Status", getStatus());
		addField(fields, "Tags", getSummaryTags());
		addField(fields, "Hostname", getSummaryHostname());
		addField(fields, "HostGroupID", getHostGroupID());
		addField(fields, "HostGroupName", getHostGroupName());
		addField(fields, "HostSecurityPolicyID", getHostSecurityPolicyID());
		addField(fields, "HostSecurityPolicyName", getHostSecurityPolicyName());
		addField(fields, "HostInstanceID", getHostInstanceID());
		addField(fields, "HostCloudType", getHostCloudType());
		addField(fields, "HostCloudRegion", getHostCloudRegion());
		addField(fields, "HostOwnerID", getHostOwnerID());
		addField(fields, "HostVCUUID", getHostVCUUID());
		addField(fields, "HostAgentVersion", getHostAgentVersion());
		addField(fields, "HostOS", getHostOS());
		addField(fields, "HostAgentGUID", getHostAgentGUID());
		addField(fields, "ProcessID", getProcessID());
		addField(fields, "ThreadID", getThreadID());
		addField(fields, "ProcessName", getProcessName());
		addField(fields, "ContainerID", getContainerID());
		addField(fields, "ContainerName", getContainerName());
		addField(fields, "RepoDigest", getRepoDigest());
		addField(fields, "ImageName", getImageName());
		addField(fields, "ImageID", getImageID());
		addField(fields, "PodID", getPodID());
		addField(fields, "InterfaceType", getInterfaceType());

		// The event type name comes from EventType.PAYLOADLOG, so receivers see every record from
		// this class under that one type.
		return new JSONEvent(EventType.PAYLOADLOG.toString(), fields);
	}
}

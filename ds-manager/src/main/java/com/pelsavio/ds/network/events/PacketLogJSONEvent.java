/*
 * Wraps one packet log record, held as a name-keyed property map taken from EventProperties, and
 * turns it into display text, CSV rows and a notification event. Typed accessors read raw values
 * from that map by key. populateSummaryFields resolves host and filter names through the supplied
 * providers, localizes codes through the ResourceManager and the session locale, and stores the
 * resulting strings in inherited summary fields. The hostname summary is computed before the
 * reason, because reasons for non-packet types embed it. toCSV and writeHeaderRow must emit their
 * columns in the same positional order, and getJsonEventForSns builds the notification payload by
 * pairing raw codes with their summary text.
 */
package com.pelsavio.ds.network.events;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.util.DateUtilities;
import com.dranotix.commoncore.util.HexStringUtilities;
import com.dranotix.manager.core.notifications.ISnsEvent;
import com.dranotix.manager.core.tagging.TagSummaryProvider;
import com.dranotix.manager.core.util.HostNameProvider;
import com.pelsavio.ds.events.api.EventProperties;
import com.pelsavio.ds.events.api.EventType;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.util.FirewallNameProvider;
import com.pelsavio.ds.platform.objects.AssetPath;
import com.pelsavio.ds.platform.objects.PlatformAssetPaths;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.utils.io.CsvWriter;
import com.pelsavio.manager.core.events.JSONEvent;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.axis.utils.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@SuppressWarnings({"squid:S00131", "squid:S1067"})
public class PacketLogJSONEvent extends AgentLogJSONEvent implements ISnsEvent {

    protected static final Log log = LogFactory.getLog(PacketLogJSONEvent.class);
    // Type code for which fetchSummaryReason resolves the reason from the packet filter; every
    // other Type value goes through the static reason lookup in assignedTypeBasedSummaryReason.
    public static final int TYPE_PACKET = 1;
    public static final Resource USED_WITH_FIREWALL = new Resource(NetworkPluginConstants.NAMESPACE, "eventProperties.usedWith.firewall");
    
    // Takes the property map from the given EventProperties; every accessor below reads its value
    // from that map by the key named in its body.
    public PacketLogJSONEvent(EventProperties ep) {
        setProperties(ep.getProperties());
    }
    
    // Accessors from here on read one property each by key, converted to the declared type; none
    // of them caches or derives anything.
    public Long getPacketLogID() {
        return this.getPropertyAsLong("PacketLogID");
    }
    
    @Override
    public Date getLogDate() {
        return this.getPropertyAsDate("LogDate");
    }
    
    @Override
    public Integer getHostID() {
        return this.getPropertyAsInteger("HostID");
    }

    @Override
    public String getHostName() {
        return this.getPropertyAsString("HostName");
    }
    
    @Override
    public int getDirection() {
        return this.getPropertyAsInteger("Direction");
    }

    @Override
    public String getInterface() {
        return this.getPropertyAsString("Interface");
    }
    
    @Override
    public int getFrame() {
        return this.getPropertyAsInteger("Frame");
    }
    
    @Override
    public String getSourceMAC() {
        return this.getPropertyAsString("SourceMAC");
    }
    
    @Override
    public String getDestinationMAC() {
        return this.getPropertyAsString("DestinationMAC");
    }
    
    @Override
    public int getProtocol() {
        return this.getPropertyAsInteger("Protocol");
    }
    
    @Override
    public String getFlags() {
        return this.getPropertyAsString("Flags");
    }
    
    @Override
    public String getSourceIP() {
        return this.getPropertyAsString("SourceIP");
    }
    
    @Override
    public String getDestinationIP() {
        return this.getPropertyAsString("DestinationIP");
    }
    
    @Override
    public int getSourcePort() {
        return this.getPropertyAsInteger("SourcePort");
    }
    
    @Override
    public int getDestinationPort() {
        return this.getPropertyAsInteger("DestinationPort");
    }
    
    @Override
    public int getPacketSize() {
        return this.getPropertyAsInteger("PacketSize");
    }

    public Integer getType() {
        return this.getPropertyAsInteger("Type");
    }
    
    @Override
    public int getAction() {
        return this.getPropertyAsInteger("Action");
    }

    public Integer getPacketFilterID() {
        return this.getPropertyAsInteger("PacketFilterID");
    }
    
    @Override
    public int getRepeatCount() {
        return this.getPropertyAsInteger("RepeatCount");
    }
    
    @Override
    public Date getEndLogDate() {
        return this.getPropertyAsDate("EndLogDate");
    }
    
    @Override
    public Integer getRank() {
        return this.getPropertyAsInteger("Rank");
    }
    
    @Override
    public Short getHostAssetValue() {
        return this.getPropertyAsShort("HostAssetValue");
    }

    public Short getFilterSeverityValue() {
        return this.getPropertyAsShort("FilterSeverityValue");
    }

    @Override
    public int getFlow() {
        return this.getPropertyAsInteger("Flow");
    }
    
    @Override
    public int getStatus() {
        return this.getPropertyAsInteger("Status");
    }

    @Override
    public byte[] getNote() {
        return this.getPropertyAsByteArray("Note");
    }

    @Override
    public int getDataFlags() {
        return this.getPropertyAsInteger("DataFlags");
    }
    
    public Long getPacketLogDataID() {
        return this.getPropertyAsLong("PacketLogDataID");
    }
    
    public byte[] getPacketLogData() {
        return this.getPropertyAsByteArray("PacketLogData");
    }
    
    @Override
    public Integer getDataIndex() {
        return this.getPropertyAsInteger("DataIndex");
    }
    
    @Override
    public Long getDriverTime() {
        return this.getPropertyAsLong("DriverTime");
    }
    
    @Override
    public Integer getInterfaceType() {
        return this.getPropertyAsInteger("InterfaceType");
    }

    @Override
    public String getProcessID() {
        return this.getPropertyAsString("ProcessID");
    }

    @Override
    public String getThreadID() {
        return this.getPropertyAsString("ThreadID");
    }

    @Override
    public String getProcessName() {
        return this.getPropertyAsString("ProcessName");
    }

    @Override
    public String getContainerID() {
        return this.getPropertyAsString("ContainerID");
    }

    @Override
    public String getContainerName() {
        return this.getPropertyAsString("ContainerName");
    }

    @Override
    public String getRepoDigest() {
        return this.getPropertyAsString("RepoDigest");
    }

    @Override
    public String getImageName() {
        return this.getPropertyAsString("ImageName");
    }

    @Override
    public String getImageID() {
        return this.getPropertyAsString("ImageID");
    }

    @Override
    public String getPodID() {
        return this.getPropertyAsString("PodID");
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

    public String getHostAgentVersion() { return this.getPropertyAsString("HostAgentVersion"); }

    public String getHostOS() { return this.getPropertyAsString("HostOS"); }

    @Override
    public String getHostAgentGUID() {
        return this.getPropertyAsString("HostAgentGUID");
    }

    @Override
    public String getTags() {
        return this.getPropertyAsString("Tags");
    }

    // Returns a fixed -1 rather than a stored property.
    @Override
    public Integer getInterfaceID() {
        return -1;
    }

    // Returns a fixed -1 rather than a stored property.
    @Override
    public int getPositionInBuffer() {
        return -1;
    }

    // Returns a fixed -1L rather than a stored property.
    @Override
    public long getPositionInStream() {
        return -1L;
    }

	// Returns the hex text built by populateHex, so it has no value from this class until
	// populateHex has run.
	@Override
    public String getAgentLogDataAsHex() {
        return this.hex;
    }

    // The generic agent log data ID is served from the PacketLogDataID property.
    @Override
    public Long getAgentLogDataID() {
        return this.getPacketLogDataID();
    }

    // Returns the same PacketLogID property as getPacketLogID, but as an untyped Number.
    public Number getID() {
        return getPropertyAsNumber("PacketLogID");
    }

    // The masked value must equal the whole flag constant, so every bit of PAYLOAD_FLAG_RAW_DATA
    // has to be set, and a record with no DataIndex never counts as having data, whatever its
    // flags are.
    @Override
    public boolean isRawPacketDataAvailable() {
        // 0x20 in the data flags marks payload data as available
        return (getDataIndex() != null && PAYLOAD_FLAG_RAW_DATA == (getDataFlags() & PAYLOAD_FLAG_RAW_DATA));
    }

	// Builds the reason text for records whose Type is not TYPE_PACKET, looking up a static
	// message keyed by the type code and falling back to a "not mapped" message that names the
	// code and the host.
	public String assignedTypeBasedSummaryReason(ResourceManager rm, int typeCode, String hostname) {
		String reason = null;
		
		// Type code 0 skips the lookup entirely, so it always ends in the fallback message.
		if (typeCode != 0) {
			reason = rm.getString("all.staticReasons."+typeCode);
		}
		
		// Both a missing resource and an empty one fall through to here. For example, typeCode 7
		// with no all.staticReasons.7 text yields the reasonNotMapped message formatted with "7"
		// and the hostname.
		if (StringUtils.isEmpty(reason)) {
			 reason = rm.format("all.reasonNotMapped", new Object[]{String.valueOf(typeCode), hostname});
		}
		
		return reason;
	}

    /**
     * This method reads values for the summary fields from DB event
     * and populate the object.
     */
    public void populateSummaryFields(ResourceManager rm, HostNameProvider hnp, FirewallNameProvider np, TagSummaryProvider tg, TNSession session) throws SQLException {
        // Uses the provider lookups for the host name and reason unconditionally, because event
        // forwarding is off.
        populateSummaryFields(rm, hnp, np, tg, false, session);
    }

    /**
     * This method reads values for the summary fields from event
     * and populate the object.
     * With forEventForwarding = true, the host name and reason carried by
     * the event are used as they are when present.
     */
    public void populateSummaryFields(ResourceManager rm, HostNameProvider hnp, FirewallNameProvider np, TagSummaryProvider tg, boolean forEventForwarding, TNSession session) throws SQLException {
        // The session locale and the localized NA text are fetched once and shared by the fetchers
        // below that need them.
        Locale locale = session.getLocale();
        String NA = PlatformResources.NA.getString(locale);

        // Must run before fetchSummaryReason, which reads summaryHostname when the record is not a
        // packet-type event.
        summaryHostname = fetchSummaryHostname(hnp, forEventForwarding, locale);
        summaryReason = fetchSummaryReason(rm, np, forEventForwarding, locale);

        setSummaryTags(tg, forEventForwarding, session);

        summaryLogDate = fetchSummaryLogDate(session);

        summaryEndLogDate = fetchSummaryEndLogDate(session);

        summaryRepeatCount = fetchSummaryRepeatCount(rm, NA, session);

        summaryIconTooltip = fetchSummaryIconTooltip(rm);

        summaryDirection = fetchSummaryDirection(rm);
        summaryFlow = fetchSummaryFlow(rm);
        summaryFrame = fetchSummaryFrame(rm, locale);

        // Sets five fields at once (protocol, source and destination IP and port) instead of
        // returning a single value, so it runs as a separate step.
        setSummaryTransportLayer(rm, NA);

        summaryAction = fetchSummaryAction(rm);
        summaryRank = fetchSummaryRank(NA);

        summaryInterfaceType = fetchSummaryInterfaceType(rm);

        summaryOrigin = fetchSummaryOrigin(locale);

        // Set last, after every summary field has been assigned.
        summaryFieldsPopulated = true;
    }

    // When forwarding and the agent GUID is present, the raw HostName property is returned as is,
    // and no provider lookup is done, so hostIdExists is left untouched.
    String fetchSummaryHostname(HostNameProvider hnp, boolean forEventForwarding, Locale locale) {
        if (forEventForwarding && !StringUtils.isEmpty(getHostAgentGUID())) {
            return getHostName();
        }
        Integer hostID = getHostID();
        // The stored HostName is passed to the provider together with the host ID and locale.
        String name = hnp.getName(hostID, locale, getHostName());
        // Only ever sets hostIdExists to true; a host that no longer exists leaves the earlier
        // value in place.
        if (hnp.doesExist(hostID)) {
            hostIdExists = true;
        }
        return name;
    }

    // Packet-type records take their reason from the packet filter, while all other types use the
    // static type-code message built with the already computed summaryHostname.
    String fetchSummaryReason(ResourceManager rm, FirewallNameProvider np, boolean forEventForwarding, Locale locale) {
        int type = getType();

        if (type == PacketLogJSONEvent.TYPE_PACKET) {
            String reason = getReason();
            // When forwarding, a non-empty reason carried by the event wins over the filter
            // lookup.
            if (forEventForwarding && !StringUtils.isEmpty(reason)) {
                return reason;
            }

            Integer packetFilterID = getPacketFilterID();
            // Filter IDs of null, 0 or below mean no filter, so the fixed "unknown packet filter"
            // text is used instead of a provider lookup.
            if (packetFilterID != null && packetFilterID.intValue() > 0) {
                String name = np.getName(packetFilterID, locale, reason);
                if (np.doesExist(packetFilterID)) {
                    // As with the host, this flag is only ever raised here, never cleared.
                    summaryFilterIdExists = true;
                }
                return name;
            } else {
                // The second argument asks the ResourceManager to return the text without
                // conversion.
                return rm.getString("all.packetLog.unknownPacketFilter", true /*supressConversion*/);
            }
        } else {
            return assignedTypeBasedSummaryReason(rm, type, summaryHostname);
        }
    }

    // Formats LogDate with seconds according to the session's date settings.
    String fetchSummaryLogDate(TNSession session) {
        return DateUtilities.getDatetimeWithSeconds(session, getLogDate());
    }

    String fetchSummaryEndLogDate(TNSession session) {
        return DateUtilities.getDatetimeWithSeconds(session, getEndLogDate());
    }

    // A count of 0 or 1 shows NA. A count of 5, for example, yields the "repeated" message with 5
    // and the formatted end date.
    String fetchSummaryRepeatCount(ResourceManager rm, String NA, TNSession session) {
        int repeatCount = getRepeatCount();
        if (repeatCount > 1) {
            return rm.format("all.packetLog.repeated", new Object[]{repeatCount, DateUtilities.getDatetimeWithSeconds(session, getEndLogDate())});
        }
        return NA;
    }

    // Four cases are possible: payload data together with repeats, payload data only, repeats
    // only, or neither, which gives an empty string rather than NA.
    String fetchSummaryIconTooltip(ResourceManager rm) {
        if (isRawPacketDataAvailable() && getRepeatCount() > 1) {
            return rm.format("all.packetLog.payloadDataAvailableAndRepeatedLog", new Object[]{getRepeatCount()});
        } else if (isRawPacketDataAvailable()) {
            return rm.getString("all.packetLog.payloadDataAvailable");
        } else if (getRepeatCount() > 1) {
            return rm.format("all.packetLog.repeatedLog", new Object[]{getRepeatCount()});
        } else {
            return "";
        }
    }

    // The direction code is appended to the resource key, so each code value needs its own
    // resource entry.
    String fetchSummaryDirection(ResourceManager rm) { return rm.getString("all.packetLog.direction." + getDirection()); }

    String fetchSummaryFlow(ResourceManager rm) {
        // Resolved the same way as the direction, by appending the flow code to the key.
        return rm.getString("all.packetLog.flow." + getFlow());
    }

    String fetchSummaryFrame(ResourceManager rm, Locale locale) {
        // Named frame types map to fixed protocol labels; only the unknown frame type is
        // localized.
        switch (getFrame()) {
            case FRAME_IP :
                return "IP";
            case FRAME_ARP :
                return "ARP";
            case FRAME_REVARP :
                return "REVARP";
            case FRAME_IPv6 :
                return "IPv6";
            case FRAME_NETBEUI :
                return "NetBEUI";
            case FRAME_UNKNOWN :
                return PlatformResources.UNKNOWN.getString(locale);
            default :
                // Show unknown hex frames as 4 hex digits
                String fx = Integer.toHexString(getFrame() & 0xffff);
                while (fx.length() < 4) {
                    fx = "0" + fx;
                }
                return rm.getString("all.packetLog.other") + " " + fx.toUpperCase();
        }
    }

    // Only called for IP and IPv6 frames. A protocol number matching no case is shown as the
    // localized "other" label followed by the decimal number, for example "other 47".
    void setSummaryProtocol(ResourceManager rm, String NA) {
        switch (getProtocol()) {
            case PROTOCOL_ICMP :
                summaryProtocol = "ICMP";
                break;
            case PROTOCOL_IGMP :
                summaryProtocol = "IGMP";
                break;
            case PROTOCOL_GGP :
                summaryProtocol = "GGP";
                break;
            case PROTOCOL_TCP :
                summaryProtocol = "TCP";
                break;
            case PROTOCOL_PUP :
                summaryProtocol = "PUP";
                break;
            case PROTOCOL_UDP :
                summaryProtocol = "UDP";
                break;
            case PROTOCOL_IDP :
                summaryProtocol = "IDP";
                break;
            case PROTOCOL_ICMPv6 :
                summaryProtocol = "ICMPv6";
                break;
            case PROTOCOL_ND :
                summaryProtocol = "ND";
                break;
            case PROTOCOL_NA :
                summaryProtocol = NA;
                break;
            default :
                summaryProtocol = rm.getString("all.packetLog.other") + " " + getProtocol();
                break;
        }
    }

    // For IP and IPv6 frames, ports become their decimal text, for example "443". Every other
    // frame sets all five transport fields to NA, so none of them keeps a value from an earlier
    // call.
    void setSummaryTransportLayer(ResourceManager rm, String NA) {
        // Protocol, addresses and ports are only shown for IP and IPv6 frames
        switch (getFrame()) {
            case FRAME_IP :
            case FRAME_IPv6 :
                summarySourceIP = getSourceIP();
                summarySourcePort = String.valueOf(getSourcePort());
                summaryDestinationIP = getDestinationIP();
                summaryDestinationPort = String.valueOf(getDestinationPort());
                setSummaryProtocol(rm, NA);
                break;
            default :
                summaryProtocol = NA;
                summarySourceIP = NA;
                summarySourcePort = NA;
                summaryDestinationIP = NA;
                summaryDestinationPort = NA;
                break;
        }
    }

    String fetchSummaryAction(ResourceManager rm) {
        int action = getAction();

        // 0x80 marks a suppressed action, 0x100 a fail-open action
        String suppressedString = "";
        // The modifier bits are cleared before the switch so that a combined value still matches
        // its base action; for example, a blocked action with the suppressed bit set becomes the
        // suppressed label followed by the deny label.
        if ((action & ACTION_WOULDHAVE) == ACTION_WOULDHAVE) {
            suppressedString = rm.getString("all.packetLog.action.suppressed") + " ";
            action &= ~ACTION_WOULDHAVE;
        }
        // If both modifier bits are set, the fail-open label replaces the suppressed label, and
        // only one prefix is shown.
        if ((action & ACTION_FAILOPEN) == ACTION_FAILOPEN) {
            suppressedString = rm.getString("all.packetLog.action.failopen") + " ";
            action &= ~ACTION_FAILOPEN;
        }

        // Any remaining value, including one that still carries other bits, falls to the "unknown"
        // action label.
        switch (action) {
            case ACTION_BLOCK :
                return suppressedString + rm.getString("all.packetLog.action.deny");
            case ACTION_RESET :
                return suppressedString + rm.getString("all.packetLog.action.reset");
            case ACTION_LOG :
                return suppressedString + rm.getString("all.packetLog.action.logOnly");
            default :
                return suppressedString + rm.getString("all.packetLog.action.unknown");
        }
    }

    // A missing rank shows NA; otherwise the rank is shown as its decimal text.
    String fetchSummaryRank(String NA) {
        if (getRank() == null) {
            return NA;
        }
        else {
            return String.valueOf(getRank());
        }
    }

    String fetchSummaryOrigin(Locale locale) {
        // The origin code selects a platform resource, which is then localized.
        return PlatformResources.getOriginResource(getOrigin()).getString(locale);
    }

    // Unlike the rank, a missing interface type yields an empty string rather than NA.
    String fetchSummaryInterfaceType(ResourceManager rm) {
        String interfaceTypePacketLog= "";
        Integer interfaceType = getInterfaceType();
        if (interfaceType != null) {
            interfaceTypePacketLog = rm.getString("all.packetLog.interfaceType." + interfaceType);
        }
        return interfaceTypePacketLog;
    }

    @Override
    public String getIcon() {
        // The icon depends on two things, whether the record repeats and whether payload data is
        // attached; the data variants come from network plugin assets, and the plain ones come
        // from platform assets.
        if (getRepeatCount() > 1) {
            if (getDataIndex() != null && isRawPacketDataAvailable()) {
                return new AssetPath(NetworkPluginConstants.NAMESPACE, "images/icons/generic_repeated_event_w_data.svg").getEffectivePath();
            } else {
                return PlatformAssetPaths.ICON_MULTI_EVENT.getEffectivePath();
            }
        } else {
            if (getDataIndex() != null && isRawPacketDataAvailable()) {
                return new AssetPath(NetworkPluginConstants.NAMESPACE, "images/icons/generic_event_w_data.svg").getEffectivePath();
            } else {
                return PlatformAssetPaths.ICON_EVENT.getEffectivePath();
            }
        }
    }

    @Override
    public void populateHex(byte[] hex) {
        this.hexBytes = hex;
        StringBuilder hexLine = new StringBuilder();
        // A null or empty array leaves the hex text as an empty string, while hexBytes still holds
        // the array that was passed in.
        if (hex != null && hex.length > 0) {
            for (int i = 0; i < hex.length; i++) {
                hexLine.append(HexStringUtilities.toHex(hex[i]));
            }
        }
        this.hex = hexLine.toString();
    }
    
    @Override
    public byte[] getAgentLogData() {
        // Returns the byte array last passed to populateHex, not the PacketLogData property.
        return this.hexBytes;
    }

    // Writes one row of 38 columns whose positions must match writeHeaderRow. Summary columns are
    // taken from the getSummary accessors, and the data column is the hex text from populateHex.
    public void toCSV(CsvWriter out) throws Exception {
        // A null DriverTime is written as the text "null" by String.valueOf, while a null
        // DataIndex or InterfaceType is written as an empty string.
        out.writeLine(new String[]{
            getSummaryLogDate(),
            String.valueOf(getDriverTime()),
            getSummaryHostname(),
            getSummaryReason(),
            getSummaryTags(),
            getSummaryAction(),
            getSummaryRank(),
            getSummaryDirection(),
            getInterface(),
            getSummaryFrame(),
            getSummaryProtocol(),
            getFlags(),
            getSummarySourceIP(),
            getSourceMAC(),
            getSummarySourcePort(),
            getSummaryDestinationIP(),
            getDestinationMAC(),
            getSummaryDestinationPort(),
            Integer.valueOf(getPacketSize()).toString(),
            String.valueOf(getRepeatCount()),
            getSummaryEndLogDate(),
            getSummaryFlow(),
            String.valueOf(getStatus()),
            getNoteString(),
            String.valueOf(getDataFlags()),
            getDataIndex() == null ? "" : String.valueOf(getDataIndex()),
            hex,
            getSummaryOrigin(),
            getProcessID(),
            getThreadID(),
            getProcessName(),
            getContainerID(),
            getContainerName(),
            getRepoDigest(),
            getImageName(),
            getImageID(),
            getPodID(),
            getInterfaceType() == null ? "" : String.valueOf(getInterfaceType())
        });
    }

    // Writes the localized column titles in the same order as toCSV. Adding, removing or moving a
    // column here requires the same change there.
    public static void writeHeaderRow(CsvWriter writer, ResourceManager rm) throws IOException {
        writer.writeLine(new String[]{
            rm.getString("packetLogs.column.time"),
            rm.getString("packetLogs.column.driverTime"),
            rm.getString("packetLogs.column.host"),
            rm.getString("packetLogs.column.reason"),
            rm.getString("packetLogs.column.tags"),
            rm.getString("packetLogs.column.action"),
            rm.getString("packetLogs.column.rank"),
            rm.getString("packetLogs.column.direction"),
            rm.getString("packetLogs.column.interface"),
            rm.getString("packetLogs.column.frameType"),
            rm.getString("packetLogs.column.protocol"),
            rm.getString("packetLogs.column.flags"),
            rm.getString("packetLogs.column.sourceIP"),
            rm.getString("packetLogs.column.sourceMAC"),
            rm.getString("packetLogs.column.sourcePort"),
            rm.getString("packetLogs.column.destinationIP"),
            rm.getString("packetLogs.column.destinationMAC"),
            rm.getString("packetLogs.column.destinationPort"),
            rm.getString("packetLogs.column.packetSize"),
            rm.getString("packetLogs.column.repeatCount"),
            rm.getString("packetLogs.column.endTime"),
            rm.getString("packetLogs.column.flow"),
            rm.getString("packetLogs.column.status"),
            rm.getString("packetLogs.column.note"),
            rm.getString("packetLogs.column.dataflags"),
            rm.getString("packetLogs.column.dataindex"),
            rm.getString("packetLogs.column.data"), 
            rm.getString("packetLogs.column.summaryOrigin"), 
            rm.getString("packetLogs.column.processID"), 
            rm.getString("packetLogs.column.threadID"), 
            rm.getString("packetLogs.column.processName"), 
            rm.getString("packetLogs.column.containerID"), 
            rm.getString("packetLogs.column.containerName"), 
            rm.getString("packetLogs.column.repoDigest"), 
            rm.getString("packetLogs.column.imageName"), 
            rm.getString("packetLogs.column.imageID"), 
            rm.getString("packetLogs.column.podID"), 
            rm.getString("packetLogs.column.interfaceType")
        });
    }

    // Builds the notification payload as a map from field name to value, pairing raw codes such as
    // Action, Direction, Flow, Frame and Protocol with their summary text in the String-suffixed
    // entries. The event ID is the PacketLogID.
    public JSONEvent getJsonEventForSns() {
        Map<String, Object> fields = new HashMap<>();
        addField(fields, "EventID", getPacketLogID());
        addField(fields, "OriginString", getSummaryOrigin());
        addField(fields, "Tags", getSummaryTags());
        addField(fields, "HostAssetValue", getHostAssetValue());
        addField(fields, "HostID", getHostID());
        addField(fields, "Hostname", getSummaryHostname());
        addField(fields, "LogDate", getLogDate());
        addField(fields, "Origin", getOrigin());
        addField(fields, "Rank", getRank());
        addField(fields, "Reason", getSummaryReason());
        addField(fields, "Action", getAction());
        addField(fields, "ActionString", getSummaryAction());
        addField(fields, "DataFlags", getDataFlags());
        addField(fields, "DataIndex", getDataIndex());
        addField(fields, "DestinationIP", getDestinationIP());
        addField(fields, "DestinationMAC", getDestinationMAC());
        addField(fields, "DestinationPort", getDestinationPort());
        addField(fields, "Direction", getDirection());
        addField(fields, "DirectionString", getSummaryDirection());
        addField(fields, "DriverTime", getDriverTime());
        addField(fields, "EndLogDate", getEndLogDate());
        addField(fields, "Flags", getFlags());
        addField(fields, "Flow", getFlow());
        addField(fields, "FlowString", getSummaryFlow());
        addField(fields, "Frame", getFrame());
        addField(fields, "FrameString", getSummaryFrame());
        addField(fields, "Interface", getInterface());
        addField(fields, "Note", getNote());
        addField(fields, "PacketSize", getPacketSize());
        addField(fields, "Protocol", getProtocol());
        addField(fields, "ProtocolString", getSummaryProtocol());
        addField(fields, "RepeatCount", getRepeatCount());
        addField(fields, "SourceIP", getSourceIP());
        addField(fields, "SourceMAC", getSourceMAC());
        addField(fields, "SourcePort", getSourcePort());
        addField(fields, "Status", getStatus());
        addField(fields, "Type", getType());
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
        // The map is wrapped in a JSONEvent typed as PACKETLOG.
        return new JSONEvent(EventType.PACKETLOG.toString(), fields);
    }
}

/*
 * Models one packet filtering rule stored as a row of the packetfilters table. Each column
 * accessor reads or writes a named property of the persistence base class, and the static schema
 * declares each column's type, default and limits. Form input comes in through readParameters,
 * which clears fields that do not apply to the chosen frame, protocol and selectors; validate then
 * checks the type codes and the address, MAC and port values against that frame and protocol.
 * populateSummaryFields turns the stored codes, plus caller-supplied lists, schedules and rule
 * contexts, into localized display strings kept in plain fields. The audit methods rebuild those
 * strings from historical copies and then list them or compare them, so summaries must be
 * populated before they are read.
 */
package com.pelsavio.ds.network.db;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.general.IParameters;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.util.StringUtilities;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.IAssignable;
import com.dranotix.manager.core.db.IOverrideable;
import com.dranotix.manager.core.db.IPList;
import com.dranotix.manager.core.db.IRuleOverrideable;
import com.dranotix.manager.core.db.PortList;
import com.dranotix.manager.core.db.Schedule;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.reports.ReportUtilities;
import com.dranotix.manager.core.util.AuditBuilder;
import com.dranotix.manager.core.util.ValidationUtilities;
import com.dranotix.persistence1.ITNSession;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaIndex;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;
import com.dranotix.ui1.Images;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.resources.NetworkAuditResources;
import com.pelsavio.ds.network.util.NetworkValidationUtilities;
import com.pelsavio.ds.platform.objects.AssetPath;
import com.pelsavio.ds.platform.objects.PlatformAssetPaths;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.db.ITNAuditable;
import com.pelsavio.ds.platform.objects.mt.ITimeZoneAndLocaleProvider;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;

/**
 * Column values live in the inherited property map reached through getPropertyAs* and setProperty.
 * The summary strings, override flags and control-check strings are ordinary instance fields that
 * exist only on the in-memory object and are never written as columns.
 */
public class PacketFilter extends TNPersistentObject implements ITNAuditable, IAssignable, IOverrideable,
		IRuleOverrideable, Serializable
{
	private static final long serialVersionUID = 1L;

	// summary fields
	private String summaryDescription = "";

	/**
	 * Tooltip text supplied from outside. getSummaryAnyOverrideTooltip returns it only while at
	 * least one of the eight override flags below is true and returns an empty string otherwise,
	 * so a stale tooltip stays hidden once every flag is cleared.
	 */
	private String summaryAnyOverrideTooltip = null;
	private String summaryActionType = "";
	private String summaryPriority = "";
	private String summaryDirection = "";
	private String summaryFrameType = "";
	private String summaryProtocol = "";
	private String summarySourceIP = "";
	private String summarySourceMAC = "";
	private String summarySourcePort = "";
	private String summaryDestinationIP = "";
	private String summaryDestinationMAC = "";
	private String summaryDestinationPort = "";
	private String summarySpecificFlags = "";
	private String summarySchedule = "";
	private String summaryRuleContext = "";
	private String summaryIconTooltip = "";
	/**
	 * Full one-line summary built at the very end of populateSummaryFields. It stays null until
	 * that method has run once, unlike the other summary strings, which start empty.
	 */
	private String summarySummary = null;
	/**
	 * Override markers set by callers through the setters near the end of the class; no method
	 * here sets them itself, and isSummaryAnyOverride ORs all eight.
	 */
	private boolean summaryAlertOverride = false;
	private boolean summaryScheduleOverride = false;
	private boolean summaryLogOverride = false;
	private boolean summarySourceIPOverride = false;
	private boolean summarySourcePortOverride = false;
	private boolean summaryDestinationIPOverride = false;
	private boolean summaryDestinationPortOverride = false;
	private boolean summaryRuleContextOverride = false;

	/**
	 * View state for a selection control. isAssigned treats any non-null controlChecked value
	 * other than "0" as assigned, and that includes this initial empty string.
	 */
	private String controlCheck = "";
	private String controlChecked = "";

	/**
	 * Rule kind codes for the Type column, each a distinct power of two. readParameters always
	 * stores TYPE_ACTIVEFILTER, so form input never produces the other two codes.
	 */
	public static final int TYPE_ACTIVEFILTER = 1;
	public static final int TYPE_TRIGGERFILTER = 2;
	public static final int TYPE_HIDDENFILTER = 4;

	public static final int TYPE_DEFAULT = TYPE_ACTIVEFILTER;

	// packet filter action types
	public static final int FILTER_ACTION_LOG_ONLY = 0;
	/**
	 * Action codes for the FilterAction column, 0 to 4 with LOG_ONLY as 0. readParameters uses
	 * them to decide whether the disabled-log choice is read and whether the priority is forced:
	 * LOG_ONLY forces PRIORITY_4 and ALLOW forces PRIORITY_0.
	 */
	public static final int FILTER_ACTION_ALLOW = 1;
	public static final int FILTER_ACTION_DENY = 2;
	public static final int FILTER_ACTION_FORCE_ALLOW = 3;
	public static final int FILTER_ACTION_BYPASS = 4;

	public static final int FILTER_ACTION_DEFAULT = FILTER_ACTION_ALLOW;

	// packet filter priority values
	public static final int PRIORITY_0 = 0;
	/**
	 * Priority codes 0 to 4. validate checks the stored value through NetworkValidationUtilities,
	 * and the summary finds the display text by appending the number to the
	 * all.packetFilters.priority. key prefix.
	 */
	public static final int PRIORITY_1 = 1;
	public static final int PRIORITY_2 = 2;
	public static final int PRIORITY_3 = 3;
	public static final int PRIORITY_4 = 4;

	public static final int PRIORITY_DEFAULT = PRIORITY_0;

	// direction value
	public static final int PACKET_DIRECTION_INCOMING = 1;
	/**
	 * Direction codes. The summary looks up all.packetFilters.direction. followed by the code, so
	 * any new code also needs a resource entry under that key.
	 */
	public static final int PACKET_DIRECTION_OUTGOING = 2;

	public static final int PACKET_DIRECTION_DEFAULT = PACKET_DIRECTION_INCOMING;

	// frame type values
	public static final int FRAME_TYPE_ANY = 0;
	/**
	 * Frame type codes are what the user picks, and they differ from the frame numbers further
	 * down, which hold the value stored in the Frame column. readParameters maps each named type
	 * to its fixed frame number; only FRAME_TYPE_OTHER, or an unmapped code, takes the number from
	 * the form.
	 */
	public static final int FRAME_TYPE_IP = 1;
	public static final int FRAME_TYPE_ARP = 2;
	public static final int FRAME_TYPE_REVARP = 3;
	public static final int FRAME_TYPE_IPV4 = 4;
	public static final int FRAME_TYPE_IPV6 = 5;

	/**
	 * Selects a user-entered frame number. validate then requires
	 * ValidationUtilities.isValidFrameNumber to accept the Frame column, and the summary shows the
	 * number as four upper-case hex digits.
	 */
	public static final int FRAME_TYPE_OTHER = 255;
	public static final int FRAME_TYPE_DEFAULT = FRAME_TYPE_IP;

	// static frame numbers
	public static final int FRAME_ANY = 0x0000;
	/**
	 * Frame numbers stored in the Frame column. isFrameIP treats exactly FRAME_IP, FRAME_IPV4 and
	 * FRAME_IPV6 as IP frames, and that test switches the protocol and IP address fields on or
	 * off.
	 */
	public static final int FRAME_IP = 0x0800;
	public static final int FRAME_IPV4 = 0x1000;
	public static final int FRAME_IPV6 = 0x86DD;

	public static final int FRAME_ARP = 0x0806;
	public static final int FRAME_REVARP = 0x8035;

	public static final int FRAME_DEFAULT = FRAME_IP;

	/**
	 * Hex text forms of the frame numbers above. Each parses back with radix 16 to its int twin,
	 * for example "86DD" to 0x86DD. readParameters puts these strings in place of the form value
	 * before it parses.
	 */
	public static final String FRAME_ANY_HEX = "0000";
	public static final String FRAME_IP_HEX = "0800";
	public static final String FRAME_IPV4_HEX = "1000";
	public static final String FRAME_IPV6_HEX = "86DD";
	public static final String FRAME_ARP_HEX = "0806";
	public static final String FRAME_REVARP_HEX = "8035";

	// protocol types
	public static final int PROTOCOL_TYPE_ANY = 0;
	/**
	 * Protocol type codes chosen in the form, kept apart from the protocol numbers below.
	 * PROTOCOL_TYPE_UDP is 6 while PROTOCOL_UDP is 17, and 6 is also PROTOCOL_TCP, so comparing a
	 * value against constants of the wrong family silently matches a different protocol.
	 */
	public static final int PROTOCOL_TYPE_ICMP = 1;
	public static final int PROTOCOL_TYPE_IGMP = 2;
	public static final int PROTOCOL_TYPE_GGP = 3;
	public static final int PROTOCOL_TYPE_TCP = 4;
	public static final int PROTOCOL_TYPE_PUP = 5;
	public static final int PROTOCOL_TYPE_UDP = 6;
	public static final int PROTOCOL_TYPE_IDP = 7;
	public static final int PROTOCOL_TYPE_ND = 8;
	public static final int PROTOCOL_TYPE_RAW = 9;
	public static final int PROTOCOL_TYPE_TCP_UDP = 10;
	public static final int PROTOCOL_TYPE_ICMPV6 = 58;

	/**
	 * Lets the form supply a protocol number directly. readParameters checks it with
	 * isValidProtocolNumber, and validate checks the stored number again.
	 */
	public static final int PROTOCOL_TYPE_OTHER = 255;

	public static final int PROTOCOL_TYPE_DEFAULT = PROTOCOL_TYPE_ANY;

	// protocol values (IANA protocol enum values)
	public static final int PROTOCOL_ANY = 0;
	/**
	 * Protocol numbers stored in the Protocol column. isProtocolUsingPorts, isProtocolUsingFlags,
	 * isProtocolTCP and isProtocolICMPOrICMPV6 all test these numbers, never the type codes.
	 */
	public static final int PROTOCOL_ICMP = 1;
	public static final int PROTOCOL_IGMP = 2;
	public static final int PROTOCOL_GGP = 3;
	public static final int PROTOCOL_TCP = 6;
	public static final int PROTOCOL_PUP = 12;
	public static final int PROTOCOL_UDP = 17;
	public static final int PROTOCOL_IDP = 22;
	public static final int PROTOCOL_ND = 77;
	public static final int PROTOCOL_RAW = 255;
	/**
	 * Combined TCP plus UDP value, larger than every other protocol constant here. For a named
	 * type, readParameters checks this number with isValidDoubleProtocolNumber instead of
	 * isValidProtocolNumber.
	 */
	public static final int PROTOCOL_TCP_UDP = 4358;
	public static final int PROTOCOL_ICMPV6 = 58;

	public static final int PROTOCOL_DEFAULT = PROTOCOL_ANY;

	// IP types
	public static final int IP_TYPE_ANY = 0;
	/**
	 * Address selector codes for the source and destination IP groups. Each code decides which of
	 * the IP and mask, range from and to, list ID or IP list columns readParameters fills and
	 * validate checks; the other columns keep their reset values.
	 */
	public static final int IP_TYPE_MASKEDIP = 1;
	public static final int IP_TYPE_RANGE = 2;
	public static final int IP_TYPE_DEFINED_LIST = 3;
	public static final int IP_TYPE_SINGLE_IP = 4;
	public static final int IP_TYPE_IPS = 5;
	public static final int IP_TYPE_V4 = 6;
	public static final int IP_TYPE_V6 = 7;

	public static final int IP_TYPE_DEFAULT = IP_TYPE_ANY;

	// MAC types
	public static final int MAC_TYPE_ANY = 0;
	/**
	 * MAC selector codes; no code 2 is defined. MAC_TYPE_MAC uses the single MAC column,
	 * DEFINED_LIST the MAC list ID, and MACS the long comma-list column.
	 */
	public static final int MAC_TYPE_MAC = 1;
	public static final int MAC_TYPE_DEFINED_LIST = 3;
	public static final int MAC_TYPE_MACS = 4;

	public static final int MAC_TYPE_DEFAULT = MAC_TYPE_ANY;

	// Port types
	public static final int PORT_TYPE_ANY = 0;
	/**
	 * Port selector codes. PORTS reads a comma list from the SourcePorts or DestinationPorts text
	 * column, and DEFINED_LIST reads a port list ID.
	 */
	public static final int PORT_TYPE_PORTS = 1;
	public static final int PORT_TYPE_DEFINED_LIST = 3;

	public static final int PORT_TYPE_DEFAULT = PORT_TYPE_ANY;

	// TCP flags
	public static final int TCP_FLAG_URG = 32;
	/**
	 * Single-bit masks for the TcpFlags column, combined with bitwise OR. For example, 18 is ACK
	 * (16) plus SYN (2), and the summary lists the set bits in order from URG down to FIN.
	 */
	public static final int TCP_FLAG_ACK = 16;
	public static final int TCP_FLAG_PSH = 8;
	public static final int TCP_FLAG_RST = 4;
	public static final int TCP_FLAG_SYN = 2;
	public static final int TCP_FLAG_FIN = 1;

	public static final int TCP_FLAGS_DEFAULT = 0;

	// ICMP types and codes
	public static final int ICMP_TYPE_DEFAULT = -1;
	/**
	 * -1 lies outside the 0 to 255 range given by the MAXVALUE constants and marks an unrestricted
	 * ICMP type or code. The summary prints the localized any text for it.
	 */
	public static final int ICMP_TYPE_ANY = -1;
	public static final int ICMP_TYPE_MAXVALUE = 255;
	public static final int ICMP_CODE_DEFAULT = -1;
	public static final int ICMP_CODE_ANY = -1;
	public static final int ICMP_CODE_MAXVALUE = 255;

	/**
	 * Declared as long because the value exceeds Integer.MAX_VALUE and would not fit in an int.
	 */
	public static final long MAX_TIMEOUT = 4294967295L;

	/**
	 * Table and column names. Each string is both the database column name and the property key
	 * passed to getPropertyAs* and setProperty, so renaming one changes how stored data maps onto
	 * the object.
	 */
	public static final String TABLE_NAME = "packetfilters";
	public static final String PACKETFILTERID = "PacketFilterID";
	public static final String TBUID = "TBUID";
	public static final String NAME = "Name";
	public static final String DESCRIPTION = "Description";
	public static final String TYPE = "Type";
	public static final String FILTERACTION = "FilterAction";
	public static final String DISABLEDLOG = "DisabledLog";
	public static final String PRIORITY = "Priority";
	public static final String PACKETDIRECTION = "PacketDirection";

	public static final String FRAMETYPE = "FrameType";
	public static final String FRAME = "Frame";
	public static final String FRAMENOT = "FrameNot";

	public static final String PROTOCOLTYPE = "ProtocolType";
	public static final String PROTOCOL = "Protocol";
	public static final String PROTOCOLNOT = "ProtocolNot";

	public static final String SOURCEIPTYPE = "SourceIPType";
	public static final String SOURCEIP = "SourceIP";
	public static final String SOURCEIPMASK = "SourceIPMask";
	public static final String SOURCEIPRANGEFROM = "SourceIPRangeFrom";
	public static final String SOURCEIPRANGETO = "SourceIPRangeTo";
	public static final String SOURCEIPLISTID = "SourceIPListID";
	public static final String SOURCEIPNOT = "SourceIPNot";

	public static final String SOURCEMACTYPE = "SourceMACType";
	public static final String SOURCEMAC = "SourceMAC";
	public static final String SOURCEMACLISTID = "SourceMACListID";
	public static final String SOURCEMACNOT = "SourceMACNot";

	public static final String SOURCEPORTTYPE = "SourcePortType";
	public static final String SOURCEPORTS = "SourcePorts";
	public static final String SOURCEPORTLISTID = "SourcePortListID";
	public static final String SOURCEPORTNOT = "SourcePortNot";

	public static final String DESTINATIONIPTYPE = "DestinationIPType";
	public static final String DESTINATIONIP = "DestinationIP";
	public static final String DESTINATIONIPMASK = "DestinationIPMask";
	public static final String DESTINATIONIPRANGEFROM = "DestinationIPRangeFrom";
	public static final String DESTINATIONIPRANGETO = "DestinationIPRangeTo";
	public static final String DESTINATIONIPLISTID = "DestinationIPListID";
	public static final String DESTINATIONIPNOT = "DestinationIPNot";

	public static final String DESTINATIONMACTYPE = "DestinationMACType";
	public static final String DESTINATIONMAC = "DestinationMAC";
	public static final String DESTINATIONMACLISTID = "DestinationMACListID";
	public static final String DESTINATIONMACNOT = "DestinationMACNot";

	public static final String DESTINATIONPORTTYPE = "DestinationPortType";
	public static final String DESTINATIONPORTS = "DestinationPorts";
	public static final String DESTINATIONPORTLISTID = "DestinationPortListID";
	public static final String DESTINATIONPORTNOT = "DestinationPortNot";

	public static final String ANYFLAGS = "AnyFlags";

	public static final String TCPFLAGS = "TcpFlags";
	public static final String TCPNOT = "TcpNot";

	public static final String ICMPTYPE = "IcmpType";
	public static final String ICMPCODE = "IcmpCode";
	public static final String ICMPNOT = "IcmpNot";

	public static final String SCHEDULEID = "ScheduleID";

	public static final String ALERT = "Alert";
	/**
	 * Private column names behind the deprecated accessors. The schema marks these three columns
	 * as not exportable.
	 */
	private static final String SECURITYPROFILEID = "SecurityProfileID";
	private static final String SCOPED = "Scoped";
	private static final String HOSTID = "HostID";

	/**
	 * Free-text lists used by the IPS and MACS selector types, stored as LONGVARCHAR of up to
	 * 32671 characters. Validation reports the same 32671 limit in its too-long errors.
	 */
	public static final String SOURCEIPS = "SourceIPs";
	public static final String DESTINATIONIPS = "DestinationIPs";
	public static final String SOURCEMACS = "SourceMACs";
	public static final String DESTINATIONMACS = "DestinationMACs";
	public static final String RULECONTEXTID = "RuleContextID";

	public static final String INCLUDEPACKETDATA = "IncludePacketData";

	/**
	 * Column with a schema default of 300. The accessors here store and return it, but neither
	 * readParameters nor validate touches it.
	 */
	public static final String LOGFIRSTPDUTIMEOUT = "LogFirstPduTimeout";

	/**
	 * Names of the two non-unique indexes, one on FilterAction and one on Scoped, each over a
	 * single column.
	 */
	public static final String INDEX_FILTERACTION = "packetfilters_filteraction";
	public static final String INDEX_SCOPED = "packetfilters_scoped";

	/**
	 * Shared by every PacketFilter instance. The static block sets it, reinitialize rebuilds it,
	 * and getSchemaTableStatic rebuilds it if it is still null.
	 */
	private static SchemaTable schemaTable;

	/**
	 * Builds the schema when the class loads, so getSchemaTableStatic normally finds it already
	 * set.
	 */
	static
	{
		initSchemaTable();
	}

	/**
	 * Sets the inherited friendlyNameResourceKey to the resource key that names this object type;
	 * no column values are set here.
	 */
	public PacketFilter()
	{
		friendlyNameResourceKey = "all.databaseObjectNames.packetFilter";
	}

	/**
	 * Instance access to the shared static schema, so every object reports the same table
	 * definition.
	 */
	@Override
	public SchemaTable getSchemaTable()
	{
		return PacketFilter.getSchemaTableStatic();
	}

	/**
	 * Returns the shared schema, building it first when the static field is null.
	 */
	public static SchemaTable getSchemaTableStatic()
	{
		if (schemaTable == null)
		{
			initSchemaTable();
		}

		return schemaTable;
	}

	/**
	 * Rebuilds the static schema, which replaces the table definition for every instance, not just
	 * this one.
	 */
	public void reinitialize()
	{
		initSchemaTable();
	}

	/**
	 * Creates a new SchemaTable and assigns it to the static field: the columns in the order
	 * listed, then the two indexes.
	 */
	private static void initSchemaTable()
	{
		// Defaults come from the constants above, so changing a *_DEFAULT constant changes what
		// new rows start with. The IDs that refer to iplists, maclists, portlists, schedules and
		// rulecontexts default to null, pass true as the fourth argument and declare NO_ACTION
		// foreign keys. Name is marked as the unique naming column. IP text columns allow 40
		// characters and single MAC columns allow 17.
		schemaTable = new SchemaTable(TABLE_NAME, new SchemaColumn[]
		{ new SchemaColumn(PACKETFILTERID), new SchemaColumn(TBUID, Types.VARCHAR, "", false, 254),
				new SchemaColumn(NAME, Types.VARCHAR, "", false, 254).uniqueKey().naming(),
				new SchemaColumn(DESCRIPTION, Types.VARCHAR, "", false, ValidationUtilities.MAX_DESCRIPTION_LENGTH),
				new SchemaColumn(TYPE, Types.INTEGER, Integer.valueOf(TYPE_DEFAULT), false),
				new SchemaColumn(FILTERACTION, Types.INTEGER, Integer.valueOf(FILTER_ACTION_DEFAULT), false),
				new SchemaColumn(DISABLEDLOG, Types.BOOLEAN, Boolean.FALSE, false),
				new SchemaColumn(PRIORITY, Types.INTEGER, Integer.valueOf(PRIORITY_DEFAULT), false),
				new SchemaColumn(PACKETDIRECTION, Types.INTEGER, Integer.valueOf(PACKET_DIRECTION_DEFAULT), false),
				new SchemaColumn(FRAMETYPE, Types.INTEGER, Integer.valueOf(FRAME_TYPE_DEFAULT), false),
				new SchemaColumn(FRAME, Types.INTEGER, Integer.valueOf(FRAME_DEFAULT), false),
				new SchemaColumn(FRAMENOT, Types.BOOLEAN, Boolean.FALSE, false),
				new SchemaColumn(PROTOCOLTYPE, Types.INTEGER, Integer.valueOf(PROTOCOL_TYPE_DEFAULT), false),
				new SchemaColumn(PROTOCOL, Types.INTEGER, Integer.valueOf(PROTOCOL_DEFAULT), false),
				new SchemaColumn(PROTOCOLNOT, Types.BOOLEAN, Boolean.FALSE, false),
				new SchemaColumn(SOURCEIPTYPE, Types.INTEGER, Integer.valueOf(IP_TYPE_DEFAULT), false),
				new SchemaColumn(SOURCEIP, Types.VARCHAR, "", false, 40),
				new SchemaColumn(SOURCEIPMASK, Types.VARCHAR, "", false, 40),
				new SchemaColumn(SOURCEIPRANGEFROM, Types.VARCHAR, "", false, 40),
				new SchemaColumn(SOURCEIPRANGETO, Types.VARCHAR, "", false, 40),
				new SchemaColumn(SOURCEIPLISTID, Types.INTEGER, null, true).foreignKey("iplists",
						"IPListID", SchemaColumn.NO_ACTION),
				new SchemaColumn(SOURCEIPNOT, Types.BOOLEAN, Boolean.FALSE, false),
				new SchemaColumn(SOURCEMACTYPE, Types.INTEGER, Integer.valueOf(MAC_TYPE_DEFAULT), false),
				new SchemaColumn(SOURCEMAC, Types.VARCHAR, "", false, 17),
				new SchemaColumn(SOURCEMACLISTID, Types.INTEGER, null, true).foreignKey("maclists",
						"MACListID", SchemaColumn.NO_ACTION),
				new SchemaColumn(SOURCEMACNOT, Types.BOOLEAN, Boolean.FALSE, false),
				new SchemaColumn(SOURCEPORTTYPE, Types.INTEGER, Integer.valueOf(PORT_TYPE_DEFAULT), false),
				new SchemaColumn(SOURCEPORTS, Types.VARCHAR, "", false, 254),
				new SchemaColumn(SOURCEPORTLISTID, Types.INTEGER, null, true).foreignKey("portlists",
						"PortListID", SchemaColumn.NO_ACTION),
				new SchemaColumn(SOURCEPORTNOT, Types.BOOLEAN, Boolean.FALSE, false),
				new SchemaColumn(DESTINATIONIPTYPE, Types.INTEGER, Integer.valueOf(IP_TYPE_DEFAULT), false),
				new SchemaColumn(DESTINATIONIP, Types.VARCHAR, "", false, 40),
				new SchemaColumn(DESTINATIONIPMASK, Types.VARCHAR, "", false, 40),
				new SchemaColumn(DESTINATIONIPRANGEFROM, Types.VARCHAR, "", false, 40),
				new SchemaColumn(DESTINATIONIPRANGETO, Types.VARCHAR, "", false, 40),
				new SchemaColumn(DESTINATIONIPLISTID, Types.INTEGER, null, true).foreignKey("iplists",
						"IPListID", SchemaColumn.NO_ACTION),
				new SchemaColumn(DESTINATIONIPNOT, Types.BOOLEAN, Boolean.FALSE, false),
				new SchemaColumn(DESTINATIONMACTYPE, Types.INTEGER, Integer.valueOf(MAC_TYPE_DEFAULT), false),
				new SchemaColumn(DESTINATIONMAC, Types.VARCHAR, "", false, 17),
				new SchemaColumn(DESTINATIONMACLISTID, Types.INTEGER, null, true).foreignKey("maclists",
						"MACListID", SchemaColumn.NO_ACTION),
				new SchemaColumn(DESTINATIONMACNOT, Types.BOOLEAN, Boolean.FALSE, false),
				new SchemaColumn(DESTINATIONPORTTYPE, Types.INTEGER, Integer.valueOf(PORT_TYPE_DEFAULT), false),
				new SchemaColumn(DESTINATIONPORTS, Types.VARCHAR, "", false, 254),
				new SchemaColumn(DESTINATIONPORTLISTID, Types.INTEGER, null, true).foreignKey("portlists",
						"PortListID", SchemaColumn.NO_ACTION),
				new SchemaColumn(DESTINATIONPORTNOT, Types.BOOLEAN, Boolean.FALSE, false),
				new SchemaColumn(ANYFLAGS, Types.BOOLEAN, Boolean.TRUE, false),
				new SchemaColumn(TCPFLAGS, Types.INTEGER, Integer.valueOf(TCP_FLAGS_DEFAULT), false),
				new SchemaColumn(TCPNOT, Types.BOOLEAN, Boolean.FALSE, false),
				new SchemaColumn(ICMPTYPE, Types.INTEGER, Integer.valueOf(ICMP_TYPE_DEFAULT), false),
				new SchemaColumn(ICMPCODE, Types.INTEGER, Integer.valueOf(ICMP_CODE_DEFAULT), false),
				new SchemaColumn(ICMPNOT, Types.BOOLEAN, Boolean.FALSE, false),
				new SchemaColumn(SCHEDULEID, Types.INTEGER, null, true).foreignKey("schedules",
						"ScheduleID", SchemaColumn.NO_ACTION),
				new SchemaColumn(ALERT, Types.BOOLEAN, Boolean.FALSE, false),
				new SchemaColumn(SECURITYPROFILEID, Types.INTEGER, null, true).exportable(false),
				new SchemaColumn(HOSTID, Types.INTEGER, null, true).exportable(false),
				new SchemaColumn(SCOPED, Types.BOOLEAN, Boolean.FALSE, false).exportable(false),
				new SchemaColumn(SOURCEIPS, Types.LONGVARCHAR, "", false, 32671),
				new SchemaColumn(SOURCEMACS, Types.LONGVARCHAR, "", false, 32671),
				new SchemaColumn(DESTINATIONIPS, Types.LONGVARCHAR, "", false, 32671),
				new SchemaColumn(DESTINATIONMACS, Types.LONGVARCHAR, "", false, 32671),
				new SchemaColumn(RULECONTEXTID, Types.INTEGER, null, true).foreignKey("rulecontexts",
						"RuleContextID", SchemaColumn.NO_ACTION),
				new SchemaColumn(INCLUDEPACKETDATA, Types.BOOLEAN, Boolean.FALSE, false),
				new SchemaColumn(LOGFIRSTPDUTIMEOUT, Types.INTEGER, Integer.valueOf(300), false) }, new SchemaIndex[]
		{ new SchemaIndex(INDEX_FILTERACTION, false, new SchemaIndex.Column[] { new SchemaIndex.Column(FILTERACTION, true) }),
				new SchemaIndex(INDEX_SCOPED, false, new SchemaIndex.Column[] { new SchemaIndex.Column(SCOPED, true) }) });
	}

	/**
	 * Returns the primary key PacketFilterID; getID at the end of the class returns the same
	 * value.
	 */
	public Integer getObjectID()
	{
		return getPacketFilterID();
	}

	public Integer getPacketFilterID()
	{
		return getPropertyAsInteger(PACKETFILTERID);
	}

	public void setPacketFilterID(Integer packetFilterID)
	{
		setProperty(PACKETFILTERID, packetFilterID);
	}

	public String getTBUID()
	{
		return getPropertyAsString(TBUID);
	}

	public void setTBUID(String value)
	{
		setProperty(TBUID, value);
	}

	public String getName()
	{
		return getPropertyAsString(NAME);
	}

	public void setName(String name)
	{
		setProperty(NAME, name);
	}

	public String getDescription()
	{
		return getPropertyAsString(DESCRIPTION);
	}

	public void setDescription(String description)
	{
		setProperty(DESCRIPTION, description);
	}

	/**
	 * Unboxes the stored Integer to int, so the property must not be null; the schema declares the
	 * column non-null with a default. The same holds for every int-returning getter below.
	 */
	public int getType()
	{
		return getPropertyAsInteger(TYPE);
	}

	public void setType(int type)
	{
		setProperty(TYPE, type);
	}

	public int getFilterAction()
	{
		return getPropertyAsInteger(FILTERACTION);
	}

	public void setFilterAction(int action)
	{
		setProperty(FILTERACTION, action);
	}

	public boolean getDisabledLog()
	{
		return getPropertyAsBoolean(DISABLEDLOG);
	}

	public void setDisabledLog(boolean disabledLog)
	{
		setProperty(DISABLEDLOG, disabledLog);
	}

	public int getPriority()
	{
		return getPropertyAsInteger(PRIORITY);
	}

	public void setPriority(int priority)
	{
		setProperty(PRIORITY, priority);
	}

	public int getPacketDirection()
	{
		return getPropertyAsInteger(PACKETDIRECTION);
	}

	public void setPacketDirection(int packetDirection)
	{
		setProperty(PACKETDIRECTION, packetDirection);
	}

	public int getFrameType()
	{
		return getPropertyAsInteger(FRAMETYPE);
	}

	public void setFrameType(int frameType)
	{
		setProperty(FRAMETYPE, frameType);
	}

	/**
	 * Returns the frame number, not the frame type code. isFrameIP, the frame summary and the
	 * audit checks all read this value.
	 */
	public int getFrame()
	{
		return getPropertyAsInteger(FRAME);
	}

	public void setFrame(int frame)
	{
		setProperty(FRAME, frame);
	}

	public boolean getFrameNot()
	{
		return getPropertyAsBoolean(FRAMENOT);
	}

	public void setFrameNot(boolean frameNot)
	{
		setProperty(FRAMENOT, frameNot);
	}

	public int getProtocolType()
	{
		return getPropertyAsInteger(PROTOCOLTYPE);
	}

	public void setProtocolType(int protocolType)
	{
		setProperty(PROTOCOLTYPE, protocolType);
	}

	/**
	 * Returns the protocol number, not the protocol type code. The helpers for ports, flags, TCP
	 * and ICMP all take this value.
	 */
	public int getProtocol()
	{
		return getPropertyAsInteger(PROTOCOL);
	}

	public void setProtocol(int protocol)
	{
		setProperty(PROTOCOL, protocol);
	}

	public boolean getProtocolNot()
	{
		return getPropertyAsBoolean(PROTOCOLNOT);
	}

	public void setProtocolNot(boolean protocolNot)
	{
		setProperty(PROTOCOLNOT, protocolNot);
	}

	public int getSourceIPType()
	{
		return getPropertyAsInteger(SOURCEIPTYPE);
	}

	public void setSourceIPType(int sourceIPType)
	{
		setProperty(SOURCEIPTYPE, sourceIPType);
	}

	public String getSourceIP()
	{
		return getPropertyAsString(SOURCEIP);
	}

	public void setSourceIP(String sourceIP)
	{
		setProperty(SOURCEIP, sourceIP);
	}

	public String getSourceIPMask()
	{
		return getPropertyAsString(SOURCEIPMASK);
	}

	public void setSourceIPMask(String sourceIPMask)
	{
		setProperty(SOURCEIPMASK, sourceIPMask);
	}

	public String getSourceIPRangeFrom()
	{
		return getPropertyAsString(SOURCEIPRANGEFROM);
	}

	public void setSourceIPRangeFrom(String sourceIPRangeFrom)
	{
		setProperty(SOURCEIPRANGEFROM, sourceIPRangeFrom);
	}

	public String getSourceIPRangeTo()
	{
		return getPropertyAsString(SOURCEIPRANGETO);
	}

	public void setSourceIPRangeTo(String sourceIPRangeTo)
	{
		setProperty(SOURCEIPRANGETO, sourceIPRangeTo);
	}

	/**
	 * Nullable list ID. readParameters clears it to null unless the source IP type is
	 * DEFINED_LIST, and validate requires a positive ID only for that type.
	 */
	public Integer getSourceIPListID()
	{
		return getPropertyAsInteger(SOURCEIPLISTID);
	}

	public void setSourceIPListID(Integer sourceIPListID)
	{
		setProperty(SOURCEIPLISTID, sourceIPListID);
	}

	public boolean getSourceIPNot()
	{
		return getPropertyAsBoolean(SOURCEIPNOT);
	}

	public void setSourceIPNot(boolean sourceIPNot)
	{
		setProperty(SOURCEIPNOT, sourceIPNot);
	}

	public int getSourceMACType()
	{
		return getPropertyAsInteger(SOURCEMACTYPE);
	}

	public void setSourceMACType(int sourceMACType)
	{
		setProperty(SOURCEMACTYPE, sourceMACType);
	}

	public String getSourceMAC()
	{
		return getPropertyAsString(SOURCEMAC);
	}

	public void setSourceMAC(String sourceMAC)
	{
		setProperty(SOURCEMAC, sourceMAC);
	}

	public Integer getSourceMACListID()
	{
		return getPropertyAsInteger(SOURCEMACLISTID);
	}

	public void setSourceMACListID(Integer sourceMACListID)
	{
		setProperty(SOURCEMACLISTID, sourceMACListID);
	}

	public boolean getSourceMACNot()
	{
		return getPropertyAsBoolean(SOURCEMACNOT);
	}

	public void setSourceMACNot(boolean sourceMACNot)
	{
		setProperty(SOURCEMACNOT, sourceMACNot);
	}

	public int getSourcePortType()
	{
		return getPropertyAsInteger(SOURCEPORTTYPE);
	}

	public void setSourcePortType(int sourcePortType)
	{
		setProperty(SOURCEPORTTYPE, sourcePortType);
	}

	/**
	 * Comma list of ports stored as text. It is checked by isValidPortList and then by
	 * isPortListFreeOfDuplicates when the PORTS selector is chosen.
	 */
	public String getSourcePorts()
	{
		return getPropertyAsString(SOURCEPORTS);
	}

	public void setSourcePorts(String sourcePort)
	{
		setProperty(SOURCEPORTS, sourcePort);
	}

	public Integer getSourcePortListID()
	{
		return getPropertyAsInteger(SOURCEPORTLISTID);
	}

	public void setSourcePortListID(Integer sourcePortListID)
	{
		setProperty(SOURCEPORTLISTID, sourcePortListID);
	}

	public boolean getSourcePortNot()
	{
		return getPropertyAsBoolean(SOURCEPORTNOT);
	}

	public void setSourcePortNot(boolean sourcePortNot)
	{
		setProperty(SOURCEPORTNOT, sourcePortNot);
	}

	public int getDestinationIPType()
	{
		return getPropertyAsInteger(DESTINATIONIPTYPE);
	}

	public void setDestinationIPType(int destinationIPType)
	{
		setProperty(DESTINATIONIPTYPE, destinationIPType);
	}

	public String getDestinationIP()
	{
		return getPropertyAsString(DESTINATIONIP);
	}

	public void setDestinationIP(String destinationIP)
	{
		setProperty(DESTINATIONIP, destinationIP);
	}

	public String getDestinationIPMask()
	{
		return getPropertyAsString(DESTINATIONIPMASK);
	}

	public void setDestinationIPMask(String destinationIPMask)
	{
		setProperty(DESTINATIONIPMASK, destinationIPMask);
	}

	public String getDestinationIPRangeFrom()
	{
		return getPropertyAsString(DESTINATIONIPRANGEFROM);
	}

	public void setDestinationIPRangeFrom(String destinationIPRangeFrom)
	{
		setProperty(DESTINATIONIPRANGEFROM, destinationIPRangeFrom);
	}

	public String getDestinationIPRangeTo()
	{
		return getPropertyAsString(DESTINATIONIPRANGETO);
	}

	public void setDestinationIPRangeTo(String destinationIPRangeTo)
	{
		setProperty(DESTINATIONIPRANGETO, destinationIPRangeTo);
	}

	public Integer getDestinationIPListID()
	{
		return getPropertyAsInteger(DESTINATIONIPLISTID);
	}

	public void setDestinationIPListID(Integer destinationIPListID)
	{
		setProperty(DESTINATIONIPLISTID, destinationIPListID);
	}

	public boolean getDestinationIPNot()
	{
		return getPropertyAsBoolean(DESTINATIONIPNOT);
	}

	public void setDestinationIPNot(boolean destinationIPNot)
	{
		setProperty(DESTINATIONIPNOT, destinationIPNot);
	}

	public int getDestinationMACType()
	{
		return getPropertyAsInteger(DESTINATIONMACTYPE);
	}

	public void setDestinationMACType(int destinationMACType)
	{
		setProperty(DESTINATIONMACTYPE, destinationMACType);
	}

	public String getDestinationMAC()
	{
		return getPropertyAsString(DESTINATIONMAC);
	}

	public void setDestinationMAC(String destinationMAC)
	{
		setProperty(DESTINATIONMAC, destinationMAC);
	}

	public Integer getDestinationMACListID()
	{
		return getPropertyAsInteger(DESTINATIONMACLISTID);
	}

	public void setDestinationMACListID(Integer destinationMACListID)
	{
		setProperty(DESTINATIONMACLISTID, destinationMACListID);
	}

	public boolean getDestinationMACNot()
	{
		return getPropertyAsBoolean(DESTINATIONMACNOT);
	}

	public void setDestinationMACNot(boolean destinationMACNot)
	{
		setProperty(DESTINATIONMACNOT, destinationMACNot);
	}

	public int getDestinationPortType()
	{
		return getPropertyAsInteger(DESTINATIONPORTTYPE);
	}

	public void setDestinationPortType(int destinationPortType)
	{
		setProperty(DESTINATIONPORTTYPE, destinationPortType);
	}

	public String getDestinationPorts()
	{
		return getPropertyAsString(DESTINATIONPORTS);
	}

	public void setDestinationPorts(String destinationPort)
	{
		setProperty(DESTINATIONPORTS, destinationPort);
	}

	public Integer getDestinationPortListID()
	{
		return getPropertyAsInteger(DESTINATIONPORTLISTID);
	}

	public void setDestinationPortListID(Integer destinationPortListID)
	{
		setProperty(DESTINATIONPORTLISTID, destinationPortListID);
	}

	public boolean getDestinationPortNot()
	{
		return getPropertyAsBoolean(DESTINATIONPORTNOT);
	}

	public void setDestinationPortNot(boolean destinationPortNot)
	{
		setProperty(DESTINATIONPORTNOT, destinationPortNot);
	}

	/**
	 * When true, the summary shows the any text for flags whatever TcpFlags and the ICMP columns
	 * hold. readParameters leaves those columns at their defaults in that case.
	 */
	public boolean getAnyFlags()
	{
		return getPropertyAsBoolean(ANYFLAGS);
	}

	public void setAnyFlags(boolean anyFlags)
	{
		setProperty(ANYFLAGS, anyFlags);
	}

	/**
	 * Bitwise OR of the TCP_FLAG_* masks. The default 0 has no bits set.
	 */
	public int getTcpFlags()
	{
		return getPropertyAsInteger(TCPFLAGS);
	}

	public void setTcpFlags(int tcpFlags)
	{
		setProperty(TCPFLAGS, tcpFlags);
	}

	public boolean getTcpNot()
	{
		return getPropertyAsBoolean(TCPNOT);
	}

	public void setTcpNot(boolean tcpNot)
	{
		setProperty(TCPNOT, tcpNot);
	}

	/**
	 * ICMP type, with ICMP_TYPE_ANY (-1) meaning any type. ICMP_TYPE_MAXVALUE gives 255 as the top
	 * of the range.
	 */
	public int getIcmpType()
	{
		return getPropertyAsInteger(ICMPTYPE);
	}

	public void setIcmpType(int icmpType)
	{
		setProperty(ICMPTYPE, icmpType);
	}

	public int getIcmpCode()
	{
		return getPropertyAsInteger(ICMPCODE);
	}

	public void setIcmpCode(int icmpCode)
	{
		setProperty(ICMPCODE, icmpCode);
	}

	public boolean getIcmpNot()
	{
		return getPropertyAsBoolean(ICMPNOT);
	}

	public void setIcmpNot(boolean icmpNot)
	{
		setProperty(ICMPNOT, icmpNot);
	}

	public Integer getScheduleID()
	{
		return getPropertyAsInteger(SCHEDULEID);
	}

	/**
	 * True exactly when a ScheduleID is set. It chooses the icon and the tooltip, and it does not
	 * check that the schedule still exists.
	 */
	public boolean hasSchedule()
	{
		if (getScheduleID() == null)
		{
			return false;
		}
		return true;
	}

	public boolean getAlert()
	{
		return getPropertyAsBoolean(ALERT);
	}

	public void setAlert(boolean alert)
	{
		setProperty(ALERT, alert);
	}

	public void setScheduleID(Integer scheduleID)
	{
		setProperty(SCHEDULEID, scheduleID);
	}

	public boolean getIncludePacketData()
	{
		return getPropertyAsBoolean(INCLUDEPACKETDATA);
	}

	public void setIncludePacketData(boolean includePacketData)
	{
		setProperty(INCLUDEPACKETDATA, includePacketData);
	}

	public int getLogFirstPduTimeout()
	{
		return getPropertyAsInteger(LOGFIRSTPDUTIMEOUT);
	}

	public void setLogFirstPduTimeout(int logFirstPduTimeout)
	{
		setProperty(LOGFIRSTPDUTIMEOUT, logFirstPduTimeout);
	}

	/**
	 * Deprecated accessors for three columns that the schema keeps but marks as not exportable; no
	 * other method in this class reads them.
	 */
	@Deprecated
	public Integer getSecurityProfileID()
	{
		return getPropertyAsInteger(SECURITYPROFILEID);
	}

	@Deprecated
	public void setSecurityProfileID(Integer securityProfileID)
	{
		setProperty(SECURITYPROFILEID, securityProfileID);
	}

	@Deprecated
	public Integer getHostID()
	{
		return getPropertyAsInteger(HOSTID);
	}

	@Deprecated
	public void setHostID(Integer hostID)
	{
		setProperty(HOSTID, hostID);
	}

	@Deprecated
	public void setScoped(boolean scoped)
	{
		setProperty(SCOPED, scoped);
	}

	@Deprecated
	public boolean getScoped()
	{
		return getPropertyAsBoolean(SCOPED);
	}

	/**
	 * Escaped comma-list text used by the IPS selector. The summary converts it with
	 * StringUtilities.convertEscapeListStringToSimpleList before showing it.
	 */
	public String getSourceIPs()
	{
		return getPropertyAsString(SOURCEIPS);
	}

	public void setSourceIPs(String sourceIPs)
	{
		setProperty(SOURCEIPS, sourceIPs);
	}

	public String getSourceMACs()
	{
		return getPropertyAsString(SOURCEMACS);
	}

	public void setSourceMACs(String sourceMACs)
	{
		setProperty(SOURCEMACS, sourceMACs);
	}

	public String getDestinationIPs()
	{
		return getPropertyAsString(DESTINATIONIPS);
	}

	public void setDestinationIPs(String destinationIPs)
	{
		setProperty(DESTINATIONIPS, destinationIPs);
	}

	public String getDestinationMACs()
	{
		return getPropertyAsString(DESTINATIONMACS);
	}

	public void setDestinationMACs(String destinationMACs)
	{
		setProperty(DESTINATIONMACS, destinationMACs);
	}

	public Integer getRuleContextID()
	{
		return getPropertyAsInteger(RULECONTEXTID);
	}

	public void setRuleContextID(Integer ruleContextID)
	{
		setProperty(RULECONTEXTID, ruleContextID);
	}

	/**
	 * Summary getters return the strings last written by populateSummaryFields. Before any call
	 * they return the initial empty strings.
	 */
	public String getSummaryDescription()
	{
		return summaryDescription;
	}

	public String getSummaryActionType()
	{
		return summaryActionType;
	}

	public String getSummaryPriority()
	{
		return summaryPriority;
	}

	public String getSummaryDirection()
	{
		return summaryDirection;
	}

	public String getSummaryFrameType()
	{
		return summaryFrameType;
	}

	public String getSummaryProtocol()
	{
		return summaryProtocol;
	}

	public String getSummarySourceIP()
	{
		return summarySourceIP;
	}

	public String getSummarySourceMAC()
	{
		return summarySourceMAC;
	}

	public String getSummarySourcePort()
	{
		return summarySourcePort;
	}

	public String getSummaryDestinationIP()
	{
		return summaryDestinationIP;
	}

	public String getSummaryDestinationMAC()
	{
		return summaryDestinationMAC;
	}

	public String getSummaryDestinationPort()
	{
		return summaryDestinationPort;
	}

	public String getSummarySpecificFlags()
	{
		return summarySpecificFlags;
	}

	public String getSummarySchedule()
	{
		return summarySchedule;
	}

	public String getSummaryIconTooltip()
	{
		return this.summaryIconTooltip;
	}

	public String getSummaryRuleContext()
	{
		return summaryRuleContext;
	}

	public String getSummarySummary()
	{
		return summarySummary;
	}

	public String getControlCheck()
	{
		return controlCheck;
	}

	public void setControlCheck(String controlCheck)
	{
		this.controlCheck = controlCheck;
	}

	public String getControlChecked()
	{
		return controlChecked;
	}

	/**
	 * Any non-null value other than exactly "0" counts as assigned. The initial empty string and
	 * values such as "1" both return true, while null and "0" return false.
	 */
	public boolean isAssigned()
	{
		return controlChecked != null && !controlChecked.equals("0");
	}

	/**
	 * Neither method ever returns true here. The removal variant is final, so subclasses cannot
	 * change it.
	 */
	public boolean isRecommended()
	{
		return false;
	}

	public final boolean isRecommendedForRemoval()
	{
		return false;
	}

	public void setControlChecked(String controlChecked)
	{
		this.controlChecked = controlChecked;
	}

	/**
	 * When the flag is set, returns an HTML img tag for the check icon, sized by Images.ICON_SIZE;
	 * otherwise returns an empty string. The disabled-log and include-packet-data variants below
	 * build the same markup from their own flags.
	 */
	public String getAlertIcon()
	{
		String assetPath = PlatformAssetPaths.ICON_CHECK.getEffectivePath();
		return getAlert() ? "<img src=\"" + assetPath + "\" height=\"" + Images.ICON_SIZE + "\" width=\"" + Images.ICON_SIZE + "\" />" : "";
	}

	public String getDisableLogIcon()
	{
		String assetPath = PlatformAssetPaths.ICON_CHECK.getEffectivePath();
		return getDisabledLog() ? "<img src=\"" + assetPath + "\" height=\"" + Images.ICON_SIZE + "\" width=\"" + Images.ICON_SIZE + "\" />" : "";
	}

	public String getIncludePacketDataIcon()
	{
		String assetPath = PlatformAssetPaths.ICON_CHECK.getEffectivePath();
		return getIncludePacketData() ? "<img src=\"" + assetPath + "\" height=\"" + Images.ICON_SIZE + "\" width=\"" + Images.ICON_SIZE + "\" />" : "";
	}

	/**
	 * Chooses the icon from hasSchedule: the schedule-specific icon when a ScheduleID is set, the
	 * plain one otherwise.
	 */
	public String getIcon()
	{
		return getIcon(hasSchedule());
	}

	/**
	 * Makes the same asset choice as getIcon, but passes the path through ReportUtilities to get
	 * the form that reports use.
	 */
	public String getReportIcon()
	{
		return ReportUtilities.mapReportIconAssetPathToPath(getIconAssetPath(hasSchedule()));
	}

	public static String getIcon(boolean hasSchedule)
	{
		return getIconAssetPath(hasSchedule).getEffectivePath();
	}

	/**
	 * Builds a new AssetPath in the network plugin namespace on each call. getIcon resolves it
	 * with getEffectivePath.
	 */
	public static AssetPath getIconAssetPath(boolean hasSchedule)
	{
		if (hasSchedule)
		{
			return new AssetPath(NetworkPluginConstants.NAMESPACE, "images/icons/firewall_rule_schedule.svg");
		}
		else
		{
			return new AssetPath(NetworkPluginConstants.NAMESPACE, "images/icons/firewall.svg");
		}
	}

	/**
	 * Returns the Name property, so anything that prints the object shows the rule name.
	 */
	@Override
	public String toString()
	{
		return getName();
	}

	/**
	 * Validates the packet filter settings.
	 * 
	 * @exception ValidationException
	 */
	public void validate() throws ValidationException
	{
		// Checks run in order and the first failure throws, so a blank name hides every later
		// error. A name made only of whitespace counts as blank.
		if (getName() == null || getName().trim().length() == 0)
		{
			throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
					"error.packetFilterNameCanNotBeBlank"));
		}
		// The too-long message is formatted with 254, the width of the Name column.
		if (!ValidationUtilities.isValidName(getName()))
		{
			throw new ValidationException(
					PlatformResources.ERROR_NAME_TOO_LONG.setFormatObjects(254));
		}
		if (!ValidationUtilities.isValidDescription(getDescription()))
		{
			throw new ValidationException(PlatformResources.ERROR_DESCRIPTION_TOO_LONG
					.setFormatObjects(ValidationUtilities.MAX_DESCRIPTION_LENGTH));
		}

		// The frame type code must pass before the OTHER check below can rely on it.
		if (!NetworkValidationUtilities.isValidPacketFilterFrameType(getFrameType()))
		{
			throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
					"error.invalidPacketFilterFrameType"));
		}
		// Only a user-entered frame number is range-checked; named frame types get fixed numbers
		// in readParameters.
		if (getFrameType() == FRAME_TYPE_OTHER && !ValidationUtilities.isValidFrameNumber(getFrame()))
		{
			throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.frameNumberError"));
		}
		if (!NetworkValidationUtilities.isValidPacketFilterFilterType(getType()))
		{
			throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
					"error.invalidPacketFilterType"));
		}
		if (!ValidationUtilities.isValidFilterAction(getFilterAction()))
		{
			throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
					"error.invalidPacketFilterAction"));
		}
		if (!NetworkValidationUtilities.isValidPacketFilterPriority(getPriority()))
		{
			throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
					"error.invalidPacketFilterPriority"));
		}
		if (!NetworkValidationUtilities.isValidPacketFilterPacketDirection(getPacketDirection()))
		{
			throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
					"error.invalidPacketFilterDirection"));
		}
		if (!NetworkValidationUtilities.isValidPacketFilterProtocolType(getProtocolType()))
		{
			throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
					"error.invalidPacketFilterProtocolType"));
		}
		// Mirrors the frame check: only an OTHER protocol type has its stored protocol number
		// validated here.
		if (getProtocolType() == PROTOCOL_TYPE_OTHER && !ValidationUtilities.isValidProtocolNumber(getProtocol()))
		{
			throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
					"error.protocolNumberError"));
		}

		// Source before destination, and for each side IP, then MAC, then port. The IP checks read
		// the frame type and protocol type already validated above.
		validateIpAddressField(true);

		validateMacAddressField(true);

		validatePortField(true);

		validateIpAddressField(false);

		validateMacAddressField(false);

		validatePortField(false);
	}

	/**
	 * Checks the port selector and its value for one side; the boolean picks either the source
	 * getters and error keys or the destination ones. An ANY selector passes once its code is
	 * accepted, and nothing else is examined.
	 */
	private void validatePortField(boolean isSourceField) throws ValidationException
	{
		// valid port type / no need to valiate for an 'ANY' selection

		int portType = isSourceField ? getSourcePortType() : getDestinationPortType();

		if (NetworkValidationUtilities.isValidPacketFilterPortType(portType))
		{

			// user defined port(s)
			if (portType == PORT_TYPE_PORTS)
			{
				// valid comma delimited list of ports
				String ports = isSourceField ? getSourcePorts() : getDestinationPorts();
				// isValidPortList runs first, and duplicates are checked only once the list itself
				// is valid.
				if (!ValidationUtilities.isValidPortList(ports, false))
				{
					if (isSourceField)
					{
						// A rejected list is reported as too long when its text exceeds the
						// 254-character column width, and as invalid otherwise.
						if (getSourcePorts() != null && getSourcePorts().length() > 254)
						{
							// too long
							throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
									"error.sourcePortsTooLong", new Object[] { Integer.valueOf(254) }));
						}
						throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
								"error.invalidSourcePorts"));
					}
					if (getDestinationPorts() != null && getDestinationPorts().length() > 254)
					{
						// too long
						throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
								"error.destinationPortsTooLong", new Object[] { Integer.valueOf(254) }));
					}
					throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
							"error.invalidDestinationPorts"));
				}
				else if (!ValidationUtilities.isPortListFreeOfDuplicates(ports, false))
				{
					// Reached only for a list that passed isValidPortList but failed
					// isPortListFreeOfDuplicates.
					if (isSourceField)
					{
						throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
								"error.invalidSourcePortsDuplicate"));

					}
					else
					{
						throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
								"error.invalidDestinationPortsDuplicate"));
					}
				}
			}
			// defined list
			else if (portType == PORT_TYPE_DEFINED_LIST)
			{
				// valid port list id

				Integer portListID = isSourceField ? getSourcePortListID() : getDestinationPortListID();
				// The list ID must be present and positive; whether such a port list exists is not
				// checked here.
				if (portListID == null || portListID.intValue() <= 0)
				{
					if (isSourceField)
					{
						throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
								"error.invalidSourcePortListID"));
					}
					throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
							"error.invalidDestinationPortListID"));
				}
			}
		}
		else
		{
			// An unrecognized selector code is reported before any value is examined.
			if (isSourceField)
			{
				throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
						"error.invalidSourcePortType"));
			}
			throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
					"error.invalidDestinationPortType"));
		}
	}

	/**
	 * Same structure as validatePortField, applied to the MAC selectors. MAC_TYPE_ANY passes once
	 * its code is accepted.
	 */
	private void validateMacAddressField(boolean isSourceField) throws ValidationException
	{
		int macType = isSourceField ? getSourceMACType() : getDestinationMACType();
		if (NetworkValidationUtilities.isValidPacketFilterMACType(macType))
		{

			// single MAC address
			if (macType == MAC_TYPE_MAC)
			{
				// valid MAC address

				String macValue = isSourceField ? getSourceMAC() : getDestinationMAC();

				// A single MAC address is checked with isValidMAC; its column holds up to 17
				// characters.
				if (!ValidationUtilities.isValidMAC(macValue))
				{
					if (isSourceField)
					{
						throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
								"error.invalidSourceMAC"));
					}
					throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
							"error.invalidDestinationMAC"));
				}
			}
			else if (macType == MAC_TYPE_DEFINED_LIST)
			{
				// valid MAC list id
				Integer macListID = isSourceField ? getSourceMACListID() : getDestinationMACListID();
				// As with port lists, a null or non-positive ID is rejected.
				if (macListID == null || macListID.intValue() <= 0)
				{
					if (isSourceField)
					{
						throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
								"error.invalidSourceMACListID"));
					}
					throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
							"error.invalidDestinationMACListID"));
				}
			}
			else if (macType == MAC_TYPE_MACS)
			{
				// valid comma delimited list of MAC addresses
				String macValues = isSourceField ? getSourceMACs() : getDestinationMACs();

				// A failure of isValidItems is reported as too long, with the 32671 limit of the
				// MACs column, before the list syntax is checked.
				if (!ValidationUtilities.isValidItems(macValues))
				{
					// too long
					if (isSourceField)
					{
						throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
								"error.sourceMACsTooLong", new Object[] { Integer.valueOf(32671) }));
					}
					throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
							"error.destinationMACsTooLong", new Object[] { Integer.valueOf(32671) }));
				}
				else
				{
					// Syntax is checked before duplicates, so a list with both problems reports
					// the syntax error.
					if (!ValidationUtilities.isValidMACList(macValues, false))
					{
						if (isSourceField)
						{
							throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
									"error.invalidSourceMACs"));
						}
						throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
								"error.invalidDestinationMACs"));
					}
					else if (!ValidationUtilities.isMACListFreeOfDuplicates(macValues, true))
					{
						if (isSourceField)
						{
							throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
									"error.invalidSourceMACsDuplicate"));
						}
						throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
								"error.invalidDestinationMACsDuplicate"));
					}
				}

			}
		}
		else
		{
			if (isSourceField)
			{
				throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
						"error.invalidSourceMACType"));
			}
			throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
					"error.invalidDestinationMACType"));
		}
	}

	/**
	 * Validates one side's IP selector. For masked IPs, ranges, single IPs and IP lists, the
	 * accepted address family depends on the frame type and, for IP frames, on the protocol type:
	 * ICMP accepts IPv4 only, ICMPV6 IPv6 only, and any other protocol accepts either family.
	 * Frame types other than IP, IPv4 and IPv6 skip the address checks, apart from the IP list
	 * length check.
	 */
	private void validateIpAddressField(boolean isSourceField) throws ValidationException
	{
		// valid IP type / no need to valiate for an 'ANY' selection
		if (NetworkValidationUtilities.isValidPacketFilterIPType(isSourceField ? getSourceIPType() : getDestinationIPType()))
		{

			// single masked IP address
			int ipType = isSourceField ? getSourceIPType() : getDestinationIPType();
			// For a masked IP, the address and the mask are checked as a pair of the same family.
			if (ipType == IP_TYPE_MASKEDIP)
			{
				// valid IP address

				String ipValue = isSourceField ? getSourceIP() : getDestinationIP();
				String ipMask = isSourceField ? getSourceIPMask() : getDestinationIPMask();

				// Compares the frame type code, not the frame number that isFrameIP uses.
				if (getFrameType() == PacketFilter.FRAME_TYPE_IP)
				{
					if (getProtocolType() == PacketFilter.PROTOCOL_TYPE_ICMP)
					{
						if (!ValidationUtilities.isValidIPv4(ipValue, true) || !ValidationUtilities.isValidIPMask(ipMask, false))
						{
							if (isSourceField)
							{
								throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
										"error.invalidSourceIP"));
							}
							throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
									"error.invalidDestinationIP"));
						}
					}
					else if (getProtocolType() == PacketFilter.PROTOCOL_TYPE_ICMPV6)
					{
						if (!ValidationUtilities.isValidIPv6(ipValue) || !ValidationUtilities.isValidIPv6Mask(ipMask, false))
						{
							if (isSourceField)
							{
								throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
										"error.invalidSourceIP"));
							}
							throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
									"error.invalidDestinationIP"));
						}
					}
					else if ((!ValidationUtilities.isValidIPv4(ipValue, true) || !ValidationUtilities.isValidIPMask(ipMask, false))
							&& (!ValidationUtilities.isValidIPv6(ipValue) || !ValidationUtilities.isValidIPv6Mask(ipMask, false)))
					{
						// Reached only when neither the IPv4 address-and-mask pair nor the IPv6
						// pair validates; one fully valid family is enough.
						if (isSourceField)
						{
							throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
									"error.invalidSourceIP"));
						}
						throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
								"error.invalidDestinationIP"));
					}
				}
				else if (getFrameType() == PacketFilter.FRAME_TYPE_IPV4)
				{
					// IPv4 frames accept only an IPv4 address with an IPv4 mask; the IPv6 frame
					// branch below mirrors this with the IPv6 checks.
					if (!ValidationUtilities.isValidIPv4(ipValue, true) || !ValidationUtilities.isValidIPMask(ipMask, false))
					{
						if (isSourceField)
						{
							throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
									"error.invalidSourceIP"));
						}
						throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
								"error.invalidDestinationIP"));
					}
				}
				else if (getFrameType() == PacketFilter.FRAME_TYPE_IPV6)
				{
					if (!ValidationUtilities.isValidIPv6(ipValue) || !ValidationUtilities.isValidIPv6Mask(ipMask, false))
					{
						if (isSourceField)
						{
							throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
									"error.invalidSourceIP"));
						}
						throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
								"error.invalidDestinationIP"));
					}
				}
			}
			// IP range
			else if (ipType == IP_TYPE_RANGE)
			{
				// valid IP range
				String ipRangeFrom = isSourceField ? getSourceIPRangeFrom() : getDestinationIPRangeFrom();
				String ipRangeTo = isSourceField ? getSourceIPRangeTo() : getDestinationIPRangeTo();

				// Ranges follow the same family rules, with both ends checked together by
				// isValidIPv4Range or isValidIPv6Range.
				if (getFrameType() == PacketFilter.FRAME_TYPE_IP)
				{
					if (getProtocolType() == PacketFilter.PROTOCOL_TYPE_ICMP)
					{
						if (!ValidationUtilities.isValidIPv4Range(ipRangeFrom, ipRangeTo))
						{
							if (isSourceField)
							{
								throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
										"error.invalidSourceIPRange"));
							}
							throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
									"error.invalidDestinationIPRange"));
						}
					}
					else if (getProtocolType() == PacketFilter.PROTOCOL_TYPE_ICMPV6)
					{
						if (!ValidationUtilities.isValidIPv6Range(ipRangeFrom, ipRangeTo))
						{
							if (isSourceField)
							{
								throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
										"error.invalidSourceIPRange"));
							}
							throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
									"error.invalidDestinationIPRange"));
						}
					}
					else if (!ValidationUtilities.isValidIPv4Range(ipRangeFrom, ipRangeTo) && !ValidationUtilities.isValidIPv6Range(ipRangeFrom, ipRangeTo))
					{
						// Thrown only when the pair is valid as neither an IPv4 range nor an IPv6
						// range.
						if (isSourceField)
						{
							throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
									"error.invalidSourceIPRange"));
						}
						throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
								"error.invalidDestinationIPRange"));
					}
				}
				else if (getFrameType() == PacketFilter.FRAME_TYPE_IPV4)
				{
					if (!ValidationUtilities.isValidIPv4Range(ipRangeFrom, ipRangeTo))
					{
						if (isSourceField)
						{
							throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
									"error.invalidSourceIPRange"));
						}
						throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
								"error.invalidDestinationIPRange"));
					}
				}
				else if (getFrameType() == PacketFilter.FRAME_TYPE_IPV6)
				{
					if (!ValidationUtilities.isValidIPv6Range(ipRangeFrom, ipRangeTo))
					{
						if (isSourceField)
						{
							throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
									"error.invalidSourceIPRange"));
						}
						throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
								"error.invalidDestinationIPRange"));
					}
				}
			}
			// defined list
			else if (ipType == IP_TYPE_DEFINED_LIST)
			{
				// valid IP list
				Integer ipListID = isSourceField ? getSourceIPListID() : getDestinationIPListID();
				// A defined IP list needs a positive ID, and the frame type plays no part.
				if (ipListID == null || ipListID.intValue() <= 0)
				{
					if (isSourceField)
					{
						throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
								"error.invalidSourceIPListID"));
					}
					throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
							"error.invalidDestinationIPListID"));
				}
			}
			else if (ipType == IP_TYPE_SINGLE_IP)
			{
				// For a single IP, the ICMP and IPv4 branches call isValidIP with false as the
				// last argument, the non-ICMP IP branch passes true, and the IPv6 cases use
				// isValidIPv6.
				String ipValue = isSourceField ? getSourceIP() : getDestinationIP();

				if (getFrameType() == PacketFilter.FRAME_TYPE_IP)
				{
					if (getProtocolType() == PacketFilter.PROTOCOL_TYPE_ICMP)
					{
						if (!ValidationUtilities.isValidIP(ipValue, false, false))
						{
							if (isSourceField)
							{
								throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
										"error.invalidSourceIP"));
							}
							throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
									"error.invalidDestinationIP"));
						}
					}
					else if (getProtocolType() == PacketFilter.PROTOCOL_TYPE_ICMPV6)
					{
						if (!ValidationUtilities.isValidIPv6(ipValue))
						{
							if (isSourceField)
							{
								throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
										"error.invalidSourceIP"));
							}
							throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
									"error.invalidDestinationIP"));
						}
					}
					else if (!ValidationUtilities.isValidIP(ipValue, false, true))
					{
						if (isSourceField)
						{
							throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
									"error.invalidSourceIP"));
						}
						throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
								"error.invalidDestinationIP"));
					}
				}
				else if (getFrameType() == PacketFilter.FRAME_TYPE_IPV4)
				{
					if (!ValidationUtilities.isValidIP(ipValue, false, false))
					{
						if (isSourceField)
						{
							throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
									"error.invalidSourceIP"));
						}
						throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
								"error.invalidDestinationIP"));
					}
				}
				else if (getFrameType() == PacketFilter.FRAME_TYPE_IPV6)
				{
					if (!ValidationUtilities.isValidIPv6(ipValue))
					{
						if (isSourceField)
						{
							throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
									"error.invalidSourceIP"));
						}
						throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
								"error.invalidDestinationIP"));
					}
				}
			}
			else if (ipType == IP_TYPE_IPS)
			{
				// valid comma delimited list of IP addresses

				String ipValues = isSourceField ? getSourceIPs() : getDestinationIPs();

				// This length check applies whatever the frame type and runs before the per-family
				// list checks.
				if (!ValidationUtilities.isValidItems(ipValues))
				{
					// too long
					if (isSourceField)
					{
						throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
								"error.sourceIPsTooLong", new Object[] { Integer.valueOf(32671) }));
					}
					throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
							"error.destinationIPsTooLong", new Object[] { Integer.valueOf(32671) }));
				}

				// isValidIPList receives the address family as an IPAddressValidationType, chosen
				// by the same frame and protocol rules as for single addresses.
				if (getFrameType() == PacketFilter.FRAME_TYPE_IP)
				{
					if (getProtocolType() == PacketFilter.PROTOCOL_TYPE_ICMP)
					{
						if (!ValidationUtilities.isValidIPList(ipValues, false,
								ValidationUtilities.IPAddressValidationType.IPv4Validation))
						{
							if (isSourceField)
							{
								throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
										"error.invalidSourceIPs"));
							}
							throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
									"error.invalidDestinationIPs"));
						}
					}
					else if (getProtocolType() == PacketFilter.PROTOCOL_TYPE_ICMPV6)
					{
						if (!ValidationUtilities.isValidIPList(ipValues, false,
								ValidationUtilities.IPAddressValidationType.IPv6Validation))
						{
							if (isSourceField)
							{
								throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
										"error.invalidSourceIPs"));
							}
							throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
									"error.invalidDestinationIPs"));
						}
					}
					else if (!ValidationUtilities.isValidIPList(ipValues, false,
							ValidationUtilities.IPAddressValidationType.IPv4Andv6Validation))
					{
						if (isSourceField)
						{
							throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
									"error.invalidSourceIPs"));
						}
						throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
								"error.invalidDestinationIPs"));
					}
				}
				else if (getFrameType() == PacketFilter.FRAME_TYPE_IPV4)
				{
					if (!ValidationUtilities.isValidIPList(ipValues, false,
							ValidationUtilities.IPAddressValidationType.IPv4Validation))
					{
						if (isSourceField)
						{
							throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
									"error.invalidSourceIPs"));
						}
						throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
								"error.invalidDestinationIPs"));
					}
				}
				else if (getFrameType() == PacketFilter.FRAME_TYPE_IPV6)
				{
					if (!ValidationUtilities.isValidIPList(ipValues, false,
							ValidationUtilities.IPAddressValidationType.IPv6Validation))
					{
						if (isSourceField)
						{
							throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
									"error.invalidSourceIPs"));
						}
						throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
								"error.invalidDestinationIPs"));
					}
				}
			}
		}
		else
		{
			// An unrecognized IP selector code for this side.
			if (isSourceField)
			{
				throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
						"error.invalidSourceIPType"));
			}
			throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
					"error.invalidDestinationIPType"));
		}
	}

	/**
	 * Returns whether the packet filter passes validation.
	 * 
	 * @return boolean
	 */
	public boolean isValid()
	{
		// attempt validation
		try
		{
			// Runs the full validate and turns its first ValidationException into false; any other
			// exception is not caught and still propagates.
			validate();
		}
		catch (ValidationException ex)
		{
			// validation failed
			return false;
		}
		// validation succeeded
		return true;
	}

	/**
	 * Overrides the default property validation super method to include PacketFilter validation.
	 * 
	 * @throws Exception
	 */
	@Override
	public void validateProperties() throws Exception
	{
		// perform default validation
		super.validateProperties();
		// perform additional PacketFilter validation
		validate();
	}

	/**
	 * Writes every summary field from the current column values. The five lists are lookup tables
	 * searched by ID, and any of them may be null; a list-based field then shows the localized
	 * unknown text. contextOrSession supplies the locale for every resource lookup and is also
	 * passed on to Schedule.populateSummaryFields. The sections do not depend on each other,
	 * except that the final summary string reads all the fields written before it, so it must stay
	 * last.
	 */
	public void populateSummaryFields(List<PortList> portLists, List<IPList> iPLists, List<MACList> mACLists,
			List<Schedule> schedules, List<RuleContext> ruleContexts, ITimeZoneAndLocaleProvider contextOrSession)
	{
		// Most texts come from the network plugin's resource bundle for this locale; none and
		// unknown come from PlatformResources.
		Locale locale = contextOrSession.getLocale();
		ResourceManager rm = ResourceManager.getInstance(locale, NetworkPluginConstants.NAMESPACE);

		// These localized words also act as markers: the final summary compares field values
		// against any, nA, none and unknown to decide which parts to leave out, so a real value
		// that happens to equal one of them is dropped too.
		String any = rm.getString("all.packetFilters.any");
		String not = rm.getString("all.packetFilters.not");
		String nA = rm.getString("all.packetFilters.nA");
		String none = PlatformResources.NONE.getString(locale);
		String other = rm.getString("all.packetFilters.other");
		String type = rm.getString("all.packetFilters.type");
		String code = rm.getString("all.packetFilters.code");
		String unknown = PlatformResources.UNKNOWN.getString(locale);

		// Newlines become spaces so the description fits on one line; for example "a\nb" becomes
		// "a b". Carriage returns are left as they are.
		summaryDescription = getDescription().replaceAll("\n", " ");
		// Action, priority and direction texts come from keys that end in the numeric code, for
		// example all.packetFilters.actionType.2 for FILTER_ACTION_DENY.
		summaryActionType = rm.getString("all.packetFilters.actionType." + String.valueOf(getFilterAction()));
		summaryPriority = rm.getString("all.packetFilters.priority." + String.valueOf(getPriority()));
		summaryDirection = rm.getString("all.packetFilters.direction." + String.valueOf(getPacketDirection()));

		// summary frame type
		if (getFrameType() == FRAME_TYPE_ANY)
		{
			summaryFrameType = any;
		}
		else if (getFrameType() == FRAME_TYPE_OTHER)
		{
			// Keeps the low 16 bits and pads to four hex digits. For example, frame 0x86 gives
			// "86", padded to "0086", and -1 gives "ffff" before upper-casing.
			String fx = Integer.toHexString(getFrame() & 0xFFFF);
			while (fx.length() < 4)
			{
				fx = "0" + fx; // prepend leading zeros to get the proper frame number
			}
			// The localized other word, a colon and the padded upper-case digits, for example
			// "0086".
			summaryFrameType = other + ": " + fx.toUpperCase();
		}
		else if (getFrameType() == FRAME_TYPE_IP || getFrame() == FRAME_IP)
		{
			// Each later branch matches on either the type code or the frame number. OTHER has
			// already been handled above, so a row whose frame number is 0x0800 reads IP even if
			// its type code is, say, ARP.
			summaryFrameType = "IP";
		}
		else if (getFrameType() == FRAME_TYPE_IPV4 || getFrame() == FRAME_IPV4)
		{
			summaryFrameType = "IPV4";
		}
		else if (getFrameType() == FRAME_TYPE_IPV6 || getFrame() == FRAME_IPV6)
		{
			summaryFrameType = "IPV6";
		}
		else if (getFrameType() == FRAME_TYPE_ARP || getFrame() == FRAME_ARP)
		{
			summaryFrameType = "ARP";
		}
		else if (getFrameType() == FRAME_TYPE_REVARP || getFrame() == FRAME_REVARP)
		{
			summaryFrameType = "REVARP";
		}
		else
		{
			// An unrecognized type code falls back to showing the raw type number.
			summaryFrameType = String.valueOf(getFrameType());
		}
		// The localized not word is prefixed after the name has been chosen, so it covers every
		// branch.
		if (getFrameNot())
		{
			summaryFrameType = not + " " + summaryFrameType;
		}

		// summary protocol
		if (isFrameIP(getFrame(), getFrameNot()))
		{
			// Protocol text applies only to IP frames. As in the frame section, OTHER shows the
			// raw number, and each named branch accepts either its type code or its protocol
			// number.
			if (getProtocolType() == PROTOCOL_TYPE_ANY)
			{
				summaryProtocol = any;
			}
			else if (getProtocolType() == PROTOCOL_TYPE_OTHER)
			{
				summaryProtocol = other + ": " + String.valueOf(getProtocol());
			}
			else if (getProtocolType() == PROTOCOL_TYPE_ICMP || getProtocol() == PROTOCOL_ICMP)
			{
				summaryProtocol = "ICMP";
			}
			else if (getProtocolType() == PROTOCOL_TYPE_IGMP || getProtocol() == PROTOCOL_IGMP)
			{
				summaryProtocol = "IGMP";
			}
			else if (getProtocolType() == PROTOCOL_TYPE_ICMPV6 || getProtocol() == PROTOCOL_ICMPV6)
			{
				summaryProtocol = "ICMPV6";
			}
			else if (getProtocolType() == PROTOCOL_TYPE_GGP || getProtocol() == PROTOCOL_GGP)
			{
				summaryProtocol = "GGP";
			}
			else if (getProtocolType() == PROTOCOL_TYPE_TCP || getProtocol() == PROTOCOL_TCP)
			{
				summaryProtocol = "TCP";
			}
			else if (getProtocolType() == PROTOCOL_TYPE_PUP || getProtocol() == PROTOCOL_PUP)
			{
				summaryProtocol = "PUP";
			}
			else if (getProtocolType() == PROTOCOL_TYPE_UDP || getProtocol() == PROTOCOL_UDP)
			{
				// For example, type UDP (6) with protocol 17 misses every earlier branch, because
				// each branch compares the type with type codes and the protocol with protocol
				// numbers, and it stops here.
				summaryProtocol = "UDP";
			}
			else if (getProtocolType() == PROTOCOL_TYPE_IDP || getProtocol() == PROTOCOL_IDP)
			{
				summaryProtocol = "IDP";
			}
			else if (getProtocolType() == PROTOCOL_TYPE_ND || getProtocol() == PROTOCOL_ND)
			{
				summaryProtocol = "ND";
			}
			else if (getProtocolType() == PROTOCOL_TYPE_RAW || getProtocol() == PROTOCOL_RAW)
			{
				summaryProtocol = "RAW";
			}
			else if (getProtocolType() == PROTOCOL_TYPE_TCP_UDP)
			{
				// TCP+UDP is matched by its type code only.
				summaryProtocol = "TCP+UDP";
			}
			else
			{
				// Any other type code shows the stored protocol number.
				summaryProtocol = String.valueOf(getProtocol());
			}

			if (getProtocolNot())
			{
				summaryProtocol = not + " " + summaryProtocol;
			}
		}
		else
		{
			// Non-IP frames, and IP frames under NOT, show the not-applicable text, as do the
			// source and destination IP fields below.
			summaryProtocol = nA;
		}

		// summary source IP
		if (isFrameIP(getFrame(), getFrameNot()))
		{
			// Source address text by selector: a single IP, or a masked IP with an empty mask,
			// shows the address alone; a masked IP shows "ip / mask"; a range shows "from - to"; a
			// defined list shows its name and details from iPLists; an IP list shows its entries
			// separated by a comma and a space; ANY shows the any text.
			if (getSourceIPType() == IP_TYPE_SINGLE_IP)
			{
				summarySourceIP = getSourceIP();
			}
			else if (getSourceIPType() == IP_TYPE_MASKEDIP && getSourceIPMask().length() == 0)
			{
				summarySourceIP = getSourceIP();
			}
			else if (getSourceIPType() == IP_TYPE_MASKEDIP)
			{
				summarySourceIP = getSourceIP() + " / " + getSourceIPMask();
			}
			else if (getSourceIPType() == IP_TYPE_RANGE)
			{
				summarySourceIP = getSourceIPRangeFrom() + " - " + getSourceIPRangeTo();
			}
			else if (getSourceIPType() == IP_TYPE_DEFINED_LIST)
			{
				// Starts as unknown and is replaced by the first entry in iPLists whose ID equals
				// SourceIPListID. A null iPLists, or one with no match, leaves unknown.
				summarySourceIP = unknown;
				if (iPLists != null)
				{
					for (int y = 0; y < iPLists.size(); y++)
					{
						IPList iPList = iPLists.get(y);
						if (getSourceIPListID().equals(iPList.getIPListID()))
						{
							summarySourceIP = iPList.getName() + " (" + iPList.getDetails() + ")";
							break;
						}
					}
				}
			}
			else if (getSourceIPType() == IP_TYPE_IPS)
			{
				// The escaped list text is converted to a plain comma list, and each comma then
				// gets a space after it, so "a,b" is shown as "a, b".
				summarySourceIP = StringUtilities.convertEscapeListStringToSimpleList(getSourceIPs()).replaceAll(",", ", ");
			}
			else
			// IP_TYPE_ANY
			{
				summarySourceIP = any;
			}

			// NOT is prefixed last, so it applies to every selector, ANY included.
			if (getSourceIPNot())
			{
				summarySourceIP = not + " " + getSummarySourceIP();
			}
		}
		else
		{
			// Not applicable when the frame is not an IP frame or is negated.
			summarySourceIP = nA;
		}

		// summary destination IP
		if (isFrameIP(getFrame(), getFrameNot()))
		{
			// The destination section mirrors the source section field for field, using the
			// destination columns.
			if (getDestinationIPType() == IP_TYPE_SINGLE_IP)
			{
				summaryDestinationIP = getDestinationIP();
			}
			else if (getDestinationIPType() == IP_TYPE_MASKEDIP && getDestinationIPMask().length() == 0)
			{
				summaryDestinationIP = getDestinationIP();
			}
			else if (getDestinationIPType() == IP_TYPE_MASKEDIP)
			{
				summaryDestinationIP = getDestinationIP() + " / " + getDestinationIPMask();
			}
			else if (getDestinationIPType() == IP_TYPE_RANGE)
			{
				summaryDestinationIP = getDestinationIPRangeFrom() + " - " + getDestinationIPRangeTo();
			}
			else if (getDestinationIPType() == IP_TYPE_DEFINED_LIST)
			{
				summaryDestinationIP = unknown;
				if (iPLists != null)
				{
					for (int y = 0; y < iPLists.size(); y++)
					{
						IPList iPList = iPLists.get(y);
						if (getDestinationIPListID().equals(iPList.getIPListID()))
						{
							summaryDestinationIP = iPList.getName() + " (" + iPList.getDetails() + ")";
							break;
						}
					}
				}
			}
			else if (getDestinationIPType() == IP_TYPE_IPS)
			{
				summaryDestinationIP = StringUtilities.convertEscapeListStringToSimpleList(getDestinationIPs())
						.replaceAll(",", ", ");
			}
			else
			{
				// IP_TYPE_ANY
				summaryDestinationIP = any;
			}

			if (getDestinationIPNot())
			{
				summaryDestinationIP = not + " " + getSummaryDestinationIP();
			}
		}
		else
		{
			summaryDestinationIP = nA;
		}

		// summary source MAC
		if (getSourceMACType() == MAC_TYPE_MAC)
		{
			// MAC text is built whatever the frame, because MAC selectors apply to every frame
			// type; there is no not-applicable case for MACs.
			summarySourceMAC = getSourceMAC();
		}
		else if (getSourceMACType() == MAC_TYPE_DEFINED_LIST)
		{
			// Same first-match lookup as for the IP lists, this time against mACLists.
			summarySourceMAC = unknown;
			if (mACLists != null)
			{
				for (int y = 0; y < mACLists.size(); y++)
				{
					MACList mACList = mACLists.get(y);
					if (getSourceMACListID().equals(mACList.getMACListID()))
					{
						summarySourceMAC = (mACList.getName() + " (" + mACList.getDetails() + ")");
						break;
					}
				}
			}
		}
		else if (getSourceMACType() == MAC_TYPE_MACS)
		{
			summarySourceMAC = StringUtilities.convertEscapeListStringToSimpleList(getSourceMACs()).replaceAll(",",
					", ");
		}
		else
		{
			// MAC_TYPE_ANY
			summarySourceMAC = any;
		}

		// NOT is prefixed to whatever MAC text was chosen, ANY included.
		if (getSourceMACNot())
		{
			summarySourceMAC = not + " " + getSummarySourceMAC();
		}

		// summary destination MAC
		if (getDestinationMACType() == MAC_TYPE_MAC)
		{
			summaryDestinationMAC = getDestinationMAC();
		}
		else if (getDestinationMACType() == MAC_TYPE_DEFINED_LIST)
		{
			summaryDestinationMAC = unknown;
			if (mACLists != null)
			{
				for (int y = 0; y < mACLists.size(); y++)
				{
					MACList mACList = mACLists.get(y);
					if (getDestinationMACListID().equals(mACList.getMACListID()))
					{
						summaryDestinationMAC = (mACList.getName() + " (" + mACList.getDetails() + ")");
						break;
					}
				}
			}
		}
		else if (getDestinationMACType() == MAC_TYPE_MACS)
		{
			summaryDestinationMAC = StringUtilities.convertEscapeListStringToSimpleList(getDestinationMACs())
					.replaceAll(",", ", ");
		}
		else
		{
			// MAC_TYPE_ANY
			summaryDestinationMAC = any;
		}

		if (getDestinationMACNot())
		{
			summaryDestinationMAC = not + " " + getSummaryDestinationMAC();
		}

		// summary source port
		// TCP/UDP/TCP_UDP
		if (isProtocolUsingPorts(getProtocol(), getProtocolNot()))
		{
			// Ports apply only when the protocol number is TCP, UDP or TCP+UDP and the protocol is
			// not negated; the frame is not consulted here.
			if (getSourcePortType() == PORT_TYPE_PORTS)
			{
				// String.valueOf turns a null port text into "null" rather than throwing.
				summarySourcePort = String.valueOf(getSourcePorts());
			}
			else if (getSourcePortType() == PORT_TYPE_DEFINED_LIST)
			{
				// The first port list whose ID matches wins. No match, or a null list, leaves
				// unknown.
				summarySourcePort = unknown;
				if (portLists != null)
				{
					for (int y = 0; y < portLists.size(); y++)
					{
						PortList portList = portLists.get(y);
						if (getSourcePortListID().equals(portList.getPortListID()))
						{
							summarySourcePort = portList.getName() + " (" + portList.getDetails() + ")";
							break;
						}
					}
				}
			}
			else
			{
				// PORT_TYPE_ANY
				summarySourcePort = any;
			}

			if (getSourcePortNot())
			{
				summarySourcePort = not + " " + getSummarySourcePort();
			}
		}
		else
		{
			// Any other protocol, or any negated protocol, shows not applicable.
			summarySourcePort = nA;
		}

		// summary destination port
		// UDP/TCP/UDP_TCP
		if (isProtocolUsingPorts(getProtocol(), getProtocolNot()))
		{
			if (getDestinationPortType() == PORT_TYPE_PORTS)
			{
				summaryDestinationPort = String.valueOf(getDestinationPorts());
			}
			else if (getDestinationPortType() == PORT_TYPE_DEFINED_LIST)
			{
				summaryDestinationPort = unknown;
				if (portLists != null)
				{
					for (int y = 0; y < portLists.size(); y++)
					{
						PortList portList = portLists.get(y);
						if (getDestinationPortListID().equals(portList.getPortListID()))
						{
							summaryDestinationPort = portList.getName() + " (" + portList.getDetails() + ")";
							break;
						}
					}
				}
			}
			else
			{
				// PORT_TYPE_ANY
				summaryDestinationPort = any;
			}

			if (getDestinationPortNot())
			{
				summaryDestinationPort = not + " " + getSummaryDestinationPort();
			}
		}
		else
		{
			summaryDestinationPort = nA;
		}

		// summary specific flags
		// ICMP/ICMPV6/TCP/TCP_UDP
		if (isProtocolUsingFlags(getProtocol(), getProtocolNot()))
		{
			// Flags apply to the ICMP, ICMPV6, TCP and TCP+UDP protocol numbers when not negated.
			// With AnyFlags true they collapse to the any text.
			if (getAnyFlags())
			{
				summarySpecificFlags = any;
			}
			else
			{
				// TCP/TCP_UDP
				if (isProtocolTCP(getProtocol(), getProtocolNot()))
				{
					// Rebuilt from empty on each call; then each set bit appends its name and a
					// trailing space in a fixed order. For example, TcpFlags 18 gives "ACK SYN ",
					// and 0 leaves an empty string.
					summarySpecificFlags = "";
					if ((getTcpFlags() & TCP_FLAG_URG) == TCP_FLAG_URG)
					{
						summarySpecificFlags = getSummarySpecificFlags() + "URG ";
					}
					if ((getTcpFlags() & TCP_FLAG_ACK) == TCP_FLAG_ACK)
					{
						summarySpecificFlags = getSummarySpecificFlags() + "ACK ";
					}
					if ((getTcpFlags() & TCP_FLAG_PSH) == TCP_FLAG_PSH)
					{
						summarySpecificFlags = getSummarySpecificFlags() + "PSH ";
					}
					if ((getTcpFlags() & TCP_FLAG_RST) == TCP_FLAG_RST)
					{
						summarySpecificFlags = getSummarySpecificFlags() + "RST ";
					}
					if ((getTcpFlags() & TCP_FLAG_SYN) == TCP_FLAG_SYN)
					{
						summarySpecificFlags = getSummarySpecificFlags() + "SYN ";
					}
					if ((getTcpFlags() & TCP_FLAG_FIN) == TCP_FLAG_FIN)
					{
						summarySpecificFlags = getSummarySpecificFlags() + "FIN ";
					}
					// TcpNot puts the not word in front of the whole flag list.
					if (getTcpNot())
					{
						summarySpecificFlags = not + " " + getSummarySpecificFlags();
					}
				}
				// ICMP or ICMPV6 flags
				else if (isProtocolICMPOrICMPV6(getProtocol(), getProtocolNot()))
				{
					// Shows the localized type and code labels with their numbers, or the any text
					// for -1. For example, type 8 and code -1 give the type label, ": 8 ", the
					// code label, ": " and then the any text.
					summarySpecificFlags = type + ": "
							+ (getIcmpType() == ICMP_TYPE_ANY ? any : String.valueOf(getIcmpType())) + " " + code + ": "
							+ (getIcmpCode() == ICMP_CODE_ANY ? any : String.valueOf(getIcmpCode()));
					if (getIcmpNot())
					{
						summarySpecificFlags = not + " " + getSummarySpecificFlags();
					}
				}
			}
		}
		else
		{
			// Protocols without flags, and negated protocols, show not applicable.
			summarySpecificFlags = nA;
		}

		// schedule
		summarySchedule = none;
		// Schedule text is none when there is no ScheduleID and unknown until a matching schedule
		// is found; a match shows the schedule's name with its own summary in parentheses.
		if (getScheduleID() != null)
		{
			summarySchedule = unknown;
			if (schedules != null)
			{
				for (int y = 0; y < schedules.size(); y++)
				{
					Schedule schedule = schedules.get(y);
					// The loop does not stop at a match, so if the list holds several schedules
					// with this ID the last one wins. Each match also has its own summary
					// populated with the same locale provider.
					if (getScheduleID().equals(schedule.getScheduleID()))
					{
						schedule.populateSummaryFields(contextOrSession);
						summarySchedule = schedule.getName() + " (" + schedule.getSummarySchedule() + ")";
					}
				}
			}
		}
		// The tooltip is written only when a schedule is set; otherwise the field keeps its
		// earlier value, which starts as an empty string.
		if (hasSchedule())
		{
			summaryIconTooltip = rm.getString("all.ruleHasSchedule");
		}

		// Rule Context
		summaryRuleContext = none;
		// Rule context shows only the matching context's name, with the same none and unknown
		// fallbacks as the schedule.
		if (getRuleContextID() != null)
		{
			summaryRuleContext = unknown;
			if (ruleContexts != null)
			{
				for (RuleContext ruleContext : ruleContexts)
				{
					if (getRuleContextID().equals(ruleContext.getRuleContextID()))
					{
						summaryRuleContext = ruleContext.getName();
						break;
					}
				}
			}
		}

		// The final summary starts with the direction text and then appends one formatted sentence
		// built from the parts below.
		StringBuilder summary = new StringBuilder();
		summary.append(summaryDirection);

		String summaryFrameTypeProtocolStr;
		// Protocol text is included only for a non-negated frame that is neither ARP nor REVARP,
		// by type code or by number, and whose protocol type is not ANY; otherwise only the frame
		// type text is formatted.
		if (!getFrameNot() && getFrameType() != FRAME_TYPE_ARP && getFrame() != FRAME_ARP
				&& getFrameType() != FRAME_TYPE_REVARP && getFrame() != FRAME_REVARP && getProtocolType() != PROTOCOL_TYPE_ANY)
		{
			// For plain IP frames the frame name is left out and only the protocol is shown.
			if (getFrameType() == FRAME_TYPE_IP || getFrame() == FRAME_IP)
			{
				summaryFrameTypeProtocolStr = rm.format("all.packetFilters.summary.frameTypeProtocol.format",
						summaryProtocol);
			}
			else
			{
				// Other frames, such as IPv4, IPv6 or OTHER, show the frame type and then the
				// protocol, each passed through the same format key and joined together.
				summaryFrameTypeProtocolStr = rm.format("all.packetFilters.summary.frameTypeProtocol.format",
						summaryFrameType) + rm.format("all.packetFilters.summary.frameTypeProtocol.format", summaryProtocol);
			}
		}
		else
		{
			summaryFrameTypeProtocolStr = rm.format("all.packetFilters.summary.frameTypeProtocol.format",
					summaryFrameType);
		}

		// Action and priority share one format together with the localized object name and the
		// priority label.
		String summaryActionTypePriorityStr = rm.format("all.packetFilters.summary.actionTypePriority.format",
				summaryActionType, rm.getString("all.objects.PacketFilter"),
				rm.getString("all.packetFilters.priority"), summaryPriority);

		// Each address, MAC, port and flag part is left out, as an empty string, when its field is
		// empty, equals the any text or equals the not-applicable text; otherwise it is formatted
		// with its column label.
		String summarySourceIPStr = (summarySourceIP.length() > 0 && !summarySourceIP.equals(any)
				&& !summarySourceIP.equals(nA)) ? rm.format("all.packetFilters.summary.summaryDescription.format",
						rm.getString("packetFilters.column.sourceIP"), summarySourceIP) : "";

		String summarySourceMACStr = (summarySourceMAC.length() > 0 && !summarySourceMAC.equals(any)
				&& !summarySourceMAC.equals(nA)) ? rm.format("all.packetFilters.summary.summaryDescription.format",
						rm.getString("packetFilters.column.sourceMAC"), summarySourceMAC) : "";

		String summarySourcePortStr = (summarySourcePort.length() > 0 && !summarySourcePort.equals(any)
				&& !summarySourcePort.equals(nA)) ? rm.format("all.packetFilters.summary.summaryDescription.format",
						rm.getString("packetFilters.column.sourcePort"), summarySourcePort) : "";

		String summaryDestinationIPStr = (summaryDestinationIP.length() > 0 && !summaryDestinationIP.equals(any)
				&& !summaryDestinationIP.equals(nA)) ? rm.format("all.packetFilters.summary.summaryDescription.format",
						rm.getString("packetFilters.column.destinationIP"), summaryDestinationIP) : "";

		String summaryDestinationMACStr = (summaryDestinationMAC.length() > 0 && !summaryDestinationMAC.equals(any)
				&& !summaryDestinationMAC.equals(nA)) ? rm.format("all.packetFilters.summary.summaryDescription.format",
						rm.getString("packetFilters.column.destinationMAC"), summaryDestinationMAC) : "";

		String summaryDestinationPortStr = (summaryDestinationPort.length() > 0 && !summaryDestinationPort.equals(any)
				&& !summaryDestinationPort.equals(nA)) ? rm.format("all.packetFilters.summary.summaryDescription.format",
						rm.getString("packetFilters.column.destinationPort"), summaryDestinationPort) : "";

		String summarySpecificFlagsStr = (summarySpecificFlags.length() > 0 && !summarySpecificFlags.equals(any)
				&& !summarySpecificFlags.equals(nA)) ? rm.format("all.packetFilters.summary.summaryDescription.format",
						rm.getString("packetFilters.column.specificFlags"), summarySpecificFlags) : "";

		// Disabled log takes precedence: when it is set, the include-packet-data note is not shown
		// even if that flag is also true.
		String includePacketDataStr = getDisabledLog()
				? rm.format("all.packetFilters.summary.disableLog.format", rm.getString("all.packetFilters.disableLog"))
				: (getIncludePacketData() ? rm.format("all.packetFilters.summary.disableLog.format",
						rm.getString("all.packetFilters.includePacketData")) : "");

		// The alert label is taken from the all.payloadFilters.alert key.
		String alertStr = getAlert()
				? rm.format("all.packetFilters.summary.alert.format", rm.getString("all.payloadFilters.alert")) : "";

		// The schedule and rule context parts appear only when a real name was found, not for none
		// or unknown.
		String summaryScheduleStr = (!summarySchedule.equals(none) && !summarySchedule.equals(unknown))
				? rm.format("all.packetFilters.summary.schedule.format", rm.getString("all.packetFilters.schedule"),
						summarySchedule)
				: "";

		String summaryRuleContextStr = (!summaryRuleContext.equals(none) && !summaryRuleContext.equals(unknown))
				? rm.format("all.packetFilters.summary.ruleContext.format", rm.getString("all.packetFilters.ruleContext"),
						summaryRuleContext)
				: "";

		// All thirteen parts are passed to one format call in this order, and the result is
		// appended after the direction.
		summary.append(rm.format("all.packetFilters.summary.format", summaryFrameTypeProtocolStr,
				summaryActionTypePriorityStr, summarySourceIPStr, summarySourceMACStr, summarySourcePortStr,
				summaryDestinationIPStr, summaryDestinationMACStr, summaryDestinationPortStr, summarySpecificFlagsStr,
				includePacketDataStr, alertStr, summaryScheduleStr, summaryRuleContextStr));

		summarySummary = summary.toString();
	}

	/**
	 * Determines whether or not the protocol will have port values.
	 * 
	 * @param protocol
	 * @param protocolNot
	 * @return boolean
	 */
	public static boolean isProtocolUsingPorts(int protocol, boolean protocolNot)
	{
		// True only for the TCP, UDP or TCP+UDP protocol numbers with protocolNot false; NOT TCP,
		// for example, returns false.
		if (((protocol == PROTOCOL_TCP) || (protocol == PROTOCOL_UDP) || (protocol == PROTOCOL_TCP_UDP))
				&& !protocolNot)
		{
			return true;
		}
		return false;
	}

	/**
	 * Determines whether or not the protocol will have flags (Including ICMP/ICMPV6).
	 * 
	 * @param protocol
	 * @param protocolNot
	 * @return boolean
	 */
	public static boolean isProtocolUsingFlags(int protocol, boolean protocolNot)
	{
		// True for ICMP, ICMPV6, TCP and TCP+UDP when not negated; UDP on its own has no flags.
		if (((protocol == PROTOCOL_ICMP) || (protocol == PROTOCOL_ICMPV6) || (protocol == PROTOCOL_TCP)
				|| (protocol == PROTOCOL_TCP_UDP)) && !protocolNot)
		{
			return true;
		}
		return false;
	}

	/**
	 * Determines whether or not the protocol is ICMP or ICMPV6.
	 * 
	 * @param protocol
	 * @param protocolNot
	 * @return boolean
	 */
	public static boolean isProtocolICMPOrICMPV6(int protocol, boolean protocolNot)
	{
		// True for ICMP or ICMPV6 when not negated. It decides whether the ICMP type and code
		// fields are read, shown and audited.
		if ((protocol == PROTOCOL_ICMP) && !protocolNot)
		{
			return true;
		}
		else if ((protocol == PROTOCOL_ICMPV6) && !protocolNot)
		{
			return true;
		}
		return false;
	}

	/**
	 * Determines whether or not the protocol is TCP.
	 * 
	 * @param protocol
	 * @param protocolNot
	 * @return boolean
	 */
	public static boolean isProtocolTCP(int protocol, boolean protocolNot)
	{
		// TCP and TCP+UDP both count as TCP for flag handling, provided the protocol is not
		// negated.
		if (((protocol == PROTOCOL_TCP) || (protocol == PROTOCOL_TCP_UDP)) && !protocolNot)
		{
			return true;
		}
		return false;
	}

	/**
	 * Determines whether the frame value is IP/IPV6/IPV4.
	 * 
	 * @param frame
	 * @param frameNot
	 * @return boolean
	 */
	public static boolean isFrameIP(int frame, boolean frameNot)
	{
		// Tests the frame number, not the frame type code. A negated frame is never treated as IP,
		// so NOT IP turns off every IP-specific field.
		if (((frame == FRAME_IP) || (frame == FRAME_IPV4) || (frame == FRAME_IPV6)) && !frameNot)
		{
			return true;
		}
		return false;
	}

	/**
	 * For saved params. Used to determine what to write into the audit details.
	 */
	public String getFullDescription(Date date, Document snapshot, boolean hideUnlicensedModulesAuditDesc,
			TNSession session) throws SQLException
	{
		// Returns an empty string when ManagerGlobals.isVisible reports the FW module hidden for
		// this context and flag. Otherwise it rebuilds the summaries as of the given date and
		// lists the fields through AuditBuilder.
		if (ManagerGlobals.isVisible(NetworkPluginConstants.FW, hideUnlicensedModulesAuditDesc, session.getContext()))
		{
			Locale locale = session.getLocale();
			// Overwrites this object's summary fields using the list, schedule and context objects
			// as they were at that date.
			populateSummaryFieldsFromHistory(date, session);
			AuditBuilder a = new AuditBuilder(locale);
			a.append(AuditBuilder.NAME, getName());
			a.append(AuditBuilder.DESCRIPTION, getDescription());
			a.append(NetworkAuditResources.FILTERACTION, getSummaryActionType());
			a.append(NetworkAuditResources.DISABLELOG, getDisabledLog());
			a.append(AuditBuilder.PRIORITY, getSummaryPriority());
			a.append(NetworkAuditResources.PACKETDIRECTION, getSummaryDirection());
			a.append(NetworkAuditResources.FRAMETYPE, getSummaryFrameType());
			// Protocol and IP lines appear only for IP frames, while MAC lines appear for every
			// frame. Port lines need both an IP frame and a protocol that uses ports.
			if (isFrameIP(getFrame(), getFrameNot()))
			{
				a.append(AuditBuilder.PROTOCOL, getSummaryProtocol());
				a.append(NetworkAuditResources.SOURCEIP, getSummarySourceIP());
			}
			a.append(NetworkAuditResources.SOURCEMAC, getSummarySourceMAC());
			if (isFrameIP(getFrame(), getFrameNot()) && isProtocolUsingPorts(getProtocol(), getProtocolNot()))
			{
				a.append(NetworkAuditResources.SOURCEPORT, getSummarySourcePort());
			}
			if (isFrameIP(getFrame(), getFrameNot()))
			{
				a.append(NetworkAuditResources.DESTINATIONIP, getSummaryDestinationIP());
			}
			a.append(NetworkAuditResources.DESTINATIONMAC, getSummaryDestinationMAC());
			if (isFrameIP(getFrame(), getFrameNot()))
			{
				if (isProtocolUsingPorts(getProtocol(), getProtocolNot()))
				{
					a.append(NetworkAuditResources.DESTINATIONPORT, getSummaryDestinationPort());
				}
				if (isProtocolICMPOrICMPV6(getProtocol(), getProtocolNot()))
				{
					// ICMP type and code are appended as raw numbers, so -1 appears instead of the
					// any text.
					a.append(NetworkAuditResources.ICMPTYPE, getIcmpType());
					a.append(NetworkAuditResources.ICMPCODE, getIcmpCode());
				}
				if (isProtocolUsingFlags(getProtocol(), getProtocolNot()))
				{
					a.append(NetworkAuditResources.SPECIFICFLAGS, getSummarySpecificFlags());
				}
			}
			// Schedule, alert, rule context and include-packet-data are appended for every frame.
			a.append(AuditBuilder.SCHEDULE, getSummarySchedule());
			a.append(AuditBuilder.ALERT, getAlert());
			a.append(NetworkAuditResources.RULECONTEXT, getSummaryRuleContext());
			a.append(NetworkAuditResources.INCLUDEPACKETDATA, getIncludePacketData());
			return a.toString();
		}
		return "";
	}

	/**
	 * For comparing saved params. Used to determine what to write into the audit details.
	 */
	public String getChangedDescription(Date date, Document snapshot, PersistentObject<?> lastObject, Date lastDate,
			Document lastSnapshot, boolean hideUnlicensedModulesAuditDesc, TNSession session) throws SQLException
	{
		// Compares only against an earlier PacketFilter; any other previous object, null included,
		// gives an empty string.
		if (lastObject instanceof PacketFilter && ManagerGlobals.isVisible(NetworkPluginConstants.FW,
				hideUnlicensedModulesAuditDesc, session.getContext()))
		{
			Locale locale = session.getLocale();
			PacketFilter o = (PacketFilter) lastObject;
			// Each object is repopulated for its own date, so each side's list and schedule names
			// reflect the history at that time.
			populateSummaryFieldsFromHistory(date, session);
			o.populateSummaryFieldsFromHistory(lastDate, session);
			AuditBuilder a = new AuditBuilder(locale);
			a.appendIfChanged(AuditBuilder.NAME, o.getName(), getName());
			a.appendIfChanged(AuditBuilder.DESCRIPTION, o.getDescription(), getDescription());
			a.appendIfChanged(NetworkAuditResources.FILTERACTION, o.getSummaryActionType(), getSummaryActionType());
			a.appendIfChanged(NetworkAuditResources.DISABLELOG, o.getDisabledLog(), getDisabledLog());
			a.appendIfChanged(AuditBuilder.PRIORITY, o.getSummaryPriority(), getSummaryPriority());
			a.appendIfChanged(NetworkAuditResources.PACKETDIRECTION, o.getSummaryDirection(), getSummaryDirection());
			a.appendIfChanged(NetworkAuditResources.FRAMETYPE, o.getSummaryFrameType(), getSummaryFrameType());
			// Unlike getFullDescription, every field is passed to appendIfChanged regardless of
			// frame or protocol.
			a.appendIfChanged(AuditBuilder.PROTOCOL, o.getSummaryProtocol(), getSummaryProtocol());
			a.appendIfChanged(NetworkAuditResources.SOURCEIP, o.getSummarySourceIP(), getSummarySourceIP());
			a.appendIfChanged(NetworkAuditResources.SOURCEMAC, o.getSummarySourceMAC(), getSummarySourceMAC());
			a.appendIfChanged(NetworkAuditResources.SOURCEPORT, o.getSummarySourcePort(), getSummarySourcePort());
			a.appendIfChanged(NetworkAuditResources.DESTINATIONIP, o.getSummaryDestinationIP(),
					getSummaryDestinationIP());
			a.appendIfChanged(NetworkAuditResources.DESTINATIONMAC, o.getSummaryDestinationMAC(),
					getSummaryDestinationMAC());
			a.appendIfChanged(NetworkAuditResources.DESTINATIONPORT, o.getSummaryDestinationPort(),
					getSummaryDestinationPort());
			a.appendIfChanged(NetworkAuditResources.SPECIFICFLAGS, o.getSummarySpecificFlags(),
					getSummarySpecificFlags());
			a.appendIfChanged(NetworkAuditResources.ICMPTYPE, o.getIcmpType(), getIcmpType());
			a.appendIfChanged(NetworkAuditResources.ICMPCODE, o.getIcmpCode(), getIcmpCode());
			a.appendIfChanged(AuditBuilder.SCHEDULE, o.getSummarySchedule(), getSummarySchedule());
			a.appendIfChanged(AuditBuilder.ALERT, o.getAlert(), getAlert());
			a.appendIfChanged(NetworkAuditResources.RULECONTEXT, o.getSummaryRuleContext(), getSummaryRuleContext());
			a.appendIfChanged(NetworkAuditResources.INCLUDEPACKETDATA, o.getIncludePacketData(), getIncludePacketData());
			return a.toString();
		}
		return "";
	}

	/**
	 * Saves audit event.
	 */
	public void auditCreated(TNSession session) throws SQLException
	{
		// Records a creation event under the rule's name. The updated and deleted variants below
		// differ only in the event constant.
		SystemEventPeer.savePersistentObjectEvent(NetworkPluginConstants.PACKET_FILTER_CREATED, this, this.getName(),
				getRelatedForAudit(session), session);
	}

	/**
	 * Saves audit event.
	 */
	public void auditUpdated(TNSession session) throws SQLException
	{
		SystemEventPeer.savePersistentObjectEvent(NetworkPluginConstants.PACKET_FILTER_UPDATED, this, this.getName(),
				getRelatedForAudit(session), session);
	}

	/**
	 * Saves audit event.
	 */
	public void auditDeleted(TNSession session) throws SQLException
	{
		SystemEventPeer.savePersistentObjectEvent(NetworkPluginConstants.PACKET_FILTER_DELETED, this, this.getName(),
				getRelatedForAudit(session), session);
	}

	/**
	 * Collect related objects for audit.
	 * 
	 * @param session
	 *           The Session object.
	 * 
	 * @return A List of PersistentObjects.
	 */
	private List<PersistentObject<ITNSession>> getRelatedForAudit(TNSession session) throws SQLException
	{
		// Returns a new empty list on every call, so the audit events carry no related objects.
		ArrayList<PersistentObject<ITNSession>> objects = new ArrayList<PersistentObject<ITNSession>>();

		return objects;
	}

	/**
	 * Updates the summary fields based on the system_events object histories.
	 * 
	 * @param date
	 *           The date of the audited event.
	 * @param session
	 *           The session object.
	 * @exception SQLException
	 */
	public void populateSummaryFieldsFromHistory(Date date, TNSession session) throws SQLException
	{
		// related objects
		List<PortList> portLists = new ArrayList<PortList>();
		// Fetches each referenced port list, MAC list, IP list, schedule and rule context as it
		// was at the given date and adds each one found to a lookup list, then calls
		// populateSummaryFields with the session as the locale provider. Missing history leaves
		// that list shorter, which shows as unknown in the summary. Source and destination may add
		// the same list twice, which is harmless because those lookups stop at the first match.
		List<IPList> iPLists = new ArrayList<IPList>();
		List<MACList> mACLists = new ArrayList<MACList>();
		List<Schedule> schedules = new ArrayList<Schedule>();
		List<RuleContext> ruleContexts = new ArrayList<RuleContext>();

		// get related objects from history
		if (getSourcePortListID() != null)
		{
			// getPersistentObjectFromHistory returns an Object, so the result is null-checked
			// before the cast.
			Object o = SystemEventPeer.getPersistentObjectFromHistory(PortList.class, getSourcePortListID(), date,
					session);
			if (o != null)
			{
				portLists.add((PortList) o);
			}
		}
		if (getSourceMACListID() != null)
		{
			Object o = SystemEventPeer.getPersistentObjectFromHistory(MACList.class, getSourceMACListID(), date,
					session);
			if (o != null)
			{
				mACLists.add((MACList) o);
			}
		}
		if (getSourceIPListID() != null)
		{
			// The same fetch-and-cast pattern repeats for every reference that has a non-null ID.
			Object o = SystemEventPeer.getPersistentObjectFromHistory(IPList.class, getSourceIPListID(), date, session);
			if (o != null)
			{
				iPLists.add((IPList) o);
			}
		}
		if (getDestinationPortListID() != null)
		{
			Object o = SystemEventPeer.getPersistentObjectFromHistory(PortList.class, getDestinationPortListID(), date,
					session);
			if (o != null)
			{
				portLists.add((PortList) o);
			}
		}
		if (getDestinationMACListID() != null)
		{
			Object o = SystemEventPeer.getPersistentObjectFromHistory(MACList.class, getDestinationMACListID(), date,
					session);
			if (o != null)
			{
				mACLists.add((MACList) o);
			}
		}
		if (getDestinationIPListID() != null)
		{
			Object o = SystemEventPeer.getPersistentObjectFromHistory(IPList.class, getDestinationIPListID(), date,
					session);
			if (o != null)
			{
				iPLists.add((IPList) o);
			}
		}
		if (getScheduleID() != null)
		{
			Object o = SystemEventPeer.getPersistentObjectFromHistory(Schedule.class, getScheduleID(), date, session);
			if (o != null)
			{
				schedules.add((Schedule) o);
			}
		}
		if (getRuleContextID() != null)
		{
			Object o = SystemEventPeer.getPersistentObjectFromHistory(RuleContext.class, getRuleContextID(), date,
					session);
			if (o != null)
			{
				ruleContexts.add((RuleContext) o);
			}
		}

		// populate summary
		this.populateSummaryFields(portLists, iPLists, mACLists, schedules, ruleContexts, session);
	}

	/**
	 * Copies form values into the columns and resets fields that do not apply to the chosen frame,
	 * protocol and selectors. Frame and protocol number errors do not throw at once: they set
	 * validInputs and errorMessage, and the method throws only after every field has been
	 * assigned, using the message of the last error recorded. No other field is validated here, so
	 * callers still need validate.
	 */
	public void readParameters(IParameters parameters) throws ValidationException
	{
		// validInputs starts true, and errorMessage holds a generic invalid-input resource until a
		// specific frame or protocol error replaces it.
		boolean validInputs = true;
		Resource errorMessage = PlatformResources.ERROR_INVALID_INPUT;

		// read form parameters into object
		setName(parameters.getParameterAsString("name"));
		setDescription(parameters.getParameterAsString("description"));
		// The form cannot choose the rule kind; every rule read here becomes an active filter.
		setType(TYPE_ACTIVEFILTER);
		setFilterAction(parameters.getParameterAsInt("filterAction"));
		// For these four actions the disabled log is forced off and only the include-packet-data
		// choice is read.
		if (getFilterAction() == FILTER_ACTION_LOG_ONLY || getFilterAction() == FILTER_ACTION_FORCE_ALLOW
				|| getFilterAction() == FILTER_ACTION_ALLOW || getFilterAction() == FILTER_ACTION_BYPASS)
		{
			// can never select disable log for rules with this action type
			setDisabledLog(false);
			setIncludePacketData(parameters.getParameterAsBoolean("includePacketData"));
		}
		else
		// ACTION_DENY
		{
			// Reached for DENY and for any action code outside the four above.
			setDisabledLog(parameters.getParameterAsBoolean("disabledLog"));
			if (getDisabledLog())
			{
				// This keeps DisabledLog and IncludePacketData from both being true after reading,
				// which matches the precedence used in the summary.
				setIncludePacketData(false); // can not select "include packet data" for these rules if the rule is
															// "disabled log"
			}
			else
			{
				setIncludePacketData(parameters.getParameterAsBoolean("includePacketData"));
			}
		}
		// LOG_ONLY and ALLOW get fixed priorities, 4 and 0, whatever the form sends; every other
		// action takes the submitted priority.
		if (getFilterAction() == FILTER_ACTION_LOG_ONLY)
		{
			setPriority(PRIORITY_4);
		}
		else if (getFilterAction() == FILTER_ACTION_ALLOW)
		{
			setPriority(PRIORITY_0);
		}
		else
		// FILTER_ACTION_DENY, FILTER_ACTION_FORCE_ALLOW, FILTER_ACTION_BYPASS
		{
			setPriority(parameters.getParameterAsInt("priority"));
		}
		setPacketDirection(parameters.getParameterAsInt("packetDirection"));
		setFrameType(parameters.getParameterAsInt("frameType"));
		// frame number
		String frame = parameters.getParameterAsString("frame");
		// Named frame types replace the submitted frame text with their fixed hex string. OTHER
		// and unknown codes keep the form value, and since radix 16 accepts lower case, "86dd"
		// entered with OTHER parses like "86DD".
		switch (getFrameType())
		{
			case PacketFilter.FRAME_TYPE_ANY :
			{
				frame = FRAME_ANY_HEX;
				break;
			}
			case PacketFilter.FRAME_TYPE_IP :
			{
				frame = FRAME_IP_HEX;
				break;
			}
			case PacketFilter.FRAME_TYPE_IPV4 :
			{
				frame = FRAME_IPV4_HEX;
				break;
			}
			case PacketFilter.FRAME_TYPE_IPV6 :
			{
				frame = FRAME_IPV6_HEX;
				break;
			}
			case PacketFilter.FRAME_TYPE_ARP :
			{
				frame = FRAME_ARP_HEX;
				break;
			}
			case PacketFilter.FRAME_TYPE_REVARP :
			{
				frame = FRAME_REVARP_HEX;
				break;
			}
		}
		try
		{
			// The hex text is parsed twice with radix 16, first for the range check and then to
			// store it; for example "0806" becomes 0x0806, which is 2054.
			if (ValidationUtilities.isValidFrameNumber(Integer.parseInt(frame, 0x10)))
			{
				setFrame(Integer.parseInt(frame, 0x10));
			}
			else
			{
				validInputs = false;
				errorMessage = new Resource(NetworkPluginConstants.NAMESPACE, "error.frameNumberErrorHex");
			}
		}
		catch (Exception ex)
		{
			// Covers null or non-hex text, such as "zz", for which Integer.parseInt throws
			// NumberFormatException; the Frame column then keeps its previous value.
			validInputs = false;
			errorMessage = new Resource(NetworkPluginConstants.NAMESPACE, "error.frameNumberErrorHex");
		}
		// frame not (can not select "NOT" for Any frame types)
		if (getFrameType() == PacketFilter.FRAME_TYPE_ANY)
		{
			// The frameNot parameter is ignored completely for ANY frames.
			setFrameNot(false);
		}
		else
		{
			setFrameNot(parameters.getParameterAsBoolean("frameNot"));
		}

		// setting default frame settings, if valid then will be reset with provided values
		setProtocolType(PROTOCOL_TYPE_ANY);
		// Every protocol, IP, port and flag field is reset before the IP-only block, so non-IP
		// frames are stored with the ANY defaults and no value from an earlier edit survives in
		// these columns.
		setProtocol(PROTOCOL_ANY);
		setProtocolNot(false);
		setSourceIPType(IP_TYPE_ANY);
		setSourceIP("");
		setSourceIPMask("");
		setSourceIPRangeFrom("");
		setSourceIPRangeTo("");
		setSourceIPListID(null);
		setSourceIPNot(false);
		setSourcePortType(PORT_TYPE_ANY);
		setSourcePorts("");
		setSourcePortListID(null);
		setSourcePortNot(false);
		setDestinationIPType(IP_TYPE_ANY);
		setDestinationIP("");
		setDestinationIPMask("");
		setDestinationIPRangeFrom("");
		setDestinationIPRangeTo("");
		setDestinationIPListID(null);
		setDestinationIPNot(false);
		setDestinationPortType(PORT_TYPE_ANY);
		setDestinationPorts("");
		setDestinationPortListID(null);
		setDestinationPortNot(false);
		setAnyFlags(true);
		setTcpFlags(TCP_FLAGS_DEFAULT);
		setTcpNot(false);
		setIcmpType(ICMP_TYPE_ANY);
		setIcmpCode(ICMP_CODE_ANY);
		setIcmpNot(false);
		// parameters that are only applicable for IP frame types
		if (isFrameIP(getFrame(), getFrameNot()))
		{
			// isFrameIP reads the Frame value just set above, so the frame must be parsed before
			// this point; if parsing failed, the old frame decides.
			setProtocolType(parameters.getParameterAsInt("protocolType"));
			// protocol value
			String protocolString = parameters.getParameterAsString("protocol");
			// Named protocol types replace the submitted text with their protocol number, while
			// OTHER and unknown type codes keep the form text.
			switch (getProtocolType())
			{
				case PROTOCOL_TYPE_ANY :
				{
					protocolString = String.valueOf(PROTOCOL_ANY);
					break;
				}
				case PROTOCOL_TYPE_ICMP :
				{
					protocolString = String.valueOf(PROTOCOL_ICMP);
					break;
				}
				case PROTOCOL_TYPE_IGMP :
				{
					protocolString = String.valueOf(PROTOCOL_IGMP);
					break;
				}
				case PROTOCOL_TYPE_GGP :
				{
					protocolString = String.valueOf(PROTOCOL_GGP);
					break;
				}
				case PROTOCOL_TYPE_TCP :
				{
					protocolString = String.valueOf(PROTOCOL_TCP);
					break;
				}
				case PROTOCOL_TYPE_PUP :
				{
					protocolString = String.valueOf(PROTOCOL_PUP);
					break;
				}
				case PROTOCOL_TYPE_UDP :
				{
					protocolString = String.valueOf(PROTOCOL_UDP);
					break;
				}
				case PROTOCOL_TYPE_IDP :
				{
					protocolString = String.valueOf(PROTOCOL_IDP);
					break;
				}
				case PROTOCOL_TYPE_ND :
				{
					protocolString = String.valueOf(PROTOCOL_ND);
					break;
				}
				case PROTOCOL_TYPE_RAW :
				{
					protocolString = String.valueOf(PROTOCOL_RAW);
					break;
				}
				case PROTOCOL_TYPE_TCP_UDP :
				{
					protocolString = String.valueOf(PROTOCOL_TCP_UDP);
					break;
				}
				case PROTOCOL_TYPE_ICMPV6 :
				{
					protocolString = String.valueOf(PROTOCOL_ICMPV6);
					break;
				}
			}
			// OTHER numbers are checked with isValidProtocolNumber and named types with
			// isValidDoubleProtocolNumber, which is also the check applied to TCP+UDP's 4358. On
			// failure the protocol stays PROTOCOL_ANY from the reset.
			if (getProtocolType() == PROTOCOL_TYPE_OTHER)
			{
				if (ValidationUtilities.isValidProtocolNumber(protocolString))
				{
					// convert the string to an int and set it
					setProtocol(Integer.parseInt(protocolString));
				}
				else
				{
					validInputs = false;
					errorMessage = new Resource(NetworkPluginConstants.NAMESPACE, "error.protocolNumberError");
				}
			}
			else
			{
				if (ValidationUtilities.isValidDoubleProtocolNumber(protocolString))
				{
					// convert the string to an int and set it
					setProtocol(Integer.parseInt(protocolString));
				}
				else
				{
					validInputs = false;
					errorMessage = new Resource(NetworkPluginConstants.NAMESPACE, "error.protocolNumberError");
				}
			}
			// protocol not (can not select "NOT" if protocol type is any)
			if (getProtocolType() == PROTOCOL_TYPE_ANY)
			{
				// NOT is ignored for the ANY protocol type.
				setProtocolNot(false);
			}
			else
			{
				setProtocolNot(parameters.getParameterAsBoolean("protocolNot"));
			}
			// source IP
			setSourceIPType(parameters.getParameterAsInt("sourceIPType"));
			// Only the columns for the chosen selector are read, and the rest keep the blank or
			// null values from the reset. A masked IP reads sourceIP, while a single IP reads
			// sourceSingleIP into the same SourceIP column.
			if (getSourceIPType() == IP_TYPE_MASKEDIP)
			{
				setSourceIP(parameters.getParameterAsString("sourceIP"));
				setSourceIPMask(parameters.getParameterAsString("sourceIPMask"));
			}
			else if (getSourceIPType() == IP_TYPE_RANGE)
			{
				setSourceIPRangeFrom(parameters.getParameterAsString("sourceIPRangeFrom"));
				setSourceIPRangeTo(parameters.getParameterAsString("sourceIPRangeTo"));
			}
			else if (getSourceIPType() == IP_TYPE_DEFINED_LIST)
			{
				setSourceIPListID(parameters.getParameterAsInteger("sourceIPListID"));
			}
			else if (getSourceIPType() == IP_TYPE_SINGLE_IP)
			{
				setSourceIP(parameters.getParameterAsString("sourceSingleIP"));
			}
			else if (getSourceIPType() == IP_TYPE_IPS)
			{
				setSourceIPs(parameters.getParameterAsString("sourceIPs"));
			}
			// (can not select "NOT" if type is ANY)
			if (getSourceIPType() != IP_TYPE_ANY)
			{
				// NOT is read for every selector except ANY.
				setSourceIPNot(parameters.getParameterAsBoolean("sourceIPNot"));
			}
			// source port
			// TCP/UDP/TCP_UDP
			if (isProtocolUsingPorts(getProtocol(), getProtocolNot()))
			{
				// Port fields are read only when the protocol number just stored uses ports and is
				// not negated, so a failed protocol parse leaves the ports at ANY.
				setSourcePortType(parameters.getParameterAsInt("sourcePortType"));
				if (getSourcePortType() == PORT_TYPE_PORTS)
				{
					// All spaces are removed before storing, so "80, 443" is stored as "80,443".
					setSourcePorts(parameters.getParameterAsString("sourcePorts").replaceAll(" ", ""));
				}
				else if (getSourcePortType() == PORT_TYPE_DEFINED_LIST)
				{
					setSourcePortListID(parameters.getParameterAsInteger("sourcePortListID"));
				}
				// (can not select "NOT" if type is ANY)
				if (getSourcePortType() != PORT_TYPE_ANY)
				{
					setSourcePortNot(parameters.getParameterAsBoolean("sourcePortNot"));
				}
			}
			// destination IP
			setDestinationIPType(parameters.getParameterAsInt("destinationIPType"));
			// Destination IP mirrors the source handling and reads the destination-prefixed
			// parameters.
			if (getDestinationIPType() == IP_TYPE_MASKEDIP)
			{
				setDestinationIP(parameters.getParameterAsString("destinationIP"));
				setDestinationIPMask(parameters.getParameterAsString("destinationIPMask"));
			}
			else if (getDestinationIPType() == IP_TYPE_RANGE)
			{
				setDestinationIPRangeFrom(parameters.getParameterAsString("destinationIPRangeFrom"));
				setDestinationIPRangeTo(parameters.getParameterAsString("destinationIPRangeTo"));
			}
			else if (getDestinationIPType() == IP_TYPE_DEFINED_LIST)
			{
				setDestinationIPListID(parameters.getParameterAsInteger("destinationIPListID"));
			}
			else if (getDestinationIPType() == IP_TYPE_SINGLE_IP)
			{
				setDestinationIP(parameters.getParameterAsString("destinationSingleIP"));
			}
			else if (getDestinationIPType() == IP_TYPE_IPS)
			{
				setDestinationIPs(parameters.getParameterAsString("destinationIPs"));
			}
			// (can not select "NOT" if type is ANY)
			if (getDestinationIPType() != IP_TYPE_ANY)
			{
				setDestinationIPNot(parameters.getParameterAsBoolean("destinationIPNot"));
			}
			// destination port
			// TCP/UDP or TCP_UDP
			if (isProtocolUsingPorts(getProtocol(), getProtocolNot()))
			{
				// Destination ports follow the same rules as source ports, including the space
				// stripping.
				setDestinationPortType(parameters.getParameterAsInt("destinationPortType"));
				if (getDestinationPortType() == PORT_TYPE_PORTS)
				{
					setDestinationPorts(parameters.getParameterAsString("destinationPorts").replaceAll(" ", ""));
				}
				else if (getDestinationPortType() == PORT_TYPE_DEFINED_LIST)
				{
					setDestinationPortListID(parameters.getParameterAsInteger("destinationPortListID"));
				}
				// (can not select "NOT" if type is ANY)
				if (getDestinationPortType() != PORT_TYPE_ANY)
				{
					setDestinationPortNot(parameters.getParameterAsBoolean("destinationPortNot"));
				}
			}
			// specific flags
			// TCP/ICMPV6/ICMP or TCP_UDP
			if (isProtocolUsingFlags(getProtocol(), getProtocolNot()))
			{
				// Flags are read only for protocols that use them; with anyFlags true, the TCP and
				// ICMP fields keep their reset defaults.
				setAnyFlags(parameters.getParameterAsBoolean("anyFlags"));
				// TCP flags / not
				if (isProtocolTCP(getProtocol(), getProtocolNot()) && !getAnyFlags())
				{
					// TCP+UDP reads the TCP flags here, and the ICMP block below does not apply to
					// it because that number is not ICMP.
					setTcpFlags(parameters.getParameterAsInt("tcpFlags"));
					setTcpNot(parameters.getParameterAsBoolean("tcpNot"));
				}
				// ICMP/ICMPV6 / not
				if (isProtocolICMPOrICMPV6(getProtocol(), getProtocolNot()) && !getAnyFlags())
				{
					// ICMP and ICMPV6 read the type, the code and their NOT flag.
					setIcmpType(parameters.getParameterAsInt("icmpType"));
					setIcmpCode(parameters.getParameterAsInt("icmpCode"));
					setIcmpNot(parameters.getParameterAsBoolean("icmpNot"));
				}
			}
		}
		// MAC parameters
		setSourceMAC("");
		// MAC fields are reset and read outside the IP block, so they apply to every frame type.
		setSourceMACListID(null);
		setSourceMACNot(false);
		setSourceMACType(parameters.getParameterAsInt("sourceMACType"));
		if (getSourceMACType() == MAC_TYPE_MAC)
		{
			setSourceMAC(parameters.getParameterAsString("sourceMAC"));
		}
		else if (getSourceMACType() == MAC_TYPE_DEFINED_LIST)
		{
			setSourceMACListID(parameters.getParameterAsInteger("sourceMACListID"));
		}
		else if (getSourceMACType() == MAC_TYPE_MACS)
		{
			setSourceMACs(parameters.getParameterAsString("sourceMACs"));
		}
		// (can not select "NOT" if type is ANY)
		if (getSourceMACType() != MAC_TYPE_ANY)
		{
			setSourceMACNot(parameters.getParameterAsBoolean("sourceMACNot"));
		}
		setDestinationMAC("");
		setDestinationMACListID(null);
		setDestinationMACNot(false);
		// Destination MAC mirrors the source MAC handling.
		setDestinationMACType(parameters.getParameterAsInt("destinationMACType"));
		if (getDestinationMACType() == MAC_TYPE_MAC)
		{
			setDestinationMAC(parameters.getParameterAsString("destinationMAC"));
		}
		else if (getDestinationMACType() == MAC_TYPE_DEFINED_LIST)
		{
			setDestinationMACListID(parameters.getParameterAsInteger("destinationMACListID"));
		}
		else if (getDestinationMACType() == MAC_TYPE_MACS)
		{
			setDestinationMACs(parameters.getParameterAsString("destinationMACs"));
		}
		// (can not select "NOT" if type is ANY)
		if (getDestinationMACType() != MAC_TYPE_ANY)
		{
			setDestinationMACNot(parameters.getParameterAsBoolean("destinationMACNot"));
		}
		// schedule
		setScheduleID(parameters.getParameterAsInteger("scheduleID"));

		// Schedule, alert and rule context are read for every rule, whatever its frame or action.
		setAlert(parameters.getParameterAsBoolean("alert"));

		// firewall rule context
		setRuleContextID(parameters.getParameterAsInteger("ruleContextID"));
		// throw any validation exceptions that occur from above
		if (!validInputs)
		{
			// Thrown only after every field is set, so the object holds the submitted values even
			// when this error is raised; a protocol error recorded after a frame error replaces
			// its message.
			throw new ValidationException(errorMessage);
		}
	}

	/**
	 * True when any of the eight override markers is set.
	 */
	public boolean isSummaryAnyOverride()
	{
		return (summaryAlertOverride || summaryScheduleOverride || summaryLogOverride || summarySourcePortOverride
				|| summarySourceIPOverride || summaryDestinationPortOverride || summaryDestinationIPOverride
				|| summaryRuleContextOverride);
	}

	/**
	 * Hides the stored tooltip unless some override is active.
	 */
	public String getSummaryAnyOverrideTooltip()
	{
		if (isSummaryAnyOverride())
		{
			return summaryAnyOverrideTooltip;
		}
		else
		{
			return "";
		}
	}

	public void setSummaryAnyOverrideTooltip(String summaryAnyOverrideTooltip)
	{
		this.summaryAnyOverrideTooltip = summaryAnyOverrideTooltip;
	}

	public boolean isSummaryAlertOverride()
	{
		return summaryAlertOverride;
	}

	public void setSummaryAlertOverride(boolean summaryAlertOverride)
	{
		this.summaryAlertOverride = summaryAlertOverride;
	}

	public boolean isSummaryScheduleOverride()
	{
		return summaryScheduleOverride;
	}

	public void setSummaryScheduleOverride(boolean summaryScheduleOverride)
	{
		this.summaryScheduleOverride = summaryScheduleOverride;
	}

	public boolean isSummaryLogOverride()
	{
		return summaryLogOverride;
	}

	public void setSummaryLogOverride(boolean summaryLogOverride)
	{
		this.summaryLogOverride = summaryLogOverride;
	}

	public boolean isSummaryDestinationIPOverride()
	{
		return summaryDestinationIPOverride;
	}

	public void setSummaryDestinationIPOverride(boolean summaryDestinationIPOverride)
	{
		this.summaryDestinationIPOverride = summaryDestinationIPOverride;
	}

	public boolean isSummaryDestinationPortOverride()
	{
		return summaryDestinationPortOverride;
	}

	public void setSummaryDestinationPortOverride(boolean summaryDestinationPortOverride)
	{
		this.summaryDestinationPortOverride = summaryDestinationPortOverride;
	}

	public boolean isSummarySourceIPOverride()
	{
		return summarySourceIPOverride;
	}

	public void setSummarySourceIPOverride(boolean summarySourceIPOverride)
	{
		this.summarySourceIPOverride = summarySourceIPOverride;
	}

	public boolean isSummarySourcePortOverride()
	{
		return summarySourcePortOverride;
	}

	public void setSummarySourcePortOverride(boolean summarySourcePortOverride)
	{
		this.summarySourcePortOverride = summarySourcePortOverride;
	}

	public boolean isSummaryRuleContextOverride()
	{
		return summaryRuleContextOverride;
	}

	public void setSummaryRuleContextOverride(boolean summaryRuleContextOverride)
	{
		this.summaryRuleContextOverride = summaryRuleContextOverride;
	}

	/**
	 * Turns this loaded object into an unsaved copy. setNew(true) marks it as new, the name is
	 * replaced by PacketFilterPeer.getUniqueName so it does not clash with the unique Name column,
	 * and TBUID is cleared. The PacketFilterID property is left as it is.
	 */
	public void createDuplicate(TNSession session) throws SQLException
	{
		setNew(true);
		// make the name unique
		setName(PacketFilterPeer.getUniqueName(getName(), session));
		setTBUID("");
	}

	/**
	 * A second accessor for the primary key, returning the same value as getObjectID.
	 */
	public Integer getID()
	{
		return getPacketFilterID();
	}
}

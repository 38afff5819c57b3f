/*
 * Stores one persisted override of a packet filter's settings, keyed to a packet filter and
 * optionally to a security profile and a host, as a row of the packetfilteroverrides table. A
 * static schema table, shared by every instance, maps the column-name constants to columns, and
 * the typed getters and setters read and write properties under those same names. Each group of
 * settings (source IP, source port, destination IP, destination port, schedule, log, rule context)
 * has its own override flag. validate checks only the groups whose flag is set. applyTo copies
 * those groups onto a PacketFilter and can mark which summaries were overridden.
 */
package com.pelsavio.ds.network.db;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.db.IRuleOverride;
import com.dranotix.manager.core.util.ValidationUtilities;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.util.NetworkValidationUtilities;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

/**
 * Implements IRuleOverride for PacketFilter, so shared override code can select these rows through
 * doSelect, find the overridden filter by getOverriddenID, test hasEffect and then call applyTo.
 */
public class PacketFilterOverride extends TNPersistentObject implements IRuleOverride<PacketFilter> {
	/**
	 * The table name is used both for the schema and by getTableName, so both always report the
	 * same table.
	 */
	public static String TABLE_NAME = "packetfilteroverrides";
	public static String PACKETFILTEROVERRIDEID = "PacketFilterOverrideID";
	/**
	 * Each constant is both a column name in the schema and the property key used by the matching
	 * getter and setter. Renaming one changes the column the property maps to.
	 */
	public static final String HOSTID = "HostID";
	public static final String SECURITYPROFILEID = "SecurityProfileID";
	public static final String PACKETFILTERID = "PacketFilterID";
	public static final String ALERT = "Alert";
	public static final String OVERRIDESCHEDULE = "OverrideSchedule";
	public static final String SCHEDULEID = "ScheduleID";
	public static final String OVERRIDELOG = "OverrideLog";
	public static final String DISABLELOG = "DisableLog";
	public static final String OVERRIDESOURCEIP = "OverrideSourceIP";
	public static final String SOURCEIPTYPE = "SourceIPType";
	public static final String SOURCEIP = "SourceIP";
	public static final String SOURCEIPMASK = "SourceIPMask";
	public static final String SOURCEIPRANGEFROM = "SourceIPRangeFrom";
	public static final String SOURCEIPRANGETO = "SourceIPRangeTo";
	public static final String SOURCEIPLISTID = "SourceIPListID";
	public static final String SOURCEIPNOT = "SourceIPNot";
	public static final String OVERRIDESOURCEPORT = "OverrideSourcePort";
	public static final String SOURCEPORTTYPE = "SourcePortType";
	public static final String SOURCEPORTS = "SourcePorts";
	public static final String SOURCEPORTLISTID = "SourcePortListID";
	public static final String SOURCEPORTNOT = "SourcePortNot";
	public static final String OVERRIDEDESTINATIONIP = "OverrideDestinationIP";
	public static final String DESTINATIONIPTYPE = "DestinationIPType";
	public static final String DESTINATIONIP = "DestinationIP";
	public static final String DESTINATIONIPMASK = "DestinationIPMask";
	public static final String DESTINATIONIPRANGEFROM = "DestinationIPRangeFrom";
	public static final String DESTINATIONIPRANGETO = "DestinationIPRangeTo";
	public static final String DESTINATIONIPLISTID = "DestinationIPListID";
	public static final String DESTINATIONIPNOT = "DestinationIPNot";
	public static final String OVERRIDEDESTINATIONPORT = "OverrideDestinationPort";
	public static final String DESTINATIONPORTTYPE = "DestinationPortType";
	public static final String DESTINATIONPORTS = "DestinationPorts";
	public static final String DESTINATIONPORTLISTID = "DestinationPortListID";
	public static final String DESTINATIONPORTNOT = "DestinationPortNot";
	public static final String SOURCEIPS = "SourceIPs";
	public static final String DESTINATIONIPS = "DestinationIPs";
	public static final String OVERRIDERULECONTEXT = "OverrideRuleContext";
	public static final String RULECONTEXTID = "RuleContextID";
	public static final String INCLUDEPACKETDATA = "IncludePacketData";

	/**
	 * Shared by all instances. It is rebuilt by initSchemaTable, so a rebuild through one instance
	 * replaces the schema seen by every instance.
	 */
	private static SchemaTable schemaTable;

	static {
		// Builds the schema when the class loads, so getSchemaTable normally finds it already set.
		initSchemaTable();
	}

	public PacketFilterOverride() {
		// Resource key for this record type's display name, stored in a field inherited from the
		// persistence base class.
		this.friendlyNameResourceKey = "all.databaseObjectNames.packetFilterOverride";
	}

	public SchemaTable getSchemaTable() {
		// Rebuilds the schema if the shared field is null and returns the same shared object.
		if (schemaTable == null) {
			initSchemaTable();
		}
		return schemaTable;
	}

	/**
	 * Replaces the shared schema for every instance, not just this one.
	 */
	public void reinitialize() {
		initSchemaTable();
	}

	private static void initSchemaTable() {
		// PacketFilterID is required, and it and the nullable security profile and host references
		// are declared with CASCADE. References to schedules, IP lists, port lists and rule
		// contexts use NO_ACTION. Override flags default to FALSE and type codes default to 0.
		// Address strings are 40 wide, port strings 254 and IP lists 32671. The last two widths
		// are the limits that validate reports.
		schemaTable = new SchemaTable(TABLE_NAME, new SchemaColumn[] {
				new SchemaColumn(PACKETFILTEROVERRIDEID),

				new SchemaColumn(SECURITYPROFILEID, Types.INTEGER, null, true).foreignKey("securityprofiles",
						"SecurityProfileID", SchemaColumn.CASCADE),

				new SchemaColumn(HOSTID, Types.INTEGER, null, true).foreignKey("hosts", "HostID",
						SchemaColumn.CASCADE),

				new SchemaColumn(PACKETFILTERID, Types.INTEGER, null, false).foreignKey("packetfilters",
						"PacketFilterID", SchemaColumn.CASCADE),

				new SchemaColumn(ALERT, Types.BOOLEAN, null, true),

				new SchemaColumn(OVERRIDESCHEDULE, Types.BOOLEAN, Boolean.FALSE, false),

				new SchemaColumn(SCHEDULEID, Types.INTEGER, null, true).foreignKey("schedules",
						"ScheduleID", SchemaColumn.NO_ACTION),

				new SchemaColumn(OVERRIDELOG, Types.BOOLEAN, Boolean.FALSE, false),

				new SchemaColumn(DISABLELOG, Types.BOOLEAN, Boolean.FALSE, false),

				new SchemaColumn(OVERRIDESOURCEIP, Types.BOOLEAN, Boolean.FALSE, false),

				new SchemaColumn(SOURCEIPTYPE, Types.INTEGER, Integer.valueOf(0), false),

				new SchemaColumn(SOURCEIP, Types.VARCHAR, "", false, 40),

				new SchemaColumn(SOURCEIPMASK, Types.VARCHAR, "", false, 40),

				new SchemaColumn(SOURCEIPRANGEFROM, Types.VARCHAR, "", false, 40),

				new SchemaColumn(SOURCEIPRANGETO, Types.VARCHAR, "", false, 40),

				new SchemaColumn(SOURCEIPLISTID, Types.INTEGER, null, true).foreignKey("iplists", "IPListID",
						SchemaColumn.NO_ACTION),

				new SchemaColumn(SOURCEIPNOT, Types.BOOLEAN, Boolean.FALSE, false),

				new SchemaColumn(OVERRIDESOURCEPORT, Types.BOOLEAN, Boolean.FALSE, false),

				new SchemaColumn(SOURCEPORTTYPE, Types.INTEGER, Integer.valueOf(0), false),

				new SchemaColumn(SOURCEPORTS, Types.VARCHAR, "", false, 254),

				new SchemaColumn(SOURCEPORTLISTID, Types.INTEGER, null, true).foreignKey("portlists",
						"PortListID", SchemaColumn.NO_ACTION),

				new SchemaColumn(SOURCEPORTNOT, Types.BOOLEAN, Boolean.FALSE, false),

				new SchemaColumn(OVERRIDEDESTINATIONIP, Types.BOOLEAN, Boolean.FALSE, false),

				new SchemaColumn(DESTINATIONIPTYPE, Types.INTEGER, Integer.valueOf(0), false),

				new SchemaColumn(DESTINATIONIP, Types.VARCHAR, "", false, 40),

				new SchemaColumn(DESTINATIONIPMASK, Types.VARCHAR, "", false, 40),

				new SchemaColumn(DESTINATIONIPRANGEFROM, Types.VARCHAR, "", false, 40),

				new SchemaColumn(DESTINATIONIPRANGETO, Types.VARCHAR, "", false, 40),

				new SchemaColumn(DESTINATIONIPLISTID, Types.INTEGER, null, true).foreignKey("iplists", "IPListID",
						SchemaColumn.NO_ACTION),

				new SchemaColumn(DESTINATIONIPNOT, Types.BOOLEAN, Boolean.FALSE, false),

				new SchemaColumn(OVERRIDEDESTINATIONPORT, Types.BOOLEAN, Boolean.FALSE, false),

				new SchemaColumn(DESTINATIONPORTTYPE, Types.INTEGER, Integer.valueOf(0), false),

				new SchemaColumn(DESTINATIONPORTS, Types.VARCHAR, "", false, 254),

				new SchemaColumn(DESTINATIONPORTLISTID, Types.INTEGER, null, true).foreignKey("portlists",
						"PortListID", SchemaColumn.NO_ACTION),

				new SchemaColumn(DESTINATIONPORTNOT, Types.BOOLEAN, Boolean.FALSE, false),

				new SchemaColumn(SOURCEIPS, Types.LONGVARCHAR, "", false, 32671),

				new SchemaColumn(DESTINATIONIPS, Types.LONGVARCHAR, "", false, 32671),

				new SchemaColumn(OVERRIDERULECONTEXT, Types.BOOLEAN, Boolean.FALSE, false),

				new SchemaColumn(RULECONTEXTID, Types.INTEGER, null, true).foreignKey("rulecontexts",
						"RuleContextID", SchemaColumn.NO_ACTION),

				new SchemaColumn(INCLUDEPACKETDATA, Types.BOOLEAN, Boolean.FALSE, false) });
	}

	public Integer getPacketFilterOverrideID() {
		// Primary key property. It is declared by name alone as the first schema column.
		return getPropertyAsInteger(PACKETFILTEROVERRIDEID);
	}

	public void setPacketFilterOverrideID(Integer packetFilterOverrideID) {
		setProperty(PACKETFILTEROVERRIDEID, packetFilterOverrideID);
	}

	public Integer getHostID() {
		return getPropertyAsInteger(HOSTID);
	}

	public void setHostID(Integer hostID) {
		setProperty(HOSTID, hostID);
	}

	public Integer getSecurityProfileID() {
		return getPropertyAsInteger(SECURITYPROFILEID);
	}

	public void setSecurityProfileID(Integer securityProfileID) {
		setProperty(SECURITYPROFILEID, securityProfileID);
	}

	public Integer getPacketFilterID() {
		return getPropertyAsInteger(PACKETFILTERID);
	}

	public void setPacketFilterID(Integer packetFilterID) {
		setProperty(PACKETFILTERID, packetFilterID);
	}

	/**
	 * Nullable tri-state. Null means no alert override, while TRUE and FALSE are both overrides.
	 * hasEffect and applyTo test for null, not for true.
	 */
	public Boolean getAlert() {
		return getPropertyAsBoolean(ALERT);
	}

	public void setAlert(Boolean alert) {
		setProperty(ALERT, alert);
	}

	/**
	 * The primitive return unboxes the stored Boolean. The column is not nullable and defaults to
	 * FALSE, so a loaded row always has a value.
	 */
	public boolean getOverrideSchedule() {
		return getPropertyAsBoolean(OVERRIDESCHEDULE);
	}

	public void setOverrideSchedule(boolean overrideSchedule) {
		setProperty(OVERRIDESCHEDULE, overrideSchedule);
	}

	public Integer getScheduleID() {
		return getPropertyAsInteger(SCHEDULEID);
	}

	public void setScheduleID(Integer scheduleID) {
		setProperty(SCHEDULEID, scheduleID);
	}

	public boolean getOverrideLog() {
		return getPropertyAsBoolean(OVERRIDELOG);
	}

	public void setOverrideLog(boolean overrideLog) {
		setProperty(OVERRIDELOG, overrideLog);
	}

	/**
	 * Read by applyTo only when OverrideLog is true. A true DisableLog on its own does not count
	 * as an effect in hasEffect.
	 */
	public boolean getDisableLog() {
		return getPropertyAsBoolean(DISABLELOG);
	}

	public void setDisableLog(boolean disableLog) {
		setProperty(DISABLELOG, disableLog);
	}

	public boolean getOverrideSourceIP() {
		return getPropertyAsBoolean(OVERRIDESOURCEIP);
	}

	public void setOverrideSourceIP(boolean overrideSourceIP) {
		setProperty(OVERRIDESOURCEIP, overrideSourceIP);
	}

	/**
	 * The int return unboxes the stored value; the column defaults to 0. validate reads this code
	 * as follows: 1 uses SourceIP and SourceIPMask, 2 the range ends, 3 SourceIPListID, 4 SourceIP
	 * alone, and 5 the SourceIPs list.
	 */
	public int getSourceIPType() {
		return getPropertyAsInteger(SOURCEIPTYPE);
	}

	public void setSourceIPType(int sourceIPType) {
		setProperty(SOURCEIPTYPE, sourceIPType);
	}

	public String getSourceIP() {
		return getPropertyAsString(SOURCEIP);
	}

	public void setSourceIP(String sourceIP) {
		setProperty(SOURCEIP, sourceIP);
	}

	public String getSourceIPMask() {
		return getPropertyAsString(SOURCEIPMASK);
	}

	public void setSourceIPMask(String sourceIPMask) {
		setProperty(SOURCEIPMASK, sourceIPMask);
	}

	public String getSourceIPRangeFrom() {
		return getPropertyAsString(SOURCEIPRANGEFROM);
	}

	public void setSourceIPRangeFrom(String sourceIPRangeFrom) {
		setProperty(SOURCEIPRANGEFROM, sourceIPRangeFrom);
	}

	public String getSourceIPRangeTo() {
		return getPropertyAsString(SOURCEIPRANGETO);
	}

	public void setSourceIPRangeTo(String sourceIPRangeTo) {
		setProperty(SOURCEIPRANGETO, sourceIPRangeTo);
	}

	/**
	 * Nullable, but validate requires a value when SourceIPType is 3.
	 */
	public Integer getSourceIPListID() {
		return getPropertyAsInteger(SOURCEIPLISTID);
	}

	public void setSourceIPListID(Integer sourceIPListID) {
		setProperty(SOURCEIPLISTID, sourceIPListID);
	}

	/**
	 * Copied with the other source IP fields in applyTo and never checked by validate.
	 */
	public boolean getSourceIPNot() {
		return getPropertyAsBoolean(SOURCEIPNOT);
	}

	public void setSourceIPNot(boolean sourceIPNot) {
		setProperty(SOURCEIPNOT, sourceIPNot);
	}

	public boolean getOverrideSourcePort() {
		return getPropertyAsBoolean(OVERRIDESOURCEPORT);
	}

	public void setOverrideSourcePort(boolean overrideSourcePort) {
		setProperty(OVERRIDESOURCEPORT, overrideSourcePort);
	}

	/**
	 * validate reads this code as follows: 1 requires a well-formed, duplicate-free SourcePorts
	 * string, and 3 requires SourcePortListID.
	 */
	public int getSourcePortType() {
		return getPropertyAsInteger(SOURCEPORTTYPE);
	}

	public void setSourcePortType(int sourcePortType) {
		setProperty(SOURCEPORTTYPE, sourcePortType);
	}

	/**
	 * Stored in a 254-character column. validate reports that limit when a port string that fails
	 * parsing is also longer than 254.
	 */
	public String getSourcePorts() {
		return getPropertyAsString(SOURCEPORTS);
	}

	public void setSourcePorts(String sourcePorts) {
		setProperty(SOURCEPORTS, sourcePorts);
	}

	/**
	 * Nullable, but validate requires a value when SourcePortType is 3.
	 */
	public Integer getSourcePortListID() {
		return getPropertyAsInteger(SOURCEPORTLISTID);
	}

	public void setSourcePortListID(Integer sourcePortListID) {
		setProperty(SOURCEPORTLISTID, sourcePortListID);
	}

	public boolean getSourcePortNot() {
		return getPropertyAsBoolean(SOURCEPORTNOT);
	}

	public void setSourcePortNot(boolean sourcePortNot) {
		setProperty(SOURCEPORTNOT, sourcePortNot);
	}

	public boolean getOverrideDestinationIP() {
		return getPropertyAsBoolean(OVERRIDEDESTINATIONIP);
	}

	public void setOverrideDestinationIP(boolean overrideDestinationIP) {
		setProperty(OVERRIDEDESTINATIONIP, overrideDestinationIP);
	}

	/**
	 * Uses the same codes as SourceIPType, applied to the destination fields.
	 */
	public int getDestinationIPType() {
		return getPropertyAsInteger(DESTINATIONIPTYPE);
	}

	public void setDestinationIPType(int destinationIPType) {
		setProperty(DESTINATIONIPTYPE, destinationIPType);
	}

	public String getDestinationIP() {
		return getPropertyAsString(DESTINATIONIP);
	}

	public void setDestinationIP(String destinationIP) {
		setProperty(DESTINATIONIP, destinationIP);
	}

	public String getDestinationIPMask() {
		return getPropertyAsString(DESTINATIONIPMASK);
	}

	public void setDestinationIPMask(String destinationIPMask) {
		setProperty(DESTINATIONIPMASK, destinationIPMask);
	}

	public String getDestinationIPRangeFrom() {
		return getPropertyAsString(DESTINATIONIPRANGEFROM);
	}

	public void setDestinationIPRangeFrom(String destinationIPRangeFrom) {
		setProperty(DESTINATIONIPRANGEFROM, destinationIPRangeFrom);
	}

	public String getDestinationIPRangeTo() {
		return getPropertyAsString(DESTINATIONIPRANGETO);
	}

	public void setDestinationIPRangeTo(String destinationIPRangeTo) {
		setProperty(DESTINATIONIPRANGETO, destinationIPRangeTo);
	}

	public Integer getDestinationIPListID() {
		return getPropertyAsInteger(DESTINATIONIPLISTID);
	}

	public void setDestinationIPListID(Integer destinationIPListID) {
		setProperty(DESTINATIONIPLISTID, destinationIPListID);
	}

	public boolean getDestinationIPNot() {
		return getPropertyAsBoolean(DESTINATIONIPNOT);
	}

	public void setDestinationIPNot(boolean destinationIPNot) {
		setProperty(DESTINATIONIPNOT, destinationIPNot);
	}

	public boolean getOverrideDestinationPort() {
		return getPropertyAsBoolean(OVERRIDEDESTINATIONPORT);
	}

	public void setOverrideDestinationPort(boolean overrideDestinationPort) {
		setProperty(OVERRIDEDESTINATIONPORT, overrideDestinationPort);
	}

	/**
	 * Uses the same codes as SourcePortType, applied to the destination fields.
	 */
	public int getDestinationPortType() {
		return getPropertyAsInteger(DESTINATIONPORTTYPE);
	}

	public void setDestinationPortType(int destinationPortType) {
		setProperty(DESTINATIONPORTTYPE, destinationPortType);
	}

	public String getDestinationPorts() {
		return getPropertyAsString(DESTINATIONPORTS);
	}

	public void setDestinationPorts(String destinationPorts) {
		setProperty(DESTINATIONPORTS, destinationPorts);
	}

	public Integer getDestinationPortListID() {
		return getPropertyAsInteger(DESTINATIONPORTLISTID);
	}

	public void setDestinationPortListID(Integer destinationPortListID) {
		setProperty(DESTINATIONPORTLISTID, destinationPortListID);
	}

	public boolean getDestinationPortNot() {
		return getPropertyAsBoolean(DESTINATIONPORTNOT);
	}

	public void setDestinationPortNot(boolean destinationPortNot) {
		setProperty(DESTINATIONPORTNOT, destinationPortNot);
	}

	/**
	 * Long text used when SourceIPType is 5. validate first checks it with isValidItems and
	 * reports 32671, the column width, when that check fails.
	 */
	public String getSourceIPs() {
		return getPropertyAsString(SOURCEIPS);
	}

	public void setSourceIPs(String sourceIPs) {
		setProperty(SOURCEIPS, sourceIPs);
	}

	/**
	 * Long text used when DestinationIPType is 5, checked the same way as SourceIPs.
	 */
	public String getDestinationIPs() {
		return getPropertyAsString(DESTINATIONIPS);
	}

	public void setDestinationIPs(String destinationIPs) {
		setProperty(DESTINATIONIPS, destinationIPs);
	}

	/**
	 * Counted by hasEffect and honoured by applyTo, but validate applies no check to this group.
	 */
	public boolean getOverrideRuleContext() {
		return getPropertyAsBoolean(OVERRIDERULECONTEXT);
	}

	public void setOverrideRuleContext(boolean overrideRuleContext) {
		setProperty(OVERRIDERULECONTEXT, overrideRuleContext);
	}

	/**
	 * Copied to the filter as-is when OverrideRuleContext is set, including null.
	 */
	public Integer getRuleContextID() {
		return getPropertyAsInteger(RULECONTEXTID);
	}

	public void setRuleContextID(Integer ruleContextID) {
		setProperty(RULECONTEXTID, ruleContextID);
	}

	/**
	 * applyTo uses this only when OverrideLog is true and DisableLog is false. When logging is
	 * disabled, packet data is forced off instead.
	 */
	public boolean getIncludePacketData() {
		return getPropertyAsBoolean(INCLUDEPACKETDATA);
	}

	public void setIncludePacketData(boolean includePacketData) {
		setProperty(INCLUDEPACKETDATA, includePacketData);
	}

	/**
	 * Returns the associated packetfilter that is auto-joined with
	 * this object.
	 *
	 * @return the associated packetfilter or null if none found.
	 */
	public PacketFilter getAutoJoinedPacketFilter() {
		// Returns null in two cases: when no PacketFilterID is set, and when no property is stored
		// under the packetfilters key. A caller cannot tell these cases apart.
		if (getPacketFilterID() == null)
			return null;
		else if (containsProperty("packetfilters"))
			return (PacketFilter) getProperty("packetfilters");
		else
			return null;
	}

	/**
	 * Checks only the four address and port groups whose override flag is set, and throws on the
	 * first failure. Alert, schedule, log and rule context settings are never checked. A type code
	 * accepted by the NetworkValidationUtilities check but matching no branch below passes without
	 * further checks.
	 */
	public void validate() throws ValidationException {
		// the frame type is fixed, so only the first branch of each frame type check applies
		int currentPacketFilterFrameType = 1;

		// With the flag off, nothing in the source IP group is checked, even if its fields hold
		// values.
		if (getOverrideSourceIP()) {
			if (!NetworkValidationUtilities.isValidPacketFilterIPType(getSourceIPType())) {
				throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
						"error.invalidSourceIPType"));
			} else if (getSourceIPType() == 1) {
				// Type 1 pairs an address with a mask. For this pair the IPv4 address check is
				// called with a second argument of true.
				if (currentPacketFilterFrameType == 1) {
					// Type 1 needs the address and the mask to pass either both IPv4 checks or
					// both IPv6 checks.
					if (!(ValidationUtilities.isValidIPv4(getSourceIP(), true) && ValidationUtilities.isValidIPMask(getSourceIPMask()))) {
						// Reached only when the IPv4 pair fails. An address that passes only the
						// IPv4 check, paired with a mask that passes only the IPv6 mask check,
						// fails both pairs and throws.
						if (!(ValidationUtilities.isValidIPv6(getSourceIP()) && ValidationUtilities.isValidIPv6Mask(getSourceIPMask()))) {
							throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.invalidSourceIP"));
						}
					}
				} else if (currentPacketFilterFrameType == 4) {
					if (!(ValidationUtilities.isValidIPv4(getSourceIP(), true) && ValidationUtilities.isValidIPMask(getSourceIPMask()))) {
						throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.invalidSourceIP"));
					}
				} else if (currentPacketFilterFrameType == 5) {
					if (!(ValidationUtilities.isValidIPv6(getSourceIP()) && ValidationUtilities.isValidIPv6Mask(getSourceIPMask()))) {
						throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.invalidSourceIP"));
					}
				}
			} else if (getSourceIPType() == 2) {
				if (currentPacketFilterFrameType == 1) {
					// Both range ends go to a single IPv4 range check, and any failure gives the
					// one range error key. No IPv6 range check appears in any frame-type branch.
					if (!ValidationUtilities.isValidIPv4Range(getSourceIPRangeFrom(), getSourceIPRangeTo())) {
						throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.invalidSourceIPRange"));
					}
				} else if (currentPacketFilterFrameType == 4) {
					if (!ValidationUtilities.isValidIPv4Range(getSourceIPRangeFrom(), getSourceIPRangeTo())) {
						throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.invalidSourceIPRange"));
					}
				} else if (currentPacketFilterFrameType == 5) {
					if (!ValidationUtilities.isValidIPv4Range(getSourceIPRangeFrom(), getSourceIPRangeTo())) {
						throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.invalidSourceIPRange"));
					}
				}
			} else if (getSourceIPType() == 3) {
				// Checks only that an IP list ID is set, not that the list exists.
				if (getSourceIPListID() == null) {
					throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.invalidIPListNull"));
				}
			} else if (getSourceIPType() == 4) {
				if (currentPacketFilterFrameType == 1) {
					// A single address is checked with the flags false and true, which differ from
					// the frame type 4 call.
					if (!ValidationUtilities.isValidIP(getSourceIP(), false, true)) {
						throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.invalidSourceIP"));
					}
				} else if (currentPacketFilterFrameType == 4) {
					if (!ValidationUtilities.isValidIP(getSourceIP(), false, false)) {
						throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.invalidSourceIP"));
					}
				} else if (currentPacketFilterFrameType == 5) {
					if (!ValidationUtilities.isValidIPv6(getSourceIP())) {
						throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.invalidSourceIP"));
					}
				}
			} else if (getSourceIPType() == 5) {
				// The size check runs before the content check. An oversized list therefore
				// reports the too-long error with 32671 rather than an invalid-address error.
				if (!ValidationUtilities.isValidItems(getSourceIPs())) {
					throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.sourceIPsTooLong",
							new Object[] { Integer.valueOf(32671) }));
				}
				if (currentPacketFilterFrameType == 1) {
					// Under frame type 1 the list check accepts both IPv4 and IPv6 entries.
					if (!ValidationUtilities.isValidIPList(getSourceIPs(), false, ValidationUtilities.IPAddressValidationType.IPv4Andv6Validation)) {
						throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.invalidSourceIPs"));
					}
				} else if (currentPacketFilterFrameType == 4) {
					if (!ValidationUtilities.isValidIPList(getSourceIPs(), false, ValidationUtilities.IPAddressValidationType.IPv4Validation)) {
						throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.invalidSourceIPs"));
					}
				} else if (currentPacketFilterFrameType == 5) {
					if (!ValidationUtilities.isValidIPList(getSourceIPs(), false, ValidationUtilities.IPAddressValidationType.IPv6Validation)) {
						throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.invalidSourceIPs"));
					}
				}
			}
		}
		// The source port group is validated only when its override flag is set.
		if (getOverrideSourcePort()) {
			if (!NetworkValidationUtilities.isValidPacketFilterPortType(getSourcePortType())) {
				throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
						"error.invalidSourcePortType"));
			} else if (getSourcePortType() == 1) {
				// A failed parse picks its message by length. For example, a 300-character string
				// gets the too-long error with 254, while a short malformed one gets the
				// invalid-ports error. A null string skips the length test and gets the
				// invalid-ports error.
				if (!ValidationUtilities.isValidPortList(getSourcePorts(), false)) {
					if ((getSourcePorts() != null) && (getSourcePorts().length() > 254)) {
						throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
								"error.sourcePortsTooLong", new Object[] { Integer.valueOf(254) }));
					} else {
						throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
								"error.invalidSourcePorts"));
					}
				} else {
					// Runs only after the list parses, so a duplicate port is reported separately
					// from a malformed list.
					if (!ValidationUtilities.isPortListFreeOfDuplicates(getSourcePorts(), false)) {
						throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
								"error.invalidSourcePortsDuplicate"));
					}
				}
			} else if (getSourcePortType() == 3) {
				if (getSourcePortListID() == null) {
					// Uses a platform-level resource rather than one in the network plugin
					// namespace, unlike the other errors here.
					throw new ValidationException(PlatformResources.ERROR_INVALID_PORT_LIST_NULL);
				}
			}
		}
		// The destination IP checks follow the source IP checks branch for branch, using
		// destination fields and destination error keys.
		if (getOverrideDestinationIP()) {
			if (!NetworkValidationUtilities.isValidPacketFilterIPType(getDestinationIPType())) {
				throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
						"error.invalidDestinationIPType"));
			} else if (getDestinationIPType() == 1) {
				if (currentPacketFilterFrameType == 1) {
					// Same rule as the source side: the address and mask must pass both IPv4
					// checks or both IPv6 checks.
					if (!(ValidationUtilities.isValidIPv4(getDestinationIP(), true) && ValidationUtilities.isValidIPMask(getDestinationIPMask()))) {
						if (!(ValidationUtilities.isValidIPv6(getDestinationIP()) && ValidationUtilities.isValidIPv6Mask(getDestinationIPMask()))) {
							throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.invalidDestinationIP"));
						}
					}
				} else if (currentPacketFilterFrameType == 4) {
					if (!(ValidationUtilities.isValidIPv4(getDestinationIP(), true) && ValidationUtilities.isValidIPMask(getDestinationIPMask()))) {
						throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.invalidDestinationIP"));
					}
				} else if (currentPacketFilterFrameType == 5) {
					if (!(ValidationUtilities.isValidIPv6(getDestinationIP()) && ValidationUtilities.isValidIPv6Mask(getDestinationIPMask()))) {
						throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.invalidDestinationIP"));
					}
				}
			} else if (getDestinationIPType() == 2) {
				if (currentPacketFilterFrameType == 1) {
					// Destination ranges, like source ranges, go only through the IPv4 range
					// check.
					if (!ValidationUtilities.isValidIPv4Range(getDestinationIPRangeFrom(), getDestinationIPRangeTo())) {
						throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
								"error.invalidDestinationIPRange"));
					}
				} else if (currentPacketFilterFrameType == 4) {
					if (!ValidationUtilities.isValidIPv4Range(getDestinationIPRangeFrom(), getDestinationIPRangeTo())) {
						throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
								"error.invalidDestinationIPRange"));
					}
				} else if (currentPacketFilterFrameType == 5) {
					if (!ValidationUtilities.isValidIPv4Range(getDestinationIPRangeFrom(), getDestinationIPRangeTo())) {
						throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
								"error.invalidDestinationIPRange"));
					}
				}
			} else if (getDestinationIPType() == 3) {
				// Only a non-null destination IP list ID is required.
				if (getDestinationIPListID() == null) {
					throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.invalidIPListNull"));
				}
			} else if (getDestinationIPType() == 4) {
				if (currentPacketFilterFrameType == 1) {
					if (!ValidationUtilities.isValidIP(getDestinationIP(), false, true)) {
						throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.invalidDestinationIP"));
					}
				} else if (currentPacketFilterFrameType == 4) {
					if (!ValidationUtilities.isValidIP(getDestinationIP(), false, false)) {
						throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.invalidDestinationIP"));
					}
				} else if (currentPacketFilterFrameType == 5) {
					if (!ValidationUtilities.isValidIPv6(getDestinationIP())) {
						throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.invalidDestinationIP"));
					}
				}
			} else if (getDestinationIPType() == 5) {
				// The size check comes first, so an oversized list reports the 32671 limit before
				// any address is examined.
				if (!ValidationUtilities.isValidItems(getDestinationIPs())) {
					throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.destinationIPsTooLong",
							new Object[] { Integer.valueOf(32671) }));
				}
				if (currentPacketFilterFrameType == 1) {
					if (!ValidationUtilities.isValidIPList(getDestinationIPs(), false, ValidationUtilities.IPAddressValidationType.IPv4Andv6Validation)) {
						throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
								"error.invalidDestinationIPs"));
					}
				} else if (currentPacketFilterFrameType == 4) {
					if (!ValidationUtilities.isValidIPList(getDestinationIPs(), false, ValidationUtilities.IPAddressValidationType.IPv4Validation)) {
						throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
								"error.invalidDestinationIPs"));
					}
				} else if (currentPacketFilterFrameType == 5) {
					if (!ValidationUtilities.isValidIPList(getDestinationIPs(), false, ValidationUtilities.IPAddressValidationType.IPv6Validation)) {
						throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
								"error.invalidDestinationIPs"));
					}
				}
			}
		}
		// The destination port checks mirror the source port checks.
		if (getOverrideDestinationPort()) {
			if (!NetworkValidationUtilities.isValidPacketFilterPortType(getDestinationPortType())) {
				throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
						"error.invalidDestinationPortType"));
			} else if (getDestinationPortType() == 1) {
				if (!ValidationUtilities.isValidPortList(getDestinationPorts(), false)) {
					// A length over 254 picks the too-long message. Any other parse failure,
					// including a null string, picks the invalid-ports message.
					if ((getDestinationPorts() != null) && (getDestinationPorts().length() > 254)) {
						throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
								"error.destPortsTooLong", new Object[] { Integer.valueOf(254) }));
					} else {
						throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
								"error.invalidDestinationPorts"));
					}
				} else {
					// The duplicate check runs only on a list that already parsed.
					if (!ValidationUtilities.isPortListFreeOfDuplicates(getDestinationPorts(), false)) {
						throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE,
								"error.invalidDestinationPortsDuplicate"));
					}
				}
			} else if (getDestinationPortType() == 3) {
				// A null destination port list ID is reported with the same platform resource as
				// on the source side.
				if (getDestinationPortListID() == null) {
					throw new ValidationException(PlatformResources.ERROR_INVALID_PORT_LIST_NULL);
				}
			}
		}
	}

	/**
	 * Turns validate into a boolean and drops the error detail. Only ValidationException is
	 * caught, so any other exception thrown during validation still propagates.
	 */
	public boolean isValid() {
		try {
			validate();
		} catch (ValidationException ex) {
			return false;
		}
		return true;
	}

	public void validateProperties() throws Exception {
		// The base class checks run first. If they throw, this class's checks never run.
		super.validateProperties();
		validate();
	}

	public boolean hasEffect() {
		// True if Alert is non-null or any override flag is set. For example, Alert FALSE with
		// every flag off still returns true, while DisableLog or IncludePacketData set without
		// OverrideLog returns false, because applyTo ignores them then.
		if (getAlert() != null)
			return true;
		else if (getOverrideSchedule() == true)
			return true;
		else if (getOverrideLog() == true)
			return true;
		else if (getOverrideSourceIP() == true)
			return true;
		else if (getOverrideSourcePort() == true)
			return true;
		else if (getOverrideDestinationIP() == true)
			return true;
		else if (getOverrideDestinationPort() == true)
			return true;
		else if (getOverrideRuleContext() == true)
			return true;
		else
			return false;
	}

	/**
	 * Mutates the given filter in place, one group at a time, each guarded by its own flag. When
	 * indicateOverride is true, each applied group also sets the filter's matching summary flag.
	 */
	public void applyTo(PacketFilter packetFilter, boolean indicateOverride) {
		if (getOverrideLog()) {
			// Copies the disable setting in both directions, so an override with DisableLog false
			// can turn logging back on.
			packetFilter.setDisabledLog(this.getDisableLog());
			if (getDisableLog()) {
				// Disabling logging forces packet data off, whatever IncludePacketData holds.
				packetFilter.setIncludePacketData(false);
			} else {
				// only use the override value if we are not disabling log
				// if we are disabling logs, then don't override packet logging
				packetFilter.setIncludePacketData(getIncludePacketData());
			}
			// The summary flag is only ever set to true here, never cleared.
			if (indicateOverride)
				packetFilter.setSummaryLogOverride(true);
		}
		// the alert override only applies if logging is NOT disabled
		if (getAlert() != null && !packetFilter.getDisabledLog()) {
			packetFilter.setAlert(getAlert());
			if (indicateOverride)
				packetFilter.setSummaryAlertOverride(true);
		}
		if (getOverrideSchedule()) {
			// ScheduleID is nullable, so an override with no schedule ID sets the filter's
			// schedule to null.
			packetFilter.setScheduleID(getScheduleID());
			if (indicateOverride)
				packetFilter.setSummaryScheduleOverride(true);
		}
		if (getOverrideSourceIP()) {
			// Every source IP field is copied, not only the ones the chosen type uses, so the
			// filter's unused fields are replaced by the override's stored values as well.
			packetFilter.setSourceIPType(getSourceIPType());
			packetFilter.setSourceIP(getSourceIP());
			packetFilter.setSourceIPMask(getSourceIPMask());
			packetFilter.setSourceIPRangeFrom(getSourceIPRangeFrom());
			packetFilter.setSourceIPRangeTo(getSourceIPRangeTo());
			packetFilter.setSourceIPListID(getSourceIPListID());
			packetFilter.setSourceIPs(getSourceIPs());
			packetFilter.setSourceIPNot(getSourceIPNot());
			if (indicateOverride)
				packetFilter.setSummarySourceIPOverride(true);
		}
		if (getOverrideSourcePort()) {
			// All four source port fields are copied together, whatever the port type.
			packetFilter.setSourcePortType(getSourcePortType());
			packetFilter.setSourcePorts(getSourcePorts());
			packetFilter.setSourcePortListID(getSourcePortListID());
			packetFilter.setSourcePortNot(getSourcePortNot());
			if (indicateOverride)
				packetFilter.setSummarySourcePortOverride(true);
		}
		if (getOverrideDestinationIP()) {
			// All destination IP fields are copied together, as on the source side.
			packetFilter.setDestinationIPType(getDestinationIPType());
			packetFilter.setDestinationIP(getDestinationIP());
			packetFilter.setDestinationIPMask(getDestinationIPMask());
			packetFilter.setDestinationIPRangeFrom(getDestinationIPRangeFrom());
			packetFilter.setDestinationIPRangeTo(getDestinationIPRangeTo());
			packetFilter.setDestinationIPListID(getDestinationIPListID());
			packetFilter.setDestinationIPs(getDestinationIPs());
			packetFilter.setDestinationIPNot(getDestinationIPNot());
			if (indicateOverride)
				packetFilter.setSummaryDestinationIPOverride(true);
		}
		if (getOverrideDestinationPort()) {
			// All four destination port fields are copied together.
			packetFilter.setDestinationPortType(getDestinationPortType());
			packetFilter.setDestinationPorts(getDestinationPorts());
			packetFilter.setDestinationPortListID(getDestinationPortListID());
			packetFilter.setDestinationPortNot(getDestinationPortNot());
			if (indicateOverride)
				packetFilter.setSummaryDestinationPortOverride(true);
		}
		if (getOverrideRuleContext()) {
			// Copies the rule context ID, including null, when this group is overridden.
			packetFilter.setRuleContextID(getRuleContextID());
			if (indicateOverride)
				packetFilter.setSummaryRuleContextOverride(true);
		}
	}

	/**
	 * The overridden rule is the packet filter, so this is the PacketFilterID value.
	 */
	public Integer getOverriddenID() {
		return getPacketFilterID();
	}

	/**
	 * Returns the same constant the schema is built from.
	 */
	public String getTableName() {
		return TABLE_NAME;
	}

	/**
	 * Column names let shared override code build criteria without knowing this table's layout.
	 * This one names the overridden filter's ID.
	 */
	public String getOverriddenIDColumn() {
		return PACKETFILTERID;
	}

	/**
	 * Column that scopes the override to a security profile. It is nullable in the schema.
	 */
	public String getSecurityProfileIDColumn() {
		return PacketFilterOverride.SECURITYPROFILEID;
	}

	/**
	 * Column that scopes the override to a host. It is nullable in the schema.
	 */
	public String getHostIDColumn() {
		return PacketFilterOverride.HOSTID;
	}

	public List<? extends IRuleOverride<PacketFilter>> doSelect(Criteria criteria, TNSession session)
			throws SQLException {
		// Delegates to the peer class with the caller's criteria and session. An SQLException from
		// the query propagates to the caller.
		return PacketFilterOverridePeer.doSelect(criteria, session);
	}
}

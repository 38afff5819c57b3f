/*
 * Holds packet filter driver setting values in one object and tells the DriverSetting base which
 * host setting records belong to it. The constructor picks the record groups once and stores them
 * in allSettings, which getDriverSettings returns. getDriverEnabledSetting names a separate
 * record, and veto rejects a single record. Most numeric and text fields start at -1 or null to
 * mean "not given", and a matching has method tests that sentinel, so callers should ask has
 * before they trust a get value. Booleans and the string-coded check and failure fields start with
 * a real default instead of an unset state.
 */
package com.pelsavio.ds.network.core.protocol.objects;

import com.dranotix.manager.core.db.settings.IHostSettingInfo;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.pelsavio.ds.network.db.settings.FirewallSettingEditable;
import com.pelsavio.ds.network.db.settings.FirewallSettingHidden;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Values change only through the setters, and no setter checks its argument, so any value,
 * including a sentinel, can be written back.
 */
public class PacketFilterSetting extends DriverSetting
{	
	//timeout setting
	private long TimeoutClosed = -1; //type: DRV_SETTING_CLOSED_TCP_CONN_TIMEOUT, timeout of closed tcp session in seconds
	/**
	 * Each timeout field in this block uses -1 for "not set": hasTimeoutEstab is false on a new
	 * object, true after setTimeoutEstab(300), and false again after setTimeoutEstab(-1).
	 */
	private long TimeoutEstab = -1; //type: DRV_SETTING_ESTAB_TCP_CONN_TIMEOUT, timeout of established tcp session in seconds
	private long TimeoutUdp = -1; //type: DRV_SETTING_UDP_CONN_TIMEOUT, timeout of udp session in seconds
	private long TimeoutIcmp = -1; //type: DRV_SETTING_ICMP_CONN_TIMEOUT
	private long TimeoutSynSent = -1; //type: DRV_SETTING_SYN_SENT_TCP_CONN_TIMEOUT
	private long TimeoutSynRcvd = -1; //type: DRV_SETTING_SYN_RCVD_TCP_CONN_TIMEOUT
	private long TimeoutFinWait = -1; //type: DRV_SETTING_FIN_WAIT_TCP_CONN_TIMEOUT
	private long TimeoutCloseWait = -1; //type: DRV_SETTING_CLOSE_WAIT_TCP_CONN_TIMEOUT
	private long TimeoutClosing = -1; //type: DRV_SETTING_CLOSING_TCP_CONN_TIMEOUT
	private long TimeoutLastAck = -1; //type: DRV_SETTING_LAST_ACK_TCP_CONN_TIMEOUT
	private long TimeoutAckStorm = -1; //type: DRV_SETTING_ACK_STORM_TCP_TIMEOUT
	private long TimeoutError = -1; //type: DRV_SETTING_ERR_TCP_CONN_TIMEOUT
	/**
	 * TimeoutDisconnect, TimeoutBootStart and TimeoutConnCleanup carry no type tag, but they
	 * follow the same -1 rule and each has its own has method.
	 */
	private long TimeoutDisconnect = -1;
	private long TimeoutBootStart = -1;
	private long TimeoutColdStart = -1;//type: DRV_SETTING_COLD_START_TIMEOUT
	private long TimeoutConnCleanup = -1;

	/**
	 * These three flags have no unset state; a new object reports true for each until a setter
	 * changes it.
	 */
	private boolean PassNullIP = true;
	private boolean BlockIPV6 = true;
	private boolean BlockSameSrcDstIP = true;
	
	//max connections allowed setting
	private int MaxConnectionsTcp = -1; //type: DRV_SETTING_TCP_MAX_CONNECTIONS 
	/**
	 * The int limits below use the same -1 sentinel as the timeouts, and each one has a has
	 * method.
	 */
	private int MaxConnectionsUdp = -1; //type: DRV_SETTING_UDP_MAX_CONNECTIONS
	private int MaxConnectionsIcmp = -1; //type: DRV_SETTING_ICMP_MAX_CONNECTIONS
	private int LogsPerSec = -1; //type: DRV_SETTING_PACKETS_TO_LOG 
	private int MaxConnectionsPeriodicCleanup = -1; //type: DRV_SETTING_MAX_CONN_PERIODIC_CLEANUP
	/**
	 * TcpMssLimit is text and uses null as its unset marker; hasTcpMssLimit tests only for null,
	 * so an empty string counts as given.
	 */
	private String TcpMssLimit = null;
	private int Nodemax = -1;	//type: DRV_SETTING_TCP_SRV_MAX_CONNECTIONS_PER_NODE
	/**
	 * The three Ignorestatus fields follow the same null-means-unset rule as TcpMssLimit, each
	 * with its own has method.
	 */
	private String Ignorestatus0 = null;
	private String Ignorestatus1 = null;
	private String Ignorestatus2 = null;
	
	//Log Rules variable
	private String LogRules = null; //type: DRV_SETTING_LOG_RULES	

	/**
	 * Plain flag with no unset state; it starts false.
	 */
	private boolean TcpSilentRst = false;
	
	//variables for driver debug mode related settings
	private boolean DebugMode = false; //type: DRV_SETTING_DEBUG_MODE
	/**
	 * DebugPacketMax uses -1 as unset and is tested by hasDebugPacketMax; nothing in this class
	 * ties it to the DebugMode flag.
	 */
	private int DebugPacketMax = -1;  //type: DRV_SETTING_TOTAL_PACKETS_TO_DEBUG	
	
	//variables for pdu stateful related settings
	private boolean PduStateful = false; //type: DRV_SETTING_PDU_STATEFUL_ENABLED
	private boolean PduStatefulFirst = false; //type: DRV_SETTING_PDU_STATEFUL_FIRST	
	/**
	 * Only the period uses the -1 sentinel; the two stateful flags above it are plain booleans
	 * that start false.
	 */
	private long PduStatefulPeriod = -1; //type: DRV_SETTING_PDU_STATEFUL_PERIOD
	
	//variables for pdu snap length related setting
	private int PduSnapLength = -1; //type: DRV_SETTING_PDU_SNAP_LENGTH

	/**
	 * Unlike the neighbouring flags, this one starts true.
	 */
	private boolean LightweightNormalization = true; //type: DRV_SETTING_LW_NORMALIZER

	//variables for disabling connection events
	private boolean ConnectionEventsTcp = false; //type: DRV_SETTING_TCP_CONN_EVENTS_DISABLED
	/**
	 * The three connection event flags start false and have no unset state.
	 */
	private boolean ConnectionEventsIcmp = false; //type: DRV_SETTING_ICMP_CONN_EVENTS_DISABLED
	private boolean ConnectionEventsUdp = false; //type: DRV_SETTING_UDP_CONN_EVENTS_DISABLED	
	
	//variabls for Waas interaction
	private boolean BypassWaasConnections = false; //type: DRV_SETTING_BYPASS_WAAS_CONNECTIONS
	
	//variables for anti-evasion
	private boolean DropEvasiveRetransmit = false; //type: DRV_SETTING_DROP_EVASIVE_RETRANSMITS
	/**
	 * These booleans are stored apart from the string fields CheckEvasiveRetransmit and
	 * CheckTcpChecksum, and nothing in this class keeps the two kinds in step.
	 */
	private boolean VerifyTcpChecksum = false; //type: DRV_SETTING_VERIFY_TCP_CHECKSUM
		
	//varailbles for IPv4 fragment related settings
	private int FragMinOffset = -1;	//type: DRV_SETTING_FRAG_MIN_OFFSET
	/**
	 * Both fragment fields start at -1 but have no has method, so callers must compare with -1
	 * themselves.
	 */
	private int FragMinSize = -1; //type: DRV_SETTING_FRAG_MIN_SIZE	
	
	/**
	 * SSLSessionSize starts null and SSLSessionTime starts -1; neither has a has method, and their
	 * accessors use the spelling Ssl.
	 */
	private String SSLSessionSize = null;//type: DRV_SETTING_SSL_SESSION_SIZE
	private long SSLSessionTime = -1;//type: DRV_SETTING_SSL_SESSION_TIME
	
	//filter teredo/isatap tunnels flag 
	private String FilterIPv4Tunnels = "1";
	/**
	 * Both tunnel filters are strings that start at "1" and have no has method, so they hold a
	 * value unless a caller sets null.
	 */
	private String FilterIPv6Tunnels = "1";
	private boolean StrictTeredoPortCheck = true;
	private boolean DropTeredoAnomalies = true;
	
	//variables for max tunnel depth setting
	private int MaxTunnelDepth = 1; //type: DRV_SETTING_MAX_TUNNEL_DEPTH
	/**
	 * MaxTunnelDepth starts at 1 rather than -1, and DropTunnelDepthExceeded keeps "true" as text
	 * rather than as a boolean, so callers must compare it as a string.
	 */
	private String DropTunnelDepthExceeded = "true"; //type: DRV_SETTING_DROP_TUNNEL_DEPTH_EXCEEDED
	
	//other network drop flags 
	private boolean DropIPv6Type0 = true;
	/**
	 * In this drop group every flag starts true except DropIPv6SiteLocal.
	 */
	private boolean DropIPv6MinMTU = true;
	private boolean DropIPv6Reserved = true;
	private boolean DropIPv6SiteLocal = false;//disabled by default
	private boolean DropIPv6Bogons = true;
	private boolean Drop6to4Bogons = true;
	private boolean DropIPZeroPayload = true;
	private boolean DropUnknownSSLProtocol = true;

	//force allow DNS or DHCP by default
	private String ForceAllowDhcpDns = "2"; 
	
	//force allow IcmpT3C4
	private String ForceAllowIcmpT3C4 = "1"; 
	
	private boolean FirewallEnabled = false; //type: DRV_SETTING_FIREWALL_ENABLED
	/**
	 * Both flags start false and have no unset state or has method.
	 */
	private boolean DeepPackectInspectionEnabled = false; //type: DRV_SETTING_DEEP_INSPECT_ENABLED
	
	/**
	 * Stored as text and starting at "0", unlike the "-1" used by the check fields below.
	 */
	private String SecurityPosture = "0";//type: DRV_SETTING_SECURITY_POSTURE
		
	//anti-evasion checking related variables
	private String CheckPAWS = "-1"; //type: DRV_SETTING_CHECK_PAWS
	/**
	 * The window starts at "-1000" while the other check strings start at "-1"; no has method
	 * reads any of these strings, so "-1" is only text in this class.
	 */
	private String TcpPAWSWindow = "-1000";//type: DRV_SETTING_TCP_PAWS_WINDOW
	private String CheckTcpPAWSZero = "-1";//type: DRV_SETTING_CHECK_TCP_PAWS_ZERO
	private String CheckFragmentedPackets = "-1";//type: DRV_SETTING_CHECK_FRAGMENTED_PACKETS
	private String CheckTcpZeroFlags = "-1";//type: DRV_SETTING_CHECK_TCP_ZERO_FLAGS
	private String CheckTcpCongestionFlags = "-1";//type: DRV_SETTING_CHECK_TCP_CONGESTION_FLAGS
	private String CheckTcpUrgentFlags = "-1";//type: DRV_SETTING_CHECK_TCP_URGENT_FLAGS
	private String CheckTcpSYNFINFlags = "-1";//type: DRV_SETTING_CHECK_TCP_SYN_FIN_FLAGS
	private String CheckTcpSYNRSTFlags = "-1";//type: DRV_SETTING_CHECK_TCP_SYN_RST_FLAGS
	private String CheckTcpRSTFINFlags = "-1";//type: DRV_SETTING_CHECK_TCP_RST_FIN_FLAGS
	private String CheckTcpSYNWithData = "-1";//type: DRV_SETTING_CHECK_TCP_SYN_WITH_DATA
	private String CheckTcpSplitHandshake = "-1";//type: DRV_SETTING_CHECK_TCP_SPLIT_HANDSHAKE
	private String CheckRSTnoconnection = "-1";//type: DRV_SETTING_CHECK_RST_NO_CONNECTION
	private String CheckFINnoconnection = "-1";//type: DRV_SETTING_CHECK_FIN_NO_CONNECTION
	private String CheckOUTnoconnection = "-1";//type: DRV_SETTING_CHECK_ACK_NO_CONNECTION
	
	private String CheckEvasiveRetransmit = "-1";//type: DRV_SETTING_CHECK_EVASIVE_RETRANSMITS
	private String CheckTcpChecksum = "-1";//type: DRV_SETTING_CHECK_TCP_CHECKSUM
	
	//failure handling related variables
	private String FailureHandlingMode = "0";//type: DRV_SETTING_FAILURE_HANDLING_MODE
	/**
	 * FailureHandlingMode starts at "0" and the three limit fields below start at "-1", all kept
	 * as text.
	 */
	private String FailureHandlingHardLimitsExceeded = "-1";//type: DRV_SETTING_FAILURE_HANDLING_HARD_LIMITS	
	private String FailureHandlingSoftLimitsExceeded = "-1";//type: DRV_SETTING_FAILURE_HANDLING_SOFT_LIMITS
	private String FailureHandlingSystemErrors = "-1";//type: DRV_SETTING_FAILURE_HANDLING_SYSTEM_ERRORS

	/**
	 * Starts false; the constructor always lists the matching virtualInterfaceFWEnabled record.
	 */
	private boolean virtualInterfaceFWEnabled = false; //virtual adapter firewall enabled

	/**
	 * Starts as an empty string, not null, so a new object returns "" from getExtraAttributes.
	 */
	private String extraAttributes = "";
	
	/**
	 * Only the constructor assigns this field, so any constructed object holds a non-null array
	 * here.
	 */
	private IHostSettingInfo[] allSettings = null;
	
	/**
	 * Both fail-open counters start at 3 and have no sentinel or has method.
	 */
	private int checkFailOpenSystemFailure = 3;
	private int checkFailOpenSanityFailure = 3; 
	
	/**
	 * Builds the record list in a fixed order: the packetDriver group first, then the optional
	 * groups, then four records that are added every time. With both flags false the array holds
	 * the packetDriver entries plus those four; with both flags true the antiEvasion and
	 * failureHandling groups sit between them.
	 */
	public PacketFilterSetting(boolean includeAntiEvasion, boolean includeFailureHandling) {
		List<IHostSettingInfo> allSettingsList = new ArrayList<IHostSettingInfo>();
		// add basic settings
		allSettingsList.addAll(Arrays.asList(FirewallSettingEditable.packetDriver));
		// The antiEvasion group is added only when requested, directly after the basic group.
		if (includeAntiEvasion) {
			allSettingsList.addAll(Arrays.asList(FirewallSettingEditable.antiEvasion));
		}
		// The failureHandling group is added only when requested, after any antiEvasion entries.
		if (includeFailureHandling) {
			allSettingsList.addAll(Arrays.asList(FirewallSettingHidden.failureHandling));
		}
		// These four are appended whatever the flags are, so antiEvasionSecurityPosture and
		// failureHandlingMode are listed even when their groups are left out, and the four always
		// come last.
		allSettingsList.add(FirewallSettingEditable.antiEvasionSecurityPosture);
		allSettingsList.add(FirewallSettingHidden.failureHandlingMode);
		// The standby record is listed even though getStandby and setStandby keep no value for it.
		allSettingsList.add(SystemSettingHidden.standby);
		allSettingsList.add(FirewallSettingEditable.virtualInterfaceFWEnabled);
		// Passing a zero-length array makes toArray allocate a right-sized IHostSettingInfo array.
		// ArrayList keeps duplicates, so a record found in two groups would appear twice.
		allSettings = allSettingsList.toArray(new IHostSettingInfo[0]);
	}
	  
	/**
	 * The enable record is kept outside allSettings; this class never adds it to the list.
	 */
	@Override
	protected IHostSettingInfo getDriverEnabledSetting() {
		return FirewallSettingEditable.packetDriverEnabled;
	}

	/**
	 * Returns the same array instance on every call, so a change a caller makes to an element is
	 * seen by later callers.
	 */
	@Override
	protected IHostSettingInfo[] getDriverSettings() {
		return allSettings;
	}

	/**
	 * Returns true only when the given record equals blockIPv6for9plus, as judged by that record's
	 * equals; every other record gets false.
	 */
	@Override
	public boolean veto(IHostSettingInfo systemSetting) {
		return FirewallSettingEditable.blockIPv6for9plus.equals(systemSetting);
	}
	
	public boolean getBlockIPV6() {
		return BlockIPV6;
	}
	
	public void setBlockIPV6(boolean blockIPV6) {
		BlockIPV6 = blockIPV6;
	}
	
	public boolean getBlockSameSrcDstIP() {
		return BlockSameSrcDstIP;
	}
	
	public void setBlockSameSrcDstIP(boolean blockSameSrcDstIP) {
		BlockSameSrcDstIP = blockSameSrcDstIP;
	}
	
	public boolean getPassNullIP() {
		return PassNullIP;
	}
	
	public void setPassNullIP(boolean passNullIP) {
		PassNullIP = passNullIP;
	}
	
	public long getTimeoutBootStart() {
		return TimeoutBootStart;
	}
	
	/**
	 * Any value other than -1 counts as set, including 0 or -5, because the setter does no range
	 * check.
	 */
	public boolean hasTimeoutBootStart() {
		return TimeoutBootStart != -1;
	}
	
	/**
	 * Writing -1 here returns the timeout to the unset state seen by hasTimeoutBootStart.
	 */
	public void setTimeoutBootStart(long timeoutBootStart) {
		TimeoutBootStart = timeoutBootStart;
	}
	
	public long getTimeoutCloseWait() {
		return TimeoutCloseWait;
	}
	
	public boolean hasTimeoutCloseWait() {
		return TimeoutCloseWait != -1;
	}
	
	public void setTimeoutCloseWait(long timeoutCloseWait) {
		TimeoutCloseWait = timeoutCloseWait;
	}
	
	public long getTimeoutClosing() {
		return TimeoutClosing;
	}
	
	public boolean hasTimeoutClosing() {
		return TimeoutClosing != -1;
	}
	
	public void setTimeoutClosing(long timeoutClosing) {
		TimeoutClosing = timeoutClosing;
	}
	
	public long getTimeoutColdStart() {
		return TimeoutColdStart;
	}
	
	public boolean hasTimeoutColdStart() {
		return TimeoutColdStart != -1;
	}
	
	public void setTimeoutColdStart(long timeoutColdStart) {
		TimeoutColdStart = timeoutColdStart;
	}
	
	public long getTimeoutConnCleanup() {
		return TimeoutConnCleanup;
	}
	
	public boolean hasTimeoutConnCleanup() {
		return TimeoutConnCleanup != -1;
	}
	
	public void setTimeoutConnCleanup(long timeoutConnCleanup) {
		TimeoutConnCleanup = timeoutConnCleanup;
	}
	
	public long getTimeoutFinWait() {
		return TimeoutFinWait;
	}
	
	public boolean hasTimeoutFinWait() {
		return TimeoutFinWait != -1;
	}
	
	public void setTimeoutFinWait(long timeoutFinWait) {
		TimeoutFinWait = timeoutFinWait;
	}
	
	public long getTimeoutLastAck() {
		return TimeoutLastAck;
	}
	
	public boolean hasTimeoutLastAck() {
		return TimeoutLastAck != -1;
	}
	
	public void setTimeoutLastAck(long timeoutLastAck) {
		TimeoutLastAck = timeoutLastAck;
	}
	
	public long getTimeoutAckStorm() {
		return TimeoutAckStorm;
	}
	
	public boolean hasTimeoutAckStorm() {
		return TimeoutAckStorm != -1;
	}
	
	public void setTimeoutAckStorm(long timeoutAckStorm) {
		TimeoutAckStorm = timeoutAckStorm;
	}
	
	public long getTimeoutSynRcvd() {
		return TimeoutSynRcvd;
	}
	
	public boolean hasTimeoutSynRcvd() {
		return TimeoutSynRcvd != -1;
	}
	
	public void setTimeoutSynRcvd(long timeoutSynRcvd) {
		TimeoutSynRcvd = timeoutSynRcvd;
	}
	
	public long getTimeoutSynSent() {
		return TimeoutSynSent;
	}
	
	public boolean hasTimeoutSynSent() {
		return TimeoutSynSent != -1;
	}
	
	public void setTimeoutSynSent(long timeoutSynSent) {
		TimeoutSynSent = timeoutSynSent;
	}
	
	public long getTimeoutClosed() {
		return TimeoutClosed;
	}
	
	public boolean hasTimeoutClosed() {
		return TimeoutClosed != -1;
	}
	
	public void setTimeoutClosed(long timeoutClosed) {
		TimeoutClosed = timeoutClosed;
	}
	
	public long getTimeoutEstab() {
		return TimeoutEstab;
	}
	
	public boolean hasTimeoutEstab() {
		return TimeoutEstab != -1;
	}
	
	public void setTimeoutEstab(long timeoutEstab) {
		TimeoutEstab = timeoutEstab;
	}
	
	public long getTimeoutIcmp() {
		return TimeoutIcmp;
	}
	
	public boolean hasTimeoutIcmp() {
		return TimeoutIcmp != -1;
	}
	
	public void setTimeoutIcmp(long timeoutIcmp) {
		TimeoutIcmp = timeoutIcmp;
	}
	
	public long getTimeoutUdp() {
		return TimeoutUdp;
	}
	
	public boolean hasTimeoutUdp() {
		return TimeoutUdp != -1;
	}
	
	public void setTimeoutUdp(long timeoutUdp) {
		TimeoutUdp = timeoutUdp;
	}
	
	public long getTimeoutDisconnect() {
		return TimeoutDisconnect;
	}
	
	public boolean hasTimeoutDisconnect() {
		return TimeoutDisconnect != -1;
	}
	
	public void setTimeoutDisconnect(long timeoutDisconnect) {
		TimeoutDisconnect = timeoutDisconnect;
	}
	
	public long getTimeoutError() {
		return TimeoutError;
	}
	
	public boolean hasTimeoutError() {
		return TimeoutError != -1;
	}
	
	public void setTimeoutError(long timeoutError) {
		TimeoutError = timeoutError;
	}
	
	public int getMaxConnectionsTcp() {
		return MaxConnectionsTcp;
	}
	
	public void setMaxConnectionsTcp(int maxConnectionsTcp) {
		MaxConnectionsTcp = maxConnectionsTcp;
	}
	
	/**
	 * A limit of 0 counts as given; only -1 means unset.
	 */
	public boolean hasMaxConnectionsTcp() {
		return MaxConnectionsTcp != -1;
	}
	
	public int getMaxConnectionsUdp() {
		return MaxConnectionsUdp;
	}
	
	public void setMaxConnectionsUdp(int maxConnectionsUdp) {
		MaxConnectionsUdp = maxConnectionsUdp;
	}	
																								
	public boolean hasMaxConnectionsUdp() {
		return MaxConnectionsUdp != -1;
	}
	
	public int getMaxConnectionsIcmp() {
		return MaxConnectionsIcmp;
	}
	
	public void setMaxConnectionsIcmp(int maxConnectionsIcmp) {
		MaxConnectionsIcmp = maxConnectionsIcmp;
	}
	
	public boolean hasMaxConnectionsIcmp() {	  
		return MaxConnectionsIcmp != -1;
	}
	
	public int getLogsPerSec() {
		return LogsPerSec;
	}
	
	public void setLogsPerSec(int logsPerSec) {
		LogsPerSec = logsPerSec;
	}
	
	/**
	 * Same sentinel rule; setLogsPerSec(-1) clears it again.
	 */
	public boolean hasLogsPerSec() {
	  return LogsPerSec != -1;
	}
	
	public int getMaxConnectionsPeriodicCleanup() {
		return MaxConnectionsPeriodicCleanup;
	}
	
	public void setMaxConnectionsPeriodicCleanup(int maxConnectionsPeriodicCleanup) {
		MaxConnectionsPeriodicCleanup = maxConnectionsPeriodicCleanup;
	}
	
	public boolean hasMaxConnectionsPeriodicCleanup() {
		return MaxConnectionsPeriodicCleanup != -1;
	}
	
	/**
	 * Tests only for null, so setTcpMssLimit(null) returns the field to unset.
	 */
	public boolean hasTcpMssLimit() {
		return TcpMssLimit != null;
	}

	public String getTcpMssLimit() {
		return TcpMssLimit;
	}

	public void setTcpMssLimit(String tcpMssLimit) {
		this.TcpMssLimit = tcpMssLimit;
	}
	
	public int getNodemax() {
		return Nodemax;
	}

	public void setNodemax(int nodeMax) {
		Nodemax = nodeMax;
	}								

	public boolean hasNodemax() {
		return Nodemax != -1;
	}
	
	public String getIgnorestatus0() {
		return Ignorestatus0;
	}

	public void setIgnorestatus0(String ignoreStatus0) {
		Ignorestatus0 = ignoreStatus0;
	}			
	
	/**
	 * True for any non-null text, including an empty string.
	 */
	public boolean hasIgnorestatus0() {
		return Ignorestatus0 != null;
	}
	
	public String getIgnorestatus1() {
		return Ignorestatus1;
	}

	public void setIgnorestatus1(String ignoreStatus1) {
		Ignorestatus1 = ignoreStatus1;
	}			
	
	public boolean hasIgnorestatus1() {
		return Ignorestatus1 != null;
	}
	
	public String getIgnorestatus2() {
		return Ignorestatus2;
	}

	public void setIgnorestatus2(String ignoreStatus2) {
		Ignorestatus2 = ignoreStatus2;
	}			
	
	public boolean hasIgnorestatus2() {
		return Ignorestatus2 != null;
	}
	
	public String getLogRules() {
		return LogRules;
	}
	
	/**
	 * The parameter has the same name as the field, so this. is needed; without it the assignment
	 * would change only the parameter.
	 */
	public void setLogRules(String LogRules) {
		this.LogRules = LogRules;
	}
	
	public boolean hasLogRules() {
		return LogRules != null;
	}

	public boolean getTcpSilentRst() {
		return TcpSilentRst;
	}

	public void setTcpSilentRst(boolean tcpSilentRst) {
		TcpSilentRst = tcpSilentRst;
	}

	public boolean getDebugMode() {
		return DebugMode;
	}
	
	public void setDebugMode(boolean debugMode) {
		DebugMode = debugMode;
	}
	
	public int getDebugPacketMax() {
		return DebugPacketMax;
	}
	
	public void setDebugPacketMax(int debugPacketMax) {
		DebugPacketMax = debugPacketMax;
	}
	
	/**
	 * Returns false on a new object, since DebugPacketMax starts at -1.
	 */
	public boolean hasDebugPacketMax() {
		return DebugPacketMax != -1;
	}
	
	public boolean getPduStateful() {
		return PduStateful;
	}
	
	/**
	 * Same shadowing as setLogRules: the this. prefix targets the field.
	 */
	public void setPduStateful(boolean PduStateful) {
		this.PduStateful = PduStateful;
	}
	
	public boolean getPduStatefulFirst() {
		return PduStatefulFirst;
	}
	
	public void setPduStatefulFirst(boolean PduStatefulFirst) {
		this.PduStatefulFirst = PduStatefulFirst;
	}
	
	public long getPduStatefulPeriod() {
		return PduStatefulPeriod;
	}
	
	public void setPduStatefulPeriod(long PduStatefulPeriod) {
		this.PduStatefulPeriod = PduStatefulPeriod;
	}
	
	/**
	 * The period counts as set for any value except -1.
	 */
	public boolean hasPduStatefulPeriod() {
		return PduStatefulPeriod != -1;
	}
	
	public int getPduSnapLength() {
		return PduSnapLength;
	}
	
	public void setPduSnapLength(int PduSnapLength) {
		this.PduSnapLength = PduSnapLength;
	}
	
	public boolean hasPduSnapLength() {
		return PduSnapLength != -1;
	}
	
	/**
	 * No field backs this value, so it never reflects the standby record the constructor lists.
	 */
	@Deprecated
	public boolean getStandby() {
		//always returns false
		return false;
	}
	
	/**
	 * The argument is discarded; a later getStandby still gives false.
	 */
	@Deprecated
	public void setStandby(boolean Standby) {
		//nothing to do
	}
	
	public boolean getLightweightNormalization() {
		return LightweightNormalization;
	}
	
	public void setLightweightNormalization(boolean LightweightNormalization) {
		this.LightweightNormalization = LightweightNormalization;
	}
	
	public boolean getConnectionEventsTcp() {
		return ConnectionEventsTcp;
	}
	
	public void setConnectionEventsTcp(boolean connectionEventsTcp) {
		ConnectionEventsTcp = connectionEventsTcp;
	}
	
	public boolean getConnectionEventsIcmp() {
		return ConnectionEventsIcmp;
	}
	
	public void setConnectionEventsIcmp(boolean connectionEventsIcmp) {
		ConnectionEventsIcmp = connectionEventsIcmp;
	}
	
	public boolean getConnectionEventsUdp() {
		return ConnectionEventsUdp;
	}
	
	public void setConnectionEventsUdp(boolean connectionEventsUdp) {
		ConnectionEventsUdp = connectionEventsUdp;
	}
	
	public boolean getBypassWaasConnections() {
		return BypassWaasConnections;
	}
	
	public void setBypassWaasConnections(boolean bypassWaasConnections) {
		BypassWaasConnections = bypassWaasConnections;
	}
	
	public boolean getDropEvasiveRetransmit() {
		return DropEvasiveRetransmit;
	}
	
	public void setDropEvasiveRetransmit(boolean dropEvasiveRetransmit) {
		DropEvasiveRetransmit = dropEvasiveRetransmit;
	}
	
	public boolean getVerifyTcpChecksum() {
		return VerifyTcpChecksum;
	}
	
	public void setVerifyTcpChecksum(boolean verifyTcpChecksum) {
		VerifyTcpChecksum = verifyTcpChecksum;
	}
	
	/**
	 * Can return -1, which means unset; there is no has method for this field.
	 */
	public int getFragMinOffset() {
		return FragMinOffset;
	}
	
	public void setFragMinOffset(int fragMinOffset) {
		FragMinOffset = fragMinOffset;
	}
	
	public int getFragMinSize() {
		return FragMinSize;
	}
	
	public void setFragMinSize(int fragMinSize) {
		FragMinSize = fragMinSize;
	}	
	
	/**
	 * Returns null on a new object, since no default text is given.
	 */
	public String getSslSessionSize() {
		return SSLSessionSize;
	}
	
	public void setSslSessionSize(String sSLSessionSize) {
		SSLSessionSize = sSLSessionSize;
	}
	
	/**
	 * Returns -1 until a setter stores another value; callers must test for it themselves.
	 */
	public long getSslSessionTime() {
		return SSLSessionTime;
	}
	
	public void setSslSessionTime(long sSLSessionTime) {
		SSLSessionTime = sSLSessionTime;
	}
	
	public String getFilterIPv4Tunnels() {
		return FilterIPv4Tunnels;
	}
	
	public void setFilterIPv4Tunnels(String filterIPv4Tunnels) {
		FilterIPv4Tunnels = filterIPv4Tunnels;
	}
	
	public String getFilterIPv6Tunnels() {
		return FilterIPv6Tunnels;
	}
	
	public void setFilterIPv6Tunnels(String filterIPv6Tunnels) {
		FilterIPv6Tunnels = filterIPv6Tunnels;
	}

	public boolean getStrictTeredoPortCheck() {
		return StrictTeredoPortCheck;
	}
	
	public void setStrictTeredoPortCheck(boolean strictTeredoPortCheck) {
		StrictTeredoPortCheck = strictTeredoPortCheck;
	}
	
	public boolean getDropTeredoAnomalies() {
		return DropTeredoAnomalies;
	}
	
	public void setDropTeredoAnomalies(boolean dropTeredoAnomalies) {
		DropTeredoAnomalies = dropTeredoAnomalies;
	}
	/**
	 * Starts at 1 and has no sentinel, so every value returned is taken as a real depth.
	 */
	public int getMaxTunnelDepth() {
		return MaxTunnelDepth;
	}
	
	public void setMaxTunnelDepth(int maxTunnelDepth) {
		MaxTunnelDepth = maxTunnelDepth;
	}
	
	/**
	 * Returns the text "true" on a new object; compare it as a string, not as a flag.
	 */
	public String getDropTunnelDepthExceeded() {
		return DropTunnelDepthExceeded;
	}
	
	public void setDropTunnelDepthExceeded(String dropTunnelDepthExceeded) {
		DropTunnelDepthExceeded = dropTunnelDepthExceeded;
	}
	
	public boolean getDropIPv6Type0() {
		return DropIPv6Type0;
	}
	
	public void setDropIPv6Type0(boolean dropIPv6Type0) {
		DropIPv6Type0 = dropIPv6Type0;
	}
	
	public boolean getDropIPv6MinMTU() {
		return DropIPv6MinMTU;
	}
	
	public void setDropIPv6MinMTU(boolean dropIPv6MinMTU) {
		DropIPv6MinMTU = dropIPv6MinMTU;
	}
	
	public boolean getDropIPv6Reserved() {
		return DropIPv6Reserved;
	}
	
	public void setDropIPv6Reserved(boolean dropIPv6Reserved) {
		DropIPv6Reserved = dropIPv6Reserved;
	}
	
	public boolean getDropIPv6SiteLocal() {
		return DropIPv6SiteLocal;
	}
	
	public void setDropIPv6SiteLocal(boolean dropIPv6SiteLocal) {
		DropIPv6SiteLocal = dropIPv6SiteLocal;
	}
	
	public boolean getDropIPv6Bogons() {
		return DropIPv6Bogons;
	}
	
	public void setDropIPv6Bogons(boolean dropIPv6Bogons) {
		DropIPv6Bogons = dropIPv6Bogons;
	}	
	
	public boolean getDrop6to4Bogons() {
		return Drop6to4Bogons;
	}
	
	public void setDrop6to4Bogons(boolean drop6to4Bogons) {
		Drop6to4Bogons = drop6to4Bogons;
	}
	
	public boolean getDropIPZeroPayload() {
		return DropIPZeroPayload;
	}
	
	public void setDropIPZeroPayload(boolean dropIPZeroPayload) {
		DropIPZeroPayload = dropIPZeroPayload;
	}
	
	public boolean getDropUnknownSSLProtocol() {
		return DropUnknownSSLProtocol;
	}
	
	public void setDropUnknownSSLProtocol(boolean dropUnknownSslProtocol) {
		DropUnknownSSLProtocol = dropUnknownSslProtocol;
	}

	/**
	 * Returns the text as stored, "2" on a new object; this class never parses it.
	 */
	public String getForceAllowDhcpDns() {
		return ForceAllowDhcpDns;
	}

	public void setForceAllowDhcpDns(String forceAllowDhcpDns) {
		ForceAllowDhcpDns = forceAllowDhcpDns;
	}

	/**
	 * Returns the stored text, "1" on a new object, without any parsing.
	 */
	public String getForceAllowIcmpT3C4() {
		return ForceAllowIcmpT3C4;
	}

	public void setForceAllowIcmpT3C4(String forceAllowIcmpT3C4) {
		ForceAllowIcmpT3C4 = forceAllowIcmpT3C4;
	}
	
	/**
	 * Returns "-1000" on a new object, unlike the "-1" default of the check getters.
	 */
	public String getTcpPAWSWindow() {
		return TcpPAWSWindow;
	}
	
	public void setTcpPAWSWindow(String tcpPAWSWindow) {
		TcpPAWSWindow = tcpPAWSWindow;
	}
	
	/**
	 * Like every Check getter below, this returns "-1" on a new object and null only if a caller
	 * stored null.
	 */
	public String getCheckEvasiveRetransmit() {
		return CheckEvasiveRetransmit;
	}
	
	public void setCheckEvasiveRetransmit(String checkEvasiveRetransmit) {
		CheckEvasiveRetransmit = checkEvasiveRetransmit;
	}
	
	public String getCheckTcpChecksum() {
		return CheckTcpChecksum;
	}
	
	public void setCheckTcpChecksum(String checkTcpChecksum) {
		CheckTcpChecksum = checkTcpChecksum;
	}
	
	public String getCheckTcpPAWSZero() {
		return CheckTcpPAWSZero;
	}
	
	public void setCheckTcpPAWSZero(String checkTcpPAWSZero) {
		CheckTcpPAWSZero = checkTcpPAWSZero;
	}
	
	public String getCheckPAWS() {
		return CheckPAWS;
	}
	
	public void setCheckPAWS(String checkPAWS) {
		CheckPAWS = checkPAWS;
	}
	
	public String getCheckFragmentedPackets() {
		return CheckFragmentedPackets;
	}
	
	public void setCheckFragmentedPackets(String checkFragmentedPackets) {
		CheckFragmentedPackets = checkFragmentedPackets;
	}
	
	public String getCheckTcpZeroFlags() {
		return CheckTcpZeroFlags;
	}
	
	public void setCheckTcpZeroFlags(String checkTcpZeroFlags) {
		CheckTcpZeroFlags = checkTcpZeroFlags;
	}
	
	public String getCheckTcpCongestionFlags() {
		return CheckTcpCongestionFlags;
	}
	
	public void setCheckTcpCongestionFlags(String checkTcpCongestionFlags) {
		CheckTcpCongestionFlags = checkTcpCongestionFlags;
	}
	
	public String getCheckTcpUrgentFlags() {
		return CheckTcpUrgentFlags;
	}
	
	public void setCheckTcpUrgentFlags(String checkTcpUrgentFlags) {
		CheckTcpUrgentFlags = checkTcpUrgentFlags;
	}
	
	public String getCheckTcpSYNFINFlags() {
		return CheckTcpSYNFINFlags;
	}
	
	public void setCheckTcpSYNFINFlags(String checkTcpSYNFINFlags) {
		CheckTcpSYNFINFlags = checkTcpSYNFINFlags;
	}
	
	public String getCheckTcpSYNRSTFlags() {
		return CheckTcpSYNRSTFlags;
	}
	
	public void setCheckTcpSYNRSTFlags(String checkTcpSYNRSTFlags) {
		CheckTcpSYNRSTFlags = checkTcpSYNRSTFlags;
	}
	
	public String getCheckTcpRSTFINFlags() {
		return CheckTcpRSTFINFlags;
	}
	
	public void setCheckTcpRSTFINFlags(String checkTcpRSTFINFlags) {
		CheckTcpRSTFINFlags = checkTcpRSTFINFlags;
	}
	
	public String getCheckTcpSYNWithData() {
		return CheckTcpSYNWithData;
	}
	
	public void setCheckTcpSYNWithData(String checkTcpSYNWithData) {
		CheckTcpSYNWithData = checkTcpSYNWithData;
	}
	
	public String getCheckTcpSplitHandshake() {
		return CheckTcpSplitHandshake;
	}
	
	public void setCheckTcpSplitHandshake(String checkTcpSplitHandshake) {
		CheckTcpSplitHandshake = checkTcpSplitHandshake;
	}
	
	public String getCheckRSTnoconnection() {
		return CheckRSTnoconnection;
	}
	
	public void setCheckRSTnoconnection(String checkRSTnoconnection) {
		CheckRSTnoconnection = checkRSTnoconnection;
	}
	
	public String getCheckFINnoconnection() {
		return CheckFINnoconnection;
	}
	
	public void setCheckFINnoconnection(String checkFINnoconnection) {
		CheckFINnoconnection = checkFINnoconnection;
	}
	
	public String getCheckOUTnoconnection() {
		return CheckOUTnoconnection;
	}
	
	public void setCheckOUTnoconnection(String checkOUTnoconnection) {
		CheckOUTnoconnection = checkOUTnoconnection;
	}	
	
	/**
	 * Returns "0" on a new object, kept as text.
	 */
	public String getSecurityPosture() {
		return SecurityPosture;
	}
	
	public void setSecurityPosture(String securityPosture) {
		SecurityPosture = securityPosture;
	}
	
	/**
	 * Returns "0" on a new object; the three limit getters below return "-1".
	 */
	public String getFailureHandlingMode() {
		return FailureHandlingMode;
	}
	
	public void setFailureHandlingMode(String failureHandlingMode) {
		FailureHandlingMode = failureHandlingMode;
	}
	
	public String getFailureHandlingHardLimitsExceeded() {
		return FailureHandlingHardLimitsExceeded;
	}
	
	public void setFailureHandlingHardLimitsExceeded(String failureHandlingHardLimitsExceeded) {
		FailureHandlingHardLimitsExceeded = failureHandlingHardLimitsExceeded;
	}
	
	public String getFailureHandlingSoftLimitsExceeded() {
		return FailureHandlingSoftLimitsExceeded;
	}
	
	public void setFailureHandlingSoftLimitsExceeded(String failureHandlingSoftLimitsExceeded) {
		FailureHandlingSoftLimitsExceeded = failureHandlingSoftLimitsExceeded;
	}
	
	public String getFailureHandlingSystemErrors() {
		return FailureHandlingSystemErrors;
	}
	
	/**
	 * No check is made on the text, so null or any string is stored as given.
	 */
	public void setFailureHandlingSystemErrors(String failureHandlingSystemErrors) {
		FailureHandlingSystemErrors = failureHandlingSystemErrors;
	}
	 
	/**
	 * Starts false; no has method, so false can mean either the default or a stored value.
	 */
	public boolean getFirewallEnabled() {
		return FirewallEnabled;
	}

	public void setFirewallEnabled(boolean firewallEnabled) {
		FirewallEnabled = firewallEnabled;
	}

	/**
	 * Returns false on a new object, with no unset state.
	 */
	public boolean getDeepPackectInspectionEnabled() {
		return DeepPackectInspectionEnabled;
	}

	public void setDeepPackectInspectionEnabled(boolean deepPackectInspectionEnabled) {
		DeepPackectInspectionEnabled = deepPackectInspectionEnabled;
	}
	
	/**
	 * Starts false and pairs with the virtualInterfaceFWEnabled record the constructor always
	 * lists.
	 */
	public boolean getVirtualInterfaceFWEnabled() {
		return virtualInterfaceFWEnabled;
	}

	public void setVirtualInterfaceFWEnabled(boolean enabled) {
		virtualInterfaceFWEnabled = enabled;
	}

	/**
	 * Returns "" on a new object and null only if setExtraAttributes was given null.
	 */
	public String getExtraAttributes() {
		return extraAttributes;
	}

	public void setExtraAttributes(String extraAttributes) {
		this.extraAttributes = extraAttributes;
	}

	/**
	 * Returns 3 on a new object; any stored int is returned unchanged.
	 */
	public int getCheckFailOpenSystemFailure() {
		return checkFailOpenSystemFailure;
	}

	public void setCheckFailOpenSystemFailure(int checkFailOpenSystemFailure) {
		this.checkFailOpenSystemFailure = checkFailOpenSystemFailure;
	}

	public int getCheckFailOpenSanityFailure() {
		return checkFailOpenSanityFailure;
	}

	/**
	 * Any int is accepted, including 0 or negatives, since nothing checks the argument.
	 */
	public void setCheckFailOpenSanityFailure(int checkFailOpenSanityFailure) {
		this.checkFailOpenSanityFailure = checkFailOpenSanityFailure;
	}

	
}

/*
 * Builds a set of hidden firewall setting definitions once, when the class first initializes.
 * There are system-wide and per-host definitions for interface pattern delimiting, packet driver
 * options, packet log collection and batching, the security posture override, and failure
 * handling. Each definition is constructed with the shared settingsMap, and the static blocks run
 * in textual order. Failure handling choices come from string codes declared here, which are
 * paired with display resources in VRPair arrays. FAILURE_HANDLING_LIMIT is read from the
 * failureHandling array at the very end of initialization.
 */
package com.pelsavio.ds.network.db.settings;

import com.dranotix.manager.core.db.SystemSetting.REQUIRES_HOST_UPDATE;
import com.dranotix.manager.core.db.SystemSetting.SETTING_TYPE;
import com.dranotix.manager.core.db.settings.IHostSettingInfo;
import com.dranotix.manager.core.db.settings.ISettingInfo;
import com.dranotix.manager.core.db.settings.IT0SystemSettingInfo;
import com.dranotix.manager.core.db.settings.ITNSystemSettingInfo;
import com.dranotix.manager.core.db.settings.SettingInfo;
import com.dranotix.manager.core.db.settings.T0SettingInfo;
import com.dranotix.manager.core.db.settings.TNSettingInfo;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.platform.objects.HiddenSettingKey;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.SettingKey;

import java.util.HashMap;
import java.util.Map;

/**
 * Hidden firewall settings.
 *
 */
public class FirewallSettingHidden {
	/**
	 * This is declared above every static block because Java runs static initializers in textual
	 * order. If it were moved lower, it would still be null when the setting constructors below
	 * received it.
	 */
	public static final Map<String, ISettingInfo> settingsMap = new HashMap<String, ISettingInfo>();

	/**
	 * These codes are strings because they serve both as VRPair values and as setting defaults. By
	 * their comments, codes 1 and 3 fail closed, codes 2 and 3 log the event, and 4 is a separate
	 * custom mode.
	 */
	public static final String FAILURE_HANDLING_FAILOPEN_SILENT = "0";                  // FAIL open, don't log
	public static final String FAILURE_HANDLING_FAILCLOSED_SILENT= "1";                 // FAIL closed, don't log
	public static final String FAILURE_HANDLING_FAILOPEN_LOG = "2";                     // FAIL open, log the event
	public static final String FAILURE_HANDLING_FAILCLOSED_LOG = "3";                   // FAIL closed, log the event
	public static final String FAILURE_HANDLING_CUSTOM = "4";                           // FAIL custom

    /**
     * These share the string value space of the failure codes, and "0" here is the same string
     * that securityPostureOverride uses as its default.
     */
    public static final String ANTI_EVASION_SECURITY_POSTURE_OVERRIDE_FAILOPEN_OFF = "0";
    public static final String ANTI_EVASION_SECURITY_POSTURE_OVERRIDE_FAILOPEN_LOG = "1";
    public static final String ANTI_EVASION_SECURITY_POSTURE_OVERRIDE_FAILOPEN_SILENT= "2";

    public static final String ANTI_EVASION_SECURITY_POSTURE_OVERRIDE_TO_DSA_FAILOPEN_LOG = "100";
    public static final String ANTI_EVASION_SECURITY_POSTURE_OVERRIDE_TO_DSA_FAILOPEN_SILENT = "101";

	/**
	 * This is the shared choice list for each entry of failureHandling. It lists the log variants
	 * before the silent ones and does not offer FAILURE_HANDLING_CUSTOM. It must stay above the
	 * failureHandling block, or it would still be null when that block reads it.
	 */
	public static final SettingInfo.VRPair[] FAILURE_HANDLING_PAIRS = {
			new SettingInfo.VRPair(FAILURE_HANDLING_FAILOPEN_LOG, new Resource(NetworkPluginConstants.NAMESPACE, "settings.configuration.failure.handling.failopen.log")),
			new SettingInfo.VRPair(FAILURE_HANDLING_FAILOPEN_SILENT, new Resource(NetworkPluginConstants.NAMESPACE, "settings.configuration.failure.handling.failopen.silent")),
			new SettingInfo.VRPair(FAILURE_HANDLING_FAILCLOSED_LOG, new Resource(NetworkPluginConstants.NAMESPACE, "settings.configuration.failure.handling.failclosed.log")),
			new SettingInfo.VRPair(FAILURE_HANDLING_FAILCLOSED_SILENT, new Resource(NetworkPluginConstants.NAMESPACE, "settings.configuration.failure.handling.failclosed.silent")),
		};

	/**
	 * Delimiter for exclusive interface patterns.
	 */
	public static final ITNSystemSettingInfo exclusiveInterfacePatternDelimiter;
	/**
	 * The final field has no initializer, so this block must assign it exactly once, as the
	 * compiler requires for a static final.
	 */
	static 
	{
		// This is a system-wide string setting whose default delimiter is a comma.
		exclusiveInterfacePatternDelimiter = new TNSettingInfo.TNSettingInfoString(settingsMap, 
				SETTING_TYPE.SYSTEM, 
				REQUIRES_HOST_UPDATE.FALSE, 
				new SettingKey(NetworkPluginConstants.NAMESPACE, 
						"settings.configuration.exclusiveInterfacePatternDelimiter"), 
						",", 0);
	}
	
	/**
	 * This is a system-wide string setting that defaults to an empty string and, unlike the
	 * entries further down, needs no host update when changed.
	 */
	public static final ITNSystemSettingInfo freeFormDriverSettings;
	static 
	{
		freeFormDriverSettings = new TNSettingInfo.TNSettingInfoString(settingsMap, 
				SETTING_TYPE.SYSTEM, 
				REQUIRES_HOST_UPDATE.FALSE, 
				new SettingKey(NetworkPluginConstants.NAMESPACE, 
						"settings.configuration.packet.driver.freeFormDriverSettings"), 
						"", 0);
	}

	

	public static final IHostSettingInfo collectFullPacketLogs;
	static 
	{
		// The key is built first so the long constructor call below stays readable.
		SettingKey key = new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.collectFullPacketLogs");
		// This is a per-host choice among four values with a default of "1". "0" is the single No
		// option, and "1" through "3" are three different yes variants.
		collectFullPacketLogs = new TNSettingInfo.TNSettingInfoCustomSet(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.FALSE, key, 
				new SettingInfo.VRPair[] { 
					new SettingInfo.VRPair("1", PlatformResources.SETTINGS_YES_VIAHEATBEAT), 
                    new SettingInfo.VRPair("2", PlatformResources.SETTINGS_YES_JUSTAGGREGATE),
                    new SettingInfo.VRPair("3", PlatformResources.SETTING_YES_DONTSAVE), 
					new SettingInfo.VRPair("0", PlatformResources.NO), 
				}, "1", 0);
	}
	
	public static final IHostSettingInfo maxPacketLogsPerPass;
	static 
	{
		// This is a per-host integer with a default of 1000. The system-level T0 override below
		// defaults to 6000 instead.
		maxPacketLogsPerPass = 
				new TNSettingInfo.TNSettingInfoInteger(settingsMap, 
						                                    SETTING_TYPE.HOST, 
						                                    REQUIRES_HOST_UPDATE.FALSE, 
						                                    new SettingKey(NetworkPluginConstants.NAMESPACE, 
						                                    "settings.configuration.maxPacketLogsPerPass"), 
						                                    1000, 0);
	}

	public static final IT0SystemSettingInfo maxPacketLogsPerPassT0Override;
	static 
	{
		// This uses HiddenSettingKey, which, unlike the other keys here, takes a readable
		// description as its third argument.
		maxPacketLogsPerPassT0Override =
				new T0SettingInfo.T0SettingInfoInteger(settingsMap,
				                                       SETTING_TYPE.SYSTEM,
				                                       REQUIRES_HOST_UPDATE.FALSE,
				                                       new HiddenSettingKey(NetworkPluginConstants.NAMESPACE,
				                                                            "settings.configuration.maxPacketLogsPerPassT0Override",
				                                                            "Max PacketLogs batch size to retrieve from the agent (T0 Override)"),
				                                       6000, 0);
	}
	
	public static final IHostSettingInfo enforceMaxLogsPerPassOnServer;
	static 
	{
		// This is a per-host boolean that is false by default.
		enforceMaxLogsPerPassOnServer = 
				new TNSettingInfo.TNSettingInfoBoolean(settingsMap, 
						                                    SETTING_TYPE.HOST, 
						                                    REQUIRES_HOST_UPDATE.FALSE, 
						                                    new SettingKey(NetworkPluginConstants.NAMESPACE, 
						                                    "settings.configuration.enforceMaxLogsPerPassOnServer"), 
						                                    false);
	}

	public static final ITNSystemSettingInfo packetLogsPerBatchOverride; 
	static {
		// This is a system string that defaults to empty, in the same TN form as
		// freeFormDriverSettings.
		packetLogsPerBatchOverride = new TNSettingInfo.TNSettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, 
				new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.packetLogsPerBatchOverride"), "", 0);
	}

	public static final IT0SystemSettingInfo packetLogAggregationTypeList;
	static {
		// This is the T0 string form, unlike the TN string settings above, and it also defaults to
		// empty.
		packetLogAggregationTypeList = 
				new T0SettingInfo.T0SettingInfoString(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, 
                                                                        new SettingKey(NetworkPluginConstants.NAMESPACE,
                                                                                       "settings.configuration.packetLogAggregationTypeList"), "", 0);
	}

    public static final IHostSettingInfo securityPostureOverride;
    static {
		// This is a per-host plain string with a default of "0", the same value as
		// ANTI_EVASION_SECURITY_POSTURE_OVERRIDE_FAILOPEN_OFF.
		securityPostureOverride = new TNSettingInfo.TNSettingInfoString(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.FALSE,
                                                            new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.securityPostureOverride"), "0", 0);
    }

	public static final IHostSettingInfo failureHandlingMode;
	static 
	{
		// This builds its own pair array instead of reusing FAILURE_HANDLING_PAIRS. The two lists
		// hold the same codes and resources in the same order, so an edit to one must be copied to
		// the other. The default is FAILURE_HANDLING_FAILCLOSED_LOG ("3"), and
		// REQUIRES_HOST_UPDATE.TRUE is set, as it is for each failureHandling entry.
		failureHandlingMode = new TNSettingInfo.TNSettingInfoCustomSet(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, 
				new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.failureHandlingMode"), 
				new SettingInfo.VRPair[] {
					new SettingInfo.VRPair(FAILURE_HANDLING_FAILOPEN_LOG, new Resource(NetworkPluginConstants.NAMESPACE, "settings.configuration.failure.handling.failopen.log")),
					new SettingInfo.VRPair(FAILURE_HANDLING_FAILOPEN_SILENT, new Resource(NetworkPluginConstants.NAMESPACE, "settings.configuration.failure.handling.failopen.silent")),
					new SettingInfo.VRPair(FAILURE_HANDLING_FAILCLOSED_LOG, new Resource(NetworkPluginConstants.NAMESPACE, "settings.configuration.failure.handling.failclosed.log")),
					new SettingInfo.VRPair(FAILURE_HANDLING_FAILCLOSED_SILENT, new Resource(NetworkPluginConstants.NAMESPACE, "settings.configuration.failure.handling.failclosed.silent")),
				}, FAILURE_HANDLING_FAILCLOSED_LOG, 0);
	}
	
    public static final IHostSettingInfo[] failureHandling;
    static {
		// Index 0 is soft limits exceeded, 1 is hard limits exceeded and 2 is system errors.
		// Reordering the entries changes which case a caller reads at each index. All three share
		// the single FAILURE_HANDLING_PAIRS instance and default to "3", which fails closed and
		// logs.
		failureHandling = new IHostSettingInfo[] {
    		new TNSettingInfo.TNSettingInfoCustomSet(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, 
				new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.failureHandlingSoftLimitsExceeded"), 
				FAILURE_HANDLING_PAIRS, FAILURE_HANDLING_FAILCLOSED_LOG, 0),
    		new TNSettingInfo.TNSettingInfoCustomSet(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, 
				new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.failureHandlingHardLimitsExceeded"), 
				FAILURE_HANDLING_PAIRS, FAILURE_HANDLING_FAILCLOSED_LOG, 0),
    		new TNSettingInfo.TNSettingInfoCustomSet(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, 
				new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.failureHandlingSystemErrors"), 
				FAILURE_HANDLING_PAIRS, FAILURE_HANDLING_FAILCLOSED_LOG, 0),
		};
    }
    
    /**
     * This evaluates to 3. It sits after the failureHandling block because reading length before
     * that block runs would dereference a null array and fail class initialization.
     */
    public static final int FAILURE_HANDLING_LIMIT = FirewallSettingHidden.failureHandling.length;

}

/*
 * Builds, entirely in static fields, the catalogue of firewall settings. It holds value constants,
 * lists that pair each value with a display resource, and one setting-info object per setting.
 * Each object gets the shared settingsMap, a key in the network plugin namespace, its allowed
 * values and default, and is then tagged with an API-friendly name. There are no methods, so all
 * work runs once during class initialization, in textual order. The grouping arrays refer to the
 * same setting instances rather than copies, so each setting object is built exactly once. Most
 * settings are HOST settings with REQUIRES_HOST_UPDATE.TRUE; networkControlState and the four
 * SYSTEM settings pass FALSE instead.
 */
package com.pelsavio.ds.network.db.settings;

import com.dranotix.manager.core.db.SystemSetting.REQUIRES_HOST_UPDATE;
import com.dranotix.manager.core.db.SystemSetting.SETTING_TYPE;
import com.dranotix.manager.core.db.settings.IHostSettingInfo;
import com.dranotix.manager.core.db.settings.ISettingInfo;
import com.dranotix.manager.core.db.settings.ITNSystemSettingInfo;
import com.dranotix.manager.core.db.settings.SettingInfo;
import com.dranotix.manager.core.db.settings.SettingInfo.VRPair;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.db.settings.TNSettingInfo.TNSettingInfoBoolean;
import com.dranotix.manager.core.db.settings.TNSettingInfo.TNSettingInfoCustomSet;
import com.dranotix.manager.core.db.settings.TNSettingInfo.TNSettingInfoIPList;
import com.dranotix.manager.core.db.settings.TNSettingInfo.TNSettingInfoIntegerRange;
import com.dranotix.manager.core.db.settings.TNSettingInfo.TNSettingInfoIntegerSet;
import com.dranotix.manager.core.db.settings.TNSettingInfo.TNSettingInfoRestrictedCustomSet;
import com.dranotix.manager.core.db.settings.TNSettingInfo.TNSettingInfoString;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.SettingKey;

import java.util.HashMap;
import java.util.Map;

/**
 * Serves only as a holder of public static members: it has no instance state and no methods, so
 * callers reach every setting through the named fields or the grouping arrays. Every field is
 * built when the class is first initialized. If any one constructor call fails, for example
 * through an index error in the attack loop, the failure surfaces as ExceptionInInitializerError
 * and no member of the class can then be used.
 */
public class FirewallSettingEditable {

    /**
     * Code -1 is not among the choices networkControlState offers; in the code shown it appears
     * only as the host and profile defaults a few lines below.
     */
    public static final int NETWORK_CONTROL_STATE_INHERITED = -1;
    /**
     * String.valueOf turns this code into the choice value "0" when networkControlState builds its
     * list, so that setting's value is the text form of this int, not the int itself.
     */
    public static final int NETWORK_CONTROL_STATE_ON = 0;
    /**
     * networkControlState's choice list skips code 1 and goes straight from 0 to 2, so this
     * deprecated code is never offered as a choice.
     */
    @Deprecated
    public static final int NETWORK_CONTROL_STATE_GLOBALDETECT = 1;
    /**
     * Off takes code 2, leaving 1 to the deprecated constant. String.valueOf(2) yields "2", which
     * is both a choice and the default of networkControlState.
     */
    public static final int NETWORK_CONTROL_STATE_OFF = 2;
    /**
     * Resolves to 2, the same value networkControlState uses as its default. That field builds its
     * default from NETWORK_CONTROL_STATE_OFF directly rather than through this constant, so
     * changing one leaves the other as it was.
     */
    public static final int NETWORK_CONTROL_STATE_DEFAULT = NETWORK_CONTROL_STATE_OFF;
    /**
     * The host-level default is the inherited code -1 rather than a concrete on or off state.
     */
    public static final int NETWORK_CONTROL_STATE_DEFAULT_HOST = NETWORK_CONTROL_STATE_INHERITED;
    /**
     * Also resolves to -1. Both level defaults point at the same constant, so editing
     * NETWORK_CONTROL_STATE_INHERITED moves both at once.
     */
    public static final int NETWORK_CONTROL_STATE_DEFAULT_PROFILE = NETWORK_CONTROL_STATE_INHERITED;

    /**
     * Posture codes are strings so they can be passed unchanged as VRPair values and as
     * antiEvasionSecurityPosture's default, which is this normal code "0".
     */
    public static final String ANTI_EVASION_SECURITY_POSTURE_NORMAL = "0";
    /**
     * Although strict has the higher code, it is listed first among the posture choices; the
     * display order follows the VRPair array, not the numeric code.
     */
    public static final String ANTI_EVASION_SECURITY_POSTURE_STRICT = "1";
    public static final String ANTI_EVASION_SECURITY_POSTURE_OPEN = "2";
    /**
     * The trailing note on the posture setting repeats this "3", so renumbering custom means
     * updating that note as well.
     */
    public static final String ANTI_EVASION_SECURITY_POSTURE_CUSTOM = "3";

    /**
     * Codes 0 to 3 are shared by both anti-evasion VRPair arrays and by the restricted logging
     * list, so every anti-evasion choice and extra argument is expressed in this one code space.
     */
    public static final String ANTI_EVASION_ACTION_ALLOW = "0";
    /**
     * Silent deny "1" is the second action argument of every TNSettingInfoRestrictedCustomSet in
     * the antiEvasion array; none of the sixteen passes a different value there.
     */
    public static final String ANTI_EVASION_ACTION_DENY_SILENT = "1";
    /**
     * Log-only "2" is one of the two codes in ANTI_EVASION_RESTRICTED_LOGGING_OPTIONS.
     */
    public static final String ANTI_EVASION_ACTION_LOG_ONLY = "2";
    /**
     * Deny "3" is the other member of the restricted logging list. It is also the first action
     * argument of six anti-evasion checks; the other restricted checks pass allow "0" there.
     */
    public static final String ANTI_EVASION_ACTION_DENY = "3";
    /**
     * Every setting constructor in the class receives this one map. The class itself never writes
     * to it, so whatever it holds comes only from those constructors. Static fields initialize in
     * textual order, which is why the map is declared above the first setting. If it were moved
     * below them, the constructors that run earlier would receive null.
     */
    public static final Map<String, ISettingInfo> settingsMap = new HashMap<String, ISettingInfo>();
    
    
    // Traffic Analysis
    public static final String[] ATTACK_KEY = new String[] {"fingerprint", "scan", "null", "synfin", "xmas", };
    /**
     * Parallel to ATTACK_KEY by index: fingerprint↔FingerprintProbe, scan↔NetworkOrPortScan,
     * null↔TcpNullScan, synfin↔TcpSynFinScan, xmas↔TcpXmasAttack. The attack loop reads both
     * arrays up to ATTACK_KEY's length, so a shorter array here would throw
     * ArrayIndexOutOfBoundsException during class initialization. Trailing commas in these
     * initializers add no element.
     */
    public static final String[] ATTACK_API_FRIENDLY_NAME = new String[] {"FingerprintProbe", "NetworkOrPortScan", "TcpNullScan", "TcpSynFinScan", "TcpXmasAttack", };
    /**
     * Computed from ATTACK_KEY.length when the class initializes, giving 5. It sizes all three
     * attack arrays and bounds the loop that fills them, so adding a key here and a matching API
     * name above is enough to extend every attack setting.
     */
    public static final int ATTACK_LIMIT = ATTACK_KEY.length;

    /**
     * Maps each of the four action codes to a display resource, in the order allow, silent deny,
     * log-only, deny. Fifteen of the sixteen restricted anti-evasion checks take their choices
     * from this array.
     */
    public static final SettingInfo.VRPair[] ANTI_EVASION_SETTING_PAIRS =
        new SettingInfo.VRPair[] {
        new SettingInfo.VRPair(ANTI_EVASION_ACTION_ALLOW, new Resource(NetworkPluginConstants.NAMESPACE, "settings.configuration.anti.evasion.action.allow")),
        new SettingInfo.VRPair(ANTI_EVASION_ACTION_DENY_SILENT,
            new Resource(NetworkPluginConstants.NAMESPACE, "settings.configuration.anti.evasion.action.denySilent")),
        new SettingInfo.VRPair(ANTI_EVASION_ACTION_LOG_ONLY, new Resource(NetworkPluginConstants.NAMESPACE, "settings.configuration.anti.evasion.action.logOnly")),
        new SettingInfo.VRPair(ANTI_EVASION_ACTION_DENY, new Resource(NetworkPluginConstants.NAMESPACE, "settings.configuration.anti.evasion.action.deny"))
    };
    
    /**
     * Holds the same four codes in the same order as ANTI_EVASION_SETTING_PAIRS, but each resource
     * key carries a ".2" suffix. Within the antiEvasion array only the checkPAWS entry uses this
     * variant.
     */
    public static final SettingInfo.VRPair[] ANTI_EVASION_SETTING_PAIRS_2 =
        new SettingInfo.VRPair[] {
        new SettingInfo.VRPair(ANTI_EVASION_ACTION_ALLOW, new Resource(NetworkPluginConstants.NAMESPACE, "settings.configuration.anti.evasion.action.allow.2")),
        new SettingInfo.VRPair(ANTI_EVASION_ACTION_DENY_SILENT,
            new Resource(NetworkPluginConstants.NAMESPACE, "settings.configuration.anti.evasion.action.denySilent.2")),
        new SettingInfo.VRPair(ANTI_EVASION_ACTION_LOG_ONLY, new Resource(NetworkPluginConstants.NAMESPACE, "settings.configuration.anti.evasion.action.logOnly.2")),
        new SettingInfo.VRPair(ANTI_EVASION_ACTION_DENY, new Resource(NetworkPluginConstants.NAMESPACE, "settings.configuration.anti.evasion.action.deny.2"))
    };
    
    /**
     * Holds deny "3" and log-only "2", in that order. The same array instance goes to every
     * restricted anti-evasion check, so changing it changes all sixteen.
     */
    public static final String[] ANTI_EVASION_RESTRICTED_LOGGING_OPTIONS = new String[] { ANTI_EVASION_ACTION_DENY, ANTI_EVASION_ACTION_LOG_ONLY };

    /**
     * Holds 57 choices: "0" labelled with PlatformResources.NONE, then one entry for each code
     * from "100" to "155", each labelled by the resource key "all.staticReasons." plus the same
     * number. The packet driver's three ignore-status settings share this single array and default
     * to "0". A new code therefore needs only one entry here, plus its resource key.
     */
    public static final SettingInfo.VRPair[] STATICREASON_VALUES_STRINGS = new SettingInfo.VRPair[] {
        new VRPair("0", PlatformResources.NONE),

        new VRPair("100", new Resource(NetworkPluginConstants.NAMESPACE, "all.staticReasons.100")),
        new VRPair("101", new Resource(NetworkPluginConstants.NAMESPACE, "all.staticReasons.101")),
        new VRPair("102", new Resource(NetworkPluginConstants.NAMESPACE, "all.staticReasons.102")),
        new VRPair("103", new Resource(NetworkPluginConstants.NAMESPACE, "all.staticReasons.103")),
        new VRPair("104", new Resource(NetworkPluginConstants.NAMESPACE, "all.staticReasons.104")),
        new VRPair("105", new Resource(NetworkPluginConstants.NAMESPACE, "all.staticReasons.105")),
        new VRPair("106", new Resource(NetworkPluginConstants.NAMESPACE, "all.staticReasons.106")),
        new VRPair("107", new Resource(NetworkPluginConstants.NAMESPACE, "all.staticReasons.107")),
        new VRPair("108", new Resource(NetworkPluginConstants.NAMESPACE, "all.staticReasons.108")),
        new VRPair("109", new Resource(NetworkPluginConstants.NAMESPACE, "all.staticReasons.109")),
        new VRPair("110", new Resource(NetworkPluginConstants.NAMESPACE, "all.staticReasons.110")),
        new VRPair("111", new Resource(NetworkPluginConstants.NAMESPACE, "all.staticReasons.111")),
        new VRPair("112", new Resource(NetworkPluginConstants.NAMESPACE, "all.staticReasons.112")),
        new VRPair("113", new Resource(NetworkPluginConstants.NAMESPACE, "all.staticReasons.113")),
        new VRPair("114", new Resource(NetworkPluginConstants.NAMESPACE, "all.staticReasons.114")),
        new VRPair("115", new Resource(NetworkPluginConstants.NAMESPACE, "all.staticReasons.115")),
        new VRPair("116", new Resource(NetworkPluginConstants.NAMESPACE, "all.staticReasons.116")),
        new VRPair("117", new Resource(NetworkPluginConstants.NAMESPACE, "all.staticReasons.117")),
        new VRPair("118", new Resource(NetworkPluginConstants.NAMESPACE, "all.staticReasons.118")),
        new VRPair("119", new Resource(NetworkPluginConstants.NAMESPACE, "all.staticReasons.119")),

        new VRPair("120", new Resource(NetworkPluginConstants.NAMESPACE, "all.staticReasons.120")), 
        new VRPair("121", new Resource(NetworkPluginConstants.NAMESPACE, "all.staticReasons.121")), 
        new VRPair("122", new Resource(NetworkPluginConstants.NAMESPACE, "all.staticReasons.122")),       
        new VRPair("123", new Resource(NetworkPluginConstants.NAMESPACE, "all.staticReasons.123")),       
        new VRPair("124", new Resource(NetworkPluginConstants.NAMESPACE, "all.staticReasons.124")),     
        new VRPair("125", new Resource(NetworkPluginConstants.NAMESPACE, "all.staticReasons.125")),         
        new VRPair("126", new Resource(NetworkPluginConstants.NAMESPACE, "all.staticReasons.126")),       
        
        new VRPair("127",new Resource(NetworkPluginConstants.NAMESPACE, "all.staticReasons.127")), 
        new VRPair("128",new Resource(NetworkPluginConstants.NAMESPACE, "all.staticReasons.128")), 
        new VRPair("129",new Resource(NetworkPluginConstants.NAMESPACE, "all.staticReasons.129")), 
        new VRPair("130",new Resource(NetworkPluginConstants.NAMESPACE, "all.staticReasons.130")),  
        new VRPair("131",new Resource(NetworkPluginConstants.NAMESPACE, "all.staticReasons.131")),                     
        new VRPair("132",new Resource(NetworkPluginConstants.NAMESPACE, "all.staticReasons.132")),
        new VRPair("133",new Resource(NetworkPluginConstants.NAMESPACE, "all.staticReasons.133")),

        new VRPair("134",new Resource(NetworkPluginConstants.NAMESPACE, "all.staticReasons.134")),

        new VRPair("135",new Resource(NetworkPluginConstants.NAMESPACE, "all.staticReasons.135")),
        new VRPair("136",new Resource(NetworkPluginConstants.NAMESPACE, "all.staticReasons.136")),

        new VRPair("137",new Resource(NetworkPluginConstants.NAMESPACE, "all.staticReasons.137")),
        new VRPair("138",new Resource(NetworkPluginConstants.NAMESPACE, "all.staticReasons.138")),
        new VRPair("139",new Resource(NetworkPluginConstants.NAMESPACE, "all.staticReasons.139")),

        new VRPair("140",new Resource(NetworkPluginConstants.NAMESPACE, "all.staticReasons.140")),
        new VRPair("141",new Resource(NetworkPluginConstants.NAMESPACE, "all.staticReasons.141")),
        new VRPair("142",new Resource(NetworkPluginConstants.NAMESPACE, "all.staticReasons.142")),

        new VRPair("143",new Resource(NetworkPluginConstants.NAMESPACE, "all.staticReasons.143")),
        new VRPair("144",new Resource(NetworkPluginConstants.NAMESPACE, "all.staticReasons.144")),

        new VRPair("145",new Resource(NetworkPluginConstants.NAMESPACE, "all.staticReasons.145")),
        new VRPair("146",new Resource(NetworkPluginConstants.NAMESPACE, "all.staticReasons.146")),
        new VRPair("147",new Resource(NetworkPluginConstants.NAMESPACE, "all.staticReasons.147")),
        
        new VRPair("148",new Resource(NetworkPluginConstants.NAMESPACE, "all.staticReasons.148")),
        
        new VRPair("149", new Resource(NetworkPluginConstants.NAMESPACE, "all.staticReasons.149")),
        
        new VRPair("150", new Resource(NetworkPluginConstants.NAMESPACE, "all.staticReasons.150")),
        new VRPair("151", new Resource(NetworkPluginConstants.NAMESPACE, "all.staticReasons.151")),
        
        new VRPair("152", new Resource(NetworkPluginConstants.NAMESPACE, "all.staticReasons.152")),
        new VRPair("153", new Resource(NetworkPluginConstants.NAMESPACE, "all.staticReasons.153")),
        new VRPair("154", new Resource(NetworkPluginConstants.NAMESPACE, "all.staticReasons.154")),
        
        new VRPair("155", new Resource(NetworkPluginConstants.NAMESPACE, "all.staticReasons.155")),
        
    };

    /**
     * The explicit type argument on withApiFriendlyName fixes the static type the call returns.
     * That lets the same builder chain yield IHostSettingInfo here and ITNSystemSettingInfo for
     * the SYSTEM settings further down. This boolean defaults to false.
     */
    public static final IHostSettingInfo enableExclusiveInterfaces = new TNSettingInfoBoolean(settingsMap, SETTING_TYPE.HOST,
            REQUIRES_HOST_UPDATE.TRUE, new SettingKey(NetworkPluginConstants.NAMESPACE,
                    "settings.configuration.enableExclusiveInterfaces"), false).<IHostSettingInfo> withApiFriendlyName("InterfaceIsolationEnabled");
    /**
     * A string setting whose default is the literal "" and whose last argument is 0. It is grouped
     * with the two boolean interface settings in FIREWALL_MODULE_SETTINGS.
     */
    public static final IHostSettingInfo exclusiveInterfacePatterns = new TNSettingInfoString(settingsMap, SETTING_TYPE.HOST,
            REQUIRES_HOST_UPDATE.TRUE, new SettingKey(NetworkPluginConstants.NAMESPACE,
                    "settings.configuration.exclusiveInterfacePatterns"), "", 0).<IHostSettingInfo> withApiFriendlyName("InterfacePatterns");
    /**
     * Another false-by-default boolean. Its key and API name differ from enableExclusiveInterfaces
     * only in wording, so each must be edited on its own.
     */
    public static final IHostSettingInfo singleExclusiveInterfaceEnabled = new TNSettingInfoBoolean(settingsMap, SETTING_TYPE.HOST,
            REQUIRES_HOST_UPDATE.TRUE, new SettingKey(NetworkPluginConstants.NAMESPACE,
                    "settings.configuration.singleExclusiveInterfaceEnabled"), false).<IHostSettingInfo> withApiFriendlyName("InterfaceLimitOneActiveEnabled");

    // Traffic Analysis
    public static final IHostSettingInfo trafficAnalysisEnabled = new TNSettingInfoBoolean(settingsMap, SETTING_TYPE.HOST,
            REQUIRES_HOST_UPDATE.TRUE, new SettingKey(NetworkPluginConstants.NAMESPACE,
                    "settings.configuration.trafficAnalysis.global.enabled"), true).<IHostSettingInfo> withApiFriendlyName("ReconnaissanceEnabled");
    /**
     * IP-list setting with default "" and the display resource PlatformResources.ALL, where the
     * ignore list below uses NONE. It is named in both FIREWALL_MODULE_SETTINGS and
     * USING_IP_LISTS_REQUIRING_AGENT_UPDATE, and both arrays hold this same object.
     */
    public static final IHostSettingInfo trafficAnalysisAnalyze = new TNSettingInfoIPList(settingsMap, SETTING_TYPE.HOST,
            REQUIRES_HOST_UPDATE.TRUE, new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.trafficAnalysis.global.analyze"), "",
            PlatformResources.ALL).<IHostSettingInfo> withApiFriendlyName("ReconnaissanceIncludeIpListId");
    /**
     * Mirrors trafficAnalysisAnalyze, with key segment "ignore" and resource NONE. Like it, it is
     * listed in both grouping arrays at the end of the class.
     */
    public static final IHostSettingInfo trafficAnalysisIgnore = new TNSettingInfoIPList(settingsMap, SETTING_TYPE.HOST,
            REQUIRES_HOST_UPDATE.TRUE, new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.trafficAnalysis.global.ignore"), "",
            PlatformResources.NONE).<IHostSettingInfo>withApiFriendlyName("ReconnaissanceExcludeIpListId");

    /**
     * Declared before the static block so the loop below can fill it. Static parts run in textual
     * order, so this array already exists, with every slot null, when the loop begins.
     */
    public static final IHostSettingInfo[] attackEnabled = new IHostSettingInfo[ATTACK_LIMIT];
    /**
     * Filled by the same loop, one notify flag per attack key; each slot is null until the static
     * block has run.
     */
    public static final IHostSettingInfo[] attackNotify = new IHostSettingInfo[ATTACK_LIMIT];
    /**
     * Each slot receives a custom-set setting built in the loop below; the array length is
     * ATTACK_LIMIT, five at present.
     */
    public static final IHostSettingInfo[] attackBlock = new IHostSettingInfo[ATTACK_LIMIT];
    
    static {
        // Runs for i from 0 to 4 and builds three settings per attack, fifteen in all. They are
        // constructed in the order enabled, notify, block for fingerprint, then the same three for
        // scan, and so on, and that order is the order in which they reach settingsMap's
        // constructors.
        for (int i = 0; i < ATTACK_LIMIT; i++) {
            // Key and API name are assembled from both parallel arrays. For i = 2 the key is
            // "settings.configuration.trafficAnalysis.null.enabled" and the name is
            // "ReconnaissanceDetectTcpNullScanEnabled"; the segment "null" is ordinary text, not a
            // null reference. Each detection flag defaults to true.
            attackEnabled[i] = new TNSettingInfoBoolean(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, new SettingKey(
                    NetworkPluginConstants.NAMESPACE, "settings.configuration.trafficAnalysis." + ATTACK_KEY[i] + ".enabled"), true).<IHostSettingInfo>withApiFriendlyName("ReconnaissanceDetect" + ATTACK_API_FRIENDLY_NAME[i] + "Enabled");
            // Same pattern as the enabled flag with the suffix ".notify". For i = 1 this gives
            // "settings.configuration.trafficAnalysis.scan.notify" and
            // "ReconnaissanceNotifyNetworkOrPortScanEnabled". The default is also true.
            attackNotify[i] = new TNSettingInfoBoolean(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, new SettingKey(
                    NetworkPluginConstants.NAMESPACE, "settings.configuration.trafficAnalysis." + ATTACK_KEY[i] + ".notify"), true).<IHostSettingInfo>withApiFriendlyName("ReconnaissanceNotify" + ATTACK_API_FRIENDLY_NAME[i] + "Enabled");
            // Offers "0" labelled with PlatformResources.NO, plus "1", "2", "5", "10", "15" and
            // "30", which are built with the one-argument VRPair and carry no resource. The
            // default is "0". A fresh VRPair array is created on every iteration, so the five
            // block settings do not share one choice array. For i = 0 the API name is
            // "ReconnaissanceBlockFingerprintProbeDuration".
            attackBlock[i] = new TNSettingInfoCustomSet(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, new SettingKey(
                    NetworkPluginConstants.NAMESPACE, "settings.configuration.trafficAnalysis." + ATTACK_KEY[i] + ".block"), new SettingInfo.VRPair[] { new SettingInfo.VRPair("0", PlatformResources.NO),
                    new SettingInfo.VRPair("1"), new SettingInfo.VRPair("2"), new SettingInfo.VRPair("5"),
                    new SettingInfo.VRPair("10"), new SettingInfo.VRPair("15"), new SettingInfo.VRPair("30") },
                    "0", 2).<IHostSettingInfo>withApiFriendlyName("ReconnaissanceBlock" + ATTACK_API_FRIENDLY_NAME[i] + "Duration");
        }
    }
    // Packetlog Settings
    public static final IHostSettingInfo packetLogLogOutOfAllowedPolicy = new TNSettingInfoBoolean(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, new SettingKey(
            NetworkPluginConstants.NAMESPACE, "settings.configuration.packetlog.logOutOfAllowedPolicy"), true).<IHostSettingInfo> withApiFriendlyName("EventsOutOfAllowedPolicyEnabled");
    /**
     * Defaults to false and is the last of the eight entries in FIREWALL_MODULE_SETTINGS. Its key
     * sits outside the packetlog prefix even though it is declared among the packetlog settings.
     */
    public static final IHostSettingInfo virtualInterfaceFWEnabled = new TNSettingInfoBoolean(settingsMap, SETTING_TYPE.HOST,REQUIRES_HOST_UPDATE.TRUE,
            new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.virtualInterfaceFWEnabled"), false).<IHostSettingInfo> withApiFriendlyName("VirtualAndContainerNetworkScanEnabled");
    /**
     * Integer choices run from 512 to 10240, and the default 4096 is one of them. The trailing 10
     * is passed through to the constructor unchanged.
     */
    public static final IHostSettingInfo packetlogMaxSize = new TNSettingInfoIntegerSet(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE,
            new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.packetlog.maxSize"), new int[] {512, 1024, 2048, 3072, 4096, 5120, 10240}, 4096, 10).<IHostSettingInfo> withApiFriendlyName("EventLogFileSizeMax");
    /**
     * Eight allowed counts from 1 to 25. The default 3 is in the list.
     */
    public static final IHostSettingInfo packetlogKeep = new TNSettingInfoIntegerSet(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE,
            new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.packetlog.keep"), new int[] {1, 2, 3, 5, 10, 15, 20, 25}, 3, 0).<IHostSettingInfo> withApiFriendlyName("EventLogFileRetainNum");
    /**
     * The third and last IP-list setting in the class, defaulting to "" with the resource NONE. It
     * is listed in USING_IP_LISTS_REQUIRING_AGENT_UPDATE but not in FIREWALL_MODULE_SETTINGS.
     */
    public static final IHostSettingInfo packetlogIgnore = new TNSettingInfoIPList(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE,
            new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.packetlog.ignore"), "", PlatformResources.NONE).<IHostSettingInfo> withApiFriendlyName("EventLogFileIgnoreSourceIpListId");
    /**
     * Choices are 0 followed by the powers of two from 1 to 1024, twelve values in all. The
     * default 128 is among them.
     */
    public static final IHostSettingInfo packetlogCacheSize = new TNSettingInfoIntegerSet(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE,
            new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.packetlog.cacheSize"), new int[] {0, 1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024}, 128, 0).<IHostSettingInfo> withApiFriendlyName("EventLogFileCachedEntriesNum");
    /**
     * Shares its five values with packetlogCacheStaletime, but each call builds its own int array,
     * so editing one list leaves the other unchanged. The default is 30 here and 15 for stale
     * time.
     */
    public static final IHostSettingInfo packetlogCacheLifetime = new TNSettingInfoIntegerSet(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE,
            new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.packetlog.cacheLifetime"), new int[] {1, 15, 30, 45, 60}, 30, 2).<IHostSettingInfo> withApiFriendlyName("EventLogFileCachedEntriesLifeTime");
    /**
     * Same value list and trailing 2 as the lifetime setting, with a lower default of 15.
     */
    public static final IHostSettingInfo packetlogCacheStaletime = new TNSettingInfoIntegerSet(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE,
            new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.packetlog.cacheStaletime"), new int[] {1, 15, 30, 45, 60}, 15, 2).<IHostSettingInfo> withApiFriendlyName("EventLogFileCachedEntriesStaleTime");

    //
    // Anti-Evasion
    //
    public static final IHostSettingInfo antiEvasionSecurityPosture = new TNSettingInfoCustomSet(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.anti.evasion.securityPosture"), new SettingInfo.VRPair[] { 
            new SettingInfo.VRPair(ANTI_EVASION_SECURITY_POSTURE_STRICT, new Resource(NetworkPluginConstants.NAMESPACE, "settings.configuration.anti.evasion.securityPosture.strict")),
            new SettingInfo.VRPair(ANTI_EVASION_SECURITY_POSTURE_NORMAL, new Resource(NetworkPluginConstants.NAMESPACE, "settings.configuration.anti.evasion.securityPosture.normal")),
            new SettingInfo.VRPair(ANTI_EVASION_SECURITY_POSTURE_CUSTOM, new Resource(NetworkPluginConstants.NAMESPACE, "settings.configuration.anti.evasion.securityPosture.custom"))
            }, ANTI_EVASION_SECURITY_POSTURE_NORMAL, 0).<IHostSettingInfo> withApiFriendlyName("AntiEvasionSecurityPosture");   // Custom = 3
  
    
    /**
     * Holds seventeen settings in a fixed order, so any code reading them by index depends on this
     * order. Index 0 (checkPAWS) uses the ".2" pairs; index 1 is a plain custom set whose two
     * choices are "0" and "1", with default "0"; every later entry uses
     * ANTI_EVASION_SETTING_PAIRS. Six restricted checks pass deny as the first action argument
     * (zero flags, SYN-FIN, SYN-RST, RST-FIN, SYN with data, split handshake); the other ten pass
     * allow.
     */
    public static final IHostSettingInfo[] antiEvasion = new IHostSettingInfo[] { 
        new TNSettingInfoRestrictedCustomSet(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE,
            new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.anti.evasion.checkPAWS"), ANTI_EVASION_SETTING_PAIRS_2, ANTI_EVASION_RESTRICTED_LOGGING_OPTIONS, ANTI_EVASION_ACTION_ALLOW, ANTI_EVASION_ACTION_DENY_SILENT, 0).<IHostSettingInfo> withApiFriendlyName("AntiEvasionCheckPaws"),
        new TNSettingInfoCustomSet(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE,
            new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.anti.evasion.tcpPAWSWindow"), new SettingInfo.VRPair[] { 
            new SettingInfo.VRPair("0", new Resource(NetworkPluginConstants.NAMESPACE, "settings.configuration.anti.evasion.tcpPAWSWindow.zero")),
            new SettingInfo.VRPair("1", new Resource(NetworkPluginConstants.NAMESPACE, "settings.configuration.anti.evasion.tcpPAWSWindow.one")) }, "0", 0).<IHostSettingInfo> withApiFriendlyName("AntiEvasionTcpPawsWindowPolicy"),
        new TNSettingInfoRestrictedCustomSet(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE,
            new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.anti.evasion.checkTcpPAWSZero"), ANTI_EVASION_SETTING_PAIRS,  ANTI_EVASION_RESTRICTED_LOGGING_OPTIONS, ANTI_EVASION_ACTION_ALLOW, ANTI_EVASION_ACTION_DENY_SILENT, 0).<IHostSettingInfo> withApiFriendlyName("AntiEvasionCheckTcpPawsZero"),
        new TNSettingInfoRestrictedCustomSet(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE,
            new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.anti.evasion.checkFragmentedPackets"), ANTI_EVASION_SETTING_PAIRS,  ANTI_EVASION_RESTRICTED_LOGGING_OPTIONS, ANTI_EVASION_ACTION_ALLOW, ANTI_EVASION_ACTION_DENY_SILENT, 0).<IHostSettingInfo> withApiFriendlyName("AntiEvasionCheckFragmentedPackets"),
        new TNSettingInfoRestrictedCustomSet(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE,
            new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.anti.evasion.checkTcpZeroFlags"), ANTI_EVASION_SETTING_PAIRS,  ANTI_EVASION_RESTRICTED_LOGGING_OPTIONS, ANTI_EVASION_ACTION_DENY, ANTI_EVASION_ACTION_DENY_SILENT, 0).<IHostSettingInfo> withApiFriendlyName("AntiEvasionCheckTcpZeroFlags"),
        new TNSettingInfoRestrictedCustomSet(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE,
            new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.anti.evasion.checkTcpCongestionFlags"), ANTI_EVASION_SETTING_PAIRS,  ANTI_EVASION_RESTRICTED_LOGGING_OPTIONS, ANTI_EVASION_ACTION_ALLOW, ANTI_EVASION_ACTION_DENY_SILENT, 0).<IHostSettingInfo> withApiFriendlyName("AntiEvasionCheckTcpCongestionFlags"),
        new TNSettingInfoRestrictedCustomSet(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE,
            new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.anti.evasion.checkTcpUrgentFlags"), ANTI_EVASION_SETTING_PAIRS,  ANTI_EVASION_RESTRICTED_LOGGING_OPTIONS, ANTI_EVASION_ACTION_ALLOW, ANTI_EVASION_ACTION_DENY_SILENT, 0).<IHostSettingInfo> withApiFriendlyName("AntiEvasionCheckTcpUrgentFlags"),
        new TNSettingInfoRestrictedCustomSet(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE,
            new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.anti.evasion.checkTcpSYNFINFlags"), ANTI_EVASION_SETTING_PAIRS,  ANTI_EVASION_RESTRICTED_LOGGING_OPTIONS, ANTI_EVASION_ACTION_DENY, ANTI_EVASION_ACTION_DENY_SILENT, 0).<IHostSettingInfo> withApiFriendlyName("AntiEvasionCheckTcpSynFinFlags"),
        new TNSettingInfoRestrictedCustomSet(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE,
            new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.anti.evasion.checkTcpSYNRSTFlags"), ANTI_EVASION_SETTING_PAIRS,  ANTI_EVASION_RESTRICTED_LOGGING_OPTIONS, ANTI_EVASION_ACTION_DENY, ANTI_EVASION_ACTION_DENY_SILENT, 0).<IHostSettingInfo> withApiFriendlyName("AntiEvasionCheckTcpSynRstFlags"),
        new TNSettingInfoRestrictedCustomSet(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE,
            new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.anti.evasion.checkTcpRSTFINFlags"), ANTI_EVASION_SETTING_PAIRS,  ANTI_EVASION_RESTRICTED_LOGGING_OPTIONS, ANTI_EVASION_ACTION_DENY, ANTI_EVASION_ACTION_DENY_SILENT, 0).<IHostSettingInfo> withApiFriendlyName("AntiEvasionCheckTcpRstFinFlags"),
        new TNSettingInfoRestrictedCustomSet(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE,
            new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.anti.evasion.checkTcpSYNWithData"), ANTI_EVASION_SETTING_PAIRS,  ANTI_EVASION_RESTRICTED_LOGGING_OPTIONS, ANTI_EVASION_ACTION_DENY, ANTI_EVASION_ACTION_DENY_SILENT, 0).<IHostSettingInfo> withApiFriendlyName("AntiEvasionCheckTcpSynWithData"),
        new TNSettingInfoRestrictedCustomSet(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE,
            new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.anti.evasion.checkTcpSplitHandshake"), ANTI_EVASION_SETTING_PAIRS,  ANTI_EVASION_RESTRICTED_LOGGING_OPTIONS, ANTI_EVASION_ACTION_DENY, ANTI_EVASION_ACTION_DENY_SILENT, 0).<IHostSettingInfo> withApiFriendlyName("AntiEvasionCheckTcpSplitHandshake"),
        new TNSettingInfoRestrictedCustomSet(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, 
            new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.anti.evasion.checkRSTnoconnection"), ANTI_EVASION_SETTING_PAIRS,  ANTI_EVASION_RESTRICTED_LOGGING_OPTIONS, ANTI_EVASION_ACTION_ALLOW, ANTI_EVASION_ACTION_DENY_SILENT, 0).<IHostSettingInfo> withApiFriendlyName("AntiEvasionCheckRstNoConnection"),
        new TNSettingInfoRestrictedCustomSet(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, 
            new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.anti.evasion.checkFINnoconnection"), ANTI_EVASION_SETTING_PAIRS,  ANTI_EVASION_RESTRICTED_LOGGING_OPTIONS, ANTI_EVASION_ACTION_ALLOW, ANTI_EVASION_ACTION_DENY_SILENT, 0).<IHostSettingInfo> withApiFriendlyName("AntiEvasionCheckFinNoConnection"),
        new TNSettingInfoRestrictedCustomSet(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, 
            new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.anti.evasion.checkOUTnoconnection"), ANTI_EVASION_SETTING_PAIRS, ANTI_EVASION_RESTRICTED_LOGGING_OPTIONS,  ANTI_EVASION_ACTION_ALLOW, ANTI_EVASION_ACTION_DENY_SILENT, 0).<IHostSettingInfo> withApiFriendlyName("AntiEvasionCheckOutNoConnection"),
        new TNSettingInfoRestrictedCustomSet(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, 
            new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.anti.evasion.checkEvasiveRetransmit"), ANTI_EVASION_SETTING_PAIRS, ANTI_EVASION_RESTRICTED_LOGGING_OPTIONS,  ANTI_EVASION_ACTION_ALLOW, ANTI_EVASION_ACTION_DENY_SILENT, 0).<IHostSettingInfo> withApiFriendlyName("AntiEvasionCheckEvasiveRetransmit"),
        new TNSettingInfoRestrictedCustomSet(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, 
            new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.anti.evasion.checkTcpChecksum"), ANTI_EVASION_SETTING_PAIRS, ANTI_EVASION_RESTRICTED_LOGGING_OPTIONS,  ANTI_EVASION_ACTION_ALLOW, ANTI_EVASION_ACTION_DENY_SILENT, 0).<IHostSettingInfo> withApiFriendlyName("AntiEvasionCheckTcpChecksum"),
    }; 

    /**
     * Derived from the array length, 17 at present, so inserting or removing a check updates it
     * automatically. It still shifts the index of every later check.
     */
    public static final int ANTI_EVASION_LIMIT = antiEvasion.length;

    // Packet Driver Settings
    public static final IHostSettingInfo blockIPv6for9plus = new TNSettingInfoBoolean(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, new SettingKey(
            NetworkPluginConstants.NAMESPACE, "settings.configuration.packet.driver.blockIPV6for9plus"), false).<IHostSettingInfo> withApiFriendlyName("EngineOptionBlockIpv6Agent9AndLaterEnabled");
    /**
     * The choice values are built with String.valueOf, giving "128", "500", "536" and "600". Only
     * "600" carries a resource (NOLIMIT); the other three use the one-argument VRPair. The default
     * "128" is the first and lowest choice. Being a named field lets the setting be referenced
     * directly, and the same object also appears in packetDriver at index 25.
     */
    public static final IHostSettingInfo tcpMssLimit = new TNSettingInfoCustomSet(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.packet.driver.tcpMssLimit"), new SettingInfo.VRPair[] {
            new VRPair(String.valueOf(128)),
            new VRPair(String.valueOf(500)),
            new VRPair(String.valueOf(536)),
            new VRPair(String.valueOf(600), PlatformResources.NOLIMIT)
    }, String.valueOf(128), 9).<IHostSettingInfo>withApiFriendlyName("EngineOptionTcpMssLimit");
    /**
     * Holds 64 settings. blockIPv6for9plus sits at index 17 and tcpMssLimit at index 25; both are
     * the named fields, not fresh objects, and both must be declared above this array so they are
     * initialized before it. Most timeouts share one 23-value list, from 0 up to 600, but each is
     * a separate array literal; the established timeout uses its own list {1,2,3,4,12,24,48}. The
     * logging-policy choices pass through Long.parseLong and String.valueOf, so they are decimal
     * strings; its default works out to "-1", which matches the DEFAULT entry. Every integer-set
     * and custom-set default here is one of its own listed values.
     */
    public static final IHostSettingInfo[] packetDriver = new IHostSettingInfo[] {
        new TNSettingInfoIntegerSet(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.packet.driver.timeoutClosed"), new int[] {0,1,2,3,4,5,6,7,8,9,10,15,20,25,30,45,60,90,120,180,240,300,600}, 0, 1).<IHostSettingInfo> withApiFriendlyName("EngineOptionCloseTimeout"),
        new TNSettingInfoIntegerSet(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.packet.driver.timeoutSynSent"), new int[] {0,1,2,3,4,5,6,7,8,9,10,15,20,25,30,45,60,90,120,180,240,300,600}, 20, 1).<IHostSettingInfo> withApiFriendlyName("EngineOptionSynSentTimeout"),
        new TNSettingInfoIntegerSet(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.packet.driver.timeoutSynRcvd"), new int[] {0,1,2,3,4,5,6,7,8,9,10,15,20,25,30,45,60,90,120,180,240,300,600}, 60, 1).<IHostSettingInfo> withApiFriendlyName("EngineOptionSynRcvdTimeout"),
        new TNSettingInfoIntegerSet(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.packet.driver.timeoutFinWait"), new int[] {0,1,2,3,4,5,6,7,8,9,10,15,20,25,30,45,60,90,120,180,240,300,600}, 120, 1).<IHostSettingInfo> withApiFriendlyName("EngineOptionFinWait1Timeout"),
        new TNSettingInfoIntegerSet(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.packet.driver.timeoutEstab"), new int[] {1,2,3,4,12,24,48}, 3, 3).<IHostSettingInfo> withApiFriendlyName("EngineOptionEstablishedTimeout"),
        new TNSettingInfoIntegerSet(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.packet.driver.timeoutError"), new int[] {0,1,2,3,4,5,6,7,8,9,10,15,20,25,30,45,60,90,120,180,240,300,600}, 10, 1).<IHostSettingInfo> withApiFriendlyName("EngineOptionErrorTimeout"),
        new TNSettingInfoIntegerSet(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.packet.driver.timeoutDisconnect"), new int[] {0,1,2,3,4,5,6,7,8,9,10,15,20,25,30,45,60,90,120,180,240,300,600}, 60, 1).<IHostSettingInfo> withApiFriendlyName("EngineOptionDisconnectTimeout"),
        new TNSettingInfoIntegerSet(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.packet.driver.timeoutCloseWait"), new int[] {0,1,2,3,4,5,6,7,8,9,10,15,20,25,30,45,60,90,120,180,240,300,600}, 120, 1).<IHostSettingInfo> withApiFriendlyName("EngineOptionCloseWaitTimeout"),
        new TNSettingInfoIntegerSet(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.packet.driver.timeoutClosing"), new int[] {0,1,2,3,4,5,6,7,8,9,10,15,20,25,30,45,60,90,120,180,240,300,600}, 1, 1).<IHostSettingInfo> withApiFriendlyName("EngineOptionClosingTimeout"),
        new TNSettingInfoIntegerSet(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.packet.driver.timeoutLastAck"), new int[] {0,1,2,3,4,5,6,7,8,9,10,15,20,25,30,45,60,90,120,180,240,300,600}, 30, 1).<IHostSettingInfo> withApiFriendlyName("EngineOptionLastAckTimeout"),
        new TNSettingInfoIntegerSet(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.packet.driver.timeoutAckStorm"), new int[] {0,1,2,3,4,5,6,7,8,9,10,15,20,25,30,45,60,90,120,180,240,300,600}, 1, 1).<IHostSettingInfo> withApiFriendlyName("EngineOptionAckTimeout"),
        new TNSettingInfoIntegerSet(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.packet.driver.timeoutBootStart"), new int[] {0,1,2,3,4,5,6,7,8,9,10,15,20,25,30,45,60,90,120,180,240,300,600}, 20, 1).<IHostSettingInfo> withApiFriendlyName("EngineOptionBootStartTimeout"),
        new TNSettingInfoIntegerSet(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.packet.driver.timeoutColdStart"), new int[] {0,1,2,3,4,5,6,7,8,9,10,15,20,25,30,45,60,90,120,180,240,300,600}, 300, 1).<IHostSettingInfo> withApiFriendlyName("EngineOptionColdStartTimeout"),
        new TNSettingInfoIntegerSet(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.packet.driver.timeoutUdp"), new int[] {0,1,2,3,4,5,6,7,8,9,10,15,20,25,30,45,60,90,120,180,240,300,600}, 20, 1).<IHostSettingInfo> withApiFriendlyName("EngineOptionUdpTimeout"),
        new TNSettingInfoIntegerSet(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.packet.driver.timeoutIcmp"), new int[] {0,1,2,3,4,5,6,7,8,9,10,15,20,25,30,45,60,90,120,180,240,300,600}, 60, 1).<IHostSettingInfo> withApiFriendlyName("EngineOptionIcmpTimeout"),
        new TNSettingInfoBoolean(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.packet.driver.passNullIP"), true).<IHostSettingInfo> withApiFriendlyName("EngineOptionAllowNullIpEnabled"),
        new TNSettingInfoBoolean(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.packet.driver.blockIPV6"), true).<IHostSettingInfo> withApiFriendlyName("EngineOptionBlockIpv6Agent8AndEarlierEnabled"),
        blockIPv6for9plus,
        new TNSettingInfoIntegerSet(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.packet.driver.timeoutConnCleanup"), new int[] {0,1,2,3,4,5,6,7,8,9,10,15,20,25,30,45,60,90,120,180,240,300,600}, 10, 1).<IHostSettingInfo> withApiFriendlyName("EngineOptionConnectionCleanupTimeout"),
        new TNSettingInfoIntegerSet(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.packet.driver.maxConnectionsPeriodicCleanup"), new int[] {100, 200, 300, 400, 500, 600, 700, 800, 900, 1000, 2000, 3000, 4000, 5000, 6000, 7000, 8000, 9000, 10000, 20000, 30000, 40000, 50000, 60000, 70000, 80000, 90000, 100000}, 1000, 0).<IHostSettingInfo> withApiFriendlyName("EngineOptionConnectionsCleanupMax"),
        new TNSettingInfoBoolean(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.packet.driver.blockSameSrcDstIP"), true).<IHostSettingInfo> withApiFriendlyName("EngineOptionBlockSameSrcDstIpEnabled"),
        new TNSettingInfoIntegerSet(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.packet.driver.maxConnectionsTcp"), new int[] {100, 500, 1000, 2000, 3000, 4000, 5000, 6000, 7000, 8000, 9000, 10000, 20000, 30000, 40000, 50000, 60000, 70000, 80000, 90000, 100000, 200000, 300000, 400000, 500000, 600000, 700000, 800000, 900000, 1000000}, 1000000, 0).<IHostSettingInfo> withApiFriendlyName("EngineOptionConnectionsNumTcpMax"),
        new TNSettingInfoIntegerSet(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.packet.driver.maxConnectionsUdp"), new int[] {100, 500, 1000, 2000, 3000, 4000, 5000, 6000, 7000, 8000, 9000, 10000, 20000, 30000, 40000, 50000, 60000, 70000, 80000, 90000, 100000, 200000, 300000, 400000, 500000, 600000, 700000, 800000, 900000, 1000000}, 1000000, 0).<IHostSettingInfo> withApiFriendlyName("EngineOptionConnectionsNumUdpMax"),
        new TNSettingInfoIntegerSet(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.packet.driver.maxConnectionsIcmp"), new int[] {100, 500, 1000, 2000, 3000, 4000, 5000, 6000, 7000, 8000, 9000, 10000, 20000, 30000, 40000, 50000, 60000, 70000, 80000, 90000, 100000, 200000, 300000, 400000, 500000, 600000, 700000, 800000, 900000, 1000000}, 10000, 0).<IHostSettingInfo> withApiFriendlyName("EngineOptionConnectionsNumIcmpMax"),
        new TNSettingInfoIntegerSet(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.packet.driver.logsPerSec"), new int[] {100, 200, 300, 400, 500}, 100, 0).<IHostSettingInfo> withApiFriendlyName("EngineOptionLogEventsPerSecondMax"),
        tcpMssLimit,
        new TNSettingInfoIntegerSet(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.packet.driver.nodemax"), new int[] {1000, 5000, 10000, 15000, 20000, 25000, 30000, 40000, 50000, 75000, 100000, 150000, 200000, 250000}, 20000, 0).<IHostSettingInfo> withApiFriendlyName("EngineOptionEventNodesMax"),
        new TNSettingInfoCustomSet(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.packet.driver.ignorestatus0"), STATICREASON_VALUES_STRINGS, "0", 0).<IHostSettingInfo> withApiFriendlyName("EngineOptionIgnoreStatusCode0"),
        new TNSettingInfoCustomSet(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.packet.driver.ignorestatus1"), STATICREASON_VALUES_STRINGS, "0", 0).<IHostSettingInfo> withApiFriendlyName("EngineOptionIgnoreStatusCode1"),
        new TNSettingInfoCustomSet(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.packet.driver.ignorestatus2"), STATICREASON_VALUES_STRINGS, "0", 0).<IHostSettingInfo> withApiFriendlyName("EngineOptionIgnoreStatusCode2"),
        new TNSettingInfoCustomSet(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.packet.driver.logRules"), new SettingInfo.VRPair[] {
            new VRPair("0", new Resource(NetworkPluginConstants.NAMESPACE, "settings.configuration.packet.driver.logRules.bypass")),
            new VRPair(String.valueOf(Long.parseLong("-1")), PlatformResources.DEFAULT),
            new VRPair(String.valueOf(Long.parseLong("0800007F", 16)), new Resource(NetworkPluginConstants.NAMESPACE, "all.normal")),
            new VRPair(String.valueOf(Long.parseLong("00007F00", 16)), new Resource(NetworkPluginConstants.NAMESPACE, "settings.configuration.packet.driver.logRules.qaautomation")),
            new VRPair(String.valueOf(Long.parseLong("0000007F", 16)), new Resource(NetworkPluginConstants.NAMESPACE, "settings.configuration.packet.driver.logRules.verbose")),
            new VRPair(String.valueOf(Long.parseLong("0807007F", 16)), new Resource(NetworkPluginConstants.NAMESPACE, "settings.configuration.packet.driver.logRules.statefulnormalizationsuppression")),
            new VRPair(String.valueOf(Long.parseLong("0C0f007F", 16)), new Resource(NetworkPluginConstants.NAMESPACE, "settings.configuration.packet.driver.logRules.statefulnormalizationfragmentationsuppression")),
            new VRPair(String.valueOf(Long.parseLong("0C1f007F", 16)), new Resource(NetworkPluginConstants.NAMESPACE, "settings.configuration.packet.driver.logRules.statefulnormalizationfragmentationverifierlogsuppression")),
            new VRPair(String.valueOf(Long.parseLong("0C03007F", 16)), new Resource(NetworkPluginConstants.NAMESPACE, "settings.configuration.packet.driver.logRules.tapmodelogsuppression"))
        }, String.valueOf(Long.parseLong("-1")), 0).<IHostSettingInfo> withApiFriendlyName("EngineOptionLoggingPolicy"),
        new TNSettingInfoBoolean(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.packet.driver.tcpSilentRst"), false).<IHostSettingInfo> withApiFriendlyName("EngineOptionSilentTcpConnectionDropEnabled"),
        new TNSettingInfoBoolean(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.packet.driver.debugMode"), false).<IHostSettingInfo> withApiFriendlyName("EngineOptionDebugModeEnabled"),
        new TNSettingInfoIntegerSet(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.packet.driver.debugPacketMax"), new int[] {8, 16, 24, 32, 40, 48, 56, 64}, 8, 0).<IHostSettingInfo> withApiFriendlyName("EngineOptionDebugPacketNumMax"),
        new TNSettingInfoBoolean(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.packet.driver.pduStateful"), false).<IHostSettingInfo> withApiFriendlyName("EngineOptionLogAllPacketDataEnabled"),
        new TNSettingInfoBoolean(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.packet.driver.pduStatefulFirst"), false).<IHostSettingInfo> withApiFriendlyName("EngineOptionLogOnePacketWithinPeriodEnabled"),
        new TNSettingInfoIntegerSet(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.packet.driver.pduStatefulPeriod"), new int[] {0, 10, 30, 60, 120, 180, 240, 300, 600, 1200, 2400, 3000, 6000}, 300, 1).<IHostSettingInfo> withApiFriendlyName("EngineOptionLogOnePacketPeriod"),
        new TNSettingInfoIntegerSet(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.packet.driver.pduSnapLength"), new int[] {0, 16, 32, 64, 68, 128, 512, 1024, 1500, 2048, 4096}, 1500, 9).<IHostSettingInfo> withApiFriendlyName("EngineOptionLogPacketLengthMax"),
        new TNSettingInfoBoolean(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.packet.driver.connectionEventsTcp"), false).<IHostSettingInfo> withApiFriendlyName("EngineOptionGenerateConnectionEventsTcpEnabled"),
        new TNSettingInfoBoolean(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.packet.driver.connectionEventsIcmp"), false).<IHostSettingInfo> withApiFriendlyName("EngineOptionGenerateConnectionEventsIcmpEnabled"),
        new TNSettingInfoBoolean(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.packet.driver.connectionEventsUdp"), false).<IHostSettingInfo> withApiFriendlyName("EngineOptionGenerateConnectionEventsUdpEnabled"),
        new TNSettingInfoBoolean(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.packet.driver.bypassWaasConnections"), false).<IHostSettingInfo> withApiFriendlyName("EngineOptionBypassCiscoWaasConnectionsEnabled"),
        new TNSettingInfoBoolean(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.packet.driver.dropEvasiveRetransmit"), false).<IHostSettingInfo> withApiFriendlyName("EngineOptionDropEvasiveRetransmitEnabled"),
        new TNSettingInfoBoolean(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.packet.driver.verifyTcpChecksum"), false).<IHostSettingInfo> withApiFriendlyName("EngineOptionVerifyTcpChecksumEnabled"),
        new TNSettingInfoIntegerSet(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.packet.driver.fragMinOffset"), new int[] {0, 30, 60, 90, 120}, 60, 0).<IHostSettingInfo> withApiFriendlyName("EngineOptionFragmentOffsetMin"),
        new TNSettingInfoIntegerSet(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.packet.driver.fragMinSize"), new int[] {0, 60, 120, 180, 240}, 120, 0).<IHostSettingInfo> withApiFriendlyName("EngineOptionFragmentSizeMin"),
        new TNSettingInfoCustomSet(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.packet.driver.sslSessionSize"), new SettingInfo.VRPair[] {
            new VRPair("2500", new Resource(NetworkPluginConstants.NAMESPACE, "settings.configuration.packet.driver.sslSessionSize.low")),
            new VRPair("5000", new Resource(NetworkPluginConstants.NAMESPACE, "settings.configuration.packet.driver.sslSessionSize.medium")),
            new VRPair("10000", new Resource(NetworkPluginConstants.NAMESPACE, "settings.configuration.packet.driver.sslSessionSize.high"))
        }, "2500", 0).<IHostSettingInfo> withApiFriendlyName("EngineOptionSslSessionSize"),
        new TNSettingInfoIntegerSet(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.packet.driver.sslSessionTime"), new int[] {3600, 7200, 14400, 28800, 43200, 57600, 72000, 86400}, 86400, 1).<IHostSettingInfo> withApiFriendlyName("EngineOptionSslSessionTime"),
        new TNSettingInfoCustomSet(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.packet.driver.filterIPv4Tunnels"), new SettingInfo.VRPair[] {
            new VRPair("0", new Resource(NetworkPluginConstants.NAMESPACE, "settings.configuration.packet.driver.filterIPv4Tunnels.disable")),
            new VRPair("1", new Resource(NetworkPluginConstants.NAMESPACE, "settings.configuration.packet.driver.filterIPv4Tunnels.decode")),
            new VRPair("2", new Resource(NetworkPluginConstants.NAMESPACE, "settings.configuration.packet.driver.filterIPv4Tunnels.drop"))
        }, "0", 0).<IHostSettingInfo> withApiFriendlyName("EngineOptionFilterIpv4Tunnels"),
        new TNSettingInfoCustomSet(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.packet.driver.filterIPv6Tunnels"), new SettingInfo.VRPair[] {
            new VRPair("0", new Resource(NetworkPluginConstants.NAMESPACE, "settings.configuration.packet.driver.filterIPv6Tunnels.disable")),
            new VRPair("1", new Resource(NetworkPluginConstants.NAMESPACE, "settings.configuration.packet.driver.filterIPv6Tunnels.decode")),
            new VRPair("2", new Resource(NetworkPluginConstants.NAMESPACE, "settings.configuration.packet.driver.filterIPv6Tunnels.drop"))
        }, "0", 0).<IHostSettingInfo> withApiFriendlyName("EngineOptionFilterIpv6Tunnels"),
        new TNSettingInfoBoolean(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.packet.driver.strictTeredoPortCheck"), true).<IHostSettingInfo> withApiFriendlyName("EngineOptionStrictTerodoPortCheckEnabled"),
        new TNSettingInfoBoolean(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.packet.driver.dropTeredoAnomalies"), true).<IHostSettingInfo> withApiFriendlyName("EngineOptionDropTeredoAnomaliesEnabled"),
        new TNSettingInfoIntegerSet(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.packet.driver.maxTunnelDepth"), new int[] {1, 2, 3, 4}, 1, 0).<IHostSettingInfo> withApiFriendlyName("EngineOptionTunnelDepthMax"),
        new TNSettingInfoCustomSet(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.packet.driver.dropTunnelDepthExceeded"), new SettingInfo.VRPair[] {
            new VRPair("true", new Resource(NetworkPluginConstants.NAMESPACE, "settings.configuration.packet.driver.dropTunnelDepthExceeded.drop")),
            new VRPair("false", new Resource(NetworkPluginConstants.NAMESPACE, "settings.configuration.packet.driver.dropTunnelDepthExceeded.bypass"))
        }, "true", 0).<IHostSettingInfo> withApiFriendlyName("EngineOptionTunnelDepthMaxExceededAction"),
        new TNSettingInfoBoolean(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.packet.driver.dropIPv6Type0"), true).<IHostSettingInfo> withApiFriendlyName("EngineOptionDropIpv6ExtType0Enabled"),
        new TNSettingInfoBoolean(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.packet.driver.dropIPv6MinMTU"), true).<IHostSettingInfo> withApiFriendlyName("EngineOptionDropIpv6FragmentsLowerThanMinMtuEnabled"),
        new TNSettingInfoBoolean(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.packet.driver.dropIPv6Reserved"), true).<IHostSettingInfo> withApiFriendlyName("EngineOptionDropIpv6ReservedAddressesEnabled"),
        new TNSettingInfoBoolean(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.packet.driver.dropIPv6SiteLocal"), false).<IHostSettingInfo> withApiFriendlyName("EngineOptionDropIpv6SiteLocalAddressesEnabled"),
        new TNSettingInfoBoolean(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.packet.driver.dropIPv6Bogons"), true).<IHostSettingInfo> withApiFriendlyName("EngineOptionDropIpv6BogonsAddressesEnabled"),
        new TNSettingInfoBoolean(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.packet.driver.drop6to4Bogons"), true).<IHostSettingInfo> withApiFriendlyName("EngineOptionDrop6To4BogonsAddressesEnabled"),
        new TNSettingInfoBoolean(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.packet.driver.dropIPZeroPayload"), true).<IHostSettingInfo> withApiFriendlyName("EngineOptionDropIpZeroPayloadEnabled"),
        new TNSettingInfoBoolean(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.packet.driver.dropUnknownSSLProtocol"), true).<IHostSettingInfo> withApiFriendlyName("EngineOptionDropUnknownSslProtocolEnabled"),
        new TNSettingInfoCustomSet(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.packet.driver.forceAllowDhcpDns"), new SettingInfo.VRPair[] {
            new VRPair("0", new Resource(NetworkPluginConstants.NAMESPACE, "settings.configuration.packet.driver.forceAllowDhcpDns.turnOff")),
            new VRPair("1", new Resource(NetworkPluginConstants.NAMESPACE, "settings.configuration.packet.driver.forceAllowDhcpDns.turnOnDns")),
            new VRPair("2", new Resource(NetworkPluginConstants.NAMESPACE, "settings.configuration.packet.driver.forceAllowDhcpDns.turnOnDnsAndDhcp"))
        }, "2", 0).<IHostSettingInfo> withApiFriendlyName("EngineOptionForceAllowDhcpDns"),
        new TNSettingInfoCustomSet(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.packet.driver.forceAllowIcmpT3C4"), new SettingInfo.VRPair[] {
            new VRPair("0", new Resource(NetworkPluginConstants.NAMESPACE, "settings.configuration.packet.driver.forceAllowIcmpT3C4.turnOff")),
            new VRPair("1", new Resource(NetworkPluginConstants.NAMESPACE, "settings.configuration.packet.driver.forceAllowIcmpT3C4.turnOn"))
        }, "1", 0).<IHostSettingInfo> withApiFriendlyName("EngineOptionForceAllowIcmpType3Code4"),
    };
    /**
     * Computed from packetDriver.length, 64 at present, and it tracks any change to that array.
     */
    public static final int PACKET_DRIVER_LIMIT = packetDriver.length;
    /**
     * Declared after packetDriver and not included in it, so code that walks the 64 packet-driver
     * entries does not see this flag. It defaults to false.
     */
    public static final IHostSettingInfo packetDriverEnabled = new TNSettingInfoBoolean(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.packet.driver.settingsEnabled"), false).<IHostSettingInfo> withApiFriendlyName("EngineOptionsEnabled");

    /**
     * The choice list is not built here: it comes from
     * SystemSettingEditable.COMBINED_MODE_AFFINITY_VALUES, so edits to that list change this
     * setting too. The default string "3" comes from String.valueOf(3).
     */
    public static final IHostSettingInfo combinedModeAffinityFW = new TNSettingInfoCustomSet(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE, new SettingKey(NetworkPluginConstants.NAMESPACE,
            "settings.configuration.combinedModeAffinity.FW"), SystemSettingEditable.COMBINED_MODE_AFFINITY_VALUES, String.valueOf(3), 0).<IHostSettingInfo> withApiFriendlyName("CombinedModeProtectionSource");
    /**
     * The only HOST setting in the class created with REQUIRES_HOST_UPDATE.FALSE. Its two choices,
     * "0" and "2", and its default "2" are all derived from the int constants at the top of the
     * class through String.valueOf, so renumbering those constants changes the values this setting
     * accepts.
     */
    public static final IHostSettingInfo networkControlState = new TNSettingInfoCustomSet(settingsMap, SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.FALSE, new SettingKey(NetworkPluginConstants.NAMESPACE,
            "settings.configuration.networkControlState"), new SettingInfo.VRPair[] {
    		new VRPair(String.valueOf(NETWORK_CONTROL_STATE_ON), new Resource(NetworkPluginConstants.NAMESPACE,
    				"settings.configuration.networkControlState.on")),
            new VRPair(String.valueOf(NETWORK_CONTROL_STATE_OFF), new Resource(NetworkPluginConstants.NAMESPACE,
                    "settings.configuration.networkControlState.off")) }, String.valueOf(NETWORK_CONTROL_STATE_OFF), 0).<IHostSettingInfo> withApiFriendlyName("State");
    /**
     * One of four SYSTEM settings, and like the other three it is created with
     * REQUIRES_HOST_UPDATE.FALSE. The type witness ITNSystemSettingInfo matches the declared field
     * type. All three rank settings pass 1 and 100 as their first two integers; the third differs:
     * 100 here, 1 for log-only and 50 for rejection.
     */
    public static final ITNSystemSettingInfo packetFilterDenyRank = new TNSettingInfoIntegerRange(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.packetFilterDenyRank"), 1, 100, 100, 0).<ITNSystemSettingInfo> withApiFriendlyName("EventRankSeverityDeny");
    /**
     * Same range arguments as the deny rank, with 1 as its third integer instead of 100.
     */
    public static final ITNSystemSettingInfo packetFilterLogOnlyRank = new TNSettingInfoIntegerRange(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.packetFilterLogOnlyRank"), 1, 100, 1, 0).<ITNSystemSettingInfo> withApiFriendlyName("EventRankSeverityLogOnly");
    /**
     * Same range arguments, with 50 as its third integer, between the deny and log-only values.
     */
    public static final ITNSystemSettingInfo packetFilterRejectionRank = new TNSettingInfoIntegerRange(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.packetFilterRejectionRank"), 1, 100, 50, 0).<ITNSystemSettingInfo> withApiFriendlyName("EventRankSeverityPacketRejection");
    /**
     * The choice list comes from SystemSettingEditable.EVENT_PURGE_VALUES rather than being built
     * here, and the default string "10080" is produced by String.valueOf(10080). It is the only
     * SYSTEM setting built as a custom set instead of an integer range.
     */
    public static final ITNSystemSettingInfo automaticallyDeleteFirewallEventsOlderThanMinutes = new TNSettingInfoCustomSet(settingsMap, SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, new SettingKey(NetworkPluginConstants.NAMESPACE, "settings.configuration.automaticallyDeleteFirewallEventsOlderThanMinutes"), 
        SystemSettingEditable.EVENT_PURGE_VALUES, String.valueOf(10080), 2).<ITNSystemSettingInfo> withApiFriendlyName("RetainEventDuration");

    /**
     * Groups eight of the named host settings: the three interface settings, the three
     * traffic-analysis globals, the packetlog out-of-policy flag and virtualInterfaceFWEnabled. It
     * does not include the attack arrays, antiEvasion, packetDriver or the packetlog size and
     * cache settings. Its two traffic-analysis IP lists are the same objects held by
     * USING_IP_LISTS_REQUIRING_AGENT_UPDATE.
     */
    public static final IHostSettingInfo[] FIREWALL_MODULE_SETTINGS = new IHostSettingInfo[] { enableExclusiveInterfaces,
            exclusiveInterfacePatterns, singleExclusiveInterfaceEnabled, trafficAnalysisEnabled, trafficAnalysisAnalyze,
            trafficAnalysisIgnore, packetLogLogOutOfAllowedPolicy, virtualInterfaceFWEnabled };
    
    /**
     * Lists exactly the three TNSettingInfoIPList settings this class creates: packetlogIgnore and
     * the two traffic-analysis lists. Adding another IP-list setting leaves it out of this array
     * unless it is named here as well.
     */
    public static final IHostSettingInfo[] USING_IP_LISTS_REQUIRING_AGENT_UPDATE = new IHostSettingInfo[] {
        packetlogIgnore, trafficAnalysisAnalyze, trafficAnalysisIgnore };
}

/*
 * Wraps the property map of an application control event, read through typed getters keyed by
 * stored column names, and turns it into localized display, CSV and notification forms.
 * populateSummaryFields must run first: for the session locale it resolves the host name, ruleset
 * name, tags, labels for operation and block reason, and the per-file columns, then sets
 * summaryFieldsPopulated so the getSummary accessors can be read. The static VALUES_TO_DB_VALUES
 * table links label resources to stored codes, and dbValueToSummaryString searches it in reverse
 * to label a code. toCSVHeader and toCSV write matching 18-column rows. getJsonEventForSns copies
 * raw fields, summary text and API descriptions into a new event.
 */
package com.pelsavio.ds.appcontrol.events;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.util.DateUtilities;
import com.dranotix.manager.core.db.EventObject;
import com.dranotix.manager.core.notifications.ISnsEvent;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.core.tagging.TagSummaryProvider;
import com.dranotix.manager.core.util.HostNameProvider;
import com.pelsavio.ds.appcontrol.AppControlPluginConstants;
import com.pelsavio.ds.appcontrol.events.AppControlEventConstants.BlockReason;
import com.pelsavio.ds.appcontrol.events.AppControlEventConstants.OperationType;
import com.pelsavio.ds.appcontrol.util.AppControlNameProvider;
import com.pelsavio.ds.events.api.EventProperties;
import com.pelsavio.ds.events.api.EventType;
import com.pelsavio.ds.platform.objects.PlatformAssetPaths;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.utils.io.CsvWriter;
import com.pelsavio.manager.core.events.JSONEvent;

import java.sql.SQLException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang3.StringUtils;

/**
 * An application control event.
 * <p />
 * Aggregated events do not carry per-file fields such as path or hashes; their summary values
 * show "not available" instead. Summary values are only set after populateSummaryFields is called.
 */
public class AppControlJSONEvent extends JSONEvent implements ISnsEvent {

    /**
     * Attribute names under which getJsonEventForSns publishes the strings that
     * populateAPIDescriptions computes.
     */
    private static final String ACTION_REASON_DESC_ATTRIBUTE_NAME = "ActionReasonDesc";
    private static final String OPERATION_DESC_ATTRIBUTE_NAME = "OperationDesc";

    // Exposed only as an unmodifiable view.
    private static final Map<String, Map<Resource, String>> VALUES_TO_DB_VALUES = new HashMap<String, Map<Resource, String>>();

    /**
     * The returned view blocks changes to the outer map only; each value is the inner map that the
     * static block built.
     */
    public static Map<String, Map<Resource, String>> getValuesToDbValues() {
        return Collections.unmodifiableMap(VALUES_TO_DB_VALUES);
    }

    static {
        // Keyed by summary field name, each inner map goes from a label resource to the stored
        // value it stands for. A null value, as here for the unknown host name, means the label
        // has no stored value.
        final Map<Resource, String> hostnameMap = new HashMap<Resource, String>();
        hostnameMap.put(PlatformResources.UNKNOWN_HOSTNAME, null);
        VALUES_TO_DB_VALUES.put("summaryHostname", hostnameMap);

        final Map<Resource, String> eventMap = new HashMap<Resource, String>();
        // The three event labels are chosen by block reason code, and populateSummaryFields picks
        // among them from the operation and block reason.
        eventMap.put(new Resource(AppControlPluginConstants.NAMESPACE, "appControlEvents.event.knownBlocked"), AppControlEventConstants.BlockReason.BLOCK_REASON_BLACKLISTED.asString());
        eventMap.put(new Resource(AppControlPluginConstants.NAMESPACE, "appControlEvents.event.unknownBlocked"), AppControlEventConstants.BlockReason.BLOCK_REASON_UNKNOWN.asString());
        eventMap.put(new Resource(AppControlPluginConstants.NAMESPACE, "appControlEvents.event.unknownExecuted"), AppControlEventConstants.BlockReason.BLOCK_REASON_NOT_IN_WHITELIST.asString());
        VALUES_TO_DB_VALUES.put("summaryEvent", eventMap);

        final Map<Resource, String> rulesetMap = new HashMap<Resource, String>();
        // The "not assigned" ruleset label has no stored value; getSummaryReason returns it when
        // the ruleset ID is null or not positive.
        rulesetMap.put(new Resource(AppControlPluginConstants.NAMESPACE, "all.notAssignedAppControlRuleSet"), null);
        VALUES_TO_DB_VALUES.put("summaryRuleset", rulesetMap);

        final Map<Resource, String> originMap = new HashMap<Resource, String>();
        // One entry per origin code, stored as its decimal string; origin 3, for example, gives
        // the value "3".
        for (int origin : EventObject.ALL_ORIGINS) {
            originMap.put(PlatformResources.getOriginResource(origin), String.valueOf(origin));
        }
        VALUES_TO_DB_VALUES.put("summaryOrigin", originMap);

        final Map<Resource, String> operationMap = new HashMap<Resource, String>();
        operationMap.put(new Resource(AppControlPluginConstants.NAMESPACE, "operationType.blocked"), AppControlEventConstants.OperationType.OPERATION_BLOCKED.asString());
        operationMap.put(new Resource(AppControlPluginConstants.NAMESPACE, "operationType.detectOnly"), AppControlEventConstants.OperationType.OPERATION_DETECT_ONLY.asString());
        operationMap.put(new Resource(AppControlPluginConstants.NAMESPACE, "operationType.unknown"), AppControlEventConstants.OperationType.OPERATION_UNKNOWN.asString());
        VALUES_TO_DB_VALUES.put("summaryOperation", operationMap);

        final Map<Resource, String> blockReasonMap = new HashMap<Resource, String>();
        blockReasonMap.put(new Resource(AppControlPluginConstants.NAMESPACE, "blockReason.blacklisted"), AppControlEventConstants.BlockReason.BLOCK_REASON_BLACKLISTED.asString());
        blockReasonMap.put(new Resource(AppControlPluginConstants.NAMESPACE, "blockReason.notWhitelisted"), AppControlEventConstants.BlockReason.BLOCK_REASON_NOT_IN_WHITELIST.asString());
        blockReasonMap.put(new Resource(AppControlPluginConstants.NAMESPACE, "blockReason.unknown"), AppControlEventConstants.BlockReason.BLOCK_REASON_UNKNOWN.asString());
        VALUES_TO_DB_VALUES.put("summaryBlockReason", blockReasonMap);
    }

    /**
     * Tags the event as APPCONTROL and hands the property map to JSONEvent, which the getters
     * below read by key.
     */
    public AppControlJSONEvent(Map<String, Object> properties) {
        super(EventType.APPCONTROL.toString(), properties);
    }

    /**
     * Reads the same "AppControlEventID" property as getAppControlEventID, but as a plain Number.
     */
    public Number getID() {
        return getPropertyAsNumber("AppControlEventID");
    }

    public Long getAppControlEventID() {
        return getPropertyAsLong("AppControlEventID");
    }

    public Date getLogDate() {
        return getPropertyAsDate("LogDate");
    }

    public Integer getHostID() {
        return getPropertyAsInteger("HostID");
    }

    public Long getRulesetID() {
        return getPropertyAsLong("ACRulesetID");
    }

    public Short getHostAssetValue() {
        return getPropertyAsShort("HostAssetValue");
    }

    public String getPath() {
        return getPropertyAsString("Path");
    }

    public String getFilename() {
        return getPropertyAsString("FileName");
    }

    public Long getSize() {
        return getPropertyAsLong("FileSize");
    }

    public String getSHA256() {
        return getPropertyAsString("SHA256");
    }

    public String getSHA1() {
        return getPropertyAsString("SHA1");
    }

    public String getMD5() {
        return getPropertyAsString("MD5");
    }

    /**
     * Converts the stored integer code to an OperationType through fromValue, so callers get the
     * enum and not the raw code.
     */
    public OperationType getOperation() {
        return OperationType.fromValue(getPropertyAsInteger("Operation"));
    }

    /**
     * Converts the stored integer code to a BlockReason through fromValue.
     */
    public BlockReason getBlockReason() {
        return BlockReason.fromValue(getPropertyAsInteger("BlockReason"));
    }

    public String getProcessName() {
        return getPropertyAsString("ProcessName");
    }

    public String getUser() {
        return getPropertyAsString("UserName");
    }

    public String getUserId() {
        return getPropertyAsString("UserID");
    }

    public String getGroup() {
        return getPropertyAsString("GroupName");
    }

    public String getGroupId() {
        return getPropertyAsString("GroupID");
    }

    public Integer getProcessId() {
        return getPropertyAsInteger("ProcessID");
    }

    public Integer getRepeatCount() {
        return getPropertyAsInteger("RepeatCount");
    }

    public Short getAggregationType() {
        return getPropertyAsShort("AggregationType");
    }

    /**
     * Picks the separator from the first character of the path. "/usr/bin" with "ls" gives
     * "/usr/bin/ls". "C:\Windows" with "cmd.exe" gives "C:\Windows\cmd.exe".
     */
    public String getCanonicalFile() {
        if (getPath().startsWith("/")) {
            return getPath() + "/" + getFilename();
        }
        return getPath() + "\\" + getFilename();
    }

    // Denormalized host fields
    public String getHostAgentGUID() {
        // These getters read host fields stored on the event itself; hostFieldsAreDenormalized
        // treats a non-empty agent GUID as the sign that they are present.
        return getPropertyAsString("HostAgentGUID");
    }

    public String getHostAgentVersion() {
        return getPropertyAsString("HostAgentVersion");
    }

    public Integer getHostGroupID() {
        return getPropertyAsInteger("HostGroupID");
    }

    public String getHostGroupName() {
        return getPropertyAsString("HostGroupName");
    }

    public String getHostInstanceID() {
        return getPropertyAsString("HostInstanceID");
    }

    public String getHostName() {
        return getPropertyAsString("HostName");
    }

    public String getHostCloudRegion() {
        return getPropertyAsString("HostCloudRegion");
    }

    public String getHostCloudType() {
        return getPropertyAsString("HostCloudType");
    }

    public String getHostOS() {
        return getPropertyAsString("HostOS");
    }

    public String getHostOwnerID() {
        return getPropertyAsString("HostOwnerID");
    }

    public Integer getHostSecurityPolicyID() {
        return getPropertyAsInteger("HostSecurityPolicyID");
    }

    public String getHostSecurityPolicyName() {
        return getPropertyAsString("HostSecurityPolicyName");
    }

    public String getHostVCUUID() {
        return getPropertyAsString("HostVCUUID");
    }

    public String getTags() {
        return getPropertyAsString("Tags");
    }

    public String getIcon() {
        // Aggregation type 0 is a normal event, 1 is a multi-event and 2 is aggregated; any other
        // code falls back to the normal event icon.
        String Icon = "";
        switch (getAggregationType()) {
            case 0: // Normal
                Icon = PlatformAssetPaths.ICON_EVENT.getEffectivePath();
                break;
            case 1: // MultiEvent
                Icon = PlatformAssetPaths.ICON_MULTI_EVENT.getEffectivePath();
                break;
            case 2: // Aggregated
                Icon = PlatformAssetPaths.ICON_AGGREGATED_EVENT.getEffectivePath();
                break;
            default:
                Icon = PlatformAssetPaths.ICON_EVENT.getEffectivePath();
                break;
        }

        return Icon;
    }

    // BEGIN SUMMARY FIELDS
    private String apiActionReasonStr;
    /**
     * Both API strings stay null until populateAPIDescriptions runs.
     */
    private String apiOperationStr;

    /**
     * Set only by the host lookup branch of populateSummaryFields, so it stays false for forwarded
     * events whose host fields are denormalized.
     */
    private boolean hostIdExists = false;

    public String getSummaryLogDate() {
        // Each getSummary accessor runs the inherited populated check first, because these values
        // are filled in only by populateSummaryFields.
        validateSummaryFieldsPopulated();
        return summaryLogDate;
    }

    public String getSummaryHostname() {
        validateSummaryFieldsPopulated();
        return summaryHostname;
    }

    public String getSummaryChangeRules() {
        validateSummaryFieldsPopulated();
        return summaryChangeRules;
    }

    public String getSummaryOperation() {
        validateSummaryFieldsPopulated();
        return summaryOperation;
    }

    public String getSummaryRuleset() {
        validateSummaryFieldsPopulated();
        return summaryRuleset;
    }

    public String getSummaryBlockReason() {
        validateSummaryFieldsPopulated();
        return summaryBlockReason;
    }

    public String getSummaryEvent() {
        validateSummaryFieldsPopulated();
        return summaryEvent;
    }

    public String getApiActionReasonStr() {
        return apiActionReasonStr;
    }

    public String getApiOperationStr() {
        return apiOperationStr;
    }

    /**
     * Defaults that hold until populateSummaryFields runs. summaryIconTooltip keeps its empty
     * default when the repeat count is 1 or less.
     */
    private Integer summaryProcessID = null;
    private String summaryRuleset = null;
    private Long summarySize = null;
    private String summaryEvent = "";
    private String summaryOperation = "";
    private String summaryBlockReason = "";
    private String summaryChangeRules = "";
    private String summaryIconTooltip = "";
    private String summaryFileName = "";
    private String summaryPath = "";
    private String summarySHA256 = "";
    private String summarySHA1 = "";
    private String summaryMD5 = "";
    private String summaryProcessName = "";
    private String summaryGroup = "";
    private String summaryGroupID = "";
    private String summaryUser = "";
    private String summaryUserID = "";

    public Integer getSummaryProcessID() {
        validateSummaryFieldsPopulated();
        return summaryProcessID;
    }

    public String getSummaryFileName() {
        validateSummaryFieldsPopulated();
        return summaryFileName;
    }

    public String getSummaryPath() {
        validateSummaryFieldsPopulated();
        return summaryPath;
    }

    public String getSummarySHA256() {
        validateSummaryFieldsPopulated();
        return summarySHA256;
    }

    public String getSummarySHA1() {
        validateSummaryFieldsPopulated();
        return summarySHA1;
    }

    public String getSummaryMD5() {
        validateSummaryFieldsPopulated();
        return summaryMD5;
    }

    public String getSummaryProcessName() {
        validateSummaryFieldsPopulated();
        return summaryProcessName;
    }

    public String getSummaryGroup() {
        validateSummaryFieldsPopulated();
        return summaryGroup;
    }

    public String getSummaryGroupID() {
        validateSummaryFieldsPopulated();
        return summaryGroupID;
    }

    public String getSummaryIconTooltip() {
        validateSummaryFieldsPopulated();
        return summaryIconTooltip;
    }

    public String getSummaryUser() {
        validateSummaryFieldsPopulated();
        return summaryUser;
    }

    public String getSummaryUserID() {
        validateSummaryFieldsPopulated();
        return summaryUserID;
    }

    public Long getSummarySize() {
        validateSummaryFieldsPopulated();
        return summarySize;
    }

    @Override
    public String getSummaryReason() {
        // summaryRuleset and summaryReason get the same value in populateSummaryFields, so either
        // can be returned.
        validateSummaryFieldsPopulated();
        // the ruleset summary already falls back to the stored reason
        return getSummaryRuleset();
    }

    /**
     * Reflects the host provider's doesExist answer from the last lookup run by
     * populateSummaryFields.
     */
    public boolean hostIdExists() {
        return hostIdExists;
    }

    public void populateSummaryFields(HostNameProvider hnp, AppControlNameProvider rulesetPropertiesProvider, TagSummaryProvider tg, TNSession session) throws SQLException {
        // Shortcut for the display path, with forEventForwarding set to false so host, ruleset and
        // tags are always looked up.
        populateSummaryFields(hnp, rulesetPropertiesProvider, tg, false, session);
    }

    /**
     * Populates the summary String fields for the session's locale. Summary fields are not set when
     * the event is created, so this must be called before they are read.
     */
    public void populateSummaryFields(HostNameProvider hnp, AppControlNameProvider np, TagSummaryProvider tg, boolean forEventForwarding, TNSession session) throws SQLException {
        // The session supplies the locale for every label and also formats the log date with
        // seconds.
        final Locale locale = session.getLocale();
        summaryLogDate = DateUtilities.getDatetimeWithSeconds(session, getLogDate());
        // A forwarded event whose agent GUID is stored uses its stored HostName with no provider
        // call. Every other case asks the provider by host ID and passes the stored name as the
        // third argument.
        if (forEventForwarding && hostFieldsAreDenormalized()) {
            summaryHostname = getHostName();
        } else { // Not forwarding, or the host fields are not denormalized: look up the host.
            final Integer hostID = getHostID();
            summaryHostname = hnp.getName(hostID, locale, getHostName());
            if (hnp.doesExist(hostID)) {
                hostIdExists = true;
            }
        }
        // Both the reason and the ruleset column take the name resolved by getSummaryReason, which
        // differs for forwarding, global and unassigned rulesets.
        summaryReason = getSummaryReason(np, locale, forEventForwarding);
        summaryRuleset = summaryReason;

        // Stored tags are only used when forwarding and only when non-empty; otherwise
        // populateTags resolves them through the tag provider.
        if (forEventForwarding && !StringUtils.isEmpty(getTags())) {
            // When doing event forwarding, transmit the tags in the cache, which might be stale
            summaryTags = getTags();
        } else {
            populateTags(tg, session);
        }

        // An event repeated more than once, for example five times, gets a tooltip built from the
        // "aggregatedEvent" resource with 5 as its argument.
        if (getRepeatCount() > 1) {
            ResourceManager rm = ResourceManager.getInstance(locale, AppControlPluginConstants.NAMESPACE);
            summaryIconTooltip = rm.format("all.appControlEvent.aggregatedEvent", new Object[]{getRepeatCount()});
        }

        summaryOrigin = PlatformResources.getOriginResource(getOrigin()).getString(locale);

        // Reverse lookup from the operation code to its label; when no entry matches, the result
        // is null and the "unknown" label is used instead.
        summaryOperation = dbValueToSummaryString(VALUES_TO_DB_VALUES.get("summaryOperation"), getOperation().asString(), locale);
        if (summaryOperation == null) {
            summaryOperation = Resource.getString(AppControlPluginConstants.NAMESPACE, locale, "operationType.unknown");
        }

        // Detect-only events were not blocked, so they get the "not applicable" block reason
        // whatever code is stored.
        if (OperationType.OPERATION_DETECT_ONLY.equals(getOperation())) {
            summaryBlockReason = Resource.getString(AppControlPluginConstants.NAMESPACE, locale, "blockReason.na");
        } else {
            summaryBlockReason = dbValueToSummaryString(VALUES_TO_DB_VALUES.get("summaryBlockReason"), getBlockReason().asString(), locale);
            if (summaryBlockReason == null) {
                summaryBlockReason = Resource.getString(AppControlPluginConstants.NAMESPACE, locale, "blockReason.unknown");
            }
        }

        // Blocked with reason BLACKLISTED gives the knownBlocked label. Blocked with any other
        // reason gives unknownBlocked. Any operation other than blocked gives unknownExecuted.
        if (OperationType.OPERATION_BLOCKED.equals(getOperation())) {
            if (BlockReason.BLOCK_REASON_BLACKLISTED.equals(getBlockReason())) {
                summaryEvent = dbValueToSummaryString(VALUES_TO_DB_VALUES.get("summaryEvent"), BlockReason.BLOCK_REASON_BLACKLISTED.asString(), locale);
            } else {
                summaryEvent = dbValueToSummaryString(VALUES_TO_DB_VALUES.get("summaryEvent"), BlockReason.BLOCK_REASON_UNKNOWN.asString(), locale);
            }
        } else {
            summaryEvent = dbValueToSummaryString(VALUES_TO_DB_VALUES.get("summaryEvent"), BlockReason.BLOCK_REASON_NOT_IN_WHITELIST.asString(), locale);
        }

        // Aggregation type 2 means aggregated: per-file columns show "not available", and process
        // ID and size become 0 so they are not null.
        if (getAggregationType().equals(new Short((short) 2))) {
            summaryFileName = Resource.getString(AppControlPluginConstants.NAMESPACE, locale, "appControlEvents.column.notAvailable");
            summaryPath = Resource.getString(AppControlPluginConstants.NAMESPACE, locale, "appControlEvents.column.notAvailable");
            summarySHA256 = Resource.getString(AppControlPluginConstants.NAMESPACE, locale, "appControlEvents.column.notAvailable");
            summarySHA1 = Resource.getString(AppControlPluginConstants.NAMESPACE, locale, "appControlEvents.column.notAvailable");
            summaryMD5 = Resource.getString(AppControlPluginConstants.NAMESPACE, locale, "appControlEvents.column.notAvailable");
            summaryProcessName = Resource.getString(AppControlPluginConstants.NAMESPACE, locale, "appControlEvents.column.notAvailable");
            summaryGroup = Resource.getString(AppControlPluginConstants.NAMESPACE, locale, "appControlEvents.column.notAvailable");
            summaryGroupID = Resource.getString(AppControlPluginConstants.NAMESPACE, locale, "appControlEvents.column.notAvailable");
            summaryChangeRules = Resource.getString(AppControlPluginConstants.NAMESPACE, locale, "appControlEvents.column.notAvailable");
            summaryUser = Resource.getString(AppControlPluginConstants.NAMESPACE, locale, "appControlEvents.column.notAvailable");
            summaryUserID = Resource.getString(AppControlPluginConstants.NAMESPACE, locale, "appControlEvents.column.notAvailable");
            summaryProcessID = new Integer(0);
            summarySize = 0L;
        } else {
            // Non-aggregated events copy the stored per-file values as they are, so these columns
            // may hold null when a property is absent.
            summaryFileName = getFilename();
            summaryPath = getPath();
            summarySHA256 = getSHA256();
            summarySHA1 = getSHA1();
            summaryMD5 = getMD5();
            summaryProcessName = getProcessName();
            summaryGroup = getGroup();
            summaryGroupID = getGroupId();
            summaryProcessID = getProcessId();
            summaryUser = getUser();
            summaryUserID = getUserId();
            summarySize = getSize();

            // Events of the global ruleset get no change-rule link.
            if (rulesetIdIsValid() && np.isGlobalRuleset(getRulesetID(), locale)) {
                summaryChangeRules = Resource.getString(AppControlPluginConstants.NAMESPACE, locale, "appControlEvents.changeRule.na");
            } else {
                summaryChangeRules = generateChangeRuleHTML(locale, session);
            }

        }

        // Set last, so the populated check only passes once every summary field above has been
        // assigned.
        summaryFieldsPopulated = true;
    }

    /**
     * Forwarding with a stored reason returns it with no provider call. A positive ruleset ID
     * gives the provider's name, with the stored reason passed along, except that the global
     * ruleset outside forwarding gets its localized global name. Any other ID gives the "not
     * assigned" label.
     */
    private String getSummaryReason(AppControlNameProvider np, final Locale locale, boolean forEventForwarding) {
        if (forEventForwarding && !StringUtils.isEmpty(getReason())) {
            return getReason();    // Forwarded events use the stored reason without lookups
        }

        Long rulesetID = getRulesetID();
        if (rulesetIdIsValid()) {
            // With forwarding on, isGlobalRuleset is never asked, so the global ruleset is named
            // by the provider like any other.
            if (forEventForwarding || !np.isGlobalRuleset(rulesetID, locale)) {
                return np.getName(rulesetID, locale, getReason());    // Use known ruleset value or the latest known
            } else {
                return Resource.getString(AppControlPluginConstants.NAMESPACE, locale, "all.appControlRulesets.global.name");
            }
        } else {
            return Resource.getString(AppControlPluginConstants.NAMESPACE, locale, "all.notAssignedAppControlRuleSet");
        }
    }

    public void populateAPIDescriptions() {
        // Reset first, because the early return below relies on a null reason to show that the
        // operation switch left it unset.
        apiActionReasonStr = null;

        // Detect-only sets both strings, with reason "notWhitelisted", and returns early. Blocked
        // sets only the operation, so the reason comes from the block reason switch. Any other
        // operation becomes "unknown" and also falls through.
        switch (getOperation()) {
            case OPERATION_DETECT_ONLY:
                apiOperationStr = "detectOnly";
                apiActionReasonStr = "notWhitelisted";
                break;

            case OPERATION_BLOCKED:
                apiOperationStr = "blocked";
                break;

            default:
                apiOperationStr = "unknown";
                break;
        }

        if (apiActionReasonStr != null) {
            return;
        }

        // For example, a blocked event with reason BLACKLISTED ends as "blocked" and
        // "blacklisted"; unmatched codes become "unknown".
        switch (getBlockReason()) {
            case BLOCK_REASON_BLACKLISTED:
                apiActionReasonStr = "blacklisted";
                break;

            case BLOCK_REASON_NOT_IN_WHITELIST:
                apiActionReasonStr = "notWhitelisted";
                break;

            default:
                apiActionReasonStr = "unknown";
                break;
        }
    }

    /**
     * Column count and order must match toCSV exactly: both build an array of 18 cells, and adding
     * a column means changing both arrays.
     */
    public static void toCSVHeader(CsvWriter writer, Locale locale) throws Exception {
        ResourceManager rm = ResourceManager.getInstance(locale, AppControlPluginConstants.NAMESPACE);
        final String[] s = new String[18];
        int p = 0;
        s[p++] = rm.getString("appControlEvents.column.summaryLogDate");
        s[p++] = rm.getString("appControlEvents.column.summaryHostname");
        s[p++] = rm.getString("appControlEvents.column.summaryEvent");
        s[p++] = rm.getString("appControlEvents.column.operation");
        s[p++] = rm.getString("appControlEvents.column.blockReason");
        s[p++] = rm.getString("appControlEvents.column.imagePath");
        s[p++] = rm.getString("appControlEvents.column.imageName");
        s[p++] = rm.getString("appControlEvents.column.user");
        s[p++] = rm.getString("appControlEvents.column.group");
        s[p++] = rm.getString("appControlEvents.column.processName");
        s[p++] = rm.getString("appControlEvents.column.imageHash.sha256");
        s[p++] = rm.getString("appControlEvents.column.imageHash.sha1");
        s[p++] = rm.getString("appControlEvents.column.imageHash.md5");
        s[p++] = rm.getString("appControlEvents.column.summaryRuleset");
        s[p++] = rm.getString("appControlEvents.column.tags");
        s[p++] = rm.getString("appControlEvents.column.summaryOrigin");
        s[p++] = rm.getString("appControlEvents.column.size");
        s[p++] = rm.getString("appControlEvents.column.repeatCount");
        writer.writeLine(s);
    }

    /**
     * Reads several getSummary values, so populateSummaryFields must have run. Path, name, user,
     * group, process and hashes come from the raw properties, not from the summary versions.
     */
    public void toCSV(CsvWriter out) throws Exception {
        final String[] s = new String[18];
        int p = 0;
        s[p++] = getSummaryLogDate();
        s[p++] = getSummaryHostname();
        s[p++] = getSummaryEvent();
        s[p++] = getSummaryOperation();
        s[p++] = getSummaryBlockReason();
        s[p++] = getPath();
        s[p++] = getFilename();
        s[p++] = getUser();
        s[p++] = getGroup();
        s[p++] = getProcessName();
        s[p++] = getSHA256();
        s[p++] = getSHA1();
        s[p++] = getMD5();
        s[p++] = getSummaryRuleset();
        s[p++] = getSummaryTags();
        s[p++] = getSummaryOrigin();
        // Size and repeat count are written with toString, so both properties must be present.
        s[p++] = getSize().toString();
        s[p++] = getRepeatCount().toString();
        out.writeLine(s);
    }

    /**
     * Gets a JSON event fit for sending to SNS,
     * this contains all appcontrol fields.
     */
    public JSONEvent getJsonEventForSns() {
        // Run first so the two API description fields added at the end are filled. The summary
        // values used below also need populateSummaryFields to have run.
        populateAPIDescriptions();
        Map<String, Object> fields = new HashMap<String, Object>();

        // Most keys match the property names the getters read, so the new event's fields line up
        // with this event's stored columns. Operation and block reason go out as integer codes.
        addField(fields, "EventID", getAppControlEventID());
        addField(fields, "OriginString", getSummaryOrigin());
        addField(fields, "Action", getSummaryEvent());
        addField(fields, "Tags", getSummaryTags());
        addField(fields, "AggregationType", getAggregationType());
        addField(fields, "Reason", getSummaryReason());
        addField(fields, "Hostname", getSummaryHostname());
        addField(fields, "BlockReason", getBlockReason().asInteger());
        addField(fields, "FileName", getFilename());
        addField(fields, "FileSize", getSize());
        addField(fields, "GroupName", getGroup());
        addField(fields, "GroupID", getGroupId());
        addField(fields, "HostAssetValue", getHostAssetValue());
        addField(fields, "HostID", getHostID());
        addField(fields, "LogDate", getLogDate());
        addField(fields, "MD5", getMD5());
        addField(fields, "Operation", getOperation().asInteger());
        addField(fields, "Origin", getOrigin());
        addField(fields, "Path", getPath());
        addField(fields, "ProcessID", getProcessId());
        addField(fields, "ProcessName", getProcessName());
        addField(fields, "RepeatCount", getRepeatCount());
        addField(fields, "ACRulesetID", getRulesetID());
        addField(fields, "SHA1", getSHA1());
        addField(fields, "SHA256", getSHA256());
        addField(fields, "UserName", getUser());
        addField(fields, "UserID", getUserId());
        // denormalized host fields
        addField(fields, "HostAgentGUID", getHostAgentGUID());
        addField(fields, "HostAgentVersion", getHostAgentVersion());
        addField(fields, "HostCloudRegion", getHostCloudRegion());
        addField(fields, "HostCloudType", getHostCloudType());
        addField(fields, "HostGroupID", getHostGroupID());
        addField(fields, "HostGroupName", getHostGroupName());
        addField(fields, "HostInstanceID", getHostInstanceID());
        addField(fields, "HostOS", getHostOS());
        addField(fields, "HostOwnerID", getHostOwnerID());
        addField(fields, "HostSecurityPolicyID", getHostSecurityPolicyID());
        addField(fields, "HostSecurityPolicyName", getHostSecurityPolicyName());
        addField(fields, "HostVCUUID", getHostVCUUID());

        // api action reasons and description
        addField(fields, ACTION_REASON_DESC_ATTRIBUTE_NAME, getApiActionReasonStr());
        addField(fields, OPERATION_DESC_ATTRIBUTE_NAME, getApiOperationStr());

        // A plain JSONEvent of the same APPCONTROL type, built from the collected fields and
        // separate from this event's own property map.
        return new JSONEvent(EventType.APPCONTROL.toString(), fields);
    }

    /**
     * Scans the inner map for an entry whose stored value equals the given code and returns that
     * entry's label for the locale. It returns null when the map is null or nothing matches. If
     * two labels shared one code, HashMap order would decide which is returned.
     */
    private String dbValueToSummaryString(final Map<Resource, String> valuesToDBValues, final String value, final Locale locale) {
        if (valuesToDBValues != null) {
            for (Entry<Resource, String> entry : valuesToDBValues.entrySet()) {
                if (entry.getValue().equals(value)) {
                    return entry.getKey().getString(locale);
                }
            }
        }
        // no entry maps to the given db value
        return null;
    }

    private String generateChangeRuleHTML(Locale locale, TNSession session) {
        String changeRuleLink = "";
        // A user who may view drift but not review it gets the view-only link text; everyone else,
        // with or without view permission, gets the standard link text.
        if (Security.can(session.getContext(), AppControlPluginConstants.APP_CONTROL_DRIFT_VIEW) && !Security.can(session.getContext(), AppControlPluginConstants.APP_CONTROL_DRIFT_REVIEW)) {
            changeRuleLink = Resource.getString(AppControlPluginConstants.NAMESPACE, locale, "appControlEvents.changeRule.viewLink");
        } else {
            changeRuleLink = Resource.getString(AppControlPluginConstants.NAMESPACE, locale, "appControlEvents.changeRule.link");
        }
        StringBuilder sb = new StringBuilder();
        // The anchor calls doChangeRuleLinkView on click; only its text changes with the user's
        // permissions.
        sb.append("<a id=\"changeRule_Link\" href=\"#\" onclick=\" doChangeRuleLinkView() \">");
        sb.append(changeRuleLink);
        sb.append("</a>");
        return sb.toString();
    }

    private boolean hostFieldsAreDenormalized() {
        // A non-empty agent GUID is taken to mean that the HostName and other host fields are
        // stored on the event.
        return !StringUtils.isEmpty(getHostAgentGUID());
    }

    private boolean rulesetIdIsValid() {
        Long rulesetID = getRulesetID();
        // Null, zero and negative IDs all count as "no ruleset", for example 0 or -1.
        return rulesetID != null && rulesetID.intValue() > 0;
    }

    /**
     * Calls the no-argument superclass constructor implicitly, then installs the given properties
     * for the getters to read.
     */
    public AppControlJSONEvent(EventProperties ep) {
        setProperties(ep.getProperties());
    }

}

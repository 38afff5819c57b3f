/*
 * Wraps a log inspection event's property map and turns it into display, CSV and SNS forms. The
 * constructor copies the raw properties from EventProperties, and typed getters read each one back
 * by key. populateSummaryFields must run before the summary getters and the outputs that use them.
 * It resolves the localized date, host name, rule name, tags, rank, severity and origin into
 * summary fields and marks the event as populated. toCSV writes its 29 values in the same order as
 * the 29 headings from writeHeaderRow, and getJsonEventForSns gathers summary and raw fields into
 * a new JSONEvent of the log inspection type.
 */
package com.pelsavio.ds.loginspection.events;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.util.DateUtilities;
import com.dranotix.manager.core.notifications.ISnsEvent;
import com.dranotix.manager.core.tagging.TagSummaryProvider;
import com.dranotix.manager.core.util.HostNameProvider;
import com.pelsavio.ds.events.api.EventProperties;
import com.pelsavio.ds.events.api.EventType;
import com.pelsavio.ds.loginspection.LogInspectionPluginConstants;
import com.pelsavio.ds.loginspection.util.LogInspectionNameProvider;
import com.pelsavio.ds.platform.objects.PlatformAssetPaths;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.utils.io.CsvWriter;
import com.pelsavio.manager.core.events.JSONEvent;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Every getter reads the inherited property map, so values are only as typed as the helpers make
 * them. The summary state is filled once per populateSummaryFields call.
 */
public class LogInspectionJSONEvent extends JSONEvent implements ISnsEvent {


    protected static final Log log = LogFactory.getLog(LogInspectionJSONEvent.class);

    /**
     * Level bands as integers; the shown code uses only MINIMUM and MAXIMUM, to decide whether a
     * level has its own localized severity text. MINIMUM and LOW share the value 0.
     */
    public static final int OSSEC_LEVEL_MINIMUM = 0;
    public static final int OSSEC_LEVEL_LOW = 0;
    public static final int OSSEC_LEVEL_MEDIUM = 4;
    public static final int OSSEC_LEVEL_HIGH = 8;
    public static final int OSSEC_LEVEL_CRITICAL = 12;
    public static final int OSSEC_LEVEL_MAXIMUM = 15;

    /**
     * Both start false and are only ever set to true, by populateSummaryFields, when the name
     * provider reports the id as existing. A forwarded event that keeps its stored host name
     * leaves hostIdExists false.
     */
    private boolean hostIdExists = false;
    private boolean logInspectionRuleIdExists = false;

    /**
     * Summary fields filled in by populateSummaryFields().
     */
    private String summaryRuleMatched = "";
    /**
     * Start as empty strings, so before population they hold "" rather than null, though their
     * getters check population first.
     */
    private String summaryRank = "";
    private String summarySeverity = "";

    /**
     * The event holds whatever map ep returns; nothing here validates which keys are present.
     */
    public LogInspectionJSONEvent(EventProperties ep) {
        setProperties(ep.getProperties());
    }

    /**********************************************************************************/
    /************************************ Getters *************************************/
    /**********************************************************************************/

    public Long getLogInspectionEventID() {
        // Returns null when the property is absent, as do the other getters here that wrap a
        // getPropertyAs helper.
        return getPropertyAsLong("LogInspectionEventID");
    }

    public Date getLogDate() {
        return getPropertyAsDate("LogDate");
    }

    /**
     * Satisfies the inherited contract, so callers working with the base type get the host id from
     * the "HostID" property.
     */
    @Override
    public Integer getHostID() {
        return getPropertyAsInteger("HostID");
    }

    public Integer getLogInspectionRuleID() {
        return getPropertyAsInteger("LogInspectionRuleID");
    }

    // *************************** OSSEC specific fields ****************************

    public Integer getOSSECRuleID() {
        return getPropertyAsInteger("OSSEC_RuleID");
    }

    public Integer getOSSECLevel() {
        return getPropertyAsInteger("OSSEC_Level");
    }

    public String getOSSECGroups() {
        return getPropertyAsString("OSSEC_Groups");
    }

    public String getOSSECHostname() {
        return getPropertyAsString("OSSEC_Hostname");
    }

    public String getOSSECProgramName() {
        return getPropertyAsString("OSSEC_ProgramName");
    }

    public String getOSSECLog() {
        return getPropertyAsString("OSSEC_Log");
    }

    public String getOSSECLocation() {
        return getPropertyAsString("OSSEC_Location");
    }

    public String getOSSECSourceIP() {
        return getPropertyAsString("OSSEC_SourceIP");
    }

    public String getOSSECSourcePort() {
        return getPropertyAsString("OSSEC_SourcePort");
    }

    public String getOSSECDestinationIP() {
        return getPropertyAsString("OSSEC_DestinationIP");
    }

    public String getOSSECDestinationPort() {
        return getPropertyAsString("OSSEC_DestinationPort");
    }

    public String getOSSECProtocol() {
        return getPropertyAsString("OSSEC_Protocol");
    }

    public String getOSSECAction() {
        return getPropertyAsString("OSSEC_Action");
    }

    public String getOSSECSourceUser() {
        return getPropertyAsString("OSSEC_SourceUser");
    }

    public String getOSSECDestinationUser() {
        return getPropertyAsString("OSSEC_DestinationUser");
    }

    public String getOSSECID() {
        return getPropertyAsString("OSSEC_ID");
    }

    public String getOSSECStatus() {
        return getPropertyAsString("OSSEC_Status");
    }

    public String getOSSECCommand() {
        return getPropertyAsString("OSSEC_Command");
    }

    public String getOSSECURL() {
        return getPropertyAsString("OSSEC_URL");
    }

    public String getOSSECData() {
        return getPropertyAsString("OSSEC_Data");
    }

    public String getOSSECSystemName() {
        return getPropertyAsString("OSSEC_SystemName");
    }

    public String getOSSECFullLog() {
        return getPropertyAsString("OSSEC_FullLog");
    }

    // ******************************************************************************

    public Integer getRank() {
        return getPropertyAsInteger("Rank");
    }

    public Short getHostAssetValue() {
        return getPropertyAsShort("HostAssetValue");
    }

    public String getOSSECDescription() {
        return getPropertyAsString("OSSEC_Description");
    }

    public String getHostName() {
        return getPropertyAsString("HostName");
    }

    public String getTags() {
        return getPropertyAsString("Tags");
    }

    public Integer getHostGroupID() {
        return getPropertyAsInteger("HostGroupID");
    }

    public String getHostGroupName() {
        return getPropertyAsString("HostGroupName");
    }

    public Integer getHostSecurityPolicyID() {
        return getPropertyAsInteger("HostSecurityPolicyID");
    }

    public String getHostSecurityPolicyName() {
        return getPropertyAsString("HostSecurityPolicyName");
    }

    public String getHostInstanceID() {
        return getPropertyAsString("HostInstanceID");
    }

    public String getHostCloudType() {
        return getPropertyAsString("HostCloudType");
    }

    public String getHostCloudRegion() {
        return getPropertyAsString("HostCloudRegion");
    }

    public String getHostOwnerID() {
        return getPropertyAsString("HostOwnerID");
    }

    public String getHostVCUUID() {
        return getPropertyAsString("HostVCUUID");
    }

    public String getHostAgentVersion() {
        return getPropertyAsString("HostAgentVersion");
    }

    public String getHostOS() {
        return getPropertyAsString("HostOS");
    }

    public String getHostAgentGUID() {
        return getPropertyAsString("HostAgentGUID");
    }

    /**
     * True only after populateSummaryFields has looked the host up and the provider confirmed it
     * exists.
     */
    public boolean hostIdExists() {
        return hostIdExists;
    }

    /**
     * True only when a positive rule id was looked up and the provider confirmed it exists.
     */
    public boolean logInspectionRuleIdExists() {
        return logInspectionRuleIdExists;
    }

    /**********************************************************************************/
    /******************************** Summary methods *********************************/
    /**********************************************************************************/

    public Number getID() {
        // Reads the same key as getLogInspectionEventID but as a Number, for callers that need the
        // base type.
        return getPropertyAsNumber("LogInspectionEventID");
    }

    /**
     * Each summary getter calls validateSummaryFieldsPopulated before returning, so it is meant to
     * be read only after populateSummaryFields.
     */
    public String getSummaryRuleMatched() {
        validateSummaryFieldsPopulated();
        return summaryRuleMatched;
    }

    public String getSummaryRank() {
        validateSummaryFieldsPopulated();
        return summaryRank;
    }

    public String getSummarySeverity() {
        validateSummaryFieldsPopulated();
        return summarySeverity;
    }

    /**
     * Populates the summary fields, not for event forwarding.
     */
    public void populateSummaryFields(HostNameProvider hnp,
            LogInspectionNameProvider np, TagSummaryProvider tg, TNSession session)
            throws SQLException {
        // Delegates with forEventForwarding false, so host name, rule name and tags are always
        // resolved through the providers rather than taken from stored values.
        populateSummaryFields(hnp, np, tg, false, session);
    }

    /**
     * Builds every summary value for the session's locale. The steps are independent, but
     * summaryFieldsPopulated is set last, so an exception from a provider leaves the event
     * unmarked.
     */
    public void populateSummaryFields(HostNameProvider hnp,
            LogInspectionNameProvider np, TagSummaryProvider tg,
            boolean forEventForwarding, TNSession session) throws SQLException {

        Locale locale = session.getLocale();
        ResourceManager rm = ResourceManager.getInstance(locale,
                LogInspectionPluginConstants.NAMESPACE);

        // The date is formatted for the session, including seconds.
        summaryLogDate = DateUtilities.getDatetimeWithSeconds(session, getLogDate());

        // Forwarded events with an agent GUID keep the stored host name
        if (forEventForwarding && !StringUtils.isEmpty(getHostAgentGUID())) {
            // Uses the stored host name as is, with no provider call, so hostIdExists stays false
            // on this path.
            summaryHostname = getHostName();
        } else {
            Integer hostID = getHostID();
            // The stored host name is passed as the provider's fallback; whether it is used
            // depends on the provider.
            summaryHostname = hnp.getName(hostID, locale, getHostName());
            // Existence is checked separately from the name lookup, so a fallback name can appear
            // while hostIdExists stays false.
            if (hnp.doesExist(hostID)) {
                hostIdExists = true;
            }
        }

        // The stored reason is the fallback when looking up the rule name
        if (forEventForwarding && !StringUtils.isEmpty(getReason())) {
            // A non-empty stored reason wins only when forwarding; otherwise the rule name is
            // looked up.
            summaryReason = getReason();
        } else {
            Integer logInspectionRuleID = getLogInspectionRuleID();
            // A null or non-positive rule id skips the lookup entirely, leaving summaryReason at
            // whatever value it already had.
            if (logInspectionRuleID != null && logInspectionRuleID.intValue() > 0) {
                // The stored reason is the fallback text given to the rule-name lookup.
                summaryReason = np.getName(logInspectionRuleID, locale, getReason());
                if (np.doesExist(logInspectionRuleID)) {
                    logInspectionRuleIdExists = true;
                }
            }
        }

        // Same pattern as host and reason: a non-empty stored Tags string is reused only when
        // forwarding, otherwise tags are rebuilt through the tag provider.
        if (forEventForwarding && !StringUtils.isEmpty(getTags())) {
            summaryTags = getTags();
        } else {
            populateTags(tg, session);
        }

        // The matched-rule summary is the OSSEC rule id as decimal text, for example 5716 gives
        // "5716".
        summaryRuleMatched = getOSSECRuleID().toString();
        // A missing rank shows the localized not-available text; rank 42 becomes "42".
        if (getRank() == null) {
            summaryRank = PlatformResources.NA.getString(locale);
        } else {
            summaryRank = String.valueOf(getRank());
        }

        // The level is unboxed to an int before the range test.
        int level = getOSSECLevel();
        // A level from 0 to 15 maps to its own resource key, so level 7 reads
        // "all.logInspection.severity.7".
        if (level >= OSSEC_LEVEL_MINIMUM && level <= OSSEC_LEVEL_MAXIMUM) {
            summarySeverity = rm.getString("all.logInspection.severity." + level);
        } else {
            // Out-of-range levels show the generic unknown text followed by the number, so level
            // 20 becomes that text plus " 20".
            summarySeverity = rm.getString("all.logInspection.severity.unknown")
                    + " " + getOSSECLevel().toString();
        }

        // Origin
        summaryOrigin = PlatformResources.getOriginResource(getOrigin()).getString(locale);

        // Set last so the summary getters pass validation only once every summary field above has
        // been assigned.
        summaryFieldsPopulated = true;
    }

    /**
     * Builds the JSONEvent sent to SNS for this Log Inspection event.
     */
    public JSONEvent getJsonEventForSns() {
        // Field order in the map carries no meaning; the keys alone define the payload. The
        // summary getters used below require prior population.
        Map<String, Object> fields = new HashMap<String, Object>();

        // The event id is sent under the key "EventID", not under its property name.
        addField(fields, "EventID",                 getLogInspectionEventID());

        // Localized summary values and raw values share this map, so the payload carries both
        // Origin and OriginString and both the rank and the severity text.
        addField(fields, "OriginString",            getSummaryOrigin());
        addField(fields, "Tags",                    getSummaryTags());

        addField(fields, "HostAssetValue",          getHostAssetValue());
        addField(fields, "HostID",                  getHostID());
        addField(fields, "Hostname",                getSummaryHostname());

        addField(fields, "LogDate",                 getLogDate());

        addField(fields, "Origin",                  getOrigin());
        addField(fields, "Rank",                    getRank());
        addField(fields, "Reason",                  getSummaryReason());
        // The raw OSSEC level is also added further down, so receivers get both the localized
        // severity and the number.
        addField(fields, "SeverityString",          getSummarySeverity());

        /** Log Inspection event fields */
        addField(fields, "OSSEC_Action",            getOSSECAction());
        addField(fields, "OSSEC_Command",           getOSSECCommand());
        addField(fields, "OSSEC_Data",              getOSSECData());
        addField(fields, "OSSEC_Description",       getOSSECDescription());
        addField(fields, "OSSEC_DestinationIP",     getOSSECDestinationIP());
        addField(fields, "OSSEC_DestinationPort",   getOSSECDestinationPort());
        addField(fields, "OSSEC_DestinationUser",   getOSSECDestinationUser());
        addField(fields, "OSSEC_FullLog",           getOSSECFullLog());
        addField(fields, "OSSEC_Groups",            getOSSECGroups());
        addField(fields, "OSSEC_Hostname",          getOSSECHostname());
        addField(fields, "OSSEC_ID",                getOSSECID());
        addField(fields, "OSSEC_Level",             getOSSECLevel());
        addField(fields, "OSSEC_Location",          getOSSECLocation());
        addField(fields, "OSSEC_Log",               getOSSECLog());
        addField(fields, "OSSEC_ProgramName",       getOSSECProgramName());
        addField(fields, "OSSEC_Protocol",          getOSSECProtocol());
        addField(fields, "OSSEC_RuleID",            getOSSECRuleID());
        addField(fields, "OSSEC_SourceIP",          getOSSECSourceIP());
        addField(fields, "OSSEC_SourcePort",        getOSSECSourcePort());
        addField(fields, "OSSEC_SourceUser",        getOSSECSourceUser());
        addField(fields, "OSSEC_Status",            getOSSECStatus());
        addField(fields, "OSSEC_SystemName",        getOSSECSystemName());
        addField(fields, "OSSEC_URL",               getOSSECURL());

        // HostID was already put earlier with the same value; the map keeps a single entry for
        // that key.
        addField(fields, "HostID",                  getHostID());
        addField(fields, "HostGroupID",             getHostGroupID());
        addField(fields, "HostGroupName",           getHostGroupName());
        addField(fields, "HostSecurityPolicyID",    getHostSecurityPolicyID());
        addField(fields, "HostSecurityPolicyName",  getHostSecurityPolicyName());
        addField(fields, "HostInstanceID",          getHostInstanceID());
        addField(fields, "HostCloudType",           getHostCloudType());
        addField(fields, "HostCloudRegion",         getHostCloudRegion());
        addField(fields, "HostOwnerID",             getHostOwnerID());
        addField(fields, "HostVCUUID",              getHostVCUUID());
        addField(fields, "HostAgentVersion",        getHostAgentVersion());
        addField(fields, "HostOS",                  getHostOS());
        addField(fields, "HostAgentGUID",           getHostAgentGUID());

        // The new JSONEvent is typed from EventType.LOGINSPECTION and holds only the map built
        // above, not this object's full property set.
        return new JSONEvent(EventType.LOGINSPECTION.toString(), fields);
    }


    /**********************************************************************************/
    /**************************************** CSV *************************************/
    /**********************************************************************************/

    public void toCSV(CsvWriter out) throws Exception {
        // Writes one row whose column order must stay aligned with writeHeaderRow. Adding or
        // moving a value here needs the same change there.
        out.writeLine(new String[]{

                getSummaryLogDate(),
                getSummaryHostname(),
                getSummaryReason(),
                getSummaryTags(),
                getOSSECDescription(),
                getSummaryRank(),
                getSummarySeverity(),
                getOSSECGroups(),
                getOSSECProgramName(),
                getOSSECLog(),
                getOSSECLocation(),
                getOSSECSourceIP(),
                getOSSECSourcePort(),
                getOSSECDestinationIP(),
                getOSSECDestinationPort(),
                getOSSECProtocol(),
                getOSSECAction(),
                getOSSECSourceUser(),
                getOSSECDestinationUser(),
                getOSSECHostname(),
                getOSSECFullLog(),
                getOSSECID(),
                getOSSECStatus(),
                getOSSECCommand(),
                getOSSECURL(),
                getOSSECData(),
                getOSSECSystemName(),
                getSummaryRuleMatched(),
                getSummaryOrigin()
        });
    }

    /**
     * Static so a header can be written once before any event rows. Each heading is looked up from
     * the given ResourceManager, whose locale sets the language.
     */
    public static void writeHeaderRow(CsvWriter out, ResourceManager rm)
            throws Exception {
        // Headings map one to one to the toCSV values in the same order; the tags heading uses the
        // key "tags" while its value comes from getSummaryTags.
        out.writeLine(new String[]{

                rm.getString("logInspectionEvents.column.summaryLogDate"),
            rm.getString("logInspectionEvents.column.summaryHostname"),
            rm.getString("logInspectionEvents.column.summaryReason"),
            rm.getString("logInspectionEvents.column.tags"),
            rm.getString("logInspectionEvents.column.OSSECDescription"),
            rm.getString("logInspectionEvents.column.summaryRank"),
            rm.getString("logInspectionEvents.column.summarySeverity"),
            rm.getString("logInspectionEvents.column.OSSECGroups"),
            rm.getString("logInspectionEvents.column.OSSECProgramName"),
            rm.getString("logInspectionEvents.column.OSSECLog"),
            rm.getString("logInspectionEvents.column.OSSECLocation"),
            rm.getString("logInspectionEvents.column.OSSECSourceIP"),
            rm.getString("logInspectionEvents.column.OSSECSourcePort"),
            rm.getString("logInspectionEvents.column.OSSECDestinationIP"),
            rm.getString("logInspectionEvents.column.OSSECDestinationPort"),
            rm.getString("logInspectionEvents.column.OSSECProtocol"),
            rm.getString("logInspectionEvents.column.OSSECAction"),
            rm.getString("logInspectionEvents.column.OSSECSourceUser"),
            rm.getString("logInspectionEvents.column.OSSECDestinationUser"),
            rm.getString("logInspectionEvents.column.OSSECHostname"),
            rm.getString("logInspectionEvents.column.OSSECFullLog"),
            rm.getString("logInspectionEvents.column.OSSECID"),
            rm.getString("logInspectionEvents.column.OSSECStatus"),
            rm.getString("logInspectionEvents.column.OSSECCommand"),
            rm.getString("logInspectionEvents.column.OSSECURL"),
            rm.getString("logInspectionEvents.column.OSSECData"),
            rm.getString("logInspectionEvents.column.OSSECSystemName"),
            rm.getString("logInspectionEvents.column.summaryRuleMatched"),
            rm.getString("logInspectionEvents.column.summaryOrigin")});
    }

    /**********************************************************************************/
    /************************************** Icon **************************************/
    /**********************************************************************************/

    public String getIcon() {
        // Every log inspection event uses the same shared event icon path, whatever its level or
        // origin.
        return PlatformAssetPaths.ICON_EVENT.getEffectivePath();
    }
}

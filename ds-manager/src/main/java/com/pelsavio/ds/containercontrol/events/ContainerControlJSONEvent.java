package com.pelsavio.ds.containercontrol.events;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.util.DateUtilities;
import com.dranotix.manager.core.notifications.ISnsEvent;
import com.dranotix.manager.core.tagging.TagSummaryProvider;
import com.dranotix.manager.core.util.HostNameProvider;
import com.pelsavio.ds.containercontrol.ContainerControlPluginConstants;
import com.pelsavio.ds.containercontrol.events.ContainerControlEventConstants.ActionTaken;
import com.pelsavio.ds.containercontrol.events.ContainerControlEventConstants.BlockReason;
import com.pelsavio.ds.events.api.EventProperties;
import com.pelsavio.ds.events.api.EventType;
import com.pelsavio.ds.platform.objects.PlatformAssetPaths;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.utils.io.CsvWriter;
import com.pelsavio.manager.core.events.JSONEvent;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Stores information about container control events. The information is stored in memory as a map.
 * Call the specific getters to retrieve the information from an event.
 *
 * The object also stores a set of summary properties (human-readable, localized versions of some
 * of the event fields).
 */
public class ContainerControlJSONEvent extends JSONEvent implements ISnsEvent {

    /**
     * A mapping between data in an event JSON object and its corresponding representation in the
     * database, keyed by summary field name.
     *
     * Summary fields are fields whose values are looked up by their database value and translated
     * to a user-friendly, localized string.
     */
    private static final Map<String, Map<Resource, String>> VALUES_TO_DB_VALUES = new HashMap<>();

    /**
     * The summary fields (described above) for this event object.
     */
    private String summaryBlockReason = "";
    private String summaryActionTaken = "";
    /**
     * Only populateSummaryFields sets this, and only to true, when the host-name provider reports
     * that the host ID exists. It is never cleared, and the forwarding path that skips the lookup
     * leaves it unchanged.
     */
    private boolean hostIdExists = false;

    /**
     * Initialization code for containers.
     */
    static {

        // The outer keys must equal the strings passed to VALUES_TO_DB_VALUES.get in
        // populateSummaryFields. With any other key the lookup gets null and the summary falls
        // back to the unknown text. Inner values are the enums' asString forms, which is what
        // dbValueToSummaryString compares.
        Map<Resource, String> actionTakenTypes = new HashMap<>();
        actionTakenTypes.put(new Resource(ContainerControlPluginConstants.NAMESPACE, "actionTaken.blocked"), ActionTaken.ACTION_TAKEN_BLOCKED.asString());
        actionTakenTypes.put(new Resource(ContainerControlPluginConstants.NAMESPACE, "actionTaken.detectOnly"), ActionTaken.ACTION_TAKEN_DETECT_ONLY.asString());
        actionTakenTypes.put(new Resource(ContainerControlPluginConstants.NAMESPACE, "actionTaken.unknown"), ActionTaken.ACTION_TAKEN_UNKNOWN.asString());
        VALUES_TO_DB_VALUES.put("summaryActionTaken", actionTakenTypes);
        
        // Each BlockReason constant appears exactly once, so every number from 0 to 9 has one
        // label.
        Map<Resource, String> blockReason = new HashMap<>();
        blockReason.put(new Resource(ContainerControlPluginConstants.NAMESPACE, "blockReason.unknown"), BlockReason.BLOCK_REASON_UNKNOWN.asString());
        blockReason.put(new Resource(ContainerControlPluginConstants.NAMESPACE, "blockReason.privileged"), BlockReason.BLOCK_REASON_PRIVILEGED.asString());
        blockReason.put(new Resource(ContainerControlPluginConstants.NAMESPACE, "blockReason.malewareDetected"), BlockReason.BLOCK_REASON_MALWARE_DETECTED.asString());
        blockReason.put(new Resource(ContainerControlPluginConstants.NAMESPACE, "blockReason.privilegedAndMalewareDetected"), BlockReason.BLOCK_REASON_PRIVILEGED_AND_MALWARE_DETECTED.asString());
        blockReason.put(new Resource(ContainerControlPluginConstants.NAMESPACE, "blockReason.vulnerabilityExceededThreshold"), BlockReason.BLOCK_REASON_VULNERABILITY_EXCEEDED_THRESHOLD.asString());
        blockReason.put(new Resource(ContainerControlPluginConstants.NAMESPACE, "blockReason.privilegedAndVulnerabilityExceededThreshold"), BlockReason.BLOCK_REASON_PRIVILEGED_AND_VULNERABILITY_EXCEEDED_THRESHOLD.asString());
        blockReason.put(new Resource(ContainerControlPluginConstants.NAMESPACE, "blockReason.vulnerabilityExceededThresholdAndMalewareDetected"), BlockReason.BLOCK_REASON_VULNERABILITY_EXCEEDED_THRESHOLD_AND_MALWARE_DETECTED.asString());
        blockReason.put(new Resource(ContainerControlPluginConstants.NAMESPACE, "blockReason.privilegedAndVulnerabilityExceededThresholdAndMalewareDetected"), BlockReason.BLOCK_REASON_PRIVILEGED_AND_VULNERABILITY_EXCEEDED_THRESHOLD_AND_MALWARE_DETECTED.asString());
        blockReason.put(new Resource(ContainerControlPluginConstants.NAMESPACE, "blockReason.unscannedImage"), BlockReason.BLOCK_REASON_UNSCANNED.asString());
        blockReason.put(new Resource(ContainerControlPluginConstants.NAMESPACE, "blockReason.privilegedAndUnscannedImage"), BlockReason.BLOCK_REASON_PRIVILEGED_AND_UNSCANNED.asString());
        VALUES_TO_DB_VALUES.put("summaryBlockReason", blockReason);

    }
    /**
     * All getters below read from the property map taken from ep.
     */
    public ContainerControlJSONEvent (EventProperties ep) {
        setProperties(ep.getProperties());
    }
    //Event fields
    public Long getContainerControlEventID() {
        return getPropertyAsLong("ContainerControlEventID");
    }
    
    public Date getLogDate() {
        return getPropertyAsDate("LogDate");
    }
    
    public Integer getHostID() {
        return getPropertyAsInteger("HostID");
    }

    public ActionTaken getContainerControlActionTaken() {
        // If the ActionTaken property reads as null, fromValue throws IllegalArgumentException.
        // This reaches summary population, the SNS payload and the CSV export. A null BlockReason
        // only becomes unknown.
        return ActionTaken.fromValue(getPropertyAsInteger("ActionTaken"));
    }
    
    public BlockReason getContainerControlBlockReason() {
        return BlockReason.fromValue(getPropertyAsInteger("BlockReason"));
    }
    
    public String getContainerControlRepositoryTag() {
        return getPropertyAsString("RepositoryTag");
    }
    
    public String getContainerControlImageDigest() {
        return getPropertyAsString("ImageDigest");
    }
    
    public String getContainerControlDockerAction() {
        return getPropertyAsString("DockerAction");
    }
    
    //Host details
    public String getHostName() {
        return getPropertyAsString("HostName");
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

    public boolean hostIdExists() {
        return hostIdExists;
    }

    /**
     * Gets the summary Block Reason field.
     *
     * @return the localized block reason
     */
    public String getSummaryBlockReason() {
        // The summary getters depend on populateSummaryFields having completed, which
        // validateSummaryFieldsPopulated checks.
        validateSummaryFieldsPopulated();
        return summaryBlockReason;
    }

    public String getSummaryActionTaken() {
        validateSummaryFieldsPopulated();
        return summaryActionTaken;
    }

    /**
     * Gets the ContainerControlEventID.
     *
     * @return ContainerControlEventID
     */
    @Override
    public Number getID() {
        return getPropertyAsNumber("ContainerControlEventID");
    }

    /**
     * Without the forEventForwarding parameter, this defaults to false, which specifies that the current method call
     * is not for the purpose of sending the event to external sources. This delegates to the other method to
     * handle the summary fields population.
     */
    public void populateSummaryFields(HostNameProvider hnp, TagSummaryProvider tg, TNSession session) throws SQLException {
        // Not forwarding, so the host name always comes from the host-name provider lookup.
        populateSummaryFields(hnp, tg, false, session);
    }

    /**
     * Generates the summary fields of this event.
     *
     * @param session the tenant session in which the data is being retrieved
     * @param forEventForwarding if true and the event has a host agent GUID, the hostname is taken
     * directly from the event instead of being looked up through the host name provider.
     *
     * @throws SQLException
     */
    public void populateSummaryFields(HostNameProvider hnp, TagSummaryProvider tg, boolean forEventForwarding, TNSession session) throws SQLException {

        // Get the locale and log date.
        final Locale locale = session.getLocale();
        // summaryLogDate and summaryHostname are inherited fields. The date is formatted for this
        // session.
        summaryLogDate = DateUtilities.getDatetimeWithSeconds(session, getLogDate());

        // Check if forEventForwarding was requested for a non-agentless host, and if so we use the
        // hostname from this event without referring to Hostnames.
        if (forEventForwarding && ! StringUtils.isEmpty(getHostAgentGUID())) {
            // Forwarding with a non-empty agent GUID takes HostName straight from the event. A
            // null or empty GUID falls through to the lookup even when forwarding.
            summaryHostname = getHostName();

        } else {

            // Handle the remaining cases.
            final Integer hostID = getHostID();
            // The lookup gets the event's own HostName together with the ID and locale.
            summaryHostname = hnp.getName(hostID, locale, getHostName());
            if (hnp.doesExist(hostID))
                hostIdExists = true;

        }

        // Set the  summary Action Taken field.
        summaryActionTaken = dbValueToSummaryString(VALUES_TO_DB_VALUES.get("summaryActionTaken"),
                getContainerControlActionTaken().asString(), locale);
        // A value with no table entry makes dbValueToSummaryString return null. It then gets the
        // unknown action label instead of staying null.
        if (summaryActionTaken == null)
            summaryActionTaken = Resource.getString(ContainerControlPluginConstants.NAMESPACE, locale, "actionTaken.unknown");

        // Set the summary Block Reason field.
        summaryBlockReason = dbValueToSummaryString(VALUES_TO_DB_VALUES.get("summaryBlockReason"),
                getContainerControlBlockReason().asString(), locale);
        // Same fallback for block reasons. BlockReason never yields a number outside the table, so
        // this applies only if the table lookup itself returns null.
        if (summaryBlockReason == null)
            summaryBlockReason = Resource.getString(ContainerControlPluginConstants.NAMESPACE, locale, "blockReason.unknown");

        // This flag is set last. If a lookup throws SQLException part way through, it stays unset
        // even though some summary fields have already changed.
        summaryFieldsPopulated = true;
    }
    
    /**
     * Converts a field in the event JSON object to a human-readable summary field.
     * @param valuesToDBValues the map that the value to store corresponds to (ActionTaken or BlockReason map)
     * @param value  value obtained from an event JSON object
     * @param locale  the locale for International support
     * @return the human-readable summary field, or null if none matches
     */
    private String dbValueToSummaryString(Map<Resource, String> valuesToDBValues, String value, Locale locale) {

        if (valuesToDBValues == null) {
            return null;
        }

        // Look for the record.
        String summaryField = null;
        // This is a reverse lookup by value, because the table is keyed by resource. Values within
        // each table are unique, so HashMap iteration order does not change the result. A null
        // value matches nothing and gives null.
        for (final Map.Entry<Resource, String> entry : valuesToDBValues.entrySet()) {
            if (entry.getValue().equals(value)) {
                summaryField = entry.getKey().getString(locale);
                break;
            }
        }
        
        return summaryField;
    }

    /**
     * Specified by the <code>ISnsEvent</code> interface. Returns the <code>JSONEvent</code> 
     * whose fields will become part of the payload that is sent to a Simple Notification
     * Service (SNS) topic.
     *
     * @return the <code>JSONEvent</code> to be added to the JSON payload message of the SNS topic.
     */
    public JSONEvent getJsonEventForSns() {

        // These keys are the field names in the SNS payload.
        Map<String, Object> fields = new HashMap<>();

        // Populate the fields of the event.
        addField(fields, "EventID", getContainerControlEventID());
        addField(fields, "OriginString", getSummaryOrigin());
        addField(fields, "HostID", getHostID());
        addField(fields, "Hostname", getSummaryHostname());
        addField(fields, "LogDate", getLogDate());
        // ActionTaken and BlockReason go in as enum constants, not as their numbers.
        addField(fields, "ActionTaken", getContainerControlActionTaken());
        addField(fields, "BlockReason", getContainerControlBlockReason());
        addField(fields, "ImageDigest", getContainerControlImageDigest());
        addField(fields, "DockerAction", getContainerControlDockerAction());
        addField(fields, "RepositoryTag", getContainerControlRepositoryTag());
        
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

        // Now create a new JSONEvent with the given fields as its properties, and then return it.
        return new JSONEvent(EventType.CONTAINERCONTROL.toString(), fields);
    }
    
    /**
     * Specified by the <code>ISnsEvent</code> interface. Returns the icon path for this event.
     *
     * @return the icon path
     */
    public String getIcon() {
        return PlatformAssetPaths.ICON_EVENT.getEffectivePath();
    }


    /***************************************************************************************************
     * CSV Export methods
     **************************************************************************************************/
    /**
     * Build a row of column headings for this event class
     * @param out - the csv writer into which this event instance is to be serialized
     * @param rm - the resource manager used for string translations for column headers
     * @throws Exception
     */
    public static void writeHeaderRow(CsvWriter out, ResourceManager rm) throws Exception {
        
        // Heading order must match the value order in toCSV, one heading per column: log date,
        // host, block reason, action taken, repository tag, image digest, docker action.
        out.writeLine(new String[] {
                rm.getString("containerControlEvents.column.summaryLogDate"), //Log Date
                rm.getString("containerControlEvents.column.summaryHostname"), //Host
                rm.getString("containerControlEvents.column.summaryBlockReason"), //BlockReason
                rm.getString("containerControlEvents.column.summaryActionTaken"), //Action Taken
                rm.getString("containerControlEvents.column.RepositoryTag"),
                rm.getString("containerControlEvents.column.ImageDigest"),
                rm.getString("containerControlEvents.column.DockerAction"),
        });
    }

    /**
     * Build a string representation of this instance into a CsvWriter instance
     * @param out - the csv writer into which this event instance is to be serialized
     * @throws Exception
     */
    public void toCSV(CsvWriter out) throws Exception {
        // This row uses the summary getters, so populateSummaryFields must have run on this event
        // before export.
        out.writeLine(new String[] {
            getSummaryLogDate(),
            getSummaryHostname(),
            getSummaryBlockReason(),
            getSummaryActionTaken(),
            getContainerControlRepositoryTag(),
            getContainerControlImageDigest(),
            getContainerControlDockerAction()
                
        });
    }
}

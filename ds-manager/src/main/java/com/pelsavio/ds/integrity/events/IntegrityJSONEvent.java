/*
 * Wraps an integrity-monitoring event stored as a property map, exposes typed accessors over those
 * properties, and turns the event into localized summary text for display, CSV export and a
 * flattened notification payload. populateSummaryFields does the conversion: it resolves host and
 * rule names through the providers, looks up change and severity labels in the resource bundle,
 * and builds parallel plain-text and HTML descriptions from the is/was attribute JSON as a create,
 * delete or update diff. The summary getters, toCSV and getJsonEventForSns read fields that hold
 * empty defaults until populateSummaryFields has run. The deprecated overloads first load entity
 * attributes through the session into the properties, then delegate.
 */
package com.pelsavio.ds.integrity.events;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.util.DateUtilities;
import com.dranotix.manager.core.notifications.ISnsEvent;
import com.dranotix.manager.core.tagging.TagSummaryProvider;
import com.dranotix.manager.core.util.HostNameProvider;
import com.dranotix.persistence1.Criteria;
import com.dranotix.ui1.encoding.EncodingUtilities;
import com.pelsavio.ds.events.api.EventProperties;
import com.pelsavio.ds.events.api.EventType;
import com.pelsavio.ds.integrity.IntegrityPluginConstants;
import com.pelsavio.ds.integrity.db.Attribute2;
import com.pelsavio.ds.integrity.db.Attribute2Peer;
import com.pelsavio.ds.integrity.db.Entity;
import com.pelsavio.ds.integrity.db.IntegrityEventAttribute;
import com.pelsavio.ds.integrity.util.IntegrityMonitoringNameProvider;
import com.pelsavio.ds.integrity.util.IntegrityUtilities;
import com.pelsavio.ds.platform.objects.PlatformAssetPaths;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.utils.io.CsvWriter;
import com.pelsavio.manager.core.events.JSONEvent;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IntegrityJSONEvent extends JSONEvent implements ISnsEvent {

	protected static final Log log = LogFactory.getLog(IntegrityJSONEvent.class);

	//Status values
	public static final int STATUS_INTEGRITY_RULE = -1;
	public static final int STATUS_OTHER = 0;
	/**
	 * Status -1 marks an event raised by an integrity rule, and it is also the default.
	 */
	public static final int STATUS_DEFAULT = STATUS_INTEGRITY_RULE;

	//Change values
	public static final int CHANGE_CREATED = 1;
	public static final int CHANGE_UPDATED = 2;
	public static final int CHANGE_DELETED = 3;
	public static final int CHANGE_RENAMED = 4;
	public static final int CHANGE_SUPERSEDED = 5;
	public static final int CHANGE_DEFAULT = CHANGE_UPDATED;
	public static final int CHANGE_MIN = CHANGE_CREATED;
	/**
	 * The change range CHANGE_MIN..CHANGE_MAX spans 1 to 4, so CHANGE_SUPERSEDED (5) lies outside
	 * it.
	 */
	public static final int CHANGE_MAX = CHANGE_RENAMED;

	//Severity values
	public static final int SEVERITY_LOW = 1;
	public static final int SEVERITY_MEDIUM = 2;
	public static final int SEVERITY_HIGH = 3;
	public static final int SEVERITY_CRITICAL = 4;
	public static final int SEVERITY_DEFAULT = SEVERITY_MEDIUM;
	public static final int SEVERITY_MIN = SEVERITY_LOW;
	/**
	 * The Severity property value is appended to the all.integrityEvents.severity. resource key in
	 * populateSummaryFields, so SEVERITY_HIGH (3) selects all.integrityEvents.severity.3.
	 */
	public static final int SEVERITY_MAX = SEVERITY_CRITICAL;
	
	public static final int RANSOMWARE_STATE_TRUE  = 1;
	public static final int RANSOMWARE_STATE_FALSE = 0;

	/**
	 * These names match output field names written by getJsonEventForSns (Key, User, EntityType,
	 * Description, ChangeString).
	 */
	public static final String KEY = "Key";
	public static final String USER = "User";
	public static final String TYPE = "EntityType";
	public static final String DESCRIPTION = "Description";
	public static final String CHANGE_STRING = "ChangeString";

	/**
	 * These flags are set to true only inside populateSummaryFields, when a name provider reports
	 * that the ID exists. Nothing in this class resets them to false.
	 */
	private boolean hostIdExists = false;
	private boolean integrityRuleIdExists = false;

	// summary fields
	private String summaryChange = "";
	/**
	 * Summary strings start empty and are overwritten by populateSummaryFields. Each getter below
	 * calls validateSummaryFieldsPopulated before it returns one.
	 */
	private String summaryRank = "";
	private String summarySeverity = "";
	private String summaryType = "";
	private String summaryKey = "";
	private String summaryUser = "";
	private String summaryProcess = "";
	private String summaryDescription = "";
	private String summaryDescriptionHtml = "";

	/**
	 * Assigned only by the deprecated populateSummaryFields overload, when an entity in the passed
	 * list has the matching ID.
	 */
	@Deprecated
	private Entity summaryIsEntity = null;

	@Deprecated
	private Entity summaryWasEntity = null;

	/**
	 * Filled from the attribute JSON only when extendedDescription is true. Otherwise they keep
	 * any earlier value, which is null on a fresh event.
	 */
	private IntegrityEventAttribute [] summaryWasAttributes = null;
	private IntegrityEventAttribute [] summaryIsAttributes = null;

	/**
	 * Copies the properties from the EventProperties through setProperties. Unlike the map
	 * constructor, this one passes no event type.
	 */
	public IntegrityJSONEvent(EventProperties ep) {

		this.setProperties(ep.getProperties());
	}

    /**
     * Tags the event with the INTEGRITY event type and uses the given map as its properties.
     */
    public IntegrityJSONEvent(Map<String, Object> properties) {
        super(EventType.INTEGRITY.toString(), properties);
    }

	@Override
	public Integer getHostID() {
		return this.getPropertyAsInteger("HostID");
	}

	public Long getIntegrityEventID() {
		return this.getPropertyAsLong("IntegrityEventID");
	}

	public Date getLogDate() {
		return this.getPropertyAsDate("LogDate");
	}

	public Integer getStatus() {
		return this.getPropertyAsInteger("Status");
	}

	public Integer getIntegrityRuleID() {
		return this.getPropertyAsInteger("IntegrityRuleID");
	}

	public Integer getChange() {
		return this.getPropertyAsInteger("Change");
	}

	public Integer getSeverity() {
		return this.getPropertyAsInteger("Severity");
	}

	public Long getWasEntity() {
		return this.getPropertyAsLong("WasEntity");
	}

	public Long getIsEntity() {
		return this.getPropertyAsLong("IsEntity");
	}

	/**
	 * Reads the property key Uzer, while getJsonEventForSns publishes the same value under the
	 * field name User.
	 */
	public String getUser() {
		return this.getPropertyAsString("Uzer");
	}

	public String getProcess() {
		return this.getPropertyAsString("Process");
	}

	public String getType() {
		return this.getPropertyAsString("Type");
	}

	/**
	 * Lowercases the raw type into a resource key; for example Type "File" looks up
	 * all.integrity.entity.type.file. An empty lookup result returns the raw type unchanged.
	 */
	public String getLocalizedType(ResourceManager rm) {
		String s = this.getPropertyAsString("Type");
		String l = rm.getString("all.integrity.entity.type." + s.toLowerCase(), false);
		return l.length() > 0 ? l : s;
	}

	/**
	 * Reads the property key Keyy; getJsonEventForSns publishes it under Key.
	 */
	public String getKey() {
		return this.getPropertyAsString("Keyy");
	}

	public Integer getRank() {
		return this.getPropertyAsInteger("Rank");
	}

	public Short getHostAssetValue() {
		return this.getPropertyAsShort("HostAssetValue");
	}

	public String getWasKey(){
		return this.getPropertyAsString("WasKey");
	}

	public String getIsKey(){
		return this.getPropertyAsString("IsKey");
	}

	public String getWasAttributesJson() {
		return this.getPropertyAsString("WasAttributesJson");
	}

	public String getIsAttributesJson() {
		return this.getPropertyAsString("IsAttributesJson");
	}

	public String getFastHash(){
		return this.getPropertyAsString("FastHash");
	}

	public byte[] getCmk(){
		return this.getPropertyAsByteArray("Cmk");
	}

	public String getIsHash() {
		return this.getPropertyAsString("IsHash");
	}

	public boolean hostIdExists() {
		return hostIdExists;
	}

	public boolean integrityRuleIdExists() {
		return integrityRuleIdExists;
	}

	/**
	 * Reads the same IntegrityEventID property as getIntegrityEventID, but returns it as a plain
	 * Number.
	 */
	public Number getID() {
		return this.getPropertyAsNumber("IntegrityEventID");
	}

	/**
	 * Like every summary getter here, this returns an empty-string default until
	 * populateSummaryFields assigns the field.
	 */
	public String getSummaryChange() {
		validateSummaryFieldsPopulated();
		return summaryChange;
	}

	public String getSummaryRank() {
		validateSummaryFieldsPopulated();
		return summaryRank;
	}

	public String getSummarySeverity() {
		validateSummaryFieldsPopulated();
		return summarySeverity;
	}

	public String getSummaryType() {
		validateSummaryFieldsPopulated();
		return summaryType;
	}

	public String getSummaryKey() {
		validateSummaryFieldsPopulated();
		return summaryKey;
	}

	public String getSummaryUser() {
		validateSummaryFieldsPopulated();
		return summaryUser;
	}

	public String getSummaryProcess() {
		validateSummaryFieldsPopulated();
		return summaryProcess;
	}

	public String getSummaryDescription() {
		validateSummaryFieldsPopulated();
		return summaryDescription;
	}

	public String getSummaryDescriptionHtml() {
		validateSummaryFieldsPopulated();
		return summaryDescriptionHtml;
	}

	public IntegrityEventAttribute [] getSummaryWasAttributes() {
		validateSummaryFieldsPopulated();
		return summaryWasAttributes;
	}

	public IntegrityEventAttribute [] getSummaryIsAttributes() {
		validateSummaryFieldsPopulated();
		return summaryIsAttributes;
	}

	/**
	 * Joins the localized rule label, a single space and the rule name, so ruleName "R1" gives the
	 * label followed by " R1".
	 */
	protected static String getSummaryReasonForRule(String ruleName, ResourceManager rm) {
		return rm.getString("all.integrityEvent.integrityRule") + " " + ruleName;
	}

	/**
	 * @deprecated
	 * Please use {@link IntegrityJSONEvent#populateSummaryFields(Locale, HostNameProvider, IntegrityMonitoringNameProvider, TagSummaryProvider, boolean, TNSession)} instead.
	 */
	@Deprecated
	public void populateSummaryFields(Locale locale, List<Entity> entities,
									  HostNameProvider hnp, IntegrityMonitoringNameProvider np, TagSummaryProvider tg, TNSession session)
			throws SQLException {

		// Keeps attribute values in their stored form by passing false for time-zone conversion.
		populateSummaryFields(locale, entities, hnp, np, tg, session, false);
	}

	/**
	 * Loads the attributes of the matching is/was entities into the event properties when they are
	 * not already present, then populates the summary fields.
	 *
	 * @deprecated
	 * Please use {@link IntegrityJSONEvent#populateSummaryFields(Locale, HostNameProvider, IntegrityMonitoringNameProvider, TagSummaryProvider, boolean, TNSession)} instead.
	 */
	@Deprecated
	public void populateSummaryFields(Locale locale, List<Entity> entities, HostNameProvider hnp,
									  IntegrityMonitoringNameProvider np, TagSummaryProvider tg, TNSession session,
			                          boolean convertAttributeToUserTimeZone) throws SQLException {

		// A SQLException from the attribute queries is logged and swallowed here, so the summary
		// fields are still populated afterwards.
		try {
			// The database is queried only when both attribute JSON properties are null or empty.
			// An event that already carries either one keeps it as is.
			if( entities != null
					&& (this.getIsAttributesJson() == null || this.getIsAttributesJson().isEmpty())
					&& (this.getWasAttributesJson() == null || this.getWasAttributesJson().isEmpty()) ) {
				boolean foundIs = false;
				boolean foundWas = false;

				// Matches list entries against the IsEntity and WasEntity IDs. For each match it
				// loads that entity's Attribute2 rows, serializes them into the JSON property and
				// copies the entity key.
				for (Entity entity : entities) {
					if(entity.getEntityID().equals(this.getIsEntity())){
						summaryIsEntity = entity;

						// Selects every Attribute2 row whose EntityID equals the matched entity,
						// using the caller's session.
						List<Attribute2> attributeList = Attribute2Peer.doSelect(new Criteria().where("EntityID",
								summaryIsEntity.getEntityID()), session);
						summaryIsEntity.setSummaryAttributeList(attributeList);
						this.setProperty("IsAttributesJson",
								IntegrityUtilities.getAttributesJsonFromAttribute2List(attributeList));
						this.setProperty("IsKey", entity.getKey());

						foundIs = true;

						// Stops scanning once both sides are found. A side with no matching entity
						// keeps its JSON property empty.
						if(foundWas){
							break;
						}
					}
					// This is a separate if rather than an else, so one entity whose ID equals
					// both IsEntity and WasEntity fills both sides in the same pass.
					if(entity.getEntityID().equals(this.getWasEntity())){
						summaryWasEntity = entity;

						List<Attribute2> attributeList = Attribute2Peer.doSelect(new Criteria().where( "EntityID",
								summaryWasEntity.getEntityID()), session);
						summaryWasEntity.setSummaryAttributeList(attributeList);
						this.setProperty("WasAttributesJson",
								IntegrityUtilities.getAttributesJsonFromAttribute2List(attributeList));
						this.setProperty("WasKey", entity.getKey());

						foundWas = true;

						if(foundIs){
							break;
						}
					}
				}
			}
		} catch (SQLException se) {
			// Logs only; the exception does not leave this method.
			log.error("Unable to populate Entities and Attributes for Integrity Event with ID " +
					this.getIntegrityEventID() + ": ", se);
		}

		// A non-null entity list turns on extendedDescription, so the JSON just written is parsed
		// back into attribute arrays.
		populateSummaryFields(locale, hnp, np, tg, (entities != null ? true:false), false, session, convertAttributeToUserTimeZone);
	}

	/**
	 * Populates this IntegrityJSONEvent with localized summary information.
	 */
	public void populateSummaryFields(Locale locale, HostNameProvider hnp,
			IntegrityMonitoringNameProvider np, TagSummaryProvider tg, boolean extendedDescription, TNSession session)
					throws SQLException {

		// Delegates with no forwarding overrides and no time-zone conversion.
		populateSummaryFields(locale, hnp, np, tg, extendedDescription, false, session, false);
	}

	/**
	 * Populates this IntegrityJSONEvent with localized summary information.
	 */
	public void populateSummaryFields(Locale locale, HostNameProvider hnp,
			IntegrityMonitoringNameProvider np, TagSummaryProvider tg, boolean extendedDescription, boolean forEventForwarding, TNSession session,
			boolean convertAttributeToUserTimeZone) throws SQLException {

		// All labels below come from this plugin-namespace bundle for the given locale. nA is the
		// localized not-available text used for missing values.
		ResourceManager rm = ResourceManager.getInstance(locale, IntegrityPluginConstants.NAMESPACE);
		String nA = PlatformResources.NA.getString(locale);
		TimeZone tz = null;
		Integer timeFormat = null;
		// tz and timeFormat stay null unless conversion is requested, and they are passed on
		// unchanged to setFriendlyValues.
		if(convertAttributeToUserTimeZone) {
			tz = session.getTimeZone();
			timeFormat = session.getTimeFormat();
		}

		// type
		summaryType = this.getLocalizedType(rm);
		if ((summaryType == null) || (summaryType.length() == 0)) {
			summaryType = nA;
		}

		// Formats the log date through the session even when attribute conversion is off.
		summaryLogDate = DateUtilities.getDatetimeWithSeconds(session, this.getLogDate());

		// when forwarding, use the host name stored on the event
		if (forEventForwarding && !StringUtils.isEmpty(this.getHostAgentGUID())) {
			// A forwarded event that carries an agent GUID keeps the host name already stored on
			// it, and the provider is not consulted.
			summaryHostname = this.getHostName();
		} else {
			// The stored HostName is passed to the provider together with the ID, and hostIdExists
			// is raised only when the provider knows the ID.
			Integer hostID = this.getHostID();
			summaryHostname = hnp.getName(hostID, locale, this.getHostName());
			if (hnp.doesExist(hostID)) {
				hostIdExists = true;
			}
		}

		// A forwarded event with a non-empty Reason keeps that reason as it is.
		if (forEventForwarding && !StringUtils.isEmpty(this.getReason())) {
			summaryReason = this.getReason();
		} else {
			Integer integrityRuleID = this.getIntegrityRuleID();
			// A null or non-positive rule ID leaves summaryReason at whatever value it already
			// held.
			if( integrityRuleID != null && integrityRuleID > 0){
				summaryReason = np.getName(integrityRuleID, locale, this.getReason());
				if (np.doesExist(integrityRuleID)) integrityRuleIdExists = true;
			}
		}

		// change
		summaryChange = rm.getString("all.integrityEvents.change.unknown");
		// Falls back to the unknown label when the lookup returns an empty string. A null Change
		// becomes the key suffix "null" through string concatenation.
		String tempChange = rm.getString("all.integrityEvents.change." + this.getChange());
		if (tempChange.length() > 0) {
			summaryChange = tempChange;
		}

		// rank
		if (this.getRank() == null) {
			summaryRank = nA;
		} else {
			summaryRank = String.valueOf(this.getRank());
		}

		// severity
		if (this.getSeverity() != null) {
			// Unlike the change label, this lookup has no empty-string fallback, so an unlisted
			// severity yields whatever the bundle returns.
			summarySeverity = rm.getString("all.integrityEvents.severity." + this.getSeverity());
		} else {
			summarySeverity = nA;
		}

		// key
		if ((this.getKey() != null) && (this.getKey().length() > 0)) {
			summaryKey = this.getKey();
		} else {
			summaryKey = nA;
		}

		// user
		if ((this.getUser() != null) && (this.getUser().length() > 0)) {
			summaryUser = this.getUser();
		} else {
			summaryUser = nA;
		}

		// process
		if ((this.getProcess() != null) && (this.getProcess().length() > 0)) {
			summaryProcess = this.getProcess();
		} else {
			summaryProcess = nA;
		}

		// Without extendedDescription the arrays are not refreshed from JSON, so a fresh event
		// ends up in the noDescription branch.
		if(extendedDescription){
			summaryWasAttributes = IntegrityUtilities.getAttributesFromJson(this.getWasAttributesJson());
			summaryIsAttributes = IntegrityUtilities.getAttributesFromJson(this.getIsAttributesJson());
		}

		// An attribute array counts as present only if it is non-null and holds at least one
		// element.
		boolean wasAttributesExist = (summaryWasAttributes != null && summaryWasAttributes.length > 0) ? true : false;
		boolean isAttributesExist = (summaryIsAttributes != null && summaryIsAttributes.length > 0) ? true : false;

		// Computes display values for the attributes, using tz and timeFormat when conversion was
		// requested.
		if(wasAttributesExist){
			IntegrityUtilities.setFriendlyValues(summaryWasAttributes, locale, tz, timeFormat);
		}

		if(isAttributesExist){
			IntegrityUtilities.setFriendlyValues(summaryIsAttributes, locale, tz, timeFormat);
		}

		// CREATED
		if ((this.getIsEntity() != null) && (this.getWasEntity() == null) && isAttributesExist) {
			// Create case: an IsEntity with no WasEntity and at least one new attribute. The
			// header is formatted with the localized type, and the new attributes are listed after
			// it.
			summaryDescription = rm.format("integrityEventViewer.entity.create", new Object[] { this.getLocalizedType(rm) }) + "\n\n";
			summaryDescriptionHtml = rm.format("integrityEventViewer.entity.create", new Object[] { this.getLocalizedType(rm) }) + "\n\n";
			addAttributesToDescription(summaryIsAttributes, rm);
		}
		// DELETED
		else if ((this.getIsEntity() == null) && (this.getWasEntity() != null) && wasAttributesExist) {
			// Delete case: a WasEntity with no IsEntity and at least one old attribute. The old
			// attributes are listed.
			summaryDescription = rm.format("integrityEventViewer.entity.delete", new Object[] { this.getLocalizedType(rm) }) + "\n\n";
			summaryDescriptionHtml = rm.format("integrityEventViewer.entity.delete", new Object[] { this.getLocalizedType(rm) }) + "\n\n";
			addAttributesToDescription(summaryWasAttributes, rm);
		}
		// UPDATED
		else if ((this.getIsEntity() != null) && (this.getWasEntity() != null) && isAttributesExist) {
			/* If WasAttributes exists show a delta diff style with old and new values,
			 * otherwise just display the new attribute information
			 */
			if (wasAttributesExist) {
				// Builds a diff keyed by localized attribute name and compared on friendly value.
				// For example, is {Size 10, Owner root} against was {Size 8, Owner root, Mode 644}
				// drops Owner from both maps, renders Size as changed from 8 to 10, and renders
				// Mode as removed.
				summaryDescription = rm.getString("integrityEventViewer.entity.update.delta") + "\n\n";
				summaryDescriptionHtml = rm.getString("integrityEventViewer.entity.update.delta") + "\n\n";

				// place all the summaryIsAttributes in a map
				Map<String, String> isMap = new HashMap<String, String>();
				// If two attributes share a localized name, the later one wins in the map.
				for (IntegrityEventAttribute attribute : summaryIsAttributes) {
					isMap.put(attribute.getLocalizedName(rm), attribute.getFriendlyValue());
				}

				// find any summaryWasAttributes which have identical values (so we can ignore them)
				for (IntegrityEventAttribute attribute : summaryWasAttributes) {
					// Compares each old value against the new map, so attributes whose values did
					// not change drop out of isMap.
					if (attribute.getFriendlyValue().equals(isMap.get(attribute.getLocalizedName(rm)))) {
						// the new entity has an attribute with the same value, so remove it
						isMap.remove(attribute.getLocalizedName(rm));
					}
				}

				// place all the summaryWasAttributes in a map
				Map<String, String> wasMap = new HashMap<String, String>();
				// The old map is built from all old attributes; the loop after it removes entries
				// whose value is identical on the new side.
				for (IntegrityEventAttribute attribute : summaryWasAttributes) {
					wasMap.put(attribute.getLocalizedName(rm), attribute.getFriendlyValue());
				}

				// find any summaryIsAttributes which have identical values (so we can ignore them)
				for (IntegrityEventAttribute attribute : summaryIsAttributes) {
					if (attribute.getFriendlyValue().equals(wasMap.get(attribute.getLocalizedName(rm)))) {
						// the old entity has an attribute with the same value, so remove it
						wasMap.remove(attribute.getLocalizedName(rm));
					}
				}

				// The changed and added rows go in a first table, and the rows that were only in
				// the old entity go in a second one.
				summaryDescriptionHtml += "<br/><br/><table><tbody>";

				// render the differences
				for (String key : isMap.keySet()) {
					// A key with no old value is rendered as a new attribute. Otherwise it is
					// rendered as a change and removed from wasMap, so only removed keys remain
					// there afterwards.
					String was = wasMap.get(key);
					if (was == null) {
						addAttributeChangeToDescription(key, null, isMap.get(key), rm);
					} else {
						addAttributeChangeToDescription(key, wasMap.get(key), isMap.get(key), rm);
						wasMap.remove(key); // we've used this one up
					}
				}

				summaryDescriptionHtml += "</tbody></table>";
				summaryDescriptionHtml += "<br/><br/><table><tbody>";

				// show the things that were deleted
				for (String key : wasMap.keySet()) {
					// Whatever is left in wasMap existed only on the old entity, so it is rendered
					// with a null new value, which is the removed form. HashMap iteration gives no
					// fixed row order.
					addAttributeChangeToDescription(key, wasMap.get(key), null, rm);
				}

				summaryDescriptionHtml += "</tbody></table>";
			}
			// After the diff, or directly when no old attributes exist, the text appends the full
			// list of the entity's current attributes.
			summaryDescription += "\n" + rm.format("integrityEventViewer.entity.update.after", new Object[] { this.getLocalizedType(rm) }) + "\n\n";
			summaryDescriptionHtml += "\n" + rm.format("integrityEventViewer.entity.update.after", new Object[] { this.getLocalizedType(rm) }) + "\n\n";
			addAttributesToDescription(summaryIsAttributes, rm);
		}
		else {
			// Used when no branch above matches, such as when the required attribute array is
			// empty.
			summaryDescription = rm.getString("integrityEventViewer.entity.noDescription");
			summaryDescriptionHtml = rm.getString("integrityEventViewer.entity.noDescription");
		}

		// summaryFieldsPopulated is raised only after every summary field has been assigned.
		summaryOrigin = PlatformResources.getOriginResource(this.getOrigin()).getString(locale);

		summaryFieldsPopulated = true; // tags require these field be populated so it must come after setting them

		// A forwarded event keeps its stored tags when non-empty. Otherwise tags are computed
		// through the tag provider.
		if(forEventForwarding && !StringUtils.isEmpty(this.getTags())) {
			summaryTags = this.getTags();
		} else {
			populateTags(tg, session);
		}
	}

	/**
	 * Appends one line per attribute to the plain text and one two-cell row per attribute to a new
	 * HTML table. A null array adds nothing.
	 */
	private void addAttributesToDescription(IntegrityEventAttribute[] attributes, ResourceManager rm) {
		if (attributes != null) {
			summaryDescriptionHtml += "<br/><br/><table><tbody>";

			for (IntegrityEventAttribute attribute : attributes) {
				// The HTML form gets HTML-encoded name and value, while the plain text uses the
				// raw values.
				String encodedAttributeValue = EncodingUtilities.encodeHTML(attribute.getFriendlyValue());

				summaryDescription += "   " + rm.format("integrityEventViewer.entity.attributeValue", new Object[] { attribute.getLocalizedName(rm), attribute.getFriendlyValue() }) + "\n";
				summaryDescriptionHtml += "<tr><td style=\"text-align:right;white-space:nowrap;\">" + EncodingUtilities.encodeHTML(attribute.getLocalizedName(rm)) + ":</td><td>" + encodedAttributeValue + "</td></tr>";
			}

			// Close the html summary
			summaryDescriptionHtml += "</tbody></table>";
		}
	}

	/**
	 * Chooses the text template from which side is null: a null old value means added, a null new
	 * value means removed, and both non-null means changed.
	 */
	private void addAttributeChangeToDescription(String key, String oldValue, String newValue, ResourceManager rm) {
		if (oldValue == null) {
			summaryDescription += "   " + rm.format("integrityEventViewer.entity.update.delta.new", new Object[] { key, newValue }) + "\n";
		} else if (newValue == null) {
			summaryDescription += "   " + rm.format("integrityEventViewer.entity.update.delta.old", new Object[] { key }) + "\n";
		} else {
			summaryDescription += "   " + rm.format("integrityEventViewer.entity.update.delta.dif", new Object[] { key, oldValue, newValue }) + "\n";
		}

		// Each change adds four HTML rows: the encoded key spanning three columns, an old-value
		// row, a new-value row and a spacer row.
		summaryDescriptionHtml += "<tr>";
		summaryDescriptionHtml += "<td colspan=\"3\">" + EncodingUtilities.encodeHTML(key) + ":</td>";
		summaryDescriptionHtml += "</tr>";
		summaryDescriptionHtml += "<tr>";
		summaryDescriptionHtml += "<td>&nbsp;</td>";
		summaryDescriptionHtml += "<td style=\"text-align:right\">" + rm.getString("integrityEventViewer.entity.update.html.old") + "</td>";
		summaryDescriptionHtml += "<td>" + EncodingUtilities.encodeHTML(oldValue) + "</td>";
		summaryDescriptionHtml += "</tr>";
		summaryDescriptionHtml += "<tr>";
		summaryDescriptionHtml += "<td></td>";
		summaryDescriptionHtml += "<td style=\"text-align:right\">" + rm.getString("integrityEventViewer.entity.update.html.new") + "</td>";
		summaryDescriptionHtml += "<td>" + EncodingUtilities.encodeHTML(newValue) + "</td>";
		summaryDescriptionHtml += "</tr>";
		summaryDescriptionHtml += "<tr><td colspan=\"3\">&nbsp;</td></tr>";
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

	/**
	 * Copies raw properties and populated summary strings into a new INTEGRITY JSONEvent under
	 * flat field names. The summary values are empty unless populateSummaryFields ran first.
	 */
	public JSONEvent getJsonEventForSns() {
		Map<String,Object> fields = new HashMap<String, Object>();
        addField(fields, "EventID", this.getIntegrityEventID());
        addField(fields, "OriginString", this.getSummaryOrigin());
        addField(fields, "Tags", this.getSummaryTags());
        addField(fields, "HostAssetValue", this.getHostAssetValue());
        addField(fields, "HostID", this.getHostID());
        addField(fields, "Hostname", this.getSummaryHostname());
        addField(fields, "LogDate", this.getLogDate());
        addField(fields, "Origin", this.getOrigin());
        addField(fields, "Rank", this.getRank());
        addField(fields, "Reason", this.getSummaryReason());
        addField(fields, "Severity", this.getSeverity());
        addField(fields, "SeverityString", this.getSummarySeverity());
        addField(fields, "Description", this.getSummaryDescription());
        addField(fields, "Change", this.getChange());
        addField(fields, "ChangeString", this.getSummaryChange());
        addField(fields, "User", this.getUser());
        addField(fields, "Process", this.getProcess());
        addField(fields, "EntityType", this.getType());
        addField(fields, "Key", this.getKey());
        addField(fields, "IsHash", this.getIsHash());
        addField(fields, "HostGroupID", this.getHostGroupID());
        addField(fields, "HostGroupName", this.getHostGroupName());
        addField(fields, "HostSecurityPolicyID", this.getHostSecurityPolicyID());
        addField(fields, "HostSecurityPolicyName", this.getHostSecurityPolicyName());
        addField(fields, "HostInstanceID", this.getHostInstanceID());
        addField(fields, "HostCloudType", this.getHostCloudType());
        addField(fields, "HostCloudRegion", this.getHostCloudRegion());
        addField(fields, "HostOwnerID", this.getHostOwnerID());
        addField(fields, "HostVCUUID", this.getHostVCUUID());
        addField(fields, "HostAgentVersion", this.getHostAgentVersion());
        addField(fields, "HostOS", this.getHostOS());
        addField(fields, "HostAgentGUID", this.getHostAgentGUID());

		// The returned event is separate from this one and is built only from the collected fields
		// map.
		final JSONEvent jsonEvent = new JSONEvent(EventType.INTEGRITY.toString(), fields);

		return jsonEvent;
	}

	/**
	 * Writes 13 summary columns in the same order as writeHeaderRow, so the two lists must change
	 * together.
	 */
	public void toCSV(CsvWriter out) throws Exception {
		out.writeLine(new String[] {
				this.getSummaryLogDate(),
				this.getSummaryHostname(),
				this.getSummaryReason(),
				this.getSummaryTags(),
				this.getSummaryChange(),
				this.getSummaryRank(),
				this.getSummarySeverity(),
				this.getSummaryType(),
				this.getSummaryKey(),
				this.getSummaryUser(),
				this.getSummaryProcess(),
				this.getSummaryDescription(),
				this.getSummaryOrigin()});
	}

	/**
	 * Writes the localized column titles matching the order of the columns written by toCSV.
	 */
	public static void writeHeaderRow(CsvWriter out, ResourceManager rm) throws Exception {
		out.writeLine(new String[] {
				rm.getString("integrityEvents.column.time"),
				rm.getString("integrityEvents.column.host"),
				rm.getString("integrityEvents.column.reason"),
				rm.getString("integrityEvents.column.tags"),
				rm.getString("integrityEvents.column.change"),
				rm.getString("integrityEvents.column.rank"),
				rm.getString("integrityEvents.column.severity"),
				rm.getString("integrityEvents.column.type"),
				rm.getString("integrityEvents.column.key"),
				rm.getString("integrityEvents.column.user"),
				rm.getString("integrityEvents.column.process"),
				rm.getString("integrityEvents.column.description"),
				rm.getString("integrityEvents.column.summaryOrigin")});
	}

	/**
	 * Returns the effective path of the generic event icon.
	 */
	public String getIcon() {
		return PlatformAssetPaths.ICON_EVENT.getEffectivePath();
	}
}

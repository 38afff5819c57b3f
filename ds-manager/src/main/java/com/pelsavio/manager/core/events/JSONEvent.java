package com.pelsavio.manager.core.events;

import com.dranotix.manager.core.tagging.TagSummaryProvider;
import com.dranotix.manager.core.tagging.TaggingStatics;
import com.dranotix.manager.core.tagging.environment.ITagableObject;
import com.dranotix.persistence1.IReadablePropertiesMap;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Base64;
import java.util.Date;
import java.util.Map;

/**
 * A security event as the manager handles it: the property map of an events library JSON event,
 * keyed by the event table's column names, plus the summary strings that screens, reports and
 * forwarding show. Module events (integrity, log inspection, ...) extend it, and it can be tagged.
 * <p>
 * The summary fields are filled by the subclass's populateSummaryFields; reading them earlier
 * throws.
 */
public class JSONEvent extends com.pelsavio.ds.events.api.JSONEvent implements ITagableObject, IReadablePropertiesMap {

    public static final String HOST_ID = "HostID";
    public static final String LOG_DATE = "LogDate";
    public static final String TAG_SET_ID = "TagSetID";
    public static final String TAGS = "Tags";
    public static final String REASON = "Reason";
    public static final String ORIGIN = "Origin";
    public static final String AGENT_EVENT_IDENTIFIER = "AgentEventIdentifier";

    protected boolean summaryFieldsPopulated = false;
    protected String summaryLogDate = "";
    protected String summaryHostname = "";
    protected String summaryReason = "";
    protected String summaryTags = "";
    protected String summaryOrigin = "";
    private String tagsHTML = "";

    public JSONEvent() {
        super();
    }

    /**
     * An event of the given type (an {@link com.pelsavio.ds.events.api.EventType} name) with the
     * given properties.
     */
    public JSONEvent(String eventType, Map<String, Object> properties) {
        super(properties);
        setProperty(EVENT_TYPE, eventType);
    }

    public String getEventType() {
        return getPropertyAsString(EVENT_TYPE);
    }

    public boolean containsProperty(String propertyName) {
        return getProperties().containsKey(propertyName);
    }

    public Integer getPropertyAsInteger(String propertyName) {
        Long value = getPropertyAsLong(propertyName);
        return value != null ? Integer.valueOf(value.intValue()) : null;
    }

    public Short getPropertyAsShort(String propertyName) {
        Long value = getPropertyAsLong(propertyName);
        return value != null ? Short.valueOf(value.shortValue()) : null;
    }

    /**
     * The property as stored when it is a number, else converted as {@link #getPropertyAsLong}.
     */
    public Number getPropertyAsNumber(String propertyName) {
        Object value = getProperty(propertyName);
        if (value instanceof Number) {
            return (Number) value;
        }
        return getPropertyAsLong(propertyName);
    }

    /**
     * Dates are kept as Date, or as epoch milliseconds once an event went through JSON.
     */
    public Date getPropertyAsDate(String propertyName) {
        Object value = getProperty(propertyName);
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        Long time = getPropertyAsLong(propertyName);
        return time != null ? new Date(time) : null;
    }

    /**
     * Binary properties are kept as byte arrays, or as Base64 text once an event went through
     * JSON.
     */
    public byte[] getPropertyAsByteArray(String propertyName) {
        Object value = getProperty(propertyName);
        if (value == null || value instanceof byte[]) {
            return (byte[]) value;
        }
        if (value instanceof String) {
            try {
                return Base64.getDecoder().decode((String) value);
            } catch (IllegalArgumentException e) {
                return ((String) value).getBytes(StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    /**
     * A Base64 text property decoded; an empty text gives an empty array.
     */
    @Override
    public byte[] getPropertyAsByteArrayFromBase64String(String propertyName) {
        String value = getPropertyAsString(propertyName);
        return value != null ? Base64.getDecoder().decode(value) : null;
    }

    /**
     * Numbers that went through JSON come back as Integer, Long or Double.
     */
    @Override
    public BigDecimal getPropertyAsBigDecimal(String propertyName) {
        Object value = getProperty(propertyName);
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return new BigDecimal(value.toString());
    }

    @Override
    public void resetProperties() {
        getProperties().clear();
    }

    /**
     * The event's ID: the "&lt;EventType&gt;ID" property, such as IntegrityEventID.
     */
    @Override
    public Number getID() {
        return getEventType() != null ? getPropertyAsNumber(getEventType() + "ID") : null;
    }

    @Override
    public Integer getHostID() {
        return getPropertyAsInteger(HOST_ID);
    }

    @Override
    public Integer getTagSetID() {
        return getPropertyAsInteger(TAG_SET_ID);
    }

    public void setTagSetID(Integer tagSetID) {
        setProperty(TAG_SET_ID, tagSetID);
    }

    public String getTags() {
        return getPropertyAsString(TAGS);
    }

    public String getReason() {
        return getPropertyAsString(REASON);
    }

    /**
     * Where the event came from; 0 when not set.
     */
    public int getOrigin() {
        Integer origin = getPropertyAsInteger(ORIGIN);
        return origin != null ? origin : 0;
    }

    /**
     * The tagging type registered for this event's type.
     *
     * @throws IllegalStateException when no tagging type is registered for it
     */
    @Override
    public int getTagableObjectType() {
        Integer type = TaggingStatics.getMappedTaggingType(getEventType());
        if (type == null) {
            throw new IllegalStateException("No tagging type registered for event type " + getEventType());
        }
        return type;
    }

    @Override
    public String getStringValueForProperty(String property) {
        return getPropertyAsString(property);
    }

    @Override
    public String getTagsHTML() {
        return tagsHTML;
    }

    /** The tags as HTML: the event lists' summaryTagsHTML column. */
    public String getSummaryTagsHTML() {
        return tagsHTML;
    }

    /**
     * Fills the tag summary and its HTML form from the event's tag set.
     */
    protected void populateTags(TagSummaryProvider tagSummaryProvider, TNSession session) throws SQLException {
        Integer tagSetID = getTagSetID();
        summaryTags = tagSummaryProvider.getTags(tagSetID, session);
        tagsHTML = tagSummaryProvider.getTagsHTML(tagSetID, session);
    }

    /**
     * @throws IllegalStateException while the summary fields are not populated
     */
    protected void validateSummaryFieldsPopulated() {
        if (!summaryFieldsPopulated) {
            throw new IllegalStateException("Summary fields of " + getClass().getSimpleName() + " are not populated");
        }
    }

    public String getSummaryLogDate() {
        validateSummaryFieldsPopulated();
        return summaryLogDate;
    }

    public String getSummaryHostname() {
        validateSummaryFieldsPopulated();
        return summaryHostname;
    }

    public String getSummaryReason() {
        validateSummaryFieldsPopulated();
        return summaryReason;
    }

    public String getSummaryTags() {
        validateSummaryFieldsPopulated();
        return summaryTags;
    }

    public void setSummaryTags(String summaryTags) {
        this.summaryTags = summaryTags;
    }

    public String getSummaryOrigin() {
        validateSummaryFieldsPopulated();
        return summaryOrigin;
    }

    /**
     * Puts a field of a forwarded event; null values are left out.
     */
    protected void addField(Map<String, Object> fields, String name, Object value) {
        if (value != null) {
            fields.put(name, value);
        }
    }
}

package com.dranotix.manager.core.tagging;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.db.Tag;
import com.dranotix.manager.core.db.TagPeer;
import com.dranotix.manager.core.db.TagSet;
import com.dranotix.manager.core.db.TagSetPeer;
import com.dranotix.manager.core.tagging.environment.ITagableObject;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.events.api.EventType;
import com.pelsavio.ds.events.api.HistoryObjectParameters;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.manager.core.events.EventsComponentFactory;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Tags and tag sets.
 * <p>
 * A tag is a row of the tags table (TagID, Tag, Active); deleting a tag makes it inactive, so
 * the objects that carried it no longer show it, and a tag of the same name made later is a new
 * row. A tag set is a row of the tagsets table (TagSetID, TagIDs) whose TagIDs hold the IDs of
 * its tags in ascending order between commas (",3,7,12,"), so that a set is found by its content
 * and the sets holding a tag by "TagIDs LIKE '%,7,%'". Sets never change, so they are cached for
 * good; tags are cached for a short while.
 * <p>
 * Objects carry a TagSetID (null for no tags).
 */
public final class TaggingUtilities {

    private static final Log log = LogFactory.getLog(TaggingUtilities.class);

    /**
     * The longest tag name.
     */
    public static final int MAX_TAG_LENGTH = 254;
    public static final String DELIMITER = ",";

    public static final Resource ERROR_NO_TAGS = new Resource(CoreNamespace.CNS, "tagging.errorNoTags");
    public static final Resource ERROR_TAG_TOO_LONG = new Resource(CoreNamespace.CNS, "tagging.errorTagTooLong", Integer.valueOf(MAX_TAG_LENGTH));

    private static final long TAG_CACHE_MILLIS = 30_000L;

    /**
     * The tags of a tenant as last read.
     */
    static final class TagCache {
        final long loaded = System.currentTimeMillis();
        final Map<Integer, String> names = new HashMap<Integer, String>();
        final Set<Integer> active = new java.util.HashSet<Integer>();
        /** lower-case name to the ID of the active tag of that name */
        final Map<String, Integer> activeByName = new HashMap<String, Integer>();
    }

    private static final Map<Integer, TagCache> tagCaches = new ConcurrentHashMap<Integer, TagCache>();
    private static final Map<Integer, Map<Integer, List<Integer>>> tagSetCaches = new ConcurrentHashMap<Integer, Map<Integer, List<Integer>>>();
    private static final Map<Integer, Map<String, Integer>> tagSetIDsByContent = new ConcurrentHashMap<Integer, Map<String, Integer>>();

    private TaggingUtilities() {
    }

    // ------------------------------------------------------------------------------------------------
    // Tag strings
    // ------------------------------------------------------------------------------------------------

    /**
     * The tags of a comma separated string, trimmed, without empty entries, in order and without
     * repeats.
     */
    public static List<String> getTagStringListFromDelimitedString(String delimited) {
        return new ArrayList<String>(getTagStringSetFromDelimitedString(delimited));
    }

    public static Set<String> getTagStringSetFromDelimitedString(String delimited) {
        Set<String> tags = new LinkedHashSet<String>();
        if (delimited == null) {
            return tags;
        }
        for (String part : delimited.split(DELIMITER)) {
            String tag = part.trim();
            if (!tag.isEmpty()) {
                tags.add(tag);
            }
        }
        return tags;
    }

    /**
     * @throws ValidationException when the string names no tag or a tag longer than {@link #MAX_TAG_LENGTH}
     */
    public static void validateDelimitedTagString(String delimited) throws ValidationException {
        Set<String> tags = getTagStringSetFromDelimitedString(delimited);
        if (tags.isEmpty()) {
            throw new ValidationException(ERROR_NO_TAGS);
        }
        for (String tag : tags) {
            validateTag(tag);
        }
    }

    public static void validateTag(String tag) throws ValidationException {
        if (tag == null || tag.trim().isEmpty()) {
            throw new ValidationException(ERROR_NO_TAGS);
        }
        if (tag.length() > MAX_TAG_LENGTH) {
            throw new ValidationException(ERROR_TAG_TOO_LONG);
        }
    }

    // ------------------------------------------------------------------------------------------------
    // Tags
    // ------------------------------------------------------------------------------------------------

    private static Integer tenantKey(TNSession session) {
        Integer id = session.getTenantInfo() == null ? null : session.getTenantInfo().getID();
        return id == null ? Integer.valueOf(0) : id;
    }

    static TagCache getTagCache(TNSession session) throws SQLException {
        Integer key = tenantKey(session);
        TagCache cache = tagCaches.get(key);
        if (cache == null || System.currentTimeMillis() - cache.loaded > TAG_CACHE_MILLIS) {
            cache = new TagCache();
            for (Tag tag : TagPeer.doSelect(new Criteria().orderBy(Tag.TAGID, true), session)) {
                cache.names.put(tag.getTagID(), tag.getTag());
                if (tag.getActive()) {
                    cache.active.add(tag.getTagID());
                    cache.activeByName.putIfAbsent(tag.getTag().toLowerCase(Locale.ROOT), tag.getTagID());
                }
            }
            tagCaches.put(key, cache);
        }
        return cache;
    }

    /**
     * Forgets the tags read for the session's tenant, after tags were made or deleted.
     */
    public static void invalidateTagCache(TNSession session) {
        tagCaches.remove(tenantKey(session));
    }

    /**
     * The names of the tenant's tags in use, sorted.
     */
    public static List<String> getAllActiveTagStrings(ILimitedContext context) {
        try (TNConnection connection = context.beginConnection()) {
            return getAllActiveTagStrings(connection);
        } catch (SQLException ex) {
            log.error("Unable to read the tags", ex);
            return new ArrayList<String>();
        }
    }

    public static List<String> getAllActiveTagStrings(TNSession session) throws SQLException {
        TagCache cache = getTagCache(session);
        Set<String> names = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        for (Integer id : cache.active) {
            names.add(cache.names.get(id));
        }
        return new ArrayList<String>(names);
    }

    public static boolean tagActiveAndExists(String tag, ILimitedContext context) {
        if (tag == null) {
            return false;
        }
        try (TNConnection connection = context.beginConnection()) {
            return getActiveTagID(tag, connection) != null;
        } catch (SQLException ex) {
            log.error("Unable to read the tags", ex);
            return false;
        }
    }

    /**
     * The active tag of a name (case does not matter); null when there is none.
     */
    public static Integer getActiveTagID(String tag, TNSession session) throws SQLException {
        if (tag == null) {
            return null;
        }
        String key = tag.trim().toLowerCase(Locale.ROOT);
        Integer id = getTagCache(session).activeByName.get(key);
        if (id == null) {
            // made by another node since the cache was read
            invalidateTagCache(session);
            id = getTagCache(session).activeByName.get(key);
        }
        return id;
    }

    /**
     * The ID of the active tag of a name, made when there is none.
     *
     * @param create - false to only look it up (null when missing)
     * @throws ValidationException when the name is not a valid tag
     */
    public static Integer getOrCreateTagIDFor(String tag, boolean create, TNSession session) throws ValidationException, SQLException {
        validateTag(tag);
        String name = tag.trim();
        Integer id = getActiveTagID(name, session);
        if (id != null || !create) {
            return id;
        }
        synchronized (TaggingUtilities.class) {
            invalidateTagCache(session);
            id = getActiveTagID(name, session);
            if (id == null) {
                Tag row = new Tag();
                row.setTag(name);
                row.setActive(true);
                row.save(session);
                id = row.getTagID();
                invalidateTagCache(session);
            }
        }
        return id;
    }

    /**
     * Deletes tags by name: they become inactive, so no object shows them any more.
     *
     * @return the IDs of the tags deleted
     */
    public static Set<Integer> deleteTags(Collection<String> tags, TNSession session) throws SQLException {
        Set<Integer> deleted = new LinkedHashSet<Integer>();
        for (String name : tags) {
            Integer id = getActiveTagID(name, session);
            if (id == null) {
                continue;
            }
            Tag tag = TagPeer.retrieveByPK(id, session);
            if (tag != null) {
                tag.setActive(false);
                tag.save(session);
                deleted.add(id);
            }
        }
        invalidateTagCache(session);
        return deleted;
    }

    // ------------------------------------------------------------------------------------------------
    // Tag sets
    // ------------------------------------------------------------------------------------------------

    /**
     * ",3,7,12," for the IDs {12, 3, 7}; "" for none.
     */
    public static String toTagIDsString(Collection<Integer> tagIDs) {
        Set<Integer> sorted = new TreeSet<Integer>();
        for (Integer id : tagIDs) {
            if (id != null) {
                sorted.add(id);
            }
        }
        if (sorted.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder(DELIMITER);
        for (Integer id : sorted) {
            sb.append(id).append(DELIMITER);
        }
        return sb.toString();
    }

    public static List<Integer> fromTagIDsString(String tagIDs) {
        List<Integer> ids = new ArrayList<Integer>();
        if (tagIDs != null) {
            for (String part : tagIDs.split(DELIMITER)) {
                part = part.trim();
                if (!part.isEmpty()) {
                    try {
                        ids.add(Integer.valueOf(part));
                    } catch (NumberFormatException ex) {
                        log.warn("Ignoring the tag ID " + part + " of a tag set");
                    }
                }
            }
        }
        return ids;
    }

    /**
     * The IDs of the tags of a set, active or not; empty for null.
     */
    public static List<Integer> getTagIDsForTagSetID(Integer tagSetID, TNSession session) throws SQLException {
        if (tagSetID == null) {
            return Collections.emptyList();
        }
        Integer key = tenantKey(session);
        Map<Integer, List<Integer>> sets = tagSetCaches.computeIfAbsent(key, k -> new ConcurrentHashMap<Integer, List<Integer>>());
        List<Integer> ids = sets.get(tagSetID);
        if (ids == null) {
            TagSet row = TagSetPeer.retrieveByPK(tagSetID, session);
            if (row == null) {
                return Collections.emptyList();
            }
            ids = Collections.unmodifiableList(fromTagIDsString(row.getTagIDs()));
            sets.put(tagSetID, ids);
            tagSetIDsByContent.computeIfAbsent(key, k -> new ConcurrentHashMap<String, Integer>()).put(row.getTagIDs(), tagSetID);
        }
        return ids;
    }

    /**
     * The active tags of a set: ID to name, ordered by name.
     */
    public static Map<Integer, String> getActiveTagsForTagSetID(Integer tagSetID, TNSession session) throws SQLException {
        Map<Integer, String> tags = new LinkedHashMap<Integer, String>();
        if (tagSetID == null) {
            return tags;
        }
        TagCache cache = getTagCache(session);
        List<Integer> ids = getTagIDsForTagSetID(tagSetID, session);
        boolean missing = false;
        for (Integer id : ids) {
            if (!cache.names.containsKey(id)) {
                missing = true;
            }
        }
        if (missing) {
            invalidateTagCache(session);
            cache = getTagCache(session);
        }
        List<Map.Entry<Integer, String>> entries = new ArrayList<Map.Entry<Integer, String>>();
        for (Integer id : ids) {
            if (cache.active.contains(id)) {
                entries.add(new java.util.AbstractMap.SimpleEntry<Integer, String>(id, cache.names.get(id)));
            }
        }
        entries.sort((a, b) -> String.CASE_INSENSITIVE_ORDER.compare(a.getValue(), b.getValue()));
        for (Map.Entry<Integer, String> e : entries) {
            tags.put(e.getKey(), e.getValue());
        }
        return tags;
    }

    /**
     * The names of the active tags of a set, sorted.
     */
    public static List<String> getTagNamesForTagSetID(Integer tagSetID, TNSession session) throws SQLException {
        return new ArrayList<String>(getActiveTagsForTagSetID(tagSetID, session).values());
    }

    /**
     * "a, b" for a set with the active tags a and b; "" for none.
     */
    public static String getDelimitedStringFromTagSetID(Integer tagSetID, TNSession session) throws SQLException {
        return String.join(DELIMITER + " ", getTagNamesForTagSetID(tagSetID, session));
    }

    /**
     * The set of the tags with these IDs, made when there is none; null for no tags.
     */
    public static Integer getTagSetIDForTagIDs(Collection<Integer> tagIDs, TNSession session) throws SQLException {
        String content = toTagIDsString(tagIDs == null ? Collections.<Integer>emptyList() : tagIDs);
        if (content.isEmpty()) {
            return null;
        }
        Integer key = tenantKey(session);
        Map<String, Integer> byContent = tagSetIDsByContent.computeIfAbsent(key, k -> new ConcurrentHashMap<String, Integer>());
        Integer id = byContent.get(content);
        if (id != null) {
            return id;
        }
        synchronized (TaggingUtilities.class) {
            id = findTagSet(content, session);
            if (id == null) {
                TagSet row = new TagSet();
                row.setTagIDs(content);
                try {
                    row.save(session);
                    id = row.getTagSetID();
                } catch (SQLException ex) {
                    // another node made the same set at the same time
                    id = findTagSet(content, session);
                    if (id == null) {
                        throw ex;
                    }
                }
            }
        }
        byContent.put(content, id);
        tagSetCaches.computeIfAbsent(key, k -> new ConcurrentHashMap<Integer, List<Integer>>())
                .put(id, Collections.unmodifiableList(fromTagIDsString(content)));
        return id;
    }

    private static Integer findTagSet(String content, TNSession session) throws SQLException {
        List<TagSet> found = TagSetPeer.doSelect(new Criteria(new Where(TagSet.TAGIDS, content)).orderBy(TagSet.TAGSETID, true), session);
        return found.isEmpty() ? null : found.get(0).getTagSetID();
    }

    /**
     * The set of the tags of a comma separated string, making the tags that are missing; null for
     * no tags.
     */
    public static Integer getTagSetIDFromDelimitedString(String delimited, TNSession session) throws ValidationException, SQLException {
        Set<Integer> ids = new LinkedHashSet<Integer>();
        for (String tag : getTagStringSetFromDelimitedString(delimited)) {
            ids.add(getOrCreateTagIDFor(tag, true, session));
        }
        return getTagSetIDForTagIDs(ids, session);
    }

    /**
     * The set with the tags of a base set, plus those of an add set, less those of a remove set
     * (tags no longer active are dropped); null when no tag is left.
     */
    public static Integer updateTagSetID(Integer baseTagSetID, Integer addTagSetID, Integer removeTagSetID, TNSession session) throws SQLException {
        if (addTagSetID == null && removeTagSetID == null) {
            return baseTagSetID;
        }
        TagCache cache = getTagCache(session);
        Set<Integer> ids = new TreeSet<Integer>();
        for (Integer id : getTagIDsForTagSetID(baseTagSetID, session)) {
            if (cache.active.contains(id)) {
                ids.add(id);
            }
        }
        ids.addAll(getTagIDsForTagSetID(addTagSetID, session));
        ids.removeAll(getTagIDsForTagSetID(removeTagSetID, session));
        return getTagSetIDForTagIDs(ids, session);
    }

    /**
     * The sets that hold any of the tags (the tagsets.TagIDs condition); null when there are no tags.
     */
    public static Where getWhereTagSetsContainingAny(Collection<Integer> tagIDs) {
        Where where = null;
        for (Integer id : tagIDs) {
            Where like = new Where(TagSet.TAGIDS, Where.LIKE, com.dranotix.persistence1.Types.VARCHAR, "%" + DELIMITER + id + DELIMITER + "%");
            where = where == null ? like : new Where(where, Where.OR, like);
        }
        return where;
    }

    /**
     * Forgets every cached tag and tag set (for tests and after a tenant's database was replaced).
     */
    public static void clearCaches() {
        tagCaches.clear();
        tagSetCaches.clear();
        tagSetIDsByContent.clear();
    }

    // ------------------------------------------------------------------------------------------------
    // Tagging objects
    // ------------------------------------------------------------------------------------------------

    /**
     * The event type stored for a tagging type; null when the type has none.
     */
    static EventType getEventType(int taggingType) {
        String eventType = TaggingStatics.getMappedEventType(taggingType);
        if (eventType == null) {
            return null;
        }
        try {
            return EventType.fromString(eventType);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    /**
     * Gives an object a new tag set and records the change in its history (with a comment, the
     * administrator who made it and the object's log date). When only a comment is added, pass the
     * object's own tag set as the new one. The object's counters are moved when counters is given.
     */
    public static void setTagSetID(ITagableObject object, Integer newTagSetID, Integer commentID, Integer administratorID,
            CounterContext counters, TNSession session) throws Exception {
        Integer oldTagSetID = object.getTagSetID();
        EventType eventType = getEventType(object.getTagableObjectType());
        if (eventType == null) {
            throw new IllegalArgumentException("Tagging type " + object.getTagableObjectType() + " has no event type to store tags in");
        }
        List<HistoryObjectParameters> history = new ArrayList<HistoryObjectParameters>();
        Object logDate = object.getProperty(object.getTagableObjectType() == TaggingStatics.TYPE_SYSTEM_EVENT ? "Time" : "LogDate");
        if (!(logDate instanceof Date)) {
            logDate = object.getProperty("Time");
        }
        history.add(new HistoryObjectParameters(commentID, administratorID, oldTagSetID, newTagSetID,
                logDate instanceof Date ? (Date) logDate : new Date()));
        EventsComponentFactory.getEventUpdate().updateEventTag(eventType, object.getID(), newTagSetID, history, session);
        if (object instanceof com.pelsavio.manager.core.events.JSONEvent) {
            ((com.pelsavio.manager.core.events.JSONEvent) object).setTagSetID(newTagSetID);
        } else if (object instanceof com.dranotix.manager.core.db.SystemEvent) {
            ((com.dranotix.manager.core.db.SystemEvent) object).setTagSetID(newTagSetID);
        }
        if (counters != null) {
            counters.addToTaggableCounters(object, oldTagSetID, newTagSetID, session);
        }
    }

    /**
     * Adds and removes tags on objects, recording the comment in their history.
     *
     * @return how many objects changed
     */
    public static int tagObjects(Collection<? extends ITagableObject> objects, Collection<String> tagsToAdd, Collection<String> tagsToRemove,
            Integer commentID, ILimitedContext context) throws Exception {
        int changed = 0;
        try (TNConnection connection = context.beginConnection()) {
            Set<Integer> addIDs = new LinkedHashSet<Integer>();
            if (tagsToAdd != null) {
                for (String tag : tagsToAdd) {
                    addIDs.add(getOrCreateTagIDFor(tag, true, connection));
                }
            }
            Set<Integer> removeIDs = new LinkedHashSet<Integer>();
            if (tagsToRemove != null) {
                for (String tag : tagsToRemove) {
                    Integer id = getActiveTagID(tag, connection);
                    if (id != null) {
                        removeIDs.add(id);
                    }
                }
            }
            Integer addSetID = getTagSetIDForTagIDs(addIDs, connection);
            Integer removeSetID = getTagSetIDForTagIDs(removeIDs, connection);
            Integer administratorID = context.getUserInfo() == null ? null : context.getUserInfo().getID();
            if (administratorID != null && administratorID.intValue() < 0) {
                administratorID = null;
            }
            CounterContext counters = new CounterContext();
            for (ITagableObject object : objects) {
                Integer newTagSetID = updateTagSetID(object.getTagSetID(), addSetID, removeSetID, connection);
                boolean same = newTagSetID == null ? object.getTagSetID() == null : newTagSetID.equals(object.getTagSetID());
                if (!same || commentID != null) {
                    setTagSetID(object, newTagSetID, commentID, administratorID, counters, connection);
                    if (!same) {
                        changed++;
                    }
                }
            }
            counters.flush(connection);
        }
        return changed;
    }

    /**
     * Records a comment in an object's history without changing its tags.
     */
    public static void addComment(ITagableObject object, Integer commentID, ILimitedContext context) throws Exception {
        if (commentID == null) {
            return;
        }
        try (TNConnection connection = context.beginConnection()) {
            Integer administratorID = context.getUserInfo() == null ? null : context.getUserInfo().getID();
            if (administratorID != null && administratorID.intValue() < 0) {
                administratorID = null;
            }
            setTagSetID(object, object.getTagSetID(), commentID, administratorID, null, connection);
        }
    }
}

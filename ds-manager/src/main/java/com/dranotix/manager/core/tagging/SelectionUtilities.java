package com.dranotix.manager.core.tagging;

import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.tagging.environment.ITagableObject;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.events.api.EventType;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.ScreenPath;
import com.pelsavio.ds.platform.objects.ThingsByNamespace;
import com.pelsavio.ds.platform.objects.mt.DBSession;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * How the objects of each tagging type are read: a {@link SelectionHelper} per type (the core's
 * for system events, the others registered by plug-ins) names the type's table, key and tag set
 * columns and selects its objects; its {@link PropertySet property sets} are the choices the tag
 * wizard offers for "similar" objects.
 */
public final class SelectionUtilities {

    /**
     * How many objects {@link #doBatchSelect} reads at a time.
     */
    public static final int BATCH_SIZE = 1000;

    private static final ThingsByNamespace<SelectionHelper> helpers = new ThingsByNamespace<SelectionHelper>();

    static {
        helpers.addTo(CoreNamespace.CNS, new SystemEventHelper());
    }

    private SelectionUtilities() {
    }

    /**
     * A group of properties that "similar" objects share, such as the rule and the computer.
     */
    public static class PropertySet implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String key;
        private final Resource resource;
        private final boolean defaultOn;
        private final String[] properties;

        /**
         * @param defaultOn  - whether the tag wizard ticks the set until the administrator chose
         * @param properties - the columns whose values must be equal
         */
        public PropertySet(String key, Resource resource, boolean defaultOn, String[] properties) {
            this.key = key;
            this.resource = resource;
            this.defaultOn = defaultOn;
            this.properties = properties == null ? new String[0] : properties.clone();
        }

        public String getKey() {
            return key;
        }

        public Resource getResource() {
            return resource;
        }

        public String getString(Locale locale) {
            return resource == null ? key : resource.getString(locale);
        }

        public boolean isDefaultOn() {
            return defaultOn;
        }

        public String[] getProperties() {
            return properties.clone();
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof PropertySet && Objects.equals(key, ((PropertySet) o).key)
                    && Arrays.equals(properties, ((PropertySet) o).properties);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(key);
        }

        @Override
        public String toString() {
            return key + Arrays.toString(properties);
        }
    }

    /**
     * Reads the objects of one tagging type.
     */
    public abstract static class SelectionHelper implements Serializable {

        private static final long serialVersionUID = 1L;

        private final int type;
        private final EventType eventType;
        private final String primaryKeyColumn;
        private final Types.Type primaryKeyColumnType;
        private final String tagSetIDColumn;
        private final String tableName;
        private final List<PropertySet> propertySets;
        private final ScreenPath viewer;
        private final boolean t0;

        /**
         * @param viewer - the screen that shows one object, its query string ending in the name of
         *               the ID parameter and "=" so that the ID can be appended
         * @param t0     - whether the objects are in the primary tenant's database
         */
        public SelectionHelper(int type, EventType eventType, String primaryKeyColumn, Types.Type primaryKeyColumnType, String tagSetIDColumn,
                String tableName, List<PropertySet> propertySets, ScreenPath viewer, boolean t0) {
            this.type = type;
            this.eventType = eventType;
            this.primaryKeyColumn = primaryKeyColumn;
            this.primaryKeyColumnType = primaryKeyColumnType;
            this.tagSetIDColumn = tagSetIDColumn;
            this.tableName = tableName;
            this.propertySets = propertySets == null ? new ArrayList<PropertySet>() : propertySets;
            this.viewer = viewer;
            this.t0 = t0;
        }

        public int getType() {
            return type;
        }

        public EventType getEventType() {
            return eventType;
        }

        public String getPrimaryKeyColumn() {
            return primaryKeyColumn;
        }

        public Types.Type getPrimaryKeyColumnType() {
            return primaryKeyColumnType;
        }

        public String getTagSetIDColumn() {
            return tagSetIDColumn;
        }

        public String getTableName() {
            return tableName;
        }

        public List<PropertySet> getPropertySets() {
            return propertySets;
        }

        public ScreenPath getViewer() {
            return viewer;
        }

        public boolean isT0() {
            return t0;
        }

        public abstract List<? extends ITagableObject> doSelect(Criteria criteria, DBSession session) throws SQLException;

        public abstract int doCount(Criteria criteria, DBSession session) throws SQLException;
    }

    /**
     * System events (tagging type 1).
     */
    static final class SystemEventHelper extends SelectionHelper {

        private static final long serialVersionUID = 1L;

        static List<PropertySet> corePropertySets() {
            List<PropertySet> sets = new ArrayList<PropertySet>();
            sets.add(new PropertySet("event", new Resource(CoreNamespace.CNS, "all.tagging.propertySet.1.event"), true, new String[] { "Number" }));
            sets.add(new PropertySet("target", new Resource(CoreNamespace.CNS, "all.tagging.propertySet.1.target"), false,
                    new String[] { "TargetType", "TargetID" }));
            sets.add(new PropertySet("actionBy", new Resource(CoreNamespace.CNS, "all.tagging.propertySet.1.actionBy"), false,
                    new String[] { "AdministratorID" }));
            sets.add(new PropertySet("manager", new Resource(CoreNamespace.CNS, "all.tagging.propertySet.1.manager"), false,
                    new String[] { "ManagerNodeID" }));
            sets.add(new PropertySet("origin", new Resource(CoreNamespace.CNS, "all.tagging.propertySet.1.origin"), false,
                    new String[] { "Origin" }));
            return sets;
        }

        SystemEventHelper() {
            super(TaggingStatics.TYPE_SYSTEM_EVENT, EventType.SYSTEM, "SystemEventID", Types.BIGINT, "TagSetID", "systemevents",
                    corePropertySets(), new ScreenPath(CoreNamespace.CNS, "EventViewer", "systemEventID="), false);
        }

        @Override
        public List<? extends ITagableObject> doSelect(Criteria criteria, DBSession session) throws SQLException {
            return SystemEventPeer.doSelect(criteria, (TNSession) session);
        }

        @Override
        public int doCount(Criteria criteria, DBSession session) throws SQLException {
            return SystemEventPeer.doCount(criteria, (TNSession) session);
        }
    }

    // ------------------------------------------------------------------------------------------------
    // Registry
    // ------------------------------------------------------------------------------------------------

    /**
     * @throws IllegalArgumentException when the helper's type is not registered with
     *                                  {@link TaggingStatics} or another helper reads it
     */
    public static void registerSelectionHelper(Namespace namespace, SelectionHelper selectionHelper) throws IllegalArgumentException {
        synchronized (helpers) {
            if (!TaggingStatics.isTypeRegistered(selectionHelper.getType())) {
                throw new IllegalArgumentException("Tagging type " + selectionHelper.getType() + " is not registered");
            }
            if (getSelectionHelperOrNull(selectionHelper.getType()) != null) {
                throw new IllegalArgumentException("A selection helper for tagging type " + selectionHelper.getType() + " is already registered");
            }
            helpers.addTo(namespace, selectionHelper);
        }
    }

    public static void deregisterAllSelectionHelpers(Namespace namespace) {
        if (namespace == null || namespace.isCore()) {
            return;
        }
        synchronized (helpers) {
            helpers.removeAllFrom(namespace);
        }
    }

    public static SelectionHelper getSelectionHelperOrNull(int type) {
        synchronized (helpers) {
            for (SelectionHelper helper : helpers.getAll()) {
                if (helper.getType() == type) {
                    return helper;
                }
            }
            return null;
        }
    }

    /**
     * @throws IllegalArgumentException when no helper reads the type
     */
    public static SelectionHelper getSelectionHelper(int type) {
        SelectionHelper helper = getSelectionHelperOrNull(type);
        if (helper == null) {
            throw new IllegalArgumentException("No selection helper for tagging type " + type);
        }
        return helper;
    }

    public static List<SelectionHelper> getSelectionHelpers() {
        synchronized (helpers) {
            return new ArrayList<SelectionHelper>(helpers.getAll());
        }
    }

    /**
     * The property sets of a type; empty when no helper reads it.
     */
    public static List<PropertySet> getPropertySet(int type) {
        SelectionHelper helper = getSelectionHelperOrNull(type);
        return helper == null ? new ArrayList<PropertySet>() : helper.getPropertySets();
    }

    public static PropertySet getPropertySet(int type, String key) {
        for (PropertySet set : getPropertySet(type)) {
            if (set.getKey().equals(key)) {
                return set;
            }
        }
        return null;
    }

    public static boolean isT0(int type) {
        SelectionHelper helper = getSelectionHelperOrNull(type);
        return helper != null && helper.isT0();
    }

    public static Types.Type getPKColumnType(int type) {
        return getSelectionHelper(type).getPrimaryKeyColumnType();
    }

    public static String getPK(int type) {
        return getSelectionHelper(type).getPrimaryKeyColumn();
    }

    public static String getTableName(int type) {
        return getSelectionHelper(type).getTableName();
    }

    public static String getTagSetIDColumn(int type) {
        return getSelectionHelper(type).getTagSetIDColumn();
    }

    /**
     * The URL of the type's viewer up to the ID, e.g. "EventViewer.screen?systemEventID="; "" when
     * the type has none.
     */
    public static String getViewer(int type) {
        ScreenPath viewer = getSelectionHelper(type).getViewer();
        return viewer == null ? "" : viewer.getEffectivePath();
    }

    // ------------------------------------------------------------------------------------------------
    // Reading objects
    // ------------------------------------------------------------------------------------------------

    /**
     * The ID as the key column's type wants it.
     */
    public static Object toKeyValue(Types.Type pkColumnType, Number id) {
        if (id == null) {
            return null;
        }
        if (pkColumnType == Types.BIGINT) {
            return Long.valueOf(id.longValue());
        }
        if (pkColumnType == Types.INTEGER || pkColumnType == Types.SMALLINT) {
            return Integer.valueOf(id.intValue());
        }
        return id;
    }

    /**
     * The objects of a type with these IDs (those that exist).
     */
    public static List<ITagableObject> getObjectsByID(int type, Collection<? extends Number> ids, DBSession session) throws SQLException {
        List<ITagableObject> found = new ArrayList<ITagableObject>();
        if (ids == null || ids.isEmpty()) {
            return found;
        }
        SelectionHelper helper = getSelectionHelper(type);
        List<Object> values = new ArrayList<Object>();
        for (Number id : ids) {
            values.add(toKeyValue(helper.getPrimaryKeyColumnType(), id));
        }
        for (int from = 0; from < values.size(); from += BATCH_SIZE) {
            List<Object> part = values.subList(from, Math.min(values.size(), from + BATCH_SIZE));
            Criteria criteria = new Criteria(new Where(helper.getPrimaryKeyColumn(), Where.IN, helper.getPrimaryKeyColumnType(), part.toArray()));
            found.addAll(helper.doSelect(criteria, session));
        }
        return found;
    }

    /**
     * Adds conditions to a query of a type's objects.
     */
    @FunctionalInterface
    public interface ICriteriaCallback {
        void addCriteria(Criteria criteria, String tableName, String primaryKeyColumn, Types.Type pkColumnType, String tagSetIDColumn)
                throws Exception;
    }

    /**
     * Receives one batch of objects.
     */
    @FunctionalInterface
    public interface IBatchCallback {
        /**
         * @param session                  - the tenant's session
         * @param taggableObjectSession     - the session the objects were read with (the primary
         *                                  tenant's for T0 types)
         * @return false to stop reading
         */
        boolean processBatch(List<? extends ITagableObject> objects, DBSession session, DBSession taggableObjectSession) throws Exception;
    }

    /**
     * Reads the objects of a type in batches of {@link #BATCH_SIZE}, in ascending order of their
     * IDs, starting after an ID and up to another.
     *
     * @param afterID  - only objects with a larger ID (0 for all)
     * @param upToID   - only objects with this ID or a smaller one; null for no limit
     * @param criteria - adds the conditions on the objects; null for none
     * @return the largest ID read; afterID when none was
     */
    public static long doBatchSelect(int type, long afterID, Number upToID, ICriteriaCallback criteria, IBatchCallback callback,
            DBSession session, DBSession taggableObjectSession) throws Exception {
        SelectionHelper helper = getSelectionHelper(type);
        String pk = helper.getPrimaryKeyColumn();
        Types.Type pkType = helper.getPrimaryKeyColumnType();
        long last = afterID;
        while (true) {
            // the caller's conditions come first: a callback may set the criteria's where clause
            Criteria crit = new Criteria();
            if (criteria != null) {
                criteria.addCriteria(crit, helper.getTableName(), pk, pkType, helper.getTagSetIDColumn());
            }
            crit.and(new Where(pk, Where.GREATER_THAN, pkType, toKeyValue(pkType, Long.valueOf(last))));
            if (upToID != null) {
                crit.and(new Where(pk, Where.LESS_THAN_OR_EQUAL_TO, pkType, toKeyValue(pkType, upToID)));
            }
            crit.orderBy(pk, pkType, true);
            crit.setLimitAndOffset(BATCH_SIZE, 0);
            List<? extends ITagableObject> batch = helper.doSelect(crit, taggableObjectSession);
            if (batch.isEmpty()) {
                return last;
            }
            for (ITagableObject object : batch) {
                Number id = object.getID();
                if (id != null && id.longValue() > last) {
                    last = id.longValue();
                }
            }
            if (!callback.processBatch(batch, session, taggableObjectSession) || batch.size() < BATCH_SIZE) {
                return last;
            }
        }
    }

    // ------------------------------------------------------------------------------------------------
    // Similar objects
    // ------------------------------------------------------------------------------------------------

    /**
     * The column type of a value, to compare a column with it.
     */
    static Types.Type typeOfValue(Object value) {
        if (value instanceof Long) {
            return Types.BIGINT;
        }
        if (value instanceof Integer) {
            return Types.INTEGER;
        }
        if (value instanceof Short) {
            return Types.SMALLINT;
        }
        if (value instanceof Boolean) {
            return Types.BOOLEAN;
        }
        if (value instanceof Date) {
            return Types.TIMESTAMP;
        }
        if (value instanceof Number) {
            return Types.DECIMAL;
        }
        return Types.VARCHAR;
    }

    /**
     * The properties of the sets, each once.
     */
    public static List<String> getProperties(Collection<PropertySet> propertySets) {
        List<String> properties = new ArrayList<String>();
        for (PropertySet set : propertySets) {
            for (String property : set.getProperties()) {
                if (!properties.contains(property)) {
                    properties.add(property);
                }
            }
        }
        return properties;
    }

    /**
     * The condition "the properties equal those of one of the examples"; null when there are no
     * properties or no examples.
     */
    public static Where getSimilarWhere(Collection<? extends ITagableObject> examples, Collection<PropertySet> propertySets) {
        List<String> properties = getProperties(propertySets);
        if (properties.isEmpty() || examples.isEmpty()) {
            return null;
        }
        Where any = null;
        for (ITagableObject example : examples) {
            Where all = null;
            for (String property : properties) {
                Object value = example.getProperty(property);
                Where equal = value == null ? new Where(property, Where.IS_NULL) : new Where(property, Where.EQUAL, typeOfValue(value), value);
                all = all == null ? equal : new Where(all, Where.AND, equal);
            }
            any = any == null ? all : new Where(any, Where.OR, all);
        }
        return any;
    }

    /**
     * Whether an object's properties are those of an example (compared as text).
     */
    public static boolean isSimilar(ITagableObject object, List<String> properties, List<String> exampleValues) {
        for (int i = 0; i < properties.size(); i++) {
            if (!Objects.equals(object.getStringValueForProperty(properties.get(i)), exampleValues.get(i))) {
                return false;
            }
        }
        return true;
    }

    public static List<String> getValues(ITagableObject object, List<String> properties) {
        List<String> values = new ArrayList<String>(properties.size());
        for (String property : properties) {
            values.add(object.getStringValueForProperty(property));
        }
        return Collections.unmodifiableList(values);
    }
}

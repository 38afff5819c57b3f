/*
 * Static calls by which the manager lists, exports and searches system events, records new ones,
 * and rebuilds objects from the snapshots stored with them. Every saving overload first builds the
 * row with newEvent. It then fills the description with describe or with plain text, sets the
 * origin where one is given, and hands the row to insert. insert drops the row and returns null
 * when the tenant's nonRecordingSystemEvents setting lists its number and MUST_RECORD does not.
 * The only shared mutable state is the targetTypeExceptions map: targetTypeOf writes its names
 * into TargetType and getTargetClass reads them back, so a class must be registered before its
 * events are saved or looked up. The search converter turns text typed into the title, action-by
 * and manager columns into lists of numbers or IDs for an SQL filter, and snapshot reading
 * rebuilds rows whose element names equal a class's simple name.
 */
package com.dranotix.manager.core.db;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.webclient.helpers.AdvancedSearch2;
import com.dranotix.commoncore.webclient.helpers.Search2;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.tagging.TagSummaryProvider;
import com.dranotix.manager.core.util.AuditAdministratorProvider;
import com.dranotix.manager.core.util.AuditManagerNodeProvider;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.IContext;
import com.dranotix.persistence1.IT0Session;
import com.dranotix.persistence1.ITNSession;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.NonLocalizableResource;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.audit.SystemEventType;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.T0Session;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.utils.io.XMLWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.io.StringReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Records and reads system events. An event has a type (its number), a target (the class name,
 * ID and name of the object it is about), a description (a resource and its arguments, or plain
 * text), the administrator of the session that caused it and the manager node it happened on. An
 * event that audits a change of an object also holds the object's snapshot: the XML of the object
 * and of its related rows, under a root element, from which the object as it was is rebuilt.
 * <p>
 * Events whose number the tenant put in the nonRecordingSystemEvents setting are not recorded,
 * except those that must always be.
 */
public class SystemEventPeer extends PersistentPeer
{
    /**
     * Shared logger. Failed saves are logged at error level; skipped list items and unreadable
     * snapshot rows are logged at debug level.
     */
    private static final Log log = LogFactory.getLog(SystemEventPeer.class);

    /** The description of an event saved without one: the type's own description. */
    public static final Resource DEFAULT_DESCRIPTION_RESOURCE = new NonLocalizableResource("");

    /** The root element of an audit snapshot. */
    public static final String SNAPSHOT_ROOT = "Snapshot";

    /** Separates the encoded arguments of a description. */
    private static final char ARGUMENT_SEPARATOR = '\u001f';

    /** Target types recorded under another name than their class's simple name. */
    private static final Map<Class<?>, String> targetTypeExceptions = new ConcurrentHashMap<Class<?>, String>();

    /**
     * Numbers that isRecorded accepts before it reads the tenant's setting, so listing one of them
     * in nonRecordingSystemEvents has no effect. The set is unmodifiable, which lets
     * getMustRecordSystemEventList hand it out directly.
     */
    private static final Set<Integer> MUST_RECORD = Collections.unmodifiableSet(new HashSet<Integer>(Arrays.asList(
        SystemEvent.Type.SYSTEM_SETTINGS_SAVED.getNumber(), SystemEvent.Type.ADMINISTRATOR_SIGNED_IN.getNumber(),
        SystemEvent.Type.AUTHENTICATION_FAILED.getNumber(), SystemEvent.Type.ADMINISTRATOR_LOCKED_OUT.getNumber(),
        SystemEvent.Type.LICENSE_CHANGED.getNumber(), SystemEvent.Type.ADMINISTRATOR_SIGNED_IN_AS_TENANT.getNumber())));

    /**
     * Numbers that isNotified rejects before it reads the tenant's nonNotifyingSystemEvents
     * setting.
     */
    private static final Set<Integer> PERMANENT_NOTIFY_BLACKLIST = Collections.unmodifiableSet(new HashSet<Integer>(Arrays.asList(
        SystemEvent.Type.ADMINISTRATOR_VIEWED_SYSTEM_EVENT.getNumber(), SystemEvent.Type.SYSTEM_SETTINGS_SAVED.getNumber())));

    // ----------------------------------------------------------------------------------------
    // Reading

    public static SystemEvent retrieveByPK(Long systemEventID, TNSession session)
        throws SQLException
    {
        // Reads one systemevents row by its primary key, using a fresh SystemEvent as the template
        // the framework fills.
        return (SystemEvent)PersistentPeer.retrieveByPK(new SystemEvent(), systemEventID, session);
    }

    public static List<SystemEvent> doSelect(Criteria criteria, TNSession session)
        throws SQLException
    {
        // Returns the SystemEvent rows that match the criteria; doCount below counts the same rows
        // without reading them.
        return PersistentPeer.doSelect(SystemEvent.class, criteria, session);
    }

    public static int doCount(Criteria criteria, TNSession session)
        throws SQLException
    {
        // Uses the same criteria rules as doSelect but returns only the number of rows.
        return PersistentPeer.doCount(SystemEvent.class, criteria, session);
    }

    /**
     * Lists need no snapshot nor debug text: only the other columns are read.
     */
    public static void addPropertiesToPopulateNoExtendedDescriptions(Criteria criteria)
    {
        // Walks the full column list of the systemevents schema and asks for every column except
        // four: OBJECTXML, AUDITXML, AUDITXMLCOMPRESSED and Debug. Events selected this way leave
        // those four properties unread.
        for (SchemaColumn<?> column : SystemEvent.getSchemaTableStatic().getSchemaColumns())
        {
            String name = column.getName();
            // Names are compared exactly, case included.
            if (!"OBJECTXML".equals(name) && !"AUDITXML".equals(name) && !"AUDITXMLCOMPRESSED".equals(name) && !"Debug".equals(name))
            {
                criteria.addPropertyToPopulate(name);
            }
        }
    }

    public static void populateSummaryFields(List<SystemEvent> events, List<Administrator> administrators,
        AuditAdministratorProvider auditAdministratorProvider, boolean extendedDescription, List<ManagerNode> managerNodes,
        AuditManagerNodeProvider auditManagerNodeProvider, TagSummaryProvider tagSummaryProvider, TNSession session) throws SQLException
    {
        // Fills each event's summary from the same administrator and manager node lists and
        // providers. The summary getters that toCSV uses hold values only after this has run over
        // the same events.
        for (SystemEvent event : events)
        {
            event.populateSummaryFields(administrators, auditAdministratorProvider, extendedDescription, managerNodes,
                auditManagerNodeProvider, tagSummaryProvider, false, session);
        }
    }

    /**
     * Writes the listed events as CSV: time, number, title, severity, target, action by,
     * manager node and description (summary fields must be populated).
     */
    public static String toCSV(List<SystemEvent> events)
    {
        // Header row in English. The stream variant of toCSV replaces it with localized titles by
        // cutting the text up to the first newline.
        StringBuilder csv = new StringBuilder("Time,Number,Title,Severity,Target,Action By,Manager,Description\n");
        for (SystemEvent event : events)
        {
            // Text fields go through csvField and are quoted; the event number is written bare. An
            // event with number 12 and title Signed in gives a row that starts with
            // "<time>",12,"Signed in".
            csv.append(csvField(event.getSummaryTime())).append(',')
                .append(event.getNumber()).append(',')
                .append(csvField(event.getSummaryTitle())).append(',')
                .append(csvField(event.getSummarySeverity())).append(',')
                .append(csvField(event.getTargetName())).append(',')
                .append(csvField(event.getSummaryActionBy())).append(',')
                .append(csvField(event.getSummaryManagerNode())).append(',')
                .append(csvField(event.getSummaryDescription())).append('\n');
        }
        // With no events the result is only the header line and its trailing newline.
        return csv.toString();
    }

    /**
     * Writes the events as CSV (toCSV) to the stream in the encoding, with the localized column
     * titles.
     */
    public static void toCSV(OutputStream out, String characterEncoding, ResourceManager rm, List<SystemEvent> events)
        throws IOException
    {
        // Title keys, in the same order as the columns toCSV writes. Each is looked up as
        // events.column.<key>, for example events.column.actionBy.
        String[] titles = { "time", "number", "title", "severity", "target", "actionBy", "managerNode", "description" };
        StringBuilder header = new StringBuilder();
        for (int i = 0; i < titles.length; i++)
        {
            // The first title gets no leading comma, and each title is quoted like a data field.
            header.append(i == 0 ? "" : ",").append(csvField(rm.getString("events.column." + titles[i])));
        }
        // Builds the rows with the English header; that header is cut off below.
        String csv = toCSV(events);
        // A null encoding falls back to UTF-8. An unknown encoding name makes the writer's
        // constructor throw UnsupportedEncodingException, which is an IOException.
        Writer writer = new OutputStreamWriter(out, characterEncoding == null ? "UTF-8" : characterEncoding);
        writer.write(header.toString());
        // Cuts off the English header but keeps its newline, which then ends the localized header.
        // With no events only that newline follows the header.
        writer.write(csv.substring(csv.indexOf('\n')));
        // Flushes without closing, so the caller's stream stays open and the caller must close it.
        writer.flush();
    }

    private static String csvField(String value)
    {
        // Null becomes an empty quoted field, and embedded quotes are doubled: He said "hi" is
        // written as "He said ""hi""".
        String v = value == null ? "" : value;
        return "\"" + v.replace("\"", "\"\"") + "\"";
    }

    // ----------------------------------------------------------------------------------------
    // Search

    public static void addSearchColumnMaps(AdvancedSearch2<SystemEvent> search)
    {
        // These three columns have no database column of their own. The converter from
        // getSearchConverter turns them into filters on Number, AdministratorID and ManagerNodeID.
        search.addSearchColumnMap("title");
        search.addSearchColumnMap("actionBy");
        search.addSearchColumnMap("managerNode");
        // These map straight onto systemevents columns, with their SQL types.
        search.addSearchColumnMap("number", "systemevents", "Number", Types.INTEGER);
        search.addSearchColumnMap("targetName", "systemevents", "TargetName", Types.VARCHAR);
        search.addSearchColumnMap("targetType", "systemevents", "TargetType", Types.VARCHAR);
    }

    /**
     * The converter of a search on the event list's title, action-by and manager columns.
     */
    public static SearchConverter getSearchConverter(Search2<SystemEvent> search, List<Administrator> administrators,
        List<ManagerNode> managerNodes, ResourceManager rm)
    {
        // Each call builds a new converter bound to the given search and lists.
        return new SystemEventSearchConverter(search, administrators, managerNodes, rm);
    }

    /**
     * Replaces the text searched in a display column with a custom where on the stored numbers or
     * IDs whose display text matches.
     */
    private static final class SystemEventSearchConverter extends AbstractSearchConverter<SystemEvent>
    {
        private final List<Administrator> administrators;
        private final List<ManagerNode> managerNodes;
        private final ResourceManager rm;

        SystemEventSearchConverter(Search2<SystemEvent> search, List<Administrator> administrators, List<ManagerNode> managerNodes,
            ResourceManager rm)
        {
            super(search);
            // Null lists become empty. An action-by or manager search then matches no entry and
            // falls back to the no-match filter.
            this.administrators = administrators == null ? Collections.<Administrator> emptyList() : administrators;
            this.managerNodes = managerNodes == null ? Collections.<ManagerNode> emptyList() : managerNodes;
            // rm may be null; getTranslationMatrix then renders titles in English.
            this.rm = rm;
        }

        @Override
        protected void convertSearchToDatabaseSearch(Search2<SystemEvent> _search, IContext context)
        {
            String column;
            if ("title".equals(_search.getColumn()))
            {
                column = "Number";
            }
            else if ("actionBy".equals(_search.getColumn()))
            {
                column = "AdministratorID";
            }
            else if ("managerNode".equals(_search.getColumn()))
            {
                column = "ManagerNodeID";
            }
            else
            {
                // Any other column gets no custom where here and is left as addSearchColumnMaps
                // set it up.
                return;
            }
            // The matrix maps lowercased display text to the stored values it stands for.
            TranslationMatrix matrix = getTranslationMatrix(_search);
            String type = _search.getType();
            boolean negative = isNegative(type);
            // For a negative search type the first four characters are dropped, giving the
            // positive type used to test each entry. The negation is applied afterwards, to the
            // where itself.
            String positiveType = negative ? type.substring(4) : type;
            List<Integer> values = new ArrayList<Integer>();
            // Collects the stored values of every entry whose display text isValueIncluded accepts
            // for the query. The query is lowercased with English rules; the keys were lowercased
            // in the locale of rm.
            for (Map.Entry<String, List<String>> entry : matrix.entrySet())
            {
                if (isValueIncluded(positiveType, _search.getQuery().toLowerCase(Locale.ENGLISH), entry.getKey(), false))
                {
                    for (String value : entry.getValue())
                    {
                        // Matrix values were written with String.valueOf from numbers, so
                        // Integer.valueOf reads them back.
                        values.add(Integer.valueOf(value));
                    }
                }
            }
            // Example: administrators with IDs 3 and 7 match, giving AdministratorID IN (3, 7).
            // When nothing matches, the filter keeps only events whose column is NULL.
            Where where = values.isEmpty() ? new Where("systemevents", column, Where.IS_NULL)
                : new Where("systemevents", column, Where.IN, Types.INTEGER, values.toArray());
            // A negative search replaces the positive where: NOT IN the matched values, or IS NOT
            // NULL when none matched.
            if (negative)
            {
                where = values.isEmpty() ? new Where("systemevents", column, Where.IS_NOT_NULL)
                    : new Where("systemevents", column, Where.NOT_IN, Types.INTEGER, values.toArray());
            }
            // The where is stored on the search object, and whoever builds the query reads it from
            // there.
            _search.setCustomWhere(where);
        }

        @Override
        protected TranslationMatrix getTranslationMatrix(Search2<SystemEvent> _search)
        {
            TranslationMatrix matrix = new TranslationMatrix();
            // Display texts are rendered and lowercased in the same locale.
            Locale locale = rm == null ? Locale.ENGLISH : rm.getLocale();
            if ("title".equals(_search.getColumn()))
            {
                // One entry per event type: its localized title, mapped to its event number.
                for (SystemEventType type : SystemEventType.values())
                {
                    matrix.put(type.getTitleResource().getString(locale).toLowerCase(locale), String.valueOf(type.getNumber()));
                }
            }
            else if ("actionBy".equals(_search.getColumn()))
            {
                for (Administrator administrator : administrators)
                {
                    // One entry per administrator: the username, mapped to the administrator ID.
                    matrix.put(administrator.getUsername().toLowerCase(locale), String.valueOf(administrator.getAdministratorID()));
                }
            }
            else if ("managerNode".equals(_search.getColumn()))
            {
                for (ManagerNode node : managerNodes)
                {
                    // One entry per manager node: its name, mapped to its ID.
                    matrix.put(node.getName().toLowerCase(locale), String.valueOf(node.getManagerNodeID()));
                }
            }
            // A column other than the three yields an empty matrix.
            return matrix;
        }
    }

    // ----------------------------------------------------------------------------------------
    // Recording

    /**
     * The event numbers that are recorded whatever the tenant's choice.
     */
    public static Set<Integer> getMustRecordSystemEventList()
    {
        // Returns the unmodifiable set itself; any attempt to change it throws
        // UnsupportedOperationException.
        return MUST_RECORD;
    }

    /**
     * The event numbers that are never notified (sent as alerts, syslog, SNMP).
     */
    public static HashSet<Integer> getPermanentNotifyBlackList()
    {
        // Returns a fresh copy on each call, so a caller may add numbers without changing the
        // constant.
        return new HashSet<Integer>(PERMANENT_NOTIFY_BLACKLIST);
    }

    /**
     * Records every event type again for the context's tenant.
     */
    public static void clearRecordBlackList(UserContext context) throws SQLException
    {
        // Opens a connection for the context's tenant, closed when the block ends.
        try (TNConnection connection = context.beginConnection())
        {
            // Writes an empty list, which parseNumbers reads as no numbers, so only the setting's
            // effect is cleared.
            Settings.saveSystemSetting(SystemSettingEditable.nonRecordingSystemEvents, "", null, connection);
        }
    }

    /**
     * Whether the tenant records events of the number.
     */
    public static boolean isRecorded(int number, TNSession session) throws SQLException
    {
        // Must-record numbers are accepted before the setting is even loaded.
        if (MUST_RECORD.contains(number))
        {
            return true;
        }
        // Loads the setting on every call; the event is recorded unless its number parses out of
        // the list. Example: a setting of "12, 40" and number 40 give false.
        return !parseNumbers(Settings.loadSystemSettingAsString(SystemSettingEditable.nonRecordingSystemEvents, session)).contains(number);
    }

    /**
     * Whether the tenant notifies events of the number.
     */
    public static boolean isNotified(int number, TNSession session) throws SQLException
    {
        // Permanently blacklisted numbers are rejected without loading the setting.
        if (PERMANENT_NOTIFY_BLACKLIST.contains(number))
        {
            return false;
        }
        // Applies the same rule against nonNotifyingSystemEvents.
        return !parseNumbers(Settings.loadSystemSettingAsString(SystemSettingEditable.nonNotifyingSystemEvents, session)).contains(number);
    }

    static Set<Integer> parseNumbers(String list)
    {
        Set<Integer> numbers = new HashSet<Integer>();
        if (list != null)
        {
            // Splits on any run of commas, semicolons or whitespace. Example: " 12, 40;x" yields
            // {12, 40}. The leading empty item is skipped, and x is logged and dropped. A null
            // list gives an empty set.
            for (String item : list.split("[,;\\s]+"))
            {
                try
                {
                    // A list that starts with a separator makes split return an empty first item,
                    // which is skipped here.
                    if (!item.isEmpty())
                    {
                        numbers.add(Integer.valueOf(item.trim()));
                    }
                }
                catch (NumberFormatException e)
                {
                    // One unparsable item is skipped without discarding the rest of the list.
                    log.debug("Ignoring event number " + item);
                }
            }
        }
        return numbers;
    }

    /**
     * Records a target type under a name (the event viewer's key) instead of its class's simple
     * name.
     */
    public static void registerTargetTypeException(Class<?> targetClass, String targetType)
    {
        // A later registration for the same class replaces the earlier one. The map is concurrent,
        // so registering from another thread while events are saved is allowed.
        targetTypeExceptions.put(targetClass, targetType);
    }

    static String targetTypeOf(Class<?> targetClass)
    {
        if (targetClass == null)
        {
            // No target class gives an empty TargetType, as for events saved without a target.
            return "";
        }
        String exception = targetTypeExceptions.get(targetClass);
        // A class with no registered name is recorded by its simple name, so a class com.x.Foo is
        // stored as Foo.
        return exception != null ? exception : targetClass.getSimpleName();
    }

    // ----------------------------------------------------------------------------------------
    // Saving

    /**
     * A new event of the type, caused by the session's administrator, on this manager node. Its ID
     * stays null until it is saved, so that unsaved events (kept as keys until their agent events
     * are saved with them) never equal one another.
     */
    private static SystemEvent newEvent(SystemEventType type, Class<?> targetClass, Number targetID, String targetName,
        TNSession session)
    {
        SystemEvent event = new SystemEvent();
        event.setSystemEventID(null);
        // isRecorded later tests this number against the tenant's settings.
        event.setNumber(type.getNumber());
        // The time is taken when the event is built, not when it is inserted.
        event.setTime(new Date());
        event.setTargetType(targetTypeOf(targetClass));
        // Any Number target ID is widened to Long; an Integer 5 is stored as 5L.
        event.setTargetID(targetID == null ? null : Long.valueOf(targetID.longValue()));
        // A null name becomes empty, and a longer name is cut to its first 254 characters, so a
        // 300-character name keeps 254.
        event.setTargetName(truncate(targetName == null ? "" : targetName, 254));
        // The description and extended text columns start empty. describe, the String overloads
        // and the snapshot methods fill them afterwards.
        event.setDescriptionResourceKey("");
        event.setDescriptionResourceNamespace("");
        event.setDescriptionToFormat("");
        event.setDebug("");
        event.setAuditXml("");
        event.setAuditXmlCompressed("");
        // Default origin, which the overloads that take an origin overwrite.
        event.setOrigin(SystemEvent.ORIGIN_MANAGER);
        // The administrator comes from the session's user info. With no user info, or with a
        // negative ID, AdministratorID is left unset.
        Integer administratorID = session.getUserInfo() == null ? null : session.getUserInfo().getID();
        if (administratorID != null && administratorID >= 0)
        {
            event.setAdministratorID(administratorID);
        }
        // The node ID and host name come from the running manager, not from the session.
        event.setManagerNodeID(ManagerGlobals.getManagerNodeID());
        event.setManagerHostName(ManagerGlobals.getManagerHostname());
        return event;
    }

    private static String truncate(String value, int length)
    {
        // Keeps the first length characters; value must not be null.
        return value.length() <= length ? value : value.substring(0, length);
    }

    private static void describe(SystemEvent event, Resource description)
    {
        // DEFAULT_DESCRIPTION_RESOURCE is matched by identity, so only that exact instance, or
        // null, leaves the description columns empty. Another empty NonLocalizableResource takes
        // the next branch and stores its key as text.
        if (description == null || description == DEFAULT_DESCRIPTION_RESOURCE)
        {
            return;
        }
        if (description instanceof NonLocalizableResource)
        {
            // The key of a non-localizable resource is stored as plain text, and the namespace and
            // key columns stay empty.
            event.setDescriptionToFormat(description.getKey());
            return;
        }
        // A localizable resource stores its namespace (empty when it has none), its key and its
        // encoded arguments, so the text can be rendered later in any locale.
        event.setDescriptionResourceNamespace(description.getNamespace() == null ? "" : description.getNamespace().getNamespace());
        event.setDescriptionResourceKey(description.getKey());
        event.setDescriptionToFormat(encodeFormatObjects(description.getFormatObjects()));
    }

    static String encodeFormatObjects(Object[] objects)
    {
        // No arguments, or a null array, give an empty string.
        if (objects == null || objects.length == 0)
        {
            return "";
        }
        StringBuilder text = new StringBuilder();
        // Joins the arguments with ARGUMENT_SEPARATOR. Resource arguments are rendered in English
        // at save time, and the others through String.valueOf, so null becomes "null". Example:
        // {"Foo", 5} gives Foo, the separator, then 5.
        for (int i = 0; i < objects.length; i++)
        {
            if (i > 0)
            {
                text.append(ARGUMENT_SEPARATOR);
            }
            text.append(objects[i] instanceof Resource ? ((Resource)objects[i]).getString(Locale.ENGLISH) : String.valueOf(objects[i]));
        }
        return text.toString();
    }

    static Object[] decodeFormatObjects(String text)
    {
        // Empty or null text decodes to no arguments, the inverse of the empty encoding.
        if (text == null || text.isEmpty())
        {
            return new Object[0];
        }
        // Every argument comes back as a String, so 5 returns as "5". The -1 limit keeps trailing
        // empty arguments: "a" followed by the separator decodes to {"a", ""}.
        return text.split(String.valueOf(ARGUMENT_SEPARATOR), -1);
    }

    /**
     * Inserts the event unless the tenant does not record its type; returns it, or null when it
     * was not recorded.
     */
    private static SystemEvent insert(SystemEvent event, TNSession session) throws SQLException
    {
        // The tenant's settings are checked only at insert time. For an unrecorded type the caller
        // gets null, not an exception.
        if (!isRecorded(event.getNumber(), session))
        {
            return null;
        }
        // SQL failures from the insert propagate to the caller.
        PersistentPeer.doInsert(event, session);
        return event;
    }

    public static SystemEvent saveEvent(SystemEventType type, TNSession session) throws SQLException
    {
        // An event with no target and no description, so the type's own description applies.
        return insert(newEvent(type, null, null, null, session), session);
    }

    /**
     * An event with a plain text description (the XML of the changed settings, for example).
     */
    public static SystemEvent saveEvent(SystemEventType type, String description, TNSession session) throws SQLException
    {
        SystemEvent event = newEvent(type, null, null, null, session);
        // Plain text goes straight into DescriptionToFormat, bypassing describe; null becomes
        // empty.
        event.setDescriptionToFormat(description == null ? "" : description);
        return insert(event, session);
    }

    public static SystemEvent saveEvent(SystemEventType type, Resource description, TNSession session) throws SQLException
    {
        SystemEvent event = newEvent(type, null, null, null, session);
        // describe fills the namespace, key and arguments, or leaves them empty for null or
        // DEFAULT_DESCRIPTION_RESOURCE.
        describe(event, description);
        return insert(event, session);
    }

    public static SystemEvent saveEvent(SystemEventType type, Resource description, ILimitedContext context) throws SQLException
    {
        // Opens a connection of the context for just this event. The connection is closed after
        // the insert, even when the insert throws.
        try (TNConnection connection = context.beginConnection())
        {
            return saveEvent(type, description, connection);
        }
    }

    public static SystemEvent saveEvent(SystemEventType type, Class<?> targetClass, Number targetID, String targetName, TNSession session)
        throws SQLException
    {
        // Only the type and target columns are set; the description is left to the type.
        return insert(newEvent(type, targetClass, targetID, targetName, session), session);
    }

    public static SystemEvent saveEvent(SystemEventType type, Class<?> targetClass, Number targetID, String targetName,
        Resource description, TNSession session) throws SQLException
    {
        SystemEvent event = newEvent(type, targetClass, targetID, targetName, session);
        describe(event, description);
        return insert(event, session);
    }

    public static SystemEvent saveEvent(SystemEventType type, Class<?> targetClass, Number targetID, String targetName,
        Resource description, ILimitedContext context) throws SQLException
    {
        // Same pattern: a connection of its own for this one event, closed afterwards.
        try (TNConnection connection = context.beginConnection())
        {
            return saveEvent(type, targetClass, targetID, targetName, description, connection);
        }
    }

    /**
     * @param origin where the event comes from (SystemEvent.ORIGIN_*)
     */
    public static SystemEvent saveEvent(SystemEventType type, Class<?> targetClass, Number targetID, String targetName,
        Resource description, int origin, TNSession session) throws SQLException
    {
        SystemEvent event = newEvent(type, targetClass, targetID, targetName, session);
        describe(event, description);
        // Overrides the ORIGIN_MANAGER that newEvent set.
        event.setOrigin(origin);
        return insert(event, session);
    }

    public static SystemEvent saveEvent(SystemEventType type, Class<?> targetClass, Number targetID, String targetName,
        String description, int origin, TNSession session) throws SQLException
    {
        SystemEvent event = newEvent(type, targetClass, targetID, targetName, session);
        // Same as the Resource overload above, but with a plain-text description.
        event.setDescriptionToFormat(description == null ? "" : description);
        event.setOrigin(origin);
        return insert(event, session);
    }

    /**
     * The event made as saveEvent makes it, not saved: the caller saves it later (when its
     * getSystemEventID() is still null), with the agent events it links to it.
     */
    public static SystemEvent buildEvent(SystemEventType type, Class<?> targetClass, Number targetID, String targetName,
        Resource description, int origin, TNSession session)
    {
        // Built exactly as the saving overload with an origin builds it, but insert is never
        // called. The recording setting is therefore not checked here.
        SystemEvent event = newEvent(type, targetClass, targetID, targetName, session);
        describe(event, description);
        event.setOrigin(origin);
        return event;
    }

    /**
     * Saves the event and returns it (the caller links agent events to it).
     */
    public static SystemEvent createEvent(SystemEventType type, Class<?> targetClass, Number targetID, String targetName,
        Resource description, TNSession session) throws SQLException
    {
        // Same call as saveEvent, so it returns null when the tenant does not record the type.
        return saveEvent(type, targetClass, targetID, targetName, description, session);
    }

    public static SystemEvent createEvent(SystemEventType type, Class<?> targetClass, Number targetID, String targetName,
        Resource description, int origin, TNSession session) throws SQLException
    {
        return saveEvent(type, targetClass, targetID, targetName, description, origin, session);
    }

    /**
     * As createEvent, logging a failure instead of throwing it (and then returning null).
     */
    public static SystemEvent createEventLogOnException(SystemEventType type, Class<?> targetClass, Number targetID, String targetName,
        Resource description, TNSession session)
    {
        try
        {
            // Catches every Exception, runtime ones included. A failure and an unrecorded type
            // both return null, so the caller cannot tell them apart.
            return saveEvent(type, targetClass, targetID, targetName, description, session);
        }
        catch (Exception e)
        {
            log.error("Could not save system event " + type, e);
            return null;
        }
    }

    /**
     * Saves the event with its type's description formatted with the arguments; logs instead of
     * throwing when that fails.
     */
    public static SystemEvent createEventLogOnException(SystemEventType type, Class<?> targetClass, Number targetID, String targetName,
        String[] descriptionArguments, TNSession session)
    {
        // Starts from the type's own description resource. Null arguments, or a type without a
        // resource, leave it unchanged.
        Resource description = type.getDescriptionResource();
        if (description != null && descriptionArguments != null)
        {
            // The resource returned by with, which carries the arguments, replaces the type's
            // resource; describe later stores those arguments encoded.
            description = description.with((Object[])descriptionArguments);
        }
        return createEventLogOnException(type, targetClass, targetID, targetName, description, session);
    }

    public static SystemEvent createEventLogOnException(SystemEventType type, Class<?> targetClass, Number targetID, String targetName,
        String description, TNSession session)
    {
        try
        {
            // Saves the plain-text description with the manager origin.
            return saveEvent(type, targetClass, targetID, targetName, description, SystemEvent.ORIGIN_MANAGER, session);
        }
        catch (Exception e)
        {
            log.error("Could not save system event " + type, e);
            return null;
        }
    }

    public static SystemEvent createEventLogOnException(SystemEventType type, Class<?> targetClass, Number targetID, String targetName,
        Resource description, ILimitedContext context)
    {
        try
        {
            // The context overload opens and closes its own connection, so errors from the
            // connection are caught here as well.
            return saveEvent(type, targetClass, targetID, targetName, description, context);
        }
        catch (Exception e)
        {
            log.error("Could not save system event " + type, e);
            return null;
        }
    }

    public static void saveEventLogOnException(SystemEventType type, TNSession session)
    {
        try
        {
            // The returned event is discarded, and failures are only logged.
            saveEvent(type, session);
        }
        catch (Exception e)
        {
            log.error("Could not save system event " + type, e);
        }
    }

    public static void saveEventLogOnException(SystemEventType type, ILimitedContext context)
    {
        // Opening the connection is inside the try, so a failure to open or close it is logged
        // like a save failure.
        try (TNConnection connection = context.beginConnection())
        {
            saveEvent(type, connection);
        }
        catch (Exception e)
        {
            log.error("Could not save system event " + type, e);
        }
    }

    public static void saveEventLogOnException(SystemEventType type, Resource description, TNSession session)
    {
        try
        {
            saveEvent(type, description, session);
        }
        catch (Exception e)
        {
            log.error("Could not save system event " + type, e);
        }
    }

    public static void saveEventLogOnException(SystemEventType type, Resource description, ILimitedContext context)
    {
        try
        {
            // The context overload manages its own connection.
            saveEvent(type, description, context);
        }
        catch (Exception e)
        {
            log.error("Could not save system event " + type, e);
        }
    }

    public static void saveEventLogOnException(SystemEventType type, String description, ILimitedContext context)
    {
        try (TNConnection connection = context.beginConnection())
        {
            // Saves the plain-text overload on a fresh connection; connection errors are logged
            // like save errors.
            saveEvent(type, description, connection);
        }
        catch (Exception e)
        {
            log.error("Could not save system event " + type, e);
        }
    }

    public static void saveEventLogOnException(SystemEventType type, Class<?> targetClass, Number targetID, String targetName,
        Resource description, ILimitedContext context)
    {
        try
        {
            // The context overload opens its own connection for this event.
            saveEvent(type, targetClass, targetID, targetName, description, context);
        }
        catch (Exception e)
        {
            log.error("Could not save system event " + type, e);
        }
    }

    public static void saveEventLogOnException(SystemEventType type, Class<?> targetClass, Number targetID, String targetName,
        Resource description, TNSession session)
    {
        try
        {
            saveEvent(type, targetClass, targetID, targetName, description, session);
        }
        catch (Exception e)
        {
            log.error("Could not save system event " + type, e);
        }
    }

    public static void saveEventLogOnException(SystemEventType type, Class<?> targetClass, Number targetID, String targetName,
        String description, ILimitedContext context)
    {
        try (TNConnection connection = context.beginConnection())
        {
            // Saves the text description with the manager origin, on the context's connection.
            saveEvent(type, targetClass, targetID, targetName, description, SystemEvent.ORIGIN_MANAGER, connection);
        }
        catch (Exception e)
        {
            log.error("Could not save system event " + type, e);
        }
    }

    // ----------------------------------------------------------------------------------------
    // Audit snapshots

    public static <T extends PersistentObject<ITNSession>> SystemEvent savePersistentObjectEvent(SystemEventType type, T object, String name,
        TNSession session) throws SQLException
    {
        // Delegates with no details and an empty related list, so the snapshot holds only the
        // object.
        return savePersistentObjectEvent(type, object, name, null, Collections.<PersistentObject<ITNSession>> emptyList(), session);
    }

    public static <T extends PersistentObject<ITNSession>> SystemEvent savePersistentObjectEvent(SystemEventType type, T object, String name,
        List<? extends PersistentObject<ITNSession>> related, TNSession session) throws SQLException
    {
        // With no details, the description columns stay as newEvent left them.
        return savePersistentObjectEvent(type, object, name, null, related, session);
    }

    /**
     * Records the event of a change of the object with its snapshot: the object's XML (with its
     * ID) and that of its related rows. A deleted object's snapshot is kept too, so that it can
     * be shown as it was.
     */
    public static <T extends PersistentObject<ITNSession>> SystemEvent savePersistentObjectEvent(SystemEventType type, T object, String name,
        String details, List<? extends PersistentObject<ITNSession>> related, TNSession session) throws SQLException
    {
        // The target type is the object's runtime class, and the target ID is its numeric primary
        // key or null.
        SystemEvent event = newEvent(type, object.getClass(), primaryKey(object), name, session);
        // Details, when given, become the plain-text description.
        if (details != null)
        {
            event.setDescriptionToFormat(details);
        }
        // Snapshot layout: one root element holding the object's XML first, then each related row
        // in list order. getPersistentObjectsFromSnapshot and getSnapshotObject read only the
        // root's direct children.
        XMLWriter xml = new XMLWriter();
        xml.writeStartElement(SNAPSHOT_ROOT);
        object.toXML(xml, true, true, session);
        // A null related list is treated like an empty one.
        if (related != null)
        {
            for (PersistentObject<ITNSession> row : related)
            {
                row.toXML(xml, true, true, session);
            }
        }
        xml.writeEndElement();
        event.setAuditXml(xml.toString());
        // The snapshot is built even when insert then drops the event for an unrecorded type.
        return insert(event, session);
    }

    /**
     * The event of a change of a primary-tenant (T0) object, recorded with its snapshot among the
     * primary tenant's events (on a connection of its own, as the T0 session holds no TN tables).
     */
    public static <T extends PersistentObject<IT0Session>> SystemEvent savePersistentObjectEvent(SystemEventType type, T object, String name,
        T0Session session) throws SQLException
    {
        // The XML is written with the T0 session before any tenant connection is opened.
        XMLWriter xml = new XMLWriter();
        xml.writeStartElement(SNAPSHOT_ROOT);
        object.toXML(xml, true, true, session);
        xml.writeEndElement();
        // The connection comes from the T0 session's context and is closed after the insert.
        try (TNConnection connection = session.getContext().beginConnection())
        {
            // newEvent reads the administrator from the connection's user info, not from the T0
            // session.
            SystemEvent event = newEvent(type, object.getClass(), primaryKey(object), name, connection);
            event.setAuditXml(xml.toString());
            return insert(event, connection);
        }
    }

    private static Number primaryKey(PersistentObject<?> object)
    {
        SchemaColumn<?> key = object.getPrimaryKeySchemaColumn();
        if (key == null)
        {
            // With no primary key column the event has no target ID.
            return null;
        }
        Object value = object.getProperty(key.getName());
        // A key value that is not a Number, such as a String key, also gives a null target ID.
        return value instanceof Number ? (Number)value : null;
    }

    static Document parseSnapshot(String xml) throws Exception
    {
        if (xml == null || xml.isEmpty())
        {
            // Null or empty text gives null, not an empty document.
            return null;
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // DOCTYPE declarations are refused and entity references are not expanded, so XML that
        // carries a DOCTYPE throws instead of parsing.
        factory.setExpandEntityReferences(false);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        // Parse errors propagate as exceptions to the caller.
        return builder.parse(new InputSource(new StringReader(xml)));
    }

    /**
     * The persistent class of a target type name (a class's simple name, or a registered
     * exception), or null.
     */
    static Class<?> getTargetClass(String targetType)
    {
        if (targetType == null)
        {
            // A null name matches no class.
            return null;
        }
        // Registered names are checked first, so a registered name wins over a class whose simple
        // name happens to be the same.
        for (Map.Entry<Class<?>, String> entry : targetTypeExceptions.entrySet())
        {
            if (entry.getValue().equals(targetType))
            {
                return entry.getKey();
            }
        }
        // Then the classes returned by AllPersistentObjects are searched by simple name, and the
        // first match in that order is returned.
        for (Class<?> c : AllPersistentObjects.getAllPersistentObjects())
        {
            if (c.getSimpleName().equals(targetType))
            {
                return c;
            }
        }
        return null;
    }

    /**
     * The rows of the class that a snapshot holds, rebuilt from their XML.
     */
    public static <T> List<T> getPersistentObjectsFromSnapshot(Class<T> c, Document snapshot)
    {
        List<T> list = new ArrayList<T>();
        // A null snapshot, or one with no root, gives an empty list.
        if (snapshot == null || snapshot.getDocumentElement() == null)
        {
            return list;
        }
        // Only direct children of the root are examined; elements nested inside a row are not
        // matched.
        NodeList nodes = snapshot.getDocumentElement().getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++)
        {
            Node node = nodes.item(i);
            // Element names are compared with the class's simple name. Text nodes and elements of
            // other classes are skipped.
            if (node instanceof Element && node.getNodeName().equals(c.getSimpleName()))
            {
                try
                {
                    list.add(fromSnapshotElement(c, (Element)node));
                }
                catch (Exception e)
                {
                    // An unreadable row is logged and skipped, and the other rows still come back.
                    log.debug("Skipping an unreadable " + c.getSimpleName() + " of a snapshot", e);
                }
            }
        }
        return list;
    }

    private static <T> T fromSnapshotElement(Class<T> c, Element element) throws Exception
    {
        // Needs a no-argument constructor that is accessible here; otherwise reflection throws,
        // and the caller handles the exception.
        T object = c.getDeclaredConstructor().newInstance();
        // An object that is not a PersistentObject comes back freshly constructed, without data
        // from the element.
        if (object instanceof PersistentObject)
        {
            PersistentObject<?> persistent = (PersistentObject<?>)object;
            persistent.fromXML(element, null, true);
            // Marked as not new, since it stands for a row that already existed.
            persistent.setNew(false);
        }
        return object;
    }

    /**
     * The snapshot's row of the class with the ID (the first row of the class when the ID is
     * null), or null.
     */
    static Object getSnapshotObject(Class<?> c, Number id, Document snapshot) throws Exception
    {
        // snapshot must be non-null and have a root element.
        NodeList nodes = snapshot.getDocumentElement().getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++)
        {
            Node node = nodes.item(i);
            if (node instanceof Element && node.getNodeName().equals(c.getSimpleName()))
            {
                Element element = (Element)node;
                // Matches the element's id attribute against the ID as text, so a Long 42 and an
                // Integer 42 both match id="42". With a null ID the first element of the class is
                // taken.
                if (id == null || String.valueOf(id).equals(element.getAttribute("id")))
                {
                    return fromSnapshotElement(c, element);
                }
            }
        }
        // No element of the class with that ID gives null.
        return null;
    }

    /**
     * The latest event with a snapshot of the object at or before the date, or null.
     */
    public static SystemEvent getLastAuditableSystemEventBeforeDate(Class<?> targetClass, Long targetID, Date date, TNSession session)
        throws SQLException
    {
        // Selects rows for this target at or before the date (now, when the date is null), newest
        // first. Rows with equal times are ordered by higher SystemEventID first.
        Criteria criteria = new Criteria()
            .where(new Where("TargetType", targetTypeOf(targetClass)))
            .and(new Where("TargetID", Where.EQUAL, Types.BIGINT, targetID))
            .and(new Where("Time", Where.LESS_THAN_OR_EQUAL_TO, Types.TIMESTAMP, date == null ? new Date() : date))
            .orderBy(SystemEvent.getSchemaTableStatic().get("Time"), false)
            .orderBy(SystemEvent.getSchemaTableStatic().get("SystemEventID"), false);
        // Reads every matching row with all its columns, then returns the first one for which
        // isAuditable holds; newer events without a snapshot are passed over.
        for (SystemEvent event : doSelect(criteria, session))
        {
            if (event.isAuditable())
            {
                return event;
            }
        }
        return null;
    }

    /**
     * The object as it was at the date, from the latest snapshot of it (its own or one of
     * another object that holds it as a related row), or null when no snapshot holds it.
     */
    public static <T> T getPersistentObjectFromHistory(Class<T> c, Number id, Date date, TNSession session) throws SQLException
    {
        if (id == null)
        {
            // A null ID returns null without a query.
            return null;
        }
        // Searches only events whose target is this class and ID.
        SystemEvent event = getLastAuditableSystemEventBeforeDate(c, Long.valueOf(id.longValue()), date, session);
        if (event == null)
        {
            return null;
        }
        try
        {
            // Parses the event's object XML and picks the row of the class with this ID; parse and
            // rebuild errors fall into the catch.
            Object found = getSnapshotObject(c, id, parseSnapshot(event.getObjectXML()));
            // isInstance guards the cast, and a missing row gives null.
            return c.isInstance(found) ? c.cast(found) : null;
        }
        catch (Exception e)
        {
            // Failures are logged at debug level and become null, the same result as when no
            // snapshot exists.
            log.debug("Could not rebuild " + c.getSimpleName() + " " + id + " from system event " + event.getSystemEventID(), e);
            return null;
        }
    }
}

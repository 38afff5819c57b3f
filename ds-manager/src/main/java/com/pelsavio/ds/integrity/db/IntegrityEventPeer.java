/*
 * Static data-access helpers for integrity events. They fetch events through the shared
 * event-retrieval component under the INTEGRITY type and wrap each record as an
 * IntegrityJSONEvent. They also fill in display summaries, export lists to CSV, register search
 * columns, and read retention and rank settings. The nested purge callback runs before events are
 * deleted and removes the entity rows those events reference through WasEntity: in batches when
 * the database supports partitioning, or with one sub-select delete otherwise. Summary filling and
 * baseline purging both branch on the integrity upgrade-phase setting, where zero selects the
 * entity-table path.
 */
package com.pelsavio.ds.integrity.db;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.webclient.helpers.AdvancedSearch2;
import com.dranotix.manager.core.db.SearchConverter;
import com.dranotix.manager.core.db.settings.EventRetentionSettings;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.core.db.view.LightHost;
import com.dranotix.manager.core.tagging.TagSummaryProvider;
import com.dranotix.manager.core.util.AbstractPurgeCallback;
import com.dranotix.manager.core.util.HostNameProvider;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.IDBSession;
import com.dranotix.persistence1.Select;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.events.api.EventType;
import com.pelsavio.ds.events.api.eventattributes.IntegrityEventAttributes;
import com.pelsavio.ds.integrity.IntegrityPluginConstants;
import com.pelsavio.ds.integrity.db.settings.IntegritySettingEditable;
import com.pelsavio.ds.integrity.db.settings.IntegritySettingHidden;
import com.pelsavio.ds.integrity.db.view.LightIntegrityRule;
import com.pelsavio.ds.integrity.events.IntegrityJSONEvent;
import com.pelsavio.ds.integrity.events.search.IntegrityEventSearchConverter;
import com.pelsavio.ds.integrity.util.IntegrityMonitoringNameProvider;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.utils.io.CsvWriter;
import com.pelsavio.manager.core.events.EventsComponentFactory;
import com.pelsavio.manager.core.messaging.ManagerMessages;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IntegrityEventPeer {
    protected static final Log log = LogFactory.getLog(IntegrityEventPeer.class);

    /**
     * Looks up one event by its key within the INTEGRITY event type and wraps the returned record.
     */
    public static IntegrityJSONEvent retrieveByPK(Long primaryKeyID, TNSession session)
    throws SQLException {
        return new IntegrityJSONEvent(EventsComponentFactory.getEventRetrieval().retrieveByEventKey(EventType.INTEGRITY, primaryKeyID, session));
    }

    /**
     * Runs the criteria against INTEGRITY events only and wraps each returned record, keeping the
     * order the retrieval component returns.
     */
    public static List<IntegrityJSONEvent> doSelect(Criteria criteria, TNSession session) throws SQLException {
        return EventsComponentFactory.getEventRetrieval().doSelect(EventType.INTEGRITY, criteria, session).stream().
            map(ep -> new IntegrityJSONEvent(ep)).
            collect(Collectors.toList());
    }

    /**
     * Counts INTEGRITY events matching the criteria without loading or wrapping them.
     */
    public static int doCount(Criteria criteria, TNSession session) throws SQLException {
        return EventsComponentFactory.getEventRetrieval().doCount(EventType.INTEGRITY, criteria, session);
    }

    /**
     * Overload that passes forEventForwarding as false.
     */
    public static void populateSummaryFields(List <IntegrityJSONEvent> integrityEventList, Locale locale, HostNameProvider hnp, IntegrityMonitoringNameProvider np, TagSummaryProvider tg, boolean extendedDescription, TNSession session) throws SQLException {
        populateSummaryFields(integrityEventList, locale, hnp, np, tg, extendedDescription, false, session);
    }

    public static void populateSummaryFields(List <IntegrityJSONEvent> integrityEventList, Locale locale, HostNameProvider hnp, IntegrityMonitoringNameProvider np, TagSummaryProvider tg, boolean extendedDescription, boolean forEventForwarding, TNSession session) throws SQLException {
        List<Entity> entities = new ArrayList<>();

        // Phase 0 builds summaries from entity rows; the list is loaded only for extended
        // descriptions, and otherwise each event receives null in its place.
        if (Settings.loadSystemSettingAsInt(SystemSettingHidden.integrityMonitoringEventUpgradePhase, session) == 0) {
            if (extendedDescription) {
                Set<Long> entityIDs = new HashSet<Long>();
                for (IntegrityJSONEvent ie : integrityEventList) {
                    entityIDs.add(ie.getWasEntity());
                    entityIDs.add(ie.getIsEntity());
                }
                // An event may lack a Was or Is entity, so the null key is dropped before it
                // reaches the IN list; for example, events with (5,7) and (5,null) give {5,7}.
                entityIDs.remove(null);
                Where where = new Where("entitys", "EntityID", Where.IN, Types.BIGINT, entityIDs.toArray());
                // All entities for the whole list come back in one query, and every event receives
                // the same list to pick its own from.
                entities = EntityPeer.doSelect(new Criteria().setWhere(where), session);
            }
            for (IntegrityJSONEvent ie : integrityEventList) {
                ie.populateSummaryFields(locale, extendedDescription ? entities : null, hnp, np, tg, session);
            }
        } else {
            // Any other phase lets each event build its summary on its own, passing the forwarding
            // flag along and false as the last argument.
            for (IntegrityJSONEvent ie : integrityEventList) {
                ie.populateSummaryFields(locale, hnp, np, tg, extendedDescription, forEventForwarding, session, false);
            }
        }
    }


    /**
     * Encodes with the given charset, then flushes and closes; closing the writer also closes the
     * caller's stream.
     */
    public static void toCSV(OutputStream outputStream, String charsetName, Locale locale, List<IntegrityJSONEvent> list) throws Exception {
        Writer out = new BufferedWriter(new OutputStreamWriter(outputStream, charsetName));
        IntegrityEventPeer.toCSV( out, locale, list );
        out.flush();
        out.close();
    }

    /**
     * Writes the localized header row, then one row per event; the writer is not closed here, so
     * callers must flush or close it themselves.
     */
    public static void toCSV(Writer out, Locale locale, List<IntegrityJSONEvent> eventList) throws Exception {
        CsvWriter writer = new CsvWriter(out);
        ResourceManager rm = ResourceManager.getInstance(locale,IntegrityPluginConstants.NAMESPACE);
        IntegrityJSONEvent.writeHeaderRow(writer,rm);
        for (int index = 0; index < eventList.size(); index++) {
            IntegrityJSONEvent event = eventList.get(index);
            event.toCSV(writer);
            // True at index 0 and every 5000th row after it (0, 5000, 10000, ...), pushing
            // buffered output on during long exports.
            if (index % 5000 == 0) {
                out.flush();
            }
        }
    }

    /**
     * Builds the whole CSV in memory, then encodes it with the exported-file encoding setting; an
     * unknown encoding name makes getBytes throw.
     */
    public static byte[] exportToCSV(List<IntegrityJSONEvent> events, Locale locale, TNSession con) throws Exception {
        String characterEncoding = Settings.loadSystemSetting(SystemSettingEditable.exportedFileCharacterEncoding, con).getValueAsString();
        StringWriter sw = new StringWriter(1024);
        PrintWriter pw = new PrintWriter(sw);
        toCSV(pw, locale, events);
        pw.flush();
        pw.close();
        return sw.toString().getBytes(characterEncoding);
    }

    /**
     * The retention value is in minutes, and the session must be a TNSession or the cast fails.
     */
    public static int getRetentionPeriod(IDBSession session)  {
        return EventRetentionSettings.getMaxEventRetentionInMin(IntegritySettingEditable.automaticallyDeleteIntegrityEventsOlderThanMinutes, (TNSession)session);
    }

    public static SearchConverter getSearchConverter(AdvancedSearch2<IntegrityJSONEvent> search, List<LightHost> hosts, List<LightIntegrityRule> rules, ResourceManager rm) {
        return new IntegrityEventSearchConverter(search, hosts, rules, rm);
    }

    /**
     * The first six columns are registered by name only; the last four are also bound to a column
     * of the integrityevents table, with the type the event attributes report for it.
     */
    public static void addSearchColumnMaps(AdvancedSearch2<IntegrityJSONEvent> search) {
        search.addSearchColumnMap("summaryHostname");

        search.addSearchColumnMap("summaryReason");
        search.addSearchColumnMap("summaryChange");

        search.addSearchColumnMap("summaryRank");
        search.addSearchColumnMap("summarySeverity");

        search.addSearchColumnMap("summaryOrigin");
        search.addSearchColumnMap("summaryType","integrityevents", "Type", IntegrityEventAttributes.getType("Type"));
        search.addSearchColumnMap("summaryKey","integrityevents", "Keyy", IntegrityEventAttributes.getType("Keyy"));
        search.addSearchColumnMap("summaryUser","integrityevents", "Uzer", IntegrityEventAttributes.getType("Uzer"));
        search.addSearchColumnMap("summaryProcess","integrityevents", "Process", IntegrityEventAttributes.getType("Process"));
    }

    // Maps each severity level (1 = low ... 4 = critical) to its configured rank.
    public static Map<Integer, Integer> getSeverityToRankMap(TNSession session) throws SQLException {
        // Each rank is read from its own editable setting on every call, so a changed setting
        // takes effect on the next call.
        HashMap<Integer, Integer> map = new HashMap<>();
        map.put(4, Settings.loadSystemSetting(IntegritySettingEditable.integrityCriticalRank, session).getValueAsInt());
        map.put(3, Settings.loadSystemSetting(IntegritySettingEditable.integrityHighRank, session).getValueAsInt());
        map.put(2, Settings.loadSystemSetting(IntegritySettingEditable.integrityMediumRank, session).getValueAsInt());
        map.put(1, Settings.loadSystemSetting(IntegritySettingEditable.integrityLowRank, session).getValueAsInt());
        return map;
    }


    /**
     * Purge hook for integrity events: it counts them through the peer and, before they are
     * deleted, removes the entity rows referenced by the events being purged.
     */
    public static class IntegrityEventPurgeCallback extends AbstractPurgeCallback<TNSession>  {

        public IntegrityEventPurgeCallback() {
            super(IntegrityJSONEvent.class);
        }

        /**
         * True when purgeUnusedBaselines is off or the upgrade phase is not 0; in either case
         * entity rows are left in place.
         */
        public static boolean skipBaselinePurgeDuringEventPurging(TNSession session) {
            return !Settings.loadSystemSettingAsBoolean(IntegritySettingHidden.purgeUnusedBaselines, session) ||
                    (Settings.loadSystemSettingAsInt(SystemSettingHidden.integrityMonitoringEventUpgradePhase, session) != 0);
        }


        @Override
        public Where prePurgeAction(Where eventsToPurgeWhere, TNSession session) throws SQLException {
            // Manager message type 601 is raised on every purge, including ones where entity
            // cleanup is skipped.
            ManagerMessages.createManagerMessage(ManagerMessages.Type.getManagerMessageType(601), null, null, session.getContext());
            if (skipBaselinePurgeDuringEventPurging(session)) {
                return eventsToPurgeWhere;
            }

            // Partitioned databases page through the events in batches of purgeBatchSizeLow rows,
            // ordered by WasEntity, and delete each page's entities.
            if (session.getPersistenceInstance().getDBInstance().supportsPartitioning()) {
                int maxEventsPerBatch = Settings.loadSystemSettingAsInt(SystemSettingHidden.purgeBatchSizeLow, session.getContext());
                int offset = 0;
                while (true) {
                    // The loop deletes entity rows, not events, so the ordered event result stays
                    // the same while the offset advances; with a batch size of 1000, the offsets
                    // go 0, 1000, 2000, and so on until a page comes back empty.
                    Criteria c = new Criteria(eventsToPurgeWhere.and(new Where("WasEntity", Where.IS_NOT_NULL))).
                            addPropertiesToPopulate(new String[] {"WasEntity"}).
                            orderBy("WasEntity", Types.BIGINT, true).
                            setLimitAndOffset(maxEventsPerBatch, offset);
                    List<IntegrityJSONEvent> events = doSelect(c, session);
                    if (events.isEmpty()) {
                        break;
                    }
                    // Several events in one page can share a WasEntity, so the IDs are made
                    // distinct and the IN list holds each one once.
                    List<Long> eventsWasEntity = events.stream().
                            map(e -> e.getWasEntity()).
                            distinct().
                            collect(Collectors.toList());
                    EntityPeer.doDelete(new Where("EntityID", Where.IN, Types.BIGINT, eventsWasEntity), session);
                    if (log.isTraceEnabled()) {
                        log.trace("Deleted " + eventsWasEntity.size() + " entitys.");
                    }
                    offset += maxEventsPerBatch;
                }
                // The Where is returned unchanged so the caller purges exactly the events it
                // selected.
                return eventsToPurgeWhere;
            }
            // Otherwise, one delete removes every entity whose ID appears as a non-null WasEntity
            // among the events to purge, using a sub-select on integrityevents.
            EntityPeer.doDelete(new Where("EntityID", Where.IN, Select.SelectHelper.create("integrityevents", "WasEntity", eventsToPurgeWhere.and(new Where("WasEntity", Where.IS_NOT_NULL)))), session);
            return eventsToPurgeWhere;
        }

        @Override
        public int doCount(Criteria criteria, TNSession session) throws SQLException {
            return IntegrityEventPeer.doCount(criteria,session);
        }
    }

}

/*
 * Reads, counts and exports AppControl events, wrapping each raw result from the shared event
 * retrieval as an AppControlJSONEvent. Retrieval, selection and counting all go to
 * EventsComponentFactory's event retrieval with EventType.APPCONTROL. The CSV paths converge on
 * the Writer overload of toCSV, which writes the header and then each event. The OutputStream
 * overloads wrap the stream in an encoding writer, while exportToCSV builds the whole text in
 * memory before encoding it with the configured charset. Search support adds the converter and the
 * column maps that tie search field names to event attributes.
 */
package com.pelsavio.ds.appcontrol.db;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.webclient.helpers.Search2;
import com.dranotix.manager.core.db.SearchConverter;
import com.dranotix.manager.core.db.settings.EventRetentionSettings;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.db.view.LightHost;
import com.dranotix.manager.core.tagging.TagSummaryProvider;
import com.dranotix.manager.core.util.HostNameProvider;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.IDBSession;
import com.pelsavio.ds.appcontrol.db.settings.AppControlSettingEditable;
import com.pelsavio.ds.appcontrol.events.AppControlJSONEvent;
import com.pelsavio.ds.appcontrol.events.search.AppControlEventSearchConverter;
import com.pelsavio.ds.appcontrol.util.AppControlNameProvider;
import com.pelsavio.ds.events.api.EventType;
import com.pelsavio.ds.events.api.eventattributes.AppControlEventAttributes;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.utils.io.CsvWriter;
import com.pelsavio.manager.core.events.EventsComponentFactory;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

public class AppControlEventPeer {

    public static AppControlJSONEvent retrieveByPK(Long pk, TNSession session) throws SQLException {
        return new AppControlJSONEvent(EventsComponentFactory.getEventRetrieval().retrieveByEventKey(EventType.APPCONTROL, pk, session));
    }

    public static List<AppControlJSONEvent> doSelect(Criteria criteria, TNSession session) throws SQLException {
        // The stream maps each raw result to an AppControlJSONEvent, in the order the retrieval
        // returned them.
        return EventsComponentFactory.getEventRetrieval().doSelect(EventType.APPCONTROL, criteria, session).stream().map(ep -> new AppControlJSONEvent(ep)).collect(Collectors.toList());
    }

    public static int doCount(Criteria criteria, TNSession session) throws SQLException {
        return EventsComponentFactory.getEventRetrieval().doCount(EventType.APPCONTROL, criteria, session);
    }

    public static int getRetentionPeriod(IDBSession session) {
        // The session is cast to TNSession, so a caller must pass one; the retention setting is
        // read in minutes through EventRetentionSettings.
        return EventRetentionSettings.getMaxEventRetentionInMin(AppControlSettingEditable.automaticallyDeleteAppControlEventsOlderThanMinutes, (TNSession)session);
    }

    /**
     * Fills in the summary fields of each event, without using denormalized fields.
     */
    public static void populateSummaryFields(List<AppControlJSONEvent> appControlEvents, HostNameProvider hnp, AppControlNameProvider np, TagSummaryProvider tg, TNSession session) throws SQLException {
        populateSummaryFields(appControlEvents, hnp, np, tg, false, session);
    }

    /**
     * Fills in the summary fields of each event.
     */
    public static void populateSummaryFields(List<AppControlJSONEvent> appControlEvents, HostNameProvider hnp, AppControlNameProvider np, TagSummaryProvider tg, boolean useDenormalizedFields, TNSession session) throws SQLException {
        for (AppControlJSONEvent appControlEvent : appControlEvents) {
            appControlEvent.populateSummaryFields(hnp, np, tg, useDenormalizedFields, session);
        }
    }

    public static void toCSV(OutputStream outputStream, String charsetName, Locale locale, List<AppControlJSONEvent> appControlEvents) throws Exception {
        // Closing this writer in try-with-resources also closes the caller's output stream, since
        // OutputStreamWriter closes what it wraps; an unknown charset name throws before anything
        // is written.
        try (Writer out = new java.io.BufferedWriter(new java.io.OutputStreamWriter(outputStream, charsetName))) {
            toCSV(out, locale, appControlEvents);
            out.flush();
        }
    }

    public static void toCSV(OutputStream outputStream, Locale locale, List<AppControlJSONEvent> appControlEvents) throws Exception {
        // UTF-8, the default of the export encoding setting that the other overload's callers use,
        // keeps characters outside ASCII.
        toCSV(outputStream, "UTF-8", locale, appControlEvents);
    }

    public static void toCSV(Writer out, Locale locale, List<AppControlJSONEvent> eventList) throws Exception {
        // Nothing here flushes or closes out at the end, so the caller must flush after this
        // returns, as both callers in this class do.
        CsvWriter writer = new CsvWriter(out);
        AppControlJSONEvent.toCSVHeader(writer, locale);
        // Counts events so the writer is flushed after every 5000th one: with 12000 events it
        // flushes after the 5000th and the 10000th, leaving the last 2000 buffered.
        int idx = 0;
        for (AppControlJSONEvent event : eventList) {
            event.toCSV(writer);
            if ((++idx) % 5000 == 0) {
                out.flush();
            }
        }
    }

    public static byte[] exportToCSV(List<AppControlJSONEvent> appControlEvents, Locale locale, TNSession con) throws Exception {
        // The export charset is a system setting; an encoding name the JVM does not support makes
        // getBytes throw UnsupportedEncodingException after the CSV is built.
        String characterEncoding = Settings.loadSystemSetting(SystemSettingEditable.exportedFileCharacterEncoding, con).getValueAsString();
        try (
            StringWriter sw = new StringWriter(1024);
            PrintWriter pw = new PrintWriter(sw);
        ) {
            // The whole CSV is built as one String in memory before encoding, so memory grows with
            // the event count.
            toCSV(pw, locale, appControlEvents);
            pw.flush();
            pw.close();
            return sw.toString().getBytes(characterEncoding);
        }
    }

    public static SearchConverter getSearchConverter(Search2<AppControlJSONEvent> search, List<LightHost> hosts, List<AppControlRuleset> rs, ResourceManager rm) {
        // Builds a new converter on each call from the search, the candidate hosts, the rulesets
        // and the resource manager.
        return new AppControlEventSearchConverter(search, hosts, rs, rm);
    }

    /**
     * Registers the searchable columns. The six summary names are mapped by name only. Each of the
     * rest links a search field name to a column of the appcontrolevents table and to the
     * attribute type that AppControlEventAttributes reports for it.
     */
    public static void addSearchColumnMaps(Search2<AppControlJSONEvent> search) {
    	search.addSearchColumnMap("summaryReason");
    	search.addSearchColumnMap("summaryHostname");
    	search.addSearchColumnMap("summaryEvent");
    	search.addSearchColumnMap("summaryOrigin");
    	search.addSearchColumnMap("summaryOperation");
    	search.addSearchColumnMap("summaryBlockReason");
    	search.addSearchColumnMap("path", "appcontrolevents", "Path", AppControlEventAttributes.getType("Path"));
    	search.addSearchColumnMap("filename", "appcontrolevents", "FileName", AppControlEventAttributes.getType("FileName"));
    	search.addSearchColumnMap("MD5", "appcontrolevents", "MD5", AppControlEventAttributes.getType("MD5"));
    	search.addSearchColumnMap("SHA1", "appcontrolevents", "SHA1", AppControlEventAttributes.getType("SHA1"));
    	search.addSearchColumnMap("SHA256", "appcontrolevents", "SHA256", AppControlEventAttributes.getType("SHA256"));
    	search.addSearchColumnMap("user", "appcontrolevents", "UserName", AppControlEventAttributes.getType("UserName"));
    	search.addSearchColumnMap("userId", "appcontrolevents", "UserID", AppControlEventAttributes.getType("UserID"));
    	search.addSearchColumnMap("group", "appcontrolevents", "GroupName", AppControlEventAttributes.getType("GroupName"));
    	search.addSearchColumnMap("groupId", "appcontrolevents", "GroupID", AppControlEventAttributes.getType("GroupID"));
    	search.addSearchColumnMap("processName", "appcontrolevents", "ProcessName", AppControlEventAttributes.getType("ProcessName"));
    	search.addSearchColumnMap("processId", "appcontrolevents", "ProcessID", AppControlEventAttributes.getType("ProcessID"));
    }
}

/*
 * Reads log inspection events through the shared event retrieval component under
 * EventType.LOGINSPECTION and wraps each one as a LogInspectionJSONEvent, rather than loading them
 * from a peer table. Around that it supplies what event lists and exports need: summary-field
 * population per event, CSV output to a stream, a writer or a byte array, search column mappings
 * and a search converter. It also gives the retention period and a table that maps log levels 0 to
 * 15 to configured ranks. Typical use is select, then populate summary fields, then format or
 * export.
 */
package com.pelsavio.ds.loginspection.db;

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
import com.pelsavio.ds.events.api.EventProperties;
import com.pelsavio.ds.events.api.EventType;
import com.pelsavio.ds.events.api.eventattributes.LogInspectionEventAttributes;
import com.pelsavio.ds.loginspection.LogInspectionPluginConstants;
import com.pelsavio.ds.loginspection.db.settings.LogInspectionSettingEditable;
import com.pelsavio.ds.loginspection.db.view.LightLogInspectionRule;
import com.pelsavio.ds.loginspection.events.LogInspectionJSONEvent;
import com.pelsavio.ds.loginspection.events.search.LogInspectionEventSearchConverter;
import com.pelsavio.ds.loginspection.util.LogInspectionNameProvider;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.utils.io.CsvWriter;
import com.pelsavio.manager.core.events.EventsComponentFactory;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

public class LogInspectionEventPeer {
    public static LogInspectionJSONEvent retrieveByPK(Long primaryKeyID, TNSession session) throws SQLException {
        // Event keys are Long here, unlike the Integer keys of the decoder peers; the retrieved
        // event is wrapped in the JSON event view used by the rest of this class.
        LogInspectionJSONEvent led = new LogInspectionJSONEvent(EventsComponentFactory.getEventRetrieval().retrieveByEventKey(EventType.LOGINSPECTION, primaryKeyID, session));
        return led;
    }

    public static List<LogInspectionJSONEvent> doSelect(Criteria criteria, TNSession session) throws SQLException {
        // Each retrieved event becomes one wrapper, so the returned list keeps the order and size
        // of what the retrieval component returns for the criteria.
        List<LogInspectionJSONEvent> eventList = EventsComponentFactory.getEventRetrieval().doSelect(EventType.LOGINSPECTION, criteria, session).stream().map(ep -> {
            LogInspectionJSONEvent led = new LogInspectionJSONEvent(ep);
            return led;
        }).collect(Collectors.toList());
        return eventList;
    }

    public static int doCount(Criteria criteria, TNSession session) throws SQLException {
        // Uses the same event type and criteria form as doSelect, so a count and a select with
        // identical criteria address the same events.
        return EventsComponentFactory.getEventRetrieval().doCount(EventType.LOGINSPECTION, criteria, session);
    }

    public static int getRetentionPeriod(IDBSession session) {
        // Reads the log inspection retention setting in minutes and lets EventRetentionSettings
        // derive the maximum from it; the session is cast to TNSession, so callers must pass one.
        return EventRetentionSettings.getMaxEventRetentionInMin(LogInspectionSettingEditable.automaticallyDeleteLogInspectionEventsOlderThanMinutes, (TNSession)session);
    }

    public static void populateSummaryFields(List<LogInspectionJSONEvent> logInspectionEvents, HostNameProvider hnp, LogInspectionNameProvider np, TagSummaryProvider tg, TNSession session) throws SQLException {
        // Overload for ordinary display: forEventForwarding is passed as false.
        LogInspectionEventPeer.populateSummaryFields(logInspectionEvents, hnp, np, tg, false, session);
    }

    public static void populateSummaryFields(List<LogInspectionJSONEvent> logInspectionEvents, HostNameProvider hnp, LogInspectionNameProvider np, TagSummaryProvider tg, boolean forEventForwarding, TNSession session) throws SQLException {
        // Each event is filled in place in list order, with the forwarding flag passed unchanged
        // to every event.
        Iterator<LogInspectionJSONEvent> iterator = logInspectionEvents.iterator();
        while (iterator.hasNext()) {
            LogInspectionJSONEvent event = iterator.next();
            event.populateSummaryFields(hnp, np, tg, forEventForwarding, session);
        }
    }

    public static void toCSV(OutputStream outputStream, String charsetName, Locale locale, List<LogInspectionJSONEvent> logInspectionEvents) throws Exception {
        // Wraps the stream in a buffered writer with the named charset, writes the CSV, then
        // flushes and closes it, which also closes the caller's stream; an unsupported charset
        // name fails before any output.
        BufferedWriter out = new BufferedWriter(new OutputStreamWriter(outputStream, charsetName));
        LogInspectionEventPeer.toCSV(out, locale, logInspectionEvents);
        out.flush();
        out.close();
    }

    public static void toCSV(Writer out, Locale locale, List<LogInspectionJSONEvent> eventList) throws Exception {
        CsvWriter writer = new CsvWriter(out);
        // Header labels come from the plugin's resource bundle for the given locale, so they are
        // localized, while each row is written by the event itself.
        ResourceManager rm = ResourceManager.getInstance(locale, LogInspectionPluginConstants.NAMESPACE);
        LogInspectionJSONEvent.writeHeaderRow(writer, rm);
        for (int index = 0; index < eventList.size(); ++index) {
            LogInspectionJSONEvent event = eventList.get(index);
            event.toCSV(writer);
            // The writer is flushed after the rows at indexes 0, 5000, 10000 and so on; with 12000
            // events it flushes three times inside the loop, and any final flush is left to the
            // caller.
            if (index % 5000 != 0) continue;
            out.flush();
        }
    }

    public static byte[] exportToCSV(List<LogInspectionJSONEvent> logInspectionEvents, Locale locale, TNSession con) throws Exception {
        // The target encoding comes from the system setting for exported files, so the same events
        // can produce different bytes on systems with different settings.
        String characterEncoding = Settings.loadSystemSetting(SystemSettingEditable.exportedFileCharacterEncoding, con).getValueAsString();
        StringWriter sw = new StringWriter(1024);
        // The CSV is built in memory first; the StringWriter holds characters only, so encoding
        // happens once, in the final getBytes with the configured charset.
        PrintWriter pw = new PrintWriter(sw);
        LogInspectionEventPeer.toCSV(pw, locale, logInspectionEvents);
        pw.flush();
        pw.close();
        return sw.toString().getBytes(characterEncoding);
    }

    public static SearchConverter getSearchConverter(Search2<LogInspectionJSONEvent> search, List<LightHost> hosts, List<LightLogInspectionRule> rules, ResourceManager rm) {
        // The converter receives the caller's hosts, rules and resource manager as given; this
        // method only picks the log inspection converter type.
        return new LogInspectionEventSearchConverter(search, hosts, rules, rm);
    }

    public static void addSearchColumnMaps(Search2<LogInspectionJSONEvent> search) {
        // The first five summary columns are mapped by name only, while the rest are tied to an
        // OSSEC attribute of the loginspectionevents source, with each attribute's type looked up
        // from LogInspectionEventAttributes.
        search.addSearchColumnMap("summaryReason");
        search.addSearchColumnMap("summaryHostname");
        search.addSearchColumnMap("summarySeverity");
        search.addSearchColumnMap("summaryRank");
        search.addSearchColumnMap("summaryOrigin");
        // summaryRuleMatched is the one display column whose name differs from its attribute: it
        // is searched through OSSEC_RuleID and that attribute's type.
        String osrID = "OSSEC_RuleID";
        search.addSearchColumnMap("summaryRuleMatched", "loginspectionevents", osrID, LogInspectionEventAttributes.getType(osrID));
        search.addSearchColumnMap("OSSECDescription", "loginspectionevents", "OSSEC_Description", LogInspectionEventAttributes.getType("OSSEC_Description"));
        search.addSearchColumnMap("OSSECGroups", "loginspectionevents", "OSSEC_Groups", LogInspectionEventAttributes.getType("OSSEC_Groups"));
        search.addSearchColumnMap("OSSECProgramName", "loginspectionevents", "OSSEC_ProgramName", LogInspectionEventAttributes.getType("OSSEC_ProgramName"));
        search.addSearchColumnMap("OSSECLog", "loginspectionevents", "OSSEC_Log", LogInspectionEventAttributes.getType("OSSEC_Log"));
        search.addSearchColumnMap("OSSECLocation", "loginspectionevents", "OSSEC_Location", LogInspectionEventAttributes.getType("OSSEC_Location"));
        search.addSearchColumnMap("OSSECSourceIP", "loginspectionevents", "OSSEC_SourceIP", LogInspectionEventAttributes.getType("OSSEC_SourceIP"));
        search.addSearchColumnMap("OSSECSourcePort", "loginspectionevents", "OSSEC_SourcePort", LogInspectionEventAttributes.getType("OSSEC_SourcePort"));
        search.addSearchColumnMap("OSSECDestinationIP", "loginspectionevents", "OSSEC_DestinationIP", LogInspectionEventAttributes.getType("OSSEC_DestinationIP"));
        search.addSearchColumnMap("OSSECDestinationPort", "loginspectionevents", "OSSEC_DestinationPort", LogInspectionEventAttributes.getType("OSSEC_DestinationPort"));
        search.addSearchColumnMap("OSSECProtocol", "loginspectionevents", "OSSEC_Protocol", LogInspectionEventAttributes.getType("OSSEC_Protocol"));
        search.addSearchColumnMap("OSSECAction", "loginspectionevents", "OSSEC_Action", LogInspectionEventAttributes.getType("OSSEC_Action"));
        search.addSearchColumnMap("OSSECSourceUser", "loginspectionevents", "OSSEC_SourceUser", LogInspectionEventAttributes.getType("OSSEC_SourceUser"));
        search.addSearchColumnMap("OSSECDestinationUser", "loginspectionevents", "OSSEC_DestinationUser", LogInspectionEventAttributes.getType("OSSEC_DestinationUser"));
        search.addSearchColumnMap("OSSECHostname", "loginspectionevents", "OSSEC_Hostname", LogInspectionEventAttributes.getType("OSSEC_Hostname"));
        search.addSearchColumnMap("OSSECID", "loginspectionevents", "OSSEC_ID", LogInspectionEventAttributes.getType("OSSEC_ID"));
        search.addSearchColumnMap("OSSECStatus", "loginspectionevents", "OSSEC_Status", LogInspectionEventAttributes.getType("OSSEC_Status"));
        search.addSearchColumnMap("OSSECCommand", "loginspectionevents", "OSSEC_Command", LogInspectionEventAttributes.getType("OSSEC_Command"));
        search.addSearchColumnMap("OSSECURL", "loginspectionevents", "OSSEC_URL", LogInspectionEventAttributes.getType("OSSEC_URL"));
        search.addSearchColumnMap("OSSECData", "loginspectionevents", "OSSEC_Data", LogInspectionEventAttributes.getType("OSSEC_Data"));
        search.addSearchColumnMap("OSSECSystemName", "loginspectionevents", "OSSEC_SystemName", LogInspectionEventAttributes.getType("OSSEC_SystemName"));
    }

    public static Map<Integer, Integer> getLevelToRankMap(TNSession session) throws SQLException {
        // Builds a fixed 16-entry map in four bands: levels 12 to 15 use the critical rank, 8 to
        // 11 high, 4 to 7 medium and 0 to 3 low, so level 9 gets the high-rank setting; levels
        // outside 0 to 15 have no entry and look up as null.
        HashMap<Integer, Integer> logLevelRankMap = new HashMap<Integer, Integer>();
        for (int logLevel = 0; logLevel <= 15; ++logLevel) {
            if (logLevel >= 12) {
                // The checks run from the highest band down, so each level falls into exactly one
                // band; the setting is loaded anew for every level, which makes sixteen setting
                // loads per call.
                logLevelRankMap.put(logLevel, Settings.loadSystemSetting(LogInspectionSettingEditable.logInspectionCriticalRank, session).getValueAsInt());
                continue;
            }
            if (logLevel >= 8) {
                logLevelRankMap.put(logLevel, Settings.loadSystemSetting(LogInspectionSettingEditable.logInspectionHighRank, session).getValueAsInt());
                continue;
            }
            if (logLevel >= 4) {
                logLevelRankMap.put(logLevel, Settings.loadSystemSetting(LogInspectionSettingEditable.logInspectionMediumRank, session).getValueAsInt());
                continue;
            }
            logLevelRankMap.put(logLevel, Settings.loadSystemSetting(LogInspectionSettingEditable.logInspectionLowRank, session).getValueAsInt());
        }
        return logLevelRankMap;
    }
}

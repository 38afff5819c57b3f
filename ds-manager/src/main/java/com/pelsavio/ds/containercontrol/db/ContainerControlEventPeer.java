/*
 * Static helpers that read container control events through the shared events component, always
 * restricted to EventType.CONTAINERCONTROL, and wrap each result in a ContainerControlJSONEvent.
 * Callers select or count events with a Criteria, then fill each event's summary fields from host
 * name and tag providers. addSearchColumnMaps registers summary and attribute columns with a
 * Search2 instance, and the toCSV pair writes a localized header row followed by one row per
 * event.
 */
package com.pelsavio.ds.containercontrol.db;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.webclient.helpers.Search2;
import com.dranotix.manager.core.db.settings.EventRetentionSettings;
import com.dranotix.manager.core.tagging.TagSummaryProvider;
import com.dranotix.manager.core.util.HostNameProvider;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.IDBSession;
import com.pelsavio.ds.containercontrol.ContainerControlPluginConstants;
import com.pelsavio.ds.containercontrol.db.settings.ContainerControlSettingEditable;
import com.pelsavio.ds.containercontrol.events.ContainerControlJSONEvent;
import com.pelsavio.ds.events.api.EventProperties;
import com.pelsavio.ds.events.api.EventType;
import com.pelsavio.ds.events.api.eventattributes.ContainerControlEventAttributes;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.utils.io.CsvWriter;
import com.pelsavio.manager.core.events.EventsComponentFactory;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

public class ContainerControlEventPeer {

    /**
     * No instances are needed because every member is static.
     */
    private ContainerControlEventPeer() {
    }

    public static ContainerControlJSONEvent retrieveByPK(Long PK, final TNSession tnSession) throws SQLException {
        return new ContainerControlJSONEvent(EventsComponentFactory.getEventRetrieval().retrieveByEventKey(EventType.CONTAINERCONTROL, PK, tnSession));
    }

    public static List<ContainerControlJSONEvent> doSelect(Criteria criteria, final TNSession tnSession) throws SQLException {
        final List<EventProperties> result = EventsComponentFactory.getEventRetrieval().doSelect(EventType.CONTAINERCONTROL, criteria, tnSession);
        // Each EventProperties row becomes one ContainerControlJSONEvent, and the sequential
        // stream keeps the retrieval order.
        return result.stream().map(ep -> new ContainerControlJSONEvent(ep)).collect(Collectors.toList());
    }

    public static int doCount(Criteria criteria, final TNSession tnSession) throws SQLException {
        return EventsComponentFactory.getEventRetrieval().doCount(EventType.CONTAINERCONTROL, criteria, tnSession);
    }

    public static int getRetentionPeriod(IDBSession session) {
        // The limit in minutes comes from the container control setting for deleting older events.
        // The session must really be a TNSession, or the cast throws ClassCastException.
        return EventRetentionSettings.getMaxEventRetentionInMin(ContainerControlSettingEditable.automaticallyDeleteContainerControlEventsOlderThanMinutes,
                (TNSession) session);
    }

    public static void populateSummaryFields(List<ContainerControlJSONEvent> containerControlEvents, HostNameProvider hnp, TagSummaryProvider tg, final TNSession tnSession) throws SQLException {
        // Same as the overload below with forEventForwarding set to false.
        populateSummaryFields(containerControlEvents, hnp, tg, false, tnSession);
    }

    public static void populateSummaryFields(List<ContainerControlJSONEvent> containerControlEvents, HostNameProvider hnp, TagSummaryProvider tg, boolean forEventForwarding,
            final TNSession tnSession) throws SQLException {
        for (ContainerControlJSONEvent event : containerControlEvents) {
            // Each event fills its own summary fields from the shared providers, one event after
            // another in list order.
            event.populateSummaryFields(hnp, tg, forEventForwarding, tnSession);
        }
    }

    public static void addSearchColumnMaps(final Search2<ContainerControlJSONEvent> search) {
        // These four summary columns are registered by name alone. The mappings below tie a search
        // name to a column of containercontrolevents with its attribute type, and three of the
        // search names differ from their columns; for example, containerControlImageDigest maps to
        // ImageDigest.
        search.addSearchColumnMap("summaryLogDate");
        search.addSearchColumnMap("summaryBlockReason");
        search.addSearchColumnMap("summaryHostname");
        search.addSearchColumnMap("summaryActionTaken");

        search.addSearchColumnMap("HostID", "containercontrolevents", "HostID", ContainerControlEventAttributes.getType("HostID"));
        search.addSearchColumnMap("ActionTaken", "containercontrolevents", "ActionTaken", ContainerControlEventAttributes.getType("ActionTaken"));
        search.addSearchColumnMap("BlockReason", "containercontrolevents", "BlockReason", ContainerControlEventAttributes.getType("BlockReason"));
        search.addSearchColumnMap("containerControlRepositoryTag", "containercontrolevents", "RepositoryTag", ContainerControlEventAttributes.getType("RepositoryTag"));
        search.addSearchColumnMap("containerControlImageDigest", "containercontrolevents", "ImageDigest", ContainerControlEventAttributes.getType("ImageDigest"));
        search.addSearchColumnMap("containerControlDockerAction", "containercontrolevents", "DockerAction", ContainerControlEventAttributes.getType("DockerAction"));
    }

    public static void toCSV(OutputStream outputStream, String charset, Locale locale, List<ContainerControlJSONEvent> containerControlJSONEvents) throws Exception {
        // The charset name chooses the encoding, and closing the writer after the final flush also
        // closes outputStream.
        final Writer out = new BufferedWriter(new OutputStreamWriter(outputStream, charset));
        toCSV(out, locale, containerControlJSONEvents);
        out.flush();
        out.close();
    }

    public static void toCSV(final Writer out, final Locale locale, final List<ContainerControlJSONEvent> eventList) throws Exception {

        final CsvWriter writer = new CsvWriter(out);
        final ResourceManager rm = ResourceManager.getInstance(locale, ContainerControlPluginConstants.NAMESPACE);

        // The header row comes first, with labels resolved from the container control namespace
        // for the given locale.
        ContainerControlJSONEvent.writeHeaderRow(writer, rm);

        final int eventsPerFlush = 5000;
        for (int index = 0; index < eventList.size(); index++) {
            final ContainerControlJSONEvent event = eventList.get(index);
            event.toCSV(writer);
            // Flushes after the events at index 0, 5000, 10000 and so on, so 12000 events give
            // three flushes inside the loop. This overload never closes out, which leaves the
            // final flush to the caller.
            if ((index % eventsPerFlush) == 0) {
                out.flush();
            }
        }
    }

}

/*
 * Loads one integrity event by the ID in the request, checks that the user may view its host,
 * fills the event's summary fields, builds the JavaScript calls that open its host and rule
 * dialogs, and then records a system event saying an administrator viewed it. processRequest must
 * run before the getters, because they read the fields it sets, and getCopy uses integrityEvent
 * without a null check. All database work in processRequest shares one read-uncommitted
 * connection, which is closed in a finally block. The history helper comes in through the longer
 * init overload, and the shorter one supplies a default.
 */
package com.pelsavio.ds.integrity.models;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.webclient.util.AdvancedHttpServletRequest;
import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.db.IHistorySummaryObject;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.core.tagging.ITNHistoryUtilities;
import com.dranotix.manager.core.tagging.TagSummaryProvider;
import com.dranotix.manager.core.tagging.environment.ITagableObject;
import com.dranotix.manager.core.util.HostNameProvider;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.manager.webclient.screens.ComputerEditorBean;
import com.dranotix.manager.webclient.screens.ITagHistory;
import com.dranotix.persistence1.exceptions.ObjectNotFoundSQLException;
import com.dranotix.persistence1.util.EnumIsolationLevel;
import com.pelsavio.ds.integrity.IntegrityPluginConstants;
import com.pelsavio.ds.integrity.db.Entity;
import com.pelsavio.ds.integrity.db.EntityPeer;
import com.pelsavio.ds.integrity.db.IntegrityEventPeer;
import com.pelsavio.ds.integrity.events.IntegrityJSONEvent;
import com.pelsavio.ds.integrity.tagging.IntegrityHistoryUtilities;
import com.pelsavio.ds.integrity.util.IntegrityMonitoringNameProvider;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.manager.core.events.EventsComponentFactory;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * As an ITagHistory, the screen exposes the loaded event as the taggable object and its populated
 * history list.
 */
public class IntegrityEventViewerBean extends ScreenBean implements ITagHistory {
    protected static final Log log = LogFactory.getLog(IntegrityEventViewerBean.class);
    /**
     * Starts at 0 and is replaced in processRequest by the integrityEventID request parameter.
     */
    private Long integrityEventID = 0L;
    private IntegrityJSONEvent integrityEvent = null;
    /**
     * Copied from the list request parameter and handed back unchanged by getList.
     */
    private String list = "";
    private List<IHistorySummaryObject> historyObjects = null;
    /**
     * Both links stay empty strings unless the loaded event reports a host ID or a rule ID.
     */
    private String hostLink = "";
    private String ruleLink = "";

    /**
     * Set by init, and used by processRequest to fetch the event's history on the shared
     * connection.
     */
    private ITNHistoryUtilities historyUtilities;

    public static final int DIALOG_DEFAULT_WIDTH = 700;
    public static final int DIALOG_DEFAULT_HEIGHT = 540;


    @Override
    public void init(Namespace _namespace, AdvancedHttpServletRequest _request, HttpServletResponse _response,
                     ServletContext _servletContext, ResourceManager _rm, ResourceManager _coreRM, UserContext _context) {
        // Default wiring builds IntegrityHistoryUtilities on the event retrieval component from
        // EventsComponentFactory.
        init(_namespace, _request, _response, _servletContext, _rm, _coreRM, _context,
                new IntegrityHistoryUtilities(
                        EventsComponentFactory.getEventRetrieval())
        );
    }

    public void init(Namespace _namespace, AdvancedHttpServletRequest _request, HttpServletResponse _response,
                     ServletContext _servletContext, ResourceManager _rm, ResourceManager _coreRM, UserContext _context,
                     ITNHistoryUtilities historyUtilities) {
        // The base screen state, including context, locale and rm, is set before the helper, since
        // processRequest and the getters depend on it.
        super.init(_namespace, _request, _response, _servletContext, _rm, _coreRM, _context);
        this.historyUtilities = historyUtilities;

    }

    public boolean processRequest() throws ModelException, AuthenticationException {
        integrityEventID = this.getParameterAsLongObj("integrityEventID");
        list = this.getParameterAsString("list");

        TNConnection connection = null;
        try {
            try {
                // Read-uncommitted isolation lets the viewer read rows that other transactions
                // have not yet committed.
                connection = context.beginConnection(EnumIsolationLevel.TRANSACTION_READ_UNCOMMITTED);

                integrityEvent = IntegrityEventPeer.retrieveByPK(integrityEventID, connection);
                // The history and the event are loaded before the permission check, because the
                // host ID to check comes from the loaded event.
                historyObjects = historyUtilities.getPopulatedHistory(integrityEvent, connection);
                // check permission on host level
                if (!this.canViewHost(integrityEvent.getHostID())) {
                    // This exception is rethrown unchanged by the catch below rather than being
                    // wrapped in a ModelException.
                    throw new AuthenticationException("Invalid access, not allowed to view data for host id: " + integrityEvent.getHostID());
                }

                Integer hostID = integrityEvent.getHostID();
                Integer ruleID = integrityEvent.getIntegrityRuleID();
                // Missing entities are only logged, so this list may hold zero, one or two entries
                // when the summary is built.
                List<Entity> entities = new ArrayList<Entity>();  // list of entities to be populated, initially empty
                // upgrade phase 0: build the summary from the stored entities
                if (Settings.loadSystemSettingAsInt(SystemSettingHidden.integrityMonitoringEventUpgradePhase, context) == 0) {
                    // The was entity is added before the is entity, so when both exist it comes
                    // first in the list.
                    if (integrityEvent.getWasEntity() != null)  {// try to get Was Entity if there is one
                        Long id = integrityEvent.getWasEntity();
                        try {
                            Entity entity =  EntityPeer.retrieveByPK(id, connection);
                            entities.add(entity);
                        } catch (ObjectNotFoundSQLException ex) {
                            log.warn("IntegrityEvent.getWasEntity() - " + id.toString() + " not found");
                        }
                    }
                    if (integrityEvent.getIsEntity() != null) {//try to add the Is entity in information for populating the summaries
                        Long id = integrityEvent.getIsEntity();
                        try {
                            Entity entity =  EntityPeer.retrieveByPK(id, connection);
                            entities.add(entity);
                        } catch (ObjectNotFoundSQLException ex) {
                            log.warn("IntegrityEvent.getIsEntity() - " + id.toString() + " not found");
                        }

                    }
                    // The final true and the locale-based providers fill the summary fields that
                    // getCopy, getRank and the audit entry read later.
                    integrityEvent.populateSummaryFields(locale, entities, new HostNameProvider(connection),
                            new IntegrityMonitoringNameProvider(connection), new TagSummaryProvider(), connection, true);
                } else {
                    // populate the summary without looking up the entities
                    integrityEvent.populateSummaryFields(locale, new HostNameProvider(connection),
                            new IntegrityMonitoringNameProvider(connection), new TagSummaryProvider(), true, false, connection, true);
                }
                if (integrityEvent.hostIdExists()) {
                    // With a host ID of 42 this gives
                    // windowOpen('ComputerEditor.screen?hostID=42', true, W, H); where W and H are
                    // the ComputerEditorBean dialog defaults.
                    hostLink = "windowOpen('ComputerEditor.screen?hostID=" + String.valueOf(hostID) + "', true, " + String.valueOf(ComputerEditorBean.DIALOG_DEFAULT_WIDTH) + ", " + String.valueOf(ComputerEditorBean.DIALOG_DEFAULT_HEIGHT) + ");";
                }

                if (integrityEvent.integrityRuleIdExists()) {
                    // With rule ID 7 this gives windowOpenScreen('<namespace>',
                    // 'IntegrityRuleProperties', 'integrityRuleID=7', true, W, H); using the rule
                    // properties dialog defaults.
                    ruleLink = "windowOpenScreen('" + this.getNamespace().getNamespace() + "'," +
                            " 'IntegrityRuleProperties'," +
                            " 'integrityRuleID=" + String.valueOf(ruleID) + "'," +
                            " true," +
                            " " + String.valueOf(IntegrityRulePropertiesBean.DIALOG_DEFAULT_WIDTH) + "," +
                            " " + String.valueOf(IntegrityRulePropertiesBean.DIALOG_DEFAULT_HEIGHT) + ");";
                }

                // The audit entry is written on the same connection only after the permission
                // check passes, and its text is the summary log date and the reason joined by a
                // space.
                SystemEventPeer.saveEvent(IntegrityPluginConstants.ADMINISTRATOR_VIEWED_INTEGRITY_EVENT,
                        IntegrityJSONEvent.class, integrityEventID,
                        integrityEvent.getSummaryLogDate() + " " + integrityEvent.getSummaryReason(), connection);

            } finally {
                // Runs on both success and failure, so the connection is released even when
                // loading or the permission check throws.
                context.close(connection);
            }
            return true;
        } catch (AuthenticationException ex) {
            throw ex;
        } catch (Exception ex) {
            // Any failure other than an authentication failure is logged and wrapped, so callers
            // see only ModelException or AuthenticationException.
            log.error("Unable to load identiy event:", ex);
            throw new ModelException("Unable to load identiy event", ex);
        }
    }

    public Long getIntegrityEventID() {
        return integrityEventID;
    }

    public IntegrityJSONEvent getIntegrityEvent() {
        return integrityEvent;
    }

    public String getCopy() {
        // Builds plain text with one "label value" line for each summary field, then a blank line,
        // the description heading, another blank line and the description.
        StringBuilder sb = new StringBuilder();

        sb.append(rm.getString("integrityEventViewer.time") + " " + integrityEvent.getSummaryLogDate() + "\n");
        sb.append(rm.getString("integrityEventViewer.host") + " " + integrityEvent.getSummaryHostname() + "\n");
        sb.append(rm.getString("integrityEventViewer.reason") + " " + integrityEvent.getSummaryReason() + "\n");
        sb.append(rm.getString("integrityEventViewer.change") + " " + integrityEvent.getSummaryChange() + "\n");
        sb.append(rm.getString("integrityEventViewer.rank") + " " + integrityEvent.getSummaryRank() + "\n");
        sb.append(rm.getString("integrityEventViewer.severity") + " " + integrityEvent.getSummarySeverity() + "\n");
        sb.append(rm.getString("integrityEventViewer.type") + " " + integrityEvent.getSummaryType() + "\n");
        sb.append(rm.getString("integrityEventViewer.key") + " " + integrityEvent.getSummaryKey() + "\n");
        sb.append(rm.getString("integrityEventViewer.user") + " " + integrityEvent.getSummaryUser() + "\n");
        sb.append(rm.getString("integrityEventViewer.process") + " " + integrityEvent.getSummaryProcess() + "\n");

        sb.append("\n");
        sb.append(rm.getString("integrityEventViewer.fieldset.description") + "\n\n" + integrityEvent.getSummaryDescription() + "\n");

        return sb.toString();
    }

    public String getList() {
        return list;
    }

    public String getHostLink() {
        return hostLink;
    }

    public String getRuleLink() {
        return ruleLink;
    }

    public String getBackLabel() {
        // Both labels take their text from the current locale and add an arrow on the outer side.
        return "< " + PlatformResources.PAGING_BACK.getString(locale);
    }

    public String getNextLabel() {
        return PlatformResources.PAGING_NEXT.getString(locale) + " >";
    }

    /**
     * Returns an empty string before any event is loaded, and returns the plain summary rank when
     * the rank or asset value is missing or the asset value is zero, which avoids dividing by
     * zero.
     */
    public String getRank() {
        // appends the asset value and the rank multiplier to the summary rank
        if (integrityEvent == null )
            return "";
        String s = integrityEvent.getSummaryRank();
        Integer rank = integrityEvent.getRank();
        if (rank == null)
            return s;
        Short assetValue = integrityEvent.getHostAssetValue();
        if  (assetValue == null)
            return s;
        if  (assetValue == 0)
            return s;
        // Integer division truncates, so a rank of 30 with an asset value of 10 gives a multiplier
        // of 3, while a rank of 25 gives 2.
        int rankMultiplier = (rank / assetValue) ;
        // The asset value and the multiplier are passed as strings into the localized rankFormula
        // pattern and appended after a space.
        s += " " + rm.format("integrityEventViewer.rankFormula", new Object[] {assetValue.toString(), Integer.toString(rankMultiplier)});
        return s;
    }

    public List<IHistorySummaryObject> getHistoryObjects() {
        return historyObjects;
    }

    /**
     * The event is returned even when it is still null before processRequest.
     */
    public ITagableObject getTaggableObject() {
        return integrityEvent;
    }

    /**
     * Static, so callers can size the viewer window from a ResourceManager's locale without
     * building a bean.
     */
    public static int getWidth(ResourceManager rm) {
        return IntegrityPluginConstants.INTEGRITY_EVENT_VIEWER_WIDTH.getWidth(rm.getLocale());
    }
}

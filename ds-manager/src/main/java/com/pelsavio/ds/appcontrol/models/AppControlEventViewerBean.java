/*
 * Backs a screen that shows one application control event with its tag history. init stores the
 * history helper: the standard overload builds an AppControlHistoryUtilities, and the extended
 * overload accepts any ITNHistoryUtilities. init must therefore come before processRequest.
 * processRequest loads the event and its history at read-uncommitted isolation, rejects users who
 * may not view the event's host, fills the summary fields, builds a link to the host editor and
 * records that the event was viewed. The getters then expose this state to the page and to the
 * copy text.
 */
package com.pelsavio.ds.appcontrol.models;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.webclient.util.AdvancedHttpServletRequest;
import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.db.IHistorySummaryObject;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.tagging.ITNHistoryUtilities;
import com.dranotix.manager.core.tagging.TagSummaryProvider;
import com.dranotix.manager.core.tagging.environment.ITagableObject;
import com.dranotix.manager.core.util.HostNameProvider;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.manager.webclient.screens.ITagHistory;
import com.dranotix.persistence1.util.EnumIsolationLevel;
import com.pelsavio.ds.appcontrol.AppControlPluginConstants;
import com.pelsavio.ds.appcontrol.db.AppControlEventPeer;
import com.pelsavio.ds.appcontrol.events.AppControlJSONEvent;
import com.pelsavio.ds.appcontrol.tagging.AppControlHistoryUtilities;
import com.pelsavio.ds.appcontrol.util.AppControlNameProvider;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.manager.core.events.EventsComponentFactory;

import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletResponse;

public class AppControlEventViewerBean extends ScreenBean implements ITagHistory {
    
    private Long appControlEventID = 0L;
    private AppControlJSONEvent appControlEvent = null;
    private String list = "";
    private List<IHistorySummaryObject> historyObjects = null;
    private String hostLink = "";
    /**
     * Assigned only by init. processRequest calls it, so it fails if init was skipped.
     */
    private ITNHistoryUtilities historyUtilities;

    public static final int DIALOG_DEFAULT_WIDTH = 700;
    public static final int DIALOG_DEFAULT_HEIGHT = 700;


    @Override
    public void init(
            Namespace _namespace,
            AdvancedHttpServletRequest _request,
            HttpServletResponse _response,
            ServletContext _servletContext,
            ResourceManager _rm,
            ResourceManager _coreRM,
            UserContext _context
    ) {
        init(_namespace, _request, _response, _servletContext, _rm, _coreRM, _context,
                new AppControlHistoryUtilities(EventsComponentFactory.getEventRetrieval())
        );
    }

    public void init(
            Namespace _namespace,
            AdvancedHttpServletRequest _request, 
            HttpServletResponse _response,
            ServletContext _servletContext, 
            ResourceManager _rm,
            ResourceManager _coreRM,
            UserContext _context, 
            ITNHistoryUtilities hu) {
        super.init(_namespace, _request, _response, _servletContext, _rm, _coreRM, _context);
        historyUtilities = hu;
    }

    public boolean processRequest() throws ModelException, AuthenticationException {
        appControlEventID = getParameterAsLongObj("appControlEventID");
        list = getParameterAsString("list");

        // Read-uncommitted isolation lets these reads see rows that other transactions have not
        // committed.
        try (TNConnection con = context.beginConnection(EnumIsolationLevel.TRANSACTION_READ_UNCOMMITTED)) {
            appControlEvent = AppControlEventPeer.retrieveByPK(appControlEventID, con);
            historyObjects = historyUtilities.getPopulatedHistory(appControlEvent, con);

            // Check if the user can view the host the event belongs to
            if (!canViewHost(appControlEvent.getHostID()))
                throw new AuthenticationException(
                        "Invalid access, not allowed to view data for host id: " + appControlEvent.getHostID());

            Integer hostID = appControlEvent.getHostID();
            // Fills the summary date, host name and ruleset, which the viewed-event record and
            // getCopy both read.
            appControlEvent.populateSummaryFields(new HostNameProvider(con), new AppControlNameProvider(con), new TagSummaryProvider(), con);

            // Save the link of the host the event belongs to
            if (appControlEvent.hostIdExists()) {
                // Built only when the event's host id exists, otherwise it stays empty. For
                // example, host 42 gives windowOpen('ComputerEditor.screen?hostID=42', true, 1020,
                // 710);
                hostLink = "windowOpen('ComputerEditor.screen?hostID=" + String.valueOf(hostID) + "', true, "
                        + String.valueOf(1020) + ", " + String.valueOf(710) + ");";
            }

            // Track that the app control event was viewed
            SystemEventPeer.saveEvent(
                    AppControlPluginConstants.ADMINISTRATOR_VIEWED_APP_CONTROL_EVENT, AppControlJSONEvent.class,
                    appControlEventID, appControlEvent.getSummaryLogDate() + " "
                            + appControlEvent.getSummaryRuleset(), con
            );
        } catch (AuthenticationException ae) {
            // The access-denied exception is rethrown unchanged ahead of the general catch, so
            // callers can tell it apart from a load failure wrapped in ModelException.
            throw ae;
        } catch (Exception ex) {
            log.error("Unable to load app control event:", ex);
            throw new ModelException("Unable to load app control event", ex);
        }
        return true;
    }

    public Long getAppControlEventID() {
        return appControlEventID;
    }

    public AppControlJSONEvent getAppControlEvent() {
        return appControlEvent;
    }


    /**
     * Three label-and-value lines, each ending in a newline, built from the summary fields. It
     * needs processRequest to have loaded the event.
     */
    public String getCopy() {
        StringBuilder sb = new StringBuilder();
        sb.append(rm.getString("appControlEventViewer.summaryLogDate") + " " + appControlEvent.getSummaryLogDate() + "\n");
        sb.append(rm.getString("appControlEventViewer.summaryHostname") + " " + appControlEvent.getSummaryHostname() + "\n");
        sb.append(rm.getString("appControlEventViewer.summaryRulesetName") + " " + appControlEvent.getSummaryRuleset() + "\n");
        return sb.toString();
    }

    public String getList() {
        return list;
    }

    public String getHostLink() {
        return hostLink;
    }

    /**
     * Localized button labels, with a leading "<" for back and a trailing ">" for next.
     */
    public String getBackLabel() {
        return "< " + PlatformResources.BUTTON_BACK.getString(locale);
    }

    public String getNextLabel() {
        return PlatformResources.BUTTON_NEXT.getString(locale) + " >";
    }

    public List<IHistorySummaryObject> getHistoryObjects() {
        return historyObjects;
    }

    /**
     * The event is the object whose tags ITagHistory shows.
     */
    public ITagableObject getTaggableObject() {
        return appControlEvent;
    }
}

/*
 * Loads one log inspection event for a viewer dialog and exposes it, with its history, links and
 * copy text, to the page. processRequest reads the event ID and a list parameter, loads the event
 * and its history, enforces host view rights, fills summary fields, builds JavaScript links to the
 * host and rule screens and records a "viewed" system event, all on one connection that it then
 * closes. getCopy and getRank read the loaded event afterwards, so they depend on processRequest
 * having succeeded. The eight-argument init lets a different ITNHistoryUtilities be injected; the
 * standard one uses the default.
 */
package com.pelsavio.ds.loginspection.models;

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
import com.dranotix.manager.webclient.screens.ComputerEditorBean;
import com.dranotix.manager.webclient.screens.ITagHistory;
import com.dranotix.persistence1.util.EnumIsolationLevel;
import com.pelsavio.ds.loginspection.LogInspectionPluginConstants;
import com.pelsavio.ds.loginspection.db.LogInspectionEventPeer;
import com.pelsavio.ds.loginspection.events.LogInspectionJSONEvent;
import com.pelsavio.ds.loginspection.tagging.LogInspectionHistoryUtilities;
import com.pelsavio.ds.loginspection.util.LogInspectionNameProvider;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.manager.core.events.EventsComponentFactory;

import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletResponse;

public class LogInspectionEventViewerBean extends ScreenBean implements ITagHistory
{
    private Long logInspectionEventID = 0L;
    private LogInspectionJSONEvent logInspectionEvent = null;
    /**
     * The list request parameter is stored and handed back unchanged by getList.
     */
    private String list = "";
    private List<IHistorySummaryObject> historyObjects = null;
    /**
     * Both links hold JavaScript calls and stay empty when the event has no host or rule ID.
     */
    private String hostLink = "";
    private String ruleLink = "";
    /**
     * Set only in init; processRequest needs it to build the history.
     */
    private ITNHistoryUtilities historyUtilities;
    public static final int DIALOG_DEFAULT_WIDTH = 460;
    public static final int DIALOG_DEFAULT_HEIGHT = 540;

    @Override
    public void init(Namespace _namespace, AdvancedHttpServletRequest _request, HttpServletResponse _response, ServletContext _servletContext, ResourceManager _rm, ResourceManager _coreRM, UserContext _context)
    {
        // The standard init builds LogInspectionHistoryUtilities from the shared event retrieval
        // component and hands it to the overload below.
        init(_namespace, _request, _response, _servletContext, _rm, _coreRM, _context,  new LogInspectionHistoryUtilities(EventsComponentFactory.getEventRetrieval()));
    }

    public void init(Namespace _namespace, AdvancedHttpServletRequest _request, HttpServletResponse _response, ServletContext _servletContext, ResourceManager _rm, ResourceManager _coreRM, UserContext _context, ITNHistoryUtilities historyUtilities) {
        super.init( _namespace,  _request,  _response,  _servletContext,  _rm,  _coreRM,  _context);
        this.historyUtilities = historyUtilities;
    }

    public boolean processRequest() throws ModelException, AuthenticationException
    {
        logInspectionEventID = getParameterAsLongObj("logInspectionEventID");
        list = getParameterAsString("list");
        TNConnection con = null;
        try
        {
            try
            {
                // READ_UNCOMMITTED lets these reads proceed without waiting on rows other
                // transactions are writing, at the cost of possibly seeing uncommitted data.
                con = context.beginConnection(EnumIsolationLevel.TRANSACTION_READ_UNCOMMITTED);
                //Get this object
                logInspectionEvent = LogInspectionEventPeer.retrieveByPK(logInspectionEventID, con);
                historyObjects = historyUtilities.getPopulatedHistory(logInspectionEvent, con);
                // A host the user may not view ends the request with AuthenticationException,
                // before summary fields, links or the view event are produced.
                if(!canViewHost(logInspectionEvent.getHostID()))
                {
                    throw new AuthenticationException("Invalid access, not allowed to view data for host id: "+logInspectionEvent.getHostID());
                }
                Integer hostID = logInspectionEvent.getHostID();
                Integer ruleID = logInspectionEvent.getLogInspectionRuleID();
                logInspectionEvent.populateSummaryFields(new HostNameProvider(con), new LogInspectionNameProvider(con), new TagSummaryProvider(), con);
                if(logInspectionEvent.hostIdExists())
                {
                    // For host ID 42 this gives windowOpen('ComputerEditor.screen?hostID=42',
                    // true, W, H); with the computer editor's default width and height.
                    hostLink = "windowOpen('" + "ComputerEditor.screen?hostID=" + String.valueOf(hostID) + "', true, " + String.valueOf(ComputerEditorBean.DIALOG_DEFAULT_WIDTH) + ", " + String.valueOf(ComputerEditorBean.DIALOG_DEFAULT_HEIGHT) + ");";
                }
                if(logInspectionEvent.logInspectionRuleIdExists()) {
                // The rule dialog is opened through the namespace-aware windowOpenScreen helper,
                // passing the rule ID as a query argument.
                ruleLink = "windowOpenScreen('" + getNamespace().getNamespace() + "', 'LogInspectionRuleProperties', 'logInspectionRuleID=" + String.valueOf(ruleID) + "', true, " + String.valueOf(LogInspectionRulePropertiesBean.DIALOG_DEFAULT_WIDTH) + ", " + String.valueOf(LogInspectionRulePropertiesBean.DIALOG_DEFAULT_HEIGHT) + ");";
                }

                // Records that the event was viewed, with its log date and reason joined by a
                // space, on the same connection before it is closed.
                SystemEventPeer.saveEvent(LogInspectionPluginConstants.ADMINISTRATOR_VIEWED_LOG_INSPECTION_EVENT, LogInspectionJSONEvent.class, logInspectionEventID, logInspectionEvent.getSummaryLogDate()+" "+logInspectionEvent.getSummaryReason(), con);

            }
            finally
            {
                // Runs even on an access failure, so the connection is released on every path.
                context.close(con);
            }
        }
        catch(AuthenticationException ex)
        {
            // Rethrown as it is so that an access failure is not wrapped as a ModelException by
            // the catch below.
            throw ex;
        }
        catch (Exception ex)
        {
            log.error("Unable to load log inspection event:", ex);
            throw new ModelException("Unable to load log inspection event", ex);
        }

        return true;
    }

    public Long getLogInspectionEventID()
    {
        return logInspectionEventID;
    }

    public LogInspectionJSONEvent getLogInspectionEvent()
    {
        return logInspectionEvent;
    }

    /**
     * Getter for copyable version of all the information in this dialog
     * @return text to be copied to the clipboard
     */
    public String getCopy()
    {
        // Each line is a localized label, a space, the value and a newline; a null value prints as
        // "null". It needs logInspectionEvent, so it must follow a successful processRequest.
        StringBuilder sb = new StringBuilder();
        sb.append(rm.getString("logInspectionEventViewer.summaryLogDate")+" "+logInspectionEvent.getSummaryLogDate()+"\n");
        sb.append(rm.getString("logInspectionEventViewer.summaryHostname")+" "+logInspectionEvent.getSummaryHostname()+"\n");
        sb.append(rm.getString("logInspectionEventViewer.summaryReason")+" "+logInspectionEvent.getSummaryReason()+"\n");
        sb.append(rm.getString("logInspectionEventViewer.summaryRuleMatched")+" "+logInspectionEvent.getSummaryRuleMatched()+"\n");
        sb.append(rm.getString("logInspectionEventViewer.summaryRank")+" "+logInspectionEvent.getSummaryRank()+"\n");
        sb.append(rm.getString("logInspectionEventViewer.summarySeverity")+" "+logInspectionEvent.getSummarySeverity()+"\n");
        sb.append(rm.getString("logInspectionEventViewer.OSSECGroups")+" "+logInspectionEvent.getOSSECGroups()+"\n");
        sb.append(rm.getString("logInspectionEventViewer.OSSECProgramName")+" "+logInspectionEvent.getOSSECProgramName()+"\n");
        sb.append(rm.getString("logInspectionEventViewer.OSSECLog")+" "+logInspectionEvent.getOSSECLog()+"\n");
        sb.append(rm.getString("logInspectionEventViewer.OSSECLocation")+" "+logInspectionEvent.getOSSECLocation()+"\n");
        sb.append(rm.getString("logInspectionEventViewer.OSSECSourceIP")+" "+logInspectionEvent.getOSSECSourceIP()+"\n");
        sb.append(rm.getString("logInspectionEventViewer.OSSECSourcePort")+" "+logInspectionEvent.getOSSECSourcePort()+"\n");
        sb.append(rm.getString("logInspectionEventViewer.OSSECDestinationIP")+" "+logInspectionEvent.getOSSECDestinationIP()+"\n");
        sb.append(rm.getString("logInspectionEventViewer.OSSECDestinationPort")+" "+logInspectionEvent.getOSSECDestinationPort()+"\n");
        sb.append(rm.getString("logInspectionEventViewer.OSSECProtocol")+" "+logInspectionEvent.getOSSECProtocol()+"\n");
        sb.append(rm.getString("logInspectionEventViewer.OSSECAction")+" "+logInspectionEvent.getOSSECAction()+"\n");
        sb.append(rm.getString("logInspectionEventViewer.OSSECSourceUser")+" "+logInspectionEvent.getOSSECSourceUser()+"\n");
        sb.append(rm.getString("logInspectionEventViewer.OSSECDestinationUser")+" "+logInspectionEvent.getOSSECDestinationUser()+"\n");
        sb.append(rm.getString("logInspectionEventViewer.OSSECHostname")+" "+logInspectionEvent.getOSSECHostname()+"\n");
        sb.append(rm.getString("logInspectionEventViewer.OSSECFullLog")+" "+logInspectionEvent.getOSSECFullLog()+"\n");
        sb.append(rm.getString("logInspectionEventViewer.OSSECID")+" "+logInspectionEvent.getOSSECID()+"\n");
        sb.append(rm.getString("logInspectionEventViewer.OSSECStatus")+" "+logInspectionEvent.getOSSECStatus()+"\n");
        sb.append(rm.getString("logInspectionEventViewer.OSSECCommand")+" "+logInspectionEvent.getOSSECCommand()+"\n");
        sb.append(rm.getString("logInspectionEventViewer.OSSECURL")+" "+logInspectionEvent.getOSSECURL()+"\n");
        sb.append(rm.getString("logInspectionEventViewer.OSSECData")+" "+logInspectionEvent.getOSSECData()+"\n");
        sb.append(rm.getString("logInspectionEventViewer.OSSECSystemName")+" "+logInspectionEvent.getOSSECSystemName()+"\n");
        return sb.toString();
    }

    public String getList()
    {
        return list;
    }

    public String getHostLink()
    {
        return hostLink;
    }

    public String getRuleLink()
    {
        return ruleLink;
    }

    public String getBackLabel()
    {
        return "< " + PlatformResources.PAGING_BACK.getString(locale);
    }

    public String getNextLabel()
    {
        return PlatformResources.PAGING_NEXT.getString(locale) + " >";
    }

    public String getRank()
    {
        // Unlike getCopy, this tolerates an event that was never loaded and returns an empty
        // string.
        if (logInspectionEvent == null)
        {
            return "";
        }
        String s = logInspectionEvent.getSummaryRank();
        Integer rank = logInspectionEvent.getRank();
        // With no raw rank, or no asset value, only the summary rank text is returned.
        if (rank == null)
        {
            return s;
        }
        Short assetValue = logInspectionEvent.getHostAssetValue();
        if (assetValue == null)
        {
            //TODO: maybe do a different UI to say that the rank wasn't adjusted because the asset value is not set
            return s;
        }
        if (assetValue == (short)0)
        {
            //this shouldn't ever be possible, as asset values aren't allowed to be 0, but dividing by zero is an impressive feat
            return s;
        }
        // Integer division: rank 100 with asset value 25 gives 4, and rank 50 with asset value 20
        // gives 2; both numbers are then passed to the rankFormula message and added after the
        // summary text.
        int rankMultiplier = rank / assetValue;
        s += " " + rm.format("logInspectionEventViewer.rankFormula", new Object[]{assetValue.toString(), Integer.toString(rankMultiplier)});
        return s;
    }

    public List<IHistorySummaryObject> getHistoryObjects()
    {
        return historyObjects;
    }

    public ITagableObject getTaggableObject()
    {
        // The event itself is the taggable object that the tag history works on.
        return logInspectionEvent;
    }
}

/*
 * Loads one payload log event for a detail view and exposes it through getters for the page. init
 * must run first: the seven-argument form supplies a default history source built on the event
 * retrieval component, and the eight-argument form takes one from the caller. processRequest reads
 * the log ID from the request and opens one connection. On it, it loads the event, its history,
 * its optional payload bytes, the host permission check, the summary fields, the whois setting and
 * an audit record. The getters then read the payloadLog and historyObjects fields that
 * processRequest set.
 */
package com.pelsavio.ds.network.models;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.webclient.util.AdvancedHttpServletRequest;
import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.db.IHistorySummaryObject;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.tagging.ITNHistoryUtilities;
import com.dranotix.manager.core.tagging.TagSummaryProvider;
import com.dranotix.manager.core.tagging.environment.ITagableObject;
import com.dranotix.manager.core.util.HostNameProvider;
import com.dranotix.manager.webclient.screens.ITagHistory;
import com.dranotix.persistence1.exceptions.ObjectNotFoundSQLException;
import com.dranotix.persistence1.util.EnumIsolationLevel;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.db.PayloadLogPeer;
import com.pelsavio.ds.network.events.AgentLogJSONEvent;
import com.pelsavio.ds.network.events.PayloadLogJSONEvent;
import com.pelsavio.ds.network.tagging.PayloadLogHistoryUtilities;
import com.pelsavio.ds.network.util.ConnectionTypeNameProvider;
import com.pelsavio.ds.network.util.DPINameProvider;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.manager.core.events.EventsComponentFactory;

import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletResponse;

public class PayloadLogViewerBean extends AgentLogViewerBean implements ITagHistory
{
    /**
     * Zero until processRequest replaces it with the "payloadLogID" request parameter.
     */
    private Long payloadLogID = new Long(0);
    private PayloadLogJSONEvent payloadLog = null;
    private List<IHistorySummaryObject> historyObjects = null;
    /**
     * Raw "list" request parameter, handed back unchanged by getList.
     */
    private String list = "";

    /**
     * History source used by processRequest; it is set by init, so it is null if processRequest
     * runs before init.
     */
    private ITNHistoryUtilities historyUtilities;

    public static final int DIALOG_DEFAULT_WIDTH = 460;
    public static final int DIALOG_DEFAULT_HEIGHT = 670;

    @Override
    public void init(
            final Namespace _namespace, final AdvancedHttpServletRequest _request, final HttpServletResponse _response,
            final ServletContext _servletContext, final ResourceManager _rm, final ResourceManager _coreRM,
            final UserContext _context )
    {
        init(_namespace, _request, _response, _servletContext, _rm, _coreRM, _context,
                new PayloadLogHistoryUtilities(EventsComponentFactory.getEventRetrieval()));
    }

    public void init( final Namespace _namespace, final AdvancedHttpServletRequest _request, final HttpServletResponse _response,
                      final ServletContext _servletContext, final ResourceManager _rm, final ResourceManager _coreRM,
                      final UserContext _context, final ITNHistoryUtilities historyUtilities )
    {
        // Base initialization runs before the history source is stored, and processRequest later
        // relies on both.
        super.init( _namespace, _request, _response, _servletContext, _rm, _coreRM, _context );
        this.historyUtilities = historyUtilities;
    }

    public boolean processRequest() throws ModelException, AuthenticationException
    {
        payloadLogID = getParameterAsLongObj( "payloadLogID" );
        list = getParameterAsString( "list" );

        TNConnection con = null;

        try
        {
            // One read-uncommitted connection serves every lookup and the audit save, and the
            // finally block closes it.
            con = context.beginConnection( EnumIsolationLevel.TRANSACTION_READ_UNCOMMITTED );

            // A failed lookup reaches the generic catch below, and an ObjectNotFoundSQLException
            // there becomes a localized "not present" message.
            payloadLog = PayloadLogPeer.retrieveByPK( payloadLogID, con );
            historyObjects = historyUtilities.getPopulatedHistory( payloadLog, con );

            // Payload bytes are fetched only when a data row ID exists, and even then a null byte
            // array leaves the hex data unloaded.
            Long dataID = payloadLog.getPayloadLogDataID();
            if ( dataID != null )
            {
                PayloadLogPeer.addPayloadLogData(Arrays.asList(payloadLog), con);
                byte[] hexBytes = payloadLog.getAgentLogData();
                if ( hexBytes != null )
                {
                    loadAgentLogData( hexBytes );
                }
            }

            // The host check comes after the event is loaded but before the summary fields, the
            // whois lookup and the audit save, so a denied view writes no audit event.
            if ( !canViewHost( payloadLog.getHostID() ) )
            {
                throw new AuthenticationException( "Invalid access, not allowed to view data for host id: "
                        + payloadLog.getHostID() );
            }
            payloadLog.populateSummaryFields( rm, new HostNameProvider( con ), new DPINameProvider( con ),
                    new ConnectionTypeNameProvider( con ), new TagSummaryProvider(), con );

            whoisIP = Settings.loadSystemSetting( SystemSettingEditable.whoisIP, con ).getValueAsString();

            // The audit record is keyed by the log ID, and its description is the summary date and
            // reason joined by a space.
            SystemEventPeer.saveEvent( NetworkPluginConstants.ADMINISTRATOR_VIEWED_PAYLOAD_LOG, PayloadLogJSONEvent.class,
                    payloadLogID, payloadLog.getSummaryLogDate() + " " + payloadLog.getSummaryReason(), con );
        }
        catch ( AuthenticationException ex )
        {
            // Rethrown as is so that the generic handler below does not wrap it in a
            // ModelException.
            throw ex;
        }
        catch ( Exception ex )
        {
            ModelException modelException = new ModelException( "Unable to load log item", ex );
            // A missing event is logged at debug level and is not flagged to be logged as an
            // error.
            if ( ex instanceof ObjectNotFoundSQLException )
            {
                log.debug( "Unable to load log item:", ex );
                modelException.setCustomErrorMessage( rm.getString( "error.eventNotPresent" ) );
                modelException.setLogAsError( false );
            }
            else
            {
                log.error( "Unable to load log item:", ex );
            }
            throw modelException;
        }
        finally
        {
            // Runs on every path, including after an AuthenticationException or a ModelException.
            context.close( con );
        }
        return true;
    }

    public String getNoteString()
    {
        return payloadLog.getNoteString();
    }

    public boolean showDataPositionIndicators()
    {
        return true;
    }

    public Long getPayloadLogID()
    {
        return payloadLogID;
    }

    public void setBytesPerLine( int bytes )
    {
        bytesPerLine = bytes;
    }

    public String getList()
    {
        return list;
    }

    public String getBackLabel()
    {
        return "< " + PlatformResources.PAGING_BACK.getString( locale );
    }

    public String getNextLabel()
    {
        return PlatformResources.PAGING_NEXT.getString( locale ) + " >";
    }

    /**
     * Returns the summary rank, plus a formula suffix when both a rank and a nonzero host asset
     * value are present, and an empty string when nothing is loaded.
     */
    public String getRank()
    {
        if ( payloadLog == null )
        {
            return "";
        }

        String s = payloadLog.getSummaryRank();

        Integer rank = payloadLog.getRank();
        if ( rank == null )
        {
            return s;
        }

        Short assetValue = payloadLog.getHostAssetValue();
        if ( assetValue == null )
        {
            return s;
        }

        if ( assetValue == Short.valueOf( ( short ) 0 ) )
        {
            return s;
        }

        // Integer division truncates, so a rank of 255 with an asset value of 25 gives a
        // multiplier of 10, and the suffix is formatted with "25" and "10".
        int rankMultiplier = ( rank ).intValue() / assetValue;
        s += " " + rm.format( "payloadLogViewer.rankFormula", new Object[]{ assetValue.toString(), Integer.toString(
                rankMultiplier ) } );

        return s;
    }

    public String getSeverity()
    {
        if ( payloadLog == null )
        {
            return "";
        }

        return payloadLog.getSummarySeverity();
    }

    public List<IHistorySummaryObject> getHistoryObjects()
    {
        return historyObjects;
    }

    /**
     * The loaded event serves as the taggable object here and as the agent log in getAgentLog.
     */
    public ITagableObject getTaggableObject()
    {
        return payloadLog;
    }

    @Override
    public String getFilterScreenName()
    {
        return "PayloadFilter2Properties";
    }

    @Override
    public String getFilterQuery()
    {
        // Links to the filter properties screen by the ID of the payload filter that produced this
        // event.
        return "payloadFilter2ID=" + payloadLog.getPayloadFilterID();
    }

    public boolean showFlow()
    {
        return true;
    }

    public boolean showFrame()
    {
        return false;
    }

    public boolean showNote()
    {
        // Shows the note only when the note string is non-null and non-empty.
        return getNoteString() != null && getNoteString().length() > 0;
    }

    public boolean showForwardedSrc() {
        // An empty forwarded-source string hides the forwarded-source section.
        return !getForwardedSrcString().isEmpty();
    }

    public String getForwardedSrcString()
    {
        return payloadLog.getForwardedSrcString();
    }

    public AgentLogJSONEvent getAgentLog()
    {
        return payloadLog;
    }
}

/*
 * Loads one packet log record named by the request and exposes it to a detail view built on the
 * agent log viewer base. processRequest reads the packetLogID and list parameters and opens a
 * read-uncommitted connection. It then fetches the record, its tag history and its attached data,
 * checks that the viewer may see the record's host, fills the summary fields and the whois
 * setting, and saves a system event recording the view. The getters read fields set there, and
 * getRank, getFilterQuery and getNoteString dereference packetLog directly, so processRequest must
 * run first.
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
import com.pelsavio.ds.network.db.PacketLogPeer;
import com.pelsavio.ds.network.events.AgentLogJSONEvent;
import com.pelsavio.ds.network.events.PacketLogJSONEvent;
import com.pelsavio.ds.network.tagging.PacketLogHistoryUtilities;
import com.pelsavio.ds.network.util.FirewallNameProvider;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.manager.core.events.EventsComponentFactory;

import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletResponse;

public class PacketLogViewerBean extends AgentLogViewerBean implements ITagHistory 
{
	private Long packetLogID = 0L;
	private PacketLogJSONEvent packetLog = null;
	private List<IHistorySummaryObject> historyObjects = null;
	private String list = "";
	private ITNHistoryUtilities historyUtilities;
	public static final int DIALOG_DEFAULT_WIDTH = 460;
	public static final int DIALOG_DEFAULT_HEIGHT = 710;

	/** {@inheritDoc} */
	@Override
	public void init(Namespace _namespace, AdvancedHttpServletRequest _request, HttpServletResponse _response, ServletContext _servletContext, ResourceManager _rm, ResourceManager _coreRM, UserContext _context)
	{
		// Supplies a PacketLogHistoryUtilities backed by the events retrieval component; the
		// eight-argument overload below lets a caller pass its own history utilities instead.
		init(_namespace, _request, _response, _servletContext, _rm, _coreRM, _context, new PacketLogHistoryUtilities(EventsComponentFactory.getEventRetrieval()));
	}

	public void init(Namespace _namespace, AdvancedHttpServletRequest _request, HttpServletResponse _response, ServletContext _servletContext, ResourceManager _rm, ResourceManager _coreRM, UserContext _context, ITNHistoryUtilities historyUtilities)
	{
		super.init(_namespace, _request, _response, _servletContext, _rm, _coreRM, _context);
		this.historyUtilities = historyUtilities;
	}

	/** {@inheritDoc} */
	@Override
	public boolean processRequest() throws ModelException, AuthenticationException
	{
		packetLogID = getParameterAsLongObj("packetLogID");
		list = getParameterAsString("list");
		TNConnection con = null;
		try
		{
			try
			{
				con = context.beginConnection(EnumIsolationLevel.TRANSACTION_READ_UNCOMMITTED);
				// An ObjectNotFoundSQLException from this lookup is caught below and turned into a
				// friendlier message.
				packetLog = PacketLogPeer.retrieveByPK(packetLogID, con);
				historyObjects = historyUtilities.getPopulatedHistory(packetLog, con);

				// The single record is wrapped in a one-element list for the list-based
				// addPacketLogData call, which runs before the agent log bytes are read.
				PacketLogPeer.addPacketLogData(Arrays.asList(packetLog), con);
				
				byte[] hexBytes = packetLog.getAgentLogData();
				
				// Agent log data is optional; when it is null, loadAgentLogData is skipped and the
				// rest of the load continues.
				if ( hexBytes != null )
				{
					loadAgentLogData(hexBytes);
				}
				
				// The host check runs before saveEvent, so a viewer who is denied leaves no
				// "viewed" event behind.
				if (!canViewHost(packetLog.getHostID()))
				{
					throw new AuthenticationException("Invalid access, not allowed to view data for host id: " + packetLog.getHostID());
				}
				packetLog.populateSummaryFields(rm, new HostNameProvider(con), new FirewallNameProvider(con), new TagSummaryProvider(), con);
				whoisIP = Settings.loadSystemSetting(SystemSettingEditable.whoisIP, con).getValueAsString();
				
				// The event text is the summary log date and the summary reason joined by one
				// space.
				SystemEventPeer.saveEvent(NetworkPluginConstants.ADMINISTRATOR_VIEWED_PACKET_LOG, PacketLogJSONEvent.class, packetLogID, packetLog.getSummaryLogDate() + " " + packetLog.getSummaryReason(), con);
			}
			finally
			{
				// Closes the connection on success and on failure, before either catch block below
				// runs.
				context.close(con);
			}
		}
		catch (AuthenticationException ex)
		{
			// Rethrown unchanged so an access failure is not wrapped by the generic Exception
			// handler that follows.
			throw ex;
		}
		catch (Exception ex)
		{
			ModelException modelException = new ModelException("Unable to load log item", ex);
			// A missing record is logged only at debug level, gets the error.eventNotPresent text
			// and is flagged not to be logged as an error; every other failure is logged as an
			// error.
			if (ex instanceof ObjectNotFoundSQLException)
			{
				//  Event was likely cleaned up, display a better error message
				log.debug("Unable to load log item:", ex);
				modelException.setCustomErrorMessage(rm.getString("error.eventNotPresent"));
				modelException.setLogAsError(false);
			}
			else
			{
				log.error("Unable to load log item:", ex);
			}
			throw modelException;
		}
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public boolean showDataPositionIndicators()
	{
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public AgentLogJSONEvent getAgentLog()
	{
		return packetLog;
	}

	public Long getPacketLogID()
	{
		return packetLogID;
	}

	public String getList()
	{
		return list;
	}

	public String getBackLabel()
	{
		return "< " + PlatformResources.PAGING_BACK.getString(locale);
	}

	public String getNextLabel()
	{
		return PlatformResources.PAGING_NEXT.getString(locale) + " >";
	}

	@Override
	public String getRank()
	{
		// The formula text is appended only when rank, host asset value and filter severity are
		// all non-null. For example, an asset value of 50 and a severity of 100 are passed as "50"
		// and "100" to packetLogViewer.rankFormula, and the result follows the summary rank after
		// a space. Otherwise only the summary rank is returned.
		return packetLog.getSummaryRank() + (packetLog.getRank() != null && packetLog.getHostAssetValue() != null && packetLog.getFilterSeverityValue() != null ? " " +  rm.format("packetLogViewer.rankFormula", new Object[]{String.valueOf(packetLog.getHostAssetValue()), String.valueOf(packetLog.getFilterSeverityValue())}) : ""); 
	}

	public List<IHistorySummaryObject> getHistoryObjects()
	{
		return historyObjects;
	}

	public ITagableObject getTaggableObject() 
	{
		return packetLog;
	}

	@Override
	public String getFilterScreenName()
	{
		return "PacketFilterProperties";
	}

	@Override
	public String getFilterQuery()
	{
		// Produces a query string such as "packetFilterID=7" for the PacketFilterProperties screen
		// named above.
		return "packetFilterID=" + packetLog.getPacketFilterID();
	}

	@Override
	public String getNoteString()
	{
		return packetLog.getNoteString();
	}

	@Override
	public boolean showFlow()
	{
		return false;
	}

	@Override
	public boolean showFrame()
	{
		return true;
	}

	@Override
	public boolean showNote()
	{
		// A note is shown only when its string is non-null and non-empty.
		return getNoteString() != null && getNoteString().length() > 0;
	}


}

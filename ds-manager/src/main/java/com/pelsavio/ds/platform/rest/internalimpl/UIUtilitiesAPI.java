/*
 * Exposes small PUT endpoints under /uiutils for the web GUI, each reading form fields and the sID
 * session cookie. Every method first resolves a GUI-only UserContext from the cookie. It then
 * either renames one of the caller's saved dashboards or answers a polling question. The refresh
 * endpoints compare a value the client already holds, a hash or a last processed ID, with the
 * server's current value and return a RefreshElement saying whether it changed. The
 * software-downloads call returns the current download list.
 */
package com.pelsavio.ds.platform.rest.internalimpl;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.alerts.AlertUtilities;
import com.dranotix.manager.core.db.HostGroup;
import com.dranotix.manager.core.db.HostGroupPeer;
import com.dranotix.manager.core.db.SavedDashboard;
import com.dranotix.manager.core.db.SavedDashboardPeer;
import com.dranotix.manager.core.security.AllowType;
import com.dranotix.manager.core.util.HostGroupUtilities;
import com.dranotix.manager.core.util.HostUtilities;
import com.dranotix.manager.webclient.screens.TrendSoftwareUpdatesBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.exceptions.ObjectNotFoundSQLException;
import com.dranotix.persistence1.util.EnumIsolationLevel;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.rest.AuthenticateHelper;
import com.pelsavio.ds.platform.rest.BadRequestException;
import com.pelsavio.ds.platform.rest.internalobject.DashboardElement;
import com.pelsavio.ds.platform.rest.internalobject.RefreshElement;
import com.pelsavio.ds.platform.rest.internalobject.SoftwareDownloadElement;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.CookieParam;
import javax.ws.rs.FormParam;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Path("/uiutils")
public class UIUtilitiesAPI {

	private static final Log log = LogFactory.getLog(UIUtilitiesAPI.class);
	
	public UIUtilitiesAPI() {
	}
	
	@PUT
	@Path("/dashboard")
	@Consumes("application/x-www-form-urlencoded")
	@Produces("application/json")
	public DashboardElement renameDashboard(
			@FormParam("dashboardId") String dashboardIdStr,
			@FormParam("newName")     String newName,
			@CookieParam("sID")       String sID )
			throws Exception
	{
		// Passes true as the third argument, unlike the refresh calls below, which pass false.
		UserContext context = AuthenticateHelper.getUserContext(sID, AllowType.GUI_ONLY, true);
		// Integer.valueOf throws NumberFormatException for a missing or non-numeric ID. Because
		// that happens outside the try, it is not logged here.
		Integer dashboardId = Integer.valueOf(dashboardIdStr);
		try (TNConnection conn = context.beginConnection()) {
			SavedDashboard dash = SavedDashboardPeer.retrieveByPK(dashboardId, conn);
			// Only the owning administrator may rename; a dashboard owned by someone else is
			// reported as not found rather than as an access error.
			if (!dash.getAdministratorID().equals(context.getUserInfo().getID())) {
				log.warn("Access violation - attempt to rename dashboard owned by another user");
				throw new ObjectNotFoundSQLException("Object not found.");
			}
			dash.setName(newName);
			// Validation runs after the name is set and before saving, so an invalid name is never
			// saved.
			dash.validate();
			dash.save(conn);
		} catch (ValidationException e) {
			// ValidationException has to be caught ahead of the general Exception clause. A
			// BadRequestException thrown here is not caught by the clause below, so it is not
			// logged.
			throw new BadRequestException("Invalid dashboard name");
		} catch (Exception e) {
			// Any other failure, including the ownership check, is logged and rethrown unchanged.
			log.error("Unable to change dashboard name: ", e);
			throw e;
		}
		
		// The response echoes the submitted name and parsed ID rather than re-reading the saved
		// row.
		DashboardElement rval = new DashboardElement();
		rval.setName(newName);
		rval.setId(dashboardId);
		return rval;
	}

	@PUT
	@Path("/hostRefresh")
	@Consumes("application/x-www-form-urlencoded")
	@Produces("application/json")
	public RefreshElement hostRefresh (
				@FormParam("hostsViewed") String hostsViewedString,
				@FormParam("hostsHash")   int    hostsHash,
				@CookieParam("sID")       String sID)
			throws Exception
	{
		UserContext context = AuthenticateHelper.getUserContext(sID, AllowType.GUI_ONLY, false);

		// HostUtilities decides from the viewed-host list and the client's hash whether the host
		// view changed.
		boolean changed = HostUtilities.refreshHostList(context, hostsViewedString, hostsHash);
		return new RefreshElement(changed);
	}

	@PUT
	@Path("/alertsRefresh")
	@Consumes("application/x-www-form-urlencoded")
	@Produces("application/json")
	public RefreshElement alertsRefresh (
				@FormParam("processedID") long processedID,
				@CookieParam("sID")       String sID)
			throws Exception
	{
		UserContext context = AuthenticateHelper.getUserContext(sID, AllowType.GUI_ONLY, false);

		// Any difference counts as changed, not just a newer ID: client 40 against server 42
		// returns true, and 42 against 42 returns false.
		return new RefreshElement(processedID != AlertUtilities.getLastProcessedID(context));
	}

	@PUT
	@Path("/menuRefresh")
	@Consumes("application/x-www-form-urlencoded")
	@Produces("application/json")
	public RefreshElement menuRefresh (
				@FormParam("menuHash") int    menuHash,
				@CookieParam("sID")    String sID)
			throws Exception
	{
		UserContext context = AuthenticateHelper.getUserContext(sID, AllowType.GUI_ONLY, false);

		List<HostGroup> groups = null;
		TNConnection conn = null;
		try {
			// Read-uncommitted isolation lets this polling read avoid waiting on open
			// transactions, at the cost of possibly seeing uncommitted groups.
			conn = context.beginConnection(EnumIsolationLevel.TRANSACTION_READ_UNCOMMITTED);
			Criteria crit = new Criteria();
			// Only these three columns are loaded, and rows are sorted by HostGroupID, so the same
			// groups reach the hash in the same order on each poll.
			crit.addPropertiesToPopulate(new String[]{"HostGroupID", "Name", "ParentHostGroupID"});
			crit.orderBy(HostGroup.getSchemaTableStatic().get("HostGroupID"), true);
			groups = HostGroupPeer.doSelect(crit, conn);
		} finally {
			// The connection is closed through the context in finally, even when the select
			// throws.
			context.close(conn);
		}
		int newHash = HostGroupUtilities.getHashFromList(groups);
		// For example, a client hash equal to the new hash returns false, and any other value
		// returns true.
		return new RefreshElement(menuHash != newHash);
	}

	@PUT
	@Path("/softwareDownloads")
	@Consumes("application/x-www-form-urlencoded")
	@Produces("application/json")
	public SoftwareDownloadElement softwareDownloads(@CookieParam("sID") String sID) throws Exception
	{
		UserContext context = AuthenticateHelper.getUserContext(sID, AllowType.GUI_ONLY, false);
		// Takes no form fields; only the session cookie is needed.
		return new SoftwareDownloadElement(TrendSoftwareUpdatesBean.currentDownloads(context));
	}	
}

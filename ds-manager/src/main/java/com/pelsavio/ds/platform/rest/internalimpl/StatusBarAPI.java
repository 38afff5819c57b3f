/*
 * Serves the /statusbar REST resource, which builds the status bar: warning and critical alert
 * totals, a list of running-work summaries, and a refresh interval. A request to /get
 * authenticates the cookie session, and the instance getStatus wraps failures. The static
 * getStatus then gathers counts in two phases: first on a read-only connection (alerts, host table
 * counts, discovery jobs, pluggable providers, appliance upgrade tasks), then on a separate T0
 * connection (unfinished manager jobs). It turns every nonzero counter into a localized singular
 * or plural message. Static fields, meaning the provider registry and the TEST_/FAIL/TIMEOUT
 * switches, are shared by every request and adjust or replace the real result.
 */
package com.pelsavio.ds.platform.rest.internalimpl;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.manager.core.DebugLoggingConfigCache;
import com.dranotix.manager.core.DsmProperties;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.alerts.AlertUtilities;
import com.dranotix.manager.core.db.DiscoveryJob;
import com.dranotix.manager.core.db.DiscoveryJobPeer;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostGroup;
import com.dranotix.manager.core.db.HostGroupPeer;
import com.dranotix.manager.core.db.ManagerJob;
import com.dranotix.manager.core.db.ManagerJobPeer;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SecurityProfilePeer;
import com.dranotix.manager.core.db.SystemEvent;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.db.VirtualApplianceSVMUpgradeTask;
import com.dranotix.manager.core.db.VirtualApplianceSVMUpgradeTaskPeer;
import com.dranotix.manager.core.db.migrate.DatabaseMigrateMonitor;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.core.scheduler.ManagerJobs;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.HostUpdaterJob;
import com.dranotix.manager.core.security.AllowType;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.core.security.TimeoutException;
import com.dranotix.manager.core.util.HostFilter;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Persistence1Interface;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.dranotix.persistence1.util.EnumIsolationLevel;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.PlatformSettingsKeys;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.ThingsByNamespace;
import com.pelsavio.ds.platform.objects.alerts.AbstractAlertType;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.ds.platform.objects.ui.AbstractStatusProvider;
import com.pelsavio.ds.platform.rest.AuthenticateHelper;
import com.pelsavio.ds.platform.rest.internalobject.StatusBarElement;
import com.pelsavio.ds.platform.rest.internalobject.StatusBarJobElement;
import com.pelsavio.manager.core.messaging.ManagerMessages;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.CookieParam;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Has no instance fields, so every instance behaves the same, and all mutable state lives in the
 * public static fields below.
 */
@Path("/statusbar")
public class StatusBarAPI {

	private static final Log log = LogFactory.getLog(StatusBarAPI.class);
	
	//test
	public static int TEST_CRITICAL = 0;
	/**
	 * TEST_CRITICAL and TEST_WARN are added to the real critical and warning totals at the end of
	 * the static getStatus, so zero leaves the totals unchanged.
	 */
	public static int TEST_WARN = 0;
	/**
	 * Any non-empty TEST_JOB string is appended as an extra job entry after all real entries, and
	 * /delete/test/{id} resets it to empty.
	 */
	public static String TEST_JOB_1 = "";
	public static String TEST_JOB_2 = "";
	public static String TEST_JOB_3 = "";
	/**
	 * Decides whether the matching test job entry carries the cancel path "/delete/test/n" or a
	 * null cancel path.
	 */
	public static boolean TEST_JOB_1_CANCEL = true;
	public static boolean TEST_JOB_2_CANCEL = true;
	public static boolean TEST_JOB_3_CANCEL = false;
	
	/**
	 * When set, getStatus(UserContext) throws after the status has already been built, so the
	 * caller gets the localized fallback SQLException instead of the result.
	 */
	public static boolean FAIL = false;
	/**
	 * When set, getStatus(UserContext) sleeps 600000 ms, which is ten minutes, before returning a
	 * status that was built successfully.
	 */
	public static boolean TIMEOUT = false;
	
	/**
	 * Reads the session from the "sID" cookie and accepts any session type (false is passed here,
	 * while the delete endpoints pass true). When the session has timed out, it returns a
	 * StatusBarElement built with true instead of failing.
	 */
	@GET
	@Path("/get")
	@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
	public StatusBarElement getStatus(@CookieParam("sID") String sID) throws Exception {
		try {
			UserContext uc = AuthenticateHelper.getUserContext(sID, AllowType.ANY, false);
			return getStatus(uc);
		} catch (SecurityException e) {
			// Only a SecurityException caused by TimeoutException gets the timeout element; every
			// other SecurityException is rethrown unchanged.
			if (e.getCause() instanceof TimeoutException) {
				return new StatusBarElement(true);
			}
			throw e;
		}
	}
	
	/**
	 * Builds the status with the user's core ResourceManager, so message keys resolve in that
	 * user's locale. Any exception is logged and rethrown as an SQLException whose message is the
	 * fallback text in the user's locale, with the original kept as the cause.
	 */
	public StatusBarElement getStatus(UserContext uc) throws SQLException
	{
		StatusBarElement ret = null;
		try
		{
			ret = getStatus(ManagerGlobals.getCoreRM(uc), uc);
			// Both switches are checked only after the full status has been computed, so the
			// database work always runs first.
			if(FAIL)
				throw new Exception("fail");
			if(TIMEOUT)
				Thread.sleep(600000);
		}
		catch(Exception e)
		{
			log.error("Unable to load", e);
			SQLException se = new SQLException(PlatformResources.ERROR_FALLBACK_UNABLE_TO_LOAD.getString(uc.getLocale()), e);
			throw se;
		}
		return ret;
	}
	
	/**
	 * This is the path that the static getStatus attaches to the discovery entry when the user may
	 * cancel every discovery job.
	 */
	@GET
	@Path("/delete/discovery")
	@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
	public Response deleteDiscovery(@CookieParam("sID") String sID) throws Exception {
		UserContext uc = AuthenticateHelper.getUserContext(sID, AllowType.ANY, true);
		return deleteDiscovery(uc);
	}
	
	/**
	 * Works all-or-nothing. If the user lacks HOST_CREATE on the host group of even one discovery
	 * job, nothing is deleted, yet the transaction still commits and the response is 200 OK. Any
	 * exception is logged and answered with 500.
	 */
	public Response deleteDiscovery(UserContext uc) throws Exception 
	{
		Response ret = null;
		TNTransaction t = null;
		try
		{
			t = uc.beginTransaction();
			// An empty Criteria has no filter, so this loads every discovery job for the
			// permission check.
			List<DiscoveryJob> l = DiscoveryJobPeer.doSelect(new Criteria(), t);
			boolean retVal = true;
			for(DiscoveryJob j : l)
			{
				// This is the same check the static getStatus uses to set canCancelAllDiscovery,
				// so the cancel link appears only when this method would actually delete.
				if(!Security.canWithHostGroup(uc, Rights.QualifiedRight.HOST_CREATE, j.getHostGroupID()))
				{
					retVal = false;
				}
			}
			if(retVal)
			{
				// The steps run in this order: drop queued DISCOVERY manager jobs, delete the
				// discovery rows in t, post a CANCEL_JOB message for the discovery job type, then
				// record the DISCOVER_HOSTS_CANCELED event in the same transaction.
				ManagerJobs.deleteQueuedManagerJobs(ManagerJobs.Type.DISCOVERY, null, uc);
				DiscoveryJobPeer.doDelete(t);
				ManagerMessages.createManagerMessage(ManagerMessages.Type.CANCEL_JOB, JobScheduler.Type.DISCOVERY.getDatabaseType(), null, uc);
				
				SystemEventPeer.saveEvent(SystemEvent.Type.DISCOVER_HOSTS_CANCELED, t);
			}
			// Commit is reached whether or not anything was deleted. The rollback in finally
			// covers the paths where an exception skipped the commit.
			uc.commit(t);
			ret = Response.ok().build();
		}
		catch(Exception e)
		{
			log.error("Error canceling discovery:", e);
			ret = Response.serverError().build();
		}
		finally
		{
			uc.rollback(t);
		}
		return ret;
	}

	/**
	 * The returned context is ignored, because only the authentication call matters here. An id of
	 * 1, 2 or 3 clears that test job, and any other id changes nothing. A missing id fails when it
	 * is unboxed for the comparison.
	 */
	@GET
	@Path("/delete/test/{id}")
	@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
	public Response deleteTest(@PathParam("id") Integer id, @CookieParam("sID") String sID) throws Exception {
		AuthenticateHelper.getUserContext(sID, AllowType.ANY, true);
		if(id == 1)
			TEST_JOB_1 = "";
		else if(id == 2)
			TEST_JOB_2 = "";
		else if(id == 3)
			TEST_JOB_3 = "";
		return Response.ok().build();
	}
	
	/**
	 * Providers are grouped by namespace. The static getStatus asks every registered provider,
	 * from all namespaces, for extra messages on each call.
	 */
	private static final ThingsByNamespace<AbstractStatusProvider> statusProviders = new ThingsByNamespace<AbstractStatusProvider>();
	
	public static void registerStatusProvider(Namespace nsp, AbstractStatusProvider provider)
	{
		statusProviders.addTo(nsp, provider);
	}
	
	/**
	 * Removes every provider registered under nsp at once, and leaves providers under other
	 * namespaces in place.
	 */
	public static void deregisterAllStatusProviders(Namespace nsp)
	{
		statusProviders.removeAllFrom(nsp);
	}
	
	/**
	 * Counts are kept in local counters and rendered in a fixed order: discovery, scan, update,
	 * deploy, undeploy, activate, deactivate, upgrade, recommend, component update, rollback,
	 * check status, debug logging, logs, appliance upgrade, migration, tagging, pluggable, then
	 * test entries. Each counter produces an entry only when it is above zero.
	 */
	public static StatusBarElement getStatus(ResourceManager resourceManager, UserContext uc) throws Exception {
		// Populates only TYPE and FLAGS, the two columns the classification loop reads, and keeps
		// only jobs whose COMPLETEDDATE is null, meaning unfinished jobs.
		Criteria statusCriteria = new Criteria();
		statusCriteria.addPropertiesToPopulate(new SchemaColumn[] {ManagerJob.TYPE});
		statusCriteria.addPropertiesToPopulate(new SchemaColumn[] {ManagerJob.FLAGS});
		statusCriteria.where(Where.Connector.AND, ManagerJob.COMPLETEDDATE.isNull());
		
		StatusBarElement status = new StatusBarElement();
		
		// Each counter uses the key "status.singular.x" when it equals 1 and "status.plural.x"
		// when it is above 1, with the count passed to format.
		int discovery = 0;
		boolean canCancelAllDiscovery = true;
		int scanning = 0;
		int updating = 0;
		int activating = 0;
		int deactivating = 0;
		int upgrading = 0;
		int recommending = 0;
		int deploying = 0;
		int undeploying = 0;
		int checkingStatus = 0;
		int debugLogging = 0;
		int gettingLogs = 0;
		int tagging = 0;
		//Separate counters for component updates, as opposed to "updating" which counts host update jobs
		int componentUpdating = 0;//Updating ,Pending for update
		int componentRollbacking = 0;//Rollbacking,Pending for rollback ...
		//appliance SVM upgrading task count 
		int upgradeApplianceSVM = 0;
		
		// Collected while the first connection is open, then localized later with
		// resourceManager's locale.
		List<Resource> pluggableStatus = new ArrayList<Resource>();
		
		long lStartTime = System.currentTimeMillis();
		
		HostFilter hostFilter = new HostFilter(-1, null, null, null, uc);
		
		TNConnection conn = null;
		try {
			// Read-uncommitted isolation plus read-only mode means the counts may include rows
			// that other transactions have not yet committed.
			conn = uc.beginConnection(EnumIsolationLevel.TRANSACTION_READ_UNCOMMITTED);
			conn.setReadOnly(true);
			
			// All host groups and security profiles are loaded once and reused for both alert
			// totals and, later, the manager job filter.
			List<HostGroup> allHostGroups = HostGroupPeer.doSelect(new Criteria(), conn);
			List<SecurityProfile> allSecurityProfiles = SecurityProfilePeer.doSelect(new Criteria(), conn);
			status.setWarnings(AlertUtilities.getTotalAlertsForRole(uc, hostFilter, allHostGroups, allSecurityProfiles, AbstractAlertType.Severity.WARNING, conn));
			status.setCritical(AlertUtilities.getTotalAlertsForRole(uc, hostFilter, allHostGroups, allSecurityProfiles, AbstractAlertType.Severity.CRITICAL, conn));	
			//populate component update status info from host table
			componentUpdating = populateForComponentUpdate(conn);
			//populate rollback status info from host tables
			componentRollbacking = populateForComponentRollback(conn);
			//populate software upgrade status info from host table
			upgrading = populateForSoftwareUpgrade(conn);
	
			// A failing provider is logged and skipped, so the remaining providers and the
			// built-in counts still appear.
			for (AbstractStatusProvider sp : statusProviders.getAll()) {
				try {
					pluggableStatus.addAll(sp.getStatus(conn));
				} catch (Exception e) {
					log.warn("Unable to get pluggable status:", e);
				}
			}
	
			// Every discovery job counts. One job whose host group lacks HOST_CREATE for this user
			// is enough to hide the cancel link for all of them.
			List<DiscoveryJob> l = DiscoveryJobPeer.doSelect(new Criteria(), conn);
			discovery = l.size();
			for(DiscoveryJob j : l)
			{
				if(!Security.canWithHostGroup(uc, Rights.QualifiedRight.HOST_CREATE, j.getHostGroupID()))
				{
					canCancelAllDiscovery = false;
				}
			}
			
			//add appliance SVM upgrade task status info 
			
			upgradeApplianceSVM = populateForApplianceSVMUpgrade(conn);
			
			// Closed and set to null before the T0 query, so the finally block does not close it a
			// second time. The job query uses its own connection.
			uc.close(conn);
			conn = null;
			
			// Limits the jobs to those whose OBJECTID passes the host filter and that belong to
			// the user's tenant.
			statusCriteria.and(hostFilter.constructWhereForStatusAPI(ManagerJob.OBJECTID, allHostGroups, allSecurityProfiles));
			statusCriteria.and(ManagerJobPeer.getWhereTenant(uc.getTenantInfo()));
			// If the job query fails, the failure is logged only at debug level. The job counters
			// keep whatever was counted before the failure, so the bar still renders.
			try (T0Connection tConn = uc.beginT0Connection(EnumIsolationLevel.TRANSACTION_READ_UNCOMMITTED)) {
				List<ManagerJob> jobs = ManagerJobPeer.doSelect(statusCriteria, tConn);
				for (ManagerJob j : jobs) {
					int type = j.getType();
					String flag = j.getFlags();
					// HOST_UPDATE jobs are split by their flags string using a null-safe
					// comparison, and a flag matching no listed action is not counted.
					// checkingStatus is increased both by the CHECK_STATUS flag and by
					// HOST_CHECK_AGENT_STATE jobs.
					if (type == ManagerJobs.Type.SCAN.getDatabaseType()) {
						scanning += 1;
					} else if (type == ManagerJobs.Type.HOST_UPDATE.getDatabaseType()) {
						if(ObjectUtils.equals(flag, HostUpdaterJob.Action.UPDATE.toString()))
							updating += 1;
						else if(ObjectUtils.equals(flag, HostUpdaterJob.Action.ACTIVATE.toString()))
							activating += 1;
						else if(ObjectUtils.equals(flag, HostUpdaterJob.Action.DEACTIVATE.toString()))
							deactivating += 1;
						else if(ObjectUtils.equals(flag, HostUpdaterJob.Action.DETECTION_ENGINE_AND_UPDATE.toString()))
							recommending += 1;
						else if(ObjectUtils.equals(flag, HostUpdaterJob.Action.CHECK_STATUS.toString()))
							checkingStatus += 1;
						else if(ObjectUtils.equals(flag, HostUpdaterJob.Action.GET_LOGS.toString()))
							gettingLogs += 1;
					} else if (type == ManagerJobs.Type.HOST_DEPLOY_AGENT_SOFTWARE.getDatabaseType()) {
						deploying += 1;
					} else if (type == ManagerJobs.Type.HOST_UNDEPLOY_AGENT_SOFTWARE.getDatabaseType()) {
						undeploying += 1;
					} else if (type == ManagerJobs.Type.HOST_CHECK_AGENT_STATE.getDatabaseType()) {
						checkingStatus += 1;
					} else if (type == ManagerJobs.Type.TAGGING.getDatabaseType()) {
						tagging += 1;
					}
				}
			} catch(Exception e) {
				log.debug("Unable to get jobs for status bar", e);
			}
		} finally {
			if (conn != null)
				uc.close(conn);
		}
		
		// Only the values 1 and 2 produce an entry, and only for T0 users.
		debugLogging = DebugLoggingConfigCache.getInstance().checkDebugLogging();
		
		List<StatusBarJobElement> jobs = new ArrayList<StatusBarJobElement>();
		// Example: three discovery jobs with canCancelAllDiscovery true give the
		// "status.plural.discovery" text for 3 with the path "/delete/discovery". If any job lacks
		// the right, the cancel path is "" instead.
		if(discovery==1)
			jobs.add(new StatusBarJobElement(resourceManager.format("status.singular.discovery", discovery), discovery > 0 && canCancelAllDiscovery ? "/delete/discovery" : ""));
		else if(discovery>1)
			jobs.add(new StatusBarJobElement(resourceManager.format("status.plural.discovery", discovery), discovery > 0 && canCancelAllDiscovery ? "/delete/discovery" : ""));
		if(scanning==1)
			jobs.add(new StatusBarJobElement(resourceManager.format("status.singular.scanning", scanning)));
		else if(scanning>1)
			jobs.add(new StatusBarJobElement(resourceManager.format("status.plural.scanning", scanning)));
		if(updating==1)
			jobs.add(new StatusBarJobElement(resourceManager.format("status.singular.updating", updating)));
		else if(updating>1)
			jobs.add(new StatusBarJobElement(resourceManager.format("status.plural.updating", updating)));
		if(deploying==1)
			jobs.add(new StatusBarJobElement(resourceManager.format("status.singular.deploying", deploying)));
		else if(deploying>1)
			jobs.add(new StatusBarJobElement(resourceManager.format("status.plural.deploying", deploying)));
		if(undeploying==1)
			jobs.add(new StatusBarJobElement(resourceManager.format("status.singular.undeploying", undeploying)));
		else if(undeploying>1)
			jobs.add(new StatusBarJobElement(resourceManager.format("status.plural.undeploying", undeploying)));	
		if(activating==1)
			jobs.add(new StatusBarJobElement(resourceManager.format("status.singular.activating", activating)));
		else if(activating>1)
			jobs.add(new StatusBarJobElement(resourceManager.format("status.plural.activating", activating)));	
		if(deactivating==1)
			jobs.add(new StatusBarJobElement(resourceManager.format("status.singular.deactivating", deactivating)));
		else if(deactivating>1)
			jobs.add(new StatusBarJobElement(resourceManager.format("status.plural.deactivating", deactivating)));	
		if(upgrading==1)
			jobs.add(new StatusBarJobElement(resourceManager.format("status.singular.upgrading", upgrading)));
		else if(upgrading>1)
			jobs.add(new StatusBarJobElement(resourceManager.format("status.plural.upgrading", upgrading)));	
		if(recommending==1)
			jobs.add(new StatusBarJobElement(resourceManager.format("status.singular.recommending", recommending)));
		else if(recommending>1)
			jobs.add(new StatusBarJobElement(resourceManager.format("status.plural.recommending", recommending)));	
		
		//add component update job info
		if(componentUpdating==1)
			jobs.add(new StatusBarJobElement(resourceManager.format("status.singular.componentUpdating", componentUpdating)));
		else if(componentUpdating>1)
			jobs.add(new StatusBarJobElement(resourceManager.format("status.plural.componentUpdating", componentUpdating)));	
		
		//add component rollback job info
		if(componentRollbacking==1)
			jobs.add(new StatusBarJobElement(resourceManager.format("status.singular.componentRollbacking", componentRollbacking)));
		else if(componentRollbacking>1)
			jobs.add(new StatusBarJobElement(resourceManager.format("status.plural.componentRollbacking", componentRollbacking)));	

		//add check status job info
		if(checkingStatus==1)
			jobs.add(new StatusBarJobElement(resourceManager.format("status.singular.checkingStatus", checkingStatus)));
		else if(checkingStatus>1)
			jobs.add(new StatusBarJobElement(resourceManager.format("status.plural.checkingStatus", checkingStatus)));	
		
		if(uc.isT0()) {
			if(debugLogging == 1)
				jobs.add(new StatusBarJobElement(resourceManager.getString("status.other.diagnosticLogging")));
			else if(debugLogging == 2)
				jobs.add(new StatusBarJobElement(resourceManager.getString("status.other.extraDSMLogging")));
		}
		if(gettingLogs==1)
			jobs.add(new StatusBarJobElement(resourceManager.format("status.singular.gettingLogs", gettingLogs)));
		else if(gettingLogs>1)
			jobs.add(new StatusBarJobElement(resourceManager.format("status.plural.gettingLogs", gettingLogs)));
		
		
		if(upgradeApplianceSVM==1)
			jobs.add(new StatusBarJobElement(resourceManager.format("status.singular.applianceSVMupgrading", upgradeApplianceSVM)));
		else if(upgradeApplianceSVM>1)
			jobs.add(new StatusBarJobElement(resourceManager.format("status.plural.applianceSVMupgrading", upgradeApplianceSVM)));	
			
		
		// The data migration messages apply only to SqlServer tenant databases. T0 users get
		// node-specific detail, and other users get a per-tenant setting.
		if (uc.getTenantInfo().getDatabaseType() == Persistence1Interface.DatabaseType.SqlServer) {
			if (uc.isT0()) {
				DatabaseMigrateMonitor databaseMigrateMonitor = DatabaseMigrateMonitor.getInstance();
				String thisManagerNode = (String) DsmProperties.PROP_NAME_MANAGER_MANAGERNODE.getValue(ManagerGlobals.getProperties());
				String bigIntUpgradeWorkerDsmNode = Settings.loadT0SystemSettingFromT0AsString(SystemSettingHidden.bigIntUpgradeWorkerDsmNode);
				// Only the node named in bigIntUpgradeWorkerDsmNode reports a live percentage or a
				// finish message. A status of 6 selects the text that reports completion with
				// error.
				if (thisManagerNode.equals(bigIntUpgradeWorkerDsmNode)) {
					if (databaseMigrateMonitor.isMigrationJobInProgress()) {
						jobs.add(new StatusBarJobElement( resourceManager.format("status.other.DsmDataMigrationInProgressPercentage", databaseMigrateMonitor.getMigrationCompletePercentageStr()) ));
						
					} else if (databaseMigrateMonitor.displayDbMigrationFinishMessage()) {
						int overallmigrationStatus = Settings.loadSystemSettingAsInt(SystemSettingHidden.overallBigIntDataMigrationStatus, uc);
						if (overallmigrationStatus == 6) {
							jobs.add(new StatusBarJobElement( resourceManager.format("status.other.DsmDataMigrationCompleteWithError", databaseMigrateMonitor.getMigrationCompletePercentageStr()) ));
						}else{
							jobs.add(new StatusBarJobElement( resourceManager.getString("status.other.DsmDataMigrationComplete") ));
						}
					}
				} else {
					// On other nodes, only an overall status of 4 adds the generic in-progress
					// message.
					int overallmigrationStatus = Settings.loadSystemSettingAsInt(SystemSettingHidden.overallBigIntDataMigrationStatus, uc);
					if (overallmigrationStatus == 4) {
						//Migration is running on another manager node, hence adding prompt message
						jobs.add(new StatusBarJobElement( resourceManager.getString("status.other.DsmDataMigrationInProgress") ));	
					}
				}
			} else {
				// For tenant users, any status other than 0, 5 or 6 shows the generic in-progress
				// message.
				int tenantBigIntDataMigrationStatus = Settings.loadSystemSettingAsInt(SystemSettingHidden.tenantBigIntDataMigrationStatus, uc);
				if (tenantBigIntDataMigrationStatus != 0 && tenantBigIntDataMigrationStatus != 6 && tenantBigIntDataMigrationStatus != 5) {
					jobs.add(new StatusBarJobElement( resourceManager.getString("status.other.DsmDataMigrationInProgress") ));
				}
			}
		}
		if(tagging==1)
			jobs.add(new StatusBarJobElement(resourceManager.format("status.singular.tagging", tagging)));
		else if(tagging>1)
			jobs.add(new StatusBarJobElement(resourceManager.format("status.plural.tagging", tagging)));	
		
		
		// Provider messages are appended after all built-in entries and carry no cancel path.
		for (Resource r : pluggableStatus) {
			jobs.add(new StatusBarJobElement(r.getString(resourceManager.getLocale())));
		}
		
		// Adding zero leaves the real totals unchanged.
		status.setCritical(status.getCritical() + TEST_CRITICAL);
		status.setWarnings(status.getWarnings() + TEST_WARN);
		// Test entries use a null cancel path when cancelling is off, whereas the discovery entry
		// uses "".
		if(TEST_JOB_1.length() > 0)
			jobs.add(new StatusBarJobElement(TEST_JOB_1, TEST_JOB_1_CANCEL ? "/delete/test/1" : null));
		if(TEST_JOB_2.length() > 0)
			jobs.add(new StatusBarJobElement(TEST_JOB_2, TEST_JOB_2_CANCEL ? "/delete/test/2" : null));
		if(TEST_JOB_3.length() > 0)
			jobs.add(new StatusBarJobElement(TEST_JOB_3, TEST_JOB_3_CANCEL ? "/delete/test/3" : null));
		
		// The array order is exactly the order in which entries were appended above.
		status.setJobs(jobs.toArray(new StatusBarJobElement[] {}));
		
		// The administrator refresh-rate setting is multiplied by 1000; for example, a setting of
		// 30 yields a reloadIn of 30000.
		status.setReloadIn(Security.getAdministratorSettingAsInt(uc, PlatformSettingsKeys.STATUS_REFRESH_RATE) * 1000);

		// The elapsed time is measured only when debug logging is enabled, and covers the whole
		// build including both connections.
		if ( log.isDebugEnabled() ) {
			long endTime = System.currentTimeMillis();
			long totalTime = endTime - lStartTime;
			log.debug("StatusUtilities ran in " + totalTime + "ms");
		}
		
		return status;
	}
	
	//query the number of hosts with a component update in progress or pending from host table
	private static int populateForComponentUpdate(TNSession session)throws SQLException{
		
		// The counted range ends below 16, and the rollback query starts at 16, so no host is
		// counted by both. A host in state 2, for example, counts here.
		int ret  =0;
		//Get agent component update status from host table
		//query for : AgentStateCode!=501 and component update state!=NEUTRAL(0) && != COMPLETE(4) && < rollback range (16)  
		String updateComponentQuery = "SELECT COUNT(HostID) FROM hosts WHERE  (AgentStateCode!=501)  AND ComponentUpdateState!=0 AND ComponentUpdateState!=4 AND ComponentUpdateState<16"; 
		
				                                
		// Both the statement and the result set are closed in the nested finally, which closes the
		// statement even if closing the result set throws.
		PreparedStatement ps = session.getPersistenceInstance().getPreparedStatement(session,updateComponentQuery);
	    ResultSet rs = null;
	    
	    try{
	    	rs = ps.executeQuery();
	    	if(rs!=null){
	    		// COUNT always returns exactly one row, so the result of next() is not checked.
	    		rs.next();
	    		long count = rs.getLong(1);
	    		// A count of Integer.MAX_VALUE or more leaves ret at 0 instead of casting to a
	    		// wrong int.
	    		if (count < Integer.MAX_VALUE) {
	    			ret = (int) count;
	    		}
	    	}
	    }finally{
	    	try {
	    		if (rs != null)
	    			rs.close();
	    	} finally {
	    		if (ps != null)
	    			ps.close();
	    	}
	    }
		return ret;
	}
	
	//query  for agent "rolling back" and "pending for rollback" status from host table
	private static int populateForComponentRollback(TNSession session) throws SQLException
	{
		// Counts hosts in the rollback range at 16 and above, using the same exclusions as the
		// update query, so the two counters never overlap.
		int ret = 0;
		
		//Get agent component update status from host table
		//query for : AgentStateCode!=501 and component update state!=NEUTRAL(0) && != COMPLETE(4) && >= rollback range (16)  
		String rollbackComponentQuery = "SELECT COUNT(HostID) FROM hosts WHERE  (AgentStateCode!=501)  AND ComponentUpdateState!=0 AND ComponentUpdateState!=4 AND ComponentUpdateState>=16"; 
		
    			                                
    // Uses the same ordering and closing steps as populateForComponentUpdate.
    PreparedStatement ps = session.getPersistenceInstance().getPreparedStatement(session,rollbackComponentQuery);
    ResultSet rs = null;
    
    try {
    	rs = ps.executeQuery();
    	if(rs!=null){
    		rs.next();
    		long count = rs.getLong(1);
    		// Oversized counts again fall back to 0.
    		if(count<Integer.MAX_VALUE){
    			ret = (int) count;
    		}
    	}
    }finally{
    	try {
    		if (rs != null)
    			rs.close();
    	} finally {
    		if (ps != null)
    			ps.close();
    	}
    }
    
    return ret;
	}
	
	
	/**
	 * Counts hosts whose upgrade state is strictly above NEUTRAL and strictly below
	 * UPGRADE_STATE_COMPLETED_RANGE. Both bounds are the enums' numeric codes concatenated into
	 * the SQL text.
	 */
	private static int populateForSoftwareUpgrade(TNSession session) throws SQLException {
		//Query the number of hosts with an upgrade state between neutral and the completed range
		String upgradeComponentQuery ="SELECT COUNT(HostID) FROM hosts WHERE  (AgentStateCode!=501)  AND UpgradeStateCode>" + Host.UpgradeState.NEUTRAL.getStateCode()
                + " AND " + "UpgradeStateCode" + "<" + Host.UpgradeState.UPGRADE_STATE_COMPLETED_RANGE.getStateCode() ;

		PreparedStatement ps = session.getPersistenceInstance()
		.getPreparedStatement(session, upgradeComponentQuery);
        ResultSet rs = null; 
        try
        {
	        rs = ps.executeQuery();
	        if (rs != null)
	        {
	            rs.next();
	            long count = rs.getLong(1);
	            if (count < Integer.MAX_VALUE)
	            {
	                // Returning from inside the try still runs the finally block, so the result
	                // set and statement are closed.
	                return (int) count;
	            }
	        }
        }
        finally
        {
            try
            {
                if(rs != null)
                {
                    rs.close();
                }
            }
            finally
            {
                if(ps != null)
                {
                    ps.close();
                }
            }
        }
		// Reached when the result set is null or the count is at least Integer.MAX_VALUE.
		return 0;
	}

	/**
	 * Counts appliance upgrade tasks whose Status equals the PROCESSING type value. An
	 * SQLException is logged and yields 0, so the status bar still builds without this entry.
	 */
	private static int populateForApplianceSVMUpgrade(TNSession conn) throws SQLException {
		Criteria criteria = new Criteria().where(Where.AND, new Where("Status", Where.EQUAL, Types.INTEGER, VirtualApplianceSVMUpgradeTask.VirtualApplianceSVMUpgradeStatus.PROCESSING.getTypeValue()));
		int processingTaskCount = 0;	
		try {
			processingTaskCount = VirtualApplianceSVMUpgradeTaskPeer.doCount(criteria, conn);
		}catch(SQLException e) {
			log.warn("Some error occur when getting virtual appliance SVM upgrade task", e);
		}
		return processingTaskCount;
	}
}

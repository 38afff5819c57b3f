/*
 * Runs a wizard that takes a vCenter-linked host group out of the virtual tree in one of three
 * ways. It can delete the group, its subgroups and their hosts; clear the virtual fields of the
 * selected hosts and groups while keeping the structure; or move the hosts into the top group and
 * delete the subgroups. Each request stores the group ID and chosen mode in fields, and step 1
 * starts a daemon thread that does the work. Under the group's virtual-sync lock and in one
 * transaction, that thread disables matching event-based tasks, runs the chosen static routine,
 * removes any NSX service and deletes the group's Virtual rows. A second thread copies the shared
 * removeProgress text into the Progress registered under the wizard's GUID. The removal thread
 * caches its exception under that GUID, and the step-2 request reads it to choose between an error
 * with a return to step 0 and moving on.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.general.GUIDGenerator;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.webclient.helpers.Progress;
import com.dranotix.commoncore.webclient.helpers.ProgressPool;
import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.db.EventBasedTaskCondition;
import com.dranotix.manager.core.db.EventBasedTaskConditionPeer;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostGroup;
import com.dranotix.manager.core.db.HostGroupPeer;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.Locks;
import com.dranotix.manager.core.db.NSXManager;
import com.dranotix.manager.core.db.NSXManagerPeer;
import com.dranotix.manager.core.db.ScheduledTask;
import com.dranotix.manager.core.db.ScheduledTaskPeer;
import com.dranotix.manager.core.db.Virtual;
import com.dranotix.manager.core.db.VirtualESX;
import com.dranotix.manager.core.db.VirtualESXPeer;
import com.dranotix.manager.core.db.VirtualPeer;
import com.dranotix.manager.core.db.VirtualVM;
import com.dranotix.manager.core.db.VirtualVMPeer;
import com.dranotix.manager.core.triggers.Triggers;
import com.dranotix.manager.core.triggers.eventbasedtasks.ComputerEventBasedTask;
import com.dranotix.manager.core.triggers.eventbasedtasks.CoreEventBasedTaskType;
import com.dranotix.manager.core.virtual.VirtualSync;
import com.dranotix.manager.core.virtual.VirtualUtilities;
import com.dranotix.manager.core.virtualization.vmware.exceptions.NSXException;
import com.dranotix.manager.core.virtualization.vmware.nsx.NSXUtilities;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.manager.webclient.WizardModelBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.WidthKey;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.manager.core.messaging.ManagerMessages;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Wizard that detaches a vCenter group: step 0 picks a choice and loads its Virtual, step 1 starts
 * the removal in the background, step 2 shows the result, step 3 refreshes the Computers tree and
 * closes.
 */
public class VirtualConversionBean extends WizardModelBean
{
	/**
	 * Values of the posted choice parameter. The removal thread switches on them; any other value
	 * runs none of the three routines but still deletes the group's Virtual rows.
	 */
	public static final int CHOICE_DELETE = 1;
	public static final int CHOICE_CONVERT = 2;
	public static final int CHOICE_FLATTEN = 3;
	/**
	 * Set from the hostGroupID request parameter on each call to processRequest, then read by the
	 * removal thread and by disableEventBasedTasks.
	 */
	private Integer hostGroupID = 0;
	private Integer choice = 0;
	/**
	 * Screen size keys with defaults of 1200 by 600, resolved per locale by getWidth and
	 * getHeight.
	 */
	private static final WidthKey VIRTUAL_CONVERSION_SCREEN_WIDTH = new WidthKey(CoreNamespace.CNS,
			"dimensions.screen.virualConversion.width", 1200);
	private static final WidthKey VIRTUAL_CONVERSION_SCREEN_HEIGHT = new WidthKey(CoreNamespace.CNS,
			"dimensions.screen.virualConversion.height", 600);
	/**
	 * Shared between threads: it is passed to the NSX removal calls on the removal thread and read
	 * by ProgressThread every second. It is emptied at the start of each run.
	 */
	private StringBuilder removeProgress = new StringBuilder("");
	private Exception removeException = null;
	private Progress progress = null;
	/**
	 * Set by startRemovevCenterThread; ProgressThread polls it to know when to stop.
	 */
	private RemovevCenterThread removeThread = null;
	/**
	 * Loaded at step 0 from the group's VirtualID; isNSX and isNSXV return false until then.
	 */
	private Virtual virtual = null;

	public Integer getHostGroupID()
	{
		return hostGroupID;
	}

	/**
	 * Hosts are only marked for termination and audited here, not deleted. Groups are audited in
	 * one pass and deleted in a later pass, in the reverse of the order returned by
	 * getIDsForGroupAndSubGroupsOf.
	 */
	public static void deleteVirtual(TNSession connection, Integer hostGroupID) throws Exception {
		Integer[] ids = HostGroupPeer.getIDsForGroupAndSubGroupsOf(hostGroupID, connection);

		// Mark all the hosts(agents) in the host group for termination
		Criteria hostCrit = new Criteria(new Where("hosts", "HostGroupID", Where.IN, Types.INTEGER, ids));
		List<Host> hosts = HostPeer.doSelectNoHidden(hostCrit, connection);
		HostPeer.doMarkHostsForTermination(hosts, connection);
		HostPeer.doAuditDeleted(hosts, connection);

		List<HostGroup> hostGroups = new ArrayList<HostGroup>();
		// Example: ids {10, 11, 12} build the list [12, 11, 10], so deletion follows that reversed
		// order.
		for (int i = ids.length - 1; i >= 0; i--) {
			hostGroups.add(HostGroupPeer.retrieveByPK(ids[i], connection));
		}

		for(HostGroup hostGroup : hostGroups) {
			// audit the HostGroup deletion
			hostGroup.auditDeleted(connection);
		}

		// Deletion runs in its own loop after every audit, so each audit happens while all the
		// groups still exist.
		for(HostGroup hostGroup : hostGroups) {
			hostGroup.deleteWithoutConstraints(connection);
		}
	}

	/**
	 * Keeps groups and hosts but strips their virtual link. Each selected host is audited, has its
	 * virtual fields reset to zero or empty and is saved, and its VirtualVM and VirtualESX rows
	 * are deleted when present. Every group in the tree then gets VirtualID 0. Only scheduled
	 * tasks whose HostGroupID is the top group are audited and deleted; tasks on subgroups are not
	 * selected.
	 */
	public static void convertVirtual(TNSession connection, Integer hostGroupID) throws Exception {
		Integer[] ids = HostGroupPeer.getIDsForGroupAndSubGroupsOf(hostGroupID, connection);

		Criteria hostCrit = new Criteria(new Where("hosts", "HostGroupID", Where.IN, Types.INTEGER, ids));
		List<Host> hostList = HostPeer.doSelectNoHidden(hostCrit, connection);
		for(Host host : hostList) {
			host.auditUpdated(connection);
			host.setVirtualType(0);
			host.setVirtualName("");
			host.setVirtualHostType("");
			host.setVirtualUuid("");
			host.setVCenterUuid("");
			host.setVirtualID(PersistentObject.integer0);
			host.setVirtualPowerState(0);
			host.save(connection);
			VirtualVM vm = VirtualVMPeer.retrieveByHostID(host.getHostID(), connection);
			if(vm != null) {
				vm.delete(connection);
			}
			VirtualESX esx = VirtualESXPeer.retrieveByHostID(host.getHostID(), connection);
			if(esx != null) {
				esx.delete(connection);
			}
		}

		for (int i = ids.length - 1; i >= 0; i--) {
			HostGroup subGroup = HostGroupPeer.retrieveByPK(ids[i], connection);
			subGroup.auditUpdated(connection);
			subGroup.setVirtualID(0);
			subGroup.save(connection);
		}

		Criteria taskCrit = new Criteria(new Where("HostGroupID", hostGroupID));
		List<ScheduledTask> taskList = ScheduledTaskPeer.doSelect(taskCrit, connection);
		for(ScheduledTask task : taskList) {
			task.auditDeleted(connection);
			task.delete(connection);
		}
	}

	/**
	 * Like convertVirtual, but also moves each selected host into the top group and deletes every
	 * subgroup. The top group is kept and saved with VirtualID 0, and scheduled tasks on it are
	 * deleted.
	 */
	public static void flattenVirtual(TNSession connection, Integer hostGroupID) throws Exception {
		Integer[] ids = HostGroupPeer.getIDsForGroupAndSubGroupsOf(hostGroupID, connection);

		Criteria hostCrit = new Criteria(new Where("hosts", "HostGroupID", Where.IN, Types.INTEGER, ids));
		List<Host> hostList = HostPeer.doSelectNoHidden(hostCrit, connection);

		for(Host host : hostList) {
			host.auditUpdated(connection);
			host.setVirtualType(0);
			host.setVirtualName("");
			host.setVirtualHostType("");
			host.setVirtualUuid("");
			host.setVCenterUuid("");
			host.setVirtualID(PersistentObject.integer0);
			host.setVirtualPowerState(0);
			// Hosts are moved before the subgroups are deleted, so none is left pointing at a
			// removed group.
			host.setHostGroupID(hostGroupID);
			host.save(connection);
			VirtualVM vm = VirtualVMPeer.retrieveByHostID(host.getHostID(), connection);
			if(vm != null) {
				vm.delete(connection);
			}
			VirtualESX esx = VirtualESXPeer.retrieveByHostID(host.getHostID(), connection);
			if(esx != null) {
				esx.delete(connection);
			}
		}

		List<HostGroup> hostGroups = new ArrayList<HostGroup>();
		for (int i = ids.length - 1; i >= 0; i--) {
			// Example: ids {10, 11, 12} with hostGroupID 10 yield [12, 11], so group 10 is kept.
			if(!ids[i].equals(hostGroupID)) {
				hostGroups.add(HostGroupPeer.retrieveByPK(ids[i], connection));
			}
		}

		for(HostGroup hostGroup : hostGroups) {
			hostGroup.auditDeleted(connection);
		}

		for(HostGroup hostGroup : hostGroups) {
			hostGroup.deleteWithoutConstraints(connection);
		}

		// Re-read after the subgroups are gone and saved with VirtualID 0.
		HostGroup topGroup = HostGroupPeer.retrieveByPK(hostGroupID, connection);
		topGroup.auditUpdated(connection);
		topGroup.setVirtualID(0);
		topGroup.save(connection);

		Criteria taskCrit = new Criteria(new Where("HostGroupID", hostGroupID));
		List<ScheduledTask> taskList = ScheduledTaskPeer.doSelect(taskCrit, connection);
		for(ScheduledTask task : taskList) {
			task.auditDeleted(connection);
			task.delete(connection);
		}
	}


	/**
	 * Without MANAGE_DIRECTORIES it only sets an error and returns. Otherwise it reads hostGroupID
	 * on every request, and a first load resets to step 0 with a new GUID. Steps advance only on
	 * NEXTORFINISH, and the button state is then set for the step reached.
	 */
	@Override
	public boolean processRequest() throws ModelException, AuthenticationException
	{
		if (!can(Rights.Right.MANAGE_DIRECTORIES)) {
			setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
			return true;
		}

		hostGroupID = getParameterAsInteger("hostGroupID");
		checkUserCanViewHostGroup(hostGroupID);

		// initialize or update the model data
		if(isPostback())
		{
			parseParameters();
			// The choice made at step 0 comes back with each later step's form.
			choice = getParameterAsInteger("choice");

			// back
			if(isCommand("BACK"))
			{
				back();
			}
			// next or finish
			else if(isCommand("NEXTORFINISH"))
			{
				if (getStep() == 0) {

					// Step 0 only loads the group's Virtual into the field read by isNSX and
					// isNSXV. Any failure becomes a ModelException before next(), so the step does
					// not advance.
					try (TNConnection connection = context.beginConnection()) {
						HostGroup hostGroup = HostGroupPeer.retrieveByPK(hostGroupID, connection);

						Integer virtualID = hostGroup.getVirtualID();
						virtual = VirtualPeer.retrieveByPK(virtualID, connection);
					} catch (Exception ex) {
						throw new ModelException("Error loading data", ex);
					}

					next();
				}
				// Start the removal in the background and move on to the status step.
				else if (getStep() == 1)
				{
					// Returns at once; the work runs on a daemon thread, and its outcome is
					// collected when step 2 is submitted.
					startRemovevCenterThread();
					onloadCustom("startProgressMonitor();");
					next();
				}
				// Display status. If all completed successfully, put them back to last step. If error, send them to first step.
				else if (getStep() == 2)
				{
					// removeException is set by the background thread, which caches it under this
					// wizard's GUID; it is read only after the status step is submitted.
					removeException = (Exception) load("removeException");
					if(removeException != null) {
						if(removeException instanceof NSXException) {
							log.error("Error unable to perform de-register from NSX: ",removeException);
							// NSX error codes 4 to 16, except 8, each map to a specific message,
							// and any other code gets the general NSX message. All of them link
							// the same help key.
							switch (((NSXException) removeException).getErrorCode()) {

								case 4:
									setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_REMOVE_DSVA.getString(locale), "HelpLinks.UNINSTALL_VCENTER_NSX");
									break;
								case 5:
									setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_REMOVE_DSVA_TIMEOUT.getString(locale), "HelpLinks.UNINSTALL_VCENTER_NSX");
									break;
								case 6:
									setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_REMOVE_NSX_POLICY.getString(locale), "HelpLinks.UNINSTALL_VCENTER_NSX");
									break;
								case 7:
									setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_REMOVE_NSX_POLICY_TIMEOUT.getString(locale), "HelpLinks.UNINSTALL_VCENTER_NSX");
									break;
								case 9:
									setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_REMOVE_NSX_SERVICE_DEPLOYMENT.getString(locale), "HelpLinks.UNINSTALL_VCENTER_NSX");
									break;
								case 10:
									setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_REMOVE_NSX_SERVICE_DEPLOYMENT_TIMEOUT.getString(locale), "HelpLinks.UNINSTALL_VCENTER_NSX");
									break;
								case 11:
									setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_REMOVE_NSXT_ENDPOINT_RULE.getString(locale), "HelpLinks.UNINSTALL_VCENTER_NSX");
									break;
								case 12:
									setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_REMOVE_NSXT_ENDPOINT_RULE_TIMEOUT.getString(locale), "HelpLinks.UNINSTALL_VCENTER_NSX");
									break;
								case 13:
									setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_REMOVE_NSXT_SERVICE_PROFILE.getString(locale), "HelpLinks.UNINSTALL_VCENTER_NSX");
									break;
								case 14:
									setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_REMOVE_NSXT_SERVICE_PROFILE_TIMEOUT.getString(locale), "HelpLinks.UNINSTALL_VCENTER_NSX");
									break;
                                case 15:
                                    setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_REMOVE_NSXT_SERVICE_CHAIN.getString(locale), "HelpLinks.UNINSTALL_VCENTER_NSX");
                                break;
                                case 16:
                                    setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_REMOVE_NSXT_SERVICE_CHAIN_TIMEOUT.getString(locale), "HelpLinks.UNINSTALL_VCENTER_NSX");
                                break;

								default:
									setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_PERFORM_NSX.getString(locale), "HelpLinks.UNINSTALL_VCENTER_NSX");
									break;
							}
						} else {
							log.error("Error unable to perform operation: ",removeException);
	                    	setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_PERFORM.getString(locale));
	                    }
						// Any failure, NSX or not, sends the wizard back to step 0 so a choice can
						// be made again.
						setStep(0);
					} else {
						next();
					}
				} else if ( getStep() == 3 ) {
					onloadRefreshOpenerMenu();
					onloadClose();
					// Frees the Progress entry that startProgressThread took under this GUID.
					ProgressPool.deregister(getGuid());
				}
			}
		}
		// new model
		else
		{
			setStep(0);
			// The GUID keys both the Progress entry and the cached removeException, so each new
			// wizard starts with its own.
			setGuid(new GUIDGenerator().toString());
		}

		if(getStep() == 0)
		{
			setButtonState(0,1,1);
		}
		else if(getStep() == 1)
		{
			setButtonState(1,1,1);
		}
		else if(getStep() == 2)
		{
			setButtonState(0,0,0);
		} else if(getStep() == 3) {
			setButtonStateClose();
		}
		return true;
	}

	/**
	 * @return the default screen width
	 */
	public static int getWidth(ResourceManager rm)
	{
		return VIRTUAL_CONVERSION_SCREEN_WIDTH.getWidth(rm.getLocale());
	}

	/**
	 * @return the default screen height
	 */
	public static int getHeight(ResourceManager rm)
	{
		// The height key is also a WidthKey and is resolved with the same getWidth call.
		return VIRTUAL_CONVERSION_SCREEN_HEIGHT.getWidth(rm.getLocale());
	}

	/**
	 * Disables scheduled tasks of type NSX_PROTECTION_CHANGED that have a condition whose field is
	 * the vCenter name and whose match text equals this group's name. The task IDs are gathered in
	 * a set, so several matching conditions on one task count once, and a single update sets
	 * Enabled to false. It runs in the caller's transaction, and any failure is logged as a
	 * warning and swallowed so the removal goes on.
	 */
	private void disableEventBasedTasks(TNTransaction transaction){
		try {
			HostGroup hostGroup = HostGroupPeer.retrieveByPK(hostGroupID, transaction);
			Criteria conditionCriteria = new Criteria();
			conditionCriteria.where("FieldName", ComputerEventBasedTask.Condition.VCENTER_NAME.getName());
			conditionCriteria.where(Where.AND, new Where("Matches", hostGroup.getName()));
			List<EventBasedTaskCondition> conditionList = EventBasedTaskConditionPeer.doSelect(conditionCriteria, transaction);

			// Returns early when nothing matches, which skips the update.
			if(conditionList.isEmpty()) return;

			Set<Integer> idSet = new HashSet<>();
			for(EventBasedTaskCondition condition : conditionList) {
				idSet.add(condition.getScheduledTaskID());
			}
			Values values = new Values();
			values.add("Enabled", Types.Type.BOOLEAN, Boolean.FALSE);
			Where typeWhere = new Where("Type", CoreEventBasedTaskType.Type.NSX_PROTECTION_CHANGED.getValue());
			Where idWhere = new Where("ScheduledTaskID", Where.IN, Types.INTEGER, idSet.toArray());

			ScheduledTaskPeer.doUpdate(values, new Where(typeWhere, Where.AND, idWhere), transaction);
		} catch(Exception ex) {
			log.warn("Could not delete event based tasks",ex);
		}
	}

	/**
	 * Mirrors removeProgress into the pooled Progress once a second while the removal thread is
	 * alive. An interrupt during sleep is printed and the loop resumes, so the thread ends only
	 * when removeThread is null or no longer alive.
	 */
	private class ProgressThread extends WizardModelBean.WizardThread
	{
		public ProgressThread(String guid, ResourceManager rm, UserContext context)
		{
			super(guid, rm, context);
		}

		public void run()
		{
			// Fetches the Progress keyed by the guid given to the constructor, the same key
			// startProgressThread used.
			progress = ProgressPool.getInstance(guid);
			for(;;) {
				try {
					while(removeThread != null && removeThread.isAlive()) {
						progress.setMessage(removeProgress.toString());
						sleep(1000);
					}
					break;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * Clears the state of an earlier run, starts ProgressThread and does all database work inside
	 * the group's virtual-sync lock. Afterwards it caches the outcome and marks the Progress
	 * complete.
	 */
	private class RemovevCenterThread extends Thread
	{
		public RemovevCenterThread()
		{

		}

		public void run()
		{
			removeException = null;
			removeProgress.delete(0, removeProgress.length());
			// Called from inside run, so removeThread is already assigned and alive when
			// ProgressThread first checks it.
			startProgressThread();
			// Holds the group's virtual-sync lock for the whole transaction, so other code taking
			// the same lock waits until the removal is done.
			Locks.withLockNoExceptions(VirtualSync.acquireVirtualSyncLockContract(getHostGroupID(), context),
									   context,
									   "update virtual tree",
									   new Locks.LockedRunnable<Exception>(){
				@Override
				public void run() throws Exception {
					TNTransaction transaction = null;
					try {
						transaction = context.beginTransaction();
						// Runs first and in the same transaction, so the task changes commit or
						// roll back together with the removal.
						disableEventBasedTasks(transaction);
						switch(choice)
						{
							case CHOICE_DELETE:
								deleteVirtual(transaction, getHostGroupID());
								break;
							case CHOICE_CONVERT:
								convertVirtual(transaction, hostGroupID);
								break;
							case CHOICE_FLATTEN:
								flattenVirtual(transaction, hostGroupID);
								break;
						}

						boolean removevCenter = true;

						// Every Virtual row of the top group is removed after the group work,
						// whichever choice was made.
						Criteria virtualCrit = new Criteria(new Where("HostGroupID", hostGroupID));
						List<Virtual> virtualList = VirtualPeer.doSelect(virtualCrit, transaction);
						for(Virtual v : virtualList) {
							if(v.getClientAdminID().intValue() != 0) {
								// Currently don't support delete when not under top
							}

							// For an NSX-backed Virtual, the whole manager is removed when
							// NSXUtilities reports it removable or it is NSX-V; otherwise only
							// this vCenter's deployment goes.
							if(v.isNSX()) {
								NSXManager nsxToRemove = NSXManagerPeer.retrieveByPK(v.getNSXManagerID(), transaction);
								if (NSXUtilities.isNSXManagerRemovable(nsxToRemove.getNSXManagerID(), transaction)
										|| nsxToRemove.isNSXV()) {
									// Remove the service and the manager itself
									NSXUtilities.removeNSXService(nsxToRemove, removevCenter, removeProgress, transaction, context);
									nsxToRemove.delete(transaction);
								} else {
									// Manager stays; only remove the service deployment for this vCenter
									String vCenterInstanceUUID = VirtualUtilities.getVCenterInstanceUUID(v, context);
									NSXUtilities.removeNSXServiceDeploymentOnly(nsxToRemove, removevCenter, removeProgress, transaction, vCenterInstanceUUID, context);
								}
							}
							v.auditDeleted(transaction);
							v.delete(transaction);
						}
						// Commits before reloading triggers and sending messages, so both act on
						// the committed removal; a failed trigger reload is only logged.
						context.commit(transaction);
						try {
							Triggers.reloadTriggers(true, context);
						} catch(Exception ex) {
							log.warn("Could not reload triggers", ex);
						}
						// Example: a single Virtual row with ID 7 sends RESTART_VIRTUAL_THREAD
						// with "7", while zero or several rows send it with null.
						if (virtualList.size() == 1) {
							String virtualID = String.valueOf(virtualList.get(0).getVirtualID());
							ManagerMessages.createManagerMessage(ManagerMessages.Type.RESTART_VIRTUAL_THREAD, null, virtualID, context);
						} else {
							ManagerMessages.createManagerMessage(ManagerMessages.Type.RESTART_VIRTUAL_THREAD, null, null, context);
						}
						ManagerMessages.broadcast(ManagerMessages.Type.NOTIFY_SECURITY_OR_STRUCTURAL_CHANGE, context);
						onloadClose();

					} catch (NSXException ex) {
						// Every exception, NSXException included, is kept in removeException for
						// the status step instead of ending the thread.
						removeException = ex;
					} catch (Exception ex) {
						removeException = ex;
					}
					finally {
						context.rollback(transaction);
					}
				}
			});
			// Kept for the status step's request (null clears an earlier run's).
			cache("removeException", removeException);
			// Marks completion only after the cache call, so the outcome is stored before the
			// Progress reports the run as done.
			progress.setComplete();
		}
	}

	private void startProgressThread()
	{
		// Fetches the Progress keyed by the wizard GUID before starting the thread that updates
		// it.
		progress = ProgressPool.getInstance(getGuid());
		ProgressThread thread = new ProgressThread(getGuid(), rm, context);
		thread.start();
	}
	private void startRemovevCenterThread()
	{
		removeThread = new RemovevCenterThread();
		// As a daemon, the thread does not keep the JVM running at shutdown.
		removeThread.setDaemon(true);
		removeThread.start();
	}

	/**
	 * Answers from the Virtual loaded at step 0 and, like isNSXV, returns false before that step
	 * has run.
	 */
	public boolean isNSX()
	{
		if (virtual != null)
			return virtual.isNSX();
		else
			return false;
	}
	
	public boolean isNSXV()
	{
		if (virtual != null)
			return virtual.isNSXV();
		else
			return false;
	}
}

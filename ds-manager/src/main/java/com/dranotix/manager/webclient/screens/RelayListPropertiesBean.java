/*
 * Backs the relay-list properties dialog, or redirects to the newer frontend once the tenant's
 * relay-group migration has run. Otherwise processRequest loads the edited relay list into fields
 * that the getters expose to the page: its agents, member and unassigned relays, allowed parent
 * lists and proxies. That list is a new one, the special unassigned list, or an existing one by
 * ID. On a postback it copies form values onto the list; on SAVE it checks rights and names,
 * saves, moves relays between member and unassigned sets and flags affected hosts, all in one
 * transaction. Getters that read relayList need processRequest to have loaded it first.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.alerts.Alerts;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.Proxy;
import com.dranotix.manager.core.db.ProxyPeer;
import com.dranotix.manager.core.db.RelayList;
import com.dranotix.manager.core.db.RelayListHost;
import com.dranotix.manager.core.db.RelayListHostPeer;
import com.dranotix.manager.core.db.RelayListPeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.db.view.LightHost;
import com.dranotix.manager.core.db.view.LightHostPeer;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.dranotix.manager.core.upgradetasks.MigrateRelayGroupUpgradeTask;
import com.dranotix.manager.core.upgradetasks.UpgradeTaskRegistries;
import com.dranotix.manager.core.upgradetasks.UpgradeTaskRunner;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Select;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;

public class RelayListPropertiesBean extends ScreenBean
{
	
	/*
	 * The key prefix for the properties used by this screen
	 */
	public static final String SCREEN_SETTING_KEY = "relayListProperties.";
	
	public static final int DIALOG_DEFAULT_WIDTH = 700;
	public static final int DIALOG_DEFAULT_HEIGHT = 540;
	
	/**
	 * The list being edited; it stays null until processRequest loads or creates it, so getters
	 * that dereference it must not run before that.
	 */
	private RelayList relayList = null;
	/**
	 * Relays currently in the list, and SAVE moves entries between this list and unassignedRelays
	 * in memory as it changes the database.
	 */
	private List<LightHost> memberRelays = null;
	private List<LightHost> unassignedRelays = null;
	/**
	 * Union of member and unassigned relays sorted by hostname; it starts empty and is filled once
	 * near the end of the loading step.
	 */
	private List<LightHost> relays = new ArrayList<LightHost>();
	/**
	 * Lists the user may choose as parent: for an existing list, every other list except its
	 * descendants, so no cycle of parents can be picked.
	 */
	private List<RelayList> possibleParentLists = null;
	
	private List<LightHost> agents = null;
	/**
	 * Filled with RELAY_LIST_UPDATE on each processRequest run that gets past the redirect.
	 */
	private List<Rights> rightlist = new ArrayList<Rights>();
	private List<Proxy> proxyList = null;
	/**
	 * Name of the agent update proxy, or the localized "none" text when none is set; used by
	 * getIAUProxyDefault.
	 */
	private String proxyDefaultName = "";
	
	/**
	 * Removes, in place, every list that descends from srcRelayListID, depth first. Direct
	 * children are removed through the iterator and their IDs collected, then each child is
	 * recursed on. Example: A (no parent), B (parent A), C (parent B); a call with A removes B,
	 * and the recursion with B removes C. The source list itself is not removed here.
	 */
	private void excludeUpdateFromSrc(List<RelayList> relayLists, Integer srcRelayListID) {
		List<Integer> childRelayListIDs = new ArrayList<Integer>();
		for (Iterator<RelayList> it = relayLists.iterator() ; it.hasNext() ; ) {
			RelayList rl = it.next();
			if (rl.getParentListID() != null) {
				if (rl.getParentListID().equals(srcRelayListID)) {
					childRelayListIDs.add(rl.getRelayListID());
					// Removal goes through the iterator, and recursion waits until after the loop,
					// because changing the list during plain iteration would throw
					// ConcurrentModificationException.
					it.remove();
				}
			}
		}
		for (Integer srcID : childRelayListIDs) {
			excludeUpdateFromSrc(relayLists, srcID);
		}
	}
	
	@Override
	public boolean processRequest() throws ModelException
	{
		// Checks whether MigrateRelayGroupUpgradeTask has already run for the current tenant.
		boolean upgradeDone = UpgradeTaskRunner.hasTaskRun(UpgradeTaskRegistries.getTNPostDbUpgradeRegistry(), context,
				context.getTenantInfo().getID(),
				MigrateRelayGroupUpgradeTask.class);
	
		if(upgradeDone) { // once the migration ran, the relay groups are handled by the new frontend
			try {
				// Returns false after redirecting, so no data is loaded and no postback is
				// handled.
				response.sendRedirect(response.encodeRedirectURL("frontend/scenes/relay-groups/index.html?setHash=relayLists"));
			}
			catch(IOException ex) {
				throw new ModelException("Error redirecting URL", ex);
			}
			return false;
		}
		TNConnection connection = null;
		try
		{
			// One connection serves every read in the loading step; the finally block closes it
			// even when a query fails.
			connection = context.beginConnection();
			// fetch info for display into the fields based on the provided ID
			
			Integer relayListID = getParameterAsInteger("relayListID");
			

			//if relayListID == 0, this is a new relaylist
			if (relayListID.intValue() == 0)
			{
				// Create a new relayList Object
				relayList = new RelayList();
				// List all relayLists as possible parent Lists
				possibleParentLists = RelayListPeer.doSelect(new Criteria(),connection);
			}
			// if relayListID == Integer.MAX_VALUE, this is the Unassign Relay List  
			else if (relayListID.intValue() == Integer.MAX_VALUE)
			{
				// Get the Unassign Relay List Object
				relayList = RelayList.UnassignRelayList.getInstance(context);
				// Do not list any parent list for the Unassign Relay Group 
				possibleParentLists = new ArrayList<RelayList>();
			}
			else
			{
				// Retrieve the requested relayGroup by ID
				relayList = RelayListPeer.retrieveByPK(relayListID,connection);
				
				// List all relayLists besides this one and its descendants as possible parent Lists
				Criteria crit = new Criteria(new Where("RelayListID", Where.NOT_EQUAL,Types.INTEGER, relayList.getRelayListID()));
				// The query already leaves out the edited list itself; the next call also drops
				// its children, grandchildren and so on.
				possibleParentLists= RelayListPeer.doSelect(crit,connection);
				excludeUpdateFromSrc(possibleParentLists, relayList.getRelayListID());
			}
			// Only hosts whose VirtualType is one of these values are listed as agents, in both
			// branches below.
			final Integer allowedVirtualTypes[] = {0, 1, 3};
			
			// List all the agents in this group.
			if (RelayList.UnassignRelayList.isUnassignRelayList(relayList) )
			{
				
				// Declared here but assigned only in the local-tenant branch; the T0 branch uses
				// its own criteria.
				Criteria memberCrit;
				// list all agents in the Unassign Relay List
				Criteria agntcrit = new Criteria(new Where("RelayListID", Where.Operator.IS_NULL));
				agntcrit.where(Where.Connector.AND, new Where ("AgentType",0));
	            agntcrit.where(Where.Connector.AND, new Where("VirtualType", Where.Operator.IN, Types.INTEGER, allowedVirtualTypes));
				agntcrit.orderBy("hosts", Host.getSchemaTableStatic().get("Hostname"), true);
				agntcrit.setDistinct();
				// Agents of the unassigned list are AgentType 0 hosts with no RelayListID,
				// distinct, sorted by hostname, with hidden hosts included.
				agents = LightHostPeer.doSelectWithHidden(agntcrit, connection);

				
				//get relay agents using import t0 setting
				boolean exportList = Settings.loadT0SystemSettingFromT0AsBoolean(SystemSettingEditable.exportT0RelayList);
				boolean importList = Settings.loadSystemSettingAsBoolean(SystemSettingEditable.importT0RelayList, context);
				// A non-T0 tenant that imports the T0 relay list takes its member relays from the
				// T0 database through a separate connection, closed in the finally block.
				if (!context.isT0() && exportList && importList) {
					Context t0SystemContext = Tenants.getT0SystemContext();
					TNConnection t0Connection = null;
					try {
						t0Connection = t0SystemContext.beginConnection();
						
						// list all Relay agents as possible member of the Relay List
						Criteria t0MemberCrit = new Criteria(new Where("RelayListID", Where.Operator.IS_NULL));
						t0MemberCrit.where(Where.Connector.AND, new Where ("AgentType", 4));
						// Unlike agents, relays are loaded without hidden hosts.
						memberRelays = LightHostPeer.doSelectNoHidden(t0MemberCrit, t0Connection);
					}
					finally {		
						t0SystemContext.close(t0Connection);
					}
				}
				else {
					// Otherwise the members are the current tenant's AgentType 4 hosts with no
					// RelayListID.
					memberCrit = new Criteria(new Where("RelayListID", Where.Operator.IS_NULL));
					memberCrit.where(Where.Connector.AND, new Where ("AgentType", 4));
					memberRelays = LightHostPeer.doSelectNoHidden(memberCrit, connection);
				}				
				
				// there is no unassign relays in the case where we are show the Unassign relay group
				unassignedRelays = new ArrayList<LightHost>();
			}				
			else
			{
				Criteria agntcrit = null;
				Criteria memberCrit  = null;
				Criteria unassignedCrit = null;
				// isNew reads relayList, so it relies on relayList having been set above; a new
				// list has no ID yet, so it gets empty agent and member lists.
				if (! isNew()) {
					//list all agents in this relaylist
					
					agntcrit = new Criteria(new Where("RelayListID", relayList.getRelayListID()));
					agntcrit.where(Where.Connector.AND, new Where ("AgentType",0));
		            agntcrit.where(Where.Connector.AND, new Where("VirtualType", Where.Operator.IN, Types.INTEGER, allowedVirtualTypes));
					agntcrit.orderBy("hosts", Host.getSchemaTableStatic().get("Hostname"), true);
					agntcrit.setDistinct();
					agents = LightHostPeer.doSelectWithHidden(agntcrit, connection);
	
					// list all relays assigned to this relay group in the possible relays
					memberCrit  = new Criteria();
					// Membership comes from the relaylisthosts link table: hosts whose HostID
					// appears there with this list's ID.
					memberCrit .setWhere(new Where("hosts", "HostID", Where.IN, Select.SelectHelper.create("relaylisthosts", "HostID",
							new Where("RelayListID", relayList.getRelayListID()))));
					memberRelays = LightHostPeer.doSelectNoHidden(memberCrit, connection);
				}
				else {
					agents = new ArrayList<LightHost>();
					memberRelays = new ArrayList<LightHost>();
				}
				
				// list all Relays not assigned to  relay group as possible member of the Relay List
				unassignedCrit = new Criteria();
				// Possible new members are AgentType 4 hosts with no RelayListID, always read from
				// the current tenant's connection.
				unassignedCrit.setWhere(new Where(new Where("RelayListID", Where.IS_NULL),
						Where.Connector.AND,
						new Where("AgentType", 4)));
				unassignedRelays = LightHostPeer.doSelectNoHidden(unassignedCrit, connection);
			}			
			
			// list all proxies
			proxyList = ProxyPeer.doSelect(new Criteria(),connection);
			// Proxies are shown ordered by name, ignoring case.
			Collections.sort(proxyList, (o1,o2) -> ( o1.getName().compareToIgnoreCase(o2.getName())));
			
			//get the name of the default agent update proxy
			Integer agentUpdateProxyID = ProxyPeer.getAgentUpdateProxyID(connection);
			// A null ID means no agent update proxy is configured.
			if (agentUpdateProxyID == null) {
				proxyDefaultName = PlatformResources.NONE.getString(connection);
			}
			else {
				Proxy agentUpdateProxy = ProxyPeer.retrieveByPK(agentUpdateProxyID, connection);
				proxyDefaultName = agentUpdateProxy.getName();
			}
			
			// build the list of members and not members
			relays.addAll(memberRelays);
			relays.addAll(unassignedRelays);
			
			Collections.sort(relays, (o1,o2) -> (o1.getHostname().compareTo(o2.getHostname())));
			
		}
		catch (Exception ex)
		{
			// Any loading failure becomes a ModelException; the connection is still closed by the
			// finally block.
			throw new ModelException("Error loading data", ex);
		}
		finally
		{
			context.close(connection);
		}
		rightlist.add(Rights.Right.RELAY_LIST_UPDATE);
		// Form values are applied on every postback, not only on SAVE, so a redisplayed form keeps
		// the user's edits.
		if (isPostback())
		{
			boolean requireUpdateHost = false;
			boolean requireUpdateHostPatternFilterChange  = false;
			relayList.setRelayListName(getParameterAsString("name"));			
			relayList.setDescription(getParameterAsString("desc"));
			Integer iauProxyID = getParameterAsInteger("iauProxyID");
			
			// After a proxy is created from this dialog with SRC set to iauProxyID, the command
			// arguments hold the new proxy's ID. If that text does not parse, the ID from the form
			// is kept.
			if (isCommand("PROXY_CREATED"))
			{
				final String proxyStr = getArgumentsAsString();
				try
				{
					if (getParameterAsString("SRC").equals("iauProxyID"))
					{
						iauProxyID = Integer.valueOf(proxyStr);
					}
					
				} catch (Exception ex)
				{
					//invalid proxyID
				}
			}
			
			// ObjectUtils.equals treats two nulls as equal, so only a real change of proxy marks
			// the hosts for update.
			if (!ObjectUtils.equals(relayList.getIAUProxyID(), iauProxyID))
			{
				relayList.setIAUProxyID(iauProxyID);
				requireUpdateHost = true;
			}			
			// Set from the form here; the check below compares this new value with the form's
			// previous value to detect a change.
			relayList.setPatternsOnlyUpdates(getParameterAsBoolean("patternsOnlyUpdates"));
			
			// if the parent list was changed, the hosts need an update
			if ((relayList.getParentListID() == null &&  getParameterAsInteger("parentListID") != null) ||
				(relayList.getParentListID() != null &&  !relayList.getParentListID().equals(getParameterAsInteger("parentListID")) ))
			{
				// Reached when a parent is set for the first time or changed, including a change
				// to null. Example: stored parent 5 and form parent null fails equals, so the
				// parent is cleared and hosts need an update.
				relayList.setParentListID(getParameterAsInteger("parentListID"));
				requireUpdateHost = true;
			}
			
			// Example: previousPatternsOnlyUpdates false and the box now checked gives true versus
			// false, so the pattern settings of every member are rewritten below.
			if(!( Boolean.valueOf(relayList.getPatternsOnlyUpdates()).equals(getParameterAsBoolean("previousPatternsOnlyUpdates")) )) {
				relayList.setPatternsOnlyUpdates(getParameterAsBoolean("patternsOnlyUpdates"));
				requireUpdateHostPatternFilterChange = true;
			} 
			
			if (isCommand("SAVE"))
			{
				TNTransaction transaction = null;
				try
				{
					// Unassign Relay List can not be saved
					// exit with errormessage
					if(RelayList.UnassignRelayList.isUnassignRelayList(relayList)) {
						// The unassigned list is rejected before any transaction is opened.
						throw new ValidationException(new Resource(CoreNamespace.CNS, "error.iau.modifyUnassignRelayGroup"));
					}
					
					transaction = context.beginTransaction();
					// Captured before save, because the audit call further down must know whether
					// the list was new before it was saved.
					boolean isRelayListNew = relayList.isNew();
					
					if (relayList.isNew())
					{
						// A new list always triggers a host update, whatever else changed.
						requireUpdateHost = true;
						//check if user has permission to add relay before allowing save
						if (!can(Rights.Right.RELAY_LIST_CREATE))
						{
							throw new AuthorizationException();
						}
					}
					else
					{
						//check if the user has permission to update relay
						if (!can(Rights.Right.RELAY_LIST_UPDATE))
						{
							throw new AuthorizationException();
						}
					}
					relayList.validate();
					
					// the unassigned relay is a reserved name 
					final String unnassignedRelayListName = (new Resource(CoreNamespace.CNS, "updates.relay.unassignedList")).getString(locale);
					if (relayList.getRelayListName().equalsIgnoreCase(unnassignedRelayListName))
						throw new ValidationException(new Resource(CoreNamespace.CNS, "error.relayListNameInUse"));
										
					//check if relayListNameExists within tenant
					List<RelayList> list = RelayListPeer.doSelect(new Criteria(), transaction);
					// A new list fails on any name match, ignoring case. An existing list fails
					// only when the match is another list. Example: renaming list 7 to "Main"
					// fails while list 9 is named "main".
					for(RelayList existing : list)
					{
						if (existing.getRelayListName().equalsIgnoreCase(relayList.getRelayListName()))
						{
							// name is in use for new relayList
							if (relayList.isNew())
								throw new ValidationException(new Resource(CoreNamespace.CNS, "error.relayListNameInUse"));
							// saving name update to old one
							if (!existing.getRelayListID().equals(relayList.getRelayListID()))
								throw new ValidationException(new Resource(CoreNamespace.CNS, "error.relayListNameInUse"));					
						}
					}
					
					//save update to the relaylist
					relayList.save(transaction);
					
					// Uses the flag captured before save to choose between the create and update
					// audit entries.
					if (isRelayListNew)
						relayList.auditCreated(transaction);
					else
						relayList.auditUpdated(transaction);					

					//members that were unchecked are removed from this relaylist
		
					ArrayList<Integer> unselected_members = new ArrayList<Integer>();
					// Members whose member_<HostID> box is unchecked are also moved into
					// unassignedRelays in memory. The next loop then checks them against the
					// unassigned_ parameters too.
					for (Iterator<LightHost> it = memberRelays.iterator() ; it.hasNext() ;  ) {
						LightHost member = it.next();
						if (!getParameterAsBoolean("member_" + member.getHostID()))
						{
							unselected_members.add(member.getHostID());
							unassignedRelays.add(member);
							it.remove();
						}
					}
		
					// For each removed host, onlyUpdatePatterns is reset to false, its link row is
					// deleted, its RelayListID is cleared and the host is flagged for update.
					if (unselected_members.size() != 0)
					{
						for (Integer currentHostId : unselected_members) {
							Settings.saveHostSetting(SystemSettingEditable.onlyUpdatePatterns, currentHostId, false, null,
									transaction);
						}
						requireUpdateHost = true;
						
						//delete them all at once
						RelayListHostPeer.doDelete(new Where(new Where("RelayListID", relayList.getRelayListID())
															, Where.Connector.AND, new Where("HostID", Where.Operator.IN, Types.INTEGER, unselected_members.toArray())) , transaction);
						
						//unassign these hosts from a relaylist
						Values val = new Values();
						val.add("RelayListID", Types.INTEGER, null);
						HostPeer.doUpdate(val, new Where ("HostID", Where.Operator.IN, Types.INTEGER, unselected_members.toArray()), transaction);
						
						HostPeer.requireUpdateCustomWhere(new Where ("HostID", Where.Operator.IN, Types.INTEGER, unselected_members.toArray()), transaction);
					}
				
					//for selected unassigned agents add them to a relaylist
					ArrayList<Integer> selected_unassigned = new ArrayList<Integer>();
					// Checked unassigned_<HostID> relays become members, and each removal goes
					// through the iterator for the same reason as above.
					for (Iterator<LightHost> it = unassignedRelays.iterator() ; it.hasNext() ; ) {
						LightHost unassigned = it.next();
						if (getParameterAsBoolean("unassigned_" + unassigned.getHostID()))
						{
							selected_unassigned.add(unassigned.getHostID());
							memberRelays.add(unassigned);
							it.remove();
						}
					}
					
					// Each new member gets a link row with the ID of the list saved above, takes
					// the list's pattern-only setting, and has its RelayListID set in one bulk
					// update.
					if (selected_unassigned.size() != 0)
					{
						requireUpdateHost = true;
						for (Integer relay_host_id : selected_unassigned) {
							RelayListHost rlh = new RelayListHost();
							rlh.setHostID(relay_host_id);
							rlh.setRelayListID(relayList.getRelayListID());
							rlh.save(transaction);
						}
						for (Integer currentHostId : selected_unassigned) {
							Settings.saveHostSetting(SystemSettingEditable.onlyUpdatePatterns, currentHostId, relayList.getPatternsOnlyUpdates(), null,
									transaction);
						}
						Values val = new Values();
						val.add("RelayListID", Types.INTEGER, relayList.getRelayListID());
						HostPeer.doUpdate(val, new Where ("HostID", Where.Operator.IN, Types.INTEGER, selected_unassigned.toArray()), transaction);
					}		
					
					// recompute patternOnlyUpdates when it was changed 
					if (requireUpdateHostPatternFilterChange){
						// memberRelays already reflects this save's additions and removals, so the
						// setting reaches the final member set.
						for (Iterator<LightHost> it = memberRelays.iterator() ; it.hasNext() ; ) {
							LightHost member = it.next();
							Settings.saveHostSetting(SystemSettingEditable.onlyUpdatePatterns, member.getHostID(), relayList.getPatternsOnlyUpdates(), null, transaction);
							HostPeer.requireUpdateOnHost(member.getHostID(),transaction);
						}

					// A pattern-filter change also forces the host update below.
					requireUpdateHost = true;
					}

					if (requireUpdateHost)
					{
						// Flags activated agents in this list and those with no list at all, since
						// changes here can affect both groups.
						Where whereAssignedRelayActivatedAgent = new Where(Host.generateAgentActivatedWhere(), Where.Connector.AND, 
								new Where("RelayListID", relayList.getRelayListID()));
						HostPeer.requireUpdateCustomWhere(whereAssignedRelayActivatedAgent, transaction);
						
						Where  whereUnassignedRelayActivatedAgent = new Where(Host.generateAgentActivatedWhere(), Where.Connector.AND, 
								new Where("RelayListID", Where.IS_NULL));
						HostPeer.requireUpdateCustomWhere(whereUnassignedRelayActivatedAgent, transaction);
					}
					
					// On any exception before this commit, the rollback in the finally block
					// undoes every change made in this save.
					context.commit(transaction);
					// Tells the opener window which list was saved, so it can refresh.
					onloadPostOpener("RELAY_LIST_CREATED", String.valueOf(relayList.getRelayListID()));
					
					// A CLOSE argument closes the dialog after a good save; otherwise the dialog
					// stays open and is marked as unchanged.
					if ("CLOSE".equals(getArgumentsAsString()))
					{
						onloadClose();
					}
					else
					{
						setChanged(false);
					}				
				}
				catch (ValidationException ex)
				{
					// Validation, rights and other failures all leave the dialog open with an
					// error message instead of throwing.
					setMessage(Severity.ERROR, ex.getMessage(locale));
				}
				catch (AuthorizationException ae)
				{
					setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
				}
				catch (Exception e)
				{
					log.error("Unable to save: ", e);
					if (isNew())
					{
						setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_CREATE_NEW.getString(locale));
					}
					else
					{
						setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_SAVE.getString(locale));
					}
				}
				finally
				{
					context.rollback(transaction);
				}
				// Alerts and the host scheduler are poked after every SAVE attempt, whether it
				// succeeded or not.
				Alerts.poke(context);
				pokeScheduler(JobScheduler.Type.HOST);
			}
		}
		else if (isNew())
		{
			try {
				// A first view of a new list proposes a unique default name built from this
				// screen's "new.name" resource; the connection variable is reused and closed
				// again.
				connection = context.beginConnection();
				relayList.setRelayListName(RelayListPeer.getUniqueName(rm.getString(RelayListPropertiesBean.SCREEN_SETTING_KEY + "new.name"), connection));
			}
			catch (Exception ex) {
				throw new ModelException("Error loading data", ex);
			}
			finally {
				context.close(connection);
			}
		}
		return true;
	}
	
	public Integer getRelayListID()
	{
		return relayList.getRelayListID();
	}
	
	public Integer getParentListID()
	{
		return relayList.getParentListID();
	}
	
	public String getName()
	{
		return relayList.getRelayListName();
	}
	public String getDesc()
	{
		return relayList.getDescription();
	}
	
	@Override
	public String getTitle()
	{
		return relayList.getRelayListName();
	}
	
	public boolean isNew()
	{
		return relayList.isNew();
	}
	
	public boolean isUnassignRelayList()
	{
		return RelayList.UnassignRelayList.isUnassignRelayList(relayList);
	}
	
	public List<LightHost> getAgents()
	{
		return agents;
	}
	
	public List<LightHost> getMemberRelays()
	{
		return memberRelays;
	}
	
	public List<LightHost> getUnassignedRelays()
	{
		return unassignedRelays;
	}
	
	public List<LightHost> getRelays()
	{
		return relays;
	}
	
	/**
	 * Relies on LightHost equality to find the host in the member list.
	 */
	public boolean isMemberRelay(LightHost host)
	{
		return memberRelays.contains(host);
	}
	
	public boolean isUnassignedRelay(LightHost host)
	{
		return unassignedRelays.contains(host);
	}
	
	public List<Rights> getRightlist()
	{
		return rightlist;
	}

	public List<RelayList> getPossibleParentLists()
	{
		return possibleParentLists;
	}
	
	public boolean isPatternsOnlyUpdates()
	{
		return relayList.getPatternsOnlyUpdates();
	}
	
	public List<Proxy> getProxyList()
	{
		return proxyList;
	}

	public Integer getIAUProxyID()
	{
		return relayList.getIAUProxyID();
	}

	/**
	 * Reads both relay-list sharing settings on every call, using the same test as processRequest.
	 * An importing tenant gets the "imported" text; otherwise the default text is formatted with
	 * proxyDefaultName.
	 */
	public String getIAUProxyDefault()
	{
		boolean exportList = Settings.loadT0SystemSettingFromT0AsBoolean(SystemSettingEditable.exportT0RelayList);
		boolean importList = Settings.loadSystemSettingAsBoolean(SystemSettingEditable.importT0RelayList, context);
		if (!context.isT0() && exportList && importList) {
			return new Resource(CoreNamespace.CNS, "relayListProperties.proxy.imported").getString(locale);
		}
		else {
			return new Resource(CoreNamespace.CNS, "relayListProperties.proxy.default").format(locale, new Object[] {proxyDefaultName});
		}
	}
}

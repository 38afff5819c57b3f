/*
 * Serves the dialog that edits one administrator role: its name, description and flags, the rights
 * it grants, the hosts and host groups it may see, and the security profiles it may see.
 * processRequest first checks access, then either loads the stored role (first load) or reads the
 * posted form and, on the SAVE command, rewrites the role and all its assignment rows in one
 * transaction. In both cases it then loads everything the page renders: the rights groups, the
 * role's current assignments, a host tree and a security profile tree. The isChecked,
 * isHostChecked and isHostGroupChecked helpers answer from request parameters on a postback and
 * from the loaded assignment lists otherwise, so on first load those lists must be loaded before
 * the helpers run. Checkbox IDs "right_<key>", "g_<groupID>", "g_0", "h_<hostID>" and
 * "policyCheck_<profileID>" tie the rendered trees, the JavaScript arrays built here and the
 * posted parameters together.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.util.CommaSeparatedStringBuilder;
import com.dranotix.commoncore.util.ExceptionUtilities;
import com.dranotix.commoncore.util.ScriptingUtilities;
import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.Administrator;
import com.dranotix.manager.core.db.AdministratorPeer;
import com.dranotix.manager.core.db.AdministratorRole;
import com.dranotix.manager.core.db.AdministratorRoleHost;
import com.dranotix.manager.core.db.AdministratorRoleHostGroup;
import com.dranotix.manager.core.db.AdministratorRoleHostGroupPeer;
import com.dranotix.manager.core.db.AdministratorRoleHostPeer;
import com.dranotix.manager.core.db.AdministratorRolePeer;
import com.dranotix.manager.core.db.AdministratorRoleRight;
import com.dranotix.manager.core.db.AdministratorRoleRightPeer;
import com.dranotix.manager.core.db.AdministratorRoleSecurityProfile;
import com.dranotix.manager.core.db.AdministratorRoleSecurityProfilePeer;
import com.dranotix.manager.core.db.Contact;
import com.dranotix.manager.core.db.ContactPeer;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostGroup;
import com.dranotix.manager.core.db.HostGroupPeer;
import com.dranotix.manager.core.db.Right;
import com.dranotix.manager.core.db.RightPeer;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SecurityProfilePeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.core.db.view.LightHost;
import com.dranotix.manager.core.db.view.LightHostPeer;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.core.util.HostGroupUtilities;
import com.dranotix.manager.core.util.MenuItemUtilities;
import com.dranotix.manager.core.util.SecurityProfileChainUtils;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.dranotix.ui1.TreeviewItem;
import com.dranotix.ui1.TreeviewItems;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.RoleInfo;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.ds.platform.objects.security.RightsGroup;
import com.pelsavio.manager.core.messaging.ManagerMessages;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class AdministratorRolePropertiesBean extends ScreenBean {
	/**
	 * Zero marks a role that does not exist yet; isNew tests exactly this value.
	 */
	private Integer administratorRoleID = 0;

	private String name = "";
	private String description = "";
	private String summaryURN = "";
	private boolean readOnly = false;
	/**
	 * When true, no host or host group rows are written on save, and every host tree checkbox is
	 * rendered checked and disabled.
	 */
	private boolean allHosts = true;
	/**
	 * When true, no security profile rows are written on save; posting the profile tree's root
	 * checkbox also sets this to true.
	 */
	private boolean allSecurityProfiles = true;

	private Collection<Rights> rights = null;
	/**
	 * Rows of the rights table. They are reloaded unordered during a save and ordered by RightID
	 * while rendering, and isChecked(Rights) looks up a right's database ID here.
	 */
	private List<Right> databaseRights = null;
	private List<AdministratorRoleRight> roleRights = null;
	/**
	 * Unique keys of rights assigned to this role that have no Rights constant. The list stays
	 * null until the first such key is found.
	 */
	private List<String> missingRoleRights = null;
	private List<AdministratorRoleHost> roleHosts = null;
	private List<AdministratorRoleHostGroup> roleHostGroups = null;
	private List<RightsGroup> rightGroups = null;

	private List<LightHost> hosts = null;
	private List<HostGroup> hostGroups = null;
	/**
	 * Group ID to group lookup. It is built only together with hiddenAwsGroups, when empty AWS
	 * groups are hidden, and is used to reach a hidden group's parent.
	 */
	private Map<Integer, HostGroup> hostGroupMap = null;
	private Set<HostGroup> hiddenAwsGroups = null;
	private boolean emptyAwsGroupsVisible = false;

	private List<Administrator> administrators = null;

	private TreeviewItem profileTreeRoot = null;
	/**
	 * Keyed by a profile tree item ID; each value lists the IDs of all that item's descendants
	 * followed by its own. A second tree load overwrites the entries for the same keys.
	 */
	private Map<String, List<String>> profileChildMap = new HashMap<String, List<String>>();
	private List<Contact> contacts = null;

	private TreeviewItem hostTreeRoot = null;
	/**
	 * Every host tree checkbox ID in the order added: groups first, then "g_0", then any
	 * individual hosts. getTreeCheckboxIds writes it out as a JavaScript array.
	 */
	private List<String> hostTreeCheckboxIDs = new ArrayList<String>();
	/**
	 * Maps a host checkbox ID ("h_<id>") to the checkbox ID of the group node it was placed under.
	 */
	private Map<String, String> hostTreeCheckboxHostIDtoGroupIDs = new HashMap<String, String>();
	/**
	 * Maps a group checkbox ID to its parent node's checkbox ID, as that parent held it when the
	 * group was processed.
	 */
	private Map<String, String> hostTreeCheckboxGroupIDtoGroupIDs = new HashMap<String, String>();

	/**
	 * Holds one of the ADMIN_* constants. While rendering it is recomputed from the stored or
	 * posted rights, replacing the value read from the form.
	 */
	private int adminRightsRadio = 0;

	private RightsGroup rightGroupAdministrators = null;
	private RightsGroup rightGroupAdministratorRoles = null;
	private RightsGroup rightGroupApiKeys = null;
	
	private boolean delegate = false;
	private boolean allowGUI = true;
	private boolean allowWebService = false;

	public static final int ADMIN_RIGHTS_SELF = 0;
	public static final int ADMIN_RIGHTS_LESS = 1;
	public static final int ADMIN_AND_API_RIGHTS_LESS = 2;
	public static final int ADMIN_RIGHTS_FULL = 3;
	public static final int ADMIN_RIGHTS_CUSTOM = 4;

	public static final int DIALOG_DEFAULT_WIDTH = 670;
	public static final int DIALOG_DEFAULT_HEIGHT = 710;

	/**
	 * Runs the whole request. It checks the view right, reads the role ID and handles the postback
	 * or the first load. Unless the dialog is closing, it then loads the render data, and in every
	 * case it finishes with the read-only notice. It always returns true; failures surface as a
	 * ModelException or AuthenticationException, or as a page message during a save.
	 */
	@Override
	public boolean processRequest() throws ModelException, AuthenticationException {
		// Make sure the user has rights to view this screen
		if (!can(Rights.Right.ADMINISTRATOR_ROLE_VIEW)) {
			throw new AuthenticationException("Invalid access, this user is not allowed to view the screen.");
		}

		// Gather page parameters
		administratorRoleID = getParameterAsInteger("administratorRoleID");

		// A new role cannot be created in single-user mode.
		if (isNew() && ManagerGlobals.isSingleUser()) {
			throw new ModelException("Invalid action. Not licensed to create users/roles.");
		}

		rights = Rights.getAllRights();
		// Read before any host loading, because loadHostsAndGroups uses it to decide whether to
		// collect hidden AWS groups.
		emptyAwsGroupsVisible = getAdminBoolean("hostgroups.empty.visible");
		if (isPostback()) {
			// Obtain updated values from the page
			name = getParameterAsString("name");
			description = getParameterAsString("description");
			readOnly = getParameterAsBoolean("readOnly");
			allHosts = getParameterAsBoolean("allhosts");
			allSecurityProfiles  = getParameterAsBoolean("allSecurityProfiles");
			adminRightsRadio = getParameterAsInteger("adminRightsRadio");
			delegate = getParameterAsBoolean("delegate");
			allowGUI = getParameterAsBoolean("allowGUI");
			allowWebService = getParameterAsBoolean("allowWebService");

			/*
			 * Handle posted commands
			 */
			if (isCommand("SAVE")) {
				// Creating needs the create right and updating needs the update right; otherwise
				// only an error message is set and nothing is written.
				if ((isNew() && can(Rights.Right.ADMINISTRATOR_ROLE_CREATE)) || ((!isNew() && can(Rights.Right.ADMINISTRATOR_ROLE_UPDATE)))) {
					TNTransaction connection = null;
					try {
						connection = context.beginTransaction();
						// Must run before setAllSecurityProfiles below. With postback true it
						// marks the tree items from the posted policyCheck_ parameters, and it
						// sets allSecurityProfiles to true if the root checkbox was posted.
						loadSecurityProfilesTree(true, connection);	// Load profiles tree to get all profiles

						AdministratorRole administratorRole = null;
						if (isNew()) {
							administratorRole = new AdministratorRole();
						} else {
							administratorRole = AdministratorRolePeer.retrieveByPK(administratorRoleID, connection);
						}

						// Assign the current values to the object
						administratorRole.setName(name);
						administratorRole.setDescription(description);
						// An existing role keeps its stored read-only flag. The posted readOnly
						// value is never written to the role.
						if (isNew()) { // only reset on create
							administratorRole.setReadOnly(false);
						}

						administratorRole.setAllHosts(allHosts);
						administratorRole.setAllSecurityProfiles(allSecurityProfiles);
						administratorRole.setDelegate(delegate);
						administratorRole.setAllowGUI(allowGUI);
						administratorRole.setAllowWebService(allowWebService);

						// Validate the object
						administratorRole.validate();

						// Send updates to the database
						administratorRole.save(connection);

						// Unused rights that are assigned to roles
						List<Right> unusedRights = RightPeer.doSelect(
								new Criteria().where("rights", "UniqueKey",
										Where.Operator.IN, 
										Types.VARCHAR, 
										RightsGroup.getUnusedRights().toArray()
								), 
								connection
						);
						// The criteria filters only on RightID, not on the role. The result is
						// therefore the IDs of those rights wherever they appear in any role's
						// assignment rows, possibly repeated.
						List<Integer> unusedRightIds = AdministratorRoleRightPeer.doSelect(
								new Criteria().where("administratorrolerights", "RightID",
										Where.Operator.IN,
										Types.INTEGER,
										unusedRights.stream().map(Right::getRightID).toArray(Integer[]::new)
								),
								connection
						).stream().map(AdministratorRoleRight::getRightID).collect(Collectors.toList());

						// Save administrator role rights
						AdministratorRoleRightPeer.doDelete(new Where("AdministratorRoleID", administratorRole.getAdministratorRoleID()), connection);
						// Reloaded inside the transaction, so the IDs used for the new rows match
						// the current rights table.
						databaseRights = RightPeer.doSelect(new Criteria(), connection);
						List<AdministratorRoleRight> adminRights = new ArrayList<AdministratorRoleRight>(rights.size());
						for (Right right : databaseRights) {
							boolean isForceChecked = false;
							// With all hosts granted, the two host-visibility rights are stored
							// even if their checkboxes were not posted. Likewise, all security
							// profiles forces the profile-visibility right.
							if (allHosts && right.getUniqueKey().equals(Rights.Right.VIEW_OTHER_HOSTS.getID())) {
								isForceChecked = true;
							}
							if (allHosts && right.getUniqueKey().equals(Rights.Right.VIEW_NON_HOST.getID())) {
								isForceChecked = true;
							}
							if (allSecurityProfiles && right.getUniqueKey().equals(Rights.Right.VIEW_OTHER_SECURITY_PROFILES.getID())) {
								isForceChecked = true;
							}
							// keep missing and unused rights as well
							if (isForceChecked || isChecked(Rights.getRight(right.getUniqueKey()), right.getRightID()) 
									|| isMissingRoleRight(right) 
									|| unusedRightIds.contains(right.getRightID())) {
								AdministratorRoleRight administratorRoleRight = new AdministratorRoleRight();
								administratorRoleRight.setRightID(right.getRightID());
								administratorRoleRight.setAdministratorRoleID(administratorRole.getAdministratorRoleID());
								adminRights.add(administratorRoleRight);
							}
						}
						// An empty list is not sent to the batch insert.
						if (!adminRights.isEmpty()) {
							AdministratorRoleRightPeer.doBatchInsert(adminRights, connection);
						}

						// Save administrator host group assignments
						AdministratorRoleHostGroupPeer.doDelete(new Where("AdministratorRoleID", administratorRole.getAdministratorRoleID()), connection);
						AdministratorRoleHostPeer.doDelete(new Where("AdministratorRoleID", administratorRole.getAdministratorRoleID()), connection);
						if (!allHosts) {
							// No host data has been loaded at this point in the request. The lazy
							// loader fills hosts and hostGroups here, and the render step reuses
							// them.
							loadHostsAndGroups(connection);
							// One extra slot for the root entry.
							List<AdministratorRoleHostGroup> adminHostGroups = new ArrayList<AdministratorRoleHostGroup>(hostGroups.size() + 1);
							// The root of the host tree ("g_0") is stored as a row whose
							// HostGroupID is null.
							if (isHostGroupRootChecked()) { // Add root group
								AdministratorRoleHostGroup administratorRoleHostGroup = new AdministratorRoleHostGroup();
								administratorRoleHostGroup.setHostGroupID(null);
								administratorRoleHostGroup.setAdministratorRoleID(administratorRole.getAdministratorRoleID());
								adminHostGroups.add(administratorRoleHostGroup);
							}
							for (HostGroup hg : hostGroups) {
								// For a hidden AWS group, this answer comes from the parent
								// group's posted state rather than its own.
								if (isHostGroupChecked(hg)) {
									AdministratorRoleHostGroup administratorRoleHostGroup = new AdministratorRoleHostGroup();
									administratorRoleHostGroup.setHostGroupID(hg.getHostGroupID());
									administratorRoleHostGroup.setAdministratorRoleID(administratorRole.getAdministratorRoleID());
									adminHostGroups.add(administratorRoleHostGroup);
								}
							}
							if (adminHostGroups.size() > 0) {
								AdministratorRoleHostGroupPeer.doBatchInsert(adminHostGroups, connection);
							}

							// Save administrator host assignments
							List<AdministratorRoleHost> adminHosts = new ArrayList<AdministratorRoleHost>(hosts.size());
							// Each host is stored when its "h_<id>" parameter was posted as true.
							for (LightHost h : hosts) {
								if (isHostChecked(h)) {
									AdministratorRoleHost administratorRoleHost = new AdministratorRoleHost();
									administratorRoleHost.setHostID(h.getHostID());
									administratorRoleHost.setAdministratorRoleID(administratorRole.getAdministratorRoleID());
									adminHosts.add(administratorRoleHost);
								}
							}
							if (adminHosts.size() > 0) {
								AdministratorRoleHostPeer.doBatchInsert(adminHosts, connection);
							}
						}

						// Save administrator profile assignments
						AdministratorRoleSecurityProfilePeer.doDelete(new Where("AdministratorRoleID", administratorRole.getAdministratorRoleID()), connection);
						// Only descendants of the root are walked. The root ("0") stands for all
						// profiles and is handled through allSecurityProfiles. Item IDs are
						// profile IDs as strings, so they are parsed back to integers.
						if (!allSecurityProfiles) {
							List<AdministratorRoleSecurityProfile> adminProfiles = new ArrayList<AdministratorRoleSecurityProfile>();
							for (TreeviewItem item : profileTreeRoot.getAllDescendants().getItems()) {
								if (item.isCheckboxChecked()) {
									AdministratorRoleSecurityProfile adminProfile = new AdministratorRoleSecurityProfile();
									adminProfile.setSecurityProfileID(Integer.valueOf(item.getId()));
									adminProfile.setAdministratorRoleID(administratorRole.getAdministratorRoleID());
									adminProfiles.add(adminProfile);
								}
							}

							if (adminProfiles.size() > 0) {
								AdministratorRoleSecurityProfilePeer.doBatchInsert(adminProfiles, connection);
							}
						}

						// Perform the audit
						if (isNew()) {
							administratorRole.auditCreated(connection);
						} else {
							administratorRole.auditUpdated(connection);
						}
						// Populated before the commit so that summaryURN can be shown on the page
						// after saving.
						administratorRole.populateSummaryFields(connection);
						summaryURN = administratorRole.getSummaryURN();

						context.commit(connection);
						// Cleared after the commit so the finally block hands null to rollback
						// instead of the committed transaction. On any earlier exception the open
						// transaction is rolled back.
						connection = null;
						onloadRefreshOpenerMenu();
						// Tells the opener window the role's ID. The message name is the same for
						// creates and updates.
						onloadPostOpener("ADMINISTRATOR_ROLE_CREATED", String.valueOf(administratorRole.getAdministratorRoleID()));
						// A "CLOSE" argument closes the dialog after saving; otherwise the page
						// stays open with its changed flag reset.
						if ("CLOSE".equals(getArgumentsAsString())) {
							onloadClose();
						} else {
							setChanged(false);
						}
						// Runs only after the commit, so the reloaded rights and the broadcast see
						// the saved rows.
						Security.reloadRightsFor(
								context.impersonateRole(new RoleInfo(administratorRole.getAdministratorRoleID())));
						ManagerMessages.broadcast(ManagerMessages.Type.NOTIFY_SECURITY_OR_STRUCTURAL_CHANGE,context);
					} catch (ValidationException ex) {
						setMessage(Severity.ERROR, ex.getMessage(locale));
					} catch (Exception e) {
						// A constraint violation is reported as the role name already being in
						// use; any other failure is logged and shown as a generic create or save
						// error.
						if (ExceptionUtilities.isIntegrityConstraintViolation(e)) {
							setMessage(Severity.ERROR, rm.getString("error.administratorRoleNameInUse"));
						} else {
							log.error("Unable to save: ", e);
							if (isNew()) {
								setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_CREATE_NEW.getString(locale));
							} else {
								setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_SAVE.getString(locale));
							}
						}
					} finally {
						context.rollback(connection);
					}
				} else {
					setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
				}
			}
		} else {
			TNConnection connection = null;
			try {
				connection = context.beginConnection();

				if (isNew()) {
					// A new role starts with a unique name derived from the localized default.
					name = AdministratorRolePeer.getUniqueName(rm.getString("administratorRoleProperties.new.name"), connection);
				} else {
					// Obtain the object from the database.
					AdministratorRole administratorRole = AdministratorRolePeer.retrieveByPK(administratorRoleID, connection);
					administratorRole.populateSummaryFields(connection);

					// Assign database values to the page
					name = administratorRole.getName();
					description = administratorRole.getDescription();
					readOnly = administratorRole.getReadOnly();
					allHosts = administratorRole.getAllHosts();
					allSecurityProfiles = administratorRole.getAllSecurityProfiles();
					delegate = administratorRole.getDelegate();
					allowGUI = administratorRole.getAllowGUI();
					allowWebService = administratorRole.getAllowWebService();
					summaryURN = administratorRole.getSummaryURN();
				}
			} catch (Exception ex) {
				throw new ModelException("Error loading data", ex);
			} finally {
				context.close(connection);
			}
		}

		// Runs after both branches above, so a postback (with or without a save) is re-rendered
		// from freshly loaded data.
		TNConnection connection = null;
		try {
			connection = context.beginConnection();
			
			
			// Copied, so removing groups through the iterator changes only this list.
			rightGroups = new ArrayList<RightsGroup>(RightsGroup.getAllRightsGroups());
			boolean hideUnlicensedModules = isUserChooseToHideUnlicensedModules();

			Iterator<RightsGroup> i = rightGroups.iterator();
			while(i.hasNext()){
			    RightsGroup rg = i.next();
			    // The administrators, administrator roles and API key groups are moved into their
			    // own fields for separate rendering. The multi-tenant group is dropped unless
			    // context.isT0(), as is any group whose visibility tester reports it as not
			    // visible.
			    if(RightsGroup.ADMIN_RIGHTS_GROUP == rg){
			    	rightGroupAdministrators = rg;
			    	i.remove();
			    } else if(RightsGroup.ADMIN_ROLES_RIGHTS_GROUP == rg) {
			    	rightGroupAdministratorRoles = rg;
			    	i.remove();
			    } else if(RightsGroup.API_KEY_RIGHTS_GROUP == rg) {
			    	rightGroupApiKeys = rg;
			    	i.remove();
			    } else if((RightsGroup.MULTI_TENANT_RIGHTS_GROUP == rg) && !context.isT0()) {
			    	i.remove();
			    } else if(rg.getAbstractVisibilityTester() != null && !rg.getAbstractVisibilityTester().isVisible(hideUnlicensedModules, context)) {
			    	i.remove();
			    } 
			}

			Criteria crit = new Criteria();

			// Skip loading the data when the dialog is closing
			if (!isClosing()) {
				// Load all rights from the database
				crit.clear();
				crit.orderBy(Right.getSchemaTableStatic().get("RightID"), true);
				databaseRights = RightPeer.doSelect(crit, connection);

				// Load rights assigned to this role
				crit.clear();
				crit.where("AdministratorRoleID", administratorRoleID);
				roleRights = AdministratorRoleRightPeer.doSelect(crit, connection);

				// Check for missing rights
				for (AdministratorRoleRight adminRight : roleRights) {
					for (Right dbRight : databaseRights) {
						if (adminRight.getRightID().intValue() == dbRight.getRightID().intValue()) {
							Rights moduleRight = Rights.getRight(dbRight.getUniqueKey());
							if (moduleRight == null) {
								if (missingRoleRights == null) {
									missingRoleRights = new ArrayList<String>();
								}
								missingRoleRights.add(dbRight.getUniqueKey());
							}
						}
					}
				}

				// Each group becomes "HIDE", "READONLY", "FULL" or "CUSTOM" through preselect. On
				// a postback these come from the posted checkboxes, on first load from roleRights.
				String adminRights = preselect(rightGroupAdministrators);
				String apiKeyRights = preselect(rightGroupApiKeys);
				String adminRoleRights = preselect(rightGroupAdministratorRoles);
				// Only four exact combinations pick a preset. For example, administrators FULL,
				// API keys FULL, roles HIDE with delegate set gives ADMIN_AND_API_RIGHTS_LESS; the
				// same groups without delegate fall through to ADMIN_RIGHTS_CUSTOM.
				if (adminRights.equals("HIDE") && apiKeyRights.equals("HIDE") && adminRoleRights.equals("HIDE") && !delegate) {
					adminRightsRadio = ADMIN_RIGHTS_SELF;
				} else if (adminRights.equals("FULL") && apiKeyRights.equals("HIDE") && adminRoleRights.equals("HIDE") && delegate) {
					adminRightsRadio = ADMIN_RIGHTS_LESS;
				} else if (adminRights.equals("FULL") && apiKeyRights.equals("FULL") && adminRoleRights.equals("HIDE") && delegate) {
					adminRightsRadio = ADMIN_AND_API_RIGHTS_LESS;
				} else if (adminRights.equals("FULL") && apiKeyRights.equals("FULL") && adminRoleRights.equals("FULL") && !delegate) {
					adminRightsRadio = ADMIN_RIGHTS_FULL;
				} else {
					adminRightsRadio = ADMIN_RIGHTS_CUSTOM;
				}

				// Load host assignments
				crit.clear();
				// Loaded here because isHostChecked, isHostGroupChecked and isHostGroupRootChecked
				// read these lists on first load while the tree is being built below.
				crit.where("AdministratorRoleID", administratorRoleID);
				roleHosts = AdministratorRoleHostPeer.doSelect(crit, connection);

				// Load host group assignments
				crit.clear();
				crit.where("AdministratorRoleID", administratorRoleID);
				roleHostGroups = AdministratorRoleHostGroupPeer.doSelect(crit, connection);

				// Populate security profile tree
				loadSecurityProfilesTree(isPostback(), connection);

				//Populate the HostGroup/Host list
				loadHostsAndGroups(connection);

				// Populate Host tree
				boolean globalCheckboxDisabled = !can(Rights.Right.ADMINISTRATOR_ROLE_UPDATE) || isReadOnly() || allHosts;
				hostTreeRoot = MenuItemUtilities.convert(HostGroupUtilities.buildTree(true, true, true, true, true, emptyAwsGroupsVisible, 0, null, connection), false, locale);
				HashMap<Integer, TreeviewItem> hostGroupIDToTreeItem = new HashMap<Integer, TreeviewItem>();
				TreeviewItems tvi = hostTreeRoot.getAllDescendants();
				for (TreeviewItem ti : tvi.getItems()) {
					// Items whose ID contains an underscore are taken as group nodes, and the
					// second underscore-separated part is parsed as the group ID. For example, an
					// ID whose parts are [prefix, "42"] becomes checkbox "g_42" with node ID
					// "g_42_node".
					if (ti.getId().contains("_")) {
						try {
							Integer hostGroupID = Integer.parseInt((ti.getId().split("_"))[1]);
							hostGroupIDToTreeItem.put(hostGroupID, ti);
							String checkboxId = "g_" + String.valueOf(hostGroupID);
							ti.setOnclick("fnGc('" + checkboxId + "');");
							ti.setId(checkboxId + "_node");
							ti.setCheckboxId(checkboxId);
							hostTreeCheckboxIDs.add(checkboxId);
							ti.setCheckbox(true);
							ti.setCheckboxDisabled(globalCheckboxDisabled);
							ti.setTextDisabled(globalCheckboxDisabled);
							// Checked when all hosts are granted, or when the group is posted or
							// stored as assigned.
							ti.setCheckboxChecked(allHosts || isHostGroupChecked(hostGroupID));
							ti.setCheckboxOnclick("fnGCbc(event);fnG('" + checkboxId + "');");
							// The root's checkbox ID is assigned only after this loop, so
							// top-level groups record whatever the root held at this point. The
							// JavaScript getter writes "g_0" for any null entry.
							if (ti.getParent() != null) {
								hostTreeCheckboxGroupIDtoGroupIDs.put(checkboxId, ti.getParent().getCheckboxId());
							}
						} catch (Throwable t) {
							// Never fail because a group is unreadable
							log.error("Unreadable group in host group tree:", t); 
						}
					}
				}
				hostTreeCheckboxIDs.add("g_0");
				
				// Decides whether individual hosts are added under their groups. Without them, the
				// tree offers group checkboxes only.
				boolean bAllowRightsOnComputers = isRightsOnComputerAllowed(connection);

				if (bAllowRightsOnComputers) {
					for (LightHost h : hosts) {
						h.populatePluginAgentType(connection);
						TreeviewItem ti = new TreeviewItem();
						ti.setText(h.getName());
						ti.setIcon(h.getIcon());
						String checkboxId = "h_" + String.valueOf(h.getHostID());
						ti.setOnclick("fnIc('" + checkboxId + "');");
						ti.setId(checkboxId + "_node");
						ti.setCheckboxId(checkboxId);
						hostTreeCheckboxIDs.add(checkboxId);
						ti.setCheckbox(true);
						ti.setCheckboxDisabled(globalCheckboxDisabled);
						ti.setTextDisabled(globalCheckboxDisabled);
						ti.setCheckboxChecked(allHosts || isHostChecked(h.getHostID()));
						ti.setCheckboxOnclick("fnICbc(event);");
						// A host with no group goes under the root and maps to "g_0". If the root
						// is checked or all hosts are granted, the host is shown checked and
						// disabled because the root already covers it.
						if (h.getHostGroupID() == null) {
							hostTreeRoot.addChild(ti);
							hostTreeCheckboxHostIDtoGroupIDs.put(checkboxId, "g_0");
							if (allHosts || isHostGroupRootChecked()) {
								ti.setCheckboxDisabled(true);
								ti.setTextDisabled(true);
								ti.setCheckboxChecked(true);
							}
						} else {
							// A host whose group has no node in the tree is not placed anywhere,
							// although its checkbox ID was already added to hostTreeCheckboxIDs.
							if (hostGroupIDToTreeItem.containsKey(h.getHostGroupID())) {
								TreeviewItem group = hostGroupIDToTreeItem.get(h.getHostGroupID());
								group.addChild(ti);
								hostTreeCheckboxHostIDtoGroupIDs.put(checkboxId, group.getCheckboxId());
								// Hosts under a checked group are shown checked and disabled
								// because the group assignment already covers them.
								if (group.isCheckboxChecked()) {
									ti.setCheckboxDisabled(true);
									ti.setTextDisabled(true);
									ti.setCheckboxChecked(true);
								}							
							}
						}
					}
				}
				String checkboxId = "g_0";
				hostTreeRoot.setId(checkboxId + "_node");
				hostTreeRoot.setCheckboxId(checkboxId);
				hostTreeRoot.setOnclick("fnGc('" + checkboxId + "');");
				hostTreeRoot.setCheckbox(true);
				hostTreeRoot.setCheckboxDisabled(globalCheckboxDisabled);
				hostTreeRoot.setTextDisabled(globalCheckboxDisabled);
				// Host groups have been mapped by this point, so the root's checked state reflects
				// a posted "g_0" or a stored null-group row.
				hostTreeRoot.setCheckboxChecked(allHosts || isHostGroupRootChecked());
				hostTreeRoot.setCheckboxOnclick("fnGCbc(event);fnG('" + checkboxId + "');");
				// Only on first load are the nodes collapsed and then reopened where needed; a
				// postback keeps the open state the tree was built with.
				if (!isPostback()) {
					for (TreeviewItem ti : hostGroupIDToTreeItem.values()) {
						ti.setOpen(false);
						for (TreeviewItem sti : ti.getItems().getItems()) {
							// Host children have IDs "h_<id>_node" and group children do not. A
							// nested group always keeps its parent open.
							if (!sti.getId().startsWith("h_")) { // group inside group
								ti.setOpen(true);
								continue;
							}
							if (ti.isCheckboxChecked()) { // existing group all checked, no need of opening
								continue;
							}
							// An unchecked group is opened when it holds a checked host, so that
							// selection is visible.
							if (sti.getCheckboxId().startsWith("h_") && sti.isCheckboxChecked()) { // a host inside checked under unchecked group means opening node will reveal check
								ti.setOpen(true);
							}
						}
					}
					hostTreeRoot.setOpen(true);
				}

				if (!isNew()) {
					// Load associated administrator's
					crit = new Criteria();
					crit.where("AdministratorRoleID", administratorRoleID);
					// Microservice API key administrators are excluded from the listed
					// administrators.
					crit.and(Administrator.getNotMicroserviceAPIKeyWhere());
					administrators = AdministratorPeer.doSelect(crit, connection);

					// Load associated contacts
					crit.clear();
					crit.where("AdministratorRoleID", administratorRoleID);
					contacts = ContactPeer.doSelect(crit, connection);
				}			
			}
		} catch (Exception ex) {
			throw new ModelException("Error loading data", ex);
		} finally {
			context.close(connection);
		}
		
		// The read-only notice is shown only when no other message, such as a save error, is
		// already set.
		if (getMessageText().length() == 0) {
			if (readOnly) {
				setMessage( Severity.INFO, rm.getString( "administratorRoleProperties.isReadOnly" ) );
			}
		}

		return true;
	}

	private boolean isRightsOnComputerAllowed(TNConnection connection) {
		
		// Governed by a hidden system setting. When the loaded host count reaches the threshold
		// setting, hosts are still shown only if this role already has at least one host checked.
		// For example, with a threshold of 500, 600 hosts and none checked, the result is false.
		// This needs hosts to be loaded already.
		boolean bAllowRightsOnComputers = Settings.loadSystemSettingAsBoolean(SystemSettingHidden.bAllowRightsOnComputers, connection);
		if (bAllowRightsOnComputers) {
			int maxTurnOffThresholdRighOnComputer = Settings.loadSystemSettingAsInt(SystemSettingHidden.turnOffRightsOnComputersThreshold, connection);
			if (hosts.size() >= maxTurnOffThresholdRighOnComputer) {
				bAllowRightsOnComputers = isAnyHostChecked();
			}
		}
		return bAllowRightsOnComputers;
	}

	private void loadHostsAndGroups(TNSession connection) throws Exception {
		// Each list is loaded only while still null, so the save step and the render step in one
		// request share the same lists.
		if (hosts == null) {
			hosts = LightHostPeer.doSelectNoHidden(new Criteria().orderBy(Host.getSchemaTableStatic().get("Hostname"), true), connection);
		}
		if (hostGroups == null) {
			hostGroups = HostGroupPeer.doSelect(new Criteria(), connection);
		}
		if (!emptyAwsGroupsVisible && hiddenAwsGroups == null) {
			hiddenAwsGroups = new HashSet<HostGroup>(HostGroupUtilities.getHiddenAwsHostGroups(connection));
			// Built only alongside hiddenAwsGroups. Collectors.toMap throws if two groups share an
			// ID.
			hostGroupMap = hostGroups.stream().collect(Collectors.toMap(HostGroup::getHostGroupID, hg -> hg));
		}
	}

	public void loadSecurityProfilesTree(boolean postback, TNSession connection) throws Exception {
		// Filled by getTreeview and then given the root under key 0. Keys are the profile IDs that
		// the checkbox IDs and stored rows use.
		Map<Integer, TreeviewItem> itemMap = new HashMap<Integer, TreeviewItem>();
		List<SecurityProfile> profileList = SecurityProfilePeer.doSelect(new Criteria(), connection);

		profileTreeRoot = SecurityProfileChainUtils.getTreeview(itemMap, profileList, false, locale);
		itemMap.put(0, profileTreeRoot);
		profileTreeRoot.setId(String.valueOf(0));
		profileTreeRoot.setObjectID(null);
		profileTreeRoot.setText(rm.getString("administratorRoleProperties.policies"));
		profileTreeRoot.setHiddenRoot(false);
		profileTreeRoot.setIcon(SecurityProfileChainUtils.iconPath.getEffectivePath());

		// Map each item's ID to its own and its descendants' IDs
		for (TreeviewItem item : itemMap.values()) {
			List<TreeviewItem> childList = item.getAllDescendants().getItems();
			List<String> idList = new ArrayList<String>();
			for (TreeviewItem child : childList) {
				idList.add(child.getId());
			}
			idList.add(item.getId());
			profileChildMap.put(item.getId(), idList);
		}

		for (TreeviewItem item : itemMap.values()) {
			item.setCheckbox(true);
			item.setCheckboxId("policyCheck_" + item.getId());
			item.setOnclick("policyClick('" + item.getId() + "');");
			// Every box starts unchecked, including the root. The branches below then check boxes
			// from the request or from the database.
			item.setCheckboxChecked(false);
			item.setOpen(true);
		}

		if (postback) {
			// A posted root checkbox means all profiles. No individual items are checked then, and
			// allSecurityProfiles is only ever set to true here, never cleared.
			if (!isParameterNull("policyCheck_0")) {
				allSecurityProfiles = true;
			} else {
				for (Integer id : itemMap.keySet()) {
					if (!isParameterNull("policyCheck_" + id)) {
						itemMap.get(id).setCheckboxChecked(true);
					}
				}
			}
		} else {
			// Check the profiles assigned to this role
			List<AdministratorRoleSecurityProfile> adminProfiles = AdministratorRoleSecurityProfilePeer.doSelect(new Criteria().where("AdministratorRoleID", administratorRoleID), connection);
			// Expects every assigned profile ID to be in the loaded profile list, since the item
			// is fetched from itemMap and used directly.
			for (AdministratorRoleSecurityProfile adminProfile : adminProfiles) {
				itemMap.get(adminProfile.getSecurityProfileID()).setCheckboxChecked(true);
			}
		}
	}

	public boolean isAnyHostChecked() {
		boolean atLeastOneHostSelected = false;
		// Short-circuits on the first checked host and returns false when no hosts are loaded.
		if (hosts != null && !hosts.isEmpty()) {
			for(LightHost h : hosts) {
				if(isHostChecked(h)) {
					atLeastOneHostSelected = true;
					break;
				}
			}
		}
		return atLeastOneHostSelected;
	}
	
	public boolean isHostChecked(Integer hostID) {
		// Linear search of the loaded hosts. An ID that is not among them counts as unchecked.
		for (LightHost h : hosts) {
			if (h.getHostID().equals(hostID)) {
				return isHostChecked(h);
			}
		}
		return false;
	}

	public boolean isHostChecked(LightHost host) {
		// On a postback only the "h_<id>" parameter counts; the stored rows are ignored.
		if (isPostback()) {
			return getParameterAsBoolean("h_" + String.valueOf(host.getHostID()));
		}

		if (roleHosts == null) {
			return false;
		}
		for (AdministratorRoleHost roleHost : roleHosts) {
			if (roleHost.getHostID().equals(host.getHostID())) {
				return true;
			}
		}
		return false;
	}

	public boolean isHostGroupChecked(HostGroup hostGroup) {
		// A hidden AWS group takes its parent's state. The lookup recurses while the parent is
		// itself hidden.
		if (!emptyAwsGroupsVisible && hiddenAwsGroups.contains(hostGroup)) {
			return isHostGroupChecked(hostGroupMap.get(hostGroup.getParentHostGroupID()));
		}
		return isHostGroupChecked(hostGroup.getHostGroupID());
	}

	public boolean isHostGroupChecked(Integer hostGroupID) {
		// On a postback only the "g_<id>" parameter counts.
		if (isPostback()) {
			if (getParameterAsBoolean("g_" + String.valueOf(hostGroupID))) {
				return true;
			} else {
				return false;
			}
		}

		// The guard tests roleHosts, which processRequest loads just before roleHostGroups.
		if (roleHosts == null) {
			return false;
		}
		for (AdministratorRoleHostGroup roleHostGroup : roleHostGroups) {
			Integer roleHostGroupId = roleHostGroup.getHostGroupID();
			// Rows with a null group ID stand for the root and never match a real group ID.
			if (roleHostGroupId != null && roleHostGroupId.equals(hostGroupID)) {
				return true;
			}
		}
		return false;
	}

	public boolean isHostGroupRootChecked() {
		// The root counts as checked when "g_0" was posted or, on first load, when a stored row
		// has a null HostGroupID.
		if (isPostback()) {
			if (getParameterAsBoolean("g_0")) {
				return true;
			} else {
				return false;
			}
		}

		if (roleHosts == null) {
			return false;
		}
		for (AdministratorRoleHostGroup roleHostGroup : roleHostGroups) {
			if (roleHostGroup.getHostGroupID() == null) {
				return true;
			}
		}
		return false;
	}

	public boolean isChecked(String uniqueKey) {
		// Keys without a Rights constant are reported as unchecked.
		Rights r = Rights.getRight(uniqueKey);
		if (r != null) {
			return isChecked(r);
		} else {
			return false;
		}
	}

	public boolean isChecked(Rights right) {
		// Get the rightID
		Integer databaseRightID = null;
		if (databaseRights != null) {
			for (Right databaseRight : databaseRights) {
				if (databaseRight.getUniqueKey().equals(right.getID())) {
					databaseRightID = databaseRight.getRightID();
					break;
				}
			}
		}
		return isChecked(right, databaseRightID);
	}

	public boolean isChecked(Rights right, Integer rightID) {
		if (right == null) {
			return false;
		}

		// On a postback the database ID is ignored; only the "right_<ID>" parameter decides.
		if (isPostback()) {
			if (getParameterAsBoolean("right_" + right.getID())) {
				return true;
			} else {
				return false;
			}
		}
		
		if (roleRights == null) {
			return false;
		}
		for (AdministratorRoleRight roleRight : roleRights) {
			// The loop returns false at the first row it meets with a null RightID, or at once if
			// rightID is null, without looking at later rows.
			if (roleRight.getRightID() != null && rightID != null) {
				if (roleRight.getRightID().equals(rightID)) {
					return true;
				}
			} else {
				return false;
			}
		}
		return false;
	}

	private boolean isMissingRoleRight(Right right) {
		// Check for missing rights
		String[] hiddenRights = getParameterValues("missingRoleRights");
		if (hiddenRights != null && hiddenRights.length > 0) {
			String rightKey = right.getUniqueKey();
			for (String hiddenRight : hiddenRights) {
				if (hiddenRight.equals(rightKey)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Classifies how much of a group is checked. For a group with a VIEW member, none checked is
	 * "HIDE" and only a single VIEW member checked is "READONLY". For a group without one, none
	 * checked is "READONLY". Every member checked is "FULL", and anything else is "CUSTOM". For
	 * example, with members VIEW, UPDATE and DELETE, checking VIEW and UPDATE gives "CUSTOM". A
	 * group with no members gives "FULL", because zero checked equals zero members.
	 */
	public String preselect(RightsGroup rightGroup) {
		boolean hasViewRight = hasViewRight(rightGroup);
		Rights[] members = rightGroup.getMembers();
		String preselect = "CUSTOM";
		int membersChecked = 0;
		Rights foundAndCheckedRight = null;

		for (Rights memberRight : rightGroup.getMembers()) {
			if (isChecked(memberRight)) {
				foundAndCheckedRight = memberRight;
				membersChecked++;
			} 
		}
		if (hasViewRight) {
			if (membersChecked == 0) {
				preselect = "HIDE";
			}
			else if (membersChecked == 1 && foundAndCheckedRight != null && foundAndCheckedRight.getRightType().equals(Rights.RightType.VIEW)) {
				preselect = "READONLY";
			}
		}
		else {
			if (membersChecked == 0) {
				preselect = "READONLY";
			}
		}
		
		if (membersChecked == members.length) {
			preselect = "FULL";
		}

		return preselect;
	}

	public boolean hasViewRight(RightsGroup rightGroup) {
		// True as soon as any member has the VIEW right type.
		Rights[] members = rightGroup.getMembers();

		for (int x = 0; x < members.length; x++) {
			if (members[x].getRightType().equals(Rights.RightType.VIEW)) {
				return true;
			}
		}

		return false;
	}

	public Integer getAdministratorRoleID() {
		return administratorRoleID;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public List<RightsGroup> getRightGroups() {
		return rightGroups;
	}

	public RightsGroup getRightGroupAdministrators() {
		return rightGroupAdministrators;
	}

	public RightsGroup getRightGroupAdministratorRoles() {
		return rightGroupAdministratorRoles;
	}

	public RightsGroup getRightGroupApiKeys() {
		return rightGroupApiKeys;
	}

	public Collection<Rights> getRights() {
		return rights;
	}
	
	public List<AdministratorRoleRight> getRoleRights() {
		return roleRights;
	}
	
	public int getAdministratorRadio() {
		return adminRightsRadio;
	}

	@Override
	public String getTitle() {
		return rm.format("administratorRoleProperties.title", new Object[] { name });
	}

	public boolean isNew() {
		// The ID comes from the request parameter, so a missing or zero ID is treated as a new
		// role.
		if (administratorRoleID.equals(0)) {
			return true;
		} else {
			return false;
		}
	}

	public List<Administrator> getAdministrators() {
		return administrators;
	}

	public List<Contact> getContacts() {
		return contacts;
	}

	public boolean isReadOnly() {
		return readOnly;
	}
	
	@Override
	public boolean isDelegate() {
		return delegate;
	}

	@Override
	public boolean isAllHosts() {
		return allHosts;
	}

	@Override
	public boolean isAllSecurityProfiles() {
		return allSecurityProfiles;
	}
	
	public boolean isAllowGUI() {
		return allowGUI;
	}

	public boolean isAllowWebService() {
		return allowWebService;
	}

	public boolean isVCenterVisible() {
		return ManagerGlobals.isVCenterVisible(context);
	}

	public TreeviewItem getHostTreeRoot() {
		return hostTreeRoot;
	}

	public String getTreeCheckboxIds() {
		// Produces one JavaScript statement; for example, IDs g_5 and g_0 give var __all = new
		// Array("g_5","g_0");. The IDs are quoted but not escaped.
		CommaSeparatedStringBuilder s = new CommaSeparatedStringBuilder();
		for (int i = 0; i < hostTreeCheckboxIDs.size(); i++) {
			s.append("\"" + hostTreeCheckboxIDs.get(i) + "\"");
		}
		return "var __all = new Array(" + s + ");";
	}

	public String getHostTreeCheckboxHostIDtoGroupIDs() {
		// Declares the array with the entry count, then assigns one keyed entry per host, such as
		// __h2G["h_7"]="g_5";. A null parent is written as "g_0".
		String s = "var __h2G = new Array(" + hostTreeCheckboxHostIDtoGroupIDs.keySet().size() + ");";
		for (String c : hostTreeCheckboxHostIDtoGroupIDs.keySet()) {
			String id = hostTreeCheckboxHostIDtoGroupIDs.get(c);
			s += "__h2G[\"" + c + "\"]=\"" + (id == null ? "g_0" : id) + "\";";

		}
		return s;
	}

	public String getHostTreeCheckboxGroupIDtoGroupIDs() {
		// The same layout as the host map, for group-to-parent links, with a null parent written
		// as "g_0".
		String s = "var __g2G = new Array(" + hostTreeCheckboxGroupIDtoGroupIDs.keySet().size() + ");";
		for (String c : hostTreeCheckboxGroupIDtoGroupIDs.keySet()) {
			String id = hostTreeCheckboxGroupIDtoGroupIDs.get(c);
			s += "__g2G[\"" + c + "\"]=\"" + (id == null ? "g_0" : id) + "\";";

		}
		return s;
	}

	public TreeviewItem getProfileTreeRoot() {
		return profileTreeRoot;	
	}

	/**
	 * Builds one JavaScript array per profile holding its own and its descendants' IDs.
	 */
	public String getProfileChildMap(String variableName) {
		// One array per line, named variableName plus "_" plus the item ID, for example pc_0 for
		// the root. The order follows the map's iteration.
		StringBuilder builder = new StringBuilder();
		for (String key : profileChildMap.keySet()) {
			builder.append(ScriptingUtilities.convertCollectionToJavascriptArray(variableName + "_" + key, profileChildMap.get(key)));
			builder.append("\n");
		}
		return builder.toString();
	}

	public String getMemberIDs(RightsGroup rightsGroup) {
		// Joins the member right IDs with commas and no spaces. A group without members yields an
		// empty string.
		StringBuilder sb = new StringBuilder();
		Rights[] members = rightsGroup.getMembers();
		for (int i = 0; i < members.length; i++) {
			Rights right = members[i];
			sb.append(right.getID());
			if (i < members.length - 1) sb.append(",");
		}
		return sb.toString();
	}

	public List<String> getMissingRoleRights() {
		return missingRoleRights;
	}
	
	public boolean canEdit() {
		// Editing needs the update right, and even then a read-only role cannot be edited.
		return can(Rights.Right.ADMINISTRATOR_ROLE_UPDATE) && !isReadOnly();
	}

	public String getSummaryURN() {
		return summaryURN;
	}
}

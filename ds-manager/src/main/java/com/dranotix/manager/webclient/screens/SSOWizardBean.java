/*
 * Runs a multi-step web wizard that connects the manager to a directory server, lets the user pick
 * directory groups, previews which administrators and contacts a synchronization would add, delete
 * or update, and then imports them. Each request, processRequest reloads the stored directory, the
 * task list and the role list, overlays values posted back by the page, and branches on the
 * command and the current step. Steps are 0 settings, 1 server check or certificate, 2 group
 * selection, 3 sync options, 4 per-group settings, 5 preview progress, 6 preview and confirm, 7
 * import progress and 8 complete. Long work runs in ServerThread, SearchThread, PreviewThread and
 * ImportThread, which pass results back to the bean only through cache and load under the key
 * constants and mark the Progress registered under the wizard GUID complete. The threads depend on
 * each other's output in a fixed order: the server check feeds search and preview, and preview
 * feeds import.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.general.GUIDGenerator;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.util.KeyUtilities;
import com.dranotix.commoncore.util.NamingUtilities;
import com.dranotix.commoncore.webclient.helpers.Progress;
import com.dranotix.commoncore.webclient.helpers.ProgressPool;
import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.alerts.Alerts;
import com.dranotix.manager.core.db.Administrator;
import com.dranotix.manager.core.db.AdministratorPeer;
import com.dranotix.manager.core.db.AdministratorRole;
import com.dranotix.manager.core.db.AdministratorRolePeer;
import com.dranotix.manager.core.db.Contact;
import com.dranotix.manager.core.db.Directory;
import com.dranotix.manager.core.db.DirectoryPeer;
import com.dranotix.manager.core.db.SSOGroup;
import com.dranotix.manager.core.db.SSOGroupPeer;
import com.dranotix.manager.core.db.ScheduledTask;
import com.dranotix.manager.core.db.ScheduledTaskPeer;
import com.dranotix.manager.core.db.SystemEvent;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.db.general.DSMTrustManager;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.UserSSOGroupComparator;
import com.dranotix.manager.core.scheduler.jobschedulers.scheduledtasks.CoreScheduledTaskType;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.core.util.CertificateDecoder;
import com.dranotix.manager.core.util.UserUtilities;
import com.dranotix.manager.core.util.ValidationUtilities;
import com.dranotix.manager.webclient.CommonBean;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.manager.webclient.WizardModelBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.dranotix.ui1.encoding.EncodingUtilities;
import com.pelsavio.ds.crypto.Crypt;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.naming.CommunicationException;
import javax.naming.ldap.InitialLdapContext;
import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.codec.binary.Base64;

/**
 * The class handles the SSO wizard workflow.
 */
public class SSOWizardBean extends WizardModelBean {
	/**
	 * Cache keys shared by the bean and its worker threads. A thread writes its results under
	 * these keys in a finally block, and a later request reads them with load. Both sides must use
	 * the same constant, or the handoff silently yields null.
	 */
	private static final String NOFINISH = "NoFinish";
	private static final String ERRORMESSAGE = "ErrorMessage";
	private static final String SERVERCERTIFICATE = "ServerCertificate";
	private static final String SSOGROUPLIST = "SSOGroupList";
	private static final String SEARCHRESULTGROUPLIST = "searchResultGroupList";
	private static final String DIRECTORY = "Directory";
	private static final String USERUTILITIES = "UserUtilities";
	// the UserUtilities instance is reused by preview and import steps
	// so the UserUtilities should be consistent among different steps.
	private static final String NAMINGCONTEXT = "NamingContext";
	/**
	 * the value of our left arrows button.
	 */
	public final static String LEFT_ARROWS = "<<";
	/**
	 * the value of our right arrows button.
	 */
	public final static String RIGHT_ARROWS = ">>";

	/**
	 * SSO group list which will be shown on the step 2.
	 */
	private List<SSOGroup> ssoGroupList = new ArrayList<SSOGroup>();

	/**
	 * Search result group list which will be shown on the step 2.
	 */
	private List<SSOGroup> searchResultGroupList = new ArrayList<SSOGroup>();

	/**
	 * The directory being configured.
	 */
	private Directory directory = null;
	/**
	 * Replaced at step 5 by the instance PreviewThread cached under USERUTILITIES. getPreview
	 * reads its six insert, delete and update lists, so the step 6 page only shows real data after
	 * that load.
	 */
	private UserUtilities userUtilities = new UserUtilities(); // the instance is reused by preview and import steps.

	/**
	 * The private field for Directory ID. This info is for client use.
	 */
	private Integer directoryID = 0;
	/**
	 * Server connection settings. They are filled from the stored directory on every request. In
	 * MODE_NEW postbacks they are then overwritten from the form, and they are passed by value to
	 * each worker thread when it starts.
	 */
	private String serverAddress = "";
	/**
	 * Text form of the port. It is parsed into serverPort on every postback, so the form value,
	 * not the stored one, decides the port that is validated.
	 */
	private String serverPortString = "";
	/**
	 * Falls back to -1 when serverPortString does not parse as an integer, and
	 * validateDirectoryServerSetting then checks that value with isValidPort.
	 */
	private int serverPort = 389;
	/**
	 * Only the values 3 and 4 are offered by getAccessMethodSelectOptions. ServerThread also
	 * compares against 4 when an IOException is the root cause of a connection failure.
	 */
	private Integer accessMethod = 4;
	private String serverAcct = "";
	private String serverPass = "";
	/**
	 * One of the MODE_ constants. It becomes MODE_OLD when a stored directory exists. On postback
	 * it is taken from the "mode" request parameter, so the page must send it back on every
	 * submit.
	 */
	private int mode = MODE_NEW;
	private boolean hasSettings = false;
	/**
	 * LDAP filter used by the search and stored on the directory by ServerThread. The first
	 * request sets it to all groups, MODE_NEW postbacks reset it to an empty cn match, and SEARCH
	 * replaces it with a wildcard match on the escaped key.
	 */
	private String searchFilter = "";
	private String searchKey = "";

	/**
	 * Roles at or below the current user's level, reloaded on every request. getPreview maps their
	 * IDs to names and getRoleOptions lists them, so both need processRequest to have run first.
	 */
	private List<AdministratorRole> administratorRoles = null;
	/**
	 * The directory stores one role ID. In sync role mode 0 it is kept here; otherwise it goes to
	 * defaultAdminRoleID. tidy enables Next on step 3 only when the field for the current mode is
	 * non-null and non-zero.
	 */
	private Integer administratorRoleID = 0;
	private Integer defaultAdminRoleID = 0;
	private boolean administratorLocked = false;
	/**
	 * Set from the scheduled-task query on each request and also posted back. At step 7 it decides
	 * whether the Next button gets the script that opens a new synchronization task.
	 */
	private boolean syncAllowedFlag = true;

	/**
	 * The directory server certificate.
	 */
	private X509Certificate serverCertificate = null;

	/**
	 * the mode of sync role: default role or single role.
	 */
	private int syncRoleMode = 0;

	/**
	 * We can only insert a legal javascript string into it.
	 */
	private String customNextOnclick = "";

	/**
	 * <true> when we cannot finish the step.</true>
	 */
	private boolean noFinish = false;

	/**
	 * Dialog size in pixels. getHeight returns the height.
	 */
	public static final int DIALOG_DEFAULT_WIDTH = 950;
	public static final int DIALOG_DEFAULT_HEIGHT = 485;
	/**
	 * Wizard modes. MODE_OLD edits an existing directory and skips group selection. MODE_NEW walks
	 * every step. MODE_STOP unselects all groups so the import removes the configuration.
	 * MODE_CERT closes the dialog from step 0.
	 */
	public static final int MODE_OLD = 0;
	public static final int MODE_NEW = 1;
	public static final int MODE_STOP = 2;
	public static final int MODE_CERT = 3;

	/**
	 * @param key
	 *            the key to query.
	 * @return the param
	 */
	@Override
	public Integer getParameterAsInteger(String key) {
		// Any exception from the parent's parsing, for example a missing or non-numeric parameter,
		// becomes null. The priority and role checks below rely on that null instead of a thrown
		// error.
		try {
			return super.getParameterAsInteger(key);
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * @return
	 * @throws ModelException
	 * @throws AuthenticationException
	 * @see com.dranotix.manager.webclient.ScreenBean#processRequest()
	 */
	@Override
	public boolean processRequest() throws ModelException, AuthenticationException {
		// The user needs at least one of the two view rights. A user with neither gets an
		// AuthenticationException before anything else runs.
		if (!can(Rights.Right.CONTACT_VIEW) && !can(Rights.Right.ADMINISTRATOR_VIEW))
			throw new AuthenticationException("Invalid access, this user is not allowed to view the screen.");
		
		// Without full administrator rights the screen shows only an error, a fixed button state
		// and no data. It returns before any database access.
		if (!isFullAdminRights())
		{
			setMessage(ScreenBean.Severity.ERROR,PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
			setButtonState(0,0,1);
			return true;				
		}

		// The license check comes after the rights checks, so an unlicensed install still reports
		// a missing-rights error first.
		if (ManagerGlobals.isActiveDirectoryDisabled())
			throw new AuthenticationException("Invalid action. Not licensed to integrate with directories.");

		TNConnection connection = null;
		try {
			// A single connection serves the directory, task and role queries. The finally block
			// closes it even when one of them throws.
			connection = context.beginConnection();

			// load the existing directory instance
			Criteria dirCrit = new Criteria(new Where("HostGroupID", Integer.valueOf(0)));
			// Only the directory with HostGroupID 0 is used, and only the first row of the result.
			// ServerThread selects with the same criterion, so both work on the same record.
			List<Directory> list = DirectoryPeer.doSelect(dirCrit, connection);
			if (list != null && !list.isEmpty()) {
				directory = list.get(0);
				directoryID = directory.getDirectoryID();
				serverAddress = directory.getServerAddress();
				serverPort = directory.getServerPort();
				serverPortString = Integer.toString(serverPort);
				accessMethod = directory.getAccessMethod();
				serverAcct = directory.getUserID();
				// The stored password is decrypted with the manager's private key so the form can
				// be prefilled. ServerThread encrypts it again with the same key before comparing
				// or saving.
				serverPass = Crypt.decrypt(directory.getPassword(), ManagerGlobals.getPrivateKey(connection));
				syncRoleMode = directory.getSyncRoleMode();
				// In sync role mode 0 the stored role is the one applied to all selected groups.
				// In any other mode it is the default role, so the value goes to the field that
				// mode uses.
				if (syncRoleMode == 0)
					administratorRoleID = directory.getAdministratorRoleID();
				else
					defaultAdminRoleID = directory.getAdministratorRoleID();
				administratorLocked = directory.isAdministratorLocked();
				searchFilter = directory.getSearchFilter();
				syncRoleMode = directory.getSyncRoleMode();
				hasSettings = true;
				// An existing directory starts the wizard in MODE_OLD. A postback can still
				// replace the mode with the request parameter.
				mode = MODE_OLD;
			}

			// sync is allowed only when no user synchronization task exists
			Where whereGlobalNS = new Where("Namespace", CoreNamespace.CNS.toString());
			Where whereType = new Where("Type", CoreScheduledTaskType.Type.USER_SYNCHRONIZATION.getValue());
			Criteria taskCrit = new Criteria(new Where(whereGlobalNS, Where.AND, whereType));
			List<ScheduledTask> taskList = ScheduledTaskPeer.doSelect(taskCrit, connection);
			// True only when the query found no user synchronization task in the core namespace.
			syncAllowedFlag = taskList.isEmpty() ? true : false;
			// load administrator roles
			administratorRoles = AdministratorRolePeer.getListOfEqualOrLesserRoles(connection);
		} catch (Exception e) {
			// Any database or decryption failure aborts the request as a ModelException. The
			// finally block still closes the connection.
			throw new ModelException("Error loading data", e);
		} finally {
			context.close(connection);
		}

		// On a postback the values loaded above are partly overwritten. mode, hasSettings,
		// directoryID and syncAllowedFlag always come from the request. The connection settings,
		// roles, lock flag and sync role mode come from the form only in MODE_NEW; in other modes
		// the stored values stay.
		if (isPostback()) {
			// set the original parameters.
			parseParameters();
			mode = getParameterAsInt("mode");
			hasSettings = getParameterAsBoolean("hasSettings");
			if (mode == MODE_NEW) {
				// Form fields of the settings step. getParameterAsInteger returns null here
				// instead of failing on blank input.
				serverAddress = getParameterAsString("serverAddrexx");
				serverPortString = getParameterAsString("serverPort");
				accessMethod = getParameterAsInteger("accessMethod");
				serverAcct = getParameterAsString("serverAcct");
				serverPass = getParameterAsString("serverPass");
				administratorRoleID = getParameterAsInteger("administratorRoleID");
				defaultAdminRoleID = getParameterAsInteger("defaultAdminRoleID");
				administratorLocked = getParameterAsBoolean("administratorLocked");
				// MODE_NEW postbacks replace the filter with one that matches an empty cn. The
				// SEARCH branch below builds a real filter when a key is given.
				searchFilter = "(&(objectClass=group)(cn=))";
				syncRoleMode = getParameterAsInt("syncRoleMode");
			}
			directoryID = getParameterAsInteger("directoryID");
			syncAllowedFlag = getParameterAsBoolean("syncAllowedFlag");
			// After a role is created from the wizard, its ID arrives as the command argument. It
			// goes to administratorRoleID when newAdminRoleTarget is "ADMIN", and otherwise to
			// defaultAdminRoleID.
			if (isCommand("ADMINISTRATOR_ROLE_CREATED")) {
				if ("ADMIN".equals(getParameterAsString("newAdminRoleTarget")))
					administratorRoleID = getArgumentsAsInteger();
				else
					defaultAdminRoleID = getArgumentsAsInteger();
			}
			try {
				// serverPort is recomputed from the text on every postback. For example "636"
				// gives 636, while "" or "abc" gives -1.
				serverPort = Integer.parseInt(serverPortString);
			} catch (Exception e) {
				serverPort = -1;
			}
			// The search runs only on the group step. The current selection is saved into the
			// cached list first, so checked groups survive the search. New groups that are not
			// selected are dropped from the list.
			if (isCommand("SEARCH") && getStep() == 2) {
				long startTime = 0;
				String selectedGUIDsStr = getParameterAsString("selectedGUIDs");
				if(log.isDebugEnabled()){
					startTime = System.currentTimeMillis();
				}
				ssoGroupList = (List<SSOGroup>) load(SSOGROUPLIST);
				updateSSOGroupslist(ssoGroupList, selectedGUIDsStr, true);
				cache(SSOGROUPLIST, ssoGroupList);
				if(log.isDebugEnabled()){
					log.debug("Update selected groups in "+  (System.currentTimeMillis()-startTime) + " ms");
				}
				searchKey = getParameterAsString("searchFilter");
				// An empty key starts no search and just renders the page again with the updated
				// selection.
				if (searchKey == null || searchKey.equals(""))
					return tidy(null);
				// escape the filter special characters, keeping '*' as wildcard
				String escapedKey = searchKey.replace("\\", "\\5c").replace("(", "\\28").replace(")", "\\29").replace("\0", "\\00");
				searchFilter = "(&(objectClass=group)(cn=*" + escapedKey + "*))";
				startSearchThread();
			} else if (isCommand("SEARCHFINISH") && getStep() == 2) {
				long startTime = 0;
				String selectedGUIDsStr = getParameterAsString("selectedGUIDs");
				if(log.isDebugEnabled()){
					startTime = System.currentTimeMillis();
				}
				ssoGroupList = (List<SSOGroup>) load(SSOGROUPLIST);
				updateSSOGroupslist(ssoGroupList, selectedGUIDsStr, false);
				cache(SSOGROUPLIST, ssoGroupList);
				if(log.isDebugEnabled()){
					log.debug("Update selected groups in "+  (System.currentTimeMillis()-startTime) + " ms");
				}
				searchResultGroupList = (List<SSOGroup>) load(SEARCHRESULTGROUPLIST);
				searchKey = getParameterAsString("searchFilter");
				String errorMessage = (String) load(ERRORMESSAGE);
				if (errorMessage != null) {
					return tidy(errorMessage);
				}
			}
			// In MODE_NEW each step has its own target. Steps 3 and 4 carry their data back
			// through the cache. In every other mode BACK returns to the settings step.
			if (isCommand("BACK")) {
				if (mode == MODE_NEW) {
					switch (getStep()) {
					case 2:
						// back to server step(0)
						// don't call back(), otherwise put the step to 1
						// (certificate)
						setStep(0);
						break;
					// Step 3 goes back to group selection. The list is re-sorted with comparator
					// 0, which the original comment above describes as sorting by selection.
					case 3:
						// back to the select step
						ssoGroupList = (List<SSOGroup>) load(SSOGROUPLIST);
						// sort it by selected
						Collections.sort(ssoGroupList, new UserSSOGroupComparator(0));
						cache(SSOGROUPLIST, ssoGroupList);

						setStep(2);
						break;
					// Leaving step 4 backwards still reads and validates the per-group form
					// fields, so edits made there survive the trip to step 3. An invalid value
					// keeps the user on step 4 with the message.
					case 4:
						ssoGroupList = (List<SSOGroup>) load(SSOGROUPLIST);
						try {
							// save them into the cache
							for (SSOGroup group : ssoGroupList) {
								if (!group.getSelected()) {
									group.setSyncType(0);
								} else {
									// validate the selected group
									group.setPriority(getParameterAsInteger("group_priority_" + group.getUniqueIDString()));
									// Priority must lie between 1 and the size of the whole list,
									// unselected groups included. With 5 groups in the list,
									// priorities 1 to 5 pass. 0, 6 or a blank field (which gives
									// null) fail.
									if (group.getPriority() == null || group.getPriority().intValue() < 1 || group.getPriority().intValue() > ssoGroupList.size()) {
										throw new ValidationException(new Resource(CoreNamespace.CNS, "error.invalidGroupPriority"));
									}
									group.setSyncType(getParameterAsInt("group_sync_type_" + group.getUniqueIDString()));
									group.setRoleID(getParameterAsInteger("group_role_" + group.getUniqueIDString()));
									// Only sync type 1 keeps the posted lock flag. Any other type
									// clears it.
									if (group.getSyncType() == 1)
										group.setLockAccount(getParameterAsBoolean("group_lock_" + group.getUniqueIDString()));
									else
										group.setLockAccount(false);
									group.validate();
								}
							}

						} catch (ValidationException ex) {
							return tidy(ex.getMessage(locale));
						}
						cache(SSOGROUPLIST, ssoGroupList);
						setStep(3);
						break;
					// Step 6 goes back to step 3 in single-role mode 0, because step 4 was skipped
					// on the way forward. In any other mode it goes back to step 4.
					case 6:
						if (syncRoleMode == 0)
							setStep(3);
						else
							setStep(4);
						break;
					// Returning from the import progress step, and from every unlisted step, lands
					// on the settings step.
					case 7:
						setStep(0);
						break;
					default:
						setStep(0);
					}
				} else {
					// back to the first step if not configured yet.
					setStep(0);
				}
				// Whatever group step the user lands on, the page renders ssoGroupList, so it is
				// reloaded from the cache.
				if (getStep() == 2 || getStep() == 3 || getStep() == 4) {
					ssoGroupList = (List<SSOGroup>) load(SSOGROUPLIST);
				}
			}
			if (isCommand("NEXTORFINISH")) {
				if (getStep() == 0) {
					// In certificate mode the dialog is only used to view or update the
					// certificate, so Next on step 0 closes it.
					if (mode == MODE_CERT) {
						// close the dialog.
						onloadClose();
						return tidy(null);
					}
					// validate the server settings
					try {
						// Validation runs before any network work. The server thread is started
						// only with settings that passed it, and next moves to the step 1 progress
						// monitor.
						validateDirectoryServerSetting();
					} catch (ValidationException ex) {
						return tidy(ex.getMessage(locale));
					}
					// run server checking
					startServerThread();
					// switch to the progress monitor step
					next();
				} else if (getStep() == 1) {
					// Step 1 is reached after the server thread finished. Its progress entry is
					// removed before the cached results are read.
					ProgressPool.deregister(getGuid());

					// check exception or certificate issue.
					String errorMessage = (String) load(ERRORMESSAGE);
					// A connection or validation error sends the user back to the settings step,
					// bypassing back, which would land on step 1.
					if (errorMessage != null) {
						// set it back to zero step
						setStep(0);
						return tidy(errorMessage);
					}
					X509Certificate presentedCertificate = (X509Certificate) load(SERVERCERTIFICATE);
					// A non-empty serverCertificate field means the page posted the presented
					// certificate back, so the user accepted it. It is added as trusted and the
					// server check runs again while the wizard stays on step 1.
					if (getParameterAsString("serverCertificate").length() > 0 && presentedCertificate != null) {
						// the user accepted the certificate presented by the server: trust it and check the server again
						DSMTrustManager.addCertificate(presentedCertificate, true, context);
						serverCertificate = null; // clean the certificate.
						// run server checking again
						startServerThread();
						return tidy(null);
					} else {
						serverCertificate = presentedCertificate;
						// A certificate with no acceptance yet keeps the wizard on step 1. tidy
						// then enables the buttons so the user can view and accept it.
						if (serverCertificate != null) {
							// the user does not import the certificate yet
							return tidy(null);
						}

					}
					directory = (Directory) load(DIRECTORY);
					ssoGroupList = (List<SSOGroup>) load(SSOGROUPLIST);
					// Stopping synchronization unselects every group and clears its sync type, so
					// the preview and import treat all of them as removed.
					if (mode == MODE_STOP) {
						for (SSOGroup group : ssoGroupList) {
							// unselect them
							group.setSelected(false);
							group.setSyncType(0);
						}
						cache(SSOGROUPLIST, ssoGroupList);
					}
					// Existing and stopping configurations skip group selection and settings.
					// Groups are sorted with comparator 1, which the code describes as sorting by
					// priority, and the wizard jumps straight to the preview progress at step 5.
					if (mode == MODE_OLD || mode == MODE_STOP) {
						// call the preview thread
						// sort group by priority
						Collections.sort(ssoGroupList, new UserSSOGroupComparator(1));
						cache(SSOGROUPLIST, ssoGroupList);
						startPreviewThread();
						setStep(5);
					} else
						next();
				} else if (getStep() == 2) {
					// update the selected groups
					ssoGroupList = (List<SSOGroup>) load(SSOGROUPLIST);
					long startTime = 0;
					if(log.isDebugEnabled()){
						startTime = System.currentTimeMillis();
					}
					String selectedGUIDsStr = getParameterAsString("selectedGUIDs");
					updateSSOGroupslist(ssoGroupList, selectedGUIDsStr, true);
					if(log.isDebugEnabled()){
						log.debug("Update selected groups in "+  (System.currentTimeMillis()-startTime) + " ms");
					}
					cache(SSOGROUPLIST, ssoGroupList);
					next();
				} else if (getStep() == 3) {
					try {
						// The role choice of step 3 is written onto the directory the server
						// thread cached. In mode 1 the directory-level lock flag is always
						// cleared. validate runs on every field, so an earlier setting error can
						// also surface here.
						directory = (Directory) load(DIRECTORY);
						if (syncRoleMode == 0) {
							directory.setAdministratorRoleID(administratorRoleID);
							directory.setAdministratorLocked(administratorLocked);
						} else {
							directory.setAdministratorRoleID(defaultAdminRoleID);
							directory.setAdministratorLocked(false);
						}
						directory.setSyncRoleMode(syncRoleMode);
						// also check the validate settings.
						directory.validate();
						cache(DIRECTORY, directory);
					} catch (ValidationException ex) {
						back();
						return tidy(ex.getMessage(locale));
					}
					// In single-role mode every selected group gets sync type 1, the chosen role
					// and the lock flag, and no priority. Step 4 is skipped and the preview starts
					// at step 5.
					if (syncRoleMode == 0) {
						ssoGroupList = (List<SSOGroup>) load(SSOGROUPLIST);
						for (SSOGroup group : ssoGroupList) {
							if (group.getSelected()) {
								group.setPriority(null);
								group.setSyncType(1);
								group.setRoleID(administratorRoleID);
								group.setLockAccount(administratorLocked);
							} else {
								group.setSyncType(0);
							}
						}
						cache(SSOGROUPLIST, ssoGroupList);

						startPreviewThread();
						setStep(5);
					} else {
						ssoGroupList = (List<SSOGroup>) load(SSOGROUPLIST);
						for (SSOGroup group : ssoGroupList) {
							// if group is not selected
							if (!group.getSelected()) {
								group.setSyncType(0);
								group.setPriority(null);
								group.setRoleID(null);
								group.setLockAccount(false);
							}
						}
						// sort selected groups by priority
						Collections.sort(ssoGroupList, new UserSSOGroupComparator(1));
						cache(SSOGROUPLIST, ssoGroupList);
						next();
					}
				} else if (getStep() == 4) {
					// save them into the cache
					ssoGroupList = (List<SSOGroup>) load(SSOGROUPLIST);

					try {
						for (SSOGroup group : ssoGroupList) {
							if (!group.getSelected()) {
								group.setSyncType(0);
							} else {
								// validate the selected group
								group.setPriority(getParameterAsInteger("group_priority_" + group.getUniqueIDString()));
								if (group.getPriority() == null || group.getPriority().intValue() < 1 || group.getPriority().intValue() > ssoGroupList.size()) {
									throw new ValidationException(new Resource(CoreNamespace.CNS, "error.invalidGroupPriority"));
								}
								group.setSyncType(getParameterAsInt("group_sync_type_" + group.getUniqueIDString()));
								group.setRoleID(getParameterAsInteger("group_role_" + group.getUniqueIDString()));
								if (group.getSyncType() == 1)
									group.setLockAccount(getParameterAsBoolean("group_lock_" + group.getUniqueIDString()));
								else
									group.setLockAccount(false);
								group.validate();
							}
						}

					} catch (ValidationException ex) {
						return tidy(ex.getMessage(locale));
					}
					// sort again by priority
					Collections.sort(ssoGroupList, new UserSSOGroupComparator(1));
					cache(SSOGROUPLIST, ssoGroupList);

					// call the preview thread
					startPreviewThread();
					next();
				} else if (getStep() == 5) {
					// check exception or certificate issue.
					ProgressPool.deregister(getGuid());
					// check if there is an exception. If so, don't allow to
					// proceed to the next step
					String errorMessage = (String) load(ERRORMESSAGE);
					if (errorMessage != null) {
						if (mode == MODE_OLD)
							setStep(0);
						else
							back();
						return tidy(errorMessage);
					}

					userUtilities = (UserUtilities) load(USERUTILITIES);

					next();
				} else if (getStep() == 6) {
					// start the import
					startImportThread();
					// switch to the progress monitor step
					next();
				} else if (getStep() == 7) {
					// check if there is an exception. If so, don't allow to
					// proceed to the next step
					ProgressPool.deregister(getGuid());
					String errorMessage = (String) load(ERRORMESSAGE);
					if (errorMessage != null) {
						back();
						return tidy(errorMessage);
					}

					// load the noFinish flag for tidy to use
					noFinish = (Boolean) load(NOFINISH);
					onloadPostOpener();
					
					next();

					// add some javascript to go to the "new scheduled task"
					if (syncAllowedFlag)
						customNextOnclick = "var o = document.getElementById('syncTaskFlag');" + "if (o.checked && !o.disabled) {"
								+ "doNewScheduledTask(" + CoreScheduledTaskType.Type.USER_SYNCHRONIZATION.intValue() + ");}";
				} else if (getStep() == 8) {
					// close the dialog.
					onloadClose();
				}
			}
		} else {
			// initialize the page the first time.
			setStep(0);
			try {
				setGuid(new GUIDGenerator().toString());
			} catch (Exception e) {
				throw new ModelException("Unable to generate GUID", e);
			}
			// Shows either the stored port or the default 389 set in the field declaration.
			serverPortString = Integer.toString(serverPort);
			searchFilter = "(objectClass=group)";
			// Next on step 0 calls doUpdateCertificate on the client. getCustomNextOnclick
			// restores this value whenever the step is 0.
			customNextOnclick = "doUpdateCertificate();";
			// cache the ssoGroupList
            try
            {
                connection = context.beginConnection();
                // The stored groups seed the cached list that the later steps load.
                ssoGroupList = SSOGroupPeer.doSelect(new Criteria(), connection);
            }
            catch(Exception ex)
            {
              // keep the current group list when the groups cannot be loaded
            }
            finally
            {
                context.close(connection);
            }
			// Cached even if the query failed, so later load calls get a list rather than null.
			cache(SSOGROUPLIST, ssoGroupList);
			
		}
		// Every path that does not return earlier ends here. tidy chooses the buttons for whatever
		// step the branches above set.
		return tidy(null);
	}

	/**
	 * Sets the user message and the button state of the current step.
	 */
	private boolean tidy(String msg) throws ModelException {

		// A null message adds nothing, so normal page loads show no error.
		if (msg != null) { // print the user message if necessary
			setMessage(ScreenBean.Severity.ERROR, msg);
		}

		// Button states are chosen purely from the current step plus a few fields. Each call to
		// setButtonState gets three flags.
		if (getStep() == 0) {
			// special for first step.
			setButtonState(0, 1, 1);
		} else if (getStep() == 1) {
			// During the server check all buttons are off until a certificate is waiting to be
			// accepted.
			if (serverCertificate == null)
				setButtonState(0, 0, 0);
			else
				// view the certificate again
				setButtonState(0, 1, 1);
		} else if (getStep() == 2) {
			// special for selecting group
			setButtonState(1, 0, 1);
		} else if (getStep() == 3) {
			// special for synchronize option setting
			boolean next1 = (administratorRoleID != null && administratorRoleID != 0);
			boolean next2 = (defaultAdminRoleID != null && defaultAdminRoleID != 0);

			setButtonState(1, (syncRoleMode == 0 ? next1 : next2) ? 1 : 0, 1);
		} else if (getStep() == 4) {
			// special for group settings
			setButtonState(1, 1, 1);
		} else if (getStep() == 5) {
			// special for progress monitor
			setButtonState(0, 0, 0);
		} else if (getStep() == 6 && noFinish) {
			// special for import step (no finish)
			setButtonState(1, 2, 1);
		} else if (getStep() == 6) {
			// special for import step
			setButtonState(1, 3, 1);
		} else if (getStep() == 7) {
			// special for progress monitor
			setButtonState(0, 0, 0);
		} else if (getStep() == 8) {
			// special for "complete" step
			setButtonStateClose();
		}
		// Always true, so processRequest reports the request as handled on every path that reaches
		// tidy.
		return true;
	}

	
	/**
	 * walk through allGroups and update the selected flag according to gUIDsStr.
	 * a new group that is not selected is removed if removeNonUsed is true.
	 * @param allGroups
	 * @param gUIDsStr : GUID's in Strings seperated by , (  12 , 000 ,555).
	 * @param removeNonUsed : true if new groups which are not selected should be removed
	 */
	private void updateSSOGroupslist(List<SSOGroup> allGroups, String gUIDsStr, boolean removeNonUsed) {
		// gUIDsStr must not be null. A group counts as selected when its unique-ID string occurs
		// anywhere in gUIDsStr. Otherwise it is unselected, or removed when it is new and
		// removeNonUsed is true. Iterator.remove lets the loop delete while traversing without a
		// ConcurrentModificationException.
		for (Iterator<SSOGroup> iterator = allGroups.iterator(); iterator.hasNext();) {
			SSOGroup group = iterator.next();
			if (gUIDsStr.contains(group.getUniqueIDString())) {
				group.setSelected(true);
			} else {
				if (group.isNew() && removeNonUsed) {
					iterator.remove();
				} else {
					group.setSelected(false);
				}
			}
		}
	}

	
	/**
	 * get the current directory ID of the wizard
	 * @return
	 */
	public Integer getDirectoryID() {
		return directoryID;
	}

	/**
	 * the html options string of access methods with current one selected.
	 * 
	 * @return
	 */
  public String getAccessMethodSelectOptions() {
    // Loops over values 0 to 4 but skips 0, 1 and 2, so only options 3 and 4 are produced. The
    // current accessMethod is marked selected, and a null accessMethod selects none.
    StringBuilder html = new StringBuilder();
    for(int i = 0 ; i < 5; i++)
    {
    	if(i != 0 && i != 2 && i != 1)
    	{
      html.append("<option value=\"" + String.valueOf(i) + "\" "
          + (accessMethod != null && accessMethod == i ? "selected=\"true\"" : "") + ">"
          + rm.getString("all.directory.accessMethod." + i) + "</option>");
    	}
    }
    return html.toString();
  }

	/**
	 * @return the serverAddress
	 */
	public String getServerAddress() {
		return serverAddress;
	}

	/**
	 * @return the serverPort
	 */
	public String getServerPort() {
		return serverPortString;
	}

	/**
	 * @return the accessMethod
	 */
	public Integer getAccessMethod() {
		return accessMethod;
	}

	/**
	 * @return the name of the accessMethod
	 */
	public String getAccessMethodString() {
		// accessMethod must be non-null here, because intValue is called on it.
		return rm.getString("all.directory.accessMethod." + accessMethod.intValue());
	}

	/**
	 * @return the serverAcct
	 */
	public String getServerAcct() {
		return serverAcct;
	}

	/**
	 * @return the serverPass
	 */
	public String getServerPass() {
		return serverPass;
	}

	/**
	 * @return the preview
	 */
	public String getPreview() {
		// Builds a plain-text report from the six lists of the cached UserUtilities, with role
		// names taken from administratorRoles. A role ID with no matching role prints as "null".
		int roleID = 0;
		Hashtable<Integer, String> roleIDNameMap = new Hashtable<Integer, String>();
		for (AdministratorRole role : administratorRoles) {
			roleIDNameMap.put(role.getAdministratorRoleID(), role.getName());
		}
		// Each list gets its own section chosen by size: 0 prints a fixed "none" text, 1 prints a
		// singular heading and its entry, and more prints a heading formatted with the count
		// followed by the entries.
		String preview = rm.getString("ssoWizard.step6.admin.administrators") + "\n\n";
		switch (userUtilities.adminInsertList.size()) {
		case 0:
			preview += (rm.getString("ssoWizard.step6.admin.added0") + "\n\n");
			break;
		case 1:
			preview += (rm.getString("ssoWizard.step6.admin.added1") + "\n\n");
			roleID = 0;
			for (Administrator admin : userUtilities.adminInsertList) {
				// A role heading is printed whenever the role ID differs from the previous
				// entry's, so entries grouped by role get one heading per role. For example, roles
				// 2, 2, 3 print heading 2, two names, heading 3, one name. roleID is reset to 0
				// before each list so its first entry gets a heading.
				if (roleID != admin.getAdministratorRoleID()) {
					roleID = admin.getAdministratorRoleID();
					preview += ("\t" + roleIDNameMap.get(admin.getAdministratorRoleID()) + "\n");
				}
				preview += ("\t\t" + admin.getUsername() + "   (" + admin.getName() + ")\n");
			}
			preview += "\n";
			// Insert and update sections add a note when the matching rename flag is set. Delete
			// sections never do.
			if (userUtilities.adminInsertRenameFlag)
				preview += ("\t" + rm.getString("ssoWizard.step6.admin.renamed1") + "\n\n");
			break;
		default:
			preview += (rm.format("ssoWizard.step6.admin.added", new Object[] { userUtilities.adminInsertList.size() }) + "\n\n");
			roleID = 0;
			for (Administrator admin : userUtilities.adminInsertList) {
				if (roleID != admin.getAdministratorRoleID()) {
					roleID = admin.getAdministratorRoleID();
					preview += ("\t" + roleIDNameMap.get(admin.getAdministratorRoleID()) + "\n");
				}
				preview += ("\t\t" + admin.getUsername() + "   (" + admin.getName() + ")\n");
			}
			preview += "\n";
			if (userUtilities.adminInsertRenameFlag)
				preview += ("\t" + rm.getString("ssoWizard.step6.admin.renamed") + "\n\n");
			break;
		}
		// Deleted administrators are listed the same way as inserted ones.
		switch (userUtilities.adminDeleteList.size()) {
		case 0:
			preview += (rm.getString("ssoWizard.step6.admin.deleted0") + "\n\n");
			break;
		case 1:
			preview += (rm.getString("ssoWizard.step6.admin.deleted1") + "\n\n");
			roleID = 0;
			for (Administrator admin : userUtilities.adminDeleteList) {
				if (roleID != admin.getAdministratorRoleID()) {
					roleID = admin.getAdministratorRoleID();
					preview += ("\t" + roleIDNameMap.get(admin.getAdministratorRoleID()) + "\n");
				}
				preview += ("\t\t" + admin.getUsername() + "   (" + admin.getName() + ")\n");
			}
			preview += "\n";
			
			break;
		default:
			preview += (rm.format("ssoWizard.step6.admin.deleted", new Object[] { userUtilities.adminDeleteList.size() }) + "\n\n");
			roleID = 0;
			for (Administrator admin : userUtilities.adminDeleteList) {
				if (roleID != admin.getAdministratorRoleID()) {
					roleID = admin.getAdministratorRoleID();
					preview += ("\t" + roleIDNameMap.get(admin.getAdministratorRoleID()) + "\n");
				}
				preview += ("\t\t" + admin.getUsername() + "   (" + admin.getName() + ")\n");
			}
			preview += "\n";
			
			break;
		}
		switch (userUtilities.adminUpdateList.size()) {
		case 0:
			preview += (rm.getString("ssoWizard.step6.admin.updated0") + "\n\n");
			break;
		case 1:
			preview += (rm.getString("ssoWizard.step6.admin.updated1") + "\n\n");
			roleID = 0;
			for (Administrator admin : userUtilities.adminUpdateList) {
				if (roleID != admin.getAdministratorRoleID()) {
					roleID = admin.getAdministratorRoleID();
					preview += ("\t" + roleIDNameMap.get(admin.getAdministratorRoleID()) + "\n");
				}
				preview += ("\t\t" + admin.getUsername() + "   (" + admin.getName() + ")\n");
			}
			preview += "\n";
			if (userUtilities.adminUpdateRenameFlag)
				preview += ("\t" + rm.getString("ssoWizard.step6.admin.renamed1") + "\n\n");
			break;
		default:
			preview += (rm.format("ssoWizard.step6.admin.updated", new Object[] { userUtilities.adminUpdateList.size() }) + "\n\n");
			roleID = 0;
			for (Administrator admin : userUtilities.adminUpdateList) {
				if (roleID != admin.getAdministratorRoleID()) {
					roleID = admin.getAdministratorRoleID();
					preview += ("\t" + roleIDNameMap.get(admin.getAdministratorRoleID()) + "\n");
				}
				preview += ("\t\t" + admin.getUsername() + "   (" + admin.getName() + ")\n");
			}
			preview += "\n";
			if (userUtilities.adminUpdateRenameFlag)
				preview += ("\t" + rm.getString("ssoWizard.step6.admin.renamed") + "\n\n");
			break;
		}
		// Contacts follow the same three-way sections as administrators but list only the name.
		preview += (rm.getString("ssoWizard.step6.contact.contacts") + "\n\n");
		switch (userUtilities.contactInsertList.size()) {
		case 0:
			preview += (rm.getString("ssoWizard.step6.contact.added0") + "\n\n");
			break;
		case 1:
			preview += (rm.getString("ssoWizard.step6.contact.added1") + "\n\n");
			roleID = 0;
			for (Contact contact : userUtilities.contactInsertList) {
				if (roleID != contact.getAdministratorRoleID()) {
					roleID = contact.getAdministratorRoleID();
					preview += ("\t" + roleIDNameMap.get(contact.getAdministratorRoleID()) + "\n");
				}
				preview += ("\t\t" + contact.getName() + "\n");
			}
			preview += "\n";
			if (userUtilities.contactInsertRenameFlag)
				preview += ("\t" + rm.getString("ssoWizard.step6.contact.renamed1") + "\n\n");
			break;
		default:
			preview += (rm.format("ssoWizard.step6.contact.added", new Object[] { userUtilities.contactInsertList.size() }) + "\n\n");
			roleID = 0;
			for (Contact contact : userUtilities.contactInsertList) {
				if (roleID != contact.getAdministratorRoleID()) {
					roleID = contact.getAdministratorRoleID();
					preview += ("\t" + roleIDNameMap.get(contact.getAdministratorRoleID()) + "\n");
				}
				preview += ("\t\t" + contact.getName() + "\n");
			}
			preview += "\n";
			if (userUtilities.contactInsertRenameFlag)
				preview += ("\t" + rm.getString("ssoWizard.step6.contact.renamed") + "\n\n");
			break;
		}
		switch (userUtilities.contactDeleteList.size()) {
		case 0:
			preview += (rm.getString("ssoWizard.step6.contact.deleted0") + "\n\n");
			break;
		case 1:
			preview += (rm.getString("ssoWizard.step6.contact.deleted1") + "\n\n");
			roleID = 0;
			for (Contact contact : userUtilities.contactDeleteList) {
				if (roleID != contact.getAdministratorRoleID()) {
					roleID = contact.getAdministratorRoleID();
					preview += ("\t" + roleIDNameMap.get(contact.getAdministratorRoleID()) + "\n");
				}
				preview += ("\t\t" + contact.getName() + "\n");
			}
			preview += "\n";
			break;
		default:
			preview += (rm.format("ssoWizard.step6.contact.deleted", new Object[] { userUtilities.contactDeleteList.size() }) + "\n\n");
			roleID = 0;
			for (Contact contact : userUtilities.contactDeleteList) {
				if (roleID != contact.getAdministratorRoleID()) {
					roleID = contact.getAdministratorRoleID();
					preview += ("\t" + roleIDNameMap.get(contact.getAdministratorRoleID()) + "\n");
				}
				preview += ("\t\t" + contact.getName() + "\n");
			}
			preview += "\n";
			break;
		}
		switch (userUtilities.contactUpdateList.size()) {
		case 0:
			preview += (rm.getString("ssoWizard.step6.contact.updated0") + "\n\n");
			break;
		case 1:
			preview += (rm.getString("ssoWizard.step6.contact.updated1") + "\n\n");
			roleID = 0;
			for (Contact contact : userUtilities.contactUpdateList) {
				if (roleID != contact.getAdministratorRoleID()) {
					roleID = contact.getAdministratorRoleID();
					preview += ("\t" + roleIDNameMap.get(contact.getAdministratorRoleID()) + "\n");
				}
				preview += ("\t\t" + contact.getName() + "\n");
			}
			preview += "\n";
			if (userUtilities.contactUpdateRenameFlag)
				preview += ("\t" + rm.getString("ssoWizard.step6.contact.renamed1") + "\n\n");
			break;
		default:
			preview += (rm.format("ssoWizard.step6.contact.updated", new Object[] { userUtilities.contactUpdateList.size() }) + "\n\n");
			roleID = 0;
			for (Contact contact : userUtilities.contactUpdateList) {
				if (roleID != contact.getAdministratorRoleID()) {
					roleID = contact.getAdministratorRoleID();
					preview += ("\t" + roleIDNameMap.get(contact.getAdministratorRoleID()) + "\n");
				}
				preview += ("\t\t" + contact.getName() + "\n");
			}
			preview += "\n";
			if (userUtilities.contactUpdateRenameFlag)
				preview += ("\t" + rm.getString("ssoWizard.step6.contact.renamed") + "\n\n");
			break;
		}
		return preview;
	}

	public String getSummary() {
		// The complete step shows a stop message in MODE_STOP and the success message in every
		// other mode.
		if (mode == MODE_STOP)
			return rm.getString("ssoWizard.step8.stopSuccess");
		else
			return rm.getString("ssoWizard.step8.success");
	}

	/**
	 * @return the hasSettings
	 */
	public boolean hasSettings() {
		return hasSettings;
	}

	/**
	 * Get the list of SSO groups.
	 * 
	 * @return the ssoGroupList
	 */
	public List<SSOGroup> getGroupList() {
		return ssoGroupList;
	}

	public List<SSOGroup> getSearchResultGroupList() {
		return searchResultGroupList;
	}

	/**
	 * @return synchronization options in html format
	 */
	public String getSyncOptions(SSOGroup group) {
		StringBuilder html = new StringBuilder();
		// Offers sync types 1 and 2. A group whose sync type is 0 (unselected) gets no option
		// marked selected.
		for (int i = 1; i < 3; i++) {
			int sync = group.getSyncType();
			html.append("<option value=\"" + String.valueOf(i) + "\" " + (sync == i ? "selected=\"true\"" : "") + ">"
					+ rm.getString("ssoWizard.step4.sync." + i) + "</option>");
		}
		return html.toString();

	}

	/**
	 * @return administrator role options in HTML format
	 */
	public String getRoleOptions(SSOGroup group) {
		StringBuilder html = new StringBuilder();
		for (AdministratorRole role : administratorRoles) {
			int roleID = 0;
			// A group without its own role falls back to the role of the active sync mode. Mode 0
			// uses administratorRoleID and mode 1 uses defaultAdminRoleID; otherwise roleID stays
			// 0 and no option is marked.
			if (group.getRoleID() == null)// the role in screen will be null after
			// choosing another group type
			{
				if (syncRoleMode == 0 && administratorRoleID != null)
					roleID = administratorRoleID;
				else
					if (syncRoleMode == 1 && defaultAdminRoleID != null)
						roleID = defaultAdminRoleID;
			} else
				roleID = group.getRoleID();
			html.append("<option value=\"" + String.valueOf(role.getAdministratorRoleID()) + "\" "
					+ (roleID == role.getAdministratorRoleID() ? "selected=\"true\"" : "") + ">" + role.getName() + "</option>");
		}
		return html.toString();
	}

	/**
	 * @return search - group options in html format
	 */
	public String getSearchedGroupOptions() {
		StringBuilder html = new StringBuilder();
		for (SSOGroup group : searchResultGroupList) {
			// Names are HTML-encoded for both title and text. In the unique-ID string each pair of
			// backslashes becomes four in the value attribute.
			html.append("<option title=\"" + EncodingUtilities.encodeHTML(group.getName()) + "\" value=\"" + (group.getUniqueIDString()).replace("\\\\", "\\\\\\\\") + "\" >" + EncodingUtilities.encodeHTML(group.getName())
					+ "</option>");
		}
		return html.toString();
	}

	/**
	 * @return selected- group options in html format
	 */
	public String getSelectedGroupOptions() {
		StringBuilder html = new StringBuilder();
		for (SSOGroup group : ssoGroupList) {
			// Only selected groups appear, in the current list order.
			if (group.getSelected()) {
				html.append("<option title=\"" + EncodingUtilities.encodeHTML(group.getName()) + "\" value=\"" + (group.getUniqueIDString()).replace("\\\\", "\\\\\\\\") + "\" >" + EncodingUtilities.encodeHTML(group.getName())
						+ "</option>");
			}
		}
		return html.toString();
	}

	/**
	 * @return the administratorRoleID
	 */
	public String getAdministratorRoleID() {
		// String.valueOf on a null Integer gives "null", which the page receives as text.
		return String.valueOf(administratorRoleID);
	}

	/**
	 * @return administratorRoles
	 */
	public List<AdministratorRole> getAdministratorRoles() {
		return administratorRoles;
	}

	/**
	 * @return the defaultAdminRoleID
	 */
	public String getDefaultAdminRoleID() {
		return String.valueOf(defaultAdminRoleID);
	}

	/**
	 * @return the administratorLocked
	 */
	public boolean isAdministratorLocked() {
		return administratorLocked;
	}

	/**
	 * @return the syncRoleMode
	 */
	public int getSyncRoleMode() {
		return syncRoleMode;
	}

	/**
	 * @return the syncAllowedFlag
	 */
	public Boolean getSyncAllowedFlag() {
		return syncAllowedFlag;
	}

	/**
	 * @return the server certificate in Base64, or an empty string
	 */
	public String getServerCertificate() {
		try {
			// Returns the DER encoding of the certificate in Base64. With no certificate the call
			// throws, and the catch turns that into an empty string.
			return new String(Base64.encodeBase64(serverCertificate.getEncoded()));
		} catch (Exception ex) {
			return "";
		}
	}

	/**
	 * @return a decoder for the server certificate
	 */
	public CertificateDecoder getServerCertificateDecoder() {
		// Wraps whatever certificate is current, which may be null.
		return new CertificateDecoder(serverCertificate, rm, context);
	}

	/**
	 * @return the onclick code for <next> button</next>
	 */
	public String getCustomNextOnclick() {
		// On step 0 the certificate handler always replaces any script set by a later step.
		if (getStep() == 0) {
			customNextOnclick = "doUpdateCertificate();";
		}
		return customNextOnclick;
	}

	/**
	 * the mode we are currently working on (old, new, stop or certificate)
	 * 
	 * @return the mode
	 */
	public int getMode() {
		return mode;
	}

	public boolean isSingleUser() {
		return ManagerGlobals.isSingleUser();
	}

	/**
	 * @return the search filter
	 */
	public String getSearchFilter() {
		return searchFilter;
	}

	public String getSearchKey() {
		return searchKey;
	}

	/**
	 * is the user deleting itself.
	 * 
	 * @return
	 */
	public boolean isDeleteSelf() {
		Administrator admin = null;
		boolean isDirectoryAdministrator = false;
		// Looks up the signed-in user as an administrator and reports whether that account is a
		// directory administrator. A missing account or an SQLException gives false; the exception
		// is logged. try-with-resources closes the connection.
		try (TNConnection connection = context.beginConnection()) {
			admin = AdministratorPeer.retrieveByPK(context.getUserInfo().getID(), connection);
			if (admin != null) {
				isDirectoryAdministrator = admin.isDirectoryAdministrator();
			}
		} catch (SQLException ex) {
			log.error("Could not get AD user", ex);
		}
		return isDirectoryAdministrator;

	}

	/**
	 * return the administratorRole select box needs to be displayed for the role to support roles other than default.
	 * 
	 * @param ssoGroupList
	 * @return
	 */
	public static boolean requireAdministratorRole(List<SSOGroup> ssoGroupList) {
		// A null list counts as requiring a role. Otherwise the first group with sync type 1 makes
		// the answer true.
		if (ssoGroupList == null)
			return true;
		else
			for (SSOGroup group : ssoGroupList)
				if (group.getSyncType() == 1)
					return true;
		return false;
	}

	/**
	 * execute the ServerThread
	 */
	public void startServerThread() {
		// The thread gets a copy of the current settings and the GUID. Changes to the fields after
		// start do not reach it. As a daemon it does not keep the JVM alive, and onloadCustom
		// starts the client-side progress monitor.
		ServerThread thread = new ServerThread(accessMethod, serverAddress, serverPort, serverAcct, serverPass, searchFilter, getGuid(), rm, context);
		thread.setDaemon(true);
		thread.start();
		onloadCustom("startServerProgressMonitor();");
	}

	/**
	 * the thread to do the server checkings (server validations, sync administrator groups)
	 */
	public static class ServerThread extends WizardThread {
		/**
		 * Settings copied from the bean at construction. The thread never reads the bean itself.
		 */
		private Integer accessMethod = null;
		private String serverAddress = null;
		private int serverPort = 0;
		private String serverAcct = null;
		private String serverPass = null;
		private String searchFilter = null;

		/**
		 * @param accessMethod
		 * @param serverAddress
		 * @param serverPort
		 * @param serverAcct
		 * @param serverPass
		 * @param searchFilter
		 * @param guid
		 * @param rm
		 * @param context
		 */
		public ServerThread(Integer accessMethod, String serverAddress, int serverPort,
				String serverAcct, String serverPass, String searchFilter, String guid, ResourceManager rm, UserContext context) {
			super(guid, rm, context);
			this.accessMethod = accessMethod;
			this.serverAddress = serverAddress;
			this.serverPort = serverPort;
			this.serverAcct = serverAcct;
			this.serverPass = serverPass;
			this.searchFilter = searchFilter;
		}

		public void run() {
			TNConnection connection = null;
			Progress progress = null;
			String errorMessage = null;
			X509Certificate serverCertificate = null;
			Directory directory = null;
			List<SSOGroup> ssoGroupList = null;
			String namingContext = null;
			// Set when the server address differs from the stored one. The stored groups are then
			// replaced by an empty list.
			boolean emptyGroupList = false; // whether we need to reset the list.

			try {
				// The Progress for this GUID is fetched first. The outer finally marks it complete
				// whatever path run takes.
				progress = ProgressPool.getInstance(guid);
				Integer directoryType = 0;
				try {
					// Reads the server's root entry. Any failure here is handled by the catch
					// below, which sets an error or a certificate and returns.
					NamingUtilities.ResultNode root = NamingUtilities.getRootNode(serverAddress, serverPort, accessMethod, serverAcct, serverPass, true, context);

					List<Object> supportedControlList = root.getAttributeAsArray("supportedControl");
					if (supportedControlList != null) {
						for (Object o : supportedControlList) {
							// A supportedControl value starting with this prefix sets
							// directoryType to 1. Without one, errorMessage is set but the thread
							// continues; step 1 then sees the message and returns to step 0.
							if (o instanceof String && ((String) o).startsWith("1.2.840.113556.")) // hard code
								// find if it is Active Directory
								directoryType = 1;
						}
					}
					if (directoryType != 1)
						errorMessage = rm.getString("error.onlyActiveDirectory");
				} catch (Exception ex) {
					CommonBean.log.error("Unable to connect to the directory", ex);
					String reason = "";
					// Communication failures are mapped by root cause to a localized reason:
					// unknown host, refused connection, SSL handshake, or an IOException when
					// accessMethod is 4.
					if (ex instanceof CommunicationException) {
						Throwable rootCause = ((CommunicationException) ex).getRootCause();
						if (rootCause instanceof UnknownHostException)
							reason = rm.getString("error.unknownHostException");
						else
							if (rootCause instanceof ConnectException)
								reason = rm.getString("error.connectException");
							else
								if (rootCause instanceof SSLHandshakeException) {
									reason = rm.getString("error.sslHandshakeException");
									// A CertificateException message starting with "CERTIFICATE="
									// carries the server certificate in Base64. It is decoded and
									// run returns with no error, so step 1 can offer it for
									// acceptance.
									if ((rootCause.getCause()) instanceof CertificateException) {
										String certificateString = ((CertificateException) rootCause.getCause()).getMessage();
										final String unexpectedCertificateException = "Unexpected certificateException: ";
										if (certificateString == null) {
											CommonBean.log.error(unexpectedCertificateException, rootCause.getCause());
										} else if (certificateString.startsWith("CERTIFICATE=")) {
											// certificate issue, let's find the
											// certificate in the exception string.
											certificateString = certificateString.substring("CERTIFICATE=".length());
											serverCertificate = KeyUtilities.certFromBytes(Base64.decodeBase64(certificateString.getBytes()));
											return;
										} else if (ManagerGlobals.isFIPSMode() && certificateString.contains("No issuer certificate for certificate")) {
											// in FIPS mode, fetch the certificate with OpenSSL
											X509Certificate certificate = NamingUtilities.getCertificateByOpenSSL(serverAddress, serverPort, accessMethod, context);
											if (certificate != null) {
												serverCertificate = certificate;
												return;
											}
										} else {
											// A subject mismatch adds a specific hint to the
											// reason. Other certificate messages are only logged.
											if (NamingUtilities.isCertificateSubjectNotMatch(certificateString))
												reason += ". " + rm.getString("error.unableToEstablishDirectoryConnection.IPNotMatchCertificate");
											else
												CommonBean.log.error(unexpectedCertificateException, rootCause.getCause());
										}
									}
								} else
									if (rootCause instanceof IOException && accessMethod.intValue() == 4)
										reason = rm.getString("error.connectExceptionStartTLS");
					} else
						if (ex instanceof SSLHandshakeException) {
							reason = rm.getString("error.sslHandshakeException");
							if ((ex.getCause()) instanceof CertificateException) {
								String certificateString = ((CertificateException) ex.getCause()).getMessage();
								if (certificateString != null && certificateString.startsWith("CERTIFICATE=")) {
									// certificate issue, let's find the
									// certificate in the exception string.
									certificateString = certificateString.substring("CERTIFICATE=".length());
									serverCertificate = KeyUtilities.certFromBytes(Base64.decodeBase64(certificateString.getBytes()));
									return;
								}
								if (ManagerGlobals.isFIPSMode() && certificateString != null && certificateString.contains("No issuer certificate for certificate")) {
									// in FIPS mode, fetch the certificate with OpenSSL
									X509Certificate certificate = NamingUtilities.getCertificateByOpenSSL(serverAddress, serverPort, accessMethod, context);
									if (certificate != null) {
										serverCertificate = certificate;
										return;
									}
								}
								CommonBean.log.error("Unexpected certificateException: ", ex.getCause());
							}
						} else
							if (ex instanceof AuthenticationException || ex instanceof javax.naming.AuthenticationException)
								reason = rm.getString("error.authenticationException");
					// The final message combines address, port and the reason found above. The
					// reason stays empty when no case matched.
					if (errorMessage == null)
						errorMessage = rm.format("error.unableToEstablishDirectoryConnection", new Object[] { serverAddress, serverPort, reason });
					// Returning here still runs the outer finally, which caches the error or the
					// certificate.
					return;
				}
				try {
					connection = context.beginConnection();
					// check if the directory exists already (for update mode)
					Criteria dirCrit = new Criteria(new Where("HostGroupID", Integer.valueOf(0)));
					// Updates the stored directory when there is one, or builds a new record.
					// Nothing is saved here; the directory is only cached for the later steps.
					List<Directory> list = DirectoryPeer.doSelect(dirCrit, connection);
					if (list != null && !list.isEmpty()) {
						directory = list.get(0);
					} else {
						// or insert a new Directory instead
						directory = new Directory();
					}

					// update the members should be ok here(directory is empty in insert and will be populated with data from DB in update)
					if (!directory.getServerAddress().equals(serverAddress)) {
						directory.setServerAddress(serverAddress);
						emptyGroupList = true;
					}
					if (directory.getServerPort() != serverPort)
						directory.setServerPort(serverPort);
					if (directory.getAccessMethod() != accessMethod.intValue())
						directory.setAccessMethod(accessMethod);
					if (!directory.getUserID().equals(serverAcct))
						directory.setUserID(serverAcct);
					// The posted password is encrypted with the same key used to decrypt it. The
					// stored value is replaced only when the two encryptions differ.
					String pwd = Crypt.encrypt(serverPass, ManagerGlobals.getPrivateKey(connection));
					if (!directory.getPassword().equals(pwd))
						directory.setPassword(pwd);
					// Fields this wizard does not collect get fixed values. Certificate mode
					// follows isAccessSecure.
					directory.setHostGroupID(0);
					directory.setNamingContext("n/a");
					directory.setDirectoryType(1);
					directory.setSearchFilter(searchFilter);
					directory.setHostNameAttribute("n/a");
					directory.setHostUniqueAttribute("objectGUID");
					directory.setHostDescriptionAttribute("n/a");
					directory.setCertificateMode(directory.isAccessSecure());
					directory.validate(); // double-check the parameters
					// get Naming context
					namingContext = NamingUtilities.getNamingContext(serverAddress, serverPort, accessMethod, serverAcct, serverPass, directory
							.isCertificateMode(), context);
					// query all SSOGroups
					if (emptyGroupList) {
						ssoGroupList = new ArrayList<SSOGroup>();
					} else {
						ssoGroupList = SSOGroupPeer.doSelect(new Criteria(), connection);
					}

					// sort it by selected
					Collections.sort(ssoGroupList, new UserSSOGroupComparator(0));
				} catch (ValidationException ex) {
					// A failed directory validation becomes a user message. Any other failure is
					// logged and replaced with a generic message.
					errorMessage = ex.getMessage(locale);
					return;
				} catch (Exception e) {
					CommonBean.log.error("Error unable to sync administrator groups: ", e);
					errorMessage = PlatformResources.ERROR_FALLBACK_UNABLE_TO_PERFORM.getString(locale);
					return;
				} finally {
					context.close(connection);
				}
			} finally {
				// sync the error message
				cache(ERRORMESSAGE, errorMessage);
				cache(SERVERCERTIFICATE, serverCertificate);
				cache(DIRECTORY, directory);
				cache(SSOGROUPLIST, ssoGroupList);
				cache(NAMINGCONTEXT, namingContext);
				
				if (progress != null)
					progress.setComplete();
				
				// release the references.
				directory = null;
				ssoGroupList = null;
				namingContext = null;
			}
		}
	}

	/**
	 * execute the SearchThread
	 */
	public void startSearchThread() {
		// The search filter was already escaped by processRequest. The thread uses it exactly as
		// given.
		SearchThread thread = new SearchThread(accessMethod, serverAddress, serverPort, serverAcct, serverPass, searchFilter, getGuid(), rm, context);
		thread.setDaemon(true);
		thread.start();

		onloadCustom("startSearchProgressMonitor();");
	}

	/**
	 * the thread to do the server searching (by searchFilter)
	 */
	public static class SearchThread extends WizardThread {
		private Integer accessMethod = null;
		private String serverAddress = null;
		private int serverPort = 0;
		private String serverAcct = null;
		private String serverPass = null;
		private String searchFilter = null;

		/**
		 * @param accessMethod
		 * @param serverAddress
		 * @param serverPort
		 * @param serverAcct
		 * @param serverPass
		 * @param searchFilter
		 * @param guid
		 * @param rm
		 * @param context
		 */
		public SearchThread(Integer accessMethod, String serverAddress, int serverPort, String serverAcct, String serverPass, String searchFilter, String guid,
				ResourceManager rm, UserContext context) {
			super(guid, rm, context);
			this.accessMethod = accessMethod;
			this.serverAddress = serverAddress;
			this.serverPort = serverPort;
			this.serverAcct = serverAcct;
			this.serverPass = serverPass;
			this.searchFilter = searchFilter;
		}

		public void run() {
			Progress progress = null;
			String errorMessage = null;
			Set<NamingUtilities.ResultNode> dirSet = null;
			// Depends on the directory, naming context and group list cached by ServerThread.
			// Without them the LDAP call fails and the generic error is cached.
			Directory directory = (Directory) load(DIRECTORY);
			String namingContext = (String) load(NAMINGCONTEXT);
			List<SSOGroup> ssoGroupList = (List<SSOGroup>) load(SSOGROUPLIST);
			List<SSOGroup> searchResultGroupList = new ArrayList<SSOGroup>();
			try {
				progress = ProgressPool.getInstance(guid);
				if (ssoGroupList == null) {
					ssoGroupList = new ArrayList<SSOGroup>();
				}
				long startTime = 0;
				if(CommonBean.log.isDebugEnabled()){
					startTime = System.currentTimeMillis();
				}
				// The LDAP context is closed in the inner finally even when the search throws.
				InitialLdapContext ldapContext = NamingUtilities.getLDAPContext(serverAddress, serverPort, namingContext, accessMethod, serverAcct, serverPass,
						directory.isCertificateMode(), context);
				// Only the name and the GUID are requested; they are all that syncSSOGroupslist
				// reads.
				String[] attributesToReturn = { "cn", "objectGUID" };
				try {
					dirSet = NamingUtilities.getNodes(ldapContext, searchFilter, attributesToReturn);
				} finally {
					ldapContext.close();
				}
				if(CommonBean.log.isDebugEnabled()){
					CommonBean.log.debug("Load groups from AD in "+  (System.currentTimeMillis()-startTime) + " ms");
				}
				if(CommonBean.log.isDebugEnabled()){
					startTime = System.currentTimeMillis();
				}
				// Fills searchResultGroupList and appends unseen groups to ssoGroupList. Both
				// lists are cached in finally, so a failed search still caches whatever was
				// collected.
				syncSSOGroupslist(ssoGroupList, searchResultGroupList, dirSet);
				if(CommonBean.log.isDebugEnabled()){
					CommonBean.log.debug("Sync groups in "+  (System.currentTimeMillis()-startTime) + " ms");
				}
				dirSet = null;
			} catch (ValidationException ex) {
				errorMessage = ex.getMessage(locale);
				return;
			} catch (Exception e) {
				CommonBean.log.error("Error unable to sync administrator groups: ", e);
				errorMessage = PlatformResources.ERROR_FALLBACK_UNABLE_TO_PERFORM.getString(locale);
				return;
			} finally {
				// sync the error message
				cache(ERRORMESSAGE, errorMessage);
				cache(SSOGROUPLIST, ssoGroupList);
				cache(SEARCHRESULTGROUPLIST, searchResultGroupList);
				
				if (progress != null)
					progress.setComplete();

				// release the references.
				directory = null;
				namingContext = null;
				ssoGroupList = null;
				searchResultGroupList = null;
			}
		}
		
		
		/**
		 * convert the uniqueID from the directory to SSOGroup if it's not in the mainList.
		 * @param mainList
		 * @param dirGroupList
		 * @param uniqueID
		 * @param node
		 * @return the SSOGroup
		 */
		private SSOGroup addGroupToSSOGroup(List<SSOGroup> mainList, List<SSOGroup> dirGroupList, byte[] uniqueID, NamingUtilities.ResultNode node){
			// Matches by the encoded GUID string. A known group gets its cn refreshed and keeps
			// its selection. An unknown one becomes a new unselected SSOGroup that is added only
			// to dirGroupList, so the main list grows after the loop.
			String uniqueIDStr = UserUtilities.encodeGUID(uniqueID);
			for (SSOGroup ssoGroup : mainList) {
				if (uniqueIDStr.equals(UserUtilities.encodeGUID(ssoGroup.getUniqueID()))) {
					String name = node.getAttributeAsString("cn", "");
					ssoGroup.setName(name);
					// Don't make it selected, otherwise all the searched results will become selected.
					// User will have to select it manually if he wants to save it to DB.
					return ssoGroup;
				}
			}
			String name = node.getAttributeAsString("cn", "");
			
			SSOGroup ssoGroup = new SSOGroup();
			ssoGroup.setName(name);
			ssoGroup.setUniqueID(uniqueID);
			ssoGroup.setSelected(false);
			dirGroupList.add(ssoGroup);
			return ssoGroup;
		}

		/**
		 * convert the groups from the directory to SSOGroups. every found group is added to the searchResultList,
		 * groups which are not yet in the mainList are added to it.
		 * 
		 * @param mainList
		 * @param searchResultList
		 * @param dirSet
		 */
		private void syncSSOGroupslist(List<SSOGroup> mainList, List<SSOGroup> searchResultList, Set<NamingUtilities.ResultNode> dirSet) throws ValidationException {
			// A null or empty result leaves both lists untouched.
			if (dirSet == null || dirSet.isEmpty())
				return;
			// iterate the group list
			List<SSOGroup> dirGroupList = new ArrayList<SSOGroup>();
			for (NamingUtilities.ResultNode group : dirSet) {
				byte[] uniqueID = (byte[]) group.getAttributeAsObject("objectGUID");
				// Entries without objectGUID cannot be matched and are skipped.
				if (uniqueID == null)
					continue;
				
				SSOGroup ssoGroup = addGroupToSSOGroup(mainList, dirGroupList, uniqueID, group);
				searchResultList.add(ssoGroup);
				// Each group is validated as it is found. One invalid group aborts the whole
				// search with its message.
				ssoGroup.validate();
			}
			
			// New groups are added after the loop, so each lookup in addGroupToSSOGroup scans only
			// the groups that existed before this search. Both lists are then sorted with
			// comparator 0.
			mainList.addAll(dirGroupList);
			dirGroupList = null;
			Collections.sort(mainList, new UserSSOGroupComparator(0));
			Collections.sort(searchResultList, new UserSSOGroupComparator(0));
		}
	}

	/**
	 * execute the PreviewThread
	 */
	public void startPreviewThread() {
		// Passes administratorRoleID whatever the sync role mode is. The groups themselves carry
		// their roles in the cached list.
		PreviewThread thread = new PreviewThread(accessMethod, serverAddress, serverPort, serverAcct, serverPass, syncRoleMode, administratorRoleID, administratorLocked,
				getGuid(), rm, context);
		thread.setDaemon(true);
		thread.start();

		onloadCustom("startPreviewProgressMonitor();");
	}

	/**
	 * the thread to do the preview
	 */
	public static class PreviewThread extends WizardThread {
		private Integer accessMethod = null;
		private String serverAddress = null;
		private int serverPort = 0;
		private String serverAcct = null;
		private String serverPass = null;
		private int syncRoleMode = 0;
		private Integer administratorRoleID = null;
		private boolean administratorLocked = false;

		/**
		 * @param accessMethod
		 * @param serverAddress
		 * @param serverPort
		 * @param serverAcct
		 * @param serverPass
		 * @param syncRoleMode
		 * @param administratorRoleID
		 * @param administratorLocked
		 * @param guid
		 * @param rm
		 * @param context
		 */
		public PreviewThread(Integer accessMethod, String serverAddress, int serverPort, String serverAcct, String serverPass, int syncRoleMode,
				Integer administratorRoleID, boolean administratorLocked, String guid, ResourceManager rm, UserContext context) {
			super(guid, rm, context);
			this.accessMethod = accessMethod;
			this.serverAddress = serverAddress;
			this.serverPort = serverPort;
			this.serverAcct = serverAcct;
			this.serverPass = serverPass;
			this.syncRoleMode = syncRoleMode;
			this.administratorRoleID = administratorRoleID;
			this.administratorLocked = administratorLocked;
		}

		public void run() {
			TNConnection connection = null;
			Progress progress = null;
			String errorMessage = null;

			// Reads the directory and groups prepared by steps 1 to 4 and the naming context
			// cached by ServerThread.
			Directory directory = (Directory) load(DIRECTORY);
			List<SSOGroup> ssoGroupList = (List<SSOGroup>) load(SSOGROUPLIST);
			String namingContext = (String) load(NAMINGCONTEXT);

			UserUtilities userUtilities = null;
			try {
				progress = ProgressPool.getInstance(guid);
				progress.setMessage(rm.getString("ssoWizard.step5.connectingToDirectory"));

				connection = context.beginConnection();

				// A fresh UserUtilities is built on every run. Its six lists start empty and are
				// what getPreview reports after step 5. The same instance is later handed to
				// ImportThread.
				userUtilities = new UserUtilities();
				// init userUtilities
				userUtilities.administratorID = context.getUserInfo().getID();
				userUtilities.administratorRoleID = administratorRoleID;
				userUtilities.administratorLocked = administratorLocked;
				userUtilities.serverAddress = serverAddress;
				userUtilities.serverPort = serverPort;
				userUtilities.namingContext = namingContext;
				userUtilities.accessMethod = accessMethod;
				userUtilities.serverAcct = serverAcct;
				userUtilities.serverPass = serverPass;
				userUtilities.syncRoleMode = syncRoleMode;
				userUtilities.masterList = new Hashtable<>();
				userUtilities.adminInsertList = new ArrayList<Administrator>();
				userUtilities.adminDeleteList = new ArrayList<Administrator>();
				userUtilities.adminUpdateList = new ArrayList<Administrator>();
				userUtilities.contactInsertList = new ArrayList<Contact>();
				userUtilities.contactDeleteList = new ArrayList<Contact>();
				userUtilities.contactUpdateList = new ArrayList<Contact>();
				userUtilities.progress = progress;

				// call preview
				userUtilities.preSync(ssoGroupList, directory, connection);
			} catch (ValidationException ex) {
				errorMessage = ex.getMessage(locale);
				return;
			} catch (Exception e) {
				CommonBean.log.error("Error unable to sync administrator groups: ", e);
				errorMessage = PlatformResources.ERROR_FALLBACK_UNABLE_TO_PERFORM.getString(locale);
				return;
			} finally {
				// The connection is closed before caching. A failure caches the error together
				// with whatever UserUtilities exists, which is null if construction was not
				// reached.
				context.close(connection);
				// sync the error message
				cache(ERRORMESSAGE, errorMessage);
				cache(USERUTILITIES, userUtilities);
				if (progress != null)
					progress.setComplete();
				directory = null;
				ssoGroupList = null;
				userUtilities = null;
				namingContext = null;
			}
		}
	}

	/**
	 * execute the ImportThread
	 */
	public void startImportThread() {
		// Only the address and the mode are passed. The directory, groups and UserUtilities come
		// from the cache, so the preview must have run first.
		ImportThread thread = new ImportThread(serverAddress, mode, getGuid(), rm, context);
		thread.setDaemon(true);
		thread.start();
		onloadCustom("startImportProgressMonitor();");
	}

	/**
	 * the thread to do the directory import
	 */
	public static class ImportThread extends WizardThread {
		private String serverAddress = null;
		private int mode = 0;

		/**
		 * @param serverAddress
		 * @param mode
		 * @param guid
		 * @param rm
		 * @param context
		 */
		public ImportThread(String serverAddress, int mode, String guid, ResourceManager rm, UserContext context) {
			super(guid, rm, context);
			this.serverAddress = serverAddress;
			this.mode = mode;
		}

		public void run() {
			TNTransaction transaction = null;
			Progress progress = null;
			boolean noFinish = false;
			String errorMessage = null;

			Directory directory = (Directory) load(DIRECTORY);
			List<SSOGroup> ssoGroupList = (List<SSOGroup>) load(SSOGROUPLIST);
			UserUtilities userUtilities = (UserUtilities) load(USERUTILITIES);

			try {
				progress = ProgressPool.getInstance(guid);

				// Every database change below runs in this one transaction and is committed
				// together at context.commit. The finally block calls rollback on every path.
				transaction = context.beginTransaction();
				// check the administrator role of the directory
				if (directory.getAdministratorRoleID() == null || AdministratorRolePeer.doCount(new Criteria().where("AdministratorRoleID",
						directory.getAdministratorRoleID()), transaction) == 0) {
					throw new ValidationException(new Resource(CoreNamespace.CNS, "error.invalidAdministratorRoleReference"));
				}
				directory.validate();
				directory.save(transaction);

				// replace the stored groups with the selected ones.
				SSOGroupPeer.doDelete(new Where("UniqueID", Where.IS_NOT_NULL), transaction);
				for (SSOGroup group : ssoGroupList) {
					if (group.getSelected()) {
						group.validate();
						SSOGroupPeer.doInsert(group, transaction);
					}
				}

				// synchronize administrators and contacts.
				userUtilities.doSync(transaction);
				// kick all of the users out who still logon in the system
				for(Administrator admin: userUtilities.adminDeleteList)	{
					Security.removeClientSessionsForAdministratorID(admin.getAdministratorID(), transaction);
				}

				// audit log
				String groupName = "Unknown";
				try {
					// Reads back the groups just inserted in this transaction. The audit name is a
					// group's name only when exactly one is stored; otherwise it stays "Unknown".
					Criteria groupCrit = new Criteria(new Where("Selected", true));
					List<SSOGroup> groupList = SSOGroupPeer.doSelect(groupCrit, transaction);
					if (groupList.size() == 1) {
						groupName = groupList.get(0).getName();
					}

				} catch (Exception ex) {
					CommonBean.log.error("Unable to load group name: ", ex);
				}

				// Stopping removes the groups, the directory and every user synchronization task
				// in the core namespace. Each task is audited before it is deleted.
				if (mode == MODE_STOP) {
					// delete the directory and unselect all SSO groups
					// the instance "directory" is being updated by the sync(), the ID exists.
					SSOGroupPeer.doDelete(new Where("UniqueID", Where.IS_NOT_NULL), transaction);
					directory.delete(transaction);

					// delete the sync tasks
					Where whereGlobalNs = new Where("Namespace", CoreNamespace.CNS.toString());
					Where whereType = new Where("Type", CoreScheduledTaskType.Type.USER_SYNCHRONIZATION.getValue());
					List<ScheduledTask> tasks = ScheduledTaskPeer.doSelect(new Criteria(new Where(whereGlobalNs, Where.AND, whereType)), transaction);
					for (ScheduledTask task : tasks) {
						task.auditDeleted(transaction);
						task.delete(transaction);
					}

				}

				// Logs the finish event with the address and the group name as part of the same
				// transaction.
				SystemEventPeer.saveEventLogOnException(SystemEvent.Type.USER_SYNC_FINISHED, new Resource(CoreNamespace.CNS, "all.systemEvents.descriptions.userSync",
						new Object[] { serverAddress, groupName }), transaction);

				context.commit(transaction);
				// refresh the alerts.
				Alerts.poke(context);
			} catch (ValidationException ex) {
				// Any failure sets noFinish, which changes the step 6 buttons, and caches a
				// message that sends step 7 back to step 6.
				noFinish = true;
				errorMessage = ex.getMessage(locale);
				return;
			} catch (Exception ex) {
				CommonBean.log.error("Error unable to sync administrators: ", ex);
				noFinish = true;
				errorMessage = PlatformResources.ERROR_FALLBACK_UNABLE_TO_PERFORM.getString(locale);
				return;
			} finally {
				context.rollback(transaction);
				// sync the error message
				cache(ERRORMESSAGE, errorMessage);
				cache(NOFINISH, noFinish);

				if (progress != null)
					progress.setComplete();

				// release the references.
				directory = null;
				ssoGroupList = null;
				userUtilities = null;
			}
		}
	}

	public void validateDirectoryServerSetting() throws ValidationException {
		// Checks run in order and the first failure is reported. accessMethod 0 to 4 passes here,
		// although the form offers only 3 and 4. serverAcct and serverPass are dereferenced, so
		// they must not be null, and whitespace-only values are rejected.
		if (serverAddress == null || !ValidationUtilities.isValidHostnameOrIP(serverAddress, true)) {
			throw new ValidationException(new Resource(CoreNamespace.CNS, "error.invalidServerAddress"));
		}
		if (!ValidationUtilities.isValidPort(serverPort)) {
			throw new ValidationException(new Resource(CoreNamespace.CNS, "error.invalidPortNumber"));
		}
		if (accessMethod == null || accessMethod < 0 || accessMethod >= 5) {
			throw new ValidationException(new Resource(CoreNamespace.CNS, "error.invalidAccessMethod"));
		}
		if (serverAcct.trim().length() == 0) {
			throw new ValidationException(PlatformResources.ERROR_USERNAME_CAN_NOT_BE_BLANK);
		}
		if (serverPass.trim().length() == 0) {
			throw new ValidationException(PlatformResources.PASSWORD_ERROR_CANNOT_BE_BLANK);
		}
	}

	public static int getHeight() {
		// Fixed dialog height, the same value as DIALOG_DEFAULT_HEIGHT.
		return DIALOG_DEFAULT_HEIGHT;
	}

	public int getContentHeight() {
		// Fixed content height in pixels, independent of the step.
		int contentHeight = 410;
		return contentHeight;
	}

}

/*
 * Backs a list screen that shows either administrator accounts or API keys, chosen by the mode
 * request parameter, and runs delete, lock-out and unlock commands on the selected rows.
 * processRequest first checks the view right for the mode. It then sets up search columns,
 * sorting, paging and grouping, restores and saves their per-user settings under the mode's key
 * prefix, runs any command, and reloads the list. The loaded list feeds
 * SpecialAdministratorRights, whose per-row permission maps the getAdministrator...Rights methods
 * turn into JavaScript arrays for the page. Those getters therefore need processRequest to have
 * run first.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.util.ScriptingUtilities;
import com.dranotix.commoncore.webclient.helpers.AdvancedSearch2;
import com.dranotix.commoncore.webclient.helpers.Grouping2;
import com.dranotix.commoncore.webclient.helpers.Helpers2;
import com.dranotix.commoncore.webclient.helpers.IMultiColumnSearch;
import com.dranotix.commoncore.webclient.helpers.Paging2;
import com.dranotix.commoncore.webclient.helpers.Sorting2;
import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.alerts.Alerts;
import com.dranotix.manager.core.command.APIKeyDeleteCommand;
import com.dranotix.manager.core.command.AdministratorDeleteCommand;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.db.Administrator;
import com.dranotix.manager.core.db.AdministratorPeer;
import com.dranotix.manager.core.db.AdministratorRole;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.core.security.SpecialAdministratorRights;
import com.dranotix.manager.core.util.APIKeyCache;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.dranotix.ui1.BooleanGroupProvider;
import com.pelsavio.ds.platform.objects.AdminSettingKey;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.PlatformSettingsKeys;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AdministratorsBean extends ScreenBean implements IMultiColumnSearch {
	
	/**
	 * Zero selects administrator accounts and any other value selects API keys; it keeps its
	 * previous value when the request carries no mode parameter.
	 */
	protected int mode = 0;
	private List<Administrator> list = null;
	/**
	 * The search is bound to this bean as its IMultiColumnSearch; implementsASearchConverter
	 * returns false, so columns are matched only through the maps added in processRequest.
	 */
	private AdvancedSearch2<Administrator> search = new AdvancedSearch2<Administrator>(this);
	private Sorting2<Administrator> sorting = new Sorting2<Administrator>();
	private Paging2 paging = new Paging2();
	private Grouping2 grouping = new Grouping2();
	/**
	 * Built from the loaded list at the end of processRequest and null until then, so the rights
	 * getters below need a completed processRequest.
	 */
	private SpecialAdministratorRights rights = null;
	/**
	 * Static and reassigned by processRequest to match the mode, so all instances see the prefix
	 * of the last request processed.
	 */
	public static String SCREEN_SETTING_KEY = ("administrators.");
	/**
	 * Settings prefix for this bean's own request, set from the mode in processRequest.
	 */
	private String settingKey = "administrators.";
	
	/**
	 * Immutable pair of an ID and a boolean, read through getId and isCan.
	 */
	public static class IDMap {

		private Integer id;
		private boolean can;

		public IDMap(Integer aID, boolean aCan) {
			this.id = aID;
			this.can = aCan;
		}
		
		public boolean isCan() {
			return can;
		}
		
		public Integer getId() {
			return id;
		}
	}

	@Override
	public boolean processRequest() throws ModelException, AuthenticationException {
		
		// Check user permission and determine the mode
		if (!isParameterNull("mode")) {
			this.mode = getParameterAsInt("mode");
		}

		// Each mode needs its own view right, and a request without it fails before any settings
		// are read or commands run.
		if (this.mode == 0) {
			// regular Administrator mode
			if (!can(Rights.Right.ADMINISTRATOR_VIEW)) {
				throw new AuthenticationException("Invalid access, this user is not allowed to view the screen.");
			}
			// Both the static and the instance key are set so that every settings read and write
			// below uses this mode's prefix, e.g. administrators.sortColumnName versus
			// apiKeys.sortColumnName.
			SCREEN_SETTING_KEY = ("administrators.");
			this.settingKey = "administrators.";
			this.screenName = "Administrators";
		} else {
			// APIKeys mode
			if (!can(Rights.Right.API_KEY_VIEW)) {
				throw new AuthenticationException("Invalid access, this user is not allowed to view the screen.");
			}
			SCREEN_SETTING_KEY = ("apiKeys.");
			this.settingKey = "apiKeys.";
			this.screenName = "APIKeys";
		}

		if (isSingleUser()) {
			setMessage(ScreenBean.SEVERITY_LICENSE, this.rm.getString("all.singleUserLicense"));
		}
		
		// Maps each searchable column to its table and column. The role column goes through the
		// auto-joined administratorroles table, which relies on the AdministratorRole join added
		// before the select.
		this.search.addSearchColumnMap("summaryDescription", "summaryDescription");
		this.search.addSearchColumnMap("username", "administrators", "Username", Types.VARCHAR);
		this.search.addSearchColumnMap("name", "administrators", "Name", Types.VARCHAR);
		this.search.addSearchColumnMap("role", "autoJoinedAdministratorRole", "administratorroles", "Name", Types.VARCHAR);
		this.search.addSearchColumnMap("phoneNumber", "administrators", "PhoneNumber", Types.VARCHAR);
		this.search.addSearchColumnMap("mobileNumber", "administrators", "MobileNumber", Types.VARCHAR);
		this.search.addSearchColumnMap("pagerNumber", "administrators", "PagerNumber", Types.VARCHAR);
		this.search.addSearchColumnMap("emailAddress", "administrators", "EmailAddress", Types.VARCHAR);
		
		this.search.setNumberOfAdvancedSearchBars(1);

		SortingDefinitions.setSortingForAdministrators(this.sorting);
		this.grouping.setLocale(locale);
		
		// Stays empty unless persisting advanced searches is turned on, in which case the last
		// saved search for this mode is restored.
		String lastSearch = "";
		
		if (getAdministratorSettingAsBoolean(PlatformSettingsKeys.PERSIST_ADVANCED_SEARCH))
			lastSearch = getAdministratorSettingAsString(new AdminSettingKey(this.namespace, this.settingKey + "search"));

		// Fills sorting, paging, search and grouping from the request for the mainTable table,
		// falling back to the stored per-mode settings. With nothing stored, it sorts by username
		// ascending and groups by role, and it uses the user's page size.
		Helpers2.processRequest(this.request, this.sorting, this.paging, this.search, this.grouping, "mainTable", 
			getAdministratorSettingAsString(new AdminSettingKey(this.namespace, this.settingKey + "sortColumnName"), "username"), 
			getAdministratorSettingAsBoolean(new AdminSettingKey(this.namespace, this.settingKey + "sortAsc"), true), 
			getAdministratorSettingAsInt(PlatformSettingsKeys.PAGE_SIZE),
			getAdministratorSettingAsString(new AdminSettingKey(this.namespace, this.settingKey + "groupByColumnName"), "autoJoinedAdministratorRole"),
			lastSearch);
		
		// Only a change made by this request is written back, so the user's last choice sticks
		// without rewriting settings on every load.
		if (this.sorting.isChanged()) {
			setAdministratorSettingAsString(new AdminSettingKey(this.namespace, this.settingKey + "sortColumnName"), this.sorting.getColumnName());
			setAdministratorSettingAsBoolean(new AdminSettingKey(this.namespace, this.settingKey + "sortAsc"), this.sorting.isAsc());
		}
		
		if (this.grouping.isChanged()) {
			setAdministratorSettingAsString(new AdminSettingKey(this.namespace, this.settingKey + "groupByColumnName"), this.grouping.getColumnNameWithEmptyForNull());
		}

		// Saved after Helpers2.processRequest, so the stored search is the one just applied.
		if (getAdministratorSettingAsBoolean(PlatformSettingsKeys.PERSIST_ADVANCED_SEARCH))
			saveSearch(this.search, new AdminSettingKey(this.namespace, this.settingKey + "search"));
		
		// Commands run before the list is loaded so the reloaded rows already show their effect.
		if (isCommand("DELETE")) {
			try {
				// The command arguments are the IDs of the selected rows.
				Integer[] ids = this.getArgumentsAsIntegers();
				
				// The same DELETE command removes administrators or API keys depending on the
				// mode.
				if (this.mode == 0) {
					AdministratorDeleteCommand deleteCommand = new AdministratorDeleteCommand(Arrays.asList(ids), this.context);
					deleteCommand.execute();
				} else {
					APIKeyDeleteCommand deleteCommand = new APIKeyDeleteCommand(Arrays.asList(ids), this.context);
					deleteCommand.execute();
				}
			} catch (ValidationException ex) {
				setMessage(ScreenBean.Severity.ERROR, ex.getMessage(this.locale));
			} catch (AuthorizationException ae) {
				setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(this.locale));
			} catch (Exception e) {
				this.log.error("Error unable to " + "delete" + ": ", e);
				setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_DELETE.getString(this.locale));
			}
		} else if (isCommand("LOCKOUT")) {
			Integer[] ids = getArgumentsAsIntegers();
			try (TNTransaction transaction = this.context.beginTransaction()) {
				List<Administrator> administrators = com.dranotix.manager.core.db.AdministratorPeer.doSelect(new Criteria().where("AdministratorID", Where.IN, Types.INTEGER, ids), transaction);
				// Rights are worked out for just the selected rows inside the transaction. Rows
				// that canLockout rejects are skipped without a message, except the current user's
				// own row, which gets an info notice.
				SpecialAdministratorRights r = new SpecialAdministratorRights(administrators, transaction);
				
				List<Integer> administratorIDsToRemoveClientSessionsFor = new ArrayList<Integer>();
				
				for (Administrator a : administrators) {
					if (r.canLockout(a.getAdministratorID())) {
						a.setActive(false);
						
						a.save(transaction);
						a.auditLockedOut(transaction);
						administratorIDsToRemoveClientSessionsFor.add(a.getAdministratorID());
					} else if (a.getAdministratorID().equals(this.context.getUserInfo().getID())) {
						setMessage(ScreenBean.Severity.INFO, rm.getString("administrators.selfSkipped"));
					}
				}
				
				// Sessions are removed only after every row is saved, using the same transaction,
				// so they are committed together with the lockouts.
				for (Integer administratorID: administratorIDsToRemoveClientSessionsFor) {
					Security.removeClientSessionsForAdministratorID(administratorID, transaction);
				}

				this.context.commit(transaction);
				// A locked (or unlocked) API key is taken as such from now on, not once its account leaves
				// the cache.
				APIKeyCache.clear();
				
				Alerts.poke(this.context);
			} catch (Exception ex) {
				this.log.error("Error unable to " + "lock out" + ": ", ex);
				setMessage(ScreenBean.Severity.ERROR, this.rm.getString("error.unableToLockout"));
			}
		} else if (isCommand("UNLOCK")) {
			Integer[] ids = getArgumentsAsIntegers();
			try (TNTransaction transaction = this.context.beginTransaction()) {
				List<Administrator> administrators = com.dranotix.manager.core.db.AdministratorPeer.doSelect(new Criteria().where("AdministratorID", Where.IN, Types.INTEGER, ids), transaction);
				SpecialAdministratorRights r = new SpecialAdministratorRights(administrators, transaction);
				
				for (Administrator a : administrators) {
					// Unlike lock-out, rows that canUnlockout rejects are skipped with no notice
					// at all, and the failed sign-in count is reset along with the active flag.
					if (r.canUnlockout(a.getAdministratorID())) {
						a.setActive(true);
						a.setUnsuccessfulSignInAttempts(0);
						
						a.save(transaction);
						a.auditUnlocked(transaction);
					}
				}

				this.context.commit(transaction);
				// Cleared after the commit for the same reason as after a lock-out.
				APIKeyCache.clear();
				
				Alerts.poke(this.context);
			} catch (Exception ex) {
				this.log.error("Error unable to " + "unlock" + ": ", ex);
				setMessage(ScreenBean.Severity.ERROR, this.rm.getString("error.unableToUnlock"));
			}
		}

		// The list is reloaded on every request, whether or not a command ran, over a read
		// connection separate from any command transaction.
		try (TNConnection connection = this.context.beginConnection()) {
			final Criteria crit = new Criteria();

			// Mode 0 restricts the rows to administrators; any other mode restricts them to API
			// keys other than microservice API keys.
			if (this.mode == 0) {
				crit.where(Administrator.getAdministratorWhere());
			} else {
				crit.where(Administrator.getAPIKeyWhere());
				crit.and(Administrator.getNotMicroserviceAPIKeyWhere());
			}

			// Sort, page, search and grouping are applied to crit before the query, and the same
			// crit goes to postSelect afterwards.
			Helpers2.preSelect(crit, this.sorting, this.paging, this.search, this.grouping);

			// Needed for the role column and the default role grouping, both of which read
			// administratorroles.
			crit.join(AdministratorRole.class);

			this.list = com.dranotix.manager.core.db.AdministratorPeer.doSelect(crit, connection);
			
			// The signed-in flag comes from the session check per row, not from the query.
			for (Administrator a : this.list) {
				a.setSignedIn(Security.isAdministratorIDSignedIn(a.getAdministratorID(), this.context));
			}
			
			AdministratorPeer.populateSummaryFields(this.list, connection);
			
			// Icon columns have no text to group on, so each row's icon is registered with the
			// boolean it stands for. The labels are passed as the true text and then the false
			// text, e.g. Active versus Locked out for getActive.
			if (this.grouping.columnIs("lockoutIcon")) {
				BooleanGroupProvider gp = new BooleanGroupProvider("", this.rm.getString("all.active"), this.rm.getString("administrators.column.lockedOut"));

				for (Administrator admin: this.list) {
					gp.addIconToTextMap(admin.getLockoutIcon(), admin.getActive());
				}

				this.grouping.setGroupProvider(gp);
			} else if (this.grouping.columnIs("signedInIcon")) {
				BooleanGroupProvider gp = new BooleanGroupProvider("", this.rm.getString("administrators.column.signedIn"), this.rm.getString("all.notText") + " " + this.rm.getString("administrators.column.signedIn"));

				for (Administrator admin: this.list) {
					// Signed-in state is checked again through Security rather than read from the
					// flag set above.
					gp.addIconToTextMap(admin.getSignedInIcon(), Security.isAdministratorIDSignedIn(admin.getAdministratorID(), this.context));
				}

				this.grouping.setGroupProvider(gp);
			} else if (this.grouping.columnIs("mfaEnabledIcon")) {
				BooleanGroupProvider gp = new BooleanGroupProvider("", this.rm.getString("administrators.column.mfaEnabled"), this.rm.getString("all.notText") + " " + this.rm.getString("administrators.column.mfaEnabled"));

				for (Administrator admin: this.list) {
					gp.addIconToTextMap(admin.getMfaEnabledIcon(), admin.getMfaType().isEnabled());
				}

				this.grouping.setGroupProvider(gp);
			} else if (this.grouping.columnIs("passwordExpiredIcon")) {
				BooleanGroupProvider gp = new BooleanGroupProvider("", this.rm.getString("administrators.column.passwordExpired"), this.rm.getString("all.notText") + " " + this.rm.getString("administrators.column.passwordExpired"));

				for (Administrator admin: this.list) {
					gp.addIconToTextMap(admin.getPasswordExpiredIcon(), admin.getSummaryPasswordExpired());
				}

				this.grouping.setGroupProvider(gp);
			}
			
			Helpers2.postSelect(this.list, crit, this.sorting, this.paging, this.search, this.grouping, this.context);
			
			// Rights cover exactly the rows shown, which is what the rights getters below expose.
			this.rights = new SpecialAdministratorRights(list, connection);

			return true;
		} catch (Exception ex) {
			// Any load failure, including in the rights lookup, surfaces as a ModelException
			// rather than a screen message.
			throw new ModelException("Error loading data", ex);
		}
	}

	public int getMode() {
		return this.mode;
	}
	
	public List<Administrator> getList() {
		return this.list;
	}

	public Sorting2<Administrator> getSorting() {
		return this.sorting;
	}

	public AdvancedSearch2<Administrator> getSearch() {
		return this.search;
	}

	public Paging2 getPaging() {
		return this.paging;
	}

	public Grouping2 getGrouping() {
		return this.grouping;
	}
	
	public String getSettingKey() {
		return this.settingKey;
	}

	/**
	 * Each rights getter returns JavaScript that declares variableName as an array built from one
	 * per-administrator map of the rows loaded by processRequest.
	 */
	public String getAdministratorSetPasswordRights(String variableName) {
		return ScriptingUtilities.convertMapToJavascriptArray(variableName, this.rights.getAdministratorSetPasswordRights());
	}

	public String getAdministratorLockoutRights(String variableName) {
		return ScriptingUtilities.convertMapToJavascriptArray(variableName, this.rights.getAdministratorLockoutRights());
	}

	public String getAdministratorUnlockoutRights(String variableName) {
		return ScriptingUtilities.convertMapToJavascriptArray(variableName, this.rights.getAdministratorUnlockoutRights());
	}

	public String getAdministratorDeleteRights(String variableName) {
		return ScriptingUtilities.convertMapToJavascriptArray(variableName, this.rights.getAdministratorDeleteRights());
	}

	public String getAdministratorUpdateRights(String variableName) {
		return ScriptingUtilities.convertMapToJavascriptArray(variableName, this.rights.getAdministratorUpdateRights());
	}

	public boolean implementsASearchConverter() {
		return false;
	}

	public boolean isSingleUser() {
		return ManagerGlobals.isSingleUser();
	}
	
	public boolean isActiveDirectoryDisabled() {
		return ManagerGlobals.isActiveDirectoryDisabled();
	}
	
	public boolean isAllowSyncWithDirectories() {
		// Single-user and directory flags come from ManagerGlobals and need no request state,
		// unlike the rights getters.
		if (context.isT0()) {
			// T0 always allows it.
			return true;
		} else {
			// Other tenants follow the T0 system setting.
			return Settings.loadT0SystemSettingFromT0AsBoolean(SystemSettingEditable.allowSyncWithDirectories);
		}
	}
}

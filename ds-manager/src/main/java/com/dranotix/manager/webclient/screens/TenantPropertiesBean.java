package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.images.SparkLine;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.util.CommaSpaceSeparatedStringBuilder;
import com.dranotix.commoncore.util.DateUtilities;
import com.dranotix.commoncore.util.FileUtilities;
import com.dranotix.commoncore.util.StringUtilities;
import com.dranotix.commoncore.webclient.util.AdvancedHttpServletRequest;
import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.command.TenantSaveCommand;
import com.dranotix.manager.core.db.Administrator;
import com.dranotix.manager.core.db.AdministratorPeer;
import com.dranotix.manager.core.db.AdministratorRole;
import com.dranotix.manager.core.db.ManagerNodePeer;
import com.dranotix.manager.core.db.SystemEvent;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.db.Tenant;
import com.dranotix.manager.core.db.TenantDatabaseUsage;
import com.dranotix.manager.core.db.TenantDatabaseUsagePeer;
import com.dranotix.manager.core.db.TenantFeatureState;
import com.dranotix.manager.core.db.TenantFeatureStatePeer;
import com.dranotix.manager.core.db.TenantPeer;
import com.dranotix.manager.core.db.TenantStats;
import com.dranotix.manager.core.db.TenantStatsPeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.core.security.AccessType;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.core.util.LocaleUtilities;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.manager.webclient.screens.widgets.AveragingSampler;
import com.dranotix.manager.webclient.screens.widgets.TenantDisplayInfo;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.dranotix.ui1.encoding.EncodingUtilities;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.IVoidCallback;
import com.pelsavio.ds.platform.objects.ModuleCode;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.ThingsByNamespace;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.T0Session;
import com.pelsavio.ds.platform.objects.mt.T0Transaction;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TenantFeature;
import com.pelsavio.ds.platform.objects.mt.TenantState;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.ds.platform.rest.utils.MultiTenantHelper;
import com.pelsavio.manager.core.messaging.ManagerMessages;
import com.pelsavio.manager.mt.TenantFeatureStateEvaluator;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Screen bean for the tenant properties dialog, usable only from the T0 context by users with
 * VIEW_TENANTS. Each request reloads the tenant and its tabs. On postback it then handles SAVE or
 * AUTHENTICATEAS, and finally builds the statistics sparklines.
 */
public class TenantPropertiesBean extends ScreenBean {
	// The default width and height for when this page opens in its own window
	public static final int DIALOG_DEFAULT_WIDTH = 800;
	public static final int DIALOG_DEFAULT_HEIGHT = 710;

	private Tenant theTenant = null;
	private boolean canEditGeneralProperties = false;
	private boolean canEditModules = false;
	private boolean canEditFeatures = false;
	private boolean canEditDBServers = false;
	private boolean canEnableDemoMode = false;
	private int demoModeTenantCount = 0;
	private int maxDemoModeTenants = 0;
	private String databaseServerLink = null;
	private List<Module> modules = null;

	// 1 = 7 days, 2 = 24 hours
	private int timescale = 2;
	private Date to;
	private Date from;
	private int hoursPerBucket = 1;
	private List<Administrator> primaryContacts = null;

	/**
	 * These suffixes are spliced into getter names looked up by reflection in
	 * renderTenantStatsGraph. For example, "Job" resolves to TenantStats.getTotalJobCount and
	 * Tenant.getSummaryTotalJobs. Renaming a constant or a getter therefore fails only at run
	 * time, with NoSuchMethodException.
	 */
	private final static String JOBS_STATS = "Job";
	private final static String LOGINS_STATS = "Login";
	private final static String SECURITYEVENTS_STATS = "SecurityEvent";
	private final static String SYSYEMEVENTS_STATS = "SystemEvent";

	private DBSizeDisplayInfo dBSizeDisplayInfo = null;
	private DisplayInfo jobsDisplayInfo = null;
	private DisplayInfo loginsDisplayInfo = null;
	private DisplayInfo securityEventsDisplayInfo = null;
	private DisplayInfo systemEventsDisplayInfo = null;

	private List<TenantTab> tabList = new ArrayList<TenantTab>();

	private List<TenantFeature> enableableFeatures = new ArrayList<TenantFeature>();
	private List<TenantFeature> disableableFeatures = new ArrayList<TenantFeature>();
	private List<String> enabledFeatures = new ArrayList<String>();
	private List<String> disabledFeatures = new ArrayList<String>();

	@Override
	public boolean processRequest() throws ModelException, AuthenticationException {
		if (context.isT0() == false || can(Rights.Right.VIEW_TENANTS) == false) {
			throw new AuthenticationException("Invalid access, this user is not allowed to view the screen.");
		}
		if (isMultiTenantReady() == false) {
			throw new ModelException(rm.getString("error.tenant.multiTenantIsNotReady"));
		}
		Integer tenantID = getParameterAsInteger("tenantID");
		
		loadData(tenantID);

		boolean featuresChanged = false;
		if (isPostback()) {
			for (TenantTab tenantTab : tabList) {
				tenantTab.onPostback(this, theTenant, request, context);
			}

			if (isCommand("SAVE")) {
				if (context.isT0() == false) {
					throw new ModelException("Invalid request to authenticate as a tenant.");
				}

				try {
					try (T0Transaction t0Transaction = context.beginT0Transaction()) {
						// A section is saved only when the user holds its right and the posted
						// flag matches that right. Any mismatch in either direction turns the
						// section off for this save. A user lacking the right starts at false here
						// and stays false whatever the form posts.
						boolean newCanEditTenantGeneralProperties = canEditGeneralProperties;
						boolean newCanEditTenantModules = canEditModules;
						boolean newCanEditTenantFeatures = canEditFeatures;

						if (getParameterAsBoolean("canEditGeneralProperties") != canEditGeneralProperties) {
							newCanEditTenantGeneralProperties = false;
						}
						if (getParameterAsBoolean("canEditModules") != canEditModules) {
							newCanEditTenantModules = false;
						}
						if (getParameterAsBoolean("canEditFeatures") != canEditFeatures) {
							newCanEditTenantFeatures = false;
						}

						// User inputs
						String description = getParameterAsString("description");
						String tenantName = getParameterAsString("name");
						String localeString = getParameterAsString("locale");
						String timeZoneID = getParameterAsString("timezone");
						Integer state = getParameterAsInteger("state");
						boolean demoMode = getParameterAsBoolean("demomode");
						boolean allModulesVisible = getParameterAsBoolean("allModulesVisible");
						String[] modulesVisible = request.getParameterValues("modulesVisible");
						boolean hideUnlicensedModules = getParameterAsBoolean("hideUnlicensedModules");

						// Validate each tenant property tab
						for (TenantTab tenantTab : tabList) {
							// Every tab is validated before any tab's onSave runs. A
							// ValidationException from any tab therefore leaves all tabs unsaved
							// and the commit below unreached.
							tenantTab.doValidate(theTenant, rm, t0Transaction);
						}

						// Do anything that each tenant tab needs to do on save
						for (TenantTab tenantTab : tabList) {
							tenantTab.onSave(theTenant, request, t0Transaction);
						}

						if (newCanEditTenantGeneralProperties) {
							// The locale is expected as language_country, e.g. "en_US" gives
							// language "en" and country "US".
							String[] localeArray = localeString.split("_");
							String language = localeArray[0];
							String country = localeArray[1];

							if (log.isDebugEnabled()) {
								log.debug("Tenant (" + StringUtilities.sanitizeUserInputForLog(tenantName)
										+ ") switching to " + StringUtilities.sanitizeUserInputForLog(language) + "_"
										+ StringUtilities.sanitizeUserInputForLog(country));
							}

							// set state
							Integer oldState = theTenant.getState();
							// check if state needs to be changed
							if (isStateChangable() && !oldState.equals(state)) {
								theTenant.setState(TenantState.getState(state));
								// run callbacks
								TenantSaveCommand.TenantStateChangeCallbackData cbd = new TenantSaveCommand.TenantStateChangeCallbackData(theTenant,
										this.context.getUserInfo().getUsername(), t0Transaction);
								for (IVoidCallback<TenantSaveCommand.TenantStateChangeCallbackData, SQLException> cb : registeredStateChangeCallbacks
										.getAll()) {
									cb.performVoidCallback(cbd);
								}
							}

							theTenant.setDescription(description);
							theTenant.setLanguage(language);
							theTenant.setCountry(country);
							theTenant.setTimeZone(timeZoneID);
						}

						if (newCanEditTenantModules) {
							// The demo quota is checked only when turning demo mode on. A tenant
							// already in demo mode keeps it even when the count has reached the
							// maximum.
							if (demoMode && !theTenant.getDemoMode() && !canEnableDemoMode) {
								throw new ValidationException(
										new Resource(CoreNamespace.CNS, "tenantProperties.error.demoModeNotAllowed"));
							}
							// Set the fields
							theTenant.setDemoMode(demoMode);
							theTenant.setAllModulesVisible(allModulesVisible);
							theTenant.setModulesVisible(modulesVisible);
							theTenant.setHideUnlicensedModules(hideUnlicensedModules);
						}

						theTenant.validate();
						theTenant.save(t0Transaction);
						theTenant.auditUpdated(t0Transaction);

						// Feature states are reconciled after the tenant row is saved but inside
						// the same transaction.
						if (newCanEditTenantFeatures) {
							featuresChanged = reconcileFeatureStates(t0Transaction);
						}

						// The opener is notified only after a successful commit. Any exception
						// above skips both the commit and the notification.
						context.commit(t0Transaction);
						onloadPostOpener("TENANT_SAVED", String.valueOf(tenantID));
						// The "CLOSE" argument closes the dialog after saving. Otherwise the page
						// stays open with its changed flag cleared.
						if ("CLOSE".equals(getArgumentsAsString())) {
							onloadClose();
						} else {
							setChanged(false);
						}
					} catch (ValidationException ex) {
						setMessage(SEVERITY_ERROR, ex.getMessage(locale));
					} catch (Exception ex) {
						log.error("Unable to save: ", ex);
						// A missing or zero tenant ID is treated as a new tenant, matching
						// isNew(), so the "unable to create" message is shown instead.
						if (tenantID == null || tenantID.intValue() == 0) {
							setMessage(Severity.ERROR,
									PlatformResources.ERROR_FALLBACK_UNABLE_TO_CREATE_NEW.getString(locale));
						} else {
							setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_SAVE.getString(locale));
						}
					}
				} finally {
					// The tenant cache is reloaded whether the save succeeded or failed. A reload
					// error is only logged so it does not replace the save outcome or message.
					try {
						Tenants.reloadAndRebalanceIfNeeded(true);
					} catch (SQLException e) {
						log.warn("Unable to reload the tenant cache", e);
					}
				}
			}

			else if (isCommand("AUTHENTICATEAS")) {
				// The sign-in right is checked again on the server, independent of whether the
				// button was rendered.
				if (canSignInAsTenant() == false) {
					throw new ModelException("Invalid request to authenticate as a tenant.");
				}
				try {
					Security.authenticateAs(request, response, tenantID, AccessType.GUI, context);
					// The response is a minimal UTF-8 page that sends the opener's top window to
					// the application and closes this popup. Returning false below stops the bean
					// from rendering its own page over it.
					Writer out = new BufferedWriter(
							new OutputStreamWriter(response.getOutputStream(), "UTF-8"));
					out.write("<html>");
					out.write("<script type=\"text/javascript\">");
					out.write("window.opener.top.location.href='Application.screen?';");
					out.write("window.close();");
					out.write("</script>");
					out.write("</html>");
					out.flush();

					return false; // don't load the rest
				} catch (Exception ex) {
					log.error("Error unable to autheticate as: ", ex);
					setMessage(Severity.ERROR,
							PlatformResources.ERROR_UNABLE_TO_AUTHENTICATE_AS.getString(locale));
				}
			}
		}

		// When the dialog is closing, its statistics are never shown, so they are not loaded.
		if (isClosing() == false) {
			processDisplayInfo();	
		}		

		// Reload the enabled/disabled features
		if (featuresChanged) {
			try (T0Connection t0Connection = context.beginT0Connection()) {
				loadFeatureStates(tenantID, t0Connection);
			} catch (SQLException ex) {
				throw new ModelException("Error loading feature states", ex);
			}
		}

		return true;
	}

	private void loadData(Integer tenantID) throws ModelException {
		// Falls back to 2 (24 hours) when the administrator has no saved timescale. Any value
		// other than 1 gets the 24-hour range.
		timescale = getAdministratorSettingAsInt(TenantsBean.ADMIN_SETTING_TIMESCALE, 2);

		to = DateUtilities.getNow();
		// The week view uses 3-hour buckets and the day view 1-hour buckets. The same range and
		// bucket width feed every sampler in processDisplayInfo.
		if (timescale == 1) {
			from = DateUtilities.getOneWeekAgo(to);
			hoursPerBucket = 3;
		} else {
			from = DateUtilities.get24HoursAgo(to);
			hoursPerBucket = 1;
		}
		
		T0Connection t0Connection = null;
		// Rights are read on every request, before any postback handling compares them with the
		// posted flags.
		canEditGeneralProperties = can(Rights.Right.EDIT_TENANT_GENERAL_PROPERTIES);
		canEditModules = can(Rights.Right.EDIT_TENANT_MODULES);
		canEditFeatures = can(Rights.Right.EDIT_TENANT_FEATURES);
		canEditDBServers = can(Rights.Right.CREATE_AND_EDIT_TENANT_DATABASE_SERVERS);
		try {
			t0Connection = context.beginT0Connection();

			theTenant = TenantPeer.retrieveByPK(tenantID, t0Connection);
			theTenant.populateSummaryFields(rm, from, DateUtilities.getNow(),
					ManagerNodePeer.doSelectManagerMap(new Criteria(), t0Connection), 65535, null,
					t0Connection);

			// Integer.MIN_VALUE stands in for a tenant without a database server, so the link
			// string is still built. The link opens a 460 by 710 window.
			int databaseServerId = Integer.MIN_VALUE;
			if (theTenant.getDatabaseServerID() != null) {
				databaseServerId = theTenant.getDatabaseServerID().intValue();
			}
			databaseServerLink = "windowOpen('TenantsDatabaseServerProperties.screen?tenantDatabaseServerID="
					+ databaseServerId + "', true, " + TenantsDatabaseServerPropertiesBean.DIALOG_DEFAULT_WIDTH + ", "
					+ TenantsDatabaseServerPropertiesBean.DIALOG_DEFAULT_HEIGHT + ");";

			demoModeTenantCount = TenantPeer.doCount(Tenant.DEMOMODE.eq(true), t0Connection);
			maxDemoModeTenants = Settings.loadSystemSettingAsInt(SystemSettingEditable.maxDemoModeTenantCount,
					t0Connection);
			// Strictly less than: with a maximum of 5 and 5 demo tenants already, enabling is
			// refused. A maximum of 0 refuses it always.
			canEnableDemoMode = demoModeTenantCount < maxDemoModeTenants;

			modules = new ArrayList<Module>();
			// Only protection modules that are visible when never licensed are offered.
			// checkDefaultHideModules then removes the default-hidden ones.
			for (ModuleCode mc : ModuleCode.getAllProtection()) {
				boolean isVisible = ManagerGlobals.isVisibleWhenNeverLicensed(mc, context);
				if (!isVisible) {
					continue;
				}

				Module m = new Module();
				m.name = mc.getResource().getString(locale);
				m.code = mc.getModuleCodeString();
				modules.add(m);
			}
			checkDefaultHideModules();

		} catch (Exception ex) {
			// Any failure while loading, including a missing tenant, surfaces as a ModelException
			// and the page is not built.
			throw new ModelException("Error loading data", ex);
		} finally {
			context.close(t0Connection);
		}

		// Primary contacts are read from the tenant's own database only in these three states. In
		// any other state getContactList returns null.
		TenantState theTenantState = theTenant.getStateAsTenantState();
		if (theTenantState.equals(TenantState.ACTIVE) || theTenantState.equals(TenantState.SUSPENDED)
				|| theTenantState.equals(TenantState.CONFIRMATION_REQUIRED)) {
			Context tnSysContext = null;
			try {
				// The outer catch covers failure to obtain the tenant context. The inner one
				// covers failure to connect or query.
				tnSysContext = Tenants.getTenantSystemContext(tenantID);
				TNConnection tnConnection = null;
				try {
					tnConnection = tnSysContext.beginConnection();
					Criteria crit = new Criteria();
					// Selects administrators flagged as primary contact, joined with their roles.
					crit.where("PrimaryContact", true);
					crit.join(AdministratorRole.class);
					primaryContacts = AdministratorPeer.doSelect(crit, tnConnection);
				} catch (SQLException ex) {
					throw new ModelException("Error loading primary contact", ex);
				} finally {
					tnSysContext.close(tnConnection);
				}
			} catch (SQLException ex) {
				throw new ModelException("Error loading primary contact", ex);
			}
		}

		// Fresh tab instances are built per request from the registered factories. A factory
		// returning null leaves its tab out. Each kept tab gets onLoad before any postback reaches
		// it.
		tabList = new ArrayList<TenantTab>();
		for (TenantTab factory : getPropertiesTabList()) {
			TenantTab tenantTab = factory.getInstance();
			if (tenantTab != null) {
				tabList.add(tenantTab);
				tenantTab.onLoad(this, theTenant, coreRM, context);
			}
		}

		// Load features that can be enabled or disabled
		for (TenantFeature tenantFeature : TenantFeature.getAllFeatures()) {
			if (tenantFeature.getFeatureOptions() == TenantFeature.FeatureOptions.CAN_BE_ENABLED) {
				enableableFeatures.add(tenantFeature);
			} else if (tenantFeature.getFeatureOptions() == TenantFeature.FeatureOptions.CAN_BE_DISABLED) {
				disableableFeatures.add(tenantFeature);
			}
		}

		// Load the lists of enabled and disabled features
		try (T0Connection featureConnection = context.beginT0Connection()) {
			loadFeatureStates(tenantID, featureConnection);
		} catch (SQLException ex) {
			throw new ModelException("Error loading feature states", ex);
		}
	}

	private void checkDefaultHideModules() {
		// The setting is a comma-separated list of module codes, each compared exactly against
		// Module.code. No trimming is done, so a space after a comma keeps that entry from
		// matching.
		String[] defaultHideModules = Settings.loadT0SystemSettingFromT0AsString(SystemSettingHidden.tenantDefaultHideModules).split(",");
		if (defaultHideModules != null && defaultHideModules.length > 0 && modules != null && modules.size() > 0) {
			for (String hideModule : defaultHideModules) {
				modules = modules.stream()
				        .filter(module -> !hideModule.equals(module.getCode()))
				        .collect(Collectors.toList());
			}
		}
	}

	/**
	 * Rebuilds both name lists from the evaluator. Clearing first makes repeated calls replace the
	 * lists instead of appending. A feature in neither state is left out of both.
	 */
	private void loadFeatureStates(Integer tenantID, T0Session t0Session) throws SQLException {
		// Load the lists of enabled and disabled features
		enabledFeatures.clear();
		disabledFeatures.clear();

		TenantFeatureStateEvaluator evaluator = TenantFeatureStateEvaluator.getInstance();
		for (TenantFeature tenantFeature : TenantFeature.getAllFeatures()) {
			TenantFeatureState.FeatureState featureState = evaluator.getFeatureStateForTenant(tenantFeature, tenantID,
					t0Session);
			if (featureState == TenantFeatureState.FeatureState.ENABLED) {
				enabledFeatures.add(tenantFeature.getFeatureName());
			} else if (featureState == TenantFeatureState.FeatureState.DISABLED) {
				disabledFeatures.add(tenantFeature.getFeatureName());
			}
		}
	}

	/**
	 * Applies the posted checkboxes to the stored feature rows within the caller's transaction.
	 * Returns true only when at least one row was saved or deleted. An unticked group posts no
	 * values, so its array is null.
	 */
	private boolean reconcileFeatureStates(T0Session t0Session) throws SQLException {
		boolean result = false;
		TenantFeatureStateEvaluator evaluator = TenantFeatureStateEvaluator.getInstance();
		Integer tenantId = theTenant.getTenantID();

		// Get the lists of features that the user checkboxed
		String[] enableFeatures = request.getParameterValues("enableFeatures");
		String[] disableFeatures = request.getParameterValues("disableFeatures");

		// Get the list of feature states that have been saved in the DB
		Criteria criteria = new Criteria();
		criteria.where("TenantID", tenantId);
		List<TenantFeatureState> featureStates = TenantFeatureStatePeer.doSelect(criteria, t0Session);

		// Reconcile features that can be enabled
		List<TenantFeatureState> statesToSave = new ArrayList<TenantFeatureState>();
		List<TenantFeatureState> statesToDelete = new ArrayList<TenantFeatureState>();
		// Both passes share featureStates and the two output lists, so the saves and deletes from
		// both are applied together below.
		evaluator.reconcileStates(tenantId, enableFeatures, TenantFeatureState.FeatureState.ENABLED, featureStates,
				statesToSave, statesToDelete);
		// Reconcile features that can be disabled
		evaluator.reconcileStates(tenantId, disableFeatures, TenantFeatureState.FeatureState.DISABLED, featureStates,
				statesToSave, statesToDelete);

		// Save any new feature states to the DB
		for (TenantFeatureState featureState : statesToSave) {
			// New rows are saved before old ones are deleted.
			featureState.save(t0Session);
		}

		// Delete old feature states from the DB
		for (TenantFeatureState featureState : statesToDelete) {
			featureState.delete(t0Session);
		}

		// The event, evaluator reset, broadcast and reload happen only on a real change, and
		// before the caller commits.
		if (statesToSave.size() > 0 || statesToDelete.size() > 0) {
			// Log a system event
			String enabled = buildFeatureNames(enableFeatures);
			String disabled = buildFeatureNames(disableFeatures);
			SystemEventPeer.saveEvent(SystemEvent.Type.TENANT_FEATURES_UPDATED, Tenant.class, getTenantID(), getName(),
					new Resource(CoreNamespace.CNS, "all.systemEvents.descriptions.tenantFeaturesUpdated",
							new Object[] { enabled, disabled }),
					context);

			// Reset the evaluator
			evaluator.reset();

			// Broadcast that the tenant features changed
			ManagerMessages.broadcast(ManagerMessages.Type.NOTIFY_TENANTS_FEATURES_CHANGED, context);

			// Reload the enabled/disabled features
			loadFeatureStates(tenantId, t0Session);

			result = true;
		}
		return result;
	}

	/**
	 * Returns the localized display names joined with comma and space. A null array gives an empty
	 * result, and names with no matching feature are skipped.
	 */
	private String buildFeatureNames(String[] feature) {
		CommaSpaceSeparatedStringBuilder sb = new CommaSpaceSeparatedStringBuilder();
		if (feature != null) {
			for (String featureName : feature) {
				TenantFeature f = TenantFeature.getFeatureByName(featureName);
				if (f != null) {
					sb.append(f.getDisplayName().getString(locale));
				}
			}
		}
		return sb.toString();
	}

	public boolean isNew() {
		// Reads the request parameter rather than the loaded tenant, so it reflects the ID the
		// page was opened with.
		Integer tenantID = getParameterAsInteger("tenantID");
		return (tenantID == null || tenantID.intValue() == 0);
	}

	public Integer getTenantID() {
		return theTenant.getTenantID();
	}

	public String getTenantIDAsString() {
		return String.valueOf(theTenant.getTenantID());
	}

	public String getName() {
		return theTenant.getName();
	}

	public String getDescription() {
		return theTenant.getDescription();
	}

	public String getGuid() {
		return theTenant.getGuid();
	}

	public Integer getState() {
		return theTenant.getState();
	}

	public boolean isStateChangable() {
		// True only for ACTIVE, SUSPENDED and CONFIRMATION_REQUIRED. The same three states gate
		// contact loading in loadData.
		if (getState() != TenantState.ACTIVE.getStateCode() && getState() != TenantState.SUSPENDED.getStateCode()
				&& getState() != TenantState.CONFIRMATION_REQUIRED.getStateCode()) {
			return false;
		} else {
			return true;
		}
	}

	public String getStateAsString() {
		return String.valueOf(theTenant.getState());
	}

	public boolean canEditGeneral() {
		return canEditGeneralProperties;
	}

	public boolean canEditModules() {
		return canEditModules;
	}

	public boolean canEditFeatures() {
		return canEditFeatures;
	}

	/**
	 * @return If the user may create and edit tenant database servers.
	 */
	public boolean canEditDBServers() {
		return canEditDBServers;
	}
	
	/**
	 * For use by the Instant Access button.
	 * 
	 * @return If the user may authenticate as this tenant.
	 */
	public boolean canSignInAsTenant() {
		return TenantsBean.canSignInAsTenant(theTenant.getTenantID(), context);
	}

	public String getStateOptions() {
		// ACTIVE, SUSPENDED and SUSPENDED_DB_LOCKED are always offered. CONFIRMATION_REQUIRED is
		// offered only while the tenant is in that state, so it cannot be chosen from another
		// state.
		List<TenantState> allTenantState = new ArrayList<TenantState>();
		allTenantState.add(TenantState.ACTIVE);
		allTenantState.add(TenantState.SUSPENDED);
		allTenantState.add(TenantState.SUSPENDED_DB_LOCKED);
		if (getState().equals(TenantState.CONFIRMATION_REQUIRED.getStateCode())) {
			allTenantState.add(TenantState.CONFIRMATION_REQUIRED);
		}

		StringBuffer sb = new StringBuffer();
		for (TenantState tenantState : allTenantState) {
			if (getState() == tenantState.getStateCode()) {
				// Both the value and the label are HTML-encoded before being placed into the
				// markup.
				sb.append(String.format("<option value=\"%s\" selected=\"true\">%s</option>",
						EncodingUtilities.encodeHTML(String.valueOf(tenantState.getStateCode())),
						EncodingUtilities.encodeHTML(rm.getString("tenantProperties.state." + tenantState.getStateCode()))));
			} else {
				sb.append(String.format("<option value=\"%s\">%s</option>",
						EncodingUtilities.encodeHTML(String.valueOf(tenantState.getStateCode())),
						EncodingUtilities.encodeHTML(rm.getString("tenantProperties.state." + tenantState.getStateCode()))));
			}
		}
		return sb.toString();
	}

	public String getLanguage() {
		return theTenant.getLanguage();
	}

	public String getCountry() {
		return theTenant.getCountry();
	}

	public String getLocale() {
		return theTenant.getLanguage() + "_" + theTenant.getCountry();
	}

	public String getLanguageOptions() {
		return LocaleUtilities.getLocaleOptionsByUserLocale(getLocale(), context);
	}

	public String getTimeZoneID() {
		return theTenant.getTimeZone().getID();
	}

	public boolean isDemoMode() {
		return theTenant.getDemoMode();
	}

	public boolean isHideUnlicensedModules() {
		return theTenant.isHideUnlicensedModules();
	}

	public boolean isAllModulesVisible() {
		return theTenant.isAllModulesVisible();
	}

	public String[] getCheckedModules() {
		// With all modules visible, every listed module code is returned, after default-hidden
		// modules are removed. The order comes from a HashSet and is not fixed.
		if (theTenant.isAllModulesVisible()) {
			HashSet<String> allModules = new HashSet<String>();
			for (Module m : modules) {
				allModules.add(m.code);
			}
			return allModules.toArray(new String[0]);
		}

		return theTenant.getModulesVisible().toArray(new String[0]);
	}

	public String getDatabaseName() {
		return theTenant.getDatabaseName();
	}

	public int getDatabaseServerID() {
		return theTenant.getDatabaseServerID().intValue();
	}

	/**
	 * @return The link for the database server.
	 */
	public String getDatabaseServerLink() {
		return databaseServerLink;
	}

	@Override
	public String getTitle() {
		return rm.format("tenantProperties.title", new Object[] { theTenant.getName() });
	}

	public boolean isT0Context() {
		return context.isT0();
	}

	public boolean isMultiTenantReady() {
		return MultiTenantHelper.isMultiTenantReady(context);
	}

	public boolean canEnableDemoMode() {
		return canEnableDemoMode;
	}

	public Integer getNumberOfDemoModeTenants() {
		return demoModeTenantCount;
	}

	public Integer getMaximumDemoModeTenants() {
		return maxDemoModeTenants;
	}

	public List<TenantTab> getTabList() {
		return tabList;
	}

	public TenantTab getTab(String prefix) {
		// Returns the first tab whose prefix matches exactly, or null when none does.
		for (TenantTab tenantTab : tabList) {
			if (tenantTab.getPrefix().equals(prefix)) {
				return tenantTab;
			}
		}
		return null;
	}

	/**
	 * Builds the size and activity sparklines for the chosen range. Any failure is only logged, so
	 * some display infos may stay null and the page still renders.
	 */
	private void processDisplayInfo() {
		T0Connection t0Connection = null;
		try {
			t0Connection = context.beginT0Connection();
			Criteria criteria = new Criteria();
			criteria.where("TenantID", getTenantID());
			criteria.where(Where.AND,
					new Where("tenantdbusage", "Time", Where.GREATER_THAN_OR_EQUAL_TO, Types.TIMESTAMP, from));

			List<TenantDatabaseUsage> usages = TenantDatabaseUsagePeer.doSelect(criteria, t0Connection);

			AveragingSampler dbSizeSampler = new AveragingSampler(from, to, hoursPerBucket);
			for (TenantDatabaseUsage aUsage : usages) {
				dbSizeSampler.addSample(aUsage.getTime(), aUsage.getDatabaseSize());
			}
			SparkLine dbSizeSparkLine = getInlineSparkLine();
			float[] dbSizeValues = dbSizeSampler.getValues(AveragingSampler.InterpolationMode.AFTER_FIRST_SAMPLE, true,
					2);
			dbSizeSparkLine.setValues(dbSizeValues);
			dbSizeSparkLine.setShowFinalDot(true);

			// If there is no database usage data for this tenant, use a single entry with database size 0
			if(usages.isEmpty()){
				TenantDatabaseUsage aUsage = new TenantDatabaseUsage();
				aUsage.setDatabaseSize(0L);
				aUsage.setTenantID(theTenant.getTenantID());
				aUsage.setTime(new Date());
				usages.add(aUsage);
			}

			// The last element of the list is shown as the current size.
			dBSizeDisplayInfo = new DBSizeDisplayInfo(usages.get(usages.size() - 1), dbSizeSparkLine, rm, context);
			
			criteria = new Criteria();
			criteria.where("TenantID", getTenantID());
			criteria.where(Where.AND,
					new Where("tenantstats", "StartDate", Where.GREATER_THAN_OR_EQUAL_TO, Types.TIMESTAMP, from));
			List<TenantStats> statsList = TenantStatsPeer.doSelect(criteria, t0Connection);

			jobsDisplayInfo = renderTenantStatsGraph(statsList, JOBS_STATS);
			loginsDisplayInfo = renderTenantStatsGraph(statsList, LOGINS_STATS);
			securityEventsDisplayInfo = renderTenantStatsGraph(statsList, SECURITYEVENTS_STATS);
			systemEventsDisplayInfo = renderTenantStatsGraph(statsList, SYSYEMEVENTS_STATS);

		} catch (Exception ex) {
			log.error("Could load data needed for the screen for tenant id: " + getTenantID(), ex);
		} finally {
			context.close(t0Connection);
		}
	}

	/**
	 * Builds one activity sparkline by calling getTotal<statsName>Count on each stats row. Rows
	 * for other tenants are skipped. The summary total comes from getSummaryTotal<statsName>s as a
	 * String and is parsed as a Long, so a non-numeric summary throws NumberFormatException into
	 * processDisplayInfo's catch.
	 */
	private DisplayInfo renderTenantStatsGraph(List<TenantStats> statsList, String statsName)
			throws IOException, Exception, NumberFormatException {
		AveragingSampler sampler = new AveragingSampler(from, to, hoursPerBucket);

		Method getTotalCountMethod = TenantStats.class.getDeclaredMethod("getTotal" + statsName + "Count");
		for (TenantStats ts : statsList) {
			if (ts.getTenantID().equals(getTenantID())) {
				// The reflected getter is expected to return an Integer. Any other return type
				// fails the cast here.
				Integer statsValue = (Integer) getTotalCountMethod.invoke(ts);
				sampler.addSample(ts.getStartDate(), statsValue.longValue());
			}
		}

		SparkLine sparkLine = getInlineSparkLine();
		float[] values = sampler.getValues(AveragingSampler.InterpolationMode.NONE, false,
				2);
		sparkLine.setValues(values);

		Method getSummaryCountMethod = Tenant.class.getDeclaredMethod("getSummaryTotal" + statsName + "s");
		String summaryValue = (String) getSummaryCountMethod.invoke(theTenant);
		DisplayInfo displayInfo = new DisplayInfo(getTenantID(), new Long(summaryValue), sparkLine, rm);
		displayInfo.renderGraph(context);
		return displayInfo;
	}

	public DBSizeDisplayInfo getTenantDBSizeDisplayInfo() {
		return dBSizeDisplayInfo;
	}

	public DisplayInfo getTenantJobsDisplayInfo() {
		return jobsDisplayInfo;
	}

	public DisplayInfo getTenantLoginsDisplayInfo() {
		return loginsDisplayInfo;
	}

	public DisplayInfo getTenantSecurityEventsDisplayInfo() {
		return securityEventsDisplayInfo;
	}

	public DisplayInfo getTenantSystemEventsDisplayInfo() {
		return systemEventsDisplayInfo;
	}

	public List<Administrator> getContactList() {
		return primaryContacts;
	}

	public static class DBSizeDisplayInfo extends TenantDisplayInfo {

		private String dbSizeText;

		DBSizeDisplayInfo(TenantDatabaseUsage tenantUsage, SparkLine sparkLine, ResourceManager rm,
				ILimitedContext context) throws IOException, Exception {
			super(tenantUsage.getTenantID(), sparkLine, rm);

			// The stored size is in bytes and is shown in GB through the storage size format
			// resource.
			Double dbSizeInGB = FileUtilities.bytesToGbDouble(tenantUsage.getDatabaseSize());
			dbSizeText = rm.format("all.storageSize.sizeFormat", new Object[] { dbSizeInGB });
			renderGraph(context);
		}

		public String getDbSizeText() {
			return dbSizeText;
		}
	}

	public static class DisplayInfo extends TenantDisplayInfo {
		private Long total;

		DisplayInfo(Integer tenantId, Long total, SparkLine sparkLine, ResourceManager rm)
				throws IOException, Exception {
			super(tenantId, sparkLine, rm);
			this.total = total;
		}

		public Long getTotal() {
			return total;
		}
	}

	public static final int SPARKLINE_WIDTH = 168;
	public static final int SPARKLINE_HEIGHT = 40;

	public int getSparklineWidth() {
		return SPARKLINE_WIDTH;
	}

	public int getSparklineHeight() {
		return SPARKLINE_HEIGHT;
	}

	public SparkLine getInlineSparkLine() {
		// Each call returns a new sparkline of 168 by 40 pixels in the request's locale, so the
		// graphs never share state.
		SparkLine sparkLine = new SparkLine(context.getLocale());
		sparkLine.setWidth(SPARKLINE_WIDTH);
		sparkLine.setHeight(SPARKLINE_HEIGHT);
		return sparkLine;
	}

	public List<Module> getModules() {
		return modules;
	}

	public static class Module {
		public String code;
		public String name;

		public String getCode() {
			return code;
		}

		public String getName() {
			return name;
		}
	}

	public String getStatisticsLegendText() {
		if (timescale == 1) {
			return rm.getString("tenantProperties.fieldset.7DayStatistics");
		} else {
			return rm.getString("tenantProperties.fieldset.24HoursStatistics");
		}
	}

	public String getAgentInitiatedActivation() {
		// The command carries the heartbeat host and port plus the tenant GUID and password, which
		// become the tenantID and token arguments.
		return "dsa_control -a dsm://" + ManagerGlobals.getHeartbeatHostname(true) + ":"
				+ ManagerGlobals.getHeartbeatPort(true) + "/ tenantID:" + theTenant.getGuid() + " token:"
				+ theTenant.getPassword();
	}

	public String getDatabaseServer() {
		return theTenant.getSummaryDatabaseServer();
	}

	public String getDatabaseInstanceType() {
		return theTenant.getSummaryDatabaseInstanceType();
	}

	public String getManagerNode() {
		return theTenant.getSummaryManagerNode();
	}

	public List<TenantFeature> getEnableableFeatures() {
		return enableableFeatures;
	}

	public int getEnableableFeatureCount() {
		return enableableFeatures.size();
	}

	public List<TenantFeature> getDisableableFeatures() {
		return disableableFeatures;
	}

	public int getDisableableFeatureCount() {
		return disableableFeatures.size();
	}

	public String[] getEnabledFeatures() {
		return enabledFeatures.toArray(new String[enabledFeatures.size()]);
	}

	public String[] getDisabledFeatures() {
		return disabledFeatures.toArray(new String[disabledFeatures.size()]);
	}

	/**
	 * Registered tab factories, by namespace.
	 */
	private static ThingsByNamespace<List<TenantTab>> tabFactoryList = new ThingsByNamespace<List<TenantTab>>();

	/**
	 * Class that module-specific tabs can extend and register themselves.
	 */
	public abstract static class TenantTab {
		
		// These need to be assigned by subclasses
		protected Namespace namespace = null;
		protected String prefix = ""; // e.g., "dsmalerts_"
		protected Resource tabName = null; // e.g., "alerts.tabName" [prefix relative]
		protected String jspPath = "";

		public Namespace getNamespace() {
			return namespace;
		}

		public String getPrefix() {
			return prefix;
		}

		public Resource getTabName() {
			return tabName;
		}
		
		public String getJspPath() {
			return jspPath;
		}

		/**
		 * Retrieve a new instance of the specific tab implementor.
		 * 
		 * An implementation of the tabs will typically return a new instance of
		 * itself ("return new MyConcreteTab();"), but in a multi-tenant case,
		 * might retrieve the tab from a collection specific to the tenant, and
		 * ensure the current tenant's settings are retained.
		 * 
		 * @return a concrete implementation of a tenant tab, or null to leave the tab out
		 */
		public abstract TenantTab getInstance();

		/**
		 * Do any data setting necessary to display in the jsp _before_ it is
		 * rendered.
		 * 
		 * @param bean The bean that is servicing this page.
		 * @param tenant The tenant that is being rendered.
		 * @throws ModelException
		 */
		public void onLoad(ScreenBean bean, Tenant tenant, ResourceManager coreRM, Context c) throws ModelException {
			// Do nothing by default
		}

		/**
		 * Update the tab with data that was posted by the client
		 * 
		 * @param bean The bean that is servicing this page.
		 * @param tenant The tenant that is being rendered.
		 * @param request The request, for getting the parameters required to change the UI state
		 */
		public void onPostback(ScreenBean bean, Tenant tenant, AdvancedHttpServletRequest request, Context context) throws ModelException {
			// Do nothing by default
		}

		/**
		 * Called during the save process; Store tab data onto the passed in tenant (if necessary).
		 * 
		 * @param tenant The tenant that is being rendered.
		 * @param request The request, for getting the parameters required to change the UI state
		 */
		public void onSave(Tenant tenant, AdvancedHttpServletRequest request, T0Session session) {
			// Do nothing by default
		}

		/**
		 * Called during the save process; throw a ValidationException in order to indicate that there is a validation problem.
		 * 
		 * @param tenant The tenant that is being rendered.
		 */
		public void doValidate(Tenant tenant, ResourceManager rm, T0Session session) throws ValidationException {
			// Do nothing by default
		}

		/**
		 * If you wish to hide your tab based on something having to do with the
		 * currently logged in user, you can do that here. If you wish to hide
		 * your tab unconditionally, then just return false.
		 * 
		 * @param userChooseToHideUnlicensedModules
		 *            Whether unlicensed modules are to be hidden.
		 * @param context
		 *            The context of our user.
		 * @return True if the tab should be rendered, false otherwise.
		 */
		public boolean isTabVisible(boolean userChooseToHideUnlicensedModules, ILimitedContext context) {
			// Tabs are hidden unless a subclass overrides this method.
			return false;
		}

		/**
		 * If you wish to disable your tab based on something having to do with the
		 * currently being edit Tenant, you can do that here. If the tab should never
		 * be disabled, then just return false.
		 *
		 * @return True if the tab should be disabled, false otherwise.
		 */
		public boolean isTabDisabled() {
			return false;
		}
		
	}

	/**
	 * Register a tenant properties page tab, by providing an implementation
	 * from which the tab's JSP can obtain its data. Each registration must
	 * include the namespace of the relevant tab; e.g., if your module will
	 * provide a "Maintenance" tab into the Tenant Properties page, registration
	 * of the tab might look as follows:
	 * <code>TenantPropertiesBean.registerPropertiesTab(MY_NAMESPACE, new MyConcreteTab());</code>
	 * 
	 * Multiple tabs may be registered per namespace.
	 * 
	 * @param namespace
	 *            The namespace that registration is for.
	 * @param factory
	 *            Object from which the tab can get its data
	 */
	public static void registerPropertiesTab(Namespace namespace, TenantTab factory) {
		// ThingsByNamespace keeps one list per namespace here. The existing list is taken,
		// extended, then removed and re-added so the namespace still maps to a single list. The
		// lock keeps concurrent registrations from losing entries. The same factory registered
		// twice appears twice.
		synchronized (tabFactoryList) {
			List<TenantTab> factoryList = null;
			Collection<List<TenantTab>> set = tabFactoryList.getAllFrom(namespace);
			if (set.isEmpty()) {
				factoryList = new ArrayList<TenantTab>();
			} else {
				factoryList = set.iterator().next();
			}
			factoryList.add(factory);
			tabFactoryList.removeAllFrom(namespace);
			tabFactoryList.addTo(namespace, factoryList);
		}
	}

	/**
	 * Get the tabs that have been registered by various namespaces
	 * 
	 * @return the tab factories of all namespaces
	 */
	private static List<TenantTab> getPropertiesTabList() {
		synchronized (tabFactoryList) {
			// A copy is returned so callers iterate without holding the lock or seeing later
			// registrations.
			List<TenantTab> combinedList = new ArrayList<TenantTab>();
			for (List<TenantTab> factoryList : tabFactoryList.getAll()) {
				combinedList.addAll(factoryList);
			}
			return combinedList;
		}
	}

	/**
	 * Deregister all of the tabs that were registered with this namespace.
	 * 
	 * @param namespace
	 *            The namespace whose tabs are removed.
	 */
	public static void deregisterAll(Namespace namespace) {
		synchronized (tabFactoryList) {
			tabFactoryList.removeAllFrom(namespace);
		}
	}

	/**
	 * On a state change, callbacks from every namespace run in the order getAll returns them. A
	 * SQLException from any callback aborts the save.
	 */
	private static final ThingsByNamespace<IVoidCallback<TenantSaveCommand.TenantStateChangeCallbackData, SQLException>> registeredStateChangeCallbacks = 
			new ThingsByNamespace<IVoidCallback<TenantSaveCommand.TenantStateChangeCallbackData, SQLException>>();
	
	/**
	 * Register a state change callback, this will be invoked when a tenant's state
	 * is changed on save. 
	 * 
	 * @param namespace
	 *            The namespace that registration is for.
	 * @param changeCallback
	 *            Object that has the callback method
	 */
	public static void registerStateChangeCallback(
			Namespace namespace,
			IVoidCallback<TenantSaveCommand.TenantStateChangeCallbackData, SQLException> changeCallback) {
		// Several callbacks may be registered per namespace, and each one added is kept.
		registeredStateChangeCallbacks.addTo(namespace, changeCallback);
	}
	
	/**
	 * Deregister all of the call backs that were registered with this namespace.
	 * 
	 * @param namespace
	 *            The namespace whose callbacks are removed.
	 */
	public static void deregisterAllStateChangeCallbacks(Namespace namespace) {
		registeredStateChangeCallbacks.removeAllFrom(namespace);
	}
}

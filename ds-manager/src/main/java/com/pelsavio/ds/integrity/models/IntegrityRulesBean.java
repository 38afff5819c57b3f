/*
 * Backs the integrity rule list screen. It searches, sorts, pages and groups the rule collection,
 * runs the bulk commands selected on the page, and manages which rules are assigned to a host or a
 * security profile. It fills in hooks of its collection base class: setupHelpers configures the
 * helpers, processCommands dispatches on the command name, and doSelect and applyCustomCriteria
 * load rows. populateSummaryFields and applyOverrides then decorate the loaded list, and
 * postProcessRequest builds per-rule rights and the current rule group. Three pieces of state link
 * these methods: the rights maps, the host recommendation container, and a setting flag read in
 * init.
 */
package com.pelsavio.ds.integrity.models;

import com.dranotix.commoncore.detectionengine.SecurityConfigurationElementAssignmentAction;
import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.util.ExceptionUtilities;
import com.dranotix.commoncore.util.ScriptingUtilities;
import com.dranotix.commoncore.util.TagUtilities;
import com.dranotix.commoncore.webclient.helpers.AdvancedSearch2;
import com.dranotix.commoncore.webclient.helpers.Grouping2;
import com.dranotix.commoncore.webclient.helpers.IMultiColumnSearch;
import com.dranotix.commoncore.webclient.helpers.Paging2;
import com.dranotix.commoncore.webclient.helpers.Sorting2;
import com.dranotix.commoncore.webclient.util.AdvancedHttpServletRequest;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.command.Command;
import com.dranotix.manager.core.db.CheckedOutObjectPeer;
import com.dranotix.manager.core.db.DetectionRuleToIndexPeer;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostRecoMemDb;
import com.dranotix.manager.core.db.RuleGroup;
import com.dranotix.manager.core.db.RuleGroupPeer;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.core.util.HostRecommendationContainer;
import com.dranotix.manager.core.util.SecurityProfileChainUtils;
import com.dranotix.manager.core.webservice.util.SourceControlUtilities;
import com.dranotix.manager.webclient.SimpleAssignableCollectionModelBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.dranotix.ui1.BooleanGroupProvider;
import com.pelsavio.ds.integrity.IntegrityPluginConstants;
import com.pelsavio.ds.integrity.core.command.IntegrityRuleDeleteCommand;
import com.pelsavio.ds.integrity.core.command.IntegrityRuleSaveCommand;
import com.pelsavio.ds.integrity.db.HostIntegrityRule;
import com.pelsavio.ds.integrity.db.HostIntegrityRulePeer;
import com.pelsavio.ds.integrity.db.IntegrityRule;
import com.pelsavio.ds.integrity.db.IntegrityRuleMetadataOverride;
import com.pelsavio.ds.integrity.db.IntegrityRuleMetadataOverridePeer;
import com.pelsavio.ds.integrity.db.IntegrityRuleMetadataPeer;
import com.pelsavio.ds.integrity.db.IntegrityRuleOverride;
import com.pelsavio.ds.integrity.db.IntegrityRuleOverridePeer;
import com.pelsavio.ds.integrity.db.IntegrityRulePeer;
import com.pelsavio.ds.integrity.db.SecurityProfileIntegrityRule;
import com.pelsavio.ds.integrity.db.SecurityProfileIntegrityRulePeer;
import com.pelsavio.ds.integrity.db.settings.IntegritySettingHidden;
import com.pelsavio.ds.integrity.detectionengine.IntegrityRecommendationUtilities;
import com.pelsavio.ds.integrity.security.SpecialIntegrityRuleRights;
import com.pelsavio.ds.integrity.util.IntegrityGroupOrderDefinitions;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.audit.SystemEventType;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.mt.UserContext;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletResponse;

public class IntegrityRulesBean extends SimpleAssignableCollectionModelBean<IntegrityRule> implements IMultiColumnSearch<IntegrityRule>
{
	public static final String SCREEN_SETTING_KEY = "integrityRules.";

	public static final String INTEGRITY_RULE_SEARCH = "integrityRuleSearch";

	/**
	 * The bean passes itself as the IMultiColumnSearch, so the search helper reads column data
	 * through this class; its searchable columns are registered in setupHelpers.
	 */
	private AdvancedSearch2<IntegrityRule> search = new AdvancedSearch2<IntegrityRule>(
			this);
	private Sorting2<IntegrityRule> sorting = new Sorting2<IntegrityRule>();
	private Paging2 paging = new Paging2();
	private Grouping2 grouping = new Grouping2();

	/**
	 * Per-rule rights maps built from the current list in postProcessRequest and null until then;
	 * the four rights getters near the end read it and depend on that call having run.
	 */
	private SpecialIntegrityRuleRights rights = null;

	/**
	 * Set from the "group" request parameter in postProcessRequest; when present, getTitle shows
	 * this group's name instead of the default title.
	 */
	private RuleGroup currentRuleGroup = null;

	/**
	 * Built in populateSummaryFields only while assigning and otherwise left null, which makes
	 * showRulesInRecommendFilter and recommendationsUpDate return false.
	 */
	private HostRecommendationContainer hostRecommendationContainer = null;

	/**
	 * Starts true and is replaced in init by a hidden integrity setting; false drops
	 * recommendation data when assigning to a security profile and hides the recommended filters
	 * there.
	 */
	private boolean populateRecommendedRuleInfo = true;

	@Override
	public void init(Namespace _namespace, AdvancedHttpServletRequest _request,
			HttpServletResponse _response, ServletContext _servletContext,
			ResourceManager _rm, ResourceManager _coreRM, UserContext _context)
	{
		// The base initialisation runs first, and the next statement then reads the setting
		// through context.
		super.init(_namespace, _request, _response, _servletContext, _rm, _coreRM,
				_context);
		
		populateRecommendedRuleInfo = Settings.loadSystemSettingAsBoolean(IntegritySettingHidden.showUnresolvedRecommendationsInfoInPolicyPage,context);
	}

	protected void setupHelpers()
	{
		// Columns the search helper can match; the tags column is added only in editor mode.
		search.addSearchColumnMap("fullName");
		search.addSearchColumnMap("summaryDescription");
		search.addSearchColumnMap("summarySeverity");
		search.addSearchColumnMap("summaryRecommendable");
		search.addSearchColumnMap("summaryMinimumAgentVersion");
		if (isEditorMode())
		{
			search.addSearchColumnMap("tags");
		}
		// The number of advanced search bars comes from a hidden system setting, not a fixed
		// value.
		search.setNumberOfAdvancedSearchBars(Settings.loadSystemSettingAsInt(
				SystemSettingHidden.availableAdvancedSearchBars, context));

		IntegritySortingDefinitions.setSortingForIntegrityRules(sorting);

		grouping.setLocale(locale);
	}

	protected void processCommands()
	{
		// Duplicates every selected rule in one transaction, carrying over metadata overrides
		// found along the host or profile inheritance chain, then selects the resulting rows in
		// the table.
		if (isCommand("DUPLICATE"))
		{
			if (can(IntegrityPluginConstants.INTEGRITY_RULE_CREATE))
			{
				TNTransaction transaction = null;
				try
				{
					transaction = context.beginTransaction();
					Integer[] ids = getArgumentsAsIntegers();
					List<IntegrityRule> rules = IntegrityRulePeer.doSelect(
							new Criteria().where("IntegrityRuleID",
									Where.IN, Types.INTEGER, ids), transaction);
					String selected = "";
					for (IntegrityRule rule : rules)
					{
						List<IntegrityRuleMetadataOverride> overrides = null;
						LinkedList<Integer> profileChain = null;
						// For a host, the chain starts at the host's own security profile and
						// overrides are looked up with the host ID; for a profile the host ID is
						// null. In any other context both overrides and profileChain are passed as
						// null.
						if (isForHost())
						{
							profileChain = SecurityProfileChainUtils
									.getProfileInheritanceChain(
											getHostSecurityProfileID(), transaction);
							overrides = IntegrityRuleMetadataOverridePeer
									.getIntegrityRuleMetadataOverridesFor(getHostID(),
											profileChain, rule.getIntegrityRuleID(),
											transaction);
						}
						else if(isForSecurityProfile())
						{
							profileChain = SecurityProfileChainUtils
									.getProfileInheritanceChain(getSecurityProfileID(),
											transaction);
							overrides = IntegrityRuleMetadataOverridePeer
									.getIntegrityRuleMetadataOverridesFor(null,
											profileChain, rule.getIntegrityRuleID(),
											transaction);
						}
						rule.createDuplicate(IntegrityRuleMetadataPeer
								.doSelectWhereIntegrityRuleID(rule.getIntegrityRuleID(),
										transaction), overrides, profileChain,
								transaction);
						// The ID read after save feeds the selection string: for IDs 12 and 15 it
						// becomes "12,15", and the page runs mainTableSelectItems([12,15]).
						rule.save(transaction);
						rule.auditCreated(transaction);
						if (!selected.isEmpty())
						{
							selected += ",";
						}
						selected += rule.getIntegrityRuleID();
					}
					// The selection script is queued before commit; if commit throws, the generic
					// catch reports that the item could not be created.
					onloadCustom("mainTableSelectItems([" + selected + "])");
					context.commit(transaction);
				}
				catch (ValidationException ex)
				{
					setMessage(Severity.ERROR, ex.getMessage(locale));
				}
				catch (Exception e)
				{
					log.error("Error unable to create new item: ", e);
					setMessage(Severity.WARNING,
							PlatformResources.ERROR_FALLBACK_UNABLE_TO_CREATE_NEW
									.getString(locale));
				}
				finally
				{
					// Rollback sits in finally and runs on every path, including after a
					// successful commit.
					context.rollback(transaction);
				}
			}
			else
			{
				// Without create rights nothing is loaded and only the rights error is shown.
				setMessage(Severity.ERROR,
						PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
			}
		}
		else if (isCommand("DELETE"))
		{
			try
			{
				// The delete command does its own authorization and validation, which are reported
				// by the separate catches below; assignments for the IDs are removed only after
				// the command returns normally.
				Integer[] ids = getArgumentsAsIntegers();
				Command deleteCommand = new IntegrityRuleDeleteCommand(
						Arrays.asList(ids), context);
				deleteCommand.execute();
				removeAssignmentsFor(ids);
			}
			catch (AuthorizationException ex)
			{
				setMessage(Severity.ERROR,
						PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
			}
			catch (ValidationException ex)
			{
				setMessage(Severity.ERROR, ex.getMessage(locale));
			}
			catch (Exception e)
			{
				// A constraint violation is reported as a warning that the rule is in use and is
				// not logged, unlike other failures.
				if (ExceptionUtilities.isIntegrityConstraintViolation(e))
				{
					setMessage(Severity.WARNING, rm.getString("error.integrityRuleInUse"));

				}
				else
				{
					log.error("Error unable to delete: ", e);
					setMessage(Severity.ERROR,
							PlatformResources.ERROR_FALLBACK_UNABLE_TO_DELETE
									.getString(locale));
				}
			}
		}
		else if (isCommand("ALERTONANYHOST"))
		{
			// The four toggle commands share one shape: load the selected rules on a plain
			// connection, build rights for them, change the flag only where the rights map allows
			// it, then save the whole list through IntegrityRuleSaveCommand in the current editor
			// mode.
			TNConnection connection = null;
			try
			{
				connection = context.beginConnection();
				Integer[] ids = getArgumentsAsIntegers();
				List<IntegrityRule> rules = IntegrityRulePeer.doSelect(new Criteria()
						.where("IntegrityRuleID", Where.IN,
								Types.INTEGER, ids), connection);
				SpecialIntegrityRuleRights r = new SpecialIntegrityRuleRights(context,
						rules);
				for (IntegrityRule rule : rules)
				{
					// A rule whose entry in the alert-on-any-host map is false keeps its current
					// alert value but is still part of the list handed to the save command.
					if (r.getAlertOnAnyHostRights().get(rule.getIntegrityRuleID()))
					{
						rule.setAlert(true);
					}
				}
				new IntegrityRuleSaveCommand(rules, isEditorMode(), context).execute();
			}
			catch (Exception ex)
			{
				log.error("Error unable to update: ", ex);
				setMessage(Severity.ERROR,
						PlatformResources.ERROR_FALLBACK_UNABLE_TO_UPDATE
								.getString(locale));
			}
			finally
			{
				// The connection is closed in finally whether or not loading or saving succeeded.
				context.close(connection);
			}
		}
		else if (isCommand("DONOTALERT"))
		{
			TNConnection connection = null;
			try
			{
				connection = context.beginConnection();
				Integer[] ids = getArgumentsAsIntegers();
				List<IntegrityRule> rules = IntegrityRulePeer.doSelect(new Criteria()
						.where("IntegrityRuleID", Where.IN,
								Types.INTEGER, ids), connection);
				SpecialIntegrityRuleRights r = new SpecialIntegrityRuleRights(context,
						rules);
				for (IntegrityRule rule : rules)
				{
					// Same pattern as ALERTONANYHOST; alert is turned off only for rules the
					// do-not-alert rights map allows.
					if (r.getDoNotAlertRights().get(rule.getIntegrityRuleID()))
					{
						rule.setAlert(false);
					}
				}
				new IntegrityRuleSaveCommand(rules, isEditorMode(), context).execute();
			}
			catch (Exception ex)
			{
				log.error("Error unable to update: ", ex);
				setMessage(Severity.ERROR,
						PlatformResources.ERROR_FALLBACK_UNABLE_TO_UPDATE
								.getString(locale));
			}
			finally
			{
				context.close(connection);
			}
		}
		else if (isCommand("ALLOWONCHANGEON"))
		{
			TNConnection connection = null;
			try
			{
				connection = context.beginConnection();
				Integer[] ids = getArgumentsAsIntegers();
				List<IntegrityRule> rules = IntegrityRulePeer.doSelect(new Criteria()
						.where("IntegrityRuleID", Where.IN,
								Types.INTEGER, ids), connection);
				SpecialIntegrityRuleRights r = new SpecialIntegrityRuleRights(context,
						rules);
				for (IntegrityRule rule : rules)
				{
					// Allow-on-change is switched on only where the corresponding rights map
					// allows it.
					if (r.getAllowOnChangeOn().get(rule.getIntegrityRuleID()))
					{
						rule.setAllowOnChange(true);
					}
				}
				new IntegrityRuleSaveCommand(rules, isEditorMode(), context).execute();
			}
			catch (Exception ex)
			{
				log.error("Error unable to update: ", ex);
				setMessage(Severity.ERROR,
						PlatformResources.ERROR_FALLBACK_UNABLE_TO_UPDATE
								.getString(locale));
			}
			finally
			{
				context.close(connection);
			}
		}
		else if (isCommand("ALLOWONCHANGEOFF"))
		{
			TNConnection connection = null;
			try
			{
				connection = context.beginConnection();
				Integer[] ids = getArgumentsAsIntegers();
				List<IntegrityRule> rules = IntegrityRulePeer.doSelect(new Criteria()
						.where("IntegrityRuleID", Where.IN,
								Types.INTEGER, ids), connection);
				SpecialIntegrityRuleRights r = new SpecialIntegrityRuleRights(context,
						rules);
				for (IntegrityRule rule : rules)
				{
					// Allow-on-change is switched off only where the corresponding rights map
					// allows it.
					if (r.getAllowOnChangeOff().get(rule.getIntegrityRuleID()))
					{
						rule.setAllowOnChange(false);
					}
				}
				new IntegrityRuleSaveCommand(rules, isEditorMode(), context).execute();
			}
			catch (Exception ex)
			{
				log.error("Error unable to update: ", ex);
				setMessage(Severity.ERROR,
						PlatformResources.ERROR_FALLBACK_UNABLE_TO_UPDATE
								.getString(locale));
			}
			finally
			{
				context.close(connection);
			}
		}
		else if (isCommand("CHECKOUT"))
		{
			// Check-out runs only in editor mode; outside it the command does nothing and shows no
			// message.
			if (isEditorMode())
			{
				TNTransaction transaction = null;
				try
				{
					transaction = context.beginTransaction();
					Integer[] ids = getArgumentsAsIntegers();
					List<IntegrityRule> rules = IntegrityRulePeer.doSelect(new Criteria()
							.where("IntegrityRuleID", Where.IN,
									Types.INTEGER, ids), transaction);
					// Summary fields are filled against every checked-out object, so each rule's
					// version control state is known before filtering.
					IntegrityRulePeer.populateSummaryFields(rules,
							CheckedOutObjectPeer.doSelect(new Criteria(), transaction),
							null, transaction);
					List<IntegrityRule> checkedInIntegrityRules = new ArrayList<IntegrityRule>();
					for (IntegrityRule integrityRule : rules)
					{
						// Only rules currently checked in are passed to checkOutOne; selecting
						// three rules of which one is already checked out checks out the other
						// two.
						if (integrityRule.isSummaryVersionControlCheckedIn())
						{
							checkedInIntegrityRules.add(integrityRule);
						}
					}
					SourceControlUtilities.checkOutOne(checkedInIntegrityRules,
							transaction);
					context.commit(transaction);
				}
				catch (Exception e)
				{
					log.error("Error unable to check out: ", e);
					// The exception's own message is shown, not a localized fallback.
					setMessage(Severity.ERROR, e.getMessage());
				}
				finally
				{
					context.rollback(transaction);
				}
			}
		}
		else if (isCommand("CANCELCHECKOUT"))
		{
			if (isEditorMode())
			{
				TNTransaction transaction = null;
				try
				{
					transaction = context.beginTransaction();
					Integer[] ids = getArgumentsAsIntegers();
					List<IntegrityRule> rules = IntegrityRulePeer.doSelect(new Criteria()
							.where("IntegrityRuleID", Where.IN,
									Types.INTEGER, ids), transaction);
					IntegrityRulePeer.populateSummaryFields(rules,
							CheckedOutObjectPeer.doSelect(new Criteria(), transaction),
							null, transaction);
					List<IntegrityRule> checkedInIntegrityRules = new ArrayList<IntegrityRule>();
					for (IntegrityRule integrityRule : rules)
					{
						// This list collects the rules that are currently checked out, the only
						// ones passed to cancelCheckOutOne.
						if (integrityRule.isSummaryVersionControlCheckedOut())
						{
							checkedInIntegrityRules.add(integrityRule);
						}
					}
					SourceControlUtilities.cancelCheckOutOne(checkedInIntegrityRules,
							transaction);
					context.commit(transaction);
				}
				catch (Exception e)
				{
					log.error("Error unable to cancel out: ", e);
					setMessage(Severity.ERROR, e.getMessage());
				}
				finally
				{
					context.rollback(transaction);
				}
			}
		}
		else if (isCommand("AUTOASSIGNINTEGRITYRULE"))
		{
			// Reads a single rule ID argument, not a list, and assigns that rule only if
			// assignIfNeeded decides it is needed.
			assignIfNeeded(getArgumentsAsInteger());
		}
	}

	protected void applyCustomCriteria(Criteria crit)
	{
		// Adds the tag filter against the Tags column to the criteria used when loading the list.
		TagUtilities.appendToSearch(crit, this, "Tags", null);
	}

	protected List<IntegrityRule> doSelect(Criteria crit, TNSession connection)
			throws SQLException
	{
		return IntegrityRulePeer.doSelect(crit, connection);
	}

	protected void populateSummaryFields(TNSession connection) throws SQLException
	{
		// Recommendation data is built only while assigning, and is skipped for a security profile
		// when the setting read in init is off. When not assigning, the field keeps its previous
		// value, null by default.
		if (isAssigning())
		{
			if (isForSecurityProfile() && !populateRecommendedRuleInfo)
			{
				hostRecommendationContainer = null;
			}
			else
			{
				hostRecommendationContainer = getHostRecommendationContainer(connection);
			}
		}
		// Checked-out objects are loaded only in editor mode; outside it null is passed, so the
		// summary is filled without checkout state.
		IntegrityRulePeer.populateSummaryFields(list, isEditorMode() ? CheckedOutObjectPeer
				.doSelect(new Criteria(), connection) : null, hostRecommendationContainer, connection);
	}
	
	public SecurityConfigurationElementAssignmentAction.ElementType[] getHostRecommendationTypes()
	{
		// Only integrity rule recommendations are requested for this screen.
		return new SecurityConfigurationElementAssignmentAction.ElementType[]{IntegrityPluginConstants.INTEGRITYRULE};
	}

	protected void applyOverrides(TNSession connection) throws SQLException
	{
		// Overrides apply only while assigning. For a host, both the host ID and its profile's
		// inheritance chain are used; for a profile the host ID stays null. The loaded list is
		// modified in place, and isForSecurityProfile tells the apply step which context it is in.
		if (isAssigning())
		{
			Integer hostIDParam = null;
			Integer securityProfileParam = null;
			if (isForHost())
			{
				hostIDParam = getHostID();
				securityProfileParam = getHostSecurityProfileID();
			}
			else
			{
				securityProfileParam = getSecurityProfileID();
			}
			LinkedList<Integer> profileChain = SecurityProfileChainUtils
					.getProfileInheritanceChain(securityProfileParam, connection);
			List<IntegrityRuleOverride> integrityRulesOverrides = IntegrityRuleOverridePeer
					.getIntegrityRuleOverridesFor(hostIDParam, profileChain, connection);
			IntegrityRuleOverridePeer.apply(list, integrityRulesOverrides, isForSecurityProfile(), profileChain);
		}
	}

	protected void applyEmbeddedScreenGrouping()
	{
		// Embedded screens clear the group column, so their list is not grouped.
		if (isEmbedded())
		{
			grouping.setColumnName("");
		}
	}

	protected void applyCustomGrouping(TNSession connection) throws SQLException
	{
		// Embedded screens clear grouping here as well. The severity, type, issued and originally
		// issued columns get a fixed absolute group order from IntegrityGroupOrderDefinitions,
		// chosen by the index passed with each. The two icon columns group by their boolean value
		// instead.
		if (isEmbedded())
		{
			grouping.setColumnName("");
		}
		else if (grouping.columnIs("summarySeverityHTML"))
		{
			grouping.setAbsoluteOrder(IntegrityGroupOrderDefinitions
					.getIntegrityRuleAbsoluteGroupOrder(
							1, list, rm,
							connection));
		}
		else if (grouping.columnIs("summaryType"))
		{
			grouping.setAbsoluteOrder(IntegrityGroupOrderDefinitions
					.getIntegrityRuleAbsoluteGroupOrder(
							2, list, rm,
							connection));
		}
		else if (grouping.columnIs("summaryIssued"))
		{
			grouping.setAbsoluteOrder(IntegrityGroupOrderDefinitions
					.getIntegrityRuleAbsoluteGroupOrder(
							3, list, rm,
							connection));
		}
		else if (grouping.columnIs("summaryOriginallyIssued"))
		{
			grouping.setAbsoluteOrder(IntegrityGroupOrderDefinitions
					.getIntegrityRuleAbsoluteGroupOrder(
							7,
							list, rm, connection));
		}
		else if (grouping.columnIs("allowOnChangeIcon"))
		{
			// Each rule's icon is mapped to its boolean, so icon groups are labelled On or Off
			// under the column title.
			BooleanGroupProvider gp = new BooleanGroupProvider(
					rm.getString("integrityRules.column.allowOnChange"),
					PlatformResources.ON.getString(locale), PlatformResources.OFF
							.getString(locale));
			for (IntegrityRule rule : list)
			{
				gp.addIconToTextMap(rule.getAllowOnChangeIcon(), rule.getAllowOnChange());
			}
			grouping.setGroupProvider(gp);
		}
		else if (grouping.columnIs("alertIcon"))
		{
			BooleanGroupProvider gp = new BooleanGroupProvider(
					rm.getString("integrityRules.column.alert"), PlatformResources.ON
							.getString(locale), PlatformResources.OFF.getString(locale));
			for (IntegrityRule rule : list)
			{
				gp.addIconToTextMap(rule.getAlertIcon(), rule.getAlert());
			}
			grouping.setGroupProvider(gp);
		}
	}

	@Override
	protected void postProcessRequest(TNSession session) throws Exception
	{
		super.postProcessRequest(session);
		// Rights are built from list as it stands after the base post-processing, and cover the
		// rules the page will show.
		rights = new SpecialIntegrityRuleRights(context, list);
		String groupTagName = request.getParameterAsString("group");
		// A missing or empty group parameter leaves currentRuleGroup as it was, null by default.
		if (groupTagName != null && groupTagName.length() > 0)
		{
			currentRuleGroup = RuleGroupPeer.retrieveByTagName(groupTagName, session);
		}
	}

	protected Set<Assignment> getHostAssignments(Integer forHostID, TNSession connection)
			throws SQLException
	{
		// Assignment sets for hosts and profiles are loaded and saved through the two inner
		// manager classes below, which supply the bridge rows.
		return new HostAssignments().load(forHostID, connection);
	}

	protected Set<Assignment> getSecurityProfileAssignments(
			Integer forSecurityProfileID, TNSession connection) throws SQLException
	{
		return new SecurityProfileAssignments().load(forSecurityProfileID, connection);
	}

	protected void saveHostAssignments(Host host, Set<Assignment> set,
			TNSession connection) throws ValidationException, Exception
	{
		new HostAssignments().save(host.getHostID(), set, connection);
	}

	protected void saveSecurityProfileAssignments(SecurityProfile securityProfile,
			Set<Assignment> set, TNSession connection) throws ValidationException,
			Exception
	{
		new SecurityProfileAssignments().save(securityProfile.getSecurityProfileID(),
				set, connection);
	}

	/**
	 * Supplies host-to-rule bridge rows to HostAssignmentManager. Loading selects rows by the
	 * given host ID, deleting removes rows of the host this bean is showing, and newBridge creates
	 * an empty HostIntegrityRule.
	 */
	public final class HostAssignments extends
			HostAssignmentManager<HostIntegrityRule>
	{
		public List<HostIntegrityRule> loadBridges(Integer hostID, TNSession connection)
				throws SQLException
		{
			return HostIntegrityRulePeer.doSelect(new Criteria().where(
					"HostID", hostID), connection);
		}

		public void deleteBridges(Integer hostID, TNSession connection)
				throws SQLException
		{
			// The Where clause takes the outer bean's current host ID.
			HostIntegrityRulePeer.doDelete(new Where("HostID",
					IntegrityRulesBean.this.getHostID()), connection);
		}

		@Override
		public HostIntegrityRule newBridge()
		{
			return new HostIntegrityRule();
		}
	}

	/**
	 * Security profile counterpart of HostAssignments, constructed with the outer bean as its
	 * owner.
	 */
	public final class SecurityProfileAssignments extends
			SecurityProfileAssignmentManager
	{
		public SecurityProfileAssignments()
		{
			super(IntegrityRulesBean.this);
		}

		public List<SecurityProfileIntegrityRule> loadBridges(
				Integer securityProfileID, TNSession connection) throws SQLException
		{
			return SecurityProfileIntegrityRulePeer.doSelect(new Criteria().where(
					"SecurityProfileID", securityProfileID),
					connection);
		}

		public void deleteBridges(Integer forSecurityProfileID, TNSession connection)
				throws SQLException
		{
			// The Where clause takes the outer bean's current security profile ID.
			SecurityProfileIntegrityRulePeer
					.doDelete(new Where(
							"SecurityProfileID",
							IntegrityRulesBean.this.getSecurityProfileID()), connection);
		}

		@Override
		public SecurityProfileIntegrityRule newBridge()
		{
			return new SecurityProfileIntegrityRule();
		}
	}

	protected SystemEventType getExportSystemEventType()
	{
		// Audit event type recorded when rules are exported from this screen.
		return IntegrityPluginConstants.INTEGRITY_RULE_EXPORTED;
	}

	@Override
	protected Integer getID(IntegrityRule obj)
	{
		// Rules are identified by IntegrityRuleID and named by getName in the base class's generic
		// handling.
		return obj.getIntegrityRuleID();
	}

	@Override
	protected String getName(IntegrityRule obj)
	{
		return obj.getName();
	}

	protected Class<IntegrityRule> getObjectClass()
	{
		return IntegrityRule.class;
	}

	public Sorting2<IntegrityRule> getSorting()
	{
		return sorting;
	}

	@Override
	public AdvancedSearch2<IntegrityRule> getSearch()
	{
		return search;
	}

	public Paging2 getPaging()
	{
		return paging;
	}

	public Grouping2 getGrouping()
	{
		return grouping;
	}

	/**
	 * The default sort is by fullName ascending with no grouping; the empty group column is the
	 * same value used to clear grouping on embedded screens.
	 */
	public String getDefaultSortColumn()
	{
		return "fullName";
	}

	public boolean getDefaultSortAscending()
	{
		return true;
	}

	public String getDefaultGroupByColumn()
	{
		return "";
	}

	@Override
	public String getSettingKey()
	{
		return SCREEN_SETTING_KEY;
	}

	public String getAlertOnAnyHostRights(String variableName)
	{
		// Each of these four methods renders one rights map as a JavaScript array declaration
		// named variableName for the page script. They read rights, so they only work after
		// postProcessRequest has built it.
		return ScriptingUtilities.convertMapToJavascriptArray(variableName, rights
				.getAlertOnAnyHostRights());
	}

	public String getDoNotAlertRights(String variableName)
	{
		return ScriptingUtilities.convertMapToJavascriptArray(variableName, rights
				.getDoNotAlertRights());
	}

	public String getAllowOnChangeOnRights(String variableName)
	{
		return ScriptingUtilities.convertMapToJavascriptArray(variableName, rights
				.getAllowOnChangeOn());
	}

	public String getAllowOnChangeOffRights(String variableName)
	{
		return ScriptingUtilities.convertMapToJavascriptArray(variableName, rights
				.getAllowOnChangeOff());
	}

	public boolean implementsASearchConverter()
	{
		// This screen supplies no search converter.
		return false;
	}

	public boolean isFeatureLicensed()
	{
		// Licensing is checked on each call against the IM feature constant.
		return ManagerGlobals.isLicensed(IntegrityPluginConstants.IM, context);
	}

	protected void updateRecommendations(Integer forHostID,
			LinkedList<Integer> forSecurityProfileChain, List<DetectionRuleToIndexPeer.IndexInfo> indexInfos,
			TNSession connection) throws SQLException
	{
		// The resolved status of the integrity recommendations is updated first, then the host's
		// in-memory recommendation state is marked complete using the session's context.
		IntegrityRecommendationUtilities.updateResolvedStatusOfHostRecommendationsForIntegrity(forHostID, forSecurityProfileChain, indexInfos, connection);
		HostRecoMemDb.markComplete(forHostID, connection.getContext());
	}

	@Override
	public String getTitle()
	{
		// A rule group named by the request parameter takes precedence over the base title.
		if (currentRuleGroup != null)
		{
			return currentRuleGroup.getName();
		}
		return super.getTitle();
	}

	protected boolean showRulesInRecommendFilter()
	{
		// Both checks return false when no container was built, for example when not assigning or
		// when profile recommendation info is turned off.
		return (hostRecommendationContainer != null && hostRecommendationContainer
				.isRecommendationDataAvailable());
	}

	protected boolean recommendationsUpDate()
	{
		return (hostRecommendationContainer != null && hostRecommendationContainer
				.isRecommendationDataUpToDate());
	}
	
	protected Resource getOverrideToolTipForProfile()
	{
		// Tooltip resource for rules overridden at security profile level; the method below gives
		// the host-level one.
		return new Resource(IntegrityPluginConstants.NAMESPACE,
				"all.override.securityProfile.IntegrityRule");
	}
	
	protected Resource getOverrideToolTipForHost()
	{
		return new Resource(IntegrityPluginConstants.NAMESPACE, "all.override.host.IntegrityRule");
	}
	
	public String getRulesEditPath()
	{
		// For host 42 the screen parameter is "hostID=42"; every other context uses the security
		// profile ID instead.
		if (isForHost())
		{
			return getScreenPath("IntegrityRules","hostID="+getHostID()).getEffectivePath();
		}
		return getScreenPath("IntegrityRules","securityProfileID="+getSecurityProfileID()).getEffectivePath();
	}
	
	public boolean hideRecommendedFilters()
	{
		// Same condition under which populateSummaryFields skips recommendation data, so the
		// filters are hidden exactly when there is no data for them.
		return isForSecurityProfile() && !populateRecommendedRuleInfo;
	}

}

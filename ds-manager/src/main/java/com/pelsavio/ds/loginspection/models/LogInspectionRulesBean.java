/*
 * Backs the log inspection rules list screen. It loads rules with search columns, sorting, paging
 * and grouping, and, when assigning rules to a host or security profile, layers recommendation
 * data and host or profile overrides onto the listed rules. Commands from the request (duplicate,
 * delete, alert toggles, checkout, cancel checkout, auto-assign) are handled in processCommands.
 * The duplicate, alert and checkout commands each open their own connection or transaction.
 * Per-rule rights are built in postProcessRequest, and the JavaScript getters render those rights
 * and the dependency set read in preProcessRequest. Host and profile assignment rows are read and
 * rewritten through two inner managers.
 */
package com.pelsavio.ds.loginspection.models;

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
import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.commoncore.webclient.util.ModelException;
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
import com.dranotix.manager.core.util.DependencyUtilities;
import com.dranotix.manager.core.util.HostRecommendationContainer;
import com.dranotix.manager.core.util.SecurityProfileChainUtils;
import com.dranotix.manager.core.webservice.util.SourceControlUtilities;
import com.dranotix.manager.webclient.AssignableCollectionModelBean;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.manager.webclient.SimpleAssignableCollectionModelBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.dranotix.ui1.BooleanGroupProvider;
import com.pelsavio.ds.loginspection.LogInspectionPluginConstants;
import com.pelsavio.ds.loginspection.core.command.LogInspectionRuleDeleteCommand;
import com.pelsavio.ds.loginspection.core.command.LogInspectionRuleSaveCommand;
import com.pelsavio.ds.loginspection.db.HostLogInspectionRule;
import com.pelsavio.ds.loginspection.db.HostLogInspectionRulePeer;
import com.pelsavio.ds.loginspection.db.LogInspectionRule;
import com.pelsavio.ds.loginspection.db.LogInspectionRuleMetadataOverride;
import com.pelsavio.ds.loginspection.db.LogInspectionRuleMetadataOverridePeer;
import com.pelsavio.ds.loginspection.db.LogInspectionRuleMetadataPeer;
import com.pelsavio.ds.loginspection.db.LogInspectionRuleOverride;
import com.pelsavio.ds.loginspection.db.LogInspectionRuleOverridePeer;
import com.pelsavio.ds.loginspection.db.LogInspectionRulePeer;
import com.pelsavio.ds.loginspection.db.SecurityProfileLogInspectionRule;
import com.pelsavio.ds.loginspection.db.SecurityProfileLogInspectionRulePeer;
import com.pelsavio.ds.loginspection.db.settings.LogInspectionSettingHidden;
import com.pelsavio.ds.loginspection.detectionengine.LogInspectionRecommendationUtilities;
import com.pelsavio.ds.loginspection.security.SpecialLogInspectionRuleRights;
import com.pelsavio.ds.loginspection.util.LogInspectionGroupOrderDefinitions;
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

public class LogInspectionRulesBean extends SimpleAssignableCollectionModelBean<LogInspectionRule> implements IMultiColumnSearch<LogInspectionRule> {
    /**
     * Returned by getSettingKey as the key under which this screen's settings are stored.
     */
    public static final String SCREEN_SETTING_KEY = "logInspectionRules.";

	/**
	 * The search helper is given this bean as its multi-column search source, and its columns are
	 * registered in setupHelpers.
	 */
	private AdvancedSearch2<LogInspectionRule> search = new AdvancedSearch2<LogInspectionRule>(this);
 	private Sorting2<LogInspectionRule> sorting = new Sorting2<LogInspectionRule>();
    private Paging2 paging = new Paging2();
    private Grouping2 grouping = new Grouping2();
    /**
     * Stays null until postProcessRequest runs, and getAlertOnAnyHostRights and
     * getDoNotAlertRights dereference it, so those getters depend on that step having run.
     */
    private SpecialLogInspectionRuleRights rights = null;
    /**
     * Loaded only while assigning. The JavaScript map getters fall back to an empty array
     * declaration when it is null.
     */
    private DependencyUtilities.DependencySet dependencySet = null;
    /**
     * Set only when the request carries a non-empty "group" parameter, and then replaces the
     * screen title.
     */
    private RuleGroup currentRuleGroup = null;

    /**
     * Filled in populateSummaryFields while assigning. When it is null, showRulesInRecommendFilter
     * and recommendationsUpDate both return false.
     */
    private HostRecommendationContainer hostRecommendationContainer = null;

    private boolean populateRecommendedRuleInfo = true; // Whether recommendation window will be displayed on Rule page

    @Override
    public void init(Namespace _namespace, AdvancedHttpServletRequest _request, HttpServletResponse _response, ServletContext _servletContext, ResourceManager _rm, ResourceManager _coreRM, UserContext _context)
    {
        super.init(_namespace, _request, _response, _servletContext, _rm, _coreRM, _context);
        // This setting only changes behaviour on security profile pages: there it decides whether
        // recommendation data is gathered and whether recommended filters are hidden. Host pages
        // always gather it.
        populateRecommendedRuleInfo = Settings.loadSystemSettingAsBoolean(LogInspectionSettingHidden.showUnresolvedRecommendationsInfoInPolicyPage, context);
    }
    
	protected void setupHelpers()
	{
		// Each search column name must match a rule property. Tags are searchable only in editor
		// mode.
		search.addSearchColumnMap("fullName");
		search.addSearchColumnMap("summaryDescription");
		search.addSearchColumnMap("summaryAlertMinSeverity");
		search.addSearchColumnMap("summaryType");
		search.addSearchColumnMap("summaryRecommendable");
		search.addSearchColumnMap("summaryMinimumAgentVersion");
		if (isEditorMode())
		{
			search.addSearchColumnMap("tags");
		}
		// The number of advanced search bars comes from a hidden system setting rather than being
		// fixed here.
		search.setNumberOfAdvancedSearchBars(Settings.loadSystemSettingAsInt(SystemSettingHidden.availableAdvancedSearchBars,context));
		LogInspectionSortingDefinitions.setSortingForLogInspectionRules(sorting);
		grouping.setLocale(locale);
	}

	@Override
	protected void preProcessRequest() throws ModelException, AuthenticationException
	{
		super.preProcessRequest();
		// The dependency set feeds the dependency and cannot-assign-alone JavaScript maps, which
		// only the assignment view needs. Any load failure is wrapped as a ModelException, and the
		// connection is closed in finally whether or not loading succeeded.
		if (isAssigning())
		{
			TNConnection connection = null;
			try
			{
				connection = context.beginConnection();
				dependencySet = DependencyUtilities.getDependencySet("logInspection", connection);
			}
			catch (Exception ex)
			{
				throw new ModelException("Error loading data", ex);
			}
			finally
			{
				if (connection != null)
				{
					context.close(connection);
				}
			}
		}
	}

	protected void processCommands()
	{
		// All selected rules are duplicated inside one transaction that is committed only after
		// the loop. If anything throws first, the rollback in finally discards every duplicate
		// made so far, so the batch is all-or-nothing.
		if (isCommand("DUPLICATE"))
		{
			if (can(LogInspectionPluginConstants.LOG_INSPECTION_RULE_CREATE))
			{
				TNTransaction transaction = null;
				try
				{
					transaction = context.beginTransaction();
					// The request arguments are parsed as integer rule IDs and used as one IN
					// filter.
					Integer[] ids = getArgumentsAsIntegers();
					List<LogInspectionRule> rules = LogInspectionRulePeer.doSelect(new Criteria().where("LogInspectionRuleID", Where.IN, Types.INTEGER, ids), transaction);
					String selected = "";
					for(LogInspectionRule rule : rules)
					{
						List<LogInspectionRuleMetadataOverride> overrides = null;
						LinkedList<Integer> profileChain = null;
						// On a host page, metadata overrides come from the host plus its profile's
						// inheritance chain. On a profile page, the host is passed as null. In any
						// other mode, both overrides and profileChain stay null.
						if (isForHost())
						{
							profileChain = SecurityProfileChainUtils.getProfileInheritanceChain(getHostSecurityProfileID(), transaction);
							overrides = LogInspectionRuleMetadataOverridePeer.getLogInspectionRuleMetadataOverridesFor(getHostID(), profileChain, rule.getLogInspectionRuleID(), transaction);
						}
						else if (isForSecurityProfile())
						{
							profileChain = SecurityProfileChainUtils.getProfileInheritanceChain(getSecurityProfileID(), transaction);
							overrides = LogInspectionRuleMetadataOverridePeer.getLogInspectionRuleMetadataOverridesFor(null, profileChain, rule.getLogInspectionRuleID(), transaction);
						}
						// The duplicate is built from the rule's stored metadata plus the
						// overrides found above, then saved and audited as a creation.
						rule.createDuplicate(LogInspectionRuleMetadataPeer.doSelectWhereLogInspectionRuleID(rule.getLogInspectionRuleID(),transaction), overrides, profileChain,transaction);
						rule.save(transaction);
						rule.auditCreated(transaction);
						// Builds a comma-separated ID list for the client-side selection. For
						// example, rules holding IDs 41 and 42 after saving produce
						// "mainTableSelectItems([41,42])".
						if (!selected.isEmpty())
						{
							selected += ",";
						}
						selected += rule.getLogInspectionRuleID();
					}
					onloadCustom("mainTableSelectItems(["+selected+"])");
					context.commit(transaction);
				}
				catch (ValidationException ex)
				{
					// Validation failures show their localized message as an error. Any other
					// failure is logged and shows a generic warning.
					setMessage(ScreenBean.Severity.ERROR, ex.getMessage(locale));
				}
				catch (Exception e)
				{
					log.error("Error unable to create new item: ", e);
					setMessage(ScreenBean.Severity.WARNING, PlatformResources.ERROR_FALLBACK_UNABLE_TO_CREATE_NEW.getString(locale));
				}
				finally
				{
					context.rollback(transaction);
				}
			}
			else
			{
				// Users without the create right get the rights error, and nothing is read or
				// written.
				setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
			}
		}
		else if (isCommand("DELETE"))
		{
			try
			{
				// Rights and deletion are left to the delete command: an AuthorizationException
				// maps to the rights message. Assignments are removed from the screen only when
				// execute returns normally.
				Integer[] ids = getArgumentsAsIntegers();
				Command deleteCommand = new LogInspectionRuleDeleteCommand(Arrays.asList(ids), context);
				deleteCommand.execute();
				removeAssignmentsFor(ids);
			}
			catch (AuthorizationException ex)
			{
				setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
			}
			catch (ValidationException ex)
			{
				setMessage(ScreenBean.Severity.ERROR, ex.getMessage(locale));
			}
			catch (Exception e)
			{
                // A constraint violation means some other record still references the rule, so it
                // is reported as "in use" rather than logged as a failure.
                if (ExceptionUtilities.isIntegrityConstraintViolation(e)) {
                    setMessage(ScreenBean.Severity.WARNING, rm.getString("error.logInspectionRuleInUse"));
                } else {
                    log.error("Error unable to delete: ", e);
                    setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_DELETE.getString(locale));
                }
			}

		}
		else if (isCommand("ALERTONANYHOST"))
		{
			// Switches alerting on for the selected rules. The rules are read on a plain
			// connection, and persisting is left to the save command.
			TNConnection connection = null;
			try
			{
				connection = context.beginConnection();
				Integer[] ids = getArgumentsAsIntegers();
				List<LogInspectionRule> rules = LogInspectionRulePeer.doSelect(new Criteria().where("LogInspectionRuleID", Where.IN, Types.INTEGER, ids), connection);
				// Rights are computed for exactly the selected rules, keyed by rule ID.
				SpecialLogInspectionRuleRights r = new SpecialLogInspectionRuleRights(context, rules);
				for(LogInspectionRule rule : rules)
				{
					// The map value is unboxed. A rule ID missing from the rights map yields
					// null and throws here; the catch below then reports an update error and
					// nothing is saved. Rules the user may not alert on stay unchanged but are
					// still passed to the save command.
					if(r.getAlertOnAnyHostRights().get(rule.getLogInspectionRuleID()))
						rule.setAlert(true);
				}
				// The editor-mode flag is passed through so the save command can treat editor
				// edits differently.
				new LogInspectionRuleSaveCommand(rules, isEditorMode(), context).execute();
			}
			catch(Exception ex)
			{
				log.error("Error unable to update: ", ex);
				setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_UPDATE.getString(locale));
			}
			finally
			{
				context.close(connection);
			}
		}
		else if (isCommand("DONOTALERT"))
		{
			// Mirror of ALERTONANYHOST that switches alerting off. The do-not-alert rights map is
			// unboxed the same way, with the same failure path for a missing ID.
			TNConnection connection = null;
			try
			{
				connection = context.beginConnection();
				Integer[] ids = getArgumentsAsIntegers();
				List<LogInspectionRule> rules = LogInspectionRulePeer.doSelect(new Criteria().where("LogInspectionRuleID", Where.IN, Types.INTEGER, ids), connection);
				SpecialLogInspectionRuleRights r = new SpecialLogInspectionRuleRights(context, rules);
				for(LogInspectionRule rule : rules)
				{
					if(r.getDoNotAlertRights().get(rule.getLogInspectionRuleID()))
						rule.setAlert(false);
				}
				new LogInspectionRuleSaveCommand(rules, isEditorMode(), context).execute();
			}
			catch(Exception ex)
			{
				log.error("Error unable to update: ", ex);
				setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_UPDATE.getString(locale));
			}
			finally
			{
				context.close(connection);
			}
		}
		else if (isCommand("CHECKOUT"))
		{
			// Outside editor mode, this command is ignored with no message.
			if (isEditorMode())
			{
				TNTransaction transaction = null;
				try
				{
					transaction = context.beginTransaction();
					Integer[] ids = getArgumentsAsIntegers();
					List<LogInspectionRule> rules = LogInspectionRulePeer.doSelect(new Criteria().where("LogInspectionRuleID", Where.IN, Types.INTEGER, ids), transaction);
					// Summary fields are filled from the full list of checked-out objects, so the
					// version-control state tested below is set on each rule.
					LogInspectionRulePeer.populateSummaryFields(rules, CheckedOutObjectPeer.doSelect(new Criteria(), transaction),null,context);
					List<LogInspectionRule> checkedInLogInspectionRules = new ArrayList<LogInspectionRule>();
					for(LogInspectionRule logInspectionRule : rules)
					{
						if(logInspectionRule.isSummaryVersionControlCheckedIn())
						{
							checkedInLogInspectionRules.add(logInspectionRule);
						}
					}
					// Only rules currently checked in are passed on, so rules that are already
					// checked out are skipped rather than failing the batch.
					SourceControlUtilities.checkOutOne(checkedInLogInspectionRules, transaction);
					context.commit(transaction);
				}
				catch(Exception ex)  {
					log.error("Error unable to check out: ", ex);
					// Unlike the other commands, the raw exception message is shown to the user.
					setMessage(ScreenBean.Severity.ERROR, ex.getMessage());
				}
				finally
				{
					context.rollback(transaction);
				}
			}
		}
		else if (isCommand("CANCELCHECKOUT"))  {
			// Mirror of CHECKOUT. Here the list collects the rules that are checked out, despite
			// its name, and only those have their checkout cancelled.
			if (isEditorMode())
			{
				TNTransaction transaction = null;
				try
				{
					transaction = context.beginTransaction();
					Integer[] ids = getArgumentsAsIntegers();
					List<LogInspectionRule> rules = LogInspectionRulePeer.doSelect(new Criteria().where("LogInspectionRuleID", Where.IN, Types.INTEGER, ids), transaction);
					LogInspectionRulePeer.populateSummaryFields(rules, CheckedOutObjectPeer.doSelect(new Criteria(), transaction),null,context);
					List<LogInspectionRule> checkedInLogInspectionRules = new ArrayList<LogInspectionRule>();
					for(LogInspectionRule logInspectionRule : rules)
					{
						if(logInspectionRule.isSummaryVersionControlCheckedOut())
						{
							checkedInLogInspectionRules.add(logInspectionRule);
						}
					}
					SourceControlUtilities.cancelCheckOutOne(checkedInLogInspectionRules, transaction);
					context.commit(transaction);
				}
				catch(Exception ex)
				{
					log.error("Error unable to cancel out: ", ex);
					setMessage(ScreenBean.Severity.ERROR, ex.getMessage());
				}
				finally
				{
					context.rollback(transaction);
				}
			}
		}
		else if (isCommand("AUTOASSIGNLOGINSPECTIONRULE"))  {
			// Takes a single integer argument rather than a list of IDs.
			assignIfNeeded(getArgumentsAsInteger());
		}
	}

	protected void applyCustomCriteria(Criteria crit)
	{
		// Adds any tag filter from the search to the criteria under the "Tags" column.
		TagUtilities.appendToSearch(crit,this,"Tags",null);
	}

	@Override
	protected List<LogInspectionRule> doSelect(Criteria crit, TNSession connection) throws SQLException
	{
		return LogInspectionRulePeer.doSelect(crit, connection);
	}

	/**
	 * While assigning, the recommendation container is computed before summary fields are filled
	 * so the summaries can include recommendation state. The checked-out object list is queried
	 * only in editor mode and is otherwise passed as null.
	 */
	protected void populateSummaryFields(TNSession connection) throws SQLException
	{
		if (isAssigning())
		{
			// No need to get the latest recommendation data if the Security Profile page should NOT display recommendation windows
			if (isForSecurityProfile() && !populateRecommendedRuleInfo) {
                hostRecommendationContainer = null;
            } else {
            	// The same container is kept for showRulesInRecommendFilter and
            	// recommendationsUpDate later in the request.
            	hostRecommendationContainer = getHostRecommendationContainer(connection); // This is needed for BOTH host and Security Profile
            }
		}
		LogInspectionRulePeer.populateSummaryFields(list, (isEditorMode() ? CheckedOutObjectPeer.doSelect(new Criteria(), connection) : null), hostRecommendationContainer, connection.getContext());
	}
	
	/**
	 * Only the log inspection rule element type is considered when recommendations are looked up.
	 */
	public SecurityConfigurationElementAssignmentAction.ElementType[] getHostRecommendationTypes()
	{
		return new SecurityConfigurationElementAssignmentAction.ElementType[]{LogInspectionPluginConstants.LOGINSPECTIONRULE};
	}

	/**
	 * Overrides matter only while assigning. A host page uses the host ID and its profile's
	 * inheritance chain, and a profile page uses a null host ID with the profile's own chain.
	 */
	protected void applyOverrides(TNSession connection) throws SQLException
	{
		if (isAssigning())
		{
			Integer hostIDParam = null;
			Integer securityProfileParam = null;
			// The else branch covers every assigning mode that is not for a host.
			if (isForHost())
			{
				hostIDParam = getHostID();
				securityProfileParam = getHostSecurityProfileID();
			}
			else
			{
				securityProfileParam = getSecurityProfileID();
			}
			LinkedList<Integer> profileChain = SecurityProfileChainUtils.getProfileInheritanceChain(securityProfileParam, connection);
			List<LogInspectionRuleOverride> logInspectionRulesOverrides = LogInspectionRuleOverridePeer.getLogInspectionRuleOverridesFor(hostIDParam, profileChain, connection);
			// The profile-page flag and chain are passed so the overrides can be applied according
			// to the page they are shown on.
			LogInspectionRuleOverridePeer.apply(list, logInspectionRulesOverrides, isForSecurityProfile(), profileChain);
		}
	}

	@Override
	protected void applyEmbeddedScreenGrouping()
	{
		// An embedded screen always shows an ungrouped list, whatever grouping was saved.
		if (isEmbedded())
		{
			grouping.setColumnName("");
		}
	}

	@Override
	protected void applyCustomGrouping(TNSession connection) throws SQLException
	{
		// The embedded check is repeated here so that no group order is computed for an embedded
		// list.
		if (isEmbedded())
		{
			grouping.setColumnName("");
		}
		else if (grouping.columnIs("summaryAlertMinSeverity"))
		{
			// Each groupable summary column passes its own code to
			// LogInspectionGroupOrderDefinitions to get a fixed group order for the loaded list.
			// Columns not matched here keep the default grouping.
			grouping.setAbsoluteOrder(LogInspectionGroupOrderDefinitions.getLogInspectionRuleAbsoluteGroupOrder(1, list ,rm, connection));
		}
		else if (grouping.columnIs("summaryType"))
		{
			grouping.setAbsoluteOrder(LogInspectionGroupOrderDefinitions.getLogInspectionRuleAbsoluteGroupOrder(2, list, rm, connection));
		}
		else if (grouping.columnIs("summaryIssued"))
		{
			grouping.setAbsoluteOrder(LogInspectionGroupOrderDefinitions.getLogInspectionRuleAbsoluteGroupOrder(3, list, rm, connection));
		}
		else if (grouping.columnIs("summaryOriginallyIssued"))
		{
			grouping.setAbsoluteOrder(LogInspectionGroupOrderDefinitions.getLogInspectionRuleAbsoluteGroupOrder(7, list, rm, connection));
		}
		else if (grouping.columnIs("alertIcon"))
		{
			// The alert column groups into two buckets labelled with the localized On and Off
			// strings.
			BooleanGroupProvider gp = new BooleanGroupProvider(rm.getString("logInspectionRules.column.alert"),
					PlatformResources.ON.getString(locale),
					PlatformResources.OFF.getString(locale));
			grouping.setGroupProvider(gp);
		}
	}

	@Override
	protected void postProcessRequest(TNSession session) throws Exception
	{
		// Rights are built from the list as it stands after the superclass step, so they cover the
		// rules actually displayed.
		super.postProcessRequest(session);
		rights = new SpecialLogInspectionRuleRights(context,list);
		
		// A null or empty group parameter leaves currentRuleGroup null, and the default title is
		// used.
		String groupTagName = request.getParameterAsString("group");
		if (groupTagName != null && groupTagName.length() > 0)
		{
			currentRuleGroup = RuleGroupPeer.retrieveByTagName(groupTagName, session);
		}
	}
	
	@Override
	protected Set<AssignableCollectionModelBean.Assignment> getHostAssignments(Integer forHostID, TNSession connection) throws SQLException
	{
		// A fresh manager is created for each call, so no bridge state carries over between loads
		// and saves.
		return new HostAssignments().load(forHostID, connection);
	}

	@Override
	protected Set<AssignableCollectionModelBean.Assignment> getSecurityProfileAssignments(Integer forSecurityProfileID, TNSession connection) throws SQLException
	{
		return new SecurityProfileAssignments().load(forSecurityProfileID, connection);
	}

	@Override
	protected void saveHostAssignments(Host host, Set<AssignableCollectionModelBean.Assignment> set, TNSession connection)
			throws ValidationException, Exception
	{
		new HostAssignments().save(host.getHostID(), set, connection);
	}

	@Override
	protected void saveSecurityProfileAssignments(SecurityProfile securityProfile,
			Set<AssignableCollectionModelBean.Assignment> set, TNSession connection)
			throws ValidationException, Exception
	{
		new SecurityProfileAssignments().save(securityProfile.getSecurityProfileID(), set, connection);
	}


	/**
	 * Maps host assignments onto host-to-rule bridge rows. Deletion is keyed on the bean's own
	 * host ID, and its hostID argument is not read.
	 */
	public final class HostAssignments extends HostAssignmentManager<HostLogInspectionRule>
		{
			public List<HostLogInspectionRule> loadBridges(Integer hostID, TNSession connection) throws SQLException
			{
				return HostLogInspectionRulePeer.doSelect(new Criteria().where("HostID", hostID), connection);
			}
			public void deleteBridges(Integer hostID, TNSession connection) throws SQLException
			{
				HostLogInspectionRulePeer.doDelete(new Where("HostID", LogInspectionRulesBean.this.getHostID()), connection);
			}
			@Override
			public HostLogInspectionRule newBridge()
			{
				return new HostLogInspectionRule();
			}
		}

	/**
	 * Maps profile assignments onto profile-to-rule bridge rows. The outer bean is handed to the
	 * superclass, and deletion is keyed on the bean's own security profile ID.
	 */
	public final class SecurityProfileAssignments extends SecurityProfileAssignmentManager
	{
		public SecurityProfileAssignments()
		{
			super(LogInspectionRulesBean.this);
		}
		public List<SecurityProfileLogInspectionRule> loadBridges(Integer securityProfileID, TNSession connection) throws SQLException
		{
			return SecurityProfileLogInspectionRulePeer.doSelect(new Criteria().where("SecurityProfileID", securityProfileID), connection);
		}
		public void deleteBridges(Integer forSecurityProfileID, TNSession connection) throws SQLException
		{
			SecurityProfileLogInspectionRulePeer.doDelete(new Where("SecurityProfileID", LogInspectionRulesBean.this.getSecurityProfileID()), connection);
		}
		@Override
		public SecurityProfileLogInspectionRule newBridge()
		{
			return new SecurityProfileLogInspectionRule();
		}
	}

	@Override
	protected SystemEventType getExportSystemEventType()
	{
		// The audit event type recorded when rules are exported from this screen.
		return LogInspectionPluginConstants.LOG_INSPECTION_RULE_EXPORTED;
	}

	@Override
	protected Integer getID(LogInspectionRule obj)
	{
		// Supplies the generic assignment code with each rule's identity.
		return obj.getLogInspectionRuleID();
	}

	@Override
	protected String getName(LogInspectionRule obj)
	{
		return obj.getName();
	}

	@Override
	protected Class<LogInspectionRule> getObjectClass()
	{
		return LogInspectionRule.class;
	}

	public Sorting2<LogInspectionRule> getSorting()
	{
		return sorting;
	}

	@Override
	public AdvancedSearch2<LogInspectionRule> getSearch()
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

	public String getDefaultSortColumn()
	{
		// Lists sort by full name, ascending, by default.
		return "fullName";
	}

	public boolean getDefaultSortAscending()
	{
		return true;
	}

	public String getDefaultGroupByColumn()
	{
		// An empty column name means the list starts ungrouped.
		return "";
	}

	@Override
	public String getSettingKey()
	{
		return SCREEN_SETTING_KEY;
	}

	public String getAlertOnAnyHostRights(String variableName)
	{
		// Renders the alert-on-any-host rights map as a JavaScript array declaration named
		// variableName, for the client to enable or disable the action for each rule.
		return ScriptingUtilities.convertMapToJavascriptArray(variableName, rights.getAlertOnAnyHostRights());
	}

	public String getDoNotAlertRights(String variableName)
	{
		return ScriptingUtilities.convertMapToJavascriptArray(variableName, rights.getDoNotAlertRights());
	}

	public String getDependencyMapInJavascript(String arrayName)
	{
		// Without a dependency set (when not assigning), an empty array is declared so client
		// script can still reference the name. For example, arrayName "deps" yields "var deps =
		// new Array();".
		if (dependencySet == null)
		{
			return "var "+ arrayName + " = new Array();";
		}
		else
		{
			return dependencySet.getDependencyMapInJavascript(arrayName);
		}
	}

	public String getCannotAssignAloneMapInJavascript(String arrayName)
	{
		if (dependencySet == null)
		{
			return "var "+ arrayName + " = new Array();";
		}
		else
		{
			return dependencySet.getCannotAssignAloneMapInJavascript(arrayName);
		}
	}

	public String getNameMapInJavascript(String arrayName)
	{
		if (dependencySet == null)
		{
			return "var "+ arrayName + " = new Array();";
		}
		else
		{
			return dependencySet.getNameMapInJavascript(arrayName);
		}
	}

	@Override
	public boolean implementsASearchConverter()
	{
		// Search terms are used as entered, with no converter applied.
		return false;
	}

	public boolean isFeatureLicensed()
	{
		// Whether the log inspection feature is licensed for the current context.
		return ManagerGlobals.isLicensed(LogInspectionPluginConstants.LI,context);
	}
	
	protected void updateRecommendations(Integer forHostID, LinkedList<Integer> forSecurityProfileChain, List<DetectionRuleToIndexPeer.IndexInfo> indexInfos, TNSession connection) throws SQLException
	{
		// Updates the resolved status of the host's log inspection recommendations for the given
		// profile chain and indexes, then marks the host complete in the in-memory recommendation
		// store.
		LogInspectionRecommendationUtilities.updateResolvedStatusOfHostRecommendationsForLogInspection(forHostID, forSecurityProfileChain, indexInfos, connection);
		HostRecoMemDb.markComplete(forHostID,connection.getContext());
	}

	@Override
	public String getTitle()
	{
		// A rule group chosen through the "group" parameter takes over the title.
		if (currentRuleGroup != null)
		{
			return currentRuleGroup.getName();
		}
		else
		{
			return super.getTitle();
		}
	}

	/**
	 * Used for displaying/hiding the 'show' checkbox in the HTML.  Hide or show the Rules which correspond to recommendations.
	 */
	@Override
	protected boolean showRulesInRecommendFilter() {
		// False whenever no container was built, for example outside assignment or on a profile
		// page with the setting off.
		return (hostRecommendationContainer != null && hostRecommendationContainer.isRecommendationDataAvailable());
	}
	
	@Override
	protected boolean recommendationsUpDate() {
		// False whenever no container exists; otherwise the container reports whether its
		// recommendation data is current.
		return (hostRecommendationContainer != null && hostRecommendationContainer.isRecommendationDataUpToDate());
	}
	
	@Override
	protected Resource getOverrideToolTipForProfile() {
		// The resource keys are looked up in the log inspection namespace.
		return new Resource(LogInspectionPluginConstants.NAMESPACE, "all.override.securityProfile.LogInspectionRule");
	}
	
	@Override
	protected Resource getOverrideToolTipForHost() {
		return new Resource(LogInspectionPluginConstants.NAMESPACE, "all.override.host.LogInspectionRule");

	}
	
	@Override
	public String getRulesEditPath() {
		// The query parameter carries the current target's ID. For example, host 5 gives
		// "hostID=5", and the profile branch gives "securityProfileID=" plus the profile ID.
		if (isForHost()) {
	    	return getScreenPath("LogInspectionRules", "hostID=" + getHostID()).getEffectivePath();
	    } else {
	    	return getScreenPath("LogInspectionRules", "securityProfileID=" + getSecurityProfileID()).getEffectivePath();
	    }
	}
	
	/**
	 * used to hide Recommended filters defined in the drop down list in the left hand side of the GUI 
	 */
	@Override
	public boolean hideRecommendedFilters() {
		// Matches the case where populateSummaryFields skips building the recommendation
		// container, so filters that would need that data are hidden.
		return (isForSecurityProfile() && !populateRecommendedRuleInfo);
	}
	
}

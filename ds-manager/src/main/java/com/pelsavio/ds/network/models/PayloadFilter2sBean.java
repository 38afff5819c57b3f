/*
 * Backs the web screen that lists payload filters and lets users edit, duplicate, delete,
 * bulk-toggle, check out and assign them, either globally or within a host or security profile. A
 * request flows through preProcessRequest, which loads connection types and connection-type
 * assignments, then the inherited hooks that filter, override, summarize and group the list, and
 * finally postProcessRequest, which builds per-filter rights and the connection-type child map.
 * Two parallel assignment tracks exist: payload filter assignments, handled through the
 * HostAssignments and SecurityProfileAssignments managers, and connection-type assignments, held
 * in c_assignments and handled through the ConnectionType managers. Assignment state survives
 * postbacks as hidden inputs that preProcessRequest parses back. The template-facing getters turn
 * the computed rights, dependency and child maps into JavaScript declarations.
 */
package com.pelsavio.ds.network.models;

import com.dranotix.commoncore.detectionengine.SecurityConfigurationElementAssignmentAction;
import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.util.CommaSeparatedStringBuilder;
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
import com.dranotix.manager.core.db.HostInterface;
import com.dranotix.manager.core.db.HostRecoMemDb;
import com.dranotix.manager.core.db.HostRecoMemQuery;
import com.dranotix.manager.core.db.PortList;
import com.dranotix.manager.core.db.PortListPeer;
import com.dranotix.manager.core.db.Schedule;
import com.dranotix.manager.core.db.SchedulePeer;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.core.util.DependencyUtilities;
import com.dranotix.manager.core.util.HostRecommendationContainer;
import com.dranotix.manager.core.util.SecurityProfileChainUtils;
import com.dranotix.manager.core.vs.SecurityUpdateUtilities;
import com.dranotix.manager.core.webservice.util.SourceControlUtilities;
import com.dranotix.manager.webclient.AssignableCollectionModelBean;
import com.dranotix.manager.webclient.AssignableDependency;
import com.dranotix.manager.webclient.ComplexAssignableCollectionModelBean;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Joins;
import com.dranotix.persistence1.Select;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.dranotix.ui1.BooleanGroupProvider;
import com.dranotix.ui1.Datatable2GroupProvider;
import com.dranotix.ui1.IDatatable2GroupProvider;
import com.dranotix.ui1.encoding.EncodingUtilities;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.core.command.PayloadFilter2DeleteCommand;
import com.pelsavio.ds.network.core.command.PayloadFilter2SaveCommand;
import com.pelsavio.ds.network.db.ConnectionType;
import com.pelsavio.ds.network.db.ConnectionTypeOverride;
import com.pelsavio.ds.network.db.ConnectionTypeOverridePeer;
import com.pelsavio.ds.network.db.ConnectionTypePeer;
import com.pelsavio.ds.network.db.HostConnectionType;
import com.pelsavio.ds.network.db.HostConnectionTypePeer;
import com.pelsavio.ds.network.db.HostInterfaceConnectionType;
import com.pelsavio.ds.network.db.HostInterfaceConnectionTypePeer;
import com.pelsavio.ds.network.db.HostInterfaceIPConnectionType;
import com.pelsavio.ds.network.db.HostInterfaceIPPayloadFilter2;
import com.pelsavio.ds.network.db.HostInterfacePayloadFilter2;
import com.pelsavio.ds.network.db.HostInterfacePayloadFilter2Peer;
import com.pelsavio.ds.network.db.HostPayloadFilter2;
import com.pelsavio.ds.network.db.HostPayloadFilter2Peer;
import com.pelsavio.ds.network.db.PayloadFilter2;
import com.pelsavio.ds.network.db.PayloadFilter2MetadataOverride;
import com.pelsavio.ds.network.db.PayloadFilter2MetadataOverridePeer;
import com.pelsavio.ds.network.db.PayloadFilter2MetadataPeer;
import com.pelsavio.ds.network.db.PayloadFilter2Override;
import com.pelsavio.ds.network.db.PayloadFilter2OverridePeer;
import com.pelsavio.ds.network.db.PayloadFilter2Peer;
import com.pelsavio.ds.network.db.RuleContext;
import com.pelsavio.ds.network.db.RuleContextPeer;
import com.pelsavio.ds.network.db.SecurityProfileConnectionType;
import com.pelsavio.ds.network.db.SecurityProfileConnectionTypeInterfaceType;
import com.pelsavio.ds.network.db.SecurityProfileConnectionTypeInterfaceTypePeer;
import com.pelsavio.ds.network.db.SecurityProfileConnectionTypePeer;
import com.pelsavio.ds.network.db.SecurityProfilePayloadFilter2;
import com.pelsavio.ds.network.db.SecurityProfilePayloadFilter2InterfaceType;
import com.pelsavio.ds.network.db.SecurityProfilePayloadFilter2InterfaceTypePeer;
import com.pelsavio.ds.network.db.SecurityProfilePayloadFilter2Peer;
import com.pelsavio.ds.network.db.settings.DeepPacketInspectionSettingHidden;
import com.pelsavio.ds.network.detectionengine.NetworkRecommendationUtilities;
import com.pelsavio.ds.network.detectionengine.PayloadFilterDependencyCache;
import com.pelsavio.ds.network.security.SpecialPayloadFilter2Rights;
import com.pelsavio.ds.network.util.NetworkGroupOrderDefinitions;
import com.pelsavio.ds.platform.objects.AdminSettingKey;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.PlatformAssetPaths;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.WidthKey;
import com.pelsavio.ds.platform.objects.audit.SystemEventType;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.mt.UserContext;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletResponse;

import org.jfree.util.ObjectUtilities;

/**
 * Screen model for the payload filter list, adding connection-type assignments and grouping on top
 * of the generic assignable-collection behaviour; it is also its own multi-column search source
 * through IMultiColumnSearch.
 */
public class PayloadFilter2sBean extends ComplexAssignableCollectionModelBean<PayloadFilter2> implements
		IMultiColumnSearch<PayloadFilter2> {

	/**
	 * Prefix for this screen's administrator settings; getGroupForCategoryFilter appends
	 * "ruleGroup" to it, so the saved category key is "payloadFilter2s.ruleGroup" within the
	 * namespace.
	 */
	public static final String SCREEN_SETTING_KEY = "payloadFilter2s.";
	
	public static final String PAYLOAD_FILTER_SEARCH = "payloadFilterSearch";

    /**
     * Search, sorting, paging and grouping helpers are created once in the constructor and
     * configured per request by setupHelpers.
     */
    protected AdvancedSearch2<PayloadFilter2> search;
    protected Sorting2<PayloadFilter2> sorting;
    protected Paging2 paging;
    protected Grouping2 grouping;
    /**
     * Per-filter permission maps for the bulk actions, rebuilt from the current list in
     * postProcessRequest; it stays null until then, so the rights getters must only be called
     * after that hook.
     */
    protected SpecialPayloadFilter2Rights rights = null;
    /**
     * Loaded fresh on every request in preProcessRequest, then overridden for the host or profile
     * and given summary fields in populateSummaryFields, and finally read when building the
     * connection-type group headers.
     */
    protected List<ConnectionType> connectionTypes = null;
    /**
     * Recommendation data for the host being assigned; populateSummaryFields sets it to null when
     * no recommendation information is needed, and every reader checks for null first.
     */
    protected HostRecommendationContainer hostRecommendationContainer = null;
    
    /** The set of object IDs that are assigned at any point in this context's chain (host or profile including Global) */
	protected Set<Integer> c_assignedObjectIDs = null;

	/** Set of all object IDs that have been assigned to any interface that is or is inherited by this one. */
	protected Set<Integer> c_inheritedObjectIDs = null;

	/** Set of all object IDs that have been assigned global inheritance. */
	protected Set<Integer> c_globalAssignedObjectIDs = null;

	/** Set of all object IDs that have been assigned global inheritance and which are still inherited at this level. */
	protected Set<Integer> c_globalInheritedObjectIDs = null;
    
    /**
     * The search helper is built around this bean, which lets it query the bean through the
     * IMultiColumnSearch methods.
     */
    public PayloadFilter2sBean() {
        super();
        search = new AdvancedSearch2<PayloadFilter2>(this);
        sorting = new Sorting2<PayloadFilter2>();
        paging = new Paging2();
        grouping = new Grouping2();
    }
    

	/** The set of assignments for each object implicated in the snapshot.
	 * If new Assignments are added through UI state this Set will be replaced. */
	protected Set<Assignment> c_assignments = null;
	
	/**
	 * The set of explict assignments made at a higher level (for example security profiles for a host).  If there
	 * is no higher level this set will be empty.
	 */
	protected Set<Assignment> c_inheritedAssignments = new HashSet<Assignment>();

	/**
	 * Maps each connection type ID to the IDs of the listed filters under it, rebuilt from the
	 * current list in postProcessRequest.
	 */
	private HashMap<Integer,List<Integer>> c_childMap = null;

	/**
	 * Dependency data for the "dpi" set, loaded only while assigning; the JavaScript map getters
	 * fall back to an empty array when it is null.
	 */
	private DependencyUtilities.DependencySet dependencySet = null;

	/**
	 * Localized name of the selected rule category, set only when a category filter is active;
	 * null means the title falls back to the "all" text.
	 */
	private String currentRuleGroupName = null;
	/**
	 * Read from a hidden system setting in init; when it is false, security profile screens omit
	 * unresolved recommendation data and hide recommended filters.
	 */
	private boolean showUnresolvedRecommendationsInfoInPolicyPage = true;



	
	@Override
	public void init(Namespace _namespace, AdvancedHttpServletRequest _request, HttpServletResponse _response,
			ServletContext _servletContext, ResourceManager _rm, ResourceManager _coreRM, UserContext _context) {
		// The parent init must run first so context is set before the system setting is read with
		// it.
		super.init(_namespace, _request, _response, _servletContext, _rm, _coreRM, _context);
		showUnresolvedRecommendationsInfoInPolicyPage = Settings.loadSystemSettingAsBoolean(DeepPacketInspectionSettingHidden.showUnresolvedRecommendationsInfoInPolicyPage, context);
	}

	
	// ========================== Assignment Functionality ======================
	
	/**
	 * If State is being saved through page loads, add the view state into the hidden inputs.
	 */
	@Override
	public void formHiddenInputs(Map<String, String> map) {
		// The parent writes its own hidden state first; the two connection-type keys added below
		// are the ones preProcessRequest reads on the next postback.
		super.formHiddenInputs(map);
		
		// Only the assignment mode keeps connection-type state across page loads; other modes
		// write nothing extra.
		if(isAssigning()) {
			// Each Assignment is written through its toString form, the same form
			// digestAssignments parses when the page posts back.
			CommaSeparatedStringBuilder c_assignmentsCssb = new CommaSeparatedStringBuilder();
			for(Assignment a: c_assignments) {
				c_assignmentsCssb.append(a.toString());
			}
			map.put("c_assignments", c_assignmentsCssb.toString());

			CommaSeparatedStringBuilder c_inheritedAssignmentsCssb = new CommaSeparatedStringBuilder();

			// Only host screens carry inherited assignments here; on a profile screen the
			// "c_inheritedAssignments" value is written empty.
			if( isForHost()) {
				for(Assignment a: c_inheritedAssignments) {					
					// Profile-wide inherited assignments apply to the whole host and are copied
					// unchanged.
					if( a.isForGlobal()) {
						c_inheritedAssignmentsCssb.append(a.toString());
					} else if( a.isForInterface() ) {						
						for(HostInterface hi: hostInterfaces) {
							if(ObjectUtilities.equal(hi.getInterfaceTypeID(), a.getInterfaceID())) {
								c_inheritedAssignmentsCssb.append(new Assignment(a.getObjectID(), hi.getHostInterfaceID()).toString());
							}
						}
					}
				}
			}
			map.put("c_inheritedAssignments", c_inheritedAssignmentsCssb.toString());
		}
	}
	
	@Override
	protected void preProcessRequest() throws ModelException, AuthenticationException {
		// The parent processing runs first, so the mode checks below, such as isAssigning and
		// isForHost, see the request already parsed.
		super.preProcessRequest();
		
		if( isAssigning() ) {
			// A postback restores the user's unsaved connection-type choices from the hidden input
			// rather than reloading them, so edits made before a paging or grouping round trip are
			// not lost.
			if (isPostback()) {
				Set<Assignment> previousCTAssignments = digestAssignments(getParameterAsString("c_assignments"));
				// A new set is built and filled through digestCTAssignments, which also runs the
				// host interface validation before the set is used.
				c_assignments = new HashSet<Assignment>(previousCTAssignments.size());
				digestCTAssignments(c_assignments, previousCTAssignments);
			} else {
				// On the first view the stored connection-type assignments are loaded; if the
				// screen is neither for a host nor for a profile, c_assignments stays null.
				TNConnection connection = null;
				try {
					connection = context.beginConnection();
					if(isForHost()) {
						c_assignments = getConnectionTypeHostAssignments(getHostID(), connection);
					} else if(isForSecurityProfile()) {
						c_assignments = getConnectionTypeSecurityProfileAssignments(getSecurityProfileID(), connection);
					}
				} catch (Exception ex) {
					throw new ModelException("Error loading data", ex);
				} finally {
					if (connection != null) {
						context.close(connection);
					}
				}
			}

			// This runs on both first views and postbacks. The host's profile assignments are
			// reloaded each time, so the inherited set always reflects the database rather than
			// the page.
			if (getHostSecurityProfileID() != null && isForHost()) {
				TNConnection connection = null;
				try {
					connection = context.beginConnection();
					// Get profile assignments, same query as for context
					c_inheritedAssignments = this.getConnectionTypeSecurityProfileAssignments(getHostSecurityProfileID(), connection);
				} catch (Exception ex) {
					throw new ModelException("Error loading data", ex);
				} finally {
					if (connection != null) {
						context.close(connection);
					}
				}
			}

		}

		// get all connection types
		TNConnection connection = null;
		try {
			connection = context.beginConnection();
			// Every connection type is loaded without a filter, because the grouping needs a
			// header for every type, even one that has no listed filters.
			connectionTypes = ConnectionTypePeer.doSelect(new Criteria(), connection);
			
			if (isAssigning()) {
				// The dependency set is only fetched while assigning, since only the assignment
				// controls use the dependency maps.
				dependencySet = DependencyUtilities.getDependencySet(
					"dpi", connection);
			}
		} catch (Exception ex) {
			throw new ModelException("Error loading data", ex);
		} finally {
			if (connection != null) {
				context.close(connection);
			}
		}

	}
	
	/**
	 * Copies the parsed assignments into the target set. On host screens it then checks them
	 * against the host's interfaces, and any ModelException from that check propagates to
	 * preProcessRequest.
	 */
	protected void digestCTAssignments(Set<Assignment> newCTAssignments, Set<Assignment> previousCTAssignments) throws ModelException {
		newCTAssignments.addAll(previousCTAssignments);

		if(isForHost()) {
			validateComplexAssignmentsUseOfInterfaces(newCTAssignments);
		}
	}

	/**
	 * Registers the columns the multi-column search may match against. The tags column is
	 * searchable only in editor mode. The number of advanced search bars comes from a hidden
	 * system setting, and the sort definitions come from NetworkSortingDefinitions.
	 */
	protected void setupSearchAndSortRequirement(ILimitedContext context) {
		search.addSearchColumnMap("fullName");
		search.addSearchColumnMap("summaryDescription");
		search.addSearchColumnMap("summaryConnectionType");
		search.addSearchColumnMap("summaryPriority");
		search.addSearchColumnMap("summarySeverity");
		search.addSearchColumnMap("summaryCvssScore");
		search.addSearchColumnMap("summaryMode");
		search.addSearchColumnMap("summaryType");
		search.addSearchColumnMap("summaryCVE");
		search.addSearchColumnMap("summaryTIPPINGPOINT");
		search.addSearchColumnMap("summaryBUGTRAQ");
		search.addSearchColumnMap("summaryMS");
		search.addSearchColumnMap("summarySchedule");
		search.addSearchColumnMap("summaryRecommendable");
		search.addSearchColumnMap("summaryMinimumAgentVersion");
		search.addSearchColumnMap("summaryRuleCategory");
		search.addSearchColumnMap("summaryRuleContext");
		
		if( isEditorMode() ) {
			search.addSearchColumnMap("tags");		
		}
		
		search.setNumberOfAdvancedSearchBars(Settings.loadSystemSettingAsInt(
			SystemSettingHidden.availableAdvancedSearchBars, context));

		NetworkSortingDefinitions.setSortingForPayloadFilter2s(sorting);
	
	}
	
	/**
	 * Search and sort setup must precede grouping configuration; the grouping locale is set
	 * afterwards so group labels are localized.
	 */
	protected void setupHelpers() {
		setupSearchAndSortRequirement(context);
		
		grouping.setLocale(locale);
	}
	

	/**
	 * Dispatches one table action per request by command name. Every branch reads the selected
	 * filter IDs from the command arguments. Failures are turned into on-screen messages instead
	 * of being thrown, so the page still renders after an error.
	 */
	protected void processCommands() {
		if( isCommand("DUPLICATE") ) {
			// Duplicating needs the create right; without it the user only sees the rights error
			// message.
			if( can(NetworkPluginConstants.PAYLOAD_FILTER_CREATE) ) {
				TNTransaction transaction = null;
				try {

					// All duplicates are made in one transaction, so a failure on any filter
					// discards every copy made so far.
					transaction = context.beginTransaction();					
					Integer[] ids = getArgumentsAsIntegers();
					
					List<PayloadFilter2> filters = PayloadFilter2Peer.doSelect(
							new Criteria().where("PayloadFilter2ID", Where.IN, Types.INTEGER, ids), transaction);
					
					String selected = "";
					
					for( PayloadFilter2 payloadFilter2: filters) {
						
						// Metadata overrides for the copy are gathered along the profile
						// inheritance chain, including host-level overrides on a host screen. When
						// the screen is for neither a host nor a profile, both stay null.
						List<PayloadFilter2MetadataOverride> overrides = null;
						LinkedList<Integer> profileChain = null;
						
						if( isForHost() ) {
							profileChain = SecurityProfileChainUtils.getProfileInheritanceChain( getHostSecurityProfileID(), transaction );
							overrides = PayloadFilter2MetadataOverridePeer.getPayloadFilter2MetadataOverridesFor(getHostID(), profileChain, payloadFilter2.getPayloadFilter2ID(), transaction );
						} else if( isForSecurityProfile() ) {
							profileChain = SecurityProfileChainUtils.getProfileInheritanceChain( getSecurityProfileID(), transaction );
							overrides = PayloadFilter2MetadataOverridePeer.getPayloadFilter2MetadataOverridesFor(null, profileChain, payloadFilter2.getPayloadFilter2ID(), transaction );							
						}
						
						// createDuplicate turns this loaded object into the copy, with its
						// metadata and the gathered overrides; the save and the audit entry that
						// follow therefore apply to the new filter.
						payloadFilter2.createDuplicate( 
								PayloadFilter2MetadataPeer.doSelectWherePayloadFilter2ID(payloadFilter2.getPayloadFilter2ID(), transaction), 
								overrides, 
								profileChain,
								transaction );
						payloadFilter2.save(transaction);
						payloadFilter2.auditCreated(transaction);
						
						// Builds a comma-separated ID list. For example, copies saved as 41 and 42
						// produce "41,42", and the client script then selects those rows.
						if( selected.isEmpty() == false ) {
							selected += ",";
						}
						selected += payloadFilter2.getPayloadFilter2ID();
					}
					
					// The select script is queued before the commit; if the commit throws, the
					// page still receives the script, but the catch blocks then show a failure
					// message.
					onloadCustom("mainTableSelectItems([" + selected + "])");
					
					context.commit( transaction );

				} catch (ValidationException ex) {
					
					setMessage(ScreenBean.Severity.ERROR, ex.getMessage(locale));
					
				} catch (Exception e) {
				
					log.error("Error unable to create new item: ", e);
					setMessage(ScreenBean.Severity.WARNING,
							PlatformResources.ERROR_FALLBACK_UNABLE_TO_CREATE_NEW.getString(locale));

				} finally {
					// The rollback in finally is what discards the work on any path where an
					// exception skipped the commit.
					context.rollback(transaction);
				}
			
			} else {
			
				setMessage(ScreenBean.Severity.ERROR,
					PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
			}
		} else if(isCommand("DELETE")) {
			try {				
				Integer[] ids = getArgumentsAsIntegers();
				
				// Deletion and its permission checks happen inside the delete command; an
				// AuthorizationException from it becomes the rights message below.
				Command deleteCommand = new PayloadFilter2DeleteCommand(
						Arrays.asList(ids), context);
				deleteCommand.execute();

				// Drops the deleted IDs from the in-page assignment state, so a later save does
				// not refer to rows that no longer exist.
				removeAssignmentsFor(ids);
				
			} catch (AuthorizationException ex) {

				setMessage(ScreenBean.Severity.ERROR,
					PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));

			} catch (ValidationException ex) {

				setMessage(ScreenBean.Severity.ERROR, ex.getMessage(locale));

			} catch (Exception e) {

				// A constraint violation means another row still references the filter, so the
				// user gets an "in use" warning rather than a generic failure, and nothing is
				// logged.
				if (ExceptionUtilities
						.isIntegrityConstraintViolation(e)) {
					setMessage(ScreenBean.Severity.WARNING,
					rm.getString("error.payloadFilter2InUse"));
				} else {
					log.error("Error unable to delete: ", e);
					setMessage(ScreenBean.Severity.ERROR,
					PlatformResources.ERROR_FALLBACK_UNABLE_TO_DELETE.getString(locale));
				}

			}
		} else if( isCommand("ALERTONANYHOST") ) {
			
			TNConnection connection = null;
			
			try {				
				connection = context.beginConnection();
				
				Integer[] ids = getArgumentsAsIntegers();
				List<PayloadFilter2> filters = PayloadFilter2Peer.doSelect(
						new Criteria().where("PayloadFilter2ID", Where.IN, Types.INTEGER, ids), connection);
				
				// Rights are computed per filter; only filters whose entry is true are changed,
				// but the save command below still receives every loaded filter.
				SpecialPayloadFilter2Rights r = new SpecialPayloadFilter2Rights(context, filters);
				
				for(PayloadFilter2 filter: filters ) {
					if( r.getAlertOnAnyHostRights().get(filter.getPayloadFilter2ID()) ) {
						filter.setAlert(true);
					}
				}
				
				// The save command is given the editor-mode flag, so the same bulk toggle can save
				// in either mode.
				Command saveCommand = new PayloadFilter2SaveCommand(
						filters, isEditorMode(), context);
				saveCommand.execute();
				
			} catch (Exception ex) {
				log.error("Error unable to update: ", ex);
				setMessage(ScreenBean.Severity.ERROR,
					PlatformResources.ERROR_FALLBACK_UNABLE_TO_UPDATE.getString(locale));
			} finally {
				context.close(connection);
			}
		} else if( isCommand("DONOTALERT") ) {
			
			TNConnection connection = null;
			
			try {				
				connection = context.beginConnection();
				
				Integer[] ids = getArgumentsAsIntegers();
				List<PayloadFilter2> filters = PayloadFilter2Peer.doSelect(
						new Criteria().where("PayloadFilter2ID", Where.IN, Types.INTEGER, ids), connection);
				
				// Same pattern as the alert action: only filters allowed by the do-not-alert map
				// have alerting switched off, and the whole loaded list is then saved.
				final SpecialPayloadFilter2Rights r = new SpecialPayloadFilter2Rights(context, filters);
				
				for(PayloadFilter2 filter: filters ) {
					if( r.getDoNotAlertRights().get(filter.getPayloadFilter2ID()) ) {
						filter.setAlert(false);
					}
				}
				
				Command saveCommand = new PayloadFilter2SaveCommand(
						filters, isEditorMode(), context);
				saveCommand.execute();
			} catch (Exception ex) {
				log.error("Error unable to update: ", ex);
				setMessage(ScreenBean.Severity.ERROR,
					PlatformResources.ERROR_FALLBACK_UNABLE_TO_UPDATE.getString(locale));
			} finally {
				context.close(connection);
			}
		} else if( isCommand("DISABLELOGGING") ) {
			TNConnection connection = null;
			
			try {				
				connection = context.beginConnection();
				
				Integer[] ids = getArgumentsAsIntegers();
				List<PayloadFilter2> filters = PayloadFilter2Peer.doSelect(
						new Criteria().where("PayloadFilter2ID", Where.IN, Types.INTEGER, ids), connection);
				
				final SpecialPayloadFilter2Rights r = new SpecialPayloadFilter2Rights(context, filters);
				
				// Disabling logging also clears packet-drop and packet-modify logging, packet
				// data, debug mode and alerting, so no logging-related flag stays on.
				for(PayloadFilter2 filter: filters ) {
					if( r.getDisableLoggingRights().get(filter.getPayloadFilter2ID()) ) {
						filter.setDisableLog(true);
						filter.setLogPacketModify(false);
						filter.setLogPacketDrop( false );
						filter.setIncludePacketData( false );
						filter.setDebugMode( false );
						filter.setAlert( false );
					}
				}
				
				Command saveCommand = new PayloadFilter2SaveCommand(
						filters, isEditorMode(), context);
				saveCommand.execute();
			} catch (Exception ex) {
				log.error("Error unable to update: ", ex);
				setMessage(ScreenBean.Severity.ERROR,
					PlatformResources.ERROR_FALLBACK_UNABLE_TO_UPDATE.getString(locale));
			} finally {
				context.close(connection);
			}
		} else if( isCommand("ENABLELOGGING") ) {
			TNConnection connection = null;
			
			try {				
				connection = context.beginConnection();
				
				Integer[] ids = getArgumentsAsIntegers();
				List<PayloadFilter2> filters = PayloadFilter2Peer.doSelect(
						new Criteria().where("PayloadFilter2ID", Where.IN, Types.INTEGER, ids), connection);
				
				final SpecialPayloadFilter2Rights r = new SpecialPayloadFilter2Rights(context, filters);
				
				for(PayloadFilter2 filter: filters ) {
					// Enabling logging turns on drop and modify logging but keeps packet data and
					// debug mode off and leaves the alert flag as it was.
					if( r.getEnableLoggingRights().get(filter.getPayloadFilter2ID()) ) {
						filter.setDisableLog(false);
						filter.setLogPacketDrop( true );
						filter.setLogPacketModify( true );
						filter.setIncludePacketData( false );
						filter.setDebugMode( false );
					}
				}
				
				Command saveCommand = new PayloadFilter2SaveCommand(
						filters, isEditorMode(), context);
				saveCommand.execute();
			} catch (Exception ex) {
				log.error("Error unable to update: ", ex);
				setMessage(ScreenBean.Severity.ERROR,
					PlatformResources.ERROR_FALLBACK_UNABLE_TO_UPDATE.getString(locale));
			} finally {
				context.close(connection);
			}
		} else if( isCommand("DETECTONLYMODE") ) {
			TNConnection connection = null;
			
			try {				
				connection = context.beginConnection();
				
				Integer[] ids = getArgumentsAsIntegers();
				List<PayloadFilter2> filters = PayloadFilter2Peer.doSelect(
						new Criteria().where("PayloadFilter2ID", Where.IN, Types.INTEGER, ids), connection);
				
				final SpecialPayloadFilter2Rights r = new SpecialPayloadFilter2Rights(context, filters);
				
				for(PayloadFilter2 filter: filters ) {
					// Sets the mode to 1 on each filter that the detect-only rights map allows.
					if( r.getDetectOnlyModeRights().get(filter.getPayloadFilter2ID()) ) {
						filter.setMode( 1 );
					}
				}
				
				Command saveCommand = new PayloadFilter2SaveCommand(
						filters, isEditorMode(), context);
				saveCommand.execute();
			} catch (Exception ex) {
				log.error("Error unable to update: ", ex);
				setMessage(ScreenBean.Severity.ERROR,
					PlatformResources.ERROR_FALLBACK_UNABLE_TO_UPDATE.getString(locale));
			} finally {
				context.close(connection);
			}
		} else if( isCommand("PREVENTMODE") ) {
			TNConnection connection = null;
			
			try {				
				connection = context.beginConnection();
				
				Integer[] ids = getArgumentsAsIntegers();
				List<PayloadFilter2> filters = PayloadFilter2Peer.doSelect(
						new Criteria().where("PayloadFilter2ID", Where.IN, Types.INTEGER, ids), connection);
				
				final SpecialPayloadFilter2Rights r = new SpecialPayloadFilter2Rights(context, filters);
				
				for(PayloadFilter2 filter: filters ) {
					// Sets the mode to 0 on each filter that the prevent rights map allows.
					if( r.getPreventModeRights().get(filter.getPayloadFilter2ID()) ) {
						filter.setMode( 0 );
					}
				}
				
				Command saveCommand = new PayloadFilter2SaveCommand(
						filters, isEditorMode(), context);
				saveCommand.execute();
			} catch (Exception ex) {
				log.error("Error unable to update: ", ex);
				setMessage(ScreenBean.Severity.ERROR,
					PlatformResources.ERROR_FALLBACK_UNABLE_TO_UPDATE.getString(locale));
			} finally {
				context.close(connection);
			}
		
		} else if( isCommand("CHECKOUT")) {
			// Checking out is only possible in editor mode; outside it the command does nothing,
			// and no message is shown.
			if( isEditorMode() ) {
				TNTransaction transaction = null;
				
				try {				
					transaction = context.beginTransaction();
					
					Integer[] ids = getArgumentsAsIntegers();
					List<PayloadFilter2> filters = PayloadFilter2Peer.doSelect(
							new Criteria().where("PayloadFilter2ID", Where.IN, Types.INTEGER, ids), transaction);
					
					// The summary fields are filled with the checked-out objects so that the
					// version-control state of each filter is known before the filtering below.
					PayloadFilter2Peer.populateSummaryFields(filters, 
							SchedulePeer.doSelect(new Criteria(), transaction), 
							ConnectionTypePeer.doSelect(new Criteria(), transaction), 
							CheckedOutObjectPeer.doSelect(new Criteria(), transaction),
							null,
							null,
							null,
							transaction);
					
					List<PayloadFilter2> checkedInPayloadFilter2s = new ArrayList<PayloadFilter2>();
					
					// Only filters currently checked in are passed on, so selecting a mix skips
					// the ones already checked out.
					for(PayloadFilter2 payloadFilter2: filters) {
						if( payloadFilter2.isSummaryVersionControlCheckedIn() ) {
							checkedInPayloadFilter2s.add(payloadFilter2);
						}
					}
					
					SourceControlUtilities.checkOutOne(checkedInPayloadFilter2s, transaction);
					
					context.commit( transaction );
				} catch(Exception e) {
					log.error("Error unable to check out: ", e);
					// The exception's own message is shown to the user, unlike the other actions,
					// which show a generic resource text.
					setMessage(ScreenBean.Severity.ERROR, e.getMessage());
				} finally {
					context.rollback(transaction);
				}
			}
		} else if( isCommand("CANCELCHECKOUT")) {
			if( isEditorMode() ) {
				TNTransaction transaction = null;
				
				try {				
					transaction = context.beginTransaction();
					
					Integer[] ids = getArgumentsAsIntegers();
					List<PayloadFilter2> filters = PayloadFilter2Peer.doSelect(
							new Criteria().where("PayloadFilter2ID", Where.IN, Types.INTEGER, ids), transaction);
					
					PayloadFilter2Peer.populateSummaryFields(filters, 
							SchedulePeer.doSelect(new Criteria(), transaction), 
							ConnectionTypePeer.doSelect(new Criteria(), transaction), 
							CheckedOutObjectPeer.doSelect(new Criteria(), transaction),
							null,
							null,
							null,
							transaction);
					
					List<PayloadFilter2> checkedInPayloadFilter2s = new ArrayList<PayloadFilter2>();
					
					// Collects only the filters that are currently checked out, since only those
					// can have their checkout cancelled.
					for(PayloadFilter2 payloadFilter2: filters) {
						if( payloadFilter2.isSummaryVersionControlCheckedOut() ) {
							checkedInPayloadFilter2s.add(payloadFilter2);
						}
					}
					
					SourceControlUtilities.cancelCheckOutOne(checkedInPayloadFilter2s, transaction);
					
					context.commit( transaction );
				} catch(Exception e) {
					log.error("Error unable to cancel out: ", e);										
					setMessage(ScreenBean.Severity.ERROR, e.getMessage());
				} finally {
					context.rollback(transaction);
				}
			}
		} else if( isCommand("AUTOASSIGNPAYLOADFILTER") ) {
			// Takes a single argument, a filter ID, and asks the parent logic to assign it if
			// needed.
			assignIfNeeded(getArgumentsAsInteger());
		}
	}
	
	/**
	 * Narrows the list query. It may hide filters outside editor mode, trim the columns fetched,
	 * and apply the saved rule category; the CHANGECATEGORY command also stores a new category
	 * here, before the query runs.
	 */
	protected void applyCustomCriteria(Criteria crit) {
		if( isEditorMode() == false ) {
			// outside the editor, filters of type 5 are hidden
			crit.where(Where.AND,
					new Where( "Type", Where.NOT_EQUAL, Types.INTEGER,  Integer.valueOf(5)));

			// Exports are left with all properties; other non-editor views fetch only the small
			// column set.
			if( isCommand("EXPORT") == false ) {			
				crit.addPropertiesToPopulate( 
						PayloadFilter2.getSmallColumnNames() );
			}
		}
		
		// The saved category defaults to the empty string, which means no category filter is
		// applied.
		String groupTagName = getGroupForCategoryFilter();
		
		if( isCommand("CHANGECATEGORY") ) {
			// Changing the category persists the new group at once, so the later read in
			// postProcessRequest and on subsequent requests sees it.
			groupTagName = request.getParameterAsString("group");
			setAdministratorSettingAsString( new AdminSettingKey(namespace, getSettingKey() + "ruleGroup"), groupTagName );
		}
		
		if( groupTagName.length() > 0 ) {
			Criteria tagCriteria = new Criteria();
			TagUtilities.appendToSearch(tagCriteria, groupTagName, "Tags", null);

			Criteria connTypeCriteria = new Criteria();
			TagUtilities.appendToSearch(connTypeCriteria, groupTagName, "Tags", null);

			Select connectionTypesTagged = Select.SelectHelper.create(
					"connectiontypes", "ConnectionTypeID", connTypeCriteria);

			// Matches filters that have no tags of their own, either NULL or empty.
			Where whereNoDirectTags =
					new Where(
							new Where("Tags", Where.Operator.IS_NULL),
							Where.OR,
							new Where("Tags", Where.EQUAL, Types.VARCHAR, "")
					);

			// A filter is in the category if its own tags match, or if it has no tags and its
			// connection type's tags match. For example, with category "web", a filter tagged
			// "web" is included; an untagged filter whose connection type is tagged "web" is
			// included; a filter tagged "mail" under a "web" connection type is not.
			tagCriteria.where(Where.OR,
					new Where( new Where( "ConnectionTypeID", Where.IN, connectionTypesTagged), Where.AND, whereNoDirectTags)
			);

			// Only the where clause of the tag criteria is merged, joined with AND to the
			// conditions already on the query.
			crit.where(Where.AND, tagCriteria.getWhere());			
		}
	}

	protected List<PayloadFilter2> doSelect(Criteria crit, TNSession connection) throws SQLException {
		return PayloadFilter2Peer.doSelect(crit, connection);
	}

	/**
	 * Loads the lookup data the summary columns need. While assigning it first applies the host or
	 * profile connection-type overrides, so the filter summaries built afterwards see the
	 * overridden connection types.
	 */
	protected void populateSummaryFields(TNSession session) throws SQLException {
		
		List<Schedule> schedules = SchedulePeer.doSelect(new Criteria(), session);
		List<PortList> portLists = PortListPeer.doSelect( new Criteria(), session);
		List<RuleContext> ruleContexts = RuleContextPeer.doSelect(new Criteria(), session);
					
		if (isAssigning()) {

			// Profiles need recommendation data only when the parent asks for recommended
			// information and the unresolved-recommendation setting is on; host screens always
			// load it.
			boolean calculateHostRecommendationContainer = requireRecommendedInfo() && showUnresolvedRecommendationsInfoInPolicyPage;

			if (isForSecurityProfile() && !calculateHostRecommendationContainer) {
				// If there is no per-host assignment or if we are not showing unresolved recommendations info then host recommendations are not
				// needed.
				hostRecommendationContainer = null;
			} else {
				hostRecommendationContainer = getHostRecommendationContainer(session);
			}

			Integer hostIDParam = null;
			Integer securityProfileParam = null;
	
			// A host uses its own ID plus its profile's chain; a profile uses only its own chain,
			// with no host ID.
			if( isForHost() ) {
				hostIDParam = getHostID();
				securityProfileParam = getHostSecurityProfileID();
			} else {
				securityProfileParam = getSecurityProfileID();
			}
		
			LinkedList<Integer> profileChain = 
					SecurityProfileChainUtils.getProfileInheritanceChain( securityProfileParam, session );
			List<ConnectionTypeOverride> connectionTypeOverrides = ConnectionTypeOverridePeer.getConnectionTypeOverridesFor(hostIDParam, profileChain, session);
			
			// Changes the already-loaded connectionTypes list in place, so every later reader of
			// the field sees the overridden values.
			ConnectionTypeOverridePeer.apply( 
					connectionTypes, 
					connectionTypeOverrides, 
					isForSecurityProfile(), profileChain );
		}
		
		ConnectionTypePeer.populateSummaryFields(
				connectionTypes,
				locale,
				portLists,
				null,
				hostRecommendationContainer,
				session);

		// Checked-out objects are looked up only in editor mode; elsewhere null is passed.
		PayloadFilter2Peer.populateSummaryFields(
				list,
				schedules, 
				connectionTypes,
				isEditorMode() ? 
						CheckedOutObjectPeer.doSelect(new Criteria(), session) :
						null,
				SecurityUpdateUtilities.getDetectOnlyAfterDate(session),
				ruleContexts,
				hostRecommendationContainer,
				session);
	}

	/**
	 * The element types whose host recommendations this screen uses: payload filters and
	 * application types.
	 */
	public SecurityConfigurationElementAssignmentAction.ElementType[] getHostRecommendationTypes() {
		return new SecurityConfigurationElementAssignmentAction.ElementType[] {
				NetworkPluginConstants.PAYLOADFILTER,
				NetworkPluginConstants.APPLICATIONTYPE
		};
	}

    protected void applyEmbeddedScreenGrouping ()
    {
		if( isEmbedded() ) {
			grouping.setColumnName( "" );
		}
    }

	/**
	 * While assigning, applies the payload filter overrides found along the host's or profile's
	 * inheritance chain directly onto the listed filters; the host/profile parameter choice
	 * mirrors populateSummaryFields.
	 */
	protected void applyOverrides(TNSession connection) throws SQLException {
		if( isAssigning() ) {
			Integer hostIDParam = null;
			Integer securityProfileParam = null;
	
			if( isForHost() ) {
				hostIDParam = getHostID();
				securityProfileParam = getHostSecurityProfileID();
			} else {
				securityProfileParam = getSecurityProfileID();
			}
		
			LinkedList<Integer> profileChain = 
				SecurityProfileChainUtils.getProfileInheritanceChain( securityProfileParam, connection );
		
			List<PayloadFilter2Override> payloadFilter2Overrides = PayloadFilter2OverridePeer.getPayloadFilter2OverridesFor(hostIDParam, profileChain, connection);
			PayloadFilter2OverridePeer.apply(
				list,
				payloadFilter2Overrides, isForSecurityProfile(), profileChain);
		}	
	}
	
	/**
	 * Configures how the current grouping column is ordered and rendered. Embedded screens are
	 * never grouped. Some columns get a fixed group order; the connection-type and flag-icon
	 * columns get their own group providers.
	 */
	protected void applyCustomGrouping(TNSession connection) throws SQLException {

		if( isEmbedded() ) {
			grouping.setColumnName( "" );
		} else {
		
			// Each column maps to a fixed order selector passed to NetworkGroupOrderDefinitions;
			// columns not listed keep the grouping helper's default order.
			if( grouping.columnIs("summaryPriority") ) {
				
				grouping.setAbsoluteOrder(NetworkGroupOrderDefinitions.getPayloadFilter2AbsoluteGroupOrder(0, list, rm, connection));
				
			} else if( grouping.columnIs("summarySeverityHTML") ) {
				
				grouping.setAbsoluteOrder(NetworkGroupOrderDefinitions.getPayloadFilter2AbsoluteGroupOrder(1, list, rm, connection));
				
			} else if( grouping.columnIs("summaryCvssScore") ) {

				grouping.setAbsoluteOrder(NetworkGroupOrderDefinitions.getPayloadFilter2AbsoluteGroupOrder(6, list, rm, connection));
				
			} else if( grouping.columnIs("summaryType") ) {
				
				grouping.setAbsoluteOrder(NetworkGroupOrderDefinitions.getPayloadFilter2AbsoluteGroupOrder(2, list, rm, connection));
				
			} else if( grouping.columnIs("summaryIssued") ) {

				grouping.setAbsoluteOrder(NetworkGroupOrderDefinitions.getPayloadFilter2AbsoluteGroupOrder(3, list, rm, connection));
				
			} else if( grouping.columnIs("summaryOriginallyIssued") ) {

				grouping.setAbsoluteOrder(NetworkGroupOrderDefinitions.getPayloadFilter2AbsoluteGroupOrder(7, list, rm, connection));
				
			}
			
			// Connection-type grouping is independent of the order chain above, so it is checked
			// on its own.
			if( grouping.columnIs("summaryConnectionType") ) {
				
				ConnectionTypeGroupProvider p = new ConnectionTypeGroupProvider();
				grouping.setGroupProvider(p);
				
				// Outside assignment the headers show only the name and the short protocol
				// details, with no checkbox.
				if( isAssigning() == false ) {

					for( ConnectionType i : connectionTypes ) {
						p.addConnectionTypeDescription( i.getName(), i.getConnectionTypeID(), "", EncodingUtilities.encodeHTML(i.getSummaryProtocolDetailsShort()), false );
					}
					
				} else {

					// Host recommendations are withheld when there is no container, or on a
					// profile screen with the unresolved-recommendation setting off, so the
					// recommendation states are then computed from null.
					Collection<? extends HostRecoMemQuery.IRecommendation> hostReco =
                            (hostRecommendationContainer == null || (isForSecurityProfile() &&!showUnresolvedRecommendationsInfoInPolicyPage)) ?
                                    null : hostRecommendationContainer.getHostRecommendations();

					final Set<Integer> ipsFilterIdsRecommendedForAssignment =
							NetworkRecommendationUtilities.getEffectiveIPSFilterIDsRecommendedForAssignment(hostReco, connectionTypes, list);
					
					
					// Gives each connection type a recommendation state (UNINITIALIZED, NONE, SOME
					// or ALL) derived from which of its filters are recommended.
					final HashMap<Integer, NetworkRecommendationUtilities.ConnectionTypeRecommendationState> connectionTypeFilterRecommendationStates =
							NetworkRecommendationUtilities.constructRecommendationMap(connectionTypes, ipsFilterIdsRecommendedForAssignment, connection);

					for(ConnectionType connectionType : connectionTypes) {
						Integer connectionTypeID = connectionType.getConnectionTypeID();
						
						// These c_ sets come from extendSetupForControls, which must therefore
						// have run before grouping.
						boolean inherited = c_globalInheritedObjectIDs.contains(connectionTypeID);
						boolean checked = (c_globalAssignedObjectIDs.contains(connectionTypeID) || inherited);
						boolean disabled = !isEditable() || inherited;
						String id = "c_"+String.valueOf(connectionTypeID);
						boolean assignedAtAnyLevel = c_assignedObjectIDs.contains( connectionTypeID );
						boolean inheritedAtAnyLevel = c_inheritedObjectIDs.contains( connectionTypeID );
						// A partial control marks a type that is not assigned globally but is
						// assigned or inherited on some interface. For example, type 4 assigned on
						// one interface only is unchecked, enabled unless inherited, and drawn as
						// partial.
						boolean partial = !checked && (assignedAtAnyLevel || inheritedAtAnyLevel);
						boolean overridden = connectionType.isSummaryProtocolDetailsOverride();

						final NetworkRecommendationUtilities.ConnectionTypeRecommendationState  filtersRecommendationState = connectionTypeFilterRecommendationStates.get( connectionType.getConnectionTypeID() );

						String imageString = connectionType.getSummaryRecommendationStatusIcon();
						String toolTipString = connectionType.getSummaryRecommendationStatusIconTooltip();
							
						boolean connectionTypeRecommended = imageString != null && imageString.length() > 0;

						// The connection type itself carries a recommendation icon; the state of
						// its filters refines it. UNINITIALIZED hides the icon, NONE and SOME
						// switch to the partial icon, SOME adds an extra tooltip, and ALL keeps
						// the original.
						if (connectionTypeRecommended) {
							switch (filtersRecommendationState) {
								case UNINITIALIZED:
									// Hide recommend result icon if don't have recommendation data.
									imageString = null;
									toolTipString = "";
									break;
								case NONE:
									imageString = PlatformAssetPaths.ICON_RECOMMENDATION_ASSIGN_PARTIAL.getEffectivePath();
									break;
								case SOME:
									imageString = PlatformAssetPaths.ICON_RECOMMENDATION_ASSIGN_PARTIAL.getEffectivePath();
									toolTipString += rm.getString("all.recommend.complex.connectionType.1");
									break;
								case ALL:
									break;
							}
						} else {
							// With no icon of its own, a type still gets the partial icon and an
							// explanatory tooltip when some or all of its filters are recommended;
							// otherwise it stays without one.
							switch (filtersRecommendationState) {
								case SOME:
									imageString = PlatformAssetPaths.ICON_RECOMMENDATION_ASSIGN_PARTIAL.getEffectivePath();
									toolTipString = rm.getString("all.recommend.complex.connectionType.2");
									break;
								case ALL:
									imageString = PlatformAssetPaths.ICON_RECOMMENDATION_ASSIGN_PARTIAL.getEffectivePath();
									toolTipString = rm.getString("all.recommend.complex.connectionType.3");
									break;
								case UNINITIALIZED:
								case NONE:
							}
						}

						// Fills the checkbox template with the element ID, the checked and
						// disabled attributes, an empty onclick handler, the raw ID, the
						// partial-check image, the 'c' series marker and the optional
						// recommendation image. The image path and tooltip are HTML-encoded before
						// being inserted.
						String preHtml = (partial ? controlFormatPartial : controlFormat).format(new Object[] { 
							id,
							checked ? "checked=\"checked\"" : "",
							disabled ? "disabled=\"disabled\"" : "",
							"", // no onclick handler for the checkbox
							String.valueOf(connectionTypeID),
							disabled ? PlatformAssetPaths.ICONTROL_PARTIAL_CHECK_DISABLED.getEffectivePath() :
									PlatformAssetPaths.ICONTROL_PARTIAL_CHECK.getEffectivePath(),
							"'c'",
							imageString != null && imageString.length() > 0
								? "<img src=\"" + EncodingUtilities.encodeHTML(imageString)
									+"\" width=\"18\" height=\"18\" "
									+"title=\"" + EncodingUtilities.encodeHTML(toolTipString) + "\"/>"
								: ""
						});

						// Overridden protocol details are shown in bold, and the provider records
						// the override flag for the header tooltip.
						p.addConnectionTypeDescription(connectionType.getName(), connectionTypeID, preHtml, (overridden?"<b>":"")+EncodingUtilities.encodeHTML(connectionType.getSummaryProtocolDetailsShort())+(overridden?"</b>":""), connectionType.isSummaryAnyOverride());
					}
				}
				
			} else if( grouping.columnIs("disableLogIcon") ) {
				// Maps each row's icon to its boolean value, so the groups for this flag column
				// are labelled On and Off under the column's title.
				BooleanGroupProvider gp =
						new BooleanGroupProvider(
								rm.getString("payloadFilter2s.column.disableLog"),
								PlatformResources.ON.getString(locale),
								PlatformResources.OFF.getString(locale));
				for(PayloadFilter2 filter: list) {
					gp.addIconToTextMap(filter.getDisableLogIcon(), filter.getDisableLog() );
				}
				grouping.setGroupProvider(gp);
			} else if( grouping.columnIs("logPacketDropIcon") ) {
				BooleanGroupProvider gp =
						new BooleanGroupProvider(
								rm.getString("payloadFilter2s.column.logPacketDrop"),
								PlatformResources.ON.getString(locale),
								PlatformResources.OFF.getString(locale));
				for(PayloadFilter2 filter: list) {
					gp.addIconToTextMap(filter.getLogPacketDropIcon(), filter.getLogPacketDrop() );
				}
				grouping.setGroupProvider(gp);
			} else if( grouping.columnIs("logPacketModifyIcon") ) {
				BooleanGroupProvider gp =
						new BooleanGroupProvider(
								rm.getString("payloadFilter2s.column.logPacketModify"),
								PlatformResources.ON.getString(locale),
								PlatformResources.OFF.getString(locale));
				for(PayloadFilter2 filter: list) {
					gp.addIconToTextMap(filter.getLogPacketModifyIcon(), filter.getLogPacketModify() );
				}
				grouping.setGroupProvider(gp);
			} else if( grouping.columnIs("includePacketDataIcon") ) {
				BooleanGroupProvider gp =
						new BooleanGroupProvider(
								rm.getString("payloadFilter2s.column.includePacketData"),
								PlatformResources.ON.getString(locale),
								PlatformResources.OFF.getString(locale));
				for(PayloadFilter2 filter: list) {
					gp.addIconToTextMap(filter.getIncludePacketDataIcon(), filter.getIncludePacketData() );
				}
				grouping.setGroupProvider(gp);
			} else if( grouping.columnIs("alertIcon") ) {
				BooleanGroupProvider gp =
						new BooleanGroupProvider(
								rm.getString("payloadFilter2s.column.alert"),
								PlatformResources.ON.getString(locale),
								PlatformResources.OFF.getString(locale));
				for(PayloadFilter2 filter: list) {
					gp.addIconToTextMap(filter.getAlertIcon(), filter.getAlert() );
				}
				grouping.setGroupProvider(gp);
			}
		}
	}
	
	@Override
	protected void postProcessRequest(TNSession session) throws Exception {
		// The parent completes its post-processing first; after that the list holds the final rows
		// the maps and rights below are built from.
		super.postProcessRequest(session);

		c_childMap = getChildrenMapForConnectionType(list);
		
		// Rights are computed for the displayed rows only; the bulk commands recompute them for
		// the posted IDs.
		rights = new SpecialPayloadFilter2Rights(context, list);
		
		String groupTagName = getGroupForCategoryFilter();
		
		if( groupTagName != null && groupTagName.length() > 0 ) {
			// The category name is looked up from the "all.payloadFilter2s.category." resources,
			// using the saved tag as the key suffix.
			currentRuleGroupName = rm.getString("all.payloadFilter2s.category." + groupTagName);
		}
	}
	
	@Override
	protected void extendSetupForControls(Set<Assignment> forAssignments, Set<Assignment> forInheritedAssignments, TNSession session) throws SQLException {
		super.extendSetupForControls(forAssignments, forInheritedAssignments, session);
		
		// Interface type IDs of the host's interfaces. They stay empty on profile screens, so
		// there only global inherited assignments count as inherited.
		Set<Integer> validInterfaceTypeIDs = new HashSet<Integer>();
		
		if( isForHost() ) {
			for( HostInterface i: hostInterfaces ) {
				Integer interfaceTypeID = i.getInterfaceTypeID();
				if( interfaceTypeID != null ) {
					validInterfaceTypeIDs.add(interfaceTypeID);
				}
			}
		}
		
		// Builds the lookup sets from the connection-type assignments. Every assigned object
		// counts as assigned at some level; only global ones count as globally assigned.
		c_assignedObjectIDs = new HashSet<Integer>(c_assignments.size());
		c_globalAssignedObjectIDs = new HashSet<Integer>(c_assignments.size());
		for(Assignment a: c_assignments) {
			c_assignedObjectIDs.add(a.getObjectID());
			
			if( a.isForGlobal() ) {
				c_globalAssignedObjectIDs.add(a.getObjectID());
			}
		}

		if( c_inheritedAssignments != null ) {
			c_inheritedObjectIDs = new HashSet<Integer>(c_inheritedAssignments.size());
			c_globalInheritedObjectIDs = new HashSet<Integer>(c_inheritedAssignments.size());
			for(Assignment a: c_inheritedAssignments) {

				// An inherited assignment applies here if it is global or targets an interface
				// type the host actually has. For example, an assignment for interface type 9 on a
				// host without such an interface is ignored.
				if(a.isForGlobal() ||  validInterfaceTypeIDs.contains(a.getInterfaceID()) ) {
					c_inheritedObjectIDs.add(a.getObjectID());					
				}
				
				if( a.isForGlobal() ) {
					c_globalInheritedObjectIDs.add(a.getObjectID());
				}				
			}
		}
	}

	protected Set<Assignment> getHostAssignments(Integer forHostID, TNSession connection) throws SQLException {
		return new HostAssignments().load(forHostID, connection);
	}
	
	protected Set<Assignment> getSecurityProfileAssignments(Integer forSecurityProfileID, TNSession connection) throws SQLException {
		return new SecurityProfileAssignments().load(forSecurityProfileID, connection);
	}
	
	/**
	 * Persists this set of assignments replacing any existing assignments.
	 */
	protected void saveHostAssignments(Host host, Set<Assignment> set, TNSession connection) throws ValidationException, Exception {
		new HostAssignments().save(host.getHostID(), set, connection);
		new ConnectionTypeHostAssignments().save(host.getHostID(), c_assignments, connection);
	}
	
	/**
	 * Same two-step save as the host case: the filter bridges come from the set, the
	 * connection-type bridges from c_assignments.
	 */
	protected void saveSecurityProfileAssignments(SecurityProfile securityProfile, Set<Assignment> set, TNSession connection) throws ValidationException, Exception {
		new SecurityProfileAssignments().save(securityProfile.getSecurityProfileID(), set, connection);
		new ConnectionTypeSecurityProfileAssignments().save(securityProfile.getSecurityProfileID(), c_assignments, connection);
	}
	
	
	/**
	 * Host-side storage for payload filter assignments: host-wide rows and per-interface rows;
	 * per-IP rows are not kept for filters.
	 */
	public final class HostAssignments extends HostAssignmentManager {
		public HostAssignments() {
			super(PayloadFilter2sBean.this);
		}

		public List<HostPayloadFilter2> loadBridges(Integer forHostID, TNSession connection) throws SQLException {
			Criteria crit = new Criteria();
			crit.where("HostID", forHostID);
			return HostPayloadFilter2Peer.doSelect(crit, connection);
		}

		public List<HostInterfacePayloadFilter2> loadInterfaceBridges(Integer forHostID, TNSession connection) throws SQLException {
			Criteria crit = new Criteria();
			// The join to host interfaces lets the query select interface rows by the owning
			// host's ID.
			crit.join(Joins.LEFT, HostInterface.class, "HostInterfaceID", "hostinterfacepayloadfilter2s", "HostInterfaceID");
			crit.where("hostinterfaces", "HostID", Where.EQUAL, Types.INTEGER, forHostID);
			return HostInterfacePayloadFilter2Peer.doSelect(crit, connection);
		}

		public List<HostInterfaceIPPayloadFilter2> loadInterfaceIPBridges(Integer forHostID, TNSession connection) throws SQLException {
			// No per-IP filter assignments exist, so the list is always empty and the matching
			// delete does nothing.
			return new ArrayList<HostInterfaceIPPayloadFilter2>(0);
		}		
		
		public void deleteBridges(Integer forHostID, TNSession connection) throws SQLException {
			HostPayloadFilter2Peer.doDelete(
					new Where("HostID", forHostID), connection);
		}

		public void deleteInterfaceBridges(Integer forHostID, TNSession connection) throws SQLException {
			// delete the bridges of every interface that belongs to the host
			HostInterfacePayloadFilter2Peer.doDelete(new Where(
					"HostInterfaceID", 
					Where.IN, 
					Select.SelectHelper.create("hostinterfaces", "HostInterfaceID", new Where("HostID", forHostID))), 
					connection);
		}

		public void deleteInterfaceIPBridges(Integer forHostID, TNSession connection) throws SQLException {
		}		

		@Override
		public HostPayloadFilter2 newBridge() {
			return new HostPayloadFilter2();
		}

		@Override
		public HostInterfacePayloadFilter2 newInterfaceBridge() {
			return new HostInterfacePayloadFilter2();
		}

		@Override
		public HostInterfaceIPPayloadFilter2 newInterfaceIPBridge() {
			return new HostInterfaceIPPayloadFilter2();
		}		
	}
	
	/**
	 * Profile-side storage for payload filter assignments: profile-wide rows and
	 * per-interface-type rows.
	 */
	public final class SecurityProfileAssignments extends SecurityProfileAssignmentManager {
		public SecurityProfileAssignments() {
			super(PayloadFilter2sBean.this);
		}

		public List<SecurityProfilePayloadFilter2> loadBridges(Integer securityProfileID, TNSession connection) throws SQLException {
			return SecurityProfilePayloadFilter2Peer.doSelect(new Criteria().where("SecurityProfileID", securityProfileID), connection);
		}
		
		public List<SecurityProfilePayloadFilter2InterfaceType> loadInterfaceTypeBridges(Integer[] interfaceTypeIDs, TNSession connection) throws SQLException {
			// These rows are selected by interface type ID only; the profile ID is not part of
			// this criteria.
			Criteria crit = new Criteria();
			crit.where("InterfaceTypeID", Where.IN, Types.INTEGER, interfaceTypeIDs);
			return SecurityProfilePayloadFilter2InterfaceTypePeer.doSelect(crit, connection);
		}
		
		public void deleteBridges(Integer forSecurityProfileID, TNSession connection) throws SQLException {
			SecurityProfilePayloadFilter2Peer.doDelete(
					new Where("SecurityProfileID", forSecurityProfileID), connection);
		}

		@Override
		public SecurityProfilePayloadFilter2 newBridge() {
			return new SecurityProfilePayloadFilter2();
		}

		@Override
		public SecurityProfilePayloadFilter2InterfaceType newInterfaceBridge() {
			return new SecurityProfilePayloadFilter2InterfaceType();
		}		
	}
	
	
	// ============================== ConnectionType Assignment Functionality ===================
	

	public Set<Assignment> getConnectionTypeHostAssignments(Integer forHostID, TNSession connection) throws SQLException {
		return new ConnectionTypeHostAssignments().load(forHostID, connection);
	}
	
	public Set<Assignment> getConnectionTypeSecurityProfileAssignments(Integer forSecurityProfileID, TNSession connection) throws SQLException {
		return new ConnectionTypeSecurityProfileAssignments().load(forSecurityProfileID, connection);
	}
	
	/**
	 * Mirror of HostAssignments for connection types: host-wide rows, interface rows found via the
	 * host's interfaces, and no per-IP rows.
	 */
	public final class ConnectionTypeHostAssignments extends HostAssignmentManager {
		public ConnectionTypeHostAssignments() {
			super(PayloadFilter2sBean.this);
		}

		public List<HostConnectionType> loadBridges(Integer forHostID, TNSession connection) throws SQLException {
			Criteria crit = new Criteria();
			crit.where("HostID", forHostID);
			return HostConnectionTypePeer.doSelect(crit, connection);
		}

		public List<HostInterfaceConnectionType> loadInterfaceBridges(Integer forHostID, TNSession connection) throws SQLException {
			Criteria crit = new Criteria();
			// The join to host interfaces lets the query select interface rows by the owning
			// host's ID.
			crit.join(Joins.LEFT, HostInterface.class, "HostInterfaceID", "hostinterfaceconnectiontypes", "HostInterfaceID");
			crit.where("hostinterfaces", "HostID", Where.EQUAL, Types.INTEGER, forHostID);			
			return HostInterfaceConnectionTypePeer.doSelect(crit, connection);
		}

		public List<HostInterfaceIPConnectionType> loadInterfaceIPBridges(Integer forHostID, TNSession connection) throws SQLException {
			return new ArrayList<HostInterfaceIPConnectionType>(0);
		}

		public void deleteBridges(Integer forHostID, TNSession connection) throws SQLException {
			HostConnectionTypePeer.doDelete(
					new Where("HostID", forHostID), connection);
		}

		public void deleteInterfaceBridges(Integer forHostID, TNSession connection) throws SQLException {
			// Removes the interface rows of every interface of the host, found through a subselect
			// on the host interfaces.
			HostInterfaceConnectionTypePeer.doDelete(
					new Where("HostInterfaceID", Where.IN,
					Select.SelectHelper.create("hostinterfaces", "HostInterfaceID", new Where("HostID", forHostID))), connection);
		}

		public void deleteInterfaceIPBridges(Integer forHostID, TNSession connection) throws SQLException {
		}

		@Override
		public HostConnectionType newBridge() {
			return new HostConnectionType();
		}

		@Override
		public HostInterfaceConnectionType newInterfaceBridge() {
			return new HostInterfaceConnectionType();
		}

		@Override
		public HostInterfaceIPConnectionType newInterfaceIPBridge() {
			return new HostInterfaceIPConnectionType();
		}		
	}
	
	/**
	 * Mirror of SecurityProfileAssignments for connection types, storing profile-wide and
	 * per-interface-type rows.
	 */
	public final class ConnectionTypeSecurityProfileAssignments extends SecurityProfileAssignmentManager {
		public ConnectionTypeSecurityProfileAssignments() {
			super(PayloadFilter2sBean.this);
		}

		public List<SecurityProfileConnectionType> loadBridges(Integer securityProfileID, TNSession connection) throws SQLException {
			return SecurityProfileConnectionTypePeer.doSelect(new Criteria().where("SecurityProfileID", securityProfileID), connection);
		}
		
		public List<SecurityProfileConnectionTypeInterfaceType> loadInterfaceTypeBridges(Integer[] interfaceTypeIDs, TNSession connection) throws SQLException {
			// Selects by interface type ID only, as in the filter version.
			return SecurityProfileConnectionTypeInterfaceTypePeer.doSelect(
					new Criteria().where("InterfaceTypeID", Where.IN, Types.INTEGER, interfaceTypeIDs), connection);
		}
		
		public void deleteBridges(Integer forSecurityProfileID, TNSession connection) throws SQLException {
			SecurityProfileConnectionTypePeer.doDelete(
					new Where("SecurityProfileID", forSecurityProfileID), connection);
		}

		@Override
		public SecurityProfileConnectionType newBridge() {
			return new SecurityProfileConnectionType();
		}

		@Override
		public SecurityProfileConnectionTypeInterfaceType newInterfaceBridge() {
			return new SecurityProfileConnectionTypeInterfaceType();
		}		
	}

	protected SystemEventType getExportSystemEventType() {
		return NetworkPluginConstants.PAYLOAD_FILTER_EXPORTED;
	}

	@Override
	protected Integer getID(PayloadFilter2 obj) {
		return obj.getPayloadFilter2ID();
	}
	

	@Override
	protected String getName(PayloadFilter2 obj) {
		return obj.getName();
	}

	protected Class<PayloadFilter2> getObjectClass() {
		return PayloadFilter2.class;
	}

	/**
	 * Supplies the connection-type group headers. All its data is keyed by group name, which is
	 * the connection type name, so two types with the same name would overwrite each other's
	 * entries.
	 */
	public final class ConnectionTypeGroupProvider extends Datatable2GroupProvider implements IDatatable2GroupProvider {
		protected HashMap<String, String> connectionTypePreHTML;
		protected HashMap<String, String> connectionTypePostHTML;
		protected HashMap<String, Integer> connectionTypeIDs;
		protected HashSet<String> overriden;
		
		public ConnectionTypeGroupProvider() {
			connectionTypePreHTML = new HashMap<String, String>();
			connectionTypePostHTML = new HashMap<String, String>();
			connectionTypeIDs = new HashMap<String, Integer>();
			overriden = new HashSet<String>();
		}
		
		/**
		 * Records one header: the ID, the optional checkbox HTML (a null preHTML stores nothing),
		 * the text shown after the name, and whether it is overridden.
		 */
		public void addConnectionTypeDescription(String groupName, Integer groupID, String preHTML, String postHTML, boolean _overriden) {
			connectionTypeIDs.put(groupName, groupID);
			if( preHTML != null ) {
				connectionTypePreHTML.put(groupName, preHTML);
			}
			connectionTypePostHTML.put(groupName, postHTML);
			if( _overriden ) {
				overriden.add(groupName);
			}
		}
		
		public String getPostHTML(String groupName) {
			if( connectionTypePostHTML.containsKey(groupName) ) {
				return connectionTypePostHTML.get(groupName);
			}

			return "";
		}
		
		/**
		 * Group names with no stored HTML get an empty string, which is how non-assignment headers
		 * render without a checkbox.
		 */
		public String getPreHTML(String groupName) {
			if( connectionTypePreHTML.containsKey(groupName) ) {
				return connectionTypePreHTML.get(groupName);
			}

			return "";
		}
		
		public Integer getIdentifier(String groupName) {
			return connectionTypeIDs.get(groupName);
		}
		
		public String getOndoubleclick(String groupName) {
			// Builds the client call that opens the connection type; an unknown group name yields
			// "doOpenConnectionType(null);".
			return "doOpenConnectionType(" + connectionTypeIDs.get(groupName) + ");";
		}
		
		public String getTooltip(String groupName) {
			// Overridden types get a tooltip worded for a profile or a host depending on the
			// screen; others get none.
			if( overriden.contains(groupName) ) {
				if( isForSecurityProfile() ) {
					return rm.getString("all.override.custom.securityProfile.ConnectionType");
				}
				
				return rm.getString("all.override.custom.host.ConnectionType");
			}
			return "";
		}		
		
		public boolean isGroupNameBold(String groupName) {
			if( overriden.contains(groupName) ) {
				return true;
			}
			return false;
		}		
	}
	
	/**
	 * Groups filter IDs by connection type ID in list order. For example, filters 10 and 11 under
	 * type 2 and filter 12 under type 3 give {2: [10, 11], 3: [12]}; a filter with a null
	 * connection type is listed under the null key.
	 */
	public static HashMap<Integer,List<Integer>> getChildrenMapForConnectionType( List<PayloadFilter2> payloadFilter2s ) {
		HashMap<Integer,List<Integer>> childrenMap = new HashMap<Integer, List<Integer>>();
		for( PayloadFilter2 p: payloadFilter2s ) {
			Integer connectionTypeID = p.getConnectionTypeID();
			Integer payloadFilter2ID = p.getPayloadFilter2ID();
			
			if(childrenMap.containsKey(connectionTypeID) ) {
				List<Integer> ids = childrenMap.get(connectionTypeID); 
				ids.add(payloadFilter2ID);
				childrenMap.put(connectionTypeID, ids);
			} else {
				List<Integer> ids = new ArrayList<Integer>();
				ids.add(payloadFilter2ID);
				childrenMap.put(connectionTypeID, ids);
			}
			
		}
		
		return childrenMap;
	}
	
	public Sorting2<PayloadFilter2> getSorting() {
		return sorting;
	}

	@Override
	public AdvancedSearch2<PayloadFilter2> getSearch() {
		return search;
	}

	public Paging2 getPaging() {
		return paging;
	}

	public Grouping2 getGrouping() {
		return grouping;
	}
	
	/**
	 * By default the list is sorted ascending by full name and grouped by connection type.
	 */
	public String getDefaultSortColumn() {
		return "fullName";
	}

	public boolean getDefaultSortAscending() {
		return true;
	}
	
	public String getDefaultGroupByColumn() {
		return "summaryConnectionType";
	}
	
	/**
	 * @return the setting key
	 */
	@Override
	public String getSettingKey() {
		return SCREEN_SETTING_KEY;
	}
	
	/**
	 * Writes the alert-on-any-host rights as a JavaScript array under the given variable name;
	 * this relies on rights having been set in postProcessRequest.
	 */
	public String getAlertOnAnyHostRights( String variableName ) {
		return ScriptingUtilities.convertMapToJavascriptArray(variableName, rights.getAlertOnAnyHostRights() );
	}

	public String getDoNotAlertRights( String variableName ) {
		return ScriptingUtilities.convertMapToJavascriptArray(variableName, rights.getDoNotAlertRights() );
	}

	public String getDisableLoggingRights( String variableName ) {
		return ScriptingUtilities.convertMapToJavascriptArray(variableName, rights.getDisableLoggingRights() );
	}
	
	public String getEnableLoggingRights( String variableName ) {
		return ScriptingUtilities.convertMapToJavascriptArray(variableName, rights.getEnableLoggingRights() );
	}

	public String getDetectOnlyModeRights( String variableName ) {
		return ScriptingUtilities.convertMapToJavascriptArray(variableName, rights.getDetectOnlyModeRights() );
	}
	
	public String getPreventModeRights( String variableName ) {
		return ScriptingUtilities.convertMapToJavascriptArray(variableName, rights.getPreventModeRights() );
	}
	
	public HashMap<Integer,List<Integer>> getCSeriesChildMap() {
		return c_childMap;
	}
	
	/**
	 * When the screen is not assigning, no dependency set was loaded, and an empty array is
	 * declared so the page script still finds the variable.
	 */
	public String getDependencyMapInJavascript( String arrayName ) {
		if (dependencySet == null) {
			return "var " + arrayName + " = new Array();";
		}

		return dependencySet.getDependencyMapInJavascript(arrayName);
	}

	public String getCannotAssignAloneMapInJavascript( String arrayName ) {
		if (dependencySet == null) {
			return "var " + arrayName + " = new Array();";
		}

		return dependencySet.getCannotAssignAloneMapInJavascript(arrayName);
	}
	
	public String getNameMapInJavascript( String arrayName ) {
		if (dependencySet == null) {
			return "var " + arrayName + " = new Array();";
		}

		return dependencySet.getNameMapInJavascript(arrayName);
	}
	
	public AssignableDependency getAssignableDependency(TNSession session) {
		return PayloadFilterDependencyCache.getPayloadFilterDependency(session);
	}
	
	public boolean implementsASearchConverter() {
		return false;
	}
	
	public boolean isFeatureLicensed() {
		return ManagerGlobals.isLicensed(NetworkPluginConstants.DPI, context);
	}

	/**
	 * Updates the recommendations status of the Host or Profile being assigned for pending recommendations
	 */
	protected void updateRecommendations(Integer forHostID,
										 LinkedList<Integer> forSecurityProfileChain,
										 List<DetectionRuleToIndexPeer.IndexInfo> indexInfos, TNSession connection) throws SQLException {

		NetworkRecommendationUtilities.updateResolvedStatusOfHostRecommendationsForDPI(forHostID, forSecurityProfileChain, indexInfos, connection);

		// Mark the recommendation memdb not dirty for this host.
		HostRecoMemDb.markComplete(forHostID, connection.getContext());
	}

	@Override
	public String getTitle() {
		return super.getTitle();
	}

	/**
	 * Returns the localized category name when a category is selected, otherwise the "all"
	 * category text.
	 */
	public String getTitleForCategoryFilter() {
		if( currentRuleGroupName != null ) {
			return currentRuleGroupName;
		}
		return rm.getString("all.payloadFilter2s.category.all");
	}
	
	/**
	 * Reads the saved category from the administrator settings, defaulting to the empty string
	 * when none is stored.
	 */
	public String getGroupForCategoryFilter() {
		return getAdministratorSettingAsString( new AdminSettingKey(namespace, getSettingKey() + "ruleGroup"), "" );
	}
	
	/**
	 * Show detection rule list for user to select to recommend or not. If don't have recommendation result data, don't display detection rule.
	 */
	protected boolean showRulesInRecommendFilter() {
		// True only when recommendation data was loaded and is available; with no container, rules
		// are not shown in the recommend filter.
		return hostRecommendationContainer != null
			&& hostRecommendationContainer.isRecommendationDataAvailable();
	}

	protected boolean recommendationsUpDate() {
		return hostRecommendationContainer != null
			&& hostRecommendationContainer.isRecommendationDataUpToDate();
	}

	protected Resource getOverrideToolTipForProfile() {
		return new Resource(NetworkPluginConstants.NAMESPACE, "all.override.securityProfile.PayloadFilter2");
	}

    protected Resource getOverrideToolTipForHost() {
		return new Resource(NetworkPluginConstants.NAMESPACE, "all.override.host.PayloadFilter2");
	}

	public int getActionsMenuWidth() {
		// Profile screens use their own width key, with the general action menu width as the
		// fallback default.
		int defaultWidth = NetworkPluginConstants.PAYLOAD_FILTER_SUBCONTEXT_ACTION_MENU.getWidth(locale);
		if( isForSecurityProfile() ) {
			return new WidthKey(NetworkPluginConstants.NAMESPACE, "dimensions.securityProfilePayloadFilterSubcontextActionsMenu.width", defaultWidth).getWidth(locale);
		}
		return defaultWidth;
	}
	
	public int getContextMenuWidth() {
		if( isForSecurityProfile() ) {
			// Profile and other screens read different context menu width keys, each with its own
			// fallback value.
			return width.contextMenuLarge(NetworkPluginConstants.NAMESPACE, "securityProfilePayloadFilters", 300);
		}
		return width.contextMenuLarge(NetworkPluginConstants.NAMESPACE, "payloadFilters", 0);
	}
	
	public String getRulesEditPath() {
		// Host screens link with the host ID; every other screen uses the security profile ID.
		if( isForHost() ) {
			return getScreenPath("PayloadFilter2s", "hostID=" + getHostID()).getEffectivePath();
		} else {
			return getScreenPath("PayloadFilter2s", "securityProfileID=" + getSecurityProfileID()).getEffectivePath();
		}
	}

	public boolean hideRecommendedFilters() {
		// Recommended filters are hidden only on profile screens with the
		// unresolved-recommendation setting off.
		return isForSecurityProfile()  && !showUnresolvedRecommendationsInfoInPolicyPage;
	}
}

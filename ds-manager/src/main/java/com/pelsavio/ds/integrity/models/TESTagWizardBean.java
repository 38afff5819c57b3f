package com.pelsavio.ds.integrity.models;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.general.IParameters;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.db.AutoTagRule;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.view.LightHost;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.core.tagging.CommentingUtilities;
import com.dranotix.manager.core.tagging.SelectionUtilities;
import com.dranotix.manager.core.tagging.TagSecurityUtilities;
import com.dranotix.manager.core.tagging.TaggingSystem;
import com.dranotix.manager.core.tagging.TaggingUtilities;
import com.dranotix.manager.core.tagging.WizardUtilities;
import com.dranotix.manager.core.tagging.environment.ITagableObject;
import com.dranotix.manager.core.util.HostFilter;
import com.dranotix.manager.core.util.HostFilterLists;
import com.dranotix.manager.core.util.ValidationUtilities;
import com.dranotix.manager.webclient.FlowWizardModelBean;
import com.dranotix.manager.webclient.ScreenBean;
import com.pelsavio.ds.integrity.IntegrityPluginConstants;
import com.pelsavio.ds.integrity.db.settings.IntegritySettingEditable;
import com.pelsavio.ds.integrity.util.tes.GRIDFacade;
import com.pelsavio.ds.integrity.util.tes.TESUtilities;
import com.pelsavio.ds.platform.objects.AdminSettingKey;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Model bean for the TES Tag Wizard.
 */
public class TESTagWizardBean extends FlowWizardModelBean {
	protected static final Log log = LogFactory.getLog(TESTagWizardBean.class);

	//defaults
	public static final int DIALOG_DEFAULT_WIDTH = 750;
	public static final int DIALOG_DEFAULT_HEIGHT = 485;

	//screens
	public static final String PAGE_ADDTAGS = "AddTags";
	public static final String PAGE_HOSTFILTER = "HostFilter";

	public static final String PAGE_TES_TYPE = "TesType";  //tes type page
	public static final String PAGE_TES_LOCAL = "Local";  //page for determining setup local tes
	public static final String PAGE_TES_LOCAL_PAUSE = "LocalPause";  //optional page for setting pause info
	public static final String PAGE_NAME_RULE = "NameRule";  //page for providing rule data


	//cache keys
	private static final String KEY_OBJECTS = "objects";
	private static final String KEY_AVAILABLETAGSTOREMOVE = "availableTagsToRemove";

	//standard flow
	private static final Flow FLOW_TES_INITIAL = new Flow( //basic tes screens
			new String[]{PAGE_TES_TYPE, PAGE_TES_LOCAL}, //screen names
			null, //default screen indexes
			null, null);

	//standard flow
	private static final Flow FLOW_TES_LOCAL_STANDARD = new Flow( //start tagging
			new String[]{PAGE_TES_TYPE, PAGE_TES_LOCAL, PAGE_ADDTAGS, PAGE_HOSTFILTER, PAGE_NAME_RULE, "Close"}, //screen names
			new int[]{4},  //default screen indexes
			null, null);

	//standard flow for pausing
	private static final Flow FLOW_TES_LOCAL_PAUSE = new Flow( //start tagging
			new String[]{PAGE_TES_TYPE, PAGE_TES_LOCAL, PAGE_TES_LOCAL_PAUSE, PAGE_ADDTAGS, PAGE_HOSTFILTER, PAGE_NAME_RULE, "Close"}, //screen names
			new int[]{5},  //default screen indexes
			null, null);


	//cloud flow
	private static final Flow FLOW_TES_CLOUD = new Flow( //start tagging
			new String[]{PAGE_TES_TYPE, PAGE_ADDTAGS, PAGE_HOSTFILTER, PAGE_NAME_RULE, "Close"}, //screen names
			new int[]{3},  //default screen indexes
			null, null);

	//baseline flow
	private static final Flow FLOW_TES_BASELINE = new Flow( //start tagging
			new String[]{PAGE_TES_TYPE, PAGE_ADDTAGS, PAGE_HOSTFILTER, PAGE_NAME_RULE, "Close"}, //screen names
			new int[]{3},  //default screen indexes
			null, null);

	//TES types
	public static final int TES_TYPE_LOCAL = 0;
	public static final int TES_TYPE_CLOUD = 1;
	public static final int TES_TYPE_BASELINE = 2;

	public static final int TES_TYPE_DEFAULT = TES_TYPE_LOCAL;

	//runtime fields
	private int type = -1;
	private String objectIDs = "";
	private String tagsToAdd = "";
	private HostFilter hostFilter = null;
	private String comment = "";

	private boolean tagSimilarAdd = false;

	private boolean tagSimilarRemove = false;


	private Integer tesHostID = null;
	private Host tesHost = null;

	private String ruleName = "";

	private int tesType = TES_TYPE_DEFAULT;

	private boolean pauseOtherTES = false;

	private boolean pauseFlow = false;	//flag to remember if we're currently on the "LocalPause" page

	private List<LightHost> potentialTESHosts = new ArrayList<LightHost>();


	//cache fields

	private List<WizardUtilities.TagWithStats> availableTagsToRemove = null;

	private List<ITagableObject> objects = null;

	private Set<Number> objectIDSet = null;

	private boolean disabled = false;

	Set<String> preferredPropertySetKeys = null;

	/**
	 * Holds the host filter lists loaded for the page.
	 */
	HostFilterLists hostFilterLists = null;
	
	private String contentShortHandMapping = "";
	
	private Set<Integer> activeTESSourceList = new HashSet<Integer>();

	/////////////////
	// MODEL METHODS
	/////////////////

	/**
	 * The dialog can always begin.
	 */
	public boolean canBegin() throws com.dranotix.commoncore.webclient.util.ModelException {
		return true;
	}


	/**
	 * Loads data.
	 */
	public void loadData() throws com.dranotix.commoncore.webclient.util.ModelException {
		TNConnection tn = null;
		try {
			tn = context.beginConnection();
			loadRequiredValues(tn);
			loadOrCreateObjects(tn);
			this.activeTESSourceList = TESUtilities.getActiveTESSourceList(tn);
		} catch (SQLException sqle) {
			throw new ModelException(sqle);
		} finally {
			context.close(tn);
		}
	}


	/**
	 * Get the flow for the dialog.
	 * @return Flow
	 */
	public Flow getFlow() {
		//default flow (start tagging)
		if (isStartPage(PAGE_TES_TYPE)) { //in main tagging flow?
			//no second screen for "init"
			if (isPage(PAGE_TES_TYPE) && !isPostback()) {
				return FLOW_TES_INITIAL;
			} else {
				//For Local option, the second screen part of the basic TES flow determines the relative path
				if (tesType == TES_TYPE_LOCAL) {
					// pauseFlow is sticky: once the Local page has been posted, it stays true here
					// and is carried through later requests by the "pauseFlow" parameter. This
					// keeps later pages on the same flow.
					if ((isPage(PAGE_TES_LOCAL) && isPostback()) || pauseFlow) {
						pauseFlow = true;
						try {
							//offer the pause page only if the selected host is an active tes
							if (this.tesHostID != null && this.activeTESSourceList.contains(this.tesHostID)) {
								// Default index 5 is PAGE_NAME_RULE. The LocalPause page shifts it
								// one past the standard flow's index 4.
								return FLOW_TES_LOCAL_PAUSE;
							}
						} catch (Exception e) {
							log.error("Could not determine TES status of selected host.", e);
							return FLOW_TES_LOCAL_STANDARD;
						}
					}
					return FLOW_TES_LOCAL_STANDARD;
				} else if (tesType == TES_TYPE_CLOUD) {
					return FLOW_TES_CLOUD;
				} else if (tesType == TES_TYPE_BASELINE) {
					return FLOW_TES_BASELINE;
				} else {
					return FLOW_TES_INITIAL;
				}
			}
		}
		// The flow is null whenever the dialog did not start on the TES type page.
		return null;
	}

	public boolean canContinue() {
		if (disabled) {
			// disabled is set when the user lacks rights to tag the selected objects. No page can
			// advance after that.
			return false; //can never finish the dialog after error
		}
		return true;
	}



	/**
	 * Performs necessary saving after postbacks, validation, etc.
	 *
	 * @param fromPage PageName
	 * @param toPage PageName
	 */
	public void next(String fromPage, String toPage) throws ValidationException {
		Integer hostID = null;
		Integer securityProfileID = null;

		//post back from Add Tag page
		if (PAGE_ADDTAGS.equals(fromPage)) {
			TaggingUtilities.validateDelimitedTagString(tagsToAdd);

			//post back from select hosts page
		} else if (PAGE_HOSTFILTER.equals(fromPage)) {
			// A host filter of type 3 must carry a host ID. Without one, the rule would have
			// nothing to match.
			if (hostFilter.getType() == 3 && (hostFilter.getHostID() == null)) {
				throw new ValidationException(PlatformResources.ERROR_INVALID_HOST_FILTER_HOST);
			}

			// check settings in cloud tes (GRID default scan mode --> content short handmapping)
			if(this.tesType == TES_TYPE_CLOUD){
				TNConnection tn = null;
				try {
					tn = context.beginConnection();
			        
					// Only filter type 2 supplies a security profile and only type 3 a host. Any
					// other type looks up the setting with both IDs null.
					if(hostFilter.getType() == 2){
						securityProfileID = hostFilter.getSecurityProfileID();
					} else if(hostFilter.getType() == 3){
						hostID = hostFilter.getHostID();
					}
	                contentShortHandMapping = Settings.loadHostSettingWithSecurityProfile(IntegritySettingEditable.systemIntegrityHash, hostID, securityProfileID, tn).getValueAsString();
	                // our native GRID requires sha1
	                if (contentShortHandMapping.indexOf("sha1") == -1){
	                	throw new ValidationException(new Resource(IntegrityPluginConstants.NAMESPACE, "error.tes.requireSha1"));
	                }
	                //verify grid communication
	                if (!GRIDFacade.canPing(tn)) {
	                	throw new ValidationException(new Resource(IntegrityPluginConstants.NAMESPACE, "autotagging.cloud.warn.failedPing"));
	                }
	            } catch (SQLException sqle) {
	                log.warn("Error while attempting to test GRID connectivity", sqle);
                	throw new ValidationException(new Resource(IntegrityPluginConstants.NAMESPACE, "autotagging.cloud.warn.failedPing"));
                } finally {
	                context.close(tn);
                }
			}
			//post back from tag rule page
		} else if (PAGE_NAME_RULE.equals(fromPage)) { 
			if (!ValidationUtilities.isValidName(ruleName)) {
				// 254 is only the figure shown in the message. The limit itself is whatever
				// isValidName enforces.
				throw new ValidationException(PlatformResources.ERROR_NAME_TOO_LONG.setFormatObjects(new Object[]{254}));
			}
			
		}
		else if(PAGE_TES_LOCAL.equals(fromPage)){
			 if(this.tesHostID==null){
				 throw new ValidationException(new Resource(IntegrityPluginConstants.NAMESPACE, "error.tes.noHost"));
			 }
		}
		// after getting the rule name from the user, save rule
		if (PAGE_NAME_RULE.equals(fromPage)) {
			doSaveTESRule();
		}
	}

	/**
	 * Setup before entering page.
	 *
	 * @param page PageName
	 */
	public void activate(String page) throws ModelException {

		//at hostfilter stage,populate relevant data
		if (isPage(PAGE_HOSTFILTER)) {
			populateHostFilterLists();
		}

		//at local tes stage, load the hosts that can be chosen
		if (isPage(PAGE_TES_LOCAL)) {
			populatePotentialTESHosts();
		}
	}

	/**
	 * Performs necessary saving after closing.
	 */
	@Override
	public void close() {
		// The opener pages are refreshed only when neither "similar" option was posted.
		if (!tagSimilarAdd && !tagSimilarRemove) {
			onloadPostOpenerOpener();
			onloadPostOpener();
		}
		super.close();
	}


	/////////////
	// ACTIONS
	/////////////

	///TES Rule

	private void doSaveTESRule() throws ValidationException {
		if (!can(Rights.Right.TAG)) {
			throw new ValidationException(new Resource(IntegrityPluginConstants.NAMESPACE, "error.tes.rights.general"));
		}
		TNTransaction to = null;
		try {
			to = context.beginTransaction();

			//create the rule
			AutoTagRule rule = new AutoTagRule();
			rule.setName(ruleName);
			rule.setRunOnFuture(true);
			rule.setPriority(2);
			//get ids of tags to add
			Set<Integer> tagIDToAdds = new HashSet<Integer>();
			for (String tag : getTagsToAddSet()) {
				tag = tag.trim();
				// Entries made only of spaces are dropped. For example, "a, ,b" yields tags a and
				// b only.
				if (tag.length() > 0) { //check to protect against spaces after commas
					tagIDToAdds.add(TaggingUtilities.getOrCreateTagIDFor(tag, true, to));
				}
			}
			//make sure a tag-set exists
			Integer toAddTagSetID = TaggingUtilities.getTagSetIDForTagIDs(tagIDToAdds, to);
			rule.setAddTagSetID(toAddTagSetID);
			rule.setCommentID(getCommentID(to));
			rule.setTypeMask(type);

			// The criteria type follows tesType: local gives 2, cloud 3, baseline 4. Any other
			// tesType leaves the criteria type unset.
			if (tesType == TES_TYPE_LOCAL) {
				//confirm can tag tes
				if (!Security.canWithHost(context, Rights.QualifiedRight.HOST_TAG, tesHostID)) {
					throw new ValidationException(new Resource(IntegrityPluginConstants.NAMESPACE, "error.tes.rights.tagtTes"));
				}
				rule.setCriteriaType(2);
				rule.setCriteriaHostID(tesHostID);
				//pause tes if needed
				if (pauseOtherTES) {
					// Pausing runs inside the same transaction, so it is discarded if the rule
					// fails to save.
					TESUtilities.pauseAllCollectionFor(tesHostID, to);
				}
			} else if (tesType == TES_TYPE_CLOUD) {
				rule.setCriteriaType(3);
			} else if (tesType == TES_TYPE_BASELINE) {
				rule.setCriteriaType(4);
			}
			rule.setRunAsAdministratorID(this.context.getUserInfo().getID());

			if (hostFilter != null) {
				rule.setForHostType(hostFilter.getType());
				rule.setForHostID(hostFilter.getHostID());
				rule.setForSmartFolderID(hostFilter.getSmartFolderID());
				rule.setForHostGroupID(hostFilter.getHostGroupID());
				rule.setForSecurityProfileID(hostFilter.getSecurityProfileID());
			}

			rule.validate(hostFilter, to);
			rule.save(to);
			rule.auditCreated(to);

			context.commit(to);
			// The tagging system is updated only after the commit, so it sees the saved rule.
			TaggingSystem.update(context);
		} catch (Exception e) {
			// Every failure, including the rights check above, reaches the user as the generic
			// fallback error.
			log.error("Unable to save TES rule.", e);
			throw new ValidationException(PlatformResources.ERROR_FALLBACK_UNABLE_TO_PERFORM);
		} finally {
			// This rollback runs on every path, including after the commit. On failure it discards
			// any tags, tag-set, comment and pause made on this transaction.
			context.rollback(to);
		}
	}

	///////////////
	// INTERNALS
	///////////////

	/**
	 * Loads the parameters that will be used for this dialog.
	 *
	 * @throws com.dranotix.commoncore.webclient.util.ModelException If there is a severe system error, rather than a routine user error, then
	 * a ModelException is thrown.
	 */
	private void loadRequiredValues(TNSession tn) throws com.dranotix.commoncore.webclient.util.ModelException {
		//always integrity
		type = 8;

		//always get list of objects
		objectIDs = getParameterAsString("objectIDs");
		objectIDSet = new HashSet<Number>();
		pauseFlow = getParameterAsBoolean("pauseFlow");
		// Blank entries are skipped, and entries that will not parse are logged and dropped. For
		// example, "1, 2,,x" gives {1, 2}.
		for (String objectID : objectIDs.split(",")) {
			try {
				objectID = objectID.trim();
				if (objectID.length() > 0) {
					objectIDSet.add(Integer.valueOf(objectID));
				}
			} catch (Exception ex) {
				log.warn("Couldn't parse into int: " + objectID.trim());
			}
		}

		//handle postback partial refresh
		if (isPostback()) {
			this.tagSimilarAdd = getParameterAsBoolean("tagSimilarAdd");

			this.tagSimilarRemove = getParameterAsBoolean("tagSimilarRemove");

			this.tagsToAdd = getParameterAsString("tagsToAdd");
			this.comment = getParameterAsString("comment");
			this.hostFilter = getHostFilterFromPostback(this, this.context);

			this.ruleName = getParameterAsString("ruleName");
			this.pauseOtherTES = getParameterAsBoolean("pauseOtherTES");
			this.tesType = getParameterAsInteger("tesType");
			this.tesHostID = getParameterAsInteger("tesHostID");
			// A posted selectedTesHostID replaces the tesHostID parameter.
			if (getParameterAsInteger("selectedTesHostID") != null) {
				this.tesHostID = getParameterAsInteger("selectedTesHostID");
			}
			if (this.tesHostID != null) {
				try {
					this.tesHost = HostPeer.retrieveByPK(this.tesHostID, tn);
				} catch (Exception e) {
					throw new ModelException("Unable to load Trusted Event Source Host", e);
				}
			}
		} else { //initialize remembered "similar" filters and preferences

			//initialize host filter
			this.hostFilter = new HostFilter(0, null, null, null, null, this.context);

			//copy transfer objects for remembered "similar" filters
			String remembered = getAdministratorSettingAsString(new AdminSettingKey(this.namespace, "tesTagWizard.similar." + this.type));
			for (String key : remembered.split(",")) {
				if (key.length() > 0) {
					// The set is created only when at least one non-empty key is remembered, so it
					// stays null otherwise.
					if (preferredPropertySetKeys == null) {
						preferredPropertySetKeys = new HashSet<String>();
					}
					preferredPropertySetKeys.add(key);
				}
			}
		}
	}

	/**
	 * Prior to displaying the tagging form a list of objects need to be identified we will be operating on.  This method corrects
	 * that by defining the objects correctly.
	 *
	 * @throws ModelException If there is a severe system error, rather than a routine user error, then a ModelException
	 *                        is thrown.
	 */
	private void loadOrCreateObjects(TNSession tn) throws com.dranotix.commoncore.webclient.util.ModelException {
		//make sure objects loaded up correctly
		Object loadedObjects = load(KEY_OBJECTS);
		if (loadedObjects instanceof List) {
			this.objects = (List<ITagableObject>) loadedObjects;
		}

		//actually load up objects if no cache
		if (objectIDSet.size() > 0) {

			//get the objects by type
			if (objects == null) {
				try {
					objects = SelectionUtilities.getObjectsByID(type, objectIDSet, tn);

					//check rights
					if (!TagSecurityUtilities.userHasRightsToTagObjects(objects, this.context)) {
						// Returning here skips caching the objects and the tags-to-remove setup.
						// availableTagsToRemove can stay null on this path.
						setMessage(ScreenBean.SEVERITY_ERROR, rm.getString("error.tes.noRightToTag"));
						disabled = true;
						return;
					}

					//save objects back to cache
					cache(KEY_OBJECTS, objects);
				} catch (Exception ex) {
					throw new ModelException("Unable to load the objects to tag", ex);
				}
			}
		} else { //handle no objects
			// With no object IDs, an empty list is used and nothing is cached.
			objects = new ArrayList<ITagableObject>();
		}

		Object loadedTagsToRemove = load(KEY_AVAILABLETAGSTOREMOVE);
		if (loadedTagsToRemove instanceof List) {
			availableTagsToRemove = (List<WizardUtilities.TagWithStats>) loadedTagsToRemove;
		}

		//start with an empty cached list if none was cached
		if (availableTagsToRemove == null) {
			availableTagsToRemove = new ArrayList<WizardUtilities.TagWithStats>();
			cache(KEY_AVAILABLETAGSTOREMOVE, availableTagsToRemove);
		}
	}

	///////////////
	// GET METHODS
	///////////////

	public String getTagsToAdd() {
		return this.tagsToAdd;
	}


	public int getType() {
		return this.type;
	}

	public String getObjectIDs() {
		return this.objectIDs;
	}

	public boolean getDisabled() {
		return this.disabled;
	}

	public boolean getTagSimilarAdd() {
		return this.tagSimilarAdd;
	}

	public String getRuleName() {
		return this.ruleName;
	}

	public HostFilter getHostFilter() {
		return this.hostFilter;
	}

	public HostFilterLists getHostFilterLists() {
		return this.hostFilterLists;
	}

	public List<LightHost> getPotentialTESHosts() {
		return potentialTESHosts;
	}

	private int getObjectCount() {
		if (objectIDSet == null) {
			return 0;
		}
		return objectIDSet.size();
	}

	private String getObjectString() {
		// Exactly one object uses the singular form. Zero or more than one uses the plural.
		if (getObjectCount() == 1) {
			return rm.getString("all.tagging.type.singular.8");
		} else {
			return rm.getString("all.tagging.type.plural.8");
		}
	}

	private String getObjectStringPlural() {
		return rm.getString("all.tagging.type.plural.8");
	}

	public String getAddTagsTextJustIDs() {
		//only show on AddTags page
		if (!isPage(PAGE_ADDTAGS)) {
			return "";
		}
		return rm.format("tesTagWizard.justIDs", new Object[]{getObjectString()});
	}

	public String getAddTagsTextSimilar() {
		//only show on AddTags page
		if (!isPage(PAGE_ADDTAGS)) {
			return "";
		}
		return rm.format("tesTagWizard.similarPastFuture", new Object[]{getObjectStringPlural()});
	}

	public Integer getTesHostID() {
		return this.tesHostID;
	}

	public String getTesHostName() {
		if (tesHost != null) {
			return this.tesHost.getHostname();
		}
		return "";
	}


	private Integer getCommentID(TNSession data) throws ModelException {
		try {
			return CommentingUtilities.getCommentID(comment, data);
		} catch (Exception sqle) {
			throw new ModelException(sqle);
		}
	}

	private Set<String> getTagsToAddSet() {
		//calculate if this page/option is relevant
		if (isStartPage(PAGE_ADDTAGS) || isStartPage(PAGE_TES_TYPE)) {
			return TaggingUtilities.getTagStringSetFromDelimitedString(tagsToAdd);
		}
		return null;
	}

	////
	//hosts/ipaddresses
	////

	/**
	 * Populates the values exposed for host filter lists, based on current filter.
	 */
	private void populateHostFilterLists() throws ModelException {
		hostFilterLists = getHostFilterLists(this.hostFilter);
	}

	private void populatePotentialTESHosts() throws ModelException {
		//populate potential hosts
		potentialTESHosts.clear();
		HostFilter trustedHostFilter = new HostFilter(0, null, null, null, this.context);
		// Only activated agents are candidates. Among them, only hosts the user may tag are
		// offered.
		trustedHostFilter.setActivatedAgentOnly(true);
		HostFilterLists trustedHostFilterLists = getHostFilterLists(trustedHostFilter);
		if (trustedHostFilterLists != null && trustedHostFilterLists.getHosts() != null) {
			for (LightHost h : trustedHostFilterLists.getHosts()) {
				if (Security.canWithHost(this.context, Rights.QualifiedRight.HOST_TAG, h.getHostID())) {
					potentialTESHosts.add(h);
				}
			}
		}
	}

	public int getTESType() {
		return tesType;
	}

	public boolean isTES() {
		return isStartPage(PAGE_TES_TYPE);
	}

	public boolean getPauseOtherTES() {
		return pauseOtherTES;
	}

	public boolean getPauseFlow() {
		return pauseFlow;
	}

	/////////////
	// STATIC UTILS
	/////////////


	//// SHARED LOGIC FOR SETTING FILTER

	public static HostFilter getHostFilterFromPostback(IParameters params, UserContext context) {
		int hostFilterInt = params.getParameterAsInt("hostFilter");
		Long hostFilterSmartFolderID = params.getParameterAsLongObj("hostFilterSmartFolderID");
		Integer hostFilterHostGroupID = params.getParameterAsInteger("hostFilterHostGroupID");
		Integer hostFilterSecurityProfileID = params.getParameterAsInteger("hostFilterSecurityProfileID");
		Integer hostFilterHostID = params.getParameterAsInteger("hostFilterHostID");

		//special logic for includeSubGroups:  wrapper isnt relevant -- if its a host group, just convert the
		//primary filter to the "with sub groups" version
		boolean hostFilterIncludeSubGroups = params.getParameterAsBoolean("hostFilterIncludeSubGroups");
		// A host group with sub groups becomes filter type 5. For example, 1 plus includeSubGroups
		// gives 5.
		if (hostFilterInt == 1 && hostFilterIncludeSubGroups) {
			hostFilterInt = 5;
		}
		//special logic for includeSubPolicies:  wrapper isnt relevant -- if its a security profile, just convert the
		//primary filter to the "with sub policies" version
		boolean hostFilterIncludeSubPolicies = params.getParameterAsBoolean("hostFilterIncludeSubPolicies");
		// A security profile with sub policies becomes filter type 7. For example, 2 plus
		// includeSubPolicies gives 7.
		if (hostFilterInt == 2 && hostFilterIncludeSubPolicies) {
			hostFilterInt = 7;
		}
		// All IDs are passed through as posted, whatever the filter type. The type decides which
		// of them is used.
		return new HostFilter(hostFilterInt, hostFilterSmartFolderID, hostFilterHostGroupID, hostFilterSecurityProfileID, hostFilterHostID, context);
	}

}

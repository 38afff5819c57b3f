/*
 * Backs the rule list screen of one ruleset, where allow/block toggles and deletions are recorded
 * but not saved. processCommands reads the request parameters. On postback it applies ALLOW,
 * BLOCK, TOGGLE or DELETE to a change map kept in the Security object cache under dataGUID; on
 * first load it caches an empty map and makes a new listGUID. doSelect loads the ruleset's rules,
 * overlays the change map onto the loaded copies and caches the result under listGUID, where the
 * next postback's commands look up rules by ID. doSelect uses the map set by processCommands.
 */
package com.pelsavio.ds.appcontrol.models;

import com.dranotix.commoncore.general.GUIDGenerator;
import com.dranotix.commoncore.webclient.helpers.AdvancedSearch2;
import com.dranotix.commoncore.webclient.helpers.Grouping2;
import com.dranotix.commoncore.webclient.helpers.IMultiColumnSearch;
import com.dranotix.commoncore.webclient.helpers.Paging2;
import com.dranotix.commoncore.webclient.helpers.Sorting2;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.webclient.DBCollectionModelBean;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.appcontrol.AppControlPluginConstants;
import com.pelsavio.ds.appcontrol.db.AppControlRule;
import com.pelsavio.ds.appcontrol.db.AppControlRulePeer;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.PlatformSettingsKeys;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.audit.SystemEventType;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppControlRulesBean
		extends
			DBCollectionModelBean<AppControlRule>
		implements
			IMultiColumnSearch<AppControlRule>{

	/**
	 * Prefix under which this screen's settings are stored; getSettingKey returns it.
	 */
	public static final String SCREEN_SETTING_KEY = "appControlRules.";
	private AdvancedSearch2<AppControlRule> search = new AdvancedSearch2<AppControlRule>(this);
	private Sorting2<AppControlRule> sorting = new Sorting2<AppControlRule>();
	private Paging2 paging = new Paging2();
	private Grouping2 grouping = new Grouping2();
	
	/**
	 * Read from the request on every processCommands call; doSelect restricts the query to this
	 * ruleset.
	 */
	private Long rulesetID;
	/**
	 * Cache key of the pending change map; taken from the request on every call, including the
	 * first load.
	 */
	private String dataGUID;
	/**
	 * Cache key of the last displayed list; read from the request on postback and replaced by a
	 * new GUID on first load.
	 */
	private String listGUID;
	private boolean isFileRuleset;	
	private Map<Long, String> changeMap;		// used for client "dirty object" change map
	
	/**
	 * Values stored in the change map; a rule holds at most one, so a DELETE overwrites a pending
	 * toggle.
	 */
	public static final String CHANGE_TOGGLE = "toggle";
	public static final String CHANGE_DELETE = "delete";
	
	@Override
	protected void preProcessRequest() throws ModelException {
		// Reading the list needs only the view right; each modifying command also checks the
		// update right.
		if (!can(AppControlPluginConstants.APP_CONTROL_RULESET_VIEW)) {
			throw new ModelException(PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
		}
	}

	/**
	 * Set up the search, sorting and grouping helpers.
	 */
	@Override
	protected void setupHelpers() {
		search.addSearchColumnMap("path", AppControlRule.PATH);		
		search.addSearchColumnMap("summaryAction");		           // summary field, mapped by name only
		search.addSearchColumnMap("fileName", AppControlRule.FILENAME);		
		search.addSearchColumnMap("size", AppControlRule.SIZE);	           
		search.addSearchColumnMap("sha256", AppControlRule.SHA256);
		// Like summaryAction, these summary columns are mapped by name only, with no table column.
		search.addSearchColumnMap("summaryUser");
		search.addSearchColumnMap("summaryDate");

		// The number of advanced search bars comes from a hidden system setting.
		search.setNumberOfAdvancedSearchBars(Settings.loadSystemSettingAsInt(SystemSettingHidden.availableAdvancedSearchBars, context));
		
		AppControlSortingDefinitions.setSortingForAppControlRules(sorting);
		grouping.setLocale(locale);
	}
	
	/**
	 * True only when the request is a postback and the search panel was open, both read as request
	 * parameters.
	 */
	public boolean isPersistSearch() {
		boolean isPostback = getParameterAsBoolean("isPostback");
		boolean searchOpen = getParameterAsBoolean("searchOpen");
		return (isPostback && searchOpen);
	}

	@SuppressWarnings("unchecked") // Cache stores objects as Object
	@Override
	protected void processCommands() throws ModelException {
		
		// Read before the postback check so both branches and the later doSelect see the same
		// values.
		rulesetID = getParameterAsLongObj("rulesetID");
		dataGUID = getParameterAsString("dataGUID");
		listGUID = getParameterAsString("listGUID"); 
		isFileRuleset = getParameterAsBoolean("isFileRuleset");
		
		if (isPostback()) {
			// get cached objects			
			changeMap = (Map<Long, String>) Security.getCachedObject(context, dataGUID);
			list = (List<AppControlRule>) Security.getCachedObject(context, listGUID);
			
			// set up map to grab list items
			Map<Long, AppControlRule> ruleMap = new HashMap<Long, AppControlRule>();
			// The cached list holds the rows as last displayed, with the change map already
			// applied, so the actions tested below are the displayed ones.
			for (AppControlRule rule : list) {
				ruleMap.put(rule.getRuleID(), rule);
			}

			if (isCommand("ALLOW")) {
				// bulk allow rule action
				if (!can(AppControlPluginConstants.APP_CONTROL_RULESET_UPDATE)) {
					throw new ModelException(PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
				}
				for (Long id : getArgumentsAsLongs()) {
					AppControlRule rule = ruleMap.get(id);
					// A pending delete is kept, and a rule already showing "allow" keeps its
					// entry. Otherwise a pending toggle is cleared or a toggle is added. Example: a
					// stored "block" rule with no entry gets a toggle; a second ALLOW leaves it.
					if (!CHANGE_DELETE.equals(changeMap.get(id)) && !rule.getAction().equals("allow")) {
						if (changeMap.containsKey(id)) {
							changeMap.remove(id);
						} else {
							changeMap.put(id, CHANGE_TOGGLE);
						}
					}
				}
			} else if (isCommand("BLOCK")) {
				// bulk block rule action
				if (!can(AppControlPluginConstants.APP_CONTROL_RULESET_UPDATE)) {
					throw new ModelException(PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
				}
				// Example: a stored "allow" rule toggled to show "block" gets no change here,
				// while one showing "allow" with no entry gets a toggle.
				for (Long id : getArgumentsAsLongs()) {
					AppControlRule rule = ruleMap.get(id);
					// Mirror of ALLOW: keeps a pending delete, and changes nothing when the rule
					// already shows "block".
					if (!CHANGE_DELETE.equals(changeMap.get(id)) && !rule.getAction().equals("block")) {
						if (changeMap.containsKey(id)) {
							changeMap.remove(id);
						} else {
							changeMap.put(id, CHANGE_TOGGLE);
						}
					}
				}
			} else if (isCommand("TOGGLE")) {
				if (!can(AppControlPluginConstants.APP_CONTROL_RULESET_UPDATE)) {
					throw new ModelException(PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
				}
				for (Long id : getArgumentsAsLongs()) {
					// Unlike ALLOW and BLOCK, any existing entry is removed, so a TOGGLE on a rule
					// pending deletion cancels the delete rather than adding a toggle.
					if (changeMap.containsKey(id)) {
						changeMap.remove(id);
					} else {
						changeMap.put(id, CHANGE_TOGGLE);
					}
				}
			} else if (isCommand("DELETE")) {
				// delete rules
				if (!can(AppControlPluginConstants.APP_CONTROL_RULESET_UPDATE)) {
					throw new ModelException(PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
				}
				for (Long id : getArgumentsAsLongs()) {
					// Replaces any pending toggle; a later TOGGLE removes the entry, bringing back
					// the stored action.
					changeMap.put(id, CHANGE_DELETE);		// only marked for deletion here
				}
			}	
			
			// reset objects
			Security.setCachedObject(context, dataGUID, changeMap);
		} else {
			// First load: an empty change map goes into the cache under the caller's dataGUID, and
			// a new listGUID is made for the list doSelect will cache.
			changeMap = new HashMap<Long, String>();
			Security.setCachedObject(context, dataGUID, changeMap);			
			listGUID = new GUIDGenerator().toString();
		}
	}

	@Override
	protected List<AppControlRule> doSelect(Criteria criteria, TNSession session) throws SQLException {
		// Only rules of this ruleset whose DELETEDVERSION is null are loaded.
		criteria.and(new Where(AppControlRule.RULESETID, rulesetID));
        criteria.and(new Where(AppControlRule.DELETEDVERSION, Where.IS_NULL));

        // Limiting selections to max DB rows value
        int maxRows = getAdministratorSettingAsInt(PlatformSettingsKeys.MAX_DATABASE_ROWS);
        // A setting of zero or less applies no row limit.
        if (maxRows > 0) {
            // Use maxRows+1 so that if list is exactly maxRows length we won't show truncated message
            criteria.setMaxRows(maxRows+1);
        }
        // Calculating total number of records if showTotalEventNumInSearch is enabled
        boolean showTotalEventNumInSearch = getAdministratorSettingAsBoolean(PlatformSettingsKeys.SHOW_TOTAL_EVENT_NUM_IN_SEARCH);
        if (showTotalEventNumInSearch) {
            criteria.setCalculateUnboundedTotal(true);
        }

        // Do select
        list = AppControlRulePeer.doSelect(criteria, session);
        // Example: with maxRows 500 the query asks for 501 rows; if 501 return, the warning is
        // set, the list is cut to 500 and the total is set to 500.
        if (maxRows > 0 && criteria.getTotal() > maxRows) {
            // show message about truncation
            if (showTotalEventNumInSearch) {
                // The full match count is shown only when the unbounded total was calculated
                // above.
                setMessage(ScreenBean.Severity.WARNING, new Resource(AppControlPluginConstants.NAMESPACE, "error.rulesTruncated").format(locale, maxRows, criteria.getUnboundedTotal()));
            } else {
                setMessage(ScreenBean.Severity.WARNING, new Resource(AppControlPluginConstants.NAMESPACE, "error.rulesTruncatedNoTotal").format(locale, maxRows));
            }
            // truncate list
            while (list.size() > maxRows) {
                list.remove(list.size() - 1);
            }
            // set criteria total directly so pager will display proper number of pages
            criteria.setTotal(maxRows);
        }
		
		// check changemap to make sure appropriate toggles or deletions get reflected
		for (AppControlRule rule : list) {
			// The overlay runs on every select, so each reload shows the pending edits; only these
			// loaded copies change.
			String change = changeMap.get(rule.getRuleID()); 
			if (change != null) {
				switch (change) {
					case CHANGE_TOGGLE:
						// Any action other than "allow" becomes "allow".
						if (rule.getAction().equals("allow")) {
							rule.setAction("block");
						} else {
							rule.setAction("allow");
						}
						break;
					case CHANGE_DELETE:
						// A non-null deleted version is set on the loaded copy only; the stored
						// row changes only when the change map is committed.
						rule.setDeletedVersion(0);
						break;
					default:
						break;
				}
			}
		}
		
		// Populate summary fields
		AppControlRulePeer.populateSummaryFields(list, session);
				
		// persist list
		Security.setCachedObject(context, listGUID, list);
		
		return list;
	}
	
	@Override
	protected void populateSummaryFields(TNSession session) throws SQLException {
		AppControlRulePeer.populateSummaryFields(list, session);
	}

	@Override
	protected SystemEventType getExportSystemEventType() {
		return null; // No export
	}

	@Override
	protected Integer getID(AppControlRule obj) {
		return null;			// no global/human unique id
	}

	@Override
	protected String getName(AppControlRule obj) {
		// Rules are named by their file name.
		return obj.getFileName();
	}

	@Override
	protected Class<AppControlRule> getObjectClass() {
		return AppControlRule.class;
	}

	@Override
	public Sorting2<AppControlRule> getSorting() {
		return sorting;
	}

	@Override
	public AdvancedSearch2<AppControlRule> getSearch() {
		return this.search;
	}

	@Override
	public Paging2 getPaging() {		
		return paging;
	}
	
	@Override
	public Grouping2 getGrouping() {
		return grouping;
	}
	 
	@Override
	public String getDefaultSortColumn() {
		return "fullName";
	}

	@Override
	public boolean getDefaultSortAscending() {
		return true;
	}
	
	@Override
	public String getDefaultGroupByColumn() {
		return "";
	}

	@Override
	public String getSettingKey() {
		return SCREEN_SETTING_KEY;
	}

	@Override
	public boolean implementsASearchConverter() {
		return true;
	}

	public Long getRulesetID() {
		return rulesetID;
	}

	public String getDataGUID() {
		return dataGUID;
	}

	public String getListGUID() {
		return listGUID;
	}
	
	public boolean isFileRuleset() {
		return isFileRuleset;
	}
}

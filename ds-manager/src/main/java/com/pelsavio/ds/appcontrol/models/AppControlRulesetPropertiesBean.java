/*
 * Shows a ruleset's properties with its assigned policies and hosts. On SAVE it commits the rule
 * edits that the rules screen keeps pending in a cached change map under dataGUID. processRequest
 * loads the ruleset, policies and hosts on every request. On a SAVE postback it then runs
 * processRuleChanges, the name and description update and, when rules changed, host and relay
 * update flags. These steps run inside the ruleset update lock and one transaction. After the
 * commit the cached map is removed and a new dataGUID is made, and getRulesViewPath hands that key
 * to the rules screen.
 */
package com.pelsavio.ds.appcontrol.models;

import com.dranotix.commoncore.general.GUIDGenerator;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.view.LightHost;
import com.dranotix.manager.core.db.view.LightHostPeer;
import com.dranotix.manager.core.db.view.LightSecurityProfile;
import com.dranotix.manager.core.db.view.LightSecurityProfilePeer;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Select;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.appcontrol.AppControlPluginConstants;
import com.pelsavio.ds.appcontrol.db.AppControlHost;
import com.pelsavio.ds.appcontrol.db.AppControlRule;
import com.pelsavio.ds.appcontrol.db.AppControlRulePeer;
import com.pelsavio.ds.appcontrol.db.AppControlRuleset;
import com.pelsavio.ds.appcontrol.db.AppControlRulesetPeer;
import com.pelsavio.ds.appcontrol.db.AppControlSecurityProfile;
import com.pelsavio.ds.appcontrol.db.settings.AppControlSettingEditable;
import com.pelsavio.ds.appcontrol.util.AppControlRulesetUtilities;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AppControlRulesetPropertiesBean extends ScreenBean {
	
	public static final String SCREEN_SETTING_KEY = "appControlRulesetProperties.";	
	
	private Long rulesetID;				// id of ruleset
	private AppControlRuleset ruleset;	// AppControlRuleset
	/**
	 * Key of the pending rule change map in the Security cache; read from the request on postback,
	 * newly generated on first load and after each successful save.
	 */
	private String dataGUID;
	private List<LightSecurityProfile> securityProfiles;		// assigned policies list
	private List<LightHost> hosts;					// assigned hosts list
	/**
	 * When false, SAVE only sets a rights error message and changes nothing.
	 */
	private boolean editable;
	
	public static final int DIALOG_DEFAULT_WIDTH = 1020;
	public static final int DIALOG_DEFAULT_HEIGHT = 710;
	
	public boolean processRequest() throws ModelException {
		if (!can(AppControlPluginConstants.APP_CONTROL_RULESET_VIEW)) {
			throw new ModelException(PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
		}
		
		// editing also requires an Application Control license
		editable = can(AppControlPluginConstants.APP_CONTROL_RULESET_UPDATE) && ManagerGlobals.isLicensed(AppControlPluginConstants.AC, context);
		
		rulesetID = getParameterAsLongObj("rulesetID");

		// load objects
		try (TNConnection connection = context.beginConnection()) {
			// Loaded before the postback branch, so the title and path getters have a ruleset on
			// every request; any failure here, including a null from retrieveByPK, becomes a
			// ModelException.
			ruleset = AppControlRulesetPeer.retrieveByPK(rulesetID, connection);
			ruleset.populateSummaryFields(connection);
			
			// Assigned policies: a distinct subquery of security profile IDs for this ruleset
			// feeds an IN filter on the profile view.
			Criteria policySubCriteria = new Criteria().setDistinct();
            policySubCriteria.where(new Where(AppControlSecurityProfile.RULESETID, rulesetID));
            Select policySelect = Select.SelectHelper.create(AppControlSecurityProfile.SECURITYPROFILEID, policySubCriteria);
            Criteria policyCriteria = new Criteria().where("SecurityProfileID", Where.IN, policySelect);

            securityProfiles = LightSecurityProfilePeer.doSelect(policyCriteria, connection);
            
            // Directly assigned hosts are loaded with the same subquery pattern.
            Criteria hostSubCriteria = new Criteria().setDistinct();
            hostSubCriteria.where(new Where(AppControlHost.RULESETID, rulesetID));
            Select hostSelect = Select.SelectHelper.create(AppControlHost.HOSTID, hostSubCriteria);
            Criteria hostCriteria = new Criteria().where("hosts", "HostID", Where.IN, hostSelect);
         
            hosts = LightHostPeer.doSelectNoHidden(hostCriteria, connection);
		} catch (Exception ex) {
			throw new ModelException("Error loading data", ex);
		}
		
		if (isPostback()) {
			dataGUID = getParameterAsString("dataGUID");

			if (isCommand("SAVE")) {
				if (editable) {
					try {
						// wrap everything in the update lock
						AppControlRulesetUtilities.withRulesetUpdateLock(context, "Update Ruleset via Ruleset Editor", () -> {
							try (TNTransaction transaction = context.beginTransaction()) {
								// Rule changes are committed first, and their result decides
								// whether hosts and relays are flagged below.
								boolean hasRuleChanged = processRuleChanges(transaction);
								
								// update ruleset object
								ruleset = AppControlRulesetUtilities.updateRulesetProperties(rulesetID, getParameterAsString("name"), getParameterAsString("description"), transaction);
						        ruleset.populateSummaryFields(transaction);
								
						        if (hasRuleChanged) {
									// update assigned policies
									for (LightSecurityProfile securityProfile : securityProfiles) {
										HostPeer.requireUpdateOnAllHostsUsingSecurityProfile(securityProfile.getSecurityProfileID(), transaction);
									}
									
									// update assigned hosts
				                    Set<Integer> hostIDs = new HashSet<>();
				            		for (LightHost host : hosts) {
				            			hostIDs.add(host.getHostID());
				            		}
				                    HostPeer.requireUpdateOnHosts(hostIDs, transaction);
				                    
				                    // update relays, if configoption is set
				                    if (Settings.loadSystemSettingAsBoolean(AppControlSettingEditable.serveRulesetsFromRelays, transaction)) {
				                    	HostPeer.requireUpdateOnAllRelays(transaction);
				                    }
				                    
				                    // set jobschedulers 
				                    pokeScheduler(JobScheduler.Type.HOST);
								}											
								
								onloadPostOpener();
								// An argument of "CLOSE" closes the dialog after saving; otherwise
								// it stays open and the changed flag is cleared.
								if ("CLOSE".equals(getArgumentsAsString())) {
									onloadClose();
								} else {
									setChanged(false);
								}
								
								// commit
								context.commit(transaction);
								
								// remove object cache from security
								Security.removeCachedObject(context, dataGUID);
								
								// regenerate dataGUID for fresh cache pull
								dataGUID = new GUIDGenerator().toString();
							} catch (Throwable undeclared) {
								// If anything above throws, including the commit, the cache entry
								// and dataGUID stay unchanged, so the pending changes remain for
								// another attempt.
								throw sneakyRethrow(undeclared);
							}
						});
						
					} catch (Exception ex) {
						// Any failure from the lock or callback ends here as a logged error and a
						// message; processRequest still returns true.
						log.error("Unable to save: ", ex);
						setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_SAVE.getString(locale));
					}
				} else {
					// not allowed to edit
					setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
				}
			}
		} else {			
			// First load gets a fresh key, which getRulesViewPath passes to the rules screen.
			dataGUID = new GUIDGenerator().toString();
		}
		
		return true;
	}
	
	/** If rule changes are present, commit them to the database.
	 * @return True if there are any existing rule changes
	 */
	@SuppressWarnings("unchecked") // Cache stores Map as Object
	private boolean processRuleChanges(TNTransaction transaction) throws SQLException {
		boolean ruleChange = false;
		
		// Null when nothing is cached under dataGUID; the null and empty cases skip the database
		// query.
		Map<Long, String> changeMap = (Map<Long, String>) Security.getCachedObject(context, dataGUID);		// changeMap for dirty rule object changes
		AppControlRuleCollection ruleCollection = AppControlRuleCollectionFactory.getRuleCollection(ruleset);

		Set<String> fileNames = new HashSet<>();
		Set<Long> rulesetIDs = new HashSet<>();
		Set<String> decisionOperations = new HashSet<>();
		
		// changeMap will be null if no rule changes have been made
		if ((changeMap != null) && !changeMap.isEmpty()) {
			List<Long> idList = new ArrayList<>();		// list of rules to be updated
			idList.addAll(changeMap.keySet());
			// Rules are reloaded by ID inside the transaction rather than taken from the rules
			// screen's overlaid list, so toggled rules carry their stored action; IDs with no
			// matching row are skipped.
			Criteria criteria = new Criteria().where(AppControlRule.ACRULEID, Where.IN, idList.toArray(new Long[0]));
			List<AppControlRule> ruleList = AppControlRulePeer.doSelect(criteria, transaction);

			for (AppControlRule rule : ruleList) {
				String change = changeMap.get(rule.getRuleID());
				if (change != null) {
					switch (change) {
						case AppControlRulesBean.CHANGE_TOGGLE:
							// Toggled rules go to the collection as updates, deleted ones below as
							// deletes; any other value is ignored.
							ruleCollection.addUpdateRule(rule);
							fileNames.add(rule.getFileName());
							rulesetIDs.add(rule.getRulesetID());
							decisionOperations.add(rule.getAction());
							break;
						case AppControlRulesBean.CHANGE_DELETE:
							ruleCollection.addDeleteRule(rule);
							break;
						default:
							break;
					}
				}
			}
		}
		
		// execute
		if (ruleCollection.hasDeleteRule() || ruleCollection.hasUpdateRule()) {
			ruleChange = true;
			ruleCollection.commitRuleChanges(rulesetID, transaction);
		}
		
		return ruleChange;
	}

	@Override
	public String getTitle() {
		// Depends on the ruleset loaded by processRequest.
		return rm.format("appControlRulesetProperties.title", ruleset.getName());
	}
		
	public List<LightHost> getHosts() {
		return hosts;
	}
	
	public List<LightSecurityProfile> getSecurityProfiles() {
		return securityProfiles;
	}
	
	public Long getRulesetID() {
		return rulesetID;
	}

	public AppControlRuleset getRuleset() {
		return ruleset;
	}
	
	public String getDataGUID() {
		return dataGUID;
	}

	public boolean canEdit() {
		return editable;
	}
	
	@Override
	public String getSettingKey() {
		return SCREEN_SETTING_KEY;
	}
	
	/**
	 * @return the path including params for new rules screen
	 */
	public String getRulesViewPath() {
		// dataGUID and the postback flag go into the rules screen's path, so it records changes
		// under the key processRuleChanges reads; isFileRuleset is appended after the effective
		// path.
		return getScreenPath("AppControlRules", "rulesetID=" + rulesetID + "&dataGUID=" + dataGUID + "&isPostback=" + isPostback()).getEffectivePath() + "&isFileRuleset=" + ruleset.isFileRuleset();
	}
	
	// lets checked exceptions escape the lock callback unchanged
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at the call site and the cast is erased, so the
		// original throwable, checked or not, propagates unchanged; the method never returns, and
		// its return type only lets callers write throw.
		throw (T) thrown;
	}
	
}

/*
 * Holds a module-wide snapshot of log inspection tables that the alert types read while evaluating
 * alerts. loadData fills every field in turn from the database, reusing one Criteria for all
 * queries. Until loadData runs, the getters return the constructor's empty lists, and the override
 * list is null. The ID map is derived from the rule list and lets alert types look rules up by ID.
 * getSummaryDetailSets pairs the rule list with the alert links and can re-read the links first.
 */
package com.pelsavio.ds.loginspection.alerts;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Select;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.loginspection.db.Alert2LogInspectionRule;
import com.pelsavio.ds.loginspection.db.Alert2LogInspectionRulePeer;
import com.pelsavio.ds.loginspection.db.CounterMatchLogInspection;
import com.pelsavio.ds.loginspection.db.CounterMatchLogInspectionPeer;
import com.pelsavio.ds.loginspection.db.HostLogInspectionRule;
import com.pelsavio.ds.loginspection.db.HostLogInspectionRulePeer;
import com.pelsavio.ds.loginspection.db.LogInspectionRuleOverride;
import com.pelsavio.ds.loginspection.db.LogInspectionRuleOverridePeer;
import com.pelsavio.ds.loginspection.db.SecurityProfileLogInspectionRule;
import com.pelsavio.ds.loginspection.db.SecurityProfileLogInspectionRulePeer;
import com.pelsavio.ds.loginspection.db.view.LightLogInspectionRule;
import com.pelsavio.ds.loginspection.db.view.LightLogInspectionRulePeer;
import com.pelsavio.ds.platform.objects.alerts.IAlertData;
import com.pelsavio.ds.platform.objects.alerts.IAlertDataShared;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An alert dataholder for interesting data from this module.
 */
public class AlertDataLogInspection implements IAlertData {

	/**
	 * The logger is used only to report a failed link reload in getSummaryDetailSets.
	 */
	protected static final Log log = LogFactory.getLog(AlertDataLogInspection.class);

	List<LightLogInspectionRule> logInspectionRules;
	List<Alert2LogInspectionRule> alert2LogInspectionRules;
	List<HostLogInspectionRule> hostLogInspectionRules;
	List<SecurityProfileLogInspectionRule> securityProfileLogInspectionRules;
	List<LogInspectionRuleOverride> logInspectionRuleOverrides;
	/**
	 * Keyed by rule ID, this map is filled only by loadData. Replacing the rule list through its
	 * setter leaves the map as it was.
	 */
	Map<Integer, LightLogInspectionRule> mapLogInspectionRuleIDToLogInspectionRule;
	List<CounterMatchLogInspection> counterMatches;

	public AlertDataLogInspection() {
		logInspectionRules = new ArrayList<LightLogInspectionRule>();
		alert2LogInspectionRules = new ArrayList<Alert2LogInspectionRule>();
		hostLogInspectionRules = new ArrayList<HostLogInspectionRule>();
		securityProfileLogInspectionRules = new ArrayList<SecurityProfileLogInspectionRule>();
		// Overrides start as null rather than empty, so readers before loadData must handle null;
		// evaluateOverridePresent checks for it.
		logInspectionRuleOverrides = null;
		mapLogInspectionRuleIDToLogInspectionRule = new HashMap<Integer, LightLogInspectionRule>();
		counterMatches = new ArrayList<CounterMatchLogInspection>();
	}
	/**
	 * @see com.pelsavio.ds.platform.objects.alerts.IAlertData#loadData(com.pelsavio.ds.platform.objects.alerts.IAlertDataShared, com.pelsavio.ds.platform.objects.mt.TNSession)
	 */
	public void loadData(IAlertDataShared sharedData, TNSession connection) throws SQLException {

		// Each query below calls clear() first, so no condition from one select carries into the
		// next.
		Criteria crit = new Criteria();


		//Cache all the log inspection rules
		crit.clear();

		// The cleared Criteria selects every rule. When two rows share an ID, the later row
		// replaces the earlier one in the map.
		logInspectionRules = LightLogInspectionRulePeer.doSelect(crit, connection);
		for (LightLogInspectionRule rule : logInspectionRules) {
			mapLogInspectionRuleIDToLogInspectionRule.put(rule.getLogInspectionRuleID(), rule);
		}


		//Load all Host-Policy Log Inspection Rules where the Log Inspection Rule requires additional configuration
		Select logInspectionRulesIDsRequiringConfiguration = Select.SelectHelper.create("loginspectionrules", "LogInspectionRuleID", new Where("RequiresConfiguration",
            true));
		crit.clear();
		// The IN takes a subquery of the IDs of rules with RequiresConfiguration true, so the
		// database does the filtering.
		crit.where("LogInspectionRuleID", Where.IN, logInspectionRulesIDsRequiringConfiguration);
		hostLogInspectionRules = HostLogInspectionRulePeer.doSelect(crit, connection);

		// Load all of the links between alerts and Log Inspection Rules
		crit.clear();
		// Loads every alert-to-rule link, with no filter.
		alert2LogInspectionRules = Alert2LogInspectionRulePeer.doSelect(crit, connection);

		//Load all Profile-Policy Log Inspection Rules where the rule requires additional configuration and the profile has hosts
		crit.clear();
		// The same configuration subquery is reused here for the profile links.
		Where whereRulesRequiringConfiguration = new Where("LogInspectionRuleID", Where.IN, logInspectionRulesIDsRequiringConfiguration);

		// A second subquery takes the distinct non-null SecurityProfileIDs from hosts, so only
		// profiles assigned to at least one host pass.
		Where whereProfileHasHosts = new Where("SecurityProfileID", Where.IN, Select.SelectHelper.create("hosts", "SecurityProfileID", new Criteria(new Where("SecurityProfileID",
            Where.IS_NOT_NULL)).setDistinct()));

		// Both conditions must hold. For example, a profile link to a rule needing configuration
		// is kept only if some host uses that profile.
		crit.where(whereRulesRequiringConfiguration, Where.AND, whereProfileHasHosts);
		securityProfileLogInspectionRules = SecurityProfileLogInspectionRulePeer.doSelect(crit, connection);


		//Load all log inspection rule overrides
		crit.clear();
		// This replaces the constructor's null with the query result.
		logInspectionRuleOverrides = LogInspectionRuleOverridePeer.doSelect(crit, connection);


       //Load all counter matches
       crit.clear();
       // The rule-alert type scans this list once for each bind ID it evaluates.
       counterMatches = CounterMatchLogInspectionPeer.doSelect(crit, connection);
	}


	/***** getters && setters *****/

	/**
	 * @return the logInspectionRules
	 */
	public List<LightLogInspectionRule> getLogInspectionRules() {
		// Returns the field itself, so getRules in the recommendation alert hands out this same
		// list.
		return logInspectionRules;
	}


	/**
	 * @param logInspectionRules the logInspectionRules to set
	 */
	public void setLogInspectionRules(List<LightLogInspectionRule> logInspectionRules) {
		this.logInspectionRules = logInspectionRules;
	}




	/**
	 * @return the hostLogInspectionRules
	 */
	public List<HostLogInspectionRule> getHostLogInspectionRules() {
		return hostLogInspectionRules;
	}


	/**
	 * @param hostLogInspectionRules the hostLogInspectionRules to set
	 */
	public void setHostLogInspectionRules(List<HostLogInspectionRule> hostLogInspectionRules) {
		this.hostLogInspectionRules = hostLogInspectionRules;
	}




	/**
	 * @return the securityProfileLogInspectionRules
	 */
	public List<SecurityProfileLogInspectionRule> getSecurityProfileLogInspectionRules() {
		return securityProfileLogInspectionRules;
	}


	/**
	 * @param securityProfileLogInspectionRules the securityProfileLogInspectionRules to set
	 */
	public void setSecurityProfileLogInspectionRules(List<SecurityProfileLogInspectionRule> securityProfileLogInspectionRules) {
		this.securityProfileLogInspectionRules = securityProfileLogInspectionRules;
	}




	/**
	 * @return the logInspectionRuleOverrides
	 */
	public List<LogInspectionRuleOverride> getLogInspectionRuleOverrides() {
		return logInspectionRuleOverrides;
	}


	/**
	 * @param logInspectionRuleOverrides the logInspectionRuleOverrides to set
	 */
	public void setLogInspectionRuleOverrides(List<LogInspectionRuleOverride> logInspectionRuleOverrides) {
		this.logInspectionRuleOverrides = logInspectionRuleOverrides;
	}




	/**
	 * @return the mapLogInspectionRuleIDToLogInspectionRule
	 */
	public Map<Integer, LightLogInspectionRule> getMapLogInspectionRuleIDToLogInspectionRule() {
		// Alert types use this map to look up the rule for a host link or profile link.
		return mapLogInspectionRuleIDToLogInspectionRule;
	}


	/**
	 * @param mapLogInspectionRuleIDToLogInspectionRule the mapLogInspectionRuleIDToLogInspectionRule to set
	 */
	public void setMapLogInspectionRuleIDToLogInspectionRule(Map<Integer, LightLogInspectionRule> mapLogInspectionRuleIDToLogInspectionRule) {
		this.mapLogInspectionRuleIDToLogInspectionRule = mapLogInspectionRuleIDToLogInspectionRule;
	}


	/**
	 * alert2LogInspectionRules
	 */
    public List<SummaryDetailSet> getSummaryDetailSets(boolean reloadLinks, TNSession connection) {
        //optionally reload the links between alerts and rules before building the summary
        if (reloadLinks) {
            try {
                // On failure the error is logged and the exception is swallowed. The previously
                // loaded links are then used, so a set is still returned.
                alert2LogInspectionRules = Alert2LogInspectionRulePeer.doSelect(new Criteria(), connection);
            } catch (Exception ex) {
                log.error("Unable to reload summary detail sets");
            }
        }

        List<SummaryDetailSet> returnList = new ArrayList<SummaryDetailSet>();
        // Always returns exactly one set. Unlike the factory's version, the rules here are not
        // filtered down to those linked to particular alerts.
        returnList.add(new SummaryDetailSet(logInspectionRules, alert2LogInspectionRules));

        return returnList;
    }

	/**
     * CounterMatches
     */
    public List<CounterMatchLogInspection> getCounterMatches() {
        // Contains every counter match from loadData, or an empty list if loadData has not run.
        return counterMatches;
    }

}

/*
 * Loads a snapshot of integrity-rule state that the integrity alert types read when deciding
 * whether an alert is current. loadData must run first. It fills the rule list and an ID lookup
 * map, the alert-to-rule links, host and security-profile assignments for rules that need
 * configuration, overrides and counter matches. It also computes a flag telling whether failed
 * integrity locks, summed over manager nodes, exceed a per-host threshold. Alert types then read
 * this state through the getters, and getSummaryDetailSets packages the rules, links and manager
 * nodes for display, optionally re-reading the links first.
 */
package com.pelsavio.ds.integrity.alerts;

import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Select;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.integrity.db.Alert2IntegrityRule;
import com.pelsavio.ds.integrity.db.Alert2IntegrityRulePeer;
import com.pelsavio.ds.integrity.db.CounterMatchIntegrityRule;
import com.pelsavio.ds.integrity.db.CounterMatchIntegrityRulePeer;
import com.pelsavio.ds.integrity.db.HostIntegrityRule;
import com.pelsavio.ds.integrity.db.HostIntegrityRulePeer;
import com.pelsavio.ds.integrity.db.IntegrityRuleOverride;
import com.pelsavio.ds.integrity.db.IntegrityRuleOverridePeer;
import com.pelsavio.ds.integrity.db.SecurityProfileIntegrityRule;
import com.pelsavio.ds.integrity.db.SecurityProfileIntegrityRulePeer;
import com.pelsavio.ds.integrity.db.settings.IntegritySettingHidden;
import com.pelsavio.ds.integrity.db.view.LightIntegrityRule;
import com.pelsavio.ds.integrity.db.view.LightIntegrityRulePeer;
import com.pelsavio.ds.platform.objects.alerts.IAlertData;
import com.pelsavio.ds.platform.objects.alerts.IAlertDataShared;
import com.pelsavio.ds.platform.objects.alerts.IDatabaseAlertLink;
import com.pelsavio.ds.platform.objects.alerts.IManagerNode;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AlertDataIntegrity implements IAlertData {

    protected static final Log log = LogFactory.getLog(AlertDataIntegrity.class);

    /**
     * The list fields start empty so their getters return an empty list rather than null before
     * loadData runs.
     */
    List<LightIntegrityRule> integrityRules = new ArrayList<LightIntegrityRule>();
    List<CounterMatchIntegrityRule> counterMatches = new ArrayList<CounterMatchIntegrityRule>();
    List<Alert2IntegrityRule> alert2IntegrityRules = new ArrayList<Alert2IntegrityRule>();
    List<HostIntegrityRule> hostIntegrityRules = new ArrayList<HostIntegrityRule>();
    List<SecurityProfileIntegrityRule> securityProfileIntegrityRules = new ArrayList<SecurityProfileIntegrityRule>();
    /**
     * Unlike the list fields, this stays null until loadData, so a caller reading overrides
     * earlier receives null.
     */
    List<IntegrityRuleOverride> integrityRuleOverrides = null;
    /**
     * Built only inside loadData from integrityRules; setIntegrityRules and
     * setMapIntegrityRuleIDToIntegrityRule each replace one of the pair without touching the
     * other.
     */
    Map<Integer, LightIntegrityRule> mapIntegrityRuleIDToIntegrityRule = new HashMap<Integer, LightIntegrityRule>();

    /**
     * Starts false, and loadData only ever sets it to true.
     */
    boolean failedIntegrityLocksOverThreshold = false;

    /**
     * Stays null until loadData copies the shared manager nodes; getSummaryDetailSets hands it on
     * unchanged.
     */
    List<? extends IManagerNode> managerNodes = null;

    public void loadData(IAlertDataShared sharedData, TNSession connection) throws SQLException {
        // One Criteria is reused for every query; each step clears it first so conditions from the
        // previous query do not leak into the next one.
        Criteria crit = new Criteria();

        //******************************
        //Get all integrity rules
        //******************************
        crit.clear();
        // A cleared Criteria carries no condition, so every rule row is selected.
        integrityRules = LightIntegrityRulePeer.doSelect(crit, connection);

        // If two rows carried the same rule ID, the later one would replace the earlier one in the
        // map.
        for (LightIntegrityRule rule : integrityRules) {
            mapIntegrityRuleIDToIntegrityRule.put(rule.getIntegrityRuleID(), rule);
        }

        //We use the link to get the IDs of all IRs that have alerts
        crit.clear();
        alert2IntegrityRules = Alert2IntegrityRulePeer.doSelect(crit, connection);

        //******************************
        //Get the host integrity rules for IRs that require configuration
        //******************************
        Select integrityRulesIDsRequiringConfiguration = Select.SelectHelper.create("integrityrules", "IntegrityRuleID", new Where("RequiresConfiguration", true));
        crit.clear();
        crit.where("IntegrityRuleID", Where.IN, integrityRulesIDsRequiringConfiguration);
        hostIntegrityRules = HostIntegrityRulePeer.doSelect(crit, connection);

        //******************************
        //Get all security profiles linked to hosts, get the IRs for them
        //******************************
        crit.clear();
        Where where1 = new Where("IntegrityRuleID", Where.IN, integrityRulesIDsRequiringConfiguration);
        // Only profiles assigned to at least one host qualify; the distinct, non-null subselect
        // keeps hosts without a profile out of the IN list.
        Where where2 = new Where("SecurityProfileID", Where.IN, Select.SelectHelper.create("hosts", "SecurityProfileID", new Criteria(new Where("SecurityProfileID", Where.IS_NOT_NULL)).setDistinct()));
        // A row must satisfy both conditions, the rule condition and the profile condition.
        crit.where(where1, Where.AND, where2);
        securityProfileIntegrityRules = SecurityProfileIntegrityRulePeer.doSelect(crit, connection);

        //******************************
        //Load in all overrides
        //******************************
        crit.clear();
        integrityRuleOverrides = IntegrityRuleOverridePeer.doSelect(crit, connection);

        //******************************
        //Determine if the failed integrity locks count is over the threshold
        //******************************
        int failedIntegrityLocks = 0;
        // Failed locks are summed across all manager nodes before the sum is compared with the
        // threshold.
        for (IManagerNode managerNode : sharedData.getManagerNodes()) {
            failedIntegrityLocks += managerNode.getFailedIntegrityLocks();
        }

        float thresholdMultiplier = Settings.loadSystemSetting(IntegritySettingHidden.failedIntegrityLocksThresholdMultiplier, connection).getValueAsFloat();
        // The threshold scales with host count. With 40 hosts and a multiplier of 0.5 it is 20, so
        // 21 locks set the flag and exactly 20 do not. With zero hosts, any positive count sets
        // it.
        if (failedIntegrityLocks > sharedData.getHosts().size() * thresholdMultiplier) {
            failedIntegrityLocksOverThreshold = true;
        }

        crit.clear();
        counterMatches = CounterMatchIntegrityRulePeer.doSelect(crit, connection);

        // The nodes are kept so that getSummaryDetailSets can report them later without the shared
        // data.
        managerNodes = sharedData.getManagerNodes();
    }

    public List<LightIntegrityRule> getIntegrityRules() {
        return integrityRules;
    }

    public void setIntegrityRules(List<LightIntegrityRule> integrityRules) {
        this.integrityRules = integrityRules;
    }

    public List<HostIntegrityRule> getHostIntegrityRules() {
        return hostIntegrityRules;
    }

    public void setHostIntegrityRules(List<HostIntegrityRule> hostIntegrityRules) {
        this.hostIntegrityRules = hostIntegrityRules;
    }

    public List<SecurityProfileIntegrityRule> getSecurityProfileIntegrityRules() {
        return securityProfileIntegrityRules;
    }

    public void setSecurityProfileIntegrityRules(List<SecurityProfileIntegrityRule> securityProfileIntegrityRules) {
        this.securityProfileIntegrityRules = securityProfileIntegrityRules;
    }

    public List<IntegrityRuleOverride> getIntegrityRuleOverrides() {
        return integrityRuleOverrides;
    }

    public void setIntegrityRuleOverrides(List<IntegrityRuleOverride> integrityRuleOverrides) {
        this.integrityRuleOverrides = integrityRuleOverrides;
    }

    public Map<Integer, LightIntegrityRule> getMapIntegrityRuleIDToIntegrityRule() {
        return mapIntegrityRuleIDToIntegrityRule;
    }

    public void setMapIntegrityRuleIDToIntegrityRule(Map<Integer, LightIntegrityRule> mapIntegrityRuleIDToIntegrityRule) {
        this.mapIntegrityRuleIDToIntegrityRule = mapIntegrityRuleIDToIntegrityRule;
    }

    public boolean isFailedIntegrityLocksOverThreshold() {
        return failedIntegrityLocksOverThreshold;
    }

    /**
     * Returns two sets in a fixed order: first the rules with their alert links, then the manager
     * nodes with an empty link list.
     */
    public List<SummaryDetailSet> getSummaryDetailSets(boolean reloadLinks, TNSession connection) {
        if (reloadLinks) {

            // A failed reload is only logged, without the exception itself. The previously loaded
            // links are kept and returned.
            try {
                alert2IntegrityRules = Alert2IntegrityRulePeer.doSelect(new Criteria(), connection);
            } catch (Exception ex) {
                log.error("Unable to reload summary detail sets");
            }
        }
        List<SummaryDetailSet> returnList = new ArrayList<SummaryDetailSet>();
        SummaryDetailSet irSet = new SummaryDetailSet(integrityRules, alert2IntegrityRules);
        returnList.add(irSet);

        List<? extends IDatabaseAlertLink> emptyLinkSet = new ArrayList<IDatabaseAlertLink>();
        // Raw casts let manager nodes and an empty link list fill a set typed for rules and links;
        // manager nodes never carry links here.
        SummaryDetailSet managerSet = new SummaryDetailSet((List) managerNodes, (List) emptyLinkSet);
        returnList.add(managerSet);

        return returnList;
    }

    public List<CounterMatchIntegrityRule> getCounterMatches() {
        return counterMatches;
    }
}

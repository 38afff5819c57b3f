/*
 * Reads stored integrity counters back as report data. The key and rule queries sum counter values
 * within the time, host and tag filters and drop entries whose sum is not positive. They then sort
 * and summarize the list and apply the limit. When the time filter asks for a comparison, each
 * query reruns itself for the previous period and attaches those values. The remaining methods
 * pass a preset IntegrityCounterFilter to the shared CounterUtilities host and sum queries.
 */
package com.pelsavio.ds.integrity.util;

import com.dranotix.manager.core.tagging.TagFilter;
import com.dranotix.manager.core.util.CounterFilter;
import com.dranotix.manager.core.util.CounterHost;
import com.dranotix.manager.core.util.CounterKey;
import com.dranotix.manager.core.util.CounterUtilities;
import com.dranotix.manager.core.util.HostFilter;
import com.dranotix.manager.core.util.LimitFilter;
import com.dranotix.manager.core.util.TimeFilter;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Joins;
import com.pelsavio.ds.integrity.db.CounterIntegrity;
import com.pelsavio.ds.integrity.db.CounterIntegrityKey;
import com.pelsavio.ds.integrity.db.CounterIntegrityKeyPeer;
import com.pelsavio.ds.integrity.db.IntegrityRule;
import com.pelsavio.ds.integrity.db.IntegrityRulePeer;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class IntegrityCounterUtilities {

    /**
     * Key counters selected by the default INTEGRITYKEYS filter.
     */
    public static List<CounterKey> getCounterIntegrityKeys(TimeFilter timeFilter, HostFilter hostFilter, TagFilter tagFilter, LimitFilter limitFilter, Locale locale, TNSession connection) throws SQLException {
        return getCounterIntegrityKeys(IntegrityCounterFilter.INTEGRITYKEYS, timeFilter, hostFilter, tagFilter, limitFilter, locale, connection);
    }

    /**
     * The counterFilter is passed unchanged into the previous-period call, so both periods use the
     * same selection.
     */
    public static List<CounterKey> getCounterIntegrityKeys(CounterFilter counterFilter, TimeFilter timeFilter, HostFilter hostFilter, TagFilter tagFilter, LimitFilter limitFilter, Locale locale, TNSession connection) throws SQLException {
        Criteria crit = new Criteria();

        //add the filters to the criteria
        counterFilter.appendToCriteria(crit);
        timeFilter.appendToCriteria(crit, "counterintegritykeys", "CountDate");
        hostFilter.appendToCriteria(crit, "counterintegritykeys", "HostID", connection);
        tagFilter.appendToCriteria(crit, "counterintegritykeys", "TagSetID", connection);

        //build the counterKey list
        crit.withSum("counterintegritykeys", "Value");
        crit.addPropertyToPopulate("Keyy");
        List<CounterIntegrityKey> counters = CounterIntegrityKeyPeer.doSelect(crit, connection);

        List<CounterKey> list = new ArrayList<CounterKey>();
        for (CounterIntegrityKey counter : counters) {
            String key = counter.getKey();
            // A null or empty key is shown as the localized not-available text for the given
            // locale.
            if (key == null || key.length() == 0) {
                key = PlatformResources.NA.getString(locale);
            }

            CounterKey counterKey = new CounterKey(key, counter.getWithSum(), locale);
            // Sums of zero or less are left out, such as a key whose increments and decrements
            // cancel out after a tag set change.
            if (counterKey.getValue() > 0) {
                list.add(counterKey);
            }
        }

        //sort it and apply the limitFilter
        CounterUtilities.sortAndSummarizeCounters(list);
        limitFilter.filterList(list);

        //if it was a previous time... set the previous values
        if (timeFilter.isPrevious()) {
            // The previous period gets a new LimitFilter instead of the caller's, so its list is
            // not cut to the caller's limit before setPreviousValues pairs entries.
            List<CounterKey> previousList = getCounterIntegrityKeys(counterFilter, timeFilter.getPreviousTimeFilter(), hostFilter, tagFilter, new LimitFilter(), locale, connection);
            CounterUtilities.setPreviousValues(list, previousList);
        }

        return list;
    }

    /**
     * Follows the same steps as the key query but groups by rule, with an optional options filter
     * that is skipped when null.
     */
    public static List<CounterIntegrityRule> getCounterIntegrityRules(TimeFilter timeFilter, HostFilter hostFilter, TagFilter tagFilter, LimitFilter limitFilter, IntegrityOptionsFilter optionsFilter, Locale locale, TNSession connection) throws SQLException {
        Criteria crit = new Criteria();

        // The inner join keeps only counters whose IntegrityRuleID matches a rule row. It also
        // makes the rule's Name, Identifier and Description available for population.
        crit.join(Joins.INNER, CounterIntegrity.class, "IntegrityRuleID", "integrityrules", "IntegrityRuleID");

        //add the filters to the criteria
        IntegrityCounterFilter.INTEGRITYRULES.appendToCriteria(crit);
        timeFilter.appendToCriteria(crit, "counterintegritys", "CountDate");
        hostFilter.appendToCriteria(crit, "counterintegritys", "HostID", connection);
        tagFilter.appendToCriteria(crit, "counterintegritys", "TagSetID", connection);
        if (optionsFilter != null) {
            optionsFilter.appendToCriteria(crit, "counterintegritys", "IntegrityRuleID");
        }

        //build/populate the counterIntegrityRules
        crit.withSum("counterintegritys", "Value");
        crit.addPropertyToPopulate("IntegrityRuleID");
        crit.addPropertyToPopulate("Name");
        crit.addPropertyToPopulate("Identifier");
        crit.addPropertyToPopulate("Description");
        List<IntegrityRule> IntegrityRules = IntegrityRulePeer.doSelect(crit, connection);
        List<CounterIntegrityRule> list = new ArrayList<CounterIntegrityRule>();
        for (IntegrityRule lar : IntegrityRules) {
            // The label comes from getFullName; the rule ID and description are carried with the
            // summed count.
            CounterIntegrityRule cir = new CounterIntegrityRule(lar.getFullName(), lar.getWithSum(), lar.getIntegrityRuleID(), lar.getDescription(), locale);
            if (cir.getValue() > 0) {
                list.add(cir);
            }
        }

        //sort it and apply the limitFilter
        CounterUtilities.sortAndSummarizeCounters(list);
        limitFilter.filterList(list);

        //if it was a previous time... set the previous values
        if (timeFilter.isPrevious()) {
            // The options filter is passed through to the previous period as well, so both periods
            // count the same rules.
            List<CounterIntegrityRule> previousList = getCounterIntegrityRules(timeFilter.getPreviousTimeFilter(), hostFilter, tagFilter, new LimitFilter(), optionsFilter, locale, connection);
            CounterUtilities.setPreviousValues(list, previousList);
        }

        return list;
    }

    /**
     * Per-host totals over the INTEGRITYRULES filter, with the two optional CounterUtilities
     * arguments left null.
     */
    public final static List<CounterHost> getCounterHostsIntegrity(TimeFilter timeFilter, HostFilter hostFilter, TagFilter tagFilter, LimitFilter limitFilter, Locale locale, TNSession connection) throws SQLException {
        return CounterUtilities.getCounterHosts(IntegrityCounterFilter.INTEGRITYRULES, timeFilter, hostFilter, tagFilter, limitFilter, null, null, locale, connection);
    }

    /**
     * Grand total over the same INTEGRITYRULES filter and the given time, host and tag filters.
     */
    public final static long getCounterIntegritySum(TimeFilter timeFilter, HostFilter hostFilter, TagFilter tagFilter, TNSession connection) throws SQLException {
        return CounterUtilities.getCounterSum(IntegrityCounterFilter.INTEGRITYRULES, timeFilter, hostFilter, tagFilter, null, null, connection);
    }

    /**
     * The four severity sums differ only in the preset filter they pass.
     */
    public final static long getCounterIntegritySeverityLowSum(TimeFilter timeFilter, HostFilter hostFilter, TagFilter tagFilter, TNSession connection) throws SQLException {
        return CounterUtilities.getCounterSum(IntegrityCounterFilter.INTEGRITY_SEVERITY_LOW, timeFilter, hostFilter, tagFilter, null, null, connection);
    }

    public final static long getCounterIntegritySeverityMediumSum(TimeFilter timeFilter, HostFilter hostFilter, TagFilter tagFilter, TNSession connection) throws SQLException {
        return CounterUtilities.getCounterSum(IntegrityCounterFilter.INTEGRITY_SEVERITY_MEDIUM, timeFilter, hostFilter, tagFilter, null, null, connection);
    }

    public final static long getCounterIntegritySeverityHighSum(TimeFilter timeFilter, HostFilter hostFilter, TagFilter tagFilter, TNSession connection) throws SQLException {
        return CounterUtilities.getCounterSum(IntegrityCounterFilter.INTEGRITY_SEVERITY_HIGH, timeFilter, hostFilter, tagFilter, null, null, connection);
    }

    public final static long getCounterIntegritySeverityCriticalSum(TimeFilter timeFilter, HostFilter hostFilter, TagFilter tagFilter, TNSession connection) throws SQLException {
        return CounterUtilities.getCounterSum(IntegrityCounterFilter.INTEGRITY_SEVERITY_CRITICAL, timeFilter, hostFilter, tagFilter, null, null, connection);
    }
    
    /**
     * Total selected by the RANSOMWARE_INTEGRITY filter, with the same time, host and tag filters
     * as the other sums.
     */
    public final static long getCounterRansomwareIM(TimeFilter timeFilter, HostFilter hostFilter, TagFilter tagFilter, TNSession connection) throws SQLException {
    	return CounterUtilities.getCounterSum(IntegrityCounterFilter.RANSOMWARE_INTEGRITY, timeFilter, hostFilter, tagFilter, null, null, connection);
    }

}

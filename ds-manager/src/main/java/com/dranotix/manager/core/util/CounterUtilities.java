package com.dranotix.manager.core.util;

import com.dranotix.manager.core.db.AllPersistentObjects;
import com.dranotix.manager.core.db.CounterPersistentObject;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.tagging.TagFilter;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Counts from the counter tables (the per host, per day totals the modules keep of their events):
 * per computer and in all, narrowed by the time, computer, tag and option filters, and the
 * sorting, shares and trends of "top N" lists.
 */
public class CounterUtilities {

    /** The column of the counter tables that holds the count. */
    public static final String VALUE_COLUMN = "Value";

    private CounterUtilities() {
    }

    private static List<CounterPersistentObject> countersOf(CounterFilter counterFilter) {
        if (counterFilter.getCounter() != null) {
            return Collections.singletonList(counterFilter.getCounter());
        }
        List<CounterPersistentObject> counters = new ArrayList<>();
        for (Class<? extends CounterPersistentObject> counterClass : AllPersistentObjects.getAllCounterClasses()) {
            try {
                counters.add(counterClass.getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create counter " + counterClass.getName(), e);
            }
        }
        return counters;
    }

    private static Criteria criteriaFor(CounterFilter counterFilter, String table, TimeFilter timeFilter, HostFilter hostFilter,
            TagFilter tagFilter, OptionsFilter optionsFilter, String optionsColumn, TNSession session) throws SQLException {
        Criteria crit = new Criteria();
        counterFilter.appendToCriteria(crit);
        if (timeFilter != null) {
            timeFilter.appendToCriteria(crit, table, "CountDate");
        }
        if (hostFilter != null) {
            hostFilter.appendToCriteria(crit, table, "HostID", session);
        }
        if (tagFilter != null) {
            tagFilter.appendToCriteria(crit, table, "TagSetID", session);
        }
        if (optionsFilter != null && optionsColumn != null) {
            optionsFilter.appendToCriteria(crit, table, optionsColumn);
        }
        return crit;
    }

    /**
     * The total of the filter's counter table (of all counter tables for a filter without
     * counter) within the filters.
     */
    public static long getCounterSum(CounterFilter counterFilter, TimeFilter timeFilter, HostFilter hostFilter, TagFilter tagFilter,
            OptionsFilter optionsFilter, String optionsColumn, TNSession session) throws SQLException {
        long sum = 0;
        for (CounterPersistentObject counter : countersOf(counterFilter)) {
            String table = counter.getTableName();
            Criteria crit = criteriaFor(counterFilter, table, timeFilter, hostFilter, tagFilter, optionsFilter, optionsColumn, session);
            sum += PersistentPeer.doSum(crit, table, VALUE_COLUMN, session);
        }
        return sum;
    }

    /**
     * The total per computer, largest first, with shares of the total, cut by the limit filter;
     * with a time filter that has a previous window, each computer's previous total too. Only
     * computers with a total above 0 are listed.
     */
    public static List<CounterHost> getCounterHosts(CounterFilter counterFilter, TimeFilter timeFilter, HostFilter hostFilter, TagFilter tagFilter,
            LimitFilter limitFilter, OptionsFilter optionsFilter, String optionsColumn, Locale locale, TNSession session) throws SQLException {
        Map<Integer, Long> totals = getTotalsPerHost(counterFilter, timeFilter, hostFilter, tagFilter, optionsFilter, optionsColumn, session);
        List<CounterHost> list = new ArrayList<>();
        if (!totals.isEmpty()) {
            Map<Integer, String> names = new HashMap<>();
            for (Host host : HostPeer.doSelectWithHiddenNoExtensions(
                    new Criteria(new Where("HostID", Where.IN, Types.INTEGER, totals.keySet().toArray())), session)) {
                names.put(host.getHostID(), host.getName());
            }
            for (Map.Entry<Integer, Long> entry : totals.entrySet()) {
                if (entry.getValue() > 0) {
                    String name = names.get(entry.getKey());
                    list.add(new CounterHost(name == null ? String.valueOf(entry.getKey()) : name, entry.getValue(), entry.getKey(), locale));
                }
            }
        }
        sortAndSummarizeCounters(list);
        if (limitFilter != null) {
            limitFilter.filterList(list);
        }
        if (timeFilter != null && timeFilter.isPrevious()) {
            Map<Integer, Long> previous = getTotalsPerHost(counterFilter, timeFilter.getPreviousTimeFilter(), hostFilter, tagFilter, optionsFilter,
                    optionsColumn, session);
            for (CounterHost counter : list) {
                Long value = previous.get(counter.getHostID());
                counter.setPreviousValue(value == null ? 0 : value);
            }
        }
        return list;
    }

    private static Map<Integer, Long> getTotalsPerHost(CounterFilter counterFilter, TimeFilter timeFilter, HostFilter hostFilter,
            TagFilter tagFilter, OptionsFilter optionsFilter, String optionsColumn, TNSession session) throws SQLException {
        Map<Integer, Long> totals = new HashMap<>();
        for (CounterPersistentObject counter : countersOf(counterFilter)) {
            String table = counter.getTableName();
            Criteria crit = criteriaFor(counterFilter, table, timeFilter, hostFilter, tagFilter, optionsFilter, optionsColumn, session);
            crit.withSum(table, VALUE_COLUMN);
            crit.addPropertyToPopulate("HostID");
            for (CounterPersistentObject row : PersistentPeer.doSelect(counter.getClass(), crit, session)) {
                Object hostID = row.getProperty("HostID");
                if (hostID instanceof Number) {
                    totals.merge(((Number) hostID).intValue(), row.getWithSum(), Long::sum);
                }
            }
        }
        return totals;
    }

    /**
     * Sorts largest value first (then by text) and sets each counter's share of the total.
     */
    public static void sortAndSummarizeCounters(List<? extends Counter> counters) {
        Collections.sort(counters, (a, b) -> {
            int byValue = Long.compare(b.getValue(), a.getValue());
            if (byValue != 0) {
                return byValue;
            }
            String ta = a.getText() == null ? "" : a.getText();
            String tb = b.getText() == null ? "" : b.getText();
            return ta.compareTo(tb);
        });
        setPercentOfTotal(counters);
    }

    /**
     * Sets each counter's share of the total of all of them (0 each when the total is 0).
     */
    public static void setPercentOfTotal(Collection<? extends Counter> counters) {
        long total = 0;
        for (Counter counter : counters) {
            total += counter.getValue();
        }
        for (Counter counter : counters) {
            counter.setPercentOfTotal(total == 0 ? 0f : ((float) counter.getValue()) / total);
        }
    }

    /**
     * Gives each counter the value of the counter with the same text in the previous window's
     * list, or 0 when it had none.
     */
    public static void setPreviousValues(List<? extends Counter> counters, List<? extends Counter> previousCounters) {
        Map<String, Long> previous = new HashMap<>();
        for (Counter counter : previousCounters) {
            previous.merge(counter.getText() == null ? "" : counter.getText(), counter.getValue(), Long::sum);
        }
        for (Counter counter : counters) {
            Long value = previous.get(counter.getText() == null ? "" : counter.getText());
            counter.setPreviousValue(value == null ? 0 : value);
        }
    }
}

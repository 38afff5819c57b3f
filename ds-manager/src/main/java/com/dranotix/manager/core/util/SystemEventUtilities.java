package com.dranotix.manager.core.util;

import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.SystemEvent;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.core.tagging.TagFilter;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.audit.SystemEventType;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Counts of system events for the dashboard widgets and the reports: per event number, per
 * computer and per severity, within a time window, a host filter and a tag filter.
 */
public final class SystemEventUtilities {

    private static final String TABLE = SystemEvent.TABLE_NAME;
    private static final String COUNT = "COUNT";

    private SystemEventUtilities() {
    }

    /**
     * The events of the window (start included, end excluded), of the filter's computers (and,
     * with includeNonHost, the events about no computer when the context may see those), with the
     * tags, of the types when given.
     */
    static Criteria criteria(Date from, Date to, HostFilter hostFilter, TagFilter tagFilter, SystemEventType[] types, boolean includeNonHost,
            TNSession session) throws SQLException {
        Criteria criteria = new Criteria();
        if (from != null) {
            criteria.and(new Where(TABLE, SystemEvent.TIME_COLUMN.getName(), Where.GREATER_THAN_OR_EQUAL_TO, Types.TIMESTAMP, from));
        }
        if (to != null) {
            criteria.and(new Where(TABLE, SystemEvent.TIME_COLUMN.getName(), Where.LESS_THAN, Types.TIMESTAMP, to));
        }
        if (types != null) {
            Integer[] numbers = new Integer[types.length];
            for (int i = 0; i < types.length; i++) {
                numbers[i] = Integer.valueOf(types[i].getNumber());
            }
            criteria.and(new Where(TABLE, SystemEvent.NUMBER_COLUMN.getName(), Where.IN, Types.INTEGER, numbers));
        }
        if (hostFilter != null) {
            Criteria hosts = new Criteria();
            hostFilter.appendToCriteria(hosts, TABLE, SystemEvent.TARGETID_COLUMN.getName(), session);
            Where hostEvents = new Where(new Where(TABLE, SystemEvent.TARGETTYPE_COLUMN.getName(), Where.EQUAL, Types.VARCHAR,
                    Host.class.getSimpleName()), Where.AND, hosts.getWhere());
            boolean nonHost = includeNonHost && Security.canViewNonHost(session.getContext());
            criteria.and(nonHost ? new Where(hostEvents, Where.OR, new Where(TABLE, SystemEvent.TARGETTYPE_COLUMN.getName(), Where.NOT_EQUAL,
                    Types.VARCHAR, Host.class.getSimpleName())) : hostEvents);
        }
        if (tagFilter != null) {
            tagFilter.appendToCriteria(criteria, TABLE, SystemEvent.TAGSETID_COLUMN.getName(), session);
        }
        return criteria;
    }

    /**
     * The count of events by the column's values.
     */
    private static Map<Object, Long> countBy(Criteria criteria, String column, TNSession session) throws SQLException {
        criteria.withCount(TABLE, SystemEvent.SYSTEMEVENTID_COLUMN.getName());
        criteria.addPropertyToPopulate(column);
        Map<Object, Long> counts = new LinkedHashMap<>();
        for (SystemEvent row : SystemEventPeer.doSelect(criteria, session)) {
            Object key = row.getProperty(column);
            Object count = row.getProperty(COUNT);
            if (key != null && count instanceof Number) {
                counts.merge(key instanceof Number && !(key instanceof Long) ? Long.valueOf(((Number) key).longValue()) : key,
                        ((Number) count).longValue(), Long::sum);
            }
        }
        return counts;
    }

    /**
     * The count of the window's events of each type, by event number (types without events are
     * left out).
     */
    public static HashMap<Integer, Long> getSystemEventTotals(Date from, Date to, HostFilter hostFilter, TagFilter tagFilter,
            SystemEventType[] types, TNSession session) throws SQLException {
        HashMap<Integer, Long> totals = new HashMap<>();
        for (Map.Entry<Object, Long> entry : countBy(criteria(from, to, hostFilter, tagFilter, types, false, session),
                SystemEvent.NUMBER_COLUMN.getName(), session).entrySet()) {
            totals.put(Integer.valueOf(((Number) entry.getKey()).intValue()), entry.getValue());
        }
        return totals;
    }

    /**
     * The totals of the types, in the types' order (0 for a type without events).
     */
    public static float[] getEventTotals(SystemEventType[] types, Map<Integer, Long> totals) {
        float[] result = new float[types == null ? 0 : types.length];
        for (int i = 0; i < result.length; i++) {
            Long total = totals == null ? null : totals.get(Integer.valueOf(types[i].getNumber()));
            result[i] = total == null ? 0f : total.floatValue();
        }
        return result;
    }

    /**
     * The count of the window's events of the types, all together.
     */
    public static long getSystemEventSum(Date from, Date to, HostFilter hostFilter, TagFilter tagFilter, SystemEventType[] types,
            TNSession session) throws SQLException {
        return SystemEventPeer.doCount(criteria(from, to, hostFilter, tagFilter, types, false, session), session);
    }

    /**
     * The count of the window's events of each severity.
     *
     * @param includeNonHost also count the events about no computer (when the context may see them)
     */
    public static SystemEventSummary getSystemEventSummary(Date from, Date to, HostFilter hostFilter, TagFilter tagFilter, boolean includeNonHost,
            TNSession session) throws SQLException {
        SystemEventSummary summary = new SystemEventSummary();
        for (Map.Entry<Object, Long> entry : countBy(criteria(from, to, hostFilter, tagFilter, null, includeNonHost, session),
                SystemEvent.NUMBER_COLUMN.getName(), session).entrySet()) {
            SystemEventType type = SystemEventType.getType(((Number) entry.getKey()).intValue());
            summary.add(type == null ? 0 : type.getSeverity(), entry.getValue());
        }
        return summary;
    }

    /**
     * The count of the window's events of each of the types, largest first, named by the display
     * names (by event number), cut by the limit filter; with a time filter that has a previous
     * window, each with its previous count.
     */
    public static List<CounterSystemEvent> getSystemEventCounts(TimeFilter timeFilter, HostFilter hostFilter, TagFilter tagFilter,
            LimitFilter limitFilter, SystemEventType[] types, Map<Integer, String> displayNames, Locale locale, TNSession session)
            throws SQLException {
        return getSystemEventCounts(timeFilter, hostFilter, tagFilter, limitFilter, types, displayNames, locale, session, null);
    }

    /**
     * As the other form, with the totals of the window already counted (by getSystemEventTotals),
     * or null to count them.
     */
    public static List<CounterSystemEvent> getSystemEventCounts(TimeFilter timeFilter, HostFilter hostFilter, TagFilter tagFilter,
            LimitFilter limitFilter, SystemEventType[] types, Map<Integer, String> displayNames, Locale locale, TNSession session,
            Map<Integer, Long> totals) throws SQLException {
        Map<Integer, Long> current = totals != null ? totals
                : getSystemEventTotals(timeFilter == null ? null : timeFilter.getFrom(), timeFilter == null ? null : timeFilter.getTo(), hostFilter,
                        tagFilter, types, session);
        List<CounterSystemEvent> list = new ArrayList<>();
        for (SystemEventType type : types) {
            Long count = current.get(Integer.valueOf(type.getNumber()));
            if (count == null || count.longValue() <= 0) {
                continue;
            }
            String name = displayNames == null ? null : displayNames.get(Integer.valueOf(type.getNumber()));
            if (name == null) {
                name = type.getTitleResource() == null ? type.getName() : type.getTitleResource().getString(locale);
            }
            list.add(new CounterSystemEvent(name, count.longValue(), Integer.valueOf(type.getNumber()), locale));
        }
        CounterUtilities.sortAndSummarizeCounters(list);
        if (limitFilter != null) {
            limitFilter.filterList(list);
        }
        if (timeFilter != null && timeFilter.isPrevious() && timeFilter.getPreviousTimeFilter() != null) {
            TimeFilter previous = timeFilter.getPreviousTimeFilter();
            Map<Integer, Long> before = getSystemEventTotals(previous.getFrom(), previous.getTo(), hostFilter, tagFilter, types, session);
            for (CounterSystemEvent counter : list) {
                Long value = before.get(counter.getEventID());
                counter.setPreviousValue(value == null ? 0 : value.longValue());
            }
        }
        return list;
    }

    /**
     * The count of the window's events of the types per computer, largest first, cut by the limit
     * filter; with a previous window, each with its previous count.
     */
    public static List<CounterHost> getCounterHostsSystemEvent(TimeFilter timeFilter, HostFilter hostFilter, TagFilter tagFilter,
            LimitFilter limitFilter, SystemEventType[] types, Locale locale, TNSession session) throws SQLException {
        Map<Integer, Long> current = perHost(timeFilter, hostFilter, tagFilter, types, session);
        List<CounterHost> list = new ArrayList<>();
        if (!current.isEmpty()) {
            Map<Integer, String> names = new HashMap<>();
            for (Host host : HostPeer.doSelectWithHiddenNoExtensions(
                    new Criteria(new Where(Host.TABLE_NAME, Host.HOSTID, Where.IN, Types.INTEGER, current.keySet().toArray())), session)) {
                names.put(host.getHostID(), host.getName());
            }
            for (Map.Entry<Integer, Long> entry : current.entrySet()) {
                String name = names.get(entry.getKey());
                list.add(new CounterHost(name == null ? String.valueOf(entry.getKey()) : name, entry.getValue(), entry.getKey(), locale));
            }
        }
        CounterUtilities.sortAndSummarizeCounters(list);
        if (limitFilter != null) {
            limitFilter.filterList(list);
        }
        if (timeFilter != null && timeFilter.isPrevious() && timeFilter.getPreviousTimeFilter() != null) {
            Map<Integer, Long> before = perHost(timeFilter.getPreviousTimeFilter(), hostFilter, tagFilter, types, session);
            for (CounterHost counter : list) {
                Long value = before.get(counter.getHostID());
                counter.setPreviousValue(value == null ? 0 : value.longValue());
            }
        }
        return list;
    }

    private static Map<Integer, Long> perHost(TimeFilter timeFilter, HostFilter hostFilter, TagFilter tagFilter, SystemEventType[] types,
            TNSession session) throws SQLException {
        Criteria criteria = criteria(timeFilter == null ? null : timeFilter.getFrom(), timeFilter == null ? null : timeFilter.getTo(), hostFilter,
                tagFilter, types, false, session);
        criteria.and(new Where(TABLE, SystemEvent.TARGETTYPE_COLUMN.getName(), Where.EQUAL, Types.VARCHAR, Host.class.getSimpleName()));
        Map<Integer, Long> result = new LinkedHashMap<>();
        for (Map.Entry<Object, Long> entry : countBy(criteria, SystemEvent.TARGETID_COLUMN.getName(), session).entrySet()) {
            if (entry.getKey() instanceof Number && entry.getValue() > 0) {
                result.merge(Integer.valueOf(((Number) entry.getKey()).intValue()), entry.getValue(), Long::sum);
            }
        }
        return result;
    }
}

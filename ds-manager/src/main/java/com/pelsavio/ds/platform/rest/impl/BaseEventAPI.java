package com.pelsavio.ds.platform.rest.impl;

import com.dranotix.commoncore.util.StringUtilities;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.core.tagging.TagSummaryProvider;
import com.dranotix.manager.core.util.HostNameProvider;
import com.dranotix.manager.core.util.IDFilter2;
import com.dranotix.manager.core.util.TimeFilter;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.dranotix.persistence1.exceptions.ObjectNotFoundSQLException;
import com.pelsavio.ds.events.api.EventType;
import com.pelsavio.ds.events.api.eventattributes.EventAttributes;
import com.pelsavio.ds.platform.objects.PlatformSettingsKeys;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.UserContext;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.ws.rs.BadRequestException;

/**
 * Base class for event classes that contains standard routines.
 * @param <I> DAO class type that is used for event table
 * @param <O> REST response event class
 * @param <R1> REST response type for describe event method
 * @param <R2> REST response type for list event method
 * @param <T> ID type
 */
public abstract class BaseEventAPI<I, O, R1, R2, T> extends AuthorizedAPI {

    // select events matching the criteria
    protected abstract List<I> doSelect(Criteria crit, TNSession cn) throws SQLException;
    // populate summary information
    protected abstract void populateSummaryFields(List<I> events, HostNameProvider hostNameCache, TagSummaryProvider tagCache, TNSession cn) throws SQLException;
    // get ID of event dao object
    protected abstract Long getEventId(I event);
    // convert event dao object to REST object
    protected abstract O convertEvent(I event);

    @FunctionalInterface
    protected interface DescribeEventResponseBuilder<T, R> {
        R build(T response);
    }

    @FunctionalInterface
    protected interface ListEventsResponseBuilder<T, R> {
        R build(T response, Long lastId, boolean moreEvents);
    }

    protected R1 describeEvent(String sessionID, T eventId, final String tableName, final String idColumn, final String hostColumn,
                              EventType eventType, DescribeEventResponseBuilder<O, R1> respBuilder) throws Exception {
        // Checked before authenticating, so a missing id never opens a connection.
        if (eventId == null)         throw new BadRequestException("the eventId is NULL");

        UserContext ctx = authenticate(sessionID);
        // The connection is closed even if the select, conversion or builder throws.
        try (TNConnection cn = ctx.beginConnection()) {

            Criteria crit = new Where(tableName, idColumn, Where.EQUAL, EventAttributes.getType(eventType, idColumn), eventId).criteria();
            if (hostColumn != null) {
                // Events on hosts outside the user's visible set are filtered out, so they surface
                // as "not found" rather than as a permission error.
                crit.and(Security.getWhereForMyHosts(tableName, hostColumn, ctx, true, cn));
            }
            List<I> result = doSelect(crit, cn);
            if (result.isEmpty()){
                throw new ObjectNotFoundSQLException("not found");
            }
            // Only the first row is used when several match.
            I e = result.get(0);
            populateSummaryFields(Collections.singletonList(e), cn);
            O event = convertEvent(e);
            return respBuilder.build(event);
        }
    }

    protected R2 listEvents(String sessionID, Long eventId, String eventIdOp, Long eventTime, String eventTimeOp, Integer maxItems,
                     String tableName, String idColumn, String eventTimeColumn, String hostColumn, EventType eventType,
                     ListEventsResponseBuilder<List<O>, R2> respBuilder) throws Exception {

        UserContext ctx = authenticate(sessionID);

        try (TNConnection cn = ctx.beginConnection()) {

            Criteria criteria = new Criteria();

            int maxRows = prepareListEventsCriteria(ctx, eventId, eventIdOp, eventTime, eventTimeOp, maxItems, criteria,
                    tableName, idColumn, eventTimeColumn, eventType);

            if (hostColumn != null) {
                criteria.and(Security.getWhereForMyHosts(tableName, hostColumn, ctx, true, cn));
            }

            List<I> selectResult = doSelect(criteria, cn);   // select real world object(s) from database

            boolean moreEvents = false;
            // When the administrator limit is zero or negative, no row limit is set and moreEvents
            // always stays false. Trimming happens before any reordering, so the dropped extra row
            // is the one furthest along the query's sort order.
            if (maxRows > 0 && selectResult.size() > maxRows) {
                // the select is limited to maxRows + 1, so getting more rows than maxRows means there are more rows
                moreEvents = true;
                selectResult = selectResult.subList(0, maxRows);
            }
            // lastId is read after this call, so it comes from the final returned order, not the
            // query order.
            fixPagingResultOrder(eventIdOp, selectResult);  // if needed reverse events

            populateSummaryFields(selectResult, cn);  // populate summary fields

            List<O> dtos = new ArrayList<>(selectResult.size());
            // Stays 0 when no events match.
            Long lastId = 0L;
            if (selectResult.size() > 0) {
                lastId = getEventId(selectResult.get(selectResult.size() - 1));
            }
            for (I origin : selectResult) {
                O dto = convertEvent(origin);
                dtos.add(dto);
            }
            // return dtos and the id of the last event
            return respBuilder.build(dtos, lastId, moreEvents);
        }
    }

    // return maxRows for real limit to select
    private int prepareListEventsCriteria(UserContext ctx, Long eventId, String eventIdOp, Long eventTime,
                                  String eventTimeOp, Integer maxItems, Criteria criteria, String tableName,
                                  String idColumn, String eventTimeColumn, EventType eventType) throws Exception {

        // get the administrator-defined amount of items to retrieve
        int maxRows = Security.getAdministratorSettingAsInt(ctx, PlatformSettingsKeys.MAX_DATABASE_ROWS);

        if (maxItems != null)  {
            // A maxItems equal to the administrator limit matches no branch and keeps that limit.
            // A larger value while a limit is set, or zero or below, is rejected. For example, with a limit of 100,
            // maxItems 50 asks the query for 51 rows, and getting 51 back sets moreEvents and cuts
            // the list to 50.
            if (maxItems > 0 && (maxRows <= 0 || maxItems < maxRows)) maxRows = maxItems;
            else if (maxItems > 0 && maxItems > maxRows)
                throw new BadRequestException("The maxItems exceeds the value (" + maxRows + ") of \"Maximum number of items to retrieve from database\" of the user settings");
            else if (maxItems <= 0)
                throw new BadRequestException("maxItems' value is invalid. Only positive numbers are allowed");
        }

        // select one row more than maxRows
        // We recognize more rows exist by this additional row
        if (maxRows > 0) criteria.setMaxRows(maxRows + 1);

        // support paging
        boolean asc = true;
        // Paging needs both the id and its operator. With either missing there is no id filter and
        // the order stays ascending by id.
        if (eventId != null && eventIdOp != null) {
            Where.Operator order = StringUtilities.getWhereOperator(eventIdOp);
            asc = !isDescending(eventIdOp);
            new IDFilter2(eventId, order).appendToCriteria(criteria, tableName, idColumn);
        }

        if (eventTime != null && eventTimeOp != null) {
            // eventTime is taken as milliseconds since the epoch.
            Date d = new Date(eventTime);
            new TimeFilter(d, StringUtilities.getWhereOperator(eventTimeOp))
                    .appendToCriteria(criteria, tableName, eventTimeColumn);
        }

        // enforce order by field type
        criteria.orderBy(tableName, idColumn, EventAttributes.getType(eventType, idColumn), asc);
        // May be zero or negative, which callers treat as no limit.
        return maxRows;
    }

    /**
     * Fresh host-name and tag caches are built per call and shared across the whole list.
     */
    private void populateSummaryFields(List<I> origins, TNSession connection) throws SQLException {
        HostNameProvider hcache = new HostNameProvider(connection);
        TagSummaryProvider tagCache = new TagSummaryProvider();
        populateSummaryFields(origins, hcache, tagCache, connection);
    }
}

/*
 * Reads stored events back from the events database by running each lookup as a per-session
 * function through a MultiDBExecutor, which is handed the event type and the DSM session.
 * Single-record, list, count, latest-ID, min-date, history and payload-log queries all map rows
 * into EventProperties tagged with the requested type. When a stats recorder has been set, several
 * of them record row counts against the database host of the session they ran on. Raw SQL goes to
 * the tenant's events database context and falls back to the DSM session when there is no such
 * context or the event table is missing there.
 */
package com.pelsavio.ds.events.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.IContext;
import com.dranotix.persistence1.ITNConnection;
import com.dranotix.persistence1.ITNSession;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.PersistentObjectFactory;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.Where;
import com.dranotix.persistence1.history.TNHistoryObject;
import com.pelsavio.ds.events.api.EventProperties;
import com.pelsavio.ds.events.api.EventType;
import com.pelsavio.ds.events.api.IDsmPersistenceProvider;
import com.pelsavio.ds.events.api.IEventRetrieval;
import com.pelsavio.ds.events.api.IResultSetConsumer;
import com.pelsavio.ds.events.api.ITenantAPI;
import com.pelsavio.ds.events.api.TenantEventStorageProperties;
import com.pelsavio.ds.events.db.context.EventDBContextFactory;
import com.pelsavio.ds.events.entities.PayloadLogData;
import com.pelsavio.ds.events.peer.EventsPeer;
import com.pelsavio.ds.events.stats.IEventStatsProvider;
import com.pelsavio.ds.events.stats.IEventStatsRecorder;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;

public class EventRetrievalDB implements IEventRetrieval, IEventStatsProvider {
    private IEventStatsRecorder statsRecorder;
    /**
     * Holds the same tenant API as p1Provider; setPersistenceProvider swaps only this executor's
     * provider, so raw SQL in runSelectEventQuery still goes through p1Provider.
     */
    private MultiDBExecutor multiDbExecutor;

    private ITenantAPI tenantApi;
    private PersistenceProvider p1Provider;

    public EventRetrievalDB(IDsmPersistenceProvider dsmP1Provider) {
        this(dsmP1Provider, null);
    }

    /**
     * A null tenant API is replaced by a TenantAPIDSMDB before the executor and the provider are
     * built, so both share one non-null tenant API.
     */
    public EventRetrievalDB(IDsmPersistenceProvider dsmP1Provider, ITenantAPI tenantApi) {
        if (tenantApi == null) {
            tenantApi = new TenantAPIDSMDB();
        }
        this.tenantApi = tenantApi;
        multiDbExecutor = new MultiDBExecutor(dsmP1Provider, tenantApi);
        this.p1Provider = new PersistenceProvider(tenantApi, null, dsmP1Provider);
    }

    /**
     * Returns the database host for the session's tenant, used as the per-database key when counts
     * are recorded.
     */
    private String getDbId(ITNSession session) {
        return session.getPersistenceInstance().getDatabaseHost(session.getTenantInfo());
    }

    @Override
    public EventProperties retrieveByEventKey(EventType type, Number eventKey, ITNSession dsmSession) throws SQLException {
        // The recorder is checked inside the function on each call, so a recorder set after
        // construction still takes effect; this method counts one retrieval before the lookup
        // runs.
        MultiDBExecutor.SessionFunction<EventProperties> fct = s -> {
            if (statsRecorder != null) {
                statsRecorder.recordApiCountPerDB("retrieval", getDbId(s), 1);
            }

            return new EventProperties(type, ((PersistentObject) EventsPeer.instance().retrieveByPK(classLookup(type), eventKey, s)).getProperties());
        };
        return multiDbExecutor.applyFunction(fct, type, dsmSession);
    }

    @Override
    public List<EventProperties> doSelect(EventType type, Criteria criteria, ITNSession dsmSession) throws SQLException {
        MultiDBExecutor.SessionFunction<List<EventProperties>> fct = s -> {
            List<EventProperties> lst = EventsPeer.instance()
                                                  .doSelect(classLookup(type), criteria, s)
                                                  .stream()
                                                  .map(e -> new EventProperties(type, e.getProperties()))
                                                  .collect(Collectors.toList());

            // The count is the number of rows mapped, recorded after the select completes; a query
            // that throws records nothing.
            if (statsRecorder != null) {
                statsRecorder.recordApiCountPerDB("retrieval", getDbId(s), lst.size());
            }

            return lst;
        };
        return multiDbExecutor.applyFunction(fct, type, dsmSession);
    }

    @Override
    public List<EventProperties> doSelectExcludeProperties(EventType type, Criteria criteria, ITNSession dsmSession, String... excludedProperties) throws SQLException {
        // Only a non-empty exclusion list narrows the columns; this adds to the caller's Criteria
        // object, so reusing it later keeps the restriction.
        if (!ArrayUtils.isEmpty(excludedProperties)) {
            criteria.addPropertiesToPopulate(getIncludedProperties(type, excludedProperties));
        }

        return doSelect(type, criteria, dsmSession);
    }

    @Override
    public int doCount(EventType type, Criteria criteria, ITNSession dsmSession) throws SQLException {
        // Counts, latest IDs and min dates are not recorded in the stats recorder.
        MultiDBExecutor.SessionFunction<Integer> fct = s -> EventsPeer.instance().doCount(classLookup(type), criteria, s);

        return multiDbExecutor.applyFunction(fct, type, dsmSession);
    }

    @Override
    public long getLatestID(EventType type, Number greaterThanOrEqualTo, ITNSession dsmSession) throws SQLException {
        MultiDBExecutor.SessionFunction<Long> fct = s -> EventsPeer.instance().getLatestID(classLookup(type), greaterThanOrEqualTo, s);

        return multiDbExecutor.applyFunction(fct, type, dsmSession);
    }

    @Override
    public long getLatestIDForHost(EventType type, Integer hostID, ITNSession dsmSession) throws SQLException {
        MultiDBExecutor.SessionFunction<Long> fct = s -> EventsPeer.instance().getLatestIDForHost(classLookup(type), hostID, s);

        return multiDbExecutor.applyFunction(fct, type, dsmSession);
    }

    @Override
    public Date getMinDate(EventType type, ITNSession dsmSession) throws SQLException {
        MultiDBExecutor.SessionFunction<Date> fct = s -> EventsPeer.instance().getMinDate(classLookup(type), s);

        return multiDbExecutor.applyFunction(fct, type, dsmSession);
    }

    @Override
    public List<EventProperties> getHistoriesByFkOrderedByDate(EventType type, Number eventKey, ITNSession dsmSession) throws SQLException {
        MultiDBExecutor.SessionFunction<List<EventProperties>> fct = s -> {
            List<EventProperties> lst = EventsPeer.instance()
                                                  .retrieveHistoriesByFkOrderedByDate(historyObjectClassLookup(type), eventKey, s)
                                                  .stream()
                                                  .map(e -> new EventProperties(type, e.getProperties()))
                                                  .collect(Collectors.toList());
            if (statsRecorder != null) {
                statsRecorder.recordApiCountPerDB("retrieval", getDbId(s), lst.size());
            }
            return lst;
        };
        return multiDbExecutor.applyFunction(fct, type, dsmSession);
    }

    @Override
    public List<EventProperties> getPayloadLogDatas(List<Long> eventDataKeys, ITNSession dsmSession) throws SQLException {
        // Selects payload log rows whose ID is in eventDataKeys, always routed as the PAYLOADLOG
        // event type regardless of which events the keys came from.
        Criteria criteria = new Where(PayloadLogData.PAYLOADLOGDATAID_COLUMN, Where.Operator.IN, eventDataKeys)
                .criteria();
        MultiDBExecutor.SessionFunction<List<EventProperties>> fct = s -> EventsPeer.instance()
                                                                                    .doSelect(PayloadLogData.class, criteria, s)
                                                                                    .stream()
                                                                                    .map(PayloadLogData::getEventProperties)
                                                                                    .collect(Collectors.toList());

        return multiDbExecutor.applyFunction(fct, EventType.PAYLOADLOG, dsmSession);
    }

    /**
     * Resolves the persistent class from the type's string form via EventStorageDB.
     */
    private Class<? extends PersistentObject<?>> classLookup(EventType type) {
        return EventStorageDB.classLookup(type.toString());
    }

    private Class<? extends TNHistoryObject> historyObjectClassLookup(EventType type) {
        return EventStorageDB.historyObjectClassLookup(type);
    }

    @Override
    public void setEventStatsRecorder(IEventStatsRecorder recorder) {
        this.statsRecorder = recorder;
    }

    void setPersistenceProvider(PersistenceProvider pp) {
        multiDbExecutor.setPersistenceProvider(pp);
    }

    /**
     * Builds a throwaway persistent object of the type's class only to read its schema columns,
     * then keeps every column name not in the exclusion list. Matching is exact string equality,
     * and excluded names that are not columns are ignored. Example: columns ID, DATA, TIME with
     * "DATA" excluded give {ID, TIME}.
     */
    HashSet<String> getIncludedProperties(EventType type, String... excludedProperties) {
        List<String> excludedProps = Arrays.asList(excludedProperties);
        HashSet<String> includedProps = new HashSet<>();
        PersistentObject<?> po = PersistentObjectFactory.uncheckedNewPO(classLookup(type));

        for (SchemaColumn<?> col : po.getSchemaTable().getSchemaColumns()) {
            String name = col.getName();
            if (!excludedProps.contains(name)) {
                includedProps.add(name);
            }
        }

        return includedProps;
    }

    @Override
    public void runSelectQuery(String query, IResultSetConsumer crs, ITNSession dsmSession) throws Exception {
        // The prefix is looked up once for the tenant and passed on to pick the tenant's events
        // database info.
        String prefix = multiDbExecutor.getDatabasePrefixForTenant(dsmSession.getTenantInfo().getID());

        // Falls back to the DSM session when there is no events DB context or the event table is missing there
        try {
            if (runSelectEventQuery(query, crs, dsmSession, prefix))
                return;
        } catch (SQLException e) {
            // Only a missing-table error that mentions an event table falls back; any other
            // SQLException, and any non-SQL exception, propagates to the caller.
            if (!dsmSession.getPersistenceInstance().getDBInstance().isTableDoesNotExistException(e) || !isEventTable(e))
                throw e;
        }

        // Runs on the DSM session itself when the events context is absent or lacks the table.
        executeQuery(query, crs, dsmSession);
    }

    @Override
    public void runSelectQuery(String query, IResultSetConsumer crs, ITNSession dsmSession, String specificPrefix) throws Exception {
        // Unlike the three-argument overload there is no fallback: if the prefix does not resolve
        // to an events context, the method returns without calling the consumer.
        runSelectEventQuery(query, crs, dsmSession, specificPrefix);
    }

    /**
     * Returns false without running anything when the context for the tenant and prefix is neither
     * an events DB context nor a lazy one; true means the query ran against the events database.
     */
    private boolean runSelectEventQuery(String query, IResultSetConsumer crs, ITNSession dsmSession, String prefix) throws Exception {
        TenantEventStorageProperties tenantProps = this.tenantApi.getTenantEventDBInfo(
                dsmSession.getTenantInfo().getID(), prefix);
        IContext ctx = this.p1Provider.getIContext(tenantProps, dsmSession.getContext());
        if (!EventDBContextFactory.isEventsDBContext(ctx)
                && !EventDBContextFactory.isLazyEventsDBContext(ctx)) {
            return false;
        }

        // The connection is opened from the events context and closed by try-with-resources once
        // the consumer returns.
        try (ITNConnection eventDbConnection = ctx.beginConnection()) {
            executeQuery(query, crs, eventDbConnection);
        }

        return true;
    }

    private void executeQuery(String query, IResultSetConsumer crs, ITNSession s) throws SQLException, IOException {
        // Statement and ResultSet are both closed after the consumer returns, so the consumer must
        // read everything it needs inside accept; the session's connection itself is left open.
        try (Statement statement = s.getConnection().createStatement();
             ResultSet rs = statement.executeQuery(query)) {
            crs.accept(rs);
        }
    }

    /**
     * Returns true when the exception message contains any table name from EventStorageDB, as a
     * substring match, so a name contained in a longer one also matches.
     */
    private boolean isEventTable(SQLException e) {
        for (String tbl : EventStorageDB.retrieveTableNames()) {
            if (e.getMessage().contains(tbl)) {
                return true;
            }
        }

        return false;
    }

}

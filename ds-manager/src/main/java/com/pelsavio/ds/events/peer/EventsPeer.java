package com.pelsavio.ds.events.peer;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.ITNSession;
import com.dranotix.persistence1.ITableAnalyser;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.PersistentObjectFactory;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.PersistentReadableObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.dranotix.persistence1.history.TNHistoryObject;
import com.pelsavio.ds.dstelemetry.DSTelemetry;
import com.pelsavio.ds.dstelemetry.IDSTelemetry;
import com.pelsavio.ds.events.db.EventStorageDB;
import com.pelsavio.ds.events.telemetry.DuplicatedEventsTelemetryEvent;
import com.pelsavio.ds.events.utilities.DsEventsFeatureFlags;
import com.pelsavio.ds.utils.featureflags.FeatureFlagClient;
import com.pelsavio.ds.utils.featureflags.IFeatureFlagClient;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Event table access wraps the static PersistentPeer calls in instance methods, so callers go
 * through a replaceable singleton and tests can substitute it.
 */
public class EventsPeer extends PersistentPeer {

    /**
     * Used as the prefix of the message when validation fails; the offending table list is
     * appended.
     */
    private static String errorMessage = "Current DB query has tables that do not belong to the ds-events component schema";

    private static Logger log = LoggerFactory.getLogger(EventsPeer.class);
    private IDSTelemetry dsTelemetry;
    private IFeatureFlagClient ffClient;

    //
    // static methods
    //

    static EventsPeer instance = new EventsPeer(DSTelemetry.getInstance(), FeatureFlagClient.instance());

    public static EventsPeer instance() {
        return instance;
    }

    /**
     * Only for prototypical mocking
     * @param ep
     */
    public static void setInstanceForUnitTests(EventsPeer ep) {
        // Replaces the shared instance for every caller until resetInstance is called.
        instance = ep;
    }

    public static void resetInstance() {
        // Builds a fresh instance from the current telemetry and feature flag singletons.
        instance = new EventsPeer(DSTelemetry.getInstance(), FeatureFlagClient.instance());
    }

    static String DUPLICATED_EVENTS_TELEMETRY_EVENT = "DsEventsDuplicatedEventPerBatch";

    //
    // constructor methods
    //

    protected EventsPeer(IDSTelemetry dsTelemetry, IFeatureFlagClient ffClient) {
        this.dsTelemetry = dsTelemetry;
        this.ffClient = ffClient;

    }

    //
    // common methods
    //

    public <T extends PersistentReadableObject<?>> T retrieveByPK(Class<T> c, Number primaryKeyID, ITNSession session)
            throws SQLException {
        // Only Long and Integer keys are accepted; other Number types are rejected, and a null key
        // throws NullPointerException from getClass.
        if (primaryKeyID instanceof Long) {
            return (T) PersistentPeer.retrieveByPK(PersistentObjectFactory.uncheckedNewPRO(c), (Long) primaryKeyID,
                    session);
        } else if (primaryKeyID instanceof Integer) {
            return (T) PersistentPeer.retrieveByPK(PersistentObjectFactory.uncheckedNewPRO(c), (Integer) primaryKeyID,
                    session);
        } else {
            throw new IllegalArgumentException(
                    "Unsupported primary key type: " + primaryKeyID.getClass().getSimpleName());
        }
    }

    /**
     * Both duplicate handlers call this through this, so an override also changes their insert
     * behaviour.
     */
    public void doBatchInsert(List<? extends TNPersistentObject> toInsert, ITNSession session) throws SQLException {
        PersistentPeer.doBatchInsert(toInsert, session);
    }

    /**
     * Do a batch insert, ignoring duplicate events (under this feature flag only)
     * @param toInsert
     * @param session
     * @throws SQLException
     */
    public void doBatchInsertWithDuplicateEventsHandler(List<? extends TNPersistentObject> toInsert, ITNSession session)
            throws SQLException {
        // The flag is read per tenant and defaults to false, so a tenant the flag service cannot
        // resolve keeps the plain behaviour where any duplicate fails the whole call.
        if (ffClient.boolVariation(DsEventsFeatureFlags.DUPLICATED_EVENTS_HANDLING.getKey(),
                session.getTenantInfo().getID(), false)) {
            try {
                this.doBatchInsert(toInsert, session);
            } catch (SQLException e) {
                // Only a unique key violation triggers the row-by-row retry; every other SQL error
                // propagates unchanged.
                if (session.getPersistenceInstance().getDBInstance().isUniqueKeyConstraintViolationException(e)) {
                    // fall back to single inserts so only the duplicates are skipped
                    doSingleInsertsWithDuplicateEventsHandler(toInsert, session);
                } else {
                    throw e;
                }
            }
        } else {
            this.doBatchInsert(toInsert, session);
        }
    }

    /**
     * Do a batch of single inserts, ignoring duplicate events
     * @param toInsert
     * @param session
     * @throws SQLException if the SQL exception is not a UniqueKeyConstraintViolationException
     */
    private void doSingleInsertsWithDuplicateEventsHandler(List<? extends TNPersistentObject> toInsert,
            ITNSession session) throws SQLException {
        int duplicateEventsCount = 0;
        // The event type comes from the first element only, so the list must be non-empty and all
        // elements are taken to be of the same event class.
        String eventType = EventStorageDB.getEventTypeStringFromEventClass(toInsert.get(0).getClass());
        for (TNPersistentObject obj : toInsert) {
            try {
                this.doInsert(obj, session);
            } catch (SQLException e) {
                if (session.getPersistenceInstance().getDBInstance().isUniqueKeyConstraintViolationException(e)) {
                    if (obj.containsProperty("UniqueID")) {
                        log.debug("Found a duplicated event UniqueID for a {}: {}", eventType,
                                obj.getProperty("UniqueID"));
                    }
                    // Duplicates are counted and skipped; any other SQL error leaves the loop at
                    // once, keeps earlier rows inserted and publishes no telemetry.
                    ++duplicateEventsCount;
                } else {
                    throw e;
                }
            }
        }

        // Telemetry is published even when the count is 0.
        dsTelemetry.publishTelemetryEvent(new DuplicatedEventsTelemetryEvent.Builder()
                .withTenantID(session.getTenantInfo().getID()).withValue(duplicateEventsCount).withEventType(eventType));
        log.debug("Found {} duplicate events", duplicateEventsCount);
    }

    public <T extends TNPersistentObject> void doInsert(T toInsert, ITNSession session) throws SQLException {
        PersistentPeer.doInsert((PersistentObject) toInsert, session);
    }

    /**
     * @param <T>
     * @param toInsert
     * @param session
     * @return true if the insert operation didn't fail with duplicate event violation, false otherwise
     * @throws SQLException
     */
    public <T extends TNPersistentObject> boolean doInsertWithDuplicateEventsHandler(T toInsert, ITNSession session)
            throws SQLException {
        // Computed before the flag check, so the event class lookup runs even when the flag is
        // off.
        String eventType = EventStorageDB.getEventTypeStringFromEventClass(toInsert.getClass());
        if (ffClient.boolVariation(DsEventsFeatureFlags.DUPLICATED_EVENTS_HANDLING.getKey(),
                session.getTenantInfo().getID(), false)) {
            try {
                this.doInsert(toInsert, session);
                return true;
            } catch (SQLException e) {
                if (session.getPersistenceInstance().getDBInstance().isUniqueKeyConstraintViolationException(e)) {
                    if (toInsert.containsProperty("UniqueID")) {
                        log.debug("Found a duplicated event UniqueID for a {}: {}", eventType,
                                toInsert.getProperty("UniqueID"));
                    }

                    // A single duplicate is reported as a value of 1, matching the per-batch count
                    // used for batches.
                    dsTelemetry.publishTelemetryEvent(
                            new DuplicatedEventsTelemetryEvent.Builder().withTenantID(session.getTenantInfo().getID())
                                    .withValue(1).withEventType(eventType));
                } else {
                    throw e;
                }
            }
        } else {
            this.doInsert(toInsert, session);
            return true;
        }
        // Reached only when a duplicate was swallowed; every successful path has already returned
        // true.
        return false;
    }

    public <T extends PersistentReadableObject<?>> int doCount(Class<T> c, Criteria criteria, ITNSession session)
            throws SQLException {
        // Rejects criteria that refer to any table outside the event storage schema before the
        // query runs.
        validateQuery(criteria);
        return PersistentPeer.doCount(c, criteria, session);
    }

    public int doCount(SchemaTable s, Criteria criteria, ITNSession session) throws SQLException {
        validateQuery(criteria);
        return PersistentPeer.doCount(s, criteria, session);
    }

    public <T extends PersistentReadableObject<?>> List<T> doSelect(Class<T> c, Criteria criteria, ITNSession session)
            throws SQLException {
        validateQuery(criteria);
        return PersistentPeer.doSelect(c, criteria, session);
    }

    public <T extends PersistentReadableObject<?>> Date getMinDate(Class<T> c, ITNSession s) throws SQLException {
        // Retrieve the table name
        SchemaTable tbl = PersistentObjectFactory.uncheckedSchemaTable(c);
        return PersistentPeer.getMinDate(tbl.getTableName(), tbl.getPartitioningCriteriaColumnName(), s);
    }

    /**
    * Retrieve all history elements (sorted by history_date) for the given
    * foreign key
    * @param <T> the type of PersistentObject
    * @param c the class
    * @param fk the foreign key
    * @return all the history elements for the given object, ordered
    * @throws SQLException
    */
    public <T extends TNHistoryObject> List<T> retrieveHistoriesByFkOrderedByDate(Class<T> c, Number fk,
            ITNSession session) throws SQLException {
        // The cast goes through Object because the generic return type cannot be cast to
        // TNHistoryObject directly.
        TNHistoryObject historyObject = (TNHistoryObject) (Object) PersistentObjectFactory.uncheckedNewPRO(c);

        Criteria crit = new Criteria();
        if (fk instanceof Long) {
            crit.where(historyObject.getFKColumnName(), (Long) fk);
        } else if (fk instanceof Integer) {
            crit.where(historyObject.getFKColumnName(), (Integer) fk);
        } else {
            throw new IllegalArgumentException("Unsupported foreign key type: " + fk.getClass().getSimpleName());
        }
        // Sorting on HistoryDate gives the date ordering promised by the method contract.
        crit.orderBy("HistoryDate", Types.DATE, false);

        return PersistentPeer.doSelect(c, crit, session);
    }

    /**
     * Updates the tag set id field of an event.  The tag set should have already been set up with the right
     * id.
     * @param c the event class, e.g. BlockEvent.class
     * @param primaryKey the primary key of the event to be changed in the database
     * @param newTagSetId the newTagSetId to be associated
     * @param session the session to be used while updating database
     * @throws SQLException
     */
    public <T extends PersistentReadableObject<?>> int updateEventTagSetId(Class<T> c, Number primaryKey,
            Integer newTagSetId, ITNSession session) throws SQLException {
        // Get the schema table
        PersistentReadableObject<?> pro = PersistentObjectFactory.uncheckedNewPRO(c);
        SchemaTable schemaTable = pro.getSchemaTable();
        String tableName = schemaTable.getTableName();

        // Set up the values to ensure the tagset id is updated for the event
        Values values = new Values();
        // The event table must define a TagSetID column for this update to apply.
        SchemaColumn<?> tagSetIdColumn = schemaTable.get("TagSetID");

        values.add(tableName, tagSetIdColumn.getName(), tagSetIdColumn.getType(), newTagSetId);

        // Set up the where clause to include the primary key name so a single event will be updated
        SchemaColumn<?> eventIdColumn = getPrimaryKeySchemaColumn(schemaTable.getSchemaColumns());

        Where where;
        // Filtering on the primary key limits the update to one row, so the returned count is 0 or
        // 1.
        if (primaryKey instanceof Integer) {
            where = new Where(tableName, eventIdColumn.getName(), Where.Operator.EQUAL, eventIdColumn.getType(),
                    (Integer) primaryKey);
        } else if (primaryKey instanceof Long) {
            where = new Where(tableName, eventIdColumn.getName(), Where.Operator.EQUAL, eventIdColumn.getType(),
                    (Long) primaryKey);
        } else {
            throw new IllegalArgumentException(
                    "Unsupported eventKey type: " + primaryKey.getClass().getSimpleName());
        }

        // Make the update
        return PersistentPeer.doUpdate(tableName, values, where, session);
    }

    /**
     * Returns the latest ID of the event table listed in c, using the latest event ID in the
     * session database. Optionally, you can specify a 'fencepost' ID that restricts the search
     * to event IDs greater than or equal to it.
     * @param <T>
     * @param c the class that represents the desired event table
     * @param greaterThanOrEqualTo only consider events with ID greater than or equal to this one
     * @param con the session to use for finding the latest ID
     * @return the latest ID
     * @throws SQLException
     */
    public <T extends PersistentReadableObject<?>> long getLatestID(Class<T> c, Number greaterThanOrEqualTo,
            ITNSession con) throws SQLException {
        // Retrieve the table name
        SchemaTable tbl = PersistentObjectFactory.uncheckedSchemaTable(c);

        SchemaColumn<?> pk = getPrimaryKeySchemaColumn(tbl.getSchemaColumns());

        Criteria crit = new Criteria();
        // A null bound means no filter, giving the maximum ID over the whole table.
        if (greaterThanOrEqualTo != null) {
            crit.where(pk.getName(), Where.GREATER_THAN_OR_EQUAL_TO, pk.getType(), greaterThanOrEqualTo);
        }
        return PersistentPeer.doLongMax(crit, tbl.getTableName(), pk.getName(), con);
    }

    /**
     * Locates the latest event ID for a given host id
     * @param <T>
     * @param c the event class to find the latest data for
     * @param hostID the host id to find the latest event for
     * @param con the session to be used for finding latest
     * @return the latest event id for the host in question
     * @throws SQLException if there is a database error
     */
    public <T extends PersistentReadableObject<?>> long getLatestIDForHost(Class<T> c, Integer hostID, ITNSession con)
            throws SQLException {
        // Retrieve the table name
        SchemaTable tbl = PersistentObjectFactory.uncheckedSchemaTable(c);

        // Confirm the HostID column exists
        if (tbl.get("HostID") == null) {
            // Checked up front so a table without HostID fails with a clear message instead of an
            // SQL error.
            throw new IllegalArgumentException(c.getSimpleName() + " does not have a column HostID.");
        }

        // Find the primary key
        SchemaColumn<?> pk = getPrimaryKeySchemaColumn(tbl.getSchemaColumns());

        // Use Max on primary key and HostID column
        Criteria crit = new Criteria().where("HostID", hostID);

        return PersistentPeer.doLongMax(crit, tbl.getTableName(), pk.getName(), con);
    }

    /**
     * Delete event history for this host only
     * @param <T>
     * @param c the host's event class
     * @param hostId the host to delete event history for
     * @param session the ITNSession to use for the delete
     * @throws SQLException if there is an error doing the delete
     */
    public <T extends PersistentReadableObject<?>> void deleteEventsForHost(Class<T> c, Integer hostId,
            ITNSession session) throws SQLException {
        // Retrieve the table name
        SchemaTable table = PersistentObjectFactory.uncheckedSchemaTable(c);
        Where where = new Where("HostID", hostId);
        PersistentPeer.doDelete(table.getTableName(), where, session);
    }

    /**
     * Deletes event data for multiple hosts
     * @param <T>
     * @param c the events class for the hosts in question
     * @param hostIds a List of host ids for which we want event data deleted
     * @param session the ITNSession to use while deleting event history
     * @throws SQLException
     */
    public <T extends PersistentReadableObject<?>> void deleteEventsForHosts(Class<T> c, List<Integer> hostIds,
            ITNSession session) throws SQLException {
        // Retrieve the table name
        SchemaTable table = PersistentObjectFactory.uncheckedSchemaTable(c);
        // All host ids go into a single IN clause, so the whole list is deleted in one statement.
        Where where = new Where(table.getTableName(), "HostID", Where.Operator.IN, Types.Type.INTEGER,
                hostIds.toArray(new Integer[hostIds.size()]));
        PersistentPeer.doDelete(table.getTableName(), where, session);
    }

    public void updateSequenceValue(Class<? extends PersistentObject<?>> c, Number newSequenceValue, ITNSession session)
            throws SQLException {
        PersistentPeer.updateSequenceValue(c, newSequenceValue, session);
    }

    /**
     * The criteria reports the tables it touches; if one is not among the event storage table
     * names, the message lists all of them.
     */
    private void validateQuery(ITableAnalyser tableAnalyser) {
        if (!tableAnalyser.validateTables(EventStorageDB.retrieveTableNames())) {
            throw new IllegalArgumentException(errorMessage + ": " + tableAnalyser.getTables());
        }
    }

}

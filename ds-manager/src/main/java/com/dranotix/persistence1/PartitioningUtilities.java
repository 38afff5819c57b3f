package com.dranotix.persistence1;

import com.dranotix.persistence1.db.DBInstance;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PartitioningUtilities {
    protected static final Log log = LogFactory.getLog(PartitioningUtilities.class);

    private static final TimeZone GMT = TimeZone.getTimeZone("GMT");

    public static class PartitionError {
        private String tableName = "";
        private String error = "";

        public PartitionError(String tableName, String error) {
            // A null table name leaves the empty string, so getTableName never returns null; the
            // error text is stored as given.
            if (tableName != null)
                this.tableName = tableName;
            this.error = error;
        }

        public String getTableName() {
            return tableName;
        }

        public String getError() {
            return error;
        }
    }

    /**
     * Checks if we need to create new partitions, and creates them
     *
     * @param dbInstance               The DB instance to work with
     * @param pos                      The persistent objects to create partitions for
     * @param now                      The current time
     * @param leadTimeProvider         Provides the number of minutes of partitions to keep ahead of "now"
     * @param ignoreExistingPartitions Whether to start creating partitions from "now" regardless of existing ones
     * @param context                  The context in which to obtain database connections
     * @param errors                   Any errors encountered creating partitions
     */
    public static void createNewPartitions(DBInstance dbInstance,
                                           Class<? extends PersistentObject<?>>[] pos,
                                           Date now, IPartitionDurationProvider leadTimeProvider,
                                           boolean ignoreExistingPartitions,
                                           IContext context,
                                           List<PartitionError> errors) throws SQLException {
        if (!dbInstance.supportsPartitioning()) {
            log.trace("DB instance does not support partitioning; no need to create new partitions");
            return;
        }
        // A null time means the current wall-clock time.
        if (now == null)
            now = new Date();

        // Non-tenant objects are included only when the tenant is T0.
        List<SchemaTable> partitionedTables = getPartitionedTables(pos, context.getTenantInfo().isT0());
        Map<SchemaTable, SortedMap<String, DBInstance.PartitionInfo>> allPartitions =
                dbInstance.listPartitions(context, partitionedTables);
        List<String> createStatements = new ArrayList<>();
        int newPartitionCount = 0;
        for (SchemaTable tbl : partitionedTables) {
            SortedMap<String, DBInstance.PartitionInfo> partitions = allPartitions.get(tbl);
            // A table absent from the listing is recorded as an error and skipped; the remaining
            // tables are still processed.
            if (partitions == null) {
                String error = "Did not find a table for which we should create partitions " + tbl.getTableName();
                log.error(error);
                if (errors != null) {
                    errors.add(new PartitionError(tbl.getTableName(), error));
                }
                continue;
            }
            if (partitions.isEmpty()) {
                log.warn("Table " + tbl.getTableName() + " doesn't have any partitions.");
            }
            try {
                // Converts minutes to milliseconds, e.g. 120 minutes gives 7,200,000 ms.
                long leadTimeMsec = leadTimeProvider.getDurationMins(tbl) * 60 * 1000L;
                int partitionCountStart = partitions.size();
                createPartitions(tbl, now, leadTimeMsec, partitions, dbInstance, createStatements,
                        ignoreExistingPartitions, context);
                // The count comes from map growth because createPartitions adds every partition it
                // plans to the map.
                newPartitionCount += (partitions.size() - partitionCountStart);
            } catch (SQLException e) {
                // An "already exists" failure is not reported as an error. Any other SQLException,
                // including the one from checkEndIsAdvancing, is recorded for this table and the
                // loop goes on with the next table.
                if (!dbInstance.isAlreadyExistsException(e)) {
                    String error = "Error creating partition for " + tbl.getTableName();
                    log.error(error, e);
                    if (errors != null) {
                        errors.add(new PartitionError(tbl.getTableName(), error));
                    }
                }
            }
        }
        // Statements for all tables are collected first and run together on one connection. A
        // failure here propagates to the caller instead of being added to errors.
        if (createStatements.size() > 0) {
            long runStart = System.currentTimeMillis();
            try (ITNConnection connection = context.beginConnection()) {
                PersistentPeer.runStatements(createStatements, dbInstance, null, dbInstance::logCreateTableWarning, connection);
            }
            if (log.isDebugEnabled()) {
                log.debug("Created " + newPartitionCount + " partitions in " + (System.currentTimeMillis() - runStart) + " ms");
            }
        }
    }

    /**
     * Get a list of tables that should be partitioned based on the supplied list of persistent objects.
     *
     * @param pos      The persistence objects to check for partitioned tables. Must not be null
     * @param forT0    Whether non-tenant objects should be included as well
     * @return The list of partitioned tables that we checked
     */
    @SuppressWarnings({"unchecked"})
    public static List<SchemaTable> getPartitionedTables(Class<? extends PersistentObject<?>>[] pos, boolean forT0) {
        // Each class is instantiated only to read its schema table; unpartitioned tables are
        // dropped from the result.
        return Arrays.stream(pos)
                // Skip over any non-tenant objects unless running for T0
                .filter(poClass -> forT0 || TNPersistentObject.class.isAssignableFrom(poClass))
                // Generate an instance of the PO
                .map(poClass -> PersistentObjectFactory.uncheckedNewPO(poClass))
                // Get the SchemaTable of each
                .map(po -> po.getSchemaTable())
                // Keep only the partitioned tables
                .filter(tbl -> tbl.isPartitionTable())
                // .. and finally return the list
                .collect(Collectors.toList());
    }

    /**
     * Create partitions for a single partitioned schema table.
     *
     * @param tbl          The schema table for which we will create partitions
     * @param nowDate      The current time as of which we want to create new partitions
     * @param leadTimeMsec The time for which we want to keep partitions available ahead of now (if they don't exist)
     * @param partitions   The list of current partitions for this table
     * @param dbInstance   The DB instance on which to run the queries
     * @param context    the context providing us a connection
     */
    public static void createPartitions(SchemaTable tbl, Date nowDate, long leadTimeMsec,
                                        SortedMap<String, DBInstance.PartitionInfo> partitions,
                                        DBInstance dbInstance, List<String> createStatements, boolean ignoreExistingPartitions,
                                        IContext context)
            throws SQLException {
        if (!dbInstance.supportsPartitioning()) {
            return;
        }

        long now = nowDate.getTime();
        // Passing false means inconsistencies are only logged here; they never stop creation.
        checkPartitionSanity(partitions, false);
        // With no usable existing partitions, or when they are ignored, creation starts at now.
        long endOfLastPartition = now;

        if (!ignoreExistingPartitions) {
            long min = Long.MAX_VALUE, max = Long.MIN_VALUE;
            for (DBInstance.PartitionInfo pinfo : partitions.values()) {
                // Only partitions using the current duration set the range. Those left from an
                // earlier duration setting do not decide where new partitions start.
                if (!pinfo.usesCurrentDuration())
                    continue;
                max = Math.max(max, pinfo.getEnd().getTime());
                min = Math.min(min, pinfo.getStartInclusive().getTime());
            }

            if (max != Long.MIN_VALUE && log.isTraceEnabled()) {
                log.trace("Table " + tbl.getTableName() + ", last partition ends on " + max);
            }

            // If even the oldest current-duration partition starts after now, all existing
            // partitions are ignored and creation starts at now.
            if (min != Long.MAX_VALUE && min > now) {
                // Only complain when "now" is close to the actual current time
                if (Math.abs(new Date().getTime() - now) < 10 * 60 * 1000L)
                    log.error("Start of oldest table partition for " + tbl.getTableName() + " is in the future");

                // Reset max so that existing partitions are ignored and
                // partition creation starts from "now"
                max = Long.MIN_VALUE;
            }

            if (max != Long.MIN_VALUE) {
                endOfLastPartition = max;
            }
        } else {
            log.debug("Ignoring existing partitions, will start creating partitions from 'now'");
        }

        Date retentionCutoff = null;
        boolean loggedSkip = false;
        // Keeps adding partitions until the newest one ends at least leadTimeMsec after now. For
        // example, with now at 12:00 and a 60-minute lead time (3,600,000 ms), the loop stops once
        // endOfLastPartition reaches 13:00 or later.
        while (endOfLastPartition - now < leadTimeMsec) {
            // The retention cutoff is looked up at most once per call. The lookup happens only
            // when a context is given, the table has a retention period, and creation still starts
            // behind now (existing partitions end in the past). Windows at or after now never
            // consult it.
            if (context != null && endOfLastPartition < now && retentionCutoff == null && tbl.getRetentionPeriod() != null) {
                try (ITNConnection connection = context.beginConnection()) {
                    int retentionMinutes = tbl.getRetentionPeriod().getRetentionPeriodMins(connection);
                    if (retentionMinutes == 0) {
                        // A retention of 0 minutes gives a cutoff at the epoch, so in practice no
                        // window is skipped for retention.
                        retentionCutoff = new Date(0);
                    } else {
                        // For example, 1440 retention minutes puts the cutoff 24 hours before now.
                        // The long literal keeps the product in long arithmetic.
                        retentionCutoff = new Date(now - (retentionMinutes * 60000L));
                    }
                }
            }
            if (retentionCutoff != null) {
                DBInstance.PartitionInfo partitionInfo =
                        dbInstance.getPartitionInfo(tbl, new Date(endOfLastPartition));
                // A window ending before the cutoff gets no create statement, but
                // endOfLastPartition still moves past it so the loop can reach now.
                if (partitionInfo.getEnd().before(retentionCutoff)) {
                    if (!loggedSkip) {
                        log.info("Skipping partition creation because it would be older than the retention period: " + tbl.getTableName());
                        if (log.isDebugEnabled()) {
                            log.debug("Retention cutoff = " + retentionCutoff + "; end of last partition = " + new Date(endOfLastPartition) + "; new partition = " + partitionInfo);
                        }
                        loggedSkip = true;
                    }
                    // Both loop paths go through checkEndIsAdvancing. If the DB instance returns a
                    // window that does not end later, the loop would never terminate; it throws
                    // instead.
                    endOfLastPartition = checkEndIsAdvancing(endOfLastPartition, partitionInfo.getEnd().getTime());
                    continue;
                }
            }
            log.debug("Creating new partition for " + tbl.getTableName());
            DBInstance.PartitionInfo newPartition = dbInstance.createNewPartitionStatements(tbl, new Date(endOfLastPartition), partitions, createStatements);
            // The new partition goes into the caller's map so the next
            // createNewPartitionStatements call sees it. createNewPartitions also counts new
            // partitions by how much this map grows.
            partitions.put(newPartition.getTableName(), newPartition);
            endOfLastPartition = checkEndIsAdvancing(endOfLastPartition, newPartition.getEnd().getTime());
        }
    }

    private static long checkEndIsAdvancing(long endOfLastPartition, long newEnd) throws SQLException {
        // An end equal to the previous end also counts as not advancing.
        if (endOfLastPartition >= newEnd) {
            throw new SQLException("New partitions are not advancing in time!");
        } else {
            endOfLastPartition = newEnd;
        }
        return endOfLastPartition;
    }

    /**
     * Checks each partition on its own and against the one before it in map key order. With
     * throwOnError false it only logs.
     */
    public static void checkPartitionSanity(SortedMap<String, DBInstance.PartitionInfo> partitions, boolean throwOnError) {
        DBInstance.PartitionInfo last = null;
        for (DBInstance.PartitionInfo part : partitions.values()) {
            if (part.getStartInclusive().equals(part.getEnd())) {
                log.warn("Table partition " + part.getTableName() + " has equal start and end times");
                if (throwOnError)
                    throw new IllegalArgumentException("Partition duration is 0");
            } else if (part.getStartInclusive().after(part.getEnd())) {
                log.warn("Table partition " + part.getTableName() + " has an end time that precedes the start time");
                if (throwOnError)
                    throw new IllegalArgumentException("Partition end precedes start");
            }

            if (last != null) {
                // A gap is never fatal, even when throwOnError is true.
                if (part.getEnd().before(last.getStartInclusive())) {
                    // Logged as DEBUG; a gap may occur after a partition duration change
                    log.debug("Table partition " + part.getTableName() + " has a gap after it.  "
                            + "This is expected if partition duration changed and there are "
                            + "multiple partitions covering this time period."
                    );
                }

                if (part.getEnd().after(last.getStartInclusive())) {
                    // Logged as DEBUG; an overlap may occur after a partition duration change
                    log.debug("Table partition " + part.getTableName() + " overlaps with another partition");
                    if (throwOnError)
                        throw new IllegalArgumentException("Partitions overlap");
                }
            }

            last = part;
        }
    }

    /**
     * Delete any partitioning tables which have no data that's within the specified timeframe
     *
     * @param table          The table instance to prune
     * @param deleteOlderThan The date to compare to partition end time
     * @param dbSession The database session to be used for delete operation
     * @throws SQLException If there is a problem performing the prune operation
     */
    public static void prunePartitions(SchemaTable table, Date deleteOlderThan, IDBSession dbSession) throws SQLException{
        prunePartitions(table, deleteOlderThan, null, dbSession);
    }

    /**
     * Delete any partitioning tables which have no data that's within the specified timeframe. Can be used to
     * pass a prePurgeActionConsumer such as the one on PurgeJob.
     *
     * @param table                The table instance to prune
     * @param deleteOlderThan      The date to compare to partition end time
     * @param prePurgeActionConsumer An optional consumer to pass a value to. Receives the number of
     *                             minutes the RetentionPeriod that is applied is ending up deleting records
     *                             older than.
     * @param dbSession            The database session to be used for delete operation
     * @throws SQLException If there is a problem performing the prune operation
     */
    public static void prunePartitions(SchemaTable table, Date deleteOlderThan, Consumer<Integer> prePurgeActionConsumer,
                                              IDBSession dbSession) throws SQLException {
        List<String> dropStatements = new ArrayList<>();
        Date mostRecentDateToDrop = prunePartitions(table, deleteOlderThan, dbSession, new HashSet<>(), dropStatements);

        // Pass down the minutes the RetentionPeriod that is applied is ending up deleting
        if (prePurgeActionConsumer != null && mostRecentDateToDrop != null) {
            // Measured from the current wall-clock time, not from deleteOlderThan. For example, a
            // newest dropped end three days ago gives 4320 minutes.
            long deleteOlderThanMs = new Date().getTime() - mostRecentDateToDrop.getTime();
            // Values beyond the int range are truncated by the cast
            int deleteOlderThanMinutes = (int) (deleteOlderThanMs / 60000L);
            prePurgeActionConsumer.accept(deleteOlderThanMinutes);
        }

        // Drop statements run whether or not a consumer was given; the list may be empty.
        PersistentPeer.runStatements(dropStatements, dbSession.getPersistenceInstance().getDBInstance(), null,
                (w,q)->log.debug("Query " + q + " returned warning", w), dbSession);
    }

    /**
     * Delete any partitioning tables which have no data that's within the specified timeframe
     *
     * @param table          The table instance to prune
     * @param deleteOlderThan The date to compare to partition end time
     * @param dbSession The database session to be used for delete operation
     * @param alreadySeen An already seen collection of tables that have been evaluated for pruning
     * @throws SQLException If there is a problem performing the prune operation
     */
    private static Date prunePartitions(SchemaTable table, Date deleteOlderThan, IDBSession dbSession,
                                        Set<String> alreadySeen, List<String> dropStatements) throws SQLException {
        // Tables are identified by name. A repeat ends the linked chain, and the null it returns
        // is discarded by the caller.
        if (alreadySeen.contains(table.getTableName())) {
            log.error("Found a circular dependency among partitioned tables, table " + table.getTableName());
            // We already handled this one, don't create an endless loop
            return null;
        }
        alreadySeen.add(table.getTableName());

        DBInstance dbInstance = dbSession.getPersistenceInstance().getDBInstance();
        Map<SchemaTable, SortedMap<String, DBInstance.PartitionInfo>> allPartitions =
                dbInstance.listPartitions(dbSession, Arrays.asList(table));
        SortedMap<String, DBInstance.PartitionInfo> parts = allPartitions.get(table);
        if (parts == null) {
            throw new SQLException("Error retrieving list of partitions for " + table.getTableName());
        }

        // Only partitions ending strictly before deleteOlderThan are dropped; one ending exactly
        // at it is kept.
        List<DBInstance.PartitionInfo> partitionsToDrop = parts.values().stream()
                .filter(p -> deleteOlderThan.after(p.getEnd()))
                .collect(Collectors.toList());

        // The newest end among the dropped partitions; null when nothing is dropped.
        Date mostRecentDateToDrop = partitionsToDrop.stream()
                .map(p -> p.getEnd()) // Get their end date
                .max(Date::compareTo) // Get the highest end date
                .orElse(null); // and if none- null

        List<String> toDrop = partitionsToDrop.stream()
                .map(DBInstance.PartitionInfo::getTableName)
                .collect(Collectors.toList());
        // Drop the partitions in reverse order
        Collections.reverse(toDrop);
        // Statements are appended to the shared list, so a linked table's drops always come after
        // this table's.
        for (String partition : toDrop) {
            dropStatements.addAll(Arrays.asList(dbInstance.dropTableStatementForSchemaTable(partition)));
        }

        SchemaTable linked = table.getLinkedPartitions();
        if (linked != null) {
            // The linked table's newest dropped end is ignored; only the top table's value reaches
            // the consumer.
            prunePartitions(linked, deleteOlderThan, dbSession, alreadySeen, dropStatements);
        }

        return mostRecentDateToDrop;
    }

    /**
     * Creates a new partition for an object if warranted, logs otherwise.
     *
     * The reason this is handled here rather than in the normal partition creation code is this case will only happen
     * for data that is outside of the now() plus durationLeadTime value.
     * @param object the object lacking a partition
     * @param session the database session to use
     * @return true iff partition was needed but had to be created
     * @throws SQLException if the search for partitions or creation of new ones does not work
     */
    public static boolean handleNoPartitionForObject(final PersistentObject<?> object, final IDBSession session) throws SQLException {
        return handleNoPartitionForObjects(Arrays.asList(object), session);
    }


    /**
     * checks to see if any new partitions need to be created
     * @param objects must be non-null, must have homogenous SchemaTypes, must not be empty
     * @param session the database session to use
     * @return true iff partitions were needed but had to be created
     * @throws SQLException if the search for partitions or creation of new ones does not work
     */
    public static boolean handleNoPartitionForObjects(final List<? extends PersistentObject<?>> objects, final IDBSession session) throws SQLException {

        // All objects are taken to belong to this first object's table; an empty list fails here.
        final SchemaTable tbl = objects.get(0).getSchemaTable();


        Calendar nowCalendar = Calendar.getInstance(GMT);
        Calendar logdateCalendar = Calendar.getInstance(GMT);

        final int retention = tbl.getRetentionPeriod().getRetentionPeriodMins(session);
        Calendar retentionCalendar = Calendar.getInstance(GMT);
        // The calendar now holds the current time minus the retention minutes.
        retentionCalendar.add(Calendar.MINUTE, -retention);

        Date outsideRetentionPeriod = null, nearFuture = null, farFuture = null, insideRetentionPeriod = null;

        // Use sorted set to eliminate duplicate dates yielding minimal number of partitions to be created
        Set<Date> missingPartitionDates = new TreeSet<>();

        for (PersistentObject<?> object : objects) {
            final Object value = object.getProperty(tbl.getPartitioningCriteriaColumnName());
            if (value instanceof Date) {
                final Date logdate = (Date) value;
                logdateCalendar.setTime(logdate);
                // A retention of 0 disables the too-old check, so every past timestamp counts as
                // inside retention.
                if (retention > 0 && logdateCalendar.before(retentionCalendar)) {
                    outsideRetentionPeriod = logdate;
                } else if (logdateCalendar.after(nowCalendar)) {
                    final long diffInMs = logdateCalendar.getTimeInMillis() - nowCalendar.getTimeInMillis();
                    // 24 * 60 * 60 * 1000 is 86,400,000 ms, which fits in an int. Timestamps up to
                    // one day ahead still get a partition.
                    if (diffInMs <= 24 * 60 * 60 * 1000) {
                        nearFuture = logdate;
                        missingPartitionDates.add(logdate);
                    } else {
                        farFuture = logdate;
                    }
                } else {
                    insideRetentionPeriod = logdate;
                    missingPartitionDates.add(logdate);
                }
            } else {
                // Objects with a non-Date value are logged and add no date.
                log.error("Property " + tbl.getPartitioningCriteriaColumnName() + " for object " + tbl + " is not of type TIMESTAMP.");
            }
        }
        // Only one example timestamp per category is logged. A warning for data inside retention
        // replaces the one for data outside retention, and the same holds for near and far future.
        if (insideRetentionPeriod != null) {
            log.warn("No proper " + tbl + " partition exists for data with timestamp " + insideRetentionPeriod + ". Creating a new partition.");
        } else if (outsideRetentionPeriod != null) {
            log.warn("Received " + objects.size() + " entrie(s) for table " + tbl
                    + " with timestamp(s) too far in the past (e.g. " + outsideRetentionPeriod + "). Dropping the data.");
        }
        if (nearFuture != null) {
            log.warn("No proper " + tbl + " partition exists for data with timestamp " + nearFuture + ". Creating a new partition.");
        } else if (farFuture != null) {
            log.warn("Received " + objects.size() + " entrie(s) for table " + tbl
                    + " with timestamp(s) too far in the future (e.g. " + farFuture + "). Dropping the data.");
        }

        // The TreeSet sorts dates ascending, so the list starts with the earliest date.
        return createMissingPartitions(tbl, new ArrayList<>(missingPartitionDates), session);
    }

    private static boolean createMissingPartitions(final SchemaTable tbl, final List<Date> missingPartitionDates, final IDBSession session) throws SQLException {

        if (missingPartitionDates.isEmpty()) {
            return false;
        }

        final DBInstance dbInstance = session.getPersistenceInstance().getDBInstance();

        // Use the earliest missing date
        Date dateForPartition = missingPartitionDates.get(0);

        // Only one partition, for the earliest date, is planned per call.
        try {
            final Map<SchemaTable, SortedMap<String, DBInstance.PartitionInfo>> allPartitions =
                    dbInstance.listPartitions(session, Arrays.asList(tbl));
            final SortedMap<String, DBInstance.PartitionInfo> partitions = allPartitions.get(tbl);
            final List<String> createStatements = new ArrayList<>();
            final DBInstance.PartitionInfo newPartition = dbInstance.createNewPartitionStatements(tbl, dateForPartition, partitions, createStatements);
            // Logged only when the planned partition is not already in the listing.
            if (!partitions.containsKey(newPartition.getTableName())) {
                log.info("Created new partition: " + newPartition.getTableName());
            }
            PersistentPeer.runStatements(createStatements, dbInstance, null, dbInstance::logCreateTableWarning, session);
            // True whenever any create statement was generated and run.
            return !createStatements.isEmpty();
        } catch (SQLException e) {
            // A partition that already exists counts as present, so this returns true rather than
            // failing.
            if (dbInstance.isAlreadyExistsException(e)) {
                // Partition already exists
                return true;
            }
            log.error("Failed to create missing partition for " + tbl, e);
            throw e;
        }
    }
}

package com.dranotix.persistence1.util;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.IDBSession;
import com.dranotix.persistence1.PartitioningUtilities;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.dranotix.persistence1.db.DBInstance;

import java.sql.SQLException;
import java.time.Instant;
import java.util.Date;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PurgeUtilities {
	/**
	 * Caps batch passes and also scales the row limit used when counting.
	 */
	private static final int MAX_LOOP = 1000;
	
	private static final Log log = LogFactory.getLog( PurgeUtilities.class );

	/**
	 * Note: there is a hard limit of 1000 iterations when deleting data in multiple batches.
	 * 
	 * Warnings:
	 * If the dateColumn is not indexed in the database, this deletion will be very slow because we query minimum date (which is slow)
	 * 
	 * @param table - schema table.
	 * @param olderThanMinutes - delete ... records older than those in minutes
	 * @param maxPerBatch - maximum number of records to delete. If it is 0, there's no limit.
	 * @param s - db session
	 * @param cb - callback
	 * @param ipb - purge callback
	 * @throws SQLException - in case of failures
	 */
	public static <T extends IDBSession> void doPurge(SchemaTable table, int olderThanMinutes, int maxPerBatch, T s, BooleanSupplier cb, IPurgeCallback<T> ipb) throws SQLException {
		// A non-positive age means nothing to purge. cb is polled between steps, and false stops
		// the purge quietly.
		if ( olderThanMinutes <= 0 ) return;
		if ( !cb.getAsBoolean() ) return;

		SchemaColumn<?> dateColumn = table.get(table.getPartitioningCriteriaColumnName());

		DBInstance db = s.getPersistenceInstance().getDBInstance();

		// Partitioned tables drop whole partitions instead of deleting rows, so maxPerBatch is not
		// used on this path.
		if (db.supportsPartitioning() && table.isPartitionTable()) {
			Date deleteOlderThan = Date.from(Instant.now().minusSeconds(olderThanMinutes * 60L));
			if (log.isDebugEnabled()) {
				log.debug("Pruning partitions for table " + table.getTableName() +
						" that contain only events newer than " + deleteOlderThan);
			}

			// A failing prePurgeAction is logged and not rethrown, so partition pruning still goes
			// ahead.
			Consumer<Integer> prePurgeActionConsumer = deleteOlderThanMinutes -> {
				if (deleteOlderThanMinutes > 0) {
					String dateExpression = db.getCurrentTimestampDeltaSql(DBInstance.TimestampIntervalUnits.Minutes, -deleteOlderThanMinutes);
					Where purgeWhere = new Where(dateColumn.getName(), Where.LESS_THAN, Types.LITERAL_SQL, dateExpression);
					try {
						ipb.prePurgeAction(purgeWhere, s);
					} catch (SQLException e) {
						log.error("prunePartitions's prePurgeAction for " + table + " failed", e);
					}
				}
			};
			PartitioningUtilities.prunePartitions(table, deleteOlderThan, prePurgeActionConsumer, s);
		} else {
			doPurge(dateColumn.getTableName(), dateColumn.getName(), olderThanMinutes, maxPerBatch, s, cb, ipb);
		}
	}

	/**
	 * @see #doPurge(String, String, int, int, IDBSession, BooleanSupplier, IPurgeCallback)
	 * 
	 * @param dateColumn - column that stores date of records.
	 * @param olderThanMinutes - delete ... records older than those in minutes
	 * @param maxPerBatch - maximum number of records to delete. If it is 0, there's no limit.
	 * @param s - db session
	 * @param cb - callback
	 * @param ipb - purge callback
	 * @throws SQLException - in case of failures
	 */
	public static <T extends IDBSession> void doPurge(SchemaColumn<Date> dateColumn, int olderThanMinutes, int maxPerBatch, T s, BooleanSupplier cb, IPurgeCallback<T> ipb) throws SQLException {
		doPurge(dateColumn.getTableName(), dateColumn.getName(), olderThanMinutes, maxPerBatch, s, cb, ipb);
	}
	
	/**
	 * Note: there are hard limit for 1000 iterations when deleting data in multiple batches.
	 * 
	 * Warnings:
	 * If the dateColumn is not indexed in the database, this deletion will be very slow because we query minimum date (which is slow)
	 * 
	 * @param tableName - table name
	 * @param dateColumn - column that stores date of records.
	 * @param olderThanMinutes - delete ... records older than those in minutes
	 * @param maxPerBatch - maximum number of records to delete. If it is 0, there's no limit. 
	 * @param s - db session
	 * @param cb - callback
	 * @param ipb - purge callback
	 * @throws SQLException - in case of failures
	 */
	public static <T extends IDBSession> void doPurge(String tableName, String dateColumn, int olderThanMinutes, int maxPerBatch, T s, BooleanSupplier cb, IPurgeCallback<T> ipb) throws SQLException {
		if ( olderThanMinutes <= 0 ) return;
		// With a tester installed, only the parameters are recorded and no database work is done.
		if (tester != null) {
			tester.recordParameters(tableName, dateColumn, olderThanMinutes, maxPerBatch);
			return;
		}
		if ( !cb.getAsBoolean() ) return;

		String dateExpression = s.getPersistenceInstance().getDBInstance().getCurrentTimestampDeltaSql(DBInstance.TimestampIntervalUnits.Minutes, -olderThanMinutes);
		// The negated minutes give a timestamp in the past; rows before it are purge candidates.
		Criteria where = new Criteria().where(dateColumn, Where.LESS_THAN, Types.LITERAL_SQL, dateExpression);
		where.setMaxRowsForCount(calcMaxRowsToReturn(maxPerBatch, MAX_LOOP));

		// The count is capped by calcMaxRowsToReturn, so it can be below the true number of rows.
		int count = ipb.doCount(where, s);
		if ( !cb.getAsBoolean() ) return;

		if (count == 0) return;

		// maxPerBatch 0 means no limit, so everything goes in one delete.
		if (count > maxPerBatch && maxPerBatch != 0) {
			Date oldestDate = PersistentPeer.getMinDate(tableName, dateColumn, ipb.purgeSelectionWhere(), s);
			
			if (oldestDate == null) return;
			
			// Example: oldest row 14400 minutes old, olderThanMinutes 1440 gives 12960 purgeable
			// minutes. With count 5000 and maxPerBatch 1000 that is 5 batches, or 2592 minutes per
			// batch.
			long minutesOfPurgable = (System.currentTimeMillis() - oldestDate.getTime()) / 1000 / 60 - olderThanMinutes;
			int estimatedMinutesPerBatch = (int) (minutesOfPurgable / ((float)count / maxPerBatch));
			if (estimatedMinutesPerBatch < 1) estimatedMinutesPerBatch = 1; // minimum minutes in a batch is 1
			if (log.isDebugEnabled()) {
				log.debug("Deleting " + ipb.getTypeName() + " older than " + olderThanMinutes + " minutes in multiple batches. " +
						"Total records: " + count + " Size of batches: " + maxPerBatch +
						" Total Minutes to purge (oldest to purge date): " + minutesOfPurgable +
						" Minutes per batch (estimated): " + estimatedMinutesPerBatch);
			}

			boolean loop = true;
			int loopCount = 0;
			// t is an age in minutes. Passes start one batch below the oldest row's age and step
			// toward olderThanMinutes, so each delete removes roughly one batch of the oldest
			// rows.
			long t = olderThanMinutes + minutesOfPurgable - estimatedMinutesPerBatch;
			do {
				if (!loop) return;

				if ( !cb.getAsBoolean() ) return;

				// The last pass is clamped to exactly olderThanMinutes so newer rows are never
				// deleted. loop=false ends the next iteration.
				if (t < olderThanMinutes) {
					t = olderThanMinutes;
					loop = false;
				}
				if (log.isDebugEnabled()) log.debug("Deleting " + ipb.getTypeName() + " older than " + t + " minutes (up to " + olderThanMinutes + ").");

				Where purgeWhere = new Where(dateColumn, Where.LESS_THAN, Types.LITERAL_SQL, s.getPersistenceInstance().getDBInstance().getCurrentTimestampDeltaSql(DBInstance.TimestampIntervalUnits.Minutes, -(int)t));
				purgeWhere = ipb.prePurgeAction(purgeWhere, s);
				
				PersistentPeer.doDelete(tableName, purgeWhere, s);

				t -= estimatedMinutesPerBatch;
			} while ( ++loopCount <= MAX_LOOP );
			log.warn("Hit the maximum ammount of passes through the logs to purge: " + MAX_LOOP);
		} else {
			if (log.isDebugEnabled()) log.debug("Deleting " + ipb.getTypeName() + " older than " + olderThanMinutes + " minutes in a single batch. Estimated size: " + count);

			Where purgeWhere = new Where(dateColumn, Where.LESS_THAN, Types.LITERAL_SQL, dateExpression);
			purgeWhere = ipb.prePurgeAction(purgeWhere, s);
			
			PersistentPeer.doDelete(tableName, purgeWhere, s);
		}
	}

	private static int calcMaxRowsToReturn(long maxPerBatch, final int maxLoop) {
		// Example: maxPerBatch 1000 and maxLoop 1000 give 1,001,000. maxPerBatch 0 gives 1000.
		long maxRows = (long) maxLoop * (maxPerBatch + 1L); // we need one more record than maxPerBatch to know if more records will be deleted
		// Clamped below Integer.MAX_VALUE so the int cast cannot wrap.
		if (maxRows > (long) (Integer.MAX_VALUE - maxLoop)) maxRows = (long) (Integer.MAX_VALUE - maxLoop) ;// These operations are for comparison/overflow avoidance only
		return (int) maxRows;
	}
	/**
	 * Purges records which have a column value less than a certain minimum.  The minimum is calculated by assuming that
	 * the column is a sequential value like that of an id primary key.
	 * 
	 * Note: there are hard limit for 1000 iterations when deleting data in multiple batches.
	 * 
	 * @param tableName name of record table
	 * @param column name of the column to use as a basis for purging old records
	 * @param maxAllowSize table size allowed. Usually, the following formula is used: <tt>lastId - maxAllowSize + 1</tt>
	 * @param maxPerBatch maximum number of records to delete. If it is 0, there's no limit. 
	 * @param s - db session
	 * @param cb - callback
	 * @param ipb - purge callback
	 * @throws SQLException - in case of failures
	 */
	public static <T extends IDBSession> void doPurge(String tableName, String column, long maxAllowSize, int maxPerBatch, T s, BooleanSupplier cb, IPurgeCallback<T> ipb) throws SQLException {
		// maxPerBatch 0 means no limit; negative values skip the purge.
		if ( maxAllowSize <= 0 || maxPerBatch < 0 ) {
			return;
		}
		if ( !cb.getAsBoolean() ) return;

		long maxIndex = PersistentPeer.doLongMax(new Criteria(),tableName, column, s);
		// Example: maxIndex 500 and maxAllowSize 100 give 401. Deleting ids below 401 keeps
		// 401..500, which is 100 rows.
		long minAllowedIndex = maxIndex - maxAllowSize + 1; // Use '+ 1' because but job is to find minimum allowed size.
		// A result of zero or less means the table is already within its allowed size.
		if (minAllowedIndex <= 0) return;

		Criteria where = new Criteria().where(column, Where.LESS_THAN, Types.BIGINT, new Long(minAllowedIndex));
		where.setMaxRowsForCount(calcMaxRowsToReturn(maxPerBatch, MAX_LOOP)); // we need one more record than maxPerBatch to know if more records will be deleted

		int count = ipb.doCount(where, s);
		if ( !cb.getAsBoolean() ) return;

		if (count == 0) return;

		if (count > maxPerBatch && maxPerBatch != 0) {
			long oldestIndex = PersistentPeer.doLongMin(new Criteria(),tableName, column, s);

			if (log.isDebugEnabled()) log.debug("Deleting " + ipb.getTypeName() + "." + column + " smaller than " + minAllowedIndex +
					" in multiple batches. Total records: " + count + " Size of batches: " + maxPerBatch);

			boolean loop = true;
			int loopCount = 0;
			long t = oldestIndex;
			// Id span per pass is scaled by how densely ids are used. Example: oldestIndex 1,
			// minAllowedIndex 401, count 200, maxPerBatch 50 gives 400*50/200 = 100. When the span
			// is smaller than count, the step falls back to maxPerBatch.
			long estimatedSizePerBatch = minAllowedIndex - oldestIndex >= count ? (minAllowedIndex - oldestIndex) * maxPerBatch / count : maxPerBatch;
			do {
				t += estimatedSizePerBatch;
				// The last pass is clamped to minAllowedIndex so kept rows are never deleted.
				if (t > minAllowedIndex) {
					t = minAllowedIndex;
					loop = false;
				}
				if ( !cb.getAsBoolean() ) return;

				if (log.isDebugEnabled()) log.debug("Deleting " + ipb.getTypeName() + "." + column + " smaller than " + t + ".");
				Where purgeWhere = new Where(column, Where.LESS_THAN, Types.BIGINT, new Long(t));
				purgeWhere = ipb.prePurgeAction(purgeWhere, s);
				
				PersistentPeer.doDelete(tableName, purgeWhere, s);
				if ( ++loopCount > MAX_LOOP ) {
					log.warn("Hit the maximum ammount of passes through the logs to purge: " + MAX_LOOP);
					return;
				}
			} while ( loop );
		} else {
			if (log.isDebugEnabled()) log.debug("Deleting " + ipb.getTypeName() + "." + column + " smaller than " + minAllowedIndex +
					" in a single batch. Estmated size: " + count);

			Where purgeWhere = new Where(column, Where.LESS_THAN, Types.BIGINT, new Long(minAllowedIndex));
			purgeWhere = ipb.prePurgeAction(purgeWhere, s);

			PersistentPeer.doDelete(tableName, purgeWhere, s);
		}
	}

	/**
	 * Lets tests capture the date-based purge parameters; only the String-column date overload
	 * consults it.
	 */
	public interface UnitTestCollector {
		void recordParameters(String tableName, String dateColumn, int olderThanMinutes, int maxPerBatch);
	}
	/**
	 * Static and shared by every caller; null means normal operation.
	 */
	public static UnitTestCollector tester = null;
}

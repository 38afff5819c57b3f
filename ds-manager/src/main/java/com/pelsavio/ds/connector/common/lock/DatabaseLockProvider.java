/*
 * Connector jobs are made mutually exclusive by keeping one ConnectorLock row per job type,
 * tenant, provider type and object ID, stamped with the ID of the service that owns it. Acquiring
 * inserts that row, and an integrity-constraint violation on the insert is read as the lock being
 * held elsewhere. Releasing deletes the matching rows. Either step can run caller work in the same
 * transaction before the commit. Owners refresh a heartbeat date, and any service may delete a row
 * whose heartbeat, or creation date if none, is older than a given expiry; one criteria builder
 * serves every lookup and delete.
 */
package com.pelsavio.ds.connector.common.lock;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.IContext;
import com.dranotix.persistence1.IT0Connection;
import com.dranotix.persistence1.IT0Session;
import com.dranotix.persistence1.IT0Transaction;
import com.dranotix.persistence1.ITenantInfo;
import com.dranotix.persistence1.Where;
import com.dranotix.persistence1.Where.Operator;
import com.dranotix.persistence1.db.DBInstance;
import com.pelsavio.ds.connector.common.ConnectorException;
import com.pelsavio.ds.connector.common.ConnectorExceptionErrorCode;
import com.pelsavio.ds.connector.common.db.ConnectorLock;
import com.pelsavio.ds.connector.common.db.ConnectorLockPeer;
import com.pelsavio.ds.connector.common.job.JobType;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DatabaseLockProvider {
    protected static final Log log = LogFactory.getLog(DatabaseLockProvider.class);
    /**
     * Non-null values callers can pass when a lock has no provider type or object, since
     * lockIfNotLocked rejects null for both while the lookup methods match null with IS NULL.
     */
    public static final Integer CONNECTOR_PROVIDER_TYPE_NONE = 0;
    public static final String CONNECTOR_OBJECT_ID_NONE = "";
    /**
     * Written into every inserted row and compared against SERVICEID_COLUMN when a lookup or
     * delete is restricted to owned locks.
     */
    private String serviceID;
    
    /**
     * Extra work that runs inside the same transaction as the lock or unlock operation.
     * 
     */
    public interface DatabaseLockRunable {
        /**
         * Receives the lock's open transaction; if it throws, the commit is skipped, so the lock
         * row and this work are committed together or not at all.
         */
        void execute(IT0Session t0Session) throws SQLException;
    }
    
    public DatabaseLockProvider(String serviceID) {
        this.serviceID = serviceID;
    }
    /**
     * 
     * @return true if lock is acquired by the service
     */
    public boolean lockIfNotLocked(JobType jobType, Integer connectorProviderType, String objectID, Long connectorJobID, IContext context, DatabaseLockRunable runable) {
        // Null is refused here, although the lookup and delete methods accept null provider type
        // or object ID and match them with IS NULL.
        if (jobType == null || context == null || connectorProviderType == null || objectID == null)
            throw new IllegalArgumentException("Jobtype, connectorType, objectID and context should not be null. Please use constants in ILockProvider.");
        DBInstance dbInstance = null;
        IT0Transaction transaction = null;
        
        try {
            transaction = context.beginT0Transaction();
            // Captured right away so the SQLException handler can ask this database whether the
            // failure is a constraint violation; if beginT0Transaction itself fails it stays null
            // and the error is simply logged.
            dbInstance = transaction.getPersistenceInstance().getDBInstance();
            // The insert runs before the runnable, so when the row already exists its SQLException
            // jumps straight to the handler and the caller's work never runs.
            insertLock(jobType, connectorProviderType, objectID, transaction, context.getTenantInfo(), connectorJobID);
            if (runable != null){
                runable.execute(transaction);
            }
            // Returns true only after both the insert and the runnable have succeeded and been
            // committed.
            context.commit(transaction);
            return true;
        } catch (SQLException e) {
            // A constraint violation means another row with the same key already holds the lock,
            // so false is returned without logging.
            if (dbInstance != null && dbInstance.isIntegrityConstraintViolationException(e)) {
                return false;
            }
            // Any other SQL failure is logged but yields the same false, so the caller proceeds as
            // if the object were locked.
            String msg = formatErrorMessage("SQLException", jobType, connectorProviderType, objectID, context);
            log.error(msg, e);
            return false;
        } catch (Exception t) {
            String msg = formatErrorMessage("Exception", jobType, connectorProviderType, objectID, context);
            log.error(msg, t);
            return false;
        } finally {
            // Runs on every path, and a failure to close is only warned about, so it cannot
            // replace the value already being returned.
            if (transaction != null) {
                try {
                    transaction.close();
                } catch (Exception e) {
                    log.warn("Exception while trying to close database transaction.", e);
                }
            }
        }
    }

    private String formatErrorMessage(String errorType, JobType jobType, Integer connectorType, String objectID,
            IContext context) {
        // The wording reflects that every failure path in lockIfNotLocked returns false, meaning
        // locked.
        return String.format("%s caught locking if object is not locked assuming it is, tenant:%d, jobType:%s, connectorType:%d, objectID:%s", errorType, context.getTenantInfo().getID(), jobType.getTypeName(), connectorType, objectID);
    }

    private void insertLock(JobType jobType, Integer connectorType, String objectID, IT0Session session,
            ITenantInfo tenantInfo, Long connectorJobID) throws SQLException, ConnectorException {
        ConnectorLock lock = new ConnectorLock();
        lock.setJobType(jobType.getTypeCode());
        lock.setConnectorProviderType(connectorType);
        lock.setObjectID(objectID);
        lock.setTenantID(tenantInfo.getID());
        // The heartbeat is left unset, so removeOutdatedLock measures expiry from this creation
        // time until the first refreshOwnedLock.
        lock.setCreateDate(new Date());
        lock.setServiceID(serviceID);
        lock.setConnectorJobID(connectorJobID);
        // validate may throw ConnectorException, and save is reached only if it returns normally.
        lock.validate();
        lock.save(session);
    }

    /**
     * 
     * @return true if the matching locks were removed without error
     */
    public boolean unlock(boolean onlyIfOwned, JobType jobType, Integer connectorProviderType, String objectID,
            IContext context, DatabaseLockRunable runable) {

        IT0Transaction transaction = null;
        try {
            transaction = context.beginT0Transaction();
            // Built before the runnable runs; with onlyIfOwned false, rows owned by any service
            // are deleted.
            Criteria criteria = contructLockSelectCriteria(onlyIfOwned, jobType, connectorProviderType, objectID,
                    context);
            // The caller's work runs before the delete and inside the same transaction, so a
            // failure there leaves the locks in place.
            if (runable != null){
                runable.execute(transaction);
            }
            // The result does not depend on how many rows matched; true follows once the delete
            // and commit complete.
            ConnectorLockPeer.doDelete(criteria.getWhere(), transaction);
            context.commit(transaction);
            return true;
        } catch (Exception t) {
            String msg = String.format(
                    "Exception while unlock, tenant:%d, jobType:%s, connectorType:%d, objectID:%s", context
                            .getTenantInfo().getID(), jobType.getTypeName(), connectorProviderType, objectID);
            log.error(msg, t);
            return false;
        } finally {
            if (transaction != null) {
                try {
                    transaction.close();
                } catch (Exception e) {
                    log.warn("Exception while trying to close database transaction.", e);
                }
            }
        }
    }

    /**
     * Job type and tenant are always matched. Provider type and object ID use equality, or IS NULL
     * when null, and service ID is added only for owned lookups. For example, onlyIfOwned false
     * with provider type 3 and object ID null gives jobType = code AND tenant = id AND
     * providerType = 3 AND objectID IS NULL.
     */
    protected Criteria contructLockSelectCriteria(boolean onlyIfOwned, JobType jobType, Integer connectorProviderType, String objectID, IContext context) {
        Criteria criteria = new Criteria();
        criteria.where(new Where(ConnectorLock.JOBTYPE_COLUMN, Operator.EQUAL, jobType.getTypeCode()));
        criteria.and(new Where(ConnectorLock.TENANTID_COLUMN, Operator.EQUAL, context.getTenantInfo().getID()));
        if (connectorProviderType != null){
            criteria.and(new Where(ConnectorLock.CONNECTORPROVIDERTYPE_COLUMN, Operator.EQUAL, connectorProviderType));
        } else {
            criteria.and(new Where(ConnectorLock.CONNECTORPROVIDERTYPE_COLUMN, Operator.IS_NULL));
        }
        if (objectID != null){
            criteria.and(new Where(ConnectorLock.OBJECTID_COLUMN, Operator.EQUAL, objectID));
        } else {
            criteria.and(new Where(ConnectorLock.OBJECTID_COLUMN, Operator.IS_NULL));
        }
        if (onlyIfOwned) {
            criteria.and(new Where(ConnectorLock.SERVICEID_COLUMN, Operator.EQUAL, serviceID));
        }
        return criteria;
    }

    /**
     * Verify whether a lock exists or not.
     * 
     * @param onlyIfOwned
     * @param jobType
     * @param connectorProviderType
     * @param objectID
     * @param context
     * @return true - a lock exists
     * @throws ConnectorException
     */
    public boolean isLockExist(boolean onlyIfOwned, JobType jobType, Integer connectorProviderType, String objectID,
            IContext context) throws ConnectorException {
        // Uses a plain connection rather than a transaction because it only reads;
        // try-with-resources closes it on every path.
        try (IT0Connection t0Connection = context.beginT0Connection()) {
            Criteria criteria = contructLockSelectCriteria(onlyIfOwned, jobType, connectorProviderType, objectID,
                    context);
            // Any count above zero counts as existing, so duplicate rows do not change the answer.
            return ConnectorLockPeer.doCount(criteria, t0Connection) > 0;
        } catch (Exception e) {
            String msg = String
                    .format("Exception caught counting lock, tenant:%d, jobType:%s, connectorType:%d, objectID:%s",
                            context.getTenantInfo().getID(), jobType.getTypeName(), connectorProviderType, objectID);
            log.error(msg, e);
            // Unlike the other methods, a failure here is thrown as ConnectorException rather than
            // turned into false.
            throw new ConnectorException(msg, ConnectorExceptionErrorCode.SQL_RELATIVE_ERROR);
        }
    }

    /**
     * Update the heartbeat date of the lock owned by the service, and refresh the lock timeout.<br>
     * Failures while updating the heartbeat are logged and false is returned;
     * only the initial existence check may throw.
     * 
     * @param jobType
     * @param connectorProviderType
     * @param objectID
     * @param context
     */
    public boolean refreshOwnedLock(JobType jobType, Integer connectorProviderType, String objectID, IContext context) throws ConnectorException {
        // A ConnectorException from this check propagates to the caller; only failures in the
        // update below are converted to false.
        if (isLockExist(true, jobType, connectorProviderType, objectID, context)) {
            try (IT0Connection t0Connection = context.beginT0Connection()) {
                Criteria criteria = contructLockSelectCriteria(true, jobType, connectorProviderType, objectID, context);
                List<ConnectorLock> lockList = ConnectorLockPeer.doSelect(criteria, t0Connection);
                // The row can be deleted between the count above and this select, so an empty
                // result still returns false.
                if (lockList.isEmpty()) {
                    return false;
                }
                // Duplicate rows are only warned about, and only the first one returned gets the
                // new heartbeat.
                if (lockList.size() > 1) {
                    String msg = String.format(
                            "There are %d locks that are identical, tenant:%d, jobType:%s, connectorType:%d, objectID:%s",
                            lockList.size(), context.getTenantInfo().getID(), jobType.getTypeName(),
                            connectorProviderType, objectID);
                    log.warn(msg);
                }
                ConnectorLock lock = lockList.get(0);
                // Moving the heartbeat to now resets the base from which removeOutdatedLock
                // measures expiry.
                lock.setHeartbeatDate(Calendar.getInstance().getTime());
                lock.save(t0Connection);
                return true;
            } catch (Exception e) {
                String msg = String
                        .format("Exception caught unlocking object, tenant:%d, jobType:%s, connectorType:%d, objectID:%s",
                                context.getTenantInfo().getID(), jobType.getTypeName(), connectorProviderType,
                                objectID);
                log.error(msg, e);
                return false;
            }

        } else {
            return false;
        }
    }

    /**
     * Check if the provided lock has exceeded its expiry time. <br>
     * If a lock reaches it timeout limit, the lock is removed from database and true is returned,
     * otherwise false is returned. In exception cases, false is returned too.
     * 
     * @param jobType
     * @param connectorProviderType
     * @param objectID
     * @param lockExpirySecond
     *            how long the lock is valid in second
     * @param context
     * @return true - the lock has been removed from database
     */
    public boolean removeOutdatedLock(JobType jobType, Integer connectorProviderType, String objectID, int lockExpirySecond, IContext context) {
        // Looks up the lock without the owner filter, so any service can expire another service's
        // stale lock.
        try (IT0Connection t0Connection = context.beginT0Connection()) {
            Criteria criteria = contructLockSelectCriteria(false, jobType, connectorProviderType, objectID, context);
            List<ConnectorLock> lockList = ConnectorLockPeer.doSelect(criteria, t0Connection);
            if (lockList.isEmpty()) {
                return false;
            }
            if (lockList.size() > 1) {
                String msg = String.format(
                        "There are %d locks that are identical, tenant:%d, jobType:%s, connectorType:%d, objectID:%s",
                        lockList.size(), context.getTenantInfo().getID(), jobType.getTypeName(), connectorProviderType,
                        objectID);
                log.warn(msg);
            }
            ConnectorLock lock = lockList.get(0);
            Date createdDate = lock.getCreateDate();
            Date heartbeatDate = lock.getHeartbeatDate();
            // The 1000L literal makes the product long; for example, 3600 seconds gives 3,600,000
            // ms, and a large second count cannot overflow int arithmetic.
            long maxAllowedDelayMilis = lockExpirySecond * 1000L;

            // A row without a creation date is never treated as expired, and false is returned.
            if (createdDate != null) {
                long expiryTimestamp = 0;
                if (heartbeatDate == null) {
                    // expiry counted from the creation date
                    expiryTimestamp = createdDate.getTime() + maxAllowedDelayMilis;
                } else {
                    // expiry counted from the last heartbeat
                    expiryTimestamp = heartbeatDate.getTime() + maxAllowedDelayMilis;
                }
                // Expiry exactly equal to the current time counts as expired. For example, a
                // heartbeat at 10:00:00 with 60 seconds expires at 10:01:00, and a check at
                // 10:01:00 deletes it.
                if (expiryTimestamp <= Calendar.getInstance().getTimeInMillis()) {
                    // This deletes every row matching the criteria, including duplicates, that
                    // still carries the dates read from the first row.
                    criteria.and(new Where(ConnectorLock.CREATEDATE_COLUMN, Operator.EQUAL, createdDate));
                    if (heartbeatDate == null) {
                        criteria.and(new Where(ConnectorLock.HEARTBEATDATE_COLUMN, Operator.IS_NULL));
                    } else {
                        criteria.and(new Where(ConnectorLock.HEARTBEATDATE_COLUMN, Operator.EQUAL, heartbeatDate));
                    }
                    ConnectorLockPeer.doDelete(criteria.getWhere(), t0Connection);
                    return true;
                }
            }
            // Reached when the lock has not yet expired or has no creation date.
            return false;
        } catch (Exception e) {
            String msg = String
                    .format("Exception caught while removeOutdatedLock, tenant:%d, jobType:%s, connectorType:%d, objectID:%s",
                            context.getTenantInfo().getID(), jobType.getTypeName(), connectorProviderType, objectID);
            log.error(msg, e);
            // Select or delete failures are logged, and false is returned, the same as for a lock
            // that was not removed.
            return false;
        }
    }
}

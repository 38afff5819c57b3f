package com.pelsavio.ds.connector.common.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.IT0Session;
import com.dranotix.persistence1.OrderBy;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Select;
import com.dranotix.persistence1.Where;

import java.sql.SQLException;
import java.util.List;

/**
 * The Class ConnectorJobPeer.
 */
public class ConnectorJobPeer extends PersistentPeer {

    /**
     * Helper method to retrieve object by PK, provides additional type safety.
     * 
     * @param primaryKeyID
     *            primary key
     * @param session
     *            T0Session session
     * @return the connector job with the given primary key
     * @throws SQLException
     *             the SQL exception
     */
    public static ConnectorJob retrieveByPK(Long primaryKeyID, IT0Session session) throws SQLException {
        // A fresh instance tells the base peer which table and type to load into. The result is
        // cast back to ConnectorJob.
        ConnectorJob persistent = new ConnectorJob();
        return (ConnectorJob) retrieveByPK(persistent, primaryKeyID, session);
    }

    /**
     * Insert a new object into the DB.
     * 
     * @param persistent
     *            {@link PersistentObject} to be inserted
     * @param session
     *            {@link T0Session}
     * @throws SQLException
     */
    public static void doInsert(ConnectorJob persistent, IT0Session session) throws SQLException {
        PersistentPeer.doInsert(persistent, session);
    }

    /**
     * select a set of objects in the DB.
     * 
     * @param criteria
     *            {@link Criteria}
     * @param session
     *            {@link T0Session}
     * @return
     * @throws SQLException
     */
    public static List<ConnectorJob> doSelect(Criteria criteria, IT0Session session) throws SQLException {
        return PersistentPeer.doSelect(ConnectorJob.class, criteria, session);
    }

    /**
     * do count object in the DB.
     * 
     * @param criteria
     *            {@link Criteria}
     * @param session
     *            {@link T0Session}
     * @return
     * @throws SQLException
     */
    public static int doCount(Criteria criteria, IT0Session session) throws SQLException {
        return PersistentPeer.doCount(ConnectorJob.class, criteria, session);
    }

    /**
     * update a single object in the DB.
     * 
     * @param persistent
     *            {@link PersistentObject}
     * @param session
     *            {@link T0Session}
     * @throws SQLException
     */
    public static void doUpdate(ConnectorJob persistent, IT0Session session) throws SQLException {
        PersistentPeer.doUpdate(persistent, session);
    }

    /**
     * update a set of objects in the DB.
     * 
     * @param persistents
     *            list in {@link PersistentObject}
     * @param session
     *            {@link T0Session}
     * @throws SQLException
     */
    public static void doUpdate(List<ConnectorJob> persistents, IT0Session session) throws SQLException {
        PersistentPeer.doUpdate(persistents, session);
    }

    /**
     * delete objects.
     * 
     * @param where
     * 
     * @throws SQLException
     */
    public static void doDelete(Where where, IT0Session session) throws SQLException {
        // Deletes straight by table name and condition, without loading the matching jobs first.
        PersistentPeer.doDelete(ConnectorJob.TABLE_NAME, where, session);
    }

    /**
     * Get a list of jobs: jobType, tenantID, connectorProviderType and objectID must not be null
     * 
     * @param jobType
     *            defined by {@link ConnectorJobType}
     * @param tenantID
     *            was originated
     * @param connectorProviderType
     *            was originated
     * @param objectID
     *            of connector
     * @param status
     *            of the returned ConnectorJob, optional
     * @return
     * @throws SQLException
     */
    public static List<ConnectorJob> doSelect(Integer jobType, Integer tenantID, Integer connectorProviderType,
                                              String objectID, Integer status, IT0Session session) throws SQLException {
        // All four identifying fields must be non-null, or an IllegalArgumentException is thrown
        // before any query runs. An empty objectID is accepted.
        if (jobType != null && tenantID != null && connectorProviderType != null && objectID != null) {
            Criteria c = new Criteria();
            c.where(new Where(ConnectorJob.JOBTYPE_COLUMN, jobType));
            c.and(new Where(ConnectorJob.TENANTID_COLUMN, tenantID));
            c.and(new Where(ConnectorJob.CONNECTORPROVIDERTYPE_COLUMN, connectorProviderType));
            c.and(new Where(ConnectorJob.OBJECTID_COLUMN, objectID));

            // A null status adds no filter, so jobs in every status match.
            if (status != null) {
                c.and(new Where(ConnectorJob.STATUS_COLUMN, status));
            }

            return doSelect(c, session);
        } else {
            // invalid parameters
            throw new IllegalArgumentException("JobType, tenantID, connectorProviderType and objectID should not be null.");
        }
    }

    /**
     * Query jobs with the given status.
     * 
     * @param status
     *            defined by {@link ConnectorJobStatus} of the jobs to be queried
     * @param maxSize
     *            maximum number of the queried jobs
     * @param sortBySubmitDateAscending
     *            ascending(true)/descending (false)
     * @param session
     *            T0Session
     * @return a list of queried {@link ConnectorJob}
     * @throws SQLException
     */
    public static List<ConnectorJob> queryJobByStatus(Integer status, int maxSize,
                                                      boolean sortBySubmitDateAscending, IT0Session session)
            throws SQLException {
        // Runs in two steps. The inner select picks up to maxSize job IDs with the given status,
        // ordered by submit date. The outer select then loads the full rows whose ID is in that
        // set. The limit and the sort apply only to the inner select.
        Criteria c = new Criteria();
        c.where(new Where(ConnectorJob.STATUS_COLUMN, status));
        c.setMaxRows(maxSize);
        // true sorts oldest first, so the inner select keeps the maxSize earliest jobs; false
        // keeps the latest.
        c.setOrderBy(new OrderBy(ConnectorJob.SUBMITDATE_COLUMN, sortBySubmitDateAscending));

        Select subQuery = Select.SelectHelper.create(ConnectorJob.CONNECTORJOBID_COLUMN, c);

        Criteria outCriteria = new Criteria();
        outCriteria.where(new Where(ConnectorJob.CONNECTORJOBID_COLUMN, Where.Operator.IN, subQuery));

        // The outer query has no ORDER BY, so the returned list is not guaranteed to follow submit
        // date. Callers must sort it themselves if they need that order.
        return doSelect(outCriteria, session);
    }
}

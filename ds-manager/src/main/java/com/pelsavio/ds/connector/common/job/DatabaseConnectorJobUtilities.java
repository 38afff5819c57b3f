package com.pelsavio.ds.connector.common.job;

import com.dranotix.persistence1.IT0Session;
import com.dranotix.persistence1.exceptions.ObjectNotFoundSQLException;
import com.pelsavio.ds.connector.common.db.ConnectorJob;
import com.pelsavio.ds.connector.common.db.ConnectorJobPeer;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Contains utility methods to manage connector jobs.
 */
public final class DatabaseConnectorJobUtilities {

    protected static final Log log = LogFactory.getLog(DatabaseConnectorJobUtilities.class);
    
    /**
     * Holds static helpers only and is never instantiated.
     */
    private DatabaseConnectorJobUtilities() {
    }

    /**
     * Create connector job for given type and submit it to database.
     * If there is already a submitted job of the same type, for same tenant, connector type and object, then it is returned without creating a new job.
     * @param jobType The type of the job.
     * @param tenantID Tenant ID of the owner.
     * @param connectorProviderType The connector type to associate with this job.
     * @param objectID The ID of the object for which this job is submitted. Specify null if there is no object
     * @param additionalParameter The additional parameter for this job. It may be null.
     * @param serviceID The submitter serviceID.
     * @param session The current database session to use.
     */
    public static ConnectorJob submitJob(JobType jobType, Integer tenantID, Integer connectorProviderType, String objectID, String additionalParameter, String serviceID, IT0Session session) throws SQLException {
        
        // Checked first because the lookup below needs jobType.getTypeCode().
        if (jobType == null)
            throw new IllegalArgumentException("jobType should not be null.");
        
        // Only jobs still in SUBMITTED status count as duplicates. A job with the same keys in any
        // other status does not stop a new one being created.
        List<ConnectorJob> submittedJobs = ConnectorJobPeer.doSelect(jobType.getTypeCode(), tenantID, connectorProviderType, objectID, JobStatus.SUBMITTED.getStatusCode(), session);
        
        if (CollectionUtils.isEmpty(submittedJobs)) {
            // no job yet. create a new job and return it.
            ConnectorJob job = buildJob(jobType, tenantID, connectorProviderType, objectID, additionalParameter, serviceID);
            // Saved through the caller's session, so the job's fate follows that session.
            job.save(session);
            
            if (log.isDebugEnabled()) {
                String msg = String.format("New connector job submitted for type:%s tenant:%d connectorType:%d objectID:%s", jobType.getTypeName(), tenantID, connectorProviderType, objectID);
                log.debug(msg);
            }
            
            return job;
            
        } else {
            // return the first existing submitted job in the result list.
            logUndoneJobs(jobType, tenantID, connectorProviderType, objectID, submittedJobs);
            // When several submitted jobs match, the first in doSelect's order wins and the others
            // are left as they are.
            return submittedJobs.get(0);
        }
    }
    
    /**
     * Logs the existing jobs (IDs) for the given job parameters.
     */
    private static void logUndoneJobs(JobType jobType, Integer tenantID, Integer connectorProviderType, String objectID, List<ConnectorJob> submittedJobs) {
        // The ID list is built only when debug logging is on, which avoids the loop otherwise.
        if (log.isDebugEnabled()) {
            List<Long> ids = new ArrayList<>();
            for (ConnectorJob job : submittedJobs)
                ids.add(job.getConnectorJobID());
            
            String msg = String.format("There are %d existing connector jobs (ID:%s) for type:%s tenant:%d"
                    + " connectorType:%d objectID:%s. ", submittedJobs.size(), ids.toString(), jobType.getTypeName(), tenantID, connectorProviderType, objectID);
            log.debug(msg);
        }
    }
    
    /**
     * Fills in only the submission side: the submit time is now and the status is SUBMITTED.
     * Consumer, completion and error fields are left unset.
     */
    private static ConnectorJob buildJob(JobType jobType, Integer tenantID, Integer connectorProviderType, String objectID, String additionalParameter, String serviceID) {
        ConnectorJob connectorJob = new ConnectorJob();
        connectorJob.setTenantID(tenantID);
        connectorJob.setJobType(jobType.getTypeCode());
        connectorJob.setConnectorProviderType(connectorProviderType);
        connectorJob.setObjectID(objectID);
        connectorJob.setAdditionalParameter(additionalParameter);
        connectorJob.setSubmitDate(Calendar.getInstance().getTime());
        connectorJob.setSubmitterServiceID(serviceID);
        connectorJob.setStatus(JobStatus.SUBMITTED.getStatusCode());
        return connectorJob;
    }
    
    /**
     * Get the connector job for the given primary key.
     * @return the connector job, or null if could not be found.
     */
    public static ConnectorJob queryJob(Long connectorJobID, IT0Session session) throws SQLException {
        // A missing row gives null instead of an exception. Any other SQLException propagates to
        // the caller.
        try {
            return ConnectorJobPeer.retrieveByPK(connectorJobID, session);
        } catch (ObjectNotFoundSQLException e) {
            return null;
        }
    }

}

package com.pelsavio.ds.connector.common.job;

import com.dranotix.persistence1.IT0Session;
import com.pelsavio.ds.connector.common.ConnectorException;
import com.pelsavio.ds.connector.common.lock.DatabaseLockProvider;

import java.util.List;

/**
 * Manages the lifecycle of connector jobs.
 */
public interface IConnectorJobManager {
    
    /**
     * Start the job manager.
     * This method is idempotent. If job manager is already started, it is no op.
     * @param serviceID The ID of this DS service.
     * @param lockProvider The distributed lock provider to use.
     */
    void start(String serviceID, DatabaseLockProvider lockProvider);
    
    /**
     * Shutdown the job manager.
     * This method will initiate shutdown of all threads and then wait for them to shut down.
     * @param maxWaitMs Maximum time to wait for threads shutdown. 
     */
    void shutdown(long maxWaitMs);
    
    /**
     * Create a new job and submit to database for processing.
     * Multiple same type of jobs for a tenant/connector/object are not allowed. If a pending job is already present,
     * then it is returned.
     * This method does not wait for the job results.
     * @param jobType The type of the job.
     * @param tenantID Tenant ID of the owner.
     * @param connectorProviderType The connector provider type to associate with this job.
     * @param objectID (optional) The ID of the object for which this job is submitted. Can be null.
     * @param additionalParameter (optional) The additional parameter for this job. Can be null.
     * @param session The current database session to use.
     * @return The connector job which contains the job state as stored in the database.
     */
    IConnectorJob submitJob(JobType jobType, Integer tenantID, Integer connectorProviderType, String objectID, String additionalParameter, IT0Session session) throws ConnectorException;
    
    /**
     * Query for the status of a job.
     * @param connectorJobID The PK of a connector job.
     * @param session The current database session to use.
     * @return The connector job which contains the job state as stored in the database.
     */
    IConnectorJob queryJob(Long connectorJobID, IT0Session session) throws ConnectorException;
    
    /**
     * Query for connector jobs for the given filter.
     * @param jobType The type of the job.
     * @param tenantID (optional) Tenant ID of the owner.
     * @param connectorProviderType (optional) The connector type associated with this job.
     * @param objectID (optional) The ID of the object for which this job is submitted.
     * @param status (optional) The status of the job. Specify null to return all jobs (in any status).
     * @param session The current database session to use.
     * @return The list of connector jobs matching the filter. The list may be empty
     */
    List<IConnectorJob> queryJobs(JobType jobType, Integer tenantID, Integer connectorProviderType, String objectID, Integer status, IT0Session session) throws ConnectorException;
    
}

package com.pelsavio.ds.connector.common.job;

import java.util.Date;

/**
 * Represents the connector job state.
 */
public interface IConnectorJob {
    
    /**
     * @return The ID of the job.
     */
    default Long getConnectorJobID() {
        // Every getter defaults to null, so an implementation overrides only what it holds.
        // Callers must be ready for null from any of these.
        return null;
    }
    
    /**
     * @return The job type.
     */
    default Integer getJobType() {
        return null;
    }
    
    /**
     * @return The date when the job was submitted.
     */
    default Date getSubmitDate() {
        return null;
    }
    
    /**
     * @return The date/time when the job was completed (if it is in a completed state, like failed or completed).
     * It is null, otherwise
     */
    default Date getCompletedDate() {
        return null;
    }
    
    /**
     * @return The status of the job.
     */
    default Integer getStatus() {
        return null;
    }
    
    /**
     * @return The error code of the job.
     */
    default Integer getErrorCode() {
        return null;
    }
    
    /**
     * @return The error message of the job.
     */
    default String getErrorMessage() {
        return null;
    }
    
    /**
     * @return The ID of the service which claimed this job for execution.
     */
    default String getConsumerServiceID() {
        return null;
    }
    
    /**
     * @return A string containing the identifier of an object.
     */
    default String getObjectID() {
        return null;
    }

}

package com.pelsavio.ds.connector.common.job;

import com.dranotix.persistence1.IContext;
import com.pelsavio.ds.connector.common.db.ConnectorJob;

import java.util.Calendar;
import java.util.Date;
import java.util.Objects;
import java.util.concurrent.Callable;

/**
 * Represents a job action invoked as part of connector job.
 * This class provides a framework to invoke connector code by connector framework.
 * Connector can perform the required tasks by overriding the "execute" method.
 */
public abstract class JobAction implements Callable<Object> {
    
    private ConnectorJob connectorJob;
    private IContext context;
    private JobStatus executionStatus;
    private Integer errorCode;
    private String errorMessage;
    private Date executionStartDate;
    
    /**
     * Volatile so that a thread other than the one running call() sees the flag once it is set.
     */
    private volatile boolean executionFinished = false; // set after execution of job action (call() was invoked).
    
    
    /**
     * Creates a JobAction.
     * @param connectorJob The ConnectorJob entity for which this job action should be executed.
     * @param context The DS context to use for this job action.
     */
    public JobAction(ConnectorJob connectorJob, IContext context) {
        this.connectorJob = connectorJob;
        this.context = context;
    }
    
    public ConnectorJob getConnectorJob() {
        return connectorJob;
    }

    public IContext getContext() {
        return context;
    }

    public JobStatus getExecutionStatus() {
        return executionStatus;
    }

    protected void setExecutionStatus(JobStatus executionStatus) {
        this.executionStatus = executionStatus;
    }

    public Integer getErrorCode() {
        return errorCode;
    }

    protected void setErrorCode(Integer errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    protected void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
    
    public Date getExecutionStartDate() {
        return executionStartDate;
    }

    /**
     * Indicates whether job action is finished or not.
     * @return true if job action is finished, otherwise returns false.
     */
    public boolean isExecutionFinished() {
        return executionFinished;
    }

    /**
     * (interface {@code Callable}) Execute the action. This method should not be directly invoked by implementing class. It should be invoked by the connector threadpool.
     * If there is error during execution, then any standard exception can be thrown; it is passed on to the caller.
     */
    @Override
    public Object call() throws Exception {
        // Runs outside the try, so if preExecution throws, execute() never runs and the finished
        // flag stays false.
        preExecution();
        try {
            execute();
        } finally {
            // Set even when execute() throws, so the job counts as finished whether it succeeded
            // or not.
            executionFinished = true;
        }
        // Reached only after a normal return from execute(). A thrown exception skips the status
        // checks and goes straight to the caller.
        postExecution();
        // The outcome is reported through the status and error fields, never through the return
        // value.
        return null;
    }
    
    /**
     * Executes the job action. This method should be overridden to perform the main connector action like connect LDAP, collect users, update users, etc..
     */
    public abstract void execute() throws Exception;
    
    /**
     * Perform actions before a job is performed. It initializes various fields.
     * A connector can override this method to perform additional tasks.
     * All overriding methods must call super.preExecution().
     */
    protected void preExecution() {
        // Overrides that skip super.preExecution() leave the start date null.
        executionStartDate = Calendar.getInstance().getTime();
    }
    
    /**
     * Perform actions after a job is performed. It asserts required fields are set.
     * A connector can override this method to perform additional tasks.
     * All overriding methods must call super.postExecution().
     */
    protected void postExecution() {
        // the connectors must set the status
        Objects.requireNonNull(getExecutionStatus(), "Execution status should have non null value after execution.");
        
        // An error code is required only for FAILED. Other statuses may leave it null.
        if (JobStatus.FAILED.equals(getExecutionStatus())) {
            // the connectors must set the error code in case of failure
            Objects.requireNonNull(getErrorCode(), "ErrorCode should have non null value after failed execution.");
        }
    }
    
    
    /**
     * Represents a callback object to create JobAction instances. 
     */
    public interface JobActionFactory {
        
        JobAction createJobAction(ConnectorJob connectorJob, IContext context);
        
    }

}

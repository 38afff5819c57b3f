/*
 * Runs one full synchronization of a connector as a job step. The job record supplies the provider
 * type code and the object ID, the registry supplies the matching provider, and the provider syncs
 * that connector in the job's context. The outcome is recorded through the inherited status, error
 * code and error message setters. Every failure is also rethrown to the caller as a
 * ConnectorException.
 */
package com.pelsavio.ds.connector.common.job;

import com.dranotix.persistence1.IContext;
import com.pelsavio.ds.connector.common.ConnectorException;
import com.pelsavio.ds.connector.common.ConnectorExceptionErrorCode;
import com.pelsavio.ds.connector.common.ConnectorProviderRegistry;
import com.pelsavio.ds.connector.common.ConnectorProviderType;
import com.pelsavio.ds.connector.common.IConnectorObject;
import com.pelsavio.ds.connector.common.IConnectorProvider;
import com.pelsavio.ds.connector.common.db.ConnectorJob;
import com.pelsavio.ds.connector.common.util.LogUtilities;

import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConnectorFullSyncJobAction extends JobAction {
    protected static final Log log = LogFactory.getLog(ConnectorFullSyncJobAction.class);

    /**
     * Constructor
     *
     * @param connectorJob
     * @param context the context to use for the current job execution
     */
    public ConnectorFullSyncJobAction(ConnectorJob connectorJob, IContext context) {
        super(connectorJob, context);
    }

    @Override
    public void execute() throws ConnectorException {
        LogUtilities.setLogContext(getContext());
        // Assigned only on the failure path, where it holds the exception that is both logged and
        // rethrown.
        ConnectorException ce;
        Integer connectorProviderTypeCode = getConnectorJob().getConnectorProviderType();
        ConnectorProviderType connectorProviderType = ConnectorProviderType.getType(connectorProviderTypeCode);
        // This ID names the connector to sync, and it is also stamped on wrapped exceptions and
        // the log message.
        Integer connectorID = Integer.valueOf(getConnectorJob().getObjectID());
        try {
            IConnectorProvider<IConnectorObject> provider = ConnectorProviderRegistry.
                    getProvider(connectorProviderType);
            provider.syncConnector(connectorID, getContext());

            // SUCCESS is set only after syncConnector returns without throwing; the return then
            // skips all failure handling.
            setExecutionStatus(JobStatus.SUCCESS);
            return;
        } catch (Exception e) {
            // An existing ConnectorException is passed through unchanged, keeping its own error
            // code; its connector type and ID are not overwritten here.
            if (e instanceof ConnectorException) {
                ce = (ConnectorException) e;
            } else if (e instanceof SQLException) {
                ce = new ConnectorException(e.getMessage(), e, ConnectorExceptionErrorCode.SQL_RELATIVE_ERROR);
                ce.setConnectorType(connectorProviderType);
                ce.setConnectorID(connectorID);
            } else {
                ce = new ConnectorException(e.getMessage(), e, ConnectorExceptionErrorCode.UNKNOWN_ERROR);
                ce.setConnectorType(connectorProviderType);
                ce.setConnectorID(connectorID);
            }

            String msg = String.format("Error while executing sync job for ConnectorType:%s ID:%d, name:%s, errorCode:%d, errorMessage:%s",
                    connectorProviderType.getName(), connectorID, ce.getConnectorName(), ce.getErrorCode(), ce.getMessage());
            // Failures that need user action are logged as warnings without a stack trace, and all
            // others as errors with the original exception's stack.
            if (ce.isNeedUserAction()) {
                log.warn(msg);
            } else {
                log.error(msg, e);
            }
            // The failure details are stored on the job action before rethrowing, so the job
            // carries them as well as the caller receiving the exception.
            setExecutionStatus(JobStatus.FAILED);
            setErrorCode(ce.getErrorCode());
            setErrorMessage(ce.getMessage());
            throw ce;
        }
    }
}

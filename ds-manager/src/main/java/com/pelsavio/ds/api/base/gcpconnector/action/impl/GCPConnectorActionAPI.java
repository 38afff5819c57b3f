/*
 * Serves the GCP connector action endpoints by delegating to ConnectorManager with provider
 * GOOGLE. Both endpoints read the UserContext from a request attribute and check first that the
 * connector exists, turning a not-found cause into a 404. Create passes the action to save, which
 * starts a sync job for the SYNCHRONIZE type. Describe fetches the job with get and confirms that
 * the job's objectID equals the connector ID. Both endpoints map the resulting job to a
 * GCPConnectorAction through convert.
 */
package com.pelsavio.ds.api.base.gcpconnector.action.impl;

import com.dranotix.persistence1.exceptions.ObjectNotFoundSQLException;
import com.pelsavio.ds.api.API;
import com.pelsavio.ds.api.APIPlugin;
import com.pelsavio.ds.api.base.gcpconnector.action.contract.IGCPConnectorActionAPI;
import com.pelsavio.ds.api.base.gcpconnector.action.objects.GCPConnectorAction;
import com.pelsavio.ds.api.exceptions.BadRequestException;
import com.pelsavio.ds.api.exceptions.NotFoundException;
import com.pelsavio.ds.connector.common.ConnectorManager;
import com.pelsavio.ds.connector.common.ConnectorProviderType;
import com.pelsavio.ds.connector.common.job.IConnectorJob;
import com.pelsavio.ds.connector.common.job.JobStatus;
import com.pelsavio.ds.connector.common.job.JobType;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.UserContext;

import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

public class GCPConnectorActionAPI extends API<Integer> implements IGCPConnectorActionAPI {

    public GCPConnectorActionAPI() {
        super(null);
    }

    @Override
    public GCPConnectorAction createGCPConnectorAction(HttpServletRequest request,
                                                        Integer gcpConnectorID,
                                                        GCPConnectorAction requestGCPConnectorAction) throws Exception{
        // The context comes from the request attribute and is passed unchanged to every
        // ConnectorManager call below.
        UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
        // A missing body is rejected with a 400 before any connector lookup happens.
        if (Objects.isNull(requestGCPConnectorAction)) {
            throw new BadRequestException();
        }

        // The existence check runs before save, so a missing connector yields a 404 rather than
        // whatever the sync call would raise.
        checkConnectorExisted(gcpConnectorID, context);

        return save(gcpConnectorID, requestGCPConnectorAction, context);
    }

    @Override
    public GCPConnectorAction describeGCPConnectorAction(HttpServletRequest request, Integer gcpConnectorID, Long actionID) throws Exception {
        UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");

        // The connector is checked before the job is fetched, so an unknown connector gives a 404
        // even when the action ID exists.
        checkConnectorExisted(gcpConnectorID, context);

        IConnectorJob getConnectorJob = get(context, actionID);

        Integer connectorIDFromJob;
        // A job whose objectID is missing or not numeric is logged and rejected with a 400.
        try{
            connectorIDFromJob = Integer.valueOf(getConnectorJob.getObjectID());
        }catch(NumberFormatException | NullPointerException e){
            log.error("The objectID in connectorJob cannot be parsed to integer.", e);
            throw new BadRequestException();
        }

        // This is the ownership check. For example, a request on connector 7 for a job whose
        // objectID is 9 fails with the wrongOwner message.
        if(!connectorIDFromJob.equals(gcpConnectorID)){
            throw new BadRequestException(new Resource(APIPlugin.NAMESPACE, "error.connectors.action.type.wrongOwner"));
        }

        return convert(getConnectorJob);
    }

    private GCPConnectorAction save(Integer gcpConnectorID, GCPConnectorAction newAction, Context context) throws Exception {
        // A null type is rejected with a 400 before ConnectorManager is called.
        if (newAction.getType() == null) {
            throw new BadRequestException(new Resource(APIPlugin.NAMESPACE, "error.connectors.action.type.cannotBeBlank"));
        }

        IConnectorJob result = null;
        try{
            // Only SYNCHRONIZE starts a job. For any other type, result stays null and the request
            // ends in the NotFoundException below.
            if(GCPConnectorAction.GCPConnectorActionType.SYNCHRONIZE.equals(newAction.getType())){
                result = ConnectorManager.syncConnector(ConnectorProviderType.GOOGLE, gcpConnectorID, context);
            }
        } catch (Exception ex) {
            // The failure is logged at debug level and rethrown unchanged, so the caller sees the
            // original exception.
            log.debug("Unable to create gcpconnector action.", ex);
            throw ex;
        }
        if (Objects.isNull(result)) {
            throw new NotFoundException();
        }
        return convert(result);
    }

    private IConnectorJob get(UserContext context, Long gcpConnectorJobID) throws Exception {
        // A null action ID is rejected with a 400 before the lookup.
        if (Objects.isNull(gcpConnectorJobID)) {
            throw new BadRequestException();
        }
        IConnectorJob getConnectorJob;
        try{
            getConnectorJob = ConnectorManager.getConnectorJob(ConnectorProviderType.GOOGLE, gcpConnectorJobID, context);
        } catch (Exception ex) {
            log.debug("Unable to get gcpconnector action.", ex);
            throw ex;
        }
        // A job that the manager returns as null becomes a 404.
        if (Objects.isNull(getConnectorJob)) {
            throw new NotFoundException();
        }

        return getConnectorJob;
    }

    /**
     * Turns a job into its API form by comparing its type and status codes with the JobType and
     * JobStatus codes. A job type other than CONNECTOR_FULL_SYNC leaves the type null, and a
     * status outside the four listed codes leaves the status null.
     */
    private GCPConnectorAction convert(IConnectorJob connectorJob){
        GCPConnectorAction.GCPConnectorActionType actionType = null;
        if(JobType.CONNECTOR_FULL_SYNC.getTypeCode().equals(connectorJob.getJobType())){
            actionType = GCPConnectorAction.GCPConnectorActionType.SYNCHRONIZE;
        }
        GCPConnectorAction.GCPConnectorActionStatus actionStatus = null;
        if(JobStatus.SUBMITTED.getStatusCode().equals(connectorJob.getStatus())){
            actionStatus = GCPConnectorAction.GCPConnectorActionStatus.SUBMITTED;
        } else if(JobStatus.RUNNING.getStatusCode().equals(connectorJob.getStatus())){
            actionStatus = GCPConnectorAction.GCPConnectorActionStatus.RUNNING;
        } else if(JobStatus.SUCCESS.getStatusCode().equals(connectorJob.getStatus())){
            actionStatus = GCPConnectorAction.GCPConnectorActionStatus.SUCCESS;
        } else if(JobStatus.FAILED.getStatusCode().equals(connectorJob.getStatus())){
            actionStatus = GCPConnectorAction.GCPConnectorActionStatus.FAILED;
        }

        GCPConnectorAction googlConnectorAction = new GCPConnectorAction()
                .withID(connectorJob.getConnectorJobID())
                .withType(actionType)
                .withStatus(actionStatus);
        // The submitted time is set only when the job has a submit date; otherwise it stays unset
        // in the response.
        if(connectorJob.getSubmitDate() != null){
            googlConnectorAction.withSubmittedTime(connectorJob.getSubmitDate().getTime());
        }

        return googlConnectorAction;
    }

    private void checkConnectorExisted(Integer gcpConnectorID, UserContext context) throws Exception {
        // A null connector ID is rejected with a 400 before the manager is asked.
        if (gcpConnectorID == null) {
            throw new BadRequestException();
        }

        try {
            // The returned connector is discarded. The call is made only for the exception it
            // throws when the connector cannot be loaded.
            ConnectorManager.getConnector(ConnectorProviderType.GOOGLE, gcpConnectorID, context);
        } catch (Exception ex) {
            // Only a failure whose cause is ObjectNotFoundSQLException becomes a 404. Any other
            // failure is logged as a warning and rethrown as is.
            if (ex.getCause() instanceof ObjectNotFoundSQLException) {
                log.debug("The gcpconnector does not exist with ID: " + gcpConnectorID, ex);
                throw new NotFoundException();
            } else {
                log.warn("Failed to get gcpconnector with ID: " + gcpConnectorID, ex);
                throw ex;
            }
        }
    }
}

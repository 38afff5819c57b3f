/*
 * Serves the vCenter connector action endpoints by turning each action into a scheduler job. Both
 * methods take the UserContext from a request attribute, check their inputs, and load the
 * connector through getVirtualObject before touching any job. Creating a synchronize action builds
 * a virtual-synchronization job for the connector's host group. Describing an action looks that
 * job up again by job ID, host group and job type. The job ID is returned as the action ID, and
 * convertStatus derives the action's status from the job's dates and failure count.
 */
package com.pelsavio.ds.api.base.vcenterconnector.action.impl;

import com.dranotix.manager.core.db.ManagerJob;
import com.dranotix.manager.core.db.ManagerJobPeer;
import com.dranotix.manager.core.db.Virtual;
import com.dranotix.manager.core.db.VirtualPeer;
import com.dranotix.manager.core.scheduler.ManagerJobBuilder;
import com.dranotix.manager.core.scheduler.ManagerJobs;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.dranotix.persistence1.exceptions.ObjectNotFoundSQLException;
import com.pelsavio.ds.api.API;
import com.pelsavio.ds.api.APIPlugin;
import com.pelsavio.ds.api.base.vcenterconnector.action.contract.IVCenterConnectorActionAPI;
import com.pelsavio.ds.api.base.vcenterconnector.action.objects.VCenterConnectorAction;
import com.pelsavio.ds.api.base.vcenterconnector.action.objects.VCenterConnectorAction.VCenterConnectorActionStatus;
import com.pelsavio.ds.api.base.vcenterconnector.action.objects.VCenterConnectorAction.VCenterConnectorActionType;
import com.pelsavio.ds.api.exceptions.BadRequestException;
import com.pelsavio.ds.api.exceptions.NotFoundException;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.UserContext;

import java.util.List;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

public class VCenterConnectorActionAPI extends API<Integer>
        implements IVCenterConnectorActionAPI {
    public VCenterConnectorActionAPI() {
        super(null);
    }

    @Override
    public VCenterConnectorAction createVCenterConnectorAction(
            HttpServletRequest request, Integer virtualID,
            VCenterConnectorAction actionReq) throws Exception {
        // The UserContext provides the database connections and is also handed to the job builder.
        UserContext context = (UserContext) request
                .getAttribute("com.pelsavio.ds.api.UserContext");

        if ((Objects.isNull(actionReq)) || (virtualID == null)) {
            throw new BadRequestException();
        }

        // This check is separate from the one above so that a missing type returns a specific
        // error resource rather than a bare 400.
        if (actionReq.getType() == null) {
            throw new BadRequestException(new Resource(APIPlugin.NAMESPACE,
                    "error.connectors.action.type.cannotBeBlank"));
        }

        // Loading the connector first means an unknown virtualID fails with 404 before any job is
        // created.
        Virtual vc = getVirtualObject(virtualID, context);

        if (VCenterConnectorActionType.SYNCHRONIZE
                .equals(actionReq.getType())) {
            // The job's object ID is the connector's host group ID, not virtualID, and
            // describeVCenterConnectorAction filters on the same value, so the two must change
            // together.
            ManagerJobBuilder jobBuilder = new ManagerJobBuilder(
                    ManagerJobs.Type.VIRTUAL_SYNCHRONIZATION).setObjectID(vc
                    .getHostGroupID());
            ManagerJob job = jobBuilder.createManagerJob(context);

            VCenterConnectorAction result = new VCenterConnectorAction();
            result.setType(VCenterConnectorActionType.SYNCHRONIZE);
            // The job ID becomes the action ID that a later describe call looks up.
            result.setId(job.getManagerJobID());
            result.setStatus(convertStatus(job));
            result.setSubmittedTime(job.getCreateDate().getTime());
            return result;
        }
        // Any type other than SYNCHRONIZE, the only constant the enum defines, ends here with a
        // 400.
        throw new BadRequestException();
    }

    @Override
    public VCenterConnectorAction describeVCenterConnectorAction(
            HttpServletRequest request, Integer virtualID, Long actionID)
            throws Exception {
        UserContext context = (UserContext) request
                .getAttribute("com.pelsavio.ds.api.UserContext");

        if ((virtualID == null) || (actionID == null)) {
            throw new BadRequestException();
        }

        Virtual vc = getVirtualObject(virtualID, context);

        try (T0Connection connection = context.beginT0Connection()) {
            Criteria crit = new Criteria();
            // All three conditions must match, so a job ID under another host group, or a job of
            // another type, returns no rows. For example, action 57 created for connector 3 is not
            // found under connector 4 unless both connectors share a host group.
            crit.where(new Where(ManagerJob.MANAGERJOBID, actionID));
            crit.where(Where.AND, new Where(ManagerJob.OBJECTID, vc.getHostGroupID()));
            crit.where(Where.AND,
                    new Where(ManagerJob.TYPE, ManagerJobs.Type.VIRTUAL_SYNCHRONIZATION.getInt()));
            List<ManagerJob> jobs = ManagerJobPeer.doSelect(crit, connection);
            
            if (jobs.size() == 0) {
                throw new NotFoundException();
            }
            
            VCenterConnectorAction result = new VCenterConnectorAction();
            ManagerJob job = jobs.get(0);
            result.setType(VCenterConnectorActionType.SYNCHRONIZE);
            result.setId(job.getManagerJobID());
            result.setStatus(convertStatus(job));
            result.setSubmittedTime(job.getCreateDate().getTime());
            return result;
        } catch (Exception ex) {
            // The NotFoundException raised above also passes through this handler, so a missing
            // action is logged at warn level and then rethrown unchanged.
            log.warn(
                    "Failed to describe the action of the vCenter connector with ID: "
                            + virtualID, ex);
            throw ex;
        }
    }

    /**
     * With a completed date, a failure count of 0 gives SUCCESS and any other count, such as 2,
     * gives FAILED. Without a completed date, an own date gives RUNNING. A job with neither date
     * stays SUBMITTED.
     */
    private VCenterConnectorActionStatus convertStatus(ManagerJob job) {
        VCenterConnectorActionStatus actionStatus = VCenterConnectorActionStatus.SUBMITTED;
        if (job.getCompletedDate() != null) {
            if (job.getFailedCount() == 0) {
                actionStatus = VCenterConnectorActionStatus.SUCCESS;
            } else {
                actionStatus = VCenterConnectorActionStatus.FAILED;
            }
        } else {
            if (job.getOwnDate() != null) {
                actionStatus = VCenterConnectorActionStatus.RUNNING;
            }
        }
        return actionStatus;
    }

    /**
     * The connection is closed before the outer catch runs, so the catch also sees errors from
     * opening or closing it. An ObjectNotFoundSQLException becomes a NotFoundException logged at
     * debug level. Any other exception is logged at warn level and rethrown unchanged.
     */
    private Virtual getVirtualObject(Integer virtualID, UserContext context)
            throws Exception {
        Virtual vc = null;
        try {
            try (TNConnection connection = context.beginConnection()) {
                vc = VirtualPeer.retrieveByPK(virtualID, connection);
            }
        } catch (Exception ex) {
            if (ex instanceof ObjectNotFoundSQLException) {
                log.debug(
                        "The vCenter connector does not exist with ID: "
                                + virtualID, ex);
                throw new NotFoundException();
            } else {
                log.warn(
                        "Failed to get vCenter connector with ID: " + virtualID,
                        ex);
                throw ex;
            }
        }
        return vc;
    }
}

/*
 * Periodically decides whether to queue one container image action update job, and registers
 * itself with the job framework through a nested factory. On each run, lookForJobsToSpool returns
 * early if a job of this type is still uncompleted. It then asks ContainerControlImageUtilities
 * whether an update is needed, and only then spools a job through ManagerJobBuilder. The run
 * interval comes from a hidden system setting. The lock, scheduler type and manager job type share
 * one id, so the factory's getters and the scheduler's own lookups agree.
 */
package com.pelsavio.ds.containercontrol.scheduler.jobschedulers;

import com.dranotix.manager.core.db.Locks;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.scheduler.ManagerJobBuilder;
import com.dranotix.manager.core.scheduler.ManagerJobs;
import com.dranotix.manager.core.scheduler.jobschedulers.IJobSchedulerFactory;
import com.dranotix.manager.core.scheduler.jobschedulers.IPluggableJobScheduler;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.dranotix.manager.core.scheduler.jobschedulers.JobSchedulerDistributedSpooling;
import com.pelsavio.ds.containercontrol.ContainerControlPluginConstants;
import com.pelsavio.ds.containercontrol.db.settings.ContainerControlSettingHidden;
import com.pelsavio.ds.containercontrol.util.ContainerControlImageUtilities;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;

import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ContainerControlImageActionUpdateJobScheduler extends JobSchedulerDistributedSpooling{
    /**
     * All three ids are equal here. getLookingForJobsLockInstance and getType both resolve through
     * JOB_SCHEDULER_TYPE_ID, so changing one id alone would make the lock the factory reports
     * differ from the one the scheduler looks up.
     */
    protected static final String LOCK_INSTANCE_DESCRIPTOR = "CCTRL_IMAGE_ACTION_UPDATE_THREAD";
    protected static final int LOCK_INSTANCE_ID = 10200;

    protected static final String JOB_SCHEDULER_TYPE_DESCRIPTOR = "CCTRL_IMAGE_ACTION_UPDATE";
    protected static final int JOB_SCHEDULER_TYPE_ID = 10200;

    protected static final String MANAGER_JOB_TYPE_DESCRIPTOR = "CCTRL_IMAGE_ACTION_UPDATE";
    protected static final int MANAGER_JOB_TYPE_ID = 10200;

    protected static final Resource MANAGER_JOB_SYSTEM_INFORMATION_RESOURCE = new Resource(ContainerControlPluginConstants.NAMESPACE, "systemInformation.jobType.cctrlImageActionUpdate");

    
    private static final long serialVersionUID = 1L;
    
    protected static final Log log = LogFactory.getLog(ContainerControlImageActionUpdateJobScheduler.class);

    @Override
    public boolean isForT0Job() {
        return false;
    }

    @Override
    public Locks.LockInstance getLookingForJobsLockInstance() {
        return Locks.LockInstance.getLockInstance(JOB_SCHEDULER_TYPE_ID);
    }

    @Override
    protected void lookForJobsToSpool(Context objectContext) throws SQLException {
        // Counting uncompleted jobs of this same type keeps a new job from being spooled while an
        // earlier one is still queued or running.
        int uncompletedJobCount = ManagerJobs.getUncompletedJobsCount(ManagerJobs.Type.fromDatabaseValue(JOB_SCHEDULER_TYPE_ID), null, objectContext);

        if (uncompletedJobCount > 0){
            return;
        }
        
        // This check comes after the count, so the utility call is skipped whenever a job is
        // already pending. If it reports no work, the run ends without spooling.
        boolean needtoUpdateImageAction = ContainerControlImageUtilities.isUpdateImageActionNeeded(objectContext);
        if(!needtoUpdateImageAction){
            return;
        }

        // The builder is typed by the scheduler id converted to a manager job type. spool receives
        // this scheduler and the same context used for the checks above.
        ManagerJobBuilder managerJobBuilder = new ManagerJobBuilder(ManagerJobs.Type.fromDatabaseValue(JOB_SCHEDULER_TYPE_ID));
        managerJobBuilder.spool(this, objectContext);
    
    }
    
    @Override
    public JobScheduler.Type getType() {
        return JobScheduler.Type.fromDatabaseValue(JOB_SCHEDULER_TYPE_ID);
    }

    @Override
    public long runFrequencyInMinutesOverride(ILimitedContext context) {
        // The period is stored as an int setting and widened to the long this method returns. It
        // is looked up on each call rather than held in a field.
        return Settings.loadSystemSettingAsInt(ContainerControlSettingHidden.defaultImageUpdateSchedulerPeriod, context);
    }

    /**
     * The framework uses this factory to create the scheduler and to learn its lock, scheduler
     * type, job type and display resource. Each getter returns one of the outer class's constants.
     */
    static public class ContainerControlImageActionUpdateJobSchedulerFactory implements IJobSchedulerFactory, IPluggableJobScheduler {
        @Override
        public JobScheduler getJobScheduler() {
            // Each call returns a new scheduler instance.
            return new ContainerControlImageActionUpdateJobScheduler();
        }

        @Override
        public String getLockInstanceDescriptor() {
            return LOCK_INSTANCE_DESCRIPTOR;
        }

        @Override
        public int getLockInstanceId() {
            return LOCK_INSTANCE_ID;
        }

        @Override
        public String getJobSchedulerTypeDescriptor() {
            return JOB_SCHEDULER_TYPE_DESCRIPTOR;
        }

        @Override
        public int getJobSchedulerTypeId() {
            return JOB_SCHEDULER_TYPE_ID;
        }

        @Override
        public String getManagerJobTypeDescriptor() {
            return MANAGER_JOB_TYPE_DESCRIPTOR;
        }

        @Override
        public int getManagerJobTypeId() {
            return MANAGER_JOB_TYPE_ID;
        }

        @Override
        public Resource getManagerJobResource() {
            return MANAGER_JOB_SYSTEM_INFORMATION_RESOURCE;
        }

    }
}

/*
 * Watches whether the node currently set for registry scanner communication can still be used, and
 * queues a recovery job when it cannot. lookForJobsToSpool skips the check while a job of this
 * type is uncompleted. Otherwise it opens a T0 connection and asks RegistryScannerNodeUtilities
 * whether the current node setting is valid. If it is not, it logs a warning and spools one job
 * after the connection is closed. The check interval comes from a hidden system setting, and the
 * nested factory registers the scheduler under its shared id.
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
import com.pelsavio.ds.containercontrol.util.RegistryScannerNodeUtilities;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.T0Connection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RegistryScannerNodeRecoveryJobScheduler extends JobSchedulerDistributedSpooling {

    protected static final String LOCK_INSTANCE_DESCRIPTOR = "CCTRL_REGISTRY_SCANNER_NODE_RECOVERY_THREAD";
    /**
     * Lock, scheduler type and manager job type share this id. The lock lookup uses
     * JOB_SCHEDULER_TYPE_ID, so the three must change together.
     */
    protected static final int LOCK_INSTANCE_ID = 10201;

    protected static final String JOB_SCHEDULER_TYPE_DESCRIPTOR = "CCTRL_REGISTRY_SCANNER_NODE_RECOVERY";
    protected static final int JOB_SCHEDULER_TYPE_ID = 10201;

    protected static final String MANAGER_JOB_TYPE_DESCRIPTOR = "CCTRL_REGISTRY_SCANNER_NODE_RECOVERY";
    protected static final int MANAGER_JOB_TYPE_ID = 10201;

    protected static final Resource MANAGER_JOB_SYSTEM_INFORMATION_RESOURCE = new Resource(ContainerControlPluginConstants.NAMESPACE, "systemInformation.jobType.cctrlRegistryScannerNodeRecovery");

    
    private static final long serialVersionUID = 1L;
    
    protected final static Log log = LogFactory.getLog(RegistryScannerNodeRecoveryJobScheduler.class);

    @Override
    public boolean isForT0Job() {
        // The job scheduler is created for deciding whether to set the backup node as the current node if the current node is invalid.
        // Since the current node could be the node in the T0 node, we need to use T0 connection to load the current node setting. 
        return true;
    }

    @Override
    public Locks.LockInstance getLookingForJobsLockInstance() {
        return Locks.LockInstance.getLockInstance(JOB_SCHEDULER_TYPE_ID);
    }

    @Override
    protected void lookForJobsToSpool(Context objectContext) throws Exception {
        // A second recovery job is not queued while one is still pending, so several invalid
        // checks before that job completes produce only one job.
        int uncompletedJobCount = ManagerJobs.getUncompletedJobsCount(ManagerJobs.Type.fromDatabaseValue(JOB_SCHEDULER_TYPE_ID), null, objectContext);

        if (uncompletedJobCount > 0){
            return;
        }
        
        // This flag carries the validity result out of the try block, so the T0 connection is
        // closed before the job is spooled through objectContext.
        boolean jobNeeded = false;
        try (T0Connection t0Connection = objectContext.beginT0Connection();){
            // The guard skips building the debug message when debug logging is off.
            if (log.isDebugEnabled()) {
                log.debug("Checking if current node setting is able to be used for RegistryScanner communication.");
            }
            if (!RegistryScannerNodeUtilities.isCurrentNodeSettingValid(t0Connection)) {
                // This warning is repeated on every run that finds the setting invalid and no
                // recovery job pending.
                log.warn("Current node setting for Registry Scanner communication is invalid. Try to find a backup node.");
                jobNeeded = true;
            }
        }
        
        if (jobNeeded) {
            ManagerJobBuilder managerJobBuilder = new ManagerJobBuilder(ManagerJobs.Type.fromDatabaseValue(JOB_SCHEDULER_TYPE_ID));
            // Exactly one job is spooled here, and only when the current node setting was found
            // invalid.
            managerJobBuilder.spool(this, objectContext);
        }
    }
    
    @Override
    public JobScheduler.Type getType() {
        return JobScheduler.Type.fromDatabaseValue(JOB_SCHEDULER_TYPE_ID);
    }
    
    /**
     * The interval in minutes is read from a hidden int setting on each call and widened to long.
     */
    public long runFrequencyInMinutesOverride(ILimitedContext context) {
        return Settings.loadSystemSettingAsInt(ContainerControlSettingHidden.defaultRegistryScannerNodeRecoverySchedulerPeriod, context);
    }

    /**
     * Factory the framework uses to build this scheduler and read its lock, type ids and display
     * resource. Each getter returns an outer constant.
     */
    static public class RegistryScannerNodeRecoveryJobSchedulerFactory implements IJobSchedulerFactory, IPluggableJobScheduler {
        @Override
        public JobScheduler getJobScheduler() {
            // Each call returns a new scheduler instance.
            return new RegistryScannerNodeRecoveryJobScheduler();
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
            // The display resource for this job type, with its key under systemInformation.jobType
            // in the plugin namespace.
            return MANAGER_JOB_SYSTEM_INFORMATION_RESOURCE;
        }

    }
}

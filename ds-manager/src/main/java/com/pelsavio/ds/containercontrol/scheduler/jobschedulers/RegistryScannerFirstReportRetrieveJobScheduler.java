/*
 * Spools a job when some registry scanners have not yet delivered their first report, at an
 * interval taken from a hidden system setting. lookForJobsToSpool returns early while a job of
 * this type is still uncompleted. Otherwise it opens a connection and selects RegistryScanner rows
 * whose FirstReportReceived column is false. If that list is not empty, it spools one job through
 * ManagerJobBuilder, so one job covers however many scanners are waiting. The nested factory hands
 * the framework this scheduler and the ids and resource it is registered under.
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
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.containercontrol.ContainerControlPluginConstants;
import com.pelsavio.ds.containercontrol.db.RegistryScanner;
import com.pelsavio.ds.containercontrol.db.RegistryScannerPeer;
import com.pelsavio.ds.containercontrol.db.settings.ContainerControlSettingHidden;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNConnection;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RegistryScannerFirstReportRetrieveJobScheduler extends JobSchedulerDistributedSpooling{
    protected static final String LOCK_INSTANCE_DESCRIPTOR = "CCTRL_REGISTRY_SCANNER_RETRIEVE_FIRST_REPORT_THREAD";
    /**
     * One id serves as the lock, scheduler type and manager job type.
     * getLookingForJobsLockInstance resolves the lock through JOB_SCHEDULER_TYPE_ID, so the three
     * must stay equal for the factory and scheduler to name the same lock.
     */
    protected static final int LOCK_INSTANCE_ID = 10203;

    protected static final String JOB_SCHEDULER_TYPE_DESCRIPTOR = "CCTRL_REGISTRY_SCANNER_RETRIEVE_FIRST_REPORT";
    protected static final int JOB_SCHEDULER_TYPE_ID = 10203;

    protected static final String MANAGER_JOB_TYPE_DESCRIPTOR = "CCTRL_REGISTRY_SCANNER_RETRIEVE_FIRST_REPORT";
    protected static final int MANAGER_JOB_TYPE_ID = 10203;

    protected static final Resource MANAGER_JOB_SYSTEM_INFORMATION_RESOURCE = new Resource(ContainerControlPluginConstants.NAMESPACE, "systemInformation.jobType.cctrlRegistryScannerFirstReportReterieve");

    
    private static final long serialVersionUID = 1L;
    
    protected static final Log log = LogFactory.getLog(RegistryScannerNodeRecoveryJobScheduler.class);

    @Override
    protected void lookForJobsToSpool(Context objectContext) throws Exception {
        // While a job of this type is pending or running, nothing new is queued and the database
        // query below is skipped.
        int uncompletedJobCount = ManagerJobs.getUncompletedJobsCount(ManagerJobs.Type.fromDatabaseValue(JOB_SCHEDULER_TYPE_ID), null, objectContext);
        if (uncompletedJobCount > 0){
            return;
        }
        
        // This flag carries the query result out of the try block, so the connection is closed
        // before the job is spooled through objectContext.
        boolean jobNeeded = false;
        // check for scanners that have not sent their first report yet
        try (TNConnection connection = objectContext.beginConnection();) {
            Criteria criteria = new Criteria();
            // Only rows whose FirstReportReceived equals FALSE match. For example, two waiting
            // scanners and five that have reported give a two-element list, which is enough to set
            // jobNeeded.
            criteria.where(new Where("FirstReportReceived", Where.EQUAL, Types.BOOLEAN, Boolean.FALSE));
            // Only whether the list is empty is used here; the matched scanners are not handed to
            // the job. An empty list leaves jobNeeded false and the run ends.
            List<RegistryScanner> scannerList = RegistryScannerPeer.doSelect(criteria, connection);
            if (!scannerList.isEmpty()) {
                jobNeeded = true;
            }
        }
        if (jobNeeded) {
            // One job is spooled per run, whether one scanner matched or many.
            ManagerJobBuilder managerJobBuilder = new ManagerJobBuilder(ManagerJobs.Type.fromDatabaseValue(JOB_SCHEDULER_TYPE_ID));
            managerJobBuilder.spool(this, objectContext);
        }
    }

    @Override
    public long runFrequencyInMinutesOverride(ILimitedContext context) {
        // The interval in minutes comes from a hidden int setting, read on each call and widened
        // to long.
        return Settings.loadSystemSettingAsInt(ContainerControlSettingHidden.defaultRegistryScannerReterieveFirstReportSchedulerPeriod, context);
    }

    @Override
    public JobScheduler.Type getType() {
        return JobScheduler.Type.fromDatabaseValue(JOB_SCHEDULER_TYPE_ID);
    }

    @Override
    public Locks.LockInstance getLookingForJobsLockInstance() {
        // The lock is resolved by the scheduler type id, which equals LOCK_INSTANCE_ID in this
        // class.
        return Locks.LockInstance.getLockInstance(JOB_SCHEDULER_TYPE_ID);
    }

    /**
     * Factory the framework uses to build this scheduler and read its ids. Each getter returns an
     * outer constant, and getJobScheduler returns a new instance on every call.
     */
    static public class RegistryScannerFirstReportRetrieveJobSchedulerFactory implements IJobSchedulerFactory, IPluggableJobScheduler {
        @Override
        public JobScheduler getJobScheduler() {
            return new RegistryScannerFirstReportRetrieveJobScheduler();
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

package com.dranotix.manager.webclient.scheduler.jobschedulers;

import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.TenantCacheFacade;
import com.dranotix.manager.core.db.Locks;
import com.dranotix.manager.core.db.Tenant;
import com.dranotix.manager.core.db.TenantPeer;
import com.dranotix.manager.core.scheduler.ManagerJobBuilder;
import com.dranotix.manager.core.scheduler.ManagerJobs;
import com.dranotix.manager.core.scheduler.jobschedulers.IJobSchedulerFactory;
import com.dranotix.manager.core.scheduler.jobschedulers.IPluggableJobScheduler;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.dranotix.manager.core.scheduler.jobschedulers.JobSchedulerDistributedSpooling;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.T0Transaction;
import com.pelsavio.ds.platform.objects.mt.TenantState;
import com.pelsavio.manager.mt.TenantSchemaCreationLocker;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A JobScheduler that spools jobs used to initialize cached tenants.
 *
 */
@SuppressWarnings(value="SE_TRANSIENT_FIELD_NOT_RESTORED")
public class TenantInitializationJobScheduler extends JobSchedulerDistributedSpooling {

    private static final long serialVersionUID = 1L;
    protected static final Log log = LogFactory.getLog(TenantInitializationJobScheduler.class);

    /**
     * Supplies the descriptors and ids under which this scheduler, its lock and its job type are
     * registered.
     */
    public static class TenantInitializationJobSchedulerFactory implements IJobSchedulerFactory, IPluggableJobScheduler {
        /**
         * Implementation of the {@link com.dranotix.manager.core.scheduler.jobschedulers.IJobSchedulerFactory IJobSchedulerFactory} interface.
         */
        public JobScheduler getJobScheduler() {
            return new TenantInitializationJobScheduler();
        }

        public String getLockInstanceDescriptor() {
            return LOCK_INSTANCE_DESCRIPTOR;
        }

        public int getLockInstanceId() {
            return LOCK_INSTANCE_ID;
        }

        public String getJobSchedulerTypeDescriptor() {
            return JOB_SCHEDULER_TYPE_DESCRIPTOR;
        }

        public int getJobSchedulerTypeId() {
            return JOB_SCHEDULER_TYPE_ID;
        }

        public String getManagerJobTypeDescriptor() {
            return MANAGER_JOB_TYPE_DESCRIPTOR;
        }

        public int getManagerJobTypeId() {
            return MANAGER_JOB_TYPE_ID;
        }

        public Resource getManagerJobResource() {
            return MANAGER_JOB_SYSTEM_INFORMATION_RESOURCE;
        }

    }

    protected static final String LOCK_INSTANCE_DESCRIPTOR = "TENANT_INITIALIZATION_JOBSCHEDULER_LOCK";
    /**
     * The factory and getLookingForJobsLockInstance both use this id, so they refer to the same
     * lock.
     */
    protected static final int LOCK_INSTANCE_ID = 1000;
    protected static final String JOB_SCHEDULER_TYPE_DESCRIPTOR = "TENANT_INITIALIZATION_SCHEDULER";
    /**
     * The scheduler type and job type share the value 9000 but resolve through different types:
     * JobScheduler Type and ManagerJobs.Type.
     */
    protected static final int JOB_SCHEDULER_TYPE_ID = 9000;
    protected static final String MANAGER_JOB_TYPE_DESCRIPTOR = "TENANT_INITIALIZATION_JOB";
    protected static final int MANAGER_JOB_TYPE_ID = 9000;

    protected static final Resource MANAGER_JOB_SYSTEM_INFORMATION_RESOURCE =
        new Resource(CoreNamespace.CNS, "systemInformation.jobType.tenantInitialization");

    private final static long MINUTES_BETWEEN_RUNS = 10;   // 10 Minutes


    @Override
    public boolean isForT0Job() {
        return true;
    }

    @Override
    public Locks.LockInstance getLookingForJobsLockInstance() {
        return Locks.LockInstance.getLockInstance(LOCK_INSTANCE_ID);
    }

    /**
     * Only start the scheduler as long as this a multi-tenant system so that it only runs on
     * systems where it makes sense.
     *
     * @param context - the context to use for querying job details, etc.
     */
    @Override
    public boolean startLookingForJobs(Context context) {
        // On a single-tenant system the scheduler never starts looking for jobs.
        if (!ManagerGlobals.isMultiTenant(context)) {
            return false;
        }
        return super.startLookingForJobs(context);
    }

    /**
     * Overriding method that looks for Tenants that require cache resource creation.
     *
     * @param context - the context to use
     * @throws Exception
     */
    @Override
    public void lookForJobsToSpool(Context context) throws Exception {
        // Purging runs on every pass, even while the schema creation lock is held. Only creation
        // is skipped.
        purgeNecessaryTenants(context);

        // Check whether the schema creation lock is currently held
        TenantSchemaCreationLocker tenantSchemaCreationLocker = TenantSchemaCreationLocker.getInstance();
        // A null locker is treated the same as an unheld lock.
        if (tenantSchemaCreationLocker == null || (tenantSchemaCreationLocker.getSchemaCreateLock() == null)) {

            // If the lock isn't held, go ahead and look for requires init tenants
            createNecessaryRequiresInitTenants(context);
            // Replenishing runs first, so any tenants it leaves in the requires-initialization
            // state are spooled in this same pass.
            createJobsForRequiresInitTenants(context);

        } else {

            // While the lock is held, skip creating new cached tenants
            log.info("Skipping cached tenant creation due to TenantSchemaCreationLocker being locked");
        }
    }

    /**
     * Gets the TenantCacheFacade to use for this tenant cache-able application.
     *
     * @return - The TenantCacheFacade
     * @throws SQLException
     */
    protected TenantCacheFacade getTenantCache() throws SQLException {
        return TenantCacheFacade.getFacade();
    }

    /**
     * Purge any tenants currently in initializing state for too long.
     *
     * @param context
     * @throws Exception
     */
    protected void purgeNecessaryTenants(Context context) throws Exception {
        TenantCacheFacade tenantCache = getTenantCache();
        T0Transaction transaction = null;
        try {
            // If anything fails before the commit, the rollback in finally discards the purge.
            transaction = context.beginT0Transaction();
            tenantCache.purgeStuckInitializingTenants(transaction);
            context.commit(transaction);
        } finally {
            context.rollback(transaction);
        }
    }

    /**
     * Populate the cache with tenants requiring creation.
     *
     * @throws Exception
     */
    public void createNecessaryRequiresInitTenants(Context context) throws Exception {
        // The transaction is closed by try-with-resources whether or not the commit is reached.
        // The exception is rethrown unchanged.
        try (T0Transaction t0Transaction = context.beginT0Transaction()) {

            TenantCacheFacade tenantCache = getTenantCache();
            tenantCache.replenishCache(t0Transaction);

            context.commit(t0Transaction);
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Responsible for creating the Job Spools for Resources which are waiting for
     * cache tenant pre-creation.
     */
    protected int createJobsForRequiresInitTenants(Context context) throws Exception {

        List<Tenant> resourcePendingTenantIDs = getRequiresResourceCreationTenants(context);

        if (resourcePendingTenantIDs != null && !resourcePendingTenantIDs.isEmpty()) {
            log.info("About to spool " + resourcePendingTenantIDs.size() + " jobs to initialize new tenants with IDs: " + resourcePendingTenantIDs);
            for (Tenant tenant : resourcePendingTenantIDs) {
                // One job is spooled per tenant. The tenant id is the object id and the tenant's
                // cache key is passed as flags.
                new ManagerJobBuilder(ManagerJobs.Type.fromDatabaseValue(MANAGER_JOB_TYPE_ID)).setObjectID(tenant.getTenantID()).setFlags(tenant.getCacheKey()).spool(this,
                        context);
            }
            // Returns the number of jobs spooled, or 0 when no tenant needs initialization.
            return resourcePendingTenantIDs.size();
        }

        return 0;
    }

    /**
     * method to return a list of Tenants whose state is cache requires initialization
     * @param context
     * @return
     * @throws SQLException
     */
    public List<Tenant> getRequiresResourceCreationTenants(Context context) throws SQLException {
        // Never returns null. The list is empty when no tenant is in the requires-initialization
        // state.
        List<Tenant> list = new ArrayList<Tenant>();
        T0Connection connection = null;
        try {
            connection = context.beginT0Connection();
            @SuppressWarnings("unchecked")
            List<Tenant> tenants = TenantPeer.doSelect(
                    Tenant.STATE.eq(TenantState.CACHE_REQUIRES_INITIALIZATION.getStateCode()), connection);
            for(Tenant tenant : tenants) {
                list.add(tenant);
            }
        } finally {
            // The connection is closed even when the select throws.
            context.close(connection);
        }
        return list;
    }

    public Type getType() {
        return getTenantInitializationJobSchedulerType();
    }

    public static Type getTenantInitializationJobSchedulerType() {
        // Must resolve from the same id the factory reports, so that getType and the registration
        // agree.
        return Type.fromDatabaseValue(JOB_SCHEDULER_TYPE_ID);
    }

    /**
     * Returns the number of minutes between scheduler runs.
     * See {@link JobScheduler#runFrequencyInMinutesOverride JobScheduler.runFrequencyInMinutesOverride} for details.
     */
    public long runFrequencyInMinutesOverride(ILimitedContext context) {
        // With MINUTES_BETWEEN_RUNS at 10, a pass runs every ten minutes.
        return MINUTES_BETWEEN_RUNS;
    }
}

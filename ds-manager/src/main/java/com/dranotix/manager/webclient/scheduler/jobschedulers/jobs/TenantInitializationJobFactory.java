/*
 * Turns a stored manager job into a TenantInitializationJob: the job's object ID becomes the
 * tenant ID, and the job's flags are rebuilt into the cache key that later supplies the tenant's
 * language and country.
 */
package com.dranotix.manager.webclient.scheduler.jobschedulers.jobs;

import com.dranotix.manager.core.TenantCacheFacade;
import com.dranotix.manager.core.db.ManagerJob;
import com.dranotix.manager.core.scheduler.jobschedulers.IJobFactory;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.Job;
import com.pelsavio.ds.platform.objects.mt.SystemContext;

public class TenantInitializationJobFactory implements IJobFactory {
    public Job createJob(ManagerJob managerJob, SystemContext context) {
        TenantCacheFacade.CacheKey key = new TenantCacheFacade.CacheKey(managerJob.getFlags());
        return new TenantInitializationJob(managerJob.getObjectID(), key, context);
    }
}

package com.dranotix.manager.core.scheduler.jobschedulers;

import com.pelsavio.ds.platform.objects.Resource;

/**
 * The ids and descriptors under which a plug-in's job scheduler, the lock it holds while it looks for
 * jobs, and the manager job type it spools are registered.
 */
public interface IPluggableJobScheduler {

    String getLockInstanceDescriptor();

    int getLockInstanceId();

    String getJobSchedulerTypeDescriptor();

    int getJobSchedulerTypeId();

    String getManagerJobTypeDescriptor();

    int getManagerJobTypeId();

    /**
     * The name shown for the manager job type on the system information screen.
     */
    Resource getManagerJobResource();
}

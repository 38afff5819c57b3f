package com.dranotix.manager.core.scheduler.jobschedulers;

/**
 * What a plug-in registers for one job scheduler: the factory of the scheduler (which also names its
 * ids) and the factory of the jobs it spools.
 */
public class PluggableJobSchedulerData {

    private final IJobSchedulerFactory jobSchedulerFactory;
    private final IPluggableJobScheduler pluggableJobScheduler;
    private final IJobFactory jobFactory;

    public <T extends IJobSchedulerFactory & IPluggableJobScheduler> PluggableJobSchedulerData(T jobSchedulerFactory, IJobFactory jobFactory) {
        if (jobSchedulerFactory == null || jobFactory == null) {
            throw new IllegalArgumentException("A pluggable job scheduler needs both a scheduler factory and a job factory");
        }
        this.jobSchedulerFactory = jobSchedulerFactory;
        this.pluggableJobScheduler = jobSchedulerFactory;
        this.jobFactory = jobFactory;
    }

    public IJobSchedulerFactory getJobSchedulerFactory() {
        return jobSchedulerFactory;
    }

    public IPluggableJobScheduler getPluggableJobScheduler() {
        return pluggableJobScheduler;
    }

    public IJobFactory getJobFactory() {
        return jobFactory;
    }
}

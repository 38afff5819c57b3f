package com.dranotix.manager.core.scheduler.jobschedulers;

/**
 * Makes the job scheduler that a plug-in registers.
 */
public interface IJobSchedulerFactory {

    JobScheduler getJobScheduler();
}

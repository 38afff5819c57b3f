/*
 * Factory that returns a new RegistryScannerWebhookSyncJob for the SystemContext, ignoring the
 * ManagerJob argument.
 */
package com.pelsavio.ds.containercontrol.scheduler.jobschedulers.jobs;

import com.dranotix.manager.core.db.ManagerJob;
import com.dranotix.manager.core.scheduler.jobschedulers.IJobFactory;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.Job;
import com.pelsavio.ds.platform.objects.mt.SystemContext;

public class RegistryScannerWebhookSyncJobFactory implements IJobFactory {

    @Override
    public Job createJob(final ManagerJob managerJob, final SystemContext context) {
        return new RegistryScannerWebhookSyncJob(context);
    }

}

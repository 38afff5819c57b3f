/*
 * Factory that builds a RegistryScannerNodeRecoveryJob for the scheduler. The ManagerJob argument
 * is ignored, and the SystemContext is passed through as the job's context.
 */
package com.pelsavio.ds.containercontrol.scheduler.jobschedulers.jobs;

import com.dranotix.manager.core.db.ManagerJob;
import com.dranotix.manager.core.scheduler.jobschedulers.IJobFactory;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.Job;
import com.pelsavio.ds.platform.objects.mt.SystemContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RegistryScannerNodeRecoveryJobFactory implements IJobFactory {
    protected static final Log log = LogFactory.getLog(RegistryScannerNodeRecoveryJobFactory.class);

    /**
     * Every call returns a new job instance, so no state is carried between runs.
     */
    @Override
    public Job createJob(final ManagerJob managerJob, final SystemContext context) {
        return new RegistryScannerNodeRecoveryJob(context);
    }

}

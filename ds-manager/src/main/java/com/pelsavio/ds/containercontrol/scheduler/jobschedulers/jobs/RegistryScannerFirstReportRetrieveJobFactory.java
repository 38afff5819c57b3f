/*
 * Job factory that ignores the manager job record and creates a
 * RegistryScannerFirstReportRetrieveJob bound to the supplied system context. The job itself
 * chooses which scanners to process.
 */
package com.pelsavio.ds.containercontrol.scheduler.jobschedulers.jobs;

import com.dranotix.manager.core.db.ManagerJob;
import com.dranotix.manager.core.scheduler.jobschedulers.IJobFactory;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.Job;
import com.pelsavio.ds.platform.objects.mt.SystemContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RegistryScannerFirstReportRetrieveJobFactory implements IJobFactory
{
	protected static final Log log = LogFactory.getLog( RegistryScannerNodeRecoveryJobFactory.class );

	@Override
	public Job createJob(ManagerJob in_managerJob, SystemContext in_sysContext)
	{
		return new RegistryScannerFirstReportRetrieveJob(in_sysContext);
	}
}

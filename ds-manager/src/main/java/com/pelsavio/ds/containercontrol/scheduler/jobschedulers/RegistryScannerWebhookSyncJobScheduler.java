/*
 * Spools a registry scanner webhook sync job with a delayed start, skipping the spool while a job
 * of this type is still owned and not completed. While a spooled job waits for its earliest run
 * date, later calls find it not completed and spool nothing, so triggers in quick succession lead
 * to one pending job. Unlike a setting-driven period, runFrequencyInMinutesOverride returns zero
 * and isForT0Job returns true; how those values drive the call timing is up to the framework. The
 * nested factory exposes the lock, scheduler and manager job type constants for registration.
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
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;

import java.time.Instant;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RegistryScannerWebhookSyncJobScheduler extends JobSchedulerDistributedSpooling
{
	protected static final String LOCK_INSTANCE_DESCRIPTOR = "CCTRL_REGISTRY_SCANNER_WEBHOOK_SYNC_THREAD";
	/**
	 * As with the other constants here, the lock, scheduler type and manager job type IDs share
	 * one value, and the factory getters return these same fields.
	 */
	protected static final int LOCK_INSTANCE_ID = 10204;
	protected static final String JOB_SCHEDULER_TYPE_DESCRIPTOR = "CCTRL_REGISTRY_SCANNER_WEBHOOK_SYNC";
	protected static final int JOB_SCHEDULER_TYPE_ID = 10204;
	protected static final String MANAGER_JOB_TYPE_DESCRIPTOR = "CCTRL_REGISTRY_SCANNER_WEBHOOK_SYNC";
	protected static final int MANAGER_JOB_TYPE_ID = 10204;
	protected static final Resource MANAGER_JOB_SYSTEM_INFORMATION_RESOURCE = new Resource( ContainerControlPluginConstants.NAMESPACE, "systemInformation.jobType.cctrlRegistryScannerWebhookSync" );

	private static final long serialVersionUID = 1L;
	protected static final Log log = LogFactory.getLog( RegistryScannerWebhookSyncJobScheduler.class );
	
	@Override
	public boolean isForT0Job()
	{
		return true;
	}

	/**
	 * The guard asks whether a job of this type is owned and not completed, not how many are
	 * uncompleted. If the guard passes, the delay is read and exactly one job is spooled.
	 */
	@Override
	protected void lookForJobsToSpool( Context tn ) throws Exception
	{
		// Do not spool a new job if there is one already spooled
		if( ManagerJobs.isManagerJobOwnedAndNotCompleted(ManagerJobs.Type.fromDatabaseValue(MANAGER_JOB_TYPE_ID), null, tn))
		{
			return;
		}

		// The delay is applied as whole seconds. For example, a value of 30 read at time T gives
		// an earliest run date of T plus 30 seconds, and a value of 0 makes the job eligible at
		// once.
		int delay = Settings.loadSystemSettingAsInt( ContainerControlSettingHidden.defaultRegistryScannerWebhookSyncJobDelay, tn );

		// Date.from turns the computed Instant into the java.util.Date the builder takes. The job
		// is spooled under this scheduler in context tn.
		new ManagerJobBuilder(ManagerJobs.Type.fromDatabaseValue(MANAGER_JOB_TYPE_ID)).setEarliestRunDate( Date.from(Instant.now().plusSeconds(delay))).spool(this, tn);
	}

	@Override
	public JobScheduler.Type getType()
	{
		return JobScheduler.Type.fromDatabaseValue(JOB_SCHEDULER_TYPE_ID);
	}
	
	@Override
	public long runFrequencyInMinutesOverride( ILimitedContext tc )
	{
		// Returns a constant zero instead of reading a period setting.
		return 0;
	}
	
	@Override
	public Locks.LockInstance getLookingForJobsLockInstance()
	{
		return Locks.LockInstance.getLockInstance(LOCK_INSTANCE_ID);
	}
	
	public static class RegistryScannerWebhookSyncJobSchedulerFactory implements IJobSchedulerFactory, IPluggableJobScheduler
	{
		@Override
		public JobScheduler getJobScheduler()
		{
			return new RegistryScannerWebhookSyncJobScheduler();
		}

		@Override
		public String getLockInstanceDescriptor()
		{
			return LOCK_INSTANCE_DESCRIPTOR;
		}

		@Override
		public int getLockInstanceId()
		{
			return LOCK_INSTANCE_ID;
		}

		@Override
		public String getJobSchedulerTypeDescriptor()
		{
			return JOB_SCHEDULER_TYPE_DESCRIPTOR;
		}

		@Override
		public int getJobSchedulerTypeId()
		{
			return JOB_SCHEDULER_TYPE_ID;
		}

		@Override
		public String getManagerJobTypeDescriptor()
		{
			return MANAGER_JOB_TYPE_DESCRIPTOR;
		}

		@Override
		public int getManagerJobTypeId()
		{
			return MANAGER_JOB_TYPE_ID;
		}

		@Override
		public Resource getManagerJobResource()
		{
			return MANAGER_JOB_SYSTEM_INFORMATION_RESOURCE;
		}

	}
}

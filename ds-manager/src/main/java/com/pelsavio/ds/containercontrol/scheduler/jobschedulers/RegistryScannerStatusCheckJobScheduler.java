/*
 * Spools a registry scanner status check job only when none of that type is still uncompleted and
 * at least one registry scanner exists. The scheduling framework calls lookForJobsToSpool while
 * holding the lock instance returned by getLookingForJobsLockInstance. Its period comes from a
 * hidden system setting. The nested factory hands the same constants and a new scheduler instance
 * to the framework for registration, so the IDs and descriptors exposed there match the ones this
 * class resolves.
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
import com.pelsavio.ds.containercontrol.util.RegistryScannerNodeUtilities;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RegistryScannerStatusCheckJobScheduler extends JobSchedulerDistributedSpooling
{
	protected static final String LOCK_INSTANCE_DESCRIPTOR = "CCTRL_REGISTRY_SCANNER_STATUS_CHECK_THREAD";
	/**
	 * The lock, scheduler type and manager job type IDs share one value.
	 * getLookingForJobsLockInstance, getType and the spool logic each resolve their own ID, so
	 * changing one also means checking the factory getter that exposes it.
	 */
	protected static final int LOCK_INSTANCE_ID = 10202;
	protected static final String JOB_SCHEDULER_TYPE_DESCRIPTOR = "CCTRL_REGISTRY_SCANNER_STATUS_CHECK";
	protected static final int JOB_SCHEDULER_TYPE_ID = 10202;
	protected static final String MANAGER_JOB_TYPE_DESCRIPTOR = "CCTRL_REGISTRY_SCANNER_STATUS_CHECK";
	protected static final int MANAGER_JOB_TYPE_ID = 10202;
	/**
	 * Resource key in the plugin namespace, handed out only by the factory's
	 * getManagerJobResource.
	 */
	protected static final Resource MANAGER_JOB_SYSTEM_INFORMATION_RESOURCE = new Resource( ContainerControlPluginConstants.NAMESPACE, "systemInformation.jobType.cctrlRegistryScannerStatusCheck" );

	private static final long serialVersionUID = 1L;
	protected static final Log log = LogFactory.getLog( RegistryScannerStatusCheckJobScheduler.class );

	/**
	 * There are two early returns before anything is written: an uncompleted job of this type
	 * already exists, or no registry scanner is present. Only when both checks pass is exactly one
	 * new job of the manager job type built and spooled under this scheduler in the same context.
	 */
	@Override
	protected void lookForJobsToSpool( Context tn ) throws Exception
	{
		// Do not spool a new job if there is one already spooled
		if( ManagerJobs.getUncompletedJobsCount( ManagerJobs.Type.fromDatabaseValue(MANAGER_JOB_TYPE_ID), null, tn ) > 0 )
		{
			return;
		}

		if( !RegistryScannerNodeUtilities.hasAnyRegistryScanner(tn) )
		{
			return;
		}
		
		new ManagerJobBuilder(ManagerJobs.Type.fromDatabaseValue(MANAGER_JOB_TYPE_ID)).spool(this, tn);
	}

	@Override
	public JobScheduler.Type getType()
	{
		return JobScheduler.Type.fromDatabaseValue(JOB_SCHEDULER_TYPE_ID);
	}

	@Override
	public long runFrequencyInMinutesOverride( ILimitedContext tc )
	{
		// The period in minutes is read from the hidden setting on every call rather than cached
		// in this class.
		return Settings.loadSystemSettingAsInt( ContainerControlSettingHidden.defaultRegistryScannerStatusCheckSchedulerPeriod, tc );
	}

	@Override
	public Locks.LockInstance getLookingForJobsLockInstance()
	{
		return Locks.LockInstance.getLockInstance(LOCK_INSTANCE_ID);
	}

	/**
	 * Factory used for pluggable registration. Each getter returns one of the outer class
	 * constants, and getJobScheduler builds a fresh scheduler on each call.
	 */
	public static class RegistryScannerStatusCheckJobSchedulerFactory implements IJobSchedulerFactory, IPluggableJobScheduler
	{
		@Override
		public JobScheduler getJobScheduler()
		{
			return new RegistryScannerStatusCheckJobScheduler();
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

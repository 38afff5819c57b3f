/*
 * Schedules the AWS Marketplace license evaluation job as a distributed-spooling scheduler. On
 * each look for work, lookForJobsToSpool counts uncompleted jobs of its manager job type and
 * spools a new one only when none remain, so this check never adds a second job while one is
 * outstanding. The run interval comes from a hidden T0 system setting, and the lock used while
 * looking for jobs is fetched by a fixed id. The nested factory creates scheduler instances and
 * reports the same lock, scheduler-type and job-type constants, so registration and the running
 * scheduler agree.
 */
package com.pelsavio.ds.awsmarketplace.scheduler.jobschedulers;

import com.dranotix.manager.core.db.Locks;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.scheduler.ManagerJobBuilder;
import com.dranotix.manager.core.scheduler.ManagerJobs;
import com.dranotix.manager.core.scheduler.jobschedulers.IJobSchedulerFactory;
import com.dranotix.manager.core.scheduler.jobschedulers.IPluggableJobScheduler;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.dranotix.manager.core.scheduler.jobschedulers.JobSchedulerDistributedSpooling;
import com.pelsavio.ds.awsmarketplace.AWSMarketplacePluginConstants;
import com.pelsavio.ds.awsmarketplace.db.settings.AWSMarketplaceSettingHidden;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;

import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AWSMarketplaceLicenseEvaluationJobScheduler extends JobSchedulerDistributedSpooling {

	protected static final String LOCK_INSTANCE_DESCRIPTOR = "AWS_LICENSE_EVALUATOR_THREAD";
	/**
	 * The three ids share the value 10000 but are looked up in separate registries:
	 * Locks.LockInstance, JobScheduler.Type and ManagerJobs.Type.
	 */
	protected static final int LOCK_INSTANCE_ID = 10000;

	protected static final String JOB_SCHEDULER_TYPE_DESCRIPTOR = "AWS_LICENSE_EVALUATOR";
	protected static final int JOB_SCHEDULER_TYPE_ID = 10000;

	protected static final String MANAGER_JOB_TYPE_DESCRIPTOR = "AWS_LICENSE_EVALUATOR";
	protected static final int MANAGER_JOB_TYPE_ID = 10000;

	/**
	 * Resource key in the plugin namespace that the factory hands out through
	 * getManagerJobResource.
	 */
	protected static final Resource MANAGER_JOB_SYSTEM_INFORMATION_RESOURCE = 
		new Resource(AWSMarketplacePluginConstants.NAMESPACE, "systemInformation.jobType.awsLicenseEvaluation");

	private static final long serialVersionUID = 1L;

	protected static final Log log = LogFactory.getLog(AWSMarketplaceLicenseEvaluationJobScheduler.class);
	

	@Override
	public boolean isForT0Job() {
		return true;
	}
	
	@Override
	public Locks.LockInstance getLookingForJobsLockInstance() {
		return Locks.LockInstance.getLockInstance(LOCK_INSTANCE_ID);
	}
	
	@Override
	protected void lookForJobsToSpool(Context context) throws SQLException {
		
		// Passing null as the second filter means every uncompleted job of this type is counted,
		// and any count above zero skips spooling.
		int jobsForMeCount = ManagerJobs.getUncompletedJobsCount(ManagerJobs.Type.fromDatabaseValue(MANAGER_JOB_TYPE_ID), 
				null, context);

		if (jobsForMeCount > 0)
			return;
		
		// Builds a job of the same type that was just counted and spools it through this
		// scheduler.
		ManagerJobBuilder builder = new ManagerJobBuilder(ManagerJobs.Type.fromDatabaseValue(MANAGER_JOB_TYPE_ID));
		builder.spool(this, context);
	}
	
	public static JobScheduler.Type getAWSLicenseEvaluationJobSchedulerType()
	{
		return JobScheduler.Type.fromDatabaseValue(JOB_SCHEDULER_TYPE_ID);
	}
	
	@Override
	public JobScheduler.Type getType()
	{
		return getAWSLicenseEvaluationJobSchedulerType();
	}
	
	/**
	 * The interval is read from the hidden licenseEvaluationJobFrequencyMinutes setting on each
	 * call and widened to long; the context argument plays no part.
	 */
	@Override
	public long runFrequencyInMinutesOverride(ILimitedContext context) {
		return Settings.loadT0SystemSettingFromT0AsInt(AWSMarketplaceSettingHidden.licenseEvaluationJobFrequencyMinutes);
	}

	/**
	 * These instance accessors return the same constants as the factory's methods, for callers
	 * holding a scheduler rather than the factory.
	 */
	public String getLicenseEvaluatorLockDescriptor(){
		return LOCK_INSTANCE_DESCRIPTOR;
	}
	
	public int getLicenseEvaluatorLockId(){
		return LOCK_INSTANCE_ID;
	}
	
	public String getLicenseEvaluatorJobSchedulerTypeDescriptor(){
		return JOB_SCHEDULER_TYPE_DESCRIPTOR;
	}
	
	public int getLicenseEvaluatorJobSchedulerTypeId(){
		return JOB_SCHEDULER_TYPE_ID;
	}
	
	public String getLicenseEvaluatorManagerJobTypeDescriptor(){
		return MANAGER_JOB_TYPE_DESCRIPTOR;
	}
	
	public int getLicenseEvaluatorManagerJobTypeId(){
		return MANAGER_JOB_TYPE_ID;
	}
	
	
	/**
	 * Each getJobScheduler call returns a new scheduler, while the other methods return the class
	 * constants so they match what that scheduler uses.
	 */
	public static class AWSMarketplaceLicenseEvaluationJobSchedulerFactory implements IJobSchedulerFactory, IPluggableJobScheduler {

		@Override
		public JobScheduler getJobScheduler() {
			return new AWSMarketplaceLicenseEvaluationJobScheduler();
		}
		
		@Override
		public String getLockInstanceDescriptor() {
			return LOCK_INSTANCE_DESCRIPTOR;
		}

		@Override
		public int getLockInstanceId() {
			return LOCK_INSTANCE_ID;
		}

		@Override
		public String getJobSchedulerTypeDescriptor() {
			return JOB_SCHEDULER_TYPE_DESCRIPTOR;
		}

		@Override
		public int getJobSchedulerTypeId() {
			return JOB_SCHEDULER_TYPE_ID;
		}

		@Override
		public String getManagerJobTypeDescriptor() {
			return MANAGER_JOB_TYPE_DESCRIPTOR;
		}

		@Override
		public int getManagerJobTypeId() {
			return MANAGER_JOB_TYPE_ID;
		}

		@Override
		public Resource getManagerJobResource() {
			return MANAGER_JOB_SYSTEM_INFORMATION_RESOURCE;
		}
		
	}

}

/*
 * Creates the evaluation job for a scheduled manager job, choosing the pay-per-use variant or the
 * plain job by the license mode given at construction.
 */
package com.pelsavio.ds.awsmarketplace.scheduler.jobschedulers.jobs;

import com.dranotix.manager.core.db.ManagerJob;
import com.dranotix.manager.core.scheduler.jobschedulers.IJobFactory;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.Job;
import com.pelsavio.ds.awsmarketplace.license.LicenseMode;
import com.pelsavio.ds.platform.objects.mt.SystemContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AWSMarketplaceLicenseEvaluationJobFactory implements IJobFactory 
{
	protected static final Log log = LogFactory.getLog(AWSMarketplaceLicenseEvaluationJobFactory.class);
	private final LicenseMode licenseMode;
	
	public AWSMarketplaceLicenseEvaluationJobFactory(LicenseMode licenseMode)
	{
		log.debug("licensemode: " + licenseMode);
		this.licenseMode = licenseMode;
	}

	/**
	 * The managerJob argument is not consulted, and isMode is checked on every call; licenseMode
	 * must be non-null or this throws NullPointerException.
	 */
	public Job createJob(ManagerJob managerJob, SystemContext context) 
	{
		if (licenseMode.isMode(LicenseMode.Mode.PAY_PER_USE))
			return new AWSMarketplacePayPerUseEvaluationJob(context);
		else
			return new AWSMarketplaceLicenseEvaluationJob(context);
	}

}

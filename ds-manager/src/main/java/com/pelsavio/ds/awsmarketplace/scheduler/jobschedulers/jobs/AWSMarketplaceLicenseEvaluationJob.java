/*
 * Evaluation job used when the license mode is not pay-per-use.
 */
package com.pelsavio.ds.awsmarketplace.scheduler.jobschedulers.jobs;

import com.dranotix.manager.core.scheduler.jobschedulers.jobs.Job;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;

public class AWSMarketplaceLicenseEvaluationJob extends Job {

	public AWSMarketplaceLicenseEvaluationJob(ILimitedContext context) {
		super(context);
	}

	/**
	 * Running this job does nothing; the pay-per-use subclass overrides it.
	 */
	@Override
	protected void onRun() {
	}

}

/*
 * Decides whether a news feed entry is shown on this deployment: it is visible when its deployment
 * types include "all" or "aws-marketplace", and hidden otherwise, including when the collection is
 * empty.
 */
package com.pelsavio.ds.awsmarketplace.newsfeed;

import com.dranotix.manager.core.scheduler.jobschedulers.jobs.NewsFeedUpdateJob;

import java.util.Collection;

public class AWSMarketplaceNewsFeedEntryVisibilityChecker implements NewsFeedUpdateJob.NewsFeedEntryVisibilityChecker {
	public static final String AWS_MARKETPLACE_DEPLOYMENT_TYPE = "aws-marketplace";

	@Override
	public boolean isVisible(Collection<String> deploymentTypes) {
		if (deploymentTypes.contains("all") || deploymentTypes.contains(AWS_MARKETPLACE_DEPLOYMENT_TYPE)) {
			return true;
		}
		return false;
	}
}

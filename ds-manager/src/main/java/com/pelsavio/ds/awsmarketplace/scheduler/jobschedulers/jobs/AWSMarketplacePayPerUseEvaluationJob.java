/*
 * Pay-per-use evaluation job that recomputes the total seat limit, stores it in a hidden system
 * setting inside a T0 transaction, then pokes alerts.
 */
package com.pelsavio.ds.awsmarketplace.scheduler.jobschedulers.jobs;

import com.dranotix.manager.core.alerts.Alerts;
import com.dranotix.manager.core.db.settings.Settings;
import com.pelsavio.ds.awsmarketplace.db.settings.AWSMarketplaceSettingHidden;
import com.pelsavio.ds.awsmarketplace.license.LicenseUtilities;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.T0Transaction;

import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AWSMarketplacePayPerUseEvaluationJob extends AWSMarketplaceLicenseEvaluationJob {
	
	protected static final Log log = LogFactory.getLog(AWSMarketplacePayPerUseEvaluationJob.class);

	public AWSMarketplacePayPerUseEvaluationJob(ILimitedContext context) {
		super(context);
	}

	@Override
	protected void onRun() {
		T0Transaction hiddenT0Transaction = null;
		
		try {
			hiddenT0Transaction = context.beginT0Transaction();
			// The total is read through the same transaction it is saved in, so the read and the
			// save share one commit.
			int usedSeatLimit = LicenseUtilities.getInstance().getTotalSeatLimit(hiddenT0Transaction);
			Settings.saveSystemSetting(AWSMarketplaceSettingHidden.totalSeatLimitForPayPerUse, usedSeatLimit, null, hiddenT0Transaction);
			context.commit(hiddenT0Transaction);
		} catch (SQLException e) {
			log.error("Failed to update total seat limit for pay per use license mode.", e);
		} finally {
			// Runs on every path, after a commit as well as after a caught SQLException; any other
			// exception still propagates and skips Alerts.poke.
			context.rollback(hiddenT0Transaction);
		}
		
		Alerts.poke(context);
	}	
}

package com.pelsavio.ds.api;

import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.upgradetasks.BaseUpgradeTask;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.T0Connection;

import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*

This upgrade task sets the minimum and maximum API versions.

*/
public class APIVersionUpgradeTask extends BaseUpgradeTask<Context> {
	/**
	 * Both bounds are 1, so version 1 is the only supported version.
	 */
	private static final int MINIMUM_API_VERSION = 1; // v1
	private static final int MAXIMUM_API_VERSION = 1; // v1
	private static final String TASK_VERSION = "0.1.1";
	protected static final Log log = LogFactory.getLog(APIVersionUpgradeTask.class);

	protected APIVersionUpgradeTask() {
		super(APIVersionUpgradeTask.class.getName(), APIPlugin.NAMESPACE.getNamespace(), TASK_VERSION, "Set the minimum and maximum supported API versions to v" + MINIMUM_API_VERSION + " and v" + MAXIMUM_API_VERSION + " respectively.");
	}

	/**
	 * Run the task.
	 */
	@Override
	public void doModify(Context context) {
		try {
			// Only the T0 context writes the versions. Both saves share one connection. If the
			// first throws, the second is skipped and the task fails, so it runs again.
			if (context.isT0()) {
				try (T0Connection t0Connection = context.beginT0Connection()) {
					Settings.saveSystemSetting(
							APISettingHidden.apiVersionMinimum,
							MINIMUM_API_VERSION,
							null,
							t0Connection);
					Settings.saveSystemSetting(
							APISettingHidden.apiVersionMaximum,
							MAXIMUM_API_VERSION,
							null,
							t0Connection);
				}
			}
		} catch (SQLException e) {
			log.warn("APIVersionUpgradeTask failed due to SQLException", e);
			throw new RuntimeException("APIVersionUpgradeTask failed", e);
		}
	}
}

package com.pelsavio.ds.api;

import com.dranotix.manager.core.db.SystemSetting;
import com.dranotix.manager.core.db.SystemSettingPeer;
import com.dranotix.manager.core.db.settings.ISystemSettingInfo;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.upgradetasks.BaseUpgradeTask;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This upgrade task copies the values of the four system settings related to
 * the API rate limiter, stored under their short keys, into the API namespace settings.
 */
public class APIRateLimiterUpgradeTask extends BaseUpgradeTask<Context> {
	protected static final Log log = LogFactory.getLog(APIRateLimiterUpgradeTask.class);

	protected APIRateLimiterUpgradeTask() {
		super(APIRateLimiterUpgradeTask.class.getName(),
				APIPlugin.NAMESPACE.getNamespace(),
				"0.0.0",
				"Move API Rate Limiter settings into the API namespace.");
	}

	@Override
	public void doModify(Context context) {
		try {
			// The copy only runs in the T0 context and does nothing elsewhere.
			if (context.isT0()) {
				// All four copies share one connection. An SQLException in one skips the remaining
				// copies and fails the task, so it runs again.
				try (TNConnection conn = context.beginConnection()) {
					copySettingValue(APISettingHidden.apiRateLimiterEnabled, conn);
					copySettingValue(APISettingHidden.apiRateLimiterNodeLimit, conn);
					copySettingValue(APISettingHidden.apiRateLimiterTenantLimit, conn);
					copySettingValue(APISettingHidden.apiRateLimiterUserLimit, conn);
				}
			}
		} catch (SQLException e) {
			log.warn("APIRateLimiterUpgradeTask failed due to SQLException", e);
			throw new RuntimeException("APIRateLimiterUpgradeTask failed", e);
		}
	}

	/**
	 * Copies the value stored under the setting's short key into the setting.
	 * @param newSetting -	The setting which will get the value
	 * @param conn -	The session used for the lookup and the save
	 */
	private void copySettingValue(ISystemSettingInfo newSetting, TNSession conn) throws SQLException {
		// The old row is found by matching UniqueKey against the setting's short key.
		Criteria criteria = new Criteria()
				.where("UniqueKey", newSetting.getShortKey());

		List<SystemSetting> oldResults = SystemSettingPeer.doSelect(criteria, conn);
		// If no old row exists, the setting keeps its current value. If several match, only the
		// first returned is used.
		if (!oldResults.isEmpty()) {
			Settings.saveSystemSetting(newSetting, oldResults.get(0).getValue(), null, conn);
		}
	}
}

package com.pelsavio.ds.network.core.callback;

import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.webclient.screens.VulnerabilityShieldUpdatesBean;
import com.pelsavio.ds.network.db.NetworkHostPeer;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.util.Date;

/**
 * When reverting VSU, hosts using a payload filter issued after the last installed VSU date
 * are marked as requiring an update.
 */
public class NetworkVSURevertDetectOnlyCallback implements VulnerabilityShieldUpdatesBean.IVSURevertDetectOnlyCallback {

	public void callback(TNSession connection) throws Exception {
		// An empty setting means no VSU date is recorded, so no host is marked. Otherwise the
		// value is epoch milliseconds, and a non-numeric value throws NumberFormatException to the
		// caller.
		String lastInstalledVSUDateString = Settings.loadSystemSetting(SystemSettingHidden.lastInstalledVSUDate, connection).getValueAsString();
		if (lastInstalledVSUDateString.length() > 0) {
			Date lastInstalledVSUDate = new Date(Long.parseLong(lastInstalledVSUDateString));
			NetworkHostPeer.requireUpdateOnAllHostsUsingPayloadFilter2IssuedAfter(lastInstalledVSUDate, connection);
		}
	}
}

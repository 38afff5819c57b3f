/*
 * Resets the firewall TCP MSS limit setting to its default string everywhere it is stored: the
 * global value, each security profile's stored value and each host's explicit value. It looks up
 * the setting's row by key once and reuses that row's ID to select the profile and host rows. It
 * then overwrites each of those rows, clears the settings cache and commits, all inside one
 * transaction opened from the context.
 */
package com.pelsavio.ds.network.upgradetasks;

import com.dranotix.manager.core.db.HostSystemSetting;
import com.dranotix.manager.core.db.HostSystemSettingPeer;
import com.dranotix.manager.core.db.SecurityProfileSystemSetting;
import com.dranotix.manager.core.db.SecurityProfileSystemSettingPeer;
import com.dranotix.manager.core.db.SystemSetting;
import com.dranotix.manager.core.db.SystemSettingPeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.upgradetasks.BaseUpgradeTask;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.db.settings.FirewallSettingEditable;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TCPMSSLimitSettingDefaultValueUpgradeTask extends BaseUpgradeTask<Context> {
    private static final Log log = LogFactory.getLog(TCPMSSLimitSettingDefaultValueUpgradeTask.class);

    /**
     * Registers the task under its class name in the network plugin namespace, with version string
     * 0.0.1.
     */
    public TCPMSSLimitSettingDefaultValueUpgradeTask() {
        super(TCPMSSLimitSettingDefaultValueUpgradeTask.class.getName(),
                NetworkPluginConstants.NAMESPACE.getNamespace(),
                "0.0.1",
                "Migrate network TCP MSS Limit settings to the new default value.");
    }

    @Override
    public void doModify(Context context) throws Exception {
        log.debug("Migrating TCP MSS Setting...");
        // Read once, so the global, profile and host rows all receive the same string.
        String defaultTCPMSSLimit = FirewallSettingEditable.tcpMssLimit.getDefaultString();
        try (TNTransaction transaction = context.beginTransaction()) {

            SystemSetting tcpMssLimitSetting = SystemSettingPeer.retrieveByUniqueKey(FirewallSettingEditable.tcpMssLimit.getKey(), transaction);
            // Both selects below match on this ID, so they only touch rows linked to the TCP MSS
            // setting.
            Integer settingID = tcpMssLimitSetting.getSystemSettingID();

            // Update Global
            Settings.saveGlobalSetting(FirewallSettingEditable.tcpMssLimit, defaultTCPMSSLimit, null, transaction);

            // Updated SPs
            Criteria spCrit = new Criteria(new Where("SystemSettingID", settingID));
            // Every matching row is overwritten, whatever value it held before.
            for( SecurityProfileSystemSetting s : SecurityProfileSystemSettingPeer.doSelect(spCrit, transaction)){
                s.setValue(defaultTCPMSSLimit);
                s.save(transaction);
            }

            // Updated explicit host settings
            Criteria hostCrit = new Criteria(new Where("SystemSettingID", settingID));
            for( HostSystemSetting s : HostSystemSettingPeer.doSelect(hostCrit, transaction)){
                s.setValue(defaultTCPMSSLimit);
                s.save(transaction);
            }
            // Clear cache.
            Settings.clearCache(transaction);

            context.commit(transaction);
        }
    }
}

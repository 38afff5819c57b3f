package com.pelsavio.ds.sap;

import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.persistence1.PersistentObject;
import com.pelsavio.ds.platform.api.DatabaseManager;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.plugin.AbstractPlugin;
import com.pelsavio.ds.platform.plugin.Plugin;
import com.pelsavio.ds.sap.db.SAPHost;
import com.pelsavio.ds.sap.db.SAPSecurityProfile;
import com.pelsavio.ds.sap.db.settings.SAPSettingEditable;
import com.pelsavio.ds.sap.models.SAPUIExtensions;

import java.sql.SQLException;

/**
 * The SAP plug-in as far as this program holds it: the SAP module code, the SAP state setting,
 * the computer and policy extensions that keep it (SAPHostPlugin, SAPSecurityProfilePlugin), and the right-column status provider that the
 * computer and policy SAP APIs look up by the name "SAP". PluginManager leaves this plug-in out in
 * FIPS mode.
 */
@Plugin(pluginID = "com.pelsavio.ds.sap", pluginVersion = "20.0.8", minimumVersion = "20.0.198")
public class SAPPlugin extends AbstractPlugin {

    static {
        SystemSettingEditable.updateSettingInfoMap(SAPSettingEditable.settingsMap);
    }

    public SAPPlugin() {
        super(SAPPluginConstants.NAMESPACE);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Class<? extends PersistentObject<?>>[] getTables() {
        return new Class[] {
                SAPHost.class,
                SAPSecurityProfile.class
        };
    }

    @Override
    public void installedOrUpgraded(boolean freshInstall, Context context) throws Exception {
        platform.getModuleManager().installModuleCode(SAPPluginConstants.SAP, context);
    }

    @Override
    public void start() throws SQLException {
        log.info("SAP Plugin Starting (" + getPluginContext().getID() + " " + getPluginContext().getVersion() + ")");
        platform.getModuleManager().registerModuleCode(SAPPluginConstants.SAP);
        registerPersistentObjects();
        platform.getHostManager().registerHostPlugin(new SAPHostPlugin());
        platform.getHostManager().registerSecurityProfilePlugin(new SAPSecurityProfilePlugin());
        platform.getHostManager().registerHostRightColumnModuleStatusProvider(new SAPUIExtensions.SAPHostStatusProvider());
    }

    @Override
    public void startMinimal(int level) {
        registerPersistentObjects();
    }

    private void registerPersistentObjects() {
        DatabaseManager databaseManager = platform.getDatabaseManager();
        for (Class<? extends PersistentObject<?>> table : getTables()) {
            databaseManager.registerPersistentObjectClass(table, false);
        }
    }

    @Override
    public void stop() {
        platform.deregisterAll();
        log.info("SAP Plugin Stopped");
    }

    @Override
    public String getNamespace() {
        return SAPPluginConstants.NAMESPACE.getNamespace();
    }
}

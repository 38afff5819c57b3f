/*
 * Plugin lifecycle for the API module. Class loading registers the hidden settings and builds the
 * rate-limiter tenant feature; the constructor queues three upgrade tasks; installedOrUpgraded
 * seeds system settings in the T0 context only; start registers the API package, the feature and a
 * tenant callback; stop deregisters everything from the platform.
 */
package com.pelsavio.ds.api;

import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.core.upgradetasks.UpgradeTaskRegistries;
import com.dranotix.manager.core.util.APIPackage;
import com.pelsavio.ds.platform.api.AdministratorSettingManager;
import com.pelsavio.ds.platform.api.SystemSettingManager;
import com.pelsavio.ds.platform.api.TenantManager;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TenantFeature;
import com.pelsavio.ds.platform.plugin.AbstractPlugin;
import com.pelsavio.ds.platform.plugin.Plugin;
import com.pelsavio.ds.platform.plugin.callbacks.OnTenantPluginConfiguredCallback;

import java.sql.SQLException;
import java.util.Map;

@Plugin(pluginID = "com.pelsavio.ds.api", pluginVersion = "20.0.12", minimumVersion="20.0.198",
		requires = "com.pelsavio.ds.antimalware,com.pelsavio.ds.integrity,com.pelsavio.ds.loginspection,com.pelsavio.ds.network")
public class APIPlugin extends AbstractPlugin {
	/**
	 * Shared by the settings, resources and upgrade tasks of this plugin.
	 */
	public static Namespace NAMESPACE = Namespace.getNamespace("com.pelsavio.ds.api");
	
	public static final TenantFeature RATE_LIMITER_FEATURE;

	static {
		// NAMESPACE must be assigned above this block: loading APISettingHidden here reads
		// APIPlugin.NAMESPACE while this class is still initializing, and only fields already set
		// are visible then.
		SystemSettingHidden.updateSettingInfoMap(APISettingHidden.settingsMap);

		new Resource(NAMESPACE, "friendlyName");

		// Marked so that it can be switched off per tenant.
		RATE_LIMITER_FEATURE = new TenantFeature("apiRateLimiter",
				new Resource(NAMESPACE, "tenantFeature.apiRateLimiter"),
				TenantFeature.FeatureOptions.CAN_BE_DISABLED);
	}

	public APIPlugin() {
		super(NAMESPACE);
		// Upgrade tasks are queued at construction, before installedOrUpgraded or start is called.
		registerUpgradeTasks();
	}

	/**
	 * Runs after the plugin is installed or upgraded.
	 */
	public void installedOrUpgraded(boolean installed, Context context) {
		// Install and upgrade take the same path here.
		initSystemSettings(context);
	}


	/**
	 * Registers the plugin's API package, tenant feature and tenant hooks.
	 */
	public void start() {
		log.info("API Plugin Starting ("+getPluginContext().getID()+" "+getPluginContext().getVersion()+")");
		// Register the `platform` API package.
		platform.getExtensionAPIManager().registerApiPackage(new APIPackage("platform"));

		platform.getFeatureManager().registerTenantFeature(RATE_LIMITER_FEATURE);

		registerTenantHooks();
	}

	private void registerTenantHooks() {
		TenantManager manager = platform.getTenantManager();
		manager.registerTenantModuleConfiguredCallback(new OnTenantPluginConfiguredCallback());
	}

	/**
	 * Deregisters everything registered with the platform.
	 */
	public void stop() {
		// Guards against platform being null.
		if(platform != null){
			platform.deregisterAll();
		}
		System.out.println("API Plugin Stopped");
	}


	public void uninstall(Context context) {
		// Without a jar, uninstall returns early with nothing dropped and nothing logged.
		if (getPluginContext().getJar() == null) {
			return;
		}
		// A failure here is logged and not rethrown, so uninstall still completes.
		try {
			AdministratorSettingManager.dropAdministratorSettings(NAMESPACE, context);
		} catch (Exception e) {
			log.error("Could not drop Administrator Settings", e);
		}

		log.info("API Plugin Uninstalled");
	}

	public boolean canUninstall() {
		return false;
	}

	private void initSystemSettings(Context context) {
		// Outside T0 nothing happens. An SQLException is logged, not rethrown, so install or
		// upgrade carries on without the settings.
		if (context.isT0())
			try (TNConnection conn = context.beginConnection()){
				SystemSettingManager.initSystemSettings(conn, new Map[] {APISettingHidden.settingsMap});
			} catch (SQLException e) {
				log.error("Could not initialize System Settings", e);
			}
	}

	private void registerUpgradeTasks() {
		// All three tasks go to the same T0 post-upgrade registry.
		UpgradeTaskRegistries.getRegistry("T0PostDbUpgrade").pluginAdd(new APIRateLimiterUpgradeTask());
		UpgradeTaskRegistries.getRegistry("T0PostDbUpgrade").pluginAdd(new APIVersionUpgradeTask());
		UpgradeTaskRegistries.getRegistry("T0PostDbUpgrade").pluginAdd(new RemoveNetworkSecurityAccessFeatureFlagUpgradeTask());
	}

	public String getNamespace() {
		return NAMESPACE.getNamespace();
	}
}

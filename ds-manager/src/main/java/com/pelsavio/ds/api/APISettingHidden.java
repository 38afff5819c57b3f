package com.pelsavio.ds.api;

import com.dranotix.manager.core.db.SystemSetting;
import com.dranotix.manager.core.db.settings.ISettingInfo;
import com.dranotix.manager.core.db.settings.IT0SystemSettingInfo;
import com.dranotix.manager.core.db.settings.T0SettingInfo;
import com.pelsavio.ds.platform.objects.HiddenSettingKey;

import java.util.HashMap;
import java.util.Map;

/**
 * Each setting adds itself to settingsMap when constructed, so settingsMap must stay declared
 * before them or they would receive null. Because the fields read APIPlugin.NAMESPACE, this class
 * is first loaded from APIPlugin's static block. The four rate-limiter settings are the ones
 * APIRateLimiterUpgradeTask copies. Adding another here does not add it to that copy. The two
 * version settings are written by APIVersionUpgradeTask.
 */
public class APISettingHidden {
	/** This is the system settings map. It is added to when initializing the Setting objects below. */
	public static final Map<String, ISettingInfo> settingsMap = new HashMap<>();


	/**
	 * Get the minimum API version supported in the plugin. 
	 */
	public static final IT0SystemSettingInfo apiVersionMinimum =
			new T0SettingInfo.T0SettingInfoInteger(settingsMap, SystemSetting.SETTING_TYPE.SYSTEM,
					SystemSetting.REQUIRES_HOST_UPDATE.FALSE,
					new HiddenSettingKey(APIPlugin.NAMESPACE, "settings.configuration.apiVersionMinimum", "API Version - minimum supported version"),
					1 , 0);

	/**
	 * Get the maximum API version supported in the plugin.
	 */
	public static final IT0SystemSettingInfo apiVersionMaximum =
			new T0SettingInfo.T0SettingInfoInteger(settingsMap, SystemSetting.SETTING_TYPE.SYSTEM,
					SystemSetting.REQUIRES_HOST_UPDATE.FALSE,
					new HiddenSettingKey(APIPlugin.NAMESPACE, "settings.configuration.apiVersionMaximum", "API Version - maximum supported version"),
					1 , 0);

	/**
	 * Should the API rate limiting be enabled at all.
	 */
	public static final IT0SystemSettingInfo apiRateLimiterEnabled =
			new T0SettingInfo.T0SettingInfoBoolean(settingsMap, SystemSetting.SETTING_TYPE.SYSTEM,
					SystemSetting.REQUIRES_HOST_UPDATE.FALSE,
					new HiddenSettingKey(APIPlugin.NAMESPACE, "settings.configuration.apiRateLimiterEnabled", "API Rate Limiter - enabled"),
					true);

	/**
	 * How many API requests per minute one single Node can make.
	 */
	public static final IT0SystemSettingInfo apiRateLimiterNodeLimit =
			new T0SettingInfo.T0SettingInfoInteger(settingsMap, SystemSetting.SETTING_TYPE.SYSTEM,
					SystemSetting.REQUIRES_HOST_UPDATE.FALSE,
					new HiddenSettingKey(APIPlugin.NAMESPACE, "settings.configuration.apiRateLimiterNodeLimit", "API Rate Limiter - maximum requests per minute for one node"),
					5000, 0);

	/**
	 * How many API requests per minute one single Tenant can make.
	 */
	public static final IT0SystemSettingInfo apiRateLimiterTenantLimit =
			new T0SettingInfo.T0SettingInfoInteger(settingsMap, SystemSetting.SETTING_TYPE.SYSTEM,
					SystemSetting.REQUIRES_HOST_UPDATE.FALSE,
					new HiddenSettingKey(APIPlugin.NAMESPACE, "settings.configuration.apiRateLimiterTenantLimit", "API Rate Limiter - maximum requests per minute for one tenant"),
					1000, 0);

	/**
	 * How many API requests per minute one single User can make.
	 */
	public static final IT0SystemSettingInfo apiRateLimiterUserLimit =
			new T0SettingInfo.T0SettingInfoInteger(settingsMap, SystemSetting.SETTING_TYPE.SYSTEM,
					SystemSetting.REQUIRES_HOST_UPDATE.FALSE,
					new HiddenSettingKey(APIPlugin.NAMESPACE, "settings.configuration.apiRateLimiterUserLimit", "API Rate Limiter - maximum requests per minute for one user"),
					500, 0);
}

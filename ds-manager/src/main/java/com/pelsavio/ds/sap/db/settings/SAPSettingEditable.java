package com.pelsavio.ds.sap.db.settings;

import com.dranotix.manager.core.db.SystemSetting.REQUIRES_HOST_UPDATE;
import com.dranotix.manager.core.db.SystemSetting.SETTING_TYPE;
import com.dranotix.manager.core.db.settings.IHostSettingInfo;
import com.dranotix.manager.core.db.settings.ISettingInfo;
import com.dranotix.manager.core.db.settings.SettingInfo;
import com.dranotix.manager.core.db.settings.TNSettingInfo;
import com.pelsavio.ds.platform.objects.SettingKey;
import com.pelsavio.ds.sap.SAPPluginConstants;

import java.util.HashMap;
import java.util.Map;

/**
 * The SAP settings of computers and policies.
 */
public class SAPSettingEditable {

    public final static Map<String, ISettingInfo> settingsMap = new HashMap<String, ISettingInfo>();

    /**
     * The SAP state (SAPPluginConstants.SAP_STATE_ON or SAP_STATE_OFF), off by default. Agents get
     * it with their configuration, so a change needs a computer update.
     */
    public static final IHostSettingInfo SAPState = new TNSettingInfo.TNSettingInfoInteger(settingsMap,
            SETTING_TYPE.HOST, REQUIRES_HOST_UPDATE.TRUE,
            new SettingKey(SAPPluginConstants.NAMESPACE, "settings.configuration.SAPState"),
            SAPPluginConstants.SAP_STATE_OFF, SettingInfo.UNITS_NONE);
}

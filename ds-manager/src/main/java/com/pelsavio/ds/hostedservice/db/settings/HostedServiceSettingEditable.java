package com.pelsavio.ds.hostedservice.db.settings;

import com.dranotix.manager.core.db.settings.ISettingInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * The editable settings of the hosted service module. The hosted service plug-in that defines
 * them is not part of this program, so none are registered and the API's hosted-service settings
 * module lists no settings.
 */
public class HostedServiceSettingEditable {

    public static final Map<String, ISettingInfo> settingsMap = new HashMap<String, ISettingInfo>();

    private HostedServiceSettingEditable() {
    }
}

package com.dranotix.manager.core.db.settings;

import com.pelsavio.ds.platform.objects.mt.TNSession;

/**
 * How long a tenant keeps its events of a kind.
 */
public class EventRetentionSettings
{
    private EventRetentionSettings()
    {
    }

    /**
     * The minutes events are kept: the tenant's value of the setting, or the primary tenant's
     * when the primary tenant forces its purge settings on all tenants.
     */
    public static int getMaxEventRetentionInMin(ITNSystemSettingInfo retentionSetting, TNSession session)
    {
        return Settings.loadTNSystemSettingAsInt(retentionSetting, SystemSettingEditable.forceT0PurgeSettings, session.getContext());
    }
}

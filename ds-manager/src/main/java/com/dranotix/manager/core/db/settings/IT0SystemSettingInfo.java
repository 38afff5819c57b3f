package com.dranotix.manager.core.db.settings;

/**
 * A system setting with one value for the whole manager, kept in the primary tenant's database.
 */
public interface IT0SystemSettingInfo extends ISystemSettingInfo
{
}

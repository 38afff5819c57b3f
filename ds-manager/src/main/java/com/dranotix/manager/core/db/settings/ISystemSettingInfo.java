package com.dranotix.manager.core.db.settings;

/**
 * A setting with one value for a tenant (TN) or for the whole manager (T0).
 */
public interface ISystemSettingInfo extends ISettingInfo
{
}

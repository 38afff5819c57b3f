package com.dranotix.manager.core.db.settings;

/**
 * A setting kept for the system (the default of the policies), a policy or a host, a host or
 * policy value overriding the one it inherits.
 */
public interface IHostSettingInfo extends ISettingInfo
{
}

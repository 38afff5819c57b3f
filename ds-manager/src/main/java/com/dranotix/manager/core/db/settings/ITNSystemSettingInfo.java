package com.dranotix.manager.core.db.settings;

/**
 * A system setting with one value per tenant, kept in the tenant's database.
 */
public interface ITNSystemSettingInfo extends ISystemSettingInfo
{
}

package com.dranotix.manager.core.db;

import com.dranotix.persistence1.T0PersistentObject;

/**
 * A module's row of a protection period (TenantHostUsage): whether the module was on for the
 * computer then (ModuleEnabled) and its state (ModuleState). Each module has its own table, whose
 * rows refer to the period by TenantHostUsageID.
 */
public abstract class TenantHostUsageExtension extends T0PersistentObject
{
    private static final long serialVersionUID = 1L;

    public static final String TENANTHOSTUSAGEID = "TenantHostUsageID";
    public static final String MODULEENABLED = "ModuleEnabled";
    public static final String MODULESTATE = "ModuleState";

    public abstract String getTableName();

    public Long getTenantHostUsageID()
    {
        return getPropertyAsLong(TENANTHOSTUSAGEID);
    }

    public void setTenantHostUsageID(Long tenantHostUsageID)
    {
        setProperty(TENANTHOSTUSAGEID, tenantHostUsageID);
    }

    public boolean isModuleEnabled()
    {
        Boolean enabled = getPropertyAsBoolean(MODULEENABLED);
        return enabled != null && enabled;
    }

    public void setModuleEnabled(boolean moduleEnabled)
    {
        setProperty(MODULEENABLED, moduleEnabled);
    }

    public int getModuleState()
    {
        Integer state = getPropertyAsInteger(MODULESTATE);
        return state == null ? 0 : state;
    }

    public void setModuleState(int moduleState)
    {
        setProperty(MODULESTATE, moduleState);
    }
}

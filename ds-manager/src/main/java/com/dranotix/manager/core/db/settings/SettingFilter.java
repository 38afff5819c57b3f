package com.dranotix.manager.core.db.settings;

import com.pelsavio.ds.platform.objects.ModuleCode;

import java.util.Arrays;

/**
 * The settings of a module (those a policy's or host's module page edits): the keys it includes,
 * or every setting when it includes null.
 */
public abstract class SettingFilter
{
    private final ModuleCode moduleCode;

    public SettingFilter(ModuleCode moduleCode)
    {
        this.moduleCode = moduleCode;
    }

    public ModuleCode getModuleCode()
    {
        return moduleCode;
    }

    /**
     * The stored keys (ISettingInfo.getKey) of the settings taken in; null for all.
     */
    public abstract String[] getInclude();

    public boolean match(ISettingInfo info)
    {
        return match(info.getKey());
    }

    public boolean match(String key)
    {
        String[] include = getInclude();
        return include == null || Arrays.asList(include).contains(key);
    }
}

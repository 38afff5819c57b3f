package com.dranotix.manager.core.db;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.webclient.util.AdvancedHttpServletRequest;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.settings.ISettingInfo;
import com.pelsavio.ds.platform.objects.ModuleCode;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A group of a module's system settings that the Advanced tab of the system settings shows in its
 * own fieldset (the JSP that renders it). The settings screen loads, validates and saves the
 * fieldset's settings with its own; a module that needs more overrides the hooks.
 */
public class SettingsFieldset
{
    private final ModuleCode moduleCode;
    private final String name;
    private final String jspPath;
    private final List<AdvancedSetting> settingsList = new ArrayList<AdvancedSetting>();

    /**
     * @param moduleCode the module the settings are of (the fieldset shows while it is visible;
     *            null for always)
     * @param name the fieldset's name (its title is the module's resource of that key)
     * @param jspPath the JSP that renders the fieldset
     */
    public SettingsFieldset(ModuleCode moduleCode, String name, String jspPath, ISettingInfo[] settings)
    {
        this.moduleCode = moduleCode;
        this.name = name;
        this.jspPath = jspPath;
        for (ISettingInfo setting : settings)
        {
            settingsList.add(new AdvancedSetting(setting, settingsList));
        }
    }

    public ModuleCode getModuleCode()
    {
        return moduleCode;
    }

    public String getName()
    {
        return name;
    }

    public String getJspPath()
    {
        return jspPath;
    }

    public List<AdvancedSetting> getSettingsList()
    {
        return Collections.unmodifiableList(settingsList);
    }

    /**
     * Whether the fieldset shows: its module is visible (licensed, or shown although not
     * licensed when the administrator does not hide unlicensed modules).
     */
    public boolean isFieldsetVisible(boolean hideUnlicensedModules, ILimitedContext context)
    {
        return moduleCode == null || ManagerGlobals.isVisible(moduleCode, hideUnlicensedModules, context);
    }

    /**
     * Called after the screen loaded the settings' values.
     */
    public void onLoad()
    {
    }

    /**
     * Called when the screen is posted back, after the settings' values were read.
     */
    public void onPostback(AdvancedHttpServletRequest request, boolean isAdvancedTab)
    {
    }

    /**
     * Called before the screen saves the settings.
     */
    public void onSave(AdvancedHttpServletRequest request, boolean isAdvancedTab)
    {
    }

    /**
     * Checks the values of the fieldset's settings.
     */
    public void doValidate(ResourceManager rm, TNSession session)
        throws ValidationException
    {
        for (AdvancedSetting setting : settingsList)
        {
            setting.validate(false, session);
        }
    }
}

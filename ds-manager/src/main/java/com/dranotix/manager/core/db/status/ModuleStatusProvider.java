package com.dranotix.manager.core.db.status;

import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.settings.IHostSettingInfo;
import com.dranotix.manager.core.db.settings.Setting;
import com.dranotix.manager.core.db.settings.Settings;
import com.pelsavio.ds.platform.objects.AbstractVisibilityTester;
import com.pelsavio.ds.platform.objects.AssetPath;
import com.pelsavio.ds.platform.objects.ModuleCode;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.utils.io.XMLWriter;

import java.sql.SQLException;
import java.util.List;
import java.util.Locale;

/**
 * What a module shows of its state on a computer's or policy's status page (and the REST API
 * reports): its icon and text, merged with those of the policy chain, whether the object overrides
 * the module's defaults, and the module's on/off setting (its own value, "" when inherited; the
 * inherited value; changing it).
 *
 * @param <T> Host or SecurityProfile
 */
public abstract class ModuleStatusProvider<T>
{
    private final AbstractVisibilityTester visibilityTester;
    private final AssetPath featureIcon;
    private final Resource title;
    private final Resource overrideTitle;
    private final IHostSettingInfo settingInfo;
    private final ModuleCode moduleCode;

    /**
     * @param visibilityTester when the module shows
     * @param featureIcon the module's icon
     * @param title the module's title on the page
     * @param overrideTitle the text of the "override" choice
     * @param settingInfo the module's state setting
     * @param moduleCode the module
     */
    protected ModuleStatusProvider(AbstractVisibilityTester visibilityTester, AssetPath featureIcon, Resource title, Resource overrideTitle,
        IHostSettingInfo settingInfo, ModuleCode moduleCode)
    {
        this.visibilityTester = visibilityTester == null ? AbstractVisibilityTester.DEFAULT_VISIBLE_TESTER : visibilityTester;
        this.featureIcon = featureIcon;
        this.title = title;
        this.overrideTitle = overrideTitle;
        this.settingInfo = settingInfo;
        this.moduleCode = moduleCode;
    }

    public abstract String getIconPath(T instance);

    public abstract String getSummaryText(T instance, Locale locale);

    public abstract String getSummaryMergedIcon(T instance);

    public abstract String getSummaryMergedText(T instance, Locale locale);

    public abstract boolean overridesModuleDefaults(T instance);

    /**
     * The object's own value of the module's state setting; "" when it inherits it.
     */
    public abstract String getValue(T instance, ILimitedContext context)
        throws SQLException;

    /**
     * Sets the object's own value ("" to inherit again).
     */
    public abstract void setValue(T instance, String value, XMLWriter writer, TNSession session)
        throws SQLException;

    /**
     * The value the object would have without its own: that of the first policy of the chain that
     * sets one, else the system value (this default knows only the system value).
     */
    public String getInheritedValue(List<SecurityProfile> securityProfiles, ILimitedContext context)
        throws SQLException
    {
        return loadGlobalSetting(context).getValueAsString();
    }

    /**
     * The value as the pages show it.
     */
    public String translateForGUI(String value)
    {
        return value;
    }

    /**
     * A value posted by the pages as it is stored.
     */
    public String translateFromGUI(String value, T instance, ILimitedContext context)
        throws SQLException
    {
        return value;
    }

    /**
     * The system value of the module's state setting.
     */
    protected Setting loadGlobalSetting(ILimitedContext context) throws SQLException
    {
        return Settings.loadGlobalSetting(settingInfo, context);
    }

    public boolean isVisible(ILimitedContext context)
    {
        return visibilityTester.isVisible(context);
    }

    public boolean isVisible(boolean hideUnlicensedModules, ILimitedContext context)
    {
        return visibilityTester.isVisible(hideUnlicensedModules, context);
    }

    public AbstractVisibilityTester getVisibilityTester()
    {
        return visibilityTester;
    }

    public AssetPath getFeatureIcon()
    {
        return featureIcon;
    }

    public String getFeatureIconPath()
    {
        return featureIcon == null ? "" : featureIcon.getEffectivePath();
    }

    public Resource getTitle()
    {
        return title;
    }

    public Resource getOverrideTitle()
    {
        return overrideTitle;
    }

    public IHostSettingInfo getSettingInfo()
    {
        return settingInfo;
    }

    public ModuleCode getModuleCode()
    {
        return moduleCode;
    }
}

package com.dranotix.manager.core.db.status;

import com.dranotix.manager.core.db.settings.IHostSettingInfo;
import com.pelsavio.ds.platform.objects.AbstractVisibilityTester;
import com.pelsavio.ds.platform.objects.AssetPath;
import com.pelsavio.ds.platform.objects.ModuleCode;
import com.pelsavio.ds.platform.objects.Resource;

/**
 * A module status shown in the right column of a computer's status page (beside the protection
 * modules' statuses).
 *
 * @param <T> Host
 */
public abstract class RightColumnModuleStatusProvider<T> extends ModuleStatusProvider<T>
{
    protected RightColumnModuleStatusProvider(AbstractVisibilityTester visibilityTester, AssetPath featureIcon, Resource title,
        Resource overrideTitle, IHostSettingInfo settingInfo, ModuleCode moduleCode)
    {
        super(visibilityTester, featureIcon, title, overrideTitle, settingInfo, moduleCode);
    }
}

/*
 * Adds application control to the override management of computers and policies as one override
 * item that counts and clears app-control overrides. Counting goes to AppControlHostPlugin for a
 * computer and to the policy's app-control extension for a policy. Clearing resets the extension's
 * state, whitelist mode and lockdown fields, then clears the settings passed by the AC setting
 * filter. Visibility follows module licensing through ManagerGlobals.
 */
package com.pelsavio.ds.appcontrol;

import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.settings.Settings;
import com.pelsavio.ds.appcontrol.db.AppControlHost;
import com.pelsavio.ds.appcontrol.db.AppControlSecurityProfile;
import com.pelsavio.ds.platform.api.Platform;
import com.pelsavio.ds.platform.api.SystemSettingManager;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.hosts.IHost;
import com.pelsavio.ds.platform.objects.hosts.ISecurityProfile;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.ui.AbstractOverrideItem;
import com.pelsavio.ds.platform.objects.ui.AbstractOverrideProvider;
import com.pelsavio.ds.platform.plugin.PluginContext;
import com.pelsavio.ds.utils.io.XMLWriter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AppControlOverrideProvider extends AbstractOverrideProvider {
    /**
     * Plugin context used to look up display resources.
     */
    private PluginContext pc;

    public AppControlOverrideProvider(PluginContext pc) {
        this.pc = pc;
    }

    @Override
    public Resource getName() {
        return pc.getResource("overrides.appControl");
    }

    @Override
    public List<AbstractOverrideItem> getOverrideItems() {
        // Copied into a final local so the anonymous item below can use it.
        final PluginContext p = this.pc;
        List<AbstractOverrideItem> items = new ArrayList<AbstractOverrideItem>();

        items.add(new AbstractOverrideItem() {
            @Override
            public Resource getName() {
                return p.getResource("overrides.appControlSettings");
            }

            @Override
            public int getHostOverrideCount(IHost o, TNSession session) throws SQLException {
                // The cast requires a Host with an extension registered under NAMESPACE; any other
                // IHost throws ClassCastException.
                AppControlHost appControlHost = (AppControlHost) ((Host)o).getExtension(AppControlPluginConstants.NAMESPACE);
                return AppControlHostPlugin.countHostLevelAppControlSettingOverrides(appControlHost, session);
            }

            @Override
            public void clearHostOverrides(IHost o, XMLWriter xmlWriter, Locale l, TNSession session) throws Exception {
                AppControlHost appControlHost = (AppControlHost) ((Host)o).getExtension(AppControlPluginConstants.NAMESPACE);
                SystemSettingManager manager = Platform.getPlatform(AppControlPluginConstants.NAMESPACE).getSystemSettingManager();

                // The three extension fields are reset before the settings are cleared, so both
                // the extension and the setting overrides are covered.
                appControlHost.setAppControlState(-1);
                appControlHost.setWhitelistMode(null);
                appControlHost.setLockdown(null);

                ((Host)o).clearHostLevelSettingsNotIncludingObjectOverride(session,
                        manager.getSettingFilter(AppControlPluginConstants.AC), xmlWriter);
            }

            @Override
            public int getProfileOverrideCount(ISecurityProfile o, TNSession session) throws SQLException {
                AppControlSecurityProfile appControlSecurityProfile = (AppControlSecurityProfile) ((SecurityProfile)o).getExtension(AppControlPluginConstants.NAMESPACE);
                return appControlSecurityProfile.countSecurityProfileLevelAppControlOverrides(session);
            }

            @Override
            public void clearProfileOverrides(ISecurityProfile o, XMLWriter xmlWriter, Locale l, TNSession session) throws Exception {
                SystemSettingManager manager = Platform.getPlatform(AppControlPluginConstants.NAMESPACE).getSystemSettingManager();
                AppControlSecurityProfile appControlSecurityProfile = (AppControlSecurityProfile) ((SecurityProfile)o).getExtension(AppControlPluginConstants.NAMESPACE);

                // Resets the same three fields as for a computer, this time on the policy's
                // extension.
                appControlSecurityProfile.setAppControlState(-1);
                appControlSecurityProfile.setWhitelistMode(null);
                appControlSecurityProfile.setLockdown(null);

                // Clears by policy ID, restricted by the same AC filter to app-control settings.
                Settings.clearAllSettingsForSecurityProfile(o.getSecurityProfileID(),
                        manager.getSettingFilter(AppControlPluginConstants.AC), xmlWriter, session);
            }
        });

        return items;
    }

    @Override
    public boolean isVisible(boolean hideUnlicensedModules, ILimitedContext context) {
        // Hidden when unlicensed modules are to be hidden and AC is not licensed in this context,
        // as ManagerGlobals decides.
        return ManagerGlobals.isVisible(AppControlPluginConstants.AC, hideUnlicensedModules, context);
    }
}

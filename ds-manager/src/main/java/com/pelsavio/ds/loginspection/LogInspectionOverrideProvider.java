/*
 * Offers three categories of log inspection overrides that can be counted and cleared: module
 * settings, rule assignments and rule overrides. Each category is an anonymous
 * AbstractOverrideItem that reads its display name through the plugin context passed to the
 * constructor. Host-level methods cast the platform host to Host, and profile-level settings
 * methods cast it to SecurityProfile, to reach the log inspection extension stored under the
 * module namespace. Settings are cleared through the system setting manager's LI filter, while
 * rule assignments and rule overrides are deleted as rows matched by host or security profile ID
 * in the caller's session.
 */
package com.pelsavio.ds.loginspection;

import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.loginspection.db.HostLogInspectionRulePeer;
import com.pelsavio.ds.loginspection.db.LogInspectionHost;
import com.pelsavio.ds.loginspection.db.LogInspectionRuleOverridePeer;
import com.pelsavio.ds.loginspection.db.LogInspectionSecurityProfile;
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

public class LogInspectionOverrideProvider extends AbstractOverrideProvider {
    /**
     * Plugin context used to resolve the provider's and items' localized names.
     */
    private PluginContext pc;

    public LogInspectionOverrideProvider(PluginContext pc) {
        this.pc = pc;
    }

    @Override
    public Resource getName() {
        return pc.getResource("overrides.logInspection");
    }

    @Override
    public List<AbstractOverrideItem> getOverrideItems() {
        // Local copy captured by the anonymous items below, so every item resolves names through
        // this same context.
        final PluginContext p = pc;
        List<AbstractOverrideItem> items = new ArrayList<AbstractOverrideItem>();

        items.add(new AbstractOverrideItem() {
            public Resource getName() {
                return p.getResource("overrides.logInspectionSettings");
            }

            public int getHostOverrideCount(IHost o, TNSession con) throws SQLException {
                // Assumes the host is a Host whose extension under the module namespace is a
                // LogInspectionHost; any other type fails with a ClassCastException.
                LogInspectionHost logInspectionHost = (LogInspectionHost) ((Host) o)
                        .getExtension(LogInspectionPluginConstants.NAMESPACE);
                return LogInspectionHostPlugin.countHostLevelLogInspectionOverrides(logInspectionHost, con);
            }

            public void clearHostOverrides(IHost o, XMLWriter xmlWriter, Locale l, TNSession con) throws Exception {
                LogInspectionHost logInspectionHost = (LogInspectionHost) ((Host) o)
                        .getExtension(LogInspectionPluginConstants.NAMESPACE);
                // The setting manager is looked up from the platform registered for the module
                // namespace on every call rather than held in a field.
                SystemSettingManager manager = Platform.getPlatform(LogInspectionPluginConstants.NAMESPACE)
                        .getSystemSettingManager();
                // The state is written on the extension object fetched above, before the
                // LI-filtered host settings are cleared in the same session.
                logInspectionHost.setLogInspectionState(-1);
                ((Host) o).clearHostLevelSettingsNotIncludingObjectOverride(con, manager
                        .getSettingFilter(LogInspectionPluginConstants.LI), xmlWriter);
            }

            // Counting is delegated to the profile extension itself, whereas host counts go
            // through static LogInspectionHostPlugin helpers.
            public int getProfileOverrideCount(ISecurityProfile o, TNSession con) throws SQLException {
                LogInspectionSecurityProfile logInspectionSecurityProfile = (LogInspectionSecurityProfile) ((SecurityProfile) o)
                        .getExtension(LogInspectionPluginConstants.NAMESPACE);
                return logInspectionSecurityProfile.countSecurityProfileLevelLogInspectionOverrides(con);
            }

            public void clearProfileOverrides(ISecurityProfile o, XMLWriter xmlWriter, Locale l, TNSession con)
                    throws Exception {
                SystemSettingManager manager = Platform.getPlatform(LogInspectionPluginConstants.NAMESPACE)
                        .getSystemSettingManager();
                LogInspectionSecurityProfile logInspectionSecurityProfile = (LogInspectionSecurityProfile) ((SecurityProfile) o)
                        .getExtension(LogInspectionPluginConstants.NAMESPACE);
                // As with hosts, the profile extension's state is written to -1 before all
                // LI-filtered settings for that profile ID are cleared.
                logInspectionSecurityProfile.setLogInspectionState(-1);
                Settings.clearAllSettingsForSecurityProfile(o.getSecurityProfileID(), manager
                        .getSettingFilter(LogInspectionPluginConstants.LI), xmlWriter, con);
            }
        });

        // Rule assignments are kept per host only, so this item defines host-level count and clear
        // and nothing for profiles.
        items.add(new AbstractOverrideItem() {
            public Resource getName() {
                return p.getResource("overrides.logInspectionRulesAssigned");
            }

            // Marks this item as not applying to security profiles.
            public boolean isApplicableToSecurityProfiles() {
                return false;
            }

            public int getHostOverrideCount(IHost o, TNSession con) throws SQLException {
                LogInspectionHost logInspectionHost = (LogInspectionHost) ((Host) o)
                        .getExtension(LogInspectionPluginConstants.NAMESPACE);
                return LogInspectionHostPlugin.countHostLevelLogInspectionRuleAssignments(logInspectionHost, con);
            }

            public void clearHostOverrides(IHost o, XMLWriter xmlWriter, Locale l, TNSession con) throws Exception {
                // Removes every rule assignment row whose HostID matches the host, using the
                // caller's session.
                HostLogInspectionRulePeer.doDelete(new Where("HostID", o.getHostID()), con);
            }
        });
        // Rule overrides can belong to a host or to a security profile, so this item defines both
        // levels.
        items.add(new AbstractOverrideItem() {
            public Resource getName() {
                return p.getResource("overrides.logInspectionRulesOverridden");
            }

            public int getHostOverrideCount(IHost o, TNSession con) throws SQLException {
                LogInspectionHost logInspectionHost = (LogInspectionHost) ((Host) o)
                        .getExtension(LogInspectionPluginConstants.NAMESPACE);
                return LogInspectionHostPlugin.countHostLevelLogInspectionRuleOverrides(logInspectionHost, con);
            }

            public void clearHostOverrides(IHost o, XMLWriter xmlWriter, Locale l, TNSession con) throws Exception {
                // Deletes only rows keyed by HostID; rows keyed by SecurityProfileID are left for
                // the profile-level clear.
                LogInspectionRuleOverridePeer.doDelete(new Where("HostID", o.getHostID()), con);
            }

            public int getProfileOverrideCount(ISecurityProfile o, TNSession con) throws SQLException {
                // Profile overrides are counted directly on the override table by
                // SecurityProfileID, without going through the profile extension.
                return LogInspectionRuleOverridePeer.doCount(new Criteria().where("SecurityProfileID", o
                        .getSecurityProfileID()), con);
            }

            public void clearProfileOverrides(ISecurityProfile o, XMLWriter xmlWriter, Locale l, TNSession con)
                    throws Exception {
                LogInspectionRuleOverridePeer.doDelete(new Where("SecurityProfileID", o.getSecurityProfileID()), con);
            }
        });
        return items;
    }

    /**
     * Visibility depends on the LI module key, the hideUnlicensedModules flag and the limited
     * context.
     */
    public boolean isVisible(boolean hideUnlicensedModules, ILimitedContext context) {
		return ManagerGlobals.isVisible(LogInspectionPluginConstants.LI, hideUnlicensedModules, context);
    }

}

/*
 * Supplies the override items that the manager lists for the integrity monitoring module, so
 * overrides can be counted and cleared for a host or a security profile. getOverrideItems builds
 * three anonymous items in a fixed order. The first covers integrity settings and integrity state
 * on hosts and profiles. The second covers rules assigned to a host, and applies to hosts only.
 * The third covers rule overrides and rule metadata overrides on hosts and profiles. The
 * provider's name and each item's name are resources looked up through the plugin context given to
 * the constructor, and isVisible ties the whole provider to the IM module's visibility.
 */
package com.pelsavio.ds.integrity;

import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.integrity.db.HostIntegrityRulePeer;
import com.pelsavio.ds.integrity.db.IntegrityHost;
import com.pelsavio.ds.integrity.db.IntegrityRuleMetadataOverridePeer;
import com.pelsavio.ds.integrity.db.IntegrityRuleOverridePeer;
import com.pelsavio.ds.integrity.db.IntegritySecurityProfile;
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

public class IntegrityOverrideProvider extends AbstractOverrideProvider {
    /**
     * Plugin context supplied at construction, used only to resolve resource names for the
     * provider and its items.
     */
    private PluginContext pc;

    public IntegrityOverrideProvider(PluginContext pc) {
        this.pc = pc;
    }

    @Override
    public Resource getName() {
        // The provider's display name comes from the plugin's resources under this key.
        return pc.getResource("overrides.integrity");
    }

    @Override
    public List<AbstractOverrideItem> getOverrideItems() {
        // The anonymous items below read their name resources through this local copy of the
        // plugin context.
        PluginContext plugin = pc;

        // A new list is built on each call, so callers get fresh item instances and an order of
        // settings, assigned rules, then overridden rules.
        List<AbstractOverrideItem> items = new ArrayList<AbstractOverrideItem>();
        items.add(new AbstractOverrideItem() {
            //************************************************************************************************************************************
            // resource
            //
            @Override
            public Resource getName() {
                return plugin.getResource("overrides.integritySettings");
            }


            //************************************************************************************************************************************
            // host overrides
            //
            @Override
            public int getHostOverrideCount(IHost host, TNSession session) throws SQLException {
                // The host must be a Host, or the cast throws ClassCastException. Counting is
                // delegated to the integrity plugin's static helper, using the host's integrity
                // extension.
                IntegrityHost integrityHost = (IntegrityHost) ((Host) host).getExtension(IntegrityPluginConstants.NAMESPACE);
                return IntegrityHostPlugin.countHostLevelIntegrityOverrides(integrityHost, session);
            }

            @Override
            public void clearHostOverrides(IHost host, XMLWriter xmlWriter, Locale locale, TNSession session) throws Exception {
                IntegrityHost integrityHost = (IntegrityHost) ((Host) host).getExtension(IntegrityPluginConstants.NAMESPACE);
                // The manager's setting filter for IM limits the host-level clear below to
                // integrity settings, so other modules' settings on the same host are kept.
                SystemSettingManager manager = Platform.getPlatform(IntegrityPluginConstants.NAMESPACE).getSystemSettingManager();

                //Reset host specific setting integrity state and settings
                integrityHost.setSystemIntegrityState(-1);
                ((Host)host).clearHostLevelSettingsNotIncludingObjectOverride(session, manager.getSettingFilter(IntegrityPluginConstants.IM), xmlWriter);
            }

            //************************************************************************************************************************************
            // profile overrides
            //
            @Override
            public int getProfileOverrideCount(ISecurityProfile profile, TNSession session) throws SQLException {
                IntegritySecurityProfile integritySecurityProfile = (IntegritySecurityProfile) ((SecurityProfile) profile).getExtension(IntegrityPluginConstants.NAMESPACE);
                // Unlike the host case, the profile's integrity extension counts its own
                // overrides.
                return integritySecurityProfile.countSecurityProfileLevelIntegrityOverrides(session);
            }

            @Override
            public void clearProfileOverrides(ISecurityProfile profile, XMLWriter xmlWriter, Locale locale, TNSession session) throws Exception {
                // As on the host side, the IM setting filter restricts the profile-wide clear to
                // integrity settings; the XML writer is passed through to that call.
                SystemSettingManager manager = Platform.getPlatform(IntegrityPluginConstants.NAMESPACE).getSystemSettingManager();

                IntegritySecurityProfile integritySecurityProfile = (IntegritySecurityProfile) ((SecurityProfile) profile).getExtension(IntegrityPluginConstants.NAMESPACE);

                //Reset SecurityProfile specific setting integrity state and settings
                integritySecurityProfile.setSystemIntegrityState(-1);
                Settings.clearAllSettingsForSecurityProfile(profile.getSecurityProfileID(), manager.getSettingFilter(IntegrityPluginConstants.IM), xmlWriter, session);
            }
        });
        items.add(new AbstractOverrideItem() {
            //************************************************************************************************************************************
            // resource
            //
            @Override
            public Resource getName() {
                // Names the item for rules assigned directly to a host.
                return plugin.getResource("overrides.integrityRulesAssigned");
            }


            //************************************************************************************************************************************
            // host overrides
            //
            @Override
            public boolean isApplicableToSecurityProfiles() {
                // Returning false makes this item host-only, which is why it defines no profile
                // count or clear.
                return false;
            }

            @Override
            public int getHostOverrideCount(IHost host, TNSession session) throws SQLException {
                IntegrityHost integrityHost = (IntegrityHost) ((Host) host).getExtension(IntegrityPluginConstants.NAMESPACE);
                // The count is computed for host-level rule assignments, the rows that
                // clearHostOverrides deletes.
                return IntegrityHostPlugin.countHostLevelIntegrityRuleAssignments(integrityHost, session);
            }

            @Override
            public void clearHostOverrides(IHost host, XMLWriter xmlWriter, Locale locale, TNSession session) throws Exception {
                // Deletes every host-rule assignment row whose HostID matches this host in one
                // statement, within the caller's session.
                HostIntegrityRulePeer.doDelete(new Where("HostID", host.getHostID()), session);
            }

        });
        items.add(new AbstractOverrideItem() {
            //************************************************************************************************************************************
            // resource
            //
            @Override
            public Resource getName() {
                return plugin.getResource("overrides.integrityRulesOverridden");
            }


            //************************************************************************************************************************************
            // host overrides
            //
            @Override
            public int getHostOverrideCount(IHost host, TNSession session) throws SQLException {
                IntegrityHost integrityHost = (IntegrityHost) ((Host) host).getExtension(IntegrityPluginConstants.NAMESPACE);
                // Host-level rule overrides are counted through the integrity plugin's static
                // helper.
                return IntegrityHostPlugin.countHostLevelIntegrityRuleOverrides(integrityHost, session);
            }

            @Override
            public void clearHostOverrides(IHost host, XMLWriter xmlWriter, Locale locale, TNSession session) throws Exception {
                // Both the rule override rows and the rule metadata override rows for this host
                // are removed, one delete per table, each keyed on HostID.
                IntegrityRuleOverridePeer.doDelete(new Where("HostID", host.getHostID()), session);
                IntegrityRuleMetadataOverridePeer.doDelete(new Where("HostID", host.getHostID()), session);
            }

            //************************************************************************************************************************************
            // profile overrides
            //
            @Override
            public int getProfileOverrideCount(ISecurityProfile profile, TNSession session) throws SQLException {
                // Counts rows in the rule override table whose SecurityProfileID matches this
                // profile.
                return IntegrityRuleOverridePeer.doCount(new Criteria().where("SecurityProfileID", profile.getSecurityProfileID()), session);
            }

            @Override
            public void clearProfileOverrides(ISecurityProfile profile, XMLWriter xmlWriter, Locale locale, TNSession session) throws Exception {
                // The profile-level clear mirrors the host case, deleting from both override
                // tables by SecurityProfileID.
                IntegrityRuleOverridePeer.doDelete(new Where("SecurityProfileID", profile.getSecurityProfileID()), session);
                IntegrityRuleMetadataOverridePeer.doDelete(new Where("SecurityProfileID", profile.getSecurityProfileID()), session);
            }
        });
        return items;
    }

    @Override
    public boolean isVisible(boolean hideUnlicensedModules, ILimitedContext context) {
        // The provider is shown only when the IM module is visible for this context, honouring the
        // hide-unlicensed flag.
        return ManagerGlobals.isVisible(IntegrityPluginConstants.IM, hideUnlicensedModules, context);
    }

}

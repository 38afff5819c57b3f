/*
 * Lists the DPI overrides that can be counted and cleared on a host or security profile, as five
 * items built by getOverrideItems. Each item is an anonymous AbstractOverrideItem with a resource
 * name, count methods and clear methods. The settings item and the host counts go through the
 * NetworkHost or NetworkSecurityProfile extension stored under the plugin namespace, while most
 * clears delete rows through the peer classes. Two items return false from
 * isApplicableToSecurityProfiles and work on hosts only.
 */
package com.pelsavio.ds.network;

import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Select;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.network.db.ConnectionTypeOverridePeer;
import com.pelsavio.ds.network.db.HostConnectionTypePeer;
import com.pelsavio.ds.network.db.HostInterfaceConnectionTypePeer;
import com.pelsavio.ds.network.db.HostInterfacePayloadFilter2Peer;
import com.pelsavio.ds.network.db.HostPayloadFilter2Peer;
import com.pelsavio.ds.network.db.NetworkHost;
import com.pelsavio.ds.network.db.PayloadFilter2OverridePeer;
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

public class DPIOverrideProvider extends AbstractOverrideProvider {
    /**
     * Resolves the provider name, and through a local copy the name of every override item.
     */
    private PluginContext pc;

    public DPIOverrideProvider(PluginContext pc) {
        this.pc = pc;
    }

    @Override
    public Resource getName() {
        return pc.getResource("overrides.dpi");
    }

    @Override
    public List<AbstractOverrideItem> getOverrideItems() {
        // Local copy captured by the anonymous items below for their name lookups.
        PluginContext p = pc;
        List<AbstractOverrideItem> items = new ArrayList<AbstractOverrideItem>();

        // Settings item: counts the DPI settings overridden on a host or profile and clears them
        // through the DPI setting filter.
        items.add(new AbstractOverrideItem() {
            public Resource getName() {
                return p.getResource("overrides.dpiSettings");
            }

            @Override
            public int getHostOverrideCount(IHost h, TNSession con) throws SQLException {
                // Both casts assume the IHost is a Host whose extension under the plugin namespace
                // is a NetworkHost; any other object fails with a ClassCastException.
                NetworkHost nh = (NetworkHost) ((Host) h).getExtension(NetworkPluginConstants.NAMESPACE);
                return NetworkHostPlugin.countHostLevelDPIOverrides(nh, con);
            }

            @Override
            public void clearHostOverrides(IHost h, XMLWriter changes, Locale l, TNSession con) throws Exception {
                NetworkHost nh = (NetworkHost) ((Host) h).getExtension(NetworkPluginConstants.NAMESPACE);

                // The system setting manager supplies the filter that picks out DPI settings, so
                // only those settings are cleared.
                SystemSettingManager object = Platform.getPlatform(NetworkPluginConstants.NAMESPACE).getSystemSettingManager();

                // Sets the extension's vulnerability shield state to -1, then clears the
                // host-level settings matched by the DPI filter, recording the changes in the
                // writer.
                nh.setVulnerabilityShieldState(-1);
                ((Host) h).clearHostLevelSettingsNotIncludingObjectOverride(con,
                    object.getSettingFilter(NetworkPluginConstants.DPI), changes);
            }

            @Override
            public int getProfileOverrideCount(ISecurityProfile securityProfile, TNSession con) throws SQLException {
                // The same cast rule holds as on the host side: the profile must be a
                // SecurityProfile with a NetworkSecurityProfile extension.
                NetworkSecurityProfile namespaceExtension = (NetworkSecurityProfile) ((SecurityProfile) securityProfile).getExtension(NetworkPluginConstants.NAMESPACE);

                return namespaceExtension.countSecurityProfileLevelDPIOverrides(con);
            }

            @Override
            public void clearProfileOverrides(ISecurityProfile s, XMLWriter changes, Locale l,
                    TNSession con) throws Exception {
                SystemSettingManager object = Platform.getPlatform(NetworkPluginConstants.NAMESPACE).getSystemSettingManager();
                NetworkSecurityProfile namespaceExtension = (NetworkSecurityProfile) ((SecurityProfile) s).getExtension(NetworkPluginConstants.NAMESPACE);

                // Mirrors the host clear: the shield state is set to -1, then the profile settings
                // matched by the DPI filter are cleared and the changes are written out.
                namespaceExtension.setVulnerabilityShieldState(-1);
                Settings.clearAllSettingsForSecurityProfile(s.getSecurityProfileID(),
                    object.getSettingFilter(NetworkPluginConstants.DPI), changes, con);
            }
        });

        // Rule assignment item: DPI rules assigned on the host itself or on its interfaces.
        items.add(new AbstractOverrideItem() {
            public Resource getName() {
                return p.getResource("overrides.dpiRulesAssigned");
            }

            @Override
            public boolean isApplicableToSecurityProfiles() {
                // Returning false keeps this item off security profiles, so only the host methods
                // are overridden here.
                return false;
            }

            @Override
            public int getHostOverrideCount(IHost h, TNSession con) throws SQLException {
                NetworkHost nh = (NetworkHost) ((Host) h).getExtension(NetworkPluginConstants.NAMESPACE);
                return NetworkHostPlugin.countHostLevelDPIRuleAssignments(nh, con);
            }

            @Override
            public void clearHostOverrides(IHost h, XMLWriter changes, Locale l, TNSession con) throws Exception {
                // Clears host-level assignments by HostID, then interface-level ones whose
                // HostInterfaceID is in a subselect of the host's rows in hostinterfaces; for a
                // host with no interfaces the second delete matches nothing.
                HostPayloadFilter2Peer.doDelete(new Where("HostID", h.getHostID()), con);
                HostInterfacePayloadFilter2Peer.doDelete(new Where("HostInterfaceID", Where.IN,
                    Select.SelectHelper.create("hostinterfaces", "HostInterfaceID", new Where("HostID", h.getHostID()))), con);
            }
        });

        // Rule override item: per-rule override rows, keyed by HostID for hosts and by
        // SecurityProfileID for profiles.
        items.add(new AbstractOverrideItem() {
            public Resource getName() {
                return p.getResource("overrides.dpiRulesOverridden");
            }

            @Override
            public int getHostOverrideCount(IHost h, TNSession con) throws SQLException {
                NetworkHost nh = (NetworkHost) ((Host) h).getExtension(NetworkPluginConstants.NAMESPACE);
                return NetworkHostPlugin.countHostLevelDPIRuleOverrides(nh, con);
            }

            @Override
            public void clearHostOverrides(IHost h, XMLWriter changes, Locale l, TNSession con) throws Exception {
                // A single delete by HostID removes all of the host's rule override rows.
                PayloadFilter2OverridePeer.doDelete(new Where("HostID", h.getHostID()), con);
            }

            @Override
            public int getProfileOverrideCount(ISecurityProfile securityProfile, TNSession con) throws SQLException {
                // Counted straight from the override table, not through the profile extension that
                // the settings item uses.
                return PayloadFilter2OverridePeer.doCount(new Criteria().where("SecurityProfileID", securityProfile.getSecurityProfileID()), con);
            }

            @Override
            public void clearProfileOverrides(ISecurityProfile s, XMLWriter changes, Locale l,
                    TNSession con) throws Exception {
                PayloadFilter2OverridePeer.doDelete(new Where("SecurityProfileID", s.getSecurityProfileID()), con);
            }
        });

        // Connection type assignment item: host-only, with the same two-step host and interface
        // delete as the rule assignments.
        items.add(new AbstractOverrideItem() {
            public Resource getName() {
                return p.getResource("overrides.connectionTypesAssigned");
            }

            @Override
            public boolean isApplicableToSecurityProfiles() {
                return false;
            }

            @Override
            public int getHostOverrideCount(IHost h, TNSession con) throws SQLException {
                NetworkHost nh = (NetworkHost) ((Host) h).getExtension(NetworkPluginConstants.NAMESPACE);
                return NetworkHostPlugin.countHostLevelConnectionTypeAssignments(nh, con);
            }

            @Override
            public void clearHostOverrides(IHost h, XMLWriter changes, Locale l, TNSession con) throws Exception {
                // Host rows are deleted first, then interface rows found through the
                // hostinterfaces subselect by HostID.
                HostConnectionTypePeer.doDelete(new Where("HostID", h.getHostID()), con);
                HostInterfaceConnectionTypePeer.doDelete(new Where("HostInterfaceID", Where.IN,
                    Select.SelectHelper.create("hostinterfaces", "HostInterfaceID",
                        new Where("HostID", h.getHostID()))), con);
            }
        });

        // Connection type override item: built like the rule override item, but over the
        // connection type override table.
        items.add(new AbstractOverrideItem() {
            public Resource getName() {
                return p.getResource("overrides.connectionTypesOverridden");
            }

            @Override
            public int getHostOverrideCount(IHost h, TNSession con) throws SQLException {
                NetworkHost nh = (NetworkHost) ((Host) h).getExtension(NetworkPluginConstants.NAMESPACE);
                return NetworkHostPlugin.countHostLevelConnectionTypeOverrides(nh, con);
            }

            @Override
            public void clearHostOverrides(IHost h, XMLWriter changes, Locale l, TNSession con) throws Exception {
                ConnectionTypeOverridePeer.doDelete(new Where("HostID", h.getHostID()), con);
            }

            @Override
            public int getProfileOverrideCount(ISecurityProfile securityProfile, TNSession con) throws SQLException {
                // The profile count is a plain row count filtered by SecurityProfileID.
                return ConnectionTypeOverridePeer.doCount(new Criteria().where("SecurityProfileID", securityProfile.getSecurityProfileID()), con);
            }

            @Override
            public void clearProfileOverrides(ISecurityProfile s, XMLWriter changes, Locale l,
                    TNSession con) throws Exception {
                ConnectionTypeOverridePeer.doDelete(new Where("SecurityProfileID", s.getSecurityProfileID()), con);
            }
        });

        // A new list is built on each call, in a fixed order: settings, rule assignments, rule
        // overrides, connection type assignments, connection type overrides.
        return items;
    }

    @Override
    public boolean isVisible(boolean hideUnlicensedModules, ILimitedContext context) {
        // Uses the same DPI visibility check as the DPI menu handlers.
        return ManagerGlobals.isVisible(NetworkPluginConstants.DPI, hideUnlicensedModules, context);
    }
}

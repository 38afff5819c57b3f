/*
 * Defines the firewall overrides that can be counted and cleared on hosts and security profiles,
 * as four items built by getOverrideItems: firewall settings, assigned firewall rules, overridden
 * firewall rules and assigned stateful configurations. Each item counts through the network
 * extension of a Host or SecurityProfile, or through a peer count. Each clears by resetting
 * extension fields, clearing settings picked by the FW setting filter, or deleting peer rows by
 * host or profile ID. The provider's visibility follows the NetworkPluginConstants.FW module.
 * Arguments are cast to Host and SecurityProfile, so any other IHost or ISecurityProfile
 * implementation throws ClassCastException.
 */
package com.pelsavio.ds.network;

import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Select;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.network.db.HostInterfaceIPPacketFilterPeer;
import com.pelsavio.ds.network.db.HostInterfacePacketFilterPeer;
import com.pelsavio.ds.network.db.HostInterfaceStatefulFilterPeer;
import com.pelsavio.ds.network.db.HostPacketFilterPeer;
import com.pelsavio.ds.network.db.NetworkHost;
import com.pelsavio.ds.network.db.PacketFilterOverridePeer;
import com.pelsavio.ds.network.db.SecurityProfileStatefulFilterPeer;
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

public class FirewallOverrideProvider extends AbstractOverrideProvider {

    private PluginContext pc;

    public FirewallOverrideProvider(PluginContext pc) {
        this.pc = pc;
    }

    public Resource getName() {
        return pc.getResource("overrides.firewall");
    }

    public List<AbstractOverrideItem> getOverrideItems() {
        // Copied into a final local so that each anonymous item below can read it for its display
        // name.
        final PluginContext pluginContext = this.pc;
        List<AbstractOverrideItem> items = new ArrayList<AbstractOverrideItem>();
        // Firewall settings item, backed by the network extensions of hosts and profiles and by
        // the FW setting filter.
        items.add(new AbstractOverrideItem() {

            public Resource getName() {
                return pluginContext.getResource("overrides.firewallSettings");
            }

            @Override
            public int getHostOverrideCount(IHost o, TNSession con) throws SQLException {
                // The network extension is looked up under NetworkPluginConstants.NAMESPACE, and
                // the count is delegated to a static NetworkHostPlugin method.
                NetworkHost networkHost = ((Host) o).getExtension(NetworkPluginConstants.NAMESPACE);
                return NetworkHostPlugin.countHostLevelFirewallOverrides(networkHost, con);
            }

            @Override
            public void clearHostOverrides(IHost o, XMLWriter xmlWriter, Locale l, TNSession con) throws Exception {
                NetworkHost networkHost = ((Host) o).getExtension(NetworkPluginConstants.NAMESPACE);
                // The FW setting filter from the platform's system setting manager restricts the
                // clear below to the host-level settings that filter selects.
                SystemSettingManager manager = Platform.getPlatform(NetworkPluginConstants.NAMESPACE).getSystemSettingManager();
                // The extension's network control state is set to -1 as well, so one clear resets
                // both the extension field and the filtered host-level settings.
                networkHost.setNetworkControlState(-1);
                ((Host) o).clearHostLevelSettingsNotIncludingObjectOverride(con, manager.getSettingFilter(NetworkPluginConstants.FW), xmlWriter);
            }

            @Override
            public int getProfileOverrideCount(ISecurityProfile o, TNSession con) throws SQLException {
                // For profiles the count comes from a method on the profile's own extension, not
                // from a static plugin helper as for hosts.
                NetworkSecurityProfile networkSecurityProfile = ((SecurityProfile) o).getExtension(NetworkPluginConstants.NAMESPACE);
                return networkSecurityProfile.countSecurityProfileLevelFirewallOverrides(con);
            }

            @Override
            public void clearProfileOverrides(ISecurityProfile o, XMLWriter xmlWriter, Locale l, TNSession con) throws Exception {
                SystemSettingManager manager = Platform.getPlatform(NetworkPluginConstants.NAMESPACE).getSystemSettingManager();
                NetworkSecurityProfile networkSecurityProfile = ((SecurityProfile) o).getExtension(NetworkPluginConstants.NAMESPACE);
                // The same pattern as for hosts: the control state is set to -1 on the extension,
                // then every setting of this profile that the FW filter selects is cleared by
                // profile ID.
                networkSecurityProfile.setNetworkControlState(-1);
                Settings.clearAllSettingsForSecurityProfile(o.getSecurityProfileID(), manager.getSettingFilter(NetworkPluginConstants.FW), xmlWriter, con);
            }
        });
        // Assigned-rules item; it is host-only, because isApplicableToSecurityProfiles returns
        // false and the item supplies no profile methods.
        items.add(new AbstractOverrideItem() {

            public Resource getName() {
                return pluginContext.getResource("overrides.firewallRulesAssigned");
            }

            @Override
            public boolean isApplicableToSecurityProfiles() {
                return false;
            }

            @Override
            public int getHostOverrideCount(IHost o, TNSession con) throws SQLException {
                NetworkHost networkHost = ((Host) o).getExtension(NetworkPluginConstants.NAMESPACE);
                return NetworkHostPlugin.countHostLevelFirewallRuleAssignments(networkHost, con);
            }

            @Override
            public void clearHostOverrides(IHost o, XMLWriter xmlWriter, Locale l, TNSession con) throws Exception {
                // Rule assignments are removed at three levels for the host: on the host itself,
                // on each of its interfaces and on each IP of those interfaces.
                HostPacketFilterPeer.doDelete(
                        new Where("HostID", o.getHostID()), con);
                // The subselect on hostinterfaces only supplies the host's interface IDs; just the
                // rule-assignment rows for those interfaces are deleted, and the interfaces stay.
                HostInterfacePacketFilterPeer.doDelete(
                        new Where("HostInterfaceID", Where.IN,
                                Select.SelectHelper.create(
                                "hostinterfaces", "HostInterfaceID",
                                new Where("HostID", o.getHostID()))), con);
                // Nested subselects walk from host to interfaces to IPs. For example, host 7 gives
                // its rows in hostinterfaces, those give their rows in hostinterfaceips, and the
                // assignment rows for those IP IDs are deleted.
                HostInterfaceIPPacketFilterPeer.doDelete(
                        new Where("HostInterfaceIPID", Where.IN,
                                Select.SelectHelper.create(
                                "hostinterfaceips", "HostInterfaceIPID",
                                new Where("HostInterfaceID", Where.IN,
                                Select.SelectHelper.create(
                                "hostinterfaces", "HostInterfaceID",
                                new Where("HostID", o.getHostID()))))), con);
            }
        });
        // Overridden-rules item; the overrides sit in one table keyed by HostID or
        // SecurityProfileID, so every count and clear here is a single-table operation.
        items.add(new AbstractOverrideItem() {

            public Resource getName() {
                return pluginContext.getResource("overrides.firewallRulesOverridden");
            }

            @Override
            public int getHostOverrideCount(IHost o, TNSession con) throws SQLException {
                NetworkHost networkHost = ((Host) o).getExtension(NetworkPluginConstants.NAMESPACE);
                return NetworkHostPlugin.countHostLevelFirewallRuleOverrides(networkHost, con);
            }

            @Override
            public void clearHostOverrides(IHost o, XMLWriter xmlWriter, Locale l, TNSession con) throws Exception {
                PacketFilterOverridePeer.doDelete(
                        new Where("HostID", o.getHostID()), con);
            }

            @Override
            public int getProfileOverrideCount(ISecurityProfile o, TNSession con) throws SQLException {
                // Counted directly with a Criteria on SecurityProfileID rather than through the
                // profile's extension.
                return PacketFilterOverridePeer.doCount(
                        new Criteria().where("SecurityProfileID", o.getSecurityProfileID()), con);
            }

            @Override
            public void clearProfileOverrides(ISecurityProfile o, XMLWriter xmlWriter, Locale l, TNSession con) throws Exception {
                PacketFilterOverridePeer.doDelete(
                        new Where("SecurityProfileID", o.getSecurityProfileID()), con);
            }
        });
        // Stateful configuration item, covering the configuration set on the host or profile
        // itself together with the per-interface or per-profile assignment rows.
        items.add(new AbstractOverrideItem() {

            public Resource getName() {
                return pluginContext.getResource("overrides.statefulConfigurationsAssigned");
            }

            @Override
            public int getHostOverrideCount(IHost o, TNSession con) throws SQLException {
                NetworkHost networkHost = ((Host) o).getExtension(NetworkPluginConstants.NAMESPACE);
                return NetworkHostPlugin.countHostLevelStatefulConfigurations(networkHost, con);
            }

            @Override
            public void clearHostOverrides(IHost o, XMLWriter xmlWriter, Locale l, TNSession con) throws Exception {
                NetworkHost networkHost = ((Host) o).getExtension(NetworkPluginConstants.NAMESPACE);
                // Clears the host-wide stateful filter ID on the extension, then deletes the
                // per-interface assignments for every interface that belongs to this host.
                networkHost.setStatefulFilterID(null);
                HostInterfaceStatefulFilterPeer.doDelete(
                        new Where("HostInterfaceID", Where.IN,
                                Select.SelectHelper.create(
                                "hostinterfaces", "HostInterfaceID",
                                new Where("HostID", o.getHostID()))), con);
            }

            @Override
            public int getProfileOverrideCount(ISecurityProfile o, TNSession con) throws SQLException {
                NetworkSecurityProfile networkSecurityProfile = ((SecurityProfile) o).getExtension(NetworkPluginConstants.NAMESPACE);
                return NetworkSecurityProfilePlugin.countSecurityProfileLevelStatefulConfigurations(networkSecurityProfile, con);
            }

            @Override
            public void clearProfileOverrides(ISecurityProfile o, XMLWriter xmlWriter, Locale l, TNSession con) throws Exception {
                NetworkSecurityProfile networkSecurityProfile = ((SecurityProfile) o).getExtension(NetworkPluginConstants.NAMESPACE);
                // Clears the profile's stateful filter ID on the extension, then deletes this
                // profile's stateful-filter rows; the subselect resolves to the profile's own ID.
                networkSecurityProfile.setStatefulFilterID(null);
                SecurityProfileStatefulFilterPeer.doDelete(
                        new Where("SecurityProfileID", Where.IN,
                                Select.SelectHelper.create(
                                "securityprofiles", "SecurityProfileID",
                                new Where("SecurityProfileID", o.getSecurityProfileID()))), con);
            }
        });
        return items;
    }

    /**
     * The provider is offered only while NetworkPluginConstants.FW is visible for the context,
     * with hideUnlicensedModules applied as in the firewall menu handlers.
     */
    public boolean isVisible(boolean hideUnlicensedModules, ILimitedContext context) {
        return ManagerGlobals.isVisible(NetworkPluginConstants.FW, hideUnlicensedModules, context);
    }
}

/*
 * Registers the network plugin's additions to the manager UI: status columns, commands and menu
 * entries for the host and security-profile lists, per-module status providers, reference finders
 * for IP lists, port lists and schedules, and import wizard providers. addHostsExtensions feeds
 * column builders, commands, a bitmap contributor and four status providers into a HostManager,
 * while the register...ReferenceFinders methods and registerImportWizardProviders feed a
 * UIExtensionsManager. The status providers store a module setting as an int on the NetworkHost or
 * NetworkSecurityProfile extension, where -1 means the object has no value of its own. In that
 * case the value is resolved through a list of security profiles and then a global setting. The
 * port-scan commands name the "portScan" and "cancelPortScan" bits that
 * FirewallHostBitmapContributor writes, so those names must stay in step.
 */
package com.pelsavio.ds.network.models;

import com.dranotix.commoncore.webclient.helpers.AdvancedSearch2;
import com.dranotix.commoncore.webclient.helpers.Sorting2;
import com.dranotix.manager.core.command.Command;
import com.dranotix.manager.core.command.HostCancelScanForOpenPortsCommand;
import com.dranotix.manager.core.command.HostScanForOpenPortsCommand;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.IPList;
import com.dranotix.manager.core.db.PortList;
import com.dranotix.manager.core.db.Schedule;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.db.status.ModuleStatusProvider;
import com.dranotix.manager.core.db.view.LightHost;
import com.dranotix.manager.core.db.view.LightHostPeer;
import com.dranotix.manager.core.db.view.LightSecurityProfile;
import com.dranotix.manager.core.db.view.LightSecurityProfilePeer;
import com.dranotix.manager.webclient.screens.HostsBeanBitmap;
import com.dranotix.manager.webclient.screens.HostsBeanColumn;
import com.dranotix.manager.webclient.screens.HostsBeanColumn.ColumnType;
import com.dranotix.manager.webclient.screens.HostsBeanColumn.DisplayPriority;
import com.dranotix.manager.webclient.screens.HostsBeanCommand;
import com.dranotix.manager.webclient.screens.ImportWizardBean.ImportProvider;
import com.dranotix.manager.webclient.screens.ImportWizardBean.SingleRightImportProvider;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Joins;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.NetworkSecurityProfile;
import com.pelsavio.ds.network.db.ConnectionType;
import com.pelsavio.ds.network.db.ConnectionTypeOverride;
import com.pelsavio.ds.network.db.MACList;
import com.pelsavio.ds.network.db.NetworkHost;
import com.pelsavio.ds.network.db.PacketFilter;
import com.pelsavio.ds.network.db.PacketFilterOverride;
import com.pelsavio.ds.network.db.PayloadFilter2;
import com.pelsavio.ds.network.db.PayloadFilter2Override;
import com.pelsavio.ds.network.db.RuleContext;
import com.pelsavio.ds.network.db.StatefulFilter;
import com.pelsavio.ds.network.db.settings.DeepPacketInspectionSettingEditable;
import com.pelsavio.ds.network.db.settings.FirewallSettingEditable;
import com.pelsavio.ds.network.db.view.LightConnectionType;
import com.pelsavio.ds.network.db.view.LightConnectionTypePeer;
import com.pelsavio.ds.network.db.view.LightPacketFilter;
import com.pelsavio.ds.network.db.view.LightPacketFilterPeer;
import com.pelsavio.ds.network.db.view.LightPayloadFilter2;
import com.pelsavio.ds.network.db.view.LightPayloadFilter2Peer;
import com.pelsavio.ds.platform.api.HostManager;
import com.pelsavio.ds.platform.api.UIExtensionsManager;
import com.pelsavio.ds.platform.objects.AbstractVisibilityTester;
import com.pelsavio.ds.platform.objects.AssetPath;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.ui.AbstractReferenceFinder;
import com.pelsavio.ds.platform.plugin.PluginContext;
import com.pelsavio.ds.utils.io.XMLWriter;

import java.sql.SQLException;
import java.util.List;
import java.util.Locale;

/**
 * Holds only static entry points and static nested classes, with no per-instance state; each
 * registration method builds fresh objects on every call.
 */
public class NetworkUIExtensions {

    /**
     * Registers, in this order: the firewall and DPI icon columns and the two last-event-fetch
     * text columns for hosts, the firewall and DPI icon columns for security profiles, the bitmap
     * contributor, the scan and cancel-scan commands, the packet and payload log view entries, and
     * the host and security-profile status providers. Every column uses
     * NetworkPluginConstants.NAMESPACE, which is also the namespace its sort comparator reads
     * summary properties from.
     */
    public static void addHostsExtensions(PluginContext pc, HostManager manager) {
        //Firewall
        HostsBeanColumn.ColumnBuilder<Host> fwStatusColumnBuilder = new HostsBeanColumn.ColumnBuilder<Host>()
                .columnName(NetworkPluginConstants.SUMMARY_MERGED_FW_ICON)
                .displayName(pc.getResource("hosts.column.summaryMergedFWIcon"))
                .displayIcon(NetworkPluginConstants.FEATURE_ICON_FW)
                .displayPriority(DisplayPriority.HIGH)
                .columnType(ColumnType.ICON)
                .visibilityTester(FirewallVisibilityTester.getInstance())
                .searchable(true)
                .searchConfigurer(new HostsBeanColumn.AbstractSearchConfigurer<Host>() {
                    // Makes the column searchable by handing the search its full name, its
                    // unprefixed name and its namespace string; the DPI column repeats the same
                    // body.
                    public void addColumnToSearch(HostsBeanColumn<Host> column, AdvancedSearch2<Host> search) {
                        search.addSearchColumnMap(column.getColumnName(), column.getUnprefixedColumnName(), column.getNamespace().getNamespace(), false);
                    }
                })
                .sortConfigurer(new HostsBeanColumn.AbstractSortConfigurer<Host>() {
                    public void addSortingDefinition(HostsBeanColumn<Host> column, Sorting2<Host> sorting) {
                        // Orders hosts by a key built from Host.getLightValue of the merged
                        // firewall icon, followed by the merged firewall tooltip text. Java string
                        // concatenation turns a null tooltip into the text "null", so a host
                        // without a tooltip still gets a key.
                        sorting.addSortColumnMap(column.getUnprefixedColumnName(), (o1, o2) -> {
                            String s1 = Host.getLightValue((String) o1.getSummaryProperty(NetworkPluginConstants.NAMESPACE.toString(), NetworkPluginConstants.SUMMARY_MERGED_FW_ICON)) +
                                (String) o1.getSummaryProperty(NetworkPluginConstants.NAMESPACE.toString(), NetworkPluginConstants.SUMMARY_MERGED_FW_TOOLTIP);
                            String s2 = Host.getLightValue((String) o2.getSummaryProperty(NetworkPluginConstants.NAMESPACE.toString(), NetworkPluginConstants.SUMMARY_MERGED_FW_ICON)) +
                                (String) o2.getSummaryProperty(NetworkPluginConstants.NAMESPACE.toString(), NetworkPluginConstants.SUMMARY_MERGED_FW_TOOLTIP);
                            // Comparing s2 to s1 reverses the natural order, so the list sorts
                            // descending by key. For example, keys "a1" and "b1" give a positive
                            // result, which places the "b1" host first.
                            return s2.compareTo(s1);
                        });
                    }
                })
                .align("center")
                .width(44)
                .namespace(NetworkPluginConstants.NAMESPACE)
                .tooltipProperty(NetworkPluginConstants.SUMMARY_MERGED_FW_TOOLTIP);
        // The builder itself, not the built column, is handed over here so the manager can record
        // the icon values this column may show. Building and registering follow.
        manager.addPossibleIconValues(fwStatusColumnBuilder);
        manager.registerHostsBeanColumn(fwStatusColumnBuilder.build());

        //Deep Packet Inspection
        HostsBeanColumn.ColumnBuilder<Host> dpiStatusColumnBuilder = new HostsBeanColumn.ColumnBuilder<Host>()
                .columnName(NetworkPluginConstants.SUMMARY_MERGED_DPI_ICON)
                .displayName(pc.getResource("hosts.column.summaryMergedDPIIcon"))
                .displayIcon(NetworkPluginConstants.FEATURE_ICON_DPI)
                .displayPriority(DisplayPriority.HIGH)
                .columnType(ColumnType.ICON)
                .visibilityTester(DPIVisibilityTester.getInstance())
                .searchable(true)
                .searchConfigurer(new HostsBeanColumn.AbstractSearchConfigurer<Host>() {
                    public void addColumnToSearch(HostsBeanColumn<Host> column, AdvancedSearch2<Host> search) {
                        search.addSearchColumnMap(column.getColumnName(), column.getUnprefixedColumnName(), column.getNamespace().getNamespace(), false);
                    }
                })
                .sortConfigurer(new HostsBeanColumn.AbstractSortConfigurer<Host>() {
                    public void addSortingDefinition(HostsBeanColumn<Host> column, Sorting2<Host> sorting) {
                        // Uses the same descending icon-then-tooltip key as the firewall column,
                        // read from the merged DPI summary properties.
                        sorting.addSortColumnMap(column.getUnprefixedColumnName(), (o1, o2) -> {
                            String s1 = Host.getLightValue((String) o1.getSummaryProperty(NetworkPluginConstants.NAMESPACE.toString(), NetworkPluginConstants.SUMMARY_MERGED_DPI_ICON)) +
                                (String) o1.getSummaryProperty(NetworkPluginConstants.NAMESPACE.toString(), NetworkPluginConstants.SUMMARY_MERGED_DPI_TOOLTIP);
                            String s2 = Host.getLightValue((String) o2.getSummaryProperty(NetworkPluginConstants.NAMESPACE.toString(), NetworkPluginConstants.SUMMARY_MERGED_DPI_ICON)) +
                                (String) o2.getSummaryProperty(NetworkPluginConstants.NAMESPACE.toString(), NetworkPluginConstants.SUMMARY_MERGED_DPI_TOOLTIP);
                            return s2.compareTo(s1);
                        });
                    }
                })
                .align("center")
                .width(44)
                .namespace(NetworkPluginConstants.NAMESPACE)
                .tooltipProperty(NetworkPluginConstants.SUMMARY_MERGED_DPI_TOOLTIP);
        manager.addPossibleIconValues(dpiStatusColumnBuilder);
        manager.registerHostsBeanColumn(dpiStatusColumnBuilder.build());
        
        // Shows the "Smart" text property but sorts on the matching Long property, so the order
        // follows the numeric value rather than the displayed text. The column is marked not
        // searchable and has no search configurer.
        manager.registerHostsBeanColumn(new HostsBeanColumn.ColumnBuilder<Host>()
            .columnName("summaryMergedLastFWEventFetchSmart")
            .displayName(pc.getResource("hosts.column.lastPacketLogFetchSmart"))
            .displayPriority(DisplayPriority.MEDIUM)
            .columnType(ColumnType.TEXT)
            .visibilityTester(FirewallVisibilityTester.getInstance())
            .searchable(false)
            .sortConfigurer(new HostsBeanColumn.AbstractSortConfigurer<Host>() {
                public void addSortingDefinition(HostsBeanColumn<Host> column, Sorting2<Host> sorting) {
                    sorting.addSortColumnMap(column.getUnprefixedColumnName(), (o1, o2) -> {
                        Long l1 = (Long) o1.getSummaryProperty(NetworkPluginConstants.NAMESPACE.toString(), "summaryMergedLastFWEventFetchLong");
                        Long l2 = (Long) o2.getSummaryProperty(NetworkPluginConstants.NAMESPACE.toString(), "summaryMergedLastFWEventFetchLong");
                        // Sorts ascending on the Long values, so 100 comes before 250. Each host
                        // must carry the property as a Long. A value of another type fails the
                        // cast, and a null on either side makes compareTo throw
                        // NullPointerException.
                        return l1.compareTo(l2);
                    });
                }
            })
            .width(100)
            .namespace(NetworkPluginConstants.NAMESPACE)
            .build()
        );
        // The builder's constructor argument and the columnName set below are different strings;
        // both are passed to the builder as written.
        manager.registerHostsBeanColumn(new HostsBeanColumn.ColumnBuilder<Host>("summaryMergedLastPayloadLogFetchSmart")
            .columnName("summaryMergedLastDPIEventFetchSmart")
            .displayName(pc.getResource("hosts.column.lastPayloadLogFetchSmart"))
            .displayPriority(DisplayPriority.MEDIUM)
            .columnType(ColumnType.TEXT)
            .visibilityTester(DPIVisibilityTester.getInstance())
            .searchable(false)
            .sortConfigurer(new HostsBeanColumn.AbstractSortConfigurer<Host>() {
                public void addSortingDefinition(HostsBeanColumn<Host> column, Sorting2<Host> sorting) {
                    sorting.addSortColumnMap(column.getUnprefixedColumnName(), (o1, o2) -> {
                        Long l1 = (Long) o1.getSummaryProperty(NetworkPluginConstants.NAMESPACE.toString(), "summaryMergedLastDPIEventFetchLong");
                        Long l2 = (Long) o2.getSummaryProperty(NetworkPluginConstants.NAMESPACE.toString(), "summaryMergedLastDPIEventFetchLong");
                        // Uses the same ascending Long order as the firewall fetch column, read
                        // from the DPI fetch property.
                        return l1.compareTo(l2);
                    });
                }
            })
            .width(100)
            .namespace(NetworkPluginConstants.NAMESPACE)
            .build()
        );
        //Security Profile
        //Firewall
        HostsBeanColumn.ColumnBuilder<SecurityProfile> fwStatusSecurityProfileColumnBuilder = new HostsBeanColumn.ColumnBuilder<SecurityProfile>()
                .columnName(NetworkPluginConstants.SUMMARY_FW_ICON)
                .displayName(new Resource(NetworkPluginConstants.NAMESPACE, "securityProfiles.column.summaryFWIcon"))
                .displayIcon(NetworkPluginConstants.FEATURE_ICON_FW)
                .displayPriority(DisplayPriority.HIGH)
                .columnType(ColumnType.ICON)
                .visibilityTester(FirewallVisibilityTester.getInstance())
                .searchable(true)
                .sortConfigurer(new HostsBeanColumn.AbstractSortConfigurer<SecurityProfile>() {
                    // Security-profile columns sort ascending on the plain tooltip alone, unlike
                    // the host columns, which combine icon and tooltip and sort descending. The
                    // column is marked searchable(true) but has no search configurer.
                    public void addSortingDefinition(HostsBeanColumn<SecurityProfile> column, Sorting2<SecurityProfile> sorting) {
                        sorting.addSortColumnMap(column.getUnprefixedColumnName(), (o1, o2) -> {
                            String s1 = (String) o1.getSummaryProperty(NetworkPluginConstants.NAMESPACE.toString(), NetworkPluginConstants.SUMMARY_FW_TOOLTIP);
                            String s2 = (String) o2.getSummaryProperty(NetworkPluginConstants.NAMESPACE.toString(), NetworkPluginConstants.SUMMARY_FW_TOOLTIP);
                            // A null tooltip on o1 throws NullPointerException at the call, and a
                            // null on o2 makes String.compareTo throw, so every profile needs this
                            // summary property set.
                            return s1.compareTo(s2);
                        });
                    }
                })
                .align("center")
                .width(44)
                .namespace(NetworkPluginConstants.NAMESPACE)
                .tooltipProperty(NetworkPluginConstants.SUMMARY_FW_TOOLTIP);
        // Registered on the security-profile list rather than the host list.
        manager.addPossibleIconValues(fwStatusSecurityProfileColumnBuilder);
        manager.registerSecurityProfilesBeanColumn(fwStatusSecurityProfileColumnBuilder.build());

        //Deep Packet Inspection
        HostsBeanColumn.ColumnBuilder<SecurityProfile> dpiStatusSecurityProfileColumnBuilder = new HostsBeanColumn.ColumnBuilder<SecurityProfile>("summaryDPIIcon")
                .columnName(NetworkPluginConstants.SUMMARY_DPI_ICON)
                .displayName(new Resource(NetworkPluginConstants.NAMESPACE, "securityProfiles.column.summaryDPIIcon"))
                .displayIcon(NetworkPluginConstants.FEATURE_ICON_DPI)
                .displayPriority(DisplayPriority.HIGH)
                .columnType(ColumnType.ICON)
                .visibilityTester(DPIVisibilityTester.getInstance())
                .searchable(true)
                .sortConfigurer(new HostsBeanColumn.AbstractSortConfigurer<SecurityProfile>() {
                    public void addSortingDefinition(HostsBeanColumn<SecurityProfile> column, Sorting2<SecurityProfile> sorting) {
                        // Uses the same ascending tooltip-only order, read from the DPI tooltip
                        // property.
                        sorting.addSortColumnMap(column.getUnprefixedColumnName(), (o1, o2) -> {
                            String s1 = (String) o1.getSummaryProperty(NetworkPluginConstants.NAMESPACE.toString(), NetworkPluginConstants.SUMMARY_DPI_TOOLTIP);
                            String s2 = (String) o2.getSummaryProperty(NetworkPluginConstants.NAMESPACE.toString(), NetworkPluginConstants.SUMMARY_DPI_TOOLTIP);
                            return s1.compareTo(s2);
                        });
                    }
                })
                .align("center")
                .width(44)
                .namespace(NetworkPluginConstants.NAMESPACE)
                .tooltipProperty(NetworkPluginConstants.SUMMARY_DPI_TOOLTIP);
        manager.addPossibleIconValues(dpiStatusSecurityProfileColumnBuilder);
        manager.registerSecurityProfilesBeanColumn(dpiStatusSecurityProfileColumnBuilder.build());

        // bitmap contributors
        manager.registerHostBitmapContributor(new FirewallHostBitmapContributor());

        // port scanner command
        HostsBeanCommand.CommandExecutorFactory SCANFOROPENPORTS = new HostsBeanCommand.CommandExecutorFactory(pc.getResource("error.unableToScanForOpenPorts")) {
            public Command createCommand(List<Integer> ids, ILimitedContext context) {
                return new HostScanForOpenPortsCommand(ids, context);
            }
        };

        // Builds a post-back action that posts "SCANFOROPENPORTS" and takes its command from the
        // SCANFOROPENPORTS factory. Its hostBitmapProperty names the "portScan" bit, which
        // FirewallHostBitmapContributor fills from Host.canPortScan.
        HostsBeanCommand scanForOpenPorts = new HostsBeanCommand.CommandBuilder(NetworkPluginConstants.NAMESPACE, "scanForOpenPorts")
                .commandExecutorFactory(SCANFOROPENPORTS)
                .visibilityTester(new AbstractVisibilityTester() {
                    // The command is hidden whenever the firewall tester refuses it. After that
                    // check, a context whose isT0 is true always sees it. Any other context sees
                    // it only when the allowRunPortScan system setting, read through
                    // loadT0SystemSettingFromT0AsBoolean, is true. The setting is loaded on every
                    // call rather than held here.
                    public boolean isVisible(ILimitedContext context) {
                        FirewallVisibilityTester tester = FirewallVisibilityTester.getInstance();
                        if (!tester.isVisible(context)) {
                            return false;
                        } else if (context.isT0()) {
                            return true;
                        } else if (Settings.loadT0SystemSettingFromT0AsBoolean(SystemSettingEditable.allowRunPortScan)) {
                            return true;
                        }
                        return false;
                    }

                    // Makes the same three-step decision as the method above, except that the
                    // hideUnlicensedModules flag is passed on to the firewall tester's first
                    // check.
                    public boolean isVisible(boolean hideUnlicensedModules, ILimitedContext context) {
                        FirewallVisibilityTester tester = FirewallVisibilityTester.getInstance();
                        if (!tester.isVisible(hideUnlicensedModules, context)) {
                            return false;
                        } else if (context.isT0()) {
                            return true;
                        } else if (Settings.loadT0SystemSettingFromT0AsBoolean(SystemSettingEditable.allowRunPortScan)) {
                            return true;
                        }
                        return false;
                    }
                })
                .showInMenuAsAction(true)
                .menuText(pc.getResource("all.buttons.scanHosts"))
                .iconAssetPath(new AssetPath(NetworkPluginConstants.NAMESPACE, "images/icons/port_scan.svg"))
                .isPostBack(true)
                .postBackCommand("SCANFOROPENPORTS")
                .hostBitmapProperty("portScan")
                .build();
        manager.registerHostsBeanCommand(scanForOpenPorts);

        // cancel port scanner command
        HostsBeanCommand.CommandExecutorFactory CANCELSCANFOROPENPORTS = new HostsBeanCommand.CommandExecutorFactory(pc.getResource("error.unableToCancelScanForOpenPorts")) {
            // Builds a HostCancelScanForOpenPortsCommand for the selected host IDs, mirroring the
            // scan factory.
            public Command createCommand(List<Integer> ids, ILimitedContext context) {
                return new HostCancelScanForOpenPortsCommand(ids, context);
            }
        };

        // Unlike the scan command, this uses the plain firewall tester, so cancelling is not gated
        // by the isT0 check or the allowRunPortScan setting. Its bit is "cancelPortScan", filled
        // from Host.canCancelPortScan.
        HostsBeanCommand cancelScanForOpenPorts = new HostsBeanCommand.CommandBuilder(NetworkPluginConstants.NAMESPACE, "cancelScanForOpenPorts")
                .commandExecutorFactory(CANCELSCANFOROPENPORTS)
                .visibilityTester(FirewallVisibilityTester.getInstance())
                .showInMenuAsAction(true)
                .menuText(new Resource(NetworkPluginConstants.NAMESPACE, "all.buttons.cancelScans"))
                .iconAssetPath(new AssetPath(NetworkPluginConstants.NAMESPACE, "images/icons/port_scan_cancel.svg"))
                .isPostBack(true)
                .postBackCommand("CANCELSCANFOROPENPORTS")
                .hostBitmapProperty("cancelPortScan")
                .build();
        manager.registerHostsBeanCommand(cancelScanForOpenPorts);

        //host extended menu items
        HostsBeanCommand packetLogs = new HostsBeanCommand.CommandBuilder(NetworkPluginConstants.NAMESPACE, "packetLogs")
                .visibilityTester(FirewallVisibilityTester.getInstance())
                .showInMenuAsView(true)
                .viewPage(pc.getScreenPath("PacketLogs", null))
                .menuText(pc.getResource("hosts.viewPacketLogs"))
                .iconAssetPath(new AssetPath(NetworkPluginConstants.NAMESPACE, "images/icons/firewall.svg"))
                .build();
        // A view entry with no executor factory. Choosing it opens the PacketLogs screen path
        // rather than posting back a command, and it shows only when the firewall tester allows.
        manager.registerHostsBeanCommand(packetLogs);

        // The DPI counterpart: it opens the PayloadLogs screen and is governed by the DPI tester.
        HostsBeanCommand payloadLogs = new HostsBeanCommand.CommandBuilder(NetworkPluginConstants.NAMESPACE, "payloadLogs")
                .visibilityTester(DPIVisibilityTester.getInstance())
                .showInMenuAsView(true)
                .viewPage(pc.getScreenPath("PayloadLogs", null))
                .menuText(pc.getResource("hosts.viewPayloadLogs"))
                .iconAssetPath(new AssetPath(NetworkPluginConstants.NAMESPACE, "images/icons/dpi.svg"))
                .build();
        manager.registerHostsBeanCommand(payloadLogs);

        //host status provider
        manager.registerHostModuleStatusProvider(new FirewallHostStatusProvider());
        // Registers one status provider per module for the host page. The firewall provider keys
        // on networkControlState and the DPI provider on vulnerabilityShieldState.
        manager.registerHostModuleStatusProvider(new DPIHostStatusProvider());

        //security profile status provider
        manager.registerSecurityProfileModuleStatusProvider(new FirewallSecurityProfileStatusProvider());
        // The profile-page providers differ from the host ones in two ways: their merged icon and
        // text, and the skipping of the first list entry when inheriting.
        manager.registerSecurityProfileModuleStatusProvider(new DPISecurityProfileStatusProvider());
    }

    //Host Page
    //Firewall
    public static class FirewallHostStatusProvider extends ModuleStatusProvider<Host> {

        /**
         * Hands the superclass the firewall tester, icon, host label, host override label, the
         * networkControlState setting and the FW key. Every summary method below reads its value
         * under that same FW key.
         */
        public FirewallHostStatusProvider() {
            super(FirewallVisibilityTester.getInstance(),
                    NetworkPluginConstants.FEATURE_ICON_FW,
                    new Resource(NetworkPluginConstants.NAMESPACE, "all.host.FW"),
                    new Resource(NetworkPluginConstants.NAMESPACE, "all.hostOverrideFWFeature"),
                    FirewallSettingEditable.networkControlState,
                    NetworkPluginConstants.FW);
        }

        /**
         * Reads the host's own summary icon for the firewall module; getSummaryMergedIcon below
         * reads the merged variant instead.
         */
        @Override
        public String getIconPath(Host host) {
            return host.getSummaryIcon(NetworkPluginConstants.FW);
        }

        @Override
        public String getSummaryText(Host host, Locale locale) {
            return host.getSummaryStatus(NetworkPluginConstants.FW);
        }

        @Override
        public String getSummaryMergedIcon(Host host) {
            return host.getSummaryMergedIcon(NetworkPluginConstants.FW);
        }

        @Override
        public String getSummaryMergedText(Host host, Locale locale) {
            return host.getSummaryMergedStatus(NetworkPluginConstants.FW);
        }

        /**
         * Reports the host summary's override flag for the FW key.
         */
        @Override
        public boolean overridesModuleDefaults(Host host) {
            return host.getSummaryOverride(NetworkPluginConstants.FW);
        }

        /**
         * Returns the host's own value as text, turning the stored -1 into an empty string: state
         * 2 gives "2" and state -1 gives "". The extension stored under NAMESPACE must be a
         * NetworkHost, or the cast fails.
         */
        @Override
        public String getValue(Host host, ILimitedContext context) throws SQLException {
            NetworkHost networkHost = (NetworkHost) host.getExtension(NetworkPluginConstants.NAMESPACE);
            int state = networkHost.getNetworkControlState();
            return (state == -1) ? "" : String.valueOf(state);
        }

        /**
         * Resolves the value a host would inherit by walking the profiles in list order and
         * returning the first state that is not -1. For profiles A(-1), B(3) and C(5) the result
         * is "3", and C is never read.
         */
        public String getInheritedValue(List<SecurityProfile> list, ILimitedContext context) throws SQLException {
            for (SecurityProfile securityProfile : list) {
                NetworkSecurityProfile networkSecurityProfile = (NetworkSecurityProfile) securityProfile.getExtension(NetworkPluginConstants.NAMESPACE);
                int state = networkSecurityProfile.getNetworkControlState();
                if (state != -1) {
                    return String.valueOf(state);
                }
            }
            // Reached only when no profile in the list carries a value, including when the list is
            // empty, so the global setting is the last fallback.
            return loadGlobalSetting(context).getValueAsString();
        }

        /**
         * Reverses getValue: an empty string stores -1, and any other value is parsed as an int. A
         * non-numeric value throws NumberFormatException, and a null value throws
         * NullPointerException at isEmpty. Only the extension's state is set here.
         */
        @Override
        public void setValue(Host host, String value, XMLWriter xmlWriter, TNSession session) throws SQLException {
            NetworkHost networkHost = (NetworkHost) host.getExtension(NetworkPluginConstants.NAMESPACE);
            if (value.isEmpty()) {
                networkHost.setNetworkControlState(-1);
            } else {
                networkHost.setNetworkControlState(Integer.parseInt(value));
            }
        }

        /**
         * Firewall values are shown in the GUI unchanged.
         */
        public String translateForGUI(String value) {
            return value;
        }
    }

    //Host Page
    //Deep Packet Inspection
    public static class DPIHostStatusProvider extends ModuleStatusProvider<Host> {

        /**
         * Wired the same way as the firewall provider, but with the DPI tester, icon, labels, the
         * vulnerabilityShieldState setting and the DPI key.
         */
        public DPIHostStatusProvider() {
            super(DPIVisibilityTester.getInstance(),
                    NetworkPluginConstants.FEATURE_ICON_DPI,
                    new Resource(NetworkPluginConstants.NAMESPACE, "all.host.DPI"),
                    new Resource(NetworkPluginConstants.NAMESPACE, "all.hostOverrideDPIFeature"),
                    DeepPacketInspectionSettingEditable.vulnerabilityShieldState,
                    NetworkPluginConstants.DPI);
        }

        @Override
        public String getIconPath(Host host) {
            return host.getSummaryIcon(NetworkPluginConstants.DPI);
        }

        @Override
        public String getSummaryText(Host host, Locale locale) {
            return host.getSummaryStatus(NetworkPluginConstants.DPI);
        }

        @Override
        public String getSummaryMergedIcon(Host host) {
            return host.getSummaryMergedIcon(NetworkPluginConstants.DPI);
        }

        @Override
        public String getSummaryMergedText(Host host, Locale locale) {
            return host.getSummaryMergedStatus(NetworkPluginConstants.DPI);
        }

        @Override
        public boolean overridesModuleDefaults(Host host) {
            return host.getSummaryOverride(NetworkPluginConstants.DPI);
        }

        /**
         * Applies the same rule as the firewall provider, where -1 becomes "", to
         * vulnerabilityShieldState.
         */
        @Override
        public String getValue(Host host, ILimitedContext context) throws SQLException {
            NetworkHost networkHost = (NetworkHost) host.getExtension(NetworkPluginConstants.NAMESPACE);
            int state = networkHost.getVulnerabilityShieldState();
            return (state == -1) ? "" : String.valueOf(state);
        }

        /**
         * The first vulnerabilityShieldState in list order that is not -1 wins; if there is none,
         * the global setting is used, as in the firewall provider.
         */
        public String getInheritedValue(List<SecurityProfile> list, ILimitedContext context) throws SQLException {
            for (SecurityProfile securityProfile : list) {
                NetworkSecurityProfile networkSecurityProfile = (NetworkSecurityProfile) securityProfile.getExtension(NetworkPluginConstants.NAMESPACE);
                int state = networkSecurityProfile.getVulnerabilityShieldState();
                if (state != -1) {
                    return String.valueOf(state);
                }
            }
            return loadGlobalSetting(context).getValueAsString();
        }

        /**
         * Stores -1 for an empty string and otherwise the parsed int, and throws on bad input the
         * same way as the firewall setValue.
         */
        @Override
        public void setValue(Host host, String value, XMLWriter xmlWriter, TNSession session) throws SQLException {
            NetworkHost networkHost = (NetworkHost) host.getExtension(NetworkPluginConstants.NAMESPACE);
            if (value.isEmpty()) {
                networkHost.setVulnerabilityShieldState(-1);
            } else {
                networkHost.setVulnerabilityShieldState(Integer.parseInt(value));
            }
        }

        /**
         * Shows a stored "1" as "0" and passes every other value through, so "1" and "0" look the
         * same in the GUI while "2" stays "2".
         */
        public String translateForGUI(String value) {
            if (value.equals(String.valueOf(1))) {
                value = String.valueOf(0);
            }
            return value;
        }

        /**
         * Reverses the merge made by translateForGUI. When the GUI sends "0" and the stored value
         * is "0" or "1", the stored value is kept, so a host stored as "1", shown as "0" and saved
         * again stays "1". In every other case, including "0" sent for a host holding "" or "2",
         * the superclass translation decides.
         */
        @Override
        public String translateFromGUI(String value, Host host, ILimitedContext context) throws SQLException {
            if (value.equals(String.valueOf(0))) {
                String currentValue = getValue(host, context);
                if (currentValue.equals(String.valueOf(0)) || currentValue.equals(String.valueOf(1))) {
                    return currentValue;
                }
            }
            return super.translateFromGUI(value, host, context);
        }
    }

    //SecurityProfile Page
    //Firewall
    public static class FirewallSecurityProfileStatusProvider extends ModuleStatusProvider<SecurityProfile> {

        /**
         * Passes the shared PlatformResources.OVERRIDE_SECURITY_PROFILE_FEATURE label, where the
         * host provider uses a firewall-specific override resource.
         */
        public FirewallSecurityProfileStatusProvider() {
            super(FirewallVisibilityTester.getInstance(),
                    NetworkPluginConstants.FEATURE_ICON_FW,
                    new Resource(NetworkPluginConstants.NAMESPACE, "all.securityProfile.FW"),
                    PlatformResources.OVERRIDE_SECURITY_PROFILE_FEATURE,
                    FirewallSettingEditable.networkControlState,
                    NetworkPluginConstants.FW);
        }

        @Override
        public String getIconPath(SecurityProfile securityProfile) {
            return securityProfile.getSummaryIcon(NetworkPluginConstants.FW);
        }

        @Override
        public String getSummaryText(SecurityProfile securityProfile, Locale locale) {
            return securityProfile.getSummaryStatus(NetworkPluginConstants.FW);
        }

        /**
         * Profiles have no separate merged icon here: this returns the same summary icon as
         * getIconPath. getSummaryMergedText likewise returns the plain summary status.
         */
        @Override
        public String getSummaryMergedIcon(SecurityProfile securityProfile) {
            return securityProfile.getSummaryIcon(NetworkPluginConstants.FW);
        }

        @Override
        public String getSummaryMergedText(SecurityProfile securityProfile, Locale locale) {
            return securityProfile.getSummaryStatus(NetworkPluginConstants.FW);
        }

        @Override
        public boolean overridesModuleDefaults(SecurityProfile securityProfile) {
            return securityProfile.getSummaryOverride(NetworkPluginConstants.FW);
        }

        /**
         * Applies the same rule as the host providers, where -1 becomes "", read from the
         * NetworkSecurityProfile extension.
         */
        @Override
        public String getValue(SecurityProfile securityProfile, ILimitedContext context) throws SQLException {
            NetworkSecurityProfile networkSecurityProfile = (NetworkSecurityProfile) securityProfile.getExtension(NetworkPluginConstants.NAMESPACE);
            int state = networkSecurityProfile.getNetworkControlState();
            return (state == -1) ? "" : String.valueOf(state);
        }

        /**
         * Removes the list's first entry before searching, and does so in the caller's own list.
         * The caller sees the shorter list afterwards, and an unmodifiable list would throw
         * UnsupportedOperationException. For P, Q(-1), R(5), P is dropped, Q is skipped and "5" is
         * returned. An empty list skips the removal and goes straight to the global setting.
         */
        public String getInheritedValue(List<SecurityProfile> list, ILimitedContext context) throws SQLException {
            if (!list.isEmpty()) {
                list.remove(0);
            }
            for (SecurityProfile securityProfile : list) {
                NetworkSecurityProfile networkSecurityProfile = (NetworkSecurityProfile) securityProfile.getExtension(NetworkPluginConstants.NAMESPACE);
                int state = networkSecurityProfile.getNetworkControlState();
                if (state != -1) {
                    return String.valueOf(state);
                }
            }
            return loadGlobalSetting(context).getValueAsString();
        }

        /**
         * Applies the same rule as the host providers, where an empty string stores -1 and
         * anything else goes through parseInt, writing to the profile extension.
         */
        @Override
        public void setValue(SecurityProfile securityProfile, String value, XMLWriter xmlWriter, TNSession sesssion) throws SQLException {
            NetworkSecurityProfile networkSecurityProfile = (NetworkSecurityProfile) securityProfile.getExtension(NetworkPluginConstants.NAMESPACE);
            if (value.isEmpty()) {
                networkSecurityProfile.setNetworkControlState(-1);
            } else {
                networkSecurityProfile.setNetworkControlState(Integer.parseInt(value));
            }
        }

        /**
         * Firewall values are shown unchanged, as on the host page.
         */
        public String translateForGUI(String value) {
            return value;
        }
    }

    //SecurityProfile Page
    //DPI
    public static class DPISecurityProfileStatusProvider extends ModuleStatusProvider<SecurityProfile> {

        /**
         * The DPI counterpart of the firewall profile provider, also using the shared override
         * label.
         */
        public DPISecurityProfileStatusProvider() {
            super(DPIVisibilityTester.getInstance(),
                    NetworkPluginConstants.FEATURE_ICON_DPI,
                    new Resource(NetworkPluginConstants.NAMESPACE, "all.securityProfile.DPI"),
                    PlatformResources.OVERRIDE_SECURITY_PROFILE_FEATURE,
                    DeepPacketInspectionSettingEditable.vulnerabilityShieldState,
                    NetworkPluginConstants.DPI);
        }

        @Override
        public String getIconPath(SecurityProfile securityProfile) {
            return securityProfile.getSummaryIcon(NetworkPluginConstants.DPI);
        }

        @Override
        public String getSummaryText(SecurityProfile securityProfile, Locale locale) {
            return securityProfile.getSummaryStatus(NetworkPluginConstants.DPI);
        }

        /**
         * Returns the plain DPI summary icon, as profiles keep no merged variant here.
         */
        @Override
        public String getSummaryMergedIcon(SecurityProfile securityProfile) {
            return securityProfile.getSummaryIcon(NetworkPluginConstants.DPI);
        }

        @Override
        public String getSummaryMergedText(SecurityProfile securityProfile, Locale locale) {
            return securityProfile.getSummaryStatus(NetworkPluginConstants.DPI);
        }

        @Override
        public boolean overridesModuleDefaults(SecurityProfile securityProfile) {
            return securityProfile.getSummaryOverride(NetworkPluginConstants.DPI);
        }

        @Override
        public String getValue(SecurityProfile securityProfile, ILimitedContext context) throws SQLException {
            NetworkSecurityProfile networkSecurityProfile = (NetworkSecurityProfile) securityProfile.getExtension(NetworkPluginConstants.NAMESPACE);
            int state = networkSecurityProfile.getVulnerabilityShieldState();
            return (state == -1) ? "" : String.valueOf(state);
        }

        /**
         * Follows the same drop-first-then-search rule as the firewall profile provider, over
         * vulnerabilityShieldState; the removal also changes the caller's list.
         */
        public String getInheritedValue(List<SecurityProfile> list, ILimitedContext context) throws SQLException {
            if (!list.isEmpty()) {
                list.remove(0);
            }
            for (SecurityProfile securityProfile : list) {
                NetworkSecurityProfile networkSecurityProfile = (NetworkSecurityProfile) securityProfile.getExtension(NetworkPluginConstants.NAMESPACE);
                int state = networkSecurityProfile.getVulnerabilityShieldState();
                if (state != -1) {
                    return String.valueOf(state);
                }
            }
            return loadGlobalSetting(context).getValueAsString();
        }

        @Override
        public void setValue(SecurityProfile securityProfile, String value, XMLWriter xmlWriter, TNSession sesssion) throws SQLException {
            NetworkSecurityProfile networkSecurityProfile = (NetworkSecurityProfile) securityProfile.getExtension(NetworkPluginConstants.NAMESPACE);
            if (value.isEmpty()) {
                networkSecurityProfile.setVulnerabilityShieldState(-1);
            } else {
                networkSecurityProfile.setVulnerabilityShieldState(Integer.parseInt(value));
            }

        }

        /**
         * Uses the same GUI mapping as the DPI host provider: "1" is shown as "0".
         */
        public String translateForGUI(String value) {
            if (value.equals(String.valueOf(1))) {
                value = String.valueOf(0);
            }
            return value;
        }

        /**
         * Keeps a stored "0" or "1" when the GUI sends "0", exactly as the DPI host provider does,
         * and otherwise defers to the superclass.
         */
        @Override
        public String translateFromGUI(String value, SecurityProfile securityProfile, ILimitedContext context) throws SQLException {
            if (value.equals(String.valueOf(0))) {
                String currentValue = getValue(securityProfile, context);
                if (currentValue.equals(String.valueOf(0)) || currentValue.equals(String.valueOf(1))) {
                    return currentValue;
                }
            }
            return super.translateFromGUI(value, securityProfile, context);
        }
    }

    /**
     * Supplies the per-host bits that the port-scan commands refer to: getProperties lists the bit
     * names, and addSettings fills them in for one host.
     */
    static class FirewallHostBitmapContributor extends HostsBeanBitmap.Contributor {

        /**
         * Each name must match the hostBitmapProperty string of the scan or cancel-scan command.
         */
        private static final String[] PROPERTIES = {
            "portScan",
            "cancelPortScan"
        };

        /**
         * Returns the same static array on every call, not a copy.
         */
        public String[] getProperties() {
            return PROPERTIES;
        }

        /**
         * Writes both bits for one host from that host's own canPortScan and canCancelPortScan
         * results.
         */
        public void addSettings(HostsBeanBitmap hostBitmap, Host host, List<SecurityProfile> securityProfiles, TNSession con) {
            // port scan
            hostBitmap.addHostBit("portScan", host.canPortScan());
            hostBitmap.addHostBit("cancelPortScan", host.canCancelPortScan());
        }
    }

    /**
     * Finds packet filters whose source or destination IP list is the given one. Duplicate rows
     * are collapsed by setDistinct, and the result is ordered on the packetfilters Name column.
     */
    static class IPListPacketFilterFinder extends AbstractReferenceFinder<LightPacketFilter, IPList> {

        @Override
        public List<LightPacketFilter> getObjectsReferringTo(IPList theIPList, Locale locale, TNSession con) throws SQLException {
            Criteria crit = new Criteria();
            // The two Where terms joined by Where.OR match a filter that uses the list on either
            // side, for example only as its destination.
            crit.where(new Where("SourceIPListID", theIPList.getIPListID()),
                    Where.OR,
                    new Where("DestinationIPListID", theIPList.getIPListID()));
            crit.orderBy("packetfilters", PacketFilter.getSchemaTableStatic().get("Name"), true);
            crit.setDistinct();
            return LightPacketFilterPeer.doSelect(crit, con);
        }
    }

    /**
     * Finds hosts whose packet filter overrides use the IP list as source or destination. The LEFT
     * join yields one row per override, so without setDistinct a host with two matching overrides
     * would appear twice. The rows are read with doSelectNoHidden rather than doSelect.
     */
    static class IPListHostFinder extends AbstractReferenceFinder<LightHost, IPList> {

        @Override
        public List<LightHost> getObjectsReferringTo(IPList theIPList, Locale locale, TNSession con) throws SQLException {
            Criteria crit = new Criteria();
            crit.clear();
            crit.setDistinct();
            crit.join(Joins.LEFT, PacketFilterOverride.class, "HostID", "hosts", "HostID");
            // The first where sets the source condition and the next adds the destination
            // condition through Where.OR, which gives source OR destination.
            crit.where("SourceIPListID", theIPList.getIPListID());
            crit.where(Where.OR, new Where("DestinationIPListID", theIPList.getIPListID()));
            crit.orderBy("hosts", Host.getSchemaTableStatic().get("Hostname"), true);
            return LightHostPeer.doSelectNoHidden(crit, con);
        }
    }

    /**
     * Runs the same source-or-destination search as the host finder, but joins security profiles
     * by SecurityProfileID, orders by profile Name and reads with doSelect.
     */
    static class IPListSecurityProfileFinder extends AbstractReferenceFinder<LightSecurityProfile, IPList> {

        @Override
        public List<LightSecurityProfile> getObjectsReferringTo(IPList theIPList, Locale locale, TNSession con) throws SQLException {
            Criteria crit = new Criteria();
            crit.clear();
            crit.setDistinct();
            crit.join(Joins.LEFT, PacketFilterOverride.class, "SecurityProfileID", "securityprofiles", "SecurityProfileID");
            crit.where("SourceIPListID", theIPList.getIPListID());
            crit.where(Where.OR, new Where("DestinationIPListID", theIPList.getIPListID()));
            crit.orderBy("securityprofiles", SecurityProfile.getSchemaTableStatic().get("Name"), true);
            return LightSecurityProfilePeer.doSelect(crit, con);
        }
    }

    /**
     * Hands the three IP-list finders to the manager in one call: packet filter, then host, then
     * security profile.
     */
    public static void registerIPListReferenceFinders(UIExtensionsManager manager) {
        manager.registerIPListReferenceFinders(
                new IPListPacketFilterFinder(),
                new IPListHostFinder(),
                new IPListSecurityProfileFinder());
    }

    /**
     * Matches packet filters that use the port list as their source or destination port list. Its
     * orderBy names only the Name column, without the table name the other finders give.
     */
    static class PortListPacketFilterFinder extends AbstractReferenceFinder<LightPacketFilter, PortList> {

        @Override
        public List<LightPacketFilter> getObjectsReferringTo(PortList thePortList, Locale locale, TNSession con) throws SQLException {
            Criteria crit = new Criteria();
            crit.where(new Where("SourcePortListID", thePortList.getPortListID()),
                    Where.OR,
                    new Where("DestinationPortListID", thePortList.getPortListID()));
            crit.orderBy(PacketFilter.getSchemaTableStatic().get("Name"), true);
            crit.setDistinct();
            return LightPacketFilterPeer.doSelect(crit, con);
        }
    }

    /**
     * Finds connection types whose PortListID is the given list, ordered by name with duplicates
     * collapsed.
     */
    static class PortListConnectionTypeFinder extends AbstractReferenceFinder<LightConnectionType, PortList> {

        @Override
        public List<LightConnectionType> getObjectsReferringTo(PortList thePortList, Locale locale, TNSession con) throws SQLException {
            Criteria crit = new Criteria();
            crit.where("PortListID", thePortList.getPortListID());
            crit.orderBy("connectiontypes", ConnectionType.getSchemaTableStatic().get("Name"), true);
            crit.setDistinct();
            return LightConnectionTypePeer.doSelect(crit, con);
        }
    }

    /**
     * Joins both override tables to hosts, so a host matches when a connection-type override uses
     * the list as its PortListID, or a packet filter override uses it as source or destination.
     * Two LEFT joins multiply rows: a host with 2 connection-type overrides and 3 packet filter
     * overrides gives up to 6 joined rows, which setDistinct reduces to one.
     */
    static class PortListHostFinder extends AbstractReferenceFinder<LightHost, PortList> {

        @Override
        public List<LightHost> getObjectsReferringTo(PortList thePortList, Locale locale, TNSession con) throws SQLException {
            Criteria crit = new Criteria();
            crit.setDistinct();
            crit.join(Joins.LEFT, ConnectionTypeOverride.class, "HostID", "hosts", "HostID");
            crit.join(Joins.LEFT, PacketFilterOverride.class, "HostID", "hosts", "HostID");
            crit.where("PortListID", thePortList.getPortListID());
            // Each Where.OR widens the match, giving PortListID OR SourcePortListID OR
            // DestinationPortListID across the joined tables.
            crit.where(Where.OR, new Where("SourcePortListID", thePortList.getPortListID()));
            crit.where(Where.OR, new Where("DestinationPortListID", thePortList.getPortListID()));
            crit.orderBy("hosts", Host.getSchemaTableStatic().get("Hostname"), true);
            return LightHostPeer.doSelectNoHidden(crit, con);
        }
    }

    /**
     * Uses the same three-way port-list match as the host finder, joined through SecurityProfileID
     * and ordered by profile Name.
     */
    static class PortListSecurityProfileFinder extends AbstractReferenceFinder<LightSecurityProfile, PortList> {

        @Override
        public List<LightSecurityProfile> getObjectsReferringTo(PortList thePortList, Locale locale, TNSession con) throws SQLException {
            Criteria crit = new Criteria();
            crit.setDistinct();
            crit.join(Joins.LEFT, ConnectionTypeOverride.class, "SecurityProfileID", "securityprofiles", "SecurityProfileID");
            crit.join(Joins.LEFT, PacketFilterOverride.class, "SecurityProfileID", "securityprofiles", "SecurityProfileID");
            crit.where("PortListID", thePortList.getPortListID());
            crit.where(Where.OR, new Where("SourcePortListID", thePortList.getPortListID()));
            crit.where(Where.OR, new Where("DestinationPortListID", thePortList.getPortListID()));
            crit.orderBy("securityprofiles", SecurityProfile.getSchemaTableStatic().get("Name"), true);
            return LightSecurityProfilePeer.doSelect(crit, con);
        }
    }

    /**
     * The first call registers the packet filter, host and security-profile finders. The second
     * call adds the connection-type finder, with null in the host and security-profile slots,
     * which are passed to the manager as they stand.
     */
    public static void registerPortListReferenceFinders(UIExtensionsManager manager) {
        manager.registerPortListReferenceFinders(
                new PortListPacketFilterFinder(),
                new PortListHostFinder(),
                new PortListSecurityProfileFinder());
        manager.registerPortListReferenceFinders(
                new PortListConnectionTypeFinder(),
                null,
                null);
    }

    /**
     * Finds packet filters with this ScheduleID, ordered by name. No join is made here, and unlike
     * the list finders no setDistinct is set.
     */
    static class SchedulePacketFilterFinder extends AbstractReferenceFinder<LightPacketFilter, Schedule> {

        @Override
        public List<LightPacketFilter> getObjectsReferringTo(Schedule theSchedule, Locale locale, TNSession con) throws SQLException {
            Criteria crit = new Criteria();
            crit.where("ScheduleID", theSchedule.getScheduleID());
            crit.orderBy("packetfilters", PacketFilter.getSchemaTableStatic().get("Name"), true);
            return LightPacketFilterPeer.doSelect(crit, con);
        }
    }

    /**
     * Finds payload filters with this ScheduleID, ordered on the payloadfilter2s Name column.
     */
    static class SchedulePayloadFilterFinder extends AbstractReferenceFinder<LightPayloadFilter2, Schedule> {

        @Override
        public List<LightPayloadFilter2> getObjectsReferringTo(Schedule theSchedule, Locale locale, TNSession con) throws SQLException {
            Criteria crit = new Criteria();
            crit.clear();
            crit.where("ScheduleID", theSchedule.getScheduleID());
            crit.orderBy("payloadfilter2s", PayloadFilter2.getSchemaTableStatic().get("Name"), true);
            return LightPayloadFilter2Peer.doSelect(crit, con);
        }
    }

    /**
     * A host matches when a packet filter override or a payload filter override uses the schedule,
     * or when the host's own UpgradeScheduleID or ScheduleID equals it. Each condition names its
     * table, because ScheduleID appears in both override tables and in hosts. The first where
     * starts the chain, and the three OR terms extend it.
     */
    static class ScheduleHostFinder extends AbstractReferenceFinder<LightHost, Schedule> {

        @Override
        public List<LightHost> getObjectsReferringTo(Schedule theSchedule, Locale locale, TNSession con) throws SQLException {
            Criteria crit = new Criteria();
            crit.setDistinct();
            crit.join(Joins.LEFT, PacketFilterOverride.class, "HostID", "hosts", "HostID");
            crit.where(PacketFilterOverride.TABLE_NAME, "ScheduleID", Where.EQUAL, Types.INTEGER, theSchedule.getScheduleID());
            crit.join(Joins.LEFT, PayloadFilter2Override.class, "HostID", "hosts", "HostID");
            crit.where(Where.OR, new Where(PayloadFilter2Override.TABLE_NAME, "ScheduleID", Where.EQUAL, Types.INTEGER, theSchedule.getScheduleID()));
            crit.where(Where.OR, new Where("hosts", "UpgradeScheduleID", Where.EQUAL, Types.INTEGER, theSchedule.getScheduleID()));
            crit.where(Where.OR, new Where("hosts", "ScheduleID", Where.EQUAL, Types.INTEGER, theSchedule.getScheduleID()));
            crit.orderBy("hosts", Host.getSchemaTableStatic().get("Hostname"), true);
            return LightHostPeer.doSelectNoHidden(crit, con);
        }
    }

    /**
     * The profile counterpart matches through either override table or the profile's own
     * ScheduleID; unlike the host finder, it has no UpgradeScheduleID term.
     */
    static class ScheduleSecurityProfileFinder extends AbstractReferenceFinder<LightSecurityProfile, Schedule> {

        @Override
        public List<LightSecurityProfile> getObjectsReferringTo(Schedule theSchedule, Locale locale, TNSession con) throws SQLException {
            Criteria crit = new Criteria();
            crit.setDistinct();
            crit.join(Joins.LEFT, PacketFilterOverride.class, "SecurityProfileID", "securityprofiles", "SecurityProfileID");
            crit.where(PacketFilterOverride.TABLE_NAME, "ScheduleID", Where.EQUAL, Types.INTEGER, theSchedule.getScheduleID());
            crit.join(Joins.LEFT, PayloadFilter2Override.class, "SecurityProfileID", "securityprofiles", "SecurityProfileID");
            crit.where(Where.OR, new Where(PayloadFilter2Override.TABLE_NAME, "ScheduleID", Where.EQUAL, Types.INTEGER, theSchedule.getScheduleID()));
            crit.where(Where.OR, new Where("securityprofiles", "ScheduleID", Where.EQUAL, Types.INTEGER, theSchedule.getScheduleID()));
            crit.orderBy("securityprofiles", SecurityProfile.getSchemaTableStatic().get("Name"), true);
            return LightSecurityProfilePeer.doSelect(crit, con);
        }
    }

    /**
     * As with port lists, the second call registers the payload filter finder on its own, with
     * null host and profile slots.
     */
    public static void registerScheduleReferenceFinders(UIExtensionsManager manager) {
        manager.registerScheduleReferenceFinders(
                new SchedulePacketFilterFinder(),
                new ScheduleHostFinder(),
                new ScheduleSecurityProfileFinder());
        manager.registerScheduleReferenceFinders(
                new SchedulePayloadFilterFinder(),
                null,
                null);
    }

    /**
     * Registers one SingleRightImportProvider for each of six types: packet filter, payload
     * filter, connection type, MAC list, rule context and stateful filter. Each is built from a
     * type name, the entity class, its *_IMPORTED constant, title, details and info resources, and
     * its *_CREATE constant.
     */
    public static void registerImportWizardProviders(UIExtensionsManager manager) {
        ImportProvider packetFilterImportProvider = new SingleRightImportProvider("PacketFilter", PacketFilter.class, NetworkPluginConstants.PACKET_FILTER_IMPORTED,
                new Resource(NetworkPluginConstants.NAMESPACE, "importWizard.typePacketFilter.title"),
                new Resource(NetworkPluginConstants.NAMESPACE, "importWizard.typePacketFilter.details"),
                new Resource(NetworkPluginConstants.NAMESPACE, "importWizard.typePacketFilter.info"),
                NetworkPluginConstants.PACKET_FILTER_CREATE);
        // Each provider is registered right after it is built, so the six are registered in the
        // order they are written.
        manager.registerImportWizardProvider(packetFilterImportProvider);
        ImportProvider payloadFilterImportProvider = new SingleRightImportProvider("PayloadFilter2", PayloadFilter2.class, NetworkPluginConstants.PAYLOAD_FILTER_IMPORTED,
                new Resource(NetworkPluginConstants.NAMESPACE, "importWizard.typePayloadFilter2.title"),
                new Resource(NetworkPluginConstants.NAMESPACE, "importWizard.typePayloadFilter2.details"),
                new Resource(NetworkPluginConstants.NAMESPACE, "importWizard.typePayloadFilter2.info"),
                NetworkPluginConstants.PAYLOAD_FILTER_CREATE);
        manager.registerImportWizardProvider(payloadFilterImportProvider);
        ImportProvider connectionTypeImportProvider = new SingleRightImportProvider("ConnectionType", ConnectionType.class, NetworkPluginConstants.CONNECTION_TYPE_IMPORTED,
                new Resource(NetworkPluginConstants.NAMESPACE, "importWizard.typeConnectionType.title"),
                new Resource(NetworkPluginConstants.NAMESPACE, "importWizard.typeConnectionType.details"),
                new Resource(NetworkPluginConstants.NAMESPACE, "importWizard.typeConnectionType.info"),
                NetworkPluginConstants.CONNECTION_TYPE_CREATE);
        manager.registerImportWizardProvider(connectionTypeImportProvider);
        ImportProvider macListImportProvider = new SingleRightImportProvider("MACList", MACList.class, NetworkPluginConstants.MAC_LIST_IMPORTED,
                new Resource(NetworkPluginConstants.NAMESPACE, "importWizard.typeMACList.title"),
                new Resource(NetworkPluginConstants.NAMESPACE, "importWizard.typeMACList.details"),
                new Resource(NetworkPluginConstants.NAMESPACE, "importWizard.typeMACList.info"),
                NetworkPluginConstants.MAC_LIST_CREATE);
        manager.registerImportWizardProvider(macListImportProvider);
        ImportProvider ruleContextImportProvider = new SingleRightImportProvider("RuleContext", RuleContext.class, NetworkPluginConstants.RULE_CONTEXT_IMPORTED,
                new Resource(NetworkPluginConstants.NAMESPACE, "importWizard.typeRuleContext.title"),
                new Resource(NetworkPluginConstants.NAMESPACE, "importWizard.typeRuleContext.details"),
                new Resource(NetworkPluginConstants.NAMESPACE, "importWizard.typeRuleContext.info"),
                NetworkPluginConstants.RULE_CONTEXT_CREATE);
        manager.registerImportWizardProvider(ruleContextImportProvider);
        ImportProvider statefuleFilterImportProvider = new SingleRightImportProvider("StatefulFilter", StatefulFilter.class, NetworkPluginConstants.STATEFUL_FILTER_IMPORTED,
                new Resource(NetworkPluginConstants.NAMESPACE, "importWizard.typeStatefulFilter.title"),
                new Resource(NetworkPluginConstants.NAMESPACE, "importWizard.typeStatefulFilter.details"),
                new Resource(NetworkPluginConstants.NAMESPACE, "importWizard.typeStatefulFilter.info"),
                NetworkPluginConstants.STATEFUL_FILTER_CREATE);
        manager.registerImportWizardProvider(statefuleFilterImportProvider);
    }
}

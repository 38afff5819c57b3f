/*
 * Plugs container control into the host and security profile screens. addHostsExtensions uses the
 * plugin context for resources and screen paths. It registers two host columns, one security
 * profile column, a host menu command for the events screen, and a status provider each for hosts
 * and security profiles. All of these are gated by the shared ContainerControlVisibilityTester.
 * The two providers convert the stored integer state of each host or profile extension to strings
 * and back, using -1 for "not set" and an empty string in its place. They resolve an unset value
 * by walking security profiles, then fall back to the global setting.
 */
package com.pelsavio.ds.containercontrol.models;

import static com.pelsavio.ds.containercontrol.ContainerControlPluginConstants.CCTRL;
import static com.pelsavio.ds.containercontrol.ContainerControlPluginConstants.FEATURE_ICON_CCTRL;
import static com.pelsavio.ds.containercontrol.ContainerControlPluginConstants.NAMESPACE;
import static com.pelsavio.ds.containercontrol.ContainerControlPluginConstants.SUMMARY_CCTRL_ICON;
import static com.pelsavio.ds.containercontrol.ContainerControlPluginConstants.SUMMARY_CCTRL_TOOLTIP;
import static com.pelsavio.ds.containercontrol.ContainerControlPluginConstants.SUMMARY_MERGED_CCTRL_ICON;
import static com.pelsavio.ds.containercontrol.ContainerControlPluginConstants.SUMMARY_MERGED_CCTRL_TOOLTIP;
import static com.pelsavio.ds.platform.objects.PlatformResources.OVERRIDE_SECURITY_PROFILE_FEATURE;

import com.dranotix.commoncore.webclient.helpers.AdvancedSearch2;
import com.dranotix.commoncore.webclient.helpers.Sorting2;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.status.ModuleStatusProvider;
import com.dranotix.manager.webclient.screens.HostsBeanColumn;
import com.dranotix.manager.webclient.screens.HostsBeanCommand;
import com.pelsavio.ds.containercontrol.db.ContainerControlHost;
import com.pelsavio.ds.containercontrol.db.ContainerControlSecurityProfile;
import com.pelsavio.ds.containercontrol.db.settings.ContainerControlSettingEditable;
import com.pelsavio.ds.platform.api.HostManager;
import com.pelsavio.ds.platform.objects.AssetPath;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.plugin.PluginContext;
import com.pelsavio.ds.utils.io.XMLWriter;

import java.sql.SQLException;
import java.util.List;
import java.util.Locale;

public class ContainerControlUIExtensions {
    /**
     * Private constructor, because the class holds only static registration code and nested
     * provider types.
     */
    private ContainerControlUIExtensions() {
    }

    public static void addHostsExtensions(final PluginContext pc, final HostManager manager) {
        // Icon column for a host's merged container control status. Its tooltip comes from the
        // SUMMARY_MERGED_CCTRL_TOOLTIP summary property, and the column is both searchable and
        // sortable.
        HostsBeanColumn.ColumnBuilder<Host> liStatusColumnBuilder = new HostsBeanColumn.ColumnBuilder<Host>()
                .columnName(SUMMARY_MERGED_CCTRL_ICON)
                .displayName(pc.getResource("hosts.column.summaryMergedCCTRLIcon"))
                .displayIcon(FEATURE_ICON_CCTRL)
                .displayPriority(HostsBeanColumn.DisplayPriority.HIGH)
                .columnType(HostsBeanColumn.ColumnType.ICON)
                .visibilityTester(ContainerControlVisibilityTester.getInstance())
                .searchable(true)
                .searchConfigurer(new HostsBeanColumn.AbstractSearchConfigurer<Host>() {
                    @Override
                    public void addColumnToSearch(HostsBeanColumn<Host> column, AdvancedSearch2<Host> search) {
                        // Maps the prefixed column name to its unprefixed name inside the
                        // container control namespace for advanced search.
                        search.addSearchColumnMap(column.getColumnName(), column.getUnprefixedColumnName(), column.getNamespace().getNamespace(), false);
                    }
                })
                .sortConfigurer(new HostsBeanColumn.AbstractSortConfigurer<Host>() {
                    @Override
                    public void addSortingDefinition(HostsBeanColumn<Host> column, Sorting2<Host> sorting) {
                        sorting.addSortColumnMap(column.getUnprefixedColumnName(), (t1, t2) -> {
                            // The sort key is the light value derived from the merged icon
                            // followed by the merged tooltip text, so hosts with the same light
                            // value are then ordered by their tooltip text.
                            String t1LiStatusValue = Host.getLightValue((String) t1.getSummaryProperty(NAMESPACE.toString(), SUMMARY_MERGED_CCTRL_ICON)) + (String) t1.getSummaryProperty(NAMESPACE.toString(), SUMMARY_MERGED_CCTRL_TOOLTIP);
                            String t2LiStatusValue = Host.getLightValue((String) t2.getSummaryProperty(NAMESPACE.toString(), SUMMARY_MERGED_CCTRL_ICON)) + (String) t2.getSummaryProperty(NAMESPACE.toString(), SUMMARY_MERGED_CCTRL_TOOLTIP);
                            // The arguments are swapped, which gives descending order: a key of
                            // "2x" sorts before "1y".
                            return t2LiStatusValue.compareTo(t1LiStatusValue);
                        });
                    }
                })
                .align("center")
                .width(44)
                .namespace(NAMESPACE)
                .tooltipProperty(SUMMARY_MERGED_CCTRL_TOOLTIP);
        // Icon columns hand their builder to addPossibleIconValues before it is built and
        // registered; the text column below skips this step.
        manager.addPossibleIconValues(liStatusColumnBuilder);
        manager.registerHostsBeanColumn(liStatusColumnBuilder.build());
       
        // Text column that shows the summaryLastCCTRLEventFetchSmart value; it is not searchable.
        HostsBeanColumn.ColumnBuilder<Host> liLastFetchSmartSortingColumnBuilder = new HostsBeanColumn.ColumnBuilder<Host>()
                .columnName("summaryLastCCTRLEventFetchSmart")
                .displayName(pc.getResource("hosts.column.lastContainerControlFetchSmart"))
                .displayPriority(HostsBeanColumn.DisplayPriority.MEDIUM)
                .columnType(HostsBeanColumn.ColumnType.TEXT)
                .visibilityTester(ContainerControlVisibilityTester.getInstance())
                .searchable(false)
                .sortConfigurer(new HostsBeanColumn.AbstractSortConfigurer<Host>() {
                    @Override
                    public void addSortingDefinition(HostsBeanColumn<Host> column, Sorting2<Host> sorting) {
                        sorting.addSortColumnMap(column.getUnprefixedColumnName(), (t1, t2) -> {
                            // Sorting ignores the displayed text and compares the numeric
                            // summaryLastCCTRLEventFetchLong property in ascending order, so 1000
                            // sorts before 2000 however the text is rendered.
                            Long num1 = (Long) t1.getSummaryProperty(NAMESPACE.toString(), "summaryLastCCTRLEventFetchLong");
                            Long num2 = (Long) t2.getSummaryProperty(NAMESPACE.toString(), "summaryLastCCTRLEventFetchLong");

                            return num1.compareTo(num2);
                        });
                    }
                })
                .width(100)
                .namespace(NAMESPACE);
        manager.registerHostsBeanColumn(liLastFetchSmartSortingColumnBuilder.build());
        

        // Security profile counterpart of the status column, using the unmerged icon and tooltip.
        // It is marked searchable but, unlike the host column, has no search configurer, and its
        // display name is built directly as a Resource.
        HostsBeanColumn.ColumnBuilder<SecurityProfile> liStatusSecurityProfileColumnBuilder = new HostsBeanColumn.ColumnBuilder<SecurityProfile>()
                .columnName(SUMMARY_CCTRL_ICON)
                .displayName(new Resource(NAMESPACE,"securityProfiles.column.summaryCCTRLIcon"))
                .displayIcon(FEATURE_ICON_CCTRL)
                .displayPriority(HostsBeanColumn.DisplayPriority.HIGH)
                .columnType(HostsBeanColumn.ColumnType.ICON)
                .visibilityTester(ContainerControlVisibilityTester.getInstance())
                .searchable(true)
                .sortConfigurer(new HostsBeanColumn.AbstractSortConfigurer<SecurityProfile>() {
                    @Override
                    public void addSortingDefinition(HostsBeanColumn<SecurityProfile> column, Sorting2<SecurityProfile> sorting) {
                        sorting.addSortColumnMap(column.getUnprefixedColumnName(), (t1, t2) -> {
                            String t1LiStatusValue = (String) t1.getSummaryProperty(NAMESPACE.toString(), SUMMARY_CCTRL_TOOLTIP);
                            String t2LiStatusValue = (String) t2.getSummaryProperty(NAMESPACE.toString(), SUMMARY_CCTRL_TOOLTIP);
                            // Ascending order on the tooltip text alone, which is the opposite
                            // direction to the host status column.
                            return t1LiStatusValue.compareTo(t2LiStatusValue);
                        });
                    }
                })
                .align("center")
                .width(44)
                .tooltipProperty(SUMMARY_CCTRL_TOOLTIP)
                .namespace(NAMESPACE);
        manager.addPossibleIconValues(liStatusSecurityProfileColumnBuilder);
        manager.registerSecurityProfilesBeanColumn(liStatusSecurityProfileColumnBuilder.build());
     // register command
        HostsBeanCommand containerControlEvents = new HostsBeanCommand.CommandBuilder(NAMESPACE, "containerControlEvents")
                .visibilityTester(ContainerControlVisibilityTester.getInstance())
                .showInMenuAsView(true)
                .viewPage(pc.getScreenPath("ContainerControlEvents", null))
                .menuText(pc.getResource("hosts.viewContainerControlEvents"))
                .iconAssetPath(new AssetPath(NAMESPACE, "images/icons/container_control.svg"))
                .build();
        manager.registerHostsBeanCommand(containerControlEvents);

     // module status provider
        manager.registerHostModuleStatusProvider(new ContainerControlHostStatusProvider());
        manager.registerSecurityProfileModuleStatusProvider(new ContainerControlSecurityProfileStatusProvider());
    }
    
    /**
     * Reads and writes the container control state of one host through its ContainerControlHost
     * extension. Icon and text come from the host's summary getters for CCTRL, with separate
     * merged variants.
     */
    public static class ContainerControlHostStatusProvider extends ModuleStatusProvider<Host> {

        public ContainerControlHostStatusProvider() {
            // Passes the shared visibility tester, the feature icon, the host label and host
            // override resources, the editable containerControlState setting and the CCTRL key to
            // ModuleStatusProvider.
            super(ContainerControlVisibilityTester.getInstance(), FEATURE_ICON_CCTRL, 
                    new Resource(NAMESPACE, "all.host.CCTRL"),
                    new Resource(NAMESPACE, "all.hostOverrideCCTRLFeature"),
                    ContainerControlSettingEditable.containerControlState,
                    CCTRL);
        }

        @Override
        public String getIconPath(Host host) {
            return host.getSummaryIcon(CCTRL);
        }

        @Override
        public String getSummaryText(Host host, Locale locale) {
            return host.getSummaryStatus(CCTRL);
        }
        
        @Override
        public String getSummaryMergedIcon(Host host) {
            return host.getSummaryMergedIcon(CCTRL);
        }

        @Override
        public String getSummaryMergedText(Host host, Locale locale) {
            return host.getSummaryMergedStatus(CCTRL);
        }
        
        @Override
        public boolean overridesModuleDefaults(Host host) {
            return host.getSummaryOverride(CCTRL);
        }

        @Override
        public String getValue(Host host, ILimitedContext limitedContext) throws SQLException {
            // Expects the host to carry a ContainerControlHost extension in NAMESPACE; any other
            // extension type makes the cast throw ClassCastException.
            ContainerControlHost containerControlHost = (ContainerControlHost) host.getExtension(NAMESPACE);
            int state = containerControlHost.getContainerControlState();
            // -1 marks an unset state and is reported as ""; any other value, such as 2, becomes
            // "2".
            return state == -1 ? "" : String.valueOf(state);
        }

        /**
         * Returns the first set state in list order, so states [-1, 3, 1] give "3". An empty list,
         * or one where every state is -1, falls back to the global setting from loadGlobalSetting.
         */
        public String getInheritedValue(List<SecurityProfile> profiles, ILimitedContext limitedContext) throws SQLException {
            for (SecurityProfile profile : profiles) {
                ContainerControlSecurityProfile containerControlSecurityProfile = (ContainerControlSecurityProfile) profile.getExtension(NAMESPACE);
                int state = containerControlSecurityProfile.getContainerControlState();
                if (state != -1) {
                    return String.valueOf(state);
                }
            }
            return loadGlobalSetting(limitedContext).getValueAsString();
        }

        @Override
        public void setValue(Host host, String state, XMLWriter xmlWriter, TNSession tnSession) {
            ContainerControlHost containerControlHost = (ContainerControlHost) host.getExtension(NAMESPACE);
            // Inverse of getValue: "" stores -1, and any other text must parse as an int or
            // Integer.parseInt throws NumberFormatException. Nothing is written to xmlWriter here.
            if (state.isEmpty()) {
                containerControlHost.setContainerControlState(-1);
            } else {
                containerControlHost.setContainerControlState(Integer.parseInt(state));
            }
        }

        /**
         * Values pass to the GUI unchanged.
         */
        public String translateForGUI(String value) {
            return value;
        }
    }

    /**
     * Same contract as the host provider, but for security profiles. The merged icon and text
     * calls return the plain summary icon and status.
     */
    public static class ContainerControlSecurityProfileStatusProvider extends ModuleStatusProvider<SecurityProfile> {

        public ContainerControlSecurityProfileStatusProvider() {
            // Uses the platform's OVERRIDE_SECURITY_PROFILE_FEATURE resource for the override
            // label instead of a plugin-specific one.
            super(ContainerControlVisibilityTester.getInstance(), FEATURE_ICON_CCTRL, 
                    new Resource(NAMESPACE, "all.securityProfile.CCTRL"),
                    OVERRIDE_SECURITY_PROFILE_FEATURE,
                    ContainerControlSettingEditable.containerControlState,
                    CCTRL);
        }

        @Override
        public String getIconPath(SecurityProfile profile) {
            return profile.getSummaryIcon(CCTRL);
        }

        @Override
        public String getSummaryText(SecurityProfile profile, Locale locale) {
            return profile.getSummaryStatus(CCTRL);
        }

        @Override
        public String getSummaryMergedIcon(SecurityProfile profile) {
            return profile.getSummaryIcon(CCTRL);
        }

        @Override
        public String getSummaryMergedText(SecurityProfile profile, Locale locale) {
            return profile.getSummaryStatus(CCTRL);
        }
        
        @Override
        public boolean overridesModuleDefaults(SecurityProfile profile) {
            return profile.getSummaryOverride(CCTRL);
        }

        @Override
        public String getValue(SecurityProfile profile, ILimitedContext limitedContext) throws SQLException {
            ContainerControlSecurityProfile containerControlSecurityProfile = (ContainerControlSecurityProfile) profile.getExtension(NAMESPACE);
            int state = containerControlSecurityProfile.getContainerControlState();
            return state == -1 ? "" : String.valueOf(state);
        }

        public String getInheritedValue(List<SecurityProfile> profiles, ILimitedContext limitedContext) throws SQLException {
            if (!profiles.isEmpty()) {
                // The first entry is dropped before the search, so it never supplies the inherited
                // value. The removal changes the caller's list, which must be modifiable, or
                // List.remove throws UnsupportedOperationException. For example, states [2, -1, 5]
                // leave [-1, 5] and give "5".
                profiles.remove(0);
            }
            for (SecurityProfile profile : profiles) {
                ContainerControlSecurityProfile containerControlSecurityProfile = (ContainerControlSecurityProfile) profile.getExtension(NAMESPACE);
                int state = containerControlSecurityProfile.getContainerControlState();
                if (state != -1) {
                    return String.valueOf(state);
                }
            }
            return loadGlobalSetting(limitedContext).getValueAsString();
        }

        @Override
        public void setValue(SecurityProfile profile, String state, XMLWriter xmlWriter, TNSession tnSession) throws SQLException {
            ContainerControlSecurityProfile containerControlSecurityProfile = (ContainerControlSecurityProfile) profile.getExtension(NAMESPACE);
            // Same mapping as the host setValue: "" stores -1, and anything else goes through
            // Integer.parseInt.
            if (state.isEmpty()) {
                containerControlSecurityProfile.setContainerControlState(-1);
            } else {
                containerControlSecurityProfile.setContainerControlState(Integer.parseInt(state));
            }
        }

        public String translateForGUI(String inheritedValue) {
            return inheritedValue;
        }
    }
}

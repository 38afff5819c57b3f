/*
 * Adds Application Control to the hosts and security-profile screens of the host manager: three
 * host columns, one security-profile column, a host bitmap contributor, four host commands and two
 * module status providers. addHostsExtensions is the single entry point. It builds each column or
 * command with its builder and attaches search and sort hooks, which read either summary
 * properties or the AppControlHost extension of each host. It then registers the result with the
 * HostManager. The two status providers turn the module's integer state, where -1 means inherited,
 * to and from strings. They resolve inherited values by walking security profiles and then falling
 * back to the global setting.
 */
package com.pelsavio.ds.appcontrol.models;

import com.dranotix.commoncore.webclient.helpers.AdvancedSearch2;
import com.dranotix.commoncore.webclient.helpers.Sorting2;
import com.dranotix.manager.core.command.Command;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.status.ModuleStatusProvider;
import com.dranotix.manager.webclient.screens.HostsBeanBitmap;
import com.dranotix.manager.webclient.screens.HostsBeanColumn;
import com.dranotix.manager.webclient.screens.HostsBeanCommand;
import com.dranotix.manager.webclient.screens.Size;
import com.pelsavio.ds.appcontrol.AppControlPluginConstants;
import com.pelsavio.ds.appcontrol.AppControlPluginResources;
import com.pelsavio.ds.appcontrol.core.command.HostSetTrustedUpdateModeStateCommand;
import com.pelsavio.ds.appcontrol.db.AppControlHost;
import com.pelsavio.ds.appcontrol.db.AppControlSecurityProfile;
import com.pelsavio.ds.appcontrol.db.settings.AppControlSettingEditable;
import com.pelsavio.ds.platform.api.HostManager;
import com.pelsavio.ds.platform.objects.AssetPath;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.plugin.PluginContext;
import com.pelsavio.ds.utils.io.XMLWriter;

import java.sql.SQLException;
import java.util.List;
import java.util.Locale;

/**
 * Only static registration code and nested helper classes live here; there is no instance state,
 * so addHostsExtensions can be called without constructing anything.
 */
public class AppControlUIExtensions {

    /**
     * Each column, command and status provider is given the one shared AppControlVisibilityTester
     * instance. Icon columns pass their builder to addPossibleIconValues before building and
     * registering it, while the text columns go straight from build to registration.
     */
    public static void addHostsExtensions(PluginContext pc, HostManager manager) {
        // Icon column for the merged Application Control status of a host, shown at high priority,
        // 44 pixels wide and centred, with its tooltip taken from the merged tooltip summary
        // property.
        HostsBeanColumn.ColumnBuilder<Host> acStatusColumnBuilder = new HostsBeanColumn.ColumnBuilder<Host>()
                .columnName(AppControlPluginConstants.SUMMARY_MERGED_AC_ICON)
                .displayName(pc.getResource("hosts.column.summaryMergedACIcon"))
                .displayIcon(AppControlPluginConstants.FEATURE_ICON_AC)
                .displayPriority(HostsBeanColumn.DisplayPriority.HIGH)
                .columnType(HostsBeanColumn.ColumnType.ICON)
                .visibilityTester(AppControlVisibilityTester.getInstance())
                .searchable(true)
                .searchConfigurer(new HostsBeanColumn.AbstractSearchConfigurer<Host>() {
                    public void addColumnToSearch(HostsBeanColumn<Host> column, AdvancedSearch2<Host> search) {
                        // The search maps the full column name to its unprefixed name and to the
                        // namespace string, so the filter can find the host's summary values under
                        // that namespace.
                        search.addSearchColumnMap(column.getColumnName(), column.getUnprefixedColumnName(), column.getNamespace().getNamespace(), false);
                    }
                })
                .sortConfigurer(new HostsBeanColumn.AbstractSortConfigurer<Host>() {
                    public void addSortingDefinition(HostsBeanColumn<Host> column, Sorting2<Host> sorting) {
                        // The sort key joins the light value of the merged icon with the merged
                        // tooltip text, so hosts with the same icon are then ordered by tooltip.
                        // Java string concatenation turns a null tooltip into the text "null"
                        // rather than failing.
                        sorting.addSortColumnMap(column.getUnprefixedColumnName(), (h1, h2) -> {
                            String s1 = Host.getLightValue((String) h1.getSummaryProperty(AppControlPluginConstants.NAMESPACE.toString(), AppControlPluginConstants.SUMMARY_MERGED_AC_ICON))
                                    + (String) h1.getSummaryProperty(AppControlPluginConstants.NAMESPACE.toString(), AppControlPluginConstants.SUMMARY_MERGED_AC_TOOLTIP);
                            String s2 = Host.getLightValue((String) h2.getSummaryProperty(AppControlPluginConstants.NAMESPACE.toString(), AppControlPluginConstants.SUMMARY_MERGED_AC_ICON))
                                    + (String) h2.getSummaryProperty(AppControlPluginConstants.NAMESPACE.toString(), AppControlPluginConstants.SUMMARY_MERGED_AC_TOOLTIP);
                            // The arguments are reversed, giving descending order: a host whose
                            // key is "b..." sorts before one whose key is "a...".
                            return s2.compareTo(s1);
                        });
                    }
                })
                .align("center")
                .width(44)
                .namespace(AppControlPluginConstants.NAMESPACE)
                .tooltipProperty(AppControlPluginConstants.SUMMARY_MERGED_AC_TOOLTIP);

        manager.addPossibleIconValues(acStatusColumnBuilder);
        manager.registerHostsBeanColumn(acStatusColumnBuilder.build());

        // Text column for the maintenance mode (trusted update) status. It cannot be searched, and
        // it sorts first by trusted update state and then by trusted update end time.
        HostsBeanColumn.ColumnBuilder<Host> acMaintenanceModeStatusColumnBuilder = new HostsBeanColumn.ColumnBuilder<Host>()
                .columnName("summaryAcMaintenanceModeStatus")
                .displayName(pc.getResource("hosts.column.appControlMaintenanceMode"))
                .displayPriority(HostsBeanColumn.DisplayPriority.MEDIUM)
                .columnType(HostsBeanColumn.ColumnType.TEXT)
                .visibilityTester(AppControlVisibilityTester.getInstance())
                .searchable(false)
                .sortConfigurer(new HostsBeanColumn.AbstractSortConfigurer<Host>() {
                    public void addSortingDefinition(HostsBeanColumn<Host> column, Sorting2<Host> sorting) {
                        sorting.addSortColumnMap(column.getUnprefixedColumnName(), (h1, h2) -> {
                            int status1, status2;
                            // The cast assumes that every host row carries an AppControlHost
                            // extension under this namespace; a host without one would make the
                            // comparator fail.
                            AppControlHost appControlHost1 = (AppControlHost) h1.getExtension(AppControlPluginConstants.NAMESPACE);
                            AppControlHost appControlHost2 = (AppControlHost) h2.getExtension(AppControlPluginConstants.NAMESPACE);

                            status1 = appControlHost1.getTrustedUpdateState();
                            status2 = appControlHost2.getTrustedUpdateState();

                            // Hosts without Application Control sort last
                            if (!appControlHost1.getAppControlStateCache()) {
                                // Integer.MAX_VALUE puts hosts whose cached Application Control
                                // state is false after every real state in ascending order. Two
                                // such hosts tie on status and are then ordered by end time.
                                status1 = Integer.MAX_VALUE;
                            }
                            if (!appControlHost2.getAppControlStateCache()) {
                                status2 = Integer.MAX_VALUE;
                            }

                            int result = 0;

                            if (status1 > status2) {
                                result = 1;
                            } else if (status1 < status2) {
                                result = -1;
                            } else {
                                // On equal status, end times break the tie, and a missing end time
                                // counts as 0.
                                Long lEndTime1 = appControlHost1.getTrustedUpdateEndTime();
                                Long lEndTime2 = appControlHost2.getTrustedUpdateEndTime();
                                long endTime1 = (lEndTime1 == null) ? 0 : lEndTime1.longValue();
                                long endTime2 = (lEndTime2 == null) ? 0 : lEndTime2.longValue();

                                if (endTime1 == endTime2) {
                                    result = 0;
                                } else if ((endTime1 > 0) && ((endTime2 <= 0) || (endTime1 < endTime2))) {
                                    result = -1;
                                } else if ((endTime1 == 0) && (endTime2 < 0)) {
                                    result = -1;
                                } else {
                                    result = 1;
                                }
                            }
                            return result;
                        });
                    }
                })
                .width(100)
                .namespace(AppControlPluginConstants.NAMESPACE);
        manager.registerHostsBeanColumn(acMaintenanceModeStatusColumnBuilder.build());

        // Text column for the time of the last Application Control event fetch. It is built and
        // registered in one chain, and it sorts on a separate Long summary property instead of the
        // displayed text.
        HostsBeanColumn<Host> lastFetchColumn = new HostsBeanColumn.ColumnBuilder<Host>()
                .columnName("summaryLastACEventFetchSmart")
                .displayName(pc.getResource("hosts.column.lastAppControlFetchSmart"))
                .displayPriority(HostsBeanColumn.DisplayPriority.MEDIUM)
                .columnType(HostsBeanColumn.ColumnType.TEXT)
                .visibilityTester(AppControlVisibilityTester.getInstance())
                .searchable(false)
                .sortConfigurer(new HostsBeanColumn.AbstractSortConfigurer<Host>() {
                    public void addSortingDefinition(HostsBeanColumn<Host> column, Sorting2<Host> sorting) {
                        sorting.addSortColumnMap(column.getUnprefixedColumnName(), (h1, h2) -> {
                            Long l1 = (Long) h1.getSummaryProperty(AppControlPluginConstants.NAMESPACE.toString(), "summaryLastACEventFetchLong");
                            Long l2 = (Long) h2.getSummaryProperty(AppControlPluginConstants.NAMESPACE.toString(), "summaryLastACEventFetchLong");
                            // Ascending numeric order on the stored fetch time; both hosts need a
                            // non-null value, because compareTo is called on the first Long and
                            // given the second.
                            return l1.compareTo(l2);
                        });
                    }
                })
                .width(100)
                .namespace(AppControlPluginConstants.NAMESPACE)
                .build();
        manager.registerHostsBeanColumn(lastFetchColumn);


        // Icon column for the security-profile list. Its display name is a Resource built directly
        // from the namespace, and it is registered as a security-profile column rather than a host
        // column.
        HostsBeanColumn.ColumnBuilder<SecurityProfile> liStatusSecurityProfileColumnBuilder = new HostsBeanColumn.ColumnBuilder<SecurityProfile>()
                .columnName(AppControlPluginConstants.SUMMARY_AC_ICON)
                .displayName(new Resource(AppControlPluginConstants.NAMESPACE, "securityProfiles.column.summaryACIcon"))
                .displayIcon(AppControlPluginConstants.FEATURE_ICON_AC)
                .displayPriority(HostsBeanColumn.DisplayPriority.HIGH)
                .columnType(HostsBeanColumn.ColumnType.ICON)
                .visibilityTester(AppControlVisibilityTester.getInstance())
                .searchable(true)
                .sortConfigurer(new HostsBeanColumn.AbstractSortConfigurer<SecurityProfile>() {
                    public void addSortingDefinition(HostsBeanColumn<SecurityProfile> column, Sorting2<SecurityProfile> sorting) {
                        sorting.addSortColumnMap(column.getUnprefixedColumnName(), (sp1, sp2) -> {
                            String s1 = (String) sp1.getSummaryProperty(AppControlPluginConstants.NAMESPACE.toString(), AppControlPluginConstants.SUMMARY_AC_TOOLTIP);
                            String s2 = (String) sp2.getSummaryProperty(AppControlPluginConstants.NAMESPACE.toString(), AppControlPluginConstants.SUMMARY_AC_TOOLTIP);
                            // Unlike the host icon column, this compares only the tooltip text and
                            // in ascending order.
                            return s1.compareTo(s2);
                        });
                    }
                })
                .align("center")
                .width(44)
                .tooltipProperty(AppControlPluginConstants.SUMMARY_AC_TOOLTIP)
                .namespace(AppControlPluginConstants.NAMESPACE);
        manager.addPossibleIconValues(liStatusSecurityProfileColumnBuilder);
        manager.registerSecurityProfilesBeanColumn(liStatusSecurityProfileColumnBuilder.build());

        // The contributor fills in the three host bits that the maintenance mode commands below
        // name through hostBitmapProperty.
        manager.registerHostBitmapContributor(new AppControlHostBitmapContributor());

        // View entry that opens the AppControlEvents screen for the selected hosts; it has no
        // command executor.
        HostsBeanCommand appControlEvents = new HostsBeanCommand.CommandBuilder(AppControlPluginConstants.NAMESPACE, "appControlEvents")
                .visibilityTester(AppControlVisibilityTester.getInstance())
                .showInMenuAsView(true)
                .viewPage(pc.getScreenPath("AppControlEvents", null))
                .menuText(pc.getResource("hosts.viewAppControlEvents"))
                .iconAssetPath(new AssetPath(AppControlPluginConstants.NAMESPACE, "images/icons/app_control.svg"))
                .build();
        manager.registerHostsBeanCommand(appControlEvents);

        // Executor factory for turning maintenance mode off, built with the resource for turn-off
        // failures. For the selected host ids and context it creates a trusted update mode command
        // with the flag false.
        HostsBeanCommand.CommandExecutorFactory modifyAppControlMaintenanceMode = new HostsBeanCommand.CommandExecutorFactory(pc.getResource("error.unableToPerformAppControlMaintenanceModeTurnOff")) {
            public Command createCommand(List<Integer> idList, ILimitedContext context) {
                // Turning off has no dialog, so no duration is chosen by the user, and the fixed
                // value -1 is passed along.
                int duration = -1;
                HostSetTrustedUpdateModeStateCommand command = new HostSetTrustedUpdateModeStateCommand(idList, false, duration, context);
                return command;
            }
        };
        // The turn-off action runs straight away through the executor factory as a postback, with
        // no view page. Its menu item depends on the appControlMaintenanceModeTurnOff host bit.
        HostsBeanCommand appControlTrunOffMaintenanceMode = new HostsBeanCommand.CommandBuilder(AppControlPluginConstants.NAMESPACE, "appControlTurnOffMaintenanceMode")
                .commandExecutorFactory(modifyAppControlMaintenanceMode)
                .visibilityTester(AppControlVisibilityTester.getInstance())
                .showInMenuAsAction(true)
                .isPostBack(true)
                .menuText(pc.getResource("hosts.actionAppControlMaintenanceModeTurnOff"))
                .iconAssetPath(new AssetPath(AppControlPluginConstants.NAMESPACE, "images/icons/app_control_maintenance_mode.svg"))
                .hostBitmapProperty("appControlMaintenanceModeTurnOff")
                .postBackCommand("APPCONTROLMAINTENANCEMODETURNOFF")
                .build();
        manager.registerHostsBeanCommand(appControlTrunOffMaintenanceMode);
        // Turning on opens the configurable AppControlChangeMaintenanceMode screen with opType=0
        // in a 440 by 170 view, instead of running a command directly.
        HostsBeanCommand appControlTrunOnMaintenanceMode = new HostsBeanCommand.CommandBuilder(AppControlPluginConstants.NAMESPACE, "appControlTurnOnMaintenanceMode")
                .visibilityTester(AppControlVisibilityTester.getInstance())
                .showInMenuAsAction(true)
                .isConfigurable(true)
                .viewPage(pc.getScreenPath("AppControlChangeMaintenanceMode", "opType=0"))
                .viewSize(new Size(440, 170))
                .menuText(pc.getResource("hosts.actionAppControlMaintenanceModeTurnOn"))
                .iconAssetPath(new AssetPath(AppControlPluginConstants.NAMESPACE, "images/icons/app_control_maintenance_mode.svg"))
                .hostBitmapProperty("appControlMaintenanceModeTurnOn")
                .build();
        manager.registerHostsBeanCommand(appControlTrunOnMaintenanceMode);

        // Extending uses the same screen with opType=2. Its bit is computed with the same check as
        // turn-off, so it is offered for exactly the hosts that can turn maintenance mode off.
        HostsBeanCommand appControlExtendMaintenanceMode = new HostsBeanCommand.CommandBuilder(AppControlPluginConstants.NAMESPACE, "appControlExtendMaintenanceMode")
                .visibilityTester(AppControlVisibilityTester.getInstance())
                .showInMenuAsAction(true)
                .isConfigurable(true)
                .viewPage(pc.getScreenPath("AppControlChangeMaintenanceMode", "opType=2"))
                .viewSize(new Size(440, 170))
                .menuText(pc.getResource("hosts.actionAppControlMaintenanceModeModify"))
                .iconAssetPath(new AssetPath(AppControlPluginConstants.NAMESPACE, "images/icons/app_control_maintenance_mode.svg"))
                .hostBitmapProperty("appControlMaintenanceModeExtend")
                .build();
        manager.registerHostsBeanCommand(appControlExtendMaintenanceMode);

        // These providers connect the module's state setting to the platform's host and
        // security-profile status handling.
        manager.registerHostModuleStatusProvider(new AppControlHostStatusProvider());
        manager.registerSecurityProfileModuleStatusProvider(new AppControlSecurityProfileStatusProvider());
    }

    /**
     * Status provider for hosts. Icon, text and override lookups read the host's summary data
     * under the AC key, while the value and inheritance methods read the AppControlHost extension.
     */
    public static class AppControlHostStatusProvider extends ModuleStatusProvider<Host> {

        public AppControlHostStatusProvider() {
            super(AppControlVisibilityTester.getInstance(),
                    AppControlPluginConstants.FEATURE_ICON_AC,
                    new Resource(AppControlPluginConstants.NAMESPACE, "all.host.AC"),
                    new Resource(AppControlPluginConstants.NAMESPACE, "all.hostOverrideACFeature"),
                    AppControlSettingEditable.appControlState,
                    AppControlPluginConstants.AC
            );
        }

        @Override
        public String getIconPath(Host host) {
            return host.getSummaryIcon(AppControlPluginConstants.AC);
        }

        @Override
        public String getSummaryMergedIcon(Host host) {
            return host.getSummaryMergedIcon(AppControlPluginConstants.AC);
        }

        /**
         * The locale is not used; the host already holds its merged status text.
         */
        @Override
        public String getSummaryMergedText(Host host, Locale locale) {
            return host.getSummaryMergedStatus(AppControlPluginConstants.AC);
        }

        @Override
        public String getSummaryText(Host host, Locale locale) {
            return host.getSummaryStatus(AppControlPluginConstants.AC);
        }

        @Override
        public boolean overridesModuleDefaults(Host host) {
            return host.getSummaryOverride(AppControlPluginConstants.AC);
        }

        @Override
        public String getValue(Host host, ILimitedContext context) throws SQLException {
            AppControlHost appControlHost = (AppControlHost) host.getExtension(AppControlPluginConstants.NAMESPACE);
            int state = appControlHost.getAppControlState();
            // -1 means the state is inherited
            if (state == -1) {
                return "";
            }
            return String.valueOf(state);
        }

        /**
         * Walks the profiles in list order, including the first entry, and returns the first state
         * that is not -1. If the list is empty or every profile holds -1, the global setting's
         * value is used.
         */
        public String getInheritedValue(List<SecurityProfile> list, ILimitedContext context) throws SQLException {
            for (SecurityProfile securityProfile : list) {
                AppControlSecurityProfile appControlSecurityProfile = (AppControlSecurityProfile) securityProfile.getExtension(AppControlPluginConstants.NAMESPACE);
                int state = appControlSecurityProfile.getAppControlState();
                if (state != -1) {
                    return String.valueOf(state);
                }
            }
            return loadGlobalSetting(context).getValueAsString();
        }

        @Override
        public void setValue(Host host, String desiredValue, XMLWriter writer, TNSession session) {
            AppControlHost appControlHost = (AppControlHost) host.getExtension(AppControlPluginConstants.NAMESPACE);
            // An empty string stores -1, meaning inherited. Otherwise the text must be a decimal
            // integer, or parseInt throws NumberFormatException; desiredValue must not be null.
            if (desiredValue.isEmpty()) {
                appControlHost.setAppControlState(-1);
            } else {
                appControlHost.setAppControlState(Integer.parseInt(desiredValue));
            }
        }

        /**
         * Values pass through unchanged, because they are already the decimal strings that
         * getValue produces.
         */
        public String translateForGUI(String value) {
            return value;
        }

        /**
         * Maps the lockdown state to localized text: 0 is off, 1 is active, 2 is pending, and any
         * other value, negative ones included, is unknown.
         */
        public String getBlockUnknownExecutablesStateString(Host host, Locale locale) {
            AppControlHost appControlHost = (AppControlHost) host.getExtension(AppControlPluginConstants.NAMESPACE);
            int iState = appControlHost.getLockdownState();
            switch (iState) {
                case 0:
                    return AppControlPluginResources.LOCKDOWN_STATE_OFF.getString(locale);
                case 1:
                    return AppControlPluginResources.LOCKDOWN_STATE_ACTIVE.getString(locale);
                case 2:
                    return AppControlPluginResources.LOCKDOWN_STATE_PENDING.getString(locale);
                default:
                    return AppControlPluginResources.LOCKDOWN_STATE_UNKNOWN.getString(locale);
            }
        }

        /**
         * Returns the preformatted summary string stored under the same name as the maintenance
         * mode column.
         */
        public String getTrustedUpdateStateString(Host host) {
            return (String) host.getSummaryProperty(AppControlPluginConstants.NAMESPACE.toString(), "summaryAcMaintenanceModeStatus");
        }

        /**
         * Returns the raw trusted update state integer that the maintenance mode column also sorts
         * on.
         */
        public int getTrustedUpdateState(Host host) {
            AppControlHost appControlHost = (AppControlHost) host.getExtension(AppControlPluginConstants.NAMESPACE);
            return appControlHost.getTrustedUpdateState();
        }
    }

    /**
     * Status provider for security profiles, using the same AC key and setting as the host
     * provider. It uses the platform's general override resource instead of a module-specific one.
     */
    public static class AppControlSecurityProfileStatusProvider extends ModuleStatusProvider<SecurityProfile> {

        public AppControlSecurityProfileStatusProvider() {
            super(AppControlVisibilityTester.getInstance(),
                    AppControlPluginConstants.FEATURE_ICON_AC,
                    new Resource(AppControlPluginConstants.NAMESPACE, "all.securityProfile.AC"),
                    PlatformResources.OVERRIDE_SECURITY_PROFILE_FEATURE,
                    AppControlSettingEditable.appControlState,
                    AppControlPluginConstants.AC
            );
        }

        @Override
        public String getIconPath(SecurityProfile securityProfile) {
            return securityProfile.getSummaryIcon(AppControlPluginConstants.AC);
        }

        @Override
        public String getSummaryMergedIcon(SecurityProfile securityProfile) {
            // Profiles have no separate merged icon, so the plain summary icon is returned here,
            // just as getIconPath does.
            return securityProfile.getSummaryIcon(AppControlPluginConstants.AC);
        }

        @Override
        public String getSummaryMergedText(SecurityProfile securityProfile, Locale locale) {
            // The merged text is the same as the plain summary status.
            return securityProfile.getSummaryStatus(AppControlPluginConstants.AC);
        }

        @Override
        public String getSummaryText(SecurityProfile securityProfile, Locale locale) {
            return securityProfile.getSummaryStatus(AppControlPluginConstants.AC);
        }

        @Override
        public boolean overridesModuleDefaults(SecurityProfile securityProfile) {
            return securityProfile.getSummaryOverride(AppControlPluginConstants.AC);
        }

        @Override
        public String getValue(SecurityProfile securityProfile, ILimitedContext context) throws SQLException {
            // Uses the same mapping as the host provider: -1 becomes an empty string, and any
            // other state becomes its decimal text.
            AppControlSecurityProfile appControlSecurityProfile = (AppControlSecurityProfile) securityProfile.getExtension(AppControlPluginConstants.NAMESPACE);
            int state = appControlSecurityProfile.getAppControlState();
            if (state == -1) {
                return "";
            }
            return String.valueOf(state);
        }

        public String getInheritedValue(List<SecurityProfile> list, ILimitedContext context) throws SQLException {
            // The first entry is the profile itself; only its parents are inherited from
            if (!list.isEmpty()) {
                // The caller's list is changed in place. For a list of [profile, parent,
                // grandparent], only the parent and then the grandparent are checked before
                // falling back to the global setting.
                list.remove(0);
            }
            for (SecurityProfile securityProfile : list) {
                AppControlSecurityProfile appControlSecurityProfile = (AppControlSecurityProfile) securityProfile.getExtension(AppControlPluginConstants.NAMESPACE);
                int state = appControlSecurityProfile.getAppControlState();
                if (state != -1) {
                    return String.valueOf(state);
                }
            }
            return loadGlobalSetting(context).getValueAsString();
        }

        @Override
        public void setValue(SecurityProfile securityProfile, String desiredValue, XMLWriter writer, TNSession sesssion) throws SQLException {
            AppControlSecurityProfile appControlSecurityProfile = (AppControlSecurityProfile) securityProfile.getExtension(AppControlPluginConstants.NAMESPACE);
            // An empty string stores -1 so the profile inherits; any other text is parsed as a
            // decimal integer.
            if (desiredValue.isEmpty()) {
                appControlSecurityProfile.setAppControlState(-1);
            } else {
                appControlSecurityProfile.setAppControlState(Integer.parseInt(desiredValue));
            }
        }

        public String translateForGUI(String value) {
            return value;
        }
    }

    /**
     * Supplies the per-host permission bits for the three maintenance mode commands.
     */
    static class AppControlHostBitmapContributor extends HostsBeanBitmap.Contributor {

        /**
         * These names must match the hostBitmapProperty values of the commands and the keys set in
         * addSettings.
         */
        private static final String[] PROPERTIES = new String[]{
                "appControlMaintenanceModeTurnOn"
                , "appControlMaintenanceModeTurnOff"
                , "appControlMaintenanceModeExtend"
        };

        /**
         * Returns the shared array itself, not a copy.
         */
        public String[] getProperties() {
            return PROPERTIES;
        }

        public void addSettings(HostsBeanBitmap hostBitmap, Host host, List<SecurityProfile> securityProfiles, TNSession session) {

            // Each host passed in is expected to carry an AppControlHost extension, since the cast
            // is not checked.
            AppControlHost appControlHost = (AppControlHost) host.getExtension(AppControlPluginConstants.NAMESPACE);

            // Each bit comes from the host's own check against its security profiles and the
            // session's context.
            hostBitmap.addHostBit("appControlMaintenanceModeTurnOn", appControlHost.canTurnOnMaintenanceModeStatus(securityProfiles, session.getContext()));
            hostBitmap.addHostBit("appControlMaintenanceModeTurnOff", appControlHost.canTurnOffMaintenanceModeStatus(securityProfiles, session.getContext()));
            // The extend bit reuses the turn-off check, so extend is allowed exactly when turn-off
            // is.
            hostBitmap.addHostBit("appControlMaintenanceModeExtend", appControlHost.canTurnOffMaintenanceModeStatus(securityProfiles, session.getContext()));
        }
    }
}

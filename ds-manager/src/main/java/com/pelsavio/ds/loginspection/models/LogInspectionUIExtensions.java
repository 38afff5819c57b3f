/*
 * Adds the log inspection module to the manager's host and security profile screens: two host
 * columns, one security profile column, a menu command that opens an events screen, and a module
 * status provider for hosts and one for security profiles. All of these share the visibility
 * tester singleton and read summary properties or extensions stored under the plugin namespace.
 * The status providers store an integer state on the plugin extension of a host or profile and
 * show it as a string, with -1 stored for an empty string. When a value must be inherited, the
 * providers walk a list of security profiles for the first set state and fall back to a global
 * setting. A separate entry point registers import wizard providers for rules and decoders.
 */
package com.pelsavio.ds.loginspection.models;

import com.dranotix.commoncore.webclient.helpers.AdvancedSearch2;
import com.dranotix.commoncore.webclient.helpers.Sorting2;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.status.ModuleStatusProvider;
import com.dranotix.manager.webclient.screens.HostsBeanColumn;
import com.dranotix.manager.webclient.screens.HostsBeanCommand;
import com.dranotix.manager.webclient.screens.ImportWizardBean;
import com.pelsavio.ds.loginspection.LogInspectionPluginConstants;
import com.pelsavio.ds.loginspection.db.LogInspectionDecoder;
import com.pelsavio.ds.loginspection.db.LogInspectionHost;
import com.pelsavio.ds.loginspection.db.LogInspectionRule;
import com.pelsavio.ds.loginspection.db.LogInspectionSecurityProfile;
import com.pelsavio.ds.loginspection.db.settings.LogInspectionSettingEditable;
import com.pelsavio.ds.platform.api.HostManager;
import com.pelsavio.ds.platform.api.UIExtensionsManager;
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

public class LogInspectionUIExtensions
{
    /**
     * Builds each column with a fluent builder and registers it on the host manager; the two icon
     * columns are also given to addPossibleIconValues as unbuilt builders before being built and
     * registered.
     */
    public static void addHostsExtensions(PluginContext pc, HostManager manager) {
        // Merged status icon column for hosts: searchable through a custom search mapping, sorted
        // by a custom comparator, and showing the merged tooltip property as its tooltip.
        HostsBeanColumn.ColumnBuilder<Host> liStatusColumnBuilder = new HostsBeanColumn.ColumnBuilder<Host>().columnName(LogInspectionPluginConstants.SUMMARY_MERGED_LI_ICON).displayName(pc.getResource("hosts.column.summaryMergedLIIcon")).
        		    displayIcon(LogInspectionPluginConstants.FEATURE_ICON_LI).displayPriority(HostsBeanColumn.DisplayPriority.HIGH).
        		    columnType(HostsBeanColumn.ColumnType.ICON).visibilityTester(LogInspectionVisibilityTester.getInstance()).searchable(true).
				    searchConfigurer(new HostsBeanColumn.AbstractSearchConfigurer<Host>() {
				        @Override
				        public void addColumnToSearch(HostsBeanColumn<Host> column, AdvancedSearch2<Host> search) {
				            // Maps the prefixed column name to its unprefixed name within the
				            // column's namespace for the advanced search.
				            search.addSearchColumnMap(column.getColumnName(), column.getUnprefixedColumnName(), column.getNamespace().getNamespace(), false);
				        }
				    }).
				    sortConfigurer(new HostsBeanColumn.AbstractSortConfigurer<Host>() {
				        @Override
				        public void addSortingDefinition(HostsBeanColumn<Host> column,
                            Sorting2<Host> sorting) {
				        	// Sorts hosts by a key made of the light value of the merged icon
				        	// followed by the merged tooltip text.
				        	sorting.addSortColumnMap(column.getUnprefixedColumnName(), (o1, o2) -> {
								// A null tooltip property is appended as the text "null" by Java
								// string concatenation, so it does not throw here.
								String s1 = (Host.getLightValue((String) o1.getSummaryProperty(LogInspectionPluginConstants.NAMESPACE.toString(), LogInspectionPluginConstants.SUMMARY_MERGED_LI_ICON))
										+ (String) o1.getSummaryProperty(LogInspectionPluginConstants.NAMESPACE.toString(), LogInspectionPluginConstants.SUMMARY_MERGED_LI_TOOLTIP));
								String s2 = (Host.getLightValue((String) o2.getSummaryProperty(LogInspectionPluginConstants.NAMESPACE.toString(), LogInspectionPluginConstants.SUMMARY_MERGED_LI_ICON))
										+ (String) o2.getSummaryProperty(LogInspectionPluginConstants.NAMESPACE.toString(), LogInspectionPluginConstants.SUMMARY_MERGED_LI_TOOLTIP));
								// Compares s2 to s1, which reverses the order: with keys "A" for
								// o1 and "B" for o2 the result is positive, so o1 is placed after
								// o2.
								return s2.compareTo(s1);
							});
				        }
				    }).
				    align("center").width(44).namespace(LogInspectionPluginConstants.NAMESPACE).tooltipProperty(LogInspectionPluginConstants.SUMMARY_MERGED_LI_TOOLTIP);
    	manager.addPossibleIconValues(liStatusColumnBuilder);
        manager.registerHostsBeanColumn(liStatusColumnBuilder.build());
        
        // Last fetch column for hosts: it shows the "summaryLastLIEventFetchSmart" property but
        // sorts on the separate "summaryLastLIEventFetchLong" property, and it cannot be searched.
        manager.registerHostsBeanColumn(new HostsBeanColumn.ColumnBuilder<Host>().columnName("summaryLastLIEventFetchSmart").
        		displayName(pc.getResource("hosts.column.lastLogInspectionFetchSmart")).displayPriority(HostsBeanColumn.DisplayPriority.MEDIUM).columnType(HostsBeanColumn.ColumnType.TEXT).visibilityTester(LogInspectionVisibilityTester.getInstance()).
        		searchable(false).
				sortConfigurer(new HostsBeanColumn.AbstractSortConfigurer<Host>() {
			        @Override
			        public void addSortingDefinition(HostsBeanColumn<Host> column,
                        Sorting2<Host> sorting) {
			        	sorting.addSortColumnMap(column.getUnprefixedColumnName(), (o1, o2) -> {
							Long l1 = (Long) o1.getSummaryProperty(LogInspectionPluginConstants.NAMESPACE.toString(), "summaryLastLIEventFetchLong");
							Long l2 = (Long) o2.getSummaryProperty(LogInspectionPluginConstants.NAMESPACE.toString(), "summaryLastLIEventFetchLong");
							// Ascending order by the stored Long, so 1000 comes before 2000; a
							// null l1 throws NullPointerException, while a null l2 is rejected by
							// compareTo itself.
							return l1.compareTo(l2);
						});
			        }
			    }).
				width(100).namespace(LogInspectionPluginConstants.NAMESPACE).build());

		// Status icon column for security profiles; unlike the host icon column it takes its
		// display name from a Resource in the plugin namespace and is given no search configurer.
		HostsBeanColumn.ColumnBuilder<SecurityProfile> liStatusSecurityProfileColumnBuilder =
                new HostsBeanColumn.ColumnBuilder<SecurityProfile>().columnName(LogInspectionPluginConstants.SUMMARY_LI_ICON)
                .displayName(new Resource(LogInspectionPluginConstants.NAMESPACE, "securityProfiles.column.summaryLIIcon")).displayIcon(LogInspectionPluginConstants.FEATURE_ICON_LI).
                        displayPriority(HostsBeanColumn.DisplayPriority.HIGH).
                        columnType(HostsBeanColumn.ColumnType.ICON).visibilityTester(LogInspectionVisibilityTester.getInstance()).searchable(true).
                        sortConfigurer(new HostsBeanColumn.AbstractSortConfigurer<SecurityProfile>() {
                            @Override
                            public void addSortingDefinition(HostsBeanColumn<SecurityProfile> column,
                                                             Sorting2<SecurityProfile> sorting) {
								sorting.addSortColumnMap(column.getUnprefixedColumnName(), (o1, o2) -> {
									String s1 = (String) o1.getSummaryProperty(LogInspectionPluginConstants.NAMESPACE.toString(), LogInspectionPluginConstants.SUMMARY_LI_TOOLTIP);
									String s2 = (String) o2.getSummaryProperty(LogInspectionPluginConstants.NAMESPACE.toString(), LogInspectionPluginConstants.SUMMARY_LI_TOOLTIP);
									// Ascending order by tooltip text alone, the opposite
									// direction to the host icon column and without a light value
									// prefix.
									return s1.compareTo(s2);
								});
                            }
                        }).
                        align("center").width(44).tooltipProperty(LogInspectionPluginConstants.SUMMARY_LI_TOOLTIP).namespace(LogInspectionPluginConstants.NAMESPACE);
        manager.addPossibleIconValues(liStatusSecurityProfileColumnBuilder);
        manager.registerSecurityProfilesBeanColumn(liStatusSecurityProfileColumnBuilder.build());

		// Menu entry shown as a view that opens the LogInspectionEvents screen with the log
		// inspection icon.
		HostsBeanCommand logInspectionEvents = new HostsBeanCommand.CommandBuilder(LogInspectionPluginConstants.NAMESPACE, "logInspectionEvents").visibilityTester(LogInspectionVisibilityTester.getInstance())
				.showInMenuAsView(true).viewPage(pc.getScreenPath("LogInspectionEvents", null)).menuText(pc.getResource("hosts.viewLogInspectionEvents"))
				.iconAssetPath(new AssetPath(LogInspectionPluginConstants.NAMESPACE, "images/icons/log_inspection.svg"))
				.build();
		manager.registerHostsBeanCommand(logInspectionEvents);
        
        manager.registerHostModuleStatusProvider(new LogInspectionHostStatusProvider());
        manager.registerSecurityProfileModuleStatusProvider(new LogInspectionSecurityProfileStatusProvider());
    }

	/**
	 * Status provider for hosts; the display getters read summary values keyed by the LI constant,
	 * and the value methods convert between the host extension's integer state and a string.
	 */
	public static class LogInspectionHostStatusProvider extends ModuleStatusProvider<Host> {

		public LogInspectionHostStatusProvider() {
			super(LogInspectionVisibilityTester.getInstance(), LogInspectionPluginConstants.FEATURE_ICON_LI, new Resource(LogInspectionPluginConstants.NAMESPACE, "all.host.LI"),
					new Resource(LogInspectionPluginConstants.NAMESPACE, "all.hostOverrideLIFeature"), LogInspectionSettingEditable.logInspectionState,
					LogInspectionPluginConstants.LI);
		}

		@Override
		public String getIconPath(Host instance) {
			return instance.getSummaryIcon(LogInspectionPluginConstants.LI);
		}

		@Override
		public String getSummaryText(Host instance, Locale locale) {
			return instance.getSummaryStatus(LogInspectionPluginConstants.LI);
		}

		@Override
		public String getSummaryMergedIcon(Host instance) {
			// Unlike the security profile provider, hosts keep separate merged icon and merged
			// status values.
			return instance.getSummaryMergedIcon(LogInspectionPluginConstants.LI);
		}

		@Override
		public String getSummaryMergedText(Host instance, Locale locale) {
			return instance.getSummaryMergedStatus(LogInspectionPluginConstants.LI);
		}

		@Override
		public boolean overridesModuleDefaults(Host instance) {
			return instance.getSummaryOverride(LogInspectionPluginConstants.LI);
		}

		@Override
		public String getValue(Host host, ILimitedContext context) throws SQLException {
			// Casting assumes the extension registered under the plugin namespace is a
			// LogInspectionHost, otherwise a ClassCastException is thrown.
			LogInspectionHost logInspectionHost = (LogInspectionHost) host.getExtension(LogInspectionPluginConstants.NAMESPACE);
			int state = logInspectionHost.getLogInspectionState();

			// A stored -1 is returned as an empty string, any other state as its decimal text:
			// state 2 gives "2".
			if (state == -1) {
				return "";
			}

			return String.valueOf(state);
		}

		/**
		 * Returns the first state that is not -1, in list order, so states [-1, 3, 1] give "3"; an
		 * empty list or one where all states are -1 falls back to the global setting.
		 */
		public String getInheritedValue(List<SecurityProfile> securityProfileList,
				ILimitedContext context) throws SQLException {
			for (SecurityProfile securityProfile : securityProfileList) {
				LogInspectionSecurityProfile logInspectionSecurityProfile = (LogInspectionSecurityProfile) securityProfile.getExtension(LogInspectionPluginConstants.NAMESPACE);

				int state = logInspectionSecurityProfile.getLogInspectionState();

				if (state != -1) {
					return String.valueOf(state);
				}
			}

			return loadGlobalSetting(context).getValueAsString();
		}

		@Override
		public void setValue(Host host, String value, XMLWriter writer, TNSession session) {
			LogInspectionHost logInspectionHost = (LogInspectionHost) host.getExtension(LogInspectionPluginConstants.NAMESPACE);

			// Inverse of getValue: "" stores -1 and "2" stores 2. A null value throws
			// NullPointerException, and text that is not a number throws NumberFormatException
			// from Integer.parseInt before anything is stored.
			if (value.isEmpty()) {
				logInspectionHost.setLogInspectionState(-1);
			}
			else {
				logInspectionHost.setLogInspectionState(Integer.parseInt(value));
			}
		}

		/**
		 * Returns the stored string unchanged for display.
		 */
		public String translateForGUI(String value) {
			return value;
		}
	}
    
    /**
     * Status provider for security profiles; it mirrors the host provider, but uses the platform's
     * profile override resource and reports merged values equal to the profile's own values.
     */
    public static class LogInspectionSecurityProfileStatusProvider extends ModuleStatusProvider<SecurityProfile> {

		public LogInspectionSecurityProfileStatusProvider() {
			super(LogInspectionVisibilityTester.getInstance(), LogInspectionPluginConstants.FEATURE_ICON_LI, new Resource(LogInspectionPluginConstants.NAMESPACE, "all.securityProfile.LI"),
					PlatformResources.OVERRIDE_SECURITY_PROFILE_FEATURE, LogInspectionSettingEditable.logInspectionState,
					LogInspectionPluginConstants.LI);
		}

		@Override
		public String getIconPath(SecurityProfile instance) {
			return instance.getSummaryIcon(LogInspectionPluginConstants.LI);
		}

		@Override
		public String getSummaryText(SecurityProfile instance, Locale locale) {
			return instance.getSummaryStatus(LogInspectionPluginConstants.LI);
		}
		
		@Override
		public String getSummaryMergedIcon(SecurityProfile instance) {
			// Merged icon and merged text read the same summary values as getIconPath and
			// getSummaryText.
			return instance.getSummaryIcon(LogInspectionPluginConstants.LI);
		}
		
		@Override
		public String getSummaryMergedText(SecurityProfile instance, Locale locale) {
			return instance.getSummaryStatus(LogInspectionPluginConstants.LI);
		}
		
		@Override
		public boolean overridesModuleDefaults(SecurityProfile instance) {
			return instance.getSummaryOverride(LogInspectionPluginConstants.LI);
		}

		@Override
		public String getValue(SecurityProfile securityProfile, ILimitedContext context) throws SQLException {
			LogInspectionSecurityProfile logInspectionSecurityProfile = (LogInspectionSecurityProfile) securityProfile.getExtension(LogInspectionPluginConstants.NAMESPACE);
			int state = logInspectionSecurityProfile.getLogInspectionState();

			if (state == -1) {
				return "";
			}

			return String.valueOf(state);
		}

		/**
		 * Works like the host version, except that it first skips one entry of the list.
		 */
		public String getInheritedValue(List<SecurityProfile> securityProfileList,
				ILimitedContext context) throws SQLException {
			if (!securityProfileList.isEmpty()) {
				// Removes the first profile from the list passed in, so the caller's list changes
				// too; the search then starts at the second profile. For states [2, -1, 4] the
				// result is "4".
				securityProfileList.remove(0);
			}

			for (SecurityProfile securityProfile : securityProfileList) {
				LogInspectionSecurityProfile logInspectionSecurityProfile = (LogInspectionSecurityProfile) securityProfile
						.getExtension(LogInspectionPluginConstants.NAMESPACE);

				int state = logInspectionSecurityProfile.getLogInspectionState();

				if (state != -1) {
					return String.valueOf(state);
				}
			}

			return loadGlobalSetting(context).getValueAsString();
		}

		@Override
		public void setValue(SecurityProfile securityProfile, String value, XMLWriter writer, TNSession session) throws SQLException {
			LogInspectionSecurityProfile logInspectionSecurityProfile = (LogInspectionSecurityProfile) securityProfile.getExtension(LogInspectionPluginConstants.NAMESPACE);

			// Same mapping as the host provider: "" stores -1, otherwise the parsed integer is
			// stored.
			if (value.isEmpty()) {
				logInspectionSecurityProfile.setLogInspectionState(-1);
			}
			else {
				logInspectionSecurityProfile.setLogInspectionState(Integer.parseInt(value));
			}
		}

		public String translateForGUI(String value) {
			return value;
		}
	}

	/**
	 * Registers one import provider for rules and one for decoders; each gets a type name, the
	 * entity class, an imported constant, title, details and info resources, and a create
	 * constant.
	 */
	public static void registerImportWizardProviders(
			UIExtensionsManager uiExtensionsManager) {
		ImportWizardBean.ImportProvider logInspectionRuleImportProvider = new ImportWizardBean.SingleRightImportProvider("LogInspectionRule", LogInspectionRule.class, LogInspectionPluginConstants.LOG_INSPECTION_RULE_IMPORTED,
				new Resource(LogInspectionPluginConstants.NAMESPACE, "importWizard.typeLogInspectionRule.title"),
				new Resource(LogInspectionPluginConstants.NAMESPACE, "importWizard.typeLogInspectionRule.details"),
				new Resource(LogInspectionPluginConstants.NAMESPACE, "importWizard.typeLogInspectionRule.info"), LogInspectionPluginConstants.LOG_INSPECTION_RULE_CREATE);
		uiExtensionsManager.registerImportWizardProvider(logInspectionRuleImportProvider);
		ImportWizardBean.ImportProvider logInspectionDecoderImportProvider = new ImportWizardBean.SingleRightImportProvider("LogInspectionDecoder", LogInspectionDecoder.class, LogInspectionPluginConstants.LOG_INSPECTION_DECODER_IMPORTED,
				new Resource(LogInspectionPluginConstants.NAMESPACE, "importWizard.typeLogInspectionDecoder.title"),
				new Resource(LogInspectionPluginConstants.NAMESPACE, "importWizard.typeLogInspectionDecoder.details"),
				new Resource(LogInspectionPluginConstants.NAMESPACE, "importWizard.typeLogInspectionDecoder.info"), LogInspectionPluginConstants.LOG_INSPECTION_DECODER_CREATE);
		uiExtensionsManager.registerImportWizardProvider(logInspectionDecoderImportProvider);
	}
}

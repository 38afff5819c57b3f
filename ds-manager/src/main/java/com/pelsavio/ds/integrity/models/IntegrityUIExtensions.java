/*
 * Registers the integrity-monitoring pieces of the manager UI with a HostManager. The registered
 * items are two hosts-list columns, one security-profiles column, a host bitmap contributor, three
 * host commands and two module status providers. addHostsExtensions builds each column or command
 * with its builder and registers the result. Every item shares IntegrityVisibilityTester, so they
 * appear or hide together. The status providers convert a stored integer state, where -1 means
 * inherit, to and from the string values a settings page edits. The bitmap contributor supplies
 * the "rebuildBaseline" and "scanForChanges" bits that the two action commands name as their
 * hostBitmapProperty.
 */
package com.pelsavio.ds.integrity.models;

import com.dranotix.commoncore.webclient.helpers.AdvancedSearch2;
import com.dranotix.commoncore.webclient.helpers.Sorting2;
import com.dranotix.manager.core.command.Command;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.status.ModuleStatusProvider;
import com.dranotix.manager.webclient.screens.HostsBeanBitmap;
import com.dranotix.manager.webclient.screens.HostsBeanColumn;
import com.dranotix.manager.webclient.screens.HostsBeanColumn.AbstractSearchConfigurer;
import com.dranotix.manager.webclient.screens.HostsBeanColumn.AbstractSortConfigurer;
import com.dranotix.manager.webclient.screens.HostsBeanColumn.ColumnBuilder;
import com.dranotix.manager.webclient.screens.HostsBeanColumn.ColumnType;
import com.dranotix.manager.webclient.screens.HostsBeanColumn.DisplayPriority;
import com.dranotix.manager.webclient.screens.HostsBeanCommand;
import com.dranotix.manager.webclient.screens.HostsBeanCommand.CommandExecutorFactory;
import com.pelsavio.ds.integrity.IntegrityPluginConstants;
import com.pelsavio.ds.integrity.core.command.HostIntegrityScanForChangeCommand;
import com.pelsavio.ds.integrity.core.command.HostRebuildBaselineCommand;
import com.pelsavio.ds.integrity.db.IntegrityHost;
import com.pelsavio.ds.integrity.db.IntegritySecurityProfile;
import com.pelsavio.ds.integrity.db.settings.IntegritySettingEditable;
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
 * Handles registration of IM core extension UI items.
 */
public class IntegrityUIExtensions {
	
	/**
	 * Builds and registers every integrity UI extension on the given manager; the display texts
	 * come from resources looked up through pc. For each icon column, addPossibleIconValues is
	 * called on the builder before build() and registration, and that order is repeated for the
	 * security profile column.
	 */
	public static void addHostsExtensions(PluginContext pc, HostManager manager) {
		// Icon column on the hosts list showing the merged integrity status, with the merged
		// tooltip as hover text; it is both searchable and sortable.
		ColumnBuilder<Host> imStatusColumnBuilder = new HostsBeanColumn.ColumnBuilder<Host>()
				.columnName(IntegrityPluginConstants.SUMMARY_MERGED_IM_ICON).displayName(pc.getResource("hosts.column.summaryMergedIMIcon"))
				.displayIcon(IntegrityPluginConstants.FEATURE_ICON_IM).displayPriority(DisplayPriority.HIGH)
				.columnType(ColumnType.ICON)
				.visibilityTester(IntegrityVisibilityTester.getInstance()).searchable(true)
				.searchConfigurer(new AbstractSearchConfigurer<Host>() {

					public void addColumnToSearch(final HostsBeanColumn<Host> column, final AdvancedSearch2<Host> search) {
						// Maps the prefixed column name to its unprefixed name inside the
						// integrity namespace, so searches on this column read the namespaced
						// summary property.
						search.addSearchColumnMap(column.getColumnName(), column.getUnprefixedColumnName(), column.getNamespace().getNamespace(), false);
					}
				}).sortConfigurer(new AbstractSortConfigurer<Host>() {

					public void addSortingDefinition(final HostsBeanColumn<Host> column, final Sorting2<Host> sorting) {
						// Hosts are ordered by a text key built from the status light followed by
						// the tooltip text, so rows group by light first and then by message.
						sorting.addSortColumnMap(column.getUnprefixedColumnName(), (o1, o2) -> {
							
							// Java string concatenation turns a null tooltip into the text "null",
							// so such a host still gets a usable key.
							String s1 = Host.getLightValue((String) o1.getSummaryProperty(IntegrityPluginConstants.NAMESPACE.toString(),
									IntegrityPluginConstants.SUMMARY_MERGED_IM_ICON)) + (String) o1.getSummaryProperty(IntegrityPluginConstants.NAMESPACE.toString(),
											IntegrityPluginConstants.SUMMARY_MERGED_IM_TOOLTIP);

							String s2 = Host.getLightValue((String) o2.getSummaryProperty(IntegrityPluginConstants.NAMESPACE.toString(),
									IntegrityPluginConstants.SUMMARY_MERGED_IM_ICON)) + (String) o2.getSummaryProperty(IntegrityPluginConstants.NAMESPACE.toString(),
											IntegrityPluginConstants.SUMMARY_MERGED_IM_TOOLTIP);
							// Comparing s2 with s1 reverses natural order, so higher keys come
							// first: with s1 "2Active" and s2 "1Off" the result is negative and o1
							// sorts ahead.
							return s2.compareTo(s1);
						});
					}

				}).align("center").width(44).namespace(IntegrityPluginConstants.NAMESPACE).tooltipProperty(
						IntegrityPluginConstants.SUMMARY_MERGED_IM_TOOLTIP);
		manager.addPossibleIconValues(imStatusColumnBuilder);
		manager.registerHostsBeanColumn(imStatusColumnBuilder.build());

		// This is simply a sortable string for UI representation
		manager.registerHostsBeanColumn(
				new HostsBeanColumn.ColumnBuilder<Host>().columnName("summaryMergedLastIMEventFetchSmart")
				.displayName(pc.getResource("hosts.column.lastIntegrityFetchSmart")).displayPriority(DisplayPriority.MEDIUM)
				.columnType(ColumnType.TEXT).visibilityTester(IntegrityVisibilityTester.getInstance()).searchable(false)
				.sortConfigurer(new AbstractSortConfigurer<Host>() {

					// The displayed "smart" text is not used for ordering; sorting reads a
					// separate numeric property holding the same fetch time.
					public void addSortingDefinition(final HostsBeanColumn<Host> column, final Sorting2<Host> sorting) {
						sorting.addSortColumnMap(column.getUnprefixedColumnName(), (o1, o2) -> {
							
							// Each host must carry a non-null summaryMergedLastIMEventFetchLong,
							// because the cast value is unboxed by compareTo below.
							Long l1 = (Long) o1.getSummaryProperty(IntegrityPluginConstants.NAMESPACE.toString(), "summaryMergedLastIMEventFetchLong");
							Long l2 = (Long) o2.getSummaryProperty(IntegrityPluginConstants.NAMESPACE.toString(), "summaryMergedLastIMEventFetchLong");
							// Ascending order, so the oldest fetch appears first, unlike the
							// descending icon column above.
							return l1.compareTo(l2);
						});
					}

				}).width(100).namespace(IntegrityPluginConstants.NAMESPACE).build());
		
		// Matching icon column for the security profiles list; it reads the profile's own summary
		// rather than a merged one.
		ColumnBuilder<SecurityProfile> imStatusSecurityProfileColumnBuilder = new HostsBeanColumn.ColumnBuilder<SecurityProfile>()
				.columnName(IntegrityPluginConstants.SUMMARY_IM_ICON).displayName(new Resource(IntegrityPluginConstants.NAMESPACE,
						"securityProfiles.column.summaryIMIcon"))
				.displayIcon(IntegrityPluginConstants.FEATURE_ICON_IM).displayPriority(DisplayPriority.HIGH).columnType(ColumnType.ICON)
				.visibilityTester(IntegrityVisibilityTester.getInstance()).searchable(true)
				.sortConfigurer(new AbstractSortConfigurer<SecurityProfile>() {

					public void addSortingDefinition(final HostsBeanColumn<SecurityProfile> column, final Sorting2<SecurityProfile> sorting) {
						// Profiles sort ascending by tooltip text alone, with no light prefix as
						// on the hosts column.
						sorting.addSortColumnMap(column.getUnprefixedColumnName(), (o1, o2) -> {
							
							String s1 = (String) o1.getSummaryProperty(IntegrityPluginConstants.NAMESPACE.toString(), IntegrityPluginConstants.SUMMARY_IM_TOOLTIP);
							String s2 = (String) o2.getSummaryProperty(IntegrityPluginConstants.NAMESPACE.toString(), IntegrityPluginConstants.SUMMARY_IM_TOOLTIP);
							return s1.compareTo(s2);
						});
					}

				}).align("center").width(44)
				.tooltipProperty(IntegrityPluginConstants.SUMMARY_IM_TOOLTIP).namespace(IntegrityPluginConstants.NAMESPACE);
		// The icon values are added before build(), following the same order as the hosts icon
		// column.
		manager.addPossibleIconValues(imStatusSecurityProfileColumnBuilder);
		manager.registerSecurityProfilesBeanColumn(imStatusSecurityProfileColumnBuilder.build());

		// Provides the per-host permission bits that the scan and rebuild commands look up through
		// hostBitmapProperty.
		manager.registerHostBitmapContributor(new IntegrityHostBitmapContributor());

		// Factory for the scan action, created with the resource for
		// error.unableToScanForIntegrity; createCommand receives the ids of the selected hosts.
		final CommandExecutorFactory SCANFORSYSTEMINTEGRITY = new CommandExecutorFactory(pc.getResource("error.unableToScanForIntegrity")) {

			public Command createCommand(final List<Integer> ids, ILimitedContext limitedContext) {
				
				// Always requests IM_MANUAL_SCAN, since this path starts from the user's menu
				// action.
				return new HostIntegrityScanForChangeCommand(ids, HostIntegrityScanForChangeCommand.IMScanType.IM_MANUAL_SCAN, limitedContext);
			}
		};

		// Posts back as "SCANFORSYSTEMINTEGRITY" and is tied to the "scanForChanges" bit set by
		// IntegrityHostBitmapContributor.
		HostsBeanCommand scanForSystemIntegrity = new HostsBeanCommand.CommandBuilder(IntegrityPluginConstants.NAMESPACE,
				"scanForSystemIntegrity").commandExecutorFactory(SCANFORSYSTEMINTEGRITY).visibilityTester(IntegrityVisibilityTester.getInstance())
				.showInMenuAsAction(true).menuText(pc.getResource("all.buttons.scanForSystemIntegrity"))
				.iconAssetPath(new AssetPath(IntegrityPluginConstants.NAMESPACE, "images/icons/scan_for_integrity.svg")).isPostBack(true)
				.postBackCommand("SCANFORSYSTEMINTEGRITY").hostBitmapProperty("scanForChanges").build();
		manager.registerHostsBeanCommand(scanForSystemIntegrity);

		// Factory for baseline rebuilds; the command gets the selected host ids and the caller's
		// limited context.
		final CommandExecutorFactory REBUILDBASELINE = new CommandExecutorFactory(pc.getResource("error.unableToRebuildBaseline")) {

			public Command createCommand(final List<Integer> ids, ILimitedContext limitedContext) {
				
				return new HostRebuildBaselineCommand(ids, limitedContext);
			}
		};

		// Unlike the scan, this action carries a postBackConfirmMessage, and it is tied to the
		// "rebuildBaseline" host bit.
		HostsBeanCommand rebuildBaseline = new HostsBeanCommand.CommandBuilder(IntegrityPluginConstants.NAMESPACE,
				"rebuildBaseline").commandExecutorFactory(REBUILDBASELINE).visibilityTester(IntegrityVisibilityTester.getInstance())
				.showInMenuAsAction(true).menuText(pc.getResource("all.buttons.rebuildBaseline")).isPostBack(true)
				.postBackCommand("REBUILDBASELINE").postBackConfirmMessage(pc.getResource("hosts.rebuildBaselineConfirm"))
				.hostBitmapProperty("rebuildBaseline")
				.iconAssetPath(new AssetPath(IntegrityPluginConstants.NAMESPACE, "images/icons/rebuild_computer_baseline.svg")).build();
		manager.registerHostsBeanCommand(rebuildBaseline);

		// A view-only entry that opens the IntegrityEvents screen; it has no executor factory or
		// postback.
		HostsBeanCommand integrityEvents = new HostsBeanCommand.CommandBuilder(IntegrityPluginConstants.NAMESPACE, "integrityEvents")
				.visibilityTester(IntegrityVisibilityTester.getInstance()).showInMenuAsView(true)
				.viewPage(pc.getScreenPath("IntegrityEvents", null)).menuText(pc.getResource("hosts.viewIntegrityEvents"))
				.iconAssetPath(new AssetPath(IntegrityPluginConstants.NAMESPACE, "images/icons/integrity_monitoring.svg")).build();
		manager.registerHostsBeanCommand(integrityEvents);

		// Host and security profile providers are registered separately because each works on its
		// own entity type.
		manager.registerHostModuleStatusProvider(new IntegrityHostStatusProvider());
		manager.registerSecurityProfileModuleStatusProvider(new IntegritySecurityProfileStatusProvider());
	}
	
	/**
	 * Status provider for the integrity module on a single host, reading and writing the state on
	 * the host's IntegrityHost extension.
	 */
	public static class IntegrityHostStatusProvider extends ModuleStatusProvider<Host> {
		
		public IntegrityHostStatusProvider() {
			// Binds the shared visibility tester, the module icon, host labels and the
			// systemIntegrityState setting to the IM module.
			super(IntegrityVisibilityTester.getInstance(), IntegrityPluginConstants.FEATURE_ICON_IM,
					new Resource(IntegrityPluginConstants.NAMESPACE, "all.host.IM"),
					new Resource(IntegrityPluginConstants.NAMESPACE, "all.hostOverrideIMFeature"),
					IntegritySettingEditable.systemIntegrityState, IntegrityPluginConstants.IM);
		}

		@Override
		public String getIconPath(Host host) {
			return host.getSummaryIcon(IntegrityPluginConstants.IM);
		}

		@Override
		public String getSummaryText(Host o, Locale locale) {
			return o.getSummaryStatus(IntegrityPluginConstants.IM);
		}

		@Override
		public String getSummaryMergedIcon(Host host) {
			return host.getSummaryMergedIcon(IntegrityPluginConstants.IM);
		}

		@Override
		public String getSummaryMergedText(Host host, Locale locale) {
			return host.getSummaryMergedStatus(IntegrityPluginConstants.IM);
		}

		@Override
		public boolean overridesModuleDefaults(Host host) {
			return host.getSummaryOverride(IntegrityPluginConstants.IM);
		}

		@Override
		public String getValue(Host o, ILimitedContext limitedContext) throws SQLException {
			// Reads the host's own state; the cast assumes the host carries an IntegrityHost
			// extension under the integrity namespace.
			IntegrityHost integrityHost = (IntegrityHost) o.getExtension(IntegrityPluginConstants.NAMESPACE);
			int state = integrityHost.getSystemIntegrityState();
			// -1 means the state is inherited
			if(state == -1) {
				// The empty string stands for "inherit", so a state of 2 returns "2" while -1
				// returns "".
				return "";
			} else {
				return String.valueOf(state);
			}
		}

		/**
		 * Returns the first non-inherited state found in the given profile order, falling back to
		 * the global setting. For example, states [-1, 0, 1] yield "0", and an empty list or all
		 * -1 yields the global value.
		 */
		public String getInheritedValue(List<SecurityProfile> profiles, ILimitedContext limitedContext) throws SQLException {
			for(SecurityProfile p : profiles) {
				IntegritySecurityProfile integritySecurityProfile = (IntegritySecurityProfile) p.getExtension(IntegrityPluginConstants.NAMESPACE);
				int state = integritySecurityProfile.getSystemIntegrityState();
				if(state != -1) {
					return String.valueOf(state);
				}
			}
			return loadGlobalSetting(limitedContext).getValueAsString();
		}

		@Override
		public void setValue(Host host, String value, XMLWriter writer, TNSession tnSession) {
			IntegrityHost integrityHost = (IntegrityHost) host.getExtension(IntegrityPluginConstants.NAMESPACE);
			// Inverse of getValue: "" stores -1 (inherit), and any other text is parsed as an
			// integer, so non-numeric input throws NumberFormatException.
			if(value.isEmpty()) {
				integrityHost.setSystemIntegrityState(-1);
			} else {
				integrityHost.setSystemIntegrityState(Integer.parseInt(value));
			}
		}

		/**
		 * Shows a stored "0" as "1" so that both values appear as the same choice in the GUI;
		 * every other value passes through.
		 */
		public String translateForGUI(String string) {
			if(string.equals(String.valueOf(0))) {
				return String.valueOf(1);
			} else {
				return string;
			}
		}

		@Override
		public String translateFromGUI(String string, Host host, ILimitedContext limitedContext) throws SQLException {
			// Keeps a GUI "1" from overwriting a stored "0" or "1". With "0" stored, saving "1"
			// returns "0"; with "" stored, the call goes to the superclass.
			if(string.equals(String.valueOf(1))) {
				String currentValue = getValue(host, limitedContext);
				if(currentValue.equals(String.valueOf(1)) || currentValue.equals(String.valueOf(0))) {
					return currentValue;
				}
			}
			return super.translateFromGUI(string, host, limitedContext);
		}
		
	}
	
	/**
	 * Security profile counterpart of the host provider, reading and writing the
	 * IntegritySecurityProfile extension.
	 */
	public static class IntegritySecurityProfileStatusProvider extends ModuleStatusProvider<SecurityProfile> {

		public IntegritySecurityProfileStatusProvider() {
			super(IntegrityVisibilityTester.getInstance(), IntegrityPluginConstants.FEATURE_ICON_IM,
					new Resource(IntegrityPluginConstants.NAMESPACE, "all.securityProfile.IM"),
					PlatformResources.OVERRIDE_SECURITY_PROFILE_FEATURE,
					IntegritySettingEditable.systemIntegrityState,
					IntegrityPluginConstants.IM);
		}

		@Override
		public String getIconPath(SecurityProfile securityProfile) {
			return securityProfile.getSummaryIcon(IntegrityPluginConstants.IM);
		}

		@Override
		public String getSummaryText(SecurityProfile securityProfile, Locale locale) {
			return securityProfile.getSummaryStatus(IntegrityPluginConstants.IM);
		}

		@Override
		public String getSummaryMergedIcon(SecurityProfile securityProfile) {
			// Profiles have no merged summary here, so the merged icon and text return the same
			// values as the plain ones.
			return securityProfile.getSummaryIcon(IntegrityPluginConstants.IM);
		}

		@Override
		public String getSummaryMergedText(SecurityProfile securityProfile, Locale locale) {
			return securityProfile.getSummaryStatus(IntegrityPluginConstants.IM);
		}

		@Override
		public boolean overridesModuleDefaults(SecurityProfile securityProfile) {
			return securityProfile.getSummaryOverride(IntegrityPluginConstants.IM);
		}

		@Override
		public String getValue(SecurityProfile securityProfile, ILimitedContext limitedContext) throws SQLException {
			IntegritySecurityProfile integritySecurityProfile = (IntegritySecurityProfile) securityProfile.getExtension(IntegrityPluginConstants.NAMESPACE);
			int state = integritySecurityProfile.getSystemIntegrityState();
			if(state == -1) {
				return "";
			} else {
				return String.valueOf(state);
			}
		}

		/**
		 * The first list entry is removed before searching, so its state is never counted as
		 * inherited; this shortens the caller's list.
		 */
		public String getInheritedValue(List<SecurityProfile> profiles, ILimitedContext limitedContext) throws SQLException {
			if (!profiles.isEmpty()) {
				profiles.remove(0);
			}
			for(SecurityProfile p : profiles) {
				IntegritySecurityProfile integritySecurityProfile = (IntegritySecurityProfile) p.getExtension(IntegrityPluginConstants.NAMESPACE);
				int state = integritySecurityProfile.getSystemIntegrityState();
				if(state != -1) {
					return String.valueOf(state);
				}
			}
			// Reached when every remaining profile holds -1 or none remain after the removal.
			return loadGlobalSetting(limitedContext).getValueAsString();
		}

		@Override
		public void setValue(SecurityProfile securityProfile, String value, XMLWriter writer, TNSession tnSession) throws SQLException {
			IntegritySecurityProfile integritySecurityProfile = (IntegritySecurityProfile) securityProfile.getExtension(IntegrityPluginConstants.NAMESPACE);
			// Same encoding as the host provider: "" stores -1, and any other text must parse as
			// an integer.
			if(value.isEmpty()) {
				integritySecurityProfile.setSystemIntegrityState(-1);
			} else {
				integritySecurityProfile.setSystemIntegrityState(Integer.parseInt(value));
			}
		}

		/**
		 * Same "0" to "1" display mapping as the host provider, undone by translateFromGUI below.
		 */
		public String translateForGUI(String string) {
			if(string.equals(String.valueOf(0))) {
				return String.valueOf(1);
			} else {
				return string;
			}
		}

		@Override
		public String translateFromGUI(String string, SecurityProfile securityProfile, ILimitedContext limitedContext) throws SQLException {
			if(string.equals(String.valueOf(1))) {
				String currentValue = getValue(securityProfile, limitedContext);
				if(currentValue.equals(String.valueOf(1)) || currentValue.equals(String.valueOf(0))) {
					return currentValue;
				}
			}
			return super.translateFromGUI(string, securityProfile, limitedContext);
		}

	}
	
	/**
	 * Adds the integrity permission bits to each host's bitmap for the command menus.
	 */
	static class IntegrityHostBitmapContributor extends HostsBeanBitmap.Contributor {

		/**
		 * The names here match the bits set in addSettings and the hostBitmapProperty values of
		 * the scan and rebuild commands.
		 */
		private static final String[] PROPERTIES = {"rebuildBaseline", "scanForChanges" };

		public String[] getProperties() {
			return PROPERTIES;
		}

		public void addSettings(HostsBeanBitmap hostBitmap, Host host, List<SecurityProfile> profiles, TNSession tnSession) {
			IntegrityHost integrityHost = (IntegrityHost) host.getExtension(IntegrityPluginConstants.NAMESPACE);
			// Each bit comes from the host's IntegrityHost extension, evaluated in the session's
			// context, so a bit can differ per user.
			hostBitmap.addHostBit("rebuildBaseline", integrityHost.canRebuildBaseline(tnSession.getContext()));
			hostBitmap.addHostBit("scanForChanges", integrityHost.canScanForChanges(tnSession.getContext()));
		}
	}	
}

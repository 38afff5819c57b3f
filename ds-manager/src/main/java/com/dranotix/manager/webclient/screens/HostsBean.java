/*
 * Backs the computers list screen: a static per-namespace registry of table columns, toolbar items
 * and add-computer menu items, plus the state of one request. processRequest reads tenant settings
 * and agent installer data to build a target agent version map and a HostQueryConverter. It then
 * passes the request through Helpers2 into the search, sorting, paging and grouping helpers,
 * persists changed choices as administrator settings, and runs at most one named command. loadData
 * then queries the hosts with HostSummary joined, limited by a smart folder or host group. It
 * fills in summary fields and builds the per-host bitmaps, optional detective link scripts and the
 * viewed-hosts hash that the getters expose to the page. The column registry and its derived
 * ordered and icon lists are changed only under the registeredColumns lock.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.util.PlatformSupportUtilities;
import com.dranotix.commoncore.util.StaticEvent;
import com.dranotix.commoncore.util.StaticEventListener;
import com.dranotix.commoncore.util.StaticEventListenerList;
import com.dranotix.commoncore.webclient.helpers.AdvancedSearch2;
import com.dranotix.commoncore.webclient.helpers.Grouping2;
import com.dranotix.commoncore.webclient.helpers.Helpers2;
import com.dranotix.commoncore.webclient.helpers.IMultiColumnSearch;
import com.dranotix.commoncore.webclient.helpers.Paging2;
import com.dranotix.commoncore.webclient.helpers.Sorting2;
import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.AgentVersionInfo;
import com.dranotix.manager.core.FeatureGlobals;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.ProductInfo;
import com.dranotix.manager.core.command.Command;
import com.dranotix.manager.core.db.AgentInstaller;
import com.dranotix.manager.core.db.AgentInstallerPeer;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostGroup;
import com.dranotix.manager.core.db.HostGroupPeer;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.HostSummary;
import com.dranotix.manager.core.db.RelayList;
import com.dranotix.manager.core.db.RelayListPeer;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SecurityProfilePeer;
import com.dranotix.manager.core.db.SmartFolder;
import com.dranotix.manager.core.db.SmartFolderPeer;
import com.dranotix.manager.core.db.SystemEvent;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.db.cloud.Cloud;
import com.dranotix.manager.core.db.cloud.CloudPeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.core.upgradetasks.AddNewAgentVersionControlsUpgradeTask;
import com.dranotix.manager.core.upgradetasks.UpgradeTaskRegistries;
import com.dranotix.manager.core.upgradetasks.UpgradeTaskRunner;
import com.dranotix.manager.core.util.HostFilter;
import com.dranotix.manager.core.util.HostQueryConverter;
import com.dranotix.manager.core.util.HostUtilities;
import com.dranotix.manager.core.util.HostsHash;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.manager.webclient.screens.HostsBeanColumn.ColumnType;
import com.dranotix.manager.webclient.screens.HostsBeanColumn.DisplayOption;
import com.dranotix.manager.webclient.screens.HostsBeanColumn.DisplayPriority;
import com.dranotix.manager.webclient.screens.HostsBeanColumn.HostColumnEnumValue;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.QueryTimeLoggingPreparedStatement;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.dranotix.persistence1.util.EnumIsolationLevel;
import com.dranotix.ui1.Datatable2GroupProvider;
import com.dranotix.ui1.IDatatable2GroupProvider;
import com.pelsavio.ds.platform.objects.AbstractVisibilityTester;
import com.pelsavio.ds.platform.objects.AdminSettingKey;
import com.pelsavio.ds.platform.objects.AssetPath;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.PlatformAssetPaths;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.PlatformSettingsKeys;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.ThingsByNamespace;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.ds.platform.objects.ui.AddComputerDropMenuItem;
import com.pelsavio.ds.utils.featureflags.FeatureFlagClient;
import com.pelsavio.manager.core.cloud.CloudStatus;
import com.pelsavio.manager.core.cloud.amazon.AmazonDetectiveUtilities;
import com.pelsavio.manager.core.cloud.api.impl.CloudProvider;
import com.pelsavio.manager.core.featureflags.DsmFeatureFlags;
import com.pelsavio.manager.core.smartfolders.SmartFolderUtilities;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HostsBean extends ScreenBean implements IMultiColumnSearch {
	protected static final Log log = LogFactory.getLog(HostsBean.class);
	/**
	 * Groups registered columns by the namespace that added them, so one namespace can drop all of
	 * its columns at once; the ordered and icon lists are rebuilt from its full contents.
	 */
	private static final ThingsByNamespace<HostsBeanColumn<Host>> columnsByNamespace = new ThingsByNamespace<HostsBeanColumn<Host>>();
	/**
	 * Column lookup by name. Names must be unique across every namespace, and the map itself
	 * serves as the lock for all changes to the column registry.
	 */
	private static final Map<String, HostsBeanColumn<Host>> registeredColumns = Collections
			.synchronizedMap(new HashMap<String, HostsBeanColumn<Host>>());
	/**
	 * Each register or deregister call replaces this reference with a freshly rebuilt result
	 * rather than editing it, and getColumns hands out whichever reference is current.
	 */
	private static List<HostsBeanColumn<Host>> columnsInOrder = new ArrayList<HostsBeanColumn<Host>>();
	/**
	 * Derived from columnsInOrder each time that list is rebuilt, so it always follows the same
	 * ordering.
	 */
	private static List<HostsBeanColumn<Host>> iconColumns = new ArrayList<HostsBeanColumn<Host>>();
	static {
		// Row icon column: display is mandatory, it is excluded from search, and it is fixed at 20
		// pixels wide.
		registerColumn(CoreNamespace.CNS, new HostsBeanColumn.ColumnBuilder<Host>("icon")
				.displayName(PlatformResources.EXPORTTEXT_ICON)
				.visibilityTester(AbstractVisibilityTester.DEFAULT_VISIBLE_TESTER)
				.displayPriority(DisplayPriority.HIGH) 
				.columnType(ColumnType.ICON)
				.isDisplayMandatory(true) 
				.searchable(false) 
				.width(20) 
				.build());
		registerColumn(CoreNamespace.CNS, new HostsBeanColumn.ColumnBuilder<Host>("name")
				.displayName(new Resource(CoreNamespace.CNS, "hosts.column.name"))
				.visibilityTester(AbstractVisibilityTester.DEFAULT_VISIBLE_TESTER)
				.displayPriority(DisplayPriority.HIGH)
				.columnType(ColumnType.TEXT)
				.isDisplayMandatory(true)
				.searchable(true)
				.className("previewColumn")
				.width(150) 
				.extraWidthForAutoResize(23).build());
		registerColumn(CoreNamespace.CNS, new HostsBeanColumn.ColumnBuilder<Host>("summaryDescription")
				.displayName(new Resource(CoreNamespace.CNS, "hosts.column.summaryDescription"))
				.visibilityTester(AbstractVisibilityTester.DEFAULT_VISIBLE_TESTER)
				.displayPriority(DisplayPriority.HIGH)
				.columnType(ColumnType.TEXT)
				.searchable(true)
				.width(200) 
				.build());

		registerColumn(CoreNamespace.CNS, new HostsBeanColumn.ColumnBuilder<Host>("summaryShortAgentReportedHostType")
				.displayName(new Resource(CoreNamespace.CNS, "hosts.column.summaryShortAgentReportedHostType"))
				.visibilityTester(AbstractVisibilityTester.DEFAULT_VISIBLE_TESTER)
				.displayPriority(DisplayPriority.HIGH)
				.columnType(ColumnType.TEXT)
				.searchable(true)
				.width(100) 
				.build());

		// Built into a local before registering; the bold and tooltip settings name other host
		// properties that supply per-row styling for this column.
		HostsBeanColumn<Host> securityProfileColumn = new HostsBeanColumn.ColumnBuilder<Host>("summarySecurityProfile")
				.displayName(new Resource(CoreNamespace.CNS, "hosts.column.securityProfile"))
				.visibilityTester(AbstractVisibilityTester.DEFAULT_VISIBLE_TESTER)
				.displayPriority(DisplayPriority.HIGH)
				.columnType(ColumnType.TEXT)
				.isDisplayMandatory(true)
				.searchable(true)
				.width(100) 
				.boldProperty("summarySecurityProfileBold")
				.tooltipProperty("summarySecurityProfileTooltip")
				.build();
		registerColumn(CoreNamespace.CNS, securityProfileColumn);

		// Status light column: each possible value pairs a Host icon constant with a resource
		// label, giving four choices (green, orange, red, grey) for searching on the icon.
		HostsBeanColumn<Host> hostStatusColumn = new HostsBeanColumn.ColumnBuilder<Host>("summaryMergedHostLightIcon")
				.displayName(new Resource(CoreNamespace.CNS, "hosts.column.hostState"))
				.visibilityTester(AbstractVisibilityTester.DEFAULT_VISIBLE_TESTER)
				.displayPriority(DisplayPriority.HIGH)
				.columnType(ColumnType.ICON)
				.isDisplayMandatory(true) 
				.searchable(true) 
				.width(20)
				.tooltipProperty("summaryMergedHostLightString")
				.addPossibleValue(new HostColumnEnumValue(Host.ICON_GREEN, new Resource(CoreNamespace.CNS, "hosts.ManagedGreen")))
				.addPossibleValue(new HostColumnEnumValue(Host.ICON_ORANGE, new Resource(CoreNamespace.CNS, "hosts.WarningYellow")))
				.addPossibleValue(new HostColumnEnumValue(Host.ICON_RED, new Resource(CoreNamespace.CNS, "hosts.CriticalRed")))				
				.addPossibleValue(new HostColumnEnumValue(Host.ICON_GREY, new Resource(CoreNamespace.CNS, "hosts.UnmanagedBlue")))				
				.build();
		registerColumn(CoreNamespace.CNS, hostStatusColumn);

		registerColumn(CoreNamespace.CNS, new HostsBeanColumn.ColumnBuilder<Host>("summaryMergedHostStatus")
				.displayName(new Resource(CoreNamespace.CNS, "hosts.column.hostStatus"))
				.visibilityTester(AbstractVisibilityTester.DEFAULT_VISIBLE_TESTER)
				.displayPriority(DisplayPriority.HIGH)
				.columnType(ColumnType.TEXT)
				.isDisplayMandatory(true) 
				.searchable(true)
				.width(150) 
				.build());
		// Task text is searchable but not sortable.
		registerColumn(CoreNamespace.CNS, new HostsBeanColumn.ColumnBuilder<Host>("summaryMergedTasks")
				.displayName(new Resource(CoreNamespace.CNS, "hosts.column.summaryTasks"))
				.visibilityTester(AbstractVisibilityTester.DEFAULT_VISIBLE_TESTER)
				.displayPriority(DisplayPriority.HIGH)
				.columnType(ColumnType.TEXT)
				.searchable(true)
				.sortable(false)
				.width(150) 
				.build());
		registerColumn(CoreNamespace.CNS, new HostsBeanColumn.ColumnBuilder<Host>("summaryHostAssetImportance")
				.displayName(new Resource(CoreNamespace.CNS, "hosts.column.assetImportance"))
				.visibilityTester(AbstractVisibilityTester.DEFAULT_VISIBLE_TESTER)
				.displayPriority(DisplayPriority.MEDIUM)
				.columnType(ColumnType.TEXT)
				.searchable(true)
				.width(200) 
				.build());

		// The date columns with the "Smart" suffix are kept out of search, while other text
		// columns are searchable.
		registerColumn(CoreNamespace.CNS, new HostsBeanColumn.ColumnBuilder<Host>("summaryMergedLastAgentCommunicationSmart")
				.displayName(new Resource(CoreNamespace.CNS, "hosts.column.lastAgentCommunicationSmart"))
				.visibilityTester(AbstractVisibilityTester.DEFAULT_VISIBLE_TESTER)
				.displayPriority(DisplayPriority.MEDIUM)
				.columnType(ColumnType.TEXT)
				.searchable(false) 
				.width(200) 
				.build());
		registerColumn(CoreNamespace.CNS, new HostsBeanColumn.ColumnBuilder<Host>("summaryMergedLastSuccessfulUpdateSmart")
				.displayName(new Resource(CoreNamespace.CNS, "hosts.column.lastSuccessfulUpdateSmart"))
				.visibilityTester(AbstractVisibilityTester.DEFAULT_VISIBLE_TESTER)
				.displayPriority(DisplayPriority.MEDIUM)
				.columnType(ColumnType.TEXT)
				.searchable(false) 
				.width(200) 
				.build());
		registerColumn(CoreNamespace.CNS, new HostsBeanColumn.ColumnBuilder<Host>("summaryLastModifiedSmart")
				.displayName(new Resource(CoreNamespace.CNS, "hosts.column.lastUpdateRequiredSmart"))
				.visibilityTester(AbstractVisibilityTester.DEFAULT_VISIBLE_TESTER)
				.displayPriority(DisplayPriority.MEDIUM)
				.columnType(ColumnType.TEXT)
				.searchable(false) 
				.width(200) 
				.build());
		registerColumn(CoreNamespace.CNS, new HostsBeanColumn.ColumnBuilder<Host>("summaryMergedLastDetectionEngineExecutionSmart")
				.displayName(new Resource(CoreNamespace.CNS, "hosts.column.lastRecommendationScanSmart"))
				.visibilityTester(AbstractVisibilityTester.DEFAULT_VISIBLE_TESTER)
				.displayPriority(DisplayPriority.MEDIUM)
				.columnType(ColumnType.TEXT)
				.searchable(false) 
				.width(200) 
				.build());
		registerColumn(CoreNamespace.CNS, new HostsBeanColumn.ColumnBuilder<Host>("summaryMergedAgentVersion")
				.displayName(new Resource(CoreNamespace.CNS, "hosts.column.agentVersion"))
				.visibilityTester(AbstractVisibilityTester.DEFAULT_VISIBLE_TESTER)
				.displayPriority(DisplayPriority.MEDIUM)
				.columnType(ColumnType.TEXT)
				.searchable(true)
				.width(100) 
				.build());
		registerColumn(CoreNamespace.CNS, new HostsBeanColumn.ColumnBuilder<Host>("lastIPUsed")
				.displayName(new Resource(CoreNamespace.CNS, "hosts.column.lastIPUsed"))
				.visibilityTester(AbstractVisibilityTester.DEFAULT_VISIBLE_TESTER)
				.displayPriority(DisplayPriority.MEDIUM)
				.columnType(ColumnType.TEXT)
				.searchable(true)
				.width(100) 
				.build());
		registerColumn(CoreNamespace.CNS, new HostsBeanColumn.ColumnBuilder<Host>("displayname")
				.displayName(new Resource(CoreNamespace.CNS, "hosts.column.displayname"))
				.visibilityTester(AbstractVisibilityTester.DEFAULT_VISIBLE_TESTER)
				.displayPriority(DisplayPriority.LOW)	
				.columnType(ColumnType.TEXT)
				.searchable(true)
				.width(100) 
				.build());
		registerColumn(CoreNamespace.CNS, new HostsBeanColumn.ColumnBuilder<Host>("hostname")
				.displayName(new Resource(CoreNamespace.CNS, "hosts.column.hostname"))
				.visibilityTester(AbstractVisibilityTester.DEFAULT_VISIBLE_TESTER)
				.displayPriority(DisplayPriority.LOW)	
				.columnType(ColumnType.TEXT)
				.searchable(true)
				.width(150) 
				.build());
		// Both overloads of the tester ignore hideUnlicensedModules and defer only to the vCenter
		// visibility check for the current context.
		registerColumn(CoreNamespace.CNS, new HostsBeanColumn.ColumnBuilder<Host>("summaryMergedESXName")
				.displayName(new Resource(CoreNamespace.CNS, "hosts.column.summaryMergedESXName"))
				.visibilityTester(new AbstractVisibilityTester() {
					@Override
					public boolean isVisible(ILimitedContext context) {
						return ManagerGlobals.isVCenterVisible(context);
					}						
					@Override
					public boolean isVisible(boolean hideUnlicensedModules, ILimitedContext context) {
						return ManagerGlobals.isVCenterVisible(context);
					}
				})
				.displayPriority(DisplayPriority.LOW)	
				.columnType(ColumnType.TEXT)
				.searchable(true)
				.width(150) 
				.build());
		registerColumn(CoreNamespace.CNS, new HostsBeanColumn.ColumnBuilder<Host>("summaryHostGroup")
				.displayName(new Resource(CoreNamespace.CNS, "hosts.column.hostGroup"))
				.visibilityTester(AbstractVisibilityTester.DEFAULT_VISIBLE_TESTER)
				.displayPriority(DisplayPriority.LOW)	
				.columnType(ColumnType.TEXT)
				.isDisplayMandatory(true) 
				.searchable(true)
				.width(100) 
				.build());
		// The relay visibility setting is read from T0 each time the tester is asked, so changing
		// it takes effect without re-registering the column.
		registerColumn(CoreNamespace.CNS, new HostsBeanColumn.ColumnBuilder<Host>("summaryUpdateSource")
				.displayName(new Resource(CoreNamespace.CNS, "hosts.column.summaryUpdateSource"))
				.visibilityTester(new AbstractVisibilityTester() {
					@Override
					public boolean isVisible(ILimitedContext context) {
						return Settings.loadT0SystemSettingFromT0AsBoolean(SystemSettingHidden.enableRelayVisibility);
					}						
					@Override
					public boolean isVisible(boolean hideUnlicensedModules, ILimitedContext context) {
						return Settings.loadT0SystemSettingFromT0AsBoolean(SystemSettingHidden.enableRelayVisibility);
					}
				})
				.displayPriority(DisplayPriority.LOW)	
				.columnType(ColumnType.TEXT)
				.searchable(true)
				.width(100) 
				.build());

		registerColumn(CoreNamespace.CNS, new HostsBeanColumn.ColumnBuilder<Host>("summaryPatternStatus")
				.displayName(new Resource(CoreNamespace.CNS, "hosts.column.summaryPatternStatus"))
				.visibilityTester(AbstractVisibilityTester.DEFAULT_VISIBLE_TESTER)
				.displayPriority(DisplayPriority.LOW)	
				.columnType(ColumnType.TEXT)
				.searchable(true)
				.width(100) 
				.build());
		registerColumn(CoreNamespace.CNS, new HostsBeanColumn.ColumnBuilder<Host>("summaryPatternStatusDate")
				.displayName(new Resource(CoreNamespace.CNS, "hosts.column.summaryPatternStatusDate"))
				.visibilityTester(AbstractVisibilityTester.DEFAULT_VISIBLE_TESTER)
				.displayPriority(DisplayPriority.LOW)	
				.columnType(ColumnType.TEXT)
				.searchable(false) 
				.width(100) 
				.build());

		registerColumn(CoreNamespace.CNS, new HostsBeanColumn.ColumnBuilder<Host>("summarySoftwareStatus")
				.displayName(new Resource(CoreNamespace.CNS, "hosts.column.summarySoftwareStatus"))
				.visibilityTester(AbstractVisibilityTester.DEFAULT_VISIBLE_TESTER)
				.displayPriority(DisplayPriority.LOW)	
				.columnType(ColumnType.TEXT)
				.searchable(true)
				.width(100) 
				.build());

		registerColumn(CoreNamespace.CNS, new HostsBeanColumn.ColumnBuilder<Host>("summaryCloudInstanceMetadata")
				.displayName(new Resource(CoreNamespace.CNS, "hosts.column.summaryCloudInstanceMetadata"))
				.visibilityTester(AbstractVisibilityTester.DEFAULT_VISIBLE_TESTER)
				.displayPriority(DisplayPriority.LOW)
				.columnType(ColumnType.TEXT)
				.searchable(true)
				.sortable(false)
				.width(100)
				.build());

		registerColumn(CoreNamespace.CNS, new HostsBeanColumn.ColumnBuilder<Host>("summaryGCPNetworkTags")
				.displayName(new Resource(CoreNamespace.CNS, "hosts.column.summaryGCPNetworkTags"))
				.visibilityTester(AbstractVisibilityTester.DEFAULT_VISIBLE_TESTER)
				.displayPriority(DisplayPriority.LOW)
				.columnType(ColumnType.TEXT)
				.searchable(true)
				.sortable(false)
				.width(100)
				.build());

		registerColumn(CoreNamespace.CNS, new HostsBeanColumn.ColumnBuilder<Host>("summaryDirectoryID")
				.displayName(new Resource(CoreNamespace.CNS, "hosts.column.summaryDirectoryID"))
				.visibilityTester(new AbstractVisibilityTester() {
					@Override
					public boolean isVisible(ILimitedContext context) {
						return ManagerGlobals.isVCenterVisible(context);
					}						
					@Override
					public boolean isVisible(boolean hideUnlicensedModules, ILimitedContext context) {
						return ManagerGlobals.isVCenterVisible(context);
					}
				})
				.displayPriority(DisplayPriority.LOW)	
				.columnType(ColumnType.TEXT)
				.searchable(true)
				.sortable(true)
				.width(120) 
				.build());

		registerColumn(CoreNamespace.CNS, new HostsBeanColumn.ColumnBuilder<Host>("summaryNSXGroupName")
				.displayName(new Resource(CoreNamespace.CNS, "hosts.column.summaryNSXGroupName"))
				.visibilityTester(new AbstractVisibilityTester() {
					@Override
					public boolean isVisible(ILimitedContext context) {
						return ManagerGlobals.isVCenterVisible(context);
					}
					@Override
					public boolean isVisible(boolean hideUnlicensedModules, ILimitedContext context) {
						return ManagerGlobals.isVCenterVisible(context);
					}
				})
				.displayPriority(DisplayPriority.LOW)	
				.columnType(ColumnType.TEXT)
				.searchable(true)
				.width(100) 
				.build());

		registerColumn(CoreNamespace.CNS, new HostsBeanColumn.ColumnBuilder<Host>("summaryDeploymentModel")
				.displayName(new Resource(CoreNamespace.CNS, "hosts.column.deploymentModel"))
				.visibilityTester(AbstractVisibilityTester.DEFAULT_VISIBLE_TESTER)
				.displayPriority(DisplayPriority.LOW)
				.columnType(ColumnType.TEXT)
				.searchable(true)
				.width(100)
				.build());

		// Docker icon column: a check icon means yes and a blank asset means no, and the display
		// option also shows the text label beside the icon.
		registerColumn(CoreNamespace.CNS, new HostsBeanColumn.ColumnBuilder<Host>("summaryDockerIcon")
				.displayName(new Resource(CoreNamespace.CNS, "hosts.column.dockerHost"))
				.visibilityTester(AbstractVisibilityTester.DEFAULT_VISIBLE_TESTER)
				.displayPriority(DisplayPriority.LOW)
				.columnType(ColumnType.ICON)
				.searchable(false) 
				.width(130)
				.addPossibleValue(new HostColumnEnumValue(PlatformAssetPaths.ICON_CHECK.getEffectivePath(), PlatformResources.YES) )
				.addPossibleValue(new HostColumnEnumValue(PlatformAssetPaths.BLANK.getEffectivePath(), PlatformResources.NO))
				.addDisplayOption(DisplayOption.ICON_COLUMN_DISPLAY_TEXT, Boolean.TRUE)
				.build());

		registerColumn(CoreNamespace.CNS, new HostsBeanColumn.ColumnBuilder<Host>("summaryUserName")
				.displayName(new Resource(CoreNamespace.CNS, "hosts.column.summaryUserName"))
				.visibilityTester(new AbstractVisibilityTester() {
					@Override
					public boolean isVisible(ILimitedContext context) {
						return ManagerGlobals.isVCenterVisible(context);
					}						
					@Override
					public boolean isVisible(boolean hideUnlicensedModules, ILimitedContext context) {
						return ManagerGlobals.isVCenterVisible(context);
					}
				})
				.displayPriority(DisplayPriority.LOW)
				.columnType(ColumnType.TEXT)
				.searchable(true)
				.sortable(true)
				.width(100) 
				.build());
		// The GUID columns are set to 265 pixels wide, wider than any other column.
		registerColumn(CoreNamespace.CNS, new HostsBeanColumn.ColumnBuilder<Host>("hostGUID")
				.displayName(new Resource(CoreNamespace.CNS, "hosts.column.hostGUID"))
				.visibilityTester(AbstractVisibilityTester.DEFAULT_VISIBLE_TESTER)
				.displayPriority(DisplayPriority.LOW)	
				.columnType(ColumnType.TEXT)
				.searchable(true)
				.width(265) 
				.build());

		registerColumn(CoreNamespace.CNS, new HostsBeanColumn.ColumnBuilder<Host>("agentGUID")
				.displayName(new Resource(CoreNamespace.CNS, "hosts.column.agentGUID"))
				.visibilityTester(AbstractVisibilityTester.DEFAULT_VISIBLE_TESTER)
				.displayPriority(DisplayPriority.LOW)	
				.columnType(ColumnType.TEXT)
				.searchable(true)
				.width(265) 
				.build());
	}

	/**
	 * Under the registry lock, rejects a duplicate name with IllegalArgumentException before
	 * touching any structure, then adds the column and rebuilds both derived lists. For example, a
	 * second registration of "name" from any namespace throws and leaves the registry unchanged.
	 */
	public static void registerColumn(Namespace namespace, HostsBeanColumn<Host> column) {
		synchronized(registeredColumns) {
			if (registeredColumns.containsKey(column.getColumnName())) {
				throw new IllegalArgumentException("A column named " + column.getColumnName() + " is already registered.");
			}
			registeredColumns.put(column.getColumnName(), column);
			columnsByNamespace.addTo(namespace, column);
			columnsInOrder = HostsBeanColumn.rebuildOrderedColumns(columnsByNamespace.getAll());
			iconColumns = HostsBeanColumn.rebuildIconColumns(columnsInOrder);
		}
	}

	/**
	 * Looks up the column object by name first, because the namespace bucket removes by object.
	 * The name is dropped from the lookup map no matter which namespace was passed in.
	 */
	public static void deregisterColumn(Namespace namespace, String columnName) {
		synchronized(registeredColumns) {
			HostsBeanColumn<Host> column = registeredColumns.get(columnName);
			registeredColumns.remove(columnName);
			columnsByNamespace.removeFrom(namespace, column);
			columnsInOrder = HostsBeanColumn.rebuildOrderedColumns(columnsByNamespace.getAll());
			iconColumns = HostsBeanColumn.rebuildIconColumns(columnsInOrder);
		}
	}

	/**
	 * Removes each of the namespace's column names from the lookup map before clearing that
	 * namespace's bucket, then rebuilds both derived lists once.
	 */
	public static void deregisterAllColumns(Namespace namespace) {
		synchronized(registeredColumns) {
			for (HostsBeanColumn<Host> column : columnsByNamespace.getAllFrom(namespace)) {
				registeredColumns.remove(column.getColumnName());
			}
			columnsByNamespace.removeAllFrom(namespace);
			columnsInOrder = HostsBeanColumn.rebuildOrderedColumns(columnsByNamespace.getAll());
			iconColumns = HostsBeanColumn.rebuildIconColumns(columnsInOrder);
		}
	}

	/**
	 * Reads the current reference without taking the registry lock.
	 */
	public static List<HostsBeanColumn<Host>> getColumns() {
		return columnsInOrder;
	}

	/**
	 * Returns null for a name that was never registered; isColumnVisible relies on this.
	 */
	public static HostsBeanColumn<Host> getColumn(String columnName) {
		return registeredColumns.get(columnName);
	}

	public static List<HostsBeanColumn<Host>> getIconColumns() {
		return iconColumns;	
	}

	/**
	 * Locked on itself for add and remove; getToolbarItems reads it without the lock.
	 */
	private static final ThingsByNamespace<HostsBeanToolbarItem> toolbarItemsByNamespace = new ThingsByNamespace<HostsBeanToolbarItem>();

	public static void registerToolbarItem(Namespace namespace, HostsBeanToolbarItem toolbarItem) {
		synchronized (toolbarItemsByNamespace) {
			toolbarItemsByNamespace.addTo(namespace, toolbarItem);
		}
	}

	public static void deregisterAllToolbarItems(Namespace namespace) {
		synchronized (toolbarItemsByNamespace) {
			toolbarItemsByNamespace.removeAllFrom(namespace);
		}
	}

	/**
	 * Filters the registered items by visibility for this bean's context and collects them in a
	 * TreeSet, so they come out in the items' natural ordering. Two items that compare as equal
	 * leave only one in the result.
	 */
	public Set<HostsBeanToolbarItem> getToolbarItems() {
		Set<HostsBeanToolbarItem> toolbarItemsInOrder = new TreeSet<HostsBeanToolbarItem>();
		for(HostsBeanToolbarItem toolbarItem: toolbarItemsByNamespace.getAll()) {
			if(toolbarItem.isVisible(this.context)) {
				toolbarItemsInOrder.add(toolbarItem);
			}
		}
		return toolbarItemsInOrder;
	}

  private static final ThingsByNamespace<AddComputerDropMenuItem> menuItemsByNamespace = new ThingsByNamespace<AddComputerDropMenuItem>();

  /**
   * Holds the class monitor because the method is static synchronized, and also the bucket's own
   * lock; deregisterAllMenuItems takes only the bucket lock.
   */
  public static synchronized void registerMenuItem(Namespace namespace, AddComputerDropMenuItem menuItem) {
    synchronized (menuItemsByNamespace) {
      menuItemsByNamespace.addTo(namespace, menuItem);
    }
  }

  public static void deregisterAllMenuItems(Namespace namespace) {
    synchronized (menuItemsByNamespace) {
      menuItemsByNamespace.removeAllFrom(namespace);
    }
  }

  /**
   * Returns every namespace's menu items with no visibility filtering, reading without the lock.
   */
  public static Collection<AddComputerDropMenuItem> getRegisteredMenuItem() {
    return menuItemsByNamespace.getAll();
  }

	/**
	 * Listeners are fired with the request context when the SYNC command arrives in
	 * processRequest.
	 */
	protected static final StaticEventListenerList syncListenerList = new StaticEventListenerList();

	public static void addSyncListener(StaticEventListener l) {
		syncListenerList.add(l);
	}

	public static void removeSyncListener(StaticEventListener l) {
		syncListenerList.remove(l);
	}

	/**
	 * Inner class, so it belongs to a HostsBean instance. It maps each status group label to that
	 * status's icon path so group headers can show the icon.
	 */
	public class HostStateGroupProvider extends Datatable2GroupProvider implements IDatatable2GroupProvider {
		protected HashMap<String, String> hostStateToImage = new HashMap<String, String>();
		
		/**
		 * A repeated group name overwrites the earlier image; loadData calls this once per host,
		 * so the last host seen with a given status sets its icon.
		 */
		public void addHostStateToImage(String groupName, String image) {
			hostStateToImage.put(groupName, image);
		}
		
		@Override
		public String getPreHTML(String groupName) {
			// Unknown group names get an empty prefix rather than a broken image tag.
			if (hostStateToImage.containsKey(groupName)) {
				return "<img src=\"" + hostStateToImage.get(groupName) + "\" height=\"16\" width=\"16\" />";
			}
			return "";
		}		
	}
	
	private String title = "";
	/**
	 * Stays null until loadData runs; warnDownlevelAgents and the getters read it afterwards.
	 */
	private List<Host> list = null;
	private AdvancedSearch2<Host> search = new AdvancedSearch2<Host>(this);
	private Sorting2<Host> sorting = new Sorting2<Host>();
	private Paging2 paging = new Paging2();
	private Grouping2 grouping = new Grouping2();
	/**
	 * When true, a selected group's subgroups are included; when false, only direct members are
	 * shown, or hosts with no group if none is selected. Persisted as "hosts.showAll".
	 */
	private boolean all = true;
	/**
	 * Taken from the request parameter in processRequest; null means no group is selected.
	 */
	private Integer hostGroupID = null;
	private Long smartFolderID = null;
	private HostGroup selectedHostGroup = null;
	private SmartFolder smartFolder = null;
	private boolean directoryGroup = false;
	private boolean externalGroup = false;
	private boolean virtualGroup = false;
	private boolean cloudProviderGroup = false;
	private String virtualButtonText = "";
	private String hostsViewed = "";
	/**
	 * Set with hostsViewed from HostUtilities in loadData, only when the request is not an export.
	 */
	private int hostsHash = 0;
	/**
	 * One entry per listed host, built in list order; the initial empty list is replaced on each
	 * load.
	 */
	private List<HostsBeanBitmap> hostBitmaps = new ArrayList<HostsBeanBitmap>(0);
	/**
	 * Holds script assignment strings, one per host that has an enabled detective button; it is
	 * refilled only while the feature flag is on.
	 */
	private ArrayList<String> hostAmazonDetectiveLinks = new ArrayList<String>(0);
	private boolean warnDownlevelAgents = false;
	private boolean hideUnlicensedModules = false;
	private boolean amazonDetectiveEnabled = false;

	@Override
	public boolean processRequest() throws ModelException, AuthenticationException {
		try {
			log.trace("Start processing request on hosts bean...");
			// The hidden setting holds a tenant ID as text. When it is non-empty and equals the
			// current tenant's ID, query timing logging is turned on for this thread only. For
			// example, "17" enables it only for tenant 17. A non-numeric value makes
			// Integer.valueOf throw NumberFormatException out of the request, and the finally
			// block still clears the flag.
			String tenantId = Settings.loadSystemSettingAsString(SystemSettingHidden.enableHostsBeanSqlLoggingByTenantId, context);
			if (!tenantId.isEmpty() && Integer.valueOf(tenantId).equals(context.getTenantInfo().getID())) {
				log.info("HostsBean SQL Logging enabled for tenant ID: " + tenantId);
				QueryTimeLoggingPreparedStatement.enabledByThread.set(true);
			}

			checkUserCanViewHostGroup(hostGroupID);
	
			search.setNumberOfAdvancedSearchBars(Settings.loadSystemSettingAsInt(SystemSettingHidden.availableAdvancedSearchBars, context));
	
			hideUnlicensedModules = isUserChooseToHideUnlicensedModules();
	
			Map<String, String> targetVersionMap = new HashMap<String, String>();
			Map<String, AgentInstaller> latestInstallerVersionMap = null;
			List<AgentInstaller> agentInstallers = null;
			
			// Reads the installer rows without their agent file content, using a read-uncommitted
			// T0 connection that try-with-resources closes before the version map is built.
			try (T0Connection t0Connection = context.beginT0Connection(Context.suggestSecondaryConnectionName(),
					EnumIsolationLevel.TRANSACTION_READ_UNCOMMITTED)) {
				agentInstallers = AgentInstallerPeer.doSelectNoAgentFile(new Criteria(), t0Connection);			
			} catch (SQLException e) {
				throw new ModelException("Error loading agent installer data", e);
			}
			
			try {
				latestInstallerVersionMap = AgentInstallerPeer.getLatestVersionMapNoProductKey(agentInstallers);
			} catch (ValidationException e) {
				throw new ModelException("Error validation agent installer version", e); 
			}
			// Once the agent version controls upgrade task has run for this tenant, target
			// versions come from the per-platform map, and keys with no agent are dropped.
			// Otherwise each key maps straight to its latest installer's version string, and a key
			// with no installer is kept with a null value.
			if (UpgradeTaskRunner.hasTaskRunOnce(UpgradeTaskRegistries.getTNPostDbUpgradeRegistry(), 
							context, context.getTenantInfo().getID(), 
							AddNewAgentVersionControlsUpgradeTask.class.getName())) {
				try (T0Connection t0Connection = context.beginT0Connection(Context.suggestSecondaryConnectionName(),
						EnumIsolationLevel.TRANSACTION_READ_UNCOMMITTED); 
						TNConnection tnConnection = context.beginConnection(Context.suggestSecondaryConnectionName())) {
					targetVersionMap = PlatformSupportUtilities.getPlatformAgentVersionMap(latestInstallerVersionMap, t0Connection, tnConnection);
					//remove platform key which doesn't have agent
					targetVersionMap.values().removeIf(Objects::isNull);
				} catch (SQLException e) {
					throw new ModelException("Error loading paltform with arch to agent installer map", e);
				}				
			} else {
				for (Entry<String, AgentInstaller> entry : latestInstallerVersionMap.entrySet()) {
					targetVersionMap.put(entry.getKey(), entry.getValue() == null ? null : entry.getValue().getVersion());
				}
			}
			// The converter captures the version map here; its conversion to a database search
			// happens later, in loadData.
			HostQueryConverter searchConverter = new HostQueryConverter(search, targetVersionMap, coreRM, context);

			try {
				// Sorting definitions need the locale and can hit the database, so an SQLException
				// is wrapped as a ModelException.
				SortingDefinitions.setSortingForHosts(searchConverter, this.locale, sorting);
			} catch (SQLException e) {
				throw new ModelException("Error loading data", e);
			}
			
			grouping.setLocale(this.locale);
	
			// Each column adds its search definition before Helpers2.processRequest reads the
			// request's search parameters.
			for (HostsBeanColumn<Host> column : getColumns()) {
				column.addToSearch(search);
			}
	
			log.trace("Forwarding process request to helpers");
			// Restores the previously saved search only when search persistence is on; otherwise
			// it starts empty.
			String lastSearch = getAdministratorSettingAsBoolean(PlatformSettingsKeys.PERSIST_ADVANCED_SEARCH) ? getAdministratorSettingAsString(new AdminSettingKey(this.namespace, "hosts.search")) : "";
			// Defaults for first use: sort by "name" ascending, the administrator's page size, and
			// grouping by host group.
			Helpers2.processRequest(request, sorting, paging, search, grouping, "mainTable",
					getAdministratorSettingAsString(new AdminSettingKey(this.namespace, "hosts.sortColumnName"), "name"),
					getAdministratorSettingAsBoolean(new AdminSettingKey(this.namespace, "hosts.sortAsc"), true),
					getAdministratorSettingAsInt(PlatformSettingsKeys.PAGE_SIZE),
					getAdministratorSettingAsString(new AdminSettingKey(this.namespace, "hosts.groupByColumnName"), "summaryHostGroup"),
					lastSearch);
			
			// Column sorting definitions are added after the request is parsed, so they apply to
			// whichever column was chosen.
			for (HostsBeanColumn<Host> column : getColumns()) {
				column.addSortingDefinition(sorting);
			}

			// Writes the sort choice back only when the request changed it, which avoids a
			// settings write on every page load.
			if (sorting.isChanged()) {
				setAdministratorSettingAsString(new AdminSettingKey(this.namespace, "hosts.sortColumnName"), sorting.getColumnName());
				setAdministratorSettingAsBoolean(new AdminSettingKey(this.namespace, "hosts.sortAsc"), sorting.isAsc());
			}

			// Maps three older grouping column names to the columns registered now; for example,
			// grouping by summaryRelayGroup becomes grouping by summaryUpdateSource.
			if (grouping.columnIs("summaryAgentVersion")) {
				grouping.correctColumnName("summaryMergedAgentVersion");
			}
			if (grouping.columnIs("summaryHostStatus")) {
				grouping.correctColumnName("summaryMergedHostStatus");
			}
			if (grouping.columnIs("summaryRelayGroup")) {
				grouping.correctColumnName("summaryUpdateSource");
			}

			// A cleared grouping is stored as an empty string rather than null.
			if (grouping.isChanged()) {
				setAdministratorSettingAsString(new AdminSettingKey(this.namespace, "hosts.groupByColumnName"), grouping.getColumnNameWithEmptyForNull());
			}
	
			// The stored show-all choice applies first; an "all" parameter overrides it and is
			// saved, and a CHANGEFILTER command below can override it again.
			all = getAdministratorSettingAsBoolean(new AdminSettingKey(this.namespace, "hosts.showAll"), true);
			hostGroupID = getParameterAsInteger("hostGroupID");
			checkUserCanViewHostGroup(hostGroupID);
			smartFolderID = getParameterAsLongObj("smartFolderID");
	
			if (!isParameterNull("all")) {
				setAdministratorSettingAsBoolean(new AdminSettingKey(this.namespace, "hosts.showAll"), getParameterAsBoolean("all"));
				all = getParameterAsBoolean("all");
			}
	
			// With search persistence on, the search state is saved on every request, not only
			// when it changes.
			if (getAdministratorSettingAsBoolean(PlatformSettingsKeys.PERSIST_ADVANCED_SEARCH)) {
				saveSearch(search, new AdminSettingKey(this.namespace, "hosts.search"));
			}
	
			// At most one branch runs. The final else looks up a HostsBeanCommand from the raw
			// "command" parameter and runs it on the integer arguments; a name with no match does
			// nothing.
			if (isCommand("CHANGEFILTER")) {
				setAdministratorSettingAsBoolean(new AdminSettingKey(this.namespace, "hosts.showAll"), getArgumentsAsBoolean());
				all = getArgumentsAsBoolean();
			} else if (isCommand("SYNC")){
				// Synchronisation runs synchronously through every registered listener, after
				// which a completion message is shown and the menu is refreshed.
				syncListenerList.fire(new StaticEvent(), context);
				setMessage(ScreenBean.Severity.CHECK, rm.getString("hosts.synchronizationComplete"));
				onloadRefreshMenu();
			} else if (isCommand("CHANGESEARCH")) {
				applySearch(getArgumentsAsString(), search, new AdminSettingKey(this.namespace, "hosts."));
			} else if (isCommand("SAVESEARCH" + SCREEN_SETTING_KEY)) {
				saveSearch(getArgumentsAsString(), search, new AdminSettingKey(this.namespace, "hosts."));
			} else if (isCommand("DELETESEARCH")) {
				deleteSearch(getArgumentsAsString(), new AdminSettingKey(this.namespace, "hosts."));
			} else if (isCommand("RESETPAGING")) {
				paging.resetFrom();
			} else {
				String postCommand = this.getParameterAsString("command");
				HostsBeanCommand beanCommand = HostsBeanCommand.getCommandForPost(postCommand);
				if (beanCommand != null) {
					HostsBeanCommand.CommandExecutorFactory commandExecutorFactory = beanCommand.getCommandExecutorFactory();
					Command c = commandExecutorFactory.createCommand(getArgumentsAsIntegerList(), context);
					// The error message is localised with the core resource locale, and the
					// factory supplies whatever should run on completion.
					this.executeCommand(c, commandExecutorFactory.getErrorMessage(coreRM.getLocale()), commandExecutorFactory.getOnCommandComplete());
				}
			}
	
			// Data loads after the command has run, so the list reflects the command's effects.
			loadData(searchConverter, agentInstallers);

		} finally {
			// Clears the thread-local flag even when the request fails, so a pooled thread never
			// keeps SQL logging for a later tenant.
			QueryTimeLoggingPreparedStatement.enabledByThread.remove();
		}

		log.trace("Exiting hosts bean request normally");
		return true;
	}

	private void loadData(HostQueryConverter searchConverter, List<AgentInstaller> agentInstallers) throws ModelException {
		
		// Per-tenant feature flag that defaults to false; it decides whether detective links are
		// built during this load.
		amazonDetectiveEnabled = FeatureFlagClient.instance().boolVariation(
				DsmFeatureFlags.AWS_AMAZON_DETECTIVE_LINKS.getKey(),
				context.getTenantInfo().getID(),
				false);
		
		try (TNConnection connection = context.beginConnection()) {
			log.trace("Starting hosts bean load data");

			// Export passes null in place of paging to preSelect and postSelect, so every matching
			// host is exported instead of one page.
			boolean isExport = isCommand("EXPORT");

			Criteria crit = new Criteria();
			crit.join(HostSummary.class);

			log.trace("Loading host groups");
			// Loads only the listed group properties. They feed the cloud status check, view
			// restrictions, summary fields and the title lookup.
			@SuppressWarnings("unchecked")
			List<HostGroup> hostGroups = HostGroupPeer.doSelect(new Criteria().addPropertiesToPopulate(new String[] {
					"HostGroupID", "ParentHostGroupID", "CloudType",
					"CloudID", "Name", "Externally",
					"AmazonAccountSynchronizable", "DirectoryID",
					"VirtualID" }), connection);

			// Change host group name to indicate if the cloud account is in abnormal status
			for (HostGroup hostGroup : hostGroups) {
				// For Azure ARM groups with a non-zero cloud ID whose cloud status is not normal,
				// the localised prefix is added to the name of the loaded object only; the change
				// is not saved here.
				if (hostGroup.getCloudType() == CloudProvider.AZURE_ARM.getProviderCode()) {
					Integer cloudID = hostGroup.getCloudID();
					if (cloudID != 0) {
						Cloud cloud = CloudPeer.retrieveByPK(cloudID, connection);
						if (cloud != null && !CloudStatus.NORMAL.getStatusCode().equals(cloud.getStatus())) {
							String prefix = rm.getString("cloudStatusPrefix.azureAbnormalStatus");
							hostGroup.setName(prefix + " " + hostGroup.getName());
						}
					}
				}
			}

			// Must run before grouping and preSelect use the converter and the search to build the
			// query.
			searchConverter.convertSearchToDatabaseSearch(this.context);

			// database-based grouping
			if (grouping.getColumnName() != null && !search.isObjectSearchType()) {
				grouping.useDatabaseGrouping(crit, searchConverter, connection);
				this.sorting.withGroupByOrdering(grouping.getColumnName());
			}

			Helpers2.preSelect(crit, this.sorting, isExport ? null : paging, search, grouping);

			Where where = null;

			// A smart folder's own criteria take priority over group selection. Show-all with a
			// group matches the group and all its subgroups, and show-all with no group adds no
			// group filter. Otherwise a selected group matches only direct members, and no
			// selection matches hosts with a null group.
			if (smartFolderID != null) {
				smartFolder = SmartFolderPeer.retrieveByPK(smartFolderID, connection);

				Criteria criteriaForSmartFolder = SmartFolderUtilities.getCriteriaForSmartFolder(smartFolder, connection);

				where = criteriaForSmartFolder.getWhere();
			} else if (all) {
				if (hostGroupID != null) {
					Integer[] ids = HostGroupPeer.getIDsForGroupAndSubGroupsOf(hostGroupID, connection);
					where = new Where("hosts", "HostGroupID", Where.IN, Types.INTEGER, ids);
				}
			} else {
				if (hostGroupID == null) {
					where = new Where("hosts", "HostGroupID", Where.IS_NULL);
				} else {
					where = new Where("hosts", "HostGroupID", Where.EQUAL, Types.INTEGER, hostGroupID);
				}
			}

			crit.where(Where.AND, where);

			// An export with arguments is limited to those host IDs, for example the rows the user
			// selected.
			if (isExport && getArgumentsAsString().length() > 0) {
				crit.where(new Where("hosts", "HostID", Where.IN, Types.INTEGER, getArgumentsAsIntegers()));
			}

			log.trace("Loading security profiles");
			List<SecurityProfile> securityProfiles = SecurityProfilePeer.doSelect(new Criteria(), connection);

			log.trace("Loading relay list");
			@SuppressWarnings("unchecked")
			List<RelayList> relayGroups = RelayListPeer.doSelect(new Criteria(), connection);
			// Index of relay lists by ID, used when computing summary fields.
			Map<Integer, RelayList> relayGroupMap = new HashMap<Integer, RelayList>();
			for (RelayList rl : relayGroups) {
				relayGroupMap.put(rl.getRelayListID(), rl);
			}

			// Adds the current user's view restrictions, based on host groups and security
			// profiles, to the same criteria before the hosts are selected.
			HostFilter.appendToCriteriaHostViewRestrictions(this.context, crit, "hosts", "HostID", hostGroups,
					securityProfiles);

			log.trace("Loading the hosts");
			list = HostPeer.doSelect(crit, false, true, false, true, false, true, connection);

			log.trace("Populating host summary fields");
			// Summary fields must be filled before the status grouping and postSelect, which read
			// values such as summaryMergedHostStatus.
			HostPeer.populateSummaryFields(list, securityProfiles, hostGroups, relayGroupMap, agentInstallers, null, null, null, null, connection, 1);

			// When grouping by status, the provider is filled from the loaded hosts so each group
			// header shows that status's light icon.
			if (grouping.columnIs("summaryMergedHostStatus")) {
				HostStateGroupProvider gp = new HostStateGroupProvider();
				for (Host h : list) {
					gp.addHostStateToImage(h.getSummaryMergedHostStatus(), h.getSummaryMergedHostLightIcon());
				}
				grouping.setGroupProvider(gp);
			}

			// Post-selection paging, search and grouping run on the populated list, after the
			// group provider is in place.
			Helpers2.postSelect(list, crit, this.sorting, isExport ? null : paging, search, grouping, this.context);

			if (smartFolder != null) {
				title = smartFolder.getName();
			} else if (getParameterAsInteger("hostGroupID") != null) {
				for (HostGroup hostGroup : hostGroups) {
					if (hostGroup.getHostGroupID().equals(hostGroupID)) {
						selectedHostGroup = hostGroup;
						break;
					}
				}
				if (selectedHostGroup != null) {
					title = selectedHostGroup.getName();
					directoryGroup = selectedHostGroup.isDirectoryNode();
					virtualGroup = selectedHostGroup.isVirtualNode();
					cloudProviderGroup = selectedHostGroup.isCloudNode();
					externalGroup = selectedHostGroup.getExternal();
				}
			} else {
				title = rm.getString("hosts.title");
			}

			// Sized to the list, because one bitmap is added per host in list order.
			hostBitmaps = new ArrayList<HostsBeanBitmap>(list.size());
			// The link list is reallocated only while the flag is on; otherwise it is left as it
			// was.
			if (amazonDetectiveEnabled) {
				hostAmazonDetectiveLinks = new ArrayList<String>(list.size());
			}

			log.trace("gather host contributions");
			for (Host host : list) {
				Integer id = host.getHostID();
				HostsBeanBitmap h = new HostsBeanBitmap();
				h.hostID = id;
				// Each bitmap gathers its host's contributions with the security profiles and the
				// open connection, so this loop costs at least one call per host.
				h.gatherContributions(host, securityProfiles, connection);
				hostBitmaps.add(h);

				// Builds a script line such as _amazon_detective_links[42] = "<link>"; for host
				// 42, only for hosts whose button is not disabled.
				if (amazonDetectiveEnabled && !AmazonDetectiveUtilities.isAmazonDetectiveButtonDisabled(host)) {
					StringBuilder sb = new StringBuilder(150);
					sb.append("_amazon_detective_links[")
							.append(id)
							.append("] = \"")
							.append(AmazonDetectiveUtilities.getAmazonDetectiveLink(host, context))
							.append("\";");
					hostAmazonDetectiveLinks.add(sb.toString());
				}
			}

			// The add button reads "add vCenter" when only vCenter is allowed; otherwise it reads
			// "add virtual".
			if (Settings.loadSystemSettingAsBoolean(SystemSettingHidden.allowOnlyVCenter, connection)) {
				virtualButtonText = rm.getString("all.buttons.addVCenter");
			} else {
				virtualButtonText = rm.getString("all.buttons.addVirtual");
			}

			// Runs after the list is loaded, because it scans the hosts' reported agent versions.
			warnDownlevelAgents();

			if (isExport) {
				export("hosts.", Host.class, (List) list, connection);
				String targetName = "";
				Integer targetId = null;
				// The event names the host only when exactly one was exported; otherwise it
				// records a null ID and an empty name.
				if (list.size() == 1) {
					targetName = (list.get(0)).getName();
					targetId = (list.get(0)).getHostID(); 
				}
				SystemEventPeer.saveEvent(SystemEvent.Type.HOSTS_EXPORTED, Host.class, targetId, targetName, connection);
			} else {
				// Takes the highest HostID over the whole hosts table, with no filter, and
				// combines it with the listed hosts to build the viewed-hosts string and its hash.
				Integer latestHostID = PersistentPeer.doMax(new Criteria(), "hosts", "HostID", connection);
				HostsHash hh = HostUtilities.getHostHashFromList(list, latestHostID);
				hostsViewed = hh.getHostsViewed();
				hostsHash = hh.getHostsHash();
			}
		} catch (Exception e) {
			log.error("Error loading data", e);
			throw new ModelException("Error loading data", e);
		}
	}

	@Override
	public String getTitle() {
		return title;
	}

	public List<Host> getList() {
		return list;
	}

	public Sorting2<Host> getSorting() {
		return sorting;
	}

	public AdvancedSearch2<Host> getSearch() {
		return search;
	}

	public Paging2 getPaging() {
		return paging;
	}

	public Grouping2 getGrouping() {
		return grouping;
	}

	public static final String SCREEN_SETTING_KEY = "hosts.";

	public String getSettingKey() {
		return SCREEN_SETTING_KEY;
	}

	public boolean isAll() {
		return all;
	}

	public Integer getHostGroupID() {
		return hostGroupID;
	}

	public Long getSmartFolderID() {
		return smartFolderID;
	}

	public boolean isSmartFolder() {
		return smartFolderID != null;
	}

	/**
	 * Requires loadData to have loaded smartFolder; getHeaderIcon and getActionIcon call it only
	 * after isSmartFolder is true. A null type counts as not generated.
	 */
	public boolean isGeneratedSmartFolder() {
		if (smartFolder.getType() != null) {
			return smartFolder.getType() == SmartFolder.Type.HIERARCHICAL_TAG_CHILD;
		}
		return false;
	}

	public boolean isDirectoryGroup() {
		return directoryGroup;
	}

	public boolean isExternalGroup() {
		return externalGroup;
	}

	public boolean isVirtualGroup() {
		return virtualGroup;
	}

	public boolean isCloudProviderGroup() {
		return cloudProviderGroup;
	}

	public int getHostsHash() {
		return hostsHash;
	}

	public String getHostsViewed() {
		return hostsViewed;
	}

	public List<HostsBeanBitmap> getHostBitmaps() {
		return hostBitmaps;
	}

	public ArrayList<String> getAmazonDetectiveLinks() {
		return hostAmazonDetectiveLinks;
	}

	public String getVirtualButtonText() {
		return virtualButtonText;
	}

	/**
	 * Active only when the administrator setting is on. Hosts with an empty reported version are
	 * skipped, and the first host below the warning threshold sets the flag and ends the scan. The
	 * method never sets the flag back to false.
	 */
	private void warnDownlevelAgents() {
		if (getAdministratorSettingAsBoolean(new AdminSettingKey(this.namespace, "hosts.warnDownlevelAgents"))) {
			for (Host host : list) {
				if (host.getAgentReportedVersion().length() <= 0)
					continue;
				if (!host.agentVersionAtLeastCached(AgentVersionInfo.warnWhenManagingBelow)) {
					warnDownlevelAgents = true;
					break;
				}
			}
		}
	}

	public boolean isWarnDownlevelAgents() {
		return warnDownlevelAgents;
	}

	public boolean isHideUnlicensedModules() {
		return hideUnlicensedModules;
	}

	public boolean implementsASearchConverter() {
		return true;
	}

	public boolean isActiveDirectoryDisabled() {
		return ManagerGlobals.isActiveDirectoryDisabled();
	}

	public boolean isFastPathDriverVisible() {
		return FeatureGlobals.fastPathDriverIsVisible(hideUnlicensedModules, this.context);
	}

	public boolean isVCenterVisible() {
		return ManagerGlobals.isVCenterVisible(this.context);
	}

	public boolean isRelayVisible() {
		return Settings.loadT0SystemSettingFromT0AsBoolean(SystemSettingHidden.enableRelayVisibility);
	}

	public boolean isPatternStatusVisible() {
		// Product ID "VP" is the only case that hides pattern status.
		if (ProductInfo.isProductID("VP")) {
			return false;
		} else {
			return true;
		}
	}

	public boolean isNSXVisible() {
		// The same product check as pattern status decides NSX visibility.
		if (ProductInfo.isProductID("VP")) {
			return false;
		}
		else {
			return true;
		}
	}

	public boolean isAllowSmartFolder() {
		// Smart folders may be created only by users allowed to add and remove host groups, with
		// no particular group given.
		return canWithHostGroup(Rights.QualifiedRight.HOST_GROUP_ADD_AND_REMOVE, null);
	}

	public boolean isAllowHostDiscovery() {
		// A T0 context always allows discovery; a tenant depends on the T0 editable setting.
		if (context.isT0()) {
			return true;
		} else {
			return Settings.loadT0SystemSettingFromT0AsBoolean(SystemSettingEditable.allowRunHostDiscovery);
		}
	}

	public boolean isAllowSyncWithVCenter() {
		// The right is checked first, so without it the T0 setting is never read.
		if (!can(Rights.Right.MANAGE_VIRTUAL)) {
			return false;
		}

		if (context.isT0()) {
			return true;
		} else {
			return Settings.loadT0SystemSettingFromT0AsBoolean(SystemSettingEditable.allowSyncWithVCenter);
		}
	}

	public boolean isAllowSyncWithCloudConnectors() {
		// Same pattern as vCenter sync: the cloud right first, then T0 context, then the T0
		// setting for tenants.
		if (!can(Rights.Right.MANAGE_CLOUD)) {
			return false;
		}

		if (context.isT0()) {
			return true;
		} else {
			return Settings.loadT0SystemSettingFromT0AsBoolean(SystemSettingEditable.allowSyncWithCloudConnectors);
		}
	}

	public boolean isAllowSyncWithDirectories() {
		if (context.isT0()) {
			return true;
		} else {
			return Settings.loadT0SystemSettingFromT0AsBoolean(SystemSettingEditable.allowSyncWithDirectories);
		}
	}

	/**
	 * True only for an active criterion on that exact column.
	 */
	private boolean inSearchCriterias(String name) {
		for (AdvancedSearch2.SearchCriteria crit : search.getSearchCriterias()) {
			if (crit.isActive() && crit.isColumn(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Unknown names count as visible. A registered column shows when its tester allows it for this
	 * screen, or when an active search uses it, so a hidden column that is being filtered on still
	 * appears.
	 */
	public boolean isColumnVisible(String name) {
		HostsBeanColumn<Host> column = getColumn(name);
		if (column != null) {
			return column.isVisible(this.context, SCREEN_SETTING_KEY, hideUnlicensedModules) || inSearchCriterias(name);
		} else {
			return true;
		}
	}

	/**
	 * Builds a comma-separated list of encoded display names of the visible, optional columns that
	 * have a display name. It uses the same filter and order as getSettingColumnNames, so the two
	 * lists line up by position.
	 */
	public String getDisplayColumnNames() {
		StringBuilder sb = new StringBuilder();
		boolean firstColumn = true;
		for (HostsBeanColumn column : getColumns()) {
			if (column.isVisible(hideUnlicensedModules, context) && !column.isDisplayMandatory() && column.getDisplayName() != null) {
				if (!firstColumn) {
					sb.append(",");
				}
				firstColumn = false;
				sb.append(column.getDisplayName().encode());
			}
		}
		return sb.toString();
	}

	/**
	 * Matches getDisplayColumnNames but emits internal column names, such as
	 * "summaryDescription,summaryShortAgentReportedHostType", giving the keys for the display
	 * names at the same positions.
	 */
	public String getSettingColumnNames() {
		StringBuilder sb = new StringBuilder();
		boolean firstColumn = true;
		for (HostsBeanColumn column : getColumns()) {
			if (column.isVisible(hideUnlicensedModules, context) && !column.isDisplayMandatory() && column.getDisplayName() != null) {
				if (!firstColumn) {
					sb.append(",");
				}
				firstColumn = false;
				sb.append(column.getColumnName());
			}
		}
		return sb.toString();
	}

	/**
	 * Only smart folders get a header icon, and generated child folders get a distinct one.
	 */
	public AssetPath getHeaderIcon() {
		if (isSmartFolder()) {
			if (isGeneratedSmartFolder()) {
				return PlatformAssetPaths.ICON_SMART_FOLDER_GENERATED;
			} else {
				return PlatformAssetPaths.ICON_SMART_FOLDER;
			}
		} else {
			return null;
		}
	}

	public AssetPath getActionIcon() {
		// The settings icon appears only for a user-made smart folder and only when the user may
		// add and remove host groups.
		if(isSmartFolder() && !isGeneratedSmartFolder() && can(Rights.QualifiedRight.HOST_GROUP_ADD_AND_REMOVE)) {
			return PlatformAssetPaths.ICON_SETTINGS;
		} else {
			return null;
		}
	}

	public String getActionIconLink() {
		if (isSmartFolder()) {
			// Links to the builder for the current folder; for example, folder 7 gives
			// SmartFolderBuilder.screen?smartFolderId=7.
			return "SmartFolderBuilder.screen?smartFolderId=" + getSmartFolderID();
		} else {
			return null;
		}
	}

	/**
	 * Reflects the feature flag read by the most recent loadData.
	 */
	public boolean isAmazonDetectiveEnabled() {
		return this.amazonDetectiveEnabled;
	}
}

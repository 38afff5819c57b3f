/*
 * Adds the firewall and deep packet inspection module to the manager platform by plugging its
 * tables, settings, rights, alerts, dashboard widgets, menus, protocol objects and event handling
 * into platform managers. A plugin object is built first, and its constructor queues data upgrade
 * tasks. installedOrUpgraded then converts legacy rows in one tenant transaction and installs
 * settings, widgets, rights and alerts. start registers every runtime extension, and startMinimal
 * registers a reduced set; stop deregisters them. The afterInstall flag links the install path to
 * the full-start callback, which also moves user-edited connection types into per-policy overrides
 * on every tenant.
 */
package com.pelsavio.ds.network;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.command.SecurityProfileSaveCommand;
import com.dranotix.manager.core.db.Administrator;
import com.dranotix.manager.core.db.AdministratorSetting;
import com.dranotix.manager.core.db.AdvancedSettingPlugin;
import com.dranotix.manager.core.db.Alert2;
import com.dranotix.manager.core.db.Alert2Peer;
import com.dranotix.manager.core.db.CounterFolder;
import com.dranotix.manager.core.db.CounterMatch2;
import com.dranotix.manager.core.db.CounterMatch2Peer;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.IMetadata;
import com.dranotix.manager.core.db.ManagerNode;
import com.dranotix.manager.core.db.ManagerNodePeer;
import com.dranotix.manager.core.db.PortList;
import com.dranotix.manager.core.db.PortListPeer;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SecurityProfilePeer;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.db.VCPersistentObject;
import com.dranotix.manager.core.db.VulnerabilityShieldUpdate;
import com.dranotix.manager.core.db.VulnerabilityShieldUpdatePeer;
import com.dranotix.manager.core.db.settings.IHostSettingInfo;
import com.dranotix.manager.core.db.settings.SettingFilter;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.core.db.view.LightHost;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.BIFFeedbackJob;
import com.dranotix.manager.core.tagging.PostProcessorThread;
import com.dranotix.manager.core.tagging.TagFilter;
import com.dranotix.manager.core.tagging.TagSummaryProvider;
import com.dranotix.manager.core.tagging.environment.ITagableObject;
import com.dranotix.manager.core.upgradetasks.BaseUpgradeTask;
import com.dranotix.manager.core.upgradetasks.UpgradeTaskRegistries;
import com.dranotix.manager.core.util.APIPackage;
import com.dranotix.manager.core.util.AuditAdministratorProvider;
import com.dranotix.manager.core.util.AuditManagerNodeProvider;
import com.dranotix.manager.core.util.HostFilter;
import com.dranotix.manager.core.util.HostNameProvider;
import com.dranotix.manager.core.util.TimeFilter;
import com.dranotix.manager.core.virtual.VirtualUtilities;
import com.dranotix.manager.core.vs.SecurityUpdateUtilities;
import com.dranotix.manager.core.widget.RansomwareWidgetProvider;
import com.dranotix.manager.webclient.screens.AutoTagRulesBean;
import com.dranotix.manager.webclient.screens.RulesViewerBean;
import com.dranotix.manager.webclient.screens.SecurityProfileWizardBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.dranotix.ui1.Images;
import com.dranotix.ui1.encoding.EncodingUtilities;
import com.pelsavio.ds.events.api.EventType;
import com.pelsavio.ds.network.alerts.AlertDataFactoryNetwork;
import com.pelsavio.ds.network.alerts.AlertTypeAgentConfigSize;
import com.pelsavio.ds.network.alerts.AlertTypeAgentPayloadCompiler;
import com.pelsavio.ds.network.alerts.AlertTypeAgentProbeFingerprintDetected;
import com.pelsavio.ds.network.alerts.AlertTypeAgentProbeNullDetected;
import com.pelsavio.ds.network.alerts.AlertTypeAgentProbeScanDetected;
import com.pelsavio.ds.network.alerts.AlertTypeAgentProbeSynfinDetected;
import com.pelsavio.ds.network.alerts.AlertTypeAgentProbeXmasDetected;
import com.pelsavio.ds.network.alerts.AlertTypeConnectionTypeIncompatibility;
import com.pelsavio.ds.network.alerts.AlertTypeGlobalDetectModeIncompatibility;
import com.pelsavio.ds.network.alerts.AlertTypeNetwork;
import com.pelsavio.ds.network.alerts.AlertTypePacketDriverOffline;
import com.pelsavio.ds.network.alerts.AlertTypePayloadDriverOffline;
import com.pelsavio.ds.network.alerts.AlertTypeVirtualAgentInterfaceMismatch;
import com.pelsavio.ds.network.core.callback.NetworkSecurityProfileDuplicateCallback;
import com.pelsavio.ds.network.core.callback.NetworkVSURevertDetectOnlyCallback;
import com.pelsavio.ds.network.core.help.NetworkHelpVisibilityProvider;
import com.pelsavio.ds.network.core.protocol.objects.GetSSLCredentialInfoResponseFactory;
import com.pelsavio.ds.network.core.protocol.objects.NetworkExporterImporter;
import com.pelsavio.ds.network.core.protocol.objects.NetworkSCCPFactory;
import com.pelsavio.ds.network.core.protocol.objects.PacketLogConverter;
import com.pelsavio.ds.network.core.protocol.objects.PacketLogUniqueIDGenerator;
import com.pelsavio.ds.network.core.protocol.objects.PayloadLogConverter;
import com.pelsavio.ds.network.core.protocol.objects.PayloadLogUniqueIDGenerator;
import com.pelsavio.ds.network.core.protocol.objects.SetSSLCredentialResponseFactory;
import com.pelsavio.ds.network.db.Alert2Network;
import com.pelsavio.ds.network.db.Alert2NetworkPeer;
import com.pelsavio.ds.network.db.ConnectionType;
import com.pelsavio.ds.network.db.ConnectionTypeMetadata;
import com.pelsavio.ds.network.db.ConnectionTypeMetadataOverride;
import com.pelsavio.ds.network.db.ConnectionTypeMetadataPeer;
import com.pelsavio.ds.network.db.ConnectionTypeOverride;
import com.pelsavio.ds.network.db.ConnectionTypeOverridePeer;
import com.pelsavio.ds.network.db.ConnectionTypePeer;
import com.pelsavio.ds.network.db.Counter3;
import com.pelsavio.ds.network.db.Counter3IP;
import com.pelsavio.ds.network.db.Counter3IPPeer;
import com.pelsavio.ds.network.db.Counter3Peer;
import com.pelsavio.ds.network.db.Counter3Port;
import com.pelsavio.ds.network.db.Counter3PortPeer;
import com.pelsavio.ds.network.db.CounterMatchNetwork;
import com.pelsavio.ds.network.db.CounterMatchNetworkPeer;
import com.pelsavio.ds.network.db.CounterWatch2;
import com.pelsavio.ds.network.db.DeprecatedSupportPeer;
import com.pelsavio.ds.network.db.DpiEventResetter;
import com.pelsavio.ds.network.db.FirewallEventResetter;
import com.pelsavio.ds.network.db.HostConnectionType;
import com.pelsavio.ds.network.db.HostConnectionTypePortOverride;
import com.pelsavio.ds.network.db.HostInterfaceConnectionType;
import com.pelsavio.ds.network.db.HostInterfaceIPPacketFilter;
import com.pelsavio.ds.network.db.HostInterfaceIPPacketFilterPeer;
import com.pelsavio.ds.network.db.HostInterfacePacketFilter;
import com.pelsavio.ds.network.db.HostInterfacePacketFilterPeer;
import com.pelsavio.ds.network.db.HostInterfacePayloadFilter2;
import com.pelsavio.ds.network.db.HostInterfaceStatefulFilter;
import com.pelsavio.ds.network.db.HostPacketFilter;
import com.pelsavio.ds.network.db.HostPacketFilterPeer;
import com.pelsavio.ds.network.db.HostPayloadFilter2;
import com.pelsavio.ds.network.db.MACList;
import com.pelsavio.ds.network.db.NetworkActiveHostError;
import com.pelsavio.ds.network.db.NetworkHost;
import com.pelsavio.ds.network.db.NetworkHostPeer;
import com.pelsavio.ds.network.db.NetworkSelectionUtilities;
import com.pelsavio.ds.network.db.NetworkSystemEvents;
import com.pelsavio.ds.network.db.PacketError;
import com.pelsavio.ds.network.db.PacketFilter;
import com.pelsavio.ds.network.db.PacketFilterOverride;
import com.pelsavio.ds.network.db.PacketFilterPeer;
import com.pelsavio.ds.network.db.PacketFilterTenantHostUsage;
import com.pelsavio.ds.network.db.PacketLogAgentEventIdentifierUpdater;
import com.pelsavio.ds.network.db.PacketLogData;
import com.pelsavio.ds.network.db.PacketLogPeer;
import com.pelsavio.ds.network.db.PayloadFilter2;
import com.pelsavio.ds.network.db.PayloadFilter2Metadata;
import com.pelsavio.ds.network.db.PayloadFilter2MetadataOverride;
import com.pelsavio.ds.network.db.PayloadFilter2MetadataPeer;
import com.pelsavio.ds.network.db.PayloadFilter2Override;
import com.pelsavio.ds.network.db.PayloadFilter2Peer;
import com.pelsavio.ds.network.db.PayloadFilter2TenantHostUsage;
import com.pelsavio.ds.network.db.PayloadLogAgentEventIdentifierUpdater;
import com.pelsavio.ds.network.db.PayloadLogPeer;
import com.pelsavio.ds.network.db.RuleContext;
import com.pelsavio.ds.network.db.SSLCredential;
import com.pelsavio.ds.network.db.SSLHostConfiguration;
import com.pelsavio.ds.network.db.SSLHostConfigurationHostInterface;
import com.pelsavio.ds.network.db.SecurityProfileConnectionType;
import com.pelsavio.ds.network.db.SecurityProfileConnectionTypeInterfaceType;
import com.pelsavio.ds.network.db.SecurityProfileConnectionTypePortOverride;
import com.pelsavio.ds.network.db.SecurityProfilePacketFilter;
import com.pelsavio.ds.network.db.SecurityProfilePacketFilterInterfaceType;
import com.pelsavio.ds.network.db.SecurityProfilePacketFilterPeer;
import com.pelsavio.ds.network.db.SecurityProfilePayloadFilter2;
import com.pelsavio.ds.network.db.SecurityProfilePayloadFilter2InterfaceType;
import com.pelsavio.ds.network.db.SecurityProfileStatefulFilter;
import com.pelsavio.ds.network.db.StatefulFilter;
import com.pelsavio.ds.network.db.VulnerabilityPayloadFilter2;
import com.pelsavio.ds.network.db.settings.DeepPacketInspectionSettingEditable;
import com.pelsavio.ds.network.db.settings.DeepPacketInspectionSettingHidden;
import com.pelsavio.ds.network.db.settings.FirewallSettingEditable;
import com.pelsavio.ds.network.db.settings.FirewallSettingHidden;
import com.pelsavio.ds.network.db.settings.NetworkSettingEditable;
import com.pelsavio.ds.network.db.settings.NetworkSettingHidden;
import com.pelsavio.ds.network.db.settings.NetworkTabContexts;
import com.pelsavio.ds.network.db.settings.NetworkTabEngineAdvanced;
import com.pelsavio.ds.network.db.view.LightConnectionType;
import com.pelsavio.ds.network.db.view.LightPacketFilter;
import com.pelsavio.ds.network.db.view.LightPayloadFilter2;
import com.pelsavio.ds.network.detectionengine.NetworkRecommendationPlugins;
import com.pelsavio.ds.network.events.PacketLogJSONEvent;
import com.pelsavio.ds.network.events.PayloadLogJSONEvent;
import com.pelsavio.ds.network.jobs.NetworkBIFFeedback;
import com.pelsavio.ds.network.jobs.NetworkHostPostActivationCallback;
import com.pelsavio.ds.network.jobs.NetworkHostUpdaterStatusChecker;
import com.pelsavio.ds.network.jobs.PacketLogHostUpdaterGetLogs;
import com.pelsavio.ds.network.jobs.PayloadLogHostUpdaterGetLogs;
import com.pelsavio.ds.network.models.DPIVisibilityTester;
import com.pelsavio.ds.network.models.FirewallVisibilityTester;
import com.pelsavio.ds.network.models.NetworkSecurityProfileWizardPlugin;
import com.pelsavio.ds.network.models.NetworkUIExtensions;
import com.pelsavio.ds.network.models.NetworkVisibilityTester;
import com.pelsavio.ds.network.models.PacketFilterPropertiesBean;
import com.pelsavio.ds.network.models.PayloadFilter2PropertiesBean;
import com.pelsavio.ds.network.models.widgets.ApplicationTypeDetectedTreeMap;
import com.pelsavio.ds.network.models.widgets.ApplicationTypePreventedTreeMap;
import com.pelsavio.ds.network.models.widgets.PacketHistoryWidget;
import com.pelsavio.ds.network.models.widgets.PayloadLogHistoryWidget;
import com.pelsavio.ds.network.models.widgets.Top5ApplicationTypesDetectedWidget;
import com.pelsavio.ds.network.models.widgets.Top5ApplicationTypesPreventedWidget;
import com.pelsavio.ds.network.models.widgets.Top5DestinationPortsForDeniedPacketsWidget;
import com.pelsavio.ds.network.models.widgets.Top5DestinationPortsForLogOnlyPacketsWidget;
import com.pelsavio.ds.network.models.widgets.Top5HostsForDeniedPacketsWidget;
import com.pelsavio.ds.network.models.widgets.Top5HostsForLogOnlyPacketsWidget;
import com.pelsavio.ds.network.models.widgets.Top5HostsForPayloadFiltersDetectedWidget;
import com.pelsavio.ds.network.models.widgets.Top5HostsForPayloadFiltersPreventedWidget;
import com.pelsavio.ds.network.models.widgets.Top5HostsForTrafficAnalysisWidget;
import com.pelsavio.ds.network.models.widgets.Top5IPsForDeniedPacketsWidget;
import com.pelsavio.ds.network.models.widgets.Top5IPsForLogOnlyPacketsWidget;
import com.pelsavio.ds.network.models.widgets.Top5IPsForPayloadFiltersDetectedWidget;
import com.pelsavio.ds.network.models.widgets.Top5IPsForPayloadFiltersPreventedWidget;
import com.pelsavio.ds.network.models.widgets.Top5LatestPayloadFiltersDetectedWidget;
import com.pelsavio.ds.network.models.widgets.Top5LatestPayloadFiltersPreventedWidget;
import com.pelsavio.ds.network.models.widgets.Top5PacketsDeniedWidget;
import com.pelsavio.ds.network.models.widgets.Top5PacketsDetectedWidget;
import com.pelsavio.ds.network.models.widgets.Top5PayloadDetectedWidget;
import com.pelsavio.ds.network.models.widgets.Top5PayloadPreventedWidget;
import com.pelsavio.ds.network.models.widgets.Top5TrafficAnalysisWidget;
import com.pelsavio.ds.network.models.widgets.TrafficAnalysisHistoryWidget;
import com.pelsavio.ds.network.notifications.DPITICSender;
import com.pelsavio.ds.network.notifications.NetworkEventNotificationSenderFactory;
import com.pelsavio.ds.network.notifications.NetworkSnsSender;
import com.pelsavio.ds.network.notifications.nsxtagging.NSXPayloadLogTaggingSenderFactory;
import com.pelsavio.ds.network.report.NetworkAttackReportDataProvider;
import com.pelsavio.ds.network.report.NetworkForensicAuditReportDataProvider;
import com.pelsavio.ds.network.report.NetworkRecommendationReportDataProvider;
import com.pelsavio.ds.network.report.NetworkSummaryReportDataProvider;
import com.pelsavio.ds.network.report.NetworkSystemReportDataProvider;
import com.pelsavio.ds.network.upgradetasks.TCPMSSLimitSettingDefaultValueUpgradeTask;
import com.pelsavio.ds.network.util.ConnectionTypeNameProvider;
import com.pelsavio.ds.network.util.DPINameProvider;
import com.pelsavio.ds.network.util.DPISimpleNameProvider;
import com.pelsavio.ds.network.util.FirewallNameProvider;
import com.pelsavio.ds.network.util.FirewallSimpleNameProvider;
import com.pelsavio.ds.network.util.NetworkConfigurationInformationProviderHelper;
import com.pelsavio.ds.network.util.NetworkCounterForReportMappers;
import com.pelsavio.ds.network.util.NetworkCounterTracker;
import com.pelsavio.ds.network.util.NetworkCounterUtilities;
import com.pelsavio.ds.network.util.NetworkDependencyUtilities;
import com.pelsavio.ds.network.util.NetworkExampleProfileMap;
import com.pelsavio.ds.network.util.NetworkSecurityEventCounter;
import com.pelsavio.ds.network.util.NetworkSourceControl;
import com.pelsavio.ds.network.util.PacketFilterTenantHostUsageUtil;
import com.pelsavio.ds.network.util.PayloadFilter2TenantHostUsageUtil;
import com.pelsavio.ds.network.vs.NetworkIApplierFactory;
import com.pelsavio.ds.platform.api.AdministratorSettingManager;
import com.pelsavio.ds.platform.api.AlertManager;
import com.pelsavio.ds.platform.api.CounterManager;
import com.pelsavio.ds.platform.api.DashboardWidgetManager;
import com.pelsavio.ds.platform.api.DatabaseManager;
import com.pelsavio.ds.platform.api.HtmlGeneratorManager;
import com.pelsavio.ds.platform.api.ProtocolManager;
import com.pelsavio.ds.platform.api.RightsManager;
import com.pelsavio.ds.platform.api.SystemEventManager;
import com.pelsavio.ds.platform.api.SystemSettingManager;
import com.pelsavio.ds.platform.api.TaggingManager;
import com.pelsavio.ds.platform.api.UIExtensionsManager;
import com.pelsavio.ds.platform.objects.AdminSettingKey;
import com.pelsavio.ds.platform.objects.ModuleCode;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.PlatformAssetPaths;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.SystemContext;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.T0Session;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.ds.platform.objects.security.RightsGroup;
import com.pelsavio.ds.platform.objects.ui.AbstractHtmlGenerator;
import com.pelsavio.ds.platform.objects.ui.DashboardWidgetGroup;
import com.pelsavio.ds.platform.objects.ui.DashboardWidgetLayout;
import com.pelsavio.ds.platform.plugin.AbstractPlugin;
import com.pelsavio.ds.platform.plugin.Plugin;
import com.pelsavio.ds.platform.plugin.PluginContext;
import com.pelsavio.ds.platform.plugin.PluginVersion;
import com.pelsavio.manager.core.events.lasteventmanager.DateAgentEventIdentifier;
import com.pelsavio.manager.core.events.lasteventmanager.LastEventManagerFactory;
import com.pelsavio.manager.core.events.publish.EventReasonEnricher;

import java.awt.Color;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The annotation gives the plugin ID, its version and a minimum version, and the class implements
 * the AbstractPlugin hooks used here: table list, install or upgrade, full start, minimal start,
 * stop, uninstall and schema version storage. The static block at the bottom fills the settings
 * maps and the rights array when the class loads, before the constructor runs.
 */
@Plugin(pluginID = "com.pelsavio.ds.network", pluginVersion = "20.0.12", minimumVersion = "20.0.198")
public class NetworkPlugin extends AbstractPlugin
{
	/**
	 * Holds the 18 rights of this module, three per object kind in create, update, delete order
	 * for packet filters, stateful filters, payload filters, connection types, MAC lists and rule
	 * contexts. It is built once in the static initializer, and both registerRights and
	 * installRights pass this same array to the rights manager.
	 */
	public static final Rights[] networkRights;
	/**
	 * Becomes true only after installedOrUpgraded commits its first transaction. The full-start
	 * callback registered in start reads it when the callback fires, so the per-tenant manager
	 * port override runs at full start only in a process where an install or upgrade has just
	 * committed.
	 */
	protected boolean afterInstall;

	/**
	 * The namespace passed to the superclass is the same one used for resources, settings and
	 * upgrade task registration elsewhere in this class.
	 */
	public NetworkPlugin()
	{
		super(NetworkPluginConstants.NAMESPACE);
		// Starts false, so a plain restart with no install or upgrade in this process skips
		// CreateManagerConnectionOverrideCallback at full start.
		this.afterInstall = false;
		// Upgrade tasks go into the registries as soon as the plugin object exists, before any
		// install, upgrade or start hook is called.
		this.registerUpgradeTasks();
	}

	/**
	 * The legacy tables that updateDatabase reads and empties are listed here next to the current
	 * ones, namely CounterWatch2, HostConnectionTypePortOverride and
	 * SecurityProfileConnectionTypePortOverride. The array is a raw Class array, so it reaches the
	 * generic return type through an unchecked conversion.
	 */
	public Class<? extends PersistentObject<?>>[] getTables() {
		Class[] tables = {ConnectionType.class, ConnectionTypeOverride.class, ConnectionTypeMetadata.class,
				ConnectionTypeMetadataOverride.class, CounterWatch2.class, Counter3.class, Counter3IP.class, Counter3Port.class,
				HostConnectionType.class, HostConnectionTypePortOverride.class, HostInterfaceConnectionType.class, HostInterfaceIPPacketFilter.class, HostInterfacePacketFilter.class, HostInterfacePayloadFilter2.class, HostInterfaceStatefulFilter.class,
				HostPacketFilter.class, HostPayloadFilter2.class, MACList.class, NetworkHost.class, NetworkSecurityProfile.class, PacketError.class, PacketFilter.class,
				PacketFilterOverride.class, PacketFilterTenantHostUsage.class, PacketLogData.class, PayloadFilter2.class, PayloadFilter2Override.class, PayloadFilter2Metadata.class,
				PayloadFilter2MetadataOverride.class, PayloadFilter2TenantHostUsage.class, RuleContext.class, SecurityProfileConnectionType.class,
				SecurityProfileConnectionTypeInterfaceType.class, SecurityProfileConnectionTypePortOverride.class, SecurityProfilePacketFilter.class,
				SecurityProfilePacketFilterInterfaceType.class, SecurityProfilePayloadFilter2.class, SecurityProfilePayloadFilter2InterfaceType.class,
				SecurityProfileStatefulFilter.class, SSLHostConfiguration.class, SSLHostConfigurationHostInterface.class, SSLCredential.class, StatefulFilter.class, VulnerabilityPayloadFilter2.class,
				Alert2Network.class, CounterMatchNetwork.class
		};
		return tables;
	}

	/**
	 * Works in two phases. The first is a single tenant transaction holding updateDatabase and the
	 * manager port override. The second is a chain of install steps that run only after that
	 * commit, and each of them opens and closes its own connections. The freshInstall flag is not
	 * read, so fresh installs and upgrades follow the same path.
	 */
	public void installedOrUpgraded(final boolean freshInstall, Context context) throws Exception {
		TNTransaction con = null;
		T0Connection sCon = null;
		try {
			con = context.beginTransaction();

			// An exception from updateDatabase skips the commit, so afterInstall stays false and
			// none of the second-phase steps run, because the exception leaves the method after
			// the finally block.
			updateDatabase(con);

			// The T0 connection is needed only to read the ManagerNode row for this manager's
			// port. It is closed in the finally block whether or not the tenant transaction
			// commits.
			sCon = context.beginT0Connection();
			this.createManagerConnectionOverride(con, sCon);

			context.commit(con);
			// Clearing the reference after the commit means the finally block hands rollback a
			// live transaction only when an exception skipped the commit.
			con = null;
			// This is set after the commit, not before, so a failed conversion never makes the
			// full-start callback add overrides.
			this.afterInstall = true;
		} finally {
			context.rollback(con);
			context.close(sCon);
		}

		// Everything below runs outside the first transaction. initSystemSettings,
		// addAdministratorSettings, addDefaultDashboardWidgets and installDashboardWidgets log
		// their own failures, and installAlerts logs per alert type. installRights can throw
		// SQLException out of this method, and the module-code calls have no catch here.
		this.initSystemSettings(context);
		this.addAdministratorSettings(context);
		this.addDefaultDashboardWidgets(context);
		// Both module codes, DPI and FW, are installed for this context. start registers the same
		// two codes on every start.
		platform.getModuleManager().installModuleCode(NetworkPluginConstants.DPI, context);
		platform.getModuleManager().installModuleCode(NetworkPluginConstants.FW, context);
		this.installDashboardWidgets(context);
		this.installRights(context);
		this.installAlerts(context);
	}

	/**
	 * There are three independent conversions. The packet filter and alert settings conversions
	 * catch and log their own failure without rethrowing. The port override conversion rethrows,
	 * so installedOrUpgraded rolls back its partial copies. Otherwise installedOrUpgraded commits
	 * the shared transaction.
	 */
	private void updateDatabase(TNTransaction con) throws SQLException {
		try {
			// Only filters stored with Type 2 are selected, and each one is checked again before
			// conversion. For each filter, its host-interface IP, host-interface, host and
			// security-profile assignment rows are deleted first. Then the type changes to 1 and
			// the filter is saved, all in the caller's transaction.
			List<PacketFilter> packetfilters = PacketFilterPeer.doSelect(new Criteria().where("Type", 2), con);

			for (PacketFilter packetfilter : packetfilters) {
				if (packetfilter.getType() == 2) {
					this.log.debug("Packet filter " + packetfilter.getName() + " was a trigger, converting...");

					// All four deletes match on the same PacketFilterID, so the filter row itself
					// stays while every assignment of it to interfaces, hosts and profiles is
					// removed.
					HostInterfaceIPPacketFilterPeer.doDelete(new Where("PacketFilterID", packetfilter.getPacketFilterID()), con);
					HostInterfacePacketFilterPeer.doDelete(new Where("PacketFilterID", packetfilter.getPacketFilterID()), con);
					HostPacketFilterPeer.doDelete(new Where("PacketFilterID", packetfilter.getPacketFilterID()), con);
					SecurityProfilePacketFilterPeer.doDelete(new Where("PacketFilterID", packetfilter.getPacketFilterID()), con);

					packetfilter.setType(1);
					packetfilter.save(con);
				}
			}
		} catch (Exception ex) {
			this.log.error("Error converting old packet filters", ex);
		}

		try {
			// Each host-level legacy override becomes a ConnectionTypeOverride with HostID set and
			// SecurityProfileID null. OverridePorts is forced to true, and port type, ports and
			// port list ID are copied unchanged.
			List<HostConnectionTypePortOverride> hos = DeprecatedSupportPeer.doHostConnectionTypePortOverrideSelect(new Criteria(), con);

			for (HostConnectionTypePortOverride ho : hos) {
				ConnectionTypeOverride o = new ConnectionTypeOverride();
				o.setConnectionTypeID(ho.getConnectionTypeID());
				o.setHostID(ho.getHostID());
				o.setSecurityProfileID(null);
				o.setOverridePorts(true);
				o.setPortType(ho.getPortType());
				o.setPorts(ho.getPorts());
				o.setPortListID(ho.getPortListID());
				o.save(con);
			}

			// The security-profile legacy overrides follow the same mapping in the other
			// direction: HostID null, SecurityProfileID copied and OverridePorts true.
			List<SecurityProfileConnectionTypePortOverride> sos = DeprecatedSupportPeer.doSecurityProfileConnectionTypePortOverrideSelect(new Criteria(), con);

			for (SecurityProfileConnectionTypePortOverride so : sos) {
				ConnectionTypeOverride o = new ConnectionTypeOverride();
				o.setConnectionTypeID(so.getConnectionTypeID());
				o.setHostID(null);
				o.setSecurityProfileID(so.getSecurityProfileID());
				o.setOverridePorts(true);
				o.setPortType(so.getPortType());
				o.setPorts(so.getPorts());
				o.setPortListID(so.getPortListID());
				o.save(con);
			}

			// The legacy rows are deleted only after every row has been copied, and only if the
			// select found any. If saving a copy throws, the catch rethrows before the delete,
			// so the legacy data stays and the saved copies are rolled back.
			if (hos.size() > 0) {
				PersistentPeer.doDelete(HostConnectionTypePortOverride.TABLE_NAME, null, con);
			}

			if (sos.size() > 0) {
				PersistentPeer.doDelete(SecurityProfileConnectionTypePortOverride.TABLE_NAME, null, con);
			}
		} catch (Exception ex) {
			this.log.error("Error converting port overrides", ex);
			throw new SQLException("Error converting port overrides", ex);
		}

		try {
			// Each legacy CounterWatch2 row turns into an alert flag. With no host and no profile
			// the flag goes on the filter itself; otherwise a per-host or per-profile override row
			// carries it. For example, a row with PacketFilterID 7 and HostID 12 becomes a
			// PacketFilterOverride for host 12 and filter 7 with Alert true.
			List<CounterWatch2> cws = DeprecatedSupportPeer.doCounterWatch2Select(new Criteria(), con);

			for (CounterWatch2 cw : cws) {
				// The packet filter ID is checked first, so a row holding both IDs converts only
				// its packet filter. A row holding neither is skipped, yet it is still removed
				// when the whole table is emptied below.
				if (cw.getPacketFilterID() != null) {
					if (cw.getHostID() == null && cw.getSecurityProfileID() == null) {
						// A global watch sets the alert flag directly on the shared filter row,
						// which changes it for every host and profile that has no override of its
						// own.
						PacketFilter pf = PacketFilterPeer.retrieveByPK(cw.getPacketFilterID(), con);
						pf.setAlert(true);
						pf.save(con);
					} else {
						PacketFilterOverride o = new PacketFilterOverride();
						o.setHostID(cw.getHostID());
						o.setSecurityProfileID(cw.getSecurityProfileID());
						o.setPacketFilterID(cw.getPacketFilterID());
						o.setAlert(true);
						o.save(con);
					}
				} else if (cw.getPayloadFilter2ID() != null) {
					if (cw.getHostID() == null && cw.getSecurityProfileID() == null) {
						PayloadFilter2 pf2 = PayloadFilter2Peer.retrieveByPK(cw.getPayloadFilter2ID(), con);
						pf2.setAlert(true);
						pf2.save(con);
					} else {
						PayloadFilter2Override pf2o = new PayloadFilter2Override();
						pf2o.setHostID(cw.getHostID());
						pf2o.setSecurityProfileID(cw.getSecurityProfileID());
						pf2o.setPayloadFilter2ID(cw.getPayloadFilter2ID());
						pf2o.setAlert(true);
						pf2o.save(con);
					}
				}
			}

			if (cws.size() > 0) {
				// The table is emptied by its literal name, and only when the select returned
				// rows. If a save fails midway, the exception is logged and the delete is skipped,
				// while the rows already saved stay in the caller's transaction and are committed
				// with it.
				PersistentPeer.doDelete("counterwatch2s", null, con);
			}
		} catch (Exception ex) {
			this.log.error("Error converting alert settings overrides", ex);
		}
	}

	/**
	 * Adds at most one port override. It reads the current manager node through the T0 session,
	 * then looks up one connection type and one security profile by fixed TBUIDs in the tenant. If
	 * both exist exactly once and that pair has no port override yet, it saves a profile-level
	 * override whose ports string is the manager's port. Because of that check, calls from
	 * install, from the full-start callback and from postTenantCreation do not stack duplicates.
	 */
	protected void createManagerConnectionOverride(TNSession con, T0Session rootCon) throws SQLException {
		ManagerNode manager = ManagerNodePeer.retrieveByPK(ManagerGlobals.getManagerNodeID(), rootCon);

		Criteria crit = new Criteria();
		crit.where("TBUID", "6AA9EA3B-36B2-EA17-4827-CAA8A8ABB6AF");
		List<ConnectionType> connectionTypes = ConnectionTypePeer.doSelect(crit, con);
		crit = new Criteria();
		crit.where("TBUID", "0CDDFFC1-5B9D-B8EE-E291-1654225FCDA2");
		List<SecurityProfile> securityProfiles = SecurityProfilePeer.doSelectNoExtensions(crit, con);
		// Both lookups must return exactly one row. A missing row or a duplicate TBUID match both
		// fall through to the info log, and nothing is saved.
		if (connectionTypes.size() == 1 && securityProfiles.size() == 1) {
			crit = new Criteria();
			Where whereForProfile = new Where("SecurityProfileID", securityProfiles.get(0).getSecurityProfileID());
			crit = new Criteria();
			Where whereForConnectionType = new Where("ConnectionTypeID", connectionTypes.get(0).getConnectionTypeID());
			Where whereForProfileAndConnectionType = new Where(whereForProfile, Where.AND, whereForConnectionType);
			crit = new Criteria();
			Where whereForPorts = new Where("OverridePorts", true);
			// The existence check matches profile, connection type and OverridePorts true
			// together. An override for the same pair that changes only metadata or
			// recommendations mode does not block adding the port override.
			Where whereFinal = new Where(whereForProfileAndConnectionType, Where.AND, whereForPorts);
			List<ConnectionTypeOverride> existingOverrides = ConnectionTypeOverridePeer.doSelect(new Criteria(whereFinal), con);
			if (existingOverrides.size() > 0) {
				this.log.info(
						"Not adding 4119 override for DSM profile.  A port override for Web Server Common already exists for this profile.");
			} else {
				Integer connectionTypeID = connectionTypes.get(0).getConnectionTypeID();
				Integer securityProfileID = securityProfiles.get(0).getSecurityProfileID();
				// The port number becomes the ports string. For example, a manager port of 8443
				// gives the string "8443".
				String portQuickList = String.valueOf(manager.getManagerPort());
				ConnectionTypeOverride override = new ConnectionTypeOverride();
				override.setConnectionTypeID(connectionTypeID);
				// A null HostID with a SecurityProfileID set makes this a policy-level override,
				// the same shape updateDatabase builds from legacy profile rows.
				override.setHostID(null);
				override.setSecurityProfileID(securityProfileID);
				override.setOverridePorts(true);
				// Port type 1 goes with an explicit ports string and a null port list ID.
				// ConnectionTypeOverrideCallback pairs type 1 with ports strings and type 3 with
				// port list IDs in the same way.
				override.setPortType(1);
				override.setPorts(portQuickList);
				override.setPortListID(null);
				override.save(con);
				this.log.info("Added 4119 port override for Web Server common for the DSM profile.");
			}
		} else {
			this.log.info(
					"Not adding 4119 override for DSM profile since either no DSM profile or no Web Server Common Application type were found.");
		}

	}

	public void start() throws SQLException, Exception {
		// The plugin context is captured once and handed to every menu handler and override
		// provider registered below.
		PluginContext pc = this.getPluginContext();
		this.log.info("Network Plugin Starting (" + this.getPluginContext().getID() + " " + this.getPluginContext().getVersion() + ")");
		this.platform.getModuleManager().registerModuleCode(NetworkPluginConstants.DPI);
		this.platform.getModuleManager().registerModuleCode(NetworkPluginConstants.FW);
		// The lambda runs later, at full startup, not at this point. It reads afterInstall at that
		// moment. The connection type conversion is queued for every tenant on every full start,
		// while the manager port override is queued only when an install or upgrade committed in
		// this process.
		this.platform.getStartupManager().registerFullStartCallback(() -> {
			this.log.info("At full start up callback of NetworkPlugin, afterInstall = " + String.valueOf(this.afterInstall));
			Tenants.callbackForAllTenants(new NetworkPlugin.ConnectionTypeOverrideCallback(), true, false);
			if (this.afterInstall) {
				Tenants.callbackForAllTenants(new NetworkPlugin.CreateManagerConnectionOverrideCallback(), true, false);
			}

		});
		// Two extension API packages are registered under fixed names, one for the firewall and
		// one for intrusion prevention.
		this.platform.getExtensionAPIManager().registerApiPackage(new APIPackage("firewall"));
		this.platform.getExtensionAPIManager().registerApiPackage(new APIPackage("intrusionprevention"));
		// The private helpers below register settings, persistence classes, widgets, rights,
		// alerts, active host errors, event viewers, counters and tagging. The rights and widget
		// helpers use the plugin context and the resources it provides.
		this.registerSystemSettings();
		this.registerPersistentObjects();
		NetworkSystemEvents.registerSystemEvents(this.platform.getSystemEventManager());
		NetworkSystemEvents.registerSystemEventViewers();
		NetworkSystemEvents.registerActiveHostErrors(this.platform.getSystemEventManager());
		this.registerDashboardWidgets();
		this.registerRights();
		this.registerAlerts();
		this.registerActiveHostErrors();
		this.registerSystemEventViewers();
		this.registerCounterInformation();
		this.registerTagging();
		NetworkRecommendationPlugins.registerPlugins(this.platform.getRecommendationsManager());
		this.platform.getHostManager().registerHostPlugin(new NetworkHostPlugin());
		this.platform.getHostManager().registerSecurityProfilePlugin(new NetworkSecurityProfilePlugin());
		this.platform.getHostManager().registerHostPeerPlugin(new NetworkHostPeer.NetworkHostPeerPlugin());
		this.platform.getHostManager().registerConfigurationInformationProviderHelper(new NetworkConfigurationInformationProviderHelper());
		this.platform.getHostManager().registerSecurityProfileDuplicateCallback(new NetworkSecurityProfileDuplicateCallback());
		// The anonymous factory builds a new NetworkSecurityProfileWizardPlugin on each
		// createPlugin call, so no wizard state is shared between calls.
		this.platform.getHostManager().registerSecurityProfileWizardFactory(new SecurityProfileWizardBean.SecurityProfileWizardFactory() {
			public SecurityProfileSaveCommand.SecurityProfileWizardPlugin createPlugin() {
				return new NetworkSecurityProfileWizardPlugin();
			}
		});
		this.platform.getHostManager().registerTenantHostUsageExtension(new PacketFilterTenantHostUsageUtil());
		this.platform.getHostManager().registerTenantHostUsageExtension(new PayloadFilter2TenantHostUsageUtil());
		this.platform.getHostManager().registerCombinedModeAffinity(NetworkPluginConstants.FW, FirewallSettingEditable.combinedModeAffinityFW, VirtualUtilities.AFFINITY_GROUP.NETWORK);
		this.platform.getHostManager().registerCombinedModeAffinity(NetworkPluginConstants.DPI, DeepPacketInspectionSettingEditable.combinedModeAffinityDPI, VirtualUtilities.AFFINITY_GROUP.NETWORK);
		// Each log retriever gets its own converter, and each converter gets its own unique ID
		// generator: one chain for packet logs and a separate chain for payload logs.
		this.platform.getHostUpdaterManager().registerHostLogRetriever(new PacketLogHostUpdaterGetLogs(new PacketLogConverter(new PacketLogUniqueIDGenerator())));
		this.platform.getHostUpdaterManager().registerHostLogRetriever(new PayloadLogHostUpdaterGetLogs(new PayloadLogConverter(new PayloadLogUniqueIDGenerator())));
		this.platform.getHostUpdaterManager().registerHostStatusChecker(new NetworkHostUpdaterStatusChecker());
		this.platform.getHostUpdaterManager().registerHostPostActivationCallback(new NetworkHostPostActivationCallback());
		// The event notification factory is keyed by "PNP", the same key used in the syslog
		// setting and recognised as a suffix by the setting audit plugin.
		this.platform.getNotificationManager().registerEventNotificationFactory("PNP", new NetworkEventNotificationSenderFactory());
		this.platform.getNotificationManager().registerNotificationSenderFactory(new NetworkSnsSender.NetworkSnsSenderFactory());
		this.platform.getNotificationManager().registerNotificationSenderFactory(new DPITICSender.DPITICSenderFactory());
		this.platform.getDemoDataManager().registerDemoDataProvider(new NetworkDemoDataProvider());
		this.platform.getSystemInformationManager().registerSystemInformationHandler(new NetworkSystemInformationHandler(this.platform.getSystemInformationManager()));
		this.platform.getDiagnosticsManager().registerDiagnostic(new NetworkDiagnostics());
		// Each menu handler is built with the same plugin context, and firewall and DPI handlers
		// are registered separately for module, rules, other, events and lists menus.
		this.platform.getMenuManager().registerModuleMenuHandler(new FirewallMenuHandler(pc));
		this.platform.getMenuManager().registerModuleMenuHandler(new DPIMenuHandler(pc));
		this.platform.getMenuManager().registerCommonRulesMenuHandler(new FirewallRulesMenuHandler(pc));
		this.platform.getMenuManager().registerCommonOtherMenuHandler(new FirewallOtherMenuHandler(pc));
		this.platform.getMenuManager().registerEventsMenuHandler(new FirewallEventsMenuHandler(pc));
		this.platform.getMenuManager().registerCommonRulesMenuHandler(new DPIRulesMenuHandler(pc));
		this.platform.getMenuManager().registerEventsMenuHandler(new DPIEventsMenuHandler(pc));
		this.platform.getMenuManager().registerCommonListsMenuHandler(new NetworkListsMenuHandler(pc));
		this.platform.getMenuManager().registerCommonOtherMenuHandler(new NetworkOtherMenuHandler(pc));
		this.platform.getUIExtensionsManager().registerOverrideProvider(new FirewallOverrideProvider(pc));
		this.platform.getUIExtensionsManager().registerOverrideProvider(new DPIOverrideProvider(pc));
		this.platform.getUIExtensionsManager().registerHelpVisibilityProvider(new NetworkHelpVisibilityProvider());
		this.platform.getSourceControlManager().registerPlugin(new NetworkSourceControl());
		// DPI gets the apply-latest-rule feature. The firewall features use
		// NetworkVisibilityTester for interfaces and schedules and FirewallVisibilityTester for
		// port scan, fast path driver and port lists. DPI port lists use DPIVisibilityTester.
		this.platform.getFeatureManager().componentUpdateApplyLatestRuleEnable(NetworkPluginConstants.DPI);
		this.platform.getFeatureManager().interfacesBeanEnable(NetworkPluginConstants.FW, NetworkVisibilityTester.getInstance());
		this.platform.getFeatureManager().portScanEnable(NetworkPluginConstants.FW, FirewallVisibilityTester.getInstance());
		this.platform.getFeatureManager().fastPathDriverEnable(NetworkPluginConstants.FW, FirewallVisibilityTester.getInstance());
		this.platform.getFeatureManager().portListEnable(NetworkPluginConstants.FW, FirewallVisibilityTester.getInstance());
		this.platform.getFeatureManager().portListEnable(NetworkPluginConstants.DPI, DPIVisibilityTester.getInstance());
		this.platform.getFeatureManager().schedulesEnable(NetworkPluginConstants.FW, NetworkVisibilityTester.getInstance());
		this.platform.getFeatureManager().registerFeatureSummaryProvider(new FirewallFeatureSummaryHandler());
		this.platform.getFeatureManager().registerFeatureSummaryProvider(new DPIFeatureSummaryHandler());
		this.platform.getExampleProfileMapManager().registerPlugin(new NetworkExampleProfileMap());
		this.platform.getDependenciesManager().registerDependencyProvider("dpi", new NetworkDependencyUtilities.DPIDependencyProvider());
		this.platform.getDatabaseManager().registerSecurityEventCounter(new NetworkSecurityEventCounter());
		this.platform.getReportDataManager().registerReportDataProviderFactory(new NetworkRecommendationReportDataProvider.NetworkRecommendationReportDataProviderFactory());
		this.platform.getReportDataManager().registerReportDataProviderFactory(new NetworkSystemReportDataProvider.NetworkSystemReportDataProviderFactory());
		this.platform.getReportDataManager().registerReportDataProviderFactory(new NetworkSummaryReportDataProvider.NetworkSummaryReportDataProviderFactory());
		this.platform.getReportDataManager().registerReportDataProviderFactory(new NetworkAttackReportDataProvider.NetworkAttackReportDataProviderFactory());
		this.platform.getReportDataManager().registerReportDataProviderFactory(new NetworkForensicAuditReportDataProvider.NetworkForensicAuditReportDataProviderFactory());
		this.platform.getProtocolManager().registerSecurityConfigurationFinalProtocolCallback(new NetworkProtocolObjectCallback());
		this.registerHtmlGenerators();
		this.registerRulesViewerHelpers();
		this.registerScripts();
		this.registerProtocol();
		this.registerRansomwareWidgetDPI();
		NetworkUIExtensions.addHostsExtensions(this.getPluginContext(), this.platform.getHostManager());
		NetworkUIExtensions.registerIPListReferenceFinders(this.platform.getUIExtensionsManager());
		NetworkUIExtensions.registerPortListReferenceFinders(this.platform.getUIExtensionsManager());
		NetworkUIExtensions.registerScheduleReferenceFinders(this.platform.getUIExtensionsManager());
		NetworkUIExtensions.registerImportWizardProviders(this.platform.getUIExtensionsManager());
		this.platform.getSecurityUpdateApplierManager().registerApplierFactory(new NetworkIApplierFactory());
		this.platform.getSecurityUpdateApplierManager().registerVSURevertDetectOnlyCallbacks(new NetworkVSURevertDetectOnlyCallback());
		// This is the third notification sender factory registered in start, after the SNS and
		// DPITIC factories.
		this.platform.getNotificationManager().registerNotificationSenderFactory(new NSXPayloadLogTaggingSenderFactory());
		BIFFeedbackJob.registerBIFCallback(this.platform.getNamespace(), new NetworkBIFFeedback());
		// The simple name providers are keyed by the event type string. stop deregisters them with
		// the same keys, because platform.deregisterAll does not reach this static registry.
		EventReasonEnricher.registerSimpleNameProvider(EventType.PAYLOADLOG.toString(), new DPISimpleNameProvider());
		EventReasonEnricher.registerSimpleNameProvider(EventType.PACKETLOG.toString(), new FirewallSimpleNameProvider());
		registerLastEventManagerObjects();
	}

	/**
	 * Registers, for payload logs and then for packet logs, a factory that builds
	 * DateAgentEventIdentifier through a constructor reference and an updater specific to that log
	 * type. Both start and startMinimal call it, and stop unregisters the same four entries.
	 */
	public static void registerLastEventManagerObjects() {
		LastEventManagerFactory.registerAgentEventIdentifierFactory(EventType.PAYLOADLOG,
				DateAgentEventIdentifier::new);
		LastEventManagerFactory.registerAgentEventIdentifierUpdater(EventType.PAYLOADLOG,
				new PayloadLogAgentEventIdentifierUpdater());
		LastEventManagerFactory.registerAgentEventIdentifierFactory(EventType.PACKETLOG,
				DateAgentEventIdentifier::new);
		LastEventManagerFactory.registerAgentEventIdentifierUpdater(EventType.PACKETLOG,
				new PacketLogAgentEventIdentifierUpdater());
	}

	/**
	 * Registers a subset of what start registers: persistence classes, diagnostics and the
	 * firewall and DPI event resetters, which only this method registers. Tagging and the SNS
	 * sender are added only when level is 10 or more. For example, level 9 skips them and level 10
	 * includes them. The last event manager objects are registered at every level.
	 */
	public void startMinimal(int level) throws SQLException, Exception {
		this.log.debug("Performing minimal startup of firewall & DPI plugin");
		this.registerPersistentObjects();
		this.platform.getDiagnosticsManager().registerDiagnostic(new NetworkDiagnostics());
		this.platform.getCommandLineManager().registerEventResetter(new FirewallEventResetter());
		this.platform.getCommandLineManager().registerEventResetter(new DpiEventResetter());
		if (level >= 10) {
			this.registerTagging();
			this.platform.getNotificationManager().registerNotificationSenderFactory(new NetworkSnsSender.NetworkSnsSenderFactory());
		}
		registerLastEventManagerObjects();
	}

	/**
	 * Registers the SCCP factory, the exporter and importer, and two SSL credential response
	 * factories with the protocol manager. start calls it after the HTML generators, rules viewer
	 * helpers and scripts are registered.
	 */
	public void registerProtocol() throws Exception {
		ProtocolManager pm = this.platform.getProtocolManager();
		pm.registerSCCPFactory(new NetworkSCCPFactory());
		pm.registerExporterImporter(new NetworkExporterImporter());
		pm.registerResponseFactory(new SetSSLCredentialResponseFactory());
		pm.registerResponseFactory(new GetSSLCredentialInfoResponseFactory());
	}

	/**
	 * Passes the six settings maps for firewall, DPI and shared network settings, editable and
	 * hidden, to the platform in one call. The static initializer hands the same six maps to
	 * SystemSettingEditable and SystemSettingHidden. An SQLException is logged and not rethrown,
	 * so the install continues, and the connection is closed in every case.
	 */
	private void initSystemSettings(Context context) {
		TNConnection con = null;

		try {
			con = context.beginConnection();
			SystemSettingManager.initSystemSettings(con, new Map[] {FirewallSettingEditable.settingsMap, FirewallSettingHidden.settingsMap, DeepPacketInspectionSettingEditable.settingsMap, DeepPacketInspectionSettingHidden.settingsMap, NetworkSettingEditable.settingsMap, NetworkSettingHidden.settingsMap});
		} catch (SQLException ex) {
			this.log.error("Could not initialize System Settings", ex);
		} finally {
			context.close(con);
		}

	}

	/**
	 * Purge and rank settings are registered per module code. Firewall ranks share one fieldset
	 * resource and DPI ranks another. The syslog setting covers both module codes under the "PNP"
	 * key and names its own configuration and rate settings.
	 */
	private void registerSystemSettings() {
		SystemSettingManager manager = this.platform.getSystemSettingManager();
		manager.registerPurgeSetting(NetworkPluginConstants.FW, FirewallSettingEditable.automaticallyDeleteFirewallEventsOlderThanMinutes);
		manager.registerPurgeSetting(NetworkPluginConstants.DPI, DeepPacketInspectionSettingEditable.automaticallyDeleteDPIEventsOlderThanMinutes);
		Resource firewallFieldset = new Resource(NetworkPluginConstants.NAMESPACE, "settings.fieldset.packetFilterRanking");
		manager.registerRankSetting(NetworkPluginConstants.FW, firewallFieldset, FirewallSettingEditable.packetFilterDenyRank);
		manager.registerRankSetting(NetworkPluginConstants.FW, firewallFieldset, FirewallSettingEditable.packetFilterLogOnlyRank);
		manager.registerRankSetting(NetworkPluginConstants.FW, firewallFieldset, FirewallSettingEditable.packetFilterRejectionRank);
		Resource deepPacketInspectionFieldset = new Resource(NetworkPluginConstants.NAMESPACE, "settings.fieldset.payloadFilterRanking");
		manager.registerRankSetting(NetworkPluginConstants.DPI, deepPacketInspectionFieldset, DeepPacketInspectionSettingEditable.payloadFilterCriticalRank);
		manager.registerRankSetting(NetworkPluginConstants.DPI, deepPacketInspectionFieldset, DeepPacketInspectionSettingEditable.payloadFilterHighRank);
		manager.registerRankSetting(NetworkPluginConstants.DPI, deepPacketInspectionFieldset, DeepPacketInspectionSettingEditable.payloadFilterMediumRank);
		manager.registerRankSetting(NetworkPluginConstants.DPI, deepPacketInspectionFieldset, DeepPacketInspectionSettingEditable.payloadFilterLowRank);
		manager.registerRankSetting(NetworkPluginConstants.DPI, deepPacketInspectionFieldset, DeepPacketInspectionSettingEditable.payloadFilterErrorRank);
		manager.registerSyslogSetting(new AdvancedSettingPlugin.SyslogSetting(new ModuleCode[] {NetworkPluginConstants.FW, NetworkPluginConstants.DPI}, new int[] {0, 2, 3}, "PNP", "pnp", NetworkSettingEditable.syslogConfigurationID, NetworkSettingEditable.generatedEventsPerMinute));
		manager.registerGlobalTabSetting(new NetworkTabContexts());
		manager.registerAdvancedTabSetting(new NetworkTabEngineAdvanced());
		manager.registerSettingFilter(new SettingFilter(NetworkPluginConstants.FW) {
			public String[] getInclude() {
				// Sizes the include list as module settings, plus three keys per attack, plus one
				// slot for networkControlState. For example, 10 module settings and an
				// ATTACK_LIMIT of 4 give 10 + 12 + 1 = 23 entries, with n reaching 22 for the last
				// slot.
				String[] array = new String[FirewallSettingEditable.FIREWALL_MODULE_SETTINGS.length + FirewallSettingEditable.ATTACK_LIMIT * 3 + 1];
				int n = 0;

				int i;
				for(i = 0; i < FirewallSettingEditable.FIREWALL_MODULE_SETTINGS.length; ++i) {
					array[n++] = FirewallSettingEditable.FIREWALL_MODULE_SETTINGS[i].getKey();
				}

				// Each attack index adds its enabled, notify and block keys in that order, so the
				// keys of one attack stay next to each other.
				for(i = 0; i < FirewallSettingEditable.ATTACK_LIMIT; ++i) {
					array[n++] = FirewallSettingEditable.attackEnabled[i].getKey();
					array[n++] = FirewallSettingEditable.attackNotify[i].getKey();
					array[n++] = FirewallSettingEditable.attackBlock[i].getKey();
				}

				// The last slot is written with n and not n++, which exactly fills the extra slot
				// reserved in the size calculation.
				array[n] = FirewallSettingEditable.networkControlState.getKey();
				return array;
			}
		});
		manager.registerSettingFilter(new SettingFilter(NetworkPluginConstants.DPI) {
			public String[] getInclude() {
				// The DPI list holds the module settings plus one slot for
				// vulnerabilityShieldState. For example, 5 module settings give an array of 6.
				String[] array = new String[DeepPacketInspectionSettingEditable.DPI_MODULE_SETTINGS.length + 1];
				int n = 0;

				for(int i = 0; i < DeepPacketInspectionSettingEditable.DPI_MODULE_SETTINGS.length; ++i) {
					array[n++] = DeepPacketInspectionSettingEditable.DPI_MODULE_SETTINGS[i].getKey();
				}

				array[n] = DeepPacketInspectionSettingEditable.vulnerabilityShieldState.getKey();
				return array;
			}
		});
		// Claims only setting keys that end in "PNP". Such keys are visible when either the
		// firewall or the DPI module is visible, and any other key passed in reports visible.
		manager.registerSettingAuditPlugin(new AdvancedSettingPlugin.SettingAuditPlugin() {
			public boolean isRecognized(String uniqueKey) {
				return uniqueKey.endsWith("PNP");
			}

			public boolean isVisible(String uniqueKey, boolean hideUnlicensedModulesAuditDesc, ILimitedContext context) {
				return uniqueKey.endsWith("PNP") ? ManagerGlobals.isVisible(NetworkPluginConstants.FW, hideUnlicensedModulesAuditDesc, context) || ManagerGlobals.isVisible(NetworkPluginConstants.DPI, hideUnlicensedModulesAuditDesc, context) : true;
			}
		});
	}

	private void registerSystemEventViewers() {
		String fwEventName = "PacketLog";
		String ipsEventName = "PayloadLog";
		// Viewers are registered under event name strings and under filter classes. The two JSON
		// event classes are then tied to the same "PacketLog" and "PayloadLog" names, so those
		// events reach the viewers registered here.
		SystemEventManager manager = this.platform.getSystemEventManager();
		manager.registerViewer("PacketLog", new NetworkSystemEventViewers.PacketLogViewer());
		manager.registerViewer("PayloadLog", new NetworkSystemEventViewers.PayloadLogViewer());
		manager.registerViewer(PacketFilter.class, new NetworkSystemEventViewers.PacketFilterViewer());
		manager.registerViewer(PayloadFilter2.class, new NetworkSystemEventViewers.PayloadFilter2Viewer());
		manager.registerViewer(StatefulFilter.class, new NetworkSystemEventViewers.StatefulFilterViewer());
		manager.registerViewer(MACList.class, new NetworkSystemEventViewers.MACListViewer());
		manager.registerViewer(ConnectionType.class, new NetworkSystemEventViewers.ConnectionTypeViewer());
		SystemEventPeer.registerTargetTypeException(PacketLogJSONEvent.class, "PacketLog");
		SystemEventPeer.registerTargetTypeException(PayloadLogJSONEvent.class, "PayloadLog");
	}

	/**
	 * The boolean passed with each class is true only for ConnectionType, MACList, PacketFilter,
	 * PayloadFilter2, RuleContext and StatefulFilter. The three counter tables go through
	 * registerCounterClass instead, and the purger is registered last. Both start and startMinimal
	 * call this method.
	 */
	private void registerPersistentObjects() {
		DatabaseManager databaseManager = this.platform.getDatabaseManager();
		databaseManager.registerPersistentObjectClass(ConnectionType.class, true);
		databaseManager.registerPersistentObjectClass(ConnectionTypeOverride.class, false);
		databaseManager.registerPersistentObjectClass(ConnectionTypeMetadata.class, false);
		databaseManager.registerPersistentObjectClass(ConnectionTypeMetadataOverride.class, false);
		databaseManager.registerCounterClass(Counter3.class);
		databaseManager.registerCounterClass(Counter3IP.class);
		databaseManager.registerCounterClass(Counter3Port.class);
		databaseManager.registerPersistentObjectClass(CounterWatch2.class, false);
		databaseManager.registerPersistentObjectClass(HostConnectionType.class, false);
		databaseManager.registerPersistentObjectClass(HostConnectionTypePortOverride.class, false);
		databaseManager.registerPersistentObjectClass(HostInterfaceConnectionType.class, false);
		databaseManager.registerPersistentObjectClass(HostInterfaceIPPacketFilter.class, false);
		databaseManager.registerPersistentObjectClass(HostInterfacePacketFilter.class, false);
		databaseManager.registerPersistentObjectClass(HostInterfacePayloadFilter2.class, false);
		databaseManager.registerPersistentObjectClass(HostInterfaceStatefulFilter.class, false);
		databaseManager.registerPersistentObjectClass(HostPacketFilter.class, false);
		databaseManager.registerPersistentObjectClass(HostPayloadFilter2.class, false);
		databaseManager.registerPersistentObjectClass(MACList.class, true);
		databaseManager.registerPersistentObjectClass(NetworkHost.class, false);
		databaseManager.registerPersistentObjectClass(NetworkSecurityProfile.class, false);
		databaseManager.registerPersistentObjectClass(PacketError.class, false);
		databaseManager.registerPersistentObjectClass(PacketFilter.class, true);
		databaseManager.registerPersistentObjectClass(PacketFilterOverride.class, false);
		databaseManager.registerPersistentObjectClass(PacketFilterTenantHostUsage.class, false);
		databaseManager.registerPersistentObjectClass(PayloadFilter2.class, true);
		databaseManager.registerPersistentObjectClass(PayloadFilter2Override.class, false);
		databaseManager.registerPersistentObjectClass(PayloadFilter2Metadata.class, false);
		databaseManager.registerPersistentObjectClass(PayloadFilter2MetadataOverride.class, false);
		databaseManager.registerPersistentObjectClass(PayloadFilter2TenantHostUsage.class, false);
		databaseManager.registerPersistentObjectClass(RuleContext.class, true);
		databaseManager.registerPersistentObjectClass(SecurityProfileConnectionType.class, false);
		databaseManager.registerPersistentObjectClass(SecurityProfileConnectionTypeInterfaceType.class, false);
		databaseManager.registerPersistentObjectClass(SecurityProfileConnectionTypePortOverride.class, false);
		databaseManager.registerPersistentObjectClass(SecurityProfilePacketFilter.class, false);
		databaseManager.registerPersistentObjectClass(SecurityProfilePacketFilterInterfaceType.class, false);
		databaseManager.registerPersistentObjectClass(SecurityProfilePayloadFilter2.class, false);
		databaseManager.registerPersistentObjectClass(SecurityProfilePayloadFilter2InterfaceType.class, false);
		databaseManager.registerPersistentObjectClass(SecurityProfileStatefulFilter.class, false);
		databaseManager.registerPersistentObjectClass(SSLHostConfiguration.class, false);
		databaseManager.registerPersistentObjectClass(SSLHostConfigurationHostInterface.class, false);
		databaseManager.registerPersistentObjectClass(SSLCredential.class, false);
		databaseManager.registerPersistentObjectClass(StatefulFilter.class, true);
		databaseManager.registerPersistentObjectClass(VulnerabilityPayloadFilter2.class, false);
		databaseManager.registerPersistentObjectClass(Alert2Network.class, false);
		databaseManager.registerPersistentObjectClass(CounterMatchNetwork.class, false);
		databaseManager.registerPurger(new NetworkDatabasePurger());
	}

	/**
	 * Each alert type is installed inside its own try, so one failing type is logged and the rest
	 * still install. The message says "register" even though this is the install step.
	 */
	private void installAlerts(Context context) {
		for (AlertTypeNetwork alertType : AlertTypeNetwork.allNetworkAlertTypes) {
			try {
				this.platform.getAlertTypeManager().installAlertType(alertType, context);
			} catch (Exception ex) {
				this.log.error("Unable to register alert", ex);
			}
		}

	}

	/**
	 * The data factory is registered before any alert type. As in installAlerts, a failing type is
	 * logged and does not stop the remaining ones.
	 */
	private void registerAlerts() {
		this.platform.getAlertTypeManager().registerAlertDataFactory(new AlertDataFactoryNetwork());

		for (AlertTypeNetwork alertType : AlertTypeNetwork.allNetworkAlertTypes) {
			try {
				this.platform.getAlertTypeManager().registerAlertType(alertType);
			} catch (Exception ex) {
				this.log.error("Unable to register alert", ex);
			}
		}

	}

	private void registerActiveHostErrors() {
		this.platform.getActiveHostErrorManager().registerPlugin(new NetworkActiveHostError());
		// Each mapping uses a new alert type instance. The global detect mode alert maps to two
		// error types and the payload compiler alert to three, so several active host errors can
		// raise the same alert type.
		AlertManager.registerAlertToActiveHostErrorMapping(new AlertTypePacketDriverOffline(), NetworkActiveHostError.Type.PACKET_DRIVER_OFFLINE);
		AlertManager.registerAlertToActiveHostErrorMapping(new AlertTypePayloadDriverOffline(), NetworkActiveHostError.Type.PAYLOAD_DRIVER_OFFLINE);
		AlertManager.registerAlertToActiveHostErrorMapping(new AlertTypeVirtualAgentInterfaceMismatch(), NetworkActiveHostError.Type.VIRTUAL_AGENT_INTERFACE_MISMATCH);
		AlertManager.registerAlertToActiveHostErrorMapping(new AlertTypeAgentProbeFingerprintDetected(), NetworkActiveHostError.Type.AGENT_PROBE_FINGERPRINT_DETECTED);
		AlertManager.registerAlertToActiveHostErrorMapping(new AlertTypeAgentProbeScanDetected(), NetworkActiveHostError.Type.AGENT_PROBE_SCAN_DETECTED);
		AlertManager.registerAlertToActiveHostErrorMapping(new AlertTypeAgentProbeNullDetected(), NetworkActiveHostError.Type.AGENT_PROBE_NULL_DETECTED);
		AlertManager.registerAlertToActiveHostErrorMapping(new AlertTypeAgentProbeSynfinDetected(), NetworkActiveHostError.Type.AGENT_PROBE_SYNFIN_DETECTED);
		AlertManager.registerAlertToActiveHostErrorMapping(new AlertTypeAgentProbeXmasDetected(), NetworkActiveHostError.Type.AGENT_PROBE_XMAS_DETECTED);
		AlertManager.registerAlertToActiveHostErrorMapping(new AlertTypeConnectionTypeIncompatibility(), NetworkActiveHostError.Type.CONNECTION_TYPE_PORT_LIST_INCOMPATIBILITY);
		AlertManager.registerAlertToActiveHostErrorMapping(new AlertTypeGlobalDetectModeIncompatibility(), NetworkActiveHostError.Type.AGENT_GLOBALDETECTMODE_CONFIGURATION_INCOMPATIBILITY);
		AlertManager.registerAlertToActiveHostErrorMapping(new AlertTypeGlobalDetectModeIncompatibility(), NetworkActiveHostError.Type.AGENT_GLOBALDETECTMODE_VERSION_INCOMPATIBILITY);
		AlertManager.registerAlertToActiveHostErrorMapping(new AlertTypeAgentConfigSize(), NetworkActiveHostError.Type.AGENT_CONFIG_SIZE_TOO_BIG);
		AlertManager.registerAlertToActiveHostErrorMapping(new AlertTypeAgentPayloadCompiler(), NetworkActiveHostError.Type.AGENT_PAYLOAD_COMPILER_ERROR);
		AlertManager.registerAlertToActiveHostErrorMapping(new AlertTypeAgentPayloadCompiler(), NetworkActiveHostError.Type.AGENT_PAYLOAD_COMPILE_FILTER_ERROR);
		AlertManager.registerAlertToActiveHostErrorMapping(new AlertTypeAgentPayloadCompiler(), NetworkActiveHostError.Type.AGENT_PAYLOAD_COMPILE_GENERIC_ERROR);
	}

	private void installDashboardWidgets(Context context) {
		DashboardWidgetManager widgetManager = this.platform.getDashboardWidgetManager();
		// These are the same 25 widget IDs, in the same order, that registerDashboardWidgets
		// registers. A widget ID added to one list is not added to the other automatically. A
		// failed migration is logged, and installedOrUpgraded goes on to rights and alerts.
		String[] widgetsToUpdate = new String[] {"top5DeniedPackets", "top5LogOnlyPackets", "deniedPacketHistory", "top5IPsForDeniedPackets", "top5IPsForLogOnlyPackets", "top5HostsForDeniedPackets", "top5HostsForLogOnlyPackets", "top5DestinationPortsForDeniedPackets", "top5DestinationPortsForLogOnlyPackets", "trafficAnalysisHistory", "top5TrafficAnalysis", "top5HostsForTrafficAnalysis", "top5PayloadFilters", "top5PayloadFiltersDetected", "top5LatestPayloadFilters", "top5LatestPayloadFiltersDetected", "payloadLogHistory", "top5IPsForPayloadFilters", "top5IPsForPayloadFiltersDetected", "top5HostsForPayloadFilters", "top5HostsForPayloadFiltersDetected", "top5ApplicationTypes", "top5ApplicationTypesDetected", "applicationTypeTreeMap", "applicationTypeDetectedTreeMap"};

		try {
			widgetManager.migrateDashboardSettings(widgetsToUpdate, NetworkSettingHidden.migrateDashboardSettingsToPlugin, context);
		} catch (SQLException ex) {
			this.log.error("Error while attempting to migrate dashboard settings to Plugins: ", ex);
		}

	}

	private void registerDashboardWidgets() {
		PluginContext pc = this.getPluginContext();
		DashboardWidgetManager widgetManager = this.platform.getDashboardWidgetManager();
		// Each group is registered before its widgets because each widget call needs the group it
		// returns. The group also carries the visibility tester and icon for its module.
		DashboardWidgetGroup FIREWALL_GROUP = widgetManager.registerWidgetGroup("firewallGroup", pc.getResource("all.widgetGroup.firewallGroup"), FirewallVisibilityTester.getInstance(), NetworkPluginConstants.FEATURE_ICON_FW);
		// Top-5 widgets pass 1, 1, the history widgets 2, 1 and the two tree maps 2, 2, while the
		// ID strings match the resource key suffixes and the migration list in
		// installDashboardWidgets.
		widgetManager.registerDashboardWidget("top5DeniedPackets", pc.getResource("all.widget.top5DeniedPackets"), 1, 1, FIREWALL_GROUP, Top5PacketsDeniedWidget.class);
		widgetManager.registerDashboardWidget("top5LogOnlyPackets", pc.getResource("all.widget.top5LogOnlyPackets"), 1, 1, FIREWALL_GROUP, Top5PacketsDetectedWidget.class);
		widgetManager.registerDashboardWidget("deniedPacketHistory", pc.getResource("all.widget.deniedPacketHistory"), 2, 1, FIREWALL_GROUP, PacketHistoryWidget.class);
		widgetManager.registerDashboardWidget("top5IPsForDeniedPackets", pc.getResource("all.widget.top5IPsForDeniedPackets"), 1, 1, FIREWALL_GROUP, Top5IPsForDeniedPacketsWidget.class);
		widgetManager.registerDashboardWidget("top5IPsForLogOnlyPackets", pc.getResource("all.widget.top5IPsForLogOnlyPackets"), 1, 1, FIREWALL_GROUP, Top5IPsForLogOnlyPacketsWidget.class);
		widgetManager.registerDashboardWidget("top5HostsForDeniedPackets", pc.getResource("all.widget.top5HostsForDeniedPackets"), 1, 1, FIREWALL_GROUP, Top5HostsForDeniedPacketsWidget.class);
		widgetManager.registerDashboardWidget("top5HostsForLogOnlyPackets", pc.getResource("all.widget.top5HostsForLogOnlyPackets"), 1, 1, FIREWALL_GROUP, Top5HostsForLogOnlyPacketsWidget.class);
		widgetManager.registerDashboardWidget("top5DestinationPortsForDeniedPackets", pc.getResource("all.widget.top5DestinationPortsForDeniedPackets"), 1, 1, FIREWALL_GROUP, Top5DestinationPortsForDeniedPacketsWidget.class);
		widgetManager.registerDashboardWidget("top5DestinationPortsForLogOnlyPackets", pc.getResource("all.widget.top5DestinationPortsForLogOnlyPackets"), 1, 1, FIREWALL_GROUP, Top5DestinationPortsForLogOnlyPacketsWidget.class);
		widgetManager.registerDashboardWidget("trafficAnalysisHistory", pc.getResource("all.widget.trafficAnalysisHistory"), 2, 1, FIREWALL_GROUP, TrafficAnalysisHistoryWidget.class);
		widgetManager.registerDashboardWidget("top5TrafficAnalysis", pc.getResource("all.widget.top5TrafficAnalysis"), 1, 1, FIREWALL_GROUP, Top5TrafficAnalysisWidget.class);
		widgetManager.registerDashboardWidget("top5HostsForTrafficAnalysis", pc.getResource("all.widget.top5HostsForTrafficAnalysis"), 1, 1, FIREWALL_GROUP, Top5HostsForTrafficAnalysisWidget.class);
		DashboardWidgetGroup DPI_GROUP = widgetManager.registerWidgetGroup("dPIGroup", pc.getResource("all.widgetGroup.dPIGroup"), DPIVisibilityTester.getInstance(), NetworkPluginConstants.FEATURE_ICON_DPI);
		widgetManager.registerDashboardWidget("top5PayloadFilters", pc.getResource("all.widget.top5PayloadFilters"), 1, 1, DPI_GROUP, Top5PayloadPreventedWidget.class);
		widgetManager.registerDashboardWidget("top5PayloadFiltersDetected", pc.getResource("all.widget.top5PayloadFiltersDetected"), 1, 1, DPI_GROUP, Top5PayloadDetectedWidget.class);
		widgetManager.registerDashboardWidget("top5LatestPayloadFilters", pc.getResource("all.widget.top5LatestPayloadFilters"), 1, 1, DPI_GROUP, Top5LatestPayloadFiltersPreventedWidget.class);
		widgetManager.registerDashboardWidget("top5LatestPayloadFiltersDetected", pc.getResource("all.widget.top5LatestPayloadFiltersDetected"), 1, 1, DPI_GROUP, Top5LatestPayloadFiltersDetectedWidget.class);
		widgetManager.registerDashboardWidget("payloadLogHistory", pc.getResource("all.widget.payloadLogHistory"), 2, 1, DPI_GROUP, PayloadLogHistoryWidget.class);
		widgetManager.registerDashboardWidget("top5IPsForPayloadFilters", pc.getResource("all.widget.top5IPsForPayloadFilters"), 1, 1, DPI_GROUP, Top5IPsForPayloadFiltersPreventedWidget.class);
		widgetManager.registerDashboardWidget("top5IPsForPayloadFiltersDetected", pc.getResource("all.widget.top5IPsForPayloadFiltersDetected"), 1, 1, DPI_GROUP, Top5IPsForPayloadFiltersDetectedWidget.class);
		widgetManager.registerDashboardWidget("top5HostsForPayloadFilters", pc.getResource("all.widget.top5HostsForPayloadFilters"), 1, 1, DPI_GROUP, Top5HostsForPayloadFiltersPreventedWidget.class);
		widgetManager.registerDashboardWidget("top5HostsForPayloadFiltersDetected", pc.getResource("all.widget.top5HostsForPayloadFiltersDetected"), 1, 1, DPI_GROUP, Top5HostsForPayloadFiltersDetectedWidget.class);
		widgetManager.registerDashboardWidget("top5ApplicationTypes", pc.getResource("all.widget.top5ApplicationTypes"), 1, 1, DPI_GROUP, Top5ApplicationTypesPreventedWidget.class);
		widgetManager.registerDashboardWidget("top5ApplicationTypesDetected", pc.getResource("all.widget.top5ApplicationTypesDetected"), 1, 1, DPI_GROUP, Top5ApplicationTypesDetectedWidget.class);
		widgetManager.registerDashboardWidget("applicationTypeTreeMap", pc.getResource("all.widget.applicationTypeTreeMap"), 2, 2, DPI_GROUP, ApplicationTypePreventedTreeMap.class);
		widgetManager.registerDashboardWidget("applicationTypeDetectedTreeMap", pc.getResource("all.widget.applicationTypeDetectedTreeMap"), 2, 2, DPI_GROUP, ApplicationTypeDetectedTreeMap.class);
	}

	/**
	 * Rights are migrated under the hidden migration setting before being installed. An
	 * SQLException from either call leaves installedOrUpgraded before installAlerts runs.
	 */
	private void installRights(Context context) throws SQLException {
		RightsManager rightsManager = this.platform.getRightsManager();
		RightsManager.migrateRights(networkRights, NetworkSettingHidden.migrateRightsToPlugin, context);
		rightsManager.installRights(networkRights, context);
	}

	/**
	 * Registers all 18 rights, then six groups that each bundle one kind's create, update and
	 * delete rights with an icon. Five icons come from this plugin's asset paths, and the MAC list
	 * group uses the platform list icon.
	 */
	private void registerRights() throws SQLException {
		RightsManager rightsManager = this.platform.getRightsManager();
		PluginContext pc = this.getPluginContext();
		rightsManager.registerRights(networkRights);
		RightsGroup packetFilterRightsGroup = new RightsGroup(pc.getResource("rightGroups.packetFilters"), new Rights[]{NetworkPluginConstants.PACKET_FILTER_CREATE, NetworkPluginConstants.PACKET_FILTER_UPDATE, NetworkPluginConstants.PACKET_FILTER_DELETE}, pc.getAssetPath("images/icons/firewall.svg"));
		rightsManager.registerRightsGroup(packetFilterRightsGroup);
		RightsGroup statefulFilterRightsGroup = new RightsGroup(pc.getResource("rightGroups.statefulFilters"), new Rights[]{NetworkPluginConstants.STATEFUL_FILTER_CREATE, NetworkPluginConstants.STATEFUL_FILTER_UPDATE, NetworkPluginConstants.STATEFUL_FILTER_DELETE}, pc.getAssetPath("images/icons/stateful_configuration.svg"));
		rightsManager.registerRightsGroup(statefulFilterRightsGroup);
		RightsGroup payloadFilterRightsGroup = new RightsGroup(pc.getResource("rightGroups.payloadFilters"), new Rights[]{NetworkPluginConstants.PAYLOAD_FILTER_CREATE, NetworkPluginConstants.PAYLOAD_FILTER_UPDATE, NetworkPluginConstants.PAYLOAD_FILTER_DELETE}, pc.getAssetPath("images/icons/dpi.svg"));
		rightsManager.registerRightsGroup(payloadFilterRightsGroup);
		RightsGroup connectionTypeRightsGroup = new RightsGroup(pc.getResource("rightGroups.connectionTypes"), new Rights[]{NetworkPluginConstants.CONNECTION_TYPE_CREATE, NetworkPluginConstants.CONNECTION_TYPE_UPDATE, NetworkPluginConstants.CONNECTION_TYPE_DELETE}, pc.getAssetPath("images/icons/application_type.svg"));
		rightsManager.registerRightsGroup(connectionTypeRightsGroup);
		RightsGroup macListRightsGroup = new RightsGroup(pc.getResource("rightGroups.mACLists"), new Rights[]{NetworkPluginConstants.MAC_LIST_CREATE, NetworkPluginConstants.MAC_LIST_UPDATE, NetworkPluginConstants.MAC_LIST_DELETE}, PlatformAssetPaths.ICON_LIST);
		rightsManager.registerRightsGroup(macListRightsGroup);
		RightsGroup ruleContextRightsGroup = new RightsGroup(pc.getResource("rightGroups.ruleContexts"), new Rights[]{NetworkPluginConstants.RULE_CONTEXT_CREATE, NetworkPluginConstants.RULE_CONTEXT_UPDATE, NetworkPluginConstants.RULE_CONTEXT_DELETE}, pc.getAssetPath("images/icons/contexts.svg"));
		rightsManager.registerRightsGroup(ruleContextRightsGroup);
	}

	/**
	 * Each generator handles both the full and the light class of one object kind, so links look
	 * the same either way. Each builds an anchor that calls windowOpenScreen with the plugin
	 * namespace, a screen name, the ID parameter and a window size. Only the name is HTML-encoded.
	 */
	private void registerHtmlGenerators() {
		HtmlGeneratorManager manager = this.platform.getHtmlGeneratorManager();
		AbstractHtmlGenerator htmlGenerator = new AbstractHtmlGenerator() {
			public String getLinkListOutput(Object obj, Locale locale) {
				// An object of any other type leaves the defaults, so the link carries
				// packetFilterID=null, an empty icon source and an empty name.
				Integer objID = null;
				String icon = "";
				String name = "";
				if (obj instanceof PacketFilter) {
					PacketFilter o = (PacketFilter)obj;
					objID = o.getPacketFilterID();
					icon = o.getIcon();
					name = o.getName();
				} else if (obj instanceof LightPacketFilter) {
					LightPacketFilter o = (LightPacketFilter)obj;
					objID = o.getPacketFilterID();
					icon = o.getIcon();
					name = o.getName();
				}

				// The window width comes from PacketFilterPropertiesBean for the locale and the
				// height is 710. The connection type link uses a fixed 700 by 540, and the payload
				// link uses its bean's width with a height of 705.
				return "<a href=\"javascript:void(0)\" onclick=\"windowOpenScreen('" + NetworkPluginConstants.NAMESPACE.getNamespace() + "', 'PacketFilterProperties', 'packetFilterID=" + String.valueOf(objID) + "', true, " + String.valueOf(PacketFilterPropertiesBean.getWidth(locale)) + ", " + String.valueOf(710) + ");\"><img src=\"" + icon + "\" height=\"" + Images.ICON_SIZE + "\" width=\"" + Images.ICON_SIZE + "\" class=\"img_middle\" /> " + EncodingUtilities.encodeHTML(name) + "</a>";
			}
		};
		manager.registerGenerator(PacketFilter.class, htmlGenerator);
		manager.registerGenerator(LightPacketFilter.class, htmlGenerator);
		AbstractHtmlGenerator connectionTypeHtmlGenerator = new AbstractHtmlGenerator() {
			public String getLinkListOutput(Object obj, Locale locale) {
				Integer objID = null;
				String icon = "";
				String name = "";
				if (obj instanceof ConnectionType) {
					ConnectionType o = (ConnectionType)obj;
					objID = o.getConnectionTypeID();
					icon = o.getIcon();
					name = o.getName();
				} else if (obj instanceof LightConnectionType) {
					LightConnectionType o = (LightConnectionType)obj;
					objID = o.getConnectionTypeID();
					icon = o.getIcon();
					name = o.getName();
				}

				return "<a href=\"javascript:void(0)\" onclick=\"windowOpenScreen('" + NetworkPluginConstants.NAMESPACE.getNamespace() + "', 'ConnectionTypeProperties', 'connectionTypeID=" + String.valueOf(objID) + "', true, " + String.valueOf(700) + ", " + String.valueOf(540) + ");\"><img src=\"" + icon + "\" height=\"" + Images.ICON_SIZE + "\" width=\"" + Images.ICON_SIZE + "\" class=\"img_middle\" /> " + EncodingUtilities.encodeHTML(name) + "</a>";
			}
		};
		manager.registerGenerator(ConnectionType.class, connectionTypeHtmlGenerator);
		manager.registerGenerator(LightConnectionType.class, connectionTypeHtmlGenerator);
		AbstractHtmlGenerator payloadHtmlGenerator = new AbstractHtmlGenerator() {
			public String getLinkListOutput(Object obj, Locale locale) {
				Integer objID = null;
				String icon = "";
				String name = "";
				if (obj instanceof PayloadFilter2) {
					PayloadFilter2 o = (PayloadFilter2)obj;
					objID = o.getPayloadFilter2ID();
					icon = o.getIcon();
					// Payload links show the full name, while packet filter and connection type
					// links use getName.
					name = o.getFullName();
				} else if (obj instanceof LightPayloadFilter2) {
					LightPayloadFilter2 o = (LightPayloadFilter2)obj;
					objID = o.getPayloadFilter2ID();
					icon = o.getIcon();
					name = o.getFullName();
				}

				return "<a href=\"javascript:void(0)\" onclick=\"windowOpenScreen('" + NetworkPluginConstants.NAMESPACE.getNamespace() + "', 'PayloadFilter2Properties', 'payloadFilter2ID=" + String.valueOf(objID) + "', true, " + String.valueOf(PayloadFilter2PropertiesBean.getWidth(locale)) + ", " + String.valueOf(705) + ");\"><img src=\"" + icon + "\" height=\"" + Images.ICON_SIZE + "\" width=\"" + Images.ICON_SIZE + "\" class=\"img_middle\" /> " + EncodingUtilities.encodeHTML(name) + "</a>";
			}
		};
		manager.registerGenerator(PayloadFilter2.class, payloadHtmlGenerator);
		manager.registerGenerator(LightPayloadFilter2.class, payloadHtmlGenerator);
	}

	private void registerRulesViewerHelpers() {
		// A lookup serves the rules viewer for the "payloadfilter2" key. getObject loads the
		// filter, getMetadatas loads its metadata rows, and getRules asks the filter for its final
		// rule XML using those rows and the context.
		RulesViewerBean.RuleViewerObjectLookup payloadLookup = new RulesViewerBean.RuleViewerObjectLookup() {
			public VCPersistentObject getObject(Integer objectID, TNConnection con) throws SQLException {
				PayloadFilter2 payloadFilter2 = PayloadFilter2Peer.retrieveByPK(objectID, con);
				// A confidential filter throws here, so its rules text is never built for the
				// viewer.
				if(payloadFilter2.getConfidential()) {
					throw new SQLException("This cannot be viewed because it is confidential.");
				} else {
					return payloadFilter2;
				}
			}

			public List<? extends IMetadata> getMetadatas(Integer objectID, TNConnection con) throws SQLException {
				return PayloadFilter2MetadataPeer.doSelectWherePayloadFilter2ID(objectID, con);
			}

			public String getRules(Integer objectID, VCPersistentObject object, List<? extends IMetadata> payloadFilter2Metadatas, ILimitedContext context) throws SQLException, ValidationException {
				// The object is cast to PayloadFilter2 and the metadata list is passed raw. This
				// holds because getObject for this key returns only PayloadFilter2 objects, and
				// null is passed for the middle argument.
				return ((PayloadFilter2)object).getFinalRuleXML((List)payloadFilter2Metadatas, null, context);
			}
		};
		this.platform.getUIExtensionsManager().registerRuleViewerObjectLookup("payloadfilter2", payloadLookup);
	}

	private void registerCounterInformation() {
		CounterManager manager = this.platform.getCounterManager();
		// One folder is registered per counter table, each built from that table's peer folding
		// helper. The report mappers then cover packet filters, packet errors, payload filters,
		// payload static codes and application types.
		CounterFolder<Counter3> counter3Folder = new CounterFolder(new Counter3Peer.Counter3FoldingHelper());
		manager.registerCounterFolder(counter3Folder);
		CounterFolder<Counter3IP> counter3IPFolder = new CounterFolder(new Counter3IPPeer.Counter3IPFoldingHelper());
		manager.registerCounterFolder(counter3IPFolder);
		CounterFolder<Counter3Port> counter3PortFolder = new CounterFolder(new Counter3PortPeer.Counter3PortFoldingHelper());
		manager.registerCounterFolder(counter3PortFolder);
		manager.registerCounterForReportMapper(new NetworkCounterForReportMappers.CounterPacketFilterMapper());
		manager.registerCounterForReportMapper(new NetworkCounterForReportMappers.CounterPacketErrorMapper());
		manager.registerCounterForReportMapper(new NetworkCounterForReportMappers.CounterPayloadFilter2Mapper());
		manager.registerCounterForReportMapper(new NetworkCounterForReportMappers.CounterPayloadStaticCodeMapper());
		manager.registerCounterForReportMapper(new NetworkCounterForReportMappers.CounterApplicationTypeMapper());
	}

	private void registerScripts() {
		UIExtensionsManager manager = this.platform.getUIExtensionsManager();
		// Each script is registered under a display name with a Java expression that prints the
		// result of a NetworkScripts call, passing the script's context.
		manager.registerScript("Find string in DPI Rule", "print(com.pelsavio.ds.network.scripts.NetworkScripts.findDPIRulesWithString(\"...\", context));");
		manager.registerScript("Find regex pattern in DPI Rule", "print(com.pelsavio.ds.network.scripts.NetworkScripts.findDPIRulesWithPattern(\"...\", context));");
	}

	private void registerTagging() {
		TaggingManager manager = this.platform.getTaggingManager();
		// Taggable type 2 goes with packet log events and type 4 with payload log events. The same
		// two numbers key the selection helpers, the rule customisations and the "type.2" and
		// "type.4" resource keys below.
		manager.registerTaggableType(2, true, EventType.PACKETLOG.toString());
		manager.registerTaggableType(4, true, EventType.PAYLOADLOG.toString());
		PostProcessorThread.SummaryFieldProvider firewallSummaryProvider = new PostProcessorThread.SummaryFieldProvider() {
			public void populateSummaryFields(List<? extends ITagableObject> taggableObjects, Locale locale, List<Administrator> administrators, AuditAdministratorProvider aap, boolean populateExtendedDescriptions, List<ManagerNode> managerNodes, AuditManagerNodeProvider amnp, List<LightHost> lightHosts, TNSession connection) throws SQLException {
				// The unchecked cast assumes the list holds packet log events, which matches this
				// provider being registered under type 2. Host names come from the supplied light
				// hosts, and rule names come from FirewallNameProvider.
				List<PacketLogJSONEvent> events = (List<PacketLogJSONEvent>) taggableObjects;
				PacketLogPeer.populateSummaryFields(events, new HostNameProvider(lightHosts, connection), new FirewallNameProvider(connection), new TagSummaryProvider(), true, connection);
			}
		};
		manager.registerSelectionHelper(new NetworkSelectionUtilities.PacketLogHelper(NetworkPluginConstants.firewallTaggingProperties), 2, firewallSummaryProvider);
		// The title, singular and plural labels come from resource keys ending in the taggable
		// type number 2.
		AutoTagRulesBean.AutoTagRulesCustomization firewallRulesCustomization = new AutoTagRulesBean.AutoTagRulesCustomization(false, null, this.getPluginContext().getResource("autoTagRules.title.type.2"), null, this.getPluginContext().getResource("all.tagging.type.singular.2"), this.getPluginContext().getResource("all.tagging.type.plural.2"));
		manager.registerRulesCustomization(2, firewallRulesCustomization);
		PostProcessorThread.SummaryFieldProvider dpiSummaryProvider = new PostProcessorThread.SummaryFieldProvider() {
			public void populateSummaryFields(List<? extends ITagableObject> taggableObjects, Locale locale, List<Administrator> administrators, AuditAdministratorProvider aap, boolean populateExtendedDescriptions, List<ManagerNode> managerNodes, AuditManagerNodeProvider amnp, List<LightHost> lightHosts, TNSession connection) throws SQLException {
				List<PayloadLogJSONEvent> events = (List<PayloadLogJSONEvent>) taggableObjects;
				// The DPI summary also resolves connection type names, which the firewall summary
				// does not.
				PayloadLogPeer.populateSummaryFields(events,new HostNameProvider(lightHosts, connection), new DPINameProvider(connection), new ConnectionTypeNameProvider(connection), new TagSummaryProvider(), true, connection);
			}
		};
		manager.registerSelectionHelper(new NetworkSelectionUtilities.PayloadLogHelper(NetworkPluginConstants.dpiTaggingProperties), 4, dpiSummaryProvider);
		AutoTagRulesBean.AutoTagRulesCustomization dpiRulesCustomization = new AutoTagRulesBean.AutoTagRulesCustomization(false, null, this.getPluginContext().getResource("autoTagRules.title.type.4"), null, this.getPluginContext().getResource("all.tagging.type.singular.4"), this.getPluginContext().getResource("all.tagging.type.plural.4"));
		manager.registerRulesCustomization(4, dpiRulesCustomization);
		// One tracker class serves both event classes.
		manager.registerCounterTracker(NetworkCounterTracker.class, PacketLogJSONEvent.class);
		manager.registerCounterTracker(NetworkCounterTracker.class, PayloadLogJSONEvent.class);
	}

	private void registerRansomwareWidgetDPI() throws SQLException {
		DashboardWidgetManager manager = this.platform.getDashboardWidgetManager();
		// The adapter ties the DPI ransomware bar to the PayloadLogs screen. It counts through
		// NetworkCounterUtilities and reports the widget as licensed only when DPI is licensed.
		manager.registerRansomwareWidgetModuleAdapter(NetworkPluginConstants.NAMESPACE, new RansomwareWidgetProvider.RansomwareWidgetModuleAdapter() {
			public Namespace getNamespace() {
				return NetworkPluginConstants.NAMESPACE;
			}

			public Color getBarColor() {
				return NetworkPluginConstants.RANSOMWARE_BAR_COLOR_DPI;
			}

			public String getIconPath() {
				return NetworkPluginConstants.RANSOMWARE_ICON_DPI.getEffectivePath();
			}

			public String getScreenName() {
				return "PayloadLogs";
			}

			public String getLegendDisplayName(ILimitedContext context) {
				return Resource.getString(this.getNamespace(), context.getLocale(), "all.widget.ransomwareHistory.dpi");
			}

			public long getCounter(TimeFilter timeFilter, HostFilter hostFilter, TagFilter tagFilter, TNSession connection) throws SQLException {
				return NetworkCounterUtilities.getCounterRansomwareDPI(timeFilter, hostFilter, tagFilter, connection);
			}

			public String getSearchCriteria(Date startDate, Date endDate, int searchIndex, ILimitedContext context) {
				try {
					// Builds a search query for the PayloadLogs screen. For example, a start of
					// 1000 ms, an end of 2000 ms and index 3 give
					// "searchOpen=true&from=1000&to=2000&searchActive_3=true&searchType_3=LIKE&searchColumn_3=summaryReason&searchQuery_3=ransomware",
					// since URL encoding leaves that word unchanged.
					String argument = "searchOpen=true&from=" + startDate.getTime() + "&to=" + endDate.getTime() + "&searchActive_" + searchIndex + "=true&searchType_" + searchIndex + "=" + "LIKE" + "&searchColumn_" + searchIndex + "=summaryReason&searchQuery_" + searchIndex + "=" + URLEncoder.encode("ransomware", "UTF-8");
					return argument;
				} catch (UnsupportedEncodingException e) {
					NetworkPlugin.this.log.warn("Caught UnsupportedEncodingException encoding link, ignoring.", e);
					return "";
				}
			}

			public boolean isLicensed(ILimitedContext context) {
				return ManagerGlobals.isLicensed(NetworkPluginConstants.DPI, context);
			}
		});
	}

	public void stop() {
		// deregisterAll covers what was registered through the platform. The enricher and last
		// event manager entries sit in static registries and are removed one by one below, using
		// the same keys start used.
		this.platform.deregisterAll();
		EventReasonEnricher.deregisterSimpleNameProvider(EventType.PAYLOADLOG.toString());
		EventReasonEnricher.deregisterSimpleNameProvider(EventType.PACKETLOG.toString());

		LastEventManagerFactory.unregisterAgentEventIdentifierFactory(EventType.PAYLOADLOG);
		LastEventManagerFactory.unregisterAgentEventIdentifierUpdater(EventType.PAYLOADLOG);
		LastEventManagerFactory.unregisterAgentEventIdentifierFactory(EventType.PACKETLOG);
		LastEventManagerFactory.unregisterAgentEventIdentifierUpdater(EventType.PACKETLOG);
		// The stop message goes to standard output, not to the plugin log used elsewhere.
		System.out.println("Network Plugin Stopped");
	}

	/**
	 * Does its work only when the plugin context has a jar. It drops this namespace's
	 * administrator settings and alert configurations, and logs any failure instead of throwing.
	 */
	public void uninstall(Context context) {
		if (this.getPluginContext().getJar() != null) {
			try {
				AdministratorSettingManager.dropAdministratorSettings(NetworkPluginConstants.NAMESPACE, context);
				AlertManager.dropAlertConfigurations(NetworkPluginConstants.NAMESPACE, context);
			} catch (Exception e) {
				this.log.error("Could not drop Administrator Settings or Alert Configurations", e);
			}

			this.log.info("Network Plugin Uninstalled");
		}

	}

	public boolean canUninstall() {
		// Always reports that this plugin cannot be uninstalled.
		return false;
	}

	/**
	 * Runs the three legacy migrations with the T0 system context and not the context handed to
	 * the upgrade task. Each step checks its own hidden completion flag and uses its own
	 * transaction, and each logs its own failure, so one failing step does not stop the next.
	 */
	private void migrateData() throws SQLException {
		Context systemContext = Tenants.getT0SystemContext();
		this.migrateHostData(systemContext);
		this.migrateAlertData(systemContext);
		this.migrateCounterMatchData(systemContext);
	}

	private void migrateHostData(Context context) {
		// Once the completion flag is true, the migration is skipped on every later run.
		if (Settings.loadSystemSettingAsBoolean(NetworkSettingHidden.migrateCoreDataToPlugin, context)) {
			this.log.debug("Skipping Data Migration (Aready Complete)");
		} else {
			TNTransaction con = null;

			try {
				con = context.beginTransaction();
				Criteria criteria = new Criteria();
				// Only the ID and the five columns being moved are populated, and hidden hosts are
				// included, so every host row gets a NetworkHost extension.
				criteria.addPropertyToPopulate("HostID");
				criteria.addPropertyToPopulate("StatefulFilterID");
				criteria.addPropertyToPopulate("LastPacketLogFetch");
				criteria.addPropertyToPopulate("LastPayloadLogFetch");
				criteria.addPropertyToPopulate("NetworkControlState");
				criteria.addPropertyToPopulate("VulnerabilityShieldState");
				List<Host> hosts = HostPeer.doSelectWithHiddenNoExtensions(criteria, con);

				for (Host host : hosts) {
					NetworkHost networkHost = new NetworkHost();
					networkHost.setHostID(host.getHostID());
					// All five values are copied into the new extension row. Only the stateful
					// filter and the two fetch dates are cleared on the host, so the two state
					// columns keep their values there.
					networkHost.setStatefulFilterID(host.getPropertyAsInteger("StatefulFilterID"));
					networkHost.setLastPacketLogFetch(host.getPropertyAsDate("LastPacketLogFetch"));
					networkHost.setLastPayloadLogFetch(host.getPropertyAsDate("LastPayloadLogFetch"));
					networkHost.setNetworkControlState(host.getPropertyAsInteger("NetworkControlState"));
					networkHost.setVulnerabilityShieldState(host.getPropertyAsInteger("VulnerabilityShieldState"));
					host.setProperty("StatefulFilterID", null);
					host.setProperty("LastPacketLogFetch", null);
					host.setProperty("LastPayloadLogFetch", null);
					// The extension is attached under the "networkhosts" property key, and
					// host.save then writes it together with the cleared host columns.
					host.getProperties().put("networkhosts", networkHost);
					host.save(con);
				}

				// The host list and criteria are emptied and the criteria reused for security
				// profiles, which move three columns and clear only StatefulFilterID.
				hosts.clear();
				criteria.clear();
				criteria.addPropertyToPopulate("SecurityProfileID");
				criteria.addPropertyToPopulate("StatefulFilterID");
				criteria.addPropertyToPopulate("NetworkControlState");
				criteria.addPropertyToPopulate("VulnerabilityShieldState");
				List<SecurityProfile> securityProfiles = SecurityProfilePeer.doSelectNoExtensions(criteria, con);

				for (SecurityProfile securityProfile : securityProfiles) {
					NetworkSecurityProfile networkSecurityProfile = new NetworkSecurityProfile();
					networkSecurityProfile.setSecurityProfileID(securityProfile.getSecurityProfileID());
					networkSecurityProfile.setStatefulFilterID(securityProfile.getPropertyAsInteger("StatefulFilterID"));
					networkSecurityProfile.setNetworkControlState(securityProfile.getPropertyAsInteger("NetworkControlState"));
					networkSecurityProfile.setVulnerabilityShieldState(securityProfile.getPropertyAsInteger("VulnerabilityShieldState"));
					securityProfile.setProperty("StatefulFilterID", null);
					securityProfile.getProperties().put("networksecurityprofiles", networkSecurityProfile);
					securityProfile.save(con);
				}

				// The flag is saved in the same transaction as the moved data, so both commit
				// together. On failure both roll back and the migration runs again next time.
				Settings.saveSystemSetting(NetworkSettingHidden.migrateCoreDataToPlugin, true, null, con);
				context.commit(con);
			} catch (Exception ex) {
				this.log.error("Error while attempting to migrate data to Plugins: ", ex);
			} finally {
				context.rollback(con);
			}

		}
	}

	private void migrateAlertData(Context context) {
		if (Settings.loadSystemSettingAsBoolean(NetworkSettingHidden.migrateAlertData, context)) {
			this.log.debug("Skipping Data Migration (Aready Complete)");
		} else {
			TNTransaction con = null;

			try {
				con = context.beginTransaction();
				Where whereLinkedPacket = new Where("PacketFilterID", Where.IS_NOT_NULL);
				Where whereLinkedPayLoad = new Where("PayloadFilter2ID", Where.IS_NOT_NULL);
				Where whereLinkedConnectionType = new Where("ConnectionTypeID", Where.IS_NOT_NULL);
				// An alert counts as linked when any of the three network IDs is set. The same
				// where clause later nulls those columns, so exactly the selected rows are
				// cleared.
				Where whereLinked = new Where(whereLinkedConnectionType, Where.OR, new Where(whereLinkedPacket, Where.OR, whereLinkedPayLoad));
				List<Alert2> linkedAlerts = Alert2Peer.doSelect(new Criteria(whereLinked), con);
				List<Alert2Network> newAlert2Networks = new ArrayList<>();

				// Each linked alert becomes one Alert2Network row with the same Alert2ID and its
				// three IDs read through the migration getters. All rows are batch-inserted at
				// once.
				for (Alert2 alert : linkedAlerts) {
					Alert2Network alert2Network = new Alert2Network();
					alert2Network.setAlert2ID(alert.getAlert2ID());
					alert2Network.setPacketFilterID(alert.getPacketFilterIDForMigration());
					alert2Network.setPayloadFilter2ID(alert.getPayloadFilter2IDForMigration());
					alert2Network.setConnectionTypeID(alert.getConnectionTypeIDForMigration());
					newAlert2Networks.add(alert2Network);
				}

				if (newAlert2Networks.size() > 0) {
					Alert2NetworkPeer.doBatchInsert(newAlert2Networks, con);
					Values v = new Values();
					v.add("PacketFilterID", Types.INTEGER, null);
					v.add("PayloadFilter2ID", Types.INTEGER, null);
					v.add("ConnectionTypeID", Types.INTEGER, null);
					Alert2Peer.doUpdate(v, whereLinked, con);
				}

				// The flag is saved even when no alerts were linked, so the select runs only until
				// one migration commits.
				Settings.saveSystemSetting(NetworkSettingHidden.migrateAlertData, true, null, con);
				context.commit(con);
			} catch (Exception ex) {
				this.log.error("Error while attempting to migrate data to Plugins: ", ex);
			} finally {
				context.rollback(con);
			}

		}
	}

	private void migrateCounterMatchData(Context context) {
		if (Settings.loadSystemSettingAsBoolean(NetworkSettingHidden.migrateCounterMatchData, context)) {
			this.log.debug("Skipping Data Migration (Aready Complete)");
		} else {
			TNTransaction con = null;

			try {
				con = context.beginTransaction();
				// A counter match is moved when it has a packet filter or payload filter ID.
				// Connection type IDs take no part here.
				Where whereLinkedToNetwork = new Where(new Where("PacketFilterID", Where.IS_NOT_NULL), Where.OR, new Where("PayloadFilter2ID", Where.IS_NOT_NULL));
				List<CounterMatch2> oldMatches = CounterMatch2Peer.doSelect(new Criteria(whereLinkedToNetwork), con);
				List<CounterMatchNetwork> newCounterMatchNetworks = new ArrayList<>();

				for (CounterMatch2 oldMatch : oldMatches) {
					// The new row keeps only the host and the two filter IDs. For example, an old
					// match with HostID 5 and PayloadFilter2ID 9 becomes a CounterMatchNetwork
					// with host 5, payload filter 9 and a null packet filter.
					CounterMatchNetwork counterMatchNetwork = new CounterMatchNetwork();
					counterMatchNetwork.setHostID(oldMatch.getHostID());
					counterMatchNetwork.setPacketFilterID(oldMatch.getPacketFilterIDForMigration());
					counterMatchNetwork.setPayloadFilter2ID(oldMatch.getPayloadFilter2IDForMigration());
					newCounterMatchNetworks.add(counterMatchNetwork);
				}

				if (newCounterMatchNetworks.size() > 0) {
					CounterMatchNetworkPeer.doBatchInsert(newCounterMatchNetworks, con);
					Values v = new Values();
					v.add("PacketFilterID", Types.INTEGER, null);
					v.add("PayloadFilter2ID", Types.INTEGER, null);
					CounterMatch2Peer.doUpdate(v, whereLinkedToNetwork, con);
				}

				Settings.saveSystemSetting(NetworkSettingHidden.migrateCounterMatchData, true, null, con);
				context.commit(con);
			} catch (Exception ex) {
				this.log.error("Error while attempting to migrate data to Plugins: ", ex);
			} finally {
				context.rollback(con);
			}

		}
	}

	private void addAdministratorSettings(Context context) {
		TNTransaction con = null;

		try {
			con = context.beginTransaction();
			AdministratorSettingManager administratorSettingManager = this.platform.getAdministratorSettingManager();
			// Existing settings are loaded once and passed to every insert, so all 26 inserts run
			// in a single transaction with the same snapshot.
			Map<AdminSettingKey, AdministratorSetting> settings = administratorSettingManager.getSettings(con);
			// Column and notice settings default to "true". The four summary icon columns for
			// hosts and security profiles, built from plugin constants, default to "false".
			administratorSettingManager.insertAdministratorSetting(con, "packetFilterProperties.warnBypass", "true", settings);
			administratorSettingManager.insertAdministratorSetting(con, "connectionTypes.tags.visible", "true", settings);
			administratorSettingManager.insertAdministratorSetting(con, "packetFilters.summarySourceMAC.visible", "true", settings);
			administratorSettingManager.insertAdministratorSetting(con, "packetFilters.summaryDestinationMAC.visible", "true", settings);
			administratorSettingManager.insertAdministratorSetting(con, "packetFilters.summarySpecificFlags.visible", "true", settings);
			administratorSettingManager.insertAdministratorSetting(con, "packetLogs.tags.visible", "true", settings);
			administratorSettingManager.insertAdministratorSetting(con, "packetLogs.rank.visible", "true", settings);
			administratorSettingManager.insertAdministratorSetting(con, "packetLogs.flags.visible", "true", settings);
			administratorSettingManager.insertAdministratorSetting(con, "packetLogs.sourceMAC.visible", "true", settings);
			administratorSettingManager.insertAdministratorSetting(con, "packetLogs.destinationMAC.visible", "true", settings);
			administratorSettingManager.insertAdministratorSetting(con, "packetLogs.packetSize.visible", "true", settings);
			administratorSettingManager.insertAdministratorSetting(con, "payloadFilter2s.summaryCVE.visible", "true", settings);
			administratorSettingManager.insertAdministratorSetting(con, "payloadFilter2s.tags.visible", "true", settings);
			administratorSettingManager.insertAdministratorSetting(con, "payloadFilter2s.summaryRuleCategory.visible", "true", settings);
			administratorSettingManager.insertAdministratorSetting(con, "payloadLogs.tags.visible", "true", settings);
			administratorSettingManager.insertAdministratorSetting(con, "payloadLogs.rank.visible", "true", settings);
			administratorSettingManager.insertAdministratorSetting(con, "payloadLogs.severity.visible", "true", settings);
			administratorSettingManager.insertAdministratorSetting(con, "payloadLogs.flags.visible", "true", settings);
			administratorSettingManager.insertAdministratorSetting(con, "payloadLogs.sourceMAC.visible", "true", settings);
			administratorSettingManager.insertAdministratorSetting(con, "payloadLogs.destinationMAC.visible", "true", settings);
			administratorSettingManager.insertAdministratorSetting(con, "payloadLogs.IPDatagramLength.visible", "true", settings);
			administratorSettingManager.insertAdministratorSetting(con, "packetLogs.oneTime.canSeeFirewallEventsNotice.visible", "true", settings);
			administratorSettingManager.insertAdministratorSetting(con, "hosts." + NetworkPluginConstants.SUMMARY_MERGED_FW_ICON + ".visible", "false", settings);
			administratorSettingManager.insertAdministratorSetting(con, "hosts." + NetworkPluginConstants.SUMMARY_MERGED_DPI_ICON + ".visible", "false", settings);
			administratorSettingManager.insertAdministratorSetting(con, "securityProfiles." + NetworkPluginConstants.SUMMARY_FW_ICON + ".visible", "false", settings);
			administratorSettingManager.insertAdministratorSetting(con, "securityProfiles." + NetworkPluginConstants.SUMMARY_DPI_ICON + ".visible", "false", settings);
			context.commit(con);
			con = null;
		} catch (Exception ex) {
			// A failure is logged and the transaction is rolled back, so either all of these
			// settings are added or none are.
			this.log.error("Error while attempting to add adminstrator settings: ", ex);
		} finally {
			context.rollback(con);
		}

	}

	/**
	 * Runs at most once per tenant, guarded by a hidden flag. The six layouts place three firewall
	 * widgets with first position value 0 and three DPI widgets with 1. The flag is saved in the
	 * same transaction, and the commit happens even when the flag was already set and nothing
	 * changed.
	 */
	private void addDefaultDashboardWidgets(Context context) {
		TNTransaction con = null;

		try {
			con = context.beginTransaction();
			if (!Settings.loadSystemSettingAsBoolean(NetworkSettingHidden.initializeDashboardWidgets, con)) {
				DashboardWidgetManager manager = this.platform.getDashboardWidgetManager();
				manager.registerWidgetLayout(new DashboardWidgetLayout(NetworkPluginConstants.FW, "deniedPacketHistory", 0, 0));
				manager.registerWidgetLayout(new DashboardWidgetLayout(NetworkPluginConstants.FW, "top5DeniedPackets", 0, 2));
				manager.registerWidgetLayout(new DashboardWidgetLayout(NetworkPluginConstants.FW, "top5LogOnlyPackets", 0, 3));
				manager.registerWidgetLayout(new DashboardWidgetLayout(NetworkPluginConstants.DPI, "payloadLogHistory", 1, 0));
				manager.registerWidgetLayout(new DashboardWidgetLayout(NetworkPluginConstants.DPI, "top5PayloadFilters", 1, 2));
				manager.registerWidgetLayout(new DashboardWidgetLayout(NetworkPluginConstants.DPI, "top5PayloadFiltersDetected", 1, 3));
				Settings.saveSystemSetting(NetworkSettingHidden.initializeDashboardWidgets, true, null, con);
			}

			context.commit(con);
		} catch (Exception ex) {
			this.log.error("Error while attempting to add default dashboard widgets: ", ex);
		} finally {
			context.rollback(con);
		}

	}

	/**
	 * For a tenant created while the plugin is installed, adds the manager port override in the
	 * new tenant's transaction. The T0 connection is used only to read the manager node. The same
	 * duplicate check in createManagerConnectionOverride applies.
	 */
	public void postTenantCreation(boolean installed, PluginVersion previousVersion, Context tenantContext)
			throws Exception {
			if (installed)
			{
				this.log.info("Execute createManagerConnectionOverride at postTenantCreation of NetworkPlugin");
                TNTransaction tnTransaction = null;
                T0Connection t0Connection = null;
                try
                {
                    tnTransaction = tenantContext.beginTransaction();
                    t0Connection = tenantContext.beginT0Connection();
                    this.createManagerConnectionOverride(tnTransaction, t0Connection);
					tenantContext.commit(tnTransaction);
					// Clearing the reference after the commit means the finally block hands
					// rollback a live transaction only when the override step threw.
					tnTransaction = null;
				}
				finally
				{
					tenantContext.rollback(tnTransaction);
					tenantContext.close(t0Connection);
				}
			}
	}

	/**
	 * The per-tenant form of the manager port override, queued from the full-start callback only
	 * when afterInstall is true. Exceptions from go leave the method, and handleOperationFailure
	 * does nothing.
	 */
	protected class CreateManagerConnectionOverrideCallback extends Tenants.TenantCallback
	{
		public void handleOperationFailure(SystemContext context)
		{
		}

		public void go(SystemContext context) throws Exception
		{
			TNTransaction tnTransaction = null;
			T0Connection t0Connection = null;
			NetworkPlugin.this.log.info("Execute createManagerConnectionOverride at full startup callback");
			try
			{
				// Each tenant call opens its own tenant transaction and T0 connection, so a
				// failure on one tenant does not roll back another.
				tnTransaction = context.beginTransaction();
				t0Connection = context.beginT0Connection();
				createManagerConnectionOverride(tnTransaction, t0Connection);
				context.commit(tnTransaction);
				tnTransaction = null;
			}
			finally
			{
				context.rollback(tnTransaction);
				context.close(t0Connection);
			}
		}
	}

	/**
	 * Registered in the T0 post-database-upgrade registry at version "0.0.1". doModify ignores its
	 * parameter, and migrateData fetches the T0 system context itself.
	 */
	class LegacyUpgradeTask extends BaseUpgradeTask<Context>
	{
		protected LegacyUpgradeTask()
		{
			super(LegacyUpgradeTask.class.getName(), NetworkPluginConstants.NAMESPACE.getNamespace(), "0.0.1", "This upgradetask contains all of the pre-10.0 upgrade tasks.  No rollback information is available.");
		}

		@Override
		public void doModify(Context upgradeTaskParameter) throws Exception {
			NetworkPlugin.this.migrateData();
		}
	}

	/**
	 * Registered in the tenant post-database-upgrade registry. It rewrites the stored global value
	 * of every anti-evasion firewall setting in one transaction.
	 */
	class AntiEvasionUpgradeDefaultValueTask extends BaseUpgradeTask<Context>
	{
		protected AntiEvasionUpgradeDefaultValueTask()
		{
			super(AntiEvasionUpgradeDefaultValueTask.class.getName(), NetworkPluginConstants.NAMESPACE.getNamespace(), "0.0.1", "Changes the default anti-evasion custom options to value in WIKI page. https://wiki.example/display/DS/Anti-Evasion+settings");
		}

		@Override
		public void doModify(Context context) throws Exception
		{
			// The transaction is closed by try-with-resources after the explicit commit, and also
			// when saving a setting throws.
			try (TNTransaction transaction = context.beginTransaction();)
            {
                IHostSettingInfo info;

				// Walk all anti-evasion settings and store their new global default
				for (IHostSettingInfo object : FirewallSettingEditable.antiEvasion)
                {
				    info = object;
					// Each key is matched exactly. For example, checkTcpSplitHandshake is saved as
					// "3", tcpPAWSWindow and checkTcpChecksum as "0", and a key not listed here
					// gets its own default string, so every setting in the list is written again.
					switch (info.getSettingsKey().getKey()) {
						case "settings.configuration.anti.evasion.tcpPAWSWindow":
							Settings.saveGlobalSetting(info, "0", null, transaction);
							break;
						case "settings.configuration.anti.evasion.checkPAWS":
						case "settings.configuration.anti.evasion.checkTcpPAWSZero":
						case "settings.configuration.anti.evasion.checkFragmentedPackets":
						case "settings.configuration.anti.evasion.checkTcpCongestionFlags":
						case "settings.configuration.anti.evasion.checkTcpUrgentFlags":
						case "settings.configuration.anti.evasion.checkRSTnoconnection":
						case "settings.configuration.anti.evasion.checkFINnoconnection":
						case "settings.configuration.anti.evasion.checkOUTnoconnection":
						case "settings.configuration.anti.evasion.checkEvasiveRetransmit":
						case "settings.configuration.anti.evasion.checkTcpChecksum":
							Settings.saveGlobalSetting(info, "0", null, transaction);
							break;
						case "settings.configuration.anti.evasion.checkTcpZeroFlags":
						case "settings.configuration.anti.evasion.checkTcpSYNFINFlags":
						case "settings.configuration.anti.evasion.checkTcpSYNRSTFlags":
						case "settings.configuration.anti.evasion.checkTcpRSTFINFlags":
						case "settings.configuration.anti.evasion.checkTcpSYNWithData":
						case "settings.configuration.anti.evasion.checkTcpSplitHandshake":
							Settings.saveGlobalSetting(info, "3", null, transaction);
							break;
						default:
							Settings.saveGlobalSetting(info, info.getDefaultString(), null, transaction);
							break;
					}
				}
				context.commit(transaction);
			}
		}
	}

	/**
	 * Adds one T0 task and two tenant tasks, namely the anti-evasion defaults and the TCP MSS
	 * limit default, to the named upgrade registries. The constructor calls it each time a plugin
	 * object is built.
	 */
	public void registerUpgradeTasks() {
		UpgradeTaskRegistries.getRegistry("T0PostDbUpgrade").pluginAdd(new LegacyUpgradeTask());
		UpgradeTaskRegistries.getRegistry("TNPostDbUpgrade").pluginAdd(new AntiEvasionUpgradeDefaultValueTask());
		UpgradeTaskRegistries.getRegistry("TNPostDbUpgrade").pluginAdd(new TCPMSSLimitSettingDefaultValueUpgradeTask());
	}

	public String getNamespace() {
		// Returns the plain string of the same namespace passed to the superclass in the
		// constructor.
		return NetworkPluginConstants.NAMESPACE.getNamespace();
	}

	/**
	 * The version is stored as its string form in a hidden setting, saved without notifying
	 * manager nodes. The connection is closed by try-with-resources.
	 */
	public void saveSchemaVersion(PluginVersion version, Context context) throws SQLException {
		try(TNConnection con = context.beginConnection())
		{
			Settings.saveSystemSettingWithoutManagerNotification(NetworkSettingHidden.schemaVersion, version.toString(), null, con);
		}
	}

	public PluginVersion getLastSchemaVersion(Context context)
	{
		// Rebuilds the version from the string that saveSchemaVersion stored in the same hidden
		// setting.
		return new PluginVersion(Settings.loadSystemSettingAsString(NetworkSettingHidden.schemaVersion, context));
	}

	/**
	 * Queued for every tenant on every full start. It finds application types with Type 2 that
	 * users edited, compares each with its values in the latest applied security update, and
	 * records differences as overrides on every top-level security policy. It then resets the
	 * application type to the update's values and clears its edited flag.
	 */
	protected class ConnectionTypeOverrideCallback extends Tenants.TenantCallback
	{
		@SuppressWarnings({"unchecked", "rawtypes"})
		public void go(SystemContext con) throws Exception
		{
			// The whole conversion for a tenant is one transaction. Any exception, including the
			// ones thrown on purpose below, skips the commit and is turned into a log entry and a
			// system event.
			try (TNTransaction transaction = con.beginTransaction())
			{
				/*
				 * retrieve all user edited application types
				 */
				Where where1 = new Where("Type", Integer.valueOf(2));
				Where where2 = new Where("UserEdited", true);
				Criteria criteria = new Criteria().where(where1, Where.AND, where2);
				List<ConnectionType> connectionTypeList = ConnectionTypePeer.doSelect(criteria, transaction);
				if(connectionTypeList.isEmpty())
				{
					// With no edited application types the method returns before any commit, so no
					// system event is recorded.
					return;
				}

				/*
				 * retrieve all top-level security policies
				 */
				List<SecurityProfile> securityProfileList =
						SecurityProfilePeer.doSelect(new Criteria().where("ParentSecurityProfileID", Where.IS_NULL), transaction);
				// Only policies with no parent are selected, so overrides are written on top-level
				// policies only. Having none is treated as an error.
				if(securityProfileList.isEmpty())
				{
					throw(new Exception("No Security Policies found in database."));
				}

				/*
				 * retrieve all port lists (used to resolve port list tbuids to port list ids)
				 */
				Map<String, Integer> portListMap = new HashMap<String, Integer>();
				List<PortList> portListList = PortListPeer.doSelect(new Criteria(), transaction);
				for (PortList portList : portListList)
				{
					// Maps port list TBUIDs to local IDs so that port list references in the
					// update XML can be resolved. If two lists shared a TBUID, the later one would
					// win.
					portListMap.put(portList.getTBUID(), portList.getPortListID());
				}

				/*
				 * grab the decrypted version of the latest dsru
				 */
				VulnerabilityShieldUpdate vsu = VulnerabilityShieldUpdatePeer.getLatestAppliedUpdateWithFile(transaction);
				if(vsu == null)
				{
					// Without an applied update that has a file, there are no original values to
					// compare against, so the tenant fails and the event is recorded.
					throw(new Exception("No DSRU found in database."));
				}
				Document decrypted = SecurityUpdateUtilities.decryptVSU(vsu);

				/*
				 * retrieve the original application types and populate tbuid map
				 */
				Map<String, ConnectionType> oldConnectionTypeMap = new HashMap<String, ConnectionType>();
				// Each ConnectionType element is parsed into a detached ConnectionType and keyed
				// by TBUID. The edited rows are matched against these entries later.
				NodeList connectionTypeNodes = decrypted.getElementsByTagName("ConnectionType");
				int connectionTypeCount = connectionTypeNodes.getLength();
				for (int i = 0; i < connectionTypeCount; i++)
				{
					Element element = (Element) connectionTypeNodes.item(i);
					ConnectionType oldConnectionType = new ConnectionType();
					oldConnectionType.fromXML(element, null, false);
					oldConnectionTypeMap.put(oldConnectionType.getTBUID(), oldConnectionType);

					/* populate port list id */
					if(oldConnectionType.getPortType() == 3)
					{
						// A lookup that misses leaves PortListID unset on the original. For an
						// original with port type 3, that later triggers the "Could not find port
						// list" exception.
						String portListTBUID = getString(element, "PortListTBUID");
						if(portListTBUID != null)
						{
							Integer id = portListMap.get(portListTBUID);
							if(id != null)
							{
								oldConnectionType.setPortListID(id);
							}
						}
					}
				}

				/*
				 * retrieve the original application type metadata and populate tbuid map
				 */
				Map<String, ConnectionTypeMetadata> oldMetadataMap = new HashMap<String, ConnectionTypeMetadata>();
				NodeList connectionTypeMetaDataNodes = decrypted.getElementsByTagName("ConnectionTypeMetadata");
				int connectionTypeMetadataCount = connectionTypeMetaDataNodes.getLength();
				for (int i = 0; i < connectionTypeMetadataCount; i++)
				{
					ConnectionTypeMetadata connectionTypeMetadata = new ConnectionTypeMetadata();
					connectionTypeMetadata.fromXML((Element) connectionTypeMetaDataNodes.item(i), null, false);
					// The original metadata values are keyed by TBUID in the same way, for
					// comparison and for the reset.
					oldMetadataMap.put(connectionTypeMetadata.getTBUID(), connectionTypeMetadata);
				}

				/*
				 * for each application type with changes
				 */
				NetworkPlugin.this.log.info("Converting " + connectionTypeList.size() + " Application Type(s)");
				for (ConnectionType connectionType : connectionTypeList)
				{
					NetworkPlugin.this.log.debug("Converting Application Type " + connectionType.getName());

					/*
					 * find original application type fields
					 */
					ConnectionType oldConnectionType = oldConnectionTypeMap.get(connectionType.getTBUID());
					if(oldConnectionType == null)
					{
						// An edited type missing from the update aborts the whole tenant,
						// including types already processed in this transaction.
						throw(new Exception("Original information for Application Type " + connectionType.getName() + " not found in the DSRU."));
					}
					if((oldConnectionType.getPortType() == 3) && (oldConnectionType.getPortListID() == null))
					{
						// A port list original whose list could not be resolved locally aborts the
						// tenant, because resetting it would leave a port type 3 with no list.
						throw(new Exception("Could not find port list required by Application Type " + connectionType.getName()));
					}

					/*
					 * retrieve metadata
					 */
					List<ConnectionTypeMetadata> metadataList =
							ConnectionTypeMetadataPeer.doSelectWhereConnectionTypeID(connectionType.getConnectionTypeID(), transaction);

					/*
					 * check for existing overrides
					 */
					for (SecurityProfile securityProfile : securityProfileList)
					{
						// An existing override of any kind for this type on any top-level policy
						// aborts the whole conversion, so existing policy settings are never
						// merged or overwritten.
						where1 = new Where("ConnectionTypeID", connectionType.getConnectionTypeID());
						where2 = new Where("SecurityProfileID", securityProfile.getSecurityProfileID());
						criteria = new Criteria().where(where1, Where.AND, where2);
						List<ConnectionTypeOverride> overrideList = ConnectionTypeOverridePeer.doSelect(criteria, transaction);
						if(!overrideList.isEmpty())
						{
							throw(new Exception("Existing override for Application Type " + connectionType.getName() + " on Security Policy "
									+ securityProfile.getName() + " prevents update"));
						}

						ConnectionTypeOverride override = new ConnectionTypeOverride();
						override.setConnectionTypeID(connectionType.getConnectionTypeID());
						override.setSecurityProfileID(securityProfile.getSecurityProfileID());

						/*
						 * detect port type changes
						 */
						NetworkPlugin.this.log.debug("portType old = " + oldConnectionType.getPortType() + " new = " + connectionType.getPortType());
						// The three port checks run in order, and each later match overwrites the
						// port type. For example, an original of type 3 with list 5, edited to
						// type 1 with ports "80", passes through type 1, then type 3 with a null
						// list, and ends as type 1 with ports "80".
						if(oldConnectionType.getPortType() != connectionType.getPortType())
						{
							override.setPortType(connectionType.getPortType());
							override.setOverridePorts(true);
						}

						/*
						 * detect port list id changes
						 */
						NetworkPlugin.this.log.debug("portListID old = " + oldConnectionType.getPortListID() + " new = " + connectionType.getPortListID());
						if(!ObjectUtils.equals(oldConnectionType.getPortListID(), connectionType.getPortListID()))
						{
							override.setPortListID(connectionType.getPortListID());
							override.setPortType(3);
							override.setOverridePorts(true);
						}

						/*
						 * detect port list changes
						 */
						NetworkPlugin.this.log.debug("ports old = " + oldConnectionType.getPorts() + " new = " + connectionType.getPorts());
						if(!ObjectUtils.equals(oldConnectionType.getPorts(), connectionType.getPorts()))
						{
							override.setPorts(connectionType.getPorts());
							override.setPortType(1);
							override.setOverridePorts(true);
						}

						/*
						 * detect recommendations mode changes
						 */
						NetworkPlugin.this.log.debug("recommendationsMode = " + connectionType.getRecommendationsMode());
						// Recommendations mode 2 is copied into the override, and any other mode
						// is stored as 0. The skip test below treats 0 as unchanged.
						if(connectionType.getRecommendationsMode() == 2)
						{
							override.setRecommendationsMode(2);
						}
						else
						{
							override.setRecommendationsMode(0);
						}

						/*
						 * detect metadata changes
						 */
						for (ConnectionTypeMetadata metadata : metadataList)
						{
							// Only user-editable metadata is compared, so values users cannot edit
							// are neither overridden nor reset.
							if(!metadata.getUserEditable())
							{
								continue;
							}

							ConnectionTypeMetadata oldMetadata = oldMetadataMap.get(metadata.getTBUID());
							if(oldMetadata == null)
							{
								// A missing original for editable metadata aborts the tenant.
								// Reaching the reset loop therefore guarantees every editable
								// entry has an original.
								throw(new Exception("Could not find original metadata for Application Type " + connectionType.getName() + " in DSRU."));
							}
							NetworkPlugin.this.log.debug("metadata old = " + oldMetadata.getValue() + " new = " + metadata.getValue());
							if(!ObjectUtils.equals(metadata.getValue(), oldMetadata.getValue()))
							{
								/*
								 * found overridden metadata: save it
								 */
								ConnectionTypeMetadataOverride metadataOverride = new ConnectionTypeMetadataOverride();
								// The metadata override is saved immediately for this policy with
								// the edited value. Flagging the connection type override also
								// keeps it from being skipped below.
								metadataOverride.setConnectionTypeMetadataID(metadata.getConnectionTypeMetadataID());
								metadataOverride.setSecurityProfileID(securityProfile.getSecurityProfileID());
								metadataOverride.setValue(metadata.getValue());
								metadataOverride.save(transaction);
								override.setOverrideMetadata(true);
							}
						}

						/* don't save override if nothing changed */
						if(!override.getOverridePorts() && (override.getRecommendationsMode().intValue() == 0)
								&& !override.getOverrideMetadata())
						{
							// A policy gets no override row, and no audit entry, when ports,
							// recommendations mode and metadata are all unchanged.
							continue;
						}

						override.save(transaction);
						// The policy is audited as updated only when an override was actually
						// saved for it.
						securityProfile.auditUpdated(transaction);
					}

					/*
					 * now revert the home connection type
					 */
					connectionType.setPortType(oldConnectionType.getPortType());
					// After every policy has its copy of the edits, the base type is reset to the
					// update's port settings, so policies keep the edited behaviour while the type
					// itself matches the update.
					connectionType.setPortListID(oldConnectionType.getPortListID());
					connectionType.setPorts(oldConnectionType.getPorts());
					if(connectionType.getRecommendationsMode() == 2)
					{
						// Mode 2 is reset to 1, while the policy overrides saved above keep mode
						// 2.
						connectionType.setRecommendationsMode(1);
					}
					for (ConnectionTypeMetadata metadata : metadataList)
					{
						if(!metadata.getUserEditable())
						{
							continue;
						}

						ConnectionTypeMetadata oldMetadata = oldMetadataMap.get(metadata.getTBUID());
						// The original is present here, because the policy loop above already
						// threw for any editable metadata without one, and that loop ran at least
						// once since top-level policies cannot be empty.
						metadata.setValue(oldMetadata.getValue());
						metadata.save(transaction);
					}
					// Clearing the edited flag takes the type out of the UserEdited select, so
					// later full starts do not convert it again.
					connectionType.setUserEdited(false);
					connectionType.save(transaction);
					connectionType.auditUpdated(transaction);
				}

				con.commit(transaction);
			}
			catch(Exception ex)
			{
				NetworkPlugin.this.log.error("Could not convert modified Application Types to Security Policy Overrides", ex);
				// The failure is logged and recorded as a system event through the tenant context,
				// and the exception does not leave go.
				SystemEventPeer.saveEventLogOnException(NetworkPluginConstants.APPLICATION_TYPES_REQUIRE_CONFIGURATION, con);
			}
		}

		/**
		 * Left empty, so a failed tenant needs no cleanup beyond what go records itself.
		 */
		public void handleOperationFailure(SystemContext con)
		{
		}

		/**
		 * Reads the text of the first descendant with the given tag name. It returns an empty
		 * string when there is none, or when that node is not an element, type 1 being the DOM
		 * element node type.
		 */
		private String getString(Element e, String sub) throws Exception
		{
			Node n = null;
			NodeList nl = e.getElementsByTagName(sub);
			if(nl.getLength() > 0)
			{
				n = nl.item(0);
			}

			if(n == null)
			{
				return "";
			}

			if(n.getNodeType() != 1)
			{
				return "";
			}

			return n.getTextContent();
		}
	}

	static
	{
		// At class load, each of the six settings maps is added to the matching editable or hidden
		// system settings map before any plugin method runs. The rights array is built right
		// after.
		SystemSettingEditable.updateSettingInfoMap(FirewallSettingEditable.settingsMap);
		SystemSettingHidden.updateSettingInfoMap(FirewallSettingHidden.settingsMap);
		SystemSettingEditable.updateSettingInfoMap(DeepPacketInspectionSettingEditable.settingsMap);
		SystemSettingHidden.updateSettingInfoMap(DeepPacketInspectionSettingHidden.settingsMap);
		SystemSettingEditable.updateSettingInfoMap(NetworkSettingEditable.settingsMap);
		SystemSettingHidden.updateSettingInfoMap(NetworkSettingHidden.settingsMap);
		networkRights = new Rights[] {NetworkPluginConstants.PACKET_FILTER_CREATE, NetworkPluginConstants.PACKET_FILTER_UPDATE, NetworkPluginConstants.PACKET_FILTER_DELETE, NetworkPluginConstants.STATEFUL_FILTER_CREATE, NetworkPluginConstants.STATEFUL_FILTER_UPDATE, NetworkPluginConstants.STATEFUL_FILTER_DELETE, NetworkPluginConstants.PAYLOAD_FILTER_CREATE, NetworkPluginConstants.PAYLOAD_FILTER_UPDATE, NetworkPluginConstants.PAYLOAD_FILTER_DELETE, NetworkPluginConstants.CONNECTION_TYPE_CREATE, NetworkPluginConstants.CONNECTION_TYPE_UPDATE, NetworkPluginConstants.CONNECTION_TYPE_DELETE, NetworkPluginConstants.MAC_LIST_CREATE, NetworkPluginConstants.MAC_LIST_UPDATE, NetworkPluginConstants.MAC_LIST_DELETE, NetworkPluginConstants.RULE_CONTEXT_CREATE, NetworkPluginConstants.RULE_CONTEXT_UPDATE, NetworkPluginConstants.RULE_CONTEXT_DELETE};
	}
}

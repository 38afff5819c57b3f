package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.alerts.Alerts;
import com.dranotix.manager.core.command.Command;
import com.dranotix.manager.core.command.HostAgentActivateCommand;
import com.dranotix.manager.core.command.HostAgentDeactivateCommand;
import com.dranotix.manager.core.command.HostApplianceAgentDeactivateCommand;
import com.dranotix.manager.core.command.HostCancelAgentUpgradeCommand;
import com.dranotix.manager.core.command.HostCancelUpdateCommand;
import com.dranotix.manager.core.command.HostCheckStatusCommand;
import com.dranotix.manager.core.command.HostClearWarningsErrorsCommand;
import com.dranotix.manager.core.command.HostConvertToRelayCommand;
import com.dranotix.manager.core.command.HostDeployAgentSoftwareCommand;
import com.dranotix.manager.core.command.HostInGuestAgentDeactivateCommand;
import com.dranotix.manager.core.command.HostRevertRelayCommand;
import com.dranotix.manager.core.command.HostUndeployAgentSoftwareCommand;
import com.dranotix.manager.core.command.HostUpdateNowCommand;
import com.dranotix.manager.core.db.AmazonDirectory;
import com.dranotix.manager.core.db.AmazonDirectoryPeer;
import com.dranotix.manager.core.db.CloudInstanceMetadata;
import com.dranotix.manager.core.db.CloudInstanceMetadataPeer;
import com.dranotix.manager.core.db.DetectionRuleToIndexPeer;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostAssetImportance;
import com.dranotix.manager.core.db.HostAssetImportancePeer;
import com.dranotix.manager.core.db.HostGroup;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.HostRecoMemDb;
import com.dranotix.manager.core.db.RelayList;
import com.dranotix.manager.core.db.RelayListPeer;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SecurityProfilePeer;
import com.dranotix.manager.core.db.Virtual;
import com.dranotix.manager.core.db.VirtualESX;
import com.dranotix.manager.core.db.VirtualESXCustomAttribute;
import com.dranotix.manager.core.db.VirtualESXCustomAttributePeer;
import com.dranotix.manager.core.db.VirtualPeer;
import com.dranotix.manager.core.db.VirtualVM;
import com.dranotix.manager.core.db.VirtualVMCustomAttribute;
import com.dranotix.manager.core.db.VirtualVMCustomAttributePeer;
import com.dranotix.manager.core.db.cloud.CloudInstance;
import com.dranotix.manager.core.db.cloud.CloudInstancePeer;
import com.dranotix.manager.core.db.cloud.ConnectorHost;
import com.dranotix.manager.core.db.cloud.ConnectorHostGCPData;
import com.dranotix.manager.core.db.cloud.ConnectorHostGCPDataPeer;
import com.dranotix.manager.core.db.cloud.ConnectorHostMetadata;
import com.dranotix.manager.core.db.cloud.ConnectorHostMetadataPeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.core.util.HostGroupUtilities;
import com.dranotix.manager.core.util.IHostGroupTreeListener;
import com.dranotix.manager.core.util.MenuItemUtilities;
import com.dranotix.manager.core.util.PopulatedSingleHost;
import com.dranotix.manager.core.util.RecommendationUtilities;
import com.dranotix.manager.core.util.SecurityProfileChainUtils;
import com.dranotix.manager.core.virtual.VirtualConnection;
import com.dranotix.manager.core.virtual.VirtualUtilities;
import com.dranotix.manager.core.virtualization.vmware.VsphereToolkit;
import com.dranotix.manager.webclient.MultiLevelModelBean;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.manager.webclient.screens.objects.HostStatus;
import com.dranotix.manager.webclient.screens.objects.IHostStatusProvider;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.dranotix.ui1.TreeviewItem;
import com.pelsavio.ds.connector.common.ConnectorProviderType;
import com.pelsavio.ds.crypto.Crypt;
import com.pelsavio.ds.platform.objects.AbstractVisibilityTester;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.WidthKey;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.ds.platform.objects.ui.MenuItem;
import com.pelsavio.ds.utils.featureflags.FeatureFlagClient;
import com.pelsavio.manager.core.cloud.amazon.AmazonDetectiveUtilities;
import com.pelsavio.manager.core.cloud.api.CloudResourceType;
import com.pelsavio.manager.core.cloud.api.impl.CloudProvider;
import com.pelsavio.manager.core.featureflags.DsmFeatureFlags;
import com.pelsavio.manager.core.messaging.ManagerMessages;
import com.vmware.vim25.ManagedObjectReference;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;

/**
 * The Class HostGeneralBean.
 */
public class HostGeneralBean extends MultiLevelModelBean implements IHostStatusProvider {
	
	//
	// Variables
	//

	/** The hostname. */
	private String hostname = "";
	
	/** The displayname. */
	private String displayname = "";
	
	/** The description. */
	private String description = "";
	
	/** The host group id. */
	private Integer hostGroupID = null;
	
	/** The security profile id. */
	private Integer securityProfileID = null;
	
	/** The locked. */
	private boolean locked = false;
	
	/** The host asset importance id. */
	private Integer hostAssetImportanceID = null;
	
	/** The relay list id. */
	private Integer relayListID = null;

	/** The tpm enabled. */
	private boolean tpmEnabled = false;
	
	/** The tpm alerts enabled. */
	private boolean tpmAlertsEnabled = false;
	
	//
	// Read Only Variables
	//
	
	/** The populated single host. */
	private PopulatedSingleHost populatedSingleHost = null;
	
	/** The host status. */
	private HostStatus hostStatus = null;
	
	/** The host groups. */
	private List<HostGroup> hostGroups = null;
	
	/** The host asset importances. */
	private List<HostAssetImportance> hostAssetImportances = null;
	
	/** The relay lists. */
	private List<RelayList> relayLists = null;
	
	/** The can upgrade appliance. */
	private boolean canUpgradeAppliance = false;
	
	/** The can convert to relay. */
	private boolean canConvertToRelay = false;
	
	/**
	 * True while the relay setting and the host's actual relay role disagree; only computed for
	 * lego agents.
	 */
	private boolean isRelayOperationInProgress = false;

	/** Flag to show Amazon Detective links */
	private boolean amazonDetectiveButtonsShown = false;

	/** Flag to disable Amazon Detective links */
	private boolean amazonDetectiveButtonsDisabled = false;
	/** Tree view for the host groups. */
	private TreeviewItem hostGroupTreeRoot = null;
	
	/** Tree view for the security profiles. */
	private TreeviewItem securityProfileTreeRoot = null;

	/** Cloud instance metadata **/
	private List<CloudInstanceMetadata> cloudInstanceMetadataList = null;

	/** private list of Virtual Machine Custom Attributes */
	private List<VirtualVMCustomAttribute> virtualVMCustomAttributes = new ArrayList<VirtualVMCustomAttribute>();

	/** private list of ESX Custom Attributes */
	private List<VirtualESXCustomAttribute> virtualESXCustomAttributes = new ArrayList<VirtualESXCustomAttribute>();

	/** private list of NSX security group names */
	private List<String> nsxSecurityGroupList = new ArrayList<String>();

	/**
	 * Copied from the current host on each load of the read-only objects.
	 */
	private Integer candidateCloudProvider = null;
	
	/**
	 * Stays empty unless the host is a workspace and exactly one directory matches.
	 */
	private String workspaceDirectoryName = "";

	/**
	 * Only loaded for connector instances; remains null for every other host.
	 */
	private List<ConnectorHostMetadata> connectorHostMetadataList = null;

	/**
	 * Null unless a GCP record was found; getConnectorHostGCPData substitutes an empty instance.
	 */
	ConnectorHostGCPData connectorHostGCPData = null;

	/**
	 * Evaluated per tenant on each load, with false as the fallback passed to the flag lookup.
	 */
	private boolean amazonDetectiveEnabled = false;

	/** Security profile tree items keyed by ID. */
	private Map<Integer, TreeviewItem> securityProfileMap = new HashMap<Integer, TreeviewItem>();
	
	/** The tpm visibility tester. */
	private static AbstractVisibilityTester tpmVisibilityTester = null;

	
	/** Size of the Check Status button. */
	private static final WidthKey STATUS_BUTTON = 
		new WidthKey(CoreNamespace.CNS, "dimensions.statusButton.width", 150);
	
	/** Size of the Agent Activation column in table. */
	private static final WidthKey AGENT_ACTIVATION_COLUMN = 
		new WidthKey(CoreNamespace.CNS, "dimensions.agentActivationColumn.width", 175);
	
	/**
	 * Process multi level request.
	 * 
	 * @return true, if successful
	 * 
	 * @throws ModelException the model exception
	 * @throws AuthenticationException 
	 */
	@Override
	public boolean processMultiLevelRequest() throws ModelException, AuthenticationException {
		// Thrown for any request that is not for a single host, before any command runs.
		if (!isForHost()) {
			throw new ModelException("This screen is only applicable for hosts");
		}
		
		// handle commands
		if (isCommand("CHECKSTATUS")) {
			executeCommand(new HostCheckStatusCommand(getHostID(), context), rm.getString("error.unableToCheckStatus"),
					ScreenBean.OnCommandComplete.POST_TOP_OPENER);		
		} else if (isCommand("CLEARWARNINGSANDERRORS")) {
			executeCommand(new HostClearWarningsErrorsCommand(getHostID(), context), rm.getString("error.unableToClearWarningsAndErrors"),
					ScreenBean.OnCommandComplete.POST_TOP_OPENER);
		} else if (isCommand("ACTIVATEAGENT")) {
			executeCommand(new HostAgentActivateCommand(getHostID(), context), rm.getString("error.unableToActivateHost"),
					ScreenBean.OnCommandComplete.POST_TOP_OPENER);
		} else if (isCommand("DEACTIVATEAGENT")) {
			executeCommand(new HostAgentDeactivateCommand(getHostID(), context), rm.getString("error.unableToDeactivateHost"),
					ScreenBean.OnCommandComplete.POST_TOP_OPENER);
		} else if (isCommand("DEACTIVATEAPPLIANCEAGENT")) {
			executeCommand(new HostApplianceAgentDeactivateCommand(getHostID(), context), rm.getString("error.unableToDeactivateHost"),
					ScreenBean.OnCommandComplete.POST_TOP_OPENER);
		} else if (isCommand("DEACTIVATEINGUESTAGENT")) {
			executeCommand(new HostInGuestAgentDeactivateCommand(getHostID(), context), rm.getString("error.unableToDeactivateHost"),
					ScreenBean.OnCommandComplete.POST_TOP_OPENER);
		} else if (isCommand("UPDATENOW")) {	
			executeCommand(new HostUpdateNowCommand(getHostID(), context), rm.getString("error.unableToUpdateNow"),
					ScreenBean.OnCommandComplete.POST_TOP_OPENER);
		} else if (isCommand("CANCELUPDATE")) {	
			doCancelUpdate();
		} else if (isCommand("DEPLOYAGENT")) {
			executeCommand(new HostDeployAgentSoftwareCommand(getHostID(), context), rm.getString("error.unableToDeployAgentHost"),
					ScreenBean.OnCommandComplete.POST_TOP_OPENER);
		} else if (isCommand("UNDEPLOYAGENT")) {
			executeCommand(new HostUndeployAgentSoftwareCommand(getHostID(), context), rm.getString("error.unableToDeployAgentHost"),
					ScreenBean.OnCommandComplete.POST_TOP_OPENER);
		} else if (isCommand("CANCELUPGRADE")) {	
			doCancelUpgrade();
		} else if (isCommand("CONVERTTORELAY")) {
			/* command: CONVERTTORELAY */
			executeCommand(new HostConvertToRelayCommand(getCurrentHost(), context), rm.getString("error.unableToEnableRelay"),
					ScreenBean.OnCommandComplete.POST_TOP_OPENER);
		} else if (isCommand("REVERTRELAY")) {
			/* command: REVERTRELAY */
			executeCommand(new HostRevertRelayCommand(getCurrentHost(), context), rm.getString("error.unableToDisableRelay"),
					ScreenBean.OnCommandComplete.POST_TOP_OPENER);
		}
		// Read-only objects must load before the editable variables, because loadEditableVariables
		// reads TPM flags from populatedSingleHost; doCheckTPM and save below also depend on both
		// being loaded first.
		loadReadOnlyObjects();
		loadEditableVariables();
		
		if (isCommand("TPMCHECKNOW")) {
			doCheckTPM();
		}
		
		// SAVE runs only after loadEditableVariables has overlaid the posted form values, so
		// save() writes what the user submitted rather than what is stored.
		if (isCommand("SAVE")) {
			save();
		}		
		
		// Any command, including SAVE, makes the page re-read the host and rebuild the read-only
		// data, so the status shown afterwards reflects what the command changed rather than the
		// state captured before it ran.
		if (!isCommandNull()) {
			reload();
			loadReadOnlyObjects();
		}

		return true;
	}
	
	/**
	 * Load read only objects.
	 * 
	 * @throws ModelException the model exception
	 */
	public void loadReadOnlyObjects() throws ModelException {
		// The stored profile ID is read first so the profile query below can include it even when
		// the user cannot normally see it; loadEditableVariables may later replace it with the
		// posted value.
		securityProfileID = getCurrentHost().getSecurityProfileID();
		// The flag is evaluated for the current tenant's ID.
		amazonDetectiveEnabled = FeatureFlagClient.instance().boolVariation(
				DsmFeatureFlags.AWS_AMAZON_DETECTIVE_LINKS.getKey(), context.getTenantInfo().getID(), false);

		TNConnection connection = null;
		try {
			connection = context.beginConnection();
			Host host = getCurrentHost();
			Criteria crit = new Criteria();
			boolean directoryHost = getCurrentHost().isDirectoryHost();
			boolean externalHost = getCurrentHost().isExternal();
			boolean virtualHost = getCurrentHost().isVirtualHost();
			boolean cloudHost = getCurrentHost().isCloudObject();
			boolean emptyAwsGroupsVisible = getAdminBoolean("hostgroups.empty.visible");

			candidateCloudProvider = getCurrentHost().getCandidateCloudProvider();

			hostGroups = HostGroupUtilities.getHostGroupList(context, directoryHost, externalHost, virtualHost,
					cloudHost, 2, connection);
			hostGroupTreeRoot = MenuItemUtilities.convert(
					HostGroupUtilities.buildTree(true, directoryHost, externalHost, virtualHost, cloudHost, 
							emptyAwsGroupsVisible, 2, new HostGroupTreeListener(), connection),
					false, locale);
			hostGroupTreeRoot.setRoot(true);
			// The same Criteria is reused for several queries, so it is cleared before each one.
			crit.clear();
			crit.orderBy(SecurityProfile.getSchemaTableStatic().get("Name"), true);
			// When the assigned profile is not visible to the user, it is OR-ed into the view
			// restrictions so the tree still contains the host's current profile and the selection
			// is not lost.
			if (securityProfileID != null) {
				// If we can see this securityProfile, just add normal restrictions to the query
				if (canViewSecurityProfile(securityProfileID)) {
					Security.appendToCriteriaSecurityProfileViewRestrictions(
							context, crit, "securityprofiles", "SecurityProfileID");
				}
				else // ... otherwise we have to make sure we also include our own securityProfile.
				{
					crit.where(Where.AND, 
						new Where(
							Security.getWhereForMySecurityProfiles("securityprofiles", "SecurityProfileID", context),
							Where.OR, 
							new Where("securityprofiles", "SecurityProfileID", Where.Operator.EQUAL, Types.Type.INTEGER, securityProfileID)));
				}
			}
			else {
				Security.appendToCriteriaSecurityProfileViewRestrictions(
					context, crit, "securityprofiles", "SecurityProfileID");
			}
			List<SecurityProfile> securityProfiles = SecurityProfilePeer.doSelect(crit, connection);
			securityProfileTreeRoot = SecurityProfileChainUtils.getTreeview(securityProfileMap, securityProfiles, true, locale);
			for (TreeviewItem item : securityProfileMap.values()) {
				if (item.getObjectID() != null) {
					item.setOnDblClick("doOpenSecurityProfile(" + item.getObjectID() + ");");
				}
			}
			crit.clear();
			// Ordered by Rank first, with Name only breaking ties.
			crit.orderBy(HostAssetImportance.getSchemaTableStatic().get("Rank"), false);
			crit.orderBy(HostAssetImportance.getSchemaTableStatic().get("Name"), true);
			hostAssetImportances = HostAssetImportancePeer.doSelect(crit, connection);
			
			crit.clear();
			crit.orderBy(RelayList.getSchemaTableStatic().get("Name"), true);
			relayLists = RelayListPeer.doSelect(crit, connection);
			
			// This unrestricted list is separate from the view-restricted one above, so
			// PopulatedSingleHost can resolve any profile regardless of what the tree shows.
			List<SecurityProfile> allSecurityProfiles = SecurityProfilePeer.doSelect(new Criteria(), connection);
			
			populatedSingleHost = new PopulatedSingleHost(host, allSecurityProfiles, 
					hostGroups, hostAssetImportances, connection);
			hostStatus = new HostStatus(populatedSingleHost, false, servletContext, rm, "#ffffff", context);
			canUpgradeAppliance = getCurrentHost().canUpgradeAppliance(connection);
			// Relay state is only evaluated for lego agents; for other hosts both relay flags keep
			// their previous values, which start as false.
			if(host.isLegoAgent()) {
				boolean isRelayFeatureOn = Settings.loadHostSettingWithSecurityProfile(SystemSettingEditable.relayState, host.getHostID(), host.getSecurityProfileID(), connection).getValueAsBoolean();
				// An operation is in progress when the host's relay role and the relay setting
				// disagree: a relay server with the setting off, or a non-relay with it on. When
				// both agree, nothing is pending.
				isRelayOperationInProgress = (host.isRelayServer() && !isRelayFeatureOn) || 
					!host.isRelayServer() && isRelayFeatureOn;
				canConvertToRelay = host.canConvertToRelay(context);
			}
			crit.clear();
			crit.where("CloudInstanceID", getCurrentHost().getCloudObjectRecordID());
			crit.orderBy(CloudInstanceMetadata.getSchemaTableStatic().get("KeyName"), true);
			cloudInstanceMetadataList = CloudInstanceMetadataPeer.doSelect(crit, connection);

			// The list is cleared first because this method runs twice in a request that carries a
			// command, and entries would otherwise be duplicated.
			this.nsxSecurityGroupList.clear();
			// Each comma-separated name is trimmed; a summary without commas gives a single entry.
			String[] nsxGroupNameArray = host.getSummaryNSXGroupName().split(",");
			for (String nsxGroupName : nsxGroupNameArray) {
				nsxSecurityGroupList.add(nsxGroupName.trim());
			}

			// virtual type 2 is an ESX server; 1 and 3 are virtual machines
			if (host.getVirtualType() == 2) {
				// Assumes an ESX record exists for virtual type 2; a missing record would fail
				// here and surface as a ModelException.
				crit.clear();
				crit.where("VirtualESXId", populatedSingleHost.getVirtualESX()
						.getVirtualESXID());
				crit.orderBy(VirtualESXCustomAttribute.getSchemaTableStatic().get("Name"), true);
				virtualESXCustomAttributes = VirtualESXCustomAttributePeer.doSelect(crit, connection);

			} else if (host.getVirtualType() == 1 || host.getVirtualType() == 3) {
				crit.clear();
				crit.where("VirtualVMId", populatedSingleHost.getVirtualVM().getVirtualVMID());
				crit.orderBy(VirtualVMCustomAttribute.getSchemaTableStatic().get("Name"), true);
				virtualVMCustomAttributes = VirtualVMCustomAttributePeer.doSelect(crit, connection);
			}
			if (host.getCloudObjectType() == CloudResourceType.AWS_WORKSPACE.getTypeCode() && host.getCloudObjectRecordID() != null) {
				CloudInstance cloudInstance = CloudInstancePeer.retrieveByHostID(host.getHostID(), connection);
				crit.clear();
				crit.where(AmazonDirectory.DIRECTORYID, cloudInstance.getDirectoryID());
				List<AmazonDirectory> directory = AmazonDirectoryPeer.doSelect(crit, connection);
				// The directory name is only taken when exactly one directory matches; otherwise
				// the field keeps its previous value, which starts empty.
				if (directory != null && directory.size() == 1) {
					workspaceDirectoryName = directory.get(0).getDirectoryName();
				}
			}
			if (host.getCloudObjectType().equals(CloudResourceType.DS_CONNECTOR_INSTANCE.getTypeCode())) {
				ConnectorHost connectorHost = getCurrentConnectorHost();
				this.connectorHostMetadataList = ConnectorHostMetadataPeer.retrieveByHostID(host.getHostID(), connection);
				// Populate GCP data if applicable
				if (isCurrentConnectorHostGCPType()) {
					List<ConnectorHostGCPData> connectorHostGCPDataList = ConnectorHostGCPDataPeer.retrieveByConnectorHostID(connectorHost.getConnectorHostID(), connection);
					// When several GCP records exist for the connector host, only the first one is
					// used.
					if (connectorHostGCPDataList.size() > 0) {
						this.connectorHostGCPData = connectorHostGCPDataList.get(0);
					}
				}
			}
		} catch (Exception ex) {
			// Any failure while loading is wrapped in a ModelException carrying the host ID; the
			// connection is closed in the finally block either way.
			throw new ModelException("Could load data needed for the screen for host id: " + getHostID(), ex);
		} finally {
			context.close(connection);			
		}
	}
	
	/**
	 * Load editable variables.
	 * 
	 * @throws ModelException the model exception
	 */
	public void loadEditableVariables() throws ModelException {
		// Editable fields start from the stored host and are only overlaid from request parameters
		// on an editable postback.
		Host h = getCurrentHost();
		hostname = h.getHostname();
		displayname = h.getDisplayname();
		description = h.getDescription();
		hostGroupID = h.getHostGroupID();
		securityProfileID = h.getSecurityProfileID();
		locked = h.getLocked();
		hostAssetImportanceID = h.getHostAssetImportanceID();
		relayListID = h.getRelayListID();
		
		// isTPMVisible already requires displayESX, which guarantees the ESX record is non-null
		// here.
		if (this.isTPMVisible()) {
			VirtualESX esx = populatedSingleHost.getVirtualESX();
			tpmEnabled = esx.isTpmEnabled();
			tpmAlertsEnabled = esx.isTpmAlertsEnabled();
		}
		
		if (isPostback() && isEditable()) {
			// Hostname, display name and host group are taken from the request only when the host
			// allows editing them; otherwise the stored values are kept even on postback.
			if (h.userCanEditHostname()) {
				hostname = getParameterAsString("hostname");
			}
			if (h.userCanEditDisplayname()) {
				displayname = getParameterAsString("displayname");
			}
			description = getParameterAsString("description");
			if (h.userCanEditHostGroup()) {
				hostGroupID = getParameterAsInteger("hostGroupID");
			}
			securityProfileID = getParameterAsInteger("securityProfileID");
			locked = getParameterAsBoolean("locked");
			hostAssetImportanceID = getParameterAsInteger("hostAssetImportanceID");
			relayListID = getParameterAsInteger("relayListID");
			if (isTPMVisible()) {
				tpmEnabled = getParameterAsBoolean("tpmEnabled");
				// The alerts flag is only read from the request while TPM is enabled; with TPM
				// disabled it keeps the stored value.
				if (tpmEnabled) {
					tpmAlertsEnabled = getParameterAsBoolean("tpmAlertsEnabled");
				}
			}
			
			// A newly created asset importance, passed as the command argument, overrides the
			// posted selection so that it ends up selected.
			if (isCommand("HOST_ASSET_IMPORTANCE_CREATED")) {
				hostAssetImportanceID = getArgumentsAsInteger();
			}
			
			if (isCommand("RELAY_LIST_CREATED")) {
				relayListID = getArgumentsAsInteger();
			}
		}
	}
	
	/**
	 * Save.
	 * 
	 * @throws ModelException the model exception
	 */
	public void save() throws ModelException {
		// Without edit rights nothing is written; an error message is shown instead.
		if (!isEditable()) {
			setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
			return;
		}

		TNTransaction transaction = null;
		try {
			transaction = context.beginTransaction();
			
			boolean securityProfileChanged = false;
			boolean hostGroupChanged = false;
			
			// retrieve the security profiles
			SecurityProfile securityProfile = null;
			if (securityProfileID != null) {
				securityProfile = SecurityProfilePeer.retrieveByPK(securityProfileID, transaction);
			}
			Host host = HostPeer.retrieveByPK(getHostID(), transaction);
			Integer oldSecurityProfileID = host.getSecurityProfileID();
			SecurityProfile oldSecurityProfile = null;
			// The old profile is only fetched when it differs from the selected one, because its
			// unassign actions run only on a real change.
			if (oldSecurityProfileID != null && !oldSecurityProfileID.equals(securityProfileID)) {
				oldSecurityProfile = SecurityProfilePeer.retrieveByPK(oldSecurityProfileID, transaction);
			}
			
			// Both flags must be computed before the setters below overwrite the stored names, or
			// they would always be false.
			boolean hostnameChanged = !host.getHostname().equals(hostname);
			boolean displaynameChanged = !host.getDisplayname().equals(displayname);
			
			host.setHostname(hostname);
			host.setDisplayname(displayname);
			host.setDescription(description);
			
			//only able to save the host group if you user can do so
			if (!ObjectUtils.equals(host.getHostGroupID(), hostGroupID)
					&& !canWithHostGroup(Rights.QualifiedRight.HOST_UPDATE, hostGroupID)) {
				throw new ValidationException(
						new Resource(CoreNamespace.CNS, "error.unableToMoveHostToGroup"));
			}

			if(!ObjectUtils.equals(host.getHostGroupID(), hostGroupID))
				hostGroupChanged = true;
			host.setHostGroupID(hostGroupID);
			
			if(!ObjectUtils.equals(host.getSecurityProfileID(), securityProfileID))
				securityProfileChanged = true;
			host.setSecurityProfileID(securityProfileID);
			// Called after the new profile is set so the update decision uses the profile being
			// saved, not the previous one.
			host.setRequiresUpdateIfPossible(transaction);
			host.setLocked(locked);
			host.setHostAssetImportanceID(hostAssetImportanceID);
			host.setRelayListID(relayListID);

			// validate and save the host
			host.validate(transaction);
			host.save(transaction);
			
			// handle any custom actions on assignment to the security profile
			if (securityProfileChanged) {
				// On-assign actions of the new profile run before on-unassign actions of the old
				// one, both inside the same transaction as the host save.
				if (securityProfile != null
						&& securityProfile.getOnAssignCustomActions().size() > 0) {
					SecurityProfilePeer.runCustomActions(
							securityProfile.getOnAssignCustomActions(), host, transaction);						
				}
			}
			// handle any custom actions on unassignment from the security profile
			if (securityProfileChanged) {
				if (oldSecurityProfile != null
						&& oldSecurityProfile.getOnUnassignCustomActions().size() > 0) {
					SecurityProfilePeer.runCustomActions(
							oldSecurityProfile.getOnUnassignCustomActions(), host, transaction);						
				}
			}			
			
			// redefine interface types if security profile has changed
			if (securityProfileChanged) {
				// Interface types are redefined only after the host has been saved with its new
				// profile.
				host.autoDefineInterfaceTypes(transaction);
			}
			
			if (isTPMVisible()) {
				boolean esxChanged = false;
				VirtualESX esx = populatedSingleHost.getVirtualESX();
				if (tpmEnabled != esx.isTpmEnabled()) {
					esx.setTpmEnabled(tpmEnabled);
					esxChanged = true;
				}
				if (tpmAlertsEnabled != esx.isTpmAlertsEnabled()) {
					esx.setTpmAlertsEnabled(tpmAlertsEnabled);
					esxChanged = true;
				}
	
				if (esxChanged) {
					esx.save(transaction);
				}
			}
			host.auditUpdated(transaction);
			
			// Clearing the reference after commit keeps the rollback in the finally block from
			// acting on a transaction that is already committed.
			context.commit(transaction);
			transaction = null;
			
			// Recommendation resolution runs in its own second transaction after the host change
			// is committed, so a failure here is reported as a save error even though the host
			// update itself has already been stored.
			if(securityProfileChanged) { 
				// security profile has changed so we need to resolve any
				// recommendations for rules in that changed
				transaction = context.beginTransaction();
				List<DetectionRuleToIndexPeer.IndexInfo> indexInfos = DetectionRuleToIndexPeer.getAllIndexInfos(transaction);
				LinkedList<Integer> profileChain = SecurityProfileChainUtils.getProfileInheritanceChain(host.getSecurityProfileID(), transaction);
				RecommendationUtilities.updateResolvedStatusOfHostRecommendations(host.getHostID(), profileChain, indexInfos, transaction);
				HostRecoMemDb.markComplete(host.getHostID(), context);
				context.commit(transaction);
				transaction = null;
			}
			
			// The host scheduler is only poked when the saved changes left the host needing an
			// update.
			if (host.getRequiresUpdate()) {
				if (log.isDebugEnabled()) {
					log.debug("Host requires update - poking scheduler");
				}
				pokeScheduler(JobScheduler.Type.HOST);
			} else if (log.isDebugEnabled()) {
				log.debug("Host does not require update after save");
			}
			
			Alerts.poke(context);
			setChanged(false);
			onloadRefreshMenu();
			onloadPostTopOpener();
			// The CLOSE_PARENT argument additionally closes the parent window after a successful
			// save.
			if ("CLOSE_PARENT".equals(getArgumentsAsString())) {
				onloadCloseParent();
			}
			if (hostGroupChanged || securityProfileChanged || hostnameChanged) { // Only broadcast if the group, profile or hostname changed
				ManagerMessages.broadcast(ManagerMessages.Type.NOTIFY_SECURITY_OR_STRUCTURAL_CHANGE, context); // Tell other sessions that we changed something
			}
			
			// The parent is reloaded only when a name it may display has changed.
			if (hostnameChanged || displaynameChanged) {
				onloadReloadParent();
			}
		} catch (ValidationException ex) {
			setMessage(ScreenBean.Severity.ERROR, ex.getMessage(locale));
		} catch(Exception e) {
			log.error("Unable to save: ", e);
			setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_SAVE.getString(locale));			
		} finally {
			context.rollback(transaction);
		}
	}
	
	/**
	 * Do cancel update.
	 */
	public void doCancelUpdate() {
		if (!isEditable()) {	
			setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
			return;
		}
		TNConnection con = null;
		try { // cancel update
			con = context.beginConnection();
			Host host = HostPeer.retrieveByPK(getHostID(), con);
			// The cancel command is only issued when an update is actually pending; otherwise the
			// status is still refreshed, with no message.
			if (host.getRequiresUpdate()) {
				Command cancelCommand = new HostCancelUpdateCommand(getHostID(), context);
				cancelCommand.execute();
			}			
			onloadRefreshStatus();
			onloadPostTopOpener();
		} catch (Exception ex) {
			log.error("Error unable to cancel update: ", ex);
			setMessage(ScreenBean.Severity.ERROR, rm.getString("error.unableToCancelUpdate"));
		} finally {
			context.close(con);			
		}
		
	}

	/**
	 * Do cancel upgrade.
	 */
	public void doCancelUpgrade() {
		if (!isEditable()) {	
			setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
			return;
		}
		TNConnection con = null;
		try { // cancel upgrade
			con = context.beginConnection();
			Host host = HostPeer.retrieveByPK(getHostID(), con);
			// Cancelling requires both a pending upgrade and a host that allows cancellation;
			// otherwise an error is shown but the status is still refreshed.
			if (host.getRequiresUpgrade() && host.canCancelUpgrade()) {
				Command cancelCommand = new HostCancelAgentUpgradeCommand(getHostID(), context);
				cancelCommand.execute();				
			} else {
				setMessage(ScreenBean.Severity.ERROR, rm.getString("error.unableToCancelUpgrade"));				
			}
			onloadRefreshStatus();
			onloadPostTopOpener();
		} catch (Exception ex) {
			log.error("Error unable to update agent software: ", ex);
			setMessage(ScreenBean.Severity.ERROR, rm.getString("error.unableToCancelUpgrade"));
		} finally {
			context.close(con);			
		}
		
	}

	/**
	 * Does a check of TPM.
	 */
	public void doCheckTPM() {
		// Relies on populatedSingleHost, so it may only run after loadReadOnlyObjects.
		TNConnection connection = null;
		try {
			connection = context.beginConnection();
			Host host = populatedSingleHost.getHost();
			VirtualESX esx = populatedSingleHost.getVirtualESX();
			
			Virtual virtual = VirtualPeer.retrieveByPK(host.getVirtualID(), connection);
			String address = virtual.getServerAddress();
			int port = virtual.getServerPort();
			String username = virtual.getUserID();
			// The stored vCenter password is decrypted with the manager private key only for the
			// duration of this call.
			String password = Crypt.decrypt(virtual.getPassword(), ManagerGlobals.getPrivateKey(context));
			VirtualConnection vConnection = VirtualUtilities.openConnection(address, port, username, password, context);
			ManagedObjectReference node = VsphereToolkit.getHost(host.getVirtualUuid(), host.getVirtualName(), vConnection);
			VirtualUtilities.TPMResult result = VirtualUtilities.updateTPMRegisters(host, node, esx, true, vConnection, connection);
			
			// The ESX record is saved with the registers updated above, whatever message severity
			// the check reports.
			esx.save(connection);
			
			if (result.messageResource != null) {
				// severity codes: 0 check, 1 warning, 2 error
				switch (result.messageSeverity) {
					case 0:
						setMessage(ScreenBean.Severity.CHECK, result.messageResource.getString(locale), false);
						break;
					case 1:
						setMessage(ScreenBean.Severity.WARNING, result.messageResource.getString(locale), false);
						break;
					case 2:
						setMessage(ScreenBean.Severity.ERROR, result.messageResource.getString(locale), false);
						break;
					// Severity codes outside 0 to 2 produce no message.
					default:
						break;
				}
			}
		} catch (Exception ex) {
			log.error("Error unable to check TPM: ", ex);
			setMessage(ScreenBean.Severity.ERROR, rm.getString("error.unableToCheckTPM"));
		} finally {
			context.close(connection);
		}	
		
		
	}
	
	/**
	 * Gets the title.
	 * 
	 * @return the title
	 */
	@Override
	public String getTitle() {
		return getCurrentHost().getName();
	}
	
	/**
	 * Gets the hostname.
	 * 
	 * @return the hostname
	 */	
	public String getHostname() {
		return hostname;
	}
	
	/**
	 * Gets the displayname.
	 * 
	 * @return the displayname
	 */	
	public String getDisplayname() {
		return displayname;
	}
	
	/**
	 * Gets the description.
	 * 
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}
	
	/**
	 * Gets the host group id.
	 * 
	 * @return the host group id
	 */
	public Integer getHostGroupID() {
		return hostGroupID;
	}
	
	/**
	 * Gets the host groups.
	 * 
	 * @return the host groups
	 */
	public List<HostGroup> getHostGroups() {
		return hostGroups;
	}
	
	/**
	 * Gets the security profile id.
	 * 
	 * @return the security profile id
	 */
	@Override
	public Integer getSecurityProfileID() {
		return securityProfileID;
	}
	
	/**
	 * Gets the securityProfile treeview root.
	 * 
	 * @return the securityProfile treeview root
	 */
	public TreeviewItem getSecurityProfileTreeRoot() {
		return securityProfileTreeRoot;
	}

	/**
	 * Gets the locked.
	 * 
	 * @return the locked
	 */	
	public boolean isLocked() {
		return locked;
	}

	/**
	 * Gets the host asset importance id.
	 * 
	 * @return the host asset importance id
	 */
	public Integer getHostAssetImportanceID() {
		return hostAssetImportanceID;
	}

	/**
	 * Gets the relay list id.
	 * @return the relay list id
	 */
	public Integer getRelayListID() {
		return relayListID;
	}
	
	
	/**
	 * Gets the current cloud instance.
	 * 
	 * @return the current cloud instance
	 */
	public CloudInstance getCurrentCloudInstance() {
		return populatedSingleHost.getCloudInstance();
	}

	/**
	 * Gets the current Connector host instance.
	 *
	 * @return the current connector host instance
	 */
	public ConnectorHost getCurrentConnectorHost() {
		return populatedSingleHost.getConnectorHost();
	}
	
	
	/**
	 * Gets the cloud instance summary title.
	 * 
	 * @return the cloud instance summary title
	 */
	public String getCloudProviderInstanceSummaryTitle() {
		return rm.getString("hostGeneral.cloudInstanceSummaryTitle");
	}

	/**
	 * Gets the cloud provider of this host.
	 *
	 * @return cloud provider or empty string
	 */
	public String getCloudProvider() {
		// Connector instances only get a label when they are GCP; any other connector type returns
		// an empty string.
		String cloudProvider = "";

		if (this.getCurrentHost().getCloudObjectType().equals(CloudResourceType.DS_CONNECTOR_INSTANCE.getTypeCode())) {
			// obtain cloud provider for the connector host type
			if (isCurrentConnectorHostGCPType()) {
				cloudProvider = rm.getString("all.cloudProvider.type.100");
			}
		} else {
			// For non-connector hosts the label comes from the cloud instance's type; this assumes
			// the host has a cloud instance.
			cloudProvider = CloudProvider.forProviderCode(populatedSingleHost.getCloudInstance().getCloudType())
					.getUserLabel(rm.getLocale());
		}
		return cloudProvider;
	}

	/**
	 * Gets the candidateCloudProvider.
	 *
	 * @return the candidateCloudProvider
	 */
	public Integer getCandidateCloudProvider() {
		return candidateCloudProvider;
	}
	
	/**
	 * Gets the workspace directory name or empty string.
	 *
	 * @return the workspace directory name or empty string (if not relating to a workspace, or no directory found)
	 */
	public String getWorkspaceDirectoryName() {
		return workspaceDirectoryName;
	}
	
	
	/**
	 * Gets the current virtual vm.
	 * 
	 * @return the current virtual vm
	 */
	public VirtualVM getCurrentVirtualVM() {
		return populatedSingleHost.getVirtualVM();		
	}
	
	/**
	 * Gets the current virtual esx.
	 * 
	 * @return the current virtual esx
	 */
	public VirtualESX getCurrentVirtualESX() {
		return populatedSingleHost.getVirtualESX();
	}
	
	/**
	 * Gets the host asset importances.
	 * 
	 * @return the host asset importances
	 */
	public List<HostAssetImportance> getHostAssetImportances() {
		return hostAssetImportances;
	}
	
	/**
	 * Gets the relay lists.
	 * @return the relay list
	 */
	public List<RelayList> getRelayLists() {
		return relayLists;
	}
	
	/**
	 * Can upgrade appliance.
	 * 
	 * @return true, if successful
	 */
	public boolean canUpgradeAppliance() {
		return canUpgradeAppliance;
	}
	
	/**
	 * Display esx.
	 * 
	 * @return true, if successful
	 */
	public boolean displayESX() {
		// ESX details need both virtual type 2 and a loaded ESX record.
		return getCurrentHost().getVirtualType() == 2 && getCurrentVirtualESX() != null;
	}
	
	/**
	 * Gets the host status.
	 * 
	 * @return the host status
	 */
	@Override
	public HostStatus getHostStatus() {
		return hostStatus;
	}
	
	/**
	 * Show appliance protection options. 
	 * 
	 * @return true, if successful
	 */
	public boolean showApplianceProtectionOptions() {
		return getCurrentHost().isApplianceAgentActivated();
	}	
	
	/**
	 * Gets the width of the activation column
	 * @return
	 */
	public int getActivationColumnWidth() {
		return AGENT_ACTIVATION_COLUMN.getWidth(locale);
	}
	
	/**
	 * Gets the UserContext object
	 * 
	 * @return the UserContext object
	 */
	@Override
	public UserContext getContext() {
		return context;
	}
	
	/**
	 * Gets the Events view page link
	 * 
	 * @return the Events view page link
	 */
	public String getEventsViewPath() {
		return getScreenPath("Events", "hostFilter=3&hostFilterHostID=" + getHostID() + "&hostBarLocked=true&hostID=" + getHostID()).getEffectivePath();
	}
	
	/**
	 * Register a visibility tester for the tpm module.
	 * 
	 * @param tester what tester to use
	 */
	public static void registerTPMVisibilityTester(AbstractVisibilityTester tester) {
		// The tester is static, so registering or deregistering affects every instance of this
		// bean.
		tpmVisibilityTester = tester;
	}

	/**
	 * De-register the visibility tester for the tpm module.
	 */
	public static void deregisterTPMVisibilityTester() {
		tpmVisibilityTester = null;
	}
	
	/**
	 * Is tpm visible.
	 * 
	 * @return true, if successful
	 */
	public boolean isTPMVisible() {
		// only visible if this is an esx system
		if (!displayESX()) {
			return false;
		}

		if (tpmVisibilityTester == null) {
			return false;
		}

		return tpmVisibilityTester.isVisible(isUserChooseToHideUnlicensedModules(), context);
	}
	
	/**
	 * Is tpm enabled.
	 * 
	 * @return true, if successful
	 */
	public boolean isTPMEnabled() {
		// Any failure, such as a host with no ESX record, is reported as disabled instead of being
		// propagated.
		try {
			return populatedSingleHost.getVirtualESX().isTpmEnabled();
		}
		catch (Throwable ex) { }
		return false;
	}
	
	/**
	 * Is tpm alerts enabled.
	 * 
	 * @return true, if successful
	 */
	public boolean isTPMAlertsEnabled() {
		// Any failure, such as a host with no ESX record, is reported as disabled instead of being
		// propagated.
		try {
			return populatedSingleHost.getVirtualESX().isTpmAlertsEnabled();
		}
		catch (Throwable ex) { }
		return false;
	}
	
	/**
     * Returns whether the currently selected host is a lego agent
     * @return true if the host is a lego agent
     */
	public boolean isLegoAgent() {
		return populatedSingleHost.getHost().isLegoAgent();
	}
	
	public boolean isRelay() {
		return populatedSingleHost.getHost().isRelayServer();
	}
	
	public boolean isRelayVisible() {
	  // Read from the system settings on every call; nothing is cached in the bean.
	  return Settings.loadT0SystemSettingFromT0AsBoolean( SystemSettingHidden.enableRelayVisibility );
	}
	
	public boolean canConvertToRelay() {
		return canConvertToRelay;
	}
	
	public boolean isRelayOperationInProgress() {
		return isRelayOperationInProgress;
	}
	

	/**
	 * Gets the host group tree root.
	 * @return the host group tree root
	 */
	public TreeviewItem getHostGroupTreeRoot() {
		return hostGroupTreeRoot;
	}
	
	/**
	 * Disables host group tree items for groups in which the user cannot update hosts.
	 */
	public class HostGroupTreeListener implements IHostGroupTreeListener {
		public void updateItem(MenuItem item, Integer aHostGroupID) {
			// Users who cannot update hosts in this group must have the item disabled
			if (!canWithHostGroup(Rights.QualifiedRight.HOST_UPDATE, aHostGroupID)) {
				item.setDisabled(true);
			}
		}		
	}
	
	/**
	 * The Width used to define "Check Status" button size.
	 * @return size of "Check Status" button
	 */
	public int getStatusButtonWidth() {
		return STATUS_BUTTON.getWidth(locale);
	}

	/**
	 * Obtain a list of cloud instance metadata for the host.
	 *
	 * @return the cloud instance metadata list
	 */
	public List<CloudInstanceMetadata> getCloudInstanceMetadataList() {
		return cloudInstanceMetadataList;
	}

	/**
	 * Obtain a list of connector host metadata for the host.
	 *
	 * @return the connector host metadata list
	 */
	public List<ConnectorHostMetadata> getConnectorHostMetadataList() {
		return connectorHostMetadataList;
	}

	/**
	 * Obtain a list of connector host metadata for the host used for GCP labels.
	 *
	 * @return the gcp label list
	 */
	public List<ConnectorHostMetadata> getGcpLabels() {
		// Labels are the metadata entries that have values, that is, not key-only. The list is
		// only loaded for connector instances, so this must not be called for other hosts, where
		// it is null.
		List<ConnectorHostMetadata> gcpLabels = getConnectorHostMetadataList()
				.stream()
				.filter(x -> !x.getIsKeyOnly())
				.collect(Collectors.toList());

		gcpLabels.sort(Comparator.comparing(ConnectorHostMetadata::getKeyName));

		return gcpLabels;
	}

	/**
	 * Obtain a list of connector host metadata for the host used for GCP tags.
	 *
	 * @return the gcp tag list
	 */
	public List<ConnectorHostMetadata> getGcpTags() {
		// Tags are the key-only metadata entries, sorted by key name. The same precondition
		// applies: the list is null for non-connector hosts.
		List<ConnectorHostMetadata> gcpTags = getConnectorHostMetadataList()
				.stream()
				.filter(x -> x.getIsKeyOnly())
				.collect(Collectors.toList());

		gcpTags.sort(Comparator.comparing(ConnectorHostMetadata::getKeyName));

		return gcpTags;
	}

	/**
	 * Determine if the currently selected host is of type GCP
	 *
	 * @return true is GCP and false otherwise
	 */
	public boolean isCurrentConnectorHostGCPType() {
		boolean isGCPType = false;

		ConnectorHost connectorHost = this.getCurrentConnectorHost();
		if(connectorHost != null &&
			connectorHost.getConnectorType().equals(ConnectorProviderType.GOOGLE.getTypeCode())) {
			isGCPType = true;
		}
		return isGCPType;
	}

	/**
	 * Obtain the connector host data details for GCP.
	 *
	 * @return the connector host GCP Data instance
	 */
	public ConnectorHostGCPData getConnectorHostGCPData() {
		// An empty instance is substituted when no GCP data was loaded, so callers never get null;
		// this placeholder is not saved.
		if (this.connectorHostGCPData == null) {
			this.connectorHostGCPData = new ConnectorHostGCPData();
		}
		return this.connectorHostGCPData;
	}

	/**
	 * Provide formatted description of connector host memory size in GB
	 *
	 * @return String description of connector memory size in GB
	 */
	public String getConnectorHostMemorySizeDescription() {
		String description = "";
		Integer memorySizeMB = getConnectorHostGCPData().getMemoryMB();
		if (memorySizeMB != null) {
			// Floating-point division keeps the fraction; for example 3840 MB gives 3.75 and 1536
			// MB gives 1.50. A null size yields an empty string.
			double memorySizeGB = memorySizeMB / 1024.0;
			// String.format uses the default locale, so the decimal separator follows it.
			description = String.format("%.2f", memorySizeGB);
		}
		return description;
	}

	/**
	 * Get custom attributes that belong to the vm
	 *
	 * @return A list of virtual vm the custom attributes name, value
	 */
	public List<VirtualVMCustomAttribute> getVirtualVMCustomAttributes() {
		return virtualVMCustomAttributes;
	}

	/**
	 * Get custom attributes that belong to the esx
	 *
	 * @return A list of virtual esx the custom attributes name, value
	 */
	public List<VirtualESXCustomAttribute> getVirtualESXCustomAttributes() {
		return virtualESXCustomAttributes;
	}

	/**
	 * Get NSX Security Group.
	 *
	 * @return nsx security group for host
	 */
	public List<String> getNSXSecurityGroupList() {
		return nsxSecurityGroupList;
	}
	
	/**
	 * Get flag to show Amazon Detective links
	 *
	 * @return Flag to show Amazon Detective links
	 */
	public boolean isAmazonDetectiveButtonsShown() {
		return this.amazonDetectiveButtonsShown;
	}

	/**
	 * Get flag to disable Amazon Detective links
	 *
	 * @return Flag to disable Amazon Detective links
	 */
	public boolean isAmazonDetectiveButtonsDisabled() {
		return this.amazonDetectiveButtonsDisabled;
	}

	/**
	 * Get construct a link to the button which redirects to Amazon Detective resource group page
	 *
	 * @return link to the Amazon Detective resource group page
	 */
	public String getAmazonDetectiveLink() {
		return AmazonDetectiveUtilities.getAmazonDetectiveLink(getCurrentHost(),
				context);
	}
	
	/**
	 * Get if amazon detective button is shown
	 *
	 * @return boolean value
	 */
	public boolean isAmazonDetectiveButtonShown() {
		final Host currentHost = getCurrentHost();
		return !AmazonDetectiveUtilities.isAmazonDetectiveButtonDisabled(currentHost);
	}

	/**
	 * Get amazon detective is enabled
	 *
	 * @return boolean value
	 */
	public boolean isAmazonDetectiveEnabled() {
		return amazonDetectiveEnabled;
	}

}

/*
 * Translates administrator rights between a flat set of unique right keys and a nested APIRights
 * object, in which module objects hold group objects and each group's Boolean "Can..." properties
 * stand for single rights. A static table pairs each key with its module, group and field names
 * and is indexed both by key and by a "module-group-field" path. initializeRights and
 * getAdministratorRights build the nested object through reflection, deriving package, class,
 * getter and setter names from those names. updateRights walks the object back into a key set and
 * then adds keys that other keys imply. Hosted-service and AWS Marketplace rights take part only
 * when their namespace is among the Namespace values; the table, the object builder and the
 * dependency rules each check this separately.
 */
package com.pelsavio.ds.api.utils;

import com.dranotix.manager.core.db.Right;
import com.pelsavio.ds.antimalware.AntiMalwarePluginConstants;
import com.pelsavio.ds.api.base.administratorrole.objects.rights.APIRights;
import com.pelsavio.ds.api.base.administratorrole.objects.rights.awsmarketplace.AWSMarketplaceRights;
import com.pelsavio.ds.api.base.administratorrole.objects.rights.hostedservice.HostedServiceRights;
import com.pelsavio.ds.appcontrol.AppControlPluginConstants;
import com.pelsavio.ds.awsmarketplace.AWSMarketplacePluginConstants;
import com.pelsavio.ds.hostedservice.HostedServicePluginConstants;
import com.pelsavio.ds.integrity.IntegrityPluginConstants;
import com.pelsavio.ds.loginspection.LogInspectionPluginConstants;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.ds.platform.objects.security.RightsGroup;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Has only static members; its mutable state is the two maps, which only the static initializer
 * writes and the methods below only read.
 */
public class AdministratorRightsUtility {

	protected static final Log log = LogFactory.getLog(AdministratorRightsUtility.class);

	/**
	 * One row of the mapping table: the module, group and field names locate a Boolean property
	 * inside APIRights, and the unique key is the ID of the rights constant for the same right.
	 */
	private static class RightInfo {
		/**
		 * moduleName and groupName are the suffixes of the getters on APIRights and on the module
		 * object (for example "PlatformRights" for getPlatformRights), and fieldName is the suffix
		 * of the group's setter, such as "CanViewTenants" for setCanViewTenants.
		 */
		private String moduleName, groupName, fieldName, uniqueKey;

		public RightInfo(String moduleName, String groupName, String fieldName, String uniqueKey) {
			this.moduleName = moduleName;
			this.groupName = groupName;
			this.fieldName = fieldName;
			this.uniqueKey = uniqueKey;
		}

		public String getModuleName() {
			return this.moduleName;
		}

		public String getGroupName() {
			return this.groupName;
		}

		public String getFieldName() {
			return this.fieldName;
		}

		public String getUniqueKey() {
			return this.uniqueKey;
		}
	}

	/**
	 * Tells if the platform with the given namespace name is visible.
	 *
	 */
	static class RightsVisibilityTester {
		
		/**
		 * The namespace name to look for, compared with the toString of each Namespace constant.
		 */
		private String name;
		
		public RightsVisibilityTester(String name) {
			this.name = name;
		}

		/**
		 * Scans every Namespace constant and returns true on the first exact, case-sensitive match
		 * of its string form; the scan is repeated on each call and nothing is cached.
		 */
		public boolean isVisible() {
			
			for (Namespace namespace : Namespace.values()) {
				if (namespace.toString().equals(this.name)) {
					return true;
				}
			}
			
			return false;
		}
	}

	/**
	 * Declared before the static block because static initializers run in textual order; if these
	 * lines sat below the block, they would still be null when the block calls isVisible, and
	 * class initialization would fail.
	 */
	private final static RightsVisibilityTester hostedServiceVisibilityTester = new RightsVisibilityTester("com.pelsavio.ds.hostedservice"); 
	/**
	 * Consulted by the static block, by initializeRights and by addDependencies, each on its own,
	 * so all three must keep using this same tester for AWS Marketplace rights to stay consistent.
	 */
	private final static RightsVisibilityTester awsMarketplaceVisibilityTester = new RightsVisibilityTester("com.pelsavio.ds.awsmarketplace"); 
	
	/**
	 * Keyed by unique right key and read by getAdministratorRights to find where a granted key
	 * lives in APIRights; if two rows share a key, the row put later replaces the earlier one.
	 */
	private final static Map<String, RightInfo> guiToApiMap = new HashMap<String, RightInfo>();
	/**
	 * Keyed by the "module-group-field" path from getFieldPath and read by updateRights to turn a
	 * true or false property back into a unique key.
	 */
	private final static Map<String, RightInfo> apiToGuiMap = new HashMap<String, RightInfo>();

	static {

		// Rows are collected first and copied into both maps only after the conditional
		// hosted-service and AWS Marketplace rows are added; a right with no row here can be
		// neither granted nor read through the API object.
		List<RightInfo> rightInfoList = new ArrayList<RightInfo>();

		// For example, this row ties the module getter getPlatformRights, the group getter
		// getAdministratorRights on that module and the setter setCanCreateNewAdministrators to
		// the ID of ADMINISTRATOR_CREATE.
		rightInfoList.add(new RightInfo("PlatformRights", "AdministratorRights", "CanCreateNewAdministrators", Rights.Right.ADMINISTRATOR_CREATE.getID()));
		rightInfoList.add(new RightInfo("PlatformRights", "AdministratorRights", "CanDeleteAdministrators", Rights.Right.ADMINISTRATOR_DELETE.getID()));
		rightInfoList.add(new RightInfo("PlatformRights", "AdministratorRights", "CanEditAdministratorProperties", Rights.Right.ADMINISTRATOR_UPDATE.getID()));
		rightInfoList.add(new RightInfo("PlatformRights", "AdministratorRights", "CanViewAdministrators", Rights.Right.ADMINISTRATOR_VIEW.getID()));

		rightInfoList.add(new RightInfo("PlatformRights", "AdministratorRoleRights", "CanCreateNewAdministratorRoles", Rights.Right.ADMINISTRATOR_ROLE_CREATE.getID()));
		rightInfoList.add(new RightInfo("PlatformRights", "AdministratorRoleRights", "CanDeleteAdministratorRoles", Rights.Right.ADMINISTRATOR_ROLE_DELETE.getID()));
		rightInfoList.add(new RightInfo("PlatformRights", "AdministratorRoleRights", "CanEditAdministratorRoleProperties", Rights.Right.ADMINISTRATOR_ROLE_UPDATE.getID()));
		rightInfoList.add(new RightInfo("PlatformRights", "AdministratorRoleRights", "CanViewAdministratorRoles", Rights.Right.ADMINISTRATOR_ROLE_VIEW.getID()));

		rightInfoList.add(new RightInfo("PlatformRights", "AgentVersionControlRights", "CanEditAgentVersionControls", Rights.Right.AGENT_VERSION_CONTROL_UPDATE.getID()));

		rightInfoList.add(new RightInfo("PlatformRights", "AlertConfigurationRights", "CanEditAlertConfigurations", Rights.Right.ALERT_TYPE_UPDATE.getID()));

		rightInfoList.add(new RightInfo("PlatformRights", "AlertRights", "CanDismissGlobalAlerts", Rights.Right.ALERTS_DISMISS.getID()));

		rightInfoList.add(new RightInfo("PlatformRights", "APIKeyRights", "CanCreateNewApiKeys", Rights.Right.API_KEY_CREATE.getID()));
		rightInfoList.add(new RightInfo("PlatformRights", "APIKeyRights", "CanDeleteApiKeys", Rights.Right.API_KEY_DELETE.getID()));
		rightInfoList.add(new RightInfo("PlatformRights", "APIKeyRights", "CanEditApiKeyProperties", Rights.Right.API_KEY_UPDATE.getID()));
		rightInfoList.add(new RightInfo("PlatformRights", "APIKeyRights", "CanViewApiKeys", Rights.Right.API_KEY_VIEW.getID()));

		rightInfoList.add(new RightInfo("PlatformRights", "AssetValueRights", "CanCreateNewAssetValues", Rights.Right.HOST_ASSET_IMPORTANCE_CREATE.getID()));
		rightInfoList.add(new RightInfo("PlatformRights", "AssetValueRights", "CanDeleteAssetValues", Rights.Right.HOST_ASSET_IMPORTANCE_DELETE.getID()));
		rightInfoList.add(new RightInfo("PlatformRights", "AssetValueRights", "CanEditAssetValueProperties", Rights.Right.HOST_ASSET_IMPORTANCE_UPDATE.getID()));

		rightInfoList.add(new RightInfo("PlatformRights", "CertificateRights", "CanCreateNewCertificates", Rights.Right.SSL_CERTIFICATE_CREATE.getID()));
		rightInfoList.add(new RightInfo("PlatformRights", "CertificateRights", "CanDeleteCertificates", Rights.Right.SSL_CERTIFICATE_DELETE.getID()));

		// Some rows use Rights.QualifiedRight constants instead of Rights.Right; both are reached
		// only through getID, so the maps hold plain key strings either way.
		rightInfoList.add(new RightInfo("PlatformRights", "ComputerRights", "CanAddAndRemoveComputerGroups", Rights.QualifiedRight.HOST_GROUP_ADD_AND_REMOVE.getID()));
		rightInfoList.add(new RightInfo("PlatformRights", "ComputerRights", "CanCreateNewComputers", Rights.QualifiedRight.HOST_CREATE.getID()));
		rightInfoList.add(new RightInfo("PlatformRights", "ComputerRights", "CanDeleteComputers", Rights.QualifiedRight.HOST_DELETE.getID()));
		rightInfoList.add(new RightInfo("PlatformRights", "ComputerRights", "CanDismissAlerts", Rights.QualifiedRight.ALERTS_DISMISS.getID()));
		rightInfoList.add(new RightInfo("PlatformRights", "ComputerRights", "CanEditComputerProperties", Rights.QualifiedRight.HOST_UPDATE.getID()));
		rightInfoList.add(new RightInfo("PlatformRights", "ComputerRights", "CanImportComputers", Rights.Right.HOST_IMPORT.getID()));
		rightInfoList.add(new RightInfo("PlatformRights", "ComputerRights", "CanManageCloudAccounts", Rights.Right.MANAGE_CLOUD.getID()));
		rightInfoList.add(new RightInfo("PlatformRights", "ComputerRights", "CanManageDirectories", Rights.Right.MANAGE_DIRECTORIES.getID()));
		rightInfoList.add(new RightInfo("PlatformRights", "ComputerRights", "CanManageVCenters", Rights.Right.MANAGE_VIRTUAL.getID()));
		rightInfoList.add(new RightInfo("PlatformRights", "ComputerRights", "CanTagComputers", Rights.QualifiedRight.HOST_TAG.getID()));
		rightInfoList.add(new RightInfo("PlatformRights", "ComputerRights", "CanViewNotRelatedToComputers", Rights.Right.VIEW_NON_HOST.getID()));
		rightInfoList.add(new RightInfo("PlatformRights", "ComputerRights", "CanViewOtherComputers", Rights.Right.VIEW_OTHER_HOSTS.getID()));

		rightInfoList.add(new RightInfo("PlatformRights", "ContactRights", "CanCreateNewContacts", Rights.Right.CONTACT_CREATE.getID()));
		rightInfoList.add(new RightInfo("PlatformRights", "ContactRights", "CanDeleteContacts", Rights.Right.CONTACT_DELETE.getID()));
		rightInfoList.add(new RightInfo("PlatformRights", "ContactRights", "CanEditContactProperties", Rights.Right.CONTACT_UPDATE.getID()));
		rightInfoList.add(new RightInfo("PlatformRights", "ContactRights", "CanViewContacts", Rights.Right.CONTACT_VIEW.getID()));

		rightInfoList.add(new RightInfo("PlatformRights", "DiagnosticRights", "CanCreateDiagnosticPackages", Rights.Right.DIAGNOSTIC_CREATE.getID()));

		rightInfoList.add(new RightInfo("PlatformRights", "IPListRights", "CanCreateNewIPLists", Rights.Right.IP_LIST_CREATE.getID()));
		rightInfoList.add(new RightInfo("PlatformRights", "IPListRights", "CanDeleteIPLists", Rights.Right.IP_LIST_DELETE.getID()));
		rightInfoList.add(new RightInfo("PlatformRights", "IPListRights", "CanEditIPListProperties", Rights.Right.IP_LIST_UPDATE.getID()));

		rightInfoList.add(new RightInfo("PlatformRights", "LicenseRights", "CanChangeLicense", Rights.Right.LICENSE_CHANGE.getID()));
		rightInfoList.add(new RightInfo("PlatformRights", "LicenseRights", "CanViewLicense", Rights.Right.LICENSE_VIEW.getID()));

		rightInfoList.add(new RightInfo("PlatformRights", "MultiTenantRights", "CanCreateAndEditTenantDatabaseServers", Rights.Right.CREATE_AND_EDIT_TENANT_DATABASE_SERVERS.getID()));
		rightInfoList.add(new RightInfo("PlatformRights", "MultiTenantRights", "CanCreateTenants", Rights.Right.CREATE_TENANTS.getID()));
		rightInfoList.add(new RightInfo("PlatformRights", "MultiTenantRights", "CanDeleteTenantDatabaseServers", Rights.Right.DELETE_TENANT_DATABASE_SERVERS.getID()));
		rightInfoList.add(new RightInfo("PlatformRights", "MultiTenantRights", "CanDeleteTenants", Rights.Right.DELETE_TENANTS.getID()));
		rightInfoList.add(new RightInfo("PlatformRights", "MultiTenantRights", "CanEditTenantAccountDetails", Rights.Right.EDIT_TENANT_ACCOUNT_DETAILS.getID()));
		rightInfoList.add(new RightInfo("PlatformRights", "MultiTenantRights", "CanEditTenantFeatures", Rights.Right.EDIT_TENANT_FEATURES.getID()));
		rightInfoList.add(new RightInfo("PlatformRights", "MultiTenantRights", "CanEditTenantGeneralProperties", Rights.Right.EDIT_TENANT_GENERAL_PROPERTIES.getID()));
		rightInfoList.add(new RightInfo("PlatformRights", "MultiTenantRights", "CanEditTenantModules", Rights.Right.EDIT_TENANT_MODULES.getID()));
		rightInfoList.add(new RightInfo("PlatformRights", "MultiTenantRights", "CanEditTenantSettings", Rights.Right.EDIT_TENANT_SETTINGS.getID()));
		rightInfoList.add(new RightInfo("PlatformRights", "MultiTenantRights", "CanManageTenantAPIKeys", Rights.Right.MANAGE_TENANT_APIKEYS.getID()));
		rightInfoList.add(new RightInfo("PlatformRights", "MultiTenantRights", "CanSignInAsTenant", Rights.Right.SIGN_IN_AS_TENANT.getID()));
		rightInfoList.add(new RightInfo("PlatformRights", "MultiTenantRights", "CanViewTenants", Rights.Right.VIEW_TENANTS.getID()));

		rightInfoList.add(new RightInfo("PlatformRights", "PolicyRights", "CanCreateNewPolicies", Rights.Right.SECURITY_PROFILE_CREATE.getID()));
		rightInfoList.add(new RightInfo("PlatformRights", "PolicyRights", "CanDeletePolicies", Rights.QualifiedRight.SECURITY_PROFILE_DELETE.getID()));
		rightInfoList.add(new RightInfo("PlatformRights", "PolicyRights", "CanEditPolicyProperties", Rights.QualifiedRight.SECURITY_PROFILE_UPDATE.getID()));
		rightInfoList.add(new RightInfo("PlatformRights", "PolicyRights", "CanImportPolicies", Rights.Right.SECURITY_OBJECT_IMPORT.getID()));
		rightInfoList.add(new RightInfo("PlatformRights", "PolicyRights", "CanViewOtherPolicies", Rights.Right.VIEW_OTHER_SECURITY_PROFILES.getID()));

		rightInfoList.add(new RightInfo("PlatformRights", "PortListRights", "CanCreateNewPortLists", Rights.Right.PORT_LIST_CREATE.getID()));
		rightInfoList.add(new RightInfo("PlatformRights", "PortListRights", "CanDeletePortLists", Rights.Right.PORT_LIST_DELETE.getID()));
		rightInfoList.add(new RightInfo("PlatformRights", "PortListRights", "CanEditPortListProperties", Rights.Right.PORT_LIST_UPDATE.getID()));

		rightInfoList.add(new RightInfo("PlatformRights", "ProxyRights", "CanCreateNewProxies", Rights.Right.PROXY_CREATE.getID()));
		rightInfoList.add(new RightInfo("PlatformRights", "ProxyRights", "CanDeleteProxies", Rights.Right.PROXY_DELETE.getID()));
		rightInfoList.add(new RightInfo("PlatformRights", "ProxyRights", "CanEditProxyProperties", Rights.Right.PROXY_UPDATE.getID()));

		rightInfoList.add(new RightInfo("PlatformRights", "RelayGroupRights", "CanCreateNewRelayGroups", Rights.Right.RELAY_LIST_CREATE.getID()));
		rightInfoList.add(new RightInfo("PlatformRights", "RelayGroupRights", "CanDeleteRelayGroups", Rights.Right.RELAY_LIST_DELETE.getID()));
		rightInfoList.add(new RightInfo("PlatformRights", "RelayGroupRights", "CanEditRelayGroupProperties", Rights.Right.RELAY_LIST_UPDATE.getID()));

		rightInfoList.add(new RightInfo("PlatformRights", "SAMLIdentityProviderRights", "CanCreateNewSAMLIdentityProviders", Rights.Right.SAML_IDENTITY_PROVIDER_CREATE.getID()));
		rightInfoList.add(new RightInfo("PlatformRights", "SAMLIdentityProviderRights", "CanDeleteSAMLIdentityProviders", Rights.Right.SAML_IDENTITY_PROVIDER_DELETE.getID()));
		rightInfoList.add(new RightInfo("PlatformRights", "SAMLIdentityProviderRights", "CanEditSAMLIdentityProviders", Rights.Right.SAML_IDENTITY_PROVIDER_UPDATE.getID()));
		rightInfoList.add(new RightInfo("PlatformRights", "SAMLIdentityProviderRights", "CanViewSAMLIdentityProviders", Rights.Right.SAML_IDENTITY_PROVIDER_VIEW.getID()));

		rightInfoList.add(new RightInfo("PlatformRights", "ScanCacheRights", "CanManageScanCache", Rights.Right.MANAGE_SCAN_CACHE.getID()));

		rightInfoList.add(new RightInfo("PlatformRights", "ScheduleRights", "CanCreateNewSchedules", Rights.Right.SCHEDULE_CREATE.getID()));
		rightInfoList.add(new RightInfo("PlatformRights", "ScheduleRights", "CanDeleteSchedules", Rights.Right.SCHEDULE_DELETE.getID()));
		rightInfoList.add(new RightInfo("PlatformRights", "ScheduleRights", "CanEditScheduleProperties", Rights.Right.SCHEDULE_UPDATE.getID()));

		rightInfoList.add(new RightInfo("PlatformRights", "ScheduledTaskRights", "CanCreateNewScheduledTasks", Rights.Right.TASK_CREATE.getID()));
		rightInfoList.add(new RightInfo("PlatformRights", "ScheduledTaskRights", "CanDeleteScheduledTasks", Rights.Right.TASK_DELETE.getID()));
		rightInfoList.add(new RightInfo("PlatformRights", "ScheduledTaskRights", "CanEditScheduledTaskProperties", Rights.Right.TASK_UPDATE.getID()));
		rightInfoList.add(new RightInfo("PlatformRights", "ScheduledTaskRights", "CanExecuteScheduledTasks", Rights.Right.TASK_EXECUTE.getID()));
		rightInfoList.add(new RightInfo("PlatformRights", "ScheduledTaskRights", "CanViewScheduledTasks", Rights.Right.TASK_VIEW.getID()));

		rightInfoList.add(new RightInfo("PlatformRights", "SettingRights", "CanEditSettings", Rights.Right.SETTINGS_UPDATE.getID()));
		rightInfoList.add(new RightInfo("PlatformRights", "SettingRights", "CanViewSettings", Rights.Right.SETTINGS_VIEW.getID()));

		rightInfoList.add(new RightInfo("PlatformRights", "ExpertSettingRights", "CanEditExpertSettings", Rights.Right.EXPERT_SETTINGS_UPDATE.getID()));
		rightInfoList.add(new RightInfo("PlatformRights", "ExpertSettingRights", "CanViewExpertSettings", Rights.Right.EXPERT_SETTINGS_VIEW.getID()));

		rightInfoList.add(new RightInfo("PlatformRights", "SyslogConfigurationRights", "CanCreateNewSyslogConfigurations", Rights.Right.SYSLOG_CONFIGURATION_CREATE.getID()));
		rightInfoList.add(new RightInfo("PlatformRights", "SyslogConfigurationRights", "CanDeleteSyslogConfigurations", Rights.Right.SYSLOG_CONFIGURATION_DELETE.getID()));
		rightInfoList.add(new RightInfo("PlatformRights", "SyslogConfigurationRights", "CanEditSyslogConfigurationProperties", Rights.Right.SYSLOG_CONFIGURATION_UPDATE.getID()));

		rightInfoList.add(new RightInfo("PlatformRights", "SystemInformationRights", "CanManageExtensions", Rights.Right.MANAGE_EXTENSIONS.getID()));
		rightInfoList.add(new RightInfo("PlatformRights", "SystemInformationRights", "CanManageNodes", Rights.Right.MANAGE_NODES.getID()));
		rightInfoList.add(new RightInfo("PlatformRights", "SystemInformationRights", "CanViewSystemInformation", Rights.Right.SYSTEM_INFORMATION_VIEW.getID()));

		rightInfoList.add(new RightInfo("PlatformRights", "TaggingRights", "CanDeleteAutoTagRules", Rights.Right.AUTO_TAG_RULE_DELETE.getID()));
		rightInfoList.add(new RightInfo("PlatformRights", "TaggingRights", "CanDeleteTags", Rights.Right.TAG_DELETE.getID()));
		rightInfoList.add(new RightInfo("PlatformRights", "TaggingRights", "CanRunAutoTagRules", Rights.Right.AUTO_TAG_RULE_RUN.getID()));
		rightInfoList.add(new RightInfo("PlatformRights", "TaggingRights", "CanTag", Rights.Right.TAG.getID()));
		rightInfoList.add(new RightInfo("PlatformRights", "TaggingRights", "CanUpdateAutoTagRules", Rights.Right.AUTO_TAG_RULE_UPDATE.getID()));

		rightInfoList.add(new RightInfo("PlatformRights", "UpdateRights", "CanDeleteRuleUpdates", Rights.Right.DEEP_SECURITY_RULE_UPDATES_DELETE.getID()));
		rightInfoList.add(new RightInfo("PlatformRights", "UpdateRights", "CanDeleteSoftware", Rights.Right.AGENT_INSTALLER_DELETE.getID()));
		rightInfoList.add(new RightInfo("PlatformRights", "UpdateRights", "CanEditSoftwareProperties", Rights.Right.AGENT_INSTALLER_UPDATE.getID()));
		rightInfoList.add(new RightInfo("PlatformRights", "UpdateRights", "CanImportRuleUpdates", Rights.Right.MANAGE_UPDATE_COMPONENTS.getID()));
		rightInfoList.add(new RightInfo("PlatformRights", "UpdateRights", "CanImportSoftware", Rights.Right.AGENT_INSTALLER_CREATE.getID()));
		rightInfoList.add(new RightInfo("PlatformRights", "UpdateRights", "CanViewRuleUpdates", Rights.Right.MANAGE_UPDATE_VIEW.getID()));

		// Like every row, these only work in getAdministratorRights if APIRights has a
		// getInternalRights getter whose module has getSnsRights and the matching setters;
		// otherwise granting one of these keys throws.
		rightInfoList.add(new RightInfo("InternalRights", "SnsRights", "CanViewSnsConfiguration", Rights.Right.SNS_CONFIGURATION_VIEW.getID()));
		rightInfoList.add(new RightInfo("InternalRights", "SnsRights", "CanUpdateSnsStatus", Rights.Right.SNS_STATUS_UPDATE.getID()));

		// Plugin rows take their keys from each plugin's constants class; the module name also
		// fixes the sub-package initializeRights loads, for example setAntiMalwareRights resolves
		// to the "antimalware" package under the APIRights package.
		rightInfoList.add(new RightInfo("AntiMalwareRights", "AntiMalwareConfigurationRights", "CanCreateNewAntiMalwareConfigurations", AntiMalwarePluginConstants.ANTIMALWARE_CONFIG_CREATE.getID()));
		rightInfoList.add(new RightInfo("AntiMalwareRights", "AntiMalwareConfigurationRights", "CanDeleteAntiMalwareConfigurations", AntiMalwarePluginConstants.ANTIMALWARE_CONFIG_DELETE.getID()));
		rightInfoList.add(new RightInfo("AntiMalwareRights", "AntiMalwareConfigurationRights", "CanEditAntiMalwareConfigurations", AntiMalwarePluginConstants.ANTIMALWARE_CONFIG_UPDATE.getID()));

		rightInfoList.add(new RightInfo("AntiMalwareRights", "DirectoryListRights", "CanCreateNewDirectoryLists", AntiMalwarePluginConstants.SCAN_DIRECTORY_LIST_CREATE.getID()));
		rightInfoList.add(new RightInfo("AntiMalwareRights", "DirectoryListRights", "CanDeleteDirectoryLists", AntiMalwarePluginConstants.SCAN_DIRECTORY_LIST_DELETE.getID()));
		rightInfoList.add(new RightInfo("AntiMalwareRights", "DirectoryListRights", "CanEditDirectoryListProperties", AntiMalwarePluginConstants.SCAN_DIRECTORY_LIST_UPDATE.getID()));

		rightInfoList.add(new RightInfo("AntiMalwareRights", "FileExtensionListRights", "CanCreateNewFileExtensionLists", AntiMalwarePluginConstants.SCAN_FILEEXT_LIST_CREATE.getID()));
		rightInfoList.add(new RightInfo("AntiMalwareRights", "FileExtensionListRights", "CanDeleteFileExtensionLists", AntiMalwarePluginConstants.SCAN_FILEEXT_LIST_DELETE.getID()));
		rightInfoList.add(new RightInfo("AntiMalwareRights", "FileExtensionListRights", "CanEditFileExtensionListProperties", AntiMalwarePluginConstants.SCAN_FILEEXT_LIST_UPDATE.getID()));

		rightInfoList.add(new RightInfo("AntiMalwareRights", "FileListRights", "CanCreateNewFileLists", AntiMalwarePluginConstants.SCAN_FILE_LIST_CREATE.getID()));
		rightInfoList.add(new RightInfo("AntiMalwareRights", "FileListRights", "CanDeleteFileLists", AntiMalwarePluginConstants.SCAN_FILE_LIST_DELETE.getID()));
		rightInfoList.add(new RightInfo("AntiMalwareRights", "FileListRights", "CanEditFileListProperties", AntiMalwarePluginConstants.SCAN_FILE_LIST_UPDATE.getID()));

		rightInfoList.add(new RightInfo("AntiMalwareRights", "IdentifiedFileRights", "CanDeleteIdentifiedFiles", AntiMalwarePluginConstants.ANTIMALWARE_QUARANTINED_FILE_DELETE.getID()));
		rightInfoList.add(new RightInfo("AntiMalwareRights", "IdentifiedFileRights", "CanDownloadIdentifiedFiles", AntiMalwarePluginConstants.ANTIMALWARE_QUARANTINED_FILE_DOWNLOAD.getID()));
		rightInfoList.add(new RightInfo("AntiMalwareRights", "IdentifiedFileRights", "CanRestoreIdentifiedFiles", AntiMalwarePluginConstants.ANTIMALWARE_QUARANTINED_FILE_RESTORE.getID()));
		rightInfoList.add(new RightInfo("AntiMalwareRights", "IdentifiedFileRights", "CanSubmitIdentifiedFiles", AntiMalwarePluginConstants.ANTIMALWARE_QUARANTINED_FILE_SUBMITTODDAN.getID()));

		// These two rows use anti-malware constants but sit in their own modules, so both their
		// path prefix and the package initializeRights derives differ from the AntiMalwareRights
		// rows.
		rightInfoList.add(new RightInfo("WebReputationRights", "WebReputationConfigurationRights", "CanEditWebReputationConfiguration", AntiMalwarePluginConstants.WEB_REPUTATION_CONFIGURATION_UPDATE.getID()));
		rightInfoList.add(new RightInfo("SensingModeRights", "SensingModeConfigurationRights", "CanEditSensingModeConfiguration", AntiMalwarePluginConstants.ACTIVITY_MONITORING_CONFIGURATION_UPDATE.getID()));

		rightInfoList.add(new RightInfo("FirewallRights", "ContextRights", "CanCreateNewContexts", NetworkPluginConstants.RULE_CONTEXT_CREATE.getID()));
		rightInfoList.add(new RightInfo("FirewallRights", "ContextRights", "CanDeleteContexts", NetworkPluginConstants.RULE_CONTEXT_DELETE.getID()));
		rightInfoList.add(new RightInfo("FirewallRights", "ContextRights", "CanEditContextProperties", NetworkPluginConstants.RULE_CONTEXT_UPDATE.getID()));

		rightInfoList.add(new RightInfo("FirewallRights", "FirewallRuleRights", "CanCreateNewFirewallRules", NetworkPluginConstants.PACKET_FILTER_CREATE.getID()));
		rightInfoList.add(new RightInfo("FirewallRights", "FirewallRuleRights", "CanDeleteFirewallRules", NetworkPluginConstants.PACKET_FILTER_DELETE.getID()));
		rightInfoList.add(new RightInfo("FirewallRights", "FirewallRuleRights", "CanEditFirewallRuleProperties", NetworkPluginConstants.PACKET_FILTER_UPDATE.getID()));

		rightInfoList.add(new RightInfo("FirewallRights", "MACListRights", "CanCreateNewMACLists", NetworkPluginConstants.MAC_LIST_CREATE.getID()));
		rightInfoList.add(new RightInfo("FirewallRights", "MACListRights", "CanDeleteMACLists", NetworkPluginConstants.MAC_LIST_DELETE.getID()));
		rightInfoList.add(new RightInfo("FirewallRights", "MACListRights", "CanEditMACListProperties", NetworkPluginConstants.MAC_LIST_UPDATE.getID()));

		rightInfoList.add(new RightInfo("FirewallRights", "StatefulConfigurationRights", "CanCreateNewStatefulConfigurations", NetworkPluginConstants.STATEFUL_FILTER_CREATE.getID()));
		rightInfoList.add(new RightInfo("FirewallRights", "StatefulConfigurationRights", "CanDeleteStatefulConfigurations", NetworkPluginConstants.STATEFUL_FILTER_DELETE.getID()));
		rightInfoList.add(new RightInfo("FirewallRights", "StatefulConfigurationRights", "CanEditStatefulConfigurationProperties", NetworkPluginConstants.STATEFUL_FILTER_UPDATE.getID()));

		rightInfoList.add(new RightInfo("IntrusionPreventionRights", "ApplicationTypeRights", "CanCreateNewApplicationTypes", NetworkPluginConstants.CONNECTION_TYPE_CREATE.getID()));
		rightInfoList.add(new RightInfo("IntrusionPreventionRights", "ApplicationTypeRights", "CanDeleteApplicationTypes", NetworkPluginConstants.CONNECTION_TYPE_DELETE.getID()));
		rightInfoList.add(new RightInfo("IntrusionPreventionRights", "ApplicationTypeRights", "CanEditApplicationTypeProperties", NetworkPluginConstants.CONNECTION_TYPE_UPDATE.getID()));

		rightInfoList.add(new RightInfo("IntrusionPreventionRights", "IntrusionPreventionRuleRights", "CanCreateNewIntrusionPreventionRules", NetworkPluginConstants.PAYLOAD_FILTER_CREATE.getID()));
		rightInfoList.add(new RightInfo("IntrusionPreventionRights", "IntrusionPreventionRuleRights", "CanDeleteIntrusionPreventionRules", NetworkPluginConstants.PAYLOAD_FILTER_DELETE.getID()));
		rightInfoList.add(new RightInfo("IntrusionPreventionRights", "IntrusionPreventionRuleRights", "CanEditIntrusionPreventionRuleProperties", NetworkPluginConstants.PAYLOAD_FILTER_UPDATE.getID()));

		rightInfoList.add(new RightInfo("IntegrityMonitoringRights", "IntegrityMonitoringRuleRights", "CanCreateNewIntegrityMonitoringRules", IntegrityPluginConstants.INTEGRITY_RULE_CREATE.getID()));
		rightInfoList.add(new RightInfo("IntegrityMonitoringRights", "IntegrityMonitoringRuleRights", "CanDeleteIntegrityMonitoringRules", IntegrityPluginConstants.INTEGRITY_RULE_DELETE.getID()));
		rightInfoList.add(new RightInfo("IntegrityMonitoringRights", "IntegrityMonitoringRuleRights", "CanEditIntegrityMonitoringRuleProperties", IntegrityPluginConstants.INTEGRITY_RULE_UPDATE.getID()));

		rightInfoList.add(new RightInfo("LogInspectionRights", "LogInspectionDecoderRights", "CanCreateNewLogInspectionDecoders", LogInspectionPluginConstants.LOG_INSPECTION_DECODER_CREATE.getID()));
		rightInfoList.add(new RightInfo("LogInspectionRights", "LogInspectionDecoderRights", "CanDeleteLogInspectionDecoders", LogInspectionPluginConstants.LOG_INSPECTION_DECODER_DELETE.getID()));
		rightInfoList.add(new RightInfo("LogInspectionRights", "LogInspectionDecoderRights", "CanEditLogInspectionDecoderProperties", LogInspectionPluginConstants.LOG_INSPECTION_DECODER_UPDATE.getID()));

		rightInfoList.add(new RightInfo("LogInspectionRights", "LogInspectionRuleRights", "CanCreateNewLogInspectionRules", LogInspectionPluginConstants.LOG_INSPECTION_RULE_CREATE.getID()));
		rightInfoList.add(new RightInfo("LogInspectionRights", "LogInspectionRuleRights", "CanDeleteLogInspectionRules", LogInspectionPluginConstants.LOG_INSPECTION_RULE_DELETE.getID()));
		rightInfoList.add(new RightInfo("LogInspectionRights", "LogInspectionRuleRights", "CanEditLogInspectionRuleProperties", LogInspectionPluginConstants.LOG_INSPECTION_RULE_UPDATE.getID()));

		rightInfoList.add(new RightInfo("ApplicationControlRights", "DriftRights", "CanAllowOrBlockDrift", AppControlPluginConstants.APP_CONTROL_DRIFT_REVIEW.getID()));
		rightInfoList.add(new RightInfo("ApplicationControlRights", "DriftRights", "CanViewDrift", AppControlPluginConstants.APP_CONTROL_DRIFT_VIEW.getID()));

		rightInfoList.add(new RightInfo("ApplicationControlRights", "RulesetRights", "CanCreateNewRulesets", AppControlPluginConstants.APP_CONTROL_RULESET_CREATE.getID()));
		rightInfoList.add(new RightInfo("ApplicationControlRights", "RulesetRights", "CanDeleteRulesets", AppControlPluginConstants.APP_CONTROL_RULESET_DELETE.getID()));
		rightInfoList.add(new RightInfo("ApplicationControlRights", "RulesetRights", "CanEditRulesetProperties", AppControlPluginConstants.APP_CONTROL_RULESET_UPDATE.getID()));
		rightInfoList.add(new RightInfo("ApplicationControlRights", "RulesetRights", "CanViewRulesets", AppControlPluginConstants.APP_CONTROL_RULESET_VIEW.getID()));

		rightInfoList.add(new RightInfo("ApplicationControlRights", "RuleRights", "CanCreateNewAppControlRules", AppControlPluginConstants.APP_CONTROL_RULE_CREATE.getID()));
		rightInfoList.add(new RightInfo("ApplicationControlRights", "RuleRights", "CanDeleteAppControlRules", AppControlPluginConstants.APP_CONTROL_RULE_DELETE.getID()));
		rightInfoList.add(new RightInfo("ApplicationControlRights", "RuleRights", "CanEditAppControlRulesProperties", AppControlPluginConstants.APP_CONTROL_RULE_UPDATE.getID()));
		rightInfoList.add(new RightInfo("ApplicationControlRights", "RuleRights", "CanViewAppControlRules", AppControlPluginConstants.APP_CONTROL_RULE_VIEW.getID()));

		rightInfoList.add(new RightInfo("ApplicationControlRights", "SoftwareInventoryRights", "CanCreateNewSoftwareInventory", AppControlPluginConstants.APP_CONTROL_SOFTWARE_INVENTORY_CREATE.getID()));
		rightInfoList.add(new RightInfo("ApplicationControlRights", "SoftwareInventoryRights", "CanDeleteSoftwareInventory", AppControlPluginConstants.APP_CONTROL_SOFTWARE_INVENTORY_DELETE.getID()));
		rightInfoList.add(new RightInfo("ApplicationControlRights", "SoftwareInventoryRights", "CanViewSoftwareInventory", AppControlPluginConstants.APP_CONTROL_SOFTWARE_INVENTORY_VIEW.getID()));

		// Added only when the hosted-service namespace is present; when it is absent these keys
		// have no row, so getAdministratorRights skips them and updateRights cannot map them,
		// which matches initializeRights building no HostedServiceRights module.
		if (hostedServiceVisibilityTester.isVisible()) {

			rightInfoList.add(new RightInfo("HostedServiceRights", "AccountRights", "CanDeleteAccounts", HostedServicePluginConstants.ACCOUNT_DELETE.getID()));
			rightInfoList.add(new RightInfo("HostedServiceRights", "AccountRights", "CanUpdateAccounts", HostedServicePluginConstants.ACCOUNT_UPDATE.getID()));
			rightInfoList.add(new RightInfo("HostedServiceRights", "AccountRights", "CanViewAccountBilling", HostedServicePluginConstants.ACCOUNT_BILLING_VIEW.getID()));

			rightInfoList.add(new RightInfo("HostedServiceRights", "FixRights", "CanViewFixes", HostedServicePluginConstants.FIXES_VIEW.getID()));

			rightInfoList.add(new RightInfo("HostedServiceRights", "HeapRights", "CanViewHeap", HostedServicePluginConstants.HEAP_VIEW.getID()));

			rightInfoList.add(new RightInfo("HostedServiceRights", "LicenseRateRights", "CanSaveLicenseRates", HostedServicePluginConstants.LICENSE_RATES_UPDATE.getID()));
			rightInfoList.add(new RightInfo("HostedServiceRights", "LicenseRateRights", "CanViewLicenseRates", HostedServicePluginConstants.LICENSE_RATES_VIEW.getID()));

			rightInfoList.add(new RightInfo("HostedServiceRights", "QueryRights", "CanViewQuery", HostedServicePluginConstants.QUERY_VIEW.getID()));

			rightInfoList.add(new RightInfo("HostedServiceRights", "QueryTracebackRights", "CanViewQueryTracebacks", HostedServicePluginConstants.QUERY_TRACEBACK_VIEW.getID()));

			rightInfoList.add(new RightInfo("HostedServiceRights", "ServerLogRights", "CanViewServerLogs", HostedServicePluginConstants.LOGS_VIEW.getID()));

			rightInfoList.add(new RightInfo("HostedServiceRights", "StackTraceRights", "CanViewStackTraces", HostedServicePluginConstants.STACK_TRACE_VIEW.getID()));
			
			rightInfoList.add(new RightInfo("HostedServiceRights", "NetworkSecurityRights", "CanCreateDeviceAuthorizationTokens", HostedServicePluginConstants.NETWORK_SECURITY_DEVICE_AUTHORIZATION_CREATE.getID()));
		}
		
		// Gated the same way as the hosted-service rows, and matched by the AWS Marketplace check
		// in initializeRights.
		if (awsMarketplaceVisibilityTester.isVisible()) {

			rightInfoList.add(new RightInfo("AWSMarketplaceRights", "BillingInformationRights", "CanViewAWSBillingInformation", AWSMarketplacePluginConstants.AWS_BILLING_INFO_VIEW.getID()));

		}
		
		// Put in list order, so a repeated unique key keeps the last row added.
		for (RightInfo rightInfo : rightInfoList) {
			guiToApiMap.put(rightInfo.getUniqueKey(), rightInfo);
		}

		// The path must equal the one updateRights builds from getter names; both go through
		// getFieldPath, so the separator is defined in one place.
		for (RightInfo rightInfo : rightInfoList) {
			String fieldPath = getFieldPath(rightInfo.getModuleName(), rightInfo.getGroupName(), rightInfo.getFieldName());
			apiToGuiMap.put(fieldPath, rightInfo);
		}
	}

	/**
	 * Joins the three names with "-", so ("PlatformRights", "ContactRights", "CanViewContacts")
	 * gives "PlatformRights-ContactRights-CanViewContacts"; no name in the table contains "-", so
	 * distinct rows give distinct paths.
	 */
	private static String getFieldPath(String moduleName, String groupName, String fieldName) {
		return moduleName + "-" + groupName + "-" + fieldName;
	}

	/**
	 * Builds an APIRights with every visible property false, then sets true the property for each
	 * granted right that has a table row. Returns null for a null or empty list, or when
	 * initializeRights gives null; keys listed by RightsGroup.getUnusedRights or absent from the
	 * table are skipped, and any reflection failure is logged and rethrown.
	 */
	public static APIRights getAdministratorRights(List<Right> adminRights, UserContext userContext) throws Exception {

		// A null or empty list yields null rather than an all-false object, so callers must handle
		// a null result.
		if (adminRights == null || adminRights.isEmpty()) {
			return null;
		}

		// Starting every property at FALSE means a right the administrator lacks reads as false
		// rather than null; userContext is passed on as the Context argument.
		APIRights rights = initializeRights(Boolean.FALSE, userContext);
		if (rights == null) {
			return null;
		}

		try {

			// Each right is handled on its own, so a key listed twice just sets the same property
			// true twice.
			for (Right adminRight : adminRights) {

				// Checked before the table lookup, so a key in the unused set is skipped even when
				// it has a row.
				if (RightsGroup.getUnusedRights().contains(adminRight.getUniqueKey())) {
					continue;
				}

				// Keys with no row, including hosted-service or AWS Marketplace keys when their
				// namespace is absent, are skipped without error.
				RightInfo rightInfo = guiToApiMap.get(adminRight.getUniqueKey());
				if (rightInfo == null) {
					continue;
				}

				// The lookups follow the row's names: "get"+module on APIRights, "get"+group on
				// the module, then "set"+field taking a Boolean. For example the ID of
				// CONTACT_VIEW leads to getPlatformRights, getContactRights and
				// setCanViewContacts(TRUE). getMethod sees public methods only, inherited ones
				// included, and a missing name throws NoSuchMethodException, which the catch below
				// logs.
				Method moduleGetter = rights.getClass().getMethod("get" + rightInfo.getModuleName());
				Object module = moduleGetter.invoke(rights);

				// module is whatever initializeRights attached; a row naming a module that
				// initializeRights skipped would leave it null and make getClass throw, which is
				// why the table rows and the module creation are gated by the same visibility
				// testers.
				Method groupGetter = module.getClass().getMethod("get" + rightInfo.getGroupName());
				Object group = groupGetter.invoke(module);

				// getMethod matches parameter types exactly, so only a setter declared with a
				// Boolean parameter is found here; one taking primitive boolean would not be.
				Method rightSetter = group.getClass().getMethod("set" + rightInfo.getFieldName(), Boolean.class);
				rightSetter.invoke(group, Boolean.TRUE);
			}

		} catch (Exception e) {
			// The exception is rethrown as caught after logging, so callers see the reflection
			// error itself and no partly filled APIRights is returned.
			log.error("Could not get rights", e);
			throw e;
		}

		return rights;
	}

	/**
	 * Builds a full APIRights tree by reflection: each set...Rights method declared on APIRights
	 * names a module class, each set...Rights method declared on a module names a group class, and
	 * each setCan... method on a group receives defaultValue. Modules for absent namespaces are
	 * skipped and their setters are never called. Failures surface as exceptions.
	 */
	public static APIRights initializeRights(Boolean defaultValue, Context context) throws Exception {

		APIRights rights = new APIRights();
		// Every module and group class is looked up under this package, so those classes must live
		// in sub-packages of the APIRights package.
		String rootPackageName = rights.getClass().getPackage().getName();

		// getDeclaredMethods returns only the methods declared in APIRights itself, in no fixed
		// order; order does not matter because each module is built on its own.
		for (Method moduleSetter : rights.getClass().getDeclaredMethods()) {

			// The "set" prefix and "Rights" suffix together pick module setters out of all methods
			// declared on APIRights.
			if (moduleSetter.getName().startsWith("set") && moduleSetter.getName().endsWith("Rights")) {

				String moduleName = moduleSetter.getName().substring(3);
				// Drops "set" and the six-letter "Rights" suffix, then lower-cases:
				// setAWSMarketplaceRights gives moduleName "AWSMarketplaceRights" and the package
				// root + ".awsmarketplace", the package of the imported AWSMarketplaceRights
				// class.
				String packageName = rootPackageName + "." + moduleName.substring(0, moduleName.length() - 6).toLowerCase();
				
				// Compared by derived package name, so a hidden module is skipped before its class
				// is loaded or constructed.
				if (packageName.equals(HostedServiceRights.class.getPackage().getName()) 
					&& !hostedServiceVisibilityTester.isVisible()) {
					continue;
				}

				if (packageName.equals(AWSMarketplaceRights.class.getPackage().getName()) 
						&& !awsMarketplaceVisibilityTester.isVisible()) {
					continue;
				}
				
				// Class.forName throws ClassNotFoundException when the derived name matches no
				// class, and getConstructor finds only a public no-argument constructor, so each
				// module class needs one.
				Class<?> moduleClass = Class.forName(packageName + "." + moduleName);
				Constructor<?> moduleConstructor = moduleClass.getConstructor();
				Object module = moduleConstructor.newInstance();

				// The module is attached before its groups are filled; the groups added below land
				// in the same object by reference.
				moduleSetter.invoke(rights, module);

				// Same naming rule one level down, except that group classes come from the
				// module's own package, not a sub-package of it.
				for (Method groupSetter : module.getClass().getDeclaredMethods()) {

					if (groupSetter.getName().startsWith("set") && groupSetter.getName().endsWith("Rights")) {

						String groupName = groupSetter.getName().substring(3);
						// For example, a setContactRights method on PlatformRights loads root +
						// ".platform.ContactRights", because packageName was derived from
						// "PlatformRights".
						Class<?> groupClass = Class.forName(packageName + "." + groupName);
						Constructor<?> groupConstructor = groupClass.getConstructor();
						Object group = groupConstructor.newInstance();

						groupSetter.invoke(module, group);

						for (Method rightSetter : group.getClass().getDeclaredMethods()) {

							// Every declared method starting with "setCan" gets defaultValue
							// unchanged; getAdministratorRights passes FALSE.
							if (rightSetter.getName().startsWith("setCan")) {
								rightSetter.invoke(group, defaultValue);
							}
						}
					}
				}

			}
		}

		return rights;
	}

	/**
	 * Applies the Boolean properties of an APIRights object to a mutable set of unique keys, then
	 * adds keys implied by others. A true property adds its key, false removes it, null leaves it
	 * alone, and a property with no table row is ignored, so a caller can send only the properties
	 * it means to change. userRights must be non-null and support add and remove.
	 */
	public static void updateRights(Set<String> userRights, APIRights rights) throws Exception {

		// With a null rights object no property is applied, but addDependencies below still runs
		// on userRights.
		if (rights != null) {

			// Mirrors initializeRights: module getters named get...Rights on APIRights, group
			// getters named get...Rights on each module, then isCan... getters on each group; a
			// null module or group is passed over.
			for (Method moduleGetter : rights.getClass().getDeclaredMethods()) {
				if (moduleGetter.getName().startsWith("get") && moduleGetter.getName().endsWith("Rights")) {
					// The module name comes from the getter, for example getPlatformRights gives
					// "PlatformRights", the same string the table's rows and the setters in
					// initializeRights use.
					String moduleName = moduleGetter.getName().substring(3);
					Object module = moduleGetter.invoke(rights);

					if (module != null) {
						for (Method groupGetter : module.getClass().getDeclaredMethods()) {
							if (groupGetter.getName().startsWith("get") && groupGetter.getName().endsWith("Rights")) {
								String groupName = groupGetter.getName().substring(3);
								Object moduleGroup = groupGetter.invoke(module);

								if (moduleGroup != null) {
									for (Method rightGetter : moduleGroup.getClass().getDeclaredMethods()) {

										// Only getters starting with "isCan" are read; a get-style
										// accessor for the same property would be ignored.
										if (rightGetter.getName().startsWith("isCan")) {
											// substring(2) keeps the "Can" prefix, so
											// isCanViewContacts yields "CanViewContacts", the
											// field name the table uses.
											String fieldName = rightGetter.getName().substring(2);
											// invoke boxes a primitive boolean return, so either
											// getter return type passes this cast; any other
											// return type would fail it with ClassCastException.
											Boolean value = (Boolean) rightGetter.invoke(moduleGroup);

											// A null property leaves that right unchanged, so a
											// partial update keeps existing keys untouched.
											if (value != null) {
												// For example, isCanViewTenants on the
												// MultiTenantRights group of PlatformRights builds
												// "PlatformRights-MultiTenantRights-CanViewTenants",
												// which the table maps to the ID of VIEW_TENANTS.
												String fieldPath = getFieldPath(moduleName, groupName, fieldName);
												RightInfo rightInfo = apiToGuiMap.get(fieldPath);
												if (rightInfo != null) {
													// value is non-null here, so unboxing cannot throw.
													if (value) {
														userRights.add(rightInfo.getUniqueKey());
													} else {
														userRights.remove(rightInfo.getUniqueKey());
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}

		// Runs after all removals, so an implied right returns even if its own property was false:
		// CanViewContacts false with CanCreateNewContacts true still leaves the CONTACT_VIEW key
		// in the set.
		addDependencies(userRights);
	}

	/**
	 * Adds rights implied by others in a single pass and never removes any. Checks run top to
	 * bottom and each sees what earlier ones added, so a chain works only when its earlier link
	 * comes first: CONTACT_DELETE adds CONTACT_UPDATE, and the later check then adds CONTACT_VIEW.
	 * Moving a view check above its update check would break delete implying view.
	 */
	private static void addDependencies(Set<String> rights) {

		// For administrators and roles, create implies update only; no view right is added.
		if (rights.contains(Rights.Right.ADMINISTRATOR_CREATE.getID())) {
			rights.add(Rights.Right.ADMINISTRATOR_UPDATE.getID());
		}

		if (rights.contains(Rights.Right.ADMINISTRATOR_ROLE_CREATE.getID())) {
			rights.add(Rights.Right.ADMINISTRATOR_ROLE_UPDATE.getID());
		}

		if (rights.contains(Rights.Right.SETTINGS_UPDATE.getID())) {
			rights.add(Rights.Right.SETTINGS_VIEW.getID());
		}

		if (rights.contains(Rights.Right.EXPERT_SETTINGS_UPDATE.getID())) {
			rights.add(Rights.Right.EXPERT_SETTINGS_VIEW.getID());
		}

		// Delete adds both update and view directly, so this pair does not depend on where the
		// next check sits.
		if (rights.contains(Rights.Right.TASK_DELETE.getID())) {
			rights.add(Rights.Right.TASK_UPDATE.getID());
			rights.add(Rights.Right.TASK_VIEW.getID());
		}

		// Creating or updating scheduled tasks implies viewing them.
		if (rights.contains(Rights.Right.TASK_CREATE.getID()) || rights.contains(Rights.Right.TASK_UPDATE.getID())) {
			rights.add(Rights.Right.TASK_VIEW.getID());
		}

		// Any of the tenant-management rights implies the right to view tenants.
		if (rights.contains(Rights.Right.CREATE_AND_EDIT_TENANT_DATABASE_SERVERS.getID()) || 
				rights.contains(Rights.Right.CREATE_TENANTS.getID()) || 
				rights.contains(Rights.Right.DELETE_TENANT_DATABASE_SERVERS.getID()) ||
				rights.contains(Rights.Right.DELETE_TENANTS.getID()) ||
				rights.contains(Rights.Right.EDIT_TENANT_ACCOUNT_DETAILS.getID()) ||
				rights.contains(Rights.Right.EDIT_TENANT_FEATURES.getID()) ||
				rights.contains(Rights.Right.EDIT_TENANT_GENERAL_PROPERTIES.getID()) ||
				rights.contains(Rights.Right.EDIT_TENANT_MODULES.getID()) ||
				rights.contains(Rights.Right.EDIT_TENANT_SETTINGS.getID()) ||
				rights.contains(Rights.Right.MANAGE_TENANT_APIKEYS.getID()) ||
				rights.contains(Rights.Right.SIGN_IN_AS_TENANT.getID())) {
			rights.add(Rights.Right.VIEW_TENANTS.getID());
		}

		// Placed before the next check so a contact delete right also reaches CONTACT_VIEW through
		// CONTACT_UPDATE.
		if (rights.contains(Rights.Right.CONTACT_DELETE.getID())) {
			rights.add(Rights.Right.CONTACT_UPDATE.getID());
		}

		if (rights.contains(Rights.Right.CONTACT_CREATE.getID()) || rights.contains(Rights.Right.CONTACT_UPDATE.getID())) {
			rights.add(Rights.Right.CONTACT_VIEW.getID());
		}

		// Same chain for software: delete adds update here, and the next check turns update, or
		// the right to import rule updates, into MANAGE_UPDATE_VIEW.
		if (rights.contains(Rights.Right.AGENT_INSTALLER_DELETE.getID())) {
			rights.add(Rights.Right.AGENT_INSTALLER_UPDATE.getID());
		}

		if (rights.contains(Rights.Right.AGENT_INSTALLER_UPDATE.getID()) || rights.contains(Rights.Right.MANAGE_UPDATE_COMPONENTS.getID())) {
			rights.add(Rights.Right.MANAGE_UPDATE_VIEW.getID());
		}

		// For asset values, relay groups, proxies and syslog configurations, delete implies update
		// only, with no view right added.
		if (rights.contains(Rights.Right.HOST_ASSET_IMPORTANCE_DELETE.getID())) {
			rights.add(Rights.Right.HOST_ASSET_IMPORTANCE_UPDATE.getID());
		}

		if (rights.contains(Rights.Right.RELAY_LIST_DELETE.getID())) {
			rights.add(Rights.Right.RELAY_LIST_UPDATE.getID());
		}

		if (rights.contains(Rights.Right.PROXY_DELETE.getID())) {
			rights.add(Rights.Right.PROXY_UPDATE.getID());
		}

		if (rights.contains(Rights.Right.SYSLOG_CONFIGURATION_DELETE.getID())) {
			rights.add(Rights.Right.SYSLOG_CONFIGURATION_UPDATE.getID());
		}

		// Placed before the API key view check, so deleting API keys also implies viewing them
		// through API_KEY_UPDATE.
		if (rights.contains(Rights.Right.API_KEY_DELETE.getID())) {
			rights.add(Rights.Right.API_KEY_UPDATE.getID());
		}
		
		if (rights.contains(Rights.Right.API_KEY_CREATE.getID()) || rights.contains(Rights.Right.API_KEY_UPDATE.getID())) {
			rights.add(Rights.Right.API_KEY_VIEW.getID());
		}
		
		// Same ordered chain for SAML identity providers: delete adds update, then create or
		// update adds view.
		if (rights.contains(Rights.Right.SAML_IDENTITY_PROVIDER_DELETE.getID())) {
			rights.add(Rights.Right.SAML_IDENTITY_PROVIDER_UPDATE.getID());
		}

		if (rights.contains(Rights.Right.SAML_IDENTITY_PROVIDER_CREATE.getID()) || rights.contains(Rights.Right.SAML_IDENTITY_PROVIDER_UPDATE.getID())) {
			rights.add(Rights.Right.SAML_IDENTITY_PROVIDER_VIEW.getID());
		}
		
		
		// Anti Malware module
		
		if (rights.contains(AntiMalwarePluginConstants.ANTIMALWARE_CONFIG_DELETE.getID())) {
			rights.add(AntiMalwarePluginConstants.ANTIMALWARE_CONFIG_UPDATE.getID());
		}		
		
		// Like the configuration check above, each anti-malware list check makes delete imply
		// update only.
		if (rights.contains(AntiMalwarePluginConstants.SCAN_DIRECTORY_LIST_DELETE.getID())) {
			rights.add(AntiMalwarePluginConstants.SCAN_DIRECTORY_LIST_UPDATE.getID());
		}
		
		if (rights.contains(AntiMalwarePluginConstants.SCAN_FILE_LIST_DELETE.getID())) {
			rights.add(AntiMalwarePluginConstants.SCAN_FILE_LIST_UPDATE.getID());
		}
		
		if (rights.contains(AntiMalwarePluginConstants.SCAN_FILEEXT_LIST_DELETE.getID())) {
			rights.add(AntiMalwarePluginConstants.SCAN_FILEEXT_LIST_UPDATE.getID());
		}

		// Network module
		
		if (rights.contains(NetworkPluginConstants.PACKET_FILTER_DELETE.getID())) {
			rights.add(NetworkPluginConstants.PACKET_FILTER_UPDATE.getID());
		}

		// As for packet filters, each network check makes delete imply update only, covering
		// firewall rules, stateful configurations, MAC lists, contexts, intrusion prevention rules
		// and application types.
		if (rights.contains(NetworkPluginConstants.STATEFUL_FILTER_DELETE.getID())) {
			rights.add(NetworkPluginConstants.STATEFUL_FILTER_UPDATE.getID());
		}
		
		if (rights.contains(NetworkPluginConstants.MAC_LIST_DELETE.getID())) {
			rights.add(NetworkPluginConstants.MAC_LIST_UPDATE.getID());
		}
		
		if (rights.contains(NetworkPluginConstants.RULE_CONTEXT_DELETE.getID())) {
			rights.add(NetworkPluginConstants.RULE_CONTEXT_UPDATE.getID());
		}
		
		if (rights.contains(NetworkPluginConstants.PAYLOAD_FILTER_DELETE.getID())) {
			rights.add(NetworkPluginConstants.PAYLOAD_FILTER_UPDATE.getID());
		}
		
		if (rights.contains(NetworkPluginConstants.CONNECTION_TYPE_DELETE.getID())) {
			rights.add(NetworkPluginConstants.CONNECTION_TYPE_UPDATE.getID());
		}
		
		
		// Integrity module
		
		if (rights.contains(IntegrityPluginConstants.INTEGRITY_RULE_DELETE.getID())) {
			rights.add(IntegrityPluginConstants.INTEGRITY_RULE_UPDATE.getID());
		}
		
		
		// LogInspection module
		
		if (rights.contains(LogInspectionPluginConstants.LOG_INSPECTION_DECODER_DELETE.getID())) {
			rights.add(LogInspectionPluginConstants.LOG_INSPECTION_DECODER_UPDATE.getID());
		}

		// As for decoders, deleting log inspection rules implies updating them, with no view right
		// added.
		if (rights.contains(LogInspectionPluginConstants.LOG_INSPECTION_RULE_DELETE.getID())) {
			rights.add(LogInspectionPluginConstants.LOG_INSPECTION_RULE_UPDATE.getID());
		}
		
		// Application Control module

		if (rights.contains(AppControlPluginConstants.APP_CONTROL_RULESET_DELETE.getID())) {
			rights.add(AppControlPluginConstants.APP_CONTROL_RULESET_UPDATE.getID());
		}
		
		// Follows the delete-to-update check just above, so a ruleset delete right also yields
		// ruleset view.
		if (rights.contains(AppControlPluginConstants.APP_CONTROL_RULESET_CREATE.getID()) || rights.contains(AppControlPluginConstants.APP_CONTROL_RULESET_UPDATE.getID())) {
			rights.add(AppControlPluginConstants.APP_CONTROL_RULESET_VIEW.getID());
		}
		
		// Allowing or blocking drift implies viewing it.
		if (rights.contains(AppControlPluginConstants.APP_CONTROL_DRIFT_REVIEW.getID())) {
			rights.add(AppControlPluginConstants.APP_CONTROL_DRIFT_VIEW.getID());
		}
		
		if (rights.contains(AppControlPluginConstants.APP_CONTROL_RULE_DELETE.getID())) {
			rights.add(AppControlPluginConstants.APP_CONTROL_RULE_UPDATE.getID());
		}
		
		// Follows the rule delete-to-update check above, so deleting application control rules
		// also yields viewing them.
		if (rights.contains(AppControlPluginConstants.APP_CONTROL_RULE_CREATE.getID()) || rights.contains(AppControlPluginConstants.APP_CONTROL_RULE_UPDATE.getID())) {
			rights.add(AppControlPluginConstants.APP_CONTROL_RULE_VIEW.getID());
		}

		// Hosted module
		if (hostedServiceVisibilityTester.isVisible()) {
			
			// Applied only when the hosted-service namespace is present, matching the table rows;
			// ACCOUNT_DELETE reaches ACCOUNT_BILLING_VIEW through ACCOUNT_UPDATE in the next
			// check.
			if (rights.contains(HostedServicePluginConstants.ACCOUNT_DELETE.getID())) {
				rights.add(HostedServicePluginConstants.ACCOUNT_UPDATE.getID());
			}
			
			if (rights.contains(HostedServicePluginConstants.ACCOUNT_UPDATE.getID())) {
				rights.add(HostedServicePluginConstants.ACCOUNT_BILLING_VIEW.getID());
			}

			// Saving license rates implies viewing them.
			if (rights.contains(HostedServicePluginConstants.LICENSE_RATES_UPDATE.getID())) {
				rights.add(HostedServicePluginConstants.LICENSE_RATES_VIEW.getID());
			}

		}
		
	}
}

/*
 * Implements the AWS connector REST contract on top of the shared API base, which maps public
 * search field names to columns of the Amazon account table. Each call reads the caller's
 * UserContext from a request attribute and opens short-lived connections through it. Create checks
 * the supplied credentials against EC2 before adding the account, while modify and delete hand the
 * work to command objects. Create and modify then re-read the stored row. Responses are built by
 * convert, which combines the account row, the name of its host group and the per-region counts
 * gathered by getSyncedRegions.
 */
package com.pelsavio.ds.api.base.awsconnectors.impl;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.command.AmazonAccountDeleteCommand;
import com.dranotix.manager.core.command.AwsConnectorManualSyncCommand;
import com.dranotix.manager.core.command.AwsConnectorPropertiesUpdateCommand;
import com.dranotix.manager.core.db.AmazonAccount;
import com.dranotix.manager.core.db.AmazonAccountPeer;
import com.dranotix.manager.core.db.HostGroup;
import com.dranotix.manager.core.db.HostGroupPeer;
import com.dranotix.manager.core.db.cloud.CloudInstancePeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.api.API;
import com.pelsavio.ds.api.SearchFilter;
import com.pelsavio.ds.api.base.awsconnectors.contract.IAWSConnectorAPI;
import com.pelsavio.ds.api.base.awsconnectors.objects.AWSConnector;
import com.pelsavio.ds.api.base.awsconnectors.objects.AWSConnectors;
import com.pelsavio.ds.api.base.awsconnectors.objects.AWSRegion;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.manager.core.cloud.amazon.AmazonUtilities;
import com.pelsavio.manager.core.cloud.amazon.AwsCredentialData;
import com.pelsavio.manager.core.cloud.amazon.exception.CredentialsException;
import com.pelsavio.manager.core.cloud.amazon.exception.InsufficientPermissionsException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

/**
 * The Integer type argument matches the numeric connector ID used in the paths.
 */
public class AWSConnectorAPI extends API<Integer> implements IAWSConnectorAPI {

	/**
	 * Registers the search columns that getFilteredCriteria uses to turn a SearchFilter into SQL,
	 * with each JSON field name on the left and its table column on the right.
	 */
	public AWSConnectorAPI() {
		super(AmazonAccount.getSchemaTableStatic());
		addStringSearchColumn("accountId", "CustomerAccountId");
		addStringSearchColumn("crossAccountRoleArn", "CrossAccountRoleArn");
		addStringSearchColumn("accessKey", "AccessKey");
		// lastSyncTime is the only date-filterable field and workspacesEnabled the only boolean
		// one, and every other field is matched as a string.
		addDateSearchColumn("lastSyncTime", "LastSyncTime");
		addStringSearchColumn("accessKey", "AccessKey");
		addStringSearchColumn("accountAlias", "AwsAlias");
		addStringSearchColumn("seedRegion", "RegionOverride");
		addBooleanSearchColumn("workspacesEnabled", "WorkspacesEnabled");
	}

	@Override
	public AWSConnector describeAWSConnector(HttpServletRequest request, Integer internalID) throws Exception {
		// Every method reads the context from this request attribute and uses it to open each
		// database connection it needs.
		UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
		return getAWSConnectorObjectFromDb(internalID, context);
	}

	@Override
	public AWSConnectors listAWSConnectors(HttpServletRequest request) throws Exception {
		// Listing is a search with a null filter, which leads to the empty-criteria case below.
		return searchAWSConnectors(request, null);
	}

	@Override
	public AWSConnectors searchAWSConnectors(HttpServletRequest request, SearchFilter searchFilter) throws Exception {
		UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
		
		List<AmazonAccount> dbAmazonAccountsList = new ArrayList<AmazonAccount>();
		Criteria criteria = getFilteredCriteria(searchFilter, context);
		
		// An empty Criteria has no where clause, so when there is no filter, every account row is
		// selected.
		if (criteria == null) criteria = new Criteria();
		
		try (TNConnection connection = context.beginConnection()) {
			dbAmazonAccountsList = AmazonAccountPeer.doSelect(criteria, connection);
		}

		// Post-processing runs on the loaded rows after the select's connection has closed.
		filterPostProcess(searchFilter, dbAmazonAccountsList);
		
		AWSConnectors responseList = new AWSConnectors();
		
		// Each account opens one connection here and another inside convert, so three matching
		// accounts cost one select connection plus six more.
		for (AmazonAccount dbAmazonAccount : dbAmazonAccountsList) {
			List<AWSRegion> syncedRegions = new ArrayList<AWSRegion>();
			try (TNConnection connection = context.beginConnection()) {
				syncedRegions = getSyncedRegions(dbAmazonAccount, connection);
			}
			responseList.add(convert(dbAmazonAccount, syncedRegions, context));
		}
		return responseList;
	}

	@Override
	public AWSConnector createAWSConnector(HttpServletRequest request, AWSConnector requestAWSConnector) throws Exception {
		UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
		
		// Validation runs before any remote AWS call or database write.
		requestAWSConnector.validateForCreate();
		
		AwsCredentialData credentialData = new AwsCredentialData();
		
		// The credential kind is picked in order: instance role, then cross-account role ARN, then
		// access key, so a request that sets both useInstanceRole and an ARN uses the instance
		// role.
		if (requestAWSConnector.isUseInstanceRole()) {
			// The role lookup is used here only for its status, which goes into the error message.
			AmazonUtilities.GetDSMRoleResult dsmRole = AmazonUtilities.getDSMRole();
			if (!ManagerGlobals.doesManagerHaveRole()) {
				throw new ValidationException(new Resource(CoreNamespace.CNS, "error.rest.aws.roleError",
						new Object[]{dsmRole.getStatus()}));
			}
			// Only a T0 context may create a connector that uses the manager's own instance role.
			if(!context.isT0()) {
				throw new ValidationException(new Resource(CoreNamespace.CNS, "error.aws.roleError.tenant"));			
			}
			credentialData.setType(AwsCredentialData.AwsCredentialType.INSTANCE_ROLE);
		} else if (requestAWSConnector.getCrossAccountRoleArn() != null) {
			credentialData.setCrossAccountRoleArn(requestAWSConnector.getCrossAccountRoleArn());
			// The external ID comes from a hidden system setting, not from the request, so the
			// client can't choose it.
			credentialData.setExternalId(Settings.loadSystemSettingAsString(SystemSettingHidden.tenantAwsExternalId, context));
			credentialData.setType(AwsCredentialData.AwsCredentialType.CROSS_ACCOUNT_ROLE);
		}
		else {
			credentialData.setAccessKey(requestAWSConnector.getAccessKey());
			credentialData.setSecretKey(requestAWSConnector.getSecretKey());
			credentialData.setType(AwsCredentialData.AwsCredentialType.ACCESS_KEY);
		}
		
		// A null or empty seed region falls back to the region reported by instance metadata.
		if (requestAWSConnector.getSeedRegion() != null && !requestAWSConnector.getSeedRegion().isEmpty()) {
			credentialData.setRegion(requestAWSConnector.getSeedRegion());
		}
		else {
			credentialData.setRegion(AmazonUtilities.getRegionNameFromMetadata());
		}
		
		// A missing workspacesEnabled becomes false here, so the permission check and
		// addAwsAccount both receive an explicit value.
		if (requestAWSConnector.getWorkspacesEnabled() == null) {
			requestAWSConnector.setWorkspacesEnabled(false);
		}
		
		try
		{
			// The returned credential data replaces the local copy, so addAwsAccount gets whatever
			// this check settled on.
			credentialData = AmazonUtilities.checkEc2PermissionsWithCommercialRegionFallback(credentialData, 
					requestAWSConnector.getWorkspacesEnabled(), context);
		}
		catch(InsufficientPermissionsException e)
		{
			throw new ValidationException(new Resource(CoreNamespace.CNS, "error.amazon.permissionError", new Object[] {e.getMissingPermission()}));
		}
		catch(CredentialsException e)
		{
			throw new ValidationException(new Resource(CoreNamespace.CNS, "error.amazon.invalidCredentials"), e);
		}
		catch(Exception eOther)
		{
			log.warn("checkEc2PermissionsWithCommercialRegionFallback was unsuccessful, cannot add AWS connector", eOther);
			throw new ValidationException(new Resource(CoreNamespace.CNS, "error.amazon.unableToConnectNoLink"), eOther);
		}

		// The account is added before any host group rename, because the rename looks up the group
		// by the new internal ID.
		AmazonUtilities.AddAwsResult addAwsResult = AmazonUtilities.addAwsAccount(credentialData, null, requestAWSConnector.getWorkspacesEnabled(), context);
		
		// The display name is stored as the name of the account's host group, not on the account
		// row, and a null or empty name leaves that group's name untouched.
		if (StringUtils.isNotEmpty(requestAWSConnector.getDisplayName())) {
			try (TNConnection connection = context.beginConnection()) {
				HostGroup hostGroup = HostGroupPeer.retrieveByAmazonAccountID(addAwsResult.getInternalId(), connection);
				hostGroup.setName(requestAWSConnector.getDisplayName());
				hostGroup.save(connection);
			}
		}

		// The connector is re-read from the database, so the response includes the stored fields
		// and the synced-region counts.
		return getAWSConnectorObjectFromDb(addAwsResult.getInternalId(), context);
	}

	@Override
	public AWSConnector modifyAWSConnector(HttpServletRequest request, Integer internalID, Boolean sync,
			AWSConnector requestAWSConnector) throws Exception {
		UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
		
		AmazonAccount amazonAccount = null;
		HostGroup hostGroup = null;
		
		// The account and its host group are loaded together in one connection and handed to the
		// update command.
		try (TNConnection connection = context.beginConnection()) {
			amazonAccount = AmazonAccountPeer.retrieveByPK(internalID, connection);
			hostGroup = HostGroupPeer.retrieveByAmazonAccountID(internalID, connection);
		}
		
		AwsConnectorPropertiesUpdateCommand awsConnectorUpdateCommand = new AwsConnectorPropertiesUpdateCommand(
				amazonAccount,
				hostGroup,
				requestAWSConnector.getAccessKey(),
				requestAWSConnector.getSecretKey(),
				requestAWSConnector.getSeedRegion(),
				requestAWSConnector.getCrossAccountRoleArn(),
				requestAWSConnector.isUseInstanceRole(),
				requestAWSConnector.getWorkspacesEnabled(),
				requestAWSConnector.getDisplayName(),
				requestAWSConnector.getCrossAccountRoleArn() != null,
				context);
		
		awsConnectorUpdateCommand.execute();

		// A null sync counts as false, and because the sync runs after the update, it uses the new
		// settings.
		if (sync != null && sync) {
			AwsConnectorManualSyncCommand awsConnectorManualSyncCommand = new AwsConnectorManualSyncCommand(context, internalID);
			awsConnectorManualSyncCommand.execute();
		}

		return getAWSConnectorObjectFromDb(internalID, context);
	}

	@Override
	public void deleteAWSConnector(HttpServletRequest request, Integer internalID) throws Exception {
		UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
		
		HostGroup amazonAccountGroup;

		try (TNConnection connection = context.beginConnection()) {
			// Deletion goes through the account's host group ID, so the group is looked up by
			// account ID first.
			amazonAccountGroup = HostGroupPeer.retrieveByAmazonAccountID(internalID, connection);
		}
		
		AmazonAccountDeleteCommand deleteCommand = new AmazonAccountDeleteCommand(amazonAccountGroup.getHostGroupID(), context);
		deleteCommand.execute();
	}
	
	/**
	 * Builds the response object from an account row, and its own connection supplies the display
	 * name from the account's host group.
	 */
	private AWSConnector convert(AmazonAccount amazonAccount, List<AWSRegion> syncedRegions, UserContext context) throws Exception {
		String displayName = null;
		
		try (TNConnection connection = context.beginConnection()) {
			HostGroup amazonAccountGroup = HostGroupPeer.retrieveByAmazonAccountID(amazonAccount.getAmazonAccountId(), connection);
			displayName = amazonAccountGroup.getName();			
		}
		
		return new AWSConnector()
			.withAccessKey(amazonAccount.getAccessKey())
			.withAccountAlias(amazonAccount.getAwsAlias())
			.withAccountId(amazonAccount.getCustomerAccountId())
			.withDisplayName(displayName)
			.withCrossAccountRoleArn(amazonAccount.getCrossAccountRoleArn())
			.withInternalId(amazonAccount.getAmazonAccountId())
			.withLastSyncTime(amazonAccount.getLastSyncTime().getTime())
			.withSeedRegion(amazonAccount.getRegionOverride())
			.withSyncedRegions(syncedRegions)
			.withUseInstanceRole(amazonAccount.getCredentialType() == AwsCredentialData.AwsCredentialType.INSTANCE_ROLE.getIntValue())
			.withWorkspacesEnabled(amazonAccount.isWorkspacesEnabled());
	}
	
	/**
	 * Walks the host group tree for each stored region: region group, then VPC groups (AmazonVpcID
	 * not 0), then subnet groups. Instances are counted in the subnet groups plus the region group
	 * itself. For example, a region group 5 with VPC groups 10 and 11, whose subnets are 20, 21
	 * and 22, is counted over HostGroupID IN (20, 21, 22, 5).
	 */
	private List<com.pelsavio.ds.api.base.awsconnectors.objects.AWSRegion> getSyncedRegions(AmazonAccount amazonAccount, TNConnection connection) throws SQLException {
		List<com.pelsavio.ds.api.base.awsconnectors.objects.AWSRegion> syncedRegions = new ArrayList<com.pelsavio.ds.api.base.awsconnectors.objects.AWSRegion>();

		Map<String, HostGroup> regionAwsIdToHostGroup = AmazonUtilities.retrieveRegionsFromDb(amazonAccount.getAmazonAccountId(), connection);

		for (String regionAwsId : regionAwsIdToHostGroup.keySet()) {
			HostGroup regionGroup = regionAwsIdToHostGroup.get(regionAwsId);
			Criteria criteria = new Criteria().where(new Where("ParentHostGroupID", regionGroup.getHostGroupID())
					.and(new Where("AmazonVpcID", Where.Operator.NOT_EQUAL,Types.Type.INTEGER, 0)));
			List<HostGroup> vpcHostGroups = HostGroupPeer.doSelect(criteria, connection);

			List<Integer> vpcHostGroupIds = vpcHostGroups.stream().map(e -> e.getHostGroupID()).collect(Collectors.toList());
			criteria = new Criteria().where(new Where("ParentHostGroupID", Where.Operator.IN, Types.Type.INTEGER, vpcHostGroupIds));
			List<HostGroup> subnetHostGroups = HostGroupPeer.doSelect(criteria, connection);

			List<Integer> instanceHostGroupIds = subnetHostGroups.stream().map(e -> e.getHostGroupID()).collect(Collectors.toList());
			// Adding the region group's own ID also counts instances attached directly to the
			// region, and it keeps the IN list from being empty.
			instanceHostGroupIds.add(regionGroup.getHostGroupID());
			criteria = new Criteria().where(new Where("HostGroupID", Where.Operator.IN, Types.Type.INTEGER, instanceHostGroupIds));
			int instanceCount = CloudInstancePeer.doCount(criteria, connection);

			// Workspaces are counted only when the account has them enabled, under a separate
			// child group of the region.
			if (amazonAccount.isWorkspacesEnabled()) {
				int workspaceCount = 0;
				criteria = new Criteria().where(new Where("ParentHostGroupID", regionGroup.getHostGroupID())
						.and(new Where("AmazonWorkspacesID", Where.Operator.NOT_EQUAL, Types.Type.INTEGER, 0)));
				List<HostGroup> topLevelWorkspacesHostGroup = HostGroupPeer.doSelect(criteria, connection);

				// Only the first matching workspaces group is used, and its child directory groups
				// hold the counted instances.
				if (topLevelWorkspacesHostGroup.size() > 0) {
					criteria = new Criteria().where(new Where("ParentHostGroupID", topLevelWorkspacesHostGroup.get(0).getHostGroupID()));
					List<HostGroup> directoryHostGroups = HostGroupPeer.doSelect(criteria, connection);

					List<Integer> directoryHostGroupIds = directoryHostGroups.stream().map(e -> e.getHostGroupID()).collect(Collectors.toList());
					criteria = new Criteria().where(new Where("HostGroupID", Where.Operator.IN, Types.Type.INTEGER, directoryHostGroupIds));
					workspaceCount = CloudInstancePeer.doCount(criteria, connection);
				}

				syncedRegions.add(new com.pelsavio.ds.api.base.awsconnectors.objects.AWSRegion()
						.withComputersSynced(instanceCount)
						.withWorkspacesSynced(workspaceCount)
						.withRegion(regionAwsId));
			} else {
				// When workspaces are disabled, workspacesSynced is left unset rather than zero.
				syncedRegions.add(new com.pelsavio.ds.api.base.awsconnectors.objects.AWSRegion()
						.withComputersSynced(instanceCount)
						.withRegion(regionAwsId));
			}
		}

		return syncedRegions;
	}
	
	/**
	 * Package-private helper that reads the account and its regions over one connection, and
	 * convert then opens a second one for the display name.
	 */
	AWSConnector getAWSConnectorObjectFromDb(int id, UserContext context) throws Exception {
		AmazonAccount amazonAccount;
		List<AWSRegion> syncedRegions;
		
		try (TNConnection connection = context.beginConnection()) {
			amazonAccount = AmazonAccountPeer.retrieveByPK(id, connection);	
			syncedRegions = getSyncedRegions(amazonAccount, connection);
		}

		return convert(amazonAccount, syncedRegions, context);
	}
}

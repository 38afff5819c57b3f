/*
 * Implements the administrator-role REST operations: listing, describing, creating, modifying and
 * deleting roles, and adding, replacing or removing the rights, hosts, host groups and policies
 * bridged to a role. Every public call first authorizes the session for one specific right.
 * Mutating calls then validate the input against what the caller itself holds, open a transaction,
 * and load the target role through getRole. Inside that transaction they write the role and its
 * bridge rows, audit the change, register a rights reload plus a cluster broadcast, and commit.
 * The response is built afterwards on a fresh connection by mapRoleDetails, and the validate and
 * save steps are passed in as lambdas so all variants share two pipelines.
 */
package com.pelsavio.ds.platform.rest.impl;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.command.AdministratorRoleDeleteCommand;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.db.AdministratorRole;
import com.dranotix.manager.core.db.AdministratorRoleHost;
import com.dranotix.manager.core.db.AdministratorRoleHostGroup;
import com.dranotix.manager.core.db.AdministratorRoleHostGroupPeer;
import com.dranotix.manager.core.db.AdministratorRoleHostPeer;
import com.dranotix.manager.core.db.AdministratorRolePeer;
import com.dranotix.manager.core.db.AdministratorRoleRight;
import com.dranotix.manager.core.db.AdministratorRoleRightPeer;
import com.dranotix.manager.core.db.AdministratorRoleSecurityProfile;
import com.dranotix.manager.core.db.AdministratorRoleSecurityProfilePeer;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostGroup;
import com.dranotix.manager.core.db.Right;
import com.dranotix.manager.core.db.RightPeer;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.security.Security;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.dranotix.persistence1.exceptions.ObjectNotFoundSQLException;
import com.pelsavio.ds.platform.objects.RoleInfo;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.ds.platform.rest.api.IAdministratorRoleAPI;
import com.pelsavio.ds.platform.rest.object.administratorroles.AddAdministratorRoleHostGroupsRequest;
import com.pelsavio.ds.platform.rest.object.administratorroles.AddAdministratorRoleHostsRequest;
import com.pelsavio.ds.platform.rest.object.administratorroles.AddAdministratorRolePoliciesRequest;
import com.pelsavio.ds.platform.rest.object.administratorroles.AddAdministratorRoleRightsRequest;
import com.pelsavio.ds.platform.rest.object.administratorroles.CreateAdministratorRoleRequest;
import com.pelsavio.ds.platform.rest.object.administratorroles.CreateAdministratorRoleResponse;
import com.pelsavio.ds.platform.rest.object.administratorroles.DescribeAdministratorRoleResponse;
import com.pelsavio.ds.platform.rest.object.administratorroles.ListAdministratorRolesResponse;
import com.pelsavio.ds.platform.rest.object.administratorroles.ModifyAdministratorRoleHostGroupsRequest;
import com.pelsavio.ds.platform.rest.object.administratorroles.ModifyAdministratorRoleHostsRequest;
import com.pelsavio.ds.platform.rest.object.administratorroles.ModifyAdministratorRolePoliciesRequest;
import com.pelsavio.ds.platform.rest.object.administratorroles.ModifyAdministratorRoleRequest;
import com.pelsavio.ds.platform.rest.object.administratorroles.ModifyAdministratorRoleResponse;
import com.pelsavio.ds.platform.rest.object.administratorroles.ModifyAdministratorRoleRightsRequest;
import com.pelsavio.manager.core.messaging.ManagerMessages;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.NotFoundException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Each public method calls the inherited authorize with the right it needs before touching data.
 * List and describe need ADMINISTRATOR_ROLE_VIEW, create needs CREATE and deleteRole needs DELETE.
 * Every modify, add and sub-object delete call needs UPDATE.
 */
public class AdministratorRoleAPI extends AuthorizedAPI implements IAdministratorRoleAPI {
	/**
	 * Written to only when a role or bridge save fails with something other than an
	 * integrity-constraint violation, and when mapRoleDetails cannot read bridged data.
	 */
	private static final Log log = LogFactory.getLog(AdministratorRoleAPI.class);

	/**
	 * Selects how saveBridgeRecords treats rows already bridged to a role. RETAIN keeps them and
	 * inserts only new values; REPLACE deletes them all first, provided the request supplied a
	 * collection.
	 */
	private static enum UpdateAction {
		RETAIN, REPLACE
	}

	/**
	 * Lists visible roles in ascending ID order. Sorting comes before the ID window filter and the
	 * limit, so maxItems keeps the lowest matching IDs. For example, visible IDs 9, 2 and 5 with
	 * maxItems 2, and a window that admits all three, yield roles 2 and 5.
	 */
	@Override
	public ListAdministratorRolesResponse listRoles(String sessionID, Integer administratorRoleID, String administratorRoleIDOp, Integer maxItems) throws Exception {
		UserContext context = authorize(sessionID, Rights.Right.ADMINISTRATOR_ROLE_VIEW);
		try (TNConnection connection = context.beginConnection()) {
			// The caller's own role, found through the connection's role info, anchors the
			// visibility list; getRole uses the same lookup to guard access to a single role.
			AdministratorRole myRole = AdministratorRolePeer.retrieveByPK(connection.getRoleInfo().getID(), connection);
			List<AdministratorRole> roles = AdministratorRolePeer.getListOfEqualOrLesserRoles(myRole, connection);
			roles.sort((a, b) -> a.getAdministratorRoleID() - b.getAdministratorRoleID());

			// mapRoleDetails reads bridge rows on the connection opened above, so the stream has
			// to be fully collected before the try block closes it.
			List<com.pelsavio.ds.platform.rest.object.administratorroles.AdministratorRole> administratorRole = roles.stream()
					.filter((i) -> isInWindow(i.getAdministratorRoleID(), administratorRoleID, administratorRoleIDOp))
					.limit(getMaxDatabaseRows(context, maxItems))
					.map((r) -> mapRoleDetails(r, connection)).collect(Collectors.toList());
			return new ListAdministratorRolesResponse().withRoles(administratorRole);
		}
	}

	/**
	 * Passes a null role ID, so getRole builds a new unsaved AdministratorRole and the create
	 * audit branch is taken. The false default stores any omitted flag as false instead of leaving
	 * it unset, and a request with readOnly true is still rejected.
	 */
	@Override
	public CreateAdministratorRoleResponse createRole(String sessionID, CreateAdministratorRoleRequest createAdministratorRoleRequest) throws Exception {
		return new CreateAdministratorRoleResponse().withRole(
				processCreateOrUpdateRequest(Rights.Right.ADMINISTRATOR_ROLE_CREATE, sessionID, null,
				context -> validateRoleDetails(context, false, createAdministratorRoleRequest.getRole()),
				(role, validated, transaction) -> saveRole(role, validated, transaction)));
	}

	@Override
	public ModifyAdministratorRoleResponse modifyRole(String sessionID, Integer roleID, ModifyAdministratorRoleRequest modifyAdministratorRoleRequest) throws Exception {
		// Modify passes null as the flag default, so omitted flags keep their stored values.
		// Omitted collections are left untouched by saveRole.
		return update(sessionID, roleID,
				context -> validateRoleDetails(context, null, modifyAdministratorRoleRequest.getRole()),
				(role, validated, transaction) -> saveRole(role, validated, transaction));
	}

	/**
	 * Adds rights without removing existing ones, because RETAIN makes saveBridgeRecords insert
	 * only values not yet bridged. The right keys are checked against the caller's own rights
	 * before any transaction opens.
	 */
	@Override
	public ModifyAdministratorRoleResponse addRoleRights(String sessionID, Integer roleID, AddAdministratorRoleRightsRequest addAdministratorRoleRightsRequest) throws Exception {
		return update(sessionID, roleID,
				context -> validateRights(context, addAdministratorRoleRightsRequest.getRights()),
				(role, validatedRights, transaction) -> saveRoleRights(UpdateAction.RETAIN, role, validatedRights, transaction));
	}

	/**
	 * Replaces the whole right set. With existing rights {A, B} and a request of {B, C}, every
	 * bridge row is deleted and B and C are inserted, leaving {B, C}. An empty list clears all
	 * rights, while a null list changes no rows but still audits and broadcasts.
	 */
	@Override
	public ModifyAdministratorRoleResponse modifyRoleRights(String sessionID, Integer roleID, ModifyAdministratorRoleRightsRequest modifyAdministratorRoleRightsRequest) throws Exception {
		return update(sessionID, roleID,
				context -> validateRights(context, modifyAdministratorRoleRightsRequest.getRights()),
				(role, validatedRights, transaction) -> saveRoleRights(UpdateAction.REPLACE, role, validatedRights, transaction));
	}

	/**
	 * The right is named by its unique key, not by a numeric ID. The map step first selects the
	 * matching RightID values with a case-insensitive match, then deletes this role's bridge rows
	 * for every ID it found.
	 */
	@Override
	public ModifyAdministratorRoleResponse deleteRoleRight(String sessionID, Integer roleID, String rightID) throws Exception {
		return processDeleteRequest(sessionID, roleID, rightID,
				(right, transaction) -> RightPeer.doSelect(new Criteria().where("UniqueKey", Where.EQUAL_CASE_INSENSITIVE, Types.VARCHAR, right)
							.addPropertyToPopulate("RightID"), transaction).stream().map((r) -> r.getRightID()).collect(Collectors.toList()),
				(ids, transaction) -> AdministratorRoleRightPeer.doDelete(new Where("AdministratorRoleID", roleID)
							.and(new Where("RightID", Where.IN, Types.INTEGER, ids)), transaction)
		);
	}

	/**
	 * Each host ID must pass Security.isAssignedHost for the caller. A single failing ID rejects
	 * the whole request with NotFoundException before anything is written.
	 */
	@Override
	public ModifyAdministratorRoleResponse addRoleHosts(String sessionID, Integer roleID, AddAdministratorRoleHostsRequest addAdministratorRoleHostsRequest) throws Exception {
		return update(sessionID, roleID,
				context -> validateHosts(context, addAdministratorRoleHostsRequest.getHosts()),
				(role, validatedHosts, transaction) -> saveRoleHosts(UpdateAction.RETAIN, role, validatedHosts, transaction));
	}

	/**
	 * Validates like addRoleHosts, but REPLACE drops every existing host bridge row for this role
	 * before inserting the validated set.
	 */
	@Override
	public ModifyAdministratorRoleResponse modifyRoleHosts(String sessionID, Integer roleID, ModifyAdministratorRoleHostsRequest modifyAdministratorRoleHostsRequest) throws Exception {
		return update(sessionID, roleID,
				context -> validateHosts(context, modifyAdministratorRoleHostsRequest.getHosts()),
				(role, validatedHosts, transaction) -> saveRoleHosts(UpdateAction.REPLACE, role, validatedHosts, transaction));
	}

	/**
	 * The host ID is passed through unchanged as a one-element list. An ID not bridged to the role
	 * matches no rows, yet the role is still audited as updated and the reload and broadcast still
	 * run.
	 */
	@Override
	public ModifyAdministratorRoleResponse deleteRoleHost(String sessionID, Integer roleID, Integer hostID) throws Exception {
		return processDeleteRequest(sessionID, roleID, hostID,
				(host, transaction) -> Collections.singletonList(host),
				(ids, transaction) -> AdministratorRoleHostPeer.doDelete(new Where("AdministratorRoleID", roleID)
							.and(new Where("HostID", Where.IN, Types.INTEGER, ids)), transaction)
		);
	}

	/**
	 * Host group IDs are checked with Security.isAssignedHostGroup. Under RETAIN only groups not
	 * yet bridged are inserted.
	 */
	@Override
	public ModifyAdministratorRoleResponse addRoleHostGroups(String sessionID, Integer roleID, AddAdministratorRoleHostGroupsRequest addAdministratorRoleHostGroupsRequest) throws Exception {
		return update(sessionID, roleID,
				context -> validateHostGroups(context, addAdministratorRoleHostGroupsRequest.getHostGroups()),
				(role, validatedHostGroups, transaction) -> saveRoleHostGroups(UpdateAction.RETAIN, role, validatedHostGroups, transaction));
	}

	/**
	 * Replaces all host group bridges for the role with the validated set. An empty list removes
	 * every group.
	 */
	@Override
	public ModifyAdministratorRoleResponse modifyRoleHostGroups(String sessionID, Integer roleID, ModifyAdministratorRoleHostGroupsRequest modifyAdministratorRoleHostGroupsRequest) throws Exception {
		return update(sessionID, roleID,
				context -> validateHostGroups(context, modifyAdministratorRoleHostGroupsRequest.getHostGroups()),
				(role, validatedHostGroups, transaction) -> saveRoleHostGroups(UpdateAction.REPLACE, role, validatedHostGroups, transaction));
	}

	/**
	 * Deletes the one bridge row matching this role and host group ID. As with hosts, the ID is
	 * not looked up first.
	 */
	@Override
	public ModifyAdministratorRoleResponse deleteRoleHostGroup(String sessionID, Integer roleID, Integer hostGroupID) throws Exception {
		return processDeleteRequest(sessionID, roleID, hostGroupID,
				(hostGroup, transaction) -> Collections.singletonList(hostGroup),
				(ids, transaction) -> AdministratorRoleHostGroupPeer.doDelete(new Where("AdministratorRoleID", roleID)
							.and(new Where("HostGroupID", Where.IN, Types.INTEGER, ids)), transaction)
		);
	}

	/**
	 * Policy IDs are security profile IDs stored in the AdministratorRoleSecurityProfile bridge,
	 * and each is checked with Security.isAssignedSecurityProfile.
	 */
	@Override
	public ModifyAdministratorRoleResponse addRolePolicies(String sessionID, Integer roleID, AddAdministratorRolePoliciesRequest addAdministratorRolePoliciesRequest) throws Exception {
		return update(sessionID, roleID,
				context -> validatePolicies(context, addAdministratorRolePoliciesRequest.getPolicies()),
				(role, validatedPolicies, transaction) -> saveRolePolicies(UpdateAction.RETAIN, role, validatedPolicies, transaction));
	}

	/**
	 * REPLACE variant for policies: every existing security-profile bridge of the role is deleted
	 * before the validated IDs are inserted.
	 */
	@Override
	public ModifyAdministratorRoleResponse modifyRolePolicies(String sessionID, Integer roleID, ModifyAdministratorRolePoliciesRequest modifyAdministratorRolePoliciesRequest) throws Exception {
		return update(sessionID, roleID,
				context -> validatePolicies(context, modifyAdministratorRolePoliciesRequest.getPolicies()),
				(role, validatedPolicies, transaction) -> saveRolePolicies(UpdateAction.REPLACE, role, validatedPolicies, transaction));
	}

	/**
	 * Removes the bridge row whose SecurityProfileID equals the given policy ID for this role.
	 */
	@Override
	public ModifyAdministratorRoleResponse deleteRolePolicy(String sessionID, Integer roleID, Integer policyID) throws Exception {
		return processDeleteRequest(sessionID, roleID, policyID,
				(policy, transaction) -> Collections.singletonList(policy),
				(ids, transaction) -> AdministratorRoleSecurityProfilePeer.doDelete(new Where("AdministratorRoleID", roleID)
							.and(new Where("SecurityProfileID", Where.IN, Types.INTEGER, ids)), transaction)
		);
	}

	/**
	 * getRole applies the same visibility rule as listRoles. Describing a role outside the
	 * caller's reach therefore gives the same NotFoundException as an ID that does not exist.
	 */
	@Override
	public DescribeAdministratorRoleResponse describeRole(String sessionID, Integer roleID) throws Exception {
		UserContext context = authorize(sessionID, Rights.Right.ADMINISTRATOR_ROLE_VIEW);
		try (TNConnection connection = context.beginConnection()) {
			AdministratorRole role = getRole(roleID, connection);
			return new DescribeAdministratorRoleResponse().withRole(mapRoleDetails(role, connection));
		}
	}

	/**
	 * The visibility check runs on its own connection, which closes before
	 * AdministratorRoleDeleteCommand runs with the context. Because the NotFoundException from
	 * getRole is caught below, an out-of-reach role ID returns normally and nothing is deleted.
	 */
	@Override
	public void deleteRole(String sessionID, Integer roleID) throws Exception {
		UserContext context = authorize(sessionID, Rights.Right.ADMINISTRATOR_ROLE_DELETE);
		try {
			try (TNConnection connection = context.beginConnection()) {
				getRole(roleID, connection);
			}
			new AdministratorRoleDeleteCommand(roleID, context).execute();

		} catch (NotFoundException | ObjectNotFoundSQLException ex) {
			// Ignore - desired effect has been achieved
		}
	}

	/**
	 * Shared entry for every modify and add call. It fixes the required right to
	 * ADMINISTRATOR_ROLE_UPDATE and passes the path role ID, so the update audit branch is taken,
	 * then wraps the mapped role in the modify response.
	 */
	private <T> ModifyAdministratorRoleResponse update(String sessionID, Integer roleID, MapSQLFunction<UserContext, T> validateFunction, SaveTransactionalFunction<AdministratorRole, T> updateFunction) throws AuthorizationException, SecurityException, SQLException, ValidationException {
		return new ModifyAdministratorRoleResponse().withRole(
				processCreateOrUpdateRequest(Rights.Right.ADMINISTRATOR_ROLE_UPDATE, sessionID, roleID, validateFunction, updateFunction));
	}

	/**
	 * Validation runs before the transaction opens, so a rejected request never starts one.
	 * Validators that need the database, such as validateRights, open their own short connections
	 * from the context.
	 */
	private <T> com.pelsavio.ds.platform.rest.object.administratorroles.AdministratorRole processCreateOrUpdateRequest(
			Rights.Right right, String sessionID, Integer roleID,
			MapSQLFunction<UserContext, T> validateFunction,
			SaveTransactionalFunction<AdministratorRole, T> saveFunction) throws AuthorizationException, SecurityException, SQLException, ValidationException {
		UserContext context = authorize(sessionID, right);
		// The validated value is whatever the validator returned, either a ValidatedRoleDetails or
		// a de-duplicated set, and it reaches saveFunction unchanged.
		T validated = validateFunction.apply(context);
		AdministratorRole role;
		try (TNTransaction transaction = context.beginTransaction()) {
			// A null roleID yields a new role here; the save function persists it, so its ID
			// exists before any bridge row that references it is written.
			role = getRole(roleID, transaction);
			saveFunction.apply(role, validated, transaction);
			// The audit kind follows the roleID argument rather than role.isNew().
			if (roleID == null) {
				role.auditCreated(transaction);
			} else {
				role.auditUpdated(transaction);
			}
			// The reload and broadcast are registered here instead of running inline, so they act
			// on the committed data. The lambda captures role, whose ID is already set by then for
			// a new role too.
			transaction.performWhenChangesVisible(() -> {
				// Reload role rights
				Security.reloadRightsFor(context.impersonateRole(new RoleInfo(role.getAdministratorRoleID())));

				// Notify other managers in cluster
				ManagerMessages.broadcast(ManagerMessages.Type.NOTIFY_SECURITY_OR_STRUCTURAL_CHANGE, context);
			});
			context.commit(transaction);
		}
		// The response is read on a new connection after the transaction has closed, so it shows
		// the stored bridge rows rather than echoing the request.
		try (TNConnection connection = context.beginConnection()) {
			return mapRoleDetails(role, connection);
		}
	}

	/**
	 * Removes bridge rows of one kind in two steps. mapFunction turns the path identifier into the
	 * IDs to delete; a right key may resolve to several. deleteFunction then removes the matching
	 * rows for this role, and audit, reload, broadcast and commit follow in the same order as
	 * processCreateOrUpdateRequest.
	 */
	private <T, IDTYPE> ModifyAdministratorRoleResponse processDeleteRequest(String sessionID, Integer roleID, T subObjectID,
			TransactionalFunction<T, Collection<IDTYPE>> mapFunction,
			VoidTransactionalFunction<Collection<IDTYPE>> deleteFunction) throws AuthorizationException, SecurityException, SQLException {
		UserContext context = authorize(sessionID, Rights.Right.ADMINISTRATOR_ROLE_UPDATE);
		AdministratorRole role;
		try (TNTransaction transaction = context.beginTransaction()) {
			role = getRole(roleID, transaction);
			Collection<IDTYPE> mapped = mapFunction.apply(subObjectID, transaction);
			deleteFunction.apply(mapped, transaction);
			role.auditUpdated(transaction);
			transaction.performWhenChangesVisible(() -> {
				// Reload role rights
				Security.reloadRightsFor(context.impersonateRole(new RoleInfo(role.getAdministratorRoleID())));

				// Notify other managers in cluster
				ManagerMessages.broadcast(ManagerMessages.Type.NOTIFY_SECURITY_OR_STRUCTURAL_CHANGE, context);
			});
			context.commit(transaction);
		}
		try (TNConnection connection = context.beginConnection()) {
			return new ModifyAdministratorRoleResponse().withRole(mapRoleDetails(role, connection));
		}
	}

	/**
	 * Returns a new unsaved role when roleID is null. Otherwise it returns the role only if its ID
	 * is among those getListOfEqualOrLesserRoles gives for the session's own role; any other ID,
	 * existing or not, throws NotFoundException. It works on a connection or a transaction through
	 * TNSession.
	 */
	private AdministratorRole getRole(Integer roleID, TNSession session) throws SQLException {
		AdministratorRole role;
		if (roleID != null) {
			AdministratorRole myRole = AdministratorRolePeer.retrieveByPK(session.getRoleInfo().getID(), session);
			List<Integer> allowedRoles = AdministratorRolePeer.getListOfEqualOrLesserRoles(myRole, session)
					.stream().map(r -> r.getAdministratorRoleID()).collect(Collectors.toList());
			if (!allowedRoles.contains(roleID)) {
				throw new NotFoundException("Invalid administrator role ID");
			} else {
				role = AdministratorRolePeer.retrieveByPK(roleID, session);
			}
		} else {
			role = new AdministratorRole();
		}
		return role;
	}

	/**
	 * Holds a role request after validation. A null field means the value was not supplied, and
	 * saveRole leaves that field or bridge alone. Non-null collections are the modifiable HashSets
	 * that validate returns.
	 */
	class ValidatedRoleDetails {
		Collection<Right> rights;
		Collection<Integer> hosts;
		Collection<Integer> hostGroups;
		Collection<Integer> policies;
		Boolean allHosts;
		Boolean allPolicies;
		Boolean allowGUI;
		Boolean allowWebService;
		Boolean delegate;
		String name;
		String description;
	}

	/**
	 * Checks the four collections against what the caller is assigned, and each flag against the
	 * caller's own matching flag. Omitted flags are filled from defaultBooleanValue. The first
	 * failure throws NotFoundException or ForbiddenException, so nothing is written.
	 */
	private ValidatedRoleDetails validateRoleDetails(UserContext context, Boolean defaultBooleanValue, com.pelsavio.ds.platform.rest.object.administratorroles.AdministratorRole administratorRole) throws SQLException {
		ValidatedRoleDetails validated = new ValidatedRoleDetails();
		// The return value is discarded and the call is made only for its check. With a null
		// default and a false control, readOnly true always throws ForbiddenException, while null
		// or false pass, on create and modify alike.
		validate(administratorRole.getReadOnly(), null, false, "You cannot create a read-only role");
		validated.rights = validateRights(context, administratorRole.getRights());
		validated.hosts = validateHosts(context, administratorRole.getHosts());
		validated.hostGroups = validateHostGroups(context, administratorRole.getHostGroups());
		validated.policies = validatePolicies(context, administratorRole.getPolicies());
		// A caller without all-hosts access who asks for allHosts true is rejected with
		// ForbiddenException; asking for false, or omitting it, passes.
		validated.allHosts = validate(administratorRole.getAllHosts(), defaultBooleanValue, Security.isAllHosts(context), "You do not have access to all hosts");
		validated.allPolicies = validate(administratorRole.getAllPolicies(), defaultBooleanValue, Security.isAllSecurityProfiles(context), "You do not have access to all policies");
		validated.allowGUI = validate(administratorRole.getAllowGUI(), defaultBooleanValue, Security.isAllowGUI(context), "You do not have access to the GUI");
		validated.allowWebService = validate(administratorRole.getAllowWebService(), defaultBooleanValue, Security.isAllowWebService(context), "You do not have access to the web service");
		// Inverted check: a caller that is itself a delegate cannot set delegate to false. On
		// create an omitted delegate defaults to false, so such a caller must send delegate true
		// explicitly.
		validated.delegate = validateInverse(administratorRole.getDelegate(), defaultBooleanValue, Security.isDelegate(context), "You cannot create a non-delegate role");
		// Name and description are copied as given. saveRole runs role.validate and maps an
		// integrity-constraint violation on save to a bad request.
		validated.name = administratorRole.getName();
		validated.description = administratorRole.getDescription();
		return validated;
	}

	/**
	 * Only non-null fields are applied, so on modify a field missing from the request keeps its
	 * stored value.
	 */
	private void saveRole(AdministratorRole role, ValidatedRoleDetails validated, TNTransaction transaction) throws SQLException, ValidationException {
		try {
			if (validated.allHosts != null)
				role.setAllHosts(validated.allHosts);
			if (validated.allowGUI != null)
				role.setAllowGUI(validated.allowGUI);
			if (validated.allowWebService != null)
				role.setAllowWebService(validated.allowWebService);
			if (validated.allPolicies != null)
				role.setAllSecurityProfiles(validated.allPolicies);
			if (validated.delegate != null)
				role.setDelegate(validated.delegate);
			if (validated.description != null)
				role.setDescription(validated.description);
			else if (role.isNew()) {
				// A new role gets an empty description when none was sent, while an existing role
				// keeps its old one.
				role.setDescription("");
			}
			if (validated.name != null)
				role.setName(validated.name);
			// A ValidationException from role.validate is not caught below and reaches the caller
			// unchanged.
			role.validate();
			role.save(transaction);
		} catch (SQLException e) {
			// An integrity-constraint violation on the role row is reported to the client as an
			// invalid role name. Any other SQL failure is logged and rethrown as
			// InternalServerErrorException.
			if (transaction.getPersistenceInstance().getDBInstance().isIntegrityConstraintViolationException(e)) {
				throw new BadRequestException("Invalid role name");
			} else {
				log.error("Failed to save administrator role", e);
				throw new InternalServerErrorException();
			}
		}

		// Bridge rows are written after role.save, so a new role already has the ID they
		// reference. These calls always use REPLACE; a null collection leaves the existing
		// role's rows of that kind untouched and inserts none.
		saveRoleRights(UpdateAction.REPLACE, role, validated.rights, transaction);
		saveRoleHosts(UpdateAction.REPLACE, role, validated.hosts, transaction);
		saveRoleHostGroups(UpdateAction.REPLACE, role, validated.hostGroups, transaction);
		saveRolePolicies(UpdateAction.REPLACE, role, validated.policies, transaction);
	}

	/**
	 * Each key must first pass Security.can for the caller. The allowed keys are then resolved to
	 * Right rows with a case-insensitive IN match, with only RightID populated, which is all
	 * saveRoleRights reads. A null request returns null, so the save step writes nothing.
	 */
	private Collection<Right> validateRights(UserContext context, Collection<String> requestedRights) throws SQLException {
		try (TNConnection connection = context.beginConnection()) {
			Collection<String> allowedRights = validate(requestedRights, key -> {
						return Security.can(context, Rights.getRight(key));
					}, "Invalid right");
			if (allowedRights != null) {
				return RightPeer.doSelect(new Criteria()
							.where("UniqueKey", Where.IN_CASE_INSENSITIVE, Types.VARCHAR, allowedRights.toArray())
							.addPropertyToPopulate("RightID"), connection);
			} else {
				return null;
			}
		}
	}

	/**
	 * Inserts one AdministratorRoleRight for each validated Right. For RETAIN, removeAll compares
	 * the Right objects from role.getRights with those returned by validateRights.
	 */
	private void saveRoleRights(UpdateAction updateAction, AdministratorRole role, Collection<Right> validatedRights, TNTransaction transaction) throws SQLException {
		saveBridgeRecords(updateAction, role, validatedRights,
				r -> r.getRights(transaction),
				id -> AdministratorRoleRightPeer.doDelete(new Where("AdministratorRoleID", id), transaction),
				right -> {
					AdministratorRoleRight roleRight = new AdministratorRoleRight();
					// The role ID is read when each row is inserted; for a new role saveRole has
					// already saved it, so the ID is set.
					roleRight.setAdministratorRoleID(role.getAdministratorRoleID());
					roleRight.setRightID(right.getRightID());
					roleRight.save(transaction);
				}, "Invalid right", "Failed to create administrator role - right bridge", transaction);
	}

	/**
	 * Needs no database access: each ID goes through Security.isAssignedHost for the caller. The
	 * result is the de-duplicated set, or null when the request omitted hosts.
	 */
	private Collection<Integer> validateHosts(UserContext context, Collection<Integer> requestedHosts) {
		return validate(requestedHosts, hostID -> {
					return Security.isAssignedHost(context, hostID);
				}, "Invalid host ID");
	}

	/**
	 * Existing host bridges are reduced to host IDs, so RETAIN compares Integers with Integers.
	 */
	private void saveRoleHosts(UpdateAction updateAction, AdministratorRole role, Collection<Integer> validatedHosts, TNTransaction transaction) throws SQLException {
		saveBridgeRecords(updateAction, role, validatedHosts,
				r -> r.getHosts(transaction).stream().map(h -> h.getHostID()).collect(Collectors.toList()),
				id -> AdministratorRoleHostPeer.doDelete(new Where("AdministratorRoleID", id), transaction),
				hostID -> {
					AdministratorRoleHost roleHost = new AdministratorRoleHost();
					roleHost.setAdministratorRoleID(role.getAdministratorRoleID());
					roleHost.setHostID(hostID);
					roleHost.save(transaction);
				}, "Invalid host ID", "Failed to create administrator role - host bridge", transaction);
	}

	/**
	 * Same pattern as validateHosts, using Security.isAssignedHostGroup. It returns null when host
	 * groups were omitted.
	 */
	private Collection<Integer> validateHostGroups(UserContext context, Collection<Integer> requestedHostGroups) {
		return validate(requestedHostGroups, hostGroupID -> {
					return Security.isAssignedHostGroup(context, hostGroupID);
				}, "Invalid host group ID");
	}

	/**
	 * Existing host group bridges are reduced to IDs for the RETAIN comparison, and each new ID
	 * becomes one AdministratorRoleHostGroup row.
	 */
	private void saveRoleHostGroups(UpdateAction updateAction, AdministratorRole role, Collection<Integer> validatedHostGroups, TNTransaction transaction) throws SQLException {
		saveBridgeRecords(updateAction, role, validatedHostGroups,
						   r -> r.getHostGroups(transaction).stream().map(g -> g.getHostGroupID()).collect(Collectors.toList()),
						   id -> AdministratorRoleHostGroupPeer.doDelete(new Where("AdministratorRoleID", id), transaction),
						   hostGroupID -> {
							AdministratorRoleHostGroup roleHostGroup = new AdministratorRoleHostGroup();
							roleHostGroup.setAdministratorRoleID(role.getAdministratorRoleID());
							roleHostGroup.setHostGroupID(hostGroupID);
							roleHostGroup.save(transaction);
						}, "Invalid host group ID", "Failed to create administrator role - host group bridge", transaction);
	}

	/**
	 * Checks each policy ID with Security.isAssignedSecurityProfile and returns the de-duplicated
	 * set, or null when absent.
	 */
	private Collection<Integer> validatePolicies(UserContext context, Collection<Integer> requestedPolicies) {
		return validate(requestedPolicies, policyID -> {
					return Security.isAssignedSecurityProfile(context, policyID);
				}, "Invalid policy ID");
	}

	/**
	 * Policies map to security profiles: existing ones are compared by SecurityProfileID, and each
	 * new ID becomes one AdministratorRoleSecurityProfile row.
	 */
	private void saveRolePolicies(UpdateAction updateAction, AdministratorRole role, Collection<Integer> validatedPolicies, TNTransaction transaction) throws SQLException {
		saveBridgeRecords(updateAction, role, validatedPolicies,
						   r -> r.getSecurityProfiles(transaction).stream().map(p -> p.getSecurityProfileID()).collect(Collectors.toList()),
						   id -> AdministratorRoleSecurityProfilePeer.doDelete(new Where("AdministratorRoleID", id), transaction),
						   policyID -> {
							AdministratorRoleSecurityProfile roleSecurityProfile = new AdministratorRoleSecurityProfile();
							roleSecurityProfile.setAdministratorRoleID(role.getAdministratorRoleID());
							roleSecurityProfile.setSecurityProfileID(policyID);
							roleSecurityProfile.save(transaction);
						}, "Invalid policy ID", "Failed to create administrator role - policy bridge", transaction);
	}

	/**
	 * Copies the input into a new HashSet, so duplicates collapse, for example [5, 5, 7] becomes
	 * {5, 7}, and the result stays modifiable for RETAIN. The first invalid item throws
	 * NotFoundException with errorMessage. An empty input gives an empty set, which under REPLACE
	 * clears that bridge; null gives null, which leaves it alone.
	 */
	private <T> Collection<T> validate(Collection<T> provided, Predicate<T> isValid, String errorMessage) {
		if (provided != null) {
			Set<T> validated = new HashSet<>(provided.size());
			for (T item : provided) {
				if (isValid.test(item)) {
					validated.add(item);
				} else {
					throw new NotFoundException(errorMessage);
				}
			}
			return validated;
		} else {
			return null;
		}
	}

	/**
	 * Fills a missing value from defaultValue, then forbids turning a capability on when the
	 * caller lacks it. With controlValue false, true throws ForbiddenException while false and
	 * null pass through. With controlValue true every value passes.
	 */
	private Boolean validate(Boolean requestedValue, Boolean defaultValue, boolean controlValue, String errorMessage) {
		Boolean requested = (requestedValue == null) ? defaultValue : requestedValue;
		if (requested != null && requested && !controlValue) {
			throw new ForbiddenException(errorMessage);
		}
		return requested;
	}

	/**
	 * Mirror of validate: it forbids requesting false when controlValue is true. For example,
	 * controlValue true with requested false throws, while controlValue false allows any value.
	 */
	private Boolean validateInverse(Boolean requestedValue, Boolean defaultValue, boolean controlValue, String errorMessage) {
		Boolean requested = (requestedValue == null) ? defaultValue : requestedValue;
		if (requested != null && !requested && controlValue) {
			throw new ForbiddenException(errorMessage);
		}
		return requested;
	}

	/**
	 * Shared writer for the role's bridge tables. REPLACE with non-null items on an existing role
	 * deletes every bridge row before inserting. RETAIN removes already-bridged values from items, so only new ones are
	 * inserted: existing {1,2} plus request {2,3} inserts just 3. This mutates the caller's
	 * collection, which must therefore be modifiable, as the sets from validate are.
	 */
	private <T> void saveBridgeRecords(UpdateAction updateAction, AdministratorRole role, Collection<T> items,
			MapSQLFunction<AdministratorRole,Collection<T>> getExistingBridgeObjectsFunction,
			VoidSQLFunction<Integer> deleteBridgeObjectsFunction,
			VoidSQLFunction<T> saveFunction,
			String clientErrorMessage, String internalErrorMessage, TNTransaction transaction) throws SQLException {
		// A new role has no bridge rows yet, so the delete is skipped. REPLACE with null items
		// matches neither branch and leaves existing rows alone.
		if ((items != null) && !role.isNew() && (updateAction == UpdateAction.REPLACE)) {
			deleteBridgeObjectsFunction.apply(role.getAdministratorRoleID());
		} else if (updateAction == UpdateAction.RETAIN) {
			// Remove items that are already bridged
			if ((items != null) && !items.isEmpty()) {
				Collection<T> existingBridgeObjects = getExistingBridgeObjectsFunction.apply(role);
				items.removeAll(existingBridgeObjects);
			}
		}
		// Each insert runs in the caller's transaction. An integrity-constraint violation on any
		// insert becomes a BadRequestException with clientErrorMessage; any other SQL error is
		// logged with internalErrorMessage and becomes an InternalServerErrorException.
		if (items != null) {
			try {
				for (T item : items) {
					saveFunction.apply(item);
				}
			} catch (SQLException e) {
				if (transaction.getPersistenceInstance().getDBInstance().isIntegrityConstraintViolationException(e)) {
					throw new BadRequestException(clientErrorMessage);
				} else {
					log.error(internalErrorMessage, e);
					throw new InternalServerErrorException();
				}
			}
		}
	}

	/**
	 * Bridged lists start empty, so a SQL failure while reading them still returns a response. The
	 * list that failed and every list read after it stay empty, while lists read before the
	 * failure are kept. Rights are reported by unique key and the others by numeric ID, matching
	 * the request formats.
	 */
	private com.pelsavio.ds.platform.rest.object.administratorroles.AdministratorRole mapRoleDetails(AdministratorRole role, TNSession session) {
		List<Right> rights = Collections.emptyList();
		List<Host> hosts = Collections.emptyList();
		List<HostGroup> hostGroups = Collections.emptyList();
		List<SecurityProfile> securityProfiles = Collections.emptyList();
		try {
			rights = role.getRights(session);
			hosts = role.getHosts(session);
			hostGroups = role.getHostGroups(session);
			securityProfiles = role.getSecurityProfiles(session);
		} catch (SQLException e) {
			log.warn("Could not retrieve bridged data for administrator role " + role, e);
		}
		// Called before getSummaryURN is read for the URN field.
		role.populateSummaryFields(session);
		return new com.pelsavio.ds.platform.rest.object.administratorroles.AdministratorRole()
				.withRoleID(role.getAdministratorRoleID())
				.withURN(role.getSummaryURN())
				.withName(role.getName())
				.withDescription(role.getDescription())
				.withAllHosts(role.getAllHosts())
				.withAllPolicies(role.getAllSecurityProfiles())
				.withAllowGUI(role.getAllowGUI())
				.withAllowWebService(role.getAllowWebService())
				.withDelegate(role.getDelegate())
				.withReadOnly(role.getReadOnly())
				.withRights(rights.stream().map((r) -> r.getUniqueKey()).collect(Collectors.toList()))
				.withHosts(hosts.stream().map((r) -> r.getHostID()).collect(Collectors.toList()))
				.withHostGroups(hostGroups.stream().map((g) -> g.getHostGroupID()).collect(Collectors.toList()))
				.withPolicies(securityProfiles.stream().map((p) -> p.getSecurityProfileID()).collect(Collectors.toList()));
	}

	/**
	 * The java.util.function types cannot throw checked exceptions such as SQLException. These
	 * interfaces fill that gap, each matching one step shape used by the pipelines above.
	 */
	@FunctionalInterface
	private interface VoidTransactionalFunction<T> {
		/**
		 * Delete step of processDeleteRequest; it receives the mapped IDs and the open
		 * transaction.
		 */
		void apply(T item, TNSession session) throws SQLException;
	}

	@FunctionalInterface
	private interface TransactionalFunction<T, R> {
		/**
		 * Map step of processDeleteRequest; it turns the path identifier into the collection of
		 * IDs to delete.
		 */
		R apply(T item, TNSession session) throws SQLException;
	}

	@FunctionalInterface
	private interface SaveTransactionalFunction<T, S> {
		/**
		 * Save step of processCreateOrUpdateRequest. It may throw ValidationException because
		 * saveRole calls role.validate.
		 */
		void apply(T role, S validated, TNTransaction transaction) throws SQLException, ValidationException;
	}

	@FunctionalInterface
	private interface MapSQLFunction<T, R> {
		/**
		 * Serves both the validators, which are given the UserContext, and the readers of a role's
		 * existing bridged values in saveBridgeRecords.
		 */
		R apply(T item) throws SQLException;
	}

	@FunctionalInterface
	private interface VoidSQLFunction<T> {
		/**
		 * Used by saveBridgeRecords for its delete-by-role callback and its per-item insert
		 * callback.
		 */
		void apply(T item) throws SQLException;
	}
}

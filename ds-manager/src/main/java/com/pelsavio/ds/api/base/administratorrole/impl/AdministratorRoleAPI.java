/*
 * Serves the administrator-role endpoints by translating between API role objects and database
 * role records. Each call takes the caller's UserContext from a request attribute and opens a
 * connection from it. Reads limit the results to roles the caller may see. Writes merge the
 * non-null request fields into a database record, rebuild its rights from the stored rights plus
 * the requested changes, and save through a command. convert builds the response object on every
 * path, and search records how many rows it pulled and how many it returned as request attributes.
 */
package com.pelsavio.ds.api.base.administratorrole.impl;

import com.dranotix.manager.core.command.AdministratorRoleDeleteCommand;
import com.dranotix.manager.core.command.AdministratorRoleSaveCommand;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.db.AdministratorRole;
import com.dranotix.manager.core.db.AdministratorRolePeer;
import com.dranotix.manager.core.security.Security;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.api.API;
import com.pelsavio.ds.api.SearchFilter;
import com.pelsavio.ds.api.base.administratorrole.contract.IAdministratorRoleAPI;
import com.pelsavio.ds.api.base.administratorrole.objects.AdministratorRoles;
import com.pelsavio.ds.api.exceptions.BadRequestException;
import com.pelsavio.ds.api.exceptions.ForbiddenException;
import com.pelsavio.ds.api.exceptions.NotFoundException;
import com.pelsavio.ds.api.utils.AdministratorRightsUtility;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

public class AdministratorRoleAPI extends API<Integer> implements IAdministratorRoleAPI {

	public AdministratorRoleAPI() {
		// The role table given to the base class is the table that getFilteredCriteria builds its
		// search criteria against.
		super(AdministratorRole.getSchemaTableStatic());
		// Each pair maps an API property name used in a SearchFilter to the database column it
		// filters on; for example, a filter on immutable queries ReadOnly, and one on allComputers
		// queries AllHosts.
		addStringSearchColumn("name", "Name");
		addStringSearchColumn("description", "Description");
		addBooleanSearchColumn("immutable", "ReadOnly");
		addBooleanSearchColumn("canOnlyManipulateUsersWithEqualOrLesserRights", "Delegate");
		addBooleanSearchColumn("allComputers", "AllHosts");
		addBooleanSearchColumn("allPolicies", "AllSecurityProfiles");
		addBooleanSearchColumn("allowUserInterface", "AllowGUI");
		addBooleanSearchColumn("allowWebService", "AllowWebService");
	}

	@Override
	public AdministratorRoles listAdministratorRoles(HttpServletRequest request)
			throws Exception {
		// The null filter sends listing through the same delegate restriction and count attributes
		// as a search.
		return searchAdministratorRoles(request, null);
	}

	@Override
	public AdministratorRoles searchAdministratorRoles(HttpServletRequest request, SearchFilter searchFilter)
			throws Exception {
		// The UserContext must already be stored on the request under this key; if it is absent,
		// context is null and beginConnection throws a NullPointerException.
		UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");

		final List<AdministratorRole> dbAdministrattorRoleList;
		try (TNConnection connection = context.beginConnection()) {
			Criteria criteria = getFilteredCriteria(searchFilter, context);
			// delegates only see roles with equal or lesser rights
			if (Security.isDelegate(context)) {
				List<Integer> allowedRoles = AdministratorRolePeer.getListOfEqualOrLesserRoles(connection).stream().map(r -> r.getAdministratorRoleID()).collect(Collectors.toList());
				criteria.and(new Where("AdministratorRoleID", Where.IN, Types.INTEGER, allowedRoles));
			}
			dbAdministrattorRoleList = AdministratorRolePeer.doSelect(criteria, connection);
			// This count is taken before post-filtering and conversion, while ResponseItemCount
			// below is taken after them; for example, 10 rows pulled with one conversion failure
			// gives 9 items.
			request.setAttribute("com.pelsavio.ds.api.DATABASE_ITEMS_PULLED", dbAdministrattorRoleList.size());
			filterPostProcess(searchFilter, dbAdministrattorRoleList);
		}

		AdministratorRoles roles = new AdministratorRoles();
		// Conversion runs after the search connection is closed, and convert opens its own
		// connection for each role.
		roles.addAll(dbAdministrattorRoleList.stream().map(r -> {
			try {
				return convert(r, context);
			}
			catch (Exception e) {
				// A role that fails to convert is logged and left out of the response and its
				// item count.
				log.warn("AdministratorRole convert error.", e);
				return null;
			}
		}).filter(r -> r != null).collect(Collectors.toList()));

		request.setAttribute("com.pelsavio.ds.api.ResponseItemCount", roles.size());

		return roles;
	}

	@Override
	public com.pelsavio.ds.api.base.administratorrole.objects.AdministratorRole createAdministratorRole(HttpServletRequest request,
			com.pelsavio.ds.api.base.administratorrole.objects.AdministratorRole requestAdministratorRole)
			throws Exception {
		UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");

		// A missing body is rejected before any database work.
		if (requestAdministratorRole == null) {
			throw new BadRequestException();
		}

		AdministratorRole dbRole = new AdministratorRole();
		// A new role starts with web-service access off; save changes this only when the request
		// sets allowWebService.
		dbRole.setAllowWebService(false);

		// Because the new record has not been saved yet, save loads no stored rights for it and
		// starts from an empty set.
		return save(dbRole, requestAdministratorRole, context);
	}

	@Override
	public com.pelsavio.ds.api.base.administratorrole.objects.AdministratorRole describeAdministratorRole(HttpServletRequest request, Integer administratorRoleID)
			throws Exception {
		UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");

		// get throws NotFoundException both for an unknown ID and for a role outside the caller's
		// equal-or-lesser set, so both cases give the same 404.
		return convert(get(administratorRoleID, context), context);
	}

	@Override
	public com.pelsavio.ds.api.base.administratorrole.objects.AdministratorRole modifyAdministratorRole(HttpServletRequest request, Integer administratorRoleID,
			com.pelsavio.ds.api.base.administratorrole.objects.AdministratorRole requestAdministratorRole)
			throws Exception {
		UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
		if (administratorRoleID == null) {
			throw new BadRequestException();
		}
		// The lookup runs before the right check, so a role outside the caller's scope gives
		// NotFound before any Forbidden.
		AdministratorRole dbRole = get(administratorRoleID, context);

		// This adds a programmatic right check on top of the right required by the interface
		// annotation.
		if (Security.can(context, Rights.Right.ADMINISTRATOR_ROLE_UPDATE)) {
			return save(dbRole, requestAdministratorRole, context);
		}
		else {
			throw new ForbiddenException();
		}
	}

	@Override
	public void deleteAdministratorRole(HttpServletRequest request, Integer administratorRoleID)
			throws Exception {
		UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
		if (administratorRoleID == null) {
			throw new BadRequestException();
		}
		try {
			// A NotFoundException from the delete command is swallowed, so the request still
			// completes as a successful delete.
			new AdministratorRoleDeleteCommand(administratorRoleID, context).execute();
		}
		catch (NotFoundException ignored) {}
	}

	/**
	 * Loads the caller's own role, collects the IDs of roles with equal or lesser rights than it,
	 * and returns the requested role only if its ID is in that list. Unlike search, this check
	 * applies to every caller, not only delegates. A null ID or an ID outside the list throws
	 * NotFoundException.
	 */
	private AdministratorRole get(Integer administratorRoleID, Context context)
			throws SQLException {
		if (administratorRoleID != null) {
			try (TNConnection connection = context.beginConnection()) {
				AdministratorRole myRole = AdministratorRolePeer.retrieveByPK(context.getRoleInfo().getID(), connection);
				List<Integer> allowedRoles = AdministratorRolePeer.getListOfEqualOrLesserRoles(myRole, connection).stream().map(r -> r.getAdministratorRoleID()).collect(Collectors.toList());
				if (allowedRoles.contains(administratorRoleID)) {
					return AdministratorRolePeer.retrieveByPK(administratorRoleID, connection);
				}
			}
		}
		throw new NotFoundException();
	}

	public com.pelsavio.ds.api.base.administratorrole.objects.AdministratorRole save(AdministratorRole dbRole,
			com.pelsavio.ds.api.base.administratorrole.objects.AdministratorRole role, UserContext context)
			throws Exception {
		// Every field is copied only when the request sets it, which is what makes modify a
		// partial update.
		if (role.getName() != null) {
			dbRole.setName(role.getName());
		}
		if (role.getDescription() != null) {
			dbRole.setDescription(role.getDescription());
		}
		if (role.isCanOnlyManipulateUsersWithEqualOrLesserRights() != null) {
			dbRole.setDelegate(role.isCanOnlyManipulateUsersWithEqualOrLesserRights());
		}
		// An explicit allComputers flag wins; otherwise sending computer or group IDs implies a
		// restricted scope, e.g. a body with only computerIDs [4] sets AllHosts to false. Policies
		// follow the same rule below.
		if (role.isAllComputers() != null) {
			dbRole.setAllHosts(role.isAllComputers());
		}
		else if (role.getComputerIDs() != null || role.getComputerGroupIDs() != null) {
			dbRole.setAllHosts(false);
		}
		if (role.isAllPolicies() != null) {
			dbRole.setAllSecurityProfiles(role.isAllPolicies());
		}
		else if (role.getPolicyIDs() != null) {
			dbRole.setAllSecurityProfiles(false);
		}
		if (role.isAllowUserInterface() != null) {
			dbRole.setAllowGUI(role.isAllowUserInterface());
		}

		if (role.isAllowWebService() != null) {
			dbRole.setAllowWebService(role.isAllowWebService());
		}

		// Unless the caller uses a microservice API key, the request's internal rights are cleared
		// before the merge, so updateRights never sees them.
		if (!context.isMicroserviceAPIKey() && role.getRights() != null) {
			role.getRights().setInternalRights(null);
		}
		// add override right based on dbRole flag
		Set<String> rights = new HashSet<>();
		if (!dbRole.isNew()) {
			try (TNConnection connection = context.beginConnection()) {
				List<com.dranotix.manager.core.db.Right> rightsList = dbRole.getRights(connection);
				for (com.dranotix.manager.core.db.Right right : rightsList)
					rights.add(right.getUniqueKey());
			}
		}

		// The requested rights are applied on top of the stored ones; the scope and delegate
		// adjustments that follow run afterwards, so they override what the request asked for.
		AdministratorRightsUtility.updateRights(rights, role.getRights());

		// A role over all hosts always gains the view rights. A restricted role loses the import,
		// directory, cloud and virtual management rights even if the request granted them; for
		// example, AllHosts false together with a HOST_IMPORT grant leaves HOST_IMPORT out.
		if (dbRole.getAllHosts()) {
			rights.add(Rights.Right.VIEW_OTHER_HOSTS.getID());
			rights.add(Rights.Right.VIEW_NON_HOST.getID());
		}
		else {
			rights.remove(Rights.Right.HOST_IMPORT.getID());
			rights.remove(Rights.Right.MANAGE_DIRECTORIES.getID());
			rights.remove(Rights.Right.MANAGE_CLOUD.getID());
			rights.remove(Rights.Right.MANAGE_VIRTUAL.getID());

		}
		if (dbRole.getAllSecurityProfiles()) {
			rights.add(Rights.Right.VIEW_OTHER_SECURITY_PROFILES.getID());
		}
		else {
			rights.remove(Rights.Right.SECURITY_OBJECT_IMPORT.getID());
		}
		// Delegate roles are stripped of every administrator-role right, including view.
		if (dbRole.getDelegate()) {
			rights.remove(Rights.Right.ADMINISTRATOR_ROLE_CREATE.getID());
			rights.remove(Rights.Right.ADMINISTRATOR_ROLE_DELETE.getID());
			rights.remove(Rights.Right.ADMINISTRATOR_ROLE_UPDATE.getID());
			rights.remove(Rights.Right.ADMINISTRATOR_ROLE_VIEW.getID());
		}
		try {
			// The command persists the record, the computed rights and the scope ID lists. An
			// AuthorizationException from it becomes a 403.
			new AdministratorRoleSaveCommand(dbRole, rights, role.getComputerIDs(), role.getComputerGroupIDs(), role.getPolicyIDs(), context).execute();
		}
		catch (AuthorizationException e) {
			throw new ForbiddenException(e);
		}

		// The response is rebuilt from the saved record, so it reflects the rights actually
		// stored.
		return convert(dbRole, context);
	}

	/**
	 * Builds the API view of a database role. The computer, group and policy ID lists are null
	 * when the matching "all" flag is set, and are sorted lists otherwise. Internal rights are
	 * hidden from callers that do not use a microservice API key.
	 */
	private com.pelsavio.ds.api.base.administratorrole.objects.AdministratorRole convert(AdministratorRole dbRole, UserContext context)
			throws Exception {
		try (TNConnection connection = context.beginConnection()) {
			com.pelsavio.ds.api.base.administratorrole.objects.AdministratorRole role = new com.pelsavio.ds.api.base.administratorrole.objects.AdministratorRole()
					.withID(dbRole.getAdministratorRoleID())
					.withName(dbRole.getName())
					.withDescription(dbRole.getDescription())
					.withImmutable(dbRole.getReadOnly())
					.withCanOnlyManipulateUsersWithEqualOrLesserRights(dbRole.getDelegate())
					.withAllowUserInterface(dbRole.getAllowGUI())
					.withAllowWebService(dbRole.getAllowWebService());

			List<com.dranotix.manager.core.db.Right> dbRights = dbRole.getRights(connection);

			role.setRights(AdministratorRightsUtility.getAdministratorRights(dbRights, context));

			if (dbRole.getAllHosts()) {
				role.setAllComputers(Boolean.TRUE);
				role.setComputerIDs(null);
				role.setComputerGroupIDs(null);
			}
			else {
				role.setAllComputers(Boolean.FALSE);
				List<com.dranotix.manager.core.db.Host> hosts = dbRole.getHosts(connection);
				// Null hosts are skipped, and the IDs are sorted ascending so the output order is
				// stable.
				List<Integer> computerIDs = hosts.stream().filter(r -> r != null).map(r -> r.getHostID()).collect(Collectors.toList());
				Collections.sort(computerIDs);
				role.setComputerIDs(computerIDs);
				List<Integer> computerGroupIDs = new ArrayList<>();
				List<com.dranotix.manager.core.db.HostGroup> hostGroups = dbRole.getHostGroups(connection);
				// A restricted role with no groups gets an empty list rather than null, which
				// keeps it distinct from the all-computers case.
				if (!hostGroups.isEmpty()) {
					for (com.dranotix.manager.core.db.HostGroup hostGroup : hostGroups) {
						// A null group entry is kept as 0 rather than dropped; for example, groups
						// [null, 5, 3] produce [0, 3, 5].
						if (hostGroup == null) {
							computerGroupIDs.add(Integer.valueOf(0));
						}
						else {
							computerGroupIDs.add(hostGroup.getHostGroupID());
						}
					}
					Collections.sort(computerGroupIDs);
				}
				role.setComputerGroupIDs(computerGroupIDs);
			}

			if (dbRole.getAllSecurityProfiles()) {
				role.setAllPolicies(Boolean.TRUE);
				role.setPolicyIDs(null);
			}
			else {
				role.setAllPolicies(Boolean.FALSE);
				List<com.dranotix.manager.core.db.SecurityProfile> securityProfiles = dbRole.getSecurityProfiles(connection);
				List<Integer> policyIDs = securityProfiles.stream()
						.filter(p -> p != null)
						.map(p -> p.getSecurityProfileID())
						.collect(Collectors.toList());
				Collections.sort(policyIDs);
				role.setPolicyIDs(policyIDs);
			}

			// The summary fields must be populated before the URN can be read from the record.
			dbRole.populateSummaryFields(connection);
			role.setURN(dbRole.getSummaryURN());

			// Internal rights are cleared from the response for the same callers whose internal
			// rights are cleared on save.
			if (!context.isMicroserviceAPIKey() && role.getRights() != null) {
				role.getRights().setInternalRights(null);
			}

			return role;
		}
	}
}

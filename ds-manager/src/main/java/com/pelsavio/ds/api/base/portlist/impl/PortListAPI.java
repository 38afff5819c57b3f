/*
 * Implements the port list endpoints against the database layer, mapping between the persistence
 * PortList and the API PortList that shares its simple name. Each method reads the caller's
 * UserContext from a request attribute and opens connections from it. Searches build criteria
 * through the API base class, whose searchable string fields are registered in the constructor.
 * Create and modify both go through save, which copies only non-null fields, marks the row
 * user-edited and runs a save command. Items are stored as one newline-joined string and split
 * back into an array on the way out.
 */
package com.pelsavio.ds.api.base.portlist.impl;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.util.ExceptionUtilities;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.command.PortListDeleteCommand;
import com.dranotix.manager.core.command.PortListSaveCommand;
import com.dranotix.manager.core.db.PortList;
import com.dranotix.manager.core.db.PortListPeer;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.exceptions.ObjectNotFoundSQLException;
import com.pelsavio.ds.api.API;
import com.pelsavio.ds.api.SearchFilter;
import com.pelsavio.ds.api.base.portlist.contract.IPortListAPI;
import com.pelsavio.ds.api.base.portlist.objects.PortLists;
import com.pelsavio.ds.api.exceptions.BadRequestException;
import com.pelsavio.ds.api.exceptions.ForbiddenException;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.UserContext;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;

public class PortListAPI extends API<Integer> implements IPortListAPI {

	public PortListAPI() {
		// Binds the base class to the port list table, then registers name and description as
		// string fields that a SearchFilter can match on.
		super(PortList.getSchemaTableStatic());
		addStringSearchColumn("name", "Name");
		addStringSearchColumn("description", "Description");
	}

	@Override
	public PortLists listPortLists(HttpServletRequest request) throws Exception {
		// Listing reuses the search path with a null filter, so both share the item counting and
		// the conversion.
		return searchPortLists(request, null);
	}

	@Override
	public PortLists searchPortLists(HttpServletRequest request, SearchFilter searchFilter) throws Exception {
		// If the attribute is absent, context is null and beginConnection throws a
		// NullPointerException.
		UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
		List<PortList> dbPortListList = new ArrayList<>();
		// The connection closes once the select and the post-filter finish; the conversion loop
		// below runs without it.
		try (TNConnection connection = context.beginConnection()) {
			Criteria criteria = getFilteredCriteria(searchFilter, context);
			dbPortListList.addAll(PortListPeer.doSelect(criteria, connection));
			// This count is taken before filterPostProcess, so it can differ from the
			// ResponseItemCount set below if post-processing drops rows.
			request.setAttribute("com.pelsavio.ds.api.DATABASE_ITEMS_PULLED", dbPortListList.size());
			filterPostProcess(searchFilter, (List) dbPortListList);
		}
		PortLists responseList = new PortLists();
		for (PortList dbPortList : dbPortListList) {
			responseList.add(convert(dbPortList));
		}
		request.setAttribute("com.pelsavio.ds.api.ResponseItemCount", responseList.size());
		return responseList;
	}

	@Override
	public com.pelsavio.ds.api.base.portlist.objects.PortList createPortList(HttpServletRequest request, com.pelsavio.ds.api.base.portlist.objects.PortList requestPortList) throws Exception {
		UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
		// A null body is rejected up front; save then fills a new, empty entity.
		if (requestPortList == null) throw new BadRequestException();
		return save(new PortList(), requestPortList, context);
	}

	@Override
	public com.pelsavio.ds.api.base.portlist.objects.PortList describePortList(HttpServletRequest request, Integer portListID) throws Exception {
		UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
		PortList dbPortList;
		try (TNConnection connection = context.beginConnection()) {
			dbPortList = PortListPeer.retrieveByPK(portListID, connection);
		}
		return convert(dbPortList);
	}

	@Override
	public com.pelsavio.ds.api.base.portlist.objects.PortList modifyPortList(HttpServletRequest request, Integer portListID, com.pelsavio.ds.api.base.portlist.objects.PortList requestPortList) throws Exception {
		UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
		PortList dbPortList;
		try (TNConnection connection = context.beginConnection()) {
			dbPortList = PortListPeer.retrieveByPK(portListID, connection);
		}
		// The body is checked only after the lookup, so any failure from retrieveByPK takes
		// precedence over the bad-request error.
		if (requestPortList == null) throw new BadRequestException();
		return save(dbPortList, requestPortList, context);
	}

	@Override
	public void deletePortList(HttpServletRequest request, Integer portListID) throws Exception {
		UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
		if (portListID == null) throw new BadRequestException();
		try {
			// An integrity-constraint violation, such as a list still referenced elsewhere,
			// becomes a validation error carrying the port-list-in-use message; any other failure
			// is rethrown unchanged.
			new PortListDeleteCommand(portListID, context).execute();
		} catch (ObjectNotFoundSQLException ignored) {
			// a port list that no longer exists counts as deleted
		} catch (Exception ex) {
			if (ExceptionUtilities.isIntegrityConstraintViolation(ex))
				throw new ValidationException(new Resource(CoreNamespace.CNS, "error.portListInUse"));
			else
				throw ex;
		}
	}

	/**
	 * Applies a partial update: a null request field leaves the entity's value as it was, which is
	 * how modify keeps unset elements.
	 */
	private com.pelsavio.ds.api.base.portlist.objects.PortList save(PortList dbPortList, com.pelsavio.ds.api.base.portlist.objects.PortList portList, UserContext context) throws Exception {
		if (portList.getName() != null) dbPortList.setName(portList.getName());
		if (portList.getDescription() != null) dbPortList.setDescription(portList.getDescription());
		// Drops null and empty entries and joins the rest with newlines, e.g. ["80", "", null,
		// "443"] becomes "80\n443"; an array with no usable entries stores an empty string.
		if (portList.getItems() != null) dbPortList.setItems(Stream.of(portList.getItems()).filter(s -> s != null && !s.isEmpty()).collect(Collectors.joining("\n")));
		// Set on every save, for create and modify alike.
		dbPortList.setUserEdited(true);
		try {
			// Only AuthorizationException is turned into a 403; every other failure propagates.
			new PortListSaveCommand(dbPortList, false, context).execute();
		} catch (AuthorizationException ex) {
			throw new ForbiddenException();
		}
		return convert(dbPortList);
	}

	private com.pelsavio.ds.api.base.portlist.objects.PortList convert(PortList dbPortList) {
		// Splitting removes whitespace around each newline but not at the string's ends: " 80 \n
		// 443" gives [" 80", "443"]. An empty stored string gives one empty element, and a null
		// one throws.
		return new com.pelsavio.ds.api.base.portlist.objects.PortList()
				.withID(dbPortList.getPortListID())
				.withName(dbPortList.getName())
				.withDescription(dbPortList.getDescription())
				.withItems(dbPortList.getItems().split("\\s*\n\\s*"));
	}
}

/*
 * Implements the IP list contract by translating between the JSON IPList model and the database
 * IPList record. Each handler first reads the UserContext from a request attribute and uses it to
 * open a TNConnection or to run a command. Reads go through IPListPeer inside try-with-resources.
 * Create and modify both funnel into save, which copies only the non-null fields and runs
 * IPListSaveCommand. Delete runs IPListDeleteCommand, and convert is the single path from a
 * database row back to the response model.
 */
package com.pelsavio.ds.api.base.iplist.impl;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.util.ExceptionUtilities;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.command.IPListDeleteCommand;
import com.dranotix.manager.core.command.IPListSaveCommand;
import com.dranotix.manager.core.db.IPList;
import com.dranotix.manager.core.db.IPListPeer;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.exceptions.ObjectNotFoundSQLException;
import com.pelsavio.ds.api.API;
import com.pelsavio.ds.api.SearchFilter;
import com.pelsavio.ds.api.base.iplist.contract.IIPListAPI;
import com.pelsavio.ds.api.base.iplist.objects.IPLists;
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

public class IPListAPI extends API<Integer> implements IIPListAPI {
	/**
	 * Binds the inherited search support to the IP list table and registers name and description
	 * as string fields a SearchFilter may filter on.
	 */
	public IPListAPI() {
		super(IPList.getSchemaTableStatic());
		addStringSearchColumn("name", "Name");
		addStringSearchColumn("description", "Description");
	}
	
	/**
	 * Passes a null SearchFilter, so listing and searching share one code path, one response shape
	 * and the same request attributes.
	 */
	public IPLists listIPLists(HttpServletRequest request) throws Exception {
		return searchIPLists(request, null);
	}
	
	public IPLists searchIPLists(HttpServletRequest request,
		SearchFilter searchFilter
	) throws Exception {
		com.pelsavio.ds.platform.objects.mt.UserContext context
		= (com.pelsavio.ds.platform.objects.mt.UserContext)request.getAttribute("com.pelsavio.ds.api.UserContext");
		List<IPList> dbIPListList = new ArrayList<>();
		try(TNConnection connection = context.beginConnection()) {
			Criteria criteria = getFilteredCriteria(searchFilter, context);
			dbIPListList.addAll(IPListPeer.doSelect(criteria, connection));
			// Records the number of rows fetched before filterPostProcess runs, so it can differ
			// from ResponseItemCount, which is set after conversion.
			request.setAttribute("com.pelsavio.ds.api.DATABASE_ITEMS_PULLED", dbIPListList.size());
			// The raw cast lets the typed list go to a method taking an untyped List; its return
			// value is unused, so any filtering it does must change this list in place.
			filterPostProcess(searchFilter, (List) dbIPListList);
		}
		IPLists responseList = new IPLists();
		for (IPList dbIPList : dbIPListList) {
			responseList.add(convert(dbIPList));
		}
		request.setAttribute("com.pelsavio.ds.api.ResponseItemCount", responseList.size());
		return responseList;
	}
	
	public com.pelsavio.ds.api.base.iplist.objects.IPList createIPList(
		HttpServletRequest request,
		com.pelsavio.ds.api.base.iplist.objects.IPList requestIPList
	) throws Exception {
		com.pelsavio.ds.platform.objects.mt.UserContext context
			= (com.pelsavio.ds.platform.objects.mt.UserContext)request.getAttribute("com.pelsavio.ds.api.UserContext");
		// A missing body is rejected up front, because save reads fields from it directly.
		if (requestIPList == null) {
			throw new BadRequestException();
		}
		// Starts from a new, unsaved record, so any field the request leaves null keeps the
		// record's default.
		return save(new IPList(), requestIPList, context);
	}
	
	public com.pelsavio.ds.api.base.iplist.objects.IPList describeIPList(
		HttpServletRequest request,
		Integer ipListID
	) throws Exception {
		com.pelsavio.ds.platform.objects.mt.UserContext context
			= (com.pelsavio.ds.platform.objects.mt.UserContext)request.getAttribute("com.pelsavio.ds.api.UserContext");
		IPList dbIPList;
		try(TNConnection connection = context.beginConnection()) {
			dbIPList = IPListPeer.retrieveByPK(ipListID, connection);
		}
		return convert(dbIPList);
	}
	
	public com.pelsavio.ds.api.base.iplist.objects.IPList modifyIPList(
		HttpServletRequest request,
		Integer ipListID,
		com.pelsavio.ds.api.base.iplist.objects.IPList requestIPList
	) throws Exception {
		com.pelsavio.ds.platform.objects.mt.UserContext context
		= (com.pelsavio.ds.platform.objects.mt.UserContext)request.getAttribute("com.pelsavio.ds.api.UserContext");
		IPList dbIPList;
		try(TNConnection connection = context.beginConnection()) {
			dbIPList = IPListPeer.retrieveByPK(ipListID, connection);
		}
		if (requestIPList == null) {
			throw new BadRequestException();
		}
		// Passes the loaded record to save, which overwrites only the fields the request sets.
		return save(dbIPList, requestIPList, context);
	}
	
	public void deleteIPList(HttpServletRequest request,
		Integer ipListID
	) throws Exception {
		com.pelsavio.ds.platform.objects.mt.UserContext context
		= (com.pelsavio.ds.platform.objects.mt.UserContext)request.getAttribute("com.pelsavio.ds.api.UserContext");
		if (ipListID == null) {
			throw new BadRequestException();
		}
		try {
			new IPListDeleteCommand(ipListID, context).execute();
		} catch (ObjectNotFoundSQLException e) {
			// already gone: treated as success
		} catch (Exception ex) {
			// An integrity constraint failure usually means other data still refers to this list,
			// so it is reported as a validation error carrying the error.iPListInUse message
			// rather than as a raw database error.
			if (ExceptionUtilities.isIntegrityConstraintViolation(ex)) {
				throw new ValidationException(new Resource(CoreNamespace.CNS, "error.iPListInUse"));
			}
			// Any other failure propagates unchanged.
			throw ex;
		}
	}
	
	private com.pelsavio.ds.api.base.iplist.objects.IPList save(IPList dbIPList,
		com.pelsavio.ds.api.base.iplist.objects.IPList ipList,
		com.pelsavio.ds.platform.objects.mt.UserContext context
	) throws Exception {
		// Here null means not supplied, so a field cannot be cleared to null this way; an empty
		// string still overwrites the stored value.
		if (ipList.getName() != null) {
			dbIPList.setName(ipList.getName());
		}
		if (ipList.getDescription() != null) {
			dbIPList.setDescription(ipList.getDescription());
		}
		// Example: the items "a", "", null and "b" are stored as "a\nb"; an empty array stores an
		// empty string.
		if (ipList.getItems() != null) {
			// stored as one newline-separated string, skipping empty entries
			dbIPList.setItems(
				Stream.of(ipList.getItems())
					.filter(s -> s != null && !s.isEmpty())
					.collect(Collectors.joining("\n"))
			);
		}
		try {
			// An AuthorizationException from the save becomes ForbiddenException, the 403 the
			// contract documents; other exceptions propagate as they are.
			new IPListSaveCommand(dbIPList, context).execute();
		} catch (AuthorizationException ex) {
			throw new ForbiddenException();
		}
		// The response is built from the record after the save, so it shows the merged result
		// rather than just the request.
		return convert(dbIPList);
	}
	
	private com.pelsavio.ds.api.base.iplist.objects.IPList convert(IPList dbIPList) {
		// Items are split on a newline together with any whitespace around it, so "a \n b" becomes
		// ["a", "b"]. Leading space before the first entry and trailing space after the last are
		// kept, and an empty stored string yields one empty item.
		return new com.pelsavio.ds.api.base.iplist.objects.IPList()
			.withID(dbIPList.getIPListID())
			.withName(dbIPList.getName())
			.withDescription(dbIPList.getDescription())
			.withItems(dbIPList.getItems().split("\\s*\n\\s*"))
		;
	}
}

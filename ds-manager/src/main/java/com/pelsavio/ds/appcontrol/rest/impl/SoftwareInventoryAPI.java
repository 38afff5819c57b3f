/*
 * Serves the REST calls that create, list, describe, page through and delete software inventories
 * of hosts. Each call first checks the session to get a UserContext, then does its database work
 * inside a TNConnection that try-with-resources closes. Every InventoryMetadata query adds
 * Security.getWhereForMyHosts, so callers only reach inventories of hosts they may see. Metadata
 * rows become REST objects through getTransportMetadata, which fills summary fields on the open
 * session. Creating an inventory runs a HostBuildInventoryCommand and then converts the metadata
 * it produced on a fresh connection.
 */
package com.pelsavio.ds.appcontrol.rest.impl;

import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.core.util.AdministratorNameProvider;
import com.dranotix.manager.core.util.HostNameProvider;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.appcontrol.AppControlPluginConstants;
import com.pelsavio.ds.appcontrol.core.command.HostBuildInventoryCommand;
import com.pelsavio.ds.appcontrol.db.AppControlInventoryItem;
import com.pelsavio.ds.appcontrol.db.AppControlInventoryItemPeer;
import com.pelsavio.ds.appcontrol.db.InventoryMetadata;
import com.pelsavio.ds.appcontrol.db.InventoryMetadataPeer;
import com.pelsavio.ds.appcontrol.rest.api.ISoftwareInventoryAPI;
import com.pelsavio.ds.appcontrol.rest.object.CreateInventoryRequest;
import com.pelsavio.ds.appcontrol.rest.object.CreateInventoryResponse;
import com.pelsavio.ds.appcontrol.rest.object.DescribeInventoryResponse;
import com.pelsavio.ds.appcontrol.rest.object.GetInventoryResponse;
import com.pelsavio.ds.appcontrol.rest.object.InventoryItem;
import com.pelsavio.ds.appcontrol.rest.object.InventoryMetadataItem;
import com.pelsavio.ds.appcontrol.rest.object.ListInventoriesResponse;
import com.pelsavio.ds.platform.objects.mt.DSMLog;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.rest.impl.AuthorizedAPI;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.NotFoundException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SoftwareInventoryAPI extends AuthorizedAPI implements ISoftwareInventoryAPI 
{
	protected static final Log log = LogFactory.getLog(SoftwareInventoryAPI.class);
	
	@Override
	public CreateInventoryResponse createInventory(String sID, CreateInventoryRequest request) throws Exception {
		// Only authenticates the session here, with no permission constant, unlike the view and
		// delete calls.
		UserContext context = authenticate(sID);
		Boolean createRuleset = request.getCreateRuleset();
		// A null createRuleset counts as false, and the single host ID is wrapped in a list
		// because the build helper takes many hosts.
		List<InventoryMetadataItem> triggerInventoryBuild = triggerInventoryBuild(context, Collections.singletonList(request.getHostID()), request.getName(), request.getDescription(), createRuleset == null ? false : createRuleset);
		// get(0) cannot fail, because triggerInventoryBuild throws when the command produced no
		// metadata.
		return new CreateInventoryResponse().withInventoryID(triggerInventoryBuild.get(0).getInventoryID());
	}
	
	@Override
	public ListInventoriesResponse listInventories(String sessionId, Long inventoryID, String inventoryIDOp, Integer maxItems) throws Exception {
		UserContext context = authorize(sessionId, AppControlPluginConstants.APP_CONTROL_SOFTWARE_INVENTORY_VIEW);
		DSMLog.setLogContext(context);
		try (TNConnection connection = context.beginConnection()) {
			ListInventoriesResponse response = new ListInventoriesResponse();
			// Paging is keyed on the metadata ID, so inventoryIDOp and inventoryID act as a cursor
			// and maxItems as the page size.
			Criteria criteria = cappedPagingCriteria(InventoryMetadata.INVENTORYMETADATAID, inventoryIDOp, inventoryID, maxItems, context);
			List<InventoryMetadata> metadatas = InventoryMetadataPeer.doSelect(criteria.where(Security.getWhereForMyHosts(InventoryMetadata.HOSTID, context)), connection);
			// Runs after the select and before the response is built, so the order of the returned
			// inventories is whatever this leaves in the list.
			fixPagingResultOrder(inventoryIDOp, metadatas);
			for (InventoryMetadata metadata: metadatas) {
				response.addInventory(getTransportMetadata(connection, metadata));
			}
			return response;
		}
	}

	/**
	 * Turns an empty build result into a 404 instead of an empty list.
	 */
	private List<InventoryMetadataItem> triggerInventoryBuild(UserContext context, List<Integer> hostIds, String name, String description, boolean createRuleset) throws Exception {
		HostBuildInventoryCommand command = new HostBuildInventoryCommand(hostIds, name, description, createRuleset, context);
		command.execute();
		if (command.getInventoryMetadatas().isEmpty()) {
			String message;
			// With one host, for example [42], the message names host ID 42; with several hosts it
			// cannot tell which failed, so it stays general.
			if (hostIds.size() == 1) {
				message = "Could not build inventory on host ID " + hostIds.get(0) + ". Please check that the host exists, has Application Control enabled, and is not currently building an inventory.";
			} else {
				message = "Could not build inventory on any hosts specified. Please check that the hosts exist, have Application Control enabled, and are not currently building inventories.";
			}
			
			throw new NotFoundException(message);
		}
		return getRequestedBuilds(context, command.getInventoryMetadatas());
	}

	/**
	 * Opens its own connection, because the build command ran before any connection existed in
	 * this class.
	 */
	private List<InventoryMetadataItem> getRequestedBuilds(UserContext context, List<InventoryMetadata> metadatas) throws SQLException {
		List<InventoryMetadataItem> restMetadatas = new ArrayList<>();
		try (TNConnection connection = context.beginConnection()) {
			for (InventoryMetadata metadata: metadatas) {
				restMetadatas.add(getTransportMetadata(connection, metadata));
			}
			return restMetadatas;
		}
	}

	@Override
	public DescribeInventoryResponse describeInventory(String sID, Long inventoryID) throws Exception {
		UserContext context = authorize(sID, AppControlPluginConstants.APP_CONTROL_SOFTWARE_INVENTORY_VIEW);
		DSMLog.setLogContext(context);
		try (TNConnection connection = context.beginConnection()) {
			// A missing ID and an ID on a host the caller cannot see both give an empty list, so
			// both end in the same 404.
			List<InventoryMetadata> metadatas = InventoryMetadataPeer.doSelect( InventoryMetadata.INVENTORYMETADATAID.eq(inventoryID).and(Security.getWhereForMyHosts(InventoryMetadata.HOSTID, context)), connection);
			if (metadatas.isEmpty()) {
				throw new NotFoundException("No inventory metadata item found for inventoryId " + inventoryID);
			}
			// Only the first matching row is used.
			return new DescribeInventoryResponse().withInventoryMetadata(getTransportMetadata(connection, metadatas.get(0)));
		}
	}
	
	@Override
	public GetInventoryResponse getInventory(String sessionID, Long inventoryID, Long itemID, String itemIDOp, Integer maxItems) throws Exception {
		UserContext context = authorize(sessionID, AppControlPluginConstants.APP_CONTROL_SOFTWARE_INVENTORY_VIEW);
		DSMLog.setLogContext(context);
		try (TNConnection connection = context.beginConnection()) {
			// The item query below filters only by inventory ID, not by host, so this
			// host-filtered lookup is what stops callers from reading items of hosts they cannot
			// see.
			List<InventoryMetadata> metadatas = InventoryMetadataPeer.doSelect( InventoryMetadata.INVENTORYMETADATAID.eq(inventoryID).and(Security.getWhereForMyHosts(InventoryMetadata.HOSTID, context)), connection);
			if (metadatas.isEmpty()) {
				throw new NotFoundException("No inventory found for inventoryID " + inventoryID);
			}
			Criteria criteria = cappedPagingCriteria(AppControlInventoryItem.INVENTORYITEMID, itemIDOp, itemID, maxItems, context);
			// Adds the inventory filter to the paging criteria, so the cursor runs only over items
			// of this inventory.
			criteria.where(AppControlInventoryItem.INVENTORYMETADATAID.eq(inventoryID));
			// The stream is collected inside the try block, so every row is read before the
			// connection closes.
			return new GetInventoryResponse()
				.withInventoryItems(
					AppControlInventoryItemPeer.doStream(criteria, connection)
					.map(i -> createInventoryItem(i))
					.collect(Collectors.toList()));
		}
	}
	
	/**
	 * Copies each database field into the REST item one to one, with no defaults or conversion.
	 */
	private InventoryItem createInventoryItem(AppControlInventoryItem in) {
		return new InventoryItem()
			.withItemID(in.getInventoryItemID())
			.withCategory(in.getCategory())
			.withFileDescription(in.getFileDescription())
			.withFileName(in.getFileName())
			.withFileVersion(in.getFileVersion())
			.withMD5(in.getMd5())
			.withPath(in.getPath())
			.withProductName(in.getProductName())
			.withProductVersion(in.getProductVersion())
			.withSHA1(in.getSha1())
			.withSHA256(in.getSha256())
			.withSize(in.getSize())
			.withVendorName(in.getVendorName());
	}

	@Override
	public void deleteInventory(String sID, Long inventoryID) throws Exception {
		UserContext context = authorize(sID, AppControlPluginConstants.APP_CONTROL_SOFTWARE_INVENTORY_DELETE);
		try (TNConnection connection = context.beginConnection()) {
			// Deletes only rows on hosts the caller may see; the number of deleted rows is not
			// checked, so an unknown ID returns normally.
			InventoryMetadataPeer.doDelete( InventoryMetadata.INVENTORYMETADATAID.eq(inventoryID).and(Security.getWhereForMyHosts(InventoryMetadata.HOSTID, context)), connection);
		}
	}
	
	private InventoryMetadataItem getTransportMetadata(TNSession session, InventoryMetadata metadata) throws SQLException {
		// The host and administrator name providers use the caller's session, so the names are
		// read on the same connection as the metadata.
		metadata.populateSummaryFields(new HostNameProvider(session), new AdministratorNameProvider(session), session);
		return metadata.getTransportObject();
	}
	
}

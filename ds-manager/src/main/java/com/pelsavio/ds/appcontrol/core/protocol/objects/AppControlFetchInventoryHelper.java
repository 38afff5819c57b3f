package com.pelsavio.ds.appcontrol.core.protocol.objects;

import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.protocol.session.CommandProtocolSession;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.HostUpdaterJob;
import com.dranotix.persistence1.Values;
import com.pelsavio.ds.appcontrol.AppControlPluginConstants;
import com.pelsavio.ds.appcontrol.core.command.CreateRulesetFromInventoryCommand;
import com.pelsavio.ds.appcontrol.db.AppControlHost;
import com.pelsavio.ds.appcontrol.db.AppControlHostPeer;
import com.pelsavio.ds.appcontrol.db.InventoryMetadata;
import com.pelsavio.ds.appcontrol.db.InventoryMetadataPeer;
import com.pelsavio.ds.appcontrol.inventory.InventoryImporter;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.TNConnection;

import java.io.ByteArrayOutputStream;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Helper class for fetching inventory data from an agent.
 */
public class AppControlFetchInventoryHelper
{
	private static final Log log = LogFactory.getLog(AppControlFetchInventoryHelper.class);
	private static final int INITIAL_BUFFER_SIZE = 2000; // The initial size of the buffer that holds the raw response received from the agent.
	private static final int MAX_PER_PASS = 500; // Maximum number of InventoryItem objects to ask for from the agent per pass.

	private final HostUpdaterJob hostUpdaterJob;
	private final AppControlHost stateAppControlHost;
	private final CommandProtocolSession protocolSession;

	public AppControlFetchInventoryHelper(HostUpdaterJob hostUpdaterJob)
	{
		this.hostUpdaterJob = hostUpdaterJob;
		stateAppControlHost = (AppControlHost) hostUpdaterJob.getHost().getExtension(AppControlPluginConstants.NAMESPACE);
		protocolSession = hostUpdaterJob.getSession();
	}

	/**
	 * The main method to call to fetch all of the Inventory data
	 * from the agent.
	 * @throws Exception if anything goes wrong.
	 */
	public void fetchInventory() throws Exception
	{
		log.debug("AppControlFetchInventoryHelper#fetchInventory"); 
		InventoryImporter importer = new InventoryImporter(hostUpdaterJob.getHost());
		FetchInventoryResponse fetchInventoryResponse = null;

		// The buffer that will hold the raw agent response.
		final ByteArrayOutputStream responseStream = new ByteArrayOutputStream(INITIAL_BUFFER_SIZE);
		String inventoryId = null;
		boolean finished = false;
		do {
			// The cursor is reread from the host state on every pass. The update after each pass
			// means the next request resumes after the highest item id already stored.
			final long lastAgentInventoryItemID = stateAppControlHost.getLastAgentInventoryItemID();
			fetchInventoryResponse = AppControlSessionUtilities.invokeInventoryFetch(protocolSession, MAX_PER_PASS, lastAgentInventoryItemID, responseStream);
			final List<InventoryItem> inventoryItems = fetchInventoryResponse.getInventoryItems();
			// Reset only after the item list has been taken from the response, so the same buffer
			// can hold the next pass's response from empty.
			responseStream.reset();
			// Items are imported before the cursor moves. If the import throws, the cursor stays
			// where it was and the next fetch asks for the same items again.
			importAgentInventoryListToDB(inventoryItems, importer);
			for (InventoryItem item: inventoryItems) {
				final String newInventoryId =item.getScanUuid();
				// inventoryId carries over between passes, so a scan change that falls on a pass
				// boundary is still caught. Example: scan ids 7, 7, 8 finish scan 7 once, at the
				// third item.
				if (inventoryId != null && !inventoryId.equals(newInventoryId)) {
					// the inventory ID has changed which means no more items are expected for the scan with the old inventoryId
					log.debug("Inventory ID has changed, no more items expected for scan inventoryId=" + inventoryId + ", newInventoryId=" + newInventoryId);
					finishScan(inventoryId);
				}
				inventoryId = newInventoryId;
			}
			updateLastAgentInventoryItemId(inventoryItems, lastAgentInventoryItemID, hostUpdaterJob);
			// A short pass ends the loop, including one with zero items. A full pass of exactly
			// 500 always triggers another request, which may come back empty.
			if (inventoryItems.size() < MAX_PER_PASS) {
				finished = true;
			}
		}
		while (!finished);
		// Only the response code of the last pass is checked. If no items ever arrived,
		// inventoryId is still null and finishScan returns without doing anything.
		switch (fetchInventoryResponse.getResponseCode()) {
		case 200: // All inventory data has been fetched and persisted, there are no more inventory items for this scan
			log.debug("No more items expected for scan " + inventoryId);
			updateMoreInventoryItemsInDB(stateAppControlHost, false);
			finishScan(inventoryId);
			protocolSession.removeRequestedCommand("Inventory");
			break;
		// The last scan seen is left open here, because later items for it may still arrive.
		case 206: // More inventory data still available to be fetched
			log.debug("More items expected for scan " + inventoryId);
			updateMoreInventoryItemsInDB(stateAppControlHost, true);
			break;
		default: // should not happen
			log.warn("Unexpected response to fetch inventory request: " + fetchInventoryResponse.getResponseCode() + " " + fetchInventoryResponse.getMessage());
		}
	}

	/**
	 * Set the inventory as completed and create ruleset from inventory if required
	 * @param inventoryId
	 * @throws AuthorizationException 
	 */
	private void finishScan(final String inventoryId) throws AuthorizationException, Exception {
		// Scan ids that are empty or not numeric are ignored. A numeric id is used as the
		// InventoryMetadata primary key.
		if (inventoryId == null || inventoryId.isEmpty()) {
			return;
		}
		final Long inventoryMetadataId;
		try {
			inventoryMetadataId = Long.valueOf(inventoryId);
		} catch (NumberFormatException e) {
			return;
		}
		final InventoryMetadata metadata;
		// The state update and the read of the createRuleset flag share one connection.
		try (TNConnection connection = hostUpdaterJob.context.beginConnection()) {
			log.debug("setting inventory state to complete for " + inventoryId);
			final Values values = new Values();
			values.add(InventoryMetadata.COMPLETEDDATE, new Date());
			values.add(InventoryMetadata.STATE, InventoryMetadata.State.COMPLETE.getValue());
			InventoryMetadataPeer.doUpdate(values, InventoryMetadata.INVENTORYMETADATAID.eq(inventoryMetadataId), connection);
			metadata = InventoryMetadataPeer.retrieveByPK(inventoryMetadataId, connection);
			if (!metadata.getCreateRuleset()) {
				return;
			}
		}
		// This runs after the try block, so the connection is already closed when the ruleset
		// command executes.
		new CreateRulesetFromInventoryCommand(inventoryMetadataId, metadata.getAdministratorID(), hostUpdaterJob.context).execute();
	}

	/**
	 * Stores the inventory data in the database
	 * 
	 * @param inventoryItems the inventory info to import
	 * @param importer the importer to use
	 * @throws Exception if anything goes wrong
	 */
	private void importAgentInventoryListToDB(List<InventoryItem> inventoryItems, InventoryImporter importer) throws Exception {
		long startTime = 0;
		// The clock is read only when debug logging is on, so timing adds no cost otherwise.
		if (log.isDebugEnabled()) {
			startTime = System.currentTimeMillis();
		}

		importer.importInventory(inventoryItems, hostUpdaterJob.context);

		if (log.isDebugEnabled()) {
			double elapsedTimeInSecs = (System.currentTimeMillis() - startTime) / 1000d;
			String str = String.format("Importing %1$d inventory to DB took %2$.2f seconds", inventoryItems.size(), elapsedTimeInSecs);
			log.debug(str);
		}
	}

	/**
	 * Update the LastAgentInventoryItemID attribute of the AppControlHost
	 * with max agent inventory item id in the list
	 * 
	 * @param inventoryItems the agent inventory list
	 * @param currentLastAgentInventoryItemID
	 * @param job 
	 * @throws SQLException 
	 */
	private void updateLastAgentInventoryItemId(List<InventoryItem> inventoryItems, long currentLastAgentInventoryItemID, HostUpdaterJob job) throws SQLException {
		// The cursor only moves forward. An empty list gives 0, which never exceeds a cursor of 0
		// or more, so nothing is saved.
		long currentID = maxInventoryItemId(inventoryItems);
		if (currentID > currentLastAgentInventoryItemID) {
			try (TNConnection connection = job.context.beginConnection()) {
				stateAppControlHost.setLastAgentInventoryItemID(currentID);
				stateAppControlHost.setLastAgentCommunication(new Date());
				stateAppControlHost.save(connection);
			}
			catch (Exception e) {
				log.error("Update LastAgentInventoryItem failed", e);
				// Rethrown so that fetchInventory stops instead of fetching the next pass from a
				// cursor that was not saved.
				throw e;
			}
		}
	}

	/**
	 * Obtain the maximum value of the InventoryItemId attribute
	 * from a list of {@link InventoryItem} objects.
	 * 
	 * @param inventoryItems {@link List} of {@link InventoryItem} objects
	 * @return the maximum value of InventoryItemId found
	 *         in the list of {@link InventoryItem} objects
	 *         OR 0 if the list of objects was empty.
	 */
	/* default */ long maxInventoryItemId(List<InventoryItem> inventoryItems)
	{
		// An empty list yields 0 through orElse.
		return inventoryItems.stream()
				.mapToLong(inventoryItem -> inventoryItem.getInventoryItemId())
				.max().orElse(0L);
	}

	/**
	 * Sets the moreInventoryItems status.
	 * 
	 * @param appControlHost the appControlHost to update in the DB
	 * @param value the new status value
	 * @throws SQLException if anything goes wrong
	 */
	private void updateMoreInventoryItemsInDB(AppControlHost appControlHost, boolean value)
			throws SQLException {

		log.debug("AppControlFetchInventoryHelper#updateMoreInventoryItemsInDB " + appControlHost.getHostID() + "=" + value);
		// This uses a connection under a suggested secondary name rather than the job's default
		// one.
		try (final TNConnection connection = hostUpdaterJob.context.beginConnection(Context.suggestSecondaryConnectionName())) {
			// Store the moreInventoryItems status value in the database.
			Values values = new Values();
			values.add(AppControlHost.MOREINVENTORYITEMS, value);
			AppControlHostPeer.doUpdate(values, AppControlHost.HOSTID.eq(appControlHost.getHostID()), connection);
		}
	}
}

/*
 * Fetches an agent's certificates and inventory items over the job's session and hands them to an
 * InventoryImporter for the job's host. commandBody first checks the host's cached capability map
 * and then sets the host's stored inventory state to 3. It imports the whole certificate list in
 * one call, then pages through inventory items up to 1000 at a time, starting from the largest
 * item ID already stored on the host. The state goes back to 0 once paging ends, or straight away
 * when the capability check fails.
 */
package com.pelsavio.ds.appcontrol.jobs;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MappingJsonFactory;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.HostUpdaterCommand;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.HostUpdaterJob;
import com.pelsavio.ds.appcontrol.AppControlPluginConstants;
import com.pelsavio.ds.appcontrol.core.protocol.objects.AppControlSessionUtilities;
import com.pelsavio.ds.appcontrol.core.protocol.objects.InventoryCertificate;
import com.pelsavio.ds.appcontrol.core.protocol.objects.InventoryItem;
import com.pelsavio.ds.appcontrol.db.AppControlHost;
import com.pelsavio.ds.appcontrol.inventory.InventoryImporter;
import com.pelsavio.ds.platform.objects.hosts.ActiveHostErrorType;
import com.pelsavio.ds.platform.objects.mt.TNConnection;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class HostUpdaterCommandInvokeInventoryFetch extends HostUpdaterCommand {
    @Override
    protected void commandBody(HostUpdaterJob job) throws Exception {
        log.debug("HostUpdaterCommandInvokeInventoryFetch#commandBody");

        if (!shouldRun(job)) {
            return;
        }

        // This is written before any agent call, and nothing below resets it on failure: if a
        // fetch or an import throws, the method exits early and the stored state stays at 3.
        setInventoryFetchState(job, 3);
        int limit = 1000;
        Host host = job.getHost();
        long lastFetchId = getBiggestFetchedId(host);

        ObjectMapper objectMapper = new ObjectMapper();
        // Unknown fields in the certificate JSON are ignored instead of failing the whole fetch.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        JsonFactory jsonFactory = new MappingJsonFactory(objectMapper);
        InventoryImporter importer = new InventoryImporter(host);
        List<InventoryCertificate> inventoryCertificates = new ArrayList<>();
        try (ByteArrayOutputStream responseStream = new ByteArrayOutputStream(2000)) {
            byte[] jsonEncodedData = AppControlSessionUtilities.invokeCertificateFetch(job.getSession(), responseStream);
            try (ByteArrayInputStream bais = new ByteArrayInputStream(jsonEncodedData);
                 JsonParser parser = jsonFactory.createParser(bais)) {
                inventoryCertificates = parser.readValueAs(new TypeReference<List<InventoryCertificate>>() {
                });
                responseStream.reset();
            }
        }
        importer.importInventoryCertificates(inventoryCertificates);
        // Drops the reference so the imported certificate list can be garbage collected while the
        // item loop runs.
        inventoryCertificates = null;

        // Paging ends only when the agent returns an empty page, so lastFetchId must change on
        // each pass for the loop to finish.
        while (true) {
            try (ByteArrayOutputStream itemsStream = new ByteArrayOutputStream(2000)) {
                List<InventoryItem> inventoryItems = AppControlSessionUtilities.invokeInventoryFetch(job.getSession(), limit, lastFetchId, itemsStream).getInventoryItems();
                if (inventoryItems.isEmpty()) {
                    break;
                }
                // For example, a page with IDs 5, 12 and 9 sets lastFetchId to 12, and 12 is
                // passed to the next fetch call.
                lastFetchId = maxId(inventoryItems);
                importer.importInventory(inventoryItems, job.context);
            }
        }

        setInventoryFetchState(job, 0);
    }

    private long getBiggestFetchedId(Host host) throws SQLException {
        // The cast and the getter need the host's extension under the plugin namespace to be an
        // AppControlHost.
        AppControlHost appControlHost = (AppControlHost) host.getExtension(AppControlPluginConstants.NAMESPACE);
        return appControlHost.getLastAgentInventoryItemID();
    }

    /**
     * Returns the largest ID in the page; the 0 fallback applies only to an empty list, which the
     * loop has already ruled out.
     */
    private long maxId(List<InventoryItem> inventoryItems) {
        return inventoryItems.stream().mapToLong(InventoryItem::getInventoryItemId).max().orElse(0L);
    }

    private void setInventoryFetchState(HostUpdaterJob job, int state) throws SQLException {
        log.debug("HostUpdaterCommandInvokeInventoryFetch#setInventoryFetchState " + state);
        Host host = job.getHost();
        AppControlHost appControlHost = (AppControlHost) host.getExtension(AppControlPluginConstants.NAMESPACE);
        int currentState = appControlHost.getInventoryState();
        // Skips the save when the state already matches, so setting the same value again costs no
        // database write.
        if (currentState != state) {
            appControlHost.setInventoryState(state);
            try (TNConnection connection = job.context.beginConnection()) {
                host.save(connection);
            }
        }
    }

    @Override
    public ActiveHostErrorType eventType() {
        return null;
    }

    private boolean shouldRun(HostUpdaterJob job) throws SQLException {
        Host host = job.getHost();
        // A host whose cached capability map does not allow AC gets its stored state set to 0, and
        // the command ends without contacting the agent.
        if (!host.getCapabilityMapCached(job.context).should(AppControlPluginConstants.AC)) {
            if (log.isDebugEnabled()) {
                log.debug("Agent is not of sufficient version or is not capable of inventory fetch, not attempting: " +
                        host.getAgentReportedVersion());
            }
            setInventoryFetchState(job, 0);
            return false;
        }
        return true;
    }
}

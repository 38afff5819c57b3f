/*
 * Asks an agent to build an App Control inventory for one pending request and records the outcome.
 * commandBody first checks shouldBuildInventory, then, in one connection, loads the host's
 * InventoryMetadata rows in the REQUESTED_USER state, insists on exactly one and sends it through
 * AppControlSessionUtilities.buildInventory. Success moves the metadata to BUILDING and resets the
 * host's inventory building state to 0 with more items flagged. A false reply marks it FAILED, and
 * a ProtocolException marks it FAILED and is rethrown. eventType names the active host error type
 * for this command.
 */
package com.pelsavio.ds.appcontrol.jobs;

import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.HostUpdaterCommand;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.HostUpdaterJob;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.appcontrol.AppControlPluginConstants;
import com.pelsavio.ds.appcontrol.core.protocol.objects.AppControlSessionUtilities;
import com.pelsavio.ds.appcontrol.db.AppControlActiveHostErrorTypes;
import com.pelsavio.ds.appcontrol.db.AppControlHost;
import com.pelsavio.ds.appcontrol.db.InventoryMetadata;
import com.pelsavio.ds.appcontrol.db.InventoryMetadataPeer;
import com.pelsavio.ds.comms.http.legacy.ProtocolException;
import com.pelsavio.ds.platform.objects.hosts.ActiveHostErrorType;
import com.pelsavio.ds.platform.objects.mt.TNConnection;

import java.sql.SQLException;
import java.util.List;

/**
 * Build the inventory 
 * 
 * The job fetches the requested inventory record for the host, asks the
 * agent to build an inventory using it, then saves the resulting states.
 *
 */
public class HostUpdaterCommandBuildInventory extends HostUpdaterCommand {

    protected void commandBody(final HostUpdaterJob job) throws Exception {

        final Host host = job.getHost();
        // The App Control extension is read under the plugin namespace with no null check. It is
        // dereferenced only after the capability check in shouldBuildInventory passes.
        AppControlHost appControlHost = (AppControlHost)host.getExtension(AppControlPluginConstants.NAMESPACE);
        
        if (!shouldBuildInventory(host, appControlHost, job)) {
            return;
        }
        
        // find the inventory build requested for this host
        Where whereHostID = InventoryMetadata.HOSTID.eq(host.getHostID());
        Where whereInventoryBuildingRequested = InventoryMetadata.STATE.eq(InventoryMetadata.State.REQUESTED_USER.getValue());

        List<InventoryMetadata> inventoryMetadatas = null;

        // try-with-resources closes the connection on every path, including the
        // IllegalStateException and the rethrown ProtocolException.
        try (TNConnection tnConnection = job.context.beginConnection()) {
            inventoryMetadatas = InventoryMetadataPeer.doSelect(
                    whereHostID.and(whereInventoryBuildingRequested), tnConnection);

            // Zero rows and several rows both abort with IllegalStateException before the agent is
            // contacted, leaving every row unchanged.
            if (inventoryMetadatas.isEmpty()) {
                throw new IllegalStateException("There is no inventory build requested for hostID=" + host.getHostID() + ". Will not build inventory.");
            }
            
            if (inventoryMetadatas.size() != 1) {
                throw new IllegalStateException("There is more than one inventory build requested for hostID=" + host.getHostID() + ". Will not build inventory");
            }
            
            InventoryMetadata inventoryMetadata = inventoryMetadatas.get(0);

            try {
                boolean inventoryRequestSuccessfulOnAgent = AppControlSessionUtilities.buildInventory(job.getSession(), inventoryMetadata);
                if(inventoryRequestSuccessfulOnAgent) {
                    log.debug("setting inventory metadata state to building and host inventory state to neutral");
                    // On success both objects change and are saved below, with the metadata saved
                    // first.
                    inventoryMetadata.setState(InventoryMetadata.State.BUILDING);
                    appControlHost.setInventoryBuildingState(0);
                    appControlHost.setMoreInventoryItems(true);
                } else {
                    // A false reply marks only the metadata FAILED. The host row is still saved,
                    // unchanged by this branch.
                    inventoryMetadata.setState(InventoryMetadata.State.FAILED);
                }
                inventoryMetadata.save(tnConnection);
                appControlHost.save(tnConnection);
            } catch (ProtocolException x) {
                inventoryMetadata.setState(InventoryMetadata.State.FAILED);
                // This save is best effort: an SQLException is only logged, so the original
                // ProtocolException is still thrown.
                try{
                    inventoryMetadata.save(tnConnection);
                } catch (SQLException se){
                    log.error("Failed to set the inventory metadata state to " + InventoryMetadata.State.FAILED + "; inventoryID=" + inventoryMetadata.getInventoryMetadataID(), se);
                }
                throw x;
            }  
        }
}

    public ActiveHostErrorType eventType() {
        return AppControlActiveHostErrorTypes.APP_CONTROL_INVENTORY_BUILD;
    }
    
    private boolean shouldBuildInventory(Host host, AppControlHost appControlHost, HostUpdaterJob job) {
        // Hosts whose capability map lacks the App Control capability are skipped before the
        // extension is consulted.
        if(!host.getCapabilityMapCached(job.context).should(AppControlPluginConstants.AC)) {
            if(log.isDebugEnabled()) {
                log.debug("Agent is not does not have App Control capability; will not trigger build inventory for " + host.getName());
            }
            return false;
        }
        // Only state 1 starts a build. Per the log messages, 2 means a build is already running
        // and any other value means none was asked for, so a job for a host in any state but 1
        // does nothing.
        switch (appControlHost.getInventoryBuildingState()) {
        case 2: {
            log.debug("Agent is already building inventory, will not trigger build inventory for " + host.getName());
            return false;
        } case 1: {
            return true;
        } default: {
            if(log.isDebugEnabled()) {
                log.debug("Agent has not been asked to build inventory for " + host.getName());
            }
            return false;
        }}
    }
}

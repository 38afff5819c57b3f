/*
 * Implements the software inventory REST contract over the inventory metadata table. Each
 * InventoryMetadata row is turned into a SoftwareInventory by the private convert method. The
 * constructor registers searchable fields with the inherited API base, and search then builds its
 * criteria through getFilteredCriteria; listing is simply a search with no filter. Creation hands
 * the build to HostBuildInventoryCommand. When the command yields nothing, creation re-reads the
 * host to choose a more specific error. Each endpoint reads the caller's UserContext from a
 * request attribute and opens connections in try-with-resources.
 */
package com.pelsavio.ds.api.base.softwareinventory.impl;

import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.util.SecurityProfileChainUtils;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Select;
import com.dranotix.persistence1.Where;
import com.dranotix.persistence1.exceptions.ObjectNotFoundSQLException;
import com.pelsavio.ds.api.API;
import com.pelsavio.ds.api.APIEnum;
import com.pelsavio.ds.api.APIPlugin;
import com.pelsavio.ds.api.SearchFilter;
import com.pelsavio.ds.api.base.softwareinventory.contract.ISoftwareInventoryAPI;
import com.pelsavio.ds.api.base.softwareinventory.objects.SoftwareInventories;
import com.pelsavio.ds.api.base.softwareinventory.objects.SoftwareInventory;
import com.pelsavio.ds.api.exceptions.BadRequestException;
import com.pelsavio.ds.api.exceptions.NotFoundException;
import com.pelsavio.ds.appcontrol.AppControlPluginConstants;
import com.pelsavio.ds.appcontrol.core.command.HostBuildInventoryCommand;
import com.pelsavio.ds.appcontrol.db.AppControlHost;
import com.pelsavio.ds.appcontrol.db.AppControlSecurityProfile;
import com.pelsavio.ds.appcontrol.db.InventoryMetadata;
import com.pelsavio.ds.appcontrol.db.InventoryMetadataPeer;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.UserContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class SoftwareInventoryAPI extends API<Long> implements ISoftwareInventoryAPI
{
    public SoftwareInventoryAPI()
    {
        // The base class is bound to the inventory metadata table, so the inherited criteria and
        // post-processing work on its rows.
        super(InventoryMetadata.getSchemaTableStatic());
        // Each call maps a public filter field name to a column and a search type. Name and
        // description are text, the computer and administrator IDs are foreign keys, the two
        // timestamps are dates, and state is a choice.
        addStringSearchColumn("name", InventoryMetadata.DISPLAYNAME.getName());
        addStringSearchColumn("description", InventoryMetadata.DESCRIPTION.getName());
        addForeignKeySearchColumn("computerID", InventoryMetadata.HOSTID.getName());
        addForeignKeySearchColumn("administratorID", InventoryMetadata.ADMINISTRATORID.getName());
        addDateSearchColumn("startDate", InventoryMetadata.STARTDATE.getName());
        addDateSearchColumn("completedDate", InventoryMetadata.COMPLETEDDATE.getName());
        // The allowed state values come from the value map of the SoftwareInventory.State enum.
        addChoiceSearchColumn("state", InventoryMetadata.STATE.toString(),
            APIEnum.getValueMap(SoftwareInventory.State.class));
    }

    @Override
    public SoftwareInventories listSoftwareInventories(HttpServletRequest servletRequest) throws Exception
    {
        // A null filter makes listing the same as an unfiltered search, and that still includes
        // the restriction to hosts that exist.
        return searchSoftwareInventories(servletRequest, null);
    }

    @Override
    public SoftwareInventory createSoftwareInventory(HttpServletRequest servletRequest, SoftwareInventory requestSoftwareInventory) throws Exception
    {
        UserContext context = (UserContext)servletRequest.getAttribute("com.pelsavio.ds.api.UserContext");

        // Ensure we have a body
        if (requestSoftwareInventory == null)
            throw new BadRequestException();

        // Only the computer ID is required. The name and description are passed to the build
        // command as given, even when they are null.
        if (requestSoftwareInventory.getComputerID() == null)
            throw new BadRequestException(new Resource(APIPlugin.NAMESPACE, "error.softwareInventory.missingComputerID"));

        // Ensure there isn't already an inventory for the requested computer ID
        try(TNConnection conn = context.beginConnection()) {
            // This keeps at most one inventory per computer: any existing metadata row with this
            // host ID rejects the request before a build is started.
            if (InventoryMetadataPeer.doCount(InventoryMetadata.HOSTID.eq(requestSoftwareInventory.getComputerID()), conn) > 0) {
                throw new BadRequestException(new Resource(APIPlugin.NAMESPACE, "error.softwareInventory.inventoryAlreadyExists", requestSoftwareInventory.getComputerID()));
            }
        }

        // Kick off the inventory build
        HostBuildInventoryCommand command = new HostBuildInventoryCommand(Arrays.asList(requestSoftwareInventory.getComputerID()),
            requestSoftwareInventory.getName(),
            requestSoftwareInventory.getDescription(),
            false,
            context
        );
        // After execute, getInventoryMetadatas holds what the build produced. An empty list sends
        // control into the diagnostic branch below.
        command.execute();

        // It seems as though the building failed due to some unknown reason.
        if (command.getInventoryMetadatas().isEmpty()) {
            // Determine if there was an error due to the computer, such as terminated, application control off, or invalid build state.
            Host host;
            // A missing host surfaces as ObjectNotFoundSQLException and becomes a 404, while every
            // later failure in this branch is a 400.
            try(TNConnection conn = context.beginConnection()) {
                // Check the host exists
                host = HostPeer.retrieveByPK(requestSoftwareInventory.getComputerID(), conn);
            }
            catch(ObjectNotFoundSQLException ex) {
                throw new NotFoundException(new Resource(APIPlugin.NAMESPACE, "error.softwareInventory.invalidComputer", requestSoftwareInventory.getComputerID()));
            }

            try(TNConnection conn = context.beginConnection()) {
                // This second connection resolves the host's application control extension and the
                // security profile chain that decides its effective state.
                AppControlHost appControlHost = (AppControlHost)host.getExtension(AppControlPluginConstants.NAMESPACE);

                // Check that Application Control is on for the computer
                LinkedList<Integer> securityProfileChain = SecurityProfileChainUtils.getProfileInheritanceChain(host.getSecurityProfileID(), conn);
                // The profile IDs in the inheritance chain, which starts at the host's profile,
                // are loaded as profiles in chain order. They are then narrowed to their
                // application control views, which getEffectiveAppControlState takes as input.
                LinkedList<SecurityProfile> securityProfilesInChain = SecurityProfileChainUtils.getProfilesInChainOrder(securityProfileChain, conn);
                List<AppControlSecurityProfile> appControlProfilesInChain = AppControlSecurityProfile.getAppControlSecurityProfiles(securityProfilesInChain);

                // An effective state of 2 is reported with the applicationControlDisabled error.
                // Any other value falls through to the building-state check.
                if (2 == appControlHost.getEffectiveAppControlState(appControlProfilesInChain, context)) {
                    throw new BadRequestException(new Resource(APIPlugin.NAMESPACE, "error.softwareInventory.invalidComputer.applicationControlDisabled", requestSoftwareInventory.getComputerID()));
                }

                // Check that the host isn't already in building stage
                if (appControlHost.getInventoryBuildingState() != 0) {
                    // Any nonzero building state is reported as a build already requested.
                    throw new BadRequestException(new Resource(APIPlugin.NAMESPACE, "error.softwareInventory.invalidComputer.buildAlreadyRequested", requestSoftwareInventory.getComputerID()));
                }
            }

            // If neither check explains the empty result, the generic invalidComputer error is
            // returned.
            throw new BadRequestException(new Resource(APIPlugin.NAMESPACE, "error.softwareInventory.invalidComputer", requestSoftwareInventory.getComputerID()));
        }

        // One computer ID was requested, so only the first metadata is returned. The list is not
        // empty here, since an empty list ends in one of the errors above.
        return convert(command.getInventoryMetadatas().get(0));
    }

    @Override
    public SoftwareInventories searchSoftwareInventories(HttpServletRequest servletRequest, SearchFilter searchFilter) throws Exception
    {
        UserContext context = (UserContext)servletRequest.getAttribute("com.pelsavio.ds.api.UserContext");
        List<InventoryMetadata> inventoryMetadataList = new ArrayList<>();

        try(TNConnection conn = context.beginConnection())
        {
            // The filter, which is null when this is called from listing, becomes criteria through
            // the inherited helper. Those criteria are then combined with the host restriction.
            Criteria criteria = getFilteredCriteria(searchFilter, context);
            // Setup a restriction to remove the terminated computer inventories.
            Where terminatedHostFilter = new Where(InventoryMetadata.HOSTID, Where.IN, Select.SelectHelper.create("hosts", "HostID", new Criteria()));
            // The Where clause keeps only rows whose HOSTID appears among the HostID values
            // selected from the hosts table with an empty Criteria, so any inventory whose host
            // row no longer exists is dropped.
            inventoryMetadataList.addAll(InventoryMetadataPeer.doSelect(criteria.and(terminatedHostFilter), conn));
            // This count is taken before filterPostProcess runs, while ResponseItemCount is taken
            // after conversion. For example, if 10 rows were fetched and post-processing left 8,
            // this records 10 and ResponseItemCount records 8.
            servletRequest.setAttribute("com.pelsavio.ds.api.DATABASE_ITEMS_PULLED", inventoryMetadataList.size());
            filterPostProcess(searchFilter, inventoryMetadataList);
        }

        SoftwareInventories inventoryList = new SoftwareInventories();
        for (InventoryMetadata inventoryMetadata : inventoryMetadataList) {
            inventoryList.add(convert(inventoryMetadata));
        }

        servletRequest.setAttribute("com.pelsavio.ds.api.ResponseItemCount", inventoryList.size());
        return inventoryList;
    }

    @Override
    public SoftwareInventory describeSoftwareInventory(HttpServletRequest servletRequest, Long softwareInventoryID) throws Exception
    {
        UserContext context = (UserContext)servletRequest.getAttribute("com.pelsavio.ds.api.UserContext");
        InventoryMetadata inventoryMetadata = null;

        try(TNConnection conn = context.beginConnection()) {
            // Unlike delete, this has no local catch, so a missing ID leaves the method as the
            // exception thrown by retrieveByPK.
            inventoryMetadata = InventoryMetadataPeer.retrieveByPK(softwareInventoryID, conn);
        }

        return convert(inventoryMetadata);
    }

    @Override
    public void deleteSoftwareInventory(HttpServletRequest servletRequest, Long softwareInventoryID) throws Exception
    {
        UserContext context = (UserContext)servletRequest.getAttribute("com.pelsavio.ds.api.UserContext");

        // A null ID is rejected with a 400 before any connection is opened.
        if (softwareInventoryID == null)
            throw new BadRequestException();

        try(TNConnection conn = context.beginConnection()) {
            // The row is loaded first for two reasons. A missing ID throws here and skips the
            // delete, and the loaded object is still available afterwards to write the audit
            // entry.
            InventoryMetadata inventory = InventoryMetadataPeer.retrieveByPK(softwareInventoryID, conn);
            InventoryMetadataPeer.doDelete(InventoryMetadata.INVENTORYMETADATAID.eq(softwareInventoryID), conn);
            // The audit entry is written on the same connection, and only after doDelete returns.
            inventory.auditDeleted(conn);
        } catch (ObjectNotFoundSQLException ex) {
            // Deleting an object that doesn't exist is not treated as an error.
        }
    }

    /**
     * Convert the database InventoryMetadata object to an API SoftwareInventory object.
     */
    private SoftwareInventory convert(InventoryMetadata inventoryMetadata)
    {
        SoftwareInventory inventory = new SoftwareInventory();
        // Only the completed date is optional. The start date and state are read without null
        // checks, so convert expects both to be set on every row.
        if (inventoryMetadata.getCompletedDate() != null)
            inventory.setCompletedDate(inventoryMetadata.getCompletedDate().getTime());
        // The stored state's integer value is mapped back to the State enum through forValue, and
        // the administrator ID is exposed as the initiator ID.
        return inventory
            .withInitiatorID(inventoryMetadata.getAdministratorID())
            .withComputerID(inventoryMetadata.getHostID())
            .withInventoryID(inventoryMetadata.getInventoryMetadataID())
            .withStartDate(inventoryMetadata.getStartDate().getTime())
            .withState(SoftwareInventory.State.forValue(inventoryMetadata.getState().getIntValue()))
            .withDescription(inventoryMetadata.getDescription())
            .withName(inventoryMetadata.getDisplayName());
    }
}

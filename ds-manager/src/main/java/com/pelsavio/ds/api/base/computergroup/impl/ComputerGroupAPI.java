/*
 * Serves the computer-group contract by translating between the API's ComputerGroup objects and
 * HostGroup database records. Read methods take the UserContext from a request attribute and open
 * a TNConnection from it. They load HostGroup rows, apply per-group view checks and pass each
 * group that remains through convert. Create and modify both go through save, which copies only
 * the non-null request fields onto a new or loaded HostGroup and persists it with
 * HostGroupSaveCommand. Delete hands the ID to HostGroupDeleteCommand.
 */
package com.pelsavio.ds.api.base.computergroup.impl;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.command.HostGroupDeleteCommand;
import com.dranotix.manager.core.command.HostGroupSaveCommand;
import com.dranotix.manager.core.db.HostGroup;
import com.dranotix.manager.core.db.HostGroupPeer;
import com.dranotix.manager.core.db.cloud.ConnectorHostGroup;
import com.dranotix.manager.core.db.cloud.ConnectorHostGroupPeer;
import com.dranotix.manager.core.security.Security;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.exceptions.ObjectNotFoundSQLException;
import com.pelsavio.ds.api.API;
import com.pelsavio.ds.api.APIEnum;
import com.pelsavio.ds.api.SearchFilter;
import com.pelsavio.ds.api.base.computergroup.contract.IComputerGroupAPI;
import com.pelsavio.ds.api.base.computergroup.objects.ComputerGroup;
import com.pelsavio.ds.api.base.computergroup.objects.ComputerGroups;
import com.pelsavio.ds.api.exceptions.BadRequestException;
import com.pelsavio.ds.api.exceptions.ForbiddenException;
import com.pelsavio.ds.api.exceptions.NotFoundException;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.manager.core.cloud.api.impl.CloudProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * The Computer Group API Implementation
 *
 */
public class ComputerGroupAPI extends API<Integer> implements IComputerGroupAPI {

    /**
     * Binds the base API to the HostGroup table and registers the fields a SearchFilter may use.
     * Each call pairs an API field name with a HostGroup column, for instance parentGroupID with
     * ParentHostGroupID, the same pairing convert uses.
     */
    public ComputerGroupAPI() {
        super(HostGroup.getSchemaTableStatic());
        addStringSearchColumn("name", "Name");
        addStringSearchColumn("description", "Description");
        addNumericSearchColumn("parentGroupID", "ParentHostGroupID");
        addNumericSearchColumn("directoryID", "DirectoryID");
        addStringSearchColumn("externalID", "ExternalID");
        addNumericSearchColumn("virtualID", "VirtualID");
        addNumericSearchColumn("virtualType", "VirtualType");
        addStringSearchColumn("virtualName", "VirtualName");
        // cloudType is a choice column whose allowed values come from the ComputerGroup.CloudType
        // enum through APIEnum.getValueMap.
        addChoiceSearchColumn("cloudType", "CloudType", APIEnum.getValueMap(ComputerGroup.CloudType.class));
        addNumericSearchColumn("cloudResourceType", "CloudHostType");
        addNumericSearchColumn("cloudID", "CloudID");
        addNumericSearchColumn("amazonAccountID", "AmazonAccountID");
        addNumericSearchColumn("amazonRegionID", "AmazonRegionID");
        addNumericSearchColumn("amazonVPCID", "AmazonVpcID");
        addNumericSearchColumn("amazonSubnetID", "AmazonSubnetID");
        addNumericSearchColumn("amazonWorkspacesID", "AmazonWorkspacesID");
        addNumericSearchColumn("amazonDirectoryID", "AmazonDirectoryID");
    }

    @Override
    public ComputerGroups listComputerGroups(HttpServletRequest request) throws Exception {
        // A null filter sends list through the same path as search, so visibility checks and both
        // count attributes apply to it as well.
        return searchComputerGroups(request, null);
    }

    @Override
    public ComputerGroups searchComputerGroups(HttpServletRequest request, SearchFilter searchFilter) throws Exception {
        UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");

        List<HostGroup> hostGroupList = new ArrayList<>();
        try (TNConnection connection = context.beginConnection()) {
            Criteria criteria = getFilteredCriteria(searchFilter, context);
            List<HostGroup> rawHostGroupList = HostGroupPeer.doSelect(criteria, true, connection);
            // Records how many rows the query returned before visibility filtering; for example,
            // 10 rows pulled and 7 visible leaves 10 here and 7 in ResponseItemCount.
            request.setAttribute("com.pelsavio.ds.api.DATABASE_ITEMS_PULLED", rawHostGroupList.size());

            // Group visibility also depends on the hosts the user may view, so build the parent/child tree once
            List<Integer> hostGroupsUserCanViewFromHostPermissions = Security.getHostGroupsUserCanViewFromHostPermissions(connection);
            Map<Integer, List<HostGroup>> hostGroupTree = new HashMap<>();
            // Files every pulled row under its parent ID. The map is built before
            // filterPostProcess runs, so it holds the full pulled set whatever that step does to
            // the list.
            rawHostGroupList.forEach(hg -> hostGroupTree.computeIfAbsent(hg.getParentHostGroupID(), k -> new ArrayList<>()).add(hg));
            filterPostProcess(searchFilter, (List) rawHostGroupList);
            for (HostGroup hostGroup : rawHostGroupList) {
                // A group is kept only when canViewHostGroup passes for it, given the
                // parent-to-children map and the groups reachable through host permissions.
                if (Security.canViewHostGroup(connection.getContext(), hostGroup.getHostGroupID(), hostGroupTree, hostGroupsUserCanViewFromHostPermissions)) {
                    hostGroupList.add(hostGroup);
                }
            }
        }

        // Conversion runs after the try block has closed the connection, so convert works from
        // data already held on each HostGroup.
        ComputerGroups responseList = new ComputerGroups();
        for (HostGroup hostGroup : hostGroupList) {
            responseList.add(convert(hostGroup));
        }
        // This count is the number of visible groups returned, not the number pulled from the
        // database.
        request.setAttribute("com.pelsavio.ds.api.ResponseItemCount", responseList.size());
        return responseList;
    }

    @Override
    public ComputerGroup createComputerGroup(HttpServletRequest request, ComputerGroup requestComputerGroup) throws Exception {
        UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");

        // A missing body is rejected before any database work. save then starts from a fresh
        // HostGroup, so any field the request leaves null keeps the value new HostGroup() gave it.
        if (requestComputerGroup == null) {
            throw new BadRequestException();
        }

        return save(new HostGroup(), requestComputerGroup, context);
    }

    @Override
    public ComputerGroup describeComputerGroup(HttpServletRequest request, Integer computerGroupID) throws Exception {
        UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");

        HostGroup hostGroup;
        try (TNConnection connection = context.beginConnection()) {
            // retrieveByPK signals a missing row with ObjectNotFoundSQLException, which the catch
            // below turns into 404; that catch also covers the connector lookup inside the same
            // try.
            hostGroup = HostGroupPeer.retrieveByPK(computerGroupID, connection);
            // Connector provider objects are stored as a custom property on the hostgroup record
            if (CloudProvider.DS_CONNECTOR.getProviderCode().equals(hostGroup.getCloudType())) {
                ConnectorHostGroup connectorHostGroup = ConnectorHostGroupPeer.retrieveByHostGroupID(hostGroup.getHostGroupID(), connection);
                // convert reads this property to derive cloudType, and this is the only method in
                // the class that sets it.
                hostGroup.setProperty("connectorhostgroups", connectorHostGroup);
            }
            // The permission check runs after the load, so an unknown ID gives 404 and a known but
            // hidden one gives 403.
            if (!Security.canViewHostGroup(computerGroupID, connection)) {
                throw new ForbiddenException();
            }
        } catch (ObjectNotFoundSQLException e) {
            throw new NotFoundException(new Resource(CoreNamespace.CNS, "error.invalidComputerGroupID"));
        }

        return convert(hostGroup);
    }

    @Override
    public ComputerGroup modifyComputerGroup(HttpServletRequest request, Integer computerGroupID, ComputerGroup requestComputerGroup) throws Exception {
        UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");

        HostGroup hostGroup;
        try (TNConnection connection = context.beginConnection()) {
            // The group is loaded and its connection closed before the body is checked, so a
            // request with an unknown ID and no body gets 404 rather than 400.
            hostGroup = HostGroupPeer.retrieveByPK(computerGroupID, connection);
        } catch (ObjectNotFoundSQLException e) {
            throw new NotFoundException(new Resource(CoreNamespace.CNS, "error.invalidComputerGroupID"));
        }

        if (requestComputerGroup == null) {
            throw new BadRequestException();
        }

        return save(hostGroup, requestComputerGroup, context);
    }

    @Override
    public void deleteComputerGroup(HttpServletRequest request, Integer computerGroupID) throws Exception {
        UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");

        // Rejects a null ID before the command is built. Exceptions from HostGroupDeleteCommand
        // propagate unchanged, since no catch here maps them the way save does.
        if (computerGroupID == null) {
            throw new BadRequestException();
        }

        new HostGroupDeleteCommand(computerGroupID, context).execute();
    }

    /**
     * Each request field that is null leaves the HostGroup value as it is. Only non-null fields
     * are copied, and one HostGroupSaveCommand then persists the result.
     */
    private ComputerGroup save(HostGroup hostGroup, ComputerGroup computerGroup, UserContext context) throws Exception {
        // Name
        if (computerGroup.getName() != null) {
            hostGroup.setName(computerGroup.getName());
        }

        // Description
        if (computerGroup.getDescription() != null) {
            hostGroup.setDescription(computerGroup.getDescription());
        }

        // Parent Group ID
        if (computerGroup.getParentGroupID() != null) {
            // A parent ID of 0 detaches the group from its parent. Any other value must name an
            // existing group, and every failure of that lookup, not only a missing row, becomes a
            // ValidationException.
            if (computerGroup.getParentGroupID() == 0) {
                hostGroup.setParentHostGroup(null);
            } else {
                try (TNConnection connection = context.beginConnection()) {
                    HostGroup parentGroup = HostGroupPeer.retrieveByPK(computerGroup.getParentGroupID(), connection);
                    hostGroup.setParentHostGroup(parentGroup);
                } catch (Exception ex) {
                    throw new ValidationException(new Resource(CoreNamespace.CNS, "error.invalidParentGroupID"));
                }
            }
        }

        try {
            // A refused save surfaces as AuthorizationException and is reported as 403; other
            // exceptions from the command propagate as they are.
            new HostGroupSaveCommand(hostGroup, context).execute();
        } catch (AuthorizationException ex) {
            throw new ForbiddenException();
        }

        return convert(hostGroup);
    }

    /**
     * Convert the DB object to the API version
     *
     * @param hostGroup The DB object
     * @return The API object
     */
    private ComputerGroup convert(final HostGroup hostGroup) {
        // Stored sentinels become null in the API object: 0 for numeric IDs and types, and an
        // empty string for text, so a directoryID of 0 appears as null. Descriptions of external
        // groups are always null. amazonAccountID is also checked for null because its getter
        // returns an object that can be null.
        ComputerGroup computerGroup = new ComputerGroup()
                .withID(hostGroup.getHostGroupID())
                .withType(ComputerGroup.Type.forName(hostGroup.getHostGroupType()))
                .withName(hostGroup.getName())
                .withDescription(hostGroup.getExternal() ? null : hostGroup.getDescription())
                .withParentGroupID(hostGroup.getParentHostGroupID())
                .withDirectoryID(hostGroup.getDirectoryID() == 0 ? null : hostGroup.getDirectoryID())
                .withExternalID(hostGroup.getExternalID().isEmpty() ? null : hostGroup.getExternalID())
                .withVirtualID(hostGroup.getVirtualID() == 0 ? null : hostGroup.getVirtualID())
                .withVirtualType(hostGroup.getVirtualType() == 0 ? null : hostGroup.getVirtualType())
                .withVirtualName(hostGroup.getVirtualName().isEmpty() ? null : hostGroup.getVirtualName())
                .withCloudID(hostGroup.getCloudID() == 0 ? null : hostGroup.getCloudID())
                .withAmazonAccountID(hostGroup.getAmazonAccountID() == null || hostGroup.getAmazonAccountID() == 0 ? null : hostGroup.getAmazonAccountID())
                .withAmazonRegionID(hostGroup.getAmazonRegionID() == 0 ? null : hostGroup.getAmazonRegionID())
                .withAmazonVPCID(hostGroup.getAmazonVpcID() == 0 ? null : hostGroup.getAmazonVpcID())
                .withAmazonSubnetID(hostGroup.getAmazonSubnetID() == 0 ? null : hostGroup.getAmazonSubnetID())
                .withAmazonWorkspacesID(hostGroup.getAmazonWorkspacesID() == 0 ? null : hostGroup.getAmazonWorkspacesID())
                .withAmazonDirectoryID(hostGroup.getAmazonDirectoryID() == 0 ? null : hostGroup.getAmazonDirectoryID());
        // Connector provider objects are stored as a custom property on the hostgroup record
        if (CloudProvider.DS_CONNECTOR.getProviderCode().equals(hostGroup.getCloudType())) {
            // A connector group takes its cloudType from the attached ConnectorHostGroup, and its
            // cloudResourceType is always null. Without the property, which only
            // describeComputerGroup sets in this class, both are null.
            if (hostGroup.containsProperty("connectorhostgroups")) {
                ConnectorHostGroup connectorHostGroup = (ConnectorHostGroup) hostGroup.getProperty("connectorhostgroups");
                computerGroup.withCloudType(ComputerGroup.CloudType.forValue(connectorHostGroup.getConnectorType()));
                computerGroup.withCloudResourceType(null);
            } else {
                computerGroup.withCloudType(null);
                computerGroup.withCloudResourceType(null);
            }
        } else {
            // For other groups a stored 0 means no value; for example, cloudHostType 0 gives a
            // null cloudResourceType.
            computerGroup.withCloudType(hostGroup.getCloudType() == 0 ? null : ComputerGroup.CloudType.forValue(hostGroup.getCloudType()));
            computerGroup.withCloudResourceType(hostGroup.getCloudHostType() == 0 ? null : ComputerGroup.CloudResourceType.forValue(hostGroup.getCloudHostType()));
        }
        return computerGroup;
    }
}

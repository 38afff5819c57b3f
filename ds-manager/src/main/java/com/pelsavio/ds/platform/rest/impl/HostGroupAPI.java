/*
 * Builds the host group tree that the signed-in user may view and returns it as a REST response.
 * listEntireTree authenticates the key, loads every host group ordered by the Name column, and
 * drops those that Security.canViewHostGroup rejects. It then passes the survivors to
 * buildHostGroupTree, which hangs them under a synthetic root node with ID 0. mapHostGroup copies
 * each database row into a REST object, and canViewHostGroup checks access through the open
 * connection.
 */
package com.pelsavio.ds.platform.rest.impl;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.manager.core.db.HostGroupPeer;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.core.util.HostGroupUtilities;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.SchemaColumn;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.rest.api.IHostGroupAPI;
import com.pelsavio.ds.platform.rest.object.hostgroups.HostGroup;
import com.pelsavio.ds.platform.rest.object.hostgroups.ListHostGroupsResponse;

import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

@Deprecated
public class HostGroupAPI extends AuthorizedAPI implements IHostGroupAPI {

    @Override
    public ListHostGroupsResponse listEntireTree(String key) throws Exception {

        // Authentication comes first because the returned context supplies both the locale for the
        // root title and the database connection.
        UserContext userContext = authenticate(key);

        ResourceManager resourceManager = ResourceManager.getInstance(userContext.getLocale(), CoreNamespace.CNS);
        String hgTitle = resourceManager.getString("hosts.title");
        // The root gets ID 0 because buildHostGroupTree stores it under key 0, and host groups
        // with a null parent attach to that key.
        HostGroup top = new HostGroup().withID(0).withName(hgTitle).withType(HostGroupUtilities.mapHostgroupTypeToUiMenuTreeType("root"));

        SchemaColumn<?> hcName = com.dranotix.manager.core.db.HostGroup.getSchemaTableStatic().get("Name");

        Criteria criteria = new Criteria();
        criteria.orderBy(hcName, true);

        List<com.dranotix.manager.core.db.HostGroup> hostGroups;
        // The connection is closed on leaving this block, so the permission filter must run inside
        // it; the stream is collected eagerly before the close.
        try (TNConnection connection = userContext.beginConnection()) {

            hostGroups = HostGroupPeer.doSelect(criteria, true, connection);
            hostGroups = hostGroups.stream().filter(p -> canViewHostGroup(p.getHostGroupID(), connection)).collect(Collectors.toList());
        }

        // With nothing visible, the response holds only the root with no children.
        if (hostGroups.size() > 0) {
            buildHostGroupTree(top, hostGroups);
        }

        return new ListHostGroupsResponse().withHostGroups(top);
    }

    /**
     * Links rows into a tree in two passes. The first pass maps every row, so a parent that
     * appears later in the name order is still found by the second pass.
     */
    private void buildHostGroupTree(HostGroup top, List<com.dranotix.manager.core.db.HostGroup> hostGroups) {

        HashMap<Integer, com.pelsavio.ds.platform.rest.object.hostgroups.HostGroup> restObjMap = new HashMap<>();
        restObjMap.put(0, top);

        for (com.dranotix.manager.core.db.HostGroup hostgroup : hostGroups) {
            com.pelsavio.ds.platform.rest.object.hostgroups.HostGroup restObj = mapHostGroup(hostgroup);
            restObjMap.put(hostgroup.getHostGroupID(), restObj);
        }

        for (com.dranotix.manager.core.db.HostGroup hostgroup : hostGroups) {
            // A null parent means top level, so the row is mapped to the root's key 0.
            Integer myParentId = hostgroup.getParentHostGroupID() == null ? 0 : hostgroup.getParentHostGroupID();
            com.pelsavio.ds.platform.rest.object.hostgroups.HostGroup myself = restObjMap.get(hostgroup.getHostGroupID());
            com.pelsavio.ds.platform.rest.object.hostgroups.HostGroup parent = restObjMap.get(myParentId);
            // The parent is missing when it was filtered out or not returned. That group is then
            // never attached, and neither are its descendants, so they do not appear under top.
            if (parent != null && myself != null) {
                parent.addChild(myself);
            }
        }
    }

    /**
     * Copies ID and name, and turns the stored type into the UI tree type through the same helper
     * used for the root.
     */
    private com.pelsavio.ds.platform.rest.object.hostgroups.HostGroup mapHostGroup(com.dranotix.manager.core.db.HostGroup hostgroup) {
        com.pelsavio.ds.platform.rest.object.hostgroups.HostGroup restObj = new HostGroup()
                .withID(hostgroup.getHostGroupID())
                .withName(hostgroup.getName())
                .withType(HostGroupUtilities.mapHostgroupTypeToUiMenuTreeType(hostgroup.getHostGroupType()));
        return restObj;
    }

    private static boolean canViewHostGroup(Integer hostGroupID, TNSession session) {
        return Security.canViewHostGroup(hostGroupID, session);
    }

}

package com.dranotix.manager.core.util;

import com.dranotix.manager.core.db.HostGroup;
import com.dranotix.manager.core.db.HostGroupPeer;
import com.dranotix.manager.core.db.cloud.ConnectorHostGroup;
import com.dranotix.manager.core.db.cloud.ConnectorHostGroupPeer;
import com.dranotix.manager.core.db.view.LightHost;
import com.dranotix.manager.core.db.view.LightHostPeer;
import com.dranotix.manager.core.security.Security;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.platform.objects.AssetPath;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.ui.MenuItem;
import com.pelsavio.manager.core.cloud.api.impl.CloudProvider;

import java.sql.SQLException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Lists and trees of host groups for the screens: the groups of the kinds a screen offers
 * (ordinary groups, directories, external groups, vCenters, cloud accounts), as far as the
 * administrator may see them.
 * <p>
 * The visibility argument: 0 takes every group (for example when a role's groups are chosen), 1
 * the groups the administrator may see, 2 those and the groups above them, so that a tree can
 * show where each visible group is.
 */
public class HostGroupUtilities
{
    /** Every host group. */
    public static final int VISIBILITY_ALL = 0;
    /** The host groups the administrator may see. */
    public static final int VISIBILITY_VIEWABLE = 1;
    /** The host groups the administrator may see, and the groups above them. */
    public static final int VISIBILITY_VIEWABLE_WITH_PARENTS = 2;

    // ------------------------------------------------------------------ lists

    /**
     * The host groups of the kinds asked for (ordinary groups always), visible as the visibility
     * argument says, in name order.
     */
    public static List<HostGroup> getHostGroupList(ILimitedContext context, boolean directory, boolean external, boolean virtual,
            boolean cloud, int visibility, TNSession session) throws SQLException
    {
        List<HostGroup> result = new ArrayList<HostGroup>();
        for (HostGroup hostGroup : getVisibleHostGroups(visibility, session))
        {
            if (isOfKind(hostGroup, true, directory, external, virtual, cloud))
            {
                result.add(hostGroup);
            }
        }
        sortByName(result, context.getLocale());
        return result;
    }

    /** The synchronized directories (the top groups of directories). */
    public static List<HostGroup> getHostGroupDirectoryList(int visibility, TNSession session) throws SQLException
    {
        List<HostGroup> result = new ArrayList<HostGroup>();
        for (HostGroup hostGroup : getVisibleHostGroups(visibility, session))
        {
            if (hostGroup.isDirectoryNode() && hostGroup.getParentHostGroupID() == null)
            {
                result.add(hostGroup);
            }
        }
        sortByName(result, session.getLocale());
        return result;
    }

    /** The synchronized vCenters (the top groups of vCenters). */
    public static List<HostGroup> getHostGroupVirtualList(int visibility, TNSession session) throws SQLException
    {
        List<HostGroup> result = new ArrayList<HostGroup>();
        for (HostGroup hostGroup : getVisibleHostGroups(visibility, session))
        {
            if (hostGroup.isVirtualNode() && hostGroup.getParentHostGroupID() == null)
            {
                result.add(hostGroup);
            }
        }
        sortByName(result, session.getLocale());
        return result;
    }

    /** The synchronized cloud accounts (the top groups of cloud providers). */
    public static List<HostGroup> getCloudProviderHostGroupList(int visibility, ILimitedContext context, TNSession session) throws SQLException
    {
        List<HostGroup> result = new ArrayList<HostGroup>();
        for (HostGroup hostGroup : getVisibleHostGroups(visibility, session))
        {
            if (hostGroup.isCloudNode() && hostGroup.getParentHostGroupID() == null)
            {
                result.add(hostGroup);
            }
        }
        sortByName(result, context.getLocale());
        return result;
    }

    public static List<HostGroup> getCloudProviderHostGroupList(int visibility, TNSession session, ILimitedContext context) throws SQLException
    {
        return getCloudProviderHostGroupList(visibility, context, session);
    }

    /**
     * The cloud account groups below an account (regions, VPCs, subnets, ...) that hold no
     * computer, directly or below them; screens hide them unless empty groups are to be shown.
     */
    public static List<HostGroup> getHiddenAwsHostGroups(TNSession session) throws SQLException
    {
        List<HostGroup> all = HostGroupPeer.doSelect(new Criteria(), session);
        Map<Integer, Integer> parents = new HashMap<Integer, Integer>();
        for (HostGroup hostGroup : all)
        {
            parents.put(hostGroup.getHostGroupID(), hostGroup.getParentHostGroupID());
        }
        Set<Integer> occupied = new HashSet<Integer>();
        for (LightHost host : LightHostPeer.doSelectWithHidden(new Criteria(), session))
        {
            Integer groupID = host.getHostGroupID();
            while (groupID != null && occupied.add(groupID))
            {
                groupID = parents.get(groupID);
            }
        }
        List<HostGroup> hidden = new ArrayList<HostGroup>();
        for (HostGroup hostGroup : all)
        {
            if (hostGroup.getAmazonAccountID() != null && hostGroup.getAmazonRegionID() != 0
                    && !occupied.contains(hostGroup.getHostGroupID()))
            {
                hidden.add(hostGroup);
            }
        }
        return hidden;
    }

    public static Map<Integer, HostGroup> getHostGroupMap(List<HostGroup> hostGroups)
    {
        Map<Integer, HostGroup> map = new LinkedHashMap<Integer, HostGroup>();
        for (HostGroup hostGroup : hostGroups)
        {
            map.put(hostGroup.getHostGroupID(), hostGroup);
        }
        return map;
    }

    /**
     * A hash of what a menu shows of the groups (IDs, names, places in the tree), so that a menu
     * is built again only when it has changed.
     */
    public static int getHashFromList(List<HostGroup> hostGroups)
    {
        int hash = 17;
        for (HostGroup hostGroup : hostGroups)
        {
            hash = hash * 31 + (hostGroup.getHostGroupID() == null ? 0 : hostGroup.getHostGroupID().hashCode());
            hash = hash * 31 + (hostGroup.getName() == null ? 0 : hostGroup.getName().hashCode());
            hash = hash * 31 + (hostGroup.getParentHostGroupID() == null ? 0 : hostGroup.getParentHostGroupID().hashCode());
        }
        return hash;
    }

    /**
     * The type a menu tree draws a group of this kind (HostGroup.getHostGroupType()) as; "root"
     * for the tree's top, "folder" for an unknown kind.
     */
    public static String mapHostgroupTypeToUiMenuTreeType(String hostGroupType)
    {
        if (hostGroupType == null || hostGroupType.isEmpty())
        {
            return "folder";
        }
        switch (hostGroupType)
        {
            case "root":
            case "folder":
            case "ad_add_directory":
            case "ad_folder_network":
            case "aws_account":
            case "aws_region":
            case "aws_vpc":
            case "aws_subnet":
            case "aws_workspaces":
            case "aws_directory":
            case "azure_top":
            case "azure_group":
            case "cloud_provider_top":
            case "vcenters_top":
            case "vcenter_folder_network":
            case "external_group":
                return hostGroupType;
            default:
                return "folder";
        }
    }

    // ------------------------------------------------------------------ trees

    /** As the nine-argument form, with empty cloud account groups shown. */
    public static MenuItem buildTree(boolean regular, boolean directory, boolean external, boolean virtual, boolean cloud,
            int visibility, IHostGroupTreeListener listener, TNSession session) throws SQLException
    {
        return buildTree(regular, directory, external, virtual, cloud, true, visibility, listener, session);
    }

    /**
     * The host groups of the kinds asked for as a tree under a root item ("Computers"); each
     * group's item has the ID of its kind (itemID), children in name order. A group whose parent
     * is not in the tree is placed at the top.
     *
     * @param emptyAwsGroupsVisible false to leave out the cloud account groups that hold no computer
     * @param listener told of each group's item, or null
     */
    public static MenuItem buildTree(boolean regular, boolean directory, boolean external, boolean virtual, boolean cloud,
            boolean emptyAwsGroupsVisible, int visibility, IHostGroupTreeListener listener, TNSession session) throws SQLException
    {
        Set<Integer> hidden = new HashSet<Integer>();
        if (!emptyAwsGroupsVisible)
        {
            for (HostGroup hostGroup : getHiddenAwsHostGroups(session))
            {
                hidden.add(hostGroup.getHostGroupID());
            }
        }
        List<HostGroup> hostGroups = new ArrayList<HostGroup>();
        for (HostGroup hostGroup : getVisibleHostGroups(visibility, session))
        {
            if (isOfKind(hostGroup, regular, directory, external, virtual, cloud) && !hidden.contains(hostGroup.getHostGroupID()))
            {
                hostGroups.add(hostGroup);
            }
        }
        Locale locale = session.getLocale();
        sortByName(hostGroups, locale);

        MenuItem root = new MenuItem("root", null, new Resource(CoreNamespace.CNS, "hosts.title"), iconOf("root"), null);
        root.setExpanded(true);
        Map<Integer, Boolean> synchronizable = new HashMap<Integer, Boolean>();
        for (HostGroup hostGroup : hostGroups)
        {
            if ("aws_account".equals(hostGroup.getHostGroupType()))
            {
                synchronizable.put(hostGroup.getAmazonAccountID(), hostGroup.getAmazonAccountSynchronizable());
            }
        }
        Map<Integer, MenuItem> items = new HashMap<Integer, MenuItem>();
        for (HostGroup hostGroup : hostGroups)
        {
            MenuItem item = MenuItem.named(itemID(hostGroup, synchronizable, session), hostGroup.getHostGroupID(), hostGroup.getName(),
                    iconOf(hostGroup.getHostGroupType()), null);
            if (listener != null)
            {
                listener.updateItem(item, hostGroup.getHostGroupID());
            }
            items.put(hostGroup.getHostGroupID(), item);
        }
        for (HostGroup hostGroup : hostGroups)
        {
            MenuItem parent = hostGroup.getParentHostGroupID() == null ? null : items.get(hostGroup.getParentHostGroupID());
            (parent == null ? root : parent).addChild(items.get(hostGroup.getHostGroupID()));
        }
        return root;
    }

    /**
     * The ID of a group's tree item, as the computers menu reads the selected one (MenuBean): the
     * prefix of its kind and its ID. "top" is the group of a directory, vCenter or cloud account,
     * "mid" a group below it; an Amazon account that is not synchronizable ("nonsync") has its
     * regions synchronized each as a cloud account; a cloud connector's group also names the
     * connector and its provider type.
     *
     * @param synchronizable whether each Amazon account (by ID) is synchronizable
     */
    private static String itemID(HostGroup hostGroup, Map<Integer, Boolean> synchronizable, TNSession session) throws SQLException
    {
        Integer id = hostGroup.getHostGroupID();
        switch (hostGroup.getHostGroupType())
        {
            case "external_group": return "ext_" + id;
            case "ad_add_directory": return "dirtop_" + id;
            case "ad_folder_network": return "dirmid_" + id;
            case "vcenters_top": return "virtop_" + id;
            case "vcenter_folder_network": return "virmid_" + id;
            case "aws_account": return (hostGroup.getAmazonAccountSynchronizable() ? "amazonaccount_" : "nonsyncamazon_") + id;
            case "aws_region":
                return (Boolean.FALSE.equals(synchronizable.get(hostGroup.getAmazonAccountID())) ? "nonsyncregion_" : "amazonregion_") + id;
            case "aws_vpc": return "amazonvpc_" + id;
            case "aws_subnet": return "amazonsubnet_" + id;
            case "aws_workspaces": return "amazonworkspaces_" + id;
            case "aws_directory": return "amazondirectory_" + id;
            case "azure_top": return "cloudtop_" + id;
            case "cloud_provider_top":
                if (hostGroup.getParentHostGroupID() == null)
                {
                    return (CloudProvider.AMAZON.getProviderCode().equals(hostGroup.getCloudType()) ? "cloudamazon_" : "cloudtop_") + id;
                }
                return "cloudmid_" + id;
            case "azure_group": return "cloudmid_" + id;
            default:
                ConnectorHostGroup connector = hostGroup.getParentHostGroupID() == null
                        && CloudProvider.DS_CONNECTOR.getProviderCode().equals(hostGroup.getCloudType())
                        ? ConnectorHostGroupPeer.retrieveByHostGroupID(id, session) : null;
                return connector == null ? "group_" + id : "connectorRootFolder_" + id + "_connectorID_" + connector.getConnectorResourceID()
                        + "_providerType_" + connector.getConnectorType();
        }
    }

    private static AssetPath iconOf(String hostGroupType)
    {
        return new AssetPath(CoreNamespace.CNS, "images/icons/" + mapHostgroupTypeToUiMenuTreeType(hostGroupType) + ".svg");
    }

    // ------------------------------------------------------------------ helpers

    /** True when the group is of one of the kinds asked for; a group of no other kind is ordinary. */
    static boolean isOfKind(HostGroup hostGroup, boolean regular, boolean directory, boolean external, boolean virtual, boolean cloud)
    {
        if (hostGroup.getExternal())
        {
            return external;
        }
        if (hostGroup.isDirectoryNode())
        {
            return directory;
        }
        if (hostGroup.isVirtualNode())
        {
            return virtual;
        }
        if (hostGroup.isCloudNode())
        {
            return cloud;
        }
        return regular;
    }

    private static List<HostGroup> getVisibleHostGroups(int visibility, TNSession session) throws SQLException
    {
        List<HostGroup> all = HostGroupPeer.doSelect(new Criteria(), session);
        if (visibility == VISIBILITY_ALL)
        {
            return all;
        }
        ILimitedContext context = session.getContext();
        List<Integer> fromHosts = Security.getHostGroupsUserCanViewFromHostPermissions(session);
        Map<Integer, HostGroup> byID = getHostGroupMap(all);
        Set<Integer> visible = new HashSet<Integer>();
        for (HostGroup hostGroup : all)
        {
            if (Security.canViewHostGroup(context, hostGroup.getHostGroupID(), null, fromHosts))
            {
                visible.add(hostGroup.getHostGroupID());
            }
        }
        if (visibility == VISIBILITY_VIEWABLE_WITH_PARENTS)
        {
            for (Integer id : new ArrayList<Integer>(visible))
            {
                HostGroup hostGroup = byID.get(id);
                Integer parentID = hostGroup.getParentHostGroupID();
                while (parentID != null && visible.add(parentID))
                {
                    HostGroup parent = byID.get(parentID);
                    parentID = parent == null ? null : parent.getParentHostGroupID();
                }
            }
        }
        List<HostGroup> result = new ArrayList<HostGroup>();
        for (HostGroup hostGroup : all)
        {
            if (visible.contains(hostGroup.getHostGroupID()))
            {
                result.add(hostGroup);
            }
        }
        return result;
    }

    private static void sortByName(List<HostGroup> hostGroups, Locale locale)
    {
        final Collator collator = Collator.getInstance(locale == null ? Locale.getDefault() : locale);
        Collections.sort(hostGroups, new Comparator<HostGroup>()
        {
            @Override
            public int compare(HostGroup a, HostGroup b)
            {
                return collator.compare(a.getName() == null ? "" : a.getName(), b.getName() == null ? "" : b.getName());
            }
        });
    }
}

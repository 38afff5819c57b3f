/*
 * Loads what a computer filter offers to choose from, in one connection opened from the context
 * and closed when the constructor ends. Each list and tree is stored in a final field and returned
 * as is by its getter. Host groups and policies are read before computers because the computer
 * query's view restrictions take both lists as arguments. Computers are read last, ordered by
 * hostname, or are skipped when on-demand loading is asked for and the filter is not for a
 * computer.
 */
package com.dranotix.manager.core.util;

import com.dranotix.manager.core.db.HostGroup;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SecurityProfilePeer;
import com.dranotix.manager.core.db.SmartFolder;
import com.dranotix.manager.core.db.SmartFolderPeer;
import com.dranotix.manager.core.db.view.LightHost;
import com.dranotix.manager.core.db.view.LightHostPeer;
import com.dranotix.manager.core.security.Security;
import com.dranotix.persistence1.Criteria;
import com.dranotix.ui1.TreeviewItem;
import com.pelsavio.manager.core.smartfolders.SmartFolderUtilities;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNConnection;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * What a screen's computer filter offers to choose from: the smart folders, host groups,
 * policies and computers the administrator may see, as lists and (but the computers) as trees.
 */
public class HostFilterLists
{
    private final List<SmartFolder> smartFolders;
    private final TreeviewItem smartFolderTreeRoot;
    private final List<HostGroup> hostGroups;
    private final TreeviewItem hostGroupTreeRoot;
    private final List<SecurityProfile> securityProfiles;
    private final TreeviewItem securityProfileTreeRoot;
    /**
     * An empty list when on-demand loading skipped the computers.
     */
    private final List<LightHost> hosts;

    public HostFilterLists(HostFilter hostFilter, ILimitedContext context) throws SQLException
    {
        // Without on-demand loading, the computers are read whatever the filter's type.
        this(hostFilter, context, false);
    }

    /**
     * @param loadHostOnDemandByFilterType load the computers only when the filter is for a
     *        computer (the list then offers the chosen one); otherwise always
     */
    public HostFilterLists(HostFilter hostFilter, ILimitedContext context, boolean loadHostOnDemandByFilterType) throws SQLException
    {
        try (TNConnection connection = context.beginConnection())
        {
            smartFolders = SmartFolderPeer.doSelect(new Criteria(), connection);
            smartFolderTreeRoot = SmartFolderUtilities.buildTree(connection);

            // Groups of every kind are taken, with the groups above each visible group, so that
            // every visible group's ancestors are in the list.
            hostGroups = HostGroupUtilities.getHostGroupList(context, true, true, true, true,
                    HostGroupUtilities.VISIBILITY_VIEWABLE_WITH_PARENTS, connection);
            hostGroupTreeRoot = MenuItemUtilities.convert(HostGroupUtilities.buildTree(true, true, true, true, true,
                    HostGroupUtilities.VISIBILITY_VIEWABLE_WITH_PARENTS, null, connection), false, context.getLocale());
            hostGroupTreeRoot.setRoot(true);

            Criteria profileCriteria = new Criteria();
            // Limits the policies to those the administrator may view, using the SecurityProfileID
            // column of securityprofiles.
            Security.appendToCriteriaSecurityProfileViewRestrictions(context, profileCriteria, "securityprofiles", "SecurityProfileID");
            securityProfiles = SecurityProfilePeer.doSelect(profileCriteria, connection);
            securityProfileTreeRoot = SecurityProfileChainUtils.getTreeview(new HashMap<Integer, TreeviewItem>(), securityProfiles,
                    false, context.getLocale());

            // A null filter counts as all computers, so with on-demand loading nothing is read for
            // it.
            int type = hostFilter == null ? HostFilter.ALL_HOSTS : hostFilter.getType();
            // For example, with on-demand loading a HOST filter reads the computers while an
            // ALL_HOSTS filter leaves the list empty; without on-demand loading they are read in
            // every case.
            if (!loadHostOnDemandByFilterType || type == HostFilter.HOST || type == HostFilter.HOST_AND_CHILDREN)
            {
                Criteria hostCriteria = new Criteria();
                hostCriteria.orderBy(com.dranotix.manager.core.db.Host.getSchemaTableStatic().get("Hostname"), true);
                // This uses the group and policy lists loaded above, so those steps must come
                // first.
                HostFilter.appendToCriteriaHostViewRestrictions(context, hostCriteria, "hosts", "HostID", hostGroups, securityProfiles);
                hosts = LightHostPeer.doSelectNoHidden(hostCriteria, connection);
            }
            else
            {
                // An empty list instead of null, so callers can iterate it without a check.
                hosts = new ArrayList<LightHost>();
            }
        }
    }

    public List<SmartFolder> getSmartFolders()
    {
        return smartFolders;
    }

    public TreeviewItem getSmartFolderTreeRoot()
    {
        return smartFolderTreeRoot;
    }

    public List<HostGroup> getHostGroups()
    {
        return hostGroups;
    }

    public TreeviewItem getHostGroupTreeRoot()
    {
        return hostGroupTreeRoot;
    }

    public List<SecurityProfile> getSecurityProfiles()
    {
        return securityProfiles;
    }

    public TreeviewItem getSecurityProfileTreeRoot()
    {
        return securityProfileTreeRoot;
    }

    public List<LightHost> getHosts()
    {
        return hosts;
    }
}

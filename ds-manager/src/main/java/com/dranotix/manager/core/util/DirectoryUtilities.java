package com.dranotix.manager.core.util;

import com.dranotix.commoncore.util.NamingUtilities;
import com.dranotix.manager.core.db.Directory;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostGroup;
import com.dranotix.manager.core.db.HostGroupPeer;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * Mirrors a directory's computers in the host groups of the directory: each organizational unit
 * on a computer's path gets a sub-group of the directory's group, and each computer a host in
 * its unit's group, found again by the directory's unique ID of it.
 */
public class DirectoryUtilities
{
    /** A computer synchronized from its directory. */
    public static final int SYNC_STATE_SYNCHRONIZED = 1;

    /**
     * A host group of the directory's tree while computers are added, with its sub-groups by
     * name.
     */
    public static class GroupNode
    {
        private final HostGroup hostGroup;
        private final GroupNode parent;
        private Map<String, GroupNode> children;

        GroupNode(HostGroup hostGroup, GroupNode parent)
        {
            this.hostGroup = hostGroup;
            this.parent = parent;
        }

        public HostGroup getHostGroup()
        {
            return hostGroup;
        }

        /** The sub-group of this name, made (and stored) when there is none. */
        GroupNode getOrCreateChild(String name, Directory directory, TNTransaction transaction) throws SQLException
        {
            if (children == null)
            {
                children = new HashMap<String, GroupNode>();
                for (HostGroup child : HostGroupPeer.doSelect(new Criteria(new Where(HostGroup.PARENTHOSTGROUPID, hostGroup.getHostGroupID())),
                        transaction))
                {
                    children.put(key(child.getName()), new GroupNode(child, this));
                }
            }
            GroupNode child = children.get(key(name));
            if (child == null)
            {
                HostGroup group = new HostGroup();
                group.setName(name);
                group.setDescription("");
                group.setParentHostGroupID(hostGroup.getHostGroupID());
                group.setDirectoryID(directory.getDirectoryID().intValue());
                group.save(transaction);
                group.auditCreated(transaction);
                child = new GroupNode(group, this);
                children.put(key(name), child);
            }
            return child;
        }

        private static String key(String name)
        {
            return name == null ? "" : name.toLowerCase(Locale.ENGLISH);
        }
    }

    public static GroupNode createGroupNode(HostGroup hostGroup, GroupNode parent)
    {
        return new GroupNode(hostGroup, parent);
    }

    /**
     * The organizational units on an entry's path below the naming context, from the top down:
     * the containers of its distinguished name other than domain components, without the entry
     * itself.
     */
    static List<String> getContainerPath(String distinguishedName, String namingContext)
    {
        List<String> path = new ArrayList<String>();
        try
        {
            LdapName dn = new LdapName(distinguishedName);
            int start = 0;
            if (namingContext != null && !namingContext.trim().isEmpty() && !"n/a".equals(namingContext))
            {
                LdapName base = new LdapName(namingContext);
                if (dn.startsWith(base))
                {
                    start = base.size();
                }
            }
            // Index 0 is the most significant name; the last is the entry itself.
            for (int i = start; i < dn.size() - 1; i++)
            {
                Rdn rdn = dn.getRdn(i);
                if (!"DC".equalsIgnoreCase(rdn.getType()))
                {
                    path.add(String.valueOf(rdn.getValue()));
                }
            }
        }
        catch (InvalidNameException | IllegalArgumentException e)
        {
            // An unparsable name puts the computer into the directory's own group.
        }
        return path;
    }

    /**
     * Adds the computer of the directory entry below the root group, or updates the host already
     * synchronized for it (found by the directory's unique ID of the computer).
     */
    public static Host addHost(TNTransaction transaction, GroupNode root, NamingUtilities.ResultNode hostNode, String hostname,
            Directory directory) throws SQLException
    {
        GroupNode node = root;
        for (String container : getContainerPath(hostNode.getName(), directory.getNamingContext()))
        {
            node = node.getOrCreateChild(container, directory, transaction);
        }
        String uniqueID = uniqueIDOf(hostNode.getAttributeAsObject(directory.getHostUniqueAttribute()));
        String description = hostNode.getAttributeAsString(directory.getHostDescriptionAttribute(), "");

        Host host = null;
        if (uniqueID != null && uniqueID.length() > 0)
        {
            Integer[] groupIDs = HostGroupPeer.getIDsForGroupAndSubGroupsOf(root.getHostGroup().getHostGroupID(), transaction);
            List<Host> found = HostPeer.doSelectNoHidden(new Criteria(new Where("DirectoryUniqueID", uniqueID))
                    .and(new Where("hosts", "HostGroupID", Where.IN, com.dranotix.persistence1.Types.INTEGER, groupIDs)), transaction);
            if (!found.isEmpty())
            {
                host = found.get(0);
            }
        }
        boolean created = host == null;
        if (created)
        {
            host = new Host();
        }
        host.setHostname(hostname);
        host.setDescription(description);
        host.setHostGroupID(node.getHostGroup().getHostGroupID());
        host.setDirectoryDN(hostNode.getName());
        host.setDirectoryUniqueID(uniqueID == null ? "" : uniqueID);
        host.setDirectorySyncState(SYNC_STATE_SYNCHRONIZED);
        host.save(transaction);
        if (created)
        {
            host.auditCreated(transaction);
        }
        else
        {
            host.auditUpdated(transaction);
        }
        return host;
    }

    /** A unique ID as text: binary IDs (objectGUID) in hexadecimal. */
    static String uniqueIDOf(Object value)
    {
        if (value == null)
        {
            return null;
        }
        if (value instanceof byte[])
        {
            StringBuilder sb = new StringBuilder();
            for (byte b : (byte[]) value)
            {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        }
        return value.toString();
    }

    /**
     * Deletes the directory sub-groups of the list that hold no computer and no group any more,
     * and then their parents that became empty so; a directory's own group stays.
     */
    public static void removeEmptyGroups(TNSession session, List<Integer> hostGroupIDs) throws SQLException
    {
        for (Integer hostGroupID : hostGroupIDs)
        {
            Integer id = hostGroupID;
            while (id != null)
            {
                HostGroup hostGroup = HostGroupPeer.retrieveByPK(id, session);
                if (hostGroup == null || !hostGroup.isDirectoryNode() || hostGroup.getParentHostGroupID() == null)
                {
                    break;
                }
                int hosts = HostPeer.doCountWithHidden(new Criteria(new Where("HostGroupID", id)), session);
                int groups = HostGroupPeer.doCount(new Criteria(new Where(HostGroup.PARENTHOSTGROUPID, id)), session);
                if (hosts > 0 || groups > 0)
                {
                    break;
                }
                hostGroup.auditDeleted(session);
                HostGroupPeer.doDelete(new Where(HostGroup.HOSTGROUPID, id), session);
                id = hostGroup.getParentHostGroupID();
            }
        }
    }
}

/*
 * Maps one row of the hostgroups table, a node of a tree in which ParentHostGroupID points to
 * another row of the same table. Which source columns are non-zero or non-null decides what a
 * group mirrors. getHostGroupType turns them into a type name, testing in order: external,
 * directory, vCenter, account parts, other cloud nodes, then folder. populateSummaryFields takes a
 * map of groups by ID; after it runs, getSummaryFullName gives a path rather than the bare name.
 * validate rejects blank or overlong names, cycles and name clashes among siblings.
 * deleteWithoutConstraints removes a whole subtree and moves its computers upward.
 */
package com.dranotix.manager.core.db;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.util.AuditBuilder;
import com.dranotix.manager.core.util.ValidationUtilities;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.db.ITNAuditable;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.Map;

import org.w3c.dom.Document;

/**
 * A group of the computer tree. Besides the groups administrators make (folders), groups mirror
 * what the manager synchronizes: a directory and its organizational units (DirectoryID), a vCenter and
 * its datacenters and folders (VirtualID, VirtualType, VirtualName), a cloud account and its regions,
 * VPCs and subnets (CloudType, CloudID, AmazonAccountID and the Amazon*ID columns), and groups of
 * external systems (Externally, ExternalID). A null ParentHostGroupID is the top of the tree.
 */
public class HostGroup extends TNPersistentObject implements ITNAuditable
{
    public static final String TABLE_NAME = "hostgroups";
    public static final String HOSTGROUPID = "HostGroupID";
    public static final String NAME = "Name";
    public static final String DESCRIPTION = "Description";
    public static final String PARENTHOSTGROUPID = "ParentHostGroupID";
    public static final String DIRECTORYID = "DirectoryID";
    public static final String VIRTUALID = "VirtualID";
    public static final String VIRTUALTYPE = "VirtualType";
    public static final String VIRTUALNAME = "VirtualName";
    public static final String CLOUDTYPE = "CloudType";
    public static final String CLOUDID = "CloudID";
    public static final String CLOUDHOSTTYPE = "CloudHostType";
    public static final String AMAZONACCOUNTID = "AmazonAccountID";
    public static final String AMAZONACCOUNTSYNCHRONIZABLE = "AmazonAccountSynchronizable";
    public static final String AMAZONREGIONID = "AmazonRegionID";
    public static final String AMAZONVPCID = "AmazonVpcID";
    public static final String AMAZONSUBNETID = "AmazonSubnetID";
    public static final String AMAZONWORKSPACESID = "AmazonWorkspacesID";
    public static final String AMAZONDIRECTORYID = "AmazonDirectoryID";
    public static final String EXTERNALLY = "Externally";
    public static final String EXTERNALID = "ExternalID";

    /** CloudType of the cloud accounts whose groups are Azure groups. */
    static final int CLOUD_TYPE_AZURE = 2;

    /**
     * Empty until populateSummaryFields sets it; while it is empty, getSummaryFullName falls back
     * to the name.
     */
    private String summaryFullName = "";


    private static SchemaTable schemaTable;

    static
    {
        initSchemaTable();
    }

    public SchemaTable getSchemaTable()
    {
        return getSchemaTableStatic();
    }

    public static SchemaTable getSchemaTableStatic()
    {
        if (schemaTable == null)
        {
            initSchemaTable();
        }
        return schemaTable;
    }

    public void reinitialize()
    {
        initSchemaTable();
    }

    private static void initSchemaTable()
    {
        // The parent column is a nullable self-reference with NO_ACTION, so the database never
        // removes children along with their parent; deleteWithoutConstraints does that itself.
        // Most source columns default to 0 or false, but AmazonAccountID defaults to null. That is
        // why isCloudNode tests it for null rather than for 0.
        schemaTable = new SchemaTable(TABLE_NAME, new SchemaColumn[] {
            new SchemaColumn(HOSTGROUPID),
            new SchemaColumn(NAME, Types.VARCHAR, "", false, 254).naming(),
            new SchemaColumn(DESCRIPTION, Types.VARCHAR, "", false, ValidationUtilities.MAX_DESCRIPTION_LENGTH),
            new SchemaColumn(PARENTHOSTGROUPID, Types.INTEGER, null, true).foreignKey(TABLE_NAME, HOSTGROUPID, SchemaColumn.NO_ACTION),
            new SchemaColumn(DIRECTORYID, Types.INTEGER, PersistentObject.integer0, false),
            new SchemaColumn(VIRTUALID, Types.INTEGER, PersistentObject.integer0, false),
            new SchemaColumn(VIRTUALTYPE, Types.INTEGER, PersistentObject.integer0, false),
            new SchemaColumn(VIRTUALNAME, Types.VARCHAR, "", false, 254),
            new SchemaColumn(CLOUDTYPE, Types.INTEGER, PersistentObject.integer0, false),
            new SchemaColumn(CLOUDID, Types.INTEGER, PersistentObject.integer0, false),
            new SchemaColumn(CLOUDHOSTTYPE, Types.INTEGER, PersistentObject.integer0, false),
            new SchemaColumn(AMAZONACCOUNTID, Types.INTEGER, null, true),
            new SchemaColumn(AMAZONACCOUNTSYNCHRONIZABLE, Types.BOOLEAN, Boolean.FALSE, false),
            new SchemaColumn(AMAZONREGIONID, Types.INTEGER, PersistentObject.integer0, false),
            new SchemaColumn(AMAZONVPCID, Types.INTEGER, PersistentObject.integer0, false),
            new SchemaColumn(AMAZONSUBNETID, Types.INTEGER, PersistentObject.integer0, false),
            new SchemaColumn(AMAZONWORKSPACESID, Types.INTEGER, PersistentObject.integer0, false),
            new SchemaColumn(AMAZONDIRECTORYID, Types.INTEGER, PersistentObject.integer0, false),
            new SchemaColumn(EXTERNALLY, Types.BOOLEAN, Boolean.FALSE, false),
            new SchemaColumn(EXTERNALID, Types.VARCHAR, "", false, 254) });
    }

    public HostGroup()
    {
        this.friendlyNameResourceKey = "all.databaseObjectNames.hostGroup";
    }

    public Integer getHostGroupID()
    {
        return getPropertyAsInteger(HOSTGROUPID);
    }

    public void setHostGroupID(Integer hostGroupID)
    {
        setProperty(HOSTGROUPID, hostGroupID);
    }

    public String getName()
    {
        return getPropertyAsString(NAME);
    }

    public void setName(String name)
    {
        setProperty(NAME, name);
    }

    public String getDescription()
    {
        return getPropertyAsString(DESCRIPTION);
    }

    public void setDescription(String description)
    {
        setProperty(DESCRIPTION, description);
    }

    public Integer getParentHostGroupID()
    {
        return getPropertyAsInteger(PARENTHOSTGROUPID);
    }

    public void setParentHostGroupID(Integer parentHostGroupID)
    {
        setProperty(PARENTHOSTGROUPID, parentHostGroupID);
    }

    public int getDirectoryID()
    {
        // A null column reads as 0, the value isDirectoryNode treats as no directory.
        Integer value = getPropertyAsInteger(DIRECTORYID);
        return value == null ? 0 : value.intValue();
    }

    public void setDirectoryID(int directoryID)
    {
        setProperty(DIRECTORYID, directoryID);
    }

    /**
     * The vCenter the group mirrors; 0 when none.
     */
    public Integer getVirtualID()
    {
        // Returns integer0 instead of null, so isVirtualNode can compare the result with 0 without
        // a null check.
        Integer value = getPropertyAsInteger(VIRTUALID);
        return value == null ? PersistentObject.integer0 : value;
    }

    public void setVirtualID(int virtualID)
    {
        setProperty(VIRTUALID, virtualID);
    }

    public int getVirtualType()
    {
        Integer value = getPropertyAsInteger(VIRTUALTYPE);
        return value == null ? 0 : value.intValue();
    }

    public void setVirtualType(int virtualType)
    {
        setProperty(VIRTUALTYPE, virtualType);
    }

    public String getVirtualName()
    {
        return getPropertyAsString(VIRTUALNAME);
    }

    public void setVirtualName(String virtualName)
    {
        setProperty(VIRTUALNAME, virtualName);
    }

    public Integer getCloudType()
    {
        // Unlike most source getters, this returns null as stored, so getHostGroupType checks for
        // null before reading it.
        return getPropertyAsInteger(CLOUDTYPE);
    }

    public void setCloudType(Integer cloudType)
    {
        setProperty(CLOUDTYPE, cloudType);
    }

    public Integer getCloudID()
    {
        return getPropertyAsInteger(CLOUDID);
    }

    public void setCloudID(Integer cloudID)
    {
        setProperty(CLOUDID, cloudID);
    }

    public int getCloudHostType()
    {
        Integer value = getPropertyAsInteger(CLOUDHOSTTYPE);
        return value == null ? 0 : value.intValue();
    }

    public void setCloudHostType(int cloudHostType)
    {
        setProperty(CLOUDHOSTTYPE, cloudHostType);
    }

    public Integer getAmazonAccountID()
    {
        return getPropertyAsInteger(AMAZONACCOUNTID);
    }

    public void setAmazonAccountID(Integer amazonAccountID)
    {
        setProperty(AMAZONACCOUNTID, amazonAccountID);
    }

    public boolean getAmazonAccountSynchronizable()
    {
        // A null flag reads as false.
        Boolean value = getPropertyAsBoolean(AMAZONACCOUNTSYNCHRONIZABLE);
        return value != null && value.booleanValue();
    }

    public void setAmazonAccountSynchronizable(boolean amazonAccountSynchronizable)
    {
        setProperty(AMAZONACCOUNTSYNCHRONIZABLE, amazonAccountSynchronizable);
    }

    public long getAmazonRegionID()
    {
        // Stored as an integer and widened to long; null reads as 0, meaning no region.
        Integer value = getPropertyAsInteger(AMAZONREGIONID);
        return value == null ? 0 : value.longValue();
    }

    public void setAmazonRegionID(int amazonRegionID)
    {
        setProperty(AMAZONREGIONID, amazonRegionID);
    }

    public long getAmazonVpcID()
    {
        Integer value = getPropertyAsInteger(AMAZONVPCID);
        return value == null ? 0 : value.longValue();
    }

    public void setAmazonVpcID(int amazonVpcID)
    {
        setProperty(AMAZONVPCID, amazonVpcID);
    }

    public long getAmazonSubnetID()
    {
        Integer value = getPropertyAsInteger(AMAZONSUBNETID);
        return value == null ? 0 : value.longValue();
    }

    public void setAmazonSubnetID(int amazonSubnetID)
    {
        setProperty(AMAZONSUBNETID, amazonSubnetID);
    }

    public long getAmazonWorkspacesID()
    {
        Integer value = getPropertyAsInteger(AMAZONWORKSPACESID);
        return value == null ? 0 : value.longValue();
    }

    public void setAmazonWorkspacesID(int amazonWorkspacesID)
    {
        setProperty(AMAZONWORKSPACESID, amazonWorkspacesID);
    }

    public long getAmazonDirectoryID()
    {
        Integer value = getPropertyAsInteger(AMAZONDIRECTORYID);
        return value == null ? 0 : value.longValue();
    }

    public void setAmazonDirectoryID(int amazonDirectoryID)
    {
        setProperty(AMAZONDIRECTORYID, amazonDirectoryID);
    }

    public boolean getExternal()
    {
        // A null flag reads as false, meaning the group is not external.
        Boolean value = getPropertyAsBoolean(EXTERNALLY);
        return value != null && value.booleanValue();
    }

    public void setExternal(boolean externally)
    {
        setProperty(EXTERNALLY, externally);
    }

    public String getExternalID()
    {
        return getPropertyAsString(EXTERNALID);
    }

    public void setExternalID(String externalID)
    {
        setProperty(EXTERNALID, externalID);
    }


    /**
     * Places the group under another group (null: at the top of the tree).
     */
    public void setParentHostGroup(HostGroup parent)
    {
        // A parent that is not yet saved has a null ID, so the group would end up at the top of
        // the tree.
        setParentHostGroupID(parent == null ? null : parent.getHostGroupID());
    }

    /**
     * The group mirrors a directory or one of its organizational units.
     */
    public boolean isDirectoryNode()
    {
        return getDirectoryID() != 0;
    }

    /**
     * The group mirrors a vCenter or one of its parts.
     */
    public boolean isVirtualNode()
    {
        return getVirtualID() != 0;
    }

    /**
     * The group mirrors a cloud account or one of its parts.
     */
    public boolean isCloudNode()
    {
        // A group counts as cloud when AmazonAccountID is set, even to 0, or when CloudID is
        // non-zero. For example, account ID null with CloudID 7 gives true.
        return getAmazonAccountID() != null || (getCloudID() != null && getCloudID().intValue() != 0);
    }

    /**
     * What kind of group of the computer tree this is, as the menus and the API name it
     * ("folder", "ad_add_directory", "ad_folder_network", "aws_account", "aws_region", "aws_vpc",
     * "aws_subnet", "aws_workspaces", "aws_directory", "azure_group", "cloud_provider_top",
     * "vcenters_top", "vcenter_folder_network", "external_group").
     */
    public String getHostGroupType()
    {
        // The order matters: the external flag beats every source column, so an external group
        // that also has a DirectoryID is still "external_group".
        if (getExternal())
        {
            return "external_group";
        }
        if (isDirectoryNode())
        {
            // Directory and vCenter groups are told apart by depth. The root, which has no parent,
            // is the top entry; deeper groups are its folders.
            return getParentHostGroupID() == null ? "ad_add_directory" : "ad_folder_network";
        }
        if (isVirtualNode())
        {
            return getParentHostGroupID() == null ? "vcenters_top" : "vcenter_folder_network";
        }
        if (getAmazonAccountID() != null)
        {
            // Within an account the most specific non-zero ID wins, tested from workspaces and
            // directory down to region. For example, region 3, VPC 5 and subnet 0 give "aws_vpc".
            if (getAmazonWorkspacesID() != 0)
            {
                return "aws_workspaces";
            }
            if (getAmazonDirectoryID() != 0)
            {
                return "aws_directory";
            }
            if (getAmazonSubnetID() != 0)
            {
                return "aws_subnet";
            }
            if (getAmazonVpcID() != 0)
            {
                return "aws_vpc";
            }
            if (getAmazonRegionID() != 0)
            {
                return "aws_region";
            }
            return "aws_account";
        }
        // Reached only by groups with no AmazonAccountID and a non-zero CloudID.
        if (isCloudNode())
        {
            // Cloud type CLOUD_TYPE_AZURE gives "azure_top" at the root and "azure_group" below
            // it. Any other cloud type gives "cloud_provider_top" at any depth.
            if (getCloudType() != null && getCloudType().intValue() == CLOUD_TYPE_AZURE)
            {
                return getParentHostGroupID() == null ? "azure_top" : "azure_group";
            }
            return "cloud_provider_top";
        }
        // A group with none of the source columns set is a plain folder.
        return "folder";
    }

    /**
     * The group's path from the top of the tree ("a > b > c"), set by populateSummaryFields.
     */
    public String getSummaryFullName()
    {
        // Falls back to the name when populateSummaryFields has not run or produced an empty path.
        return summaryFullName.length() == 0 ? getName() : summaryFullName;
    }

    /**
     * Fills the summary fields; the map holds the groups by ID, so that the group's path can be
     * named.
     */
    public void populateSummaryFields(Map<Integer, HostGroup> hostGroupsByID, ILimitedContext context)
    {
        // The path is named in the context's locale from the given map alone; this method itself
        // queries nothing.
        summaryFullName = HostGroupPeer.getFullNameOfHostGroup(context.getLocale(), hostGroupsByID, getHostGroupID());
    }

    public void validate(TNSession session)
        throws ValidationException, SQLException
    {
        // Blank means empty after trimming, but the length limit counts the untrimmed name against
        // the 254-character column.
        String name = getName();
        if (name == null || name.trim().length() == 0)
        {
            throw new ValidationException(PlatformResources.ERROR_NAME_CANNOT_BE_BLANK);
        }
        if (name.length() > 254)
        {
            throw new ValidationException(PlatformResources.ERROR_NAME_TOO_LONG.setFormatObjects(new Object[] { Integer.valueOf(254) }));
        }
        // The description is held to the same maximum as its column width.
        if (getDescription().length() > ValidationUtilities.MAX_DESCRIPTION_LENGTH)
        {
            throw new ValidationException(PlatformResources.ERROR_DESCRIPTION_TOO_LONG.setFormatObjects(new Object[] { Integer.valueOf(ValidationUtilities.MAX_DESCRIPTION_LENGTH) }));
        }
        // A group cannot be placed under itself or under one of its own sub-groups.
        Integer parentID = getParentHostGroupID();
        // The cycle check runs only for a saved group that has a parent. A new group has no ID to
        // look up sub-groups by, and a top-level group has no parent to test.
        if (parentID != null && getHostGroupID() != null)
        {
            // For example, moving group 4 under its grandchild 9 fails, because 9 is among the IDs
            // returned for 4.
            for (Integer id : HostGroupPeer.getIDsForGroupAndSubGroupsOf(getHostGroupID(), session))
            {
                if (parentID.equals(id))
                {
                    throw new ValidationException(new Resource(CoreNamespace.CNS, "error.hostGroupParentIsChild"));
                }
            }
        }
        // Two groups with the same parent cannot share a name.
        Where where = new Where(NAME, name).and(parentID == null ? new Where(PARENTHOSTGROUPID, Where.IS_NULL) : new Where(PARENTHOSTGROUPID, parentID));
        // A saved group is left out of its own clash count, so saving it unchanged does not report
        // its own name as in use. A new group has no ID to leave out.
        if (getHostGroupID() != null)
        {
            where = where.and(new Where(HOSTGROUPID, Where.NOT_EQUAL, com.dranotix.persistence1.Types.INTEGER, getHostGroupID()));
        }
        // A single sibling with the same name is enough to reject the name.
        if (HostGroupPeer.doCount(new Criteria(where), session) > 0)
        {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.hostGroupNameInUse", name));
        }
    }

    /**
     * Deletes the group whatever still refers to it: its computers move to its parent group, its
     * sub-groups are deleted the same way.
     */
    public void deleteWithoutConstraints(TNSession session)
        throws SQLException
    {
        // Children are deleted first, depth first. Each child's computers move to the child's
        // parent, which is this group, and then move on to this group's parent. So a computer in a
        // grandchild ends up in this group's parent.
        for (HostGroup child : HostGroupPeer.doSelect(new Criteria(new Where(PARENTHOSTGROUPID, getHostGroupID())), session))
        {
            child.deleteWithoutConstraints(session);
        }
        com.dranotix.persistence1.Values values = new com.dranotix.persistence1.Values();
        // For a top-level group the parent ID is null, so its computers are left with a null
        // HostGroupID.
        values.add(Host.HOSTGROUPID, com.dranotix.persistence1.Types.INTEGER, getParentHostGroupID());
        PersistentPeer.doUpdate(Host.TABLE_NAME, values, new Where(Host.HOSTGROUPID, getHostGroupID()), session);
        // Role links naming the group are removed before the group row itself.
        PersistentPeer.doDelete(AdministratorRoleHostGroup.TABLE_NAME, new Where(AdministratorRoleHostGroup.HOSTGROUPID, getHostGroupID()), session);
        // The group row goes last, once no child group, computer or role row refers to it.
        PersistentPeer.doDelete(TABLE_NAME, new Where(HOSTGROUPID, getHostGroupID()), session);
    }

    public void auditCreated(TNSession session)
        throws SQLException
    {
        // Each event records this group with its name; the three audit methods differ only in the
        // event type.
        SystemEventPeer.savePersistentObjectEvent(SystemEvent.Type.HOST_GROUP_CREATED, this, getName(), session);
    }

    public void auditUpdated(TNSession session)
        throws SQLException
    {
        SystemEventPeer.savePersistentObjectEvent(SystemEvent.Type.HOST_GROUP_UPDATED, this, getName(), session);
    }

    public void auditDeleted(TNSession session)
        throws SQLException
    {
        SystemEventPeer.savePersistentObjectEvent(SystemEvent.Type.HOST_GROUP_DELETED, this, getName(), session);
    }

    public String getFullDescription(java.util.Date date, Document snapshot, boolean hideUnlicensedModulesAuditDesc, TNSession session)
        throws SQLException
    {
        // The full audit text lists only the name and description, in the session's locale; the
        // parent and source columns are left out.
        AuditBuilder audit = new AuditBuilder(session.getLocale());
        audit.append(AuditBuilder.NAME, getName());
        audit.append(AuditBuilder.DESCRIPTION, getDescription());
        return audit.toString();
    }

    public String getChangedDescription(java.util.Date date, Document snapshot, PersistentObject<?> lastObject, java.util.Date lastDate,
        Document lastSnapshot, boolean hideUnlicensedModulesAuditDesc, TNSession session)
        throws SQLException
    {
        // Without an earlier HostGroup to compare, the change text is empty.
        if (!(lastObject instanceof HostGroup))
        {
            return "";
        }
        HostGroup last = (HostGroup)lastObject;
        AuditBuilder audit = new AuditBuilder(session.getLocale());
        // Only changes to the name and description are reported, so moving the group under another
        // parent produces no text here.
        audit.appendIfChanged(AuditBuilder.NAME, last.getName(), getName());
        audit.appendIfChanged(AuditBuilder.DESCRIPTION, last.getDescription(), getDescription());
        return audit.toString();
    }

    public String toString()
    {
        // Renders as the bare name, not the path from getSummaryFullName.
        return getName();
    }
}

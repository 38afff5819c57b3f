/*
 * Maps one row of administratorrolerights, which links an administrator role to a right through
 * two integer foreign-key columns, and marks the row as a bridge between those two kinds of
 * object. The column layout is built into a static SchemaTable when the class loads, and every
 * instance shares it. The getters and setters read and write columns through the inherited
 * property map, keyed by the column-name constants. configureReadOnlyAdministratorRole reads the
 * read-only role, its current grants and every right through the peer classes, picks the missing
 * viewing rights with isViewRight, and inserts them in one batch.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Bridge row: one right that an administrator role grants.
 */
public class AdministratorRoleRight extends TNPersistentObject
{
    public static final String TABLE_NAME = "administratorrolerights";
    public static final String ADMINISTRATORROLERIGHTID = "AdministratorRoleRightID";
    public static final String ADMINISTRATORROLEID = "AdministratorRoleID";
    public static final String RIGHTID = "RightID";

    /**
     * Every instance shares this table, so reinitialize replaces it for all of them, not only for
     * the instance it is called on.
     */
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
        // Both link columns are non-null integers that default to integer0, and each is a foreign
        // key declared with CASCADE to its parent table.
        schemaTable = new SchemaTable(TABLE_NAME, new SchemaColumn[] {
            new SchemaColumn(ADMINISTRATORROLERIGHTID),
            new SchemaColumn(ADMINISTRATORROLEID, Types.INTEGER, PersistentObject.integer0, false).foreignKey("administratorroles", "AdministratorRoleID", SchemaColumn.CASCADE),
            new SchemaColumn<Integer>(RIGHTID, Types.INTEGER, PersistentObject.integer0, false).foreignKey("rights", "RightID", SchemaColumn.CASCADE) });
    }

    public AdministratorRoleRight()
    {
        // bridgeFrom and bridgeTo hold resource keys that name the two linked kinds, role and
        // right; they are not table names.
        this.bridge = true;
        this.bridgeFrom = "all.databaseObjectNames.administratorRole";
        this.bridgeTo = "all.databaseObjectNames.right";
        this.friendlyNameResourceKey = "all.databaseObjectNames.administratorRoleRight";
    }

    public Integer getAdministratorRoleRightID()
    {
        return getPropertyAsInteger(ADMINISTRATORROLERIGHTID);
    }

    public void setAdministratorRoleRightID(Integer administratorRoleRightID)
    {
        setProperty(ADMINISTRATORROLERIGHTID, administratorRoleRightID);
    }

    public Integer getAdministratorRoleID()
    {
        return getPropertyAsInteger(ADMINISTRATORROLEID);
    }

    public void setAdministratorRoleID(Integer administratorRoleID)
    {
        setProperty(ADMINISTRATORROLEID, administratorRoleID);
    }

    public Integer getRightID()
    {
        return getPropertyAsInteger(RIGHTID);
    }

    public void setRightID(Integer rightID)
    {
        setProperty(RIGHTID, rightID);
    }


    /**
     * Grants the built-in read-only role every viewing right that it lacks, such as the rights
     * that a plug-in has just installed. A right is a viewing right when a word of its key is
     * VIEW. Nothing happens when there is no read-only role.
     */
    public static void configureReadOnlyAdministratorRole(TNSession session)
        throws SQLException
    {
        // Only the first matching role is used; when no role carries the read-only TBUID, the
        // method returns without writing anything.
        List<AdministratorRole> roles = AdministratorRolePeer.doSelect(new Criteria(new Where(AdministratorRole.TBUID, AdministratorRole.READ_ONLY_TBUID)), session);
        if (roles.isEmpty())
        {
            return;
        }
        Integer roleID = roles.get(0).getAdministratorRoleID();
        // Collecting the rights that are already granted keeps a second run from inserting
        // duplicate link rows.
        Set<Integer> granted = new HashSet<Integer>();
        for (AdministratorRoleRight roleRight : AdministratorRoleRightPeer.doSelect(new Criteria(new Where(ADMINISTRATORROLEID, roleID)), session))
        {
            granted.add(roleRight.getRightID());
        }
        List<AdministratorRoleRight> toGrant = new ArrayList<AdministratorRoleRight>();
        for (Right right : RightPeer.doSelect(new Criteria(), session))
        {
            // Example: a right keyed COMPUTER_VIEW that the role lacks gets a new link row, while
            // a right keyed PREVIEW_EDIT never does.
            if (isViewRight(right.getUniqueKey()) && !granted.contains(right.getRightID()))
            {
                AdministratorRoleRight roleRight = new AdministratorRoleRight();
                roleRight.setAdministratorRoleID(roleID);
                roleRight.setRightID(right.getRightID());
                toGrant.add(roleRight);
            }
        }
        // Skipping the call avoids sending an empty batch insert.
        if (!toGrant.isEmpty())
        {
            AdministratorRoleRightPeer.doBatchInsert(toGrant, session);
        }
    }

    static boolean isViewRight(String uniqueKey)
    {
        if (uniqueKey == null)
        {
            return false;
        }
        // Upper-casing with Locale.ENGLISH makes the result independent of the default locale.
        // Splitting on runs of other characters yields words, so "computer.view" gives COMPUTER
        // and VIEW and matches, while "VIEWER" stays one word and does not match.
        for (String word : uniqueKey.toUpperCase(Locale.ENGLISH).split("[^A-Z0-9]+"))
        {
            if (word.equals("VIEW"))
            {
                return true;
            }
        }
        return false;
    }
}

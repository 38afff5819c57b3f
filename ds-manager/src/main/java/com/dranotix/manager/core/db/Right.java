package com.dranotix.manager.core.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

/**
 * A right that administrator roles may be given (by its unique key: the ID of its Rights entry);
 * the roles' rights (administratorrolerights) name it by RightID.
 */
public class Right extends TNPersistentObject
{
    public static final String TABLE_NAME = "rights";
    public static final String RIGHTID = "RightID";
    public static final String UNIQUEKEY = "UniqueKey";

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
        schemaTable = new SchemaTable(TABLE_NAME,
            new SchemaColumn[] {
            new SchemaColumn(RIGHTID),
            new SchemaColumn(UNIQUEKEY, Types.VARCHAR, "", false, 254).uniqueKey() });
    }

    public Right()
    {
        this.friendlyNameResourceKey = "all.databaseObjectNames.right";
    }

    public Integer getRightID()
    {
        return getPropertyAsInteger(RIGHTID);
    }

    public void setRightID(Integer rightID)
    {
        setProperty(RIGHTID, rightID);
    }

    public String getUniqueKey()
    {
        return getPropertyAsString(UNIQUEKEY);
    }

    public void setUniqueKey(String uniqueKey)
    {
        setProperty(UNIQUEKEY, uniqueKey);
    }

    /**
     * Stores the right of the key unless keys (the keys stored already) has it; adds it to keys.
     */
    public static void insertRight(TNSession session, String uniqueKey, Set<String> keys)
        throws SQLException
    {
        if (keys.contains(uniqueKey))
        {
            return;
        }
        Right right = new Right();
        right.setUniqueKey(uniqueKey);
        right.save(session);
        keys.add(uniqueKey);
    }

    /**
     * Stores the core's rights (those registered under the core namespace) that have no row yet,
     * as the plug-ins' RightsManager does for theirs, so that roles can be given them.
     */
    public static void insertCoreRights(TNSession session)
        throws SQLException
    {
        Set<String> keys = new HashSet<String>();
        for (Right right : RightPeer.doSelect(new Criteria(), session))
        {
            keys.add(right.getUniqueKey());
        }
        for (Rights rights : Rights.getAllRightsFrom(CoreNamespace.CNS))
        {
            insertRight(session, rights.getID(), keys);
        }
        AdministratorRoleRight.configureReadOnlyAdministratorRole(session);
    }

    public String toString()
    {
        return getUniqueKey();
    }
}

package com.dranotix.manager.core.db;

import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;

/**
 * A tag the administrators put on events (and the auto tag rules use). A deleted tag stays as
 * an inactive row, so the tag sets that hold its ID keep their meaning; a new tag of the same
 * name is a new row.
 */
public class Tag extends TNPersistentObject
{
    public static final String TABLE_NAME = "tags";
    public static final String TAGID = "TagID";
    public static final String TAG = "Tag";
    public static final String ACTIVE = "Active";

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
            new SchemaColumn(TAGID),
            new SchemaColumn(TAG, Types.VARCHAR, "", false, 254).naming(),
            new SchemaColumn(ACTIVE, Types.BOOLEAN, Boolean.TRUE, false) });
    }

    public Tag()
    {
        this.friendlyNameResourceKey = "all.databaseObjectNames.tag";
    }

    public Integer getTagID()
    {
        return getPropertyAsInteger(TAGID);
    }

    public void setTagID(Integer tagID)
    {
        setProperty(TAGID, tagID);
    }

    public String getTag()
    {
        return getPropertyAsString(TAG);
    }

    public void setTag(String tag)
    {
        setProperty(TAG, tag);
    }

    public boolean getActive()
    {
        Boolean active = getPropertyAsBoolean(ACTIVE);
        return active == null || active.booleanValue();
    }

    public void setActive(boolean active)
    {
        setProperty(ACTIVE, Boolean.valueOf(active));
    }

    public String toString()
    {
        return getTag();
    }
}

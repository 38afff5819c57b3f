/*
 * Maps one row of the tagsets table, in which a combination of tags is stored once as a string of
 * tag IDs and can then be referred to by the single TagSetID. The schema table is built in the
 * static block, rebuilt by reinitialize, and built on demand when getSchemaTableStatic finds it
 * null. The getters and setters read and write the row's named properties and do not check the
 * string's format.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;

/**
 * A set of tags, which the events and auto tag rules refer to by its TagSetID: the tag IDs in
 * ascending order between commas (",3,7,12,"), each set once.
 */
public class TagSet extends TNPersistentObject
{
    public static final String TABLE_NAME = "tagsets";
    public static final String TAGSETID = "TagSetID";
    public static final String TAGIDS = "TagIDs";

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
        // TagIDs is a unique key, so each combination of tags has at most one row. Its
        // 4000-character limit caps the length of the whole comma-delimited list.
        schemaTable = new SchemaTable(TABLE_NAME,
            new SchemaColumn[] {
            new SchemaColumn(TAGSETID),
            new SchemaColumn(TAGIDS, Types.VARCHAR, "", false, 4000).uniqueKey() });
    }

    public TagSet()
    {
        this.friendlyNameResourceKey = "all.databaseObjectNames.tagSet";
    }

    public Integer getTagSetID()
    {
        return getPropertyAsInteger(TAGSETID);
    }

    public void setTagSetID(Integer tagSetID)
    {
        setProperty(TAGSETID, tagSetID);
    }

    public String getTagIDs()
    {
        return getPropertyAsString(TAGIDS);
    }

    public void setTagIDs(String tagIDs)
    {
        setProperty(TAGIDS, tagIDs);
    }

    public String toString()
    {
        return getTagIDs();
    }
}

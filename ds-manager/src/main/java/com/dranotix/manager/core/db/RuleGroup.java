/*
 * Holds one rule group row of a tenant's rulegroups table, a named group tied to a tag. The schema
 * is a single static SchemaTable built at class load, rebuilt lazily when null and on
 * reinitialize, and shared by all instances; the accessors read and write the named columns.
 * TagName is the unique key, and RuleGroupPeer uses it as the key of its per tenant lookup cache.
 */
package com.dranotix.manager.core.db;

import com.dranotix.manager.core.util.ValidationUtilities;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;

/**
 * A named group of rules: the rules whose tags name the group's tag ("group" links of the rule
 * lists show the rules of a group under its name).
 */
public class RuleGroup extends TNPersistentObject
{
    public static final String TABLE_NAME = "rulegroups";
    public static final String RULEGROUPID = "RuleGroupID";
    public static final String TBUID = "TBUID";
    public static final String NAME = "Name";
    public static final String TAGNAME = "TagName";
    public static final String DESCRIPTION = "Description";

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

    /**
     * Only TagName is unique: two groups may share a Name but never a tag, which is what lets
     * RuleGroupPeer keep one group per tag. Description length follows
     * ValidationUtilities.MAX_DESCRIPTION_LENGTH, and the string columns are declared with "".
     */
    private static void initSchemaTable()
    {
        schemaTable = new SchemaTable(TABLE_NAME,
            new SchemaColumn[] {
            new SchemaColumn(RULEGROUPID),
            new SchemaColumn(TBUID, Types.VARCHAR, "", false, 254),
            new SchemaColumn(NAME, Types.VARCHAR, "", false, 254),
            new SchemaColumn(TAGNAME, Types.VARCHAR, "", false, 254).uniqueKey(),
            new SchemaColumn(DESCRIPTION, Types.VARCHAR, "", false, ValidationUtilities.MAX_DESCRIPTION_LENGTH) });
    }

    public RuleGroup()
    {
        this.friendlyNameResourceKey = "all.databaseObjectNames.ruleGroup";
    }

    public Integer getRuleGroupID()
    {
        return getPropertyAsInteger(RULEGROUPID);
    }

    public void setRuleGroupID(Integer ruleGroupID)
    {
        setProperty(RULEGROUPID, ruleGroupID);
    }

    public String getTBUID()
    {
        return getPropertyAsString(TBUID);
    }

    public void setTBUID(String tBUID)
    {
        setProperty(TBUID, tBUID);
    }

    public String getName()
    {
        return getPropertyAsString(NAME);
    }

    public void setName(String name)
    {
        setProperty(NAME, name);
    }

    public String getTagName()
    {
        return getPropertyAsString(TAGNAME);
    }

    public void setTagName(String tagName)
    {
        setProperty(TAGNAME, tagName);
    }

    public String getDescription()
    {
        return getPropertyAsString(DESCRIPTION);
    }

    public void setDescription(String description)
    {
        setProperty(DESCRIPTION, description);
    }

    /**
     * Lists and messages show the group by its Name; this returns null if Name was never set.
     */
    public String toString()
    {
        return getName();
    }
}

package com.dranotix.manager.core.db;

import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;

/**
 * The small whole number that stands for a detection rule in the recommendation stores: a host's
 * recommendations are kept as these indexes (see HostRecoMemStore), not as rule IDs or TBUIDs. The
 * index is this row's primary key and is given out once for a TBUID, so it outlives the rule's
 * re-imports under new IDs. DetectionRuleToIndexPeer gives out and caches the indexes.
 */
public class DetectionRuleToIndex extends TNPersistentObject
{
    public static final String TABLE_NAME = "detectionruletoindexes";
    public static final String DETECTIONRULETOINDEXID = "DetectionRuleToIndexID";
    public static final String TBUID = "TBUID";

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
        schemaTable = new SchemaTable(TABLE_NAME, new SchemaColumn[] {
            new SchemaColumn(DETECTIONRULETOINDEXID),
            new SchemaColumn(TBUID, Types.VARCHAR, "", false, 254).uniqueKey() });
    }

    public DetectionRuleToIndex()
    {
        this.friendlyNameResourceKey = "all.databaseObjectNames.detectionRuleToIndex";
    }

    public Integer getDetectionRuleToIndexID()
    {
        return getPropertyAsInteger(DETECTIONRULETOINDEXID);
    }

    public void setDetectionRuleToIndexID(Integer detectionRuleToIndexID)
    {
        setProperty(DETECTIONRULETOINDEXID, detectionRuleToIndexID);
    }

    public String getTBUID()
    {
        return getPropertyAsString(TBUID);
    }

    public void setTBUID(String tBUID)
    {
        setProperty(TBUID, tBUID);
    }
}

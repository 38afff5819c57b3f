/*
 * Maps one row of the amazonregions table: the region's own ID, the ID of its AWS account and the
 * region name. The static schema table describes these columns to the persistence layer. It is
 * built when the class loads, rebuilt on reinitialize, and rebuilt by getSchemaTableStatic if the
 * field is null when read. Getters and setters read and write the row's properties by column name.
 */
package com.pelsavio.manager.core.cloud.amazon.db;

import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;

/**
 * A region of an AWS account that the manager synchronizes; the region's group refers to it by
 * its ID (HostGroup.AmazonRegionID).
 */
public class AmazonRegion extends TNPersistentObject {

    /**
     * These column names are also used by AmazonRegionPeer, which filters and deletes on
     * AMAZONACCOUNTID.
     */
    public static final String TABLE_NAME = "amazonregions";
    public static final String AMAZONREGIONID = "AmazonRegionID";
    public static final String AMAZONACCOUNTID = "AmazonAccountID";
    public static final String REGIONNAME = "RegionName";

    private static SchemaTable schemaTable;

    static {
        initSchemaTable();
    }

    @Override
    public void reinitialize() {
        initSchemaTable();
    }

    private static void initSchemaTable() {
        // The ID column is declared by name only, while the account ID (default
        // PersistentObject.integer0) and the region name (default "", length 64) are also given a
        // type, a default and a false flag.
        schemaTable = new SchemaTable(TABLE_NAME, new SchemaColumn<?>[] {
            new SchemaColumn<Integer>(AMAZONREGIONID),
            new SchemaColumn<Integer>(AMAZONACCOUNTID, Types.INTEGER, PersistentObject.integer0, false),
            new SchemaColumn<String>(REGIONNAME, Types.VARCHAR, "", false, 64) });
    }

    @Override
    public SchemaTable getSchemaTable() {
        return getSchemaTableStatic();
    }

    public static SchemaTable getSchemaTableStatic() {
        // The table is static and shared by all instances; this check rebuilds it if the field is
        // null when read.
        if (schemaTable == null) {
            initSchemaTable();
        }
        return schemaTable;
    }

    /**
     * The ID has a getter but no setter.
     */
    public Integer getAmazonRegionID() {
        return getPropertyAsInteger(AMAZONREGIONID);
    }

    public Integer getAmazonAccountID() {
        return getPropertyAsInteger(AMAZONACCOUNTID);
    }

    public void setAmazonAccountID(Integer amazonAccountID) {
        setProperty(AMAZONACCOUNTID, amazonAccountID);
    }

    public String getRegionName() {
        return getPropertyAsString(REGIONNAME);
    }

    public void setRegionName(String regionName) {
        setProperty(REGIONNAME, regionName);
    }
}

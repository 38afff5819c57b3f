/*
 * Maps the knowngoodhashs table, whose rows hold a 40-byte hash tagged with an AutoTagID, with an
 * index on each of the two columns. calculateHash builds the stored value from two 20-byte inputs,
 * and KnownGoodHashPeer.doPurge removes rows by AutoTagID.
 */
package com.pelsavio.ds.integrity.db;

import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaIndex;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;

public class KnownGoodHash extends TNPersistentObject {
    // Constants
    public static final String TABLE_NAME = "knowngoodhashs";
    
    public static final String KNOWNGOODHASHID = "KnownGoodHashID";
    public static final String HASH = "Hash";
    public static final String AUTOTAGID = "AutoTagID";

    public static final String INDEX_HASH = "knowngoodhashs_hash";
    public static final String INDEX_AUTORULE = "knowngoodhashs_autorule";

    static {
        initSchemaTable();
    }
    /**
     * Assigned by the static block above before this declaration is reached. It carries no
     * initializer, so that value survives, and getSchemaTable rebuilds it if it is ever null.
     */
    private static SchemaTable schemaTable;

    @Override public SchemaTable getSchemaTable() {
        if(schemaTable == null) {
            initSchemaTable();
        }
        return schemaTable;
    }

    @Override public void reinitialize() {
        initSchemaTable();
    }
    
    private static void initSchemaTable() {
        // Hash is a nullable VARBINARY of length 40, exactly the size calculateHash returns.
        // AutoTagID is a non-null integer that defaults to 0, and its index covers the column the
        // purge filters on.
        schemaTable = new SchemaTable(TABLE_NAME,
                new SchemaColumn[] {
                new SchemaColumn(KnownGoodHash.KNOWNGOODHASHID, Types.BIGINT,Long.valueOf(0),false,0,0,0,true,true,false),
                new SchemaColumn(KnownGoodHash.HASH, Types.VARBINARY,null,true,40),
                new SchemaColumn(KnownGoodHash.AUTOTAGID, Types.INTEGER,PersistentObject.integer0,false)
                },
                new SchemaIndex[] {
                new SchemaIndex(INDEX_HASH, false, new SchemaIndex.Column[] {
                    new SchemaIndex.Column(KnownGoodHash.HASH, true)
                }),
                new SchemaIndex(INDEX_AUTORULE, false, new SchemaIndex.Column[] {
                    new SchemaIndex.Column(KnownGoodHash.AUTOTAGID, true)
                })}
        );
    }

    // Get/Sets
    public Long getKnownGoodHashID() {
        return getPropertyAsLong(KNOWNGOODHASHID);
    }

    public void setKnownGoodHashID(Long KnownGoodHashID) {
        setProperty(KNOWNGOODHASHID, KnownGoodHashID);
    }

    public byte[] getHash() {
        return getPropertyAsByteArray(HASH);
    }

    public void setHash(byte[] hash) {
        setProperty(KnownGoodHash.HASH, hash);
    }

    public Integer getAutoTagID() {
        return getPropertyAsInteger(AUTOTAGID);
    }

    public void setAutoTagID(Integer autoTagID) {
        setProperty(AUTOTAGID, autoTagID);
    }
    
    /**
     * Concatenates the inputs rather than combining them: bytes 0-19 come from hashA and bytes
     * 20-39 from hashB. For A=[a0..a19] and B=[b0..b19] the result is [a0..a19,b0..b19], with
     * temp[20]=b0, so swapping the arguments changes the result. A null argument fails with a
     * NullPointerException at the length check, and any length other than 20 throws the checked
     * Exception.
     */
    public static byte[] calculateHash(byte[] hashA, byte[] hashB) throws Exception {
        if(hashA.length!=20 || hashB.length!=20) {
            throw new Exception("Byte arrays must both be 20 bytes (160 bits)");
        }
        byte[] temp = new byte[40];
        for(int ii=0;ii<20;ii++) {
            temp[ii] = hashA[ii];
            temp[ii+20] = hashB[ii];
        }
        return temp;
    }
}

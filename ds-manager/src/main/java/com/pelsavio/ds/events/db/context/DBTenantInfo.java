/*
 * Builds a stand-alone ITenantInfo that opens a context on an event database by its id alone, with
 * no DSM tenant behind it: the ID is derived from the database id string, the GUID is empty, the
 * name is fixed, and the properties are the database properties given by the caller. Equality and
 * hashing go by ID only.
 */
package com.pelsavio.ds.events.db.context;

import com.dranotix.persistence1.ITenantInfo;
import com.dranotix.persistence1.Persistence1Interface;
import com.pelsavio.ds.crypto.SelectiveEncryptionProperties;

import java.sql.SQLException;

public class DBTenantInfo implements ITenantInfo {

    private static final long serialVersionUID = -6607499120389749364L;

    private Integer id;
    private SelectiveEncryptionProperties dbprops;
    
    DBTenantInfo(String dbid, SelectiveEncryptionProperties dbprops) {
        if (dbid == null || dbprops == null) {
            throw new IllegalArgumentException("null db id or db properties parameter");
        }
        // The tenant id is a negative number derived from the database id.
        this.id = -Math.abs(dbid.hashCode());
        this.dbprops = dbprops;
    }

    @Override
    public boolean isT0() {
        return false;
    }

    @Override
    public Integer getID() {
        return id;
    }

    @Override
    public String getTenantGUID() {
        return "";
    }

    @Override
    public String getTenantName() {
        return "event db bootstrap";
    }

    @Override
    public SelectiveEncryptionProperties getProperties() throws SQLException {
        return dbprops;
    }

    @Override
    public Persistence1Interface.DatabaseType getDatabaseType() {
        // The database.type property must name an enum constant exactly, or valueOf throws.
        return Persistence1Interface.DatabaseType.valueOf(dbprops.getProperty("database.type"));
    }
    
    @Override
    public String toString()
    {
        return "TID:" + getID() + "|TNAME:" + getTenantName();
    }
    
    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof ITenantInfo)
        {
            // Any ITenantInfo with the same ID counts as equal, including other implementations.
            return getID().equals(((ITenantInfo) obj).getID());
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        return getID().hashCode();
    }

}

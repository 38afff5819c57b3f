/*
 * Combines a DSM tenant's identity with the connection properties of the event database that holds
 * its events. The ID, GUID, name and T0 flag come from the DSM tenant info, while the properties
 * and database type come from the event database properties. Two instances are equal only when
 * they share the tenant ID and the same database id, name, user and password, so the same tenant
 * pointing at different storage settings compares unequal.
 */
package com.pelsavio.ds.events.db.context;

import com.dranotix.persistence1.ITenantInfo;
import com.dranotix.persistence1.Persistence1Interface;
import com.pelsavio.ds.crypto.SelectiveEncryptionProperties;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class EventTenantInfo implements ITenantInfo {

    /**
     * The property key under which the event database id is kept in dbprops.
     */
    public static final String DBID_KEY = "event.dbid";
    private static final long serialVersionUID = -6607499120389749364L;

    private ITenantInfo dsmInfo;
    private SelectiveEncryptionProperties dbprops;
    
    /**
     * Package-private, so only classes in this package build instances; both arguments are
     * required.
     */
    EventTenantInfo(ITenantInfo dsmInfo, SelectiveEncryptionProperties dbprops) {
        if (dsmInfo == null || dbprops == null) {
            throw new IllegalArgumentException("null dsm tenant info or db properties parameter");
        }
        this.dsmInfo = dsmInfo;
        this.dbprops = dbprops;
    }

    @Override
    public boolean isT0() {
        return dsmInfo.isT0();
    }

    @Override
    public Integer getID() {
        return dsmInfo.getID();
    }

    @Override
    public String getTenantGUID() {
        return dsmInfo.getTenantGUID();
    }

    @Override
    public String getTenantName() {
        return dsmInfo.getTenantName();
    }

    @Override
    public SelectiveEncryptionProperties getProperties() throws SQLException {
        return dbprops;
    }

    @Override
    public Persistence1Interface.DatabaseType getDatabaseType() {
        return Persistence1Interface.DatabaseType.valueOf(dbprops.getProperty("database.type"));
    }
    
    @Override
    public String toString()
    {
        return "TID:" + getID() + "|TNAME:" + getTenantName();
    }
    
    /**
     * Compares event tenant info objects for equality in terms of
     * getID() and select important properties.
     */
    @Override
    public boolean equals(Object other)
    {
        if (other == null)
        {
            return false;
        }
        if (!(other instanceof EventTenantInfo))
        {
            return false;
        }
        if (this == other)
        {
            return true;
        }

        EventTenantInfo o = (EventTenantInfo) other;

        if (getID() == null && o.getID() != null)
        {
            return false;
        }

        if (!Objects.equals(getID(), o.getID())) {
            return false;
        }

        // The keys come from this object's database.type and are looked up in both objects;
        // StringUtils.equals treats two nulls as equal.
        for (String key : getUniquePropertyKeys()) {
            if (!StringUtils.equals(dbprops.getProperty(key), o.dbprops.getProperty(key))) {
                return false;
            }
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        // Hashes the same ID and property values that equals compares, which keeps hashCode
        // consistent with equals.
        return Objects.hash(getID(),
                            getUniquePropertyKeys().stream()
                                                    .map(p->dbprops.getProperty(p))
                                                    .collect(Collectors.toList()));
    }

    private List<String> getUniquePropertyKeys()
    {
        List<String> keys = new ArrayList<>();
        keys.add(DBID_KEY);
        keys.add("database.name");
        // Example: with database.type T, the keys are event.dbid, database.name, database.T.user
        // and database.T.password.
        String type = dbprops.getProperty("database.type");
        keys.add("database." + type + ".user");
        keys.add("database." + type + ".password");
        return keys;
    }
}

/*
 * Maps one row of the hostintegrityrules table, a bridge linking a host to an integrity rule, to a
 * persistent object. A static SchemaTable built at class load declares the ID column and two
 * integer foreign keys. Deleting a host cascades to its rows here, while the rule key is declared
 * with no action. The constructor marks the object as a bridge from rule to host, and the
 * IHostBridge methods expose the rule ID as the bridged object ID.
 */
package com.pelsavio.ds.integrity.db;

import com.dranotix.manager.core.db.IHostBridge;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;

/**
 * The PersistentObject for the HostIntegrityRules table
 * 
 */
public class HostIntegrityRule extends TNPersistentObject implements IHostBridge {
    public static final String TABLE_NAME = "hostintegrityrules";
    public static final String HOSTINTEGRITYRULEID = "HostIntegrityRuleID";
    public static final String HOSTID = "HostID";
    public static final String INTEGRITYRULEID = "IntegrityRuleID";


    private static SchemaTable schemaTable;
    static {
        initSchemaTable();
    }

    /**
     * Unlike Entity, there is no static accessor. The null check rebuilds the shared table if it
     * is ever unset.
     */
    public SchemaTable getSchemaTable() {
        if (schemaTable == null) {
            initSchemaTable();
        }
        return schemaTable;
    }


    /**
     * 
     * Wipe out all cached schema information and reload it.
     * 
     */
    public void reinitialize() {
        // Replaces the static table used by all instances with one built from the same
        // definitions.
        initSchemaTable();
    }
    
    
    private static void initSchemaTable() {
        // The ID column is declared by name alone, while both foreign-key columns are INTEGER with
        // integer0 as the default.
        schemaTable = new SchemaTable(TABLE_NAME, new SchemaColumn[] {
                new SchemaColumn(HOSTINTEGRITYRULEID),
                new SchemaColumn(HOSTID, Types.INTEGER, PersistentObject.integer0, false).foreignKey(
                                "hosts", HOSTID, SchemaColumn.CASCADE),
                new SchemaColumn(INTEGRITYRULEID, Types.INTEGER, PersistentObject.integer0, false).foreignKey(
                                "integrityrules", INTEGRITYRULEID, SchemaColumn.NO_ACTION)});
    }
    
    // Constructor
    public HostIntegrityRule() {
        super();
        // These are inherited bridge fields: bridgeFrom names the rule side and bridgeTo the host
        // side, each as a resource key.
        bridge = true;
        bridgeFrom = "all.databaseObjectNames.integrityRule";
        bridgeTo = "all.databaseObjectNames.host";
        friendlyNameResourceKey = "all.databaseObjectNames.hostIntegrityRule";
    }

    /**
     * Get hostIntegrityRuleId
     * 
     * @return hostIntegrityRuleId as a Integer
     */
    public Integer getHostIntegrityRuleID() {
        return getPropertyAsInteger(HOSTINTEGRITYRULEID);
    }

    /**
     * Set hostIntegrityRuleId
     * 
     * @param id
     *            Integer
     */
    public void setHostIntegrityRuleID(Integer id) {
        setProperty(HOSTINTEGRITYRULEID, id);
    }


    // Accessors for base class xxxID fields
    /**
     * @return Returns the hostId.
     */
    public Integer getHostID() {
        return getPropertyAsInteger(HOSTID);
    }

    /**
     * @param id
     *            The hostId to set.
     */
    public void setHostID(Integer id) {
        setProperty(HOSTID, id);
    }

    /**
     * @return Returns the integrityRuleId.
     */
    public Integer getIntegrityRuleID() {
        return getPropertyAsInteger(INTEGRITYRULEID);
    }

    /**
     * @param id
     *            The integrityRuleId to set.
     */
    public void setIntegrityRuleID(Integer id) {
        setProperty(INTEGRITYRULEID, id);
    }

    // Methods required by IHostBridge interface
    public Integer getObjectID() {
        // Code that works through IHostBridge reads and writes the integrity rule ID through these
        // two methods; the host side is reached through getHostID and setHostID.
        return getIntegrityRuleID();
    }

    public void setObjectID(Integer id) {
        setIntegrityRuleID(id);
    }


}

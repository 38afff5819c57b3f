/*
 * Maps rows of the sslhostconfigurationhostinterfaces table, each linking one SSL host
 * configuration id to one host interface id. A static schema table gives the persistence layer the
 * columns, a foreign key to hostinterfaces and an index on the configuration id. It is built when
 * the class loads and built again by reinitialize, or by getSchemaTable when it is null. Getters
 * and setters read and write those columns as named properties. The joined host interface is read
 * from a property named after the hostinterfaces table.
 */
package com.pelsavio.ds.network.db;

import com.dranotix.manager.core.db.HostInterface;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaIndex;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;

public class SSLHostConfigurationHostInterface extends TNPersistentObject {

    public static String TABLE_NAME = "sslhostconfigurationhostinterfaces";
    public static String SSLHOSTCONFIGURATIONHOSTINTERFACEID = "SSLHostConfigurationHostInterfaceID";
    public static final String HOSTINTERFACEID = "HostInterfaceID";
    public static final String SSLHOSTCONFIGURATIONID = "SSLHostConfigurationID";
    public static String INDEX_SSLHOSTCONFIGURATIONID = "sslhostconfigurationhostinterfaces_sslhostconfigurationid";
    /**
     * Shared by every instance, so calling reinitialize on any one instance replaces the schema
     * for all of them.
     */
    private static SchemaTable schemaTable;

    static {
        initSchemaTable();
    }

    @Override
    public SchemaTable getSchemaTable() {
        if (schemaTable == null) {
        	initSchemaTable();
        }
        return (schemaTable);
    }

    public void reinitialize() {
        initSchemaTable();
    }

    private static void initSchemaTable() {
        // The primary key column is given by name only. Both link columns are non-null integers
        // defaulting to PersistentObject.integer0. The host interface column carries a foreign key
        // to hostinterfaces declared with CASCADE. The single index covers only
        // SSLHOSTCONFIGURATIONID, which suits lookups of all interfaces for one configuration.
        schemaTable = new SchemaTable(SSLHostConfigurationHostInterface.TABLE_NAME, new SchemaColumn[] {
                new SchemaColumn(SSLHOSTCONFIGURATIONHOSTINTERFACEID),
                new SchemaColumn(SSLHOSTCONFIGURATIONID, Types.INTEGER, PersistentObject.integer0, false),
                new SchemaColumn(HOSTINTERFACEID, Types.INTEGER, PersistentObject.integer0, false)
                        .foreignKey(
                                "hostinterfaces", HOSTINTERFACEID, SchemaColumn.CASCADE),
                }, new SchemaIndex[] { new SchemaIndex(SSLHostConfigurationHostInterface.INDEX_SSLHOSTCONFIGURATIONID, false,
                        new SchemaIndex.Column[] { new SchemaIndex.Column(SSLHOSTCONFIGURATIONID, true), }) });
    }

    public Integer getSSLHostConfigurationHostInterfaceID() {
        return getPropertyAsInteger(SSLHOSTCONFIGURATIONHOSTINTERFACEID);
    }

    public void setSSLHostConfigurationHostInterfaceID(Integer id) {
        setProperty(SSLHOSTCONFIGURATIONHOSTINTERFACEID, id);
    }

    public Integer getSSLHostConfigurationID() {
        return getPropertyAsInteger(SSLHOSTCONFIGURATIONID);
    }

    public void setSSLHostConfigurationID(Integer id) {
        setProperty(SSLHOSTCONFIGURATIONID, id);
    }

    public Integer getHostInterfaceID() {
        return getPropertyAsInteger(HOSTINTERFACEID);
    }

    public void setHostInterfaceID(Integer id) {
        setProperty(HOSTINTERFACEID, id);
    }

    /**
     * Returns null in two cases: no host interface id is set, or no joined row was loaded under
     * the hostinterfaces property. A null result therefore does not tell the caller which case
     * applied.
     */
    public HostInterface getAutoJoinedHostInterface() {
        if (getHostInterfaceID() == null) {
            return null;
        }
        if (this.containsProperty("hostinterfaces")) {
            return ((HostInterface) this.getProperty("hostinterfaces"));
        }
        return null;
    }

}

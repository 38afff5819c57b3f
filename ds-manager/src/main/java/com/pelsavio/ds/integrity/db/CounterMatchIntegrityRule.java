/*
 * Maps one row of the counter-match table, which ties a host ID to an integrity rule ID, and
 * implements ICounterMatch. The column layout sits in a static SchemaTable that is built when the
 * class loads and rebuilt when the field is null or reinitialize is called. Getters and setters
 * read and write properties under the column-name constants.
 */
package com.pelsavio.ds.integrity.db;

import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.platform.objects.alerts.ICounterMatch;

public class CounterMatchIntegrityRule extends TNPersistentObject implements ICounterMatch {

    public static final String TABLE_NAME = "countermatchintegrityrules";
    public static final String COUNTERMATCHINTEGRITYRULEID = "CounterMatchIntegrityRuleID";
    public static final String HOSTID = "HostID";
    public static final String INTEGRITYRULEID = "IntegrityRuleID";
    
    /**
     * Shared by every instance; each initSchemaTable call replaces it with a new object.
     */
    private static SchemaTable schemaTable;
    
    static {
		initSchemaTable();
	}

    public SchemaTable getSchemaTable() {
		// The static block normally sets the field already; this check rebuilds the schema only if
		// it is still null.
		if (schemaTable == null) {
			initSchemaTable();
		}
		return schemaTable;
	}

	public void reinitialize() {
		initSchemaTable();
	}
	
	private static void initSchemaTable() {
		// The ID column is declared by name alone. HostID references hosts.HostID and defaults to
		// zero, while IntegrityRuleID references integrityrules.IntegrityRuleID with no default;
		// both foreign keys are marked CASCADE.
		schemaTable = new SchemaTable(TABLE_NAME,
        new SchemaColumn[]{
            new SchemaColumn(COUNTERMATCHINTEGRITYRULEID),
            new SchemaColumn(HOSTID, Types.INTEGER, PersistentObject.integer0, false).foreignKey("hosts", HOSTID, SchemaColumn.CASCADE),
            new SchemaColumn(INTEGRITYRULEID, Types.INTEGER, null, false).foreignKey("integrityrules", INTEGRITYRULEID, SchemaColumn.CASCADE)
        });
	}
    
    public Integer getCounterMatchIntegrityRuleID() {
        return getPropertyAsInteger(COUNTERMATCHINTEGRITYRULEID);
    }

    public void setCounterMatchIntegrityRuleID(Integer counterMatchIntegrityRuleID) {
        setProperty(COUNTERMATCHINTEGRITYRULEID, counterMatchIntegrityRuleID);
    }

    public Integer getHostID() {
        return getPropertyAsInteger(HOSTID);
    }

    public void setHostID(Integer hostID) {
        setProperty(HOSTID, hostID);
    }

    public Integer getIntegrityRuleID() {
        return getPropertyAsInteger(INTEGRITYRULEID);
    }

    public void setIntegrityRuleID(Integer integrityRuleID) {
        setProperty(INTEGRITYRULEID, integrityRuleID);
    }
}

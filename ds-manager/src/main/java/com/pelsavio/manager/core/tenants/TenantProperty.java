/*
 * Maps one row of the tenantproperties table: a tenant ID, a name and a value, plus the row's own
 * integer ID. The column layout lives in one static SchemaTable shared by all instances. It is
 * built when the class loads and rebuilt by reinitialize(). The accessors read and write through
 * the column-name constants, so those constants must stay equal to the names used in that table.
 */
package com.pelsavio.manager.core.tenants;

import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaIndex;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.T0PersistentObject;
import com.dranotix.persistence1.Types;

/**
 * One named value kept for a tenant in the primary tenant's database, such as where the tenant's
 * events are stored ("events.storage.name", ...).
 */
public class TenantProperty extends T0PersistentObject {

    public static final String TABLE_NAME = "tenantproperties";
    public static final String TENANTPROPERTYID = "TenantPropertyID";
    public static final String TENANTID = "TenantID";
    public static final String NAME = "Name";
    public static final String VALUE = "Value";
    public static final String INDEX_TENANT_NAME = "tenantproperties_tenant_name";

    /**
     * Shared by every instance. getSchemaTableStatic() rebuilds it if it is ever null.
     */
    private static SchemaTable schemaTable;

    static {
        initSchemaTable();
    }

    @Override
    public void reinitialize() {
        initSchemaTable();
    }

    private static void initSchemaTable() {
        // Four columns and one index over TenantID then Name. That is the pair TenantService
        // selects by when it sets a property, and it updates only the first match.
        schemaTable = new SchemaTable(TABLE_NAME,
            new SchemaColumn<?>[]{
                new SchemaColumn<Integer>(TENANTPROPERTYID, Types.INTEGER, PersistentObject.integer0, false, 0, 0, 0, true, true, false),
                new SchemaColumn<Integer>(TENANTID, Types.INTEGER, PersistentObject.integer0, false),
                new SchemaColumn<String>(NAME, Types.VARCHAR, "", false, 254),
                new SchemaColumn<String>(VALUE, Types.VARCHAR, null, true, 2000)
            },
            new SchemaIndex[]{
                new SchemaIndex(INDEX_TENANT_NAME, true,
                    new SchemaIndex.Column[]{
                        new SchemaIndex.Column(TENANTID, true),
                        new SchemaIndex.Column(NAME, true)
                    })
            });
    }

    @Override
    public SchemaTable getSchemaTable() {
        return getSchemaTableStatic();
    }

    /**
     * Rebuilds the table when it is null, so this method never returns null.
     */
    public static SchemaTable getSchemaTableStatic() {
        if (schemaTable == null) {
            initSchemaTable();
        }
        return schemaTable;
    }

    public Integer getTenantID() {
        return getPropertyAsInteger(TENANTID);
    }

    public void setTenantID(Integer tenantID) {
        setProperty(TENANTID, tenantID);
    }

    public String getName() {
        return getPropertyAsString(NAME);
    }

    public void setName(String name) {
        setProperty(NAME, name);
    }

    public String getValue() {
        return getPropertyAsString(VALUE);
    }

    public void setValue(String value) {
        setProperty(VALUE, value);
    }
}

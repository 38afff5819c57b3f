/*
 * Persistent record of one feature's on/off state for one tenant, held in tenantfeaturestates by
 * tenant ID and feature name. Its schema sits in a shared static field returned by every instance.
 * The State column holds an integer code, and the nested FeatureState enum converts between that
 * code and DISABLED or ENABLED in both directions.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.T0PersistentObject;
import com.dranotix.persistence1.Types;

/**
 * Whether a feature is on or off for a tenant (the primary tenant's choice per tenant).
 */
public class TenantFeatureState extends T0PersistentObject
{
    public static final String TABLE_NAME = "tenantfeaturestates";
    public static final String TENANTFEATURESTATEID = "TenantFeatureStateID";
    public static final String TENANTID = "TenantID";
    public static final String FEATURENAME = "FeatureName";
    public static final String STATE = "State";

    /**
     * Shared by all instances: built when the class loads, rebuilt if found null, and replaced for
     * every instance by reinitialize.
     */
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
        // TenantID references tenants.TenantID with the cascade option. State defaults to 0, which
        // FeatureState reads as DISABLED, so a row saved without a state counts as off.
        schemaTable = new SchemaTable(TABLE_NAME,
            new SchemaColumn[] {
            new SchemaColumn(TENANTFEATURESTATEID),
            new SchemaColumn(TENANTID, Types.INTEGER, PersistentObject.integer0, false).foreignKey("tenants", "TenantID", SchemaColumn.CASCADE),
            new SchemaColumn(FEATURENAME, Types.VARCHAR, "", false, 254),
            new SchemaColumn(STATE, Types.INTEGER, 0, false) });
    }

    public TenantFeatureState()
    {
        this.friendlyNameResourceKey = "all.databaseObjectNames.tenantFeatureState";
    }

    public Integer getTenantFeatureStateID()
    {
        return getPropertyAsInteger(TENANTFEATURESTATEID);
    }

    public void setTenantFeatureStateID(Integer tenantFeatureStateID)
    {
        setProperty(TENANTFEATURESTATEID, tenantFeatureStateID);
    }

    public Integer getTenantID()
    {
        return getPropertyAsInteger(TENANTID);
    }

    public void setTenantID(Integer tenantID)
    {
        setProperty(TENANTID, tenantID);
    }

    public String getFeatureName()
    {
        return getPropertyAsString(FEATURENAME);
    }

    public void setFeatureName(String featureName)
    {
        setProperty(FEATURENAME, featureName);
    }

    public Integer getState()
    {
        // Returns the raw code; getStateAsFeatureState gives the enum.
        return getPropertyAsInteger(STATE);
    }

    public void setState(Integer state)
    {
        setProperty(STATE, state);
    }


    /**
     * A feature's state for a tenant.
     */
    public enum FeatureState
    {
        DISABLED(0),
        ENABLED(1);

        /**
         * The value stored in the State column: DISABLED is 0 and ENABLED is 1.
         */
        private final int code;

        FeatureState(int code)
        {
            this.code = code;
        }

        public int getCode()
        {
            return code;
        }

        public static FeatureState fromCode(Integer code)
        {
            // Only exactly 1 gives ENABLED; null, 0 and any other code, such as 2 or -1, give
            // DISABLED.
            return code != null && code.intValue() == ENABLED.code ? ENABLED : DISABLED;
        }
    }

    public FeatureState getStateAsFeatureState()
    {
        // Never returns null, since fromCode falls back to DISABLED.
        return FeatureState.fromCode(getState());
    }

    public void setState(FeatureState state)
    {
        // Stores the enum's code, or null when given null; setState(Integer) writes a raw code to
        // the same column.
        setProperty(STATE, state == null ? null : state.getCode());
    }
}

/*
 * Maps one row of the alert2loginspectionrules table, which links an alert record to a log
 * inspection rule, and exposes that pair through IDatabaseAlertLink. The column layout is held in
 * one static SchemaTable shared by every instance. The static initializer builds it when the class
 * loads, getSchemaTable rebuilds it if it is null, and reinitialize replaces it. Getters and
 * setters read and write the row's properties by the column-name constants.
 */
package com.pelsavio.ds.loginspection.db;

import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.platform.api.DatabaseManager;
import com.pelsavio.ds.platform.objects.alerts.IDatabaseAlertLink;

public class Alert2LogInspectionRule extends TNPersistentObject implements IDatabaseAlertLink {


    // TABLE_NAME
    public static final String TABLE_NAME = "alert2loginspectionrules";


    // Column Name Static Strings
    public static final String ALERT2LOGINSPECTIONRULEID = "Alert2LogInspectionRuleID";
    public static final String LOGINSPECTIONRULEID = "LogInspectionRuleID";
    /**
     * getAlert2ID reads the property under this name, while the schema's alert column itself comes
     * from DatabaseManager.getAlert2ForeignKeyColumn rather than from this constant.
     */
    public static final String ALERT2ID = "Alert2ID";

    // Schema Instance
    private static SchemaTable schemaTable = null;

    static {
        initSchemaTable();
    }

    /**
     * getSchemaTable
     *
     * @return initialized SchemaTable instance
     */
    public SchemaTable getSchemaTable() {
        if (schemaTable == null) {
            initSchemaTable();
        }
        return schemaTable;
    }

    /**
     * reinitialize() - rebuilds the schema table.
     */
    public void reinitialize() {
        // Replaces the shared static table, so the rebuilt schema is seen by every instance, not
        // only this one.
        initSchemaTable();
    }

    // initSchemaTable()
    private static void initSchemaTable() {
        // The rule id column is a non-null integer declared as a foreign key to
        // loginspectionrules.LogInspectionRuleID with the CASCADE option.
        schemaTable = new SchemaTable(
                TABLE_NAME, // Name
                new SchemaColumn[] // Columns
                        {
                                new SchemaColumn(ALERT2LOGINSPECTIONRULEID),
                                DatabaseManager.getAlert2ForeignKeyColumn(true),
                                new SchemaColumn(LOGINSPECTIONRULEID, Types.INTEGER, null, false)
                                        .foreignKey("loginspectionrules", "LogInspectionRuleID", SchemaColumn.CASCADE),
                        }
        );
    }

    // Property Access

    public Integer getAlert2LogInspectionRuleID() {
        return getPropertyAsInteger(ALERT2LOGINSPECTIONRULEID);
    }

    public void setAlert2LogInspectionRuleID(Integer alert2LogInspectionRuleID) {
        setProperty(ALERT2LOGINSPECTIONRULEID, alert2LogInspectionRuleID);
    }

    @Override
    public Integer getAlert2ID() {
        return getPropertyAsInteger(ALERT2ID);
    }

    public void setAlert2ID(Integer alert2ID) {
        setProperty(ALERT2ID, alert2ID);
    }


    public Integer getLogInspectionRuleID() {
        return getPropertyAsInteger(LOGINSPECTIONRULEID);
    }

    public void setLogInspectionRuleID(Integer logInspectionRuleID) {
        setProperty(LOGINSPECTIONRULEID, logInspectionRuleID);
    }

    @Override
    public Integer getLinkedToID() {
        // The link target reported to alert code through IDatabaseAlertLink is the log inspection
        // rule id.
        return getLogInspectionRuleID();
    }

}

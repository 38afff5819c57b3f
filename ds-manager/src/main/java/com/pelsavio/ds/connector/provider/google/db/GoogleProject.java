/*
 * Maps one Google project record to the "googleprojects" table, with five columns and a single
 * index on ProjectID. The column constants feed initSchemaTable, which builds the one SchemaTable
 * shared by every instance. That table is built when the class loads, rebuilt by reinitialize, and
 * rebuilt by getSchemaTableStatic if it is null. Each getter and setter reads or writes its value
 * through getProperty or setProperty, keyed by the matching column constant. Three getters carry
 * @ConnectorProperty, and only ProjectID is flagged as the domain-specific ID.
 */
package com.pelsavio.ds.connector.provider.google.db;

import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaIndex;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.connector.common.annotation.ConnectorProperty;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GoogleProject extends TNPersistentObject {
    protected static final Log log = LogFactory.getLog(GoogleProject.class);
    public static final String TABLE_NAME = "googleprojects";
    /**
     * Static, so all instances share it. Each call to initSchemaTable replaces it with a new
     * object.
     */
    private static SchemaTable schemaTable;

    //GoogleProjectID
    public static final String GOOGLEPROJECTID = "GoogleProjectID";
    /**
     * Only a name is passed here, while every other column also passes a type and further
     * arguments.
     */
    public static final SchemaColumn<Integer> GOOGLEPROJECTID_COLUMN = new SchemaColumn(GOOGLEPROJECTID);

    //ProjectID
    public static final String PROJECTID = "ProjectID";
    public static final SchemaColumn<String> PROJECTID_COLUMN = new SchemaColumn(PROJECTID, Types.VARCHAR, null, false, 128);

    //ProjectNumber
    public static final String PROJECTNUMBER = "ProjectNumber";
    public static final SchemaColumn<Long> PROJECTNUMBER_COLUMN = new SchemaColumn(PROJECTNUMBER, Types.BIGINT, null, false);

    //ProjectName
    public static final String PROJECTNAME = "ProjectName";
    public static final SchemaColumn<String> PROJECTNAME_COLUMN = new SchemaColumn(PROJECTNAME, Types.VARCHAR, "", true, 128);

    //GoogleConnectorID
    public static final String GOOGLECONNECTORID = "GoogleConnectorID";
    /**
     * Points each row at GoogleConnectorID in the googleconnectors table, with
     * SchemaColumn.NO_ACTION as the referential action.
     */
    public static final SchemaColumn<Integer> GOOGLECONNECTORID_COLUMN = new SchemaColumn(GOOGLECONNECTORID, Types.INTEGER, integer0, false).foreignKey("googleconnectors", "GoogleConnectorID", SchemaColumn.NO_ACTION);

    //Index keys
    public static final String INDEX_PROJECTID = "googleprojects_projectid";

    static {
        initSchemaTable();
    }

    @Override
    public void reinitialize() {
        // Replaces the shared static table, so the change reaches every GoogleProject, not only
        // this one.
        initSchemaTable();
    }

    @Override
    public SchemaTable getSchemaTable() {
        return getSchemaTableStatic();
    }

    public static SchemaTable getSchemaTableStatic() {
        // Normally already set by the static block. This check rebuilds the table only if it is
        // null.
        if (schemaTable == null) {
            initSchemaTable();
        }
        return schemaTable;
    }

    private static void initSchemaTable() {
        // The array order here fixes the order in which the table lists its columns. The index
        // covers only ProjectID, the column that listByProjectIDs filters on.
        schemaTable = new SchemaTable(TABLE_NAME,
                new SchemaColumn[] { GOOGLEPROJECTID_COLUMN, PROJECTID_COLUMN, PROJECTNUMBER_COLUMN, PROJECTNAME_COLUMN, GOOGLECONNECTORID_COLUMN },
                new SchemaIndex[] {
                      new SchemaIndex(INDEX_PROJECTID, false, new SchemaIndex.Column(PROJECTID, true))
                });
    }

   public GoogleProject(){
		super();
    }

    public Integer getGoogleProjectID() {
        return getProperty(GOOGLEPROJECTID_COLUMN);
    }

    public void setGoogleProjectID(Integer googleProjectID){
        setProperty(GOOGLEPROJECTID_COLUMN, googleProjectID);
    }

    /**
     * domainSpecificID=true is set only here, not on the other two annotated getters.
     */
    @ConnectorProperty(domainSpecificID=true)
    public String getProjectID() {
        return getProperty(PROJECTID_COLUMN);
    }

    public void setProjectID(String projectID){
        setProperty(PROJECTID_COLUMN, projectID);
    }

    @ConnectorProperty
    public Long getProjectNumber() {
        return getProperty(PROJECTNUMBER_COLUMN);
    }

    public void setProjectNumber(Long projectNumber){
        setProperty(PROJECTNUMBER_COLUMN, projectNumber);
    }

    @ConnectorProperty
    public String getProjectName() {
        return getProperty(PROJECTNAME_COLUMN);
    }

    public void setProjectName(String projectName){
        setProperty(PROJECTNAME_COLUMN, projectName);
    }

    public Integer getGoogleConnectorID() {
        return getProperty(GOOGLECONNECTORID_COLUMN);
    }

    public void setGoogleConnectorID(Integer googleConnectorID) {
        setProperty(GOOGLECONNECTORID_COLUMN, googleConnectorID);
    }
}

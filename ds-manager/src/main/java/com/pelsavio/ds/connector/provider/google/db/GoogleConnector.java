/*
 * Persistent row object for the googleconnectors table. It holds an integer ID, a Name, and the
 * string fields ServiceAccount, ProjectID, ClientEmail and PrivateKeyID. The columns are static
 * SchemaColumn constants collected into one static SchemaTable when the class loads, and that
 * table is rebuilt on demand if it is null. Unlike the column-keyed accessors of the tag class,
 * these getters and setters address properties by column-name string and read through
 * getPropertyAsString and getPropertyAsInteger.
 */
package com.pelsavio.ds.connector.provider.google.db;

import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GoogleConnector extends TNPersistentObject {
    protected static final Log log = LogFactory.getLog(GoogleConnector.class);
    
    public static final String TABLE_NAME = "googleconnectors";
    
    //columns
    private static SchemaTable schemaTable;
    
    public static final String GOOGLECONNECTORID = "GoogleConnectorID";
    /**
     * Built with the name-only constructor, unlike the other columns here, which pass an explicit
     * type, default and flags.
     */
    public static final SchemaColumn<Integer> GOOGLECONNECTORID_COLUMN = new SchemaColumn<Integer>(GOOGLECONNECTORID);
    public static final String NAME = "Name";
    /**
     * Name is limited to 254 characters and defaults to the empty string.
     */
    public static final SchemaColumn<String> NAME_COLUMN = new SchemaColumn<String>(NAME, Types.VARCHAR, "", false, 254);
    public static final String SERVICEACCOUNT = "ServiceAccount";
    /**
     * Declared as LONGVARCHAR, the only long-text column in this table; the string columns below
     * are VARCHAR with an empty-string default.
     */
    public static final SchemaColumn<String> SERVICEACCOUNT_COLUMN = new SchemaColumn<String>(SERVICEACCOUNT, Types.LONGVARCHAR, "", false);
    public static final String PROJECTID = "ProjectID";
    public static final SchemaColumn<String> PROJECTID_COLUMN = new SchemaColumn<String>(PROJECTID, Types.VARCHAR, "", false);
    public static final String CLIENTEMAIL = "ClientEmail";
    public static final SchemaColumn<String> CLIENTEMAIL_COLUMN = new SchemaColumn<String>(CLIENTEMAIL, Types.VARCHAR, "", false);
    public static final String PRIVATEKEYID = "PrivateKeyID";
    public static final SchemaColumn<String> PRIVATEKEYID_COLUMN = new SchemaColumn<String>(PRIVATEKEYID, Types.VARCHAR, "", false);
    
    static {
        initSchemaTable();
    }

    public void reinitialize() {
        // Rebuilds the static schema table shared by all instances, not only this object's view of
        // it.
        initSchemaTable();
    }

    public SchemaTable getSchemaTable() {
        return getSchemaTableStatic();
    }

    public static SchemaTable getSchemaTableStatic() {
        // Rebuilds the table first if it is null, so callers never receive null.
        if (schemaTable == null) {
            initSchemaTable();
        }
        return schemaTable;
    }

    private static void initSchemaTable() {
        // A new column constant must also be added to this array before it takes part in the
        // schema table.
        schemaTable = new SchemaTable(TABLE_NAME, new SchemaColumn[] {
                GOOGLECONNECTORID_COLUMN,
                NAME_COLUMN,
                SERVICEACCOUNT_COLUMN,
                PROJECTID_COLUMN,
                CLIENTEMAIL_COLUMN,
                PRIVATEKEYID_COLUMN 
        });
    }

   public String getName() {
       // Looks the property up by the NAME string, the same name that NAME_COLUMN is built from,
       // so the two stay in step only while both use that constant.
       return getPropertyAsString(NAME);
    }

    public void setName(String name) {
        setProperty(NAME, name);
    }

    public Integer getGoogleConnectorID() {
        return getPropertyAsInteger(GOOGLECONNECTORID);
    }

    public void setGoogleConnectorID(Integer googleConnectorID) {
        setProperty(GOOGLECONNECTORID, googleConnectorID);
    }
    
    public String getServiceAccount() {
        return getPropertyAsString(SERVICEACCOUNT);
    }

    public void setServiceAccount(String serviceAccount) {
        setProperty(SERVICEACCOUNT, serviceAccount);
    }
    
    public String getProjectID() {
        return getPropertyAsString(PROJECTID);
    }

    public void setProjectID(String projectID) {
        setProperty(PROJECTID, projectID);
    }
    
    public String getClientEmail() {
        return getPropertyAsString(CLIENTEMAIL);
    }

    public void setClientEmail(String clientEmail) {
        setProperty(CLIENTEMAIL, clientEmail);
    }
    
    public String getPrivateKeyID() {
        return getPropertyAsString(PRIVATEKEYID);
    }

    public void setPrivateKeyID(String privateKeyID) {
        setProperty(PRIVATEKEYID, privateKeyID);
    }
}

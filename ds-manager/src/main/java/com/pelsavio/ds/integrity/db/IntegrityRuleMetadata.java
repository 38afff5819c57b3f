/*
 * Describes one named value attached to an integrity rule, stored as a row whose foreign key
 * points at the owning rule. The column layout is built into a static schema table shared by every
 * instance, and the getters and setters read and write those columns through the base class's
 * named properties. validate accepts a record only when its name is a valid variable name, and
 * isValid turns that check into a boolean. Its ID column is the one IntegrityRuleMetadataOverride
 * rows reference.
 */
package com.pelsavio.ds.integrity.db;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.util.ValidationUtilities;
import com.dranotix.manager.core.db.IMetadata;
import com.dranotix.manager.core.db.IMetadataOverrideable;
import com.dranotix.manager.core.db.VCPersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.platform.objects.PlatformResources;

public class IntegrityRuleMetadata extends VCPersistentObject implements IMetadata, IMetadataOverrideable{

    public static final String TABLE_NAME   = "integrityrulemetadatas";

    public static final String INTEGRITYRULEMETADATAID   = "IntegrityRuleMetadataID";
    public static final String NAME             = "Name";
    private static final String VALUE            = "Value";
    public static final String TBUID = "TBUID";
    public static final String VERSION = "Version";
    public static final String INTEGRITYRULEID = "IntegrityRuleID";
    public static final String USEREDITABLE = "UserEditable";
    
    /**
     * Shared by all instances: the static block fills it at class load, getSchemaTable rebuilds it
     * if it is ever null, and reinitialize replaces it for every instance at once.
     */
    private static SchemaTable schemaTable;

    static {
        initSchemaTable();        
    }

    public IntegrityRuleMetadata()
    {
        super();
        friendlyNameResourceKey = "all.databaseObjectNames.integrityRuleMetadata";
    }

    public SchemaTable getSchemaTable()
    {
        if (schemaTable == null)
        {
            initSchemaTable();
        }

        return schemaTable;
    }
    
    public void reinitialize() {
        initSchemaTable();
    }

     /**
     *  This method specifies the columns and types for this object.
     */
    private static void initSchemaTable()
    {
         // Text columns default to the empty string, with TBUID capped at 254 characters, Version
         // at 32 and Name at 254, and UserEditable defaults to true. IntegrityRuleID has no
         // default and carries a foreign key to integrityrules marked CASCADE.
         schemaTable = new SchemaTable(TABLE_NAME,
                  new SchemaColumn[] {                               
                     new SchemaColumn(INTEGRITYRULEMETADATAID),
                     new SchemaColumn(TBUID, Types.VARCHAR, "", false, 254),
                     new SchemaColumn(VERSION, Types.VARCHAR, "", false, 32),
                     new SchemaColumn(INTEGRITYRULEID, Types.INTEGER, null, true)
                        .foreignKey("integrityrules", "IntegrityRuleID", SchemaColumn.CASCADE),
                     new SchemaColumn(NAME, Types.VARCHAR, "", false, 254),
                     new SchemaColumn(VALUE, Types.LONGVARCHAR, "", false),
                     new SchemaColumn(USEREDITABLE, Types.BOOLEAN, true, false),
                  });
    }
    
    public Integer getIntegrityRuleMetadataID() {
        return getPropertyAsInteger(INTEGRITYRULEMETADATAID);
    }
    

    @Override
    public Integer getObjectID() {
        // Returns this record's own ID, whereas getForObjectID returns the ID of the rule it
        // belongs to.
        return getIntegrityRuleMetadataID();
    }
    
    public void setIntegrityRuleMetadataID(Integer integrityRuleMetadataID) {
        setProperty(INTEGRITYRULEMETADATAID,integrityRuleMetadataID);
    }
    
    public Integer getIntegrityRuleID() {
        return getPropertyAsInteger(INTEGRITYRULEID);
    }
    
    public void setIntegrityRuleID(Integer integrityRuleID) {
        setProperty(INTEGRITYRULEID, integrityRuleID);
    }

    public String getValue() {
        return getPropertyAsString(VALUE);
    }
    
    public void setValue(String v) {
        setProperty(VALUE, v);
    }

    public boolean getUserEditable()
    {
        return getPropertyAsBoolean(USEREDITABLE);
    }

    public void setUserEditable(boolean userEditable)
    {
        setProperty(USEREDITABLE, Boolean.valueOf(userEditable));
    }

    /**
     * Returns the owning rule's ID from the IntegrityRuleID column, which is how the metadata
     * points back to its rule.
     */
    public Integer getForObjectID() {
        return getIntegrityRuleID();
    }    
    
    /**
     * Only the name is checked; Value, TBUID and Version are accepted as they are. A failing name
     * throws with the resource key for the must-be-variable message.
     */
    public void validate() throws ValidationException {
            if (!ValidationUtilities.isValidVariableName(getName()))
                throw new ValidationException(PlatformResources.ERROR_METADATA_NAME_MUST_BE_VARIABLE);
    }

    /**
     * Turns validate into a yes or no, so a record whose name fails the check gives false instead
     * of throwing.
     */
    public boolean isValid() {
        try {
            validate();
            return true;
        } catch (ValidationException e) {
            return false;
        }
    }

    public boolean isAuthoritative() {
        return true;
    }

    public String getWebServiceValue() {
        return "IntegrityRuleMetadata";
    }

    @Override
    public Integer getID() {
        return getIntegrityRuleMetadataID();
    }

    @Override
    public String getIDColumn() {
        return INTEGRITYRULEMETADATAID;
    }

    /**
     * Names the column that ties metadata rows to their rule, for code that looks rows up by rule.
     */
    public String getRuleIDColumn() {
        return INTEGRITYRULEID;
    }

    public String getTableName() {
        return TABLE_NAME;
    }

}

/*
 * Persistent row holding one named metadata value attached to a log inspection rule. It is exposed
 * through IMetadata and IMetadataOverrideable so shared code can read its IDs, owning rule and
 * column names. The schema table is a single static shared by all instances. It is built when the
 * class loads, rebuilt lazily if it is null, and replaced whenever reinitialize is called.
 * LogInspectionRuleMetadataOverride rows can replace the Value per security profile or host.
 */
package com.pelsavio.ds.loginspection.db;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.util.ValidationUtilities;
import com.dranotix.manager.core.db.IMetadata;
import com.dranotix.manager.core.db.IMetadataOverrideable;
import com.dranotix.manager.core.db.VCPersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.platform.objects.PlatformResources;

/**
 * Log Inspection Rule Metadata
 */
public class LogInspectionRuleMetadata extends VCPersistentObject implements IMetadata,
        IMetadataOverrideable
{
    /**
     * DB table for <code>LogInspectionRuleMetadata</code>
     */
    public static final String TABLE_NAME = "loginspectionrulemetadatas";

    /**
     * DB column for the database ID of the Metadata object
     */
    public static final String LOGINSPECTIONRULEMETADATAID = "LogInspectionRuleMetadataID";

    /**
     * DB column for the name of the metadata
     */
    public static final String NAME = "Name";

    /**
     * DB column for the value of the metadata
     */
    private static final String VALUE = "Value";

    /**
     * DB column for tbuid
     */
    public static final String TBUID = "TBUID";

    /**
     * DB column for the version of the metadata
     */
    public static final String VERSION = "Version";

    /**
     * DB column for the LogInspectionRuleID
     */
    public static final String LOGINSPECTIONRULEID = "LogInspectionRuleID";

    /**
     * DB column UserEditable indicates whether or not a user may override this metadata for a
     * profile or host
     */
    public static final String USEREDITABLE = "UserEditable";

    /**
     * The schema table for <code>LogInspectionRuleMetadata</code>
     */
    private static SchemaTable schemaTable;

    /**
     * Builds the schema when the class loads, so it is ready before any instance asks for it.
     */
    static
    {
        initSchemaTable();
    }

    public LogInspectionRuleMetadata()
    {
        super();
        this.friendlyNameResourceKey = "all.databaseObjectNames.logInspectionRuleMetadata";
    }

    public SchemaTable getSchemaTable()
    {
        // Rebuilds the shared table on demand if it has been cleared.
        if (schemaTable == null)
        {
            initSchemaTable();
        }
        return schemaTable;
    }

    /**
     * Replaces the static table, so the change is seen by every instance, not just this one.
     */
    public void reinitialize()
    {
        initSchemaTable();
    }

    private static void initSchemaTable()
    {
        // The LogInspectionRuleID column is a foreign key to loginspectionrules with cascade, and
        // Value uses LONGVARCHAR so long metadata text is not cut to a fixed length.
        schemaTable = new SchemaTable(TABLE_NAME, new SchemaColumn[] {
                new SchemaColumn(LOGINSPECTIONRULEMETADATAID),
                new SchemaColumn(TBUID, Types.VARCHAR, "", false, 254),
                new SchemaColumn(VERSION, Types.VARCHAR, "", false, 32),
                new SchemaColumn(LOGINSPECTIONRULEID, Types.INTEGER, null, true).foreignKey(
                        "loginspectionrules", "LogInspectionRuleID", SchemaColumn.CASCADE),
                new SchemaColumn(NAME, Types.VARCHAR, "", false, 254),
                new SchemaColumn(VALUE, Types.LONGVARCHAR, "", false),
                new SchemaColumn(USEREDITABLE, Types.BOOLEAN, true, false), });
    }

    public Integer getLogInspectionRuleMetadataID()
    {
        return getPropertyAsInteger(LOGINSPECTIONRULEMETADATAID);
    }

    /**
     * getObjectID, getID and getLogInspectionRuleMetadataID all return the same primary key.
     */
    public Integer getObjectID()
    {
        return getLogInspectionRuleMetadataID();
    }

    public void setLogInspectionRuleMetadataID(Integer logInspectionRuleMetadataID)
    {
        setProperty(LOGINSPECTIONRULEMETADATAID, logInspectionRuleMetadataID);
    }

    public Integer getLogInspectionRuleID()
    {
        return getPropertyAsInteger(LOGINSPECTIONRULEID);
    }

    public void setLogInspectionRuleID(Integer logInspectionRuleID)
    {
        setProperty(LOGINSPECTIONRULEID, logInspectionRuleID);
    }

    public String getValue()
    {
        return getPropertyAsString(VALUE);
    }

    public void setValue(String value)
    {
        setProperty(VALUE, value);
    }

    public boolean getUserEditable()
    {
        return getPropertyAsBoolean(USEREDITABLE);
    }

    public void setUserEditable(boolean userEditable)
    {
        setProperty(USEREDITABLE, userEditable);
    }

    /**
     * Returns the owning rule's ID, which links the metadata back to its rule for interface
     * callers.
     */
    public Integer getForObjectID()
    {
        return getLogInspectionRuleID();
        
    }

    /**
     * Only the name is checked; the value, TBUID and version are accepted as they are.
     */
    public void validate() throws ValidationException
    {
        if (!ValidationUtilities.isValidVariableName(getName()))
        {
            throw new ValidationException(PlatformResources.ERROR_METADATA_NAME_MUST_BE_VARIABLE);
        }
    }

    public boolean isValid()
    {
        // Turns a validation failure into false, so callers can test validity without handling the
        // exception.
        boolean result = true;
        try
        {
            validate();
        }
        catch (ValidationException ex)
        {
            result = false;
        }
        return result;
    }

    public boolean isAuthoritative()
    {
        return true;
    }

    public String getWebServiceValue()
    {
        return "LogInspectionRuleMetadata";
    }

    public Integer getID()
    {
        return getLogInspectionRuleMetadataID();
    }

    /**
     * Both column getters return the constants declared above, so interface callers use the same
     * names as the schema.
     */
    public String getIDColumn()
    {
        return LOGINSPECTIONRULEMETADATAID;
    }

    public String getRuleIDColumn()
    {
        return LOGINSPECTIONRULEID;
    }

    public String getTableName()
    {
        return TABLE_NAME;
    }

}

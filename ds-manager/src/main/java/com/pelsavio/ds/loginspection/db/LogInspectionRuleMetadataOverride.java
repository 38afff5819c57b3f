/*
 * Persistent row that replaces the Value of one LogInspectionRuleMetadata for a single security
 * profile or host. The profile, host and metadata columns are cascading foreign keys, so deleting
 * any of those parents removes the override. The IRuleOverride getters expose the overridden ID
 * and the column names. This lets RuleOverrideUtils select and apply overrides from a blank
 * prototype instance. When an override is applied, applyTo copies only the value onto the metadata
 * object.
 */
package com.pelsavio.ds.loginspection.db;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.db.IRuleOverride;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

/**
 * Overrides the value of a {@link LogInspectionRuleMetadata} for a security profile or host.
 */
public class LogInspectionRuleMetadataOverride extends TNPersistentObject implements IRuleOverride<LogInspectionRuleMetadata>
{
    public static String TABLE_NAME = "loginspectionrulemetadataoverrides";
    public static String LOGINSPECTIONRULEMETADATAOVERRIDEID = "LogInspectionRuleMetadataOverrideID";
    public static final String HOSTID = "HostID";
    public static final String SECURITYPROFILEID = "SecurityProfileID";

    public static final String LOGINSPECTIONRULEMETADATAID = "LogInspectionRuleMetadataID";
    /**
     * Same column name as the metadata's private VALUE, so the two tables keep matching value
     * columns.
     */
    private final static String VALUE = "Value";

    private static SchemaTable schemaTable;

    /**
     * Builds the shared schema when the class loads; getSchemaTable rebuilds it if it is null, and
     * reinitialize always replaces it.
     */
    static
    {
        initSchemaTable();
    }

    public LogInspectionRuleMetadataOverride()
    {
        super();
        this.friendlyNameResourceKey = "all.databaseObjectNames.logInspectionRuleMetadataOverride";
    }

    public SchemaTable getSchemaTable()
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
        // Both the SecurityProfileID and HostID columns are present, and each override is expected
        // to use the one that matches its scope.
        schemaTable = new SchemaTable(TABLE_NAME, new SchemaColumn[] {
                new SchemaColumn(LOGINSPECTIONRULEMETADATAOVERRIDEID),
                new SchemaColumn(SECURITYPROFILEID, Types.INTEGER, null, true).foreignKey(
                        "securityprofiles", "SecurityProfileID", SchemaColumn.CASCADE),
                new SchemaColumn(HOSTID, Types.INTEGER, null, true).foreignKey("hosts", "HostID",
                        SchemaColumn.CASCADE),
                new SchemaColumn(LOGINSPECTIONRULEMETADATAID, Types.INTEGER, null, true).foreignKey(
                        LogInspectionRuleMetadata.TABLE_NAME, LogInspectionRuleMetadata.LOGINSPECTIONRULEMETADATAID, SchemaColumn.CASCADE),
                new SchemaColumn(VALUE, Types.LONGVARCHAR, "", false), });

    }

    // Properties

    public Integer getLogInspectionRuleMetadataOverrideID()
    {
        return getPropertyAsInteger(LOGINSPECTIONRULEMETADATAOVERRIDEID);
    }

    public void setLogInspectionRuleMetadataOverrideID(Integer LogInspectionRuleMetadataOverrideID)
    {
        setProperty(LOGINSPECTIONRULEMETADATAOVERRIDEID, LogInspectionRuleMetadataOverrideID);
    }

    public Integer getHostID()
    {
        return getPropertyAsInteger(HOSTID);
    }

    public void setHostID(Integer hostID)
    {
        setProperty(HOSTID, hostID);
    }

    public Integer getSecurityProfileID()
    {
        return getPropertyAsInteger(SECURITYPROFILEID);
    }

    public void setSecurityProfileID(Integer securityProfileID)
    {
        setProperty(SECURITYPROFILEID, securityProfileID);
    }

    public Integer getLogInspectionRuleMetadataID()
    {
        return getPropertyAsInteger(LOGINSPECTIONRULEMETADATAID);
    }

    public void setLogInspectionRuleMetadataID(Integer LogInspectionRuleMetadataID)
    {
        setProperty(LOGINSPECTIONRULEMETADATAID, LogInspectionRuleMetadataID);
    }

    public String getValue()
    {
        return getPropertyAsString(VALUE);
    }

    public void setValue(String value)
    {
        setProperty(VALUE, value);
    }

    /**
     * With nothing to check, isValid below returns true in every case.
     */
    public void validate() throws ValidationException
    {
        // nothing to validate
    }

    public boolean isValid()
    {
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

    /**
     * Only the value is copied; the clone argument has no effect here, and the name and
     * UserEditable fields of the target stay as they are.
     */
    @Override
    public void applyTo(LogInspectionRuleMetadata rule, boolean clone)
    {
        rule.setValue(getValue());
    }

    /**
     * The overridden ID is the metadata row's ID, not the ID of the rule that owns it.
     */
    public Integer getOverriddenID()
    {
        return getLogInspectionRuleMetadataID();
    }

    public String getTableName()
    {
        return TABLE_NAME;
    }

    public String getOverriddenIDColumn()
    {
        return LOGINSPECTIONRULEMETADATAID;
    }

    public String getSecurityProfileIDColumn()
    {
        return SECURITYPROFILEID;
    }

    public String getHostIDColumn()
    {
        return HOSTID;
    }

    /**
     * An instance method so that a blank prototype can run queries for generic override code; it
     * delegates to the peer.
     */
    public List<? extends IRuleOverride<LogInspectionRuleMetadata>> doSelect(Criteria criteria, TNSession session)
        throws SQLException
    {
        return LogInspectionRuleMetadataOverridePeer.doSelect(criteria, session);
    }
}

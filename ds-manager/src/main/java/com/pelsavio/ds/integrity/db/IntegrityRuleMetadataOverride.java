/*
 * Holds a replacement Value for one IntegrityRuleMetadata record, scoped by a host ID and a
 * security profile ID that reference their own tables. The shared static schema table is built at
 * class load in the same way as in the metadata class. applyTo copies the stored value onto a
 * metadata object, and the column-name getters together with doSelect let code that holds only the
 * IRuleOverride interface find and query rows of this table.
 */
package com.pelsavio.ds.integrity.db;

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

public class IntegrityRuleMetadataOverride extends TNPersistentObject implements IRuleOverride<IntegrityRuleMetadata>{


    public static String TABLE_NAME = "integrityrulemetadataoverrides";
    public static String INTEGRITYRULEMETADATAOVERRIDEID = "IntegrityRuleMetadataOverrideID";
    public static final String HOSTID = "HostID";
    public static final String SECURITYPROFILEID = "SecurityProfileID";
    public static final String INTEGRITYRULEMETADATAID = "IntegrityRuleMetadataID";
   
    /**
     * Private like the metadata's own Value column, so callers go through getValue and setValue.
     */
    private static final String VALUE = "Value";

    private static SchemaTable schemaTable;

    static {
        initSchemaTable();
    }

    public IntegrityRuleMetadataOverride()
    {
        super();

        friendlyNameResourceKey = "all.databaseObjectNames.integrityRuleMetadataOverride";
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
         // The metadata foreign key is built from IntegrityRuleMetadata's table and ID constants,
         // so renaming either changes this key too. All three foreign keys are marked CASCADE and
         // have no default.
         schemaTable = new SchemaTable(TABLE_NAME,
                    new SchemaColumn[] {
                        new SchemaColumn(INTEGRITYRULEMETADATAOVERRIDEID),
                        new SchemaColumn(SECURITYPROFILEID, Types.INTEGER, null, true)
                                .foreignKey("securityprofiles", "SecurityProfileID", SchemaColumn.CASCADE),
                        new SchemaColumn(HOSTID, Types.INTEGER, null, true)
                                .foreignKey("hosts", "HostID", SchemaColumn.CASCADE),
                        new SchemaColumn(INTEGRITYRULEMETADATAID, Types.INTEGER, null, true)
                                .foreignKey(IntegrityRuleMetadata.TABLE_NAME, IntegrityRuleMetadata.INTEGRITYRULEMETADATAID, SchemaColumn.CASCADE),
                        new SchemaColumn(VALUE, Types.LONGVARCHAR, "", false)});
    }


    public Integer getIntegrityRuleMetadataOverrideID() {
        return getPropertyAsInteger(INTEGRITYRULEMETADATAOVERRIDEID);
    }

    public void setIntegrityRuleMetadataOverrideID(Integer integrityRuleOverrideID) {
        setProperty(INTEGRITYRULEMETADATAOVERRIDEID,integrityRuleOverrideID);
    }

    public Integer getHostID() {
        return getPropertyAsInteger(HOSTID);
    }

    public void setHostID(Integer hostID) {
        setProperty(HOSTID,hostID);
    }

    public Integer getSecurityProfileID() {
        return getPropertyAsInteger(SECURITYPROFILEID);
    }

    public void setSecurityProfileID(Integer securityProfileID) {
        setProperty(SECURITYPROFILEID, securityProfileID);
    }

    public Integer getIntegrityRuleMetadataID() {
        return getPropertyAsInteger(INTEGRITYRULEMETADATAID);
    }
    
    /**
     * The value given is stored in the IntegrityRuleMetadataID column, which is what
     * getOverriddenID returns.
     */
    public void setIntegrityRuleMetadataID(Integer integrityRuleID) {
        setProperty(INTEGRITYRULEMETADATAID, integrityRuleID);
    }

    public String getValue() {
        return getPropertyAsString(VALUE);
    }

    public void setValue(String value) {
        setProperty(VALUE, value);
    }

    /**
     * Has no checks, so isValid below always returns true.
     */
    public void validate() throws ValidationException {
    }

    public boolean isValid() {
        try {
            validate();
            return true;
        } catch (ValidationException e) {
            return false;
        }
    }

    /**
     * Copies the value whenever called, so an override whose Value is the empty default still
     * replaces the metadata's Value; applyObsoleteLabelling is not read here.
     */
    public void applyTo(IntegrityRuleMetadata rule, boolean applyObsoleteLabelling) {
        rule.setValue(getValue());
    }

    public Integer getOverriddenID() {
        return getIntegrityRuleMetadataID();
    }

    public String getTableName() {
        return TABLE_NAME;
    }

    /**
     * Names the column holding the overridden metadata ID, matching getOverriddenID.
     */
    public String getOverriddenIDColumn() {
        return INTEGRITYRULEMETADATAID;
    }

    public String getSecurityProfileIDColumn() {
        return SECURITYPROFILEID;
    }

    /**
     * Together with the profile column getter, gives the names of the two scope columns a query
     * can filter on.
     */
    public String getHostIDColumn() {
        return HOSTID;
    }

    /**
     * Delegates to IntegrityRuleMetadataOverridePeer, which selects this class's rows for the
     * given criteria.
     */
    public List<? extends IRuleOverride<IntegrityRuleMetadata>> doSelect(Criteria crit, TNSession session) throws SQLException {
        return IntegrityRuleMetadataOverridePeer.doSelect(crit, session);
    }
}

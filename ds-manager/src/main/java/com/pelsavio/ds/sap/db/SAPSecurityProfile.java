/*
 * Holds the SAP state of one policy as a row of the sapsecurityprofiles table, tied to the policy
 * by a unique security profile foreign key, with SAPState defaulting to SAP_STATE_INHERITED. As in
 * SAPHost, the schema lives in a static field shared by all instances and is rebuilt when null or
 * on reinitialize. SAPSecurityProfilePlugin caches an instance on its policy under TABLE_NAME,
 * keeps its SecurityProfileID in step with the policy and saves it with the policy.
 */
package com.pelsavio.ds.sap.db;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.db.SecurityProfileExtension;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.platform.api.DatabaseManager;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.sap.SAPPluginConstants;

/**
 * The SAP part of a policy: its SAP state, -1 when it inherits the state of its parent.
 */
public class SAPSecurityProfile extends SecurityProfileExtension {

    public static final String TABLE_NAME = "sapsecurityprofiles";
    public static final String SAPSECURITYPROFILEID = "SAPSecurityProfileID";
    public static final String SAPSTATE = "SAPState";

    private static SchemaTable schemaTable;

    static {
        initSchemaTable();
    }

    public SchemaTable getSchemaTable() {
        if (schemaTable == null) {
            initSchemaTable();
        }
        return schemaTable;
    }

    public void reinitialize() {
        initSchemaTable();
    }

    private static void initSchemaTable() {
        // One row a policy, so the security profile foreign key is unique.
        schemaTable = new SchemaTable(TABLE_NAME,
            new SchemaColumn[] {
                new SchemaColumn(SAPSECURITYPROFILEID),
                DatabaseManager.getSecurityProfileForeignKeyColumn().uniqueKey(),
                new SchemaColumn(SAPSTATE, Types.INTEGER, Integer.valueOf(SAPPluginConstants.SAP_STATE_INHERITED), false)
            });
    }

    public SAPSecurityProfile() {
        friendlyNameResourceKey = "all.databaseObjectNames.sapSecurityProfile";
    }

    public Integer getSAPSecurityProfileID() {
        return getPropertyAsInteger(SAPSECURITYPROFILEID);
    }

    public void setSAPSecurityProfileID(Integer sapSecurityProfileID) {
        setProperty(SAPSECURITYPROFILEID, sapSecurityProfileID);
    }

    /**
     * saveExtension in SAPSecurityProfilePlugin compares this value with the policy's ID and
     * overwrites it when they differ, so the saved row carries the ID of the policy it is saved
     * with.
     */
    public Integer getSecurityProfileID() {
        return getPropertyAsInteger("SecurityProfileID");
    }

    public void setSecurityProfileID(Integer securityProfileID) {
        setProperty("SecurityProfileID", securityProfileID);
    }

    public int getSAPState() {
        return getPropertyAsInteger(SAPSTATE);
    }

    public void setSAPState(int sapState) {
        setProperty(SAPSTATE, sapState);
    }

    /**
     * The state must be inherited, on or off.
     */
    public void validate(TNSession session) throws ValidationException {
        int state = getSAPState();
        // The three allowed values are not a range: -1, 0 and 2 pass, while 1, which lies between
        // on and off, or 3 fails with the invalidSAPState error.
        if (state != SAPPluginConstants.SAP_STATE_INHERITED && state != SAPPluginConstants.SAP_STATE_ON
                && state != SAPPluginConstants.SAP_STATE_OFF) {
            throw new ValidationException(new Resource(SAPPluginConstants.NAMESPACE, "error.invalidSAPState"));
        }
    }
}

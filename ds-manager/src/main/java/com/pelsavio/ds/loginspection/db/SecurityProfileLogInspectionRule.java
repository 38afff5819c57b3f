/*
 * Bridge row that assigns one log inspection rule to one security profile, with a string TBUID
 * column alongside. Through ISecurityProfileBridge, generic profile code reads the row's own ID as
 * the bridge ID and the rule ID as the object ID. The column layout is held in one static
 * SchemaTable shared by all instances, and reinitialize rebuilds it.
 */
package com.pelsavio.ds.loginspection.db;

import com.dranotix.manager.core.db.ISecurityProfileBridge;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;

public class SecurityProfileLogInspectionRule extends TNPersistentObject implements ISecurityProfileBridge {
    public static String TABLE_NAME = "securityprofileloginspectionrules";

    public static String SECURITYPROFILELOGINSPECTIONRULEID = "SecurityProfileLogInspectionRuleID";
    public static final String TBUID = "TBUID";
    public static final String SECURITYPROFILEID = "SecurityProfileID";
    public static final String LOGINSPECTIONRULEID = "LogInspectionRuleID";

    private static SchemaTable schemaTable = null;

    static {
        initSchemaTable();
    }

    public SchemaTable getSchemaTable() {
        if (schemaTable == null){
            initSchemaTable();
        }
        return schemaTable;
    }
    
    public void reinitialize() {
        initSchemaTable();
    }

    private static void initSchemaTable() {
        schemaTable = new SchemaTable(TABLE_NAME,
                new SchemaColumn[] {
                        new SchemaColumn(SECURITYPROFILELOGINSPECTIONRULEID),
                        new SchemaColumn(TBUID, Types.VARCHAR, "", false, 254),
                        new SchemaColumn( SECURITYPROFILEID, Types.INTEGER, PersistentObject.integer0, false).foreignKey("securityprofiles", "SecurityProfileID", SchemaColumn.CASCADE),
                        new SchemaColumn( LOGINSPECTIONRULEID, Types.INTEGER, PersistentObject.integer0, false).foreignKey("loginspectionrules", "LogInspectionRuleID", SchemaColumn.NO_ACTION)
                    });
    }

    public SecurityProfileLogInspectionRule() {
        // Marks this object as a bridge, with resource keys naming the rule as the from side and
        // the security profile as the to side.
        this.bridge = true;
        this.bridgeFrom = "all.databaseObjectNames.logInspectionRule";
        this.bridgeTo = "all.databaseObjectNames.securityProfile";
        this.friendlyNameResourceKey = "all.databaseObjectNames.securityProfileLogInspectionRule";
    }

    public Integer getSecurityProfileLogInspectionRuleID() {
        return getPropertyAsInteger(SECURITYPROFILELOGINSPECTIONRULEID);
    }

    public void setSecurityProfileLogInspectionRuleID(Integer securityprofileloginspectionruleid) {
        setProperty(SECURITYPROFILELOGINSPECTIONRULEID, securityprofileloginspectionruleid);
    }

    public String getTBUID() {
        return getPropertyAsString(TBUID);
    }

    public void setTBUID(String tbuid) {
        setProperty(TBUID, tbuid);
    }

    public Integer getSecurityProfileID() {
        return getPropertyAsInteger(SECURITYPROFILEID);
    }

    public void setSecurityProfileID(Integer securityprofileid) {
        setProperty(SECURITYPROFILEID, securityprofileid);
    }

    public Integer getLogInspectionRuleID() {
		return getPropertyAsInteger(LOGINSPECTIONRULEID);
	}

	public void setLogInspectionRuleID(Integer loginspectionruleid) {
		setProperty(LOGINSPECTIONRULEID, loginspectionruleid);
	}

	@Override
	public void validateProperties() throws Exception {
        super.validateProperties();
    }

    /**
     * Always reports true, and the setter below discards its argument, so an assignment is never
     * limited to particular interface types.
     */
    public boolean getAllInterfaceTypes() {
        return true;
    }

    public void setAllInterfaceTypes(boolean allInterfaceTypes) {
    }

    public Integer getBridgeID() {
        return this.getSecurityProfileLogInspectionRuleID();
    }
    
    /**
     * The bridged object is the rule, so setObjectID changes which rule this row assigns.
     */
    public Integer getObjectID(){
        return this.getLogInspectionRuleID();
    }
    
    public void setObjectID(Integer objectID){
        this.setLogInspectionRuleID(objectID);
    }    
}

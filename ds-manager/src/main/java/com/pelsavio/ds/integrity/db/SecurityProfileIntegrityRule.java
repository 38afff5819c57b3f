/*
 * Maps securityprofileintegrityrules, the link table that assigns integrity rules to security
 * profiles. It exposes the table through ISecurityProfileBridge, so bridge-generic code treats the
 * integrity rule as the linked object and the row ID as the bridge ID. Schema handling follows the
 * same lazy static SchemaTable pattern as the other persistent classes here.
 */
package com.pelsavio.ds.integrity.db;

import com.dranotix.manager.core.db.ISecurityProfileBridge;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;

public class SecurityProfileIntegrityRule extends TNPersistentObject implements ISecurityProfileBridge {
	
    public static final String TABLE_NAME = "securityprofileintegrityrules";
    public static String SECURITYPROFILEINTEGRITYRULEID = "SecurityProfileIntegrityRuleID";
    public static final String TBUID = "TBUID";
    public static final String SECURITYPROFILEID = "SecurityProfileID";
    public static final String INTEGRITYRULEID = "IntegrityRuleID";
	
    static {
        initSchemaTable();
    }
    private static SchemaTable schemaTable;

    @Override public SchemaTable getSchemaTable() {
        if(schemaTable == null) {
            initSchemaTable();
        }
        return schemaTable;
    }
    
    @Override public void reinitialize(){
        initSchemaTable();
    }
    
    private static void initSchemaTable(){
        // Deleting a security profile cascades to its link rows. The integrity rule key uses
        // NO_ACTION, which under SQL rules blocks deleting a rule that is still linked. TBUID is a
        // non-null VARCHAR of up to 254 characters.
        schemaTable = new SchemaTable(TABLE_NAME, new SchemaColumn[]{
                new SchemaColumn(SECURITYPROFILEINTEGRITYRULEID),
                new SchemaColumn(TBUID, Types.VARCHAR,"",false,254),
                new SchemaColumn(SECURITYPROFILEID, Types.INTEGER,PersistentObject.integer0,false ).foreignKey("securityprofiles", "SecurityProfileID", SchemaColumn.CASCADE),
                new SchemaColumn(INTEGRITYRULEID,Types.INTEGER,PersistentObject.integer0,false ).foreignKey("integrityrules","IntegrityRuleID", SchemaColumn.NO_ACTION)
        });
    }
    
    /**
     * Marks the object as a bridge whose from side is the integrity rule and whose to side is the
     * security profile, with resource keys supplying the display names.
     */
    public SecurityProfileIntegrityRule(){
        bridge = true;
        bridgeFrom = "all.databaseObjectNames.integrityRule";
        bridgeTo = "all.databaseObjectNames.securityProfile";
        friendlyNameResourceKey = "all.databaseObjectNames.securityProfileIntegrityRule";
    }
    
    public Integer getSecurityProfileIntegrityRuleID(){
        return getPropertyAsInteger(SECURITYPROFILEINTEGRITYRULEID);
    }
    public void setSecurityProfileIntegrityRuleID(Integer securityProfileIntegrityRuleID) {
        setProperty(SECURITYPROFILEINTEGRITYRULEID, securityProfileIntegrityRuleID);
    }
    
    public String getTBUID(){
        return getPropertyAsString(TBUID);
    }
    
    public void setTBUID(String tbuid){
        setProperty(TBUID, tbuid);
    }

    public Integer getSecurityProfileID(){
        return getPropertyAsInteger(SECURITYPROFILEID);
    }
    
    public void setSecurityProfileID(Integer SecurityProfileID){
        setProperty(SECURITYPROFILEID, SecurityProfileID);
    }

    public Integer getIntegrityRuleID(){
        return getPropertyAsInteger(INTEGRITYRULEID);
    }
    
    public void setIntegrityRuleID(Integer IntegrityRuleID){
        setProperty(INTEGRITYRULEID, IntegrityRuleID);
    }
    
    @Override
    public void validateProperties() throws Exception {
        super.validateProperties();
    }

	/**
	 * Returns true unconditionally, and the setter below ignores its argument, so this bridge
	 * always reports all interface types.
	 */
	public boolean getAllInterfaceTypes() {
		return true;
	}

	public void setAllInterfaceTypes(boolean allInterfaceTypes) {
	}

	public Integer getBridgeID() {
		return getSecurityProfileIntegrityRuleID();
	}

	/**
	 * The bridge's object is the integrity rule: getObjectID and setObjectID read and write the
	 * same IntegrityRuleID column as the plain accessors.
	 */
	public Integer getObjectID() {
		return getIntegrityRuleID();
	}

	public void setObjectID(Integer objectID) {
		this.setIntegrityRuleID(objectID);
	}
}

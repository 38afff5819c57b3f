/*
 * Stores a host- or security-profile-scoped override of one integrity rule's settings: whether to
 * alert, whether to allow on change, whether metadata is overridden, and a recommendations mode. A
 * null Alert, AllowOnChange or RecommendationsMode means that setting is left alone; hasEffect
 * reports whether any setting is present, and applyTo copies the present ones onto an
 * IntegrityRule, optionally marking the rule's summary flags. Like the metadata override, it
 * exposes its column names and a doSelect through IRuleOverride so other code can query and apply
 * it.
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
import com.pelsavio.ds.platform.objects.recommendation.IRecommendationsModeOverride;

import java.sql.SQLException;
import java.util.List;

public class IntegrityRuleOverride extends TNPersistentObject implements IRecommendationsModeOverride, IRuleOverride<IntegrityRule>{

    public static String TABLE_NAME = "integrityruleoverrides";
    public static String INTEGRITYRULEOVERRIDEID = "IntegrityRuleOverrideID";
    public static final String HOSTID = "HostID";
    public static final String SECURITYPROFILEID = "SecurityProfileID";
    public static final String INTEGRITYRULEID = "IntegrityRuleID";
    
    public static final String ALERT = "Alert";
    public static final String ALLOWONCHANGE = "AllowOnChange";
    /**
     * Unlike the other three settings this one is a plain flag defaulting to false, so it has no
     * unset state.
     */
    public static final String OVERRIDEMETADATA = "OverrideMetadata";
    public static final String RECOMMENDATIONSMODE = "RecommendationsMode";

    private static SchemaTable schemaTable;

    static {
        initSchemaTable();
    }

    public IntegrityRuleOverride()
    {
        super();

        friendlyNameResourceKey = "all.databaseObjectNames.integrityRuleOverride";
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
         // IntegrityRuleID has a foreign key to integrityrules and the host and profile columns to
         // their own tables, each marked CASCADE. Alert, AllowOnChange and RecommendationsMode
         // default to null, which the methods below read as not overridden.
         schemaTable = new SchemaTable(TABLE_NAME,
                  new SchemaColumn[] {
                    
               new SchemaColumn(INTEGRITYRULEOVERRIDEID),
               new SchemaColumn(SECURITYPROFILEID, Types.INTEGER, null, true)
                       .foreignKey("securityprofiles", "SecurityProfileID", SchemaColumn.CASCADE),
               new SchemaColumn(HOSTID, Types.INTEGER, null, true)
                       .foreignKey("hosts", "HostID", SchemaColumn.CASCADE),
               new SchemaColumn(INTEGRITYRULEID, Types.INTEGER, null, false)
                       .foreignKey("integrityrules", "IntegrityRuleID", SchemaColumn.CASCADE),
               
               new SchemaColumn(ALERT, Types.BOOLEAN, null, true),
               new SchemaColumn(ALLOWONCHANGE, Types.BOOLEAN, null, true),
               new SchemaColumn(OVERRIDEMETADATA, Types.BOOLEAN, Boolean.FALSE, false),
               new SchemaColumn(RECOMMENDATIONSMODE, Types.INTEGER, null, true)
        });
    }


    public Integer getIntegrityRuleOverrideID() {
        return getPropertyAsInteger(INTEGRITYRULEOVERRIDEID);
    }

    public void setIntegrityRuleOverrideID(Integer integrityRuleOverrideID) {
        setProperty(INTEGRITYRULEOVERRIDEID,integrityRuleOverrideID);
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

    public Integer getIntegrityRuleID() {
        return getPropertyAsInteger(INTEGRITYRULEID);
    }

    /**
     * Returns the overridden rule's ID, not this override's own ID, unlike
     * IntegrityRuleMetadata.getObjectID.
     */
    public Integer getObjectID() {
        return getPropertyAsInteger(INTEGRITYRULEID);
    }

    public void setIntegrityRuleID(Integer integrityRuleID) {
        setProperty(INTEGRITYRULEID, integrityRuleID);
    }

    
    public Boolean getAlert() {
        return getPropertyAsBoolean(ALERT);
    }

    public void setAlert(Boolean alert) {
        setProperty(ALERT, alert);
    }

    public Boolean getAllowOnChange() {
        return getPropertyAsBoolean(ALLOWONCHANGE);
    }
    
    public void setAllowOnChange(Boolean allowOnChange) {
        setProperty(ALLOWONCHANGE, allowOnChange);
    }

    
    /**
     * Returns a primitive, matching the FALSE default of its column.
     */
    public boolean getOverrideMetadata() {
        return getPropertyAsBoolean(OVERRIDEMETADATA);
    }
    
    public void setOverrideMetadata(boolean applyMetadata) {
        setProperty(OVERRIDEMETADATA, applyMetadata);
    }
    
    @Override
    public Integer getRecommendationsMode() {
        return getPropertyAsInteger(RECOMMENDATIONSMODE);
    }
    public void setRecommendationsMode(Integer recommendationsMode) {
        setProperty(RECOMMENDATIONSMODE, recommendationsMode);
    }

    /**
     * Returns null when no rule ID is set or when no property keyed by the integrityrules table
     * name is present; otherwise the object held under that key is cast to IntegrityRule and
     * returned.
     */
    public IntegrityRule getAutoJoinedIntegrityRule() {
        if (this.getIntegrityRuleID() == null) {
            return null;
        }

        if (this.containsProperty("integrityrules")) {
            return (IntegrityRule)getProperty("integrityrules");
        } else {
            return null;
        }
    }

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
     * Runs the base class's property checks first, then this class's validate, which adds none.
     */
    public void validateProperties() throws Exception {
        super.validateProperties();
        validate();
    }

    /**
     * True as soon as any setting is present. For example Alert set to false alone counts, while
     * OverrideMetadata false with the other three null gives false. A RecommendationsMode of 0
     * counts here, although applyTo leaves the rule's mode unchanged for 0.
     */
    public boolean hasEffect()
    {
    	if (this.getAlert() != null)
    		return true;
    	if (this.getAllowOnChange() != null)
    		return true;
    	if (this.getOverrideMetadata() == true)
    	    return true;
    	if (this.getRecommendationsMode() != null)
    	    return true;
    	return false;
    }
    
    /**
     * Each setting is copied only when present, and the matching summary flag on the rule is set
     * only when applyObsoleteLabelling is true, so with it false the rule's values change but none
     * are marked as overridden.
     */
    public void applyTo(IntegrityRule rule, boolean applyObsoleteLabelling) {

        if (getAlert() != null) {
            rule.setAlert(getAlert());
            if (applyObsoleteLabelling)
                rule.setSummaryAlertOverride(true);                
        }
        
        if (getAllowOnChange() != null) {
            rule.setAllowOnChange(getAllowOnChange());
            if (applyObsoleteLabelling)
                rule.setSummaryAllowOnChangeOverride(true);
        }
        
        // OverrideMetadata changes nothing without applyObsoleteLabelling; with it, the rule is
        // marked both as having a metadata override and as user edited.
        if (getOverrideMetadata() && applyObsoleteLabelling) {
            rule.setSummaryMetadataOverride(true);
            rule.setUserEdited(true);
        }
        
        // The null check comes first so the unboxing below cannot fail. A mode of 2 is copied to
        // the rule, while 0 is skipped and leaves the rule's existing mode.
        if (getRecommendationsMode() != null) {
            int recommendationsMode = getRecommendationsMode();
            if (recommendationsMode != 0) {
                rule.setRecommendationsMode(recommendationsMode);
                if (applyObsoleteLabelling)
                    rule.setSummaryRecommendableOverride(true);
            }
        }
    }

    /**
     * Same value as getObjectID; getOverriddenIDColumn below names the column it comes from.
     */
    public Integer getOverriddenID() {
        return getIntegrityRuleID();
    }

    public String getTableName() {
        return TABLE_NAME;
    }

    public String getOverriddenIDColumn() {
        return INTEGRITYRULEID;
    }

    public String getSecurityProfileIDColumn() {
        return SECURITYPROFILEID;
    }

    public String getHostIDColumn() {
        return HOSTID;
    }

    /**
     * Delegates to IntegrityRuleOverridePeer, so a caller holding only IRuleOverride can load rows
     * of this table.
     */
    public List<? extends IRuleOverride<IntegrityRule>> doSelect(Criteria crit, TNSession session) throws SQLException {
        return IntegrityRuleOverridePeer.doSelect(crit, session);
    }
}

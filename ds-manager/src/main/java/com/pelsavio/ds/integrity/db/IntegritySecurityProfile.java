package com.pelsavio.ds.integrity.db;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SecurityProfileExtension;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.integrity.IntegrityPluginConstants;
import com.pelsavio.ds.integrity.db.settings.IntegritySettingEditable;
import com.pelsavio.ds.platform.api.DatabaseManager;
import com.pelsavio.ds.platform.api.Platform;
import com.pelsavio.ds.platform.api.SystemSettingManager;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Document;

/**
 * Java representation of a record in the IntegritySecurityProfiles database table.
 */
public class IntegritySecurityProfile extends SecurityProfileExtension implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final String TABLE_NAME = "integritysecurityprofiles";

    //fields
    public static final String INTEGRITYSECURITYPROFILEID = "IntegritySecurityProfileID";
    /**
     * -1, the schema default, means this profile does not override the System Integrity State.
     */
    public static final String SYSTEMINTEGRITYSTATE = "SystemIntegrityState";

    // Table Schema
    private static SchemaTable schemaTable;

    static {
        // The schema is built once when the class loads. getSchemaTable and reinitialize can
        // rebuild it later.
        initSchemaTable();
    }

    public IntegritySecurityProfile() {
        super();
        this.friendlyNameResourceKey = "all.databaseObjectNames.integritySecurityProfile";
    }

    public SchemaTable getSchemaTable() {
        if(schemaTable == null) {
            initSchemaTable();
        }
        return schemaTable;
    }

    public void reinitialize() {
        // Rebuilds the schema from scratch, so it picks up whatever foreign key column
        // DatabaseManager returns now.
        initSchemaTable();
    }

    private static void initSchemaTable() {
        // The security profile foreign key is marked unique, so each security profile has at most
        // one row in this table. SystemIntegrityState defaults to -1, meaning not overridden.
        schemaTable = new SchemaTable(
            TABLE_NAME,
            new SchemaColumn[] {
                new SchemaColumn(INTEGRITYSECURITYPROFILEID),
                DatabaseManager.getSecurityProfileForeignKeyColumn().uniqueKey(),
                new SchemaColumn(SYSTEMINTEGRITYSTATE, Types.INTEGER, Integer.valueOf(-1), false)
            }
        );
    }

    public Integer getIntegritySecurityProfileID() {
        return getPropertyAsInteger(INTEGRITYSECURITYPROFILEID);
    }

    public void setIntegritySecurityProfileID(Integer integritySecurityProfileID) {
        setProperty(INTEGRITYSECURITYPROFILEID, integritySecurityProfileID);
    }

    public Integer getSecurityProfileID() {
        // The column name is a literal rather than a constant of this class. It must match the
        // foreign key column name added to the schema above.
        return getPropertyAsInteger("SecurityProfileID");
    }

    public void setSecurityProfileID(Integer securityProfileID) {
        setProperty("SecurityProfileID", securityProfileID);
    }

    public int getSystemIntegrityState() {
        // The Integer property is unboxed to int, so a null value throws NullPointerException.
        return getPropertyAsInteger(SYSTEMINTEGRITYSTATE);
    }

    public void setSystemIntegrityState(int systemIntegrityState) {
        setProperty(SYSTEMINTEGRITYSTATE, systemIntegrityState);
    }

    /**
     * From a snapshot, finds SecurityProfileIntegrityRule objects, fetches the associated IntegrityRule, and returns
     * them in a list sorted by full name.
     * @param snapshot the snapshot that contains contents of a System Event for a IntegritySecurityProfile
     * @param date date of the snapshot
     * @param session session to use
     * @return List of IntegrityRules associated with the snapshot
     * @throws Exception if the snapshot or the rule history cannot be read
     */
    public List<IntegrityRule> getIntegrityRulesFromAudit(Document snapshot, Date date, TNSession session)
        throws Exception {
        // Rules that cannot be found in history at the snapshot's date are left out of the result.
        List<SecurityProfileIntegrityRule> securityProfileIntegrityRules = SystemEventPeer
            .getPersistentObjectsFromSnapshot(SecurityProfileIntegrityRule.class, snapshot);
        List<IntegrityRule> integrityRules = new ArrayList<IntegrityRule>();

        for (SecurityProfileIntegrityRule spir : securityProfileIntegrityRules) {
            IntegrityRule ir = SystemEventPeer.getPersistentObjectFromHistory(IntegrityRule.class,
                spir.getIntegrityRuleID(), date, session);
            if (ir != null) {
                integrityRules.add(ir);
            }
        }

        // Sorted by full name, ignoring case. Collections.sort is stable, so rules with equal
        // names keep their snapshot order.
        Collections.sort(integrityRules, (o1, o2) -> o1.getFullName().compareToIgnoreCase(o2.getFullName()));
        return integrityRules;
    }

    /**
     * Gets the total number of IntegritySecurityProfile-level overrides. It is the sum of the
     * generic SecurityProfile-level setting overrides for Integrity plus one if the System Integrity State
     * is overridden.
     * @param session the session initiating this request.
     * @return the number of security profile level overrides for this security profile. A return of
     * zero indicates this security profile is not overriding settings.
     * @throws SQLException
     */
    public int countSecurityProfileLevelIntegrityOverrides(TNSession session) throws SQLException {
        // an overridden SystemIntegrityState counts as one more override
        int i = 0;
        // Any value other than -1 means the state is overridden here, and that counts as one
        // override.
        if (this.getSystemIntegrityState() != -1) i++;
        SystemSettingManager manager = Platform.getPlatform(IntegrityPluginConstants.NAMESPACE).getSystemSettingManager();
        // The securityProfile this extension belongs to counts the Integrity setting overrides,
        // filtered to the Integrity module's settings.
        return i + securityProfile.countSecurityProfileLevelSettingsNotIncludingObjectOverride(
                manager.getSettingFilter(IntegrityPluginConstants.IM), session);
    }

    /**
     * Returns the effective System Integrity State for a host in the given chain. The first profile in the chain
     * whose state is not -1 (not overridden) supplies the state; otherwise the global setting is used.
     * @param integritySecurityProfileChain the List of IntegritySecurityProfiles representing the chain, or null to
     *            use the global setting.
     * @param context the context for which this method is being called.
     * @return the effective System Integrity State, or 2 if the Integrity module is not licensed.
     * @throws SQLException
     */
    public static int getEffectiveSystemIntegrityState(List<IntegritySecurityProfile> integritySecurityProfileChain,
        ILimitedContext context) throws SQLException {
        // If the module isn't licensed, don't run anything
        if (!ManagerGlobals.isLicensed(IntegrityPluginConstants.IM, context))
            return 2;
        // A null chain skips the profiles entirely and uses the global setting.
        if (integritySecurityProfileChain == null)
            return (Settings.loadGlobalSettingAsInt(IntegritySettingEditable.systemIntegrityState, context));
        // Order matters, because the first profile with a value other than -1 wins. For example,
        // states [-1, 1, 0] give 1. The chain must run from the most specific profile outward.
        for (IntegritySecurityProfile profile : integritySecurityProfileChain) {
            if (profile.getSystemIntegrityState() != -1) return profile.getSystemIntegrityState();
        }
        // Reached when the chain is empty or every profile holds -1.
        return (Settings.loadGlobalSettingAsInt(IntegritySettingEditable.systemIntegrityState, context));
    }

    /**
     * Gets and returns a List of the IntegritySecurityProfile objects from a given List of SecurityProfile objects.
     * @param profilesIn the List of SecurityProfiles from which this method should find IntegritySecurityProfiles.
     * @return a List of IntegritySecurityProfiles.
     */
    public static List<IntegritySecurityProfile> getIntegritySecurityProfiles(List<SecurityProfile> profilesIn) {
        List<IntegritySecurityProfile> returnList = new ArrayList<IntegritySecurityProfile>();
        // Null profiles are skipped. The rest keep their order, so a chain passed in stays in
        // chain order for getEffectiveSystemIntegrityState.
        for (SecurityProfile profile : profilesIn) {
            if (profile != null) {
                returnList.add((IntegritySecurityProfile) profile.getExtension(IntegrityPluginConstants.NAMESPACE));
            }
        }
        return returnList;
    }

    /**
     * Provides a way to customize the behaviour of validation for a specialization of this class.
     * @param session the session
     * @throws ValidationException thrown with error details if validation fails
     */
    public void validate(TNSession session) throws ValidationException {
        // No validation for Integrity. Not even for System Integrity State.
    }
}

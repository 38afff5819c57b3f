/*
 * Copies a security profile's integrity rule assignments, integrity rule overrides and integrity
 * rule metadata overrides onto another profile when the profile is duplicated. Each of the three
 * tables is read for the source profile ID. Every loaded object is then repointed to the target
 * profile and saved through the caller's transaction, in that order. The interface type map passed
 * in is not consulted by this code.
 */
package com.pelsavio.ds.integrity.core.callback;

import com.dranotix.manager.core.command.SecurityProfileDuplicateCommand;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.integrity.db.IntegrityRuleMetadataOverride;
import com.pelsavio.ds.integrity.db.IntegrityRuleMetadataOverridePeer;
import com.pelsavio.ds.integrity.db.IntegrityRuleOverride;
import com.pelsavio.ds.integrity.db.IntegrityRuleOverridePeer;
import com.pelsavio.ds.integrity.db.SecurityProfileIntegrityRule;
import com.pelsavio.ds.integrity.db.SecurityProfileIntegrityRulePeer;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;

import java.util.HashMap;
import java.util.List;

public class IntegritySecurityProfileDuplicateCallback implements SecurityProfileDuplicateCommand.ISecurityProfileDuplicateCallback {
    @Override
    public void callback(Integer fromSecurityProfileID, Integer toSecurityProfileID, HashMap<Integer, Integer> oldInterfaceTypeToNew, TNTransaction connection) throws Exception {
        // Only rows whose SecurityProfileID equals the source profile are loaded; if the source
        // has none, the loop does nothing and no rows are written.
        List<SecurityProfileIntegrityRule> securityProfileIntegrityRules = SecurityProfileIntegrityRulePeer.doSelect(new Criteria().where("SecurityProfileID", fromSecurityProfileID), connection);
        for (SecurityProfileIntegrityRule securityProfileIntegrityRule : securityProfileIntegrityRules) {
            // Flagging the loaded object as new makes the following save insert a row rather than
            // update the one it was read from, so the source profile keeps its own assignments.
            securityProfileIntegrityRule.setNew(true);
            securityProfileIntegrityRule.setSecurityProfileID(toSecurityProfileID);
            // The copy is saved with an empty TBUID instead of carrying over the source row's
            // value; the two override copies below keep their other fields unchanged.
            securityProfileIntegrityRule.setTBUID("");
            securityProfileIntegrityRule.save(connection);
        }
        // Overrides are read by the same source ID and copied the same way; all copies share the
        // caller's transaction with the rule assignments above.
        List<IntegrityRuleOverride> integrityRuleOverrides = IntegrityRuleOverridePeer.doSelect(new Criteria().where("SecurityProfileID", fromSecurityProfileID), connection);
        for (IntegrityRuleOverride integrityRuleOverride : integrityRuleOverrides) {
            integrityRuleOverride.setNew(true);
            integrityRuleOverride.setSecurityProfileID(toSecurityProfileID);
            integrityRuleOverride.save(connection);
        }
        List<IntegrityRuleMetadataOverride> integrityRuleMetadataOverrides = IntegrityRuleMetadataOverridePeer.doSelect(new Criteria().where("SecurityProfileID", fromSecurityProfileID), connection);
        for (IntegrityRuleMetadataOverride integrityRuleMetadataOverride : integrityRuleMetadataOverrides) {
            integrityRuleMetadataOverride.setNew(true);
            integrityRuleMetadataOverride.setSecurityProfileID(toSecurityProfileID);
            integrityRuleMetadataOverride.save(connection);
        }
    }
}

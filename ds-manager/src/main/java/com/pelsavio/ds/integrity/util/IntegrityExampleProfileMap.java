/*
 * Exports and re-imports the links between security profiles and integrity rules for example
 * profile maps. writeAssignments writes a header row and then one assignment row for each rule
 * linked to the given profile. createMaps loads every integrity rule into a map keyed by TBUID.
 * updateSecurityProfileBridges uses that map to turn an item TBUID back into a rule ID and saves a
 * link row. createMaps must run before updateSecurityProfileBridges on the same instance, or the
 * map is empty or out of date and no links are saved.
 */
package com.pelsavio.ds.integrity.util;

import com.dranotix.manager.core.configuration.ExampleProfileMapCreator;
import com.dranotix.manager.core.configuration.ExampleProfileMapPlugin;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Joins;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.integrity.db.SecurityProfileIntegrityRule;
import com.pelsavio.ds.integrity.db.view.LightIntegrityRule;
import com.pelsavio.ds.integrity.db.view.LightIntegrityRulePeer;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.utils.io.CsvWriter;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class IntegrityExampleProfileMap extends ExampleProfileMapPlugin {

    /**
     * Instance state shared between createMaps, which fills it, and updateSecurityProfileBridges,
     * which reads it; keys are rule TBUIDs.
     */
    private Map<String, LightIntegrityRule> integrityRuleMap = new HashMap<String, LightIntegrityRule>();

    public void writeAssignments(CsvWriter writer, String securityProfileTBUID, Integer securityProfileID, TNSession con) throws IOException, SQLException {
        writer.writeLine(new String[]{"#Integrity Assignments", "", ""});
        Criteria crit = new Criteria();
        // Joins the link table onto integrityrules by IntegrityRuleID, so the condition on
        // securityprofileintegrityrules below can limit the rules to those linked to this profile.
        crit.join(Joins.Type.LEFT, SecurityProfileIntegrityRule.class, "IntegrityRuleID", "integrityrules", "IntegrityRuleID");
        crit.where("securityprofileintegrityrules", "SecurityProfileID", Where.EQUAL, Types.Type.INTEGER, securityProfileID);

        for (LightIntegrityRule integrityRule : LightIntegrityRulePeer.doSelect(crit, con)) {
            ExampleProfileMapCreator.assign(writer, integrityRule.getTBUID(), securityProfileTBUID);
        }
    }

    public void createMaps(TNSession con) throws SQLException {
        // Clearing first means rules loaded by an earlier call but no longer selected cannot be
        // matched later.
        integrityRuleMap.clear();

        for (LightIntegrityRule integrityRule : LightIntegrityRulePeer.doSelect(new Criteria(), con)) {
            integrityRuleMap.put(integrityRule.getTBUID(), integrityRule);
        }
    }

    public void updateSecurityProfileBridges(String itemTBUID, Integer securityProfileID, HashSet<String> payloadFiltersToExclude, TNSession con) throws SQLException {
        // Items whose TBUID is not a loaded integrity rule are skipped without writing, so TBUIDs
        // of other item kinds pass through untouched.
        if (integrityRuleMap.get(itemTBUID) != null) {
            SecurityProfileIntegrityRule spir = new SecurityProfileIntegrityRule();
            spir.setSecurityProfileID(securityProfileID);
            spir.setIntegrityRuleID(integrityRuleMap.get(itemTBUID).getIntegrityRuleID());
            spir.save(con);
        }
    }
}

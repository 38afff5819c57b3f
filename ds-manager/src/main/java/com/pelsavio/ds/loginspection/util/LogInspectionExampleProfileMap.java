/*
 * Exports and imports the log inspection rule assignments of example security profiles.
 * writeAssignments writes a header row, then one assignment line per rule linked to the given
 * profile, keyed by the rule's TBUID. createMaps must run before updateSecurityProfileBridges. It
 * fills the TBUID-keyed rule map, which updateSecurityProfileBridges reads to turn an item TBUID
 * into a rule ID and save a profile-to-rule link.
 */
package com.pelsavio.ds.loginspection.util;

import com.dranotix.manager.core.configuration.ExampleProfileMapCreator;
import com.dranotix.manager.core.configuration.ExampleProfileMapPlugin;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Joins;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.loginspection.db.SecurityProfileLogInspectionRule;
import com.pelsavio.ds.loginspection.db.view.LightLogInspectionRule;
import com.pelsavio.ds.loginspection.db.view.LightLogInspectionRulePeer;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.utils.io.CsvWriter;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class LogInspectionExampleProfileMap extends ExampleProfileMapPlugin {
	/**
	 * Keyed by rule TBUID and holding every rule from the last createMaps call; if two rules share
	 * a TBUID, the later one replaces the earlier.
	 */
	private Map<String, LightLogInspectionRule> logInspectionRuleMap = new HashMap<>();

	public void writeAssignments(CsvWriter writer, String securityProfileTBUID, Integer securityProfileID,
			TNSession con) throws IOException, SQLException {
		// The header keeps the three-cell row width, padded with two empty cells.
		writer.writeLine(new String[] { "#Log Inspection Assignments", "", "" });

		// Left-joins the profile-to-rule link table and filters on its SecurityProfileID, so only
		// rules linked to the given profile are written.
		for (LightLogInspectionRule r : LightLogInspectionRulePeer.doSelect(new Criteria().join(Joins.Type.LEFT,
				SecurityProfileLogInspectionRule.class, "LogInspectionRuleID", "loginspectionrules",
				"LogInspectionRuleID").where(SecurityProfileLogInspectionRule.TABLE_NAME, "SecurityProfileID",
						Where.EQUAL, Types.Type.INTEGER, securityProfileID),
				con)) {
			ExampleProfileMapCreator.assign(writer, r.getTBUID(), securityProfileTBUID);
		}
	}

	public void createMaps(TNSession con) throws SQLException {
		// Clearing first drops rules loaded by an earlier call that may no longer exist.
		logInspectionRuleMap.clear();

		for (LightLogInspectionRule logInspectionRule : LightLogInspectionRulePeer.doSelect(new Criteria(), con)) {
			logInspectionRuleMap.put(logInspectionRule.getTBUID(), logInspectionRule);
		}
	}

	public void updateSecurityProfileBridges(String itemTBUID, Integer securityProfileID,
			HashSet<String> payloadFiltersToExclude, TNSession con) throws SQLException {
		// An item TBUID that is not in the map is skipped without saving anything.
		if (logInspectionRuleMap.get(itemTBUID) != null) {
			SecurityProfileLogInspectionRule splir = new SecurityProfileLogInspectionRule();
			splir.setSecurityProfileID(securityProfileID);
			splir.setLogInspectionRuleID(logInspectionRuleMap.get(itemTBUID).getLogInspectionRuleID());
			splir.save(con);
		}
	}
}

/*
 * Builds the module's alert data holder and gathers the log inspection rules linked to a batch of
 * stored alerts. getSummaryDetailSets runs two queries in sequence. The first reads the link rows
 * for the alerts' Alert2IDs, and the second reads the rules whose IDs appear in those links. Both
 * results are returned together in one SummaryDetailSet.
 */
package com.pelsavio.ds.loginspection.alerts;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.loginspection.db.Alert2LogInspectionRule;
import com.pelsavio.ds.loginspection.db.Alert2LogInspectionRulePeer;
import com.pelsavio.ds.loginspection.db.view.LightLogInspectionRule;
import com.pelsavio.ds.loginspection.db.view.LightLogInspectionRulePeer;
import com.pelsavio.ds.platform.objects.alerts.IAlertData;
import com.pelsavio.ds.platform.objects.alerts.IAlertDataFactory;
import com.pelsavio.ds.platform.objects.alerts.IDatabaseAlert;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AlertDataFactoryLogInspection implements IAlertDataFactory {

	/**
	 * Returns an AlertData object which can contain data this alert needs for processing
	 */
	public IAlertData getData() {
		// The returned holder has only empty lists and a null override list until loadData is
		// called on it.
		return new AlertDataLogInspection();
	}


    public List<IAlertData.SummaryDetailSet> getSummaryDetailSets(List<? extends IDatabaseAlert> databaseAlerts, TNSession con) throws SQLException {
        List<IAlertData.SummaryDetailSet> returnList = new ArrayList<IAlertData.SummaryDetailSet>();

        // Empty input returns an empty list without querying. Any non-empty input yields exactly
        // one set, even when nothing matches.
        if (databaseAlerts.isEmpty()) {
            return returnList;
        }

        //get the list of alertID's of all the alert2sources corresponding to the given alerts.
        Set<Integer> alertIDs = new HashSet<Integer>();
        for (IDatabaseAlert databaseAlert : databaseAlerts) {
            // The set keeps each Alert2ID once, so alerts with IDs 5, 5 and 7 give an IN list of 5
            // and 7.
            alertIDs.add(databaseAlert.getAlert2ID());
        }

        Where whereAlertLinked = new Where("Alert2ID", Where.IN, Types.INTEGER, alertIDs.toArray(new Integer[0]));

        List<LightLogInspectionRule> logInspectionRules = new ArrayList<LightLogInspectionRule>();

        List<Alert2LogInspectionRule> links = Alert2LogInspectionRulePeer.doSelect(new Criteria(whereAlertLinked), con);

        // When no link matches, the rule query is skipped and the set pairs an empty rule list
        // with the empty link list.
        if (links.size() > 0) {
            Set<Integer> logInspectionRuleIDs = new HashSet<Integer>();
            for (Alert2LogInspectionRule link : links) {
                logInspectionRuleIDs.add(link.getLogInspectionRuleID());
            }
            if (logInspectionRuleIDs.size() > 0) {
                Where whereRuleLinked = new Where("LogInspectionRuleID", Where.IN, Types.INTEGER, logInspectionRuleIDs.toArray(new Integer[0]));
                logInspectionRules = LightLogInspectionRulePeer.doSelect(new Criteria(whereRuleLinked), con);
            }
        }

        // Rules and links go into a single set, not one set per alert.
        returnList.add(new IAlertData.SummaryDetailSet(logInspectionRules, links));

        return returnList;
    }

}

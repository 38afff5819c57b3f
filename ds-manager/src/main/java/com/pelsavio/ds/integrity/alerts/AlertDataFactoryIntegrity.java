/*
 * Supplies empty integrity alert data holders and, for a batch of stored alerts, builds one
 * summary set that pairs the integrity rules linked to those alerts with the link rows themselves.
 * Alert IDs go into a set and become an IN filter over the alert-to-rule link table. The rule IDs
 * found there drive a second IN query over the light rule view. Both queries run on the caller's
 * session.
 */
package com.pelsavio.ds.integrity.alerts;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.integrity.db.Alert2IntegrityRule;
import com.pelsavio.ds.integrity.db.Alert2IntegrityRulePeer;
import com.pelsavio.ds.integrity.db.view.LightIntegrityRule;
import com.pelsavio.ds.integrity.db.view.LightIntegrityRulePeer;
import com.pelsavio.ds.platform.objects.alerts.IAlertData;
import com.pelsavio.ds.platform.objects.alerts.IAlertDataFactory;
import com.pelsavio.ds.platform.objects.alerts.IDatabaseAlert;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AlertDataFactoryIntegrity implements IAlertDataFactory {

    public IAlertData getData() {
        return new AlertDataIntegrity();
    }

    public List<IAlertData.SummaryDetailSet> getSummaryDetailSets(List<? extends IDatabaseAlert> databaseAlerts, TNSession con) throws SQLException {
        List<IAlertData.SummaryDetailSet> returnList = new ArrayList<IAlertData.SummaryDetailSet>();
        // An empty input returns an empty list, not a list holding one empty set, and no IN clause
        // is built with an empty value list.
        if (databaseAlerts.isEmpty()) {
            return returnList;
        }

        // The set drops duplicate alert IDs, so three alerts that all carry ID 7 put a single 7
        // into the IN list.
        Set<Integer> alertIDs = new HashSet<Integer>();
        for (IDatabaseAlert a : databaseAlerts) {
            alertIDs.add(a.getAlert2ID());
        }

        Where whereAlertLinked = new Where("Alert2ID", Where.IN, Types.INTEGER, alertIDs.toArray(new Integer[]{}));
        List<LightIntegrityRule> integrityRules = new ArrayList<LightIntegrityRule>();
        List<Alert2IntegrityRule> links = Alert2IntegrityRulePeer.doSelect(new Criteria(whereAlertLinked), con);
        // When no links match, integrityRules stays the empty list and the caller still gets one
        // set, made of two empty lists.
        if (links.size() > 0) {
            // Collect the IDs of the integrity rules linked to these alerts
            Set<Integer> integrityRuleIDs = new HashSet<Integer>();
            // A rule linked to several alerts is queried only once, because its ID enters the set
            // once.
            for (Alert2IntegrityRule link : links) {
                integrityRuleIDs.add(link.getIntegrityRuleID());
            }
            if (integrityRuleIDs.size() > 0) {
                Where whereRuleLinked = new Where("IntegrityRuleID", Where.IN, Types.INTEGER, integrityRuleIDs.toArray(new Integer[]{}));

                integrityRules = LightIntegrityRulePeer.doSelect(new Criteria(whereRuleLinked), con);
            }
        }

        // The raw link rows are returned beside the rules so a consumer can map each alert to its
        // rule.
        returnList.add(new IAlertData.SummaryDetailSet(integrityRules, links));
        return returnList;
    }
}

/*
 * Static database access for the rows assigning rules to security profiles, all under a TNSession.
 * Lookups, counts, bulk updates and deletes, and XML export are passed to PersistentPeer, naming
 * either the row class or its table. Two helpers build on a select: one counts rows for each
 * security profile, and one collects the rule IDs of matching rows.
 */
package com.pelsavio.ds.loginspection.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.ITNSession;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.utils.io.XMLWriter;

import java.sql.SQLException;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class SecurityProfileLogInspectionRulePeer extends PersistentPeer {

    public static SecurityProfileLogInspectionRule retrieveByPK(Integer id, TNSession session) throws SQLException {
        return (SecurityProfileLogInspectionRule)PersistentPeer.retrieveByPK(new SecurityProfileLogInspectionRule(), id, session);
    }

    public static List<SecurityProfileLogInspectionRule> doSelect(Criteria crit, TNSession session) throws SQLException {
        return PersistentPeer.doSelect(SecurityProfileLogInspectionRule.class, crit, session);
    }

    public static int doCount(Criteria crit, TNSession session) throws SQLException {
        return PersistentPeer.doCount(SecurityProfileLogInspectionRule.class, crit, session);
    }

    public static List<SecurityProfileLogInspectionRule> doCountPerSecurityProfile(Criteria crit, TNSession session) throws SQLException {
        String[] properties = { SecurityProfileLogInspectionRule.SECURITYPROFILEID };
        // The result of the chained calls is thrown away, so they act by changing crit itself, and
        // the caller's Criteria keeps the added property list and count afterwards.
        crit.addPropertiesToPopulate(properties).withCount(SecurityProfileLogInspectionRule.TABLE_NAME, SecurityProfileLogInspectionRule.SECURITYPROFILEID);
        // The returned objects have only SecurityProfileID filled in, along with the count
        // requested on that column.
        return PersistentPeer.doSelect(SecurityProfileLogInspectionRule.class, crit, session);
    }

    public static void doUpdate(Values vals, Where w, TNSession session) throws SQLException {
        PersistentPeer.doUpdate(SecurityProfileLogInspectionRule.TABLE_NAME, vals, w, session);
    }

    public static void doDelete(Where w, TNSession session) throws SQLException {
        PersistentPeer.doDelete(SecurityProfileLogInspectionRule.TABLE_NAME, w, session);
    }

    public static void toXML(Collection<SecurityProfileLogInspectionRule> items, XMLWriter writer, ITNSession session) throws Exception {
        PersistentPeer.toXML(SecurityProfileLogInspectionRule.class, items, writer, session);
    }
    
    public static List<Integer> getLogInspectionRuleIds(Where where, TNSession session) throws SQLException {
        List<Integer> ret = new LinkedList<Integer>();
        Criteria crit = new Criteria(where);
        // Rule IDs are returned in the order of the selected rows, and duplicates are kept: if the
        // where clause matches two profiles that both hold rule 7, the list is [7, 7].
        List<SecurityProfileLogInspectionRule> recordset = doSelect(crit, session);
        for (SecurityProfileLogInspectionRule record : recordset) {
            ret.add(record.getLogInspectionRuleID());
        }
        return ret;
    }
    
}

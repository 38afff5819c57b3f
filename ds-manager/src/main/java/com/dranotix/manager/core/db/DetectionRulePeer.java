/*
 * Static helpers for detection rules: each method hands DetectionRule's class, a new DetectionRule
 * or DetectionRule.TABLE_NAME to the matching PersistentPeer method, and populateSummaryFields
 * fills in the summary of every rule in a list.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;
import java.util.Locale;

/**
 * Static access to the detectionrules table.
 */
public class DetectionRulePeer extends PersistentPeer
{
    public static DetectionRule retrieveByPK(Integer primaryKeyID, TNSession session)
        throws SQLException
    {
        // The shared lookup is given an empty DetectionRule and returns a general object, so the
        // result is cast back.
        return (DetectionRule)PersistentPeer.retrieveByPK(new DetectionRule(), primaryKeyID, session);
    }

    public static List<DetectionRule> doSelect(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doSelect(DetectionRule.class, criteria, session);
    }

    public static int doCount(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doCount(DetectionRule.class, criteria, session);
    }

    public static void doUpdate(Values values, Where where, TNSession session)
        throws SQLException
    {
        // Updates and deletes go by table name and act on the rows the Where clause picks, not on
        // loaded objects.
        PersistentPeer.doUpdate(DetectionRule.TABLE_NAME, values, where, session);
    }

    public static void doDelete(Where where, TNSession session)
        throws SQLException
    {
        PersistentPeer.doDelete(DetectionRule.TABLE_NAME, where, session);
    }

    public static String getUniqueName(String defaultName, TNSession session)
        throws SQLException
    {
        // Names are checked for uniqueness against the Name column of detection rules.
        return PersistentPeer.getUniqueName(DetectionRule.class, "Name", defaultName, session);
    }

    public static void populateSummaryFields(List<DetectionRule> detectionRules, Locale locale, List<CheckedOutObject> checkedOutObjects)
    {
        // An empty list does nothing, and every rule gets the same locale and checked-out list.
        for (DetectionRule detectionRule : detectionRules)
        {
            detectionRule.populateSummaryFields(locale, checkedOutObjects);
        }
    }
}

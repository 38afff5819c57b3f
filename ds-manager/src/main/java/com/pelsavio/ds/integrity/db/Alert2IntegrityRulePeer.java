/*
 * Static data-access helpers for alert-to-integrity-rule link rows. The generic select, count,
 * update, delete and batch insert calls are bound to Alert2IntegrityRule or its table name. The
 * lookup helpers build on doSelect: getForAlert finds an alert's link row, and getIntegrityRuleID
 * and getIntegrityRule follow that link to a rule ID or a loaded rule.
 */
package com.pelsavio.ds.integrity.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.alerts.IDatabaseAlert;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

public class Alert2IntegrityRulePeer extends PersistentPeer
{
    public static Alert2IntegrityRule retrieveByPK( Integer primaryKeyID, TNSession tnSession ) throws SQLException
    {
        return (Alert2IntegrityRule)PersistentPeer.retrieveByPK( new Alert2IntegrityRule(), primaryKeyID, tnSession );
    }

    public static List<Alert2IntegrityRule> doSelect( Criteria criteria, TNSession tnSession ) throws SQLException
    {
        return PersistentPeer.doSelect( Alert2IntegrityRule.class, criteria, tnSession );
    }

    public static int doCount( Criteria criteria, TNSession tnSession ) throws SQLException
    {
        return PersistentPeer.doCount( Alert2IntegrityRule.class, criteria, tnSession );
    }

    /**
     * Update and delete address the table by name and choose rows with a Where clause.
     */
    public static void doUpdate( Values values, Where where, TNSession tnSession ) throws SQLException
    {
        PersistentPeer.doUpdate( Alert2IntegrityRule.TABLE_NAME, values, where, tnSession );
    }

    public static void doDelete( Where where, TNSession tnSession ) throws SQLException
    {
        PersistentPeer.doDelete( Alert2IntegrityRule.TABLE_NAME, where, tnSession );
    }

    public static void doBatchInsert( List<Alert2IntegrityRule> toInsert, TNSession tnSession ) throws SQLException
    {
        PersistentPeer.doBatchInsert( toInsert, tnSession );
    }

    /**
     * Returns the rule IDs of the link rows matching where, in the order doSelect gives them; with
     * no matches the list is empty, not null.
     */
    public static List<Integer> getIntegrityRuleIds( Where where, TNSession tnSession ) throws SQLException
    {
        List<Integer> ret = new LinkedList<Integer>();
        Criteria crit = new Criteria( where );
        List<Alert2IntegrityRule> recordset = doSelect( crit, tnSession );
        for(Alert2IntegrityRule record : recordset)
        {
            ret.add(record.getIntegrityRuleID());
        }
        return ret;
    }
    
    public static Integer getIntegrityRuleID( IDatabaseAlert alert, TNSession tnSession ) throws SQLException
    {
        Alert2IntegrityRule link = getForAlert( alert, tnSession );
        if(link != null)
        {
            return link.getIntegrityRuleID();
        }
        
        return null;
    }
    
    /**
     * Runs two queries: the link lookup, then a primary key fetch of the rule; returns null when
     * the alert has no link.
     */
    public static IntegrityRule getIntegrityRule( IDatabaseAlert alert, TNSession tnSession ) throws SQLException
    {
        Alert2IntegrityRule link = getForAlert( alert, tnSession );
        if(link != null)
        {
            return IntegrityRulePeer.retrieveByPK( link.getIntegrityRuleID(), tnSession );
        }
        
        return null;
    }
    
    /**
     * Matches on the alert's Alert2ID; if several links match, only the first row returned is
     * used, and no match gives null.
     */
    public static Alert2IntegrityRule getForAlert( IDatabaseAlert alert, TNSession tnSession ) throws SQLException
    {
        List<Alert2IntegrityRule> matches = doSelect( new Criteria( new Where( Alert2IntegrityRule.ALERT2ID, alert.getAlert2ID() ) ), tnSession );
        if(matches.size() > 0)
        {
            return matches.get(0);
        }
        
        return null;
    }
}

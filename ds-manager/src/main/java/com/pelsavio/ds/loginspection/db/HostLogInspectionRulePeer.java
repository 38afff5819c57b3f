/*
 * Static query helpers for the host-to-rule assignment table, run in the caller's session. Most
 * methods forward to PersistentPeer with the class or table name. doCountPerHost reshapes the
 * caller's criteria into a per-host count before selecting. getLogInspectionRuleIds wraps a where
 * clause in Criteria, reuses doSelect, and keeps only the rule ID of each row.
 */
package com.pelsavio.ds.loginspection.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

/**
 * Host log inspection rule peer class (used to retrieve objects from the database)
 */
public class HostLogInspectionRulePeer extends PersistentPeer
{
	public static HostLogInspectionRule retrieveByPK( Integer primaryKeyID, TNSession session ) throws SQLException
	{
		return (HostLogInspectionRule)PersistentPeer.retrieveByPK( new HostLogInspectionRule(), primaryKeyID, session );
	}

	public static List<HostLogInspectionRule> doSelect( Criteria criteria, TNSession session ) throws SQLException
	{
		return PersistentPeer.doSelect( HostLogInspectionRule.class, criteria, session );
	}
	
	public static int doCount( Criteria criteria, TNSession session ) throws SQLException
	{
		return PersistentPeer.doCount( HostLogInspectionRule.class, criteria, session );
	}
	
	public static List<HostLogInspectionRule> doCountPerHost( Criteria criteria, TNSession session ) throws SQLException
	{
		// Changes the caller's Criteria object in place. It limits the populated properties to
		// HostID and adds a count on HostID of this table, so the returned objects carry host data
		// rather than full rows. Reusing the same criteria afterwards keeps these settings.
		criteria.addPropertiesToPopulate( new String[]{ HostLogInspectionRule.HOSTID } ).
				withCount( HostLogInspectionRule.TABLE_NAME, HostLogInspectionRule.HOSTID );
		
		return PersistentPeer.doSelect( HostLogInspectionRule.class, criteria, session );
	}
	
	public static void doUpdate( Values values, Where whereClause, TNSession session ) throws SQLException
	{
		PersistentPeer.doUpdate( HostLogInspectionRule.TABLE_NAME, values, whereClause, session );		
	}
	
	public static void doDelete( Where whereClause, TNSession session ) throws SQLException
	{
		PersistentPeer.doDelete( HostLogInspectionRule.TABLE_NAME, whereClause, session );		
	}
	
	public static List<Integer> getLogInspectionRuleIds( Where where , TNSession session ) throws SQLException
	{
		// IDs are appended in the order doSelect returns rows, and duplicates are kept. A rule
		// assigned to two matching hosts therefore appears twice, and no matching rows give an
		// empty list.
		List<Integer> ret = new LinkedList<Integer>();
		Criteria crit = new Criteria( where );
		List<HostLogInspectionRule> recordset = doSelect( crit, session );
		for( HostLogInspectionRule record : recordset )
		{
			ret.add( record.getLogInspectionRuleID() );
		}
		
		return ret;
	}
}

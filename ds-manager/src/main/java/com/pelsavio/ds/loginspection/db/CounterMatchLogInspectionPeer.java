/*
 * Static entry points for reading and changing counter match rows, all run in the caller's
 * TNSession. Each method forwards to the matching generic PersistentPeer method, passing the
 * class, a fresh instance or the table name so the base layer knows which schema to use. Any
 * SQLException from that layer reaches the caller.
 */
package com.pelsavio.ds.loginspection.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

/**
 * Log inspection counter match peer class (to retrieve objects out of the database)
 */
public class CounterMatchLogInspectionPeer extends PersistentPeer
{
	public static CounterMatchLogInspection retrieveByPK( Integer primaryKeyID, TNSession session ) throws SQLException
	{
		// An empty instance is passed so the base method can read its schema. The result is cast
		// back to this class.
		return (CounterMatchLogInspection)PersistentPeer.retrieveByPK( new CounterMatchLogInspection(),
				primaryKeyID, session );
	}
	
	public static List<CounterMatchLogInspection> doSelect( Criteria criteria, TNSession session ) throws SQLException
	{
		return PersistentPeer.doSelect( CounterMatchLogInspection.class, criteria, session );
	}

	public static int doCount( Criteria criteria, TNSession session ) throws SQLException
	{
		return PersistentPeer.doCount( CounterMatchLogInspection.class, criteria, session );
	}
	
	public static long doSum( Criteria criteria, String column, TNSession session ) throws SQLException
	{
		// Sums the named column over the rows matched by the criteria, addressing the table by
		// name rather than by class.
		return PersistentPeer.doSum( criteria, CounterMatchLogInspection.TABLE_NAME, column, session );
	}
	
	public static void doUpdate( Values values, Where whereClause, TNSession session ) throws SQLException
	{
		PersistentPeer.doUpdate( CounterMatchLogInspection.TABLE_NAME, values, whereClause, session );		
	}

	public static void doDelete( Where whereClause, TNSession session ) throws SQLException
	{
		PersistentPeer.doDelete( CounterMatchLogInspection.TABLE_NAME, whereClause, session );		
	}

	/**
	 * The whole list goes to the base layer in one batch call, not one insert per object.
	 */
	public static void doBatchInsert( List<CounterMatchLogInspection> toInsert, TNSession session ) throws SQLException
	{
		PersistentPeer.doBatchInsert( toInsert, session );
	}
}

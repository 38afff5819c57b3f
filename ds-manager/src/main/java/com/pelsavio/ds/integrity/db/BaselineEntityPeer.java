/*
 * Static data-access helpers for baselineentitys rows, each binding a generic PersistentPeer call
 * to the BaselineEntity class or table name so callers need not pass either.
 */
package com.pelsavio.ds.integrity.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

/**
* Inserts, retrieves or updates info in baselineentitys
**/
public class BaselineEntityPeer extends PersistentPeer
{
	/**
	 * Loads one row by its integer primary key into a new BaselineEntity template.
	 */
	public static BaselineEntity retrieveByPK( Integer primaryKeyID, TNSession tnSession ) throws SQLException
	{
		return (BaselineEntity)PersistentPeer.retrieveByPK( new BaselineEntity(), primaryKeyID, tnSession );
	}

	public static List<BaselineEntity> doSelect( Criteria criteria, TNSession tnSession ) throws SQLException
	{
		return PersistentPeer.doSelect( BaselineEntity.class, criteria, tnSession );
	}

	public static int doCount( Criteria criteria, TNSession tnSession ) throws SQLException
	{
		return PersistentPeer.doCount( BaselineEntity.class, criteria, tnSession );
	}

	/**
	 * Update and delete address the table by name and choose rows with a Where clause.
	 */
	public static void doUpdate( Values values, Where where, TNSession tnSession ) throws SQLException
	{
		PersistentPeer.doUpdate( BaselineEntity.TABLE_NAME, values, where, tnSession );
	}

	public static void doDelete( Where where, TNSession tnSession ) throws SQLException
	{
		PersistentPeer.doDelete( BaselineEntity.TABLE_NAME, where, tnSession );
	}

	/**
	 * Inserts the given BaselineEntity objects in one batch call.
	 */
	public static void doBatchInsert( List<BaselineEntity> toInsert, TNSession tnSession ) throws SQLException
	{
		PersistentPeer.doBatchInsert( toInsert, tnSession );
	}
}

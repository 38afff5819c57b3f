/*
 * Static data-access helpers for attribute2s rows, each delegating to PersistentPeer with the
 * Attribute2 class or table name. Besides select, count, update and delete, it offers a delete
 * that carries a SQL Server row-lock hint and an XML export of a collection of attributes.
 */
package com.pelsavio.ds.integrity.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.ITNSession;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.QueryHint;
import com.dranotix.persistence1.SqlServerRowLockHint;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.utils.io.XMLWriter;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Attribute2Peer extends PersistentPeer
{
	protected static final Log log = LogFactory.getLog(Attribute2Peer.class);

    public static Attribute2 retrieveByPK( Integer primaryKeyID, TNSession tnSession ) throws SQLException
    {
        return (Attribute2)PersistentPeer.retrieveByPK( new Attribute2(), primaryKeyID, tnSession );
    }

    public static List<Attribute2> doSelect( Criteria criteria, TNSession tnSession ) throws SQLException
    {
        return PersistentPeer.doSelect( Attribute2.class, criteria, tnSession );
    }

    public static int doCount( Criteria criteria, TNSession tnSession ) throws SQLException
    {
        return PersistentPeer.doCount( Attribute2.class, criteria, tnSession );
    }

    public static void doUpdate( Values values, Where where, TNSession tnSession ) throws SQLException
    {
        PersistentPeer.doUpdate( Attribute2.TABLE_NAME, values, where, tnSession );
    }

    public static void doDelete( Where where, TNSession tnSession ) throws SQLException
    {
        PersistentPeer.doDelete( Attribute2.TABLE_NAME, where, tnSession );
    }

    /**
     * Same delete as doDelete plus one query hint, a SqlServerRowLockHint, passed as a
     * single-element list.
     */
    public static void doDeleteWithRowLock( Where where, TNSession tnSession ) throws SQLException
    {
        PersistentPeer.doDelete( Attribute2.TABLE_NAME, where, Arrays.asList(new QueryHint[] { new SqlServerRowLockHint() }), tnSession );
    }

    /**
     * Writes the given attributes through the writer using the Attribute2 class; declared to throw
     * any Exception from the underlying serializer.
     */
    public static void toXML( Collection<Attribute2> items, XMLWriter writer, ITNSession tnSession) throws Exception
    {
        PersistentPeer.toXML( Attribute2.class, items, writer, tnSession );
    }

	/**
	 * Abstract hook that receives a current count and a total count; subclasses supply the
	 * behaviour.
	 */
	public static abstract class ConvertCallback
	{
		public abstract void callback( int current, int total );
	}
}

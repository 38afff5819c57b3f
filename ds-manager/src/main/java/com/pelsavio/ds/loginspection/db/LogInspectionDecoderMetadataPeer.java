/*
 * Static data-access helpers for decoder metadata rows. Each one passes the
 * LogInspectionDecoderMetadata class or the loginspectiondecodermetadatas table name on to the
 * generic PersistentPeer methods. Every call takes the caller's session, so selects, counts,
 * updates and deletes run in whatever transaction that session holds.
 * doSelectWhereLogInspectionDecoderID narrows a select to the metadata rows that carry one
 * decoder's ID.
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
import java.util.List;

public class LogInspectionDecoderMetadataPeer extends PersistentPeer
{    
    public static LogInspectionDecoderMetadata retrieveByPK( Integer primaryKeyID, TNSession session ) throws SQLException
    {
        // A fresh empty instance tells the generic lookup which type to load, and the result is
        // cast back to the metadata type.
        return (LogInspectionDecoderMetadata) retrieveByPK ( new LogInspectionDecoderMetadata(), primaryKeyID, session );
    }

    public static List<LogInspectionDecoderMetadata> doSelect( Criteria criteria, TNSession session ) throws SQLException
    {
        return PersistentPeer.doSelect( LogInspectionDecoderMetadata.class, criteria, session );
    }

    public static int doCount( Criteria criteria, TNSession session ) throws SQLException
    {
        return doCount ( LogInspectionDecoderMetadata.class, criteria, session );
    }

    public static void doUpdate(Values values, Where where, TNSession session) throws SQLException
    {
        // Updates and deletes name the table with a string literal, while select and count resolve
        // it from the class, so renaming the table means changing each literal in this peer.
        doUpdate("loginspectiondecodermetadatas",values, where, session);
    }
    
    public static void doDelete(Where where, TNSession session) throws SQLException
    {
        doDelete("loginspectiondecodermetadatas", where, session);
    }
    
    public static void doDelete(TNSession session) throws SQLException
    {
        doDelete("loginspectiondecodermetadatas", null, session);
    }

    public static void toXML( Collection<LogInspectionDecoderMetadata> items, XMLWriter writer, ITNSession session ) throws Exception
    {
        toXML(LogInspectionDecoderMetadata.class, items, writer, session);
    }
    
    public static List<LogInspectionDecoderMetadata> doSelectWhereLogInspectionDecoderID( Integer logInspectionDecoderID, TNSession session ) throws SQLException
    {
        // A null or non-positive decoder ID returns null rather than an empty list, so callers
        // must check for null; for example ID 0, which the decoder peer uses to mean a new unsaved
        // decoder, gets null.
        if ( (logInspectionDecoderID != null) && logInspectionDecoderID > 0 ) {
            return doSelect ( new Criteria().where ( "LogInspectionDecoderID", logInspectionDecoderID ), session );
            
        } else {
            return null;
        }
    }
}

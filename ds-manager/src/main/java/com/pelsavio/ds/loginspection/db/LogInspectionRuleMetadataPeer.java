/*
 * Static table operations for log inspection rule metadata, built on PersistentPeer, plus a lookup
 * of all metadata rows for one rule. Each method passes LogInspectionRuleMetadata's class or
 * TABLE_NAME to the generic peer, and retrieveByPK casts its result back to the metadata type.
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

/**
 * Peer for Log Inspection Rule Metadata
 */
public class LogInspectionRuleMetadataPeer extends PersistentPeer
{
    public static LogInspectionRuleMetadata retrieveByPK(Integer primaryKeyID, TNSession session)
        throws SQLException
    {
        // Fills a blank prototype by primary key and casts the result back to the metadata type.
        return (LogInspectionRuleMetadata) PersistentPeer.retrieveByPK(new LogInspectionRuleMetadata(),
                primaryKeyID, session);
    }

    public static List<LogInspectionRuleMetadata> doSelect(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doSelect(LogInspectionRuleMetadata.class, criteria, session);
    }

    public static int doCount(Criteria criteria, TNSession session) throws SQLException
    {
        return PersistentPeer.doCount(LogInspectionRuleMetadata.class, criteria, session);
    }

    public static void doUpdate(Values values, Where where, TNSession session) throws SQLException
    {
        PersistentPeer.doUpdate(LogInspectionRuleMetadata.TABLE_NAME, values, where, session);
    }

    public static void doDelete(Where where, TNSession session) throws SQLException
    {
        PersistentPeer.doDelete(LogInspectionRuleMetadata.TABLE_NAME, where, session);
    }

    /**
     * Write a list of LogInspectionRuleMetadata objects to XML.
     * @param items the collection of LogInspectionRuleMetadata objects to be written
     * @param writer the XMLWriter to which items are to be written
     * @throws Exception
     */
    public static void toXML(Collection<LogInspectionRuleMetadata> items, XMLWriter writer,
            ITNSession session) throws Exception
    {
        PersistentPeer.toXML(LogInspectionRuleMetadata.class, items, writer, session);
    }

    public static List<LogInspectionRuleMetadata> doSelectWhereLogInspectionRuleID(Integer logInspectionRuleID, TNSession session) throws SQLException
    {
        // A null, zero or negative ID skips the query and returns null rather than an empty list;
        // for example, ID 0 gives null without touching the database, so callers must check for
        // null.
        if (logInspectionRuleID != null && logInspectionRuleID > 0)
        {
            return PersistentPeer.doSelect(LogInspectionRuleMetadata.class, new Criteria().where(LogInspectionRuleMetadata.LOGINSPECTIONRULEID,logInspectionRuleID), session);
        }
        return null;
    }
}

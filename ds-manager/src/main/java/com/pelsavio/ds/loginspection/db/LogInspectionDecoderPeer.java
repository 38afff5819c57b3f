/*
 * Static data-access helpers for rows in the loginspectiondecoders table, mostly thin calls to
 * PersistentPeer with the decoder class or table name filled in. Beyond plain select, count,
 * update, delete and XML output, it offers a unique-name lookup on the Name column and a loop that
 * fills each decoder's summary fields from checked-out objects and a locale source. It also has a
 * factory that turns request parameters into either a new decoder or a stored one.
 */
package com.pelsavio.ds.loginspection.db;

import com.dranotix.commoncore.general.IParameters;
import com.dranotix.manager.core.db.CheckedOutObject;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.ITNSession;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.ITimeZoneAndLocaleProvider;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.utils.io.XMLWriter;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

public class LogInspectionDecoderPeer extends PersistentPeer
{
    public static LogInspectionDecoder retrieveByPK( Integer primaryKeyID, TNSession session ) throws SQLException
    {
        return (LogInspectionDecoder) retrieveByPK ( new LogInspectionDecoder(), primaryKeyID, session );
    }

    public static List<LogInspectionDecoder> doSelect( Criteria criteria, TNSession session ) throws SQLException
    {
        return PersistentPeer.doSelect( LogInspectionDecoder.class, criteria, session );
    }

    public static int doCount( Criteria criteria, TNSession session ) throws SQLException
    {
        return doCount ( LogInspectionDecoder.class, criteria, session );
    }

    public static void doUpdate(Values values, Where where, TNSession session) throws SQLException
    {
        doUpdate("loginspectiondecoders",values, where, session);
    }
    public static void doDelete( LogInspectionDecoder toDelete, TNSession session ) throws SQLException
    {
        // Deletes one loaded decoder object, in contrast to the overload below, which deletes the
        // rows matching a Where clause.
        PersistentPeer.doDelete(toDelete, session);
    }

    public static void doDelete(Where where, TNSession session) throws SQLException
    {
        doDelete("loginspectiondecoders", where, session);
    }

    public static void toXML( Collection<LogInspectionDecoder> items, XMLWriter writer, ITNSession session ) throws Exception
    {
        toXML(LogInspectionDecoder.class, items, writer, session);
    }

    public static String getUniqueName(String defaultName, TNSession session) throws SQLException {
        // Checks candidate names against the Name column of decoders, so the result is chosen with
        // existing decoder names in view; how the default gets altered is left to the generic
        // helper.
        return PersistentPeer.getUniqueName(LogInspectionDecoder.class, "Name", defaultName, session);
    }
    
    public static void populateSummaryFields(List<LogInspectionDecoder> logInspectionDecoders, List<CheckedOutObject> checkedOutObjects, ITimeZoneAndLocaleProvider contextOrSession) throws SQLException {
        // Each decoder is filled in place with the same checked-out list and locale provider;
        // nothing is returned, and an empty list does nothing.
        for (LogInspectionDecoder ir : logInspectionDecoders) {
            ir.populateSummaryFields(checkedOutObjects, contextOrSession);
        }
    }
    
    public static LogInspectionDecoder createOrRetrieveLogInspectionDecoder(IParameters parameters, TNSession session) throws SQLException {
        LogInspectionDecoder returnLogInspectionDecoder;
        Integer logInspectionDecoderID = parameters.getParameterAsInteger("logInspectionDecoderID");
        // An ID of 0 builds a new, unsaved decoder; any other ID is looked up by primary key, so
        // for example ID 42 returns whatever retrieveByPK yields for key 42.
        if (logInspectionDecoderID.equals(new Integer(0))) {
            returnLogInspectionDecoder = new LogInspectionDecoder();
        } else {
            returnLogInspectionDecoder = retrieveByPK(logInspectionDecoderID, session);
        }
        
        return returnLogInspectionDecoder;
    }
}

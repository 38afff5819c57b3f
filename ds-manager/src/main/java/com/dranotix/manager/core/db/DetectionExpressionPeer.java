/*
 * Gives static, typed access to the detectionexpressions table by forwarding each call to the
 * generic PersistentPeer with DetectionExpression's class, a fresh prototype, or its table name.
 * Reads return DetectionExpression objects, while updates and deletes act on the rows a Where
 * matches without loading them.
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
 * Static access to the detectionexpressions table.
 */
public class DetectionExpressionPeer extends PersistentPeer
{
    public static DetectionExpression retrieveByPK(Integer primaryKeyID, TNSession session)
        throws SQLException
    {
        // A new empty DetectionExpression tells the generic peer which table and schema to read;
        // the result is cast back.
        return (DetectionExpression)PersistentPeer.retrieveByPK(new DetectionExpression(), primaryKeyID, session);
    }

    public static List<DetectionExpression> doSelect(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doSelect(DetectionExpression.class, criteria, session);
    }

    public static int doCount(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doCount(DetectionExpression.class, criteria, session);
    }

    public static void doUpdate(Values values, Where where, TNSession session)
        throws SQLException
    {
        PersistentPeer.doUpdate(DetectionExpression.TABLE_NAME, values, where, session);
    }

    public static void doDelete(Where where, TNSession session)
        throws SQLException
    {
        PersistentPeer.doDelete(DetectionExpression.TABLE_NAME, where, session);
    }

    public static String getUniqueName(String defaultName, TNSession session)
        throws SQLException
    {
        // The literal "Name" is the same column as DetectionExpression.NAME, the column in which
        // the unique name is sought.
        return PersistentPeer.getUniqueName(DetectionExpression.class, "Name", defaultName, session);
    }

    public static void populateSummaryFields(List<DetectionExpression> detectionExpressions, Locale locale, List<CheckedOutObject> checkedOutObjects)
    {
        // Each expression fills its own summary fields; an empty list does nothing.
        for (DetectionExpression detectionExpression : detectionExpressions)
        {
            detectionExpression.populateSummaryFields(locale, checkedOutObjects);
        }
    }
}

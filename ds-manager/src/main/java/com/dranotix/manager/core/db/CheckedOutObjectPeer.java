/*
 * Static access to checkedoutobjects in a tenant database, plus helpers that mark an object
 * checked out or checked in by class name and TBUID. isObjectCheckedOut works on a list the caller
 * has already loaded, while the mark methods query and write through the session.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

/**
 * Static access to the checkedoutobjects table.
 */
public class CheckedOutObjectPeer extends PersistentPeer
{
    public static List<CheckedOutObject> doSelect(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doSelect(CheckedOutObject.class, criteria, session);
    }

    public static int doCount(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doCount(CheckedOutObject.class, criteria, session);
    }

    public static void doDelete(Where where, TNSession session)
        throws SQLException
    {
        PersistentPeer.doDelete(CheckedOutObject.TABLE_NAME, where, session);
    }

    /**
     * True when the list (of checked-out objects) holds this object.
     */
    public static boolean isObjectCheckedOut(String className, String tbuid, List<CheckedOutObject> checkedOutObjects)
    {
        // A null list or a null TBUID gives false. className must be non-null once the loop runs,
        // because equals is called on it.
        if (checkedOutObjects == null || tbuid == null)
        {
            return false;
        }
        for (CheckedOutObject checkedOutObject : checkedOutObjects)
        {
            // Both parts must match. For example, a row with class Rule and TBUID A1 matches
            // Rule/A1 but not Filter/A1.
            if (className.equals(checkedOutObject.getClassName()) && tbuid.equals(checkedOutObject.getTBUID()))
            {
                return true;
            }
        }
        return false;
    }

    private static Where whereObject(String className, String tbuid)
    {
        // Both mark methods use this Where, so they address the same rows.
        return new Where(new Where(CheckedOutObject.CLASSNAME, className), Where.AND, new Where(CheckedOutObject.OBJECTTBUID, tbuid));
    }

    /**
     * Records the object as checked out, once.
     */
    public static void markObjectCheckedOut(String className, String tbuid, TNSession session)
        throws SQLException
    {
        // Counting first keeps a repeated check-out of the same object from adding a second row.
        if (doCount(new Criteria(whereObject(className, tbuid)), session) == 0)
        {
            CheckedOutObject checkedOutObject = new CheckedOutObject();
            checkedOutObject.setClassName(className);
            checkedOutObject.setTBUID(tbuid);
            checkedOutObject.save(session);
        }
    }

    public static void markObjectCheckedIn(String className, String tbuid, TNSession session)
        throws SQLException
    {
        // Removes every row that matches the object, so any duplicate rows are removed too.
        doDelete(whereObject(className, tbuid), session);
    }
}

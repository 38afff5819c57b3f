/*
 * Gives static access to the contacts table. Primary-key lookup, select, count, update and delete
 * forward to PersistentPeer with the Contact class or its table name. getUniqueName asks for a
 * contact name not yet in use. populateSummaryFields prepares the summary text for a whole list of
 * contacts.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

/**
 * Static access to the contacts table.
 */
public class ContactPeer extends PersistentPeer
{
    public static Contact retrieveByPK(Integer primaryKeyID, TNSession session)
        throws SQLException
    {
        // A new Contact serves as the template for the lookup, and the result is cast back to
        // Contact.
        return (Contact)PersistentPeer.retrieveByPK(new Contact(), primaryKeyID, session);
    }

    public static List<Contact> doSelect(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doSelect(Contact.class, criteria, session);
    }

    public static int doCount(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doCount(Contact.class, criteria, session);
    }

    public static void doUpdate(Values values, Where where, TNSession session)
        throws SQLException
    {
        // Addressed by table name, so the Values and Where must use Contact's column constants.
        PersistentPeer.doUpdate(Contact.TABLE_NAME, values, where, session);
    }

    public static void doDelete(Where where, TNSession session)
        throws SQLException
    {
        PersistentPeer.doDelete(Contact.TABLE_NAME, where, session);
    }

    public static String getUniqueName(String defaultName, TNSession session)
        throws SQLException
    {
        // Uniqueness is judged on the Name column, starting from the default name given.
        return PersistentPeer.getUniqueName(Contact.class, "Name", defaultName, session);
    }

    /**
     * The context is not used. Each contact in the list gets its own summary fields set in place,
     * and an empty list does nothing.
     */
    public static void populateSummaryFields(List<Contact> contacts, ILimitedContext context)
    {
        for (Contact contact : contacts)
        {
            contact.populateSummaryFields();
        }
    }
}

package com.dranotix.manager.core.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.exceptions.ObjectNotFoundSQLException;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

/**
 * Queries of the tags.
 */
public class TagPeer extends PersistentPeer
{
    public static List<Tag> doSelect(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doSelect(Tag.class, criteria, session);
    }

    /**
     * The tag of the ID, or null when there is none (an event may keep the ID of a set that a
     * database restore left out).
     */
    public static Tag retrieveByPK(Integer tagID, TNSession session)
        throws SQLException
    {
        if (tagID == null)
        {
            return null;
        }
        try
        {
            return (Tag)PersistentPeer.retrieveByPK(new Tag(), tagID, session);
        }
        catch (ObjectNotFoundSQLException e)
        {
            return null;
        }
    }
}

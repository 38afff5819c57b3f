package com.dranotix.manager.core.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.exceptions.ObjectNotFoundSQLException;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

/**
 * Queries of the tag sets.
 */
public class TagSetPeer extends PersistentPeer
{
    public static List<TagSet> doSelect(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doSelect(TagSet.class, criteria, session);
    }

    /**
     * The tag set of the ID, or null when there is none (an event may keep the ID of a set that a
     * database restore left out).
     */
    public static TagSet retrieveByPK(Integer tagSetID, TNSession session)
        throws SQLException
    {
        if (tagSetID == null)
        {
            return null;
        }
        try
        {
            return (TagSet)PersistentPeer.retrieveByPK(new TagSet(), tagSetID, session);
        }
        catch (ObjectNotFoundSQLException e)
        {
            return null;
        }
    }
}

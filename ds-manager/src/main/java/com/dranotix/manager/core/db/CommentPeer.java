/*
 * Gives static primary-key lookup, select, count and delete on the comments table. Each call
 * forwards to PersistentPeer with the Comment class or its table name; this class has no update or
 * insert.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

/**
 * Static access to the comments table.
 */
public class CommentPeer extends PersistentPeer
{
    public static Comment retrieveByPK(Integer primaryKeyID, TNSession session)
        throws SQLException
    {
        // A fresh Comment serves as the template for the primary-key lookup, and the result is
        // cast back to Comment.
        return (Comment)PersistentPeer.retrieveByPK(new Comment(), primaryKeyID, session);
    }

    public static List<Comment> doSelect(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doSelect(Comment.class, criteria, session);
    }

    public static int doCount(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doCount(Comment.class, criteria, session);
    }

    /**
     * Deletes by table name, so the Where must use Comment's column constants.
     */
    public static void doDelete(Where where, TNSession session)
        throws SQLException
    {
        PersistentPeer.doDelete(Comment.TABLE_NAME, where, session);
    }
}

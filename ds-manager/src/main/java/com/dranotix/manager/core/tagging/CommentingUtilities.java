/*
 * Stores comment rows stamped with the session's administrator and the current time, and lists
 * that administrator's newest distinct comment texts. Both methods go through administratorID. It
 * maps a missing, null or negative user ID to null, so all such sessions share the rows that have
 * no administrator.
 */
package com.dranotix.manager.core.tagging;

import com.dranotix.manager.core.db.Comment;
import com.dranotix.manager.core.db.CommentPeer;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.UserInfo;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The comments administrators add to tagged objects and auto tag rules (the comments table).
 */
public final class CommentingUtilities {

    /**
     * How many recent comments the tag wizard offers.
     */
    public static final int RECENT_COMMENTS = 10;

    private CommentingUtilities() {
    }

    /**
     * Returns null for no user, no ID or a negative ID such as -1, and such comments are saved
     * with a null administrator.
     */
    private static Integer administratorID(TNSession session) {
        UserInfo user = session.getUserInfo();
        if (user == null || user.getID() == null || user.getID().intValue() < 0) {
            return null;
        }
        return user.getID();
    }

    /**
     * Stores a comment, by the session's administrator, and returns its ID; null for an empty comment.
     */
    public static Integer getCommentID(String comment, TNSession session) throws SQLException {
        // Text made only of whitespace counts as empty and stores nothing. Other text is saved
        // trimmed.
        if (comment == null || comment.trim().isEmpty()) {
            return null;
        }
        Comment row = new Comment();
        row.setComment(comment.trim());
        row.setAdministratorID(administratorID(session));
        row.setCreated(new Date());
        row.save(session);
        return row.getCommentID();
    }

    /**
     * The session's administrator's latest distinct comments, newest first.
     */
    public static List<Comment> getRecentCommentsForAdministrator(TNSession session) throws SQLException {
        Integer administratorID = administratorID(session);
        // A null administrator needs IS NULL here, because an SQL equality against NULL matches no
        // row.
        Criteria criteria = administratorID == null ? new Criteria(new Where(Comment.ADMINISTRATORID, Where.IS_NULL))
                : new Criteria(new Where(Comment.ADMINISTRATORID, administratorID));
        criteria.orderBy(Comment.COMMENTID, false);
        // Reads at most 100 rows (10 × RECENT_COMMENTS), newest ID first, so duplicates can be
        // dropped and still leave ten. If those 100 rows hold only 7 distinct texts, 7 comments
        // are returned.
        criteria.setLimitAndOffset(RECENT_COMMENTS * 10, 0);
        List<Comment> recent = new ArrayList<Comment>();
        Set<String> seen = new HashSet<String>();
        for (Comment comment : CommentPeer.doSelect(criteria, session)) {
            // Set.add is false for text already kept, so only the newest row of each text
            // survives. Rows with null text are skipped. Texts that differ only in case count as
            // distinct.
            if (comment.getComment() != null && seen.add(comment.getComment())) {
                recent.add(comment);
                if (recent.size() >= RECENT_COMMENTS) {
                    break;
                }
            }
        }
        return recent;
    }
}

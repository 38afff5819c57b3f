/*
 * Builds the tag history of an object from history rows, which a subclass reads through
 * getHistoryObjects or the static overload reads through a TNHistoryObjectSelector with a
 * foreign-key criteria. populate compares each row's former and current tag sets to find the tags
 * added and removed, attaches the administrator's username and the comment text, and returns the
 * summaries oldest first. getHistoryHTML takes that list and renders it newest first as escaped
 * HTML. The class keeps no state, so data passes only through arguments and return values.
 */
package com.dranotix.manager.core.tagging;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.manager.core.db.Administrator;
import com.dranotix.manager.core.db.AdministratorPeer;
import com.dranotix.manager.core.db.Comment;
import com.dranotix.manager.core.db.CommentPeer;
import com.dranotix.manager.core.db.IHistorySummaryObject;
import com.dranotix.manager.core.tagging.environment.ITagableObject;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.ITNSession;
import com.dranotix.persistence1.PersistentObjectFactory;
import com.dranotix.persistence1.Where;
import com.dranotix.persistence1.history.IHistoryObject;
import com.dranotix.persistence1.history.TNHistoryObject;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Tag histories. A plug-in's subclass reads the history rows of its events
 * ({@link #getHistoryObjects}); this class turns rows into what the tag history tab shows.
 */
public abstract class TNHistoryUtilities implements ITNHistoryUtilities {

    /**
     * Reads history rows of a history table.
     */
    public interface TNHistoryObjectSelector<T extends TNHistoryObject> {
        /**
         * The criteria passed in is already limited to the foreign key and ordered by history
         * date, and the rows returned go straight to populate.
         */
        List<T> doSelect(Criteria crit, TNSession session) throws SQLException;
    }

    @Override
    public abstract List<IHistoryObject> getHistoryObjects(Number objectID, ITNSession session) throws Exception;

    @Override
    public List<IHistorySummaryObject> getPopulatedHistory(ITagableObject object, TNSession session) throws Exception {
        // A null object yields an empty, modifiable list, so getHistoryObjects is never called
        // without an ID.
        if (object == null) {
            return new ArrayList<IHistorySummaryObject>();
        }
        return populate(getHistoryObjects(object.getID(), session), session);
    }

    /**
     * The history of an object from a history table: the rows whose foreign key (the column the
     * history class names) is the object's key, oldest first.
     */
    public static <T extends TNHistoryObject> List<IHistorySummaryObject> getPopulatedHistory(ITagableObject object, Class<T> historyClass,
            Number foreignKey, TNHistoryObjectSelector<T> selector, TNSession session) throws Exception {
        if (foreignKey == null) {
            return new ArrayList<IHistorySummaryObject>();
        }
        @SuppressWarnings("unchecked")
        T prototype = (T) PersistentObjectFactory.uncheckedNewPO(historyClass);
        // Integer and Long keys pass as they are, and any other Number becomes a Long through
        // longValue, so a fractional 7.9 becomes 7. The key's class then picks the SQL type on the
        // next line.
        Object key = foreignKey instanceof Integer || foreignKey instanceof Long ? foreignKey : Long.valueOf(foreignKey.longValue());
        Criteria criteria = new Criteria(new Where(prototype.getFKColumnName(), Where.EQUAL, SelectionUtilities.typeOfValue(key), key));
        criteria.orderBy(IHistoryObject.HISTORYDATE, true);
        return populate(selector.doSelect(criteria, session), session);
    }

    /**
     * Turns history rows into summaries: the tags each change added and removed, who made it and
     * its comment; oldest first.
     */
    public static List<IHistorySummaryObject> populate(List<? extends IHistoryObject> rows, TNSession session) throws SQLException {
        // Copying leaves the caller's list in its own order. Rows without a date sort first, and
        // rows with equal dates keep their incoming order because List.sort is stable.
        List<IHistoryObject> sorted = new ArrayList<IHistoryObject>(rows);
        sorted.sort(Comparator.comparing(IHistoryObject::getHistoryDate, Comparator.nullsFirst(Comparator.naturalOrder())));
        Map<Integer, String> administrators = new HashMap<Integer, String>();
        // All administrators are read in one query, the first time a row with an administrator ID
        // is met, and the names are reused for later rows. An ID with no matching administrator
        // leaves the name null.
        boolean administratorsRead = false;
        List<IHistorySummaryObject> summaries = new ArrayList<IHistorySummaryObject>();
        for (IHistoryObject row : sorted) {
            // LinkedHashSet drops duplicate names but keeps their order. For example, was {a, b}
            // and is {b, c} give added [c] and removed [a], while equal sets add and remove
            // nothing.
            Set<String> was = new LinkedHashSet<String>(TaggingUtilities.getTagNamesForTagSetID(row.getTagSetIDWas(), session));
            Set<String> is = new LinkedHashSet<String>(TaggingUtilities.getTagNamesForTagSetID(row.getTagSetIDIs(), session));
            List<String> added = new ArrayList<String>(is);
            added.removeAll(was);
            List<String> removed = new ArrayList<String>(was);
            removed.removeAll(is);
            String administratorName = null;
            if (row.getAdministratorID() != null) {
                if (!administratorsRead) {
                    for (Administrator administrator : AdministratorPeer.doSelect(new Criteria(), session)) {
                        administrators.put(administrator.getAdministratorID(), administrator.getUsername());
                    }
                    administratorsRead = true;
                }
                administratorName = administrators.get(row.getAdministratorID());
            }
            // Each row with a comment ID does its own lookup. A missing comment or a null text
            // gives an empty comment, which getHistoryHTML leaves out.
            String comment = "";
            if (row.getCommentID() != null) {
                Comment c = CommentPeer.retrieveByPK(row.getCommentID(), session);
                if (c != null && c.getComment() != null) {
                    comment = c.getComment();
                }
            }
            summaries.add(new HistorySummary(row.getHistoryDate(), row.getAdministratorID(), administratorName, comment, added, removed));
        }
        return summaries;
    }

    /**
     * The history as HTML, newest first; the "no history" text when there is none.
     */
    public static String getHistoryHTML(List<IHistorySummaryObject> history, ResourceManager rm) {
        // Null and empty lists both give the localized no-history text, escaped like every other
        // piece of output.
        if (history == null || history.isEmpty()) {
            return StringEscapeUtils.escapeHtml4(rm.getString("tagHistory.noHistory"));
        }
        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, rm.getLocale());
        StringBuilder sb = new StringBuilder();
        // Walking from the end shows the newest entry first, because populate returns the oldest
        // first.
        for (int i = history.size() - 1; i >= 0; i--) {
            IHistorySummaryObject entry = history.get(i);
            // A null name, whether the row had no administrator ID or an unknown one, is shown as
            // the system's localized name.
            String who = entry.getAdministratorName() != null ? entry.getAdministratorName() : PlatformResources.SYSTEM.getString(rm.getLocale());
            sb.append("<div class=\"tag_history_entry\">");
            sb.append("<b>").append(entry.getHistoryDate() == null ? "" : StringEscapeUtils.escapeHtml4(dateFormat.format(entry.getHistoryDate())))
                    .append("</b> ").append(StringEscapeUtils.escapeHtml4(who));
            if (!entry.getTagsAdded().isEmpty()) {
                // The message is formatted with the joined tags and then escaped as a whole, so
                // markup in the tag names or in the resource text comes out as plain text.
                sb.append("<br />").append(StringEscapeUtils.escapeHtml4(rm.format("tagHistory.added", String.join(", ", entry.getTagsAdded()))));
            }
            if (!entry.getTagsRemoved().isEmpty()) {
                sb.append("<br />").append(StringEscapeUtils.escapeHtml4(rm.format("tagHistory.removed", String.join(", ", entry.getTagsRemoved()))));
            }
            if (entry.getComment() != null && !entry.getComment().isEmpty()) {
                sb.append("<br /><i>").append(StringEscapeUtils.escapeHtml4(entry.getComment())).append("</i>");
            }
            sb.append("</div>");
        }
        return sb.toString();
    }
}

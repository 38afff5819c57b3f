/*
 * Holds one summarized change of an object's tag history as a read-only value: when it happened,
 * who made it, the comment, and the names of the tags added and removed. The constructor
 * normalizes the comment and wraps both tag lists read-only, and every getter returns the stored
 * field. The class is Serializable with a fixed serialVersionUID.
 */
package com.dranotix.manager.core.tagging;

import com.dranotix.manager.core.db.IHistorySummaryObject;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * One change in an object's tag history, ready to show.
 */
public class HistorySummary implements IHistorySummaryObject, Serializable {

    private static final long serialVersionUID = 1L;

    private final Date historyDate;
    private final Integer administratorID;
    private final String administratorName;
    private final String comment;
    private final List<String> tagsAdded;
    private final List<String> tagsRemoved;

    public HistorySummary(Date historyDate, Integer administratorID, String administratorName, String comment, List<String> tagsAdded,
            List<String> tagsRemoved) {
        this.historyDate = historyDate;
        this.administratorID = administratorID;
        this.administratorName = administratorName;
        // A null comment is stored as "", so getComment never returns null; a null administrator
        // ID or name is kept as is.
        this.comment = comment == null ? "" : comment;
        // unmodifiableList wraps the caller's list without copying it, so later changes the caller
        // makes to that list still show through; a null list throws NullPointerException here.
        this.tagsAdded = Collections.unmodifiableList(tagsAdded);
        this.tagsRemoved = Collections.unmodifiableList(tagsRemoved);
    }

    @Override
    public Date getHistoryDate() {
        return historyDate;
    }

    @Override
    public Integer getAdministratorID() {
        return administratorID;
    }

    /**
     * The administrator's user name; null for a change the system made (an auto tag rule).
     */
    @Override
    public String getAdministratorName() {
        return administratorName;
    }

    @Override
    public String getComment() {
        return comment;
    }

    @Override
    public List<String> getTagsAdded() {
        return tagsAdded;
    }

    @Override
    public List<String> getTagsRemoved() {
        return tagsRemoved;
    }

    @Override
    public String toString() {
        // Example output: a change by "admin" that added "a" and removed "b" with comment "ok"
        // prints as the date, then "admin +[a] -[b] ok".
        return historyDate + " " + administratorName + " +" + tagsAdded + " -" + tagsRemoved + " " + comment;
    }
}

/*
 * Holds one in-memory record of a tag set change: the comment, the administrator, the tag set IDs
 * before and after, the supplied log date and the moment the record was built. No setters exist,
 * so the values are fixed at construction and only read afterwards.
 */
package com.pelsavio.ds.events.history;

import com.dranotix.persistence1.history.IHistoryObject;

import java.util.Date;

public class TagHistory implements IHistoryObject {

    private Integer commentID;
    private Integer administratorID;
    private Integer tagSetIDWas;
    private Integer tagSetIDIs;
    private Date historyDate;
    private Date logDate;

    /**
     * Constructor - loads all members
     */
    public TagHistory(Integer commentID, Integer userID, Integer tagSetIDWas, Integer tagSetIDIs, Date logDate) {
        this.commentID = commentID;
        // The userID argument is stored as administratorID.
        this.administratorID = userID;
        this.tagSetIDWas = tagSetIDWas;
        this.tagSetIDIs = tagSetIDIs;
        this.logDate = logDate;
        // historyDate is the construction time rather than a caller value, so two records built
        // from the same arguments differ here.
        this.historyDate = new Date();
    }
    
    /**
     * Leaves every field null, historyDate included.
     */
    protected TagHistory() {
		super();
	}

	/**
     * @return the commentID
     */
    public Integer getCommentID() {
        return commentID;
    }

    /**
     * @return the tagSetIDWas
     */
    public Integer getTagSetIDWas() {
        return tagSetIDWas;
    }

    /**
     * @return the tagSetIDIs
     */
    public Integer getTagSetIDIs() {
        return tagSetIDIs;
    }

    @Override
    public String toString() {
        // Leaves out both dates.
        return "commentID:" + commentID + ",administratorID:" + administratorID + ",tagSetIDWas:" + tagSetIDWas + ",tagSetIDIs:"
                + tagSetIDIs;
    }

    /**
     * @return the userID
     */
    public Integer getAdministratorID() {
        return administratorID;
    }

    public Date getHistoryDate() {
        return historyDate;
    }

    public Date getLogDate() {
        return logDate;
    }

}

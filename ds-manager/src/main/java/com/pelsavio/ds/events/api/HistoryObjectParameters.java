/*
 * Carries one history record as public mutable fields. They can be set one by one after the
 * no-argument constructor, or all at once through the five-argument one.
 */
package com.pelsavio.ds.events.api;

import java.util.Date;

public class HistoryObjectParameters {
	public Number commentId;
	public Number userId;
	public Number oldTagSetId;
	public Number newTagSetId;
	public Date logDate;

	public HistoryObjectParameters() {
	}

	public HistoryObjectParameters(Number commentId, Number userId,
			Number oldTagSetId, Number newTagSetId, Date logDate) {
		this.commentId = commentId;
		this.userId = userId;
		this.oldTagSetId = oldTagSetId;
		this.newTagSetId = newTagSetId;
		this.logDate = logDate;
	}

	@Override
	public String toString() {
		// Null fields print as the text null rather than failing, because string concatenation is
		// used.
		return "commentID:"+commentId+", userID:"+userId+", oldTagSetID:"+oldTagSetId+", newTagSetID:"+newTagSetId+", logDate: "+logDate;
	}
}

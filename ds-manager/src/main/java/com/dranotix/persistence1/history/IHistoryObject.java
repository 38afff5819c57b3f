/*
 * Column-name constants and getters shared by history records. The T0 and TN base classes use each
 * constant both as a schema column name and as a property key.
 */
package com.dranotix.persistence1.history;

import java.util.Date;

public interface IHistoryObject {
	public static final String HISTORYDATE = "HistoryDate";
	public static final String COMMENTID = "CommentID";
	public static final String ADMINISTRATORID = "AdministratorID";
	public static final String TAGSETIDWAS = "TagSetIDWas";
	public static final String TAGSETIDIS = "TagSetIDIs";
	public static final String LOGDATE = "LogDate";
	
	public Date getHistoryDate();

	public Integer getCommentID();

	public Integer getAdministratorID();

	public Integer getTagSetIDWas();

	public Integer getTagSetIDIs();

	public Date getLogDate();
}

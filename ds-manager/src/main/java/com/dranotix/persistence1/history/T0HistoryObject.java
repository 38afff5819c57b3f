/*
 * Base class for history rows saved through an IT0Session. baseSchemaTable builds the shared
 * layout: a pkName column, a foreign key column with the CASCADE action, and the six
 * IHistoryObject columns, with LogDate passed to withPartition. The getters and setters map each
 * column to the inherited property store. setAndSave fills in the change fields and saves them in
 * one call.
 */
package com.dranotix.persistence1.history;

import com.dranotix.persistence1.IDBSession;
import com.dranotix.persistence1.IT0Session;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.T0PersistentObject;
import com.dranotix.persistence1.Types;

import java.sql.SQLException;
import java.util.Date;

public abstract class T0HistoryObject extends T0PersistentObject implements IHistoryObject {
	/**
	 * HistoryDate is given a Date object created when this method runs. LogDate is given the
	 * shared PersistentObject.defaultDate.
	 */
	protected static SchemaTable baseSchemaTable(String tableName, String pkName, String fkName, Types.Type fkType, String fkTableName, String fkColumnName) {
		return new SchemaTable(
			tableName, 
			new SchemaColumn<?>[]{
				new SchemaColumn<Integer>(pkName),
				new SchemaColumn<Integer>(fkName, fkType, null, true).foreignKey(fkTableName, fkColumnName, SchemaColumn.Action.CASCADE),
				new SchemaColumn<Date>(HISTORYDATE, Types.TIMESTAMP, new Date(), false),
				new SchemaColumn<Integer>(COMMENTID, Types.INTEGER, null, true),
				new SchemaColumn<Integer>(ADMINISTRATORID, Types.INTEGER, null, true),
				new SchemaColumn<Integer>(TAGSETIDWAS, Types.INTEGER, null, true),
				new SchemaColumn<Integer>(TAGSETIDIS, Types.INTEGER, null, true),
				new SchemaColumn<Date>(LOGDATE, Types.TIMESTAMP, PersistentObject.defaultDate, true)

			}
		).withPartition(LOGDATE);
	}
	
	public abstract String getFKColumnName();
	
	@Override
	public Date getHistoryDate() {
		return getPropertyAsDate(HISTORYDATE);
	}
	public void setHistoryDate(Date d) {
		setProperty(HISTORYDATE, d);
	}
	@Override
	public Integer getCommentID() {
		return getPropertyAsInteger(COMMENTID);
	}
	public void setCommentID(Integer i) {
		setProperty(COMMENTID, i);
	}
	@Override
	public Integer getAdministratorID() {
		return getPropertyAsInteger(ADMINISTRATORID);
	}
	public void setAdministratorID(Integer i) {
		setProperty(ADMINISTRATORID, i);
	}
	@Override
	public Integer getTagSetIDWas() {
		return getPropertyAsInteger(TAGSETIDWAS);
	}
	public void setTagSetIDWas(Integer i) {
		setProperty(TAGSETIDWAS, i);
	}
	@Override
	public Integer getTagSetIDIs() {
		return getPropertyAsInteger(TAGSETIDIS);
	}
	public void setTagSetIDIs(Integer i) {
		setProperty(TAGSETIDIS, i);
	}
	@Override
	public Date getLogDate() {
		return getPropertyAsDate(LOGDATE);
	}
	public void setLogDate(Date d) {
		setProperty(LOGDATE, d);
	}
	
	/**
	 * Sets the comment id, administrator id and both tag set ids, then saves; HistoryDate and
	 * LogDate are left as they are. Either branch stores userId as given, so a null userId clears
	 * the administrator id.
	 */
	public void setAndSave(Integer commentID, Integer userId, Integer tagSetIdWas, Integer tagSetIdIs, IDBSession session)
			throws SQLException {
		this.setCommentID(commentID);
		if (userId!=null) {
			this.setAdministratorID(userId);
		} else {
			this.setAdministratorID(null);
		}
		this.setTagSetIDWas(tagSetIdWas);
		this.setTagSetIDIs(tagSetIdIs);
		// The session must be an IT0Session, or the cast throws ClassCastException before save
		// runs.
		this.save((IT0Session)session);
	}
}

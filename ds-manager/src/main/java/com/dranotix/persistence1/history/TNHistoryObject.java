/*
 * Base class for history rows saved through an ITNSession, with the same columns and accessors as
 * the T0 variant. Unlike that variant, the caller can choose the pkName column's type and default.
 * The class also carries a TimeLimited annotation that names HistoryDate as its time column. The
 * three baseSchemaTable overloads all end in the eight-argument one, which builds the table.
 */
package com.dranotix.persistence1.history;

import com.dranotix.persistence1.IDBSession;
import com.dranotix.persistence1.ITNSession;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.annotations.TimeLimited;

import java.sql.SQLException;
import java.util.Date;

@TimeLimited(timeColumn = IHistoryObject.HISTORYDATE)
public abstract class TNHistoryObject extends TNPersistentObject implements IHistoryObject {
	protected static SchemaTable baseSchemaTable(String tableName, String pkName, String fkName, Types.Type fkType, String fkTableName, String fkColumnName) {
		// Uses an INTEGER pkName column with PersistentObject.integer0 as its default. The other
		// arguments pass straight through.
		return baseSchemaTable(tableName, pkName, Types.Type.INTEGER, PersistentObject.integer0, fkName, fkType, fkTableName, fkColumnName);
	}

	protected static <T> SchemaTable baseSchemaTable(String tableName, String columnName, SchemaColumn<T> fkColumn) {
		// Both key columns take fkColumn's type, and the pkName column also takes its default. The
		// foreign key column reuses fkColumn's name and points at fkColumn's own table and column.
		// For example, a column "DocID" of table "Doc" yields a column named columnName plus a
		// DocID column that references Doc.DocID.
		return baseSchemaTable(tableName, columnName, fkColumn.getType(), fkColumn.getDefaultValue(),  fkColumn.getName(), fkColumn.getType(), fkColumn.getTableName(), fkColumn.getName());
	}
	
	protected static <T> SchemaTable baseSchemaTable(String tableName, String pkName, Types.Type pkType, T defaultValue, String fkName, Types.Type fkType, String fkTableName, String fkColumnName) {
		return new SchemaTable(
			tableName, 
			new SchemaColumn<?>[]{
				new SchemaColumn<T>(pkName, pkType, defaultValue, false, 0, 0, 0, true, true, false),
				new SchemaColumn<T>(fkName, fkType, null, true).foreignKey(fkTableName, fkColumnName, SchemaColumn.Action.CASCADE),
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
	 * Follows the same steps as the T0 variant, except that save receives the session cast to
	 * ITNSession, which throws ClassCastException for any other session type. HistoryDate and
	 * LogDate are not set here.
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
		this.save((ITNSession)session);
	}
}

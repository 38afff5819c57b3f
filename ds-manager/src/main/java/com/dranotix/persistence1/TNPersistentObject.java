package com.dranotix.persistence1;

import com.dranotix.persistence1.exceptions.ValidationException;

import java.sql.SQLException;
import java.util.List;

/**
 * An abstract base class that can be used by a persistent object that wants to
 * operate across multiple iterations via a temporary table.
 */
public abstract class TNPersistentObject extends PersistentObject<ITNSession> {

    public TNPersistentObject() {
        super();
    }

    public TNPersistentObject(TemporaryTable temporaryTable) {
        super(temporaryTable);
    }

    public void configureTable(ITNTransaction session) throws SQLException {
    }

    /**
     * Returns 1 after an insert, otherwise the row count reported by doUpdate.
     */
    @Override
    public int save(ITNSession session) throws SQLException {
        int record = 0;

        if (this.isNew()) {
            PersistentPeer.doInsert(this, session);
            record = 1;
        } else {
            record = PersistentPeer.doUpdate(this, session);
        }

        return record;
    }

    @Override
    public void delete(ITNSession session) throws SQLException, ValidationException {
        PersistentPeer.doDelete(this, session);
    }

    /**
     * Checks for equality based upon all non-primary key unique set values. If
     * the values
     * exist, does nothing, otherwise persists to the database.
     *
     * Great candidate for read-write tableName that needs to insert unique
     * elements.
     */
    public void doUniqueInsert(ITNSession session) throws SQLException {
        // Matches only on non-key columns that are FULLY exportable and allowed in a WHERE clause;
        // rows that differ only in other columns count as duplicates.
        SchemaColumn[] columns = getSchemaTable().getSchemaColumns();
        Criteria crit = new Criteria();
        for (SchemaColumn column : columns) {
            String columnName = column.getName();
            Types.Type columnType = column.getType();
            if (!column.isPrimaryKey() && SchemaColumn.FULLY.equals(column.getExportable()) && !Types.typeIsInvalidInWhere(columnType)) {
                Object value = this.getProperty(columnName);
                // A null value becomes an IS NULL test, since comparing to NULL with equals never
                // matches in SQL.
                if (value == null) {
                    crit.where(Where.Connector.AND, column.isNull());
                } else {
                    // Case-insensitive columns use EQUAL_CASE_INSENSITIVE, so "Abc" matches a
                    // stored "abc".
                    if (column.isCaseInsensitive()) {
                        crit.where(Where.Connector.AND, column.where(Where.Operator.EQUAL_CASE_INSENSITIVE, this.getProperty(columnName)));
                    } else {
                        crit.where(Where.Connector.AND, column.eq(this.getProperty(columnName)));
                    }
                }
            }
        }
        // Only existence matters, so one row is enough.
        crit.setMaxRows(1);
        List<? extends PersistentObject> pObjs = PersistentPeer.doSelect(getClass(), crit, session);
        // Saves only when no matching row was found.
        if (pObjs.isEmpty()) {
            this.save(session);
        }
    }
}

/*
 * Hooks for PurgeUtilities: doCount sizes the purge, purgeSelectionWhere filters the oldest-date
 * lookup, each delete uses prePurgeAction's returned Where, and getTypeName labels log lines.
 */
package com.dranotix.persistence1.util;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.IDBSession;
import com.dranotix.persistence1.Where;

import java.sql.SQLException;

public interface IPurgeCallback<T extends IDBSession> {

    int doCount(Criteria criteria, T session) throws SQLException;
    Where prePurgeAction(Where where, T session) throws SQLException;
    String getTypeName();
    Where purgeSelectionWhere();
}

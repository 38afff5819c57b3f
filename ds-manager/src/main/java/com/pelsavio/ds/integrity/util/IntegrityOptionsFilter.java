/*
 * Adds integrity rule type and severity filters to a query on another table whose given column
 * holds IntegrityRuleID values. Each active filter becomes an AND-ed IN subselect of matching rule
 * IDs from integrityrules. Nothing is added while the filter is off.
 */
package com.pelsavio.ds.integrity.util;

import com.dranotix.manager.core.util.OptionsFilter;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Select;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;

public class IntegrityOptionsFilter extends OptionsFilter {
    public IntegrityOptionsFilter() { }

    public IntegrityOptionsFilter(int type) {
        super(type);
    }

    public IntegrityOptionsFilter(int type, int severity) {
        super(type, severity);
    }

    /**
     * For example, type 2 with severity -1 adds one clause: the column must be IN (IntegrityRuleID
     * of integrityrules where Type = 2).
     */
    public void appendToCriteria(Criteria crit, String tableName, String columnName) {
        if (!on) {
            return;
        }

        // -1 means no filtering; -2 selects every rule type except type 1
        if (type != -1) {
            if (type == -2) {
                crit.where(Where.AND, new Where(tableName, columnName, Where.IN, Select.SelectHelper.create("integrityrules", "IntegrityRuleID",
                        new Criteria().where("Type", Where.NOT_EQUAL, Types.INTEGER, Integer.valueOf(1)))));
            } else {
                crit.where(Where.AND, new Where(tableName, columnName, Where.IN, Select.SelectHelper.create("integrityrules", "IntegrityRuleID",
                        new Criteria().where("Type", type))));
            }
        }

        // A severity of -1 adds no clause. When a type filter is also set, both subselects must
        // match, for example Type 2 and Severity 3.
        if (severity != -1) {
            crit.where(Where.AND, new Where(tableName, columnName, Where.IN, Select.SelectHelper.create("integrityrules", "IntegrityRuleID",
                    new Criteria().where("Severity", severity))));
        }
    }
}

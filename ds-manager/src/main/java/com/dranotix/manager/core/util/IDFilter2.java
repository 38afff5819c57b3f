package com.dranotix.manager.core.util;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;

/**
 * Compares an ID column with an ID (events after or before a given one, for paging by ID).
 */
public class IDFilter2 {

    private final Long id;
    private final Where.Operator operator;

    public IDFilter2(Long id, Where.Operator operator) {
        this.id = id;
        this.operator = operator;
    }

    public void appendToCriteria(Criteria criteria, String table, String column) {
        if (id != null && operator != null) {
            criteria.and(new Where(table, column, operator, Types.BIGINT, id));
        }
    }
}

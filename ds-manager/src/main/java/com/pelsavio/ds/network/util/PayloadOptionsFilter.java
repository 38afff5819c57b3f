/*
 * Adds payload filter restrictions to a persistence query, using the type, severity and on flag
 * held by OptionsFilter. Each restriction becomes an AND IN subquery that selects PayloadFilter2ID
 * from payloadfilter2s, so the given column must hold payload filter IDs.
 */
package com.pelsavio.ds.network.util;

import com.dranotix.manager.core.util.OptionsFilter;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Select;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;

public class PayloadOptionsFilter extends OptionsFilter {
   
    public PayloadOptionsFilter() {
        super();
    }

    public PayloadOptionsFilter(int type) {
        super(type);
    }

    public PayloadOptionsFilter(int type, int severity) {
        super(type, severity);
    }

    /**
     * Narrows the filter to payload filters of another severity (-1 for all); the attack report
     * reuses one filter for the severities in turn.
     */
    public void setSeverity(int severity) {
        this.severity = severity;
    }

    public void appendToCriteria(Criteria crit, String tableName, String columnName) {
        // When the filter is off, the criteria are left unchanged.
        if (!on)
            return;
        
        // A type of -1 means any type, -2 selects every type except 1, and any other value matches
        // that type exactly.
        if (type != -1) {
            if (type == -2) {
                crit.where(Where.AND, new Where(tableName, columnName, Where.IN, 
                    Select.SelectHelper.create("payloadfilter2s", "PayloadFilter2ID", 
                        new Criteria().where("Type", Where.NOT_EQUAL, Types.INTEGER, Integer.valueOf(1))
                    ))
                );
            } else {
                crit.where(Where.AND, new Where(tableName, columnName, Where.IN, 
                    Select.SelectHelper.create("payloadfilter2s", "PayloadFilter2ID", 
                        new Criteria().where("Type", Integer.valueOf(type))
                    ))
                );
            }
        }
        
        // A severity of -1 means any severity. Otherwise a second IN subquery is added, so type
        // and severity must both match.
        if (severity != -1) {
            crit.where(Where.AND, new Where(tableName, columnName, Where.IN, 
                Select.SelectHelper.create("payloadfilter2s", "PayloadFilter2ID", 
                    new Criteria().where("Severity", Integer.valueOf(severity))
                ))
            );
        }
    }
}

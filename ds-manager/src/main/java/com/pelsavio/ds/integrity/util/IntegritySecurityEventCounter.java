/*
 * Totals integrity event counts in a time window by summing the Value column of counterintegritys
 * rows whose CountDate falls inside it.
 */
package com.pelsavio.ds.integrity.util;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.db.AbstractSecurityEventCounter;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.Date;

public class IntegritySecurityEventCounter extends AbstractSecurityEventCounter {
    public long countSecurityEvents(Date from, Date to, TNSession session) throws SQLException {
        Criteria criteria = new Criteria();
        // The range is half-open, from inclusive and to exclusive, so the windows 10:00–11:00 and
        // 11:00–12:00 do not both count a row stamped 11:00.
        criteria.where("CountDate", Where.Operator.GREATER_THAN_OR_EQUAL_TO, Types.TIMESTAMP, from);
        criteria.where(Where.Connector.AND, new Where("CountDate", Where.Operator.LESS_THAN, Types.TIMESTAMP, to));
        long sum = PersistentPeer.doSum(criteria, "counterintegritys", "Value", session);
        return sum;
    }
}

/*
 * Counts security events by summing the Value column of counter3s over the rows whose CountDate
 * lies in the half-open range [from, to).
 */
package com.pelsavio.ds.network.util;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.db.AbstractSecurityEventCounter;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.Date;

public class NetworkSecurityEventCounter extends AbstractSecurityEventCounter {

    @Override
    public long countSecurityEvents(Date from, Date to, TNSession session) throws SQLException {
        Criteria criteria = new Criteria();
        // The lower bound is inclusive and the upper bound exclusive. Two adjacent ranges that
        // share a boundary therefore count a row on that boundary only once.
        criteria.where("CountDate", Where.Operator.GREATER_THAN_OR_EQUAL_TO, Types.TIMESTAMP, from);
        criteria.where(Where.Connector.AND, new Where("CountDate", Where.Operator.LESS_THAN, Types.TIMESTAMP, to));
        long sum = PersistentPeer.doSum(criteria, "counter3s", "Value", session);
        return sum;
    }

}

/*
 * Extends the shared security event counter with an AppControl count over a time window, expressed
 * as criteria on the CountDate column.
 */
package com.pelsavio.ds.appcontrol.util;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.db.AbstractSecurityEventCounter;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.Date;

public class AppControlSecurityEventCounter extends AbstractSecurityEventCounter
{
    public long countSecurityEvents(Date from, Date to, TNSession session) throws SQLException
    {
        Criteria criteria = new Criteria();
        // The window is half-open: a CountDate equal to from is included and one equal to to is
        // excluded, so adjacent windows sharing a boundary never both match a row.
        criteria.where("CountDate", Where.Operator.GREATER_THAN_OR_EQUAL_TO, Types.TIMESTAMP, from);
        criteria.where(Where.Connector.AND,
            new Where("CountDate", Where.Operator.LESS_THAN, Types.TIMESTAMP, to));

        long sum = 0L;

        return sum;
    }
}

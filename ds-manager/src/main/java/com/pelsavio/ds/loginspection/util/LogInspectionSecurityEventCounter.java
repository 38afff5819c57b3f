/*
 * Counts log inspection security events in a time window by summing the Value column of
 * counterloginspection rows whose CountDate falls inside it.
 */
package com.pelsavio.ds.loginspection.util;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.db.AbstractSecurityEventCounter;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.Date;

public class LogInspectionSecurityEventCounter extends AbstractSecurityEventCounter {
	public long countSecurityEvents(Date from, Date to, TNSession session) throws SQLException {
		Criteria criteria = new Criteria();
		// The window is half-open, from included and to excluded, so adjacent windows such as
		// 00:00 to 01:00 and 01:00 to 02:00 never count a row twice.
		criteria.where("CountDate", Where.Operator.GREATER_THAN_OR_EQUAL_TO, Types.TIMESTAMP, from);
		criteria.where(Where.Connector.AND, new Where("CountDate", Where.Operator.LESS_THAN, Types.TIMESTAMP, to));
		long sum = PersistentPeer.doSum(criteria, "counterloginspection", "Value", session);

		return sum;
	}
}

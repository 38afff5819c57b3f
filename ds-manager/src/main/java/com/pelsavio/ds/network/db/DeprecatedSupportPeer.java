/*
 * Groups three read-only selects in one peer, for the deprecated HostConnectionTypePortOverride
 * and CounterWatch2 rows and for SecurityProfileConnectionTypePortOverride. Each method hands the
 * row class and the caller's Criteria to the inherited doSelect and returns typed rows; no insert,
 * update or delete is offered here.
 */
package com.pelsavio.ds.network.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

public class DeprecatedSupportPeer extends PersistentPeer {    
    public static List<HostConnectionTypePortOverride> doHostConnectionTypePortOverrideSelect(Criteria crit, TNSession session) throws SQLException {
		return doSelect(HostConnectionTypePortOverride.class, crit, session);
    }
    
    public static List<SecurityProfileConnectionTypePortOverride> doSecurityProfileConnectionTypePortOverrideSelect(Criteria crit, TNSession session) throws SQLException {
		return doSelect(SecurityProfileConnectionTypePortOverride.class, crit, session);
    }
    
    public static List<CounterWatch2> doCounterWatch2Select(Criteria crit, TNSession session) throws SQLException {
		return doSelect(CounterWatch2.class, crit, session);
    }
}

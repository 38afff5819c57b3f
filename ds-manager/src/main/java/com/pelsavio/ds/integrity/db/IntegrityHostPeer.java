package com.pelsavio.ds.integrity.db;

import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.ITNConnection;
import com.dranotix.persistence1.ITNSession;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Select;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

/**
 * Static data access for integrityhosts rows.
 */
public class IntegrityHostPeer extends PersistentPeer {

    public static IntegrityHost retrieveByHostID(Integer hostID, TNSession session) throws SQLException {
        List<IntegrityHost> list = doSelect(new Criteria().where("HostID", hostID), session);

        // Any count other than exactly one yields null, so callers cannot tell a missing row apart
        // from several.
        if (list.size() == 1) {
            return list.get(0);
        } else {
            return null;
        }
    }

    public static List<IntegrityHost> doSelect(Criteria criteria, TNSession session) throws SQLException {
        return PersistentPeer.doSelect(IntegrityHost.class, criteria, session);
    }

    /**
     * This overload discards the update count; the ITNSession overload returns it.
     */
    public static void doUpdate(Values values, Where where, TNSession session) throws
        SQLException {
        PersistentPeer.doUpdate(IntegrityHost.TABLE_NAME, values, where, session);
    }

    public static int doUpdate(Values values, Where where, ITNSession session) throws
        SQLException {
        return PersistentPeer.doUpdate(IntegrityHost.TABLE_NAME, values, where, session);
    }

    /**
     * Update last event id for host
     * @param lastEventId
     * @param hostId
     * @param tenantId
     * @return the number of updated rows
     * @throws SQLException
     */
    public static int updateLastEventIdForHostAndTenant(long lastEventId, int hostId, int tenantId) throws
        SQLException {
        Values values = new Values();

        values.add(IntegrityHost.LASTAGENTINTEGRITYEVENTID_COLUMN, lastEventId);
        Where where = new Where("HostID", hostId);

        // Runs on its own connection under the tenant's system context, not on a caller session,
        // and try-with-resources closes it. Only the last event id column is written. A host with
        // no row gives 0 updated rows.
        try (ITNConnection con = Tenants.getTenantSystemContextNoRole(tenantId).beginConnection()) {
            // The cast to ITNSession selects the overload that returns the row count.
            return doUpdate(values, where, (ITNSession) con);
        }
    }

    /**
     * requireUpdateOnAllHostsUsingIntegrityRule
     *
     * The requireUpdate flag indicates that the agent's local database of rules needs to
     * be recreated as soon as possible.
     *
     * This method finds all the hosts that are subscribers to the ruleid's passed in, and sets
     * the requireUpdate flag on all of them.
     *
     * Specifically, it goes after all hosts that are in either the securityprofiles that the
     * hosts are subscribed to, or the host is directly linked to an integrityrule.
     *
     * @param integrityRuleID - the integrityrule database object that needs to be published
     * @param session - the user's session
     *
     */
    public static void requireUpdateOnAllHostsUsingIntegrityRule(Integer integrityRuleID, TNSession session) throws
        SQLException {

        Where integrityRuleWhere = new Where("IntegrityRuleID", integrityRuleID);
        requireUpdateOnAllHostsUsingIntegrityRuleWhere(integrityRuleWhere, session);
    }

    /**
     * requireUpdateOnAllHostsUsingIntegrityRule
     *
     * Convenience overloading to do many rules at once
     */
    public static void requireUpdateOnAllHostsUsingIntegrityRule(Integer[] integrityRuleIDs, TNSession session) throws
        SQLException {

        // Each id is bound as an INTEGER inside a single IN clause.
        requireUpdateOnAllHostsUsingIntegrityRuleWhere(new Where("IntegrityRuleID",
            Where.IN, Types.INTEGER, integrityRuleIDs),
            session);
    }

    /**
     * requireUpdateOnAllHostsUsingIntegrityRuleWhere
     *
     * Finds the list of host and securityprofiles that are impacted by the given set of IntegrityRules
     * as sifted through by the integrity rules rootWhere clause, then sets the requireUpdate
     * bitfield.
     */
    private static void requireUpdateOnAllHostsUsingIntegrityRuleWhere(Where rootWhere, TNSession session) throws
        SQLException {

        // get the list of securityprofiles that are going to need to be require Update'd
        Select subselect =
            Select.SelectHelper.create("securityprofileintegrityrules",
                "SecurityProfileID",
                new Where("IntegrityRuleID", Where.IN,
                    Select.SelectHelper.create("integrityrules", "IntegrityRuleID", rootWhere)));

        // Matches security profiles that contain any rule passing rootWhere. rootWhere filters
        // integrityrules, so the rule ids are read through that table rather than used directly.
        Where securityProfileWhere =
            new Where("SecurityProfileID", Where.IN,
                subselect);

        // updates all hosts that are members one of the securityprofiles that were just discovered
        HostPeer.requireUpdateOnAllHostsUsingSecurityProfiles(securityProfileWhere, session);

        // updates the immediate direct connections between a particular host and a rule
        // most hosts are covered by the view above, but just in case one is not, this guarantees
        // that the whole list gets the requireUpdate flag set
        Select hostSubselect =
            Select.SelectHelper.create("hostintegrityrules",
                "HostID",
                new Where("IntegrityRuleID", Where.IN,
                    Select.SelectHelper.create("integrityrules",
                        "IntegrityRuleID", rootWhere)));

        // The same rootWhere filter is applied again, nested under hostintegrityrules, to reach
        // hosts linked to the rules directly.
        Where hostWhere = new Where("HostID", Where.IN, hostSubselect);

        HostPeer.requireUpdateWhere(hostWhere, session);
    }
}

/*
 * Static data-access helpers for log inspection host rows: fetch one row by host, record the last
 * processed log inspection event for a host, and mark hosts as needing an update when log
 * inspection rules or decoders change. The update-marking methods build nested subselects in two
 * passes. The first pass goes from rule IDs to the security profiles that hold those rules, then
 * hands the profile filter to HostPeer.requireUpdateOnAllHostsUsingSecurityProfiles. The second
 * pass goes from rule IDs to hosts listed in hostloginspectionrules, then hands the host filter to
 * HostPeer.requireUpdateWhere. Running both passes covers hosts reached through a profile as well
 * as hosts with rules assigned directly.
 */
package com.pelsavio.ds.loginspection.db;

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

public class LogInspectionHostPeer extends PersistentPeer
{
    public static LogInspectionHost retrieveByHostID(Integer hostID, TNSession session) throws SQLException
    {
        // Any number of matches other than exactly one gives null, so callers cannot tell a
        // missing host from a duplicated one.
        List<LogInspectionHost> logInspectionHosts = doSelect(new Criteria().where("HostID", hostID), session);
        if (logInspectionHosts.size() == 1)
        {
            return logInspectionHosts.get(0);
        }

        return null;
    }

    public static List<LogInspectionHost> doSelect(Criteria criteria, TNSession session) throws SQLException
    {
        return PersistentPeer.doSelect(LogInspectionHost.class, criteria, session);
    }

    public static int doUpdate(Values values, Where where, ITNSession session) throws SQLException
    {
        return PersistentPeer.doUpdate("loginspectionhosts", values, where, session);
    }

    public static int updateLastEventIdForHostAndTenant(long lastEventId, int hostId, int tenantId) throws SQLException
    {
        // Only the last-event column is written; the row is picked by host ID alone, and the
        // tenant ID only chooses which tenant context the update runs in.
        Values values = new Values();
        values.add(LogInspectionHost.LASTLOGINSPECTIONEVENTID_COLUMN, lastEventId);
        Where where = new Where("HostID", hostId);
        // The connection comes from the tenant's system context rather than a caller's session,
        // and try-with-resources closes it after the update returns or throws.
        try (ITNConnection con = Tenants.getTenantSystemContextNoRole(tenantId).beginConnection())
        {
            // The cast requires the connection object to also implement ITNSession, or a
            // ClassCastException is thrown; the int from doUpdate is returned unchanged.
            return doUpdate(values, where, (ITNSession) con);
        }
    }

    public static void requireUpdateOnAllHostsUsingLogInspectionRule(Integer logInspectionRuleID, TNSession session) throws SQLException
    {
        // Matches a single rule by equality; the array overload below builds an IN filter typed as
        // INTEGER instead.
        final Where rootWhere = new Where("LogInspectionRuleID", logInspectionRuleID);
        requireUpdateOnAllHostsUsingLogInspectionRuleWhere(rootWhere, session);
    }

    public static void requireUpdateOnAllHostsUsingLogInspectionRule(Integer[] logInspectionRuleIDs, TNSession session) throws SQLException
    {
        final Where rootWhere = new Where("LogInspectionRuleID", Where.IN, Types.INTEGER, logInspectionRuleIDs);
        requireUpdateOnAllHostsUsingLogInspectionRuleWhere(rootWhere, session);
    }

    public static void requireUpdateOnAllHostsUsingLogInspectionDecoder(Integer logInspectionDecoderID, TNSession session) throws SQLException
    {
        // Follows the same two passes as the private helper: profiles holding matching rules
        // first, then hosts with matching rules assigned directly.
        final Select logInspectionRules = Select.SelectHelper.create("loginspectionrules", "LogInspectionRuleID",
                                                                     new Criteria());
        final Select subselect = Select.SelectHelper.create
                (SecurityProfileLogInspectionRule.TABLE_NAME,
                 "SecurityProfileID",
                 new Where("LogInspectionRuleID",
                           Where.IN, logInspectionRules));
        final Where where = new Where("SecurityProfileID", Where.IN, subselect);
        HostPeer.requireUpdateOnAllHostsUsingSecurityProfiles(where, session);
        final Select logInspectionRules2 = Select.SelectHelper.create("loginspectionrules", "LogInspectionRuleID",
                                                                      new Criteria());
        final Select subselect2 = Select.SelectHelper.create("hostloginspectionrules", "HostID",
                                                             new Where("LogInspectionRuleID",
                                                                       Where.IN, logInspectionRules2));
        final Where where2 = new Where("HostID", Where.IN, subselect2);
        HostPeer.requireUpdateWhere(where2, session);
    }

    /**
     * The same rootWhere is embedded twice, once in each pass's loginspectionrules subselect, so
     * both passes select the same rule set.
     */
    private static void requireUpdateOnAllHostsUsingLogInspectionRuleWhere(Where rootWhere, TNSession session) throws SQLException
    {
        final Select subselect = Select.SelectHelper.create
                (SecurityProfileLogInspectionRule.TABLE_NAME,
                 "SecurityProfileID",
                 new Where("LogInspectionRuleID",
                           Where.IN,
                           Select.SelectHelper.create
                                   ("loginspectionrules",
                                    "LogInspectionRuleID",
                                    rootWhere)));
        final Where where = new Where("SecurityProfileID", Where.IN, subselect);
        HostPeer.requireUpdateOnAllHostsUsingSecurityProfiles(where, session);
        final Select subselect2 = Select.SelectHelper.create("hostloginspectionrules", "HostID",
                                                             new Where("LogInspectionRuleID", Where.IN,
                                                                       Select.SelectHelper.create("loginspectionrules",
                                                                                                  "LogInspectionRuleID",
                                                                                                  rootWhere)));
        final Where where2 = new Where("HostID", Where.IN, subselect2);
        HostPeer.requireUpdateWhere(where2, session);
    }
}

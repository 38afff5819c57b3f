/*
 * Static data-access helpers for AppControlRuleset rows. Selects, counts, updates, deletes and
 * unique-name lookups delegate to PersistentPeer with the ruleset class or table name. The version
 * helpers either read versions, or lock rows and bump them. A bump clears the stored hash, stamps
 * LastUpdated and writes an audit event before the row is saved in the caller's transaction. The
 * share and global checks load only the TYPE column for one ID and throw
 * ObjectNotFoundSQLException when the row is absent. getHostIDsWithRuleset merges direct host
 * assignments with hosts reached through security profiles and their ruleset-less sub-profiles.
 */
package com.pelsavio.ds.appcontrol.db;

import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SecurityProfilePeer;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.ITNSession;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.dranotix.persistence1.exceptions.ObjectNotFoundSQLException;
import com.pelsavio.ds.appcontrol.AppControlPluginConstants;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class AppControlRulesetPeer extends PersistentPeer {

    public static AppControlRuleset retrieveByPK(Long primaryKeyID, TNSession session) throws SQLException {
        return (AppControlRuleset) retrieveByPK( new AppControlRuleset(), primaryKeyID, session );
    }

    /**
     * Converts the Where to Criteria and reuses the Criteria overload, so both forms run the same
     * query.
     */
    public static List<AppControlRuleset> doSelect(Where where, TNSession session) throws SQLException {
        return doSelect(where.criteria(), session);
    }

    public static List<AppControlRuleset> doSelect(Criteria criteria, ITNSession session) throws SQLException {
        return PersistentPeer.doSelect(AppControlRuleset.class, criteria, session);
    }

    public static int doCount(Where where, TNSession session) throws SQLException {
        return doCount(where.criteria(), session);
    }

    public static int doCount(Criteria criteria, TNSession session) throws SQLException {
        return PersistentPeer.doCount(AppControlRuleset.class, criteria, session);
    }

    public static void doUpdate(Values values, Where where, TNSession session) throws SQLException {
        PersistentPeer.doUpdate(AppControlRuleset.TABLE_NAME, values, where, session);
    }

    public static void doDelete(AppControlRuleset ruleset, TNSession session) throws SQLException {
        PersistentPeer.doDelete(ruleset, session);
    }

    /**
     * Delegates to PersistentPeer's unique-name lookup, checking against the NAME column of
     * ruleset rows.
     */
    public static String getUniqueName(String name, TNSession session) throws SQLException {
        return PersistentPeer.getUniqueName(AppControlRuleset.class, AppControlRuleset.NAME, name, session);
    }

    /**
     * Fills each ruleset's display fields in place, using the same session for every entry.
     */
    public static void populateSummaryFields(List<AppControlRuleset> rulesetList, TNSession session) {
        for (AppControlRuleset ruleset : rulesetList) {
            ruleset.populateSummaryFields(session);
        }
    }

    public static Map<Long, Integer> getVersions(Where where, TNSession session) throws SQLException {
        // Requests only the ID and VERSION columns. For example, rows with ID 7 at version 2 and
        // ID 9 at version 5 give the map {7=2, 9=5}.
        Criteria criteria = where.criteria().addPropertiesToPopulate(
                AppControlRuleset.ACRULESETID,
                AppControlRuleset.VERSION
        );
        List<AppControlRuleset> rulesets = AppControlRulesetPeer.doSelect(criteria, session);
        Map<Long, Integer> versions = new HashMap<Long, Integer>();
        for (AppControlRuleset ruleset : rulesets) {
            versions.put(ruleset.getRulesetID(), ruleset.getVersion());
        }
        return versions;
    }

    public static int getVersion(Long rulesetID, TNSession session) throws SQLException {
        AppControlRuleset ruleset = retrieveByPK(rulesetID, session);
        return ruleset.getVersion();
    }

    public static Map<Long, Integer> incrementVersions(Where versionWhere, TNTransaction tnTransaction) throws SQLException {
        // Selects the matching rows for update through the caller's transaction, so the read and
        // the bump happen under that transaction's row locks.
        List<AppControlRuleset> rulesets = PersistentPeer.doSelectForUpdate(AppControlRuleset.class, versionWhere, false, tnTransaction);
        Map<Long, Integer> versions = new HashMap<Long, Integer>(rulesets.size());
        // One timestamp is shared by the whole batch, so every bumped row gets the same
        // LastUpdated.
        Date now = new Date();

        for (AppControlRuleset ruleset : rulesets) {
            // Example: a stored version of 4 becomes 5, the hash is set to an empty string, and
            // the map records the ruleset ID with value 5.
            int version = ruleset.getVersion() + 1;
            ruleset.setVersion(version);
            ruleset.setHash("");
            versions.put(ruleset.getRulesetID(), version);
            ruleset.setProperty(AppControlRuleset.LASTUPDATED, now);
            // The audit event is written before the batch update, inside the same transaction.
            ruleset.auditUpdated(tnTransaction);
        }

        // With no matching rows the loop does nothing and the map comes back empty.
        PersistentPeer.doUpdate(rulesets, tnTransaction);
        return versions;
    }

    public static int incrementVersion(Long rulesetID, TNTransaction tnTransaction) throws SQLException {
        // Same steps as incrementVersions for a single ID, except that an empty selection throws
        // instead of returning quietly.
        List<AppControlRuleset> rulesets = PersistentPeer.doSelectForUpdate(AppControlRuleset.class, AppControlRuleset.ACRULESETID.eq(rulesetID), false, tnTransaction);
        if (rulesets.isEmpty()) {
            throw new ObjectNotFoundSQLException("No ruleset found with ID " + rulesetID);
        }
        AppControlRuleset ruleset = rulesets.get(0);
        int version = ruleset.getVersion() + 1;
        ruleset.setVersion(version);
        ruleset.setHash("");
        Date now = new Date();
        ruleset.setProperty(AppControlRuleset.LASTUPDATED, now);
        ruleset.auditUpdated(tnTransaction);
        PersistentPeer.doUpdate(ruleset, tnTransaction);
        return version;
    }

    public static boolean isRulesetShared(Long rulesetID, TNSession session) throws SQLException {
        // Requests only TYPE, which is all isShared needs. A missing ID raises
        // ObjectNotFoundSQLException instead of returning false.
        Criteria criteria = AppControlRuleset.ACRULESETID.eq(rulesetID).criteria().addPropertyToPopulate(AppControlRuleset.TYPE);
        List<AppControlRuleset> rulesets = AppControlRulesetPeer.doSelect(criteria, session);
        if (rulesets.isEmpty()) {
            throw new ObjectNotFoundSQLException("No ruleset found with ID " + rulesetID);
        }
        AppControlRuleset ruleset = rulesets.get(0);
        return ruleset.isShared();
    }

    public static boolean isRulesetGlobal(Long rulesetID, TNSession session) throws SQLException {
        // Same lookup as isRulesetShared, answered with isGlobal, which is true only for type code
        // 2.
        Criteria criteria = AppControlRuleset.ACRULESETID.eq(rulesetID).criteria().addPropertyToPopulate(AppControlRuleset.TYPE);
        List<AppControlRuleset> rulesets = AppControlRulesetPeer.doSelect(criteria, session);
        if (rulesets.isEmpty()) {
            throw new ObjectNotFoundSQLException("No ruleset found with ID " + rulesetID);
        }
        AppControlRuleset ruleset = rulesets.get(0);
        return ruleset.isGlobal();
    }

    public static AppControlRuleset getGlobalRuleset(TNSession session) throws SQLException {
        // Limits the query to one row with no ordering, so if several global rulesets exist, which
        // one comes back is not fixed here. Returns null when none exists.
        Criteria criteria = AppControlRuleset.TYPE.eq(AppControlRuleset.RULESET_TYPE_GLOBAL_HASH).criteria().maxRows(1);
        List<AppControlRuleset> rulesets = AppControlRulesetPeer.doSelect(criteria, session);
        return (rulesets.isEmpty()) ? null : rulesets.get(0);
    }

    /** Get hosts that have this ruleset assigned directly or by security profile
     *
     * @return set of host IDs
     */
    public static Set<Integer> getHostIDsWithRuleset(Long rulesetID, TNSession session) throws SQLException {
        // A set, so a host found both directly and through a profile appears once.
        Set<Integer> hostIDs = new HashSet<Integer>();

        // hosts assigned directly by ruleset
        List<AppControlHost> acHosts = AppControlHostPeer.doSelect(AppControlHost.RULESETID.eq(rulesetID).criteria().addPropertyToPopulate("HostID"), session);
        // Direct assignments are added as they are, without checking the host's effective ruleset.
        for (AppControlHost acHost : acHosts) {
            hostIDs.add(acHost.getHostID());
        }

        // find hosts assigned by security profiles assigned with this ruleset
        List<Integer> profileIDsWithRuleset = AppControlSecurityProfilePeer.doSelect(AppControlSecurityProfile.RULESETID.eq(rulesetID).criteria().addPropertyToPopulate("SecurityProfileID"), session)
            .stream()
            .map(AppControlSecurityProfile::getSecurityProfileID)
            .collect(Collectors.toList());

        // sub-profiles of those profiles that have no ruleset of their own
        Stream<Integer> descendantProfileIDs = SecurityProfilePeer.getSubProfilesOf(profileIDsWithRuleset.toArray(new Integer[0]), acProfile -> {
            // Casts the profile's namespace extension to read its ruleset ID. A null ID is what
            // admits a sub-profile to the result.
            AppControlSecurityProfile extension = (AppControlSecurityProfile) acProfile.getExtension(AppControlPluginConstants.NAMESPACE);
            return extension.getRulesetID() == null;
        }, session)
                .stream()
                .map(SecurityProfile::getSecurityProfileID);

        // Both streams are consumed once, by the toArray call in the host query below.
        Stream<Integer> allSecurityProfileIDs = Stream.concat(profileIDsWithRuleset.stream(), descendantProfileIDs);

        // get hosts that have these profiles assigned and whose effective ruleset is this one
        List<Host> hosts = HostPeer.doSelectNoHidden(new Where("SecurityProfileID", Where.Operator.IN, Types.Type.INTEGER, allSecurityProfileIDs.toArray()).criteria(), session);
        // doSelectNoHidden leaves hidden hosts out. Calling equals on rulesetID lets a null
        // effective ruleset simply fail the match.
        for (Host host : hosts) {
            AppControlHost acHost = (AppControlHost) host.getExtension(AppControlPluginConstants.NAMESPACE);
            if (rulesetID.equals(acHost.getEffectiveRulesetID(session))) {
                hostIDs.add(host.getHostID());
            }
        }

        return hostIDs;
    }
}

/*
 * Adds, changes and soft-deletes versioned hash and file rules in application control rulesets,
 * and bumps the version of each ruleset it touches. Each public method passes its inputs to a
 * private helper. The helper loads the ruleset, checks that it is the right kind (hash or file),
 * and looks for a matching rule at the current version through checkExistingHashRule or
 * checkExistingFileRule. It then leaves that rule alone, rewrites its action, queues a new row, or
 * marks the rule deleted. New and rewritten rows are stamped with the current version plus one.
 * Most public methods call incrementVersion only after the helper reports a change, so every
 * helper reads the version before it is raised; addRulesForCreate never increments.
 */
package com.pelsavio.ds.appcontrol.rules;

import com.dranotix.persistence1.PersistentObjectBatchInsertList;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.appcontrol.db.AppControlRule;
import com.pelsavio.ds.appcontrol.db.AppControlRulePeer;
import com.pelsavio.ds.appcontrol.db.AppControlRuleset;
import com.pelsavio.ds.appcontrol.db.AppControlRulesetPeer;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Only static methods and no instance state, so calls share nothing except the transaction the
 * caller passes in.
 */
public class AppControlRulesUpdate {

    protected static final Log log = LogFactory.getLog(AppControlRulesUpdate.class);

    /**
     * Result of looking up an existing rule; used for both hash and file rules despite the field
     * name. A found rule with the same action gives (true,false), a found rule whose action was
     * rewritten gives (true,true), and no match gives (false,false), which tells the caller to
     * insert a new row.
     */
    private static class CheckExistingRuleResult {
        /**
         * True when a rule matching the hash or file exists at the ruleset's current version.
         */
        boolean hashAlreadyExists;
        /**
         * True only when the found rule's action differed and was overwritten and saved.
         */
        boolean rulesUpdated;

        public CheckExistingRuleResult(boolean hashExists, boolean updated) {
            hashAlreadyExists = hashExists;
            rulesUpdated = updated;
        }

        public boolean isHashAlreadyExists() {
            return hashAlreadyExists;
        }

        public boolean  isRulesUpdated() {
            return rulesUpdated;
        }
    }

    /**
     * @return true if database was altered
     */
    public static boolean addRule(Long rulesetID, HashRuleInfo hash, String action, TNTransaction transaction) throws SQLException {

        // The helper returns true when it inserted a rule or rewrote an existing rule's action; an
        // existing rule with the same action gives false and the version stays as it is.
        boolean rulesetChanged = addHashRuleHelper(rulesetID, hash, action, transaction);

        if(rulesetChanged) {
            // Runs after the helper so the helper stamped the rule with the old version plus one
            // (version 7 gives stamp 8) before the ruleset's own version is incremented here.
            AppControlRulesetPeer.incrementVersion(rulesetID, transaction);
        }

        return rulesetChanged;
    }

    public static boolean addRules(Long rulesetID, Set<HashRuleInfo> hashes, String action, TNTransaction transaction) throws SQLException {

        // Fills in the last-change user from the transaction's user, then goes through the
        // version-bumping overload.
        return addRules(rulesetID, hashes, action, transaction.getUserInfo().getID(), transaction);
    }

    public static boolean addRulesForCreate(Long rulesetID, Set<HashRuleInfo> hashes, String action, Integer userid, TNTransaction transaction) throws SQLException {

        // Passes incrementVersion=false, so new rows and rewritten rules are stamped with the
        // ruleset's current version instead of current plus one, and no incrementVersion call
        // follows. The ruleset keeps its version even when rules change.
        return addHashRulesHelper(rulesetID, hashes, action, new Date(), userid, transaction, false);
    }

    public static boolean addRules(Long rulesetID, Set<HashRuleInfo> hashes, String action, Integer userid, TNTransaction transaction) throws SQLException {

        // The six-argument helper overload forces incrementVersion=true, so stamps are current
        // plus one and line up with the bump below.
        boolean rulesetChanged = addHashRulesHelper(rulesetID, hashes, action, new Date(), userid, transaction);

        if(rulesetChanged) {
            AppControlRulesetPeer.incrementVersion(rulesetID, transaction);
        }

        return rulesetChanged;
    }


    public static boolean addRules(Long rulesetID, Map<HashRuleInfo, String> hashActions, TNTransaction transaction) throws SQLException {

        // Each map entry carries its own action, so one call can add rules with different actions;
        // the user is taken from the transaction.
        Integer userid = transaction.getUserInfo().getID();

        boolean rulesetChanged = addHashRulesHelper(rulesetID, hashActions, new Date(), userid, transaction);

        if(rulesetChanged) {
            AppControlRulesetPeer.incrementVersion(rulesetID, transaction);
        }

        return rulesetChanged;
    }

    /**
     * @param rulesetHashes map of ruleset id to hashes
     * @return Set of ruleset ids that were updated
     */
    public static Set<Long> addRulesToMultipleRulesets(Map<Long, Set<HashRuleInfo>> rulesetHashes, String action, TNTransaction transaction) throws SQLException {

        Integer userid = transaction.getUserInfo().getID();

        // Holds only the IDs of rulesets where at least one rule was inserted or had its action
        // rewritten; rulesets whose hashes all matched unchanged are left out.
        Set<Long> rulesetsChanged = addHashRulesToMultipleRulesetsHelper(rulesetHashes, action, new Date(), userid, transaction);

        // batch increment versions
        if(rulesetsChanged.size() > 0 ) {
            // A single IN clause over the changed IDs lets one incrementVersions call cover all of
            // them. The emptiness check above avoids building an IN list with nothing in it.
            Where rulesetChangedWhere = AppControlRuleset.ACRULESETID.in(rulesetsChanged.toArray(new Long[rulesetsChanged.size()]));
            AppControlRulesetPeer.incrementVersions(rulesetChangedWhere, transaction);
        }

        return rulesetsChanged;
    }

    /**
     * @return true if rule was updated/added.  false if already has updated rule
     */
    public static boolean updateRule(Long rulesetID, HashRuleInfo hash, String action, TNTransaction transaction) throws SQLException {

        // Same steps as addRule. An existing rule for the hash with a different action is
        // rewritten, an absent one is inserted, and an identical one returns false.
        boolean rulesetChanged = updateHashRuleHelper(rulesetID, hash, action, transaction);

        if(rulesetChanged) {
            AppControlRulesetPeer.incrementVersion(rulesetID, transaction);
        }

        return rulesetChanged;

    }

    public static boolean deleteRule(Long rulesetID, HashRuleInfo hash, TNTransaction transaction) throws SQLException {

        // A hash with no rule at the current version gives false and no version bump.
        boolean rulesetChanged = deleteHashRuleHelper(rulesetID, hash, transaction);

        if(rulesetChanged) {
            AppControlRulesetPeer.incrementVersion(rulesetID, transaction);
        }

        return rulesetChanged;
    }


    public static boolean modifyRules(Long rulesetID, Map<HashRuleInfo, String> addRules, Map<HashRuleInfo, String> updateRules,
                                      Set<HashRuleInfo> deleteRules, TNTransaction transaction) throws SQLException {
        // sanity check
        if( addRules != null && updateRules != null && !addRules.isEmpty() && !updateRules.isEmpty() ) {
            // Three pairwise overlap checks run before any database work, so a conflicting request
            // throws IllegalArgumentException with nothing written. Copying the keys into a new
            // set keeps retainAll from removing entries from the caller's map through its key
            // view.
            Set<HashRuleInfo> intersection = new HashSet<HashRuleInfo>( addRules.keySet() );
            intersection.retainAll( updateRules.keySet() );
            if( !intersection.isEmpty() ) {
                throw new IllegalArgumentException( "Cannot add and update rule for same hash in an operation" );
            }
        }
        // A null or empty argument skips every check that involves it; for example, a hash in both
        // addRules and deleteRules passes the first two checks and fails the third.
        if( updateRules != null && deleteRules != null && !updateRules.isEmpty() && !deleteRules.isEmpty() ) {
            Set<HashRuleInfo> intersection = new HashSet<HashRuleInfo>( updateRules.keySet() );
            intersection.retainAll( deleteRules );
            if( !intersection.isEmpty() ) {
                throw new IllegalArgumentException( "Cannot update and delete rule for same hash in an operation" );
            }
        }
        if( addRules != null && deleteRules != null && !addRules.isEmpty() && !deleteRules.isEmpty() ) {
            Set<HashRuleInfo> intersection = new HashSet<HashRuleInfo>( addRules.keySet() );
            intersection.retainAll( deleteRules );
            if( !intersection.isEmpty() ) {
                throw new IllegalArgumentException( "Cannot add and delete rule for same hash in an operation" );
            }
        }

        Integer userid = transaction.getUserInfo().getID();

        // A null addRules short-circuits to false so the add helper never iterates it; the update
        // and delete helpers handle null and empty input themselves. All three steps read the same
        // current version, because the only increment waits until the end, so every change in one
        // call shares one stamp.
        boolean rulesetChanged = addRules != null && addHashRulesHelper(rulesetID, addRules, new Date(), userid, transaction);
        // The non-short-circuit |= makes the update and delete steps run even after an earlier
        // step already reported a change.
        rulesetChanged |= updateHashRulesHelper(rulesetID, updateRules, transaction);
        rulesetChanged |= deleteHashRulesHelper(rulesetID, deleteRules, transaction);

        if( rulesetChanged ) {
            // One increment for the whole combined operation, however many rules were added,
            // updated or deleted.
            AppControlRulesetPeer.incrementVersion(rulesetID, transaction);
        }

        return rulesetChanged;
    }


    public static boolean addFileRule(Long rulesetID, FileRuleInfo file, String action, TNTransaction transaction) throws SQLException {

        // File-rule version of addRule; the helper throws IllegalStateException unless the ruleset
        // is a file ruleset.
        boolean rulesetChanged = addFileRuleHelper(rulesetID, file, action, transaction);

        if(rulesetChanged) {
            AppControlRulesetPeer.incrementVersion(rulesetID, transaction);
        }

        return rulesetChanged;
    }


    public static boolean addFileRules(Long rulesetID, Set<FileRuleInfo> files, String action, TNTransaction transaction) throws SQLException {

        Integer userid = transaction.getUserInfo().getID();

        // Every new file rule in this call shares the given action, the current time and the
        // transaction user.
        boolean rulesetChanged = addFileRulesHelper(rulesetID, files, action, new Date(), userid, transaction);

        if(rulesetChanged) {
            AppControlRulesetPeer.incrementVersion(rulesetID, transaction);
        }

        return rulesetChanged;
    }

    public static boolean addFileRules(Long rulesetID, Map<FileRuleInfo, String> fileAndActions,
            TNTransaction transaction) throws SQLException {

        Integer userid = transaction.getUserInfo().getID();

        // Each file brings its own action from the map.
        boolean rulesetChanged = addFileRulesHelper(rulesetID, fileAndActions, new Date(), userid, transaction);

        if(rulesetChanged) {
            AppControlRulesetPeer.incrementVersion(rulesetID, transaction);
        }

        return rulesetChanged;
    }




    /**
     * @param rulesetFiles map of ruleset id to files
     * @return Set of ruleset ids that were updated
     */
    public static Set<Long> addFileRulesToMultipleRulesets(Map<Long, Set<FileRuleInfo>> rulesetFiles, String action, TNTransaction transaction) throws SQLException {

        Integer userid = transaction.getUserInfo().getID();

        // Same flow as addRulesToMultipleRulesets: the helper reports which rulesets changed, and
        // only those get a batch version increment.
        Set<Long> rulesetsChanged = addFileRulesToMultipleRulesetsHelper(rulesetFiles, action, new Date(), userid, transaction);

        // batch increment versions
        if(rulesetsChanged.size() > 0 ) {
            Where rulesetChangedWhere = AppControlRuleset.ACRULESETID.in(rulesetsChanged.toArray(new Long[rulesetsChanged.size()]));
            AppControlRulesetPeer.incrementVersions(rulesetChangedWhere, transaction);
        }

        return rulesetsChanged;
    }

    public static boolean updateFileRule(Long rulesetID, FileRuleInfo file, String action, TNTransaction transaction) throws SQLException {

        // Like updateRule, a file with no existing rule is inserted, so an update also works as an
        // add.
        boolean rulesetChanged = updateFileRuleHelper(rulesetID, file, action, transaction);

        if(rulesetChanged) {
            AppControlRulesetPeer.incrementVersion(rulesetID, transaction);
        }

        return rulesetChanged;
    }

    public static boolean deleteFileRule(Long rulesetID, FileRuleInfo file, TNTransaction transaction) throws SQLException {

        // Returns false without a bump when no rule matches the file at the current version.
        boolean rulesetChanged = deleteFileRuleHelper(rulesetID, file, transaction);

        if(rulesetChanged) {
            AppControlRulesetPeer.incrementVersion(rulesetID, transaction);
        }

        return rulesetChanged;
    }

    public static boolean modifyFileRules(Long rulesetID, Map<FileRuleInfo, String> addRules, Map<FileRuleInfo, String> updateRules,
            Set<FileRuleInfo> deleteRules, TNTransaction transaction) throws SQLException {
        // sanity check
        if( addRules != null && updateRules != null && !addRules.isEmpty() && !updateRules.isEmpty() ) {
            // Same three pairwise overlap checks as modifyRules, here on file keys, rejecting the
            // request before anything is written.
            Set<FileRuleInfo> intersection = new HashSet<>( addRules.keySet() );
            intersection.retainAll( updateRules.keySet() );
            if( !intersection.isEmpty() ) {
                throw new IllegalArgumentException( "Cannot add and update rule for same file in an operation" );
            }
        }
        if( updateRules != null && deleteRules != null && !updateRules.isEmpty() && !deleteRules.isEmpty() ) {
            Set<FileRuleInfo> intersection = new HashSet<>( updateRules.keySet() );
            intersection.retainAll( deleteRules );
            if( !intersection.isEmpty() ) {
                throw new IllegalArgumentException( "Cannot update and delete rule for same file in an operation" );
            }
        }
        if( addRules != null && deleteRules != null && !addRules.isEmpty() && !deleteRules.isEmpty() ) {
            Set<FileRuleInfo> intersection = new HashSet<>( addRules.keySet() );
            intersection.retainAll( deleteRules );
            if( !intersection.isEmpty() ) {
                throw new IllegalArgumentException( "Cannot add and delete rule for same file in an operation" );
            }
        }

        Integer userid = transaction.getUserInfo().getID();

        // As in modifyRules, a null addRules yields false here, and the update and delete helpers
        // accept null themselves.
        boolean rulesetChanged = addRules != null && addFileRulesHelper(rulesetID, addRules, new Date(), userid, transaction);
        // |= so deletes still run after earlier changes.
        rulesetChanged |= updateFileRulesHelper(rulesetID, updateRules, transaction);
        rulesetChanged |= deleteFileRulesHelper(rulesetID, deleteRules, transaction);

        if(rulesetChanged) {
            AppControlRulesetPeer.incrementVersion(rulesetID, transaction);
        }

        return rulesetChanged;
    }


    // HELPER FUNCTIONS

    private static boolean addHashRuleHelper(Long rulesetID, HashRuleInfo hash, String action, TNTransaction transaction)
            throws SQLException {
        // The loaded ruleset is used without a null check, so rulesetID is expected to name an
        // existing ruleset.
        AppControlRuleset ruleset = AppControlRulesetPeer.retrieveByPK(rulesetID, transaction);

        // Rejects adding a hash rule to a ruleset of the other kind with IllegalStateException
        // before any lookup or write.
        if (!ruleset.isHashRuleset()) {
            throw new IllegalStateException("Cannot add hash rule to given ruleset (id=" + rulesetID + ")");
        }

        // Looks the hash up at the current version and, if its action differs, rewrites the rule
        // and stamps it with version plus one.
        CheckExistingRuleResult result = checkExistingHashRule(ruleset, hash, action, transaction);

        // A found rule means no new row; the result only says whether its action was rewritten.
        if (result.isHashAlreadyExists()) {
            return result.isRulesUpdated();
        }

        // Stamp for the pending version, e.g. version 7 gives 8, matching the incrementVersion the
        // public caller issues next.
        Integer newVersion = ruleset.getVersion() + 1;
        AppControlRule rule = AppControlRule.fromHashRuleInfo(hash, action);
        rule.setRulesetID(rulesetID);
        rule.setRulesetVersion(newVersion);
        // Saved straight away rather than batched, and without the last-change date or user that
        // the batch helpers set.
        rule.save(transaction);

        return true;
    }

    private static boolean addHashRulesHelper(Long rulesetID, Set<HashRuleInfo> hashes, String action,
            Date changeDate, Integer changeUserID, TNTransaction transaction, boolean incrementVersion) throws SQLException {

        AppControlRuleset ruleset = AppControlRulesetPeer.retrieveByPK(rulesetID, transaction);

        if( !ruleset.isHashRuleset() ) {
            throw new IllegalStateException("Cannot add hash rules to given ruleset (id=" + rulesetID + ")");
        }

        // version is the key used to find existing rules; newVersion is the stamp for new and
        // rewritten rows.
        Integer version = ruleset.getVersion();
        Integer newVersion = ruleset.getVersion();

        // Only addRulesForCreate passes false, which leaves the stamp at the current version.
        if( incrementVersion ) {
            newVersion = ruleset.getVersion() +1;
        }

        // XXX this is a speedup for when there are no rules in the ruleset
        int numExistingRules = AppControlRulePeer.countFromRulesetVersion(rulesetID, version, transaction);

        // Only new rows wait in this batch list; rules rewritten by checkExistingHashRule are
        // saved right away.
        PersistentObjectBatchInsertList<AppControlRule> newRules = new PersistentObjectBatchInsertList<AppControlRule>();
        boolean rulesetChanged =false;

        for(HashRuleInfo hash : hashes) {
            // speedup - call checkExistingHashRule() only when there are rules in the ruleset
            if( numExistingRules > 0 ) {
                // Passes newVersion explicitly so a rewritten rule gets the same stamp as the new
                // rows, including the unincremented stamp used for create.
                CheckExistingRuleResult result = checkExistingHashRule(ruleset, hash, action, newVersion, transaction);

                // A rewritten action alone counts as a change even though no row is inserted.
                if( result.isRulesUpdated() ) {
                    rulesetChanged = true;
                }

                // Found rules are never inserted again, whether or not their action changed.
                if( result.isHashAlreadyExists() ) {
                    continue;
                }
            }

            // Every queued row gets the same change date and user, both fixed once by the public
            // method.
            AppControlRule rule = AppControlRule.fromHashRuleInfo(hash, action);
            rule.setRulesetID(rulesetID);
            rule.setRulesetVersion(newVersion);
            rule.setLastChangeDate(changeDate);
            rule.setLastChangeUser(changeUserID);

            newRules.addWithThrow(rule, transaction);
            rulesetChanged = true;
        }

        // Writes the rows still queued once all hashes are processed.
        newRules.flush(transaction);

        return rulesetChanged;
    }

    private static boolean addHashRulesHelper(Long rulesetID, Set<HashRuleInfo> hashes, String action,
            Date changeDate, Integer changeUserID, TNTransaction transaction) throws SQLException {
        // Default for callers outside create: always stamps with version plus one.
        return addHashRulesHelper(rulesetID, hashes, action, changeDate, changeUserID, transaction, true);
    }


    /**
     * Map overload: each hash brings its own action, and unlike the Set overload it has no flag
     * and always stamps with version plus one.
     */
    private static boolean addHashRulesHelper(Long rulesetID, Map<HashRuleInfo,String> hashActions,
            Date changeDate, Integer changeUserID, TNTransaction transaction) throws SQLException {

        AppControlRuleset ruleset = AppControlRulesetPeer.retrieveByPK(rulesetID, transaction);

        if( !ruleset.isHashRuleset() ) {
            throw new IllegalStateException("Cannot add hash rules to given ruleset (id=" + rulesetID + ")");
        }

        Integer version = ruleset.getVersion();
        Integer newVersion = ruleset.getVersion() +1;


        // XXX this is a speedup for when there are no rules in the ruleset
        int numExistingRules = AppControlRulePeer.countFromRulesetVersion(rulesetID, version, transaction);

        PersistentObjectBatchInsertList<AppControlRule> newRules = new PersistentObjectBatchInsertList<AppControlRule>();
        boolean rulesetChanged =false;

        for(Map.Entry<HashRuleInfo,String> entry : hashActions.entrySet()) {
            HashRuleInfo hash = entry.getKey();
            String action = entry.getValue();

            // speedup - call checkExistingHashRule() only when there are rules in the ruleset
            if( numExistingRules > 0 ) {
                // The four-argument check works out version plus one itself, which equals
                // newVersion in this method.
                CheckExistingRuleResult result = checkExistingHashRule(ruleset, hash, action, transaction);

                if( result.isRulesUpdated() ) {
                    rulesetChanged = true;
                }

                if( result.isHashAlreadyExists() ) {
                    continue;
                }
            }

            AppControlRule rule = AppControlRule.fromHashRuleInfo(hash, action);
            rule.setRulesetID(rulesetID);
            rule.setRulesetVersion(newVersion);
            rule.setLastChangeDate(changeDate);
            rule.setLastChangeUser(changeUserID);

            newRules.addWithThrow(rule, transaction);
            rulesetChanged = true;
        }

        newRules.flush(transaction);

        return rulesetChanged;
    }

    private static Set<Long> addHashRulesToMultipleRulesetsHelper(Map<Long, Set<HashRuleInfo>> rulesetHashes,
            String action, Date changeDate, Integer changeUserID, TNTransaction transaction) throws SQLException {

        // Get versions for all rulesets in one query
        Where rulesetWhere = AppControlRuleset.ACRULESETID.in(rulesetHashes.keySet().toArray(new Long[rulesetHashes.size()]));
        // This map supplies the version used for the existing-rule count and the stamp of new
        // rows. Each ruleset is still loaded below for its type check and for
        // checkExistingHashRule, which reads the version from the loaded object.
        Map<Long, Integer> rulesetVersions = AppControlRulesetPeer.getVersions(rulesetWhere, transaction);

        Set<Long> rulesetsChanged = new HashSet<Long>();
        // One batch list serves all rulesets, so inserts for every ruleset are written together in
        // the final flush.
        PersistentObjectBatchInsertList<AppControlRule> newRules = new PersistentObjectBatchInsertList<AppControlRule>();

        for(Long rulesetID : rulesetHashes.keySet()) {
            AppControlRuleset ruleset = AppControlRulesetPeer.retrieveByPK(rulesetID, transaction);

            // A ruleset of the wrong kind anywhere in the map stops the whole call with
            // IllegalStateException. Action rewrites already saved for rulesets handled earlier
            // have gone through the transaction by then.
            if( !ruleset.isHashRuleset() ) {
                throw new IllegalStateException("Cannot add hash rules to given ruleset (id=" + rulesetID + ")");
            }

            Set<HashRuleInfo> hashes = rulesetHashes.get(rulesetID);
            Integer version = rulesetVersions.get(rulesetID);
            // Example: version 3 gives stamp 4 for every new rule in this ruleset.
            Integer newVersion = version+1;
            // XXX this is a speedup for when there are no rules in the ruleset
            int numExistingRules = AppControlRulePeer.countFromRulesetVersion(rulesetID, version, transaction);

            // Reset for each ruleset so only rulesets with their own changes end up in the result.
            boolean rulesetChanged = false;

            // Every hash in this ruleset's set gets the one shared action passed to the method.
            for(HashRuleInfo hash : hashes) {
                // speedup - call checkExistingHashRule() only when there are rules in the ruleset
                if( numExistingRules > 0 ) {
                    CheckExistingRuleResult result = checkExistingHashRule(ruleset, hash, action, transaction);

                    if( result.isRulesUpdated() ) {
                        rulesetChanged = true;
                    }

                    if( result.isHashAlreadyExists() ) {
                        continue;
                    }
                }

                AppControlRule rule = AppControlRule.fromHashRuleInfo(hash, action);
                rule.setRulesetID(rulesetID);
                rule.setRulesetVersion(newVersion);
                rule.setLastChangeDate(changeDate);
                rule.setLastChangeUser(changeUserID);

                newRules.addWithThrow(rule, transaction);
                rulesetChanged = true;
            }

            if(rulesetChanged) {
                rulesetsChanged.add(rulesetID);
            }
        }

        // A single flush after the outer loop writes the queued inserts for all rulesets.
        newRules.flush(transaction);

        return rulesetsChanged;
    }


    /**
     * Same steps as addHashRuleHelper apart from the error text: a hash with no rule is inserted,
     * so the update also adds.
     */
    private static boolean updateHashRuleHelper(Long rulesetID, HashRuleInfo hash, String action, TNTransaction transaction) throws SQLException {

        AppControlRuleset ruleset = AppControlRulesetPeer.retrieveByPK(rulesetID, transaction);

        if (!ruleset.isHashRuleset()) {
            throw new IllegalStateException("Cannot update hash rule in given ruleset (id=" + rulesetID + ")");
        }

        CheckExistingRuleResult result = checkExistingHashRule(ruleset, hash, action, transaction);

        if (result.isHashAlreadyExists()) {
            return result.isRulesUpdated();
        }

        Integer newVersion = ruleset.getVersion() + 1;
        AppControlRule rule = AppControlRule.fromHashRuleInfo(hash, action);
        rule.setRulesetID(rulesetID);
        rule.setRulesetVersion(newVersion);
        rule.save(transaction);

        return true;
    }

    /**
     * Null or empty input returns false without loading the ruleset.
     */
    private static boolean updateHashRulesHelper(Long rulesetID, Map<HashRuleInfo,String> updateRules, TNTransaction transaction)
            throws SQLException {

        boolean rulesetChanged = false;

        if( updateRules != null && !updateRules.isEmpty() ) {
            for(Map.Entry<HashRuleInfo,String> entry : updateRules.entrySet() ) {
                // Each call reloads the ruleset but reads the same version, since nothing
                // increments it before the public method ends; |= reports true if any entry
                // changed.
                rulesetChanged |= updateHashRuleHelper(rulesetID, entry.getKey(), entry.getValue(), transaction);
            }
        }

        return rulesetChanged;
    }

    private static boolean deleteHashRuleHelper(Long rulesetID, HashRuleInfo hash, TNTransaction transaction) throws SQLException {

        AppControlRuleset ruleset = AppControlRulesetPeer.retrieveByPK(rulesetID, transaction);

        if (!ruleset.isHashRuleset()) {
            throw new IllegalStateException("Cannot delete hash rule from given ruleset (id=" + rulesetID + ")");
        }

        Integer version = ruleset.getVersion();
        Integer newVersion = ruleset.getVersion() + 1;
        // Only a rule present at the current version can be deleted; hash rules are matched by
        // SHA-256 alone.
        AppControlRule existingRule = retrieveHashRule(rulesetID, version, hash, transaction);

        if (existingRule == null) {
            return false;
        }

        // Soft delete: the row is kept and marked with deleted version current plus one (version 5
        // records 6), not removed.
        existingRule.setDeletedVersion(newVersion);
        existingRule.save(transaction);
        return true;
    }

    private static boolean deleteHashRulesHelper(Long rulesetID, Set<HashRuleInfo> deleteRules, TNTransaction transaction) throws SQLException {

        boolean rulesetChanged = false;

        // Null or empty input returns false and touches nothing.
        if( deleteRules != null && !deleteRules.isEmpty() ) {
            for(HashRuleInfo hash : deleteRules) {
                rulesetChanged |= deleteHashRuleHelper(rulesetID, hash, transaction);
            }
        }

        return rulesetChanged;
    }

    private static boolean addFileRuleHelper(Long rulesetID, FileRuleInfo file, String action, TNTransaction transaction) throws SQLException {

        AppControlRuleset ruleset = AppControlRulesetPeer.retrieveByPK(rulesetID, transaction);

        if (!ruleset.isFileRuleset()) {
            throw new IllegalStateException("Cannot add file rule to given ruleset (id=" + rulesetID + ")");
        }

        // The file check matches on SHA-256, path, size and file name, so the same content at
        // another path is treated as a new rule.
        CheckExistingRuleResult result = checkExistingFileRule(ruleset, file, action, transaction);

        if (result.isHashAlreadyExists()) {
            return result.isRulesUpdated();
        }

        // Same stamping as the hash path: current version plus one.
        Integer newVersion = ruleset.getVersion() + 1;
        AppControlRule rule = AppControlRule.fromFileRuleInfo(file, action);
        rule.setRulesetID(rulesetID);
        rule.setRulesetVersion(newVersion);
        rule.save(transaction);

        return true;
    }


    private static boolean addFileRulesHelper(Long rulesetID, Set<FileRuleInfo> files, String action,
            Date changeDate, Integer changeUserID, TNTransaction transaction) throws SQLException {

        AppControlRuleset ruleset = AppControlRulesetPeer.retrieveByPK(rulesetID, transaction);

        if (!ruleset.isFileRuleset()) {
            throw new IllegalStateException("Cannot add file rules to given ruleset (id=" + rulesetID + ")");
        }

        Integer version = ruleset.getVersion();
        // No create-style flag here; file rules added in a batch are always stamped with current
        // plus one.
        Integer newVersion = ruleset.getVersion() +1;
        // XXX this is a speedup for when there are no rules in the ruleset
        int numExistingRules = AppControlRulePeer.countFromRulesetVersion(rulesetID, version, transaction);

        // Only inserts are batched; action rewrites inside checkExistingFileRule are saved at
        // once.
        PersistentObjectBatchInsertList<AppControlRule> newRules = new PersistentObjectBatchInsertList<AppControlRule>();
        boolean rulesetChanged =false;

        for(FileRuleInfo file : files) {
            // speedup - call checkExistingFileRule() only when there are rules in the ruleset
            if( numExistingRules > 0 ) {
                // checkExistingFileRule always stamps rewrites with version plus one, the same
                // value as newVersion here.
                CheckExistingRuleResult result = checkExistingFileRule(ruleset, file, action, transaction);

                if( result.isRulesUpdated() ) {
                    rulesetChanged = true;
                }

                if( result.isHashAlreadyExists() ) {
                    continue;
                }
            }

            AppControlRule rule = AppControlRule.fromFileRuleInfo(file, action);
            rule.setRulesetID(rulesetID);
            rule.setRulesetVersion(newVersion);
            rule.setLastChangeDate(changeDate);
            rule.setLastChangeUser(changeUserID);

            newRules.addWithThrow(rule, transaction);
            rulesetChanged = true;
        }

        // Writes all queued file rules after the loop.
        newRules.flush(transaction);

        return rulesetChanged;
    }

    private static boolean addFileRulesHelper(Long rulesetID, Map<FileRuleInfo, String> fileAndActions,
            Date changeDate, Integer changeUserID, TNTransaction transaction) throws SQLException {

        AppControlRuleset ruleset = AppControlRulesetPeer.retrieveByPK(rulesetID, transaction);

        if (!ruleset.isFileRuleset()) {
            throw new IllegalStateException("Cannot add file rules to given ruleset (id=" + rulesetID + ")");
        }

        Integer version = ruleset.getVersion();
        Integer newVersion = ruleset.getVersion() +1;
        // XXX this is a speedup for when there are no rules in the ruleset
        int numExistingRules = AppControlRulePeer.countFromRulesetVersion(rulesetID, version, transaction);

        PersistentObjectBatchInsertList<AppControlRule> newRules = new PersistentObjectBatchInsertList<AppControlRule>();
        boolean rulesetChanged =false;

        // Each file carries its own action from the map entry.
        for(Map.Entry<FileRuleInfo, String> entry : fileAndActions.entrySet()) {

            FileRuleInfo file = entry.getKey();
            String action = entry.getValue();

            // speedup - call checkExistingFileRule() only when there are rules in the ruleset
            if( numExistingRules > 0 ) {
                CheckExistingRuleResult result = checkExistingFileRule(ruleset, file, action, transaction);

                if( result.isRulesUpdated() ) {
                    rulesetChanged = true;
                }

                if( result.isHashAlreadyExists() ) {
                    continue;
                }
            }

            AppControlRule rule = AppControlRule.fromFileRuleInfo(file, action);
            rule.setRulesetID(rulesetID);
            rule.setRulesetVersion(newVersion);
            rule.setLastChangeDate(changeDate);
            rule.setLastChangeUser(changeUserID);

            newRules.addWithThrow(rule, transaction);
            rulesetChanged = true;
        }

        newRules.flush(transaction);

        return rulesetChanged;
    }


    private static Set<Long> addFileRulesToMultipleRulesetsHelper(Map<Long, Set<FileRuleInfo>> rulesetFiles,
            String action, Date changeDate, Integer changeUserID, TNTransaction transaction) throws SQLException {

        // Get versions for all rulesets in one query
        Where rulesetWhere = AppControlRuleset.ACRULESETID.in(rulesetFiles.keySet().toArray(new Long[rulesetFiles.size()]));
        // Versions for all listed rulesets are fetched in one query. Each ruleset is still loaded
        // one by one for its kind check and for the existing-rule lookup.
        Map<Long, Integer> rulesetVersions = AppControlRulesetPeer.getVersions(rulesetWhere, transaction);

        Set<Long> rulesetsChanged = new HashSet<Long>();
        // Shared across rulesets so the single flush at the end writes every new file rule.
        PersistentObjectBatchInsertList<AppControlRule> newRules = new PersistentObjectBatchInsertList<AppControlRule>();

        for(Long rulesetID : rulesetFiles.keySet()) {

            AppControlRuleset ruleset = AppControlRulesetPeer.retrieveByPK(rulesetID, transaction);

            // Any non-file ruleset in the map aborts the whole call with IllegalStateException.
            if (!ruleset.isFileRuleset()) {
                throw new IllegalStateException("Cannot add file rules to given ruleset (id=" + rulesetID + ")");
            }

            Set<FileRuleInfo> files = rulesetFiles.get(rulesetID);
            Integer version = rulesetVersions.get(rulesetID);
            // Example: version 10 gives stamp 11 for new file rules in this ruleset.
            Integer newVersion = version + 1;
            // XXX this is a speedup for when there are no rules in the ruleset
            int numExistingRules = AppControlRulePeer.countFromRulesetVersion(rulesetID, version, transaction);

            // Per-ruleset flag, so rulesets whose files all matched unchanged are not reported.
            boolean rulesetChanged = false;

            for (FileRuleInfo file : files) {
                // speedup - call checkExistingFileRule() only when there are rules in the ruleset
                if (numExistingRules > 0) {
                    CheckExistingRuleResult result = checkExistingFileRule(ruleset, file, action, transaction);
                    if (result.isRulesUpdated()) {
                        rulesetChanged = true;
                    }
                    if (result.isHashAlreadyExists()) {
                        continue;
                    }
                }

                AppControlRule rule = AppControlRule.fromFileRuleInfo(file, action);
                rule.setRulesetID(rulesetID);
                rule.setRulesetVersion(newVersion);
                rule.setLastChangeDate(changeDate);
                rule.setLastChangeUser(changeUserID);
                newRules.addWithThrow(rule, transaction);
                rulesetChanged = true;
            }

            if( rulesetChanged ) {
                rulesetsChanged.add(rulesetID);
            }
        }

        // One flush for the inserts of all rulesets.
        newRules.flush(transaction);

        return rulesetsChanged;
    }

    /**
     * Mirrors addFileRuleHelper: a file with no matching rule is inserted rather than rejected.
     */
    private static boolean updateFileRuleHelper(Long rulesetID, FileRuleInfo file, String action, TNTransaction transaction) throws SQLException {

        AppControlRuleset ruleset = AppControlRulesetPeer.retrieveByPK(rulesetID, transaction);

        if (!ruleset.isFileRuleset()) {
            throw new IllegalStateException("Cannot update file rule in given ruleset (id=" + rulesetID + ")");
        }

        CheckExistingRuleResult result = checkExistingFileRule(ruleset, file, action, transaction);

        if (result.isHashAlreadyExists()) {
            return result.isRulesUpdated();
        }

        Integer newVersion = ruleset.getVersion() + 1;
        AppControlRule rule = AppControlRule.fromFileRuleInfo(file, action);
        rule.setRulesetID(rulesetID);
        rule.setRulesetVersion(newVersion);
        rule.save(transaction);

        return true;
    }

    /**
     * Null or empty input returns false; otherwise each entry goes through updateFileRuleHelper
     * and |= collects whether any changed.
     */
    private static boolean updateFileRulesHelper(Long rulesetID, Map<FileRuleInfo,String> updateRules, TNTransaction transaction)
            throws SQLException {

        boolean rulesetChanged = false;

        if( updateRules != null && !updateRules.isEmpty() ) {
            for(Map.Entry<FileRuleInfo,String> entry : updateRules.entrySet() ) {
                rulesetChanged |= updateFileRuleHelper(rulesetID, entry.getKey(), entry.getValue(), transaction);
            }
        }

        return rulesetChanged;
    }

    private static boolean deleteFileRuleHelper(Long rulesetID, FileRuleInfo file, TNTransaction transaction)
            throws SQLException {

        AppControlRuleset ruleset = AppControlRulesetPeer.retrieveByPK(rulesetID, transaction);

        if (!ruleset.isFileRuleset()) {
            throw new IllegalStateException("Cannot delete file rule from given ruleset (id=" + rulesetID + ")");
        }

        Integer version = ruleset.getVersion();
        Integer newVersion = ruleset.getVersion() + 1;
        // Matching needs all four file attributes to be equal; a file that differs in any of them
        // finds no rule and returns false.
        AppControlRule existingRule = retrieveFileRule(rulesetID, version, file, transaction);

        if (existingRule == null) {
            return false;
        }

        // Marks the rule deleted from version plus one instead of removing the row.
        existingRule.setDeletedVersion(newVersion);
        existingRule.save(transaction);

        return true;
    }

    /**
     * Null or empty input returns false; each file is deleted separately and |= collects whether
     * any existed.
     */
    private static boolean deleteFileRulesHelper(Long rulesetID, Set<FileRuleInfo> deleteRules, TNTransaction transaction)
            throws SQLException {

        boolean rulesetChanged = false;

        if( deleteRules != null && !deleteRules.isEmpty() ) {
            for(FileRuleInfo file : deleteRules) {
                rulesetChanged |= deleteFileRuleHelper(rulesetID, file, transaction);
            }
        }

        return rulesetChanged;
    }

    /**
     * Unlike the hash check, there is no overload that takes the stamp, so rewrites are always
     * stamped with current plus one.
     */
    private static CheckExistingRuleResult checkExistingFileRule(AppControlRuleset ruleset, FileRuleInfo file, String action,
            TNTransaction transaction) throws SQLException {
        Long rulesetID = ruleset.getRulesetID();
        Integer version = ruleset.getVersion();
        Integer newVersion = ruleset.getVersion() + 1;
        AppControlRule existingRule = retrieveFileRule(rulesetID, version, file, transaction);

        if (existingRule != null) {
            // An identical action means nothing is written: (true,false).
            if (existingRule.getAction().equals(action)) {
                return new CheckExistingRuleResult(true, false);
            } else {
                // A differing action is overwritten in place, restamped with version plus one and
                // saved immediately, so the row is marked changed at the pending version.
                existingRule.setAction(action);
                existingRule.setRulesetVersion(newVersion);
                existingRule.save(transaction);
                return new CheckExistingRuleResult(true, true);
            }
        }
        // No match: the caller inserts a new row.
        return new CheckExistingRuleResult(false, false);
    }

    private static CheckExistingRuleResult checkExistingHashRule(AppControlRuleset ruleset, HashRuleInfo hash, String action, TNTransaction transaction) throws SQLException {
        // Default stamp is current version plus one, e.g. version 2 gives 3.
        return checkExistingHashRule(ruleset, hash, action, ruleset.getVersion() + 1, transaction);
    }

    private static CheckExistingRuleResult checkExistingHashRule(AppControlRuleset ruleset, HashRuleInfo hash, String action, Integer newVersion, TNTransaction transaction) throws SQLException {
        Long rulesetID = ruleset.getRulesetID();
        Integer version = ruleset.getVersion();
        // The lookup always uses the ruleset's current version, even when the stamp passed in is
        // that same version (the create path).
        AppControlRule existingRule = retrieveHashRule(rulesetID, version, hash, transaction);

        if (existingRule != null) {
            // Same action already stored: found, nothing written.
            if (existingRule.getAction().equals(action)) {
                return new CheckExistingRuleResult(true, false);
            } else {
                existingRule.setAction(action);
                // Stamping the rule with newVersion ties the action change to the ruleset
                // version the caller publishes.
                existingRule.setRulesetVersion(newVersion);
                existingRule.save(transaction);
                return new CheckExistingRuleResult(true, true);
            }
        }
        // No rule for this hash at the current version: the caller inserts one.
        return new CheckExistingRuleResult(false, false);
    }

    private static AppControlRule retrieveHashRule(Long rulesetID, Integer version, HashRuleInfo hash, TNSession session) throws SQLException {
        // Hash rules are found by ruleset, version and SHA-256 only.
        return AppControlRulePeer.retrieveRule(rulesetID, version, hash.getSha256(), session);
    }

    private static AppControlRule retrieveFileRule(Long rulesetID, Integer version, FileRuleInfo file, TNSession session) throws SQLException {
        // File rules are found by ruleset and version plus SHA-256, path, size and file name
        // together.
        return AppControlRulePeer.retrieveRule(rulesetID, version, file.getSha256(), file.getPath(), file.getSize(), file.getFileName(), session);
    }

}

/*
 * Converts the current version of an application control ruleset's file rules into hash rules, all
 * inside one transaction. transactionBody loads the ruleset, walks its distinct SHA-256 values,
 * drops rules that fail validation, and collapses each remaining group into one hash rule at
 * version+1 through upgradeFileRulesToHashRule. It then marks every old-version rule deleted,
 * switches the ruleset to the local or shared hash type and saves a system event with the
 * redundancy and conflict counts. Conflicting groups are written out with localized labels fetched
 * through getResourceString, and host updates are queued with performWhenChangesVisible rather
 * than run inline.
 */
package com.pelsavio.ds.appcontrol.core.command;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.util.FileUtilities;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.command.HostUpdateNowCommand;
import com.dranotix.manager.core.command.TransactionalCommand;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.persistence1.PersistentObjectBatchInsertList;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.exceptions.ObjectNotFoundSQLException;
import com.pelsavio.ds.appcontrol.AppControlPluginConstants;
import com.pelsavio.ds.appcontrol.db.AppControlRule;
import com.pelsavio.ds.appcontrol.db.AppControlRulePeer;
import com.pelsavio.ds.appcontrol.db.AppControlRuleset;
import com.pelsavio.ds.appcontrol.db.AppControlRulesetPeer;
import com.pelsavio.ds.appcontrol.db.settings.AppControlSettingEditable;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HashRulesetUpgradeCommand extends TransactionalCommand {

    private static final Log log = LogFactory.getLog(HashRulesetUpgradeCommand.class);

    private Long rulesetID;
    private Map<String, String> resourceStrings = new HashMap<>();

    public HashRulesetUpgradeCommand(Long rulesetID, ILimitedContext context) {
        super(context);
        this.rulesetID = rulesetID;
    }

    @Override
    protected void transactionBody(TNTransaction transaction) throws Exception {
        AppControlRuleset ruleset = null;
        try {
            // An unknown ruleset ID is not an error: the command logs and returns without changing
            // anything.
            ruleset = AppControlRulesetPeer.retrieveByPK(rulesetID, transaction);
        } catch (ObjectNotFoundSQLException e) {
            log.debug("Ruleset (id=" + rulesetID + ") does not exist");
            return;
        }
        // Returning here means a second run on the same ruleset creates no further version.
        if (ruleset.isHashRuleset()) {
            log.debug("Ruleset (id=" + rulesetID + ") is already a hash ruleset");
            return;
        }
        Integer version = ruleset.getVersion();
        // The new hash rules are written at the next version; for example, current version 4 gives
        // hash rules at version 5, and the old rules are stamped with deleted version 5.
        Integer newVersion = ruleset.getVersion() + 1;
        // Counts every rule at the current version, including ones later rejected as invalid; this
        // total appears in the event and decides whether the ruleset version is incremented.
        int numFileRules = AppControlRulePeer.countFromRulesetVersion(rulesetID, version, transaction);
        // Only getSha256 is read from each returned rule; it serves as the key for the per-hash
        // lookup below.
        List<AppControlRule> distinctHashes = AppControlRulePeer.retrieveDistinctSha256sFromRulesetVersion(rulesetID, version, transaction);
        if (log.isDebugEnabled()) {
            log.debug("Upgrading Application Control Ruleset (id=" + ruleset.getRulesetID() + ", name=" + ruleset.getName() + ", type=" + ruleset.getType() + ", # file rules=" + numFileRules + ", # distinct hashes=" + distinctHashes.size());
        }
        PersistentObjectBatchInsertList<AppControlRule> newRules = new PersistentObjectBatchInsertList<>();
        int numRedundantAllowRules = 0;
        int numRedundantAllowResolvedRules = 0;
        int numRedundantBlockRules = 0;
        int numRedundantBlockResolvedRules = 0;
        int numConflictingRules = 0;
        int numConflictingResolvedRules = 0;
        StringBuilder conflictingFileRulesStringBuilder = new StringBuilder();
        for (AppControlRule distinctHash : distinctHashes) {
            String hash = distinctHash.getSha256();
            // The order of this list matters, because upgradeFileRulesToHashRule picks the first
            // allow rule, or else the first rule.
            List<AppControlRule> fileRules = AppControlRulePeer.retrieveOrderedFromRulesetVersionAndSha256(rulesetID, version, hash, transaction);
            if (fileRules == null) {
                continue;
            }
            // Invalid rules are logged and left out of the group, so they produce no hash rule,
            // but the bulk update after the loop still marks them deleted.
            fileRules = fileRules.stream().filter(fileRule -> {
                try {
                    fileRule.validateFileRule();
                    return true;
                } catch (ValidationException e) {
                    String fileRuleString = describeFileRuleForLog(fileRule);
                    log.error("Ignoring invalid application control rule during ruleset upgrade " + fileRuleString, e);
                    return false;
                }
            }).collect(Collectors.toList());
            // When every rule for this hash is invalid, no hash rule is created for it.
            if (fileRules.isEmpty()) {
                continue;
            }
            AppControlRule hashRule = upgradeFileRulesToHashRule(fileRules, newVersion);
            // Rules are queued in a batch insert list; the flush after the loop writes whatever is
            // still pending.
            newRules.addWithThrow(hashRule, transaction);
            // A hash with a single rule is neither redundant nor conflicting, so it adds nothing
            // to the statistics.
            if (fileRules.size() > 1) {
                long numAllowRules = fileRules.stream().filter(fileRule -> fileRule.getAction().equalsIgnoreCase("allow")).count();
                // Worked example: three block rules give numAllowRules 0, adding 3 redundant block
                // rules and 1 resolved rule; two allow and one block give 2, adding 3 conflicting
                // rules and 1 resolved rule.
                if (numAllowRules == 0 || numAllowRules == fileRules.size()) {
                    // If this is not a conflicting set of rules, the redundancy will not be obvious. So accumulate the redundancy statistics.
                    if (numAllowRules == 0) {
                        // This is a redundant series of block rules
                        numRedundantBlockRules += fileRules.size();
                        numRedundantBlockResolvedRules++;
                    } else {
                        // This is a redundant series of allow rules
                        numRedundantAllowRules += fileRules.size();
                        numRedundantAllowResolvedRules++;
                    }
                } else {
                    numConflictingRules += fileRules.size();
                    numConflictingResolvedRules++;
                    // Only conflicting groups are listed in the event text; redundant groups
                    // appear only as counts.
                    describeConflictingFileRulesForSystemEvent(fileRules, conflictingFileRulesStringBuilder, transaction);
                }
            }
            if (log.isDebugEnabled()) {
                String fileRulesString = describeFileRulesForLog(fileRules);
                log.debug("Upgraded following " + fileRules.size() + " application control rule(s) to hash rule [" + hashRule.getSha256() + ", " + hashRule.getSize() + ", " + hashRule.getAction() + "]:\n" + fileRulesString);
            }
        }
        // Flushing before the update and count below ensures that all queued hash rules are stored
        // when numHashRules is read.
        newRules.flush(transaction);
        Values values = new Values();
        values.add(AppControlRule.DELETEDVERSION, newVersion);
        // Matches only rules at the old version, so the hash rules just written at newVersion keep
        // no deleted version.
        AppControlRulePeer.updateFromRulesetVersion(rulesetID, version, values, transaction);
        // Keeps the local or shared nature of the ruleset and changes only its rule format.
        Integer newRulesetType = ruleset.isLocal() ? 
                AppControlRuleset.RULESET_TYPE_LOCAL_HASH : AppControlRuleset.RULESET_TYPE_SHARED_HASH;
        ruleset.setType(newRulesetType);
        ruleset.save(transaction);
        // When the old version had no rules at all, only the type changes and the version number
        // stays as it was.
        if (numFileRules > 0) {
            AppControlRulesetPeer.incrementVersion(rulesetID, transaction);
        }
        // Reloads the ruleset so that the event and log report the stored version and fields after
        // incrementVersion.
        ruleset = AppControlRulesetPeer.retrieveByPK(rulesetID, transaction);
        String description = (ruleset.getDescription() == null) ? "" : ruleset.getDescription();
        int upgradedRulesetVersion = ruleset.getVersion();
        int numHashRules = AppControlRulePeer.countFromRulesetVersion(rulesetID, newVersion, transaction);
        // Uses the localized not-applicable text when nothing conflicted, so the event never shows
        // an empty list.
        String conflictingFileRulesString = (numConflictingRules == 0) ? PlatformResources.NA.getString(context.getLocale()) : conflictingFileRulesStringBuilder.toString();
        // The order of the Object array must match the placeholders of the event description
        // resource.
        SystemEventPeer.saveEvent(AppControlPluginConstants.APP_CONTROL_RULESET_UPGRADED_TO_HASH_RULESET, AppControlRuleset.class, ruleset.getRulesetID(), ruleset.getName(), 
                new Resource(AppControlPluginConstants.NAMESPACE, "all.systemEvents.descriptions.appControlRulesetUpgradedToHashRuleset", new Object[] {ruleset.getName(), description, upgradedRulesetVersion, numFileRules, numHashRules, numRedundantAllowRules, numRedundantAllowResolvedRules, numRedundantBlockRules, numRedundantBlockResolvedRules, numConflictingRules, numConflictingResolvedRules, conflictingFileRulesString}),
                transaction);

        // When relays serve rulesets, every relay is flagged for an update so it picks up the
        // changed ruleset.
        if (Settings.loadSystemSettingAsBoolean(AppControlSettingEditable.serveRulesetsFromRelays, transaction)) {
            HostPeer.requireUpdateOnAllRelays(transaction);
        }

        // Host IDs are copied now, inside the transaction, for use in the deferred update.
        List<Integer> hostsToUpdate = new ArrayList<>(AppControlRulesetPeer.getHostIDsWithRuleset(rulesetID, transaction));
        transaction.performWhenChangesVisible(() -> {
            try {
                // A failed host update is logged and swallowed, so it does not undo the committed
                // upgrade.
                new HostUpdateNowCommand(hostsToUpdate, transaction.getContext()).execute();
            } catch (Exception e) {
                log.error("Failed to update hosts after ruleset upgrade", e);
            }
        });
        log.info("Application Control Ruleset (name=" + ruleset.getName() + ") was upgraded to hash ruleset. " + numFileRules + " file rules were upgraded to " + numHashRules + " hash rules. " + numRedundantAllowRules + " redundant allow rules resolved into " + numRedundantAllowResolvedRules + " hash rules. " + numRedundantBlockRules + " redundant block rules resolved into " + numRedundantBlockResolvedRules + " hash rules. " + numConflictingRules + " conflicting rules resolved into " + numConflictingResolvedRules + " hash rules.");
    }

    @Override
    protected void authorize() throws AuthorizationException {
    }

    /**
     * Picks one rule from a group that shares a hash and builds the hash rule from it. One rule is
     * used as is; otherwise the first allow rule in list order wins, even if block rules come
     * earlier, so conflicts always resolve to allow. For example, [block, allow A, allow B]
     * selects allow A. The hash rule gets this ruleset's ID, newVersion, and the description and
     * last-change date and user of the selected rule.
     */
    private AppControlRule upgradeFileRulesToHashRule(List<AppControlRule> fileRules, Integer newVersion) {
        AppControlRule selectedFileRule = null;
        if (fileRules.size() == 1) { // If there's only one file rule, we select that
            selectedFileRule = fileRules.get(0);
        } else { // Otherwise, find a rule with 'allow' action for the 'selectedFileRule'
            selectedFileRule = fileRules.stream()
                    .filter(fileRule -> fileRule.getAction().equalsIgnoreCase("allow"))
                    .findFirst()
                    .orElse(fileRules.get(0));
        }
        AppControlRule hashRule = AppControlRule.hashRuleFromRule(selectedFileRule);
        hashRule.setRulesetID(rulesetID);
        hashRule.setRulesetVersion(newVersion);
        hashRule.setDescription(selectedFileRule.getDescription());
        hashRule.setLastChangeDate(selectedFileRule.getLastChangeDate());
        hashRule.setLastChangeUser(selectedFileRule.getLastChangeUser());
        return hashRule;
    }
    
    /**
     * Appends one line per rule with localized labels, followed by a blank line that separates
     * this group from the next in the shared builder. Labels are looked up once per call and
     * reused for every rule.
     */
    private void describeConflictingFileRulesForSystemEvent(List<AppControlRule> fileRules, StringBuilder builder, TNSession session) {
        String actionColumn = getResourceString(session.getLocale(), "appControlRules.column.summaryAction");
        String filenameColumn = getResourceString(session.getLocale(), "appControlRules.column.fileName");
        String pathColumn = getResourceString(session.getLocale(), "appControlRules.column.path");
        String sizeColumn = getResourceString(session.getLocale(), "appControlRules.column.size");
        String sha256Column = getResourceString(session.getLocale(), "appControlRules.column.sha256");
        String allowString = getResourceString(session.getLocale(), "appControlRules.action.allow");
        String blockString = getResourceString(session.getLocale(), "appControlRules.action.block");
        fileRules.stream().forEach(r -> {
            // This check is an exact, case-sensitive match on "allow"; any other action text is
            // labelled as block.
            String actionString = r.getAction().equals("allow") ? allowString : blockString;
            // A null or zero size is shown as the localized "any" text instead of a byte count.
            String sizeString = (r.getSize() != null && r.getSize() != 0) ? FileUtilities.bytesToString(r.getSize(), session.getLocale()) : getResourceString(session.getLocale(), "appControlRules.any");
            builder.append(actionColumn).append(": ").append(actionString).append(", ");
            builder.append(filenameColumn).append(": ").append(r.getFileName()).append(", ");
            builder.append(pathColumn).append(": ").append(r.getPath()).append(", ");
            builder.append(sizeColumn).append(": ").append(sizeString).append(", ");
            builder.append(sha256Column).append(": ").append(r.getSha256()).append("\n");
        });
        builder.append("\n");
    }

    /**
     * Builds a multi-line list for the debug log, with each rule indented by two spaces.
     */
    private String describeFileRulesForLog(List<AppControlRule> fileRules) {
        StringBuilder builder = new StringBuilder();
        fileRules.stream().forEach(r -> {
            builder.append("  ");
            describeFileRuleForLog(r, builder);
            builder.append("\n");
        });
        return builder.toString();
    }

    private String describeFileRuleForLog(AppControlRule fileRule) {
        StringBuilder builder = new StringBuilder();
        describeFileRuleForLog(fileRule, builder);
        return builder.toString();
    }
    
    /**
     * Writes name, path, size, hash and action separated by commas; StringBuilder.append prints
     * null fields as "null".
     */
    private void describeFileRuleForLog(AppControlRule fileRule, StringBuilder builder) {
        builder.append(fileRule.getFileName()).append(", ").
        append(fileRule.getPath()).append(", ").
        append(fileRule.getSize()).append(", ").
        append(fileRule.getSha256()).append(", ").
        append(fileRule.getAction());
    }
    
    /**
     * Looks the key up in resourceStrings first and falls back to the plugin namespace's resources
     * for the given locale when the map has no entry.
     */
    private String getResourceString(Locale locale, String resourceKey) {
        String resourceString = resourceStrings.get(resourceKey);
        if (resourceString == null) {
            resourceString = Resource.getString(AppControlPluginConstants.NAMESPACE, locale, resourceKey);
        }
        return resourceString;
    }
}

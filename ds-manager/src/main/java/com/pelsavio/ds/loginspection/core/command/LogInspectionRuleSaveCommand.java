/*
 * Saves a single log inspection rule with optional metadata, or a batch of rules, inside one
 * transaction. Each rule first gets editor-mode defaults for a blank TBUID and version, is marked
 * user-edited and is validated. Names are then checked for uniqueness within the batch and against
 * stored rules, and only after that are rules and metadata saved, audited and the affected hosts
 * flagged. The command-level isNew flag only chooses the right checked and whether the scheduler
 * and alerts are poked afterwards, while auditing and host flagging read each rule's own isNew. A
 * batch is always authorized and finished as an update.
 */
package com.pelsavio.ds.loginspection.core.command;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.general.GUIDGenerator;
import com.dranotix.manager.core.alerts.Alerts;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.command.ISaveCommand;
import com.dranotix.manager.core.command.TransactionalCommand;
import com.dranotix.manager.core.db.VCPersistentObject;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.loginspection.LogInspectionPluginConstants;
import com.pelsavio.ds.loginspection.db.LogInspectionHostPeer;
import com.pelsavio.ds.loginspection.db.LogInspectionRule;
import com.pelsavio.ds.loginspection.db.LogInspectionRuleMetadata;
import com.pelsavio.ds.loginspection.db.LogInspectionRulePeer;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LogInspectionRuleSaveCommand extends TransactionalCommand implements ISaveCommand {

    protected final static Log log = LogFactory.getLog(LogInspectionRuleSaveCommand.class);
    // indicate whether creating or updating when saving entities
    private boolean isNew = false;
    // operation applied directly to these entities
    private List<LogInspectionRule> logInspectionRules = null;
    // meta data applied to logInspectionRule
    private List<LogInspectionRuleMetadata> logInspectionRuleMetadatas = null;
    private boolean isEditorMode = false;

    /**
     * single entity version, saved together with its metadata.
     */
    public LogInspectionRuleSaveCommand(LogInspectionRule logInspectionRule, List<LogInspectionRuleMetadata> metadatas, boolean isEditorMode, ILimitedContext context) {
        super(context);
        // A single rule is wrapped in an immutable one-element list so the same batch code handles
        // both cases.
        this.logInspectionRules = Collections.singletonList(logInspectionRule);
        isNew = logInspectionRule.isNew();
        // May be null; saveMetadata then saves nothing.
        logInspectionRuleMetadatas = metadatas;
        this.isEditorMode = isEditorMode;
    }

    /**
     * multiple entities version.
     */
    public LogInspectionRuleSaveCommand(List<LogInspectionRule> logInspectionRules, boolean isEditorMode, ILimitedContext context) {
        super(context);
        // The list is kept by reference, so getSavedItems returns the caller's own list.
        this.logInspectionRules = logInspectionRules;
        // always treated as updating
        this.isNew = false;
        this.isEditorMode = isEditorMode;
    }

    /*
     * convenient constructor for only one logInspectionRule
     */
    public LogInspectionRuleSaveCommand(LogInspectionRule logInspectionRule, boolean isEditorMode, ILimitedContext context) {
        super(context);
        this.logInspectionRules = Collections.singletonList(logInspectionRule);
        // Metadata stays null here, so no metadata is saved.
        isNew = logInspectionRule.isNew();
        this.isEditorMode = isEditorMode;
    }

    /**
     * @deprecated replaced by {@link #getSavedItems()}
     */
    @Deprecated
    @Override
    public LogInspectionRule getSaved() {
        if (log.isDebugEnabled() && logInspectionRules.size() > 1)
            log.debug(logInspectionRules.size() + " logInspectionRules saved but return first one");
        // With more than one rule only the first is returned; an empty batch makes get(0) throw
        // IndexOutOfBoundsException.
        return logInspectionRules.get(0);
    }

    public List<LogInspectionRule> getSavedItems() {
        return this.logInspectionRules;
    }

    @Override
    public boolean isNew() {
        return isNew;
    }

    @Override
    protected void authorize() throws AuthorizationException {
        Rights right = isNew() ? LogInspectionPluginConstants.LOG_INSPECTION_RULE_CREATE : LogInspectionPluginConstants.LOG_INSPECTION_RULE_UPDATE;
        if (!can(right)) {
            throw new AuthorizationException();
        }
    }

    @Override
    protected void transactionBody(TNTransaction transaction) throws SQLException, Exception {
        try {
            for (LogInspectionRule logInspectionRule : logInspectionRules) {
                // Only empty TBUID or version values are filled in; existing values are kept.
                if (isEditorMode) {
                    if (logInspectionRule.getTBUID().length() == 0) {
                        logInspectionRule.setTBUID(new GUIDGenerator().toString());
                    }
                    if (logInspectionRule.getVersion().length() == 0) {
                        logInspectionRule.setVersion("0");
                    }
                }

                logInspectionRule.setUserEdited(true);

                // Every rule is validated before any is saved, so one invalid rule throws before
                // anything in the batch is written.
                logInspectionRule.validate(context);
            }

            // check name uniqueness for batch save scenario
            validateLoginInspectionRulesNameUniqueness(logInspectionRules, transaction);

            // Rules are saved before metadata.
            saveLogInspectionRules(logInspectionRules, transaction);
            saveMetadata(logInspectionRuleMetadatas, transaction);

            auditRules(logInspectionRules, transaction);

            notifyHostLogInspectionRuleUpdated(logInspectionRules, transaction);
        }
        catch (Exception e) {
            // Validation failures propagate without an error log entry; other exceptions are
            // logged first, and both are rethrown unchanged.
            if (e instanceof ValidationException == false) {
                log.error("Unable to save: ", e);
            }
            throw e;
        }
    }

    private void auditRules(List<LogInspectionRule> logInspectionRules, TNTransaction transaction) throws SQLException {
        for (LogInspectionRule logInspectionRule : logInspectionRules) {
            // Chosen per rule, so a batch may write a mix of created and updated audit entries.
            if (logInspectionRule.isNew()) {
                logInspectionRule.auditCreated(transaction);
            }
            else {
                logInspectionRule.auditUpdated(transaction);
            }
        }
    }

    private void notifyHostLogInspectionRuleUpdated(List<LogInspectionRule> logInspectionRules, TNTransaction transaction) throws SQLException {

        // Only rules that are not new contribute ids, and the set drops duplicates. Example: rules
        // with ids 5, 5 and a new rule give {5}.
        Set<Integer> updatedLogInspectionRuleIds = logInspectionRules.stream().filter(logInspectionRule -> !logInspectionRule.isNew())
                .map(LogInspectionRule::getLogInspectionRuleID).collect(Collectors.toSet());
        // When every rule is new, no host update is requested.
        if (updatedLogInspectionRuleIds.isEmpty())
            return;
        LogInspectionHostPeer.requireUpdateOnAllHostsUsingLogInspectionRule(updatedLogInspectionRuleIds.toArray(new Integer[0]), transaction);
    }

    private void saveLogInspectionRules(List<LogInspectionRule> logInspectionRules, TNTransaction transaction) throws SQLException {
        for (LogInspectionRule logInspectionRule : logInspectionRules) {
            // save entity
            logInspectionRule.save(transaction);
        }
    }

    private void saveMetadata(List<LogInspectionRuleMetadata> logInspectionRuleMetadata, TNTransaction transaction) throws SQLException {
        if (logInspectionRuleMetadata != null) {
            for (LogInspectionRuleMetadata irm : logInspectionRuleMetadata) {
                irm.save(transaction);
            }
        }
    }

    // Throws ValidationException if a name repeats within the batch or is already used by another log inspection rule.
    private void validateLoginInspectionRulesNameUniqueness(List<LogInspectionRule> logInspectionRules, TNTransaction transaction)
            throws SQLException, ValidationException {

        // Names are compared with String equality, so "Rule" and "rule" count as different.
        Set<String> logInpectionRuleNames = logInspectionRules.stream().map(VCPersistentObject::getName).collect(Collectors.toSet());
        Set<Integer> logInspectionRuleIds = logInspectionRules.stream().map(LogInspectionRule::getLogInspectionRuleID).collect(Collectors.toSet());

        // A repeated name shrinks the set. Example: three rules named A, B, A give a set of size 2
        // against a list of size 3, so the batch is rejected.
        if (logInspectionRules.size() != logInpectionRuleNames.size()) {
            throw new ValidationException(new Resource(LogInspectionPluginConstants.NAMESPACE, "error.logInspectionRuleNameInUse"));
        }

        // Counts stored rules whose name matches one in the batch but whose id is not in the
        // batch, so a rule keeping its own name is not counted against itself. Example: rule 7
        // renamed to X while rule 9 already has X gives a count of 1 and a rejection.
        Criteria criteria = new Criteria().where("Name", Where.IN, Types.VARCHAR, logInpectionRuleNames.toArray());
        criteria.where(Where.AND, new Where("LogInspectionRuleID", Where.NOT_IN, Types.INTEGER, logInspectionRuleIds.toArray()));

        int logInspectionrRuleCount = LogInspectionRulePeer.doCount(criteria, transaction);
        if (logInspectionrRuleCount != 0) {
            throw new ValidationException(new Resource(LogInspectionPluginConstants.NAMESPACE, "error.logInspectionRuleNameInUse"));
        }
    }

    @Override
    protected void postTransactionBody() throws Exception {
        // Runs only when the command was built as an update, which includes every batch; a single
        // new rule triggers neither poke.
        if (!isNew()) {
            pokeScheduler(JobScheduler.Type.HOST);
            Alerts.poke(context);
        }
    }
}

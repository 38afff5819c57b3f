/*
 * Saves one or more integrity rules, plus optional rule metadata, in one transaction.
 * transactionBody first prepares each rule by filling editor-mode defaults, marking it user-edited
 * and validating it. It then checks name uniqueness within the batch and against stored rules,
 * saves the rules and then the metadata, audits each rule, and flags hosts using updated rules.
 * authorize picks the create or update right from isNew. After the transaction, saves that were
 * not new poke the host scheduler and alerts.
 */
package com.pelsavio.ds.integrity.core.command;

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
import com.pelsavio.ds.integrity.IntegrityPluginConstants;
import com.pelsavio.ds.integrity.db.IntegrityHostPeer;
import com.pelsavio.ds.integrity.db.IntegrityRule;
import com.pelsavio.ds.integrity.db.IntegrityRuleMetadata;
import com.pelsavio.ds.integrity.db.IntegrityRulePeer;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IntegrityRuleSaveCommand extends TransactionalCommand implements ISaveCommand {
  protected final static Log log = LogFactory.getLog(IntegrityRuleSaveCommand.class);
  /**
   * Taken from the single rule at construction; the list constructor fixes it to false, so batch
   * saves are authorized with the update right and always poke the scheduler afterwards.
   */
  private boolean isNew = false;
  private List<IntegrityRule> integrityRules = null;
  /**
   * The list constructor leaves this null, which saveIntegrityRuleMetadatas tolerates by skipping
   * the save.
   */
  private List<IntegrityRuleMetadata> integrityRuleMetadatas = null;
  private boolean isEditorMode = false;

  public IntegrityRuleSaveCommand(IntegrityRule integrityRule, boolean isEditorMode, ILimitedContext context) {
    super(context);
    integrityRules = Collections.singletonList(integrityRule);
    isNew = integrityRule.isNew();
    integrityRuleMetadatas = new ArrayList<>();
    this.isEditorMode = isEditorMode;
  }

  public IntegrityRuleSaveCommand(IntegrityRule integrityRule, List<IntegrityRuleMetadata> integrityRuleMetadatas,
      boolean isEditorMode, ILimitedContext context) {
    super(context);
    integrityRules = Collections.singletonList(integrityRule);
    isNew = integrityRule.isNew();
    this.integrityRuleMetadatas = integrityRuleMetadatas;
    this.isEditorMode = isEditorMode;
  }

  public IntegrityRuleSaveCommand(List<IntegrityRule> integrityRules, boolean isEditorMode, ILimitedContext context) {
    super(context);
    this.integrityRules = integrityRules;
    isNew = false;
    this.isEditorMode = isEditorMode;
  }

  @Override
  @Deprecated
  public IntegrityRule getSaved() {
    // With several rules only the first is returned; the debug line notes how many were saved.
    if (log.isDebugEnabled() && integrityRules.size() > 1) {
      log.debug(integrityRules.size() + " filters saved but return first one");
    }
    return integrityRules.get(0);
  }

  public List<IntegrityRule> getSavedItems() {
    return integrityRules;
  }

  public boolean isNew() {
    return isNew;
  }

  @Override
  protected void authorize() throws AuthorizationException {
    Rights right = isNew() ? IntegrityPluginConstants.INTEGRITY_RULE_CREATE : IntegrityPluginConstants.INTEGRITY_RULE_UPDATE;
    if (!can(right))
      throw new AuthorizationException();
  }

  @Override
  protected void transactionBody(TNTransaction transaction) throws SQLException, Exception {
    try {
      for (IntegrityRule integrityRule : integrityRules) {
        // Outside editor mode the TBUID and version are saved as supplied, even when empty.
        if (isEditorMode) {
          // Assign GUID and version number when missing if saved from editor UI
          if (integrityRule.getTBUID().length() == 0) {
            integrityRule.setTBUID(new GUIDGenerator().toString());
          }
          if (integrityRule.getVersion().length() == 0) {
            integrityRule.setVersion("0");
          }
        }
        // always set user edited to true.
        integrityRule.setUserEdited(true);
        // Every rule is validated before anything is written, so one invalid rule aborts the batch
        // before the first save.
        integrityRule.validate(context);
      }
      // Uniqueness is checked before saving so a clashing name never reaches the database.
      validateIntegrityRulesNameUniqueness(integrityRules, transaction);
      saveIntegrityRules(integrityRules, transaction);
      saveIntegrityRuleMetadatas(integrityRuleMetadatas, transaction);
      // Each rule's isNew at this point decides whether a created or an updated audit entry is
      // written.
      auditRules(integrityRules, transaction);
      notifyAllHostIntegrityRulesUpdated(integrityRules, transaction);

    } catch (Exception e) {
      // Validation failures are rethrown without being logged; any other exception is logged and
      // then rethrown, so the transaction sees both kinds.
      if (!(e instanceof ValidationException))
        log.error("Unable to save: ", e);
      throw e;
    }
  }

  private void auditRules(List<IntegrityRule> integrityRules, TNTransaction transaction) throws SQLException {
    for (IntegrityRule integrityRule : integrityRules) {
      if (integrityRule.isNew()) {
        integrityRule.auditCreated(transaction);
      } else {
        integrityRule.auditUpdated(transaction);
      }
    }
  }

  private void saveIntegrityRuleMetadatas(List<IntegrityRuleMetadata> integrityRruleMetadatas, TNTransaction transaction)
      throws SQLException {
    if (integrityRruleMetadatas != null) {
      for (IntegrityRuleMetadata irm : integrityRruleMetadatas) {
        irm.save(transaction);
      }
    }
  }

  private void saveIntegrityRules(List<IntegrityRule> integrityRules, TNTransaction transaction) throws SQLException {
    for (IntegrityRule integrityRule : integrityRules) {
      integrityRule.save(transaction);
    }
  }

  private void notifyAllHostIntegrityRulesUpdated(List<IntegrityRule> integrityRules, TNTransaction transaction)
      throws SQLException {
    // Rules reporting isNew are excluded; if none remain, no host is touched.
    Set<Integer> integrityRuleIds = integrityRules.stream().filter(integrityRule -> !integrityRule.isNew())
        .map(IntegrityRule::getIntegrityRuleID).collect(Collectors.toSet());
    if (integrityRuleIds.isEmpty()) {
      return;
    }
    IntegrityHostPeer.requireUpdateOnAllHostsUsingIntegrityRule(integrityRuleIds.toArray(new Integer[] {}), transaction);
  }

  private void validateIntegrityRulesNameUniqueness(List<IntegrityRule> integrityRules, TNTransaction transaction)
      throws SQLException, ValidationException {
    // Duplicate names inside the batch collapse in this set; for three rules named A, B and A the
    // set has size 2, which differs from 3 and triggers the error below.
    Set<String> integrityRuleNames = integrityRules.stream().map(VCPersistentObject::getName).collect(Collectors.toSet());
    Set<Integer> integrityRuleIds = integrityRules.stream().map(IntegrityRule::getIntegrityRuleID)
        .collect(Collectors.toSet());

    if (integrityRules.size() != integrityRuleNames.size()) {
      throw new ValidationException(
          new Resource(IntegrityPluginConstants.NAMESPACE, "error.integrityRuleNameInUse"));
    }

    // Counts stored rules that use any of the batch's names but whose ID is not in the batch, so a
    // rule that keeps its own name does not clash with itself; any count above zero rejects the
    // save.
    Criteria criteria = new Criteria()
        .where("Name", Where.IN, Types.VARCHAR, integrityRuleNames.toArray());

    criteria.where(Where.AND,
        new Where("IntegrityRuleID", Where.NOT_IN, Types.INTEGER, integrityRuleIds.toArray()));
    
    int duplicateRuleCount = IntegrityRulePeer.doCount(criteria, transaction);

    if (duplicateRuleCount != 0) {
      throw new ValidationException(
          new Resource(IntegrityPluginConstants.NAMESPACE, "error.integrityRuleNameInUse"));
    }
  }

  @Override
  protected void postTransactionBody() throws Exception {
    // New single-rule saves skip the host scheduler poke and the alerts refresh.
    if (!isNew()) {
      pokeScheduler(JobScheduler.Type.HOST);
      Alerts.poke(context);
    }
  }
}

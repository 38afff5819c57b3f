/*
 * Creates or updates a single rule context in one transaction, requiring the create or update
 * right according to whether it was new at construction. The body fills editor defaults,
 * validates, rejects a name already used by another context, then saves and audits, and for an
 * update flags hosts that use the context. After the transaction, an update also pokes the host
 * scheduler.
 */
package com.pelsavio.ds.network.core.command;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.general.GUIDGenerator;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.command.ISaveCommand;
import com.dranotix.manager.core.command.TransactionalCommand;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.db.NetworkHostPeer;
import com.pelsavio.ds.network.db.RuleContext;
import com.pelsavio.ds.network.db.RuleContextPeer;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;

import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RuleContextSaveCommand extends TransactionalCommand implements ISaveCommand {
  protected final static Log log = LogFactory.getLog(RuleContextSaveCommand.class);

  private boolean isNew = false;
  private RuleContext theRuleContext = null;

  private boolean isEditorMode = false;

  public RuleContextSaveCommand(RuleContext ruleContext, boolean isEditorMode, ILimitedContext context) {
    super (context);

    theRuleContext = ruleContext;
    // Captured before any save, so authorize, the audit choice and host flagging all follow the
    // state at construction.
    isNew = theRuleContext.isNew();

    this.isEditorMode = isEditorMode;
  }

  public RuleContext getSaved() {
    return theRuleContext;
  }

  public boolean isNew() {
    return isNew;
  }   

  protected void authorize() throws AuthorizationException {
    if (isNew() && !can(NetworkPluginConstants.RULE_CONTEXT_CREATE)) {
      throw new AuthorizationException();
    } else if (!isNew() && !can(NetworkPluginConstants.RULE_CONTEXT_UPDATE)) {
      throw new AuthorizationException();
    }
  }

  protected void transactionBody(TNTransaction transaction) throws SQLException, Exception {
    try {
      // In editor mode, fill in a generated TBUID and a default version when they are empty
      if (isEditorMode) {
        // getTBUID and getVersion must return non-null strings here.
        if (theRuleContext.getTBUID().length() == 0) {
          theRuleContext.setTBUID(new GUIDGenerator().toString());
        }

        if (theRuleContext.getVersion().length() == 0) {
          theRuleContext.setVersion("0");
        }
      }

      theRuleContext.setUserEdited(true);
      theRuleContext.validate();

      // Counts contexts with the same name but a different ID, so saving a context under its own
      // current name passes and any other match fails.
      Criteria crit = new Criteria().where("Name", theRuleContext.getName());
      crit.where(Where.AND,  new Where("RuleContextID", Where.NOT_EQUAL, Types.INTEGER, theRuleContext.getRuleContextID()));

      int count = RuleContextPeer.doCount(crit, transaction);

      if (count != 0) {
        throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.ruleContextNameInUse"));
      }

      theRuleContext.save(transaction);

      // Uses the flag from construction, not the object's state after the save.
      if (isNew()) {
        theRuleContext.auditCreated(transaction);
      } else {
        theRuleContext.auditUpdated(transaction);
      }

      // Only an existing context triggers host updates, recorded in the same transaction as the
      // save.
      if (!isNew()) {
        NetworkHostPeer.requireUpdateOnAllHostsUsingRuleContext(theRuleContext.getRuleContextID(), transaction);
      }
    } catch (Exception e) {
      // Validation failures are rethrown unlogged; other exceptions are logged and then rethrown.
      if (!(e instanceof ValidationException)) {
        log.error("Unable to save: ", e);
      }
      throw e;
    }
  }

  @Override
  protected void postTransactionBody() {
    // Runs only for updates, matching the hosts flagged inside the transaction.
    if (!isNew()) {
      pokeScheduler(JobScheduler.Type.HOST);
    }
  }
}

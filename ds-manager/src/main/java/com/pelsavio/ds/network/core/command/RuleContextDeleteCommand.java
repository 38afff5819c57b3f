/*
 * Deletes one or more rule contexts by ID through the shared delete command, requiring the delete
 * right and refusing a context that is authoritative with a version other than "0".
 */
package com.pelsavio.ds.network.core.command;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.command.DeleteCommand;
import com.dranotix.persistence1.TNPersistentObject;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.db.RuleContext;
import com.pelsavio.ds.network.db.RuleContextPeer;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;

import java.sql.SQLException;
import java.util.List;

public class RuleContextDeleteCommand extends DeleteCommand<Integer> {
  public RuleContextDeleteCommand(Integer id, ILimitedContext context) {
    super(id, context);
  }

  public RuleContextDeleteCommand(List<Integer> ids, ILimitedContext context) {
    super(ids, context);
  }

  @Override
  protected void authorize() throws AuthorizationException {
    if (!can(NetworkPluginConstants.RULE_CONTEXT_DELETE)) {
      throw new AuthorizationException();
    }
  }

  @Override
  protected RuleContext getDeleteObject(Integer id, TNTransaction transaction) throws SQLException {
    // Loads the context by primary key, and the base class then validates and deletes it.
    return RuleContextPeer.retrieveByPK(id, transaction);
  }

  @Override
  protected void preDeleteValidation(TNPersistentObject deleteObject, TNTransaction transaction) throws ValidationException {
    // Both conditions must hold to refuse: an authoritative context at version "3" is refused,
    // while one at "0", or any non-authoritative context, may be deleted.
    if (((RuleContext) deleteObject).isAuthoritative() &&  !"0".equals(((RuleContext) deleteObject).getVersion())) {
      throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.ruleContextNotAbleToDelete"));
    }
  }
}

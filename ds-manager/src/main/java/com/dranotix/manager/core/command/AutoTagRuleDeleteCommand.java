/*
 * Deletes one auto tag rule or a list of them by ID through DeleteCommand's loop, once the context
 * holds AUTO_TAG_RULE_DELETE. getDeleteObject looks each rule up by primary key, and the base
 * class skips IDs that have no rule. auditDeleted casts to AutoTagRule and records the delete
 * through the rule itself, instead of using the base class's ITNAuditable check.
 */
package com.dranotix.manager.core.command;

import com.dranotix.manager.core.db.AutoTagRule;
import com.dranotix.manager.core.db.AutoTagRulePeer;
import com.dranotix.persistence1.TNPersistentObject;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.sql.SQLException;
import java.util.List;

/**
 * Deletes auto tag rules (AUTO_TAG_RULE_DELETE). The tags they set stay.
 */
public class AutoTagRuleDeleteCommand extends DeleteCommand<Integer> {

    public AutoTagRuleDeleteCommand(Integer id, ILimitedContext context) {
        super(id, context);
    }

    public AutoTagRuleDeleteCommand(List<Integer> ids, ILimitedContext context) {
        super(ids, context);
    }

    @Override
    protected void authorize() throws AuthorizationException {
        if (!can(Rights.Right.AUTO_TAG_RULE_DELETE)) {
            throw new AuthorizationException();
        }
    }

    @Override
    protected TNPersistentObject getDeleteObject(Integer id, TNTransaction transaction) throws SQLException {
        return AutoTagRulePeer.retrieveByPK(id, transaction);
    }

    /**
     * The cast holds because getDeleteObject returns only AutoTagRulePeer results.
     */
    @Override
    protected void auditDeleted(TNPersistentObject deleteObject, TNTransaction transaction) throws SQLException {
        ((AutoTagRule) deleteObject).auditDeleted(transaction);
    }
}

/*
 * Deletes one or more log inspection rules by id. The base delete command supplies the flow, and
 * this class adds three pieces: a check for the rule-delete right, a lookup of each rule by
 * primary key within the transaction, and a rule that rejects deleting an authoritative rule whose
 * version is anything other than "0".
 */
package com.pelsavio.ds.loginspection.core.command;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.command.DeleteCommand;
import com.dranotix.persistence1.TNPersistentObject;
import com.pelsavio.ds.loginspection.LogInspectionPluginConstants;
import com.pelsavio.ds.loginspection.db.LogInspectionRule;
import com.pelsavio.ds.loginspection.db.LogInspectionRulePeer;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;

import java.sql.SQLException;
import java.util.List;

public class LogInspectionRuleDeleteCommand extends DeleteCommand<Integer> {

    public LogInspectionRuleDeleteCommand(Integer id, ILimitedContext context) {
        super(id, context);
    }

    public LogInspectionRuleDeleteCommand(List<Integer> ids, ILimitedContext context) {
        super(ids, context);
    }

    @Override
    protected void authorize() throws AuthorizationException {
        if (!can(LogInspectionPluginConstants.LOG_INSPECTION_RULE_DELETE)) {
            throw new AuthorizationException();
        }
    }

    @Override
    protected LogInspectionRule getDeleteObject(Integer id, TNTransaction transaction) throws SQLException {
        return LogInspectionRulePeer.retrieveByPK(id, transaction);
    }

    @Override
    protected void preDeleteValidation(TNPersistentObject deleteObject, TNTransaction transaction) throws ValidationException {

        // Example: an authoritative rule at version "2" throws the not-able-to-delete error, while
        // one at version "0" or any non-authoritative rule passes; a null version counts as not
        // "0".
        if (((LogInspectionRule)deleteObject).isAuthoritative() && !("0".equals(((LogInspectionRule)deleteObject).getVersion()))) {
            throw new ValidationException(new Resource(LogInspectionPluginConstants.NAMESPACE, "error.logInspectionRuleNotAbleToDelete"));
        }
    }
}

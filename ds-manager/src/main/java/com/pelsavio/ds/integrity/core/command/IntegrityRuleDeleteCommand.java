/*
 * Deletes integrity rules by ID through the DeleteCommand hooks. authorize requires the integrity
 * rule delete right. getDeleteObject loads each rule by primary key. preDeleteValidation then
 * refuses any rule that is authoritative and whose version is anything other than "0".
 */
package com.pelsavio.ds.integrity.core.command;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.command.DeleteCommand;
import com.dranotix.persistence1.TNPersistentObject;
import com.pelsavio.ds.integrity.IntegrityPluginConstants;
import com.pelsavio.ds.integrity.db.IntegrityRule;
import com.pelsavio.ds.integrity.db.IntegrityRulePeer;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;

import java.sql.SQLException;
import java.util.List;

public class IntegrityRuleDeleteCommand extends DeleteCommand<Integer> {
    public IntegrityRuleDeleteCommand(Integer id, ILimitedContext context) {
        super(id, context);
    }

    public IntegrityRuleDeleteCommand(List<Integer> ids, ILimitedContext context) {
        super(ids,context);
    }

	@Override
	protected void authorize() throws AuthorizationException {
		// Without the delete right the whole command is refused before any rule is loaded.
		if (!can(IntegrityPluginConstants.INTEGRITY_RULE_DELETE))
			throw new AuthorizationException();
	}

	@Override
	protected IntegrityRule getDeleteObject(Integer id, TNTransaction transaction) throws SQLException {
	    return IntegrityRulePeer.retrieveByPK(id, transaction);
	}
	
	@Override
	protected void preDeleteValidation(TNPersistentObject deleteObject, TNTransaction transaction) throws ValidationException {
	    // For example, an authoritative rule with version "3" is rejected, while an authoritative
	    // rule with version "0" or any non-authoritative rule passes; calling equals on the
	    // literal also means a null version counts as not "0".
	    if(((IntegrityRule)deleteObject).isAuthoritative() && !"0".equals(((IntegrityRule)deleteObject).getVersion())){ //0 is filter check editor's mode
	        throw new ValidationException(new Resource(IntegrityPluginConstants.NAMESPACE, "error.integrityRuleNotAbleToDelete"));
	    }
	}

}

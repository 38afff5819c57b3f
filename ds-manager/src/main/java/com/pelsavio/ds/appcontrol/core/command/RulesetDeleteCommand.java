/*
 * Deletes App Control rulesets by id. A caller needs the ruleset delete permission. Each ruleset
 * is loaded by primary key and checked before deletion: the delete is refused if the ruleset is
 * global or if any host or security profile still points to it.
 */
package com.pelsavio.ds.appcontrol.core.command;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.command.DeleteCommand;
import com.dranotix.persistence1.TNPersistentObject;
import com.pelsavio.ds.appcontrol.AppControlPluginConstants;
import com.pelsavio.ds.appcontrol.AppControlPluginResources;
import com.pelsavio.ds.appcontrol.db.AppControlHost;
import com.pelsavio.ds.appcontrol.db.AppControlHostPeer;
import com.pelsavio.ds.appcontrol.db.AppControlRuleset;
import com.pelsavio.ds.appcontrol.db.AppControlRulesetPeer;
import com.pelsavio.ds.appcontrol.db.AppControlSecurityProfile;
import com.pelsavio.ds.appcontrol.db.AppControlSecurityProfilePeer;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;

import java.sql.SQLException;
import java.util.List;

public class RulesetDeleteCommand extends DeleteCommand<Long> {

    public RulesetDeleteCommand(Long id, ILimitedContext context) {
        super(id, context);
    }

    public RulesetDeleteCommand(List<Long> ids, ILimitedContext context) {
        super(ids, context);
    }

    @Override
    protected void authorize() throws AuthorizationException {
    	// Authorization is checked on its own, before any ruleset is loaded; without the
    	// permission an AuthorizationException is thrown.
    	if (!can(AppControlPluginConstants.APP_CONTROL_RULESET_DELETE))
    		throw new AuthorizationException();
    }

    @Override
    protected AppControlRuleset getDeleteObject(Long id, TNTransaction transaction) throws SQLException {
    	// The ruleset loaded here is what preDeleteValidation receives, which is why that method
    	// can cast it back to AppControlRuleset.
    	return AppControlRulesetPeer.retrieveByPK(id, transaction);
    }

    @Override
    protected void preDeleteValidation(TNPersistentObject deleteObject, TNTransaction transaction)
    	throws ValidationException, SQLException {
    	Long id = ((AppControlRuleset)deleteObject).getRulesetID();
    		// A global ruleset is reported with RULESET_NOT_FOUND rather than as in use, so it
    		// looks absent to the caller.
    		if (AppControlRulesetPeer.isRulesetGlobal(id, transaction)) {
    			throw new ValidationException(AppControlPluginResources.RULESET_NOT_FOUND);
    		}
    	    // A ruleset assigned directly to any host cannot be deleted; one such row is enough to
    	    // block it.
    	    if (AppControlHostPeer.doCount(AppControlHost.RULESETID.eq(id),transaction) != 0) {
    	        throw new ValidationException(AppControlPluginResources.RULESET_IN_USE);
    	    }
            // The same RULESET_IN_USE error applies when any security profile still refers to the
            // ruleset.
            if (AppControlSecurityProfilePeer.doCount(AppControlSecurityProfile.RULESETID.eq(id),transaction) != 0) {
                throw new ValidationException(AppControlPluginResources.RULESET_IN_USE);
            }
    }
}

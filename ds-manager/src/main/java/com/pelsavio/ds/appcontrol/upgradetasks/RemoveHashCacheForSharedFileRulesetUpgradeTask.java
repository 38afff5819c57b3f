/*
 * A per-tenant upgrade task that, in one transaction, sets the HASH column to an empty string on
 * every ruleset whose TYPE is the shared-file type. The constructor's description states why: so
 * the hash is computed again when policy is sent. Rulesets of any other type keep their stored
 * hash.
 */
package com.pelsavio.ds.appcontrol.upgradetasks;

import com.dranotix.manager.core.upgradetasks.BaseUpgradeTask;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.appcontrol.AppControlPluginConstants;
import com.pelsavio.ds.appcontrol.db.AppControlRuleset;
import com.pelsavio.ds.appcontrol.db.AppControlRulesetPeer;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RemoveHashCacheForSharedFileRulesetUpgradeTask extends BaseUpgradeTask<Context> {
	protected static final Log log = LogFactory.getLog(RemoveHashCacheForSharedFileRulesetUpgradeTask.class);

	public RemoveHashCacheForSharedFileRulesetUpgradeTask() {
		super(RemoveHashCacheForSharedFileRulesetUpgradeTask.class.getName(), AppControlPluginConstants.NAMESPACE.getNamespace(), "0.0.1",
				"Remove the cached hash value of Application Control Shared Ruleset to force its recomputation while sending policy");
	}

	@Override
	public void doModify(Context context) throws Exception {
		log.debug("Executing task for tenant " + context.getTenantInfo());

		try (TNTransaction transaction = context.beginTransaction()) {
			Values updateValues = new Values();
			updateValues.add(AppControlRuleset.HASH, "");
			// Matches on TYPE and not on SHARED, so a ruleset is cleared only if its TYPE already
			// holds the shared-file value.
			Where whereSharedFileRuleset = new Where(AppControlRuleset.TYPE, AppControlRuleset.RULESET_TYPE_SHARED_FILE);
			AppControlRulesetPeer.doUpdate(updateValues, whereSharedFileRuleset, transaction);

			// If doUpdate throws, this commit is never reached.
			context.commit(transaction);
		}
	}

}

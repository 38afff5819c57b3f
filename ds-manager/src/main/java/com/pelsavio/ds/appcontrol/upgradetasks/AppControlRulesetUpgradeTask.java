/*
 * A per-tenant upgrade task, registered under the Application Control namespace with version
 * "0.0.1". doModify opens one transaction and runs two bulk updates. The first sets TYPE to the
 * shared-file type where SHARED is true; the second sets the local-file type where it is false.
 * Only then does it commit.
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

// Sets the ruleset type column of existing records according to their shared flag.
public class AppControlRulesetUpgradeTask extends BaseUpgradeTask<Context> {
	protected static final Log log = LogFactory.getLog(AppControlRulesetUpgradeTask.class);

	public AppControlRulesetUpgradeTask() {
		// The base class receives the task's class name, the plugin namespace, the version string
		// and a description.
		super(AppControlRulesetUpgradeTask.class.getName(), AppControlPluginConstants.NAMESPACE.getNamespace(), "0.0.1", "Migrate the existing column values for Application Control Ruleset table");
	}

	@Override
	public void doModify(Context context) throws Exception {
		log.debug("Running Application Control Ruleset upgrader for tenant: " + context.getTenantInfo());

		//start transaction
		try (TNTransaction transaction = context.beginTransaction()) {
			// Migrate all the shared rulesets to shared_file rulesets
			Values sharedRulesetTypeValue = new Values();
			sharedRulesetTypeValue.add(AppControlRuleset.TYPE, AppControlRuleset.RULESET_TYPE_SHARED_FILE);
			Where whereRulesetIsShared = new Where(AppControlRuleset.SHARED, Boolean.TRUE);
			// Updates every matching row in one statement, so the number of rulesets does not
			// change the number of calls.
			AppControlRulesetPeer.doUpdate(sharedRulesetTypeValue, whereRulesetIsShared, transaction);

			// migrate all the local ruleset to local file rulesets
			Values localRulesetTypeValue = new Values();
			localRulesetTypeValue.add(AppControlRuleset.TYPE , AppControlRuleset.RULESET_TYPE_LOCAL_FILE);
			Where whereRulesetIsLocal = new Where(AppControlRuleset.SHARED, Boolean.FALSE);
			// Runs in the same transaction as the shared update, so the commit below makes both
			// changes visible together.
			AppControlRulesetPeer.doUpdate(localRulesetTypeValue, whereRulesetIsLocal, transaction);

			// Commits before try-with-resources closes the transaction; an exception thrown by
			// either update skips this commit.
			context.commit(transaction);
		}
	}

}

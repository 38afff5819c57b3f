/*
 * Runs extra Application Control steps during a host update job, once the job reports its command
 * status. From the host's app control extension it reads the inventory building state and trusted
 * update state, and when the scheduler allows the matching action it builds the inventory or
 * switches trusted update mode on or off. For hosts that support hash rulesets it then either
 * triggers an immediate host update or, when the effective ruleset is a file ruleset that is local
 * or whose assigned hosts all support hash rulesets, upgrades it to a hash ruleset under the
 * ruleset update lock.
 */
package com.pelsavio.ds.appcontrol.jobs;

import com.dranotix.manager.core.command.HostUpdateNowCommand;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.scheduler.jobschedulers.HostJobScheduler;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.HostUpdaterCommandCheckStatus;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.HostUpdaterJob;
import com.dranotix.persistence1.exceptions.ObjectNotFoundSQLException;
import com.pelsavio.ds.appcontrol.AppControlPluginConstants;
import com.pelsavio.ds.appcontrol.core.command.HashRulesetUpgradeCommand;
import com.pelsavio.ds.appcontrol.db.AppControlHost;
import com.pelsavio.ds.appcontrol.db.AppControlRuleset;
import com.pelsavio.ds.appcontrol.db.AppControlRulesetPeer;
import com.pelsavio.ds.appcontrol.db.AppControlSecurityProfile;
import com.pelsavio.ds.appcontrol.util.AppControlRulesetUtilities;
import com.pelsavio.ds.platform.objects.IVoidCallback;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AppControlHostUpdaterCallback implements IVoidCallback<HostUpdaterCommandCheckStatus.CallbackData, Exception> {
    private static final Log log = LogFactory.getLog(AppControlHostUpdaterCallback.class);

    @Override
    public void performVoidCallback(HostUpdaterCommandCheckStatus.CallbackData callbackData) throws Exception {
        HostUpdaterJob hostUpdaterJob = callbackData.getJob();
        Host host = hostUpdaterJob.getHost();
        AppControlHost appControlHost = (AppControlHost) host.getExtension(AppControlPluginConstants.NAMESPACE);
        // inventory building state 1: building requested
        if (appControlHost.getInventoryBuildingState() == 1) {
            // The action is looked up by name, so valueOf throws IllegalArgumentException if
            // HostUpdaterJob.Action has no BUILD_INVENTORY constant.
            HostUpdaterJob.Action buildInventoryAction = HostUpdaterJob.Action.valueOf("BUILD_INVENTORY");
            // The command runs only if the scheduler permits this action for the host; otherwise
            // nothing is done for this state in this call.
            if (HostJobScheduler.isOkToPerformAction(hostUpdaterJob, host, false, buildInventoryAction, hostUpdaterJob.context)) {
                HostUpdaterCommandBuildInventory buildInventory = new HostUpdaterCommandBuildInventory();
                buildInventory.execute(hostUpdaterJob);
            }
        }

        // trusted update states 3 and 5 start trusted updates, state 4 stops them
        if (appControlHost.getTrustedUpdateState() == 3 || appControlHost.getTrustedUpdateState() == 5) {
            HostUpdaterJob.Action startTrustedUpdateState = HostUpdaterJob.Action.valueOf("START_TRUSTED_UPDATES");
            if (HostJobScheduler.isOkToPerformAction(hostUpdaterJob, host, false, startTrustedUpdateState, hostUpdaterJob.context)) {
                HostUpdaterCommandSetTrustedUpdateMode startTrustedUpdateMode = new HostUpdaterCommandSetTrustedUpdateMode(true);
                startTrustedUpdateMode.execute(hostUpdaterJob);
            }
        }

        // Uses the same permission check as above with STOP_TRUSTED_UPDATES, and passes false to
        // turn trusted update mode off.
        if (appControlHost.getTrustedUpdateState() == 4) {
            HostUpdaterJob.Action startTrustedUpdateState = HostUpdaterJob.Action.valueOf("STOP_TRUSTED_UPDATES");
            if (HostJobScheduler.isOkToPerformAction(hostUpdaterJob, host, false, startTrustedUpdateState, hostUpdaterJob.context)) {
                HostUpdaterCommandSetTrustedUpdateMode startTrustedUpdateMode = new HostUpdaterCommandSetTrustedUpdateMode(false);
                startTrustedUpdateMode.execute(hostUpdaterJob);
            }
        }

        if (AppControlRulesetUtilities.doesHostSupportHashRuleset(host)) {
            // Compatibility state 1 triggers an immediate host update instead of the hash ruleset
            // upgrade check.
            if (appControlHost.getRulesetCompatibilityState() == 1) {
                // Trigger a host update now.
                new HostUpdateNowCommand(host.getHostID(), hostUpdaterJob.context).execute();
            } else {
                // The secondary connection is closed by try-with-resources once the ruleset check
                // and any upgrade are done.
                try (TNConnection connection = hostUpdaterJob.context.beginConnection(Context.suggestSecondaryConnectionName())) {
                    // Profiles are read in chain order because getRuleset resolves the host's
                    // effective ruleset ID from them.
                    AppControlRuleset ruleset = getRuleset(appControlHost, hostUpdaterJob.getSecurityProfilesInChainOrder(connection), connection);
                    if (ruleset != null) {
                        if (log.isDebugEnabled())
                            log.debug("Checking if ruleset (id=" + ruleset.getRulesetID() + ", name=" + ruleset.getName() + ", type=" + ruleset.getType() + ") can be upgraded to hash ruleset");

                        // Upgrades only file rulesets, and a non-local one only when every
                        // assigned host supports hash rulesets; e.g. a local file ruleset
                        // qualifies at once, while a shared file ruleset with one older host does
                        // not.
                        if (ruleset.isFileRuleset() && (ruleset.isLocal() || AppControlRulesetUtilities.doesAllAssignedHostsSupportHashRuleset(ruleset.getRulesetID(), connection))) {
                            AppControlRulesetUtilities.withRulesetUpdateLock(hostUpdaterJob.context, "Upgrade to hash ruleset", () -> {
                                HashRulesetUpgradeCommand hashRulesetUpgrade = new HashRulesetUpgradeCommand(ruleset.getRulesetID(), hostUpdaterJob.context);
                                hashRulesetUpgrade.execute();
                            });
                        }
                    }
                }
            }
        }
    }

    /**
     * Maps the chain's profiles to their app control extensions, resolves the host's effective
     * ruleset ID from them and loads that ruleset; returns null when no ID is set or the ID points
     * to no stored ruleset, logging the latter as an error.
     */
    private AppControlRuleset getRuleset(AppControlHost appControlHost, List<SecurityProfile> hostSecurityProfilesInChain, TNSession session) throws SQLException {
        List<AppControlSecurityProfile> appControlSecurityProfilesInChain = AppControlSecurityProfile.getAppControlSecurityProfiles(hostSecurityProfilesInChain);
        Long rulesetID = appControlHost.getEffectiveRulesetID(appControlSecurityProfilesInChain, session.getContext());
        if (log.isDebugEnabled())
            log.debug("Host (" + appControlHost.getHostname() + ") is referring to a ruleset (id=" + rulesetID + ")");
        if (rulesetID != null) {
            try {
                return AppControlRulesetPeer.retrieveByPK(rulesetID, session);
            } catch (ObjectNotFoundSQLException e) {
                log.error("Host (" + appControlHost.getHostname() + ") is referring to a ruleset that does not exist");
                return null;
            }
        }

        return null;
    }
}

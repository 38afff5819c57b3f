package com.pelsavio.ds.appcontrol.core.callback;

import com.dranotix.commoncore.util.StringUtilities;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.protocol.objects.AgentStatus;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.HostUpdaterCommandGetStatusEvents;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.HostUpdaterJob;
import com.dranotix.manager.core.util.ActiveHostErrorUtilityObject;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.appcontrol.AppControlPluginConstants;
import com.pelsavio.ds.appcontrol.core.protocol.objects.AcStatus;
import com.pelsavio.ds.appcontrol.core.protocol.objects.AppControlAgentStatusHelper;
import com.pelsavio.ds.appcontrol.db.AppControlActiveHostErrorTypes;
import com.pelsavio.ds.appcontrol.db.AppControlHost;
import com.pelsavio.ds.appcontrol.db.AppControlRuleset;
import com.pelsavio.ds.appcontrol.db.AppControlRulesetPeer;
import com.pelsavio.ds.appcontrol.db.AppControlSecurityProfile;
import com.pelsavio.ds.appcontrol.db.InventoryMetadata;
import com.pelsavio.ds.appcontrol.db.InventoryMetadataPeer;
import com.pelsavio.ds.appcontrol.util.AppControlRulesetUtilities;
import com.pelsavio.ds.platform.objects.IVoidCallback;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * App Control callback to handle Agent Status data
 * sent to Manager for AppControl module
 */
public class AppControlGetAgentStatusCallback implements IVoidCallback<HostUpdaterCommandGetStatusEvents.CallbackData,SQLException> {

    ////////////////////////
    // Constants
    ///////////////

    protected static final Log log = LogFactory.getLog(HostUpdaterJob.class);

    ////////////////////////
    // Constructors
    ///////////////
    public AppControlGetAgentStatusCallback() {
        super();
    }

    @Override
    public void performVoidCallback(HostUpdaterCommandGetStatusEvents.CallbackData callbackData) throws SQLException {
        AppControlHost stateAppControlHost = (AppControlHost) callbackData.getStateHost().getExtension(AppControlPluginConstants.NAMESPACE);
        AppControlHost configAppControlHost = (AppControlHost) callbackData.getConfigurationHost().getExtension(AppControlPluginConstants.NAMESPACE);

        // Hosts whose state host has no App Control extension are skipped entirely.
        if (stateAppControlHost != null) {
            syncAppControlStatus(callbackData.getAgentStatus(), stateAppControlHost, configAppControlHost, callbackData.getJob(), callbackData.getConnection());
        }
    }

    /**
     * Sync Host AppControlStatus in manager DB with Agent DB
     * @param agentStatus
     * @param stateAppControlHost
     * @param configAppControlHost
     * @param job
     * @param session
     * @throws SQLException
     */
    private void syncAppControlStatus(AgentStatus agentStatus, AppControlHost stateAppControlHost, AppControlHost configAppControlHost,
                                      HostUpdaterJob job, TNSession session) throws SQLException {
        
        // we will only handle agent state if this is an AC enabled agent
        if (stateAppControlHost.getCapabilityMapCached(session).should(AppControlPluginConstants.AC)) {
            // Get AC Status Inventory from agent status
            AcStatus acStatus = AppControlAgentStatusHelper.getAppControlInventoryBuildingStatus(agentStatus);

            try {
                boolean doSave = false;
                // Every step is combined with |= rather than ||, so each update runs even after an
                // earlier one has already asked for a save. Keep this order: the ruleset and
                // version step sets the current ruleset ID from the agent, and the compatibility
                // and update mode steps read that ID. Moving them above it would make them compare
                // against the ID stored on the previous poll.
                doSave |= updateAppControlInventoryBuildingState(acStatus, stateAppControlHost, session);
                doSave |= updateAppControlLockdownState(acStatus, stateAppControlHost);
                doSave |= updateAppControlTrustedUpdateState(acStatus, stateAppControlHost);
                doSave |= updateAppControlDriverStatus(acStatus, stateAppControlHost, configAppControlHost, job, session);
                doSave |= updateAppControlRulesetAndVersion(acStatus, stateAppControlHost);
                doSave |= updateAppControlRulesetCompatibility(acStatus, stateAppControlHost, job, session);
                doSave |= updateAppControlRulesetUpdateMode(acStatus, stateAppControlHost, session);
                doSave |= updateAppControlDriftActiveHostError(acStatus, stateAppControlHost,job,session);

                if (doSave) {
                    // One save covers every change from the steps above, and nothing is written
                    // when none of them changed anything.
                    stateAppControlHost.save(session);
                }

            } catch (SQLException ex) {
                log.warn("Update of Host status failed for App Control Status (HostName: " + job.getHostname() +" ID: " + job.getHostID() + ") failed due to an exception: ", ex);
                // The exception is rethrown so the caller still sees the failure. The host record
                // is not saved then, though an inventory metadata change made earlier in this pass
                // has already been saved.
                throw ex;
            }
        } else {
            // the agent is not AC capable, so clear any App Control state still kept for this host
            this.resetState(stateAppControlHost, session);
        }
    }

    /**
     * The drift state is never read from the status here; this method only resets it or raises the
     * error again. The path that raises the error changes nothing on the host, so it returns
     * false.
     */
    private boolean updateAppControlDriftActiveHostError(AcStatus acStatus, AppControlHost stateAppControlHost, HostUpdaterJob job, TNSession session) throws SQLException {

        ActiveHostErrorUtilityObject aheUtilityObject = new ActiveHostErrorUtilityObject(job.getHost(),job.getConfigurationHost(),session);

        if (acStatus == null) {
            // no status from the agent: reset a non-ok drift state and clear the active error
            if (stateAppControlHost.getDriftLimitState() != 0){
                stateAppControlHost.setDriftLimitState(0);
                aheUtilityObject.updateActiveHostErrorsOnSuccess(AppControlActiveHostErrorTypes.APP_CONTROL_DRIFT_THRESHOLD_ERROR, new Object[] {});
                return true;
            }
        } else {
            // we have a status; keep the drift threshold error raised while the host is in state 2
            if (stateAppControlHost.getDriftLimitState() == 2){
                aheUtilityObject.updateActiveHostErrorsOnError(AppControlActiveHostErrorTypes.APP_CONTROL_DRIFT_THRESHOLD_ERROR, null, null,false,"");
            }
        }
        return false;
    }

    /**
     * clears all App Control state, as if the feature has been turned off for this host
     * @param stateAppControlHost
     * @param session
     * @throws SQLException
     */
    private void resetState(AppControlHost stateAppControlHost,TNSession session) throws SQLException {
        // Each field is cleared only if it is set, and the host is saved only when something
        // changed. Repeated polls of an agent without the capability therefore write nothing once
        // the state is clear.
        boolean doSave = false;

        // clear current ruleset and version
        if (stateAppControlHost.getCurrentRulesetID() != null){
            stateAppControlHost.setCurrentRulesetID(null);
            doSave = true;
        }
        if (stateAppControlHost.getCurrentRulesetVersion() != null ){
            stateAppControlHost.setCurrentRulesetVersion(null);
            doSave = true;
        }
        // the agent couldnt say the driver was handled, so go to default
        if (stateAppControlHost.getDriverState() != AppControlHost.DriverState.UNKNOWN) {
            stateAppControlHost.setDriverState(AppControlHost.DriverState.UNKNOWN);
            doSave = true;
        }
        // inventory building off
        if (stateAppControlHost.getInventoryBuildingState() != 0) {
            stateAppControlHost.setInventoryBuildingState(0);
            doSave = true;
        }

        if (stateAppControlHost.getLockdownState() != 0) {
            stateAppControlHost.setLockdownState(0);
            doSave = true;
        }

        if (stateAppControlHost.getTrustedUpdateState() != 0) {
            stateAppControlHost.setTrustedUpdateState(0);
            doSave = true;
        }

        if (stateAppControlHost.getTrustedUpdateDuration() != null){
            stateAppControlHost.setTrustedUpdateDuration(null);
            doSave = true;
        }

        if (stateAppControlHost.getTrustedUpdateStartTime() != null){
            stateAppControlHost.setTrustedUpdateStartTime(null);
            doSave = true;
        }

        if (stateAppControlHost.getTrustedUpdateEndTime() != null){
            stateAppControlHost.setTrustedUpdateEndTime(null);
            doSave = true;
        }

        if (doSave){
            stateAppControlHost.save(session);
        }
    }

    ///////////////////////////////
    // Private Methods
    ///////////////////////////////

    /**
     * Update the manager AppControlHost state with AppControl Driver installation status
     * from the agent
     * @param stateAppControlHost - module specific host information.
     */
    private boolean updateAppControlDriverStatus(AcStatus acStatus, AppControlHost stateAppControlHost, AppControlHost configAppControlHost, HostUpdaterJob job, TNSession session) throws SQLException {

        // Check application control profile chain (if present),
        // if application control is off, don't update the driver active host errors
        List<AppControlSecurityProfile> appControlSecurityProfileChain = null;
        try
        {
            // With no job the chain stays null and no profiles are looked up.
            final List<SecurityProfile> securityProfileChain = job != null ? job.getSecurityProfilesInChainOrder(session) : null;
            if (securityProfileChain != null)
            {
                appControlSecurityProfileChain = AppControlSecurityProfile.getAppControlSecurityProfiles(securityProfileChain);
            }
        }
        catch (Exception e)
        {
            // The failure is only logged, and the chain stays null for the effective state check
            // below.
            log.error("Could not load application control profile chain.", e);
            // we can't retrieve AC profiles, so let's just proceed with what we have
        }
        // Only an effective state of 2 counts as off. Any other value counts as on, including one
        // computed with a null profile chain after a failed or skipped lookup.
        final boolean appControlIsOn = configAppControlHost.getEffectiveAppControlState(appControlSecurityProfileChain, session.getContext()) != 2;

        // ===================================
        boolean didUpdate = false;
        // ===================================

        // we will sync the host record with the agent as long as we have this app control status for this host
        if (acStatus != null ){
            // get AC Driver STATUS from Agent
            AppControlHost.DriverState acDriverStatusInAgent = AppControlHost.DriverState.forValue(acStatus.getDriver());
            // Get AC Driver STATUS from DB
            AppControlHost.DriverState acDriverStatusInDB = stateAppControlHost.getDriverState();
            if (!acDriverStatusInAgent.equals(acDriverStatusInDB)) {
                stateAppControlHost.setDriverState(acDriverStatusInAgent);
                didUpdate = true;
            }
        } else {
            if (stateAppControlHost.getDriverState() != AppControlHost.DriverState.UNKNOWN) {
                stateAppControlHost.setDriverState(null);
                didUpdate = true;
            }
        }

        // active errors
        // only update driver active host errors if app control is on
        if (appControlIsOn && job != null) {
            // This runs on every poll, not only on change. A driver state without an error clears
            // the engine offline error, and one with an error raises it again.
            if (!stateAppControlHost.getDriverState().getErrorState()) {
                job.spoolActiveErrorsOnSuccess(AppControlActiveHostErrorTypes.APPCONTROL_ENGINE_OFFLINE,null,null);
            } else {
                job.spoolActiveErrorsOnError(AppControlActiveHostErrorTypes.APPCONTROL_ENGINE_OFFLINE,null,AppControlActiveHostErrorTypes.APPCONTROL_ENGINE_OFFLINE.getFailureEvent().getDescriptionResource(),"",null);
            }
        }

        return didUpdate;
    }

    private boolean updateAppControlTrustedUpdateState(AcStatus acStatus, AppControlHost stateAppControlHost) throws SQLException {
        boolean needToSave = false;

        // we will only update trusted update state if the agent reports App Control status.
        if (acStatus != null){
            // get Trusted update status from the agent .
            int acTrustedUpdateStatusInAgent = acStatus.getInventoryAutoAuthorize();
            // get the state of trusted update start / end times from the agent
            Long acTrustedUpdateStartTimeInAgent = null;
            Long acTrustedUpdateEndTimeInAgent = null;
            // Start and end times are read only while the agent reports 1. For any other value
            // they stay null, so the sync below clears the stored times.
            if (acTrustedUpdateStatusInAgent == 1) {
                acTrustedUpdateStartTimeInAgent = acStatus.getInventoryAutoAuthorizeStartTime();
                acTrustedUpdateEndTimeInAgent = acStatus.getInventoryAutoAuthorizeEndTime();
            }

            // get Trusted update status from DB
            int acTrustedUpdateStatusInDB = stateAppControlHost.getTrustedUpdateState();

            Long acTrustedUpdateStartTimeInDB = stateAppControlHost.getTrustedUpdateStartTime();
            Long acTrustedUpdateEndTimeInDB = stateAppControlHost.getTrustedUpdateEndTime();
            // sync the trusted update start / end times with what the agent reports
            if (!Objects.equals(acTrustedUpdateStartTimeInDB, acTrustedUpdateStartTimeInAgent)) {
                stateAppControlHost.setTrustedUpdateStartTime(acTrustedUpdateStartTimeInAgent);
                needToSave = true;
            }
            if (!Objects.equals(acTrustedUpdateEndTimeInDB, acTrustedUpdateEndTimeInAgent)) {
                stateAppControlHost.setTrustedUpdateEndTime(acTrustedUpdateEndTimeInAgent);
                needToSave = true;
            }

            // Stored states 3, 4 and 5 are never overwritten from the agent here, though the start
            // and end times above are still synced for them. Any other stored state follows the
            // agent, and only a move to 0 also clears the duration and times.
            switch (acTrustedUpdateStatusInDB) {
                case 3:
                case 4:
                case 5:
                    break;
                default:
                    if (acTrustedUpdateStatusInDB != acTrustedUpdateStatusInAgent) {
                        stateAppControlHost.setTrustedUpdateState(acTrustedUpdateStatusInAgent);
                        needToSave = true;
                        // if the agent has changed back to off, lets null all of these out
                        if (acTrustedUpdateStatusInAgent == 0) {
                            stateAppControlHost.setTrustedUpdateDuration(null);
                            stateAppControlHost.setTrustedUpdateStartTime(null);
                            stateAppControlHost.setTrustedUpdateEndTime(null);
                            needToSave = true;
                        }
                    }
                    break;
            }
        } else {
            // if the agent is not reporting anything, then lets assume this is off
            if (stateAppControlHost.getTrustedUpdateState() != 0) {
                stateAppControlHost.setTrustedUpdateState(0);
                stateAppControlHost.setTrustedUpdateDuration(null);
                stateAppControlHost.setTrustedUpdateStartTime(null);
                stateAppControlHost.setTrustedUpdateEndTime(null);
                needToSave = true;
            }
        }
        
        return needToSave;
    }

    private boolean updateAppControlLockdownState(AcStatus acStatus, AppControlHost stateAppControlHost) throws SQLException {
        if (acStatus != null){
            int acLockdownStatusInAgent = acStatus.getLockdown();
            int acLockdownStatusInDB = stateAppControlHost.getLockdownState();
            // lockdown state between the DB and the agent differ
            if (acLockdownStatusInDB != acLockdownStatusInAgent) {
                stateAppControlHost.setLockdownState(acLockdownStatusInAgent);
                return true;
            }
        } else {
            // With no status, lockdown is treated as off.
            if (stateAppControlHost.getLockdownState() != 0) {
                stateAppControlHost.setLockdownState(0);
                return true;
            }
        }
        return false;
    }
    
    private boolean updateAppControlRulesetCompatibility(AcStatus acStatus, AppControlHost stateAppControlHost, HostUpdaterJob job, TNSession session) throws SQLException {
        if (acStatus != null){
            Long rulesetID = stateAppControlHost.getEffectiveRulesetID(session);
            if (rulesetID != null) {
                AppControlRuleset ruleset = AppControlRulesetPeer.retrieveByPK(rulesetID, session);
                // A missing description becomes an empty string in the error message arguments.
                String description = ruleset.getDescription() == null ? "" : ruleset.getDescription();

                // if the ruleset is a hash ruleset and the agent doesn't support it, raise an error
                if (ruleset.isHashRuleset() && !AppControlRulesetUtilities.doesHostSupportHashRuleset(stateAppControlHost)) {
                    Object[] args = new Object[] {
                            ruleset.getName(),
                            description,
                            StringUtilities.getAgentVersion(stateAppControlHost.getAgentReportedVersion())
                    };
                    // The error is spooled on every poll while the ruleset is incompatible, but a
                    // save is asked for only when the state first moves to 1.
                    job.spoolActiveErrorsOnError(AppControlActiveHostErrorTypes.APP_CONTROL_INCOMPATIBLE_HASH_RULESET_ERROR, null,
                            new Resource(AppControlPluginConstants.NAMESPACE, "all.systemEvents.descriptions.appControlIncompatibleHashRulesetError", args), "", null);
                    if (stateAppControlHost.getRulesetCompatibilityState() != 1) {
                        stateAppControlHost.setRulesetCompatibilityState(1);
                        return true;
                    } else {
                        return false;
                    }
                } else if (stateAppControlHost.getRulesetCompatibilityState() == 1 && Objects.equals(stateAppControlHost.getCurrentRulesetID(), rulesetID)) {
                    // the current ruleset is now supported and the compatibility state is invalid,
                    // set it to neutral and remove the incompatible ruleset active host error
                    job.spoolActiveErrorsOnSuccess(AppControlActiveHostErrorTypes.APP_CONTROL_INCOMPATIBLE_HASH_RULESET_ERROR, null, null);
                    stateAppControlHost.setRulesetCompatibilityState(0);
                    return true;
                } else {
                    return false;
                }
            } else if (stateAppControlHost.getRulesetCompatibilityState() == 1) {
                // no ruleset is assigned any more, so it is compatible
                job.spoolActiveErrorsOnSuccess(AppControlActiveHostErrorTypes.APP_CONTROL_INCOMPATIBLE_HASH_RULESET_ERROR, null, null);
                stateAppControlHost.setRulesetCompatibilityState(0);
                return true;
            } else {
                return false;
            }
        } else {
            if (stateAppControlHost.getRulesetCompatibilityState() == 1) {
                job.spoolActiveErrorsOnSuccess(AppControlActiveHostErrorTypes.APP_CONTROL_INCOMPATIBLE_HASH_RULESET_ERROR, null, null);
                stateAppControlHost.setRulesetCompatibilityState(0);
                return true;
            }
            return false;
        }
    }

    private boolean updateAppControlRulesetUpdateMode(AcStatus acStatus, AppControlHost stateAppControlHost, TNSession session) throws SQLException {

        if (acStatus == null) {
            return this.clearAppControlRulesetUpdateMode(stateAppControlHost);
        }

        // if we have errors with our ruleset download ability, then we wont be able to detect the expected rulesets
        if (acStatus.getRulesetError() != 0){
            return this.clearAppControlRulesetUpdateMode(stateAppControlHost);
        }
        
        boolean doSave = false;

        Long rulesetID = stateAppControlHost.getEffectiveRulesetID(session);  // ruleset expected for this host
        Long agentRulesetID = stateAppControlHost.getCurrentRulesetID(); // ruleset reported by the agent
        
        // Neither this branch nor the next returns; both fall through to the ruleset list check
        // below. An expected ruleset that the agent has not reported, with a non-zero
        // compatibility state, is not counted as a pending update.
        if (rulesetID == null && agentRulesetID == null) {
            doSave = this.clearAppControlRulesetUpdateMode(stateAppControlHost);
        } else if (rulesetID != null && agentRulesetID == null && stateAppControlHost.getRulesetCompatibilityState() != 0){
            doSave = this.clearAppControlRulesetUpdateMode(stateAppControlHost);
        } else if (!Objects.equals(rulesetID, agentRulesetID)) {
            // the configured ruleset differs from the one on the agent
            stateAppControlHost.setRulesetUpdateMode(2);
            return true;
        }

        // get the rulesets from the agent
        if (acStatus.getRulesetIds() == null || acStatus.getRulesetIds().isEmpty()) {
            return this.clearAppControlRulesetUpdateMode(stateAppControlHost);
        } else {
            // Entries are separated by ';' and each has the form ruleset-<a>-<id>-<version>,
            // optionally followed by -<type>. For example "ruleset-7-12-3" gives ID 12 and version
            // 3. Entries with any other piece count or prefix are skipped.
            String[] rulesets = acStatus.getRulesetIds().split(";");
            for (String rulesetName : rulesets) {
            
                // split the name into pieces by the - character 
                String[] rulesetNamePieces = rulesetName.split("-");
                if ((rulesetNamePieces.length == 4 || rulesetNamePieces.length == 5) && rulesetNamePieces[0].equalsIgnoreCase("ruleset")) {
                    // Any exception, from parsing or from the ruleset lookup, skips only this
                    // entry.
                    try {

                        Long rulesetID1 = Long.valueOf(rulesetNamePieces[2]);
                        int rulesetVersion = Integer.parseInt(rulesetNamePieces[3]);

                        // See if version of agent ruleset matches ruleset in DB.  If not, the agent still has an older version.
                        AppControlRuleset ruleset = AppControlRulesetPeer.retrieveByPK(rulesetID1,session);
                        // A matching entry sets mode 0 but the loop keeps going. Any later entry
                        // whose version differs sets 2 and returns, so one outdated entry wins
                        // over any number of matching ones.
                        if (ruleset.getVersion() == (rulesetVersion)) {
                            if (stateAppControlHost.getRulesetUpdateMode() != 0) {
                                stateAppControlHost.setRulesetUpdateMode(0);
                                doSave = true;
                            }
                        } else {
                            // When the mode is already 2 nothing returns here, and the remaining
                            // entries are still checked.
                            if (stateAppControlHost.getRulesetUpdateMode() != 2) {
                                stateAppControlHost.setRulesetUpdateMode(2);
                                return true;
                            }
                        }
                    } catch (Exception ex) {
                        // ignored. Malformed name from agent.
                    }
                }
            }
            return doSave;
        }
    }

    /**
     * Returns true only when the mode actually changed, so callers can fold the result into their
     * save flag.
     */
    private boolean clearAppControlRulesetUpdateMode(AppControlHost stateAppControlHost) throws SQLException {
        boolean doSave = false;
        if (stateAppControlHost.getRulesetUpdateMode() != 0) {
            stateAppControlHost.setRulesetUpdateMode(0);
            doSave = true;
        }
        return doSave;
    }

    /**
     * Update the status of App Control Inventory Building Sync with Manager
     * @param acStatus - Agent/Host specific app control information
     * @param stateAppControlHost - module specific host information.
     * @param session
     * @return true if the save is needed
     * @throws SQLException
     */
    private boolean updateAppControlInventoryBuildingState(AcStatus acStatus, AppControlHost stateAppControlHost, TNSession session) throws SQLException {
        boolean doSave = false;
        
        if (acStatus != null) {
            if(log.isDebugEnabled()) {
                StringBuilder sb = new StringBuilder();
                sb.append("Got App Control Inventory Building Status:").append("\n");
                sb.append("inventory Build Status = ").append(acStatus.getInventoryBuildStatus()).append("\n");
                sb.append("inventory item added = ").append(acStatus.getItemsAdded()).append("\n");
                sb.append("inventory item visited = ").append(acStatus.getItemsVisited()).append("\n");
                sb.append("inventory item MB = ").append(acStatus.getItemsMB()).append("\n");
                log.debug(sb.toString());
            }
            // Get AC Inventory Building STATUS from Agent
            int acInventoryBuildingStatusInAgent = convertAppControlInventoryBuildingStatusFromAgentForDSM(acStatus.getInventoryBuildStatus());
            // Get AC Inventory Building STATUS from DB
            int acInventoryBuildingStateInDB = stateAppControlHost.getInventoryBuildingState();
            // Update inventory building state in DB if it is different from what agent is reporting
            if (acInventoryBuildingStatusInAgent == 0) {
                // A stored state of 1 is kept until the agent reports progress. Any other non-zero
                // stored state, including 2, returns to 0 once the agent reports 0.
                switch (acInventoryBuildingStateInDB) {
                    case 0:
                        break;
                    case 1:
                        // do nothing, the host stays in requested user state.
                        break;
                    default:
                        log.debug("setting host inventory building state to neutral as the agent thinks it's neutral and the dsm isn't requested_user");
                        stateAppControlHost.setInventoryBuildingState(acInventoryBuildingStatusInAgent);
                        doSave = true;
                }
            } else if (acInventoryBuildingStatusInAgent == 2) {
                if (acInventoryBuildingStateInDB != 2) {
                    log.debug("setting host inventory state to building as the agent thinks it is in progress and the host does not");
                    stateAppControlHost.setInventoryBuildingState(acInventoryBuildingStatusInAgent);
                    doSave = true;
                }
                // Update InventoryMetadata State in DB to BUILDING if it is still requested by the user
                InventoryMetadata inventoryMetadata = getInventoryMetadata(stateAppControlHost.getHostID(), InventoryMetadata.State.REQUESTED_USER, session);
                if (inventoryMetadata != null) {
                    // a user requested inventory rebuild moves to BUILDING once the agent reports progress.
                    log.debug("setting inventory metadata state to building as the agent thinks it is in progress and the inventory thinks it is requested_user for " + inventoryMetadata.getInventoryMetadataID());
                    updateInventoryMetadataState(inventoryMetadata, InventoryMetadata.State.BUILDING, session);
                }
            }
        } else {
            // No App Control status from the agent
            log.debug("Agent Status for AppControl module is not provided for Host:" + stateAppControlHost.getHostID());
            // we will reset the state, if this data is not provided.
            if (stateAppControlHost.getInventoryBuildingState() != 0) {
               stateAppControlHost.setInventoryBuildingState(0);
               doSave = true;
            }
        }

        return doSave;
    }

    /**
     * Attempts to parse out rulesetIDs and version from the agent, and updates the DB as needed.
     * @param acStatus - status info from the agent
     * @param stateAppControlHost - the status state of the host
     * @return true if the save is needed
     * @throws SQLException
     */
    private boolean updateAppControlRulesetAndVersion(AcStatus acStatus, AppControlHost stateAppControlHost) throws SQLException {

        if (acStatus != null && acStatus.getRulesetIds() != null && !acStatus.getRulesetIds().isEmpty()) {

            boolean doSave = false;
            String[] rulesets = acStatus.getRulesetIds().split(";");

            for (String rulesetName : rulesets) {

                // split the name into pieces by the - character
                String[] rulesetNamePieces = rulesetName.split("-");

                if ((rulesetNamePieces.length == 4 || rulesetNamePieces.length == 5) &&
                        rulesetNamePieces[0].equalsIgnoreCase("ruleset")) {
                    // Only NumberFormatException is caught, and it moves on to the next entry. The
                    // first entry that parses fully decides the ID and version, and later entries
                    // are ignored. A five-piece entry of the global hash type is skipped. A
                    // non-numeric type throws, so that entry is skipped as well.
                    try {

                        // global catalog rulesets aren't stored in the DB, so skip the check
                        if(rulesetNamePieces.length == 5
                                && Integer.valueOf(rulesetNamePieces[4]) == AppControlRuleset.RULESET_TYPE_GLOBAL_HASH )
                            continue;

                        // the app profile ID must be numeric
                        Integer.valueOf(rulesetNamePieces[1]);
                        Long rulesetID = Long.valueOf(rulesetNamePieces[2]);
                        if (!Objects.equals(stateAppControlHost.getCurrentRulesetID(), rulesetID)) {
                            stateAppControlHost.setCurrentRulesetID(rulesetID);
                            doSave = true;
                        }

                        Integer rulesetVersion = Integer.valueOf(rulesetNamePieces[3]);
                        if (!Objects.equals(stateAppControlHost.getCurrentRulesetVersion(), rulesetVersion)) {
                            stateAppControlHost.setCurrentRulesetVersion(rulesetVersion);
                            doSave = true;
                        }

                        return doSave;
                    } catch (NumberFormatException ex) {
                        // continue, we shall try and find the ruleset in the list that actually has the right parsing.
                    }
                }
            }

            // we couldn't figure out which ruleset, so we must blank out the current ruleset state.
            return clearAppControlRulesetAndVersion(stateAppControlHost);
        } else {
            // A null or empty ruleset list clears the stored ID and version.
            return clearAppControlRulesetAndVersion(stateAppControlHost);
        }

    }

    ///////////
    // Clear current rulesetID / version

    private boolean clearAppControlRulesetAndVersion(AppControlHost stateAppControlHost) throws SQLException{
        boolean doSave = false;
        if (stateAppControlHost.getCurrentRulesetID() != null){
            stateAppControlHost.setCurrentRulesetID(null);
            doSave = true;
        }
        if (stateAppControlHost.getCurrentRulesetVersion() != null ){
            stateAppControlHost.setCurrentRulesetVersion(null);
            doSave = true;
        }
        return doSave;
    }

    /**
     * Maps agent values to manager values: 0 gives 0, 1 gives 2, and anything else gives 0. The
     * manager value 1 never comes from the agent.
     */
    private int convertAppControlInventoryBuildingStatusFromAgentForDSM(int inventoryBuildingStatus) {
        int acInventoryBuildingStatusInAgent = 0;

        switch (inventoryBuildingStatus) {
            case 0:
                acInventoryBuildingStatusInAgent = 0;
                break;
            case 1:
                acInventoryBuildingStatusInAgent = 2;
                break;
            default:
                // any other agent status maps to 0
                break;
        }
        return acInventoryBuildingStatusInAgent;
    }

    /**
     * Checks if InventoryMetadata exists for given host and who requested it
     * @param hostID
     * @param expectedState
     * @param session
     * @return InventoryMetadata if only one exists in expectedState
     * @throws SQLException
     */
    private InventoryMetadata getInventoryMetadata(Integer hostID, InventoryMetadata.State expectedState, TNSession session) throws SQLException {
        Where whereHostID = InventoryMetadata.HOSTID.eq(hostID);
        Where whereBuilding = InventoryMetadata.STATE.eq(expectedState.getValue());

        List<InventoryMetadata> inventoryMetadatas = InventoryMetadataPeer.doSelect(whereHostID.and(whereBuilding), session);
        // Zero rows and more than one row both return null, so an ambiguous match leaves every row
        // unchanged.
        if (inventoryMetadatas.isEmpty()) {
            log.debug("Will not update inventory metadata for hostId=" +  hostID + ". No inventory metadata found in DB.");
            return null;
        } else if (inventoryMetadatas.size() != 1) {
            log.warn("Will not update inventory metadata for hostID=" +  hostID +". More than one inventory metadata in " +  expectedState + " requested state in DB");
            return null;
        } else {
            return inventoryMetadatas.get(0);
        }
    }

    private void updateInventoryMetadataState(InventoryMetadata inventoryMetadata, InventoryMetadata.State newState, TNSession session) throws SQLException {
        inventoryMetadata.setState(newState);
        inventoryMetadata.save(session);
    }
}

/*
 * Reconciles a host's integrity monitoring state in the database with the ImScanStatus carried in
 * an agent's status. performVoidCallback checks the cached agent version and then hands off to
 * syncIntegrityMonitoringStatus. When the host's capability map allows IM, that method updates the
 * baseline and scan states through the converter and saves the host. It then raises or clears the
 * driver-offline active error on the job. updateBaselineStatusFromImScanStatus is public and
 * static so the security configuration callback can reuse it.
 */
package com.pelsavio.ds.integrity.jobs;

import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.protocol.objects.AgentStatus;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.HostUpdaterCommandGetStatusEvents;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.HostUpdaterJob;
import com.pelsavio.ds.integrity.IntegrityPluginConstants;
import com.pelsavio.ds.integrity.core.protocol.objects.ImScanStatus;
import com.pelsavio.ds.integrity.core.protocol.objects.IntegrityAgentStatusHelper;
import com.pelsavio.ds.integrity.db.IntegrityActiveHostError;
import com.pelsavio.ds.integrity.db.IntegrityHost;
import com.pelsavio.ds.integrity.db.IntegritySecurityProfile;
import com.pelsavio.ds.integrity.util.IntegrityUtilities;
import com.pelsavio.ds.platform.objects.IVoidCallback;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IntegrityGetStatusEventCallback implements IVoidCallback<HostUpdaterCommandGetStatusEvents.CallbackData, SQLException> {

	/**
	 * The logger is registered under HostUpdaterJob's class, so these messages appear under that
	 * category and not under this class.
	 */
	protected static final Log log = LogFactory.getLog(HostUpdaterJob.class);
	
	@Override
	public void performVoidCallback(HostUpdaterCommandGetStatusEvents.CallbackData callbackData) throws SQLException {
		// Only sync integrity monitoring for agents that report ImScanStatus.
		if( callbackData.getJob(). getHost().agentVersionAtLeastCached(IntegrityPluginConstants.agentVersionSupportingImScanStatus)) {
			// The state host supplies the stored scan states and the capability map. The
			// configuration host, which may be null, supplies the settings used to decide whether
			// IM is on.
			syncIntegrityMonitoringStatus(callbackData.getAgentStatus(), callbackData.getStateHost(), callbackData.getConfigurationHost(), callbackData.getJob(), callbackData.getConnection());
		}
	}
	
	
    /**
     * Updates the baseline status from the agent's ImScanStatus.
     * 
     * @param host
     * @param status
     * @param session
     */
    public static void updateBaselineStatusFromImScanStatus(Host host, AgentStatus status, TNSession session)  {
                   
    	try {
            ImScanStatus imScanStatus = IntegrityAgentStatusHelper.getImScanStatus(status);

            // A missing ImScanStatus or a null host ends the method with nothing changed or saved.
            if( host == null || imScanStatus == null){
                return;
            }

            IntegrityHost integrityHost = (IntegrityHost) host.getExtension(IntegrityPluginConstants.NAMESPACE);
            
            int          imStatusInDB       = integrityHost.getRebuildBaselineState();
            int          imScanTypeInAgent   = imScanStatus.getImScanType();
            // Example: scan type 1 with agent status 1 converts to 2. Since 2 is not 0, the type-1
            // branch below writes 2 to the rebuild baseline state.
            int          imScanStatusInAgent = convertIntegrityMonitoringScanStatusFromAgentForDSM(imScanTypeInAgent,  imScanStatus.getScanStatus());   
            
                      
            // A converted 0 comes from agent status 4 or from any unmapped type/status pair, so
            // both cases are subject to the DB-state guard.
            if( imScanStatusInAgent == 0 ){
                // Only take over the agent's state if the DB state is neither 1 nor 3.
                if( (imStatusInDB != 1) && (imStatusInDB != 3) ){
                	integrityHost.setRebuildBaselineStateIfDifferent(imScanStatusInAgent);
                }
            }else if(     (imScanTypeInAgent == 3)
                       || (imScanTypeInAgent == 4) ){
                // scan types 3 and 4 leave the state unchanged.
            }else if( imScanTypeInAgent == 1 ) {
            	integrityHost.setRebuildBaselineStateIfDifferent(imScanStatusInAgent);
            }
            
            // The host is saved only when a setter actually changed a value, so an unchanged
            // report costs no database write.
            if (integrityHost.isModified()){
                host.save(session);
            }

    	} catch( SQLException ex ) {
    		// The SQLException is logged and swallowed, so callers carry on after a failed save.
    		log.warn("Update of Host status failed for Integrity Monitoring Baseline Scan Status (HostName: " + host.getHostname() + " ID: " + String.valueOf(host.getHostID()) + ") failed due to an exception: ", ex); 
    	}	
    }

    /**
     * Updates the integrity scan status from the agent's ImScanStatus.
     * 
     * @param host
     * @param integrityHost
     * @param status
     * @param session
     */
    private void updateScanStatusFromImScanStatus(Host host, IntegrityHost integrityHost, AgentStatus status, TNSession session) throws SQLException {
    	
        ImScanStatus imScanStatus = IntegrityAgentStatusHelper.getImScanStatus(status);
        
        if( host == null || imScanStatus == null ){
            return;
        }

        int          imStatusInDB       = integrityHost.getIntegrityScanState();
        int          imScanTypeInAgent   = imScanStatus.getImScanType();
        // Same logic as the baseline update, but applied to the integrity scan state, and only
        // type 2 results are applied. Example: type 2 with status 2 converts to 5 and is written.
        // Type 2 with status 3 converts to 0 and is written only if the stored state is neither 1
        // nor 3. Unlike the baseline update, a SQLException here propagates to the caller.
        int          imScanStatusInAgent = convertIntegrityMonitoringScanStatusFromAgentForDSM(imScanTypeInAgent,  imScanStatus.getScanStatus());
        
        if( imScanStatusInAgent == 0 ){
            // Only take over the agent's state if the DB state is neither 1 nor 3.
            if( (imStatusInDB != 1) && (imStatusInDB != 3) ){
            	integrityHost.setIntegrityScanStateIfDifferent(imScanStatusInAgent);
            }
        }else if(     (imScanTypeInAgent == 3)
                   || (imScanTypeInAgent == 4) ){
            // scan types 3 and 4 leave the state unchanged.
        }else if( imScanTypeInAgent == 2 ) {
        	integrityHost.setIntegrityScanStateIfDifferent(imScanStatusInAgent);
        }
        
        if (integrityHost.isModified()){
            host.save(session);
        }
    }

    
    /**
     * Syncs the state of Integrity Monitoring Baseline update requests from ImScanStatus.
     * 
     * @param status
     * @param job
     * @param session
     * @throws java.sql.SQLException
     */
    private void syncIntegrityMonitoringStatus(
    		AgentStatus status,
            Host stateHost,
            Host configurationHost,
            HostUpdaterJob job,
            TNSession session) throws SQLException {
        
    	// The stored scan states live on the state host's extension. The configuration host's
    	// extension, if there is one, feeds the on/configured check.
    	IntegrityHost stateIntegrityHost = (IntegrityHost) stateHost.getExtension(IntegrityPluginConstants.NAMESPACE);
    	IntegrityHost configurationIntegrityHost = null;
    	if (configurationHost != null) {
    		configurationIntegrityHost = (IntegrityHost) configurationHost.getExtension(IntegrityPluginConstants.NAMESPACE);
    	}
    	
        // Hosts whose capability map does not indicate IM get no state sync and no driver-offline
        // error handling.
        if( stateHost.getCapabilityMapCached(session).should(IntegrityPluginConstants.IM) ){

            List<IntegritySecurityProfile> integritySecurityProfileChain = null;

            // if this fails, rethrow so the HostUpdaterJob is interrupted.
            try {
            	// The baseline update catches its own SQLException, so only a failure in the
            	// scan-status update reaches this catch.
            	updateBaselineStatusFromImScanStatus(stateHost, status, session);
                updateScanStatusFromImScanStatus(stateHost, stateIntegrityHost, status, session);
            } catch( SQLException ex ) {
        		log.warn("Update of Host status failed for Integrity Monitoring Scan Status (HostName: " + stateHost.getHostname() + " ID: " + String.valueOf(stateHost.getHostID()) + ") failed due to an exception: ", ex); 
            	throw ex; 
            }
            
            // non-critical, so log the exception and carry on
            try {
            	// If loading throws or returns null, the chain stays null and is still passed to
            	// the on/configured check.
            	List<SecurityProfile> profileChain = job.getSecurityProfilesInChainOrder(session);
            	if( profileChain != null ) {
            		integritySecurityProfileChain = IntegritySecurityProfile.getIntegritySecurityProfiles(profileChain);
            	}
            } catch( Exception ex ) {
                log.error("Could not load Integrity Security Profile Chain.", ex);
            }

            boolean imIsOnAndConfigured = IntegrityUtilities.isIntegrityMonitoringOnAndConfigured(integritySecurityProfileChain, configurationIntegrityHost, session);
            // For virtual agents outside NSX, IM counts as on only if the host's virtual appliance
            // is registered with NSX.
            if (imIsOnAndConfigured && stateHost.isVirtualAgent() && !stateHost.isNSX(session))
            	imIsOnAndConfigured = stateHost.getCachedVirtualDsva(job.context).getRegisteredWithNSX();
            
            // With no configuration host, or with virtual type 1 and a power state other than 2,
            // neither spool call is made, so the driver-offline error is neither raised nor
            // cleared.
            if (configurationHost != null && (configurationHost.getVirtualType() != 1 || configurationHost.getVirtualPowerState() == 2)) {
            	
	            ImScanStatus imScanStatus = IntegrityAgentStatusHelper.getImScanStatus(status);
	            
	            if (imScanStatus != null && imScanStatus.getDriverOffline() && imIsOnAndConfigured) {
	            	
			        job.spoolActiveErrorsOnError(
							IntegrityActiveHostError.Type.SYSTEM_INTEGRITY_DRIVER_OFFLINE,
							null,
							new Resource(
							IntegrityPluginConstants.NAMESPACE, 
							"all.systemEvents.titles.agentSystemIntegrityDriverOffline"),
							"",	// format for message.
							null
					);
	            } else {
	            	// either the agent's IM driver is not off-line, or IM is not on/configured, in either case we won't have an active error for this type
	            	job.spoolActiveErrorsOnSuccess( IntegrityActiveHostError.Type.SYSTEM_INTEGRITY_DRIVER_OFFLINE, null, null );
	            }
            }
        } 
    }

    /**
     * This method is used to convert the integrity scan status to what the DSM understands
     * @param scanType
     * @param scanStatus
     * @return
     */
    private static int convertIntegrityMonitoringScanStatusFromAgentForDSM(int scanType, int scanStatus) {
        // Unmapped pairs keep this default of 0, for example type 1 with status 3, or type 3 with
        // status 0.
        int retScanStatus = 0;
        
        // Types 1 and 2 share the same table: 0 maps to 4, 1 to 2, 2 to 5, and 4 to 0.
        if (scanType == 1){
            switch (scanStatus){
                case 0:
                    retScanStatus = 4;
                    break;
                case 1:
                    retScanStatus = 2;
                    break;
                case 2:
                    retScanStatus = 5;
                    break;
                case 4:
                    retScanStatus = 0;
                    break;
            }
        }else if (scanType == 2){
            switch (scanStatus){
                case 0:
                    retScanStatus = 4;
                    break;
                case 1:
                    retScanStatus = 2;
                    break;
                case 2:
                    retScanStatus = 5;
                    break;
                case 4:
                    retScanStatus = 0;
                    break;
            }
        }else if (   (scanType == 3)
                  || (scanType == 4)){
            switch (scanStatus){
                case 1:
                    retScanStatus = 2;
                    break;
            }
        }
        
	    return retScanStatus;
	}
   
}

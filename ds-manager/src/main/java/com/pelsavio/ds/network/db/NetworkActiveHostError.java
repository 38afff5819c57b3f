/*
 * Turns agent events from the network modules into active host error updates or system events, and
 * adds each handled agent event to a link map keyed by the system event it belongs to. The nested
 * Type class defines the active-host-error kinds that these updates refer to.
 * saveLinkedAgentEvents picks a branch by event code, and for extension events also by the module
 * name at the start of the event data. Each handled branch first gets the linked system event,
 * which may be null, then builds the agent event bean and records the pair with
 * AgentEventPeer.updateLinkMap. The extension-install branches also add or remove a module on the
 * state host's set of currently installing extensions, so a start is expected to be followed by a
 * success or failure for the same module.
 */
package com.pelsavio.ds.network.db;

import com.dranotix.manager.core.db.AgentEventPeer;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.SystemEvent;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.protocol.objects.AgentEvent;
import com.dranotix.manager.core.protocol.objects.DatabaseObjectFactory;
import com.dranotix.manager.core.util.ActiveHostErrorUtilityObject;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.db.settings.NetworkSettingEditable;
import com.pelsavio.ds.platform.objects.ModuleCode;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.hosts.ActiveHostErrorType;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

/**
 * Plugin hook on AgentEventPeer.ActiveHostErrorPlugin whose saveLinkedAgentEvents returns true
 * only when it recognised the event and queued it in the link map, and false when the event code,
 * or for extension events the module name, is not one it handles.
 */
public class NetworkActiveHostError extends AgentEventPeer.ActiveHostErrorPlugin {

    /**
     * Error kinds built with ActiveHostErrorTypeBuilder, where the constructor number is the
     * type's numeric id. They follow three patterns: kinds with both a success and a failure event
     * and logOnlyOnFailureAndResolution, probe kinds with only a failure event that log every
     * failure and are not resolved by a success, and config or compile kinds with only a failure
     * event that resolve on the first success.
     */
    public static final class Type {
        /**
         * This and the configuration kind below share the same success event, so one resolved
         * event is used for both.
         */
        public static final ActiveHostErrorType AGENT_GLOBALDETECTMODE_VERSION_INCOMPATIBILITY = new ActiveHostErrorType.ActiveHostErrorTypeBuilder(505).name("AGENT_GLOBALDETECTMODE_VERSION_INCOMPATIBILITY").severity(2).successEvent(NetworkPluginConstants.AGENT_GLOBALDETECTMODE_INCOMPATIBILITY_RESOLVED).failureEvent(NetworkPluginConstants.AGENT_GLOBALDETECTMODE_VERSION_INCOMPATIBILITY).logOnlyOnFailureAndResolution(true).build();
        public static final ActiveHostErrorType AGENT_GLOBALDETECTMODE_CONFIGURATION_INCOMPATIBILITY = new ActiveHostErrorType.ActiveHostErrorTypeBuilder(506).name("AGENT_GLOBALDETECTMODE_CONFIGURATION_INCOMPATIBILITY").severity(2).successEvent(NetworkPluginConstants.AGENT_GLOBALDETECTMODE_INCOMPATIBILITY_RESOLVED).failureEvent(NetworkPluginConstants.AGENT_GLOBALDETECTMODE_CONFIGURATION_INCOMPATIBILITY).logOnlyOnFailureAndResolution(true).build();
        /**
         * Severity 3, as on the payload driver and compile kinds, against 2 on the other kinds;
         * tied to the FW module code.
         */
        public static final ActiveHostErrorType PACKET_DRIVER_OFFLINE = new ActiveHostErrorType.ActiveHostErrorTypeBuilder(210).name("PACKET_DRIVER_OFFLINE").moduleCode(NetworkPluginConstants.FW).severity(3).successEvent(NetworkPluginConstants.AGENT_PACKET_DRIVER_BACK_ONLINE).failureEvent(NetworkPluginConstants.AGENT_PACKET_DRIVER_OFFLINE).logOnlyOnFailureAndResolution(true).build();
        public static final ActiveHostErrorType PAYLOAD_DRIVER_OFFLINE = new ActiveHostErrorType.ActiveHostErrorTypeBuilder(211).name("PAYLOAD_DRIVER_OFFLINE").moduleCode(NetworkPluginConstants.DPI).severity(3).successEvent(NetworkPluginConstants.AGENT_PAYLOAD_DRIVER_BACK_ONLINE).failureEvent(NetworkPluginConstants.AGENT_PAYLOAD_DRIVER_OFFLINE).logOnlyOnFailureAndResolution(true).build();
        /**
         * Probe kinds 250 to 254 set no success event and resolveOnFirstSuccess(false), and
         * saveLinkedAgentEvents only ever reports failures for them.
         */
        public static final ActiveHostErrorType AGENT_PROBE_FINGERPRINT_DETECTED = new ActiveHostErrorType.ActiveHostErrorTypeBuilder(250).name("AGENT_PROBE_FINGERPRINT_DETECTED").moduleCode(NetworkPluginConstants.FW).severity(2).failureEvent(NetworkPluginConstants.AGENT_PROBE_FINGERPRINT).logEveryFailure(true).resolveOnFirstSuccess(false).build();
        public static final ActiveHostErrorType AGENT_PROBE_SCAN_DETECTED = new ActiveHostErrorType.ActiveHostErrorTypeBuilder(251).name("AGENT_PROBE_SCAN_DETECTED").moduleCode(NetworkPluginConstants.FW).severity(2).failureEvent(NetworkPluginConstants.AGENT_PROBE_SCAN).logEveryFailure(true).resolveOnFirstSuccess(false).build();
        public static final ActiveHostErrorType AGENT_PROBE_NULL_DETECTED = new ActiveHostErrorType.ActiveHostErrorTypeBuilder(252).name("AGENT_PROBE_NULL_DETECTED").moduleCode(NetworkPluginConstants.FW).severity(2).failureEvent(NetworkPluginConstants.AGENT_PROBE_NULL).logEveryFailure(true).resolveOnFirstSuccess(false).build();
        public static final ActiveHostErrorType AGENT_PROBE_SYNFIN_DETECTED = new ActiveHostErrorType.ActiveHostErrorTypeBuilder(253).name("AGENT_PROBE_SYNFIN_DETECTED").moduleCode(NetworkPluginConstants.FW).severity(2).failureEvent(NetworkPluginConstants.AGENT_PROBE_SYNFIN).logEveryFailure(true).resolveOnFirstSuccess(false).build();
        public static final ActiveHostErrorType AGENT_PROBE_XMAS_DETECTED = new ActiveHostErrorType.ActiveHostErrorTypeBuilder(254).name("AGENT_PROBE_XMAS_DETECTED").moduleCode(NetworkPluginConstants.FW).severity(2).failureEvent(NetworkPluginConstants.AGENT_PROBE_XMAS).logEveryFailure(true).resolveOnFirstSuccess(false).build();
        public static final ActiveHostErrorType CONNECTION_TYPE_PORT_LIST_INCOMPATIBILITY = new ActiveHostErrorType.ActiveHostErrorTypeBuilder(507).name("CONNECTION_TYPE_PORT_LIST_INCOMPATIBILITY").moduleCode(NetworkPluginConstants.DPI).severity(2).successEvent(NetworkPluginConstants.CONNECTION_TYPE_PORT_LIST_INCOMPATIBILITY_RESOLVED).failureEvent(NetworkPluginConstants.CONNECTION_TYPE_PORT_LIST_INCOMPATIBILITY).logOnlyOnFailureAndResolution(true).build();
        public static final ActiveHostErrorType PAYLOAD_FILTERS_REQUIRE_CONFIGURATION = new ActiveHostErrorType.ActiveHostErrorTypeBuilder(508).name("PAYLOAD_FILTERS_REQUIRE_CONFIGURATION").moduleCode(NetworkPluginConstants.DPI).severity(2).successEvent(NetworkPluginConstants.PAYLOAD_FILTERS_REQUIRE_CONFIGURATION_RESOLVED).failureEvent(NetworkPluginConstants.PAYLOAD_FILTERS_REQUIRE_CONFIGURATION).logOnlyOnFailureAndResolution(true).build();
    	/**
    	 * Only kind here tied to two module codes, FW and DPI, through moduleCodes instead of
    	 * moduleCode.
    	 */
    	public static final ActiveHostErrorType VIRTUAL_AGENT_INTERFACE_MISMATCH = new ActiveHostErrorType.ActiveHostErrorTypeBuilder(700).name("VIRTUAL_AGENT_INTERFACE_MISMATCH").moduleCodes(new ModuleCode[]{NetworkPluginConstants.FW, NetworkPluginConstants.DPI}).severity(2).successEvent(NetworkPluginConstants.VIRTUAL_AGENT_INTERFACE_MISMATCH_RESOLVED).failureEvent(NetworkPluginConstants.VIRTUAL_AGENT_INTERFACE_MISMATCH).logOnlyOnFailureAndResolution(true).build();
        /**
         * Has no module code; it is raised by the config size branch only when the host's
         * configSizeAlertEnabled setting is true.
         */
        public static final ActiveHostErrorType AGENT_CONFIG_SIZE_TOO_BIG = new ActiveHostErrorType.ActiveHostErrorTypeBuilder(202).name("AGENT_CONFIG_SIZE_TOO_BIG").severity(2).failureEvent(NetworkPluginConstants.AGENT_CONFIG_SIZE_TOO_BIG).resolveOnFirstSuccess(true).build();        
        public static final ActiveHostErrorType AGENT_PAYLOAD_COMPILER_ERROR = new ActiveHostErrorType.ActiveHostErrorTypeBuilder(206).name("AGENT_PAYLOAD_COMPILER_ERROR").severity(3).failureEvent(NetworkPluginConstants.AGENT_PAYLOAD_COMPILER_ERROR).resolveOnFirstSuccess(true).build();
        public static final ActiveHostErrorType AGENT_PAYLOAD_COMPILE_FILTER_ERROR = new ActiveHostErrorType.ActiveHostErrorTypeBuilder(207).name("AGENT_PAYLOAD_COMPILE_FILTER_ERROR").severity(3).failureEvent(NetworkPluginConstants.AGENT_PAYLOAD_COMPILE_FILTER_ERROR).resolveOnFirstSuccess(true).build();
        public static final ActiveHostErrorType AGENT_PAYLOAD_COMPILE_GENERIC_ERROR = new ActiveHostErrorType.ActiveHostErrorTypeBuilder(208).name("AGENT_PAYLOAD_COMPILE_GENERIC_ERROR").severity(3).failureEvent(NetworkPluginConstants.AGENT_PAYLOAD_COMPILE_GENERIC_ERROR).resolveOnFirstSuccess(true).build();
    	/**
    	 * The two extension-install kinds set logOnlyOnFailureAndResolution(false) and are fed
    	 * from both the install succeeded and install failed branches, keyed by module FW or DPI.
    	 */
    	public static final ActiveHostErrorType PACKET_FILTER_AGENT_EXTENSION_INSTALL = new ActiveHostErrorType.ActiveHostErrorTypeBuilder(255).name("PACKET_FILTER_AGENT_EXTENSION_INSTALL").moduleCode(NetworkPluginConstants.FW).severity(2).successEvent(NetworkPluginConstants.PACKET_FILTER_AGENT_EXTENSION_INSTALL_SUCCEEDED).failureEvent(NetworkPluginConstants.PACKET_FILTER_AGENT_EXTENSION_INSTALL_FAILED).logOnlyOnFailureAndResolution(false).build();
    	public static final ActiveHostErrorType PAYLOAD_FILTER_AGENT_EXTENSION_INSTALL = new ActiveHostErrorType.ActiveHostErrorTypeBuilder(256).name("PAYLOAD_FILTER_AGENT_EXTENSION_INSTALL").moduleCode(NetworkPluginConstants.DPI).severity(2).successEvent(NetworkPluginConstants.PAYLOAD_FILTER_AGENT_EXTENSION_INSTALL_SUCCEEDED).failureEvent(NetworkPluginConstants.PAYLOAD_FILTER_AGENT_EXTENSION_INSTALL_FAILED).logOnlyOnFailureAndResolution(false).build();
       
    }
    
    /**
     * The stateHost argument receives the currently-installing extension changes, while
     * configurationHost supplies the host ID, name and security profile for the saved bean, system
     * events and settings. aheUtilityObject may be null, and then no active host error is updated
     * and the bean is linked to a null system event. origin is not read here. SQLException can
     * come from the settings lookup and the system event and active host error calls.
     */
    public boolean saveLinkedAgentEvents(AgentEvent event, SystemEvent systemEvent, Host stateHost, Host configurationHost, ActiveHostErrorUtilityObject aheUtilityObject, HashMap<SystemEvent, List<com.dranotix.manager.core.db.AgentEvent>> linkMap, int origin, TNSession session) throws SQLException {

    	// Stays null on every path that returns false; each handled branch assigns it just before
    	// the updateLinkMap call.
    	com.dranotix.manager.core.db.AgentEvent eventToSave = null;
    	// Left null when aheUtilityObject is null, or when the config size alert setting is off,
    	// and it is still passed to updateLinkMap in those cases.
    	SystemEvent linkedSystemEvent = null;    	
    	
        // Read once here, while the later branches call event.getEventCode() again for each
        // comparison.
        int eventCode = event.getEventCode();
        // Event codes in the 7000 range are probe detections
        if (eventCode / 1000 == 7) {
            ActiveHostErrorType aheType;
            // Probe codes are compared through getNumber(), while every later branch compares
            // through getTypeValue().
            if(eventCode == com.dranotix.manager.core.db.AgentEvent.Type.AGENTEVENT_PROBE_FINGERPRINT.getNumber()){
                aheType = Type.AGENT_PROBE_FINGERPRINT_DETECTED;
            }else if(eventCode == com.dranotix.manager.core.db.AgentEvent.Type.AGENTEVENT_PROBE_SCAN.getNumber()){
                aheType = Type.AGENT_PROBE_SCAN_DETECTED;
            }else if(eventCode == com.dranotix.manager.core.db.AgentEvent.Type.AGENTEVENT_PROBE_NULL.getNumber()){
                aheType = Type.AGENT_PROBE_NULL_DETECTED;
            }else if(eventCode == com.dranotix.manager.core.db.AgentEvent.Type.AGENTEVENT_PROBE_SYNFIN.getNumber()){
                aheType = Type.AGENT_PROBE_SYNFIN_DETECTED;
            }else if(eventCode == com.dranotix.manager.core.db.AgentEvent.Type.AGENTEVENT_PROBE_XMAS.getNumber()){
                aheType = Type.AGENT_PROBE_XMAS_DETECTED;
            }else{
                aheType = Type.AGENT_PROBE_SCAN_DETECTED;
            }
            
            if (aheUtilityObject != null) {
                // The description comes from the chosen type's failure event, so each probe kind
                // gets its own text without a hard-coded resource key. The result is the system
                // event to link, and nothing is saved to it here, as the method name says.
                linkedSystemEvent = aheUtilityObject.updateActiveHostErrorsOnErrorNoSystemEventSave(aheType, null, aheType.getFailureEvent().getDescriptionResource(), false, "");
            }
            
            // The bean is tied to configurationHost's ID, not stateHost's, in this and every other
            // branch.
            eventToSave = DatabaseObjectFactory.getAgentEventBean(event, configurationHost.getHostID());
            AgentEventPeer.updateLinkMap(linkMap, linkedSystemEvent, eventToSave);
        } else if (event.getEventCode() == com.dranotix.manager.core.db.AgentEvent.Type.AGENTEVENT_CONFIG_SIZE_ERROR.getTypeValue()) {
            
            // The && short-circuits, so the host setting, resolved with the host's security
            // profile, is loaded only when aheUtilityObject is non-null. With the alert disabled
            // the agent event is still saved, just with no linked system event.
            if (aheUtilityObject != null && Settings.loadHostSettingWithSecurityProfile(NetworkSettingEditable.configSizeAlertEnabled, configurationHost.getHostID(), configurationHost.getSecurityProfileID(), session).getValueAsBoolean()) {
                // Passes a null description, unlike the compile error branches below that pass an
                // explicit Resource.
                linkedSystemEvent = aheUtilityObject.updateActiveHostErrorsOnErrorNoSystemEventSave(Type.AGENT_CONFIG_SIZE_TOO_BIG, null, null, false, "");
            }

            eventToSave = DatabaseObjectFactory.getAgentEventBean(event, configurationHost.getHostID());
            AgentEventPeer.updateLinkMap(linkMap, linkedSystemEvent, eventToSave);            
         } else if (event.getEventCode() == com.dranotix.manager.core.db.AgentEvent.Type.AGENTEVENT_PAYLOAD_COMPILER_ERROR.getTypeValue()) {
         
             if (aheUtilityObject != null) {
                 // The three compile error branches differ only in the error kind and the resource
                 // key under the plugin's NAMESPACE.
                 linkedSystemEvent = aheUtilityObject.updateActiveHostErrorsOnErrorNoSystemEventSave(Type.AGENT_PAYLOAD_COMPILER_ERROR, null, new Resource(NetworkPluginConstants.NAMESPACE, "all.systemEvents.descriptions.agentPayloadCompilerError"), false, "");
             }
    
             eventToSave = DatabaseObjectFactory.getAgentEventBean(event, configurationHost.getHostID());
             AgentEventPeer.updateLinkMap(linkMap, linkedSystemEvent, eventToSave);  
         } else if (event.getEventCode() == com.dranotix.manager.core.db.AgentEvent.Type.AGENTEVENT_PAYLOAD_COMPILE_FILTER_ERROR.getTypeValue()) {
                      
            if (aheUtilityObject != null) { 
            		linkedSystemEvent = aheUtilityObject.updateActiveHostErrorsOnErrorNoSystemEventSave(Type.AGENT_PAYLOAD_COMPILE_FILTER_ERROR, null, new Resource(NetworkPluginConstants.NAMESPACE, "all.systemEvents.descriptions.agentPayloadCompileFilterError"), false, "");
            }
     
            eventToSave = DatabaseObjectFactory.getAgentEventBean(event, configurationHost.getHostID());
            AgentEventPeer.updateLinkMap(linkMap, linkedSystemEvent, eventToSave);  
        } else if (event.getEventCode() == com.dranotix.manager.core.db.AgentEvent.Type.AGENTEVENT_PAYLOAD_COMPILE_GENERIC_ERROR.getTypeValue()) {
                     
            if (aheUtilityObject != null) {
                linkedSystemEvent = aheUtilityObject.updateActiveHostErrorsOnErrorNoSystemEventSave(Type.AGENT_PAYLOAD_COMPILE_GENERIC_ERROR, null, new Resource(NetworkPluginConstants.NAMESPACE, "all.systemEvents.descriptions.agentPayloadCompileGenericError"), false, "");
            }
    
            eventToSave = DatabaseObjectFactory.getAgentEventBean(event, configurationHost.getHostID());
            AgentEventPeer.updateLinkMap(linkMap, linkedSystemEvent, eventToSave);  
        } else if (event.getEventCode() == com.dranotix.manager.core.db.AgentEvent.Type.AGENTEVENT_EXTENSION_INSTALL_STARTED.getTypeValue()) {
                   
            // The data is split on a literal pipe, escaped because split takes a regex. Data
            // "FW|a|b" gives ["FW","a","b"], and an empty string gives [""], whose empty module
            // name matches neither module and returns false.
            String[] params = event.getData().split("\\|");
            String moduleName = params[0];

            // Case-insensitive match against the module code's toString, so "fw" and "FW" both
            // select the packet filter branch.
            if (moduleName.equalsIgnoreCase(NetworkPluginConstants.FW.toString())) {
                
                // Marks FW as installing on stateHost; the succeeded and failed branches below
                // remove it again.
                stateHost.addToCurrentlyInstallingExtensions(NetworkPluginConstants.FW.toString());

                // An install start is logged as a plain system event and not through
                // aheUtilityObject, so it neither raises nor resolves an active host error. All
                // split fields, the module name included, become the description's arguments.
                linkedSystemEvent = SystemEventPeer.createEventLogOnException(NetworkPluginConstants.PACKET_FILTER_AGENT_EXTENSION_INSTALL_STARTED, Host.class, configurationHost.getHostID(), configurationHost.getName(), 
                        new Resource(NetworkPluginConstants.NAMESPACE, "all.systemEvents.descriptions.packetFilterExtensionInstallStarted", (Object[])params), session);

                eventToSave = DatabaseObjectFactory.getAgentEventBean(event, configurationHost.getHostID());
                AgentEventPeer.updateLinkMap(linkMap, linkedSystemEvent, eventToSave);
                
            } else if (moduleName.equalsIgnoreCase(NetworkPluginConstants.DPI.toString())) {
                
                // The DPI counterpart of the FW start branch, with the payload filter event and
                // resource key.
                stateHost.addToCurrentlyInstallingExtensions(NetworkPluginConstants.DPI.toString());
 
                linkedSystemEvent = SystemEventPeer.createEventLogOnException(NetworkPluginConstants.PAYLOAD_FILTER_AGENT_EXTENSION_INSTALL_STARTED, Host.class, configurationHost.getHostID(), configurationHost.getName(), 
                        new Resource(NetworkPluginConstants.NAMESPACE, "all.systemEvents.descriptions.payloadFilterExtensionInstallStarted", (Object[])params), session);

                eventToSave = DatabaseObjectFactory.getAgentEventBean(event, configurationHost.getHostID());
                AgentEventPeer.updateLinkMap(linkMap, linkedSystemEvent, eventToSave);
            
            } else {
               // For an unknown module nothing changes on stateHost and nothing goes into linkMap.
               return false;            
            }    
        } else if (event.getEventCode() == com.dranotix.manager.core.db.AgentEvent.Type.AGENTEVENT_EXTENSION_INSTALL_SUCCEEDED.getTypeValue()) {
                             
            // Same pipe split and module name rule as the install started branch.
            String[] params = event.getData().split("\\|");
            String moduleName = params[0];
            
            if (moduleName.equalsIgnoreCase(NetworkPluginConstants.FW.toString())) {
                
                // Removed before the active host error update, so the installing mark is cleared
                // even when aheUtilityObject is null.
                stateHost.removeFromCurrentlyInstallingExtensions(NetworkPluginConstants.FW.toString());
                
                if (aheUtilityObject != null) {
                    // Resolves the packet filter install kind, logging the succeeded event with
                    // the default description. Its return value becomes the linked system event.
                    linkedSystemEvent = aheUtilityObject.updateActiveHostErrorsOnSuccessNoSystemEventSave(Type.PACKET_FILTER_AGENT_EXTENSION_INSTALL, NetworkPluginConstants.PACKET_FILTER_AGENT_EXTENSION_INSTALL_SUCCEEDED, SystemEventPeer.DEFAULT_DESCRIPTION_RESOURCE, false, false);
                }
                
                eventToSave = DatabaseObjectFactory.getAgentEventBean(event, configurationHost.getHostID());
                AgentEventPeer.updateLinkMap(linkMap, linkedSystemEvent, eventToSave);
                
            } else if (moduleName.equalsIgnoreCase(NetworkPluginConstants.DPI.toString())) {
                
                // Clears DPI from the installing set, as the FW branch above does for FW.
                stateHost.removeFromCurrentlyInstallingExtensions(NetworkPluginConstants.DPI.toString());
                
                if (aheUtilityObject != null) {
                    linkedSystemEvent = aheUtilityObject.updateActiveHostErrorsOnSuccessNoSystemEventSave(Type.PAYLOAD_FILTER_AGENT_EXTENSION_INSTALL, NetworkPluginConstants.PAYLOAD_FILTER_AGENT_EXTENSION_INSTALL_SUCCEEDED, SystemEventPeer.DEFAULT_DESCRIPTION_RESOURCE, false, false);
                }
                
                eventToSave = DatabaseObjectFactory.getAgentEventBean(event, configurationHost.getHostID());
                AgentEventPeer.updateLinkMap(linkMap, linkedSystemEvent, eventToSave);              
            } else {
               // Unknown module on success: stateHost is untouched and false is returned.
               return false;
            }
        } else if ((event.getEventCode() == com.dranotix.manager.core.db.AgentEvent.Type.AGENTEVENT_EXTENSION_INSTALL_FAILED.getTypeValue()) || (event.getEventCode() == com.dranotix.manager.core.db.AgentEvent.Type.AGENTEVENT_FIPS_PUBLICKEY_NOT_ENROLLED.getTypeValue())) {                   

            // Same pipe split and module name rule as the other extension branches.
            String[] params = event.getData().split("\\|");
            String moduleName = params[0];            

            if (moduleName.equalsIgnoreCase(NetworkPluginConstants.FW.toString())) {
                
                // Cleared on both failure codes, so a failed install no longer shows as in
                // progress.
                stateHost.removeFromCurrentlyInstallingExtensions(NetworkPluginConstants.FW.toString());
                
                if (aheUtilityObject != null) {
                    // The two inner tests cover exactly the two codes of the outer condition, so
                    // exactly one update runs whenever aheUtilityObject is non-null.
                    if (event.getEventCode() == com.dranotix.manager.core.db.AgentEvent.Type.AGENTEVENT_EXTENSION_INSTALL_FAILED.getTypeValue()) {
                        // Raises the packet filter install kind, which the succeeded branch later
                        // resolves for the same module.
                        linkedSystemEvent = aheUtilityObject.updateActiveHostErrorsOnErrorNoSystemEventSave(Type.PACKET_FILTER_AGENT_EXTENSION_INSTALL, null, new Resource(NetworkPluginConstants.NAMESPACE, "all.agentEvents.descriptions.packetFilterExtensionInstallFailed"), false, "");
                    } else if (event.getEventCode() == com.dranotix.manager.core.db.AgentEvent.Type.AGENTEVENT_FIPS_PUBLICKEY_NOT_ENROLLED.getTypeValue()) {
                        linkedSystemEvent = aheUtilityObject.updateActiveHostErrorsOnErrorNoSystemEventSave(Type.PACKET_FILTER_AGENT_EXTENSION_INSTALL, null, new Resource(NetworkPluginConstants.NAMESPACE, "all.systemEvents.descriptions.packetFilterExtensionInstallFailedFipsPublickeyNotEnrolled"), false, "");
                    }
                }

                eventToSave = DatabaseObjectFactory.getAgentEventBean(event, configurationHost.getHostID());                
                AgentEventPeer.updateLinkMap(linkMap, linkedSystemEvent, eventToSave);
                
            } else if (moduleName.equalsIgnoreCase(NetworkPluginConstants.DPI.toString())) {
                
                // Clears DPI from the installing set on either failure code.
                stateHost.removeFromCurrentlyInstallingExtensions(NetworkPluginConstants.DPI.toString());
                
                if (aheUtilityObject != null) {
                    if (event.getEventCode() == com.dranotix.manager.core.db.AgentEvent.Type.AGENTEVENT_EXTENSION_INSTALL_FAILED.getTypeValue()) {
                        // The plain install failure description uses an agentEvents key, while the
                        // FIPS case below uses a systemEvents key.
                        linkedSystemEvent = aheUtilityObject.updateActiveHostErrorsOnErrorNoSystemEventSave(Type.PAYLOAD_FILTER_AGENT_EXTENSION_INSTALL, null, new Resource(NetworkPluginConstants.NAMESPACE, "all.agentEvents.descriptions.payloadFilterExtensionInstallFailed"), false, "");
                    } else if (event.getEventCode() == com.dranotix.manager.core.db.AgentEvent.Type.AGENTEVENT_FIPS_PUBLICKEY_NOT_ENROLLED.getTypeValue()) {
                        linkedSystemEvent = aheUtilityObject.updateActiveHostErrorsOnErrorNoSystemEventSave(Type.PAYLOAD_FILTER_AGENT_EXTENSION_INSTALL, null, new Resource(NetworkPluginConstants.NAMESPACE, "all.systemEvents.descriptions.payloadFilterExtensionInstallFailedFipsPublickeyNotEnrolled"), false, "");
                    }
                }

                eventToSave = DatabaseObjectFactory.getAgentEventBean(event, configurationHost.getHostID());
                AgentEventPeer.updateLinkMap(linkMap, linkedSystemEvent, eventToSave);           
            } else {
                // Unknown module on failure: false is returned and no bean is built.
                return false;           
            }           
        } else if (event.getEventCode() == com.dranotix.manager.core.db.AgentEvent.Type.AGENTEVENT_EXTENSION_DOWNLOAD_SUCCEEDED.getTypeValue()) {                             

            // Download success only logs a system event. It leaves the installing set and active
            // host errors untouched.
            String[] params = event.getData().split("\\|");
            String moduleName = params[0];

            if (moduleName.equalsIgnoreCase(NetworkPluginConstants.FW.toString())) {
                // Logged with the packet filter download event and all split fields as description
                // arguments, as in the install started branch.
                linkedSystemEvent = SystemEventPeer.createEventLogOnException(NetworkPluginConstants.PACKET_FILTER_AGENT_EXTENSION_DOWNLOAD_SUCCEEDED, Host.class, configurationHost.getHostID(), configurationHost.getName(), 
                        new Resource(NetworkPluginConstants.NAMESPACE, "all.systemEvents.descriptions.packetFilterExtensionDownloadSucceeded", (Object[])params), session);

                eventToSave = DatabaseObjectFactory.getAgentEventBean(event, configurationHost.getHostID());
                AgentEventPeer.updateLinkMap(linkMap, linkedSystemEvent, eventToSave);

            } else if (moduleName.equalsIgnoreCase(NetworkPluginConstants.DPI.toString())) {
                // The DPI counterpart of the FW download branch.
                linkedSystemEvent = SystemEventPeer.createEventLogOnException(NetworkPluginConstants.PAYLOAD_FILTER_AGENT_EXTENSION_DOWNLOAD_SUCCEEDED, Host.class, configurationHost.getHostID(), configurationHost.getName(), 
                        new Resource(NetworkPluginConstants.NAMESPACE, "all.systemEvents.descriptions.payloadFilterExtensionDownloadSucceeded", (Object[])params), session);

                eventToSave = DatabaseObjectFactory.getAgentEventBean(event, configurationHost.getHostID());
                AgentEventPeer.updateLinkMap(linkMap, linkedSystemEvent, eventToSave);

            } else {
                // Unknown module on download: false is returned.
                return false; 
            }
       } else {
            // Any event code not matched above is left to the caller with false, and linkMap is
            // unchanged.
            return false;
        }
        
        // Reached only by branches that built eventToSave and passed it to updateLinkMap.
        return true;
    }
}

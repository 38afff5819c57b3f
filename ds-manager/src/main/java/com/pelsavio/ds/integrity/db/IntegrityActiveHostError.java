/*
 * Turns integrity agent events into agent-event beans paired with system events in a
 * caller-supplied link map. saveLinkedAgentEvents matches the event code against a chain of cases
 * and parses the pipe-separated event data. It updates scan and baseline state on the state host's
 * IntegrityHost extension. It takes the linked system event from the active host error helper,
 * from a newly created system event, or from the one passed in. Each handled case ends in
 * AgentEventPeer.updateLinkMap. Unhandled codes, and extension events naming another module,
 * return false. handleAgentReboot resolves the reboot-required error raised here, using a Type
 * defined in the nested class.
 */
package com.pelsavio.ds.integrity.db;

import com.dranotix.manager.core.db.AgentEventPeer;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.SystemEvent;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.db.general.ErrorCode;
import com.dranotix.manager.core.protocol.objects.AgentEvent;
import com.dranotix.manager.core.protocol.objects.DatabaseObjectFactory;
import com.dranotix.manager.core.util.ActiveHostErrorUtilityObject;
import com.pelsavio.ds.integrity.IntegrityPluginConstants;
import com.pelsavio.ds.integrity.util.IntegrityUtilities;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.hosts.ActiveHostErrorType;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Plugs into the agent event pipeline as an AgentEventPeer.ActiveHostErrorPlugin. Its only field
 * is the static logger, so per-event data comes in as method arguments, and every change goes to
 * the passed hosts, link map and helper.
 */
public class IntegrityActiveHostError extends AgentEventPeer.ActiveHostErrorPlugin {

    /**
     * Shared by all instances. It records a warning when a scan type or an MD5 rule name cannot be
     * parsed, and it records the details of each rule compile alert at debug level.
     */
    private static final Log log = LogFactory.getLog(IntegrityActiveHostError.class);

    /**
     * Groups the ActiveHostErrorType constants handed to the helper's update methods. Each is
     * built once at class load with a distinct numeric code, a name equal to its field name, the
     * module code IntegrityPluginConstants.IM and a severity of 2 or 3. The constants differ in
     * which success and failure event codes and which logging flags they carry.
     */
    public static final class Type {
        /**
         * Carries both a success and a failure event and sets logOnlyOnFailureAndResolution to
         * true, the same pattern most of the constants below follow.
         */
        public static final ActiveHostErrorType INTEGRITY_RULES_REQUIRE_CONFIGURATION = new ActiveHostErrorType.ActiveHostErrorTypeBuilder(510)
                .name("INTEGRITY_RULES_REQUIRE_CONFIGURATION").moduleCode(IntegrityPluginConstants.IM).severity(2)
                .successEvent(IntegrityPluginConstants.INTEGRITY_RULES_REQUIRE_CONFIGURATION_RESOLVED)
                .failureEvent(IntegrityPluginConstants.INTEGRITY_RULES_REQUIRE_CONFIGURATION)
                .logOnlyOnFailureAndResolution(true).build();

        /**
         * Raised by saveLinkedAgentEvents when a scan of type 0 (rebuild baseline) fails to start
         * or is terminated. Its events are the AGENT_SYSTEM_INTEGRITY_REBUILD_BASELINE_FAILURE and
         * FAILURE_RESOLVED pair.
         */
        public static final ActiveHostErrorType SYSTEM_INTEGRITY_REBUILD_BASELINE = new ActiveHostErrorType.ActiveHostErrorTypeBuilder(600)
                .name("SYSTEM_INTEGRITY_REBUILD_BASELINE").moduleCode(IntegrityPluginConstants.IM).severity(2)
                .successEvent(IntegrityPluginConstants.AGENT_SYSTEM_INTEGRITY_REBUILD_BASELINE_FAILURE_RESOLVED)
                .failureEvent(IntegrityPluginConstants.AGENT_SYSTEM_INTEGRITY_REBUILD_BASELINE_FAILURE)
                .logOnlyOnFailureAndResolution(true).build();

        /**
         * The one error type behind every rule compile case in saveLinkedAgentEvents: environment
         * variable, bad base, entity, feature, attribute, registry string, WQLSet, incompatible
         * and MD5. Each raise differs only in the Resource describing it. Severity is 3 here,
         * against 2 for the two scan types.
         */
        public static final ActiveHostErrorType INTEGRITY_COMPILE_ISSUE = new ActiveHostErrorType.ActiveHostErrorTypeBuilder(602)
                .name("INTEGRITY_COMPILE_ISSUE").moduleCode(IntegrityPluginConstants.IM).severity(3)
                .successEvent(IntegrityPluginConstants.HOST_SYSTEM_INTEGRITY_COMPILE_ISSUE_RESOLVED)
                .failureEvent(IntegrityPluginConstants.HOST_SYSTEM_INTEGRITY_COMPILE_ISSUE)
                .logOnlyOnFailureAndResolution(true).build();

        /**
         * Raised for scan type 1 when a scan for change fails to start or is terminated, mirroring
         * SYSTEM_INTEGRITY_REBUILD_BASELINE above.
         */
        public static final ActiveHostErrorType SYSTEM_INTEGRITY_SCAN_FOR_CHANGE = new ActiveHostErrorType.ActiveHostErrorTypeBuilder(603)
                .name("SYSTEM_INTEGRITY_SCAN_FOR_CHANGE").moduleCode(IntegrityPluginConstants.IM).severity(2)
                .successEvent(IntegrityPluginConstants.AGENT_SYSTEM_INTEGRITY_SCAN_FOR_CHANGE_FAILURE_RESOLVED)
                .failureEvent(IntegrityPluginConstants.AGENT_SYSTEM_INTEGRITY_SCAN_FOR_CHANGE_FAILURE)
                .logOnlyOnFailureAndResolution(true).build();

        /**
         * Uses AGENT_SYSTEM_INTEGRITY_ONLINE as its success event and
         * AGENT_SYSTEM_INTEGRITY_OFFLINE as its failure event, with severity 3.
         */
        public static final ActiveHostErrorType SYSTEM_INTEGRITY_DRIVER_OFFLINE = new ActiveHostErrorType.ActiveHostErrorTypeBuilder(604)
                .name("SYSTEM_INTEGRITY_DRIVER_OFFLINE").moduleCode(IntegrityPluginConstants.IM).severity(3)
                .successEvent(IntegrityPluginConstants.AGENT_SYSTEM_INTEGRITY_ONLINE)
                .failureEvent(IntegrityPluginConstants.AGENT_SYSTEM_INTEGRITY_OFFLINE)
                .logOnlyOnFailureAndResolution(true).build();

        /**
         * Its success event is the TPM registers-loaded event rather than an event named as a
         * resolution.
         */
        public static final ActiveHostErrorType HOST_SYSTEM_INTEGRITY_TPM_ERROR = new ActiveHostErrorType.ActiveHostErrorTypeBuilder(605)
                .name("HOST_SYSTEM_INTEGRITY_TPM_ERROR").moduleCode(IntegrityPluginConstants.IM).severity(2)
                .successEvent(IntegrityPluginConstants.HOST_SYSTEM_INTEGRITY_TPM_REGISTERS_LOADED)
                .failureEvent(IntegrityPluginConstants.HOST_SYSTEM_INTEGRITY_TPM_ERROR)
                .logOnlyOnFailureAndResolution(true).build();

        /**
         * Defines only a failure event and sets logEveryFailure instead of
         * logOnlyOnFailureAndResolution, so there is no success event to resolve it with.
         */
        public static final ActiveHostErrorType HOST_SYSTEM_INTEGRITY_TPM_REGISTERS_CHANGED = new ActiveHostErrorType.ActiveHostErrorTypeBuilder(606)
                .name("HOST_SYSTEM_INTEGRITY_TPM_REGISTERS_CHANGED").moduleCode(IntegrityPluginConstants.IM).severity(2)
                .failureEvent(IntegrityPluginConstants.HOST_SYSTEM_INTEGRITY_TPM_REGISTERS_CHANGED)
                .logEveryFailure(true).build();

        /**
         * Raised on extension install failure and cleared on install success in
         * saveLinkedAgentEvents. It is the only constant here that sets
         * logOnlyOnFailureAndResolution to false.
         */
        public static final ActiveHostErrorType INTEGRITY_AGENT_EXTENSION_INSTALL = new ActiveHostErrorType.ActiveHostErrorTypeBuilder(607)
                .name("INTEGRITY_AGENT_EXTENSION_INSTALL").moduleCode(IntegrityPluginConstants.IM).severity(2)
                .successEvent(IntegrityPluginConstants.INTEGRITY_AGENT_EXTENSION_INSTALL_SUCCEEDED)
                .failureEvent(IntegrityPluginConstants.INTEGRITY_AGENT_EXTENSION_INSTALL_FAILED)
                .logOnlyOnFailureAndResolution(false).build();

        /**
         * Sets only a failure event and no logging flag. saveLinkedAgentEvents raises it on the
         * reboot-required agent event, and handleAgentReboot clears it.
         */
        public static final ActiveHostErrorType INTEGRITY_REBOOT_REQUIRED = new ActiveHostErrorType.ActiveHostErrorTypeBuilder(608)
                .name("INTEGRITY_REBOOT_REQUIRED").moduleCode(IntegrityPluginConstants.IM).severity(2)
                .failureEvent(IntegrityPluginConstants.HOST_SYSTEM_INTEGRITY_REBOOT_REQUIRED).build();

    }

    /**
     * @param systemEvent        the systemEvent generated for the given agent
     *                           event, or null if one was not generated (and no AHE was
     *                           triggered either)
     * @param aheUtilityObject   a helper object for updating active host
     *                           errors, or null if the linkedSystemEvent is not from an active
     *                           host error
     * @throws SQLException
     */
    public boolean saveLinkedAgentEvents(AgentEvent event, SystemEvent systemEvent,
                                         Host stateHost, Host configurationHost, ActiveHostErrorUtilityObject aheUtilityObject,
                                         HashMap<SystemEvent, List<com.dranotix.manager.core.db.AgentEvent>> linkMap, int origin, TNSession session) throws SQLException {

        // Resolved once before dispatch, so it runs for every event, including codes this class
        // ignores. The cast requires the extension stored under IntegrityPluginConstants.NAMESPACE
        // to be an IntegrityHost. A null extension passes the cast and is dereferenced only by the
        // scan state and completion branches.
        IntegrityHost integrityStateHost = (IntegrityHost) stateHost.getExtension(IntegrityPluginConstants.NAMESPACE);

        // Both values start null. Each branch fills them and hands them to updateLinkMap. Where no
        // scan type matches, or a compile issue arrives without a helper, the link map receives a
        // null system event.
        com.dranotix.manager.core.db.AgentEvent eventToSave = null;
        SystemEvent linkedSystemEvent = null;
        // Start failure of a scan: the agent sends the scan type as the first pipe-separated
        // field. Either scan type resets its state to 0. Given a helper, it raises an active host
        // error with ErrorCode.AGENT_REPORTED_OPERATION_ERROR and the scan-start-failed detail.
        // Without a helper, it links the system event the caller passed in.
        if (event.getEventCode() == com.dranotix.manager.core.db.AgentEvent.Type.AGENTEVENT_INTEGRITY_SCAN_START_FAILED.getTypeValue()) {
            // -1 matches neither case below. An unparsable or absent scan type therefore leaves
            // the event unlinked: no state change, no system event, and both values stay null.
            Integer scanType = -1;
            try {
                // split takes a regex, so the pipe must be escaped; an unescaped "|" would split
                // between every character. For data "1|access denied", params is {"1", "access
                // denied"}, which selects the scan-for-change case.
                String[] params = event.getData().split("\\|");
                //scan type is in the first parameter, remainder is the error
                if (params != null && params.length >= 1) {
                    // Integer.valueOf throws NumberFormatException for text such as "x" or " 1",
                    // since it does not trim. A null data string throws NullPointerException at
                    // the split. Both end in the catch below.
                    scanType = Integer.valueOf(params[0]);
                }
            } catch (Exception e) {
                // Catching the exception keeps scanType at -1, so a bad payload is only logged and
                // the method still returns true.
                log.warn("Could not parse the parameter IM scan type from Agent Event", e);
            }

            // scanType is an Integer. Comparing it with an int literal unboxes it, so the test
            // compares values rather than object references.
            if (scanType == 0) {//REBUILD BASELINE
                // Start failure and termination both set the rebuild-baseline state to 0, the same
                // value the baseline-completed branch sets directly.
                integrityStateHost.setRebuildBaselineStateIfDifferent(0);

                //couple the system event with an active host error
                if (aheUtilityObject != null) {
                    // The returned system event becomes the link target. Every error raise in this
                    // method passes false and an empty string as its last two arguments.
                    linkedSystemEvent = aheUtilityObject.updateActiveHostErrorsOnErrorNoSystemEventSave(Type.SYSTEM_INTEGRITY_REBUILD_BASELINE,
                            ErrorCode.AGENT_REPORTED_OPERATION_ERROR,
                            new Resource(IntegrityPluginConstants.NAMESPACE, "all.agentEvents.descriptions.integrityScanStartFailedDetail"), false, "");
                    // Built the same way in both arms and keyed by the configuration host's ID,
                    // not the state host's.
                    eventToSave = DatabaseObjectFactory.getAgentEventBean(event, configurationHost.getHostID());
                } else {
                    // Without a helper, the event is linked to the caller's systemEvent, which the
                    // Javadoc allows to be null.
                    linkedSystemEvent = systemEvent;
                    eventToSave = DatabaseObjectFactory.getAgentEventBean(event, configurationHost.getHostID());
                }
            } else if (scanType == 1) {//SCAN FOR CHANGE
                integrityStateHost.setIntegrityScanStateIfDifferent(0);

                if (aheUtilityObject != null) {
                    linkedSystemEvent = aheUtilityObject.updateActiveHostErrorsOnErrorNoSystemEventSave(Type.SYSTEM_INTEGRITY_SCAN_FOR_CHANGE,
                            ErrorCode.AGENT_REPORTED_OPERATION_ERROR,
                            new Resource(IntegrityPluginConstants.NAMESPACE, "all.agentEvents.descriptions.integrityScanStartFailedDetail"), false, "");
                    eventToSave = DatabaseObjectFactory.getAgentEventBean(event, configurationHost.getHostID());
                } else {
                    linkedSystemEvent = systemEvent;
                    eventToSave = DatabaseObjectFactory.getAgentEventBean(event, configurationHost.getHostID());
                }
            }
            // Called even when scanType matched neither case; both arguments are then null.
            AgentEventPeer.updateLinkMap(linkMap, linkedSystemEvent, eventToSave);
        } else if (event.getEventCode() == com.dranotix.manager.core.db.AgentEvent.Type.AGENTEVENT_INTEGRITY_SCAN_PAUSED.getTypeValue()) {
            Integer scanType = -1;
            try {
                String[] params = event.getData().split("\\|");
                //scan type is in the first parameter, remainder is the error
                if (params != null && params.length >= 1) {
                    scanType = Integer.valueOf(params[0]);
                }
            } catch (Exception e) {
                log.warn("Could not parse the parameter IM scan type from Agent Event", e);
            }
            if (scanType == 0) {//REBUILD BASELINE
                integrityStateHost.setRebuildBaselineStateIfDifferent(5);

                // createEvent receives the caller's origin and session. Both scan types use the
                // same title key, hostSystemIntegrityScanPaused; only the event code differs.
                linkedSystemEvent = SystemEventPeer.createEvent(IntegrityPluginConstants.HOST_SYSTEM_INTEGRITY_REBUILD_BASELINE_PAUSED, Host.class, configurationHost.getHostID(),
                        configurationHost.getName(), new Resource(IntegrityPluginConstants.NAMESPACE, "all.systemEvents.titles.hostSystemIntegrityScanPaused"), origin, session);
                eventToSave = DatabaseObjectFactory.getAgentEventBean(event, configurationHost.getHostID());
            } else if (scanType == 1) {//SCAN FOR CHANGE

                integrityStateHost.setIntegrityScanStateIfDifferent(5);

                linkedSystemEvent = SystemEventPeer.createEvent(IntegrityPluginConstants.HOST_SYSTEM_INTEGRITY_SCAN_PAUSED, Host.class, configurationHost.getHostID(),
                        configurationHost.getName(), new Resource(IntegrityPluginConstants.NAMESPACE, "all.systemEvents.titles.hostSystemIntegrityScanPaused"), origin, session);
                eventToSave = DatabaseObjectFactory.getAgentEventBean(event, configurationHost.getHostID());
            }
            AgentEventPeer.updateLinkMap(linkMap, linkedSystemEvent, eventToSave);
        } else if (event.getEventCode() == com.dranotix.manager.core.db.AgentEvent.Type.AGENTEVENT_INTEGRITY_SCAN_RESUMED.getTypeValue()) {
            Integer scanType = -1;
            try {
                String[] params = event.getData().split("\\|");
                //scan type is in the first parameter, remainder is the error
                if (params != null && params.length >= 1) {
                    scanType = Integer.valueOf(params[0]);
                }
            } catch (Exception e) {
                log.warn("Could not parse the parameter IM scan type from Agent Event", e);
            }
            if (scanType == 0) {//REBUILD BASELINE
                integrityStateHost.setRebuildBaselineStateIfDifferent(2);

                // As with pause, both scan types share the hostSystemIntegrityScanResumed title;
                // only the event code tells them apart.
                linkedSystemEvent = SystemEventPeer.createEvent(IntegrityPluginConstants.HOST_SYSTEM_INTEGRITY_REBUILD_BASELINE_RESUMED, Host.class, configurationHost.getHostID(),
                        configurationHost.getName(), new Resource(IntegrityPluginConstants.NAMESPACE, "all.systemEvents.titles.hostSystemIntegrityScanResumed"), origin,  session);
                eventToSave = DatabaseObjectFactory.getAgentEventBean(event, configurationHost.getHostID());
            } else if (scanType == 1) {//SCAN FOR CHANGE
                integrityStateHost.setIntegrityScanStateIfDifferent(2);

                linkedSystemEvent = SystemEventPeer.createEvent(IntegrityPluginConstants.HOST_SYSTEM_INTEGRITY_SCAN_RESUMED, Host.class, configurationHost.getHostID(),
                        configurationHost.getName(), new Resource(IntegrityPluginConstants.NAMESPACE, "all.systemEvents.titles.hostSystemIntegrityScanResumed"), origin, session);
                eventToSave = DatabaseObjectFactory.getAgentEventBean(event, configurationHost.getHostID());
            }
            AgentEventPeer.updateLinkMap(linkMap, linkedSystemEvent, eventToSave);
        } else if (event.getEventCode() == com.dranotix.manager.core.db.AgentEvent.Type.AGENTEVENT_INTEGRITY_SCAN_TERMINATED.getTypeValue()) {
            Integer scanType = -1;
            try {
                String[] params = event.getData().split("\\|");
                //scan type is in the first parameter, remainder is the error
                if (params != null && params.length >= 1) {
                    scanType = Integer.valueOf(params[0]);
                }
            } catch (Exception e) {
                log.warn("Could not parse the parameter IM scan type from Agent Event", e);
            }

            if (scanType == 0) {//REBUILD BASELINE
                integrityStateHost.setRebuildBaselineStateIfDifferent(0);

                //couple the system event with an active host error
                if (aheUtilityObject != null) {
                    linkedSystemEvent = aheUtilityObject.updateActiveHostErrorsOnErrorNoSystemEventSave(Type.SYSTEM_INTEGRITY_REBUILD_BASELINE,
                            ErrorCode.AGENT_REPORTED_OPERATION_ERROR,
                            new Resource(IntegrityPluginConstants.NAMESPACE, "all.agentEvents.descriptions.integrityScanTerminatedDetail"), false, "");
                    eventToSave = DatabaseObjectFactory.getAgentEventBean(event, configurationHost.getHostID());
                } else {
                    linkedSystemEvent = systemEvent;
                    eventToSave = DatabaseObjectFactory.getAgentEventBean(event, configurationHost.getHostID());
                }
            } else if (scanType == 1) {//SCAN FOR CHANGE
                integrityStateHost.setIntegrityScanStateIfDifferent(0);

                if (aheUtilityObject != null) {
                    linkedSystemEvent = aheUtilityObject.updateActiveHostErrorsOnErrorNoSystemEventSave(Type.SYSTEM_INTEGRITY_SCAN_FOR_CHANGE,
                            ErrorCode.AGENT_REPORTED_OPERATION_ERROR,
                            new Resource(IntegrityPluginConstants.NAMESPACE, "all.agentEvents.descriptions.integrityScanTerminatedDetail"), false, "");
                    eventToSave = DatabaseObjectFactory.getAgentEventBean(event, configurationHost.getHostID());
                } else {
                    linkedSystemEvent = systemEvent;
                    eventToSave = DatabaseObjectFactory.getAgentEventBean(event, configurationHost.getHostID());
                }
            }
            AgentEventPeer.updateLinkMap(linkMap, linkedSystemEvent, eventToSave);
        } else if (event.getEventCode() == com.dranotix.manager.core.db.AgentEvent.Type.AGENTEVENT_INTEGRITY_SCAN_VM_STALLED.getTypeValue()) {
            Integer scanType = -1;
            try {
                String[] params = event.getData().split("\\|");

                //scan type is in the first parameter, remainder is the error
                if (params != null && params.length >= 1) {
                    scanType = Integer.valueOf(params[0]);
                }
            } catch (Exception e) {
                log.warn("Could not parse the parameter IM scan type from Agent Event", e);
            }
            if (scanType == 0) {//REBUILD BASELINE
                // Unlike pause and resume, each scan type has its own title key here:
                // hostSystemIntegrityRebuildBaselineStalled for baseline and
                // hostSystemIntegrityScanStalled for scan for change.
                linkedSystemEvent = SystemEventPeer.createEvent(IntegrityPluginConstants.HOST_SYSTEM_INTEGRITY_REBUILD_BASELINE_STALLED, Host.class, configurationHost.getHostID(),
                        configurationHost.getName(), new Resource(IntegrityPluginConstants.NAMESPACE, "all.systemEvents.titles.hostSystemIntegrityRebuildBaselineStalled"), origin,  session);
                eventToSave = DatabaseObjectFactory.getAgentEventBean(event, configurationHost.getHostID());
            } else if (scanType == 1) {//SCAN FOR CHANGE
                linkedSystemEvent = SystemEventPeer.createEvent(IntegrityPluginConstants.HOST_SYSTEM_INTEGRITY_SCAN_STALLED, Host.class, configurationHost.getHostID(),
                        configurationHost.getName(), new Resource(IntegrityPluginConstants.NAMESPACE, "all.systemEvents.titles.hostSystemIntegrityScanStalled"), origin, session);
                eventToSave = DatabaseObjectFactory.getAgentEventBean(event, configurationHost.getHostID());
            }
            AgentEventPeer.updateLinkMap(linkMap, linkedSystemEvent, eventToSave);
        } else if (event.getEventCode() == com.dranotix.manager.core.db.AgentEvent.Type.AGENTEVENT_INTEGRITY_RULE_UNKNOWN_ENVIRONMENT_VARIABLE.getTypeValue()) {
            String integrityRuleName = null;
            String environmentVariableName = null;
            boolean gotParams = false;
            try {
                // For "x|ruleA|HOME", the rule name is "ruleA" and the variable is "HOME". For
                // "x|ruleA|", split drops the trailing empty field, so params[2] throws after the
                // rule name has been assigned. The name survives, but gotParams stays false.
                String[] params = event.getData().split("\\|");

                integrityRuleName = params[1];
                environmentVariableName = params[2];
                gotParams = true;
            } catch (Exception e) {
                // Any parse failure is ignored here. The alert is still raised with whatever
                // fields were assigned before the failure; the rest stay null.
                ;
            }

            // The guard skips building the string when debug logging is off. The parsed names
            // appear only when every field was read.
            if (log.isDebugEnabled()) {
                String debugMessage = "Integrity rule contained environment variable unknown to host.  Raising alert.  (Host: " + configurationHost.getHostID()
                        + " name: " + configurationHost.getName();
                if (gotParams) {
                    debugMessage += " Integrity Rule: " + integrityRuleName
                            + " environmentVariable: " + environmentVariableName;
                }
                debugMessage += ")";
                log.debug(debugMessage);
            }

            // The order (rule name, then host name, then variable) fixes which value fills each
            // argument position of the Resource. A field that failed to parse is passed as null.
            List<String> args = new ArrayList<String>();
            args.add(integrityRuleName);
            args.add(configurationHost.getName());
            args.add(environmentVariableName);

            //couple the system event with an active host error
            if (aheUtilityObject != null) {
                //use integrityRuleName, hostname and environment variable name as arguments
                linkedSystemEvent = aheUtilityObject.updateActiveHostErrorsOnErrorNoSystemEventSave(Type.INTEGRITY_COMPILE_ISSUE,
                        null,
                        new Resource(IntegrityPluginConstants.NAMESPACE,
                                "all.agentEvents.descriptions.integrityRuleCompileIssue.unknownEnvironmentVariable",
                                args.toArray()), false, "");
            }

            // The bean is built whether or not a helper was present, so the agent event is always
            // passed to updateLinkMap.
            eventToSave = DatabaseObjectFactory.getAgentEventBean(event, configurationHost.getHostID());
            AgentEventPeer.updateLinkMap(linkMap, linkedSystemEvent, eventToSave);

        } else if (event.getEventCode() == com.dranotix.manager.core.db.AgentEvent.Type.AGENTEVENT_INTEGRITY_RULE_BAD_BASE.getTypeValue()) {
            String integrityRuleName = null;
            String badBase = null;
            boolean gotParams = false;
            // Field 2 is the path. For "x|ruleA", reading params[2] throws and badBase stays null.
            try {
                String[] params = event.getData().split("\\|");
                integrityRuleName = params[1];
                badBase = params[2];
                gotParams = true;
            } catch (Exception e) {
                ;
            }

            if (log.isDebugEnabled()) {
                String debugMessage = "Integrity rule contained a bad path.  Raising alert.  (Host: " + configurationHost.getHostID()
                        + " name: " + configurationHost.getName();
                if (gotParams) {
                    debugMessage += " Integrity Rule: " + integrityRuleName
                            + " path: " + badBase;
                }
                debugMessage += ")";
                log.debug(debugMessage);
            }

            List<String> args = new ArrayList<String>();
            args.add(integrityRuleName);
            args.add(configurationHost.getName());
            args.add(badBase);

            // The Resource gets the rule name, host name and path in that order.
            if (aheUtilityObject != null) {
                //use integrityRuleName, hostname and bad path as arguments
                linkedSystemEvent = aheUtilityObject.updateActiveHostErrorsOnErrorNoSystemEventSave(Type.INTEGRITY_COMPILE_ISSUE,
                        null,
                        new Resource(IntegrityPluginConstants.NAMESPACE, "all.agentEvents.descriptions.integrityRuleCompileIssue.badBase", args.toArray()), false, "");
            }

            eventToSave = DatabaseObjectFactory.getAgentEventBean(event, configurationHost.getHostID());
            AgentEventPeer.updateLinkMap(linkMap, linkedSystemEvent, eventToSave);

        } else if (event.getEventCode() == com.dranotix.manager.core.db.AgentEvent.Type.AGENTEVENT_INTEGRITY_RULE_UNKNOWN_ENTITY.getTypeValue()) {
            String integrityRuleName = null;
            String unknownEntity = null;
            boolean gotParams = false;
            try {
                String[] params = event.getData().split("\\|");
                integrityRuleName = params[1];
                unknownEntity = params[2];
                gotParams = true;
            } catch (Exception e) {
                ;
            }

            if (log.isDebugEnabled()) {
                String debugMessage = "Integrity rule contained an unknown Entity.  Raising alert.  (Host: " + configurationHost.getHostID()
                        + " name: " + configurationHost.getName();
                if (gotParams) {
                    debugMessage += " Integrity Rule: " + integrityRuleName
                            + " Entity: " + unknownEntity;
                }
                debugMessage += ")";
                log.debug(debugMessage);
            }

            //use integrityRuleName, hostname and entity as arguments
            List<String> args = new ArrayList<String>();
            args.add(integrityRuleName);
            args.add(configurationHost.getName());
            args.add(unknownEntity);

            if (aheUtilityObject != null) {
                linkedSystemEvent = aheUtilityObject.updateActiveHostErrorsOnErrorNoSystemEventSave(Type.INTEGRITY_COMPILE_ISSUE,
                        null,
                        new Resource(IntegrityPluginConstants.NAMESPACE, "all.agentEvents.descriptions.integrityRuleCompileIssue.unknownEntitySet", args.toArray()), false, "");
            }

            eventToSave = DatabaseObjectFactory.getAgentEventBean(event, configurationHost.getHostID());
            AgentEventPeer.updateLinkMap(linkMap, linkedSystemEvent, eventToSave);
        } else if (event.getEventCode() == com.dranotix.manager.core.db.AgentEvent.Type.AGENTEVENT_INTEGRITY_RULE_UNSUPPORTED_ENTITY.getTypeValue()) {
            String integrityRuleName = null;
            String unsupportedEntity = null;
            boolean gotParams = false;
            try {
                String[] params = event.getData().split("\\|");
                integrityRuleName = params[1];
                unsupportedEntity = params[2];
                gotParams = true;
            } catch (Exception e) {
                ;
            }

            if (log.isDebugEnabled()) {
                String debugMessage = "Integrity rule contained an unsupported Entity.  Raising alert.  (Host: " + configurationHost.getHostID()
                        + " name: " + configurationHost.getName();
                if (gotParams) {
                    debugMessage += " Integrity Rule: " + integrityRuleName
                            + " Entity: " + unsupportedEntity;
                }
                debugMessage += ")";
                log.debug(debugMessage);
            }

            //use integrityRuleName, hostname and entity as arguments
            List<String> args = new ArrayList<String>();
            args.add(integrityRuleName);
            args.add(configurationHost.getName());
            args.add(unsupportedEntity);

            if (aheUtilityObject != null) {
                linkedSystemEvent = aheUtilityObject.updateActiveHostErrorsOnErrorNoSystemEventSave(Type.INTEGRITY_COMPILE_ISSUE,
                        null,
                        new Resource(IntegrityPluginConstants.NAMESPACE, "all.agentEvents.descriptions.integrityRuleCompileIssue.unsupportedEntitySet", args.toArray()), false, "");
            }

            eventToSave = DatabaseObjectFactory.getAgentEventBean(event, configurationHost.getHostID());
            AgentEventPeer.updateLinkMap(linkMap, linkedSystemEvent, eventToSave);
        } else if (event.getEventCode() == com.dranotix.manager.core.db.AgentEvent.Type.AGENTEVENT_INTEGRITY_RULE_UNKNOWN_FEATURE.getTypeValue()) {
            String integrityRuleName = null;
            String entityName = null;
            String unknownFeature = null;
            boolean gotParams = false;
            try {
                String[] params = event.getData().split("\\|");
                integrityRuleName = params[1];
                entityName = params[2];
                unknownFeature = params[3];
                gotParams = true;
            } catch (Exception e) {
                ;
            }

            if (log.isDebugEnabled()) {
                String debugMessage = "Integrity rule contained an unknown Feature.  Raising alert.  (Host: " + configurationHost.getHostID()
                        + " name: " + configurationHost.getName();
                if (gotParams) {
                    debugMessage += " Integrity Rule: " + integrityRuleName
                            + " Entity Set: " + entityName
                            + " Feature: " + unknownFeature;
                }
                debugMessage += ")";
                log.debug(debugMessage);
            }

            //use integrityRuleName, hostname, entity set and feature as arguments
            List<String> args = new ArrayList<String>();
            args.add(integrityRuleName);
            args.add(configurationHost.getName());
            args.add(entityName);
            args.add(unknownFeature);

            if (aheUtilityObject != null) {
                linkedSystemEvent = aheUtilityObject.updateActiveHostErrorsOnErrorNoSystemEventSave(Type.INTEGRITY_COMPILE_ISSUE,
                        null,
                        new Resource(IntegrityPluginConstants.NAMESPACE, "all.agentEvents.descriptions.integrityRuleCompileIssue.unknownFeature", args.toArray()), false, "");
            }

            eventToSave = DatabaseObjectFactory.getAgentEventBean(event, configurationHost.getHostID());
            AgentEventPeer.updateLinkMap(linkMap, linkedSystemEvent, eventToSave);
        } else if (event.getEventCode() == com.dranotix.manager.core.db.AgentEvent.Type.AGENTEVENT_INTEGRITY_RULE_UNSUPPORTED_FEATURE.getTypeValue()) {
            String integrityRuleName = null;
            String entitySetName = null;
            String unsupportedFeature = null;
            boolean gotParams = false;
            try {
                String[] params = event.getData().split("\\|");
                integrityRuleName = params[1];
                entitySetName = params[2];
                unsupportedFeature = params[3];
                gotParams = true;
            } catch (Exception e) {
                ;
            }

            if (log.isDebugEnabled()) {
                String debugMessage = "Integrity rule contained an unsupported Feature.  Raising alert.  (Host: " + configurationHost.getHostID()
                        + " name: " + configurationHost.getName();
                if (gotParams) {
                    debugMessage += " Integrity Rule: " + integrityRuleName
                            + " Entity Set: " + entitySetName
                            + " Feature: " + unsupportedFeature;
                }
                debugMessage += ")";
                log.debug(debugMessage);
            }

            //use integrityRuleName, hostname, entity set and feature as arguments
            List<String> args = new ArrayList<String>();
            args.add(integrityRuleName);
            args.add(configurationHost.getName());
            args.add(entitySetName);
            args.add(unsupportedFeature);

            if (aheUtilityObject != null) {
                linkedSystemEvent = aheUtilityObject.updateActiveHostErrorsOnErrorNoSystemEventSave(Type.INTEGRITY_COMPILE_ISSUE,
                        null,
                        new Resource(IntegrityPluginConstants.NAMESPACE, "all.agentEvents.descriptions.integrityRuleCompileIssue.unsupportedFeature", args.toArray()), false, "");
            }

            eventToSave = DatabaseObjectFactory.getAgentEventBean(event, configurationHost.getHostID());
            AgentEventPeer.updateLinkMap(linkMap, linkedSystemEvent, eventToSave);
        } else if (event.getEventCode() == com.dranotix.manager.core.db.AgentEvent.Type.AGENTEVENT_INTEGRITY_RULE_UNKNOWN_ATTRIBUTE.getTypeValue()) {
            String integrityRuleName = null;
            String entitySetName = null;
            String unknownAttribute = null;
            boolean gotParams = false;
            try {
                String[] params = event.getData().split("\\|");
                integrityRuleName = params[1];
                entitySetName = params[2];
                unknownAttribute = params[3];
                gotParams = true;
            } catch (Exception e) {
                ;
            }


            if (log.isDebugEnabled()) {
                String debugMessage = "Integrity rule contained an unknown Attribute.  Raising alert.  (Host: " + configurationHost.getHostID()
                        + " name: " + configurationHost.getName();
                if (gotParams) {
                    debugMessage += " Integrity Rule: " + integrityRuleName
                            + " Entity Set: " + entitySetName
                            + " Attribute: " + unknownAttribute;
                }
                debugMessage += ")";
                log.debug(debugMessage);
            }

            //use integrityRuleName, hostname, entity set and attribute as arguments
            List<String> args = new ArrayList<String>();
            args.add(integrityRuleName);
            args.add(configurationHost.getName());
            args.add(entitySetName);
            args.add(unknownAttribute);

            if (aheUtilityObject != null) {
                linkedSystemEvent = aheUtilityObject.updateActiveHostErrorsOnErrorNoSystemEventSave(Type.INTEGRITY_COMPILE_ISSUE,
                        null,
                        new Resource(IntegrityPluginConstants.NAMESPACE, "all.agentEvents.descriptions.integrityRuleCompileIssue.unknownAttribute", args.toArray()), false, "");
            }

            eventToSave = DatabaseObjectFactory.getAgentEventBean(event, configurationHost.getHostID());
            AgentEventPeer.updateLinkMap(linkMap, linkedSystemEvent, eventToSave);
        } else if (event.getEventCode() == com.dranotix.manager.core.db.AgentEvent.Type.AGENTEVENT_INTEGRITY_RULE_UNSUPPORTED_ATTRIBUTE.getTypeValue()) {
            String integrityRuleName = null;
            String entitySetName = null;
            String unsupportedAttribute = null;
            boolean gotParams = false;
            try {
                String[] params = event.getData().split("\\|");
                integrityRuleName = params[1];
                entitySetName = params[2];
                unsupportedAttribute = params[3];
                gotParams = true;
            } catch (Exception e) {
                ;
            }

            if (log.isDebugEnabled()) {
                String debugMessage = "Integrity rule contained an unsupported Attribute.  Raising alert.  (Host: " + configurationHost.getHostID()
                        + " name: " + configurationHost.getName();
                if (gotParams) {
                    debugMessage += " Integrity Rule: " + integrityRuleName
                            + " Attribute: " + unsupportedAttribute;
                }
                debugMessage += ")";
                log.debug(debugMessage);
            }

            //use integrityRuleName, hostname, entity set and attribute as arguments
            List<String> args = new ArrayList<String>();
            args.add(integrityRuleName);
            args.add(configurationHost.getName());
            args.add(entitySetName);
            args.add(unsupportedAttribute);

            if (aheUtilityObject != null) {
                linkedSystemEvent = aheUtilityObject.updateActiveHostErrorsOnErrorNoSystemEventSave(Type.INTEGRITY_COMPILE_ISSUE,
                        null,
                        new Resource(IntegrityPluginConstants.NAMESPACE, "all.agentEvents.descriptions.integrityRuleCompileIssue.unsupportedAttribute", args.toArray()), false, "");
            }

            eventToSave = DatabaseObjectFactory.getAgentEventBean(event, configurationHost.getHostID());
            AgentEventPeer.updateLinkMap(linkMap, linkedSystemEvent, eventToSave);
        } else if (event.getEventCode() == com.dranotix.manager.core.db.AgentEvent.Type.AGENTEVENT_INTEGRITY_RULE_ENTITYSET_UNKNOWN_ATTRIBUTE.getTypeValue()) {
            String integrityRuleName = null;
            String entitySetName = null;
            String unknownAttributes = null;
            boolean gotParams = false;
            try {
                String[] params = event.getData().split("\\|");
                integrityRuleName = params[1];
                entitySetName = params[2];
                unknownAttributes = params[3];
                gotParams = true;
            } catch (Exception e) {
                ;
            }

            if (log.isDebugEnabled()) {
                String debugMessage = "Integrity rule contained an Entity with an unknown Attribute.  Raising alert.  (Host: " + configurationHost.getHostID()
                        + " name: " + configurationHost.getName();
                if (gotParams) {
                    debugMessage += " Integrity Rule: " + integrityRuleName + " Entity: " + entitySetName + " Attribute: " + unknownAttributes;
                }
                debugMessage += ")";
                log.debug(debugMessage);
            }

            //use integrityRuleName, hostname, entity set and attributes as arguments
            List<String> args = new ArrayList<String>();
            args.add(integrityRuleName);
            args.add(configurationHost.getName());
            args.add(entitySetName);
            args.add(unknownAttributes);

            if (aheUtilityObject != null) {
                linkedSystemEvent = aheUtilityObject.updateActiveHostErrorsOnErrorNoSystemEventSave(Type.INTEGRITY_COMPILE_ISSUE,
                        null,
                        new Resource(IntegrityPluginConstants.NAMESPACE, "all.agentEvents.descriptions.integrityRuleCompileIssue.entitySetUnknownAttribute", args.toArray()), false, "");
            }

            eventToSave = DatabaseObjectFactory.getAgentEventBean(event, configurationHost.getHostID());
            AgentEventPeer.updateLinkMap(linkMap, linkedSystemEvent, eventToSave);
        } else if (event.getEventCode() == com.dranotix.manager.core.db.AgentEvent.Type.AGENTEVENT_INTEGRITY_RULE_UNKNOWN_REGISTRY_STRING.getTypeValue()) {
            String integrityRuleName = null;
            String registrytStringName = null;
            boolean gotParams = false;
            try {
                String[] params = event.getData().split("\\|");
                integrityRuleName = params[1];
                registrytStringName = params[2];
                gotParams = true;
            } catch (Exception e) {
                ;
            }

            if (log.isDebugEnabled()) {
                String debugMessage = "Integrity rule contained registry string unknown to host.  Raising alert.  (Host: " + configurationHost.getHostID()
                        + " name: " + configurationHost.getName();
                if (gotParams) {
                    debugMessage += " Integrity Rule: " + integrityRuleName
                            + " registry string: " + registrytStringName;
                }
                debugMessage += ")";
                log.debug(debugMessage);
            }

            //use integrityRuleName, hostname and registry string as arguments
            List<String> args = new ArrayList<String>();
            args.add(integrityRuleName);
            args.add(configurationHost.getName());
            args.add(registrytStringName);

            if (aheUtilityObject != null) {
                linkedSystemEvent = aheUtilityObject.updateActiveHostErrorsOnErrorNoSystemEventSave(Type.INTEGRITY_COMPILE_ISSUE,
                        null,
                        new Resource(IntegrityPluginConstants.NAMESPACE, "all.agentEvents.descriptions.integrityRuleCompileIssue.unknownRegistryString", args.toArray()), false, "");
            }

            eventToSave = DatabaseObjectFactory.getAgentEventBean(event, configurationHost.getHostID());
            AgentEventPeer.updateLinkMap(linkMap, linkedSystemEvent, eventToSave);
        } else if (event.getEventCode() == com.dranotix.manager.core.db.AgentEvent.Type.AGENTEVENT_INTEGRITY_RULE_WQLSET_MISSING_NAMESPACE_WQL_QUERY.getTypeValue()
                || event.getEventCode() == com.dranotix.manager.core.db.AgentEvent.Type.AGENTEVENT_INTEGRITY_RULE_WQLSET_UNKNOWN_PROVIDER_VALUE.getTypeValue()) {
            String integrityRuleName = null;
            String entitySetName = null;
            String unknownAttributes = null;
            boolean gotParams = false;
            try {
                String[] params = event.getData().split("\\|");
                integrityRuleName = params[1];
                entitySetName = params[2];
                unknownAttributes = params[3];
                gotParams = true;
            } catch (Exception e) {
                ;
            }

            if (log.isDebugEnabled()) {
                String debugMessage = "Integrity rule contained an Entity with an invalid/missing WQLSet Attribute.  Raising alert.  (Host: " + configurationHost.getHostID()
                        + " name: " + configurationHost.getName();
                if (gotParams) {
                    debugMessage += " Integrity Rule: " + integrityRuleName + " Entity: " + entitySetName + " Attribute: " + unknownAttributes;
                }
                debugMessage += ")";
                log.debug(debugMessage);
            }

            //use integrityRuleName, hostname, entity set and attributes as arguments
            List<String> args = new ArrayList<String>();
            args.add(integrityRuleName);
            args.add(configurationHost.getName());
            args.add(entitySetName);
            args.add(unknownAttributes);

            if (aheUtilityObject != null) {
                Resource errorDesc = null;
                // Tests the code again to pick the description. The missing namespace/query code
                // gets integrityRuleMissingNamespaceWQLQuery; the other code reaching this branch
                // gets integrityRuleUnknownProviderValue.
                if (event.getEventCode() == com.dranotix.manager.core.db.AgentEvent.Type.AGENTEVENT_INTEGRITY_RULE_WQLSET_MISSING_NAMESPACE_WQL_QUERY.getTypeValue()) {
                    errorDesc = new Resource(IntegrityPluginConstants.NAMESPACE,
                            "all.agentEvents.descriptions.integrityRuleCompileIssue.integrityRuleMissingNamespaceWQLQuery",
                            args.toArray());
                } else {
                    errorDesc = new Resource(IntegrityPluginConstants.NAMESPACE,
                            "all.agentEvents.descriptions.integrityRuleCompileIssue.integrityRuleUnknownProviderValue",
                            args.toArray());
                }

                linkedSystemEvent = aheUtilityObject.updateActiveHostErrorsOnErrorNoSystemEventSave(Type.INTEGRITY_COMPILE_ISSUE,
                        null,
                        errorDesc, false, "");
            }

            eventToSave = DatabaseObjectFactory.getAgentEventBean(event, configurationHost.getHostID());
            AgentEventPeer.updateLinkMap(linkMap, linkedSystemEvent, eventToSave);
        } else if (event.getEventCode() == com.dranotix.manager.core.db.AgentEvent.Type.AGENTEVENT_INTEGRITY_RULE_INCOMPATIBLE.getTypeValue()) {

            // The setting is checked first. With it off, no error is raised even when a helper
            // exists, and the agent event is linked to a null system event.
            if (IntegrityUtilities.raiseDegenerateRuleErrors() && aheUtilityObject != null) {
                linkedSystemEvent = aheUtilityObject.updateActiveHostErrorsOnErrorNoSystemEventSave(Type.INTEGRITY_COMPILE_ISSUE,
                        null,
                        new Resource(IntegrityPluginConstants.NAMESPACE, "all.agentEvents.descriptions.integrityRuleCompileIssue.integrityRuleIncompatible"), false, "");
            }

            eventToSave = DatabaseObjectFactory.getAgentEventBean(event, configurationHost.getHostID());
            AgentEventPeer.updateLinkMap(linkMap, linkedSystemEvent, eventToSave);
        } else if (event.getEventCode() == com.dranotix.manager.core.db.AgentEvent.Type.AGENTEVENT_INTEGRITY_SCAN_STARTED.getTypeValue()) {
            Integer scanType = -1;
            try {
                String[] params = event.getData().split("\\|");
                //scan type is in the first parameter, remainder is the error
                if (params != null && params.length >= 1) {
                    scanType = Integer.valueOf(params[0]);
                }
            } catch (Exception e) {
                log.warn("Could not parse the parameter IM scan type from Agent Event", e);
            }

            if (scanType == 0) {//REBUILD BASELINE
                integrityStateHost.setRebuildBaselineStateIfDifferent(2);

                linkedSystemEvent = SystemEventPeer.createEvent(IntegrityPluginConstants.HOST_SYSTEM_INTEGRITY_REBUILD_BASELINE_STARTED, Host.class, configurationHost.getHostID(),
                        configurationHost.getName(), new Resource(IntegrityPluginConstants.NAMESPACE, "all.systemEvents.titles.hostSystemIntegrityRebuildBaselineStarted"), origin, session);
                eventToSave = DatabaseObjectFactory.getAgentEventBean(event, configurationHost.getHostID());
            } else if (scanType == 1) {//SCAN FOR CHANGE
                integrityStateHost.setIntegrityScanStateIfDifferent(2);

                linkedSystemEvent = SystemEventPeer.createEvent(IntegrityPluginConstants.HOST_SYSTEM_INTEGRITY_SCAN_STARTED, Host.class, configurationHost.getHostID(),
                        configurationHost.getName(), new Resource(IntegrityPluginConstants.NAMESPACE, "all.systemEvents.titles.hostSystemIntegrityScanStarted"), origin, session);
                eventToSave = DatabaseObjectFactory.getAgentEventBean(event, configurationHost.getHostID());
            }
            AgentEventPeer.updateLinkMap(linkMap, linkedSystemEvent, eventToSave);
        } else if (event.getEventCode() == com.dranotix.manager.core.db.AgentEvent.Type.AGENTEVENT_BASELINE_CREATED_PARTIAL.getTypeValue()
                || event.getEventCode() == com.dranotix.manager.core.db.AgentEvent.Type.AGENTEVENT_BASELINE_CREATED_FULL.getTypeValue()) {
            // Partial and full baseline both land here. They set the baseline state with
            // setRebuildBaselineState rather than the IfDifferent variant the scan-type branches
            // use.
            integrityStateHost.setRebuildBaselineState(0);

            // The completion time is the manager's clock when the event is processed, whereas the
            // scan-for-change branch below uses the agent event's timestamp. A partial baseline
            // also updates this full-baseline field.
            integrityStateHost.setLastFullBaselineComplete(new Date());
            linkedSystemEvent = SystemEventPeer.createEvent(IntegrityPluginConstants.HOST_SYSTEM_INTEGRITY_REBUILD_BASELINE_COMPLETED, Host.class, configurationHost.getHostID(),
                    configurationHost.getName(), new Resource(IntegrityPluginConstants.NAMESPACE, "all.systemEvents.titles.hostSystemIntegrityRebuildBaselineCompleted"), origin, session);

            eventToSave = DatabaseObjectFactory.getAgentEventBean(event, configurationHost.getHostID());
            AgentEventPeer.updateLinkMap(linkMap, linkedSystemEvent, eventToSave);
        } else if (event.getEventCode() == com.dranotix.manager.core.db.AgentEvent.Type.AGENTEVENT_SCAN_FOR_CHANGE_COMPLETED.getTypeValue()) {
            // Needs no scan-type field: the event code alone identifies a completed scan for
            // change.
            integrityStateHost.setIntegrityScanState(0);
            // Taken from the agent event's own timestamp, not the current time.
            integrityStateHost.setLastIntegrityScanComplete(event.getTimestamp());
            linkedSystemEvent = SystemEventPeer.createEvent(IntegrityPluginConstants.HOST_SYSTEM_INTEGRITY_SCAN_COMPLETED, Host.class, configurationHost.getHostID(),
                    configurationHost.getName(), new Resource(IntegrityPluginConstants.NAMESPACE, "all.systemEvents.titles.hostSystemIntegrityScanCompleted"), origin, session);

            eventToSave = DatabaseObjectFactory.getAgentEventBean(event, configurationHost.getHostID());
            AgentEventPeer.updateLinkMap(linkMap, linkedSystemEvent, eventToSave);
        } else if (event.getEventCode() == com.dranotix.manager.core.db.AgentEvent.Type.AGENTEVENT_EXTENSION_INSTALL_STARTED.getTypeValue()) {
            // There is no try block here, so a null data string escapes as a NullPointerException.
            // Data without a pipe still yields one field, the whole string.
            String[] params = event.getData().split("\\|");
            //first parameter is the module name
            String moduleName = params[0];
            // A case-insensitive match against IntegrityPluginConstants.IM.toString().
            if (!moduleName.equalsIgnoreCase(IntegrityPluginConstants.IM.toString())) {
                return false;
            }

            // Recorded on the generic state host, not the IntegrityHost extension. The success and
            // failure branches remove the same entry.
            stateHost.addToCurrentlyInstallingExtensions(IntegrityPluginConstants.IM.toString());
            // createEventLogOnException takes no origin argument, unlike createEvent above. All
            // split fields, module name first, become the description arguments.
            linkedSystemEvent = SystemEventPeer.createEventLogOnException(IntegrityPluginConstants.INTEGRITY_AGENT_EXTENSION_INSTALL_STARTED, Host.class, configurationHost.getHostID(),
                    configurationHost.getName(), new Resource(IntegrityPluginConstants.NAMESPACE, "all.systemEvents.descriptions.integrityExtensionInstallStarted", (Object[]) params), session);
            eventToSave = DatabaseObjectFactory.getAgentEventBean(event, configurationHost.getHostID());
            AgentEventPeer.updateLinkMap(linkMap, linkedSystemEvent, eventToSave);

        } else if (event.getEventCode() == com.dranotix.manager.core.db.AgentEvent.Type.AGENTEVENT_EXTENSION_INSTALL_SUCCEEDED.getTypeValue()) {
            // On success, the module entry is removed from the installing set. Given a helper,
            // INTEGRITY_AGENT_EXTENSION_INSTALL is then cleared with the succeeded event.
            String[] params = event.getData().split("\\|");
            //first parameter is the module name
            String moduleName = params[0];
            if (!moduleName.equalsIgnoreCase(IntegrityPluginConstants.IM.toString())) {
                return false;
            }
            stateHost.removeFromCurrentlyInstallingExtensions(IntegrityPluginConstants.IM.toString());

            if (aheUtilityObject != null) {
                // The helper's returned system event becomes the link target; without a helper,
                // the link gets null.
                linkedSystemEvent = aheUtilityObject.updateActiveHostErrorsOnSuccessNoSystemEventSave(Type.INTEGRITY_AGENT_EXTENSION_INSTALL,
                        IntegrityPluginConstants.INTEGRITY_AGENT_EXTENSION_INSTALL_SUCCEEDED,
                        new Resource(IntegrityPluginConstants.NAMESPACE, "all.systemEvents.descriptions.integrityExtensionInstallSucceeded", (Object[]) params),
                        false, false);
            }

            eventToSave = DatabaseObjectFactory.getAgentEventBean(event, configurationHost.getHostID());
            AgentEventPeer.updateLinkMap(linkMap, linkedSystemEvent, eventToSave);

        } else if (event.getEventCode() == com.dranotix.manager.core.db.AgentEvent.Type.AGENTEVENT_EXTENSION_INSTALL_FAILED.getTypeValue()) {
            // Failure also removes the installing entry. When a helper exists, it raises
            // INTEGRITY_AGENT_EXTENSION_INSTALL with a null ErrorCode and a description without
            // arguments.
            String[] params = event.getData().split("\\|");
            //first parameter is the module name
            String moduleName = params[0];
            if (!moduleName.equalsIgnoreCase(IntegrityPluginConstants.IM.toString())) {
                return false;
            }
            stateHost.removeFromCurrentlyInstallingExtensions(IntegrityPluginConstants.IM.toString());

            if (aheUtilityObject != null) {
                linkedSystemEvent = aheUtilityObject.updateActiveHostErrorsOnErrorNoSystemEventSave(Type.INTEGRITY_AGENT_EXTENSION_INSTALL,
                        null,
                        new Resource(IntegrityPluginConstants.NAMESPACE, "all.agentEvents.descriptions.integrityExtensionInstallFailed"), false, "");
            }

            eventToSave = DatabaseObjectFactory.getAgentEventBean(event, configurationHost.getHostID());
            AgentEventPeer.updateLinkMap(linkMap, linkedSystemEvent, eventToSave);

        } else if (event.getEventCode() == com.dranotix.manager.core.db.AgentEvent.Type.AGENTEVENT_EXTENSION_DOWNLOAD_SUCCEEDED.getTypeValue()) {
            // A finished download changes no host state and raises no error. After the same
            // module-name check, it only creates a system event.
            String[] params =  event.getData().split("\\|");
            //first parameter is the module name
            String moduleName = params[0];
            if (!moduleName.equalsIgnoreCase(IntegrityPluginConstants.IM.toString())) {
                return false;
            }

            // The split fields, module name first, become the download description's arguments; as
            // above, no origin is passed.
            linkedSystemEvent = SystemEventPeer.createEventLogOnException(IntegrityPluginConstants.INTEGRITY_AGENT_EXTENSION_DOWNLOAD_SUCCEEDED, Host.class, configurationHost.getHostID(),
                    configurationHost.getName(), new Resource(IntegrityPluginConstants.NAMESPACE, "all.systemEvents.descriptions.integrityExtensionDownloadSucceeded", (Object[]) params), session);
            eventToSave = DatabaseObjectFactory.getAgentEventBean(event, configurationHost.getHostID());
            AgentEventPeer.updateLinkMap(linkMap, linkedSystemEvent, eventToSave);

        } else if (event.getEventCode() == com.dranotix.manager.core.db.AgentEvent.Type.AGENTEVENT_INTEGRITY_RULE_MD5_FIPS_ERROR.getTypeValue()
                || event.getEventCode() == com.dranotix.manager.core.db.AgentEvent.Type.AGENTEVENT_INTEGRITY_RULE_MD5_WARNING.getTypeValue()) {
            String integrityRuleName = "";
            boolean gotParams = false;
            try {
                String[] params = event.getData().split("\\|");
                // Only field 1 is read. For "x", the read throws and the rule name stays empty.
                integrityRuleName = params[1];
                gotParams = true;
            } catch (Exception e) {
                log.warn("Could not parse the rule name from Agent Event", e);
            }

            if (log.isDebugEnabled()) {
                String debugMessage = "EntitySet FileSet contains an md5 attribute.  Raising alert.  (Host: " + configurationHost.getHostID()
                        + " name: " + configurationHost.getName();
                if (gotParams) {
                    debugMessage += " Integrity Rule: " + integrityRuleName;
                }
                debugMessage += ")";
                log.debug(debugMessage);
            }

            //use integrityRuleName and hostname as arguments
            List<String> args = new ArrayList<String>();
            // Only two arguments here: the rule name, then the host name.
            args.add(integrityRuleName);
            args.add(configurationHost.getName());

            if (aheUtilityObject != null) {
                Resource resource = null;
                // The FIPS error code selects integrityRuleMD5FIPS and the warning code selects
                // integrityRuleMD5nonFIPS. Both raise INTEGRITY_COMPILE_ISSUE.
                if (event.getEventCode() == com.dranotix.manager.core.db.AgentEvent.Type.AGENTEVENT_INTEGRITY_RULE_MD5_FIPS_ERROR.getTypeValue()) {
                    resource = new Resource(IntegrityPluginConstants.NAMESPACE, "all.agentEvents.descriptions.integrityRuleCompileIssue.integrityRuleMD5FIPS", args.toArray());
                } else {
                    resource = new Resource(IntegrityPluginConstants.NAMESPACE, "all.agentEvents.descriptions.integrityRuleCompileIssue.integrityRuleMD5nonFIPS", args.toArray());
                }

                linkedSystemEvent = aheUtilityObject.updateActiveHostErrorsOnErrorNoSystemEventSave(Type.INTEGRITY_COMPILE_ISSUE, null, resource, false, "");
            }

            eventToSave = DatabaseObjectFactory.getAgentEventBean(event, configurationHost.getHostID());
            AgentEventPeer.updateLinkMap(linkMap, linkedSystemEvent, eventToSave);
        } else if (event.getEventCode() == com.dranotix.manager.core.db.AgentEvent.Type.AGENTEVENT_INTEGRITY_REBOOT_REQUIRED.getTypeValue()) {
            // Every field, including field 0, becomes an argument of the reboot-required
            // description. There is no try block, so null data throws.
            String[] params = event.getData().split("\\|");

            //couple the system event with an active host error
            if (aheUtilityObject != null) {
                // The error raised here stays until handleAgentReboot clears it.
                linkedSystemEvent = aheUtilityObject.updateActiveHostErrorsOnErrorNoSystemEventSave(Type.INTEGRITY_REBOOT_REQUIRED,
                        null,
                        new Resource(IntegrityPluginConstants.NAMESPACE, "all.systemEvents.descriptions.hostErrors.integrityRebootRequired", (Object[]) params), false, "");
            }

            eventToSave = DatabaseObjectFactory.getAgentEventBean(event, configurationHost.getHostID());
            AgentEventPeer.updateLinkMap(linkMap, linkedSystemEvent, eventToSave);
        } else {
            // Unrecognised codes return false without changing host state or the link map.
            return false;
        }

        // Reached by every handled branch, including scan branches whose scan type matched neither
        // case.
        return true;
    }


    /**
     * Clears INTEGRITY_REBOOT_REQUIRED through the helper, and does nothing without one. Unlike
     * saveLinkedAgentEvents, it calls the plain updateActiveHostErrorsOnSuccess rather than a
     * NoSystemEventSave variant.
     */
    public void handleAgentReboot(ActiveHostErrorUtilityObject aheUtilityObject) throws SQLException {
        if (aheUtilityObject != null) {    // Reset Integrity reboot required ahe
            // Passes null for both the success event and the description, with the flags true and
            // false. The reboot-required type defines no success event of its own.
            aheUtilityObject.updateActiveHostErrorsOnSuccess(Type.INTEGRITY_REBOOT_REQUIRED, null, null, true, false);

        }
    }
}

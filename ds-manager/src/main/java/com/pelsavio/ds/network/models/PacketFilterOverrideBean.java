/*
 * Backs a dialog that edits one packet filter's override for either a host or a security profile.
 * processRequest loads the filter and applies the overrides inherited through the profile chain,
 * so currentPacketFilter shows the effective values. It also loads schedules, IP, port and MAC
 * lists and rule contexts for the form's pickers. On a first view it copies the directly assigned
 * override into the fields. On a postback it rebuilds those fields from request parameters and,
 * for SAVE, writes them into a new or existing override row in a transaction, or deletes that row
 * when it has no effect.
 */
package com.pelsavio.ds.network.models;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.IPList;
import com.dranotix.manager.core.db.IPListPeer;
import com.dranotix.manager.core.db.PortList;
import com.dranotix.manager.core.db.PortListPeer;
import com.dranotix.manager.core.db.Schedule;
import com.dranotix.manager.core.db.SchedulePeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.dranotix.manager.core.util.OverrideUtilities;
import com.dranotix.manager.core.util.SecurityProfileChainUtils;
import com.dranotix.manager.webclient.CommonBean;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.db.MACList;
import com.pelsavio.ds.network.db.MACListPeer;
import com.pelsavio.ds.network.db.PacketFilter;
import com.pelsavio.ds.network.db.PacketFilterOverride;
import com.pelsavio.ds.network.db.PacketFilterOverridePeer;
import com.pelsavio.ds.network.db.PacketFilterPeer;
import com.pelsavio.ds.network.db.RuleContext;
import com.pelsavio.ds.network.db.RuleContextPeer;
import com.pelsavio.ds.network.util.NetworkOverrideUtilities;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.util.LinkedList;
import java.util.List;

/**
 * Provides tasks to add/override firewall packet filter setting of host or
 * security Profile.
 */
public class PacketFilterOverrideBean extends ScreenBean {
    public static final String SCREEN_SETTING_KEY = "packetFilterOverride.";
    /**
     * Read again from the request on every processRequest call; hostID is checked before
     * securityProfileID in canEdit, and both are passed to the override lookups.
     */
    private Integer packetFilterID;
    private Integer hostID;
    private Integer securityProfileID;
    /**
     * Built from the filter name, host and profile in processRequest; supplies the dialog title
     * and info message, tells whether the target is a host, and is passed to the audit and cleanup
     * calls after a save.
     */
    private OverrideUtilities.OverrideDetails overrideDetails;
    /** The filter, as stored in the DB, or as inherited. */
    private PacketFilter currentPacketFilter;
    // override values
    private Boolean alert = null;
    /**
     * Each override flag below pairs with the value fields that follow it; when a flag is false
     * its fields keep their defaults, but a save still writes them.
     */
    private boolean overrideSchedule = false;
    private Integer scheduleID = null;
    private boolean overrideLog = false;
    private boolean disabledLog = false;
    private boolean includePacketData = false;
    /**
     * Starts true and is cleared only for non-T0 contexts when the restrictTenantLogging setting
     * is on; while false, a postback ignores the submitted includePacketData value.
     */
    private boolean allowIncludePacketDataOption = true;
    private boolean overrideSourceIP = false;
    /**
     * Zero means no type was chosen; the NOT flag is read from the request only for a nonzero
     * type.
     */
    private int sourceIPType = 0;
    private String sourceIP = "";
    private String sourceIPMask = "";
    private String sourceIPRangeFrom = "";
    private String sourceIPRangeTo = "";
    private Integer sourceIPListID = null;
    private String sourceIPs = "";
    private boolean sourceIPNot = false;
    private boolean overrideSourcePort = false;
    private int sourcePortType = 0;
    private String sourcePorts = "";
    private Integer sourcePortListID = null;
    private boolean sourcePortNot = false;
    private boolean overrideDestinationIP = false;
    private int destinationIPType = 0;
    private String destinationIP = "";
    private String destinationIPMask = "";
    private String destinationIPRangeFrom = "";
    private String destinationIPRangeTo = "";
    private Integer destinationIPListID = null;
    private String destinationIPs = "";
    private boolean destinationIPNot = false;
    private boolean overrideDestinationPort = false;
    private int destinationPortType = 0;
    private String destinationPorts = "";
    private Integer destinationPortListID = null;
    private boolean destinationPortNot = false;
    private boolean overrideRuleContext = false;
    private Integer ruleContextID = null;
    /**
     * Label shown beside inherited values; processRequest switches it to DEFAULT when a profile
     * has no ancestors to inherit from.
     */
    private Resource inheritedString = PlatformResources.INHERITED;
    // UI metadata
    private List<Schedule> schedules;
    private List<IPList> iPLists;
    private List<PortList> portLists;
    private List<MACList> mACLists;
    private List<RuleContext> ruleContexts;

    @Override
    public boolean processRequest() throws ModelException {
        
        // get basic parameters
        packetFilterID = getParameterAsInteger("packetFilterID");
        hostID = getParameterAsInteger("hostID");
        securityProfileID = getParameterAsInteger("securityProfileID");

        // check view rights on the host
        if (hostID != null) {
            // View rights are checked here only when a host is given; edit rights for both hosts
            // and profiles are checked in canEdit before a save.
            if (!canViewHost(hostID)) {
                throw new ModelException("Security Violation");
            }
        }
        TNConnection con = null;
        try {
            con = context.beginConnection();
            // This filter object is changed in memory by the apply call below to show the
            // effective inherited values; nothing in this method saves it.
            currentPacketFilter = PacketFilterPeer.retrieveByPK(packetFilterID, con);
            
            // get override/profile/string strategy
            overrideDetails = OverrideUtilities.getOverrideForString(
                    currentPacketFilter.getName(),
                    "packetFilterOverride",
                    rm, hostID, securityProfileID, con);

            // override the current packet filter with profile setting
            LinkedList<Integer> profileChain = new LinkedList<Integer>();
            // For a host, every level of its assigned profile's chain counts as inherited; a host
            // with no assigned profile keeps an empty chain and sees the filter's own values.
            if (overrideDetails.isForHost()) {
                if (overrideDetails.getSecurityProfile() != null) {
                    profileChain = SecurityProfileChainUtils.getProfileInheritanceChain(overrideDetails.getSecurityProfile(), con);
                }
            } else {
                // For a profile, its own first entry is dropped so only its ancestors count; a
                // chain of [7, 3, 1] for profile 7 becomes [3, 1], and [7] alone becomes empty,
                // which makes the label read DEFAULT.
                profileChain = SecurityProfileChainUtils.getProfileInheritanceChain(securityProfileID, con);
                if (profileChain.size() > 0) {
                    profileChain.removeFirst(); // Take out the profile we were given
                }
                if(profileChain.isEmpty()){
                    // If we don't have any inherited values, we are using the default values.
                    inheritedString = PlatformResources.DEFAULT;
                }
            }
            if (profileChain.size() > 0) {
                // Passing null as the host limits the fetch to profile-level overrides on the
                // chain; apply then merges them onto the filter using the chain order.
                List<PacketFilterOverride> pfos = PacketFilterOverridePeer
                        .getPacketFilterOverridesFor(null, profileChain,
                                packetFilterID, con);
                PacketFilterOverridePeer.apply(currentPacketFilter, pfos, true, profileChain);
            }

            // get metadata
            Criteria crit = new Criteria();
            // One Criteria is reused, so it is cleared before each query to drop the previous
            // ordering.
            crit.clear();
            crit.orderBy(Schedule.getSchemaTableStatic().get("Name"), true);
            schedules = SchedulePeer.doSelect(crit, con);
            crit.clear();
            crit.orderBy(IPList.getSchemaTableStatic().get("Name"), true);
            iPLists = IPListPeer.doSelect(crit, con);
            crit.clear();
            crit.orderBy(PortList.getSchemaTableStatic().get("Name"), true);
            portLists = PortListPeer.doSelect(crit, con);
            crit.clear();
            crit.orderBy(MACList.getSchemaTableStatic().get("Name"), true);
            mACLists = MACListPeer.doSelect(crit, con);
            crit.clear();
            crit.orderBy(RuleContext.getSchemaTableStatic().get("Name"), true);
            ruleContexts = RuleContextPeer.doSelect(crit, con);

            // If the directly assigned override overrides logging, its own includePacketData
            // decides; otherwise the effective filter's value decides. A false value hides the
            // option. For example, an override with overrideLog true and includePacketData false
            // disables it, while no override and a filter that includes packet data leave it
            // enabled.
            if(!context.isT0() &&
                    Settings.loadSystemSettingAsBoolean(SystemSettingHidden.restrictTenantLogging,con)){
                
            	PacketFilterOverride directlyAssignedPacketFilterOverride = 
                	NetworkOverrideUtilities.getDirectlyAssignedPacketFilterOverride(packetFilterID, 
                			securityProfileID, hostID, con);

            	if(directlyAssignedPacketFilterOverride != null &&
            			directlyAssignedPacketFilterOverride.getOverrideLog()){
            		if(!directlyAssignedPacketFilterOverride.getIncludePacketData()){
            			allowIncludePacketDataOption = false; 
            		}
            	}else if(!currentPacketFilter.getIncludePacketData()){
            		allowIncludePacketDataOption = false; 
            	}
            }
            // The info message from the override details is set on every request, both on first
            // view and on postback.
            setMessage(Severity.INFO, overrideDetails.getMessage());
        } catch (Exception e) {
            // Any failure in loading, including a lookup that yields no filter, is wrapped in a
            // ModelException; the finally block closes the connection either way.
            throw new ModelException("Error loading data", e);
        } finally {
            context.close(con);
        }
        if (isPostback()) {
            // restore state
            alert = null;
            // ALERT_ON gives true and ALERT_OFF gives false; any other value, such as
            // ALERT_INHERITED, leaves alert null, which means inherited.
            if (getParameterAsInt("alert") == ALERT_ON) {
                alert = true;
            } else if (getParameterAsInt("alert") == ALERT_OFF) {
                alert = false;
            }
            // The form posts inherit checkboxes, so each override flag is their negation; the ID
            // is reset to null first so that turning the override off also clears a previously
            // chosen schedule.
            overrideSchedule = !getParameterAsBoolean("inheritSchedule");
            scheduleID = null;
            if (overrideSchedule) {
                scheduleID = getParameterAsInteger("scheduleID");
            }

            overrideRuleContext = !getParameterAsBoolean("inheritRuleContext");
            ruleContextID = null;
            if (overrideRuleContext) {
                ruleContextID = getParameterAsInteger("ruleContextID");
            }

            // Both are reset before reading, so inherited logging saves as false and false.
            disabledLog = false;
            includePacketData = false;
            overrideLog = !getParameterAsBoolean("inheritLog");
            // When the effective filter's action does not log, overrideLog is forced off whatever
            // the checkbox said, and the log values below stay false.
            if (!actionLogs()) {
                // can only control log setting if the action logs
                overrideLog = false;
            }
            if (overrideLog) {
                disabledLog = getParameterAsBoolean("disabledLog");
                // With the option disallowed, includePacketData stays false even if the request
                // carries true.
                if(allowIncludePacketDataOption){
                	includePacketData = getParameterAsBoolean("includePacketData");
                }
            }
            // IP types: 1 = IP/mask, 2 = range, 3 = IP list, 4 = single IP, 5 = multiple IPs
            overrideSourceIP = !getParameterAsBoolean("inheritSourceIP")
                    && isFrameIP();
            // The flag can be true only when the effective frame is IP; for other frames the
            // source IP fields keep their defaults.
            if (overrideSourceIP) {
                sourceIPType = getParameterAsInt("sourceIPType");
                // Type 4 reads the sourceSingleIP parameter into the same sourceIP field that type
                // 1 uses, so getSourceSingleIP tells the two apart by type; a type other than 1 to
                // 5 reads no address value.
                if (getSourceIPType() == 1) {
                    sourceIP = getParameterAsString("sourceIP");
                    sourceIPMask = getParameterAsString("sourceIPMask");
                } else if (getSourceIPType() == 2) {
                    sourceIPRangeFrom = getParameterAsString("sourceIPRangeFrom");
                    sourceIPRangeTo = getParameterAsString("sourceIPRangeTo");
                } else if (getSourceIPType() == 3) {
                    sourceIPListID = getParameterAsInteger("sourceIPListID");
                } else if (getSourceIPType() == 4) {
                    sourceIP = getParameterAsString("sourceSingleIP");
                } else if (getSourceIPType() == 5){
                    sourceIPs = getParameterAsString("sourceIPs");
                }
                if (getSourceIPType() != 0) {
                    sourceIPNot = getParameterAsBoolean("sourceIPNot");
                }
            }
            // port types: 1 = listed ports, 3 = port list
            overrideSourcePort = !getParameterAsBoolean("inheritSourcePort")
                    && isProtocolUsingPorts();
            // Type 1 strips every space, so "80, 443" is stored as "80,443"; type 3 reads a list
            // ID, and any other type reads no port value.
            if (overrideSourcePort && PacketFilter.isProtocolUsingPorts(currentPacketFilter.getProtocol(), currentPacketFilter.getProtocolNot())) {
                sourcePortType = getParameterAsInt("sourcePortType");
                if (getSourcePortType() == 1) {
                    sourcePorts = getParameterAsString("sourcePorts")
                            .replaceAll(" ", "");
                } else if (getSourcePortType() == 3) {
                    sourcePortListID = getParameterAsInteger("sourcePortListID");
                }
                if (getSourcePortType() != 0) {
                    sourcePortNot = getParameterAsBoolean("sourcePortNot");
                }
            }
            overrideDestinationIP = !getParameterAsBoolean("inheritDestinationIP")
                    && isFrameIP();
            // Mirrors the source IP parsing; type 4 reads destinationSingleIP into destinationIP,
            // which is shared with type 1.
            if (overrideDestinationIP) {
                destinationIPType = getParameterAsInt("destinationIPType");
                if (getDestinationIPType() == 1) {
                    destinationIP = getParameterAsString("destinationIP");
                    destinationIPMask = getParameterAsString("destinationIPMask");
                } else if (getDestinationIPType() == 2) {
                    destinationIPRangeFrom = getParameterAsString("destinationIPRangeFrom");
                    destinationIPRangeTo = getParameterAsString("destinationIPRangeTo");
                } else if (getDestinationIPType() == 3) {
                    destinationIPListID = getParameterAsInteger("destinationIPListID");
                } else if (getDestinationIPType() == 4) {
                    destinationIP = getParameterAsString("destinationSingleIP");
                } else if (getDestinationIPType() == 5) {
                    destinationIPs = getParameterAsString("destinationIPs");
                }
                if (getDestinationIPType() != 0) {
                    destinationIPNot = getParameterAsBoolean("destinationIPNot");
                }
            }
            overrideDestinationPort = !getParameterAsBoolean("inheritDestinationPort")
                    && isProtocolUsingPorts();
            // Mirrors the source port parsing, including removal of spaces for type 1.
            if (overrideDestinationPort
                    && PacketFilter
                            .isProtocolUsingPorts(
                                    currentPacketFilter.getProtocol(),
                                    currentPacketFilter.getProtocolNot())) {
                destinationPortType = getParameterAsInt("destinationPortType");
                if (getDestinationPortType() == 1) {
                    destinationPorts = getParameterAsString("destinationPorts")
                            .replaceAll(" ", "");
                } else if (getDestinationPortType() == 3) {
                    destinationPortListID = getParameterAsInteger("destinationPortListID");
                }
                if (getDestinationPortType() != 0) {
                    destinationPortNot = getParameterAsBoolean("destinationPortNot");
                }
            }
            // handle creation of scheduled/IP/port lists
            if (isCommand("IP_LIST_CREATED")) {
                if ("SOURCE".equals(getParameterAsString("newSourceOrDest"))) {
                    sourceIPListID = getArgumentsAsInteger();
                } else {
                    destinationIPListID = getArgumentsAsInteger();
                }
            } else if (isCommand("PORT_LIST_CREATED")) {
                if ("SOURCE".equals(getParameterAsString("newSourceOrDest"))) {
                    sourcePortListID = getArgumentsAsInteger();
                } else {
                    destinationPortListID = getArgumentsAsInteger();
                }
            }
            // Unlike list creation, a newly created schedule or rule context also switches its
            // override on, so it is selected even if the inherit box was checked.
            if (isCommand("SCHEDULE_CREATED")) {
                overrideSchedule = true;
                scheduleID = getArgumentsAsInteger();
            }
            if (isCommand("RULE_CONTEXT_CREATED")) {
                overrideRuleContext = true;
                ruleContextID = getArgumentsAsInteger();
            }

            // save if you hit the "Save" button
            if (isCommand("SAVE")) {
                TNTransaction tc = null;
                TNConnection c = null;
                try {
                    // Edit rights are checked again on the server; a failure drops into the
                    // generic catch and shows the fallback save error.
                    if (!canEdit()) {
                        throw new Exception("Invalid request");
                    }
                    c = context.beginConnection();
                    // load the directly assigned override before the transaction starts
                    PacketFilterOverride override = 
                		NetworkOverrideUtilities.getDirectlyAssignedPacketFilterOverride(packetFilterID, 
                			securityProfileID, hostID, c);
                    //close connection
                    context.close(c);
                    //begin transaction
                    tc = context.beginTransaction();
                    // An existing override keeps its filter, host and profile IDs; a new one takes
                    // them from this request.
                    if (override == null) {
                        // create overrides
                        override = new PacketFilterOverride();
                        override.setPacketFilterID(packetFilterID);
                        override.setHostID(hostID);
                        override.setSecurityProfileID(securityProfileID);
                    }
                    // Every section is copied, including sections whose override flag is off;
                    // those carry defaults or values loaded earlier.
                    override.setAlert(alert);
                    override.setOverrideSchedule(overrideSchedule);
                    override.setScheduleID(scheduleID);
                    override.setOverrideLog(overrideLog);
                    override.setDisableLog(disabledLog);
                    override.setIncludePacketData(includePacketData);
                    override.setOverrideRuleContext(overrideRuleContext);
                    override.setRuleContextID(ruleContextID);
                    override.setOverrideSourceIP(overrideSourceIP);
                    override.setSourceIPType(sourceIPType);
                    override.setSourceIP(sourceIP);
                    override.setSourceIPMask(sourceIPMask);
                    override.setSourceIPRangeFrom(sourceIPRangeFrom);
                    override.setSourceIPRangeTo(sourceIPRangeTo);
                    override.setSourceIPListID(sourceIPListID);
                    override.setSourceIPs(sourceIPs);
                    override.setSourceIPNot(sourceIPNot);
                    override.setOverrideSourcePort(overrideSourcePort);
                    override.setSourcePortType(sourcePortType);
                    override.setSourcePorts(sourcePorts);
                    override.setSourcePortListID(sourcePortListID);
                    override.setSourcePortNot(sourcePortNot);
                    override.setOverrideDestinationIP(overrideDestinationIP);
                    override.setDestinationIPType(destinationIPType);
                    override.setDestinationIP(destinationIP);
                    override.setDestinationIPMask(destinationIPMask);
                    override.setDestinationIPRangeFrom(destinationIPRangeFrom);
                    override.setDestinationIPRangeTo(destinationIPRangeTo);
                    override.setDestinationIPListID(destinationIPListID);
                    override.setDestinationIPs(destinationIPs);
                    override.setDestinationIPNot(destinationIPNot);
                    override.setOverrideDestinationPort(overrideDestinationPort);
                    override.setDestinationPortType(destinationPortType);
                    override.setDestinationPorts(destinationPorts);
                    override.setDestinationPortListID(destinationPortListID);
                    override.setDestinationPortNot(destinationPortNot);
                    // hasEffect chooses between keeping the row and removing it; validate may
                    // throw a ValidationException, which is shown below as a localized error and
                    // leaves nothing committed.
                    if (override.hasEffect()) {
                        override.validate();
                        override.save(tc);
                    } else {
                        override.delete(tc);
                    }
                    // Notification and audit go through the same transaction, so they are
                    // committed together with the override change.
                    OverrideUtilities.notifyAndAuditOverride(overrideDetails, tc);
                    // refresh both opener windows.
                    onloadPostOpenerOpener();
                    onloadPostOpener();

                    // An argument of CLOSE closes the dialog after the opener refreshes; otherwise
                    // the page stays open and is marked unchanged.
                    if ("CLOSE".equals(getArgumentsAsString())) {
                        onloadClose();
                    } else {
                        setChanged(false);
                    }
                    // The host scheduler is poked and the override details cleaned up only after
                    // the commit returns without an exception.
                    context.commit(tc);
                    pokeScheduler(JobScheduler.Type.HOST);
                    OverrideUtilities.cleanup(overrideDetails, context);
                } catch (ValidationException e) {
                    setMessage(Severity.ERROR, e.getMessage(locale));
                } catch (Exception e) {
                    log.error("Unable to save: ", e);
                    setMessage(Severity.ERROR, PlatformResources
                            .ERROR_FALLBACK_UNABLE_TO_SAVE.getString(locale));
                } finally {
                    // A rollback here undoes the transaction when an exception skipped the commit;
                    // the plain connection is closed again only if isConnectionClear reports it is
                    // not clear.
                    context.rollback(tc);
                    if (c != null && !c.isConnectionClear()) {
                        context.close(c);
                    }
                }
            }
        } else {
            // load the existing override values
            con = null;
            try {
                con = context.beginConnection();
                // On first view the directly assigned override fills the fields; with no override
                // the field defaults stand, meaning every setting is inherited.
                PacketFilterOverride override = NetworkOverrideUtilities
                        .getDirectlyAssignedPacketFilterOverride(packetFilterID,
                                securityProfileID, hostID, con);
                if (override != null) {
                    alert = override.getAlert();
                    overrideSchedule = override.getOverrideSchedule();
                    scheduleID = override.getScheduleID();
                    overrideLog = override.getOverrideLog();
                    disabledLog = override.getDisableLog();
                    // A stored disabled-log setting forces includePacketData false, whatever value
                    // the row holds.
                    if(disabledLog){
                    	// no packet data is included when logging is disabled
                    	includePacketData = false;
                    }else{
                    	includePacketData = override.getIncludePacketData();
                    }
                    overrideRuleContext = override.getOverrideRuleContext();
                    ruleContextID = override.getRuleContextID();
                    overrideSourceIP = override.getOverrideSourceIP();
                    // Values of a section are copied only when its override flag is set, so stale
                    // values stored under a cleared flag do not appear in the form.
                    if (overrideSourceIP) {
                        sourceIPType = override.getSourceIPType();
                        sourceIP = override.getSourceIP();
                        sourceIPMask = override.getSourceIPMask();
                        sourceIPRangeFrom = override.getSourceIPRangeFrom();
                        sourceIPRangeTo = override.getSourceIPRangeTo();
                        sourceIPListID = override.getSourceIPListID();
                        sourceIPs = override.getSourceIPs() ;
                        sourceIPNot = override.getSourceIPNot();
                    }
                    overrideSourcePort = override.getOverrideSourcePort();
                    if (overrideSourcePort) {
                        sourcePortType = override.getSourcePortType();
                        sourcePorts = override.getSourcePorts();
                        sourcePortListID = override.getSourcePortListID();
                        sourcePortNot = override.getSourcePortNot();
                    }
                    overrideDestinationIP = override.getOverrideDestinationIP();
                    if (overrideDestinationIP) {
                        destinationIPType = override.getDestinationIPType();
                        destinationIP = override.getDestinationIP();
                        destinationIPMask = override.getDestinationIPMask();
                        destinationIPRangeFrom = override.getDestinationIPRangeFrom();
                        destinationIPRangeTo = override.getDestinationIPRangeTo();
                        destinationIPListID = override.getDestinationIPListID();
                        destinationIPs = override.getDestinationIPs();
                        destinationIPNot = override.getDestinationIPNot();
                    }
                    overrideDestinationPort = override.getOverrideDestinationPort();
                    if (overrideDestinationPort) {
                        destinationPortType = override.getDestinationPortType();
                        destinationPorts = override.getDestinationPorts();
                        destinationPortListID = override.getDestinationPortListID();
                        destinationPortNot = override.getDestinationPortNot();
                    }
                }
            } catch (Exception e) {
                throw new ModelException("Error loading data", e);
            } finally {
                context.close(con);
            }
        }
        // The screen is always rendered; errors reach the user as messages, or as a ModelException
        // from the loading steps.
        return true;
    }

    /**
     * @return the hostID
     */
    public Integer getHostID() {
        return hostID;
    }

    /**
     * @return the packetFilterID
     */
    public Integer getPacketFilterID() {
        return packetFilterID;
    }

    /**
     * @return the securityProfileID
     */
    public Integer getSecurityProfileID() {
        return securityProfileID;
    }

    @Override
    public boolean isNew() {
        // The dialog edits an override of an existing filter, so it is never treated as a new
        // object.
        return false;
    }

    public PacketFilter getCurrentPacketFilter() {
        return currentPacketFilter;
    }

    @Override
    public String getTitle() {
        // Depends on overrideDetails, so it is valid only after processRequest has run; a failed
        // lookup would leave it null.
        return overrideDetails.getTitle();
    }

    /**
     * A host takes precedence when both IDs are given, and either path also needs the firewall
     * license; with neither ID set, editing is refused.
     */
    public boolean canEdit() {
        if (hostID != null) {
            return canWithHost(Rights.QualifiedRight.HOST_UPDATE, hostID)
                    && ManagerGlobals.isLicensed(
                            NetworkPluginConstants.FW, context);
        } else if (securityProfileID != null) {
            return canWithSecurityProfile(Rights.QualifiedRight.SECURITY_PROFILE_UPDATE, securityProfileID)
                    && ManagerGlobals.isLicensed(
                            NetworkPluginConstants.FW, context);
        }
        return false;
    }

    /**
     * These values are also the codes posted in the alert request parameter and decoded in
     * processRequest.
     */
    public static final int ALERT_INHERITED = 0;
    public static final int ALERT_OFF = 1;
    public static final int ALERT_ON = 2;

    public int getAlert() {
        if (alert == null) {
            return ALERT_INHERITED;
        } else if (alert) {
            return ALERT_ON;
        } else {
            return ALERT_OFF;
        }
    }

    public boolean isOverrideSchedule() {
        return overrideSchedule;
    }

    public Integer getScheduleID() {
        return scheduleID;
    }

    public List<Schedule> getSchedules() {
        return schedules;
    }

    public boolean isOverrideRuleContext() {
        return overrideRuleContext;
    }

    public Integer getRuleContextID() {
        return ruleContextID;
    }

    public List<RuleContext> getRuleContexts() {
        return ruleContexts;
    }

    public static final int LOG_INHERITED = 0;
    public static final int LOG_DISABLED = 1;
    public static final int LOG_ENABLED = 2;

    /**
     * disabledLog counts only while overrideLog is set, so overrideLog false with disabledLog true
     * still gives LOG_INHERITED.
     */
    public int getLog() {
        if (overrideLog && disabledLog) {
            return LOG_DISABLED;
        } else if (overrideLog) {
            return LOG_ENABLED;
        }
        return LOG_INHERITED;
    }

    public List<IPList> getIPLists() {
        return iPLists;
    }

    public List<PortList> getPortLists() {
        return portLists;
    }

    public List<MACList> getMACLists() {
        return mACLists;
    }

    public String getFrameHex() {
        // The mask keeps the low 16 bits and the loop left-pads to four digits; a frame of 255
        // gives "ff", then "00FF".
        String fx = Integer.toHexString(currentPacketFilter.getFrame() & 0xffff);
        while (fx.length() < 4) {
            fx = "0" + fx;
        }
        return fx.toUpperCase();
    }

    // type 4 is a single IP
    public String getCurrentSourceSingleIP() {
        return (currentPacketFilter.getSourceIPType() == 4 ? currentPacketFilter.getSourceIP()
                : "");
    }

    /**
     * Reads the effective filter, so the value shown is the inherited one; non-single types yield
     * an empty string.
     */
    public String getCurrentDestinationSingleIP() {
        return (currentPacketFilter.getDestinationIPType() == 4 ? currentPacketFilter.getDestinationIP()
                : "");
    }

    /**
     * Types 1 and 4 share sourceIP, so this returns "" for type 1 to keep an IP/mask address out
     * of the single-IP box.
     */
    public String getSourceSingleIP(){
        return (sourceIPType == 4 ? sourceIP
                : "");
    }
    /**
     * Same rule as for the source: destinationIP is returned only for type 4.
     */
    public String getDestinationSingleIP(){
        return (destinationIPType == 4 ? destinationIP
                : "");
    }

    public String getDestinationIP() {
        return destinationIP;
    }

    public Integer getDestinationIPListID() {
        return destinationIPListID;
    }

    public String getDestinationIPMask() {
        return destinationIPMask;
    }

    public boolean isDestinationIPNot() {
        return destinationIPNot;
    }

    public String getDestinationIPRangeFrom() {
        return destinationIPRangeFrom;
    }

    public String getDestinationIPRangeTo() {
        return destinationIPRangeTo;
    }

    public int getDestinationIPType() {
        return destinationIPType;
    }

    public Integer getDestinationPortListID() {
        return destinationPortListID;
    }

    public boolean isDestinationPortNot() {
        return destinationPortNot;
    }

    public String getDestinationPorts() {
        return destinationPorts;
    }

    public boolean isOverrideDestinationIP() {
        return overrideDestinationIP;
    }

    public boolean isOverrideDestinationPort() {
        return overrideDestinationPort;
    }

    public boolean isOverrideSourceIP() {
        return overrideSourceIP;
    }

    public boolean isOverrideSourcePort() {
        return overrideSourcePort;
    }

    public String getSourceIP() {
        return sourceIP;
    }

    public Integer getSourceIPListID() {
        return sourceIPListID;
    }

    public String getSourceIPMask() {
        return sourceIPMask;
    }

    public boolean isSourceIPNot() {
        return sourceIPNot;
    }

    public String getSourceIPRangeFrom() {
        return sourceIPRangeFrom;
    }

    public String getSourceIPRangeTo() {
        return sourceIPRangeTo;
    }

    public int getSourceIPType() {
        return sourceIPType;
    }

    public Integer getSourcePortListID() {
        return sourcePortListID;
    }

    public boolean isSourcePortNot() {
        return sourcePortNot;
    }

    public String getSourcePorts() {
        return sourcePorts;
    }

    public int getSourcePortType() {
        return sourcePortType;
    }

    public int getDestinationPortType() {
        return destinationPortType;
    }

    /**
     * Uses the effective filter's frame and frame NOT flag; processRequest relies on it to allow
     * source and destination IP overrides.
     */
    public boolean isFrameIP() {
        return PacketFilter.isFrameIP(
                currentPacketFilter.getFrame(),
                currentPacketFilter.getFrameNot());
    }

    /**
     * Uses the effective filter's protocol and protocol NOT flag; processRequest relies on it to
     * allow port overrides.
     */
    public boolean isProtocolUsingPorts() {
        return PacketFilter.isProtocolUsingPorts(
                currentPacketFilter.getProtocol(),
                currentPacketFilter.getProtocolNot());
    }

    /**
     * @return the destinationIPs
     */
    public String getDestinationIPs() {
        return destinationIPs;
    }

    /**
     * @return the sourceIPs
     */
    public String getSourceIPs() {
        return sourceIPs;
    }

    public boolean isDisabledLog() {
        return disabledLog;
    }

    public boolean isIncludePacketData() {
        return includePacketData;
    }

    /**
     * @return the allowIncludePacketDataOption
     */
    public boolean allowIncludePacketDataOption() {
        return allowIncludePacketDataOption;
    }

    public boolean isOverrideLog() {
        return overrideLog;
    }

    // only filter actions 0 and 2 produce logs
    public boolean actionLogs() {
        // Reads the effective filter, so an action inherited from a profile decides whether log
        // overrides are accepted.
        return currentPacketFilter.getFilterAction() == 0
                || currentPacketFilter.getFilterAction() == 2;
    }
    
    public static final int DIALOG_DEFAULT_HEIGHT = 710;
    /**
     * Static so the width can be found before a bean exists; it looks up the localized wide-screen
     * width for this dialog under the plugin namespace.
     */
    public static int getWidth(ResourceManager rm) {
        return new CommonBean.Width(rm.getLocale()).screenWidthWide(
                NetworkPluginConstants.NAMESPACE,
                "packetFilterOverrideProperties");
        
    }
    public int getTD1Width() {
        // Localized width of the first table column in the properties form.
        return NetworkPluginConstants.PACKET_FILTER_OVERRIDE_PROPERTIES_TD1
                .getWidth(locale);
    }
    public String getInheritedString(){
    	// Resolves either the inherited or the default label in the request locale, depending on
    	// what processRequest chose.
    	return inheritedString.getString(locale);
    }
}

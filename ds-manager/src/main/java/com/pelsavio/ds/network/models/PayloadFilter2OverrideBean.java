/*
 * Backs a dialog that edits one payload filter's override for either a single host or a security
 * profile, together with that target's metadata overrides. processRequest does all the work in one
 * pass. It loads the filter with the values the target inherits, lookup lists, linked
 * vulnerabilities, two metadata sets and the GDL documents the JSP renders. Then it either seeds
 * the form from the directly assigned override on first load, or reads the posted form and, on
 * SAVE, writes the override and metadata overrides in one transaction. The getters and both inner
 * IMetadataValueProvider classes only read state that processRequest has set, so they are
 * meaningful only after it has run.
 */
package com.pelsavio.ds.network.models;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.util.StringUtilities;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.alerts.Alerts;
import com.dranotix.manager.core.db.Schedule;
import com.dranotix.manager.core.db.SchedulePeer;
import com.dranotix.manager.core.db.Software;
import com.dranotix.manager.core.db.Vulnerability;
import com.dranotix.manager.core.db.VulnerabilityLink;
import com.dranotix.manager.core.db.VulnerabilityLinkPeer;
import com.dranotix.manager.core.db.VulnerabilityPeer;
import com.dranotix.manager.core.db.VulnerabilitySoftware;
import com.dranotix.manager.core.db.VulnerabilitySoftwarePeer;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.dranotix.manager.core.util.GDLUtilities;
import com.dranotix.manager.core.util.IMetadataValueProvider;
import com.dranotix.manager.core.util.OverrideUtilities;
import com.dranotix.manager.core.util.SecurityProfileChainUtils;
import com.dranotix.manager.core.vs.SecurityUpdateUtilities;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.dranotix.ui1.gdl.exceptions.GDLValidationException;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.db.ConnectionType;
import com.pelsavio.ds.network.db.ConnectionTypePeer;
import com.pelsavio.ds.network.db.PayloadFilter2;
import com.pelsavio.ds.network.db.PayloadFilter2Metadata;
import com.pelsavio.ds.network.db.PayloadFilter2MetadataOverride;
import com.pelsavio.ds.network.db.PayloadFilter2MetadataOverridePeer;
import com.pelsavio.ds.network.db.PayloadFilter2MetadataPeer;
import com.pelsavio.ds.network.db.PayloadFilter2Override;
import com.pelsavio.ds.network.db.PayloadFilter2OverridePeer;
import com.pelsavio.ds.network.db.PayloadFilter2Peer;
import com.pelsavio.ds.network.db.RuleContext;
import com.pelsavio.ds.network.db.RuleContextPeer;
import com.pelsavio.ds.network.db.VulnerabilityPayloadFilter2;
import com.pelsavio.ds.network.db.VulnerabilityPayloadFilter2Peer;
import com.pelsavio.ds.network.util.NetworkOverrideUtilities;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;

/**
 * Screen bean whose fields are all filled by processRequest and then read back through the
 * getters; nothing here is loaded lazily.
 */
public class PayloadFilter2OverrideBean extends ScreenBean {

    public static final String SCREEN_SETTING_KEY = "payloadFilter2Override.";

    /**
     * The request parameters name the filter and the override target; canEdit checks hostID before
     * securityProfileID, so a non-null hostID decides the rights check.
     */
    private Integer payloadFilter2ID = null;
    private Integer hostID = null;
    private Integer securityProfileID = null;
    /**
     * Resolved from the request by OverrideUtilities; its isForHost flag picks the host or profile
     * branch in loading and saving, and it also supplies the title and info message.
     */
    private OverrideUtilities.OverrideDetails overrideDetails = null;
    /**
     * Holds the filter after the overrides the target inherits (not its own) are applied, so its
     * getters show the inherited values.
     */
    private PayloadFilter2 currentPayloadFilter = null;
    /**
     * Null means inherit; it is also forced to null on postback when the filter is depended on.
     */
    private Integer mode = null;
    private boolean overrideLog = false;
    private boolean disableLog = false;
    private boolean logPacketDrop = false;
    private boolean includePacketData = false;
    private boolean debugMode = false;
    /**
     * Tri-state: null inherits, TRUE forces alerts on, FALSE forces them off; getAlert maps it to
     * the ALERT_* constants.
     */
    private Boolean alert = null;
    private boolean overrideSchedule = false;
    private Integer scheduleID = null;
    private boolean overrideMetadata = false;
    /**
     * Null means inherit; the form posts 0 for that case and getRecommendationsMode turns null
     * back into 0.
     */
    private Integer recommendationsMode = null;
    private Document details = null;
    private boolean detectOnlyWarning = false;
    //For GDL fields  (Used by dgl.jsp)
    private Document currentGDLDocument = null;
    /**
     * Metadata with only inherited overrides applied; feeds the read-only "current" GDL through
     * CurrentMetadataValueProvider.
     */
    private List<PayloadFilter2Metadata> currentPayloadFilter2Metadatas = new ArrayList<PayloadFilter2Metadata>();
    /**
     * Editable GDL form; prepairGDL fills the named-control, radio-group and group-length lists
     * below while preparing it.
     */
    private Document gDLDocument = null;
    private List<String> gDLNamedControls = new ArrayList<String>();
    private List<String> gDLRadioGroups = new ArrayList<String>();
    private List<Integer> gDLRadioGroupLengths = new ArrayList<Integer>();
    /**
     * Metadata with the target's own overrides also applied; this set is edited and transcribed on
     * SAVE.
     */
    private List<PayloadFilter2Metadata> payloadFilter2Metadatas = new ArrayList<PayloadFilter2Metadata>();
    private List<ConnectionType> connectionTypes = null;
    private boolean overrideRuleContext = false;
    private Integer ruleContextID = null;
    private List<RuleContext> ruleContexts ;
    private List<Schedule> schedules = null;
    private List<Vulnerability> vulnerabilities = new ArrayList<Vulnerability>();
    /**
     * Both maps are keyed by vulnerability ID and filled only when the filter has a non-empty
     * TBUID.
     */
    private Map<Integer,List<Software>> vulnerabilitySoftwareMap = new HashMap<Integer,List<Software>>();
    private Map<Integer,List<VulnerabilityLink>> vulnerabilityLinkMap = new HashMap<Integer,List<VulnerabilityLink>>();

    /**
     * Switched to DEFAULT when a profile has nothing above it to inherit from.
     */
    private Resource inheritedString = PlatformResources.INHERITED;

    /**
     * These values match what the form posts in the "alert" parameter.
     */
    public static final int ALERT_INHERITED = 0;
    public static final int ALERT_OFF = 1;
    public static final int ALERT_ON = 2;

    /**
     * Use a different default dialog width and height here.
     */
    public static final int DIALOG_DEFAULT_WIDTH = 480;
    public static final int DIALOG_DEFAULT_HEIGHT = 540;

    /**
     * Load our models.
     */
    public boolean processRequest() throws ModelException {
        // IDs are read anew on every request, postback or not, before any data is loaded.
        payloadFilter2ID = getParameterAsInteger("payloadFilter2ID");
        hostID = getParameterAsInteger("hostID");
        securityProfileID = getParameterAsInteger("securityProfileID");

        // Host view rights are checked before anything is loaded; a profile-only request is not
        // checked here, and saving is gated separately by canEdit.
        if (hostID != null && !canViewHost(hostID))
    	    throw new ModelException("Security Violation");
        
        // The filter is loaded on its own short connection, which the finally block closes even
        // when retrieval throws.
        TNConnection loadConn = null;

        try {
            loadConn = context.beginConnection();
            currentPayloadFilter = PayloadFilter2Peer.retrieveByPK(payloadFilter2ID, loadConn);
        }
        catch (SQLException ex) {
            throw new ModelException("Error loading data", ex);
        } finally {
            context.close(loadConn);
        }

        TNConnection conn = null;
        try {
            conn = context.beginConnection();

            // Load some info
            overrideDetails = OverrideUtilities.getOverrideForString(currentPayloadFilter.getFullName(),"payloadFilter2Override", rm, hostID, securityProfileID, conn);
            // Collects the profiles whose overrides the target inherits. For a host the whole
            // chain of the host's profile is used, because the host's own override sits outside
            // the chain. For a profile the first entry is dropped so its own override is not
            // applied; a chain of three IDs becomes two, and a chain of one becomes empty, which
            // switches the label to DEFAULT.
            LinkedList<Integer> profileChainIDsLessLeaf = null;
            if (overrideDetails.isForHost()) {
                profileChainIDsLessLeaf = SecurityProfileChainUtils.getProfileInheritanceChain(overrideDetails.getSecurityProfile(), conn);
            } else {
                profileChainIDsLessLeaf = SecurityProfileChainUtils.getProfileInheritanceChain(securityProfileID, conn);
                if (profileChainIDsLessLeaf.size() > 0)
                    profileChainIDsLessLeaf.removeFirst();
                if (profileChainIDsLessLeaf.isEmpty())
                    inheritedString = PlatformResources.DEFAULT;
            }

            // apply security profile rules if applicable override, need to work on bean populate.
            if (profileChainIDsLessLeaf.size() > 0) {
                // A null hostID fetches only profile-level overrides for the remaining chain;
                // apply layers them onto the loaded filter. With an empty chain this is skipped
                // and the filter keeps its base values.
                List<PayloadFilter2Override> overrides = PayloadFilter2OverridePeer.getPayloadFilter2OverridesFor(null, profileChainIDsLessLeaf, payloadFilter2ID, conn);
                PayloadFilter2OverridePeer.apply(currentPayloadFilter, overrides, true, profileChainIDsLessLeaf);
            }

            // One Criteria is reused for three lookups; clear() before each later use drops the
            // previous ordering.
            Criteria crit = new Criteria();
            crit.orderBy(ConnectionType.getSchemaTableStatic().get("Name"), true);
            connectionTypes = ConnectionTypePeer.doSelect(crit, conn);

            // Check until when actions are set detect only on rule refresh.
            if (currentPayloadFilter.getIssued() != null) {
            	Date detectOnlyAfterDate = SecurityUpdateUtilities.getDetectOnlyAfterDate(conn);
            	if (detectOnlyAfterDate != null) {
            		// Both times are cut to whole seconds by integer division before comparing, so
            		// an issue time of 10.9 s against a cutoff of 10.1 s gives 10 versus 10 and no
            		// warning.
            		if ((currentPayloadFilter.getIssued().getTime() / 1000) > (detectOnlyAfterDate.getTime() / 1000)) {
	            		detectOnlyWarning = true;
	            	}
            	}
            }
                        
            // Load Schedule list
            crit.clear();
            crit.orderBy(Schedule.getSchemaTableStatic().get("Name"), true);
            // Schedules and rule contexts must be loaded before populateSummaryFields, which
            // resolves the filter's summary fields against these lists.
            schedules = SchedulePeer.doSelect(crit, conn);

            // Load RuleContext list
            crit.clear();
            crit.orderBy(RuleContext.getSchemaTableStatic().get("Name"), true);
            ruleContexts = RuleContextPeer.doSelect(crit, conn);

            // Populate summary fields
            currentPayloadFilter.populateSummaryFields(schedules, connectionTypes, null, null, null, ruleContexts, null, conn);

            // Load all vulnerabilities corresponding to this rule            
	    if(currentPayloadFilter.getTBUID().length() > 0) {
	    	// The join brings each vulnerability along with its bridge row; rows whose joined
	    	// vulnerability is null are skipped. An empty TBUID skips this whole block, so both
	    	// maps stay empty and the map getters return null.
	    	List<VulnerabilityPayloadFilter2> bridges = VulnerabilityPayloadFilter2Peer.doSelect(new Criteria().where("PayloadFilter2TBUID", currentPayloadFilter.getTBUID()).join(Vulnerability.class), conn);
	    	for(VulnerabilityPayloadFilter2 v : bridges) {
	    		if(v.getAutoJoinedVulnerability() != null) {
	    		    vulnerabilities.add(v.getAutoJoinedVulnerability());
	    		}
	    	}
	
	    	// Populate above loaded list of vulnerabilities
	    	VulnerabilityPeer.populateSummaryFields(vulnerabilities, conn);
	
	    	// Create map of Software for each vulnerability
	    	for(Vulnerability v : vulnerabilities) {
	    	    // Each vulnerability gets its own software list, ordered by name, and its own
	    	    // unordered link list; null-joined software rows are skipped.
	    	    Integer vID = v.getVulnerabilityID();
	    	    List<Software> software = new ArrayList<Software>();
	    	    
	    	    // For each vulnerability, load all Softwares affected by that vulnerability
	    	    List<VulnerabilitySoftware> softwareBridges = VulnerabilitySoftwarePeer.doSelect(new Criteria().where("VulnerabilityID", vID).join(Software.class).orderBy(Software.getSchemaTableStatic().get("Name"), true), conn);
	    	    for(VulnerabilitySoftware s : softwareBridges) {
	    	        if(s.getAutoJoinedSoftware() != null) {
	    	        software.add(s.getAutoJoinedSoftware());
	    	        }
	    	    }
	    	    
	    	    // For each vulnerability, load all Links for affected software
	    	    List<VulnerabilityLink> links = VulnerabilityLinkPeer.doSelect(new Criteria().where("VulnerabilityID", vID), conn);
	    	    
	    	    // Populate Links for above loaded software
	    	    VulnerabilityLinkPeer.populateSummaryFields(links, context);
	    	    
	    	    // Store this mapping vulnerability -> software's affected by that vulnerability in a map
	    	    vulnerabilitySoftwareMap.put(vID, software);
	    	    // Store this mapping vulnerability -> software's links corresponding to that vulnerability in a map 
	    	    vulnerabilityLinkMap.put(vID, links);
	    	    
	        }
	    }
	    
            // fill in some db stuff
            currentPayloadFilter2Metadatas = PayloadFilter2MetadataPeer.doSelectWherePayloadFilter2ID(currentPayloadFilter.getPayloadFilter2ID(), conn);
            if (profileChainIDsLessLeaf.size() > 0) {
                List<PayloadFilter2MetadataOverride> overrides = PayloadFilter2MetadataOverridePeer.getPayloadFilter2MetadataOverridesFor(null, profileChainIDsLessLeaf, payloadFilter2ID, conn);
                PayloadFilter2MetadataOverridePeer.apply(currentPayloadFilter2Metadatas, overrides, profileChainIDsLessLeaf);
            }
            
            // A second, separately loaded copy is needed because apply changes the metadata
            // objects. For a host, passing hostID adds the host's own overrides on top of its
            // profile's full chain; for a profile, the full chain includes its own overrides.
            payloadFilter2Metadatas = PayloadFilter2MetadataPeer.doSelectWherePayloadFilter2ID(currentPayloadFilter.getPayloadFilter2ID(), conn);
            LinkedList<Integer> profileChain = null;
            if (overrideDetails.isForHost()) {
                profileChain = SecurityProfileChainUtils.getProfileInheritanceChain(overrideDetails.getHost().getSecurityProfileID(), conn);
                List<PayloadFilter2MetadataOverride> overrides = PayloadFilter2MetadataOverridePeer.getPayloadFilter2MetadataOverridesFor(hostID, profileChain, payloadFilter2ID, conn);
                PayloadFilter2MetadataOverridePeer.apply(payloadFilter2Metadatas, overrides, profileChain);
            } else {
                profileChain = SecurityProfileChainUtils.getProfileInheritanceChain(securityProfileID, conn);
                List<PayloadFilter2MetadataOverride> overrides = PayloadFilter2MetadataOverridePeer.getPayloadFilter2MetadataOverridesFor(null, profileChain, payloadFilter2ID, conn);
                PayloadFilter2MetadataOverridePeer.apply(payloadFilter2Metadatas, overrides, profileChain);
            }
            
            // The following parameters are used by dgl.jsp
            if (currentPayloadFilter.isAuthoritative() && currentPayloadFilter.getGDL().length() > 0) {
                CurrentMetadataValueProvider currentVP = new CurrentMetadataValueProvider(this);
                currentGDLDocument = StringUtilities.parseXmlFile("<GDL>"+currentPayloadFilter.getGDL()+"</GDL>", false);
                // The read-only copy is prepared with throwaway lists and the "current" argument,
                // so only the editable document's control lists reach the JSP.
                GDLUtilities.prepairGDL(currentGDLDocument, currentVP, new ArrayList<String>(), new ArrayList<String>(), new ArrayList<Integer>(),"current");
                GDLUtilities.parseDetails(currentGDLDocument);

                // overrideMetadata must be set before the editable document is prepared, because
                // getMetadataValue reads the posted metadata_ fields only on a postback with
                // overrideMetadata set; otherwise the form would lose what the user typed.
                if (isPostback())
                    overrideMetadata = !getParameterAsBoolean("useInheritedMetadata");

                MetadataValueProvider vp = new MetadataValueProvider(this);
                gDLDocument = StringUtilities.parseXmlFile("<GDL>"+currentPayloadFilter.getGDL()+"</GDL>", false);
                GDLUtilities.prepairGDL(gDLDocument, vp, gDLNamedControls, gDLRadioGroups, gDLRadioGroupLengths, "");
                details = GDLUtilities.parseDetails(gDLDocument);
            }
            setMessage(Severity.INFO, overrideDetails.getMessage());
        }
        catch (Exception ex) {
            // Any load failure, XML parsing included, surfaces as a ModelException; the connection
            // is closed in finally either way.
            throw new ModelException("Error loading data", ex);
        } finally {
            context.close(conn);
        }

        if (isPostback()) {
            // A depended-on filter cannot have its mode overridden, so the posted mode is ignored
            // and inheritance is kept.
            if (currentPayloadFilter.getDependedOn())
                mode = null;
            else
                mode = getParameterAsInteger("mode");
            // Log flags are reset first so each branch below starts from the same values.
            disableLog = false;
            logPacketDrop = true;
            includePacketData = false;
            debugMode = false;
            overrideLog = !getParameterAsBoolean("inheritLog");
            // Disabling the log clears the three detail flags; when inheriting, the flags copy the
            // inherited filter's values so the form shows what applies.
            if (overrideLog) {
                disableLog = getParameterAsBoolean("disableLog");
                if (!disableLog) {
                    logPacketDrop = getParameterAsBoolean("logPacketDrop");
                    includePacketData = getParameterAsBoolean("includePacketData");
                    debugMode = getParameterAsBoolean("debugMode");
                } else {
                    logPacketDrop = false;
                    includePacketData = false;
                    debugMode = false;
                }
            } else {
                disableLog = currentPayloadFilter.getDisableLog();
                logPacketDrop = currentPayloadFilter.getLogPacketDrop();
                includePacketData = currentPayloadFilter.getIncludePacketData();
                debugMode = currentPayloadFilter.getDebugMode();
            }

            alert = null;
            // For example, alert=2 gives TRUE, alert=1 gives FALSE, and 0 or any other value
            // leaves null, meaning inherit.
            if (getParameterAsInt("alert") == ALERT_ON)
                alert = Boolean.TRUE;
            else
                if (getParameterAsInt("alert") == ALERT_OFF)
                    alert = Boolean.FALSE;
            overrideSchedule = !getParameterAsBoolean("inheritSchedule");
            // The ID is cleared unless overriding, so a stale selection is never saved with an
            // inherited schedule.
            scheduleID = null;
            if (overrideSchedule)
                scheduleID = getParameterAsInteger("scheduleID");

            overrideRuleContext = !getParameterAsBoolean("inheritRuleContext");
            ruleContextID = null;
            if (overrideRuleContext)
                ruleContextID = getParameterAsInteger("ruleContextID");

            // This recomputation replaces the earlier value and also requires hasOptions, so a
            // filter without options never saves a metadata override.
            overrideMetadata = false;
            if (currentPayloadFilter.isAuthoritative() && currentPayloadFilter.hasOptions())
                overrideMetadata = !getParameterAsBoolean("useInheritedMetadata");
            recommendationsMode = null;
            // A missing parameter leaves recommendationsMode null.
            if (!isParameterNull("recommendationsMode")) {
                recommendationsMode = getParameterAsInteger("recommendationsMode");
                // 0 means inherited
                if (recommendationsMode.intValue() == 0)
                    recommendationsMode = null;
            }
            

            // Handle create schedule button
            if (isCommand("SCHEDULE_CREATED")) {
                // Runs after the posted fields are read, so a newly created schedule, whose ID
                // arrives as the command argument, wins and forces the override on.
                overrideSchedule = true;
                scheduleID = getArgumentsAsInteger();
            }

            // Handle create ruleContext button
            if (isCommand("RULE_CONTEXT_CREATED")) {
                // Same as for schedules: the created rule context's ID replaces the posted one and
                // forces the override.
                overrideRuleContext = true;
                ruleContextID = getArgumentsAsInteger();
            }
            
            if (isCommand("SAVE")) {
                TNTransaction transaction = null;
                TNConnection saveConn = null;
                try {
                    // Rights and licensing are checked again at save time; a failure here reaches
                    // the generic catch and shows the unable-to-save message.
                    if (!canEdit()) {
                        throw new Exception("Invalid request");
                    } else {
                        // maybe someone deleted the override under our feet
                        saveConn = context.beginConnection();
                        // Only the override assigned directly to this host or profile is fetched,
                        // on a connection closed before the transaction begins.
                        PayloadFilter2Override override = NetworkOverrideUtilities.getDirectlyAssignedPayloadFilter2Override(payloadFilter2ID,
                                securityProfileID, hostID, saveConn);
                        context.close(saveConn);

                        transaction = context.beginTransaction();
                        if (override == null) {
                            // With no existing row a new one is built for the target; both IDs are
                            // copied, and one of them may be null.
                            override = new PayloadFilter2Override();
                            override.setPayloadFilter2ID(payloadFilter2ID);
                         // set common attributes
                            override.setHostID(hostID);
                            override.setSecurityProfileID(securityProfileID);
                        }
                        override.setMode(mode);
                        override.setOverrideLog(overrideLog);
                        override.setDisableLog(disableLog);
                        // logPacketModify has no form field of its own and always mirrors
                        // logPacketDrop.
                        override.setLogPacketModify(logPacketDrop);
                        override.setLogPacketDrop(logPacketDrop);
                        override.setIncludePacketData(includePacketData);
                        override.setDebugMode(debugMode);
                        override.setAlert(alert);
                        override.setOverrideSchedule(overrideSchedule);
                        override.setScheduleID(scheduleID);
                        override.setOverrideMetadata(overrideMetadata);
                        override.setRecommendationsMode(recommendationsMode);
                        override.setOverrideRuleContext(overrideRuleContext);
                        override.setRuleContextID(ruleContextID);

                        // An override whose fields all inherit has no effect, so its row is
                        // deleted instead of saving an empty override.
                        if (override.hasEffect()) {
                            override.validate();
                            override.save(transaction);
                        } else {
                            override.delete(transaction);
                        }

                        // IDs of every metadata item of this filter, used to limit the deletes
                        // below to this filter's metadata.
                        List<Integer> metadataIDs = new ArrayList<Integer>();
                        for (PayloadFilter2Metadata m : payloadFilter2Metadatas) {
                            metadataIDs.add(m.getPayloadFilter2MetadataID());
                        }

                        // Metadata overrides are rewritten whole: every existing row for the
                        // target and these IDs is deleted, then only the changed values are
                        // inserted.
                        if (overrideMetadata && gDLDocument != null) {
                            List<PayloadFilter2Metadata> toSaveMetadatas = new ArrayList<PayloadFilter2Metadata>();
                            // A fresh base document is parsed for transcription; GDL validation
                            // failures are reported through the GDLValidationException branch
                            // below.
                            Document baseGdlDocument = StringUtilities.parseXmlFile("<GDL>"+currentPayloadFilter.getGDL()+"</GDL>", false);

                            if (payloadFilter2Metadatas != null) {
                                GDLUtilities.validateAndTranscribeMetadata(baseGdlDocument, new MetadataValueProvider(this), payloadFilter2Metadatas);

                                // Only values that changed and are still referenced in the GDL are
                                // saved; the rest stay inherited.
                                for (PayloadFilter2Metadata m : payloadFilter2Metadatas)
                                    if (m.isModified() && GDLUtilities.inUseInGDL(baseGdlDocument, m.getName()))
                                        toSaveMetadatas.add(m);
                            }

                            if (overrideDetails.isForHost())
                                PayloadFilter2MetadataOverridePeer.doDelete(new Where(new Where("HostID", hostID), Where.AND, 
                                        new Where("PayloadFilter2MetadataID", Where.IN, Types.INTEGER, metadataIDs.toArray())), transaction);
                            else
                                PayloadFilter2MetadataOverridePeer.doDelete(new Where(new Where("SecurityProfileID", securityProfileID), Where.AND, 
                                        new Where("PayloadFilter2MetadataID", Where.IN, Types.INTEGER, metadataIDs.toArray())), transaction);

                            // Each new row is tied to the host or the profile, never both,
                            // matching how the deletes were scoped.
                            for (PayloadFilter2Metadata m : toSaveMetadatas) {
                                PayloadFilter2MetadataOverride mo = new PayloadFilter2MetadataOverride();
                                if (overrideDetails.isForHost())
                                    mo.setHostID(hostID);
                                else
                                    mo.setSecurityProfileID(securityProfileID);
                                mo.setPayloadFilter2MetadataID(m.getPayloadFilter2MetadataID());
                                mo.setValue(m.getValue());
                                mo.validate();
                                mo.save(transaction);
                            }
                         } else {  // we need to delete all the overrides
                             // Not overriding metadata means removing any metadata overrides the
                             // target holds for this filter.
                             if (overrideDetails.isForHost())
                                 PayloadFilter2MetadataOverridePeer.doDelete(new Where(new Where("HostID", hostID), Where.AND, 
                                         new Where("PayloadFilter2MetadataID", Where.IN, Types.INTEGER, metadataIDs.toArray())), transaction);
                             else
                                 PayloadFilter2MetadataOverridePeer.doDelete(new Where(new Where("SecurityProfileID", securityProfileID), Where.AND, 
                                         new Where("PayloadFilter2MetadataID", Where.IN, Types.INTEGER, metadataIDs.toArray())), transaction);

                        }
                        
                        // Notification and audit run inside the transaction before the commit.
                        OverrideUtilities.notifyAndAuditOverride(overrideDetails, transaction);

                        // The queued page-load actions refresh the opener windows; a CLOSE
                        // argument also closes the dialog, otherwise the change flag is cleared.
                        onloadPostOpenerOpener();
                        onloadPostOpener();
                        if ("CLOSE".equals(getArgumentsAsString())) {
                            onloadClose();
                        } else {
                            setChanged(false);
                        }

                        context.commit(transaction);
                        // Scheduler, alert poke and cleanup run only after the commit succeeds;
                        // any earlier exception skips them.
                        pokeScheduler(JobScheduler.Type.HOST);
                        Alerts.poke(context);
                        
                        OverrideUtilities.cleanup(overrideDetails, context);
                    }
                } catch (ValidationException ex) {
                    // Validation messages are localized with the request locale.
                    setMessage(Severity.ERROR, ex.getMessage(locale));
                } catch (GDLValidationException ex) {
                    // The validator's own message is preferred, with a generic localized one when
                    // it is empty.
                    if (ex.getGDLValidatorMessage().length() > 0)
                        setMessage(Severity.ERROR, ex.getGDLValidatorMessage());
                    else
                        setMessage(Severity.ERROR, PlatformResources.ERROR_GDL_VALIDATION_FAILED.getString(locale));
                } catch (Exception e) {
                    log.error("Unable to save: ", e);
                    setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_SAVE.getString(locale));
                } finally {
                    // Rollback runs on every path; saveConn is closed here only when an exception
                    // left it open.
                    context.rollback(transaction);
                    if (saveConn != null && !saveConn.isConnectionClear())
                        context.close(saveConn);
                }
            }
        } else {
            // First load: the form is seeded from the directly assigned override, or keeps these
            // inherit defaults when none exists. overrideRuleContext keeps its initial false.
            TNConnection defaultsConn = null;
            try {
                defaultsConn = context.beginConnection();
                mode = null;
                overrideLog = false;
                disableLog = false;
                logPacketDrop = true;
                includePacketData = false;
                debugMode = false;
                alert = null;
                overrideSchedule = false;
                scheduleID = null;
                overrideMetadata = false;
                recommendationsMode = null;
                PayloadFilter2Override override = NetworkOverrideUtilities.getDirectlyAssignedPayloadFilter2Override(
                        payloadFilter2ID, securityProfileID, hostID, defaultsConn);
                if (override != null) {
                    mode = override.getMode();
                    overrideLog = override.getOverrideLog();
                    disableLog = override.getDisableLog();
                    // A stored disableLog wins over the stored detail flags, which are shown as
                    // off.
                    if (disableLog) {
                        logPacketDrop = false;
                        includePacketData = false;
                        debugMode = false;
                    } else {
                        logPacketDrop = override.getLogPacketDrop();
                        includePacketData = override.getIncludePacketData();
                        debugMode = override.getDebugMode();
                    }
                    alert = override.getAlert();
                    overrideSchedule = override.getOverrideSchedule();
                    scheduleID = override.getScheduleID();
                    overrideMetadata = override.getOverrideMetadata();
                    recommendationsMode = override.getRecommendationsMode();
                    
                    overrideRuleContext = override.getOverrideRuleContext();
                    ruleContextID = override.getRuleContextID();
                }
            } catch (Exception ex) {
                throw new ModelException("Error loading data", ex);
            } finally {
                context.close(defaultsConn);
            }
        }
        // Errors are either thrown as ModelException or shown as messages, so this always reports
        // the request as handled.
        return true;
    }

    public Integer getHostID() {
        return hostID;
    }

    public Integer getPayloadFilter2ID() {
        return payloadFilter2ID;
    }

    public Integer getSecurityProfileID() {
        return securityProfileID;
    }

    /**
     * Always false; this screen only edits overrides of an existing filter.
     */
    public boolean isNew() {
        return false;
    }

    public PayloadFilter2 getCurrentPayloadFilter() {
        return currentPayloadFilter;
    }

    @Override
    public String getTitle() {
        // overrideDetails is set only by processRequest, so the title is available only after it
        // has run.
        return overrideDetails.getTitle();
    }

    public boolean canEdit() {

    	if (hostID != null) {
    	    // A host right wins when both IDs are present; both branches also require the DPI
    	    // license, and with neither ID nothing may be edited.
    	    return canWithHost(Rights.QualifiedRight.HOST_UPDATE, hostID) && ManagerGlobals.isLicensed(NetworkPluginConstants.DPI, context);
    	} else if (securityProfileID != null) {
    	    return canWithSecurityProfile(Rights.QualifiedRight.SECURITY_PROFILE_UPDATE, securityProfileID) && ManagerGlobals.isLicensed(NetworkPluginConstants.DPI, context);
    	} else {
    	    return false;
    	}
    }

    public List<ConnectionType> getConnectionTypes() {
		return connectionTypes;
	}

	public Integer getMode() {
        return mode;
    }

    
    public boolean isDetectOnlyWarning() {
    	return detectOnlyWarning;
    }

    public boolean isDependedOnWarning() {
        // Reads the loaded filter, so it needs processRequest to have run.
        return currentPayloadFilter.getDependedOn();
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

    public boolean isDisableLog() {
        return disableLog;
    }

    public boolean isLogPacketDrop() {
        return logPacketDrop;
    }
    
    public boolean isIncludePacketData() {
        return includePacketData;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public boolean isOverrideLog() {
        return overrideLog;
    }

    public int getAlert() {
        // Maps the tri-state back to the form's ALERT values: null to 0, TRUE to 2, FALSE to 1.
        if (alert == null)
            return ALERT_INHERITED;
        else
            if (alert)
                return ALERT_ON;
            else
                return ALERT_OFF;
    }

    public List<Vulnerability> getVulnerabilities() {
        return vulnerabilities;
    }

    // Get all software for provided vuln
    public List<Software> getVulnerabilitySoftwareListFor(Integer vID) {
	    // Returns null for a vulnerability ID not in the map.
	    return vulnerabilitySoftwareMap.get(vID);
    }

    // Get all links for provided vuln
    public List<VulnerabilityLink> getVulnerabilityLinkListFor(Integer vID) {
	    // Returns null for a vulnerability ID not in the map.
	    return vulnerabilityLinkMap.get(vID);
    }

    public List<PayloadFilter2Metadata> getPayloadFilter2Metadatas() {
        return payloadFilter2Metadatas;
    }

    public boolean isOverrideSchedule() {
        return overrideSchedule;
    }

    public Integer getScheduleID() {
        return scheduleID;
    }

    public String getMetadataValue(String name) {
        // On a postback with metadata overridden, the posted field wins even when empty; otherwise
        // the effective stored value is used, and an unknown name gives "".
        if (isPostback() && overrideMetadata)
            return getParameterAsString("metadata_"+name);
        if (payloadFilter2Metadatas != null) {
            for (PayloadFilter2Metadata meta : payloadFilter2Metadatas) {
                if (meta.getName().equals(name))
                    return meta.getValue();
            }
        }
        return "";
    }

    public boolean isMetadataEditable(String name) {
        // Names not found in the list are treated as editable.
        if (payloadFilter2Metadatas != null) {
            for (PayloadFilter2Metadata meta : payloadFilter2Metadatas) {
                if (meta.getName().equals(name))
                    return meta.getUserEditable();
            }
        }
        return true;
    }

    /* IMetadataValueProvider implementation */

    public class MetadataValueProvider implements IMetadataValueProvider {
        PayloadFilter2OverrideBean b = null;

        public MetadataValueProvider (PayloadFilter2OverrideBean b) {
            this.b = b;
        }

        public String getMetadataValue(String metadataName) {
            return b.getMetadataValue(metadataName);
        }

        public boolean isUserEditable(String metadataName) {
            return b.isMetadataEditable(metadataName);
        }
    }
    /*******************************************************************************************************************************************
     * The following parameters are used by dgl.jsp
     */
    public Document getGDLDocument() {
        return gDLDocument;
    }

    public List<String> getGDLNamedControls() {
        return gDLNamedControls;
    }

    public List<Integer> getGDLRadioGroupLengths() {
        return gDLRadioGroupLengths;
    }

    public List<String> getGDLRadioGroups() {
        return gDLRadioGroups;
    }

    public String getCurrentMetadataValue(String name) {
        // Same lookup as getMetadataValue but on the inherited list only; it never reads the
        // request.
        if (currentPayloadFilter2Metadatas != null) {
            for (PayloadFilter2Metadata meta : currentPayloadFilter2Metadatas) {
                if (meta.getName().equals(name))
                    return meta.getValue();
            }
        }
        return "";
    }

    public boolean isCurrentMetadataEditable(String name) {
        // Unknown names default to editable, as in isMetadataEditable.
        if (currentPayloadFilter2Metadatas != null) {
            for (PayloadFilter2Metadata meta : currentPayloadFilter2Metadatas) {
                if (meta.getName().equals(name))
                    return meta.getUserEditable();
            }
        }
        return true;
    }

    /* IMetadataValueProvider implementation */

    public class CurrentMetadataValueProvider implements IMetadataValueProvider {
        PayloadFilter2OverrideBean b = null;

        public CurrentMetadataValueProvider (PayloadFilter2OverrideBean b) {
            this.b = b;
        }

        public String getMetadataValue(String metadataName) {
            return b.getCurrentMetadataValue(metadataName);
        }

        public boolean isUserEditable(String metadataName) {
            return b.isCurrentMetadataEditable(metadataName);
        }
    }

    public Document getCurrentGDLDocument() {
        return currentGDLDocument;
    }

    public boolean isOverrideMetadata() {
        return overrideMetadata;
    }

    public int getRecommendationsMode() {
        // Null, meaning inherit, is returned as 0, the value the form posts for inherited.
        if (recommendationsMode == null)
            return 0;
        else
            return recommendationsMode;
    }
    
    public boolean isRecommendationsIgnorable() {
        return currentPayloadFilter.isRecommendationsIgnorable();
    }

    public Document getDetails() {
        return details;
    }

    
    public String getInheritedString() {
        // Localized with the request locale each time; gives the DEFAULT text for a profile
        // without parents.
        return inheritedString.getString(locale);
    }


}

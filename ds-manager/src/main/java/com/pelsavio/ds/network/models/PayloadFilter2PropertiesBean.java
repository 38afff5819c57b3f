package com.pelsavio.ds.network.models;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.general.ParametersImpl;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.util.ExceptionUtilities;
import com.dranotix.commoncore.util.StringUtilities;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostInterface;
import com.dranotix.manager.core.db.Schedule;
import com.dranotix.manager.core.db.SchedulePeer;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.Software;
import com.dranotix.manager.core.db.Vulnerability;
import com.dranotix.manager.core.db.VulnerabilityLink;
import com.dranotix.manager.core.db.VulnerabilityLinkPeer;
import com.dranotix.manager.core.db.VulnerabilityPeer;
import com.dranotix.manager.core.db.VulnerabilitySoftware;
import com.dranotix.manager.core.db.VulnerabilitySoftwarePeer;
import com.dranotix.manager.core.db.view.LightHost;
import com.dranotix.manager.core.db.view.LightHostPeer;
import com.dranotix.manager.core.db.view.LightSecurityProfile;
import com.dranotix.manager.core.db.view.LightSecurityProfilePeer;
import com.dranotix.manager.core.util.GDLUtilities;
import com.dranotix.manager.core.util.IMetadataValueProvider;
import com.dranotix.manager.core.util.OverrideUtilities;
import com.dranotix.manager.core.vs.SecurityUpdateUtilities;
import com.dranotix.manager.webclient.CommonBean;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Joins;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.dranotix.ui1.gdl.exceptions.GDLValidationException;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.core.command.PayloadFilter2SaveCommand;
import com.pelsavio.ds.network.db.ConnectionType;
import com.pelsavio.ds.network.db.ConnectionTypePeer;
import com.pelsavio.ds.network.db.HostInterfacePayloadFilter2;
import com.pelsavio.ds.network.db.HostPayloadFilter2;
import com.pelsavio.ds.network.db.PayloadFilter2;
import com.pelsavio.ds.network.db.PayloadFilter2Metadata;
import com.pelsavio.ds.network.db.PayloadFilter2MetadataPeer;
import com.pelsavio.ds.network.db.PayloadFilter2OverridePeer;
import com.pelsavio.ds.network.db.PayloadFilter2Peer;
import com.pelsavio.ds.network.db.RuleContext;
import com.pelsavio.ds.network.db.RuleContextPeer;
import com.pelsavio.ds.network.db.SecurityProfilePayloadFilter2;
import com.pelsavio.ds.network.db.VulnerabilityPayloadFilter2;
import com.pelsavio.ds.network.db.VulnerabilityPayloadFilter2Peer;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.ThingsByNamespace;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Document;

/**
 * Backs the payload filter properties dialog. processRequest loads data on one connection, checks
 * rights and applies posted commands, then reloads display data on a second connection.
 */
public class PayloadFilter2PropertiesBean extends ScreenBean {
    public static final String SCREEN_SETTING_KEY = "payloadFilter2Properties.";

    /// Internal member variables
    private PayloadFilter2 thePayloadFilter2 = null;
    private ParametersImpl additionalParameters = null;
    private Document gDLDocument = null;
    private List<String> gDLNamedControls = new ArrayList<String>();
    private List<String> gDLRadioGroups = new ArrayList<String>();
    private List<Integer> gDLRadioGroupLengths = new ArrayList<Integer>();
    private List<PayloadFilter2Metadata> payloadFilter2Metadatas = null;
    private List<Schedule> schedules = null;
    private List<RuleContext> ruleContexts = null;
    private List<LightSecurityProfile> securityProfiles = null;
    private List<LightHost> hosts = null;
    private List<Rights> rightlist = new ArrayList<Rights>();
    private List<Vulnerability> vulnerabilities = new ArrayList<Vulnerability>();
    private Map<Integer, List<Software>> vulnerabilitySoftwareMap = new HashMap<Integer, List<Software>>();
    private Map<Integer, List<VulnerabilityLink>> vulnerabilityLinkMap = new HashMap<Integer, List<VulnerabilityLink>>();

    private PayloadFilter2 currentPayloadFilter2 = null;
    private List<ConnectionType> connectionTypes = null;
    private boolean detectOnlyWarning = false;
    private boolean autoAssign = false;
    private boolean editable = false;
    private Document details = null;
    private String selectedTab = null; 

    /// Constants
    public static final int DIALOG_DEFAULT_HEIGHT = 705;
    /// Template Enumerations

    /**
    None
    */
    public static final int TEMPLATE_OFF = 0;
    /**
    Signature
    */
    public static final int TEMPLATE_SIGNATURE = 1;
    /**
    Start/End
    */
    public static final int TEMPLATE_SEP = 2;
    /**
    SIGNATURE
    */
    public static final String TEMPLATE_NAME_SIGNATURE = "SIGNATURE";
    /**
    START_END_PATTERNS
    */
    public static final String TEMPLATE_NAME_SEP = "START_END_PATTERNS";
    
    
    // ----------------------------------------------------------------------------
    // Override Counter (for overrides subform)
    static class PayloadFilter2OverrideCounter extends OverrideUtilities.OverrideCounter {
        @Override
        public int doCount(Criteria crit, TNSession session) throws SQLException {
            return PayloadFilter2OverridePeer.doCount(crit, session);
        }
    }
    
    /**
     * This counter is stateless, so one shared instance serves every request.
     */
    private static final OverrideUtilities.OverrideCounter COUNTER_INSTANCE = new PayloadFilter2OverrideCounter();
    // ----------------------------------------------------------------------------

    public boolean processRequest() throws ModelException {
        TNConnection connection = null;

        try {
            // The first connection covers only loading and the override check. It is closed in the
            // finally before the rights check and the save, which build their own work from
            // context.
            connection = context.beginConnection();
            // Retrieve the specified (or a new) payloadfilter from the servlet
            // request.
            thePayloadFilter2 = PayloadFilter2Peer.createOrRetrievePayloadFilter2(this, connection);

            /// Prepare the AdditionalParameters structure for this bean.
            additionalParameters = new ParametersImpl();
            // Defaults are filled in first, so a new filter, an authoritative filter or a postback
            // always starts from a complete set before readParameters or the XML parse.
            PayloadFilter2.populateDefaultAdditionalParameters(additionalParameters);
            
            /// if it isn't a postback request
            if (!isPostback()) {
                /// if it is new request
                if (isNew()) {
                    /// give the new payload filter a unique default name
                    thePayloadFilter2.setName(PayloadFilter2Peer.getUniqueName(rm
                            .getString(SCREEN_SETTING_KEY+"new.name"), connection));
                } else {
                    /// for a non 3B payload filter, the value of additionalParameters can be obtained by 
                    /// parsing the xml
                    if (!thePayloadFilter2.isAuthoritative()) {
                        // This replaces the defaults entirely with values parsed from the stored
                        // rule XML. It happens only on the first, non-postback load of an existing
                        // non-authoritative filter.
                        additionalParameters = PayloadFilter2.getAdditionalParameters(thePayloadFilter2.getRuleXML(connection));
                    }
                }
            }
            
            /// load the GDL values of the given payload filter 
            if (payloadFilter2Metadatas == null) {
                payloadFilter2Metadatas = PayloadFilter2MetadataPeer
                        .doSelectWherePayloadFilter2ID(thePayloadFilter2.getPayloadFilter2ID(),
                                connection);
            }
            
            /// Warn if the payload filter is overridden on hosts or security profiles
            String overrideWarning = OverrideUtilities.getOverrideWarning(
                    rm.getString("all.objects.PayloadFilter2"), 
                    "PayloadFilter2ID",
                    getParameterAsInteger("payloadFilter2ID"), 
                    "HostID",
                    getParameterAsInteger("hostID"), 
                    "SecurityProfileID",
                    getParameterAsInteger("securityProfileID"), 
                    locale, COUNTER_INSTANCE,
                    connection);
            
            // A null warning means the filter has no overrides on the given host or security
            // profile.
            if (overrideWarning != null) {
                setMessage(Severity.WARNING, overrideWarning);
            }
        } catch (Exception ex) {
            // Any failure while loading, including one from createOrRetrievePayloadFilter2, aborts
            // the request as a ModelException.
            throw new ModelException("Error loading data", ex);
        } finally {
            context.close(connection);
        }

        /// Check for the right
        /// Set the bean's rights
        Rights right = isNew() ? NetworkPluginConstants.PAYLOAD_FILTER_CREATE
                : NetworkPluginConstants.PAYLOAD_FILTER_UPDATE;
        // Both the create/update right and a DPI licence are needed. This flag alone gates the
        // three created-object commands and SAVE.
        editable = can(right) && ManagerGlobals.isLicensed(NetworkPluginConstants.DPI, context);
        rightlist.add(NetworkPluginConstants.PAYLOAD_FILTER_UPDATE);

        /// Retrieve values from the request.
        this.selectedTab = getParameterAsString("selectedTab");
        // When the request has no autoAssign parameter, the previous value is kept.
        if (!isParameterNull("autoAssign")) {
            autoAssign = getParameterAsBoolean("autoAssign");
        }
        

        /// if the request is a post back request
        if (isPostback()) {

            ///Validate the new inputs.
            boolean validInputs = true;
            // Parameters are read into the filter even when the user cannot edit. A validation
            // failure only sets a message and clears validInputs, and processing continues.
            try {
                /// Read the parameters to payloadFilter2 under the given context.
                thePayloadFilter2.readParameters(this, additionalParameters,
                        context);
            } catch (ValidationException ve) {
                /// If readParameters() threw an exception, then validation has
                // failed.
                validInputs = false;
                /// Set the error message
                setMessage(Severity.ERROR, ve.getMessage(locale));
            }

            /// Check the special commands (CONNECTION_TYPE_CREATED) and (SCHEDULE_CREATED) and (RULE_CONTEXT_CREATED)
            
            /// These commands are from other finder, they have connection id, schedule id or context id as argument. 
            /// We  need to verify the logged in user has neccessary right to use those objects.
            if (isCommand("CONNECTION_TYPE_CREATED")) {
                // Each created-object command applies the ID from the request arguments only when
                // editable. These commands run whether or not validation passed.
                if (editable) {
                    thePayloadFilter2.setConnectionTypeID(getArgumentsAsInteger());
                } else {
                    setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
                }
            } else if (isCommand("SCHEDULE_CREATED")) {
                if (editable) {
                    thePayloadFilter2.setScheduleID(getArgumentsAsInteger());
                } else {
                    setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
                }
            } else if (isCommand("RULE_CONTEXT_CREATED")) {
                if (editable) {
                    thePayloadFilter2.setRuleContextID(getArgumentsAsInteger());
                } else {
                    setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
                }
            } 

            /// Check the request for a save command.
            if (isCommand("SAVE") && validInputs) {
                if (editable) {
                    ///Try and save the object.
                    try {
                        // Metadata has to be filtered before the command is built, because the
                        // command receives the filtered list rather than the full one.
                        List<PayloadFilter2Metadata> toSaveMetadatas =  getToSaveMetaDatas(thePayloadFilter2); 
                        /// Execute the command to save the payloadFilter2 and its metadatas.
                        PayloadFilter2SaveCommand saveCommand = new PayloadFilter2SaveCommand(
                                thePayloadFilter2, toSaveMetadatas, isEditorMode(), context);
                        saveCommand.execute();
                        ///If auto assigning, open the payload filter auto assign subform.
                        if (autoAssign) {
                            // With auto-assign, the opener is posted to the auto-assign subform
                            // with the filter ID instead of simply being refreshed.
                            onloadPostOpener("AUTOASSIGNPAYLOADFILTER",
                                    String.valueOf(thePayloadFilter2
                                            .getPayloadFilter2ID()));
                        }
                        ///Otherwise, refresh the opener.
                        else {
                            onloadPostOpener();
                        }
                        ///If the CLOSE argument was given, close the dialog; otherwise mark it as unchanged.
                        if ("CLOSE".equals(getArgumentsAsString())) {
                            onloadClose();
                        } else {
                            setChanged(false);
                        }
                        /*
                         * Catch an authorization exception. This occurs if the
                         * user does not have consistant rights necessary to
                         * save the object.
                         */
                    } catch (AuthorizationException ae) {
                        setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS
                                .getString(locale));
                    } catch (ValidationException ex) {
                        /// Display this exception
                        setMessage(Severity.ERROR, ex.getMessage(locale));
                    } catch(GDLValidationException ex){
                        // A GDL validator message is shown when it is present; an empty one falls
                        // back to the generic GDL failure text.
                        if(ex.getGDLValidatorMessage().length() > 0){ 
                            setMessage(Severity.ERROR, ex.getGDLValidatorMessage());
                        } else{           
                            setMessage(Severity.ERROR, PlatformResources.ERROR_GDL_VALIDATION_FAILED.getString(locale));
                        }
                    } catch (Exception e) {
                        // An integrity-constraint failure is reported as a warning that the name
                        // is already in use. Every other unexpected failure is logged and reported
                        // as a generic create or save error.
                        if (ExceptionUtilities.isIntegrityConstraintViolation(e)) {
                            setMessage(Severity.WARNING, rm
                                    .getString("error.payloadFilter2NameInUse"));
                        } else {
                            log.error("Unable to save: ", e);
                            // New and existing filters get different fallback messages.
                            if(isNew())
                                setMessage(Severity.ERROR,PlatformResources.ERROR_FALLBACK_UNABLE_TO_CREATE_NEW.getString(locale));
                            else
                                setMessage(Severity.ERROR,PlatformResources.ERROR_FALLBACK_UNABLE_TO_SAVE.getString(locale));
                        }
                    }
                } else {
                    setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
                }
            }
        }

        /// get the values for summary fields for the payloadfilter
        try {
            /// load connection information to give to payloadfilter's populateSummaryFields method
            connection = context.beginConnection();
            /// The stored payload filter (empty for a new one)
            currentPayloadFilter2 = new PayloadFilter2();

            // While the dialog is closing, no lookup lists, vulnerabilities, GDL or related hosts
            // and profiles are loaded. Their getters then return null or empty values.
            if (!isClosing()) {
                // One Criteria is reused for all the queries below. It is cleared between them so
                // that orderings and joins do not accumulate.
                Criteria crit = new Criteria();

                crit
                        .orderBy(ConnectionType.getSchemaTableStatic().get(
                                "Name"), true);
                connectionTypes = ConnectionTypePeer.doSelect(crit, connection);
                crit.clear();

                crit.orderBy(Schedule.getSchemaTableStatic().get("Name"), true);
                schedules = SchedulePeer.doSelect(crit, connection);
                crit.clear();

                crit.orderBy(RuleContext.getSchemaTableStatic().get("Name"),
                        true);
                ruleContexts = RuleContextPeer.doSelect(crit, connection);

                if (!isNew()) {
                    currentPayloadFilter2 = PayloadFilter2Peer.retrieveByPK(
                            thePayloadFilter2.getPayloadFilter2ID(), connection);
                }

                // The null arguments are summary inputs that this screen does not supply.
                currentPayloadFilter2.populateSummaryFields(schedules,
                        connectionTypes, null, null, null, ruleContexts, null,
                        connection);

                // Vulnerabilities are linked by TBUID, not by ID. New filters and filters with an
                // empty TBUID skip this whole block, so the vulnerability list and both maps stay
                // empty.
                if (!isNew()
                        && currentPayloadFilter2.getTBUID().length() > 0) {
                    
                    ///Vulnerability/payload filter 2 relationships for this filter's TBUID
                    List<VulnerabilityPayloadFilter2> bridges = VulnerabilityPayloadFilter2Peer
                            .doSelect(new Criteria().where(
                                    "PayloadFilter2TBUID",
                                    currentPayloadFilter2.getTBUID()).join(
                                    Vulnerability.class), 
                                    connection);
                    ///Loop through all vulnerability/payload filter 2 relationship
                    ///to get all related vulnerability list
                    for (VulnerabilityPayloadFilter2 v : bridges) {
                        // Bridge rows whose joined vulnerability is null are skipped, so the list
                        // holds only vulnerabilities that were actually found.
                        if (v.getAutoJoinedVulnerability() != null) {
                            vulnerabilities.add(v.getAutoJoinedVulnerability());
                        }
                    }
                    ///Populate the summary fields 
                    VulnerabilityPeer.populateSummaryFields(vulnerabilities,
                            connection);
                    ///Loop through the vulnerabilities to
                    ///get the software and prepare for links
                    for (Vulnerability v : vulnerabilities) {
                        // Each vulnerability triggers its own software query and its own link
                        // query. Both results are keyed by vulnerability ID for the
                        // per-vulnerability getters.
                        Integer vID = v.getVulnerabilityID();
                        List<Software> software = new ArrayList<Software>();
                        List<VulnerabilitySoftware> softwareBridges = VulnerabilitySoftwarePeer
                                .doSelect(new Criteria().where("VulnerabilityID",
                                        vID).join(Software.class).orderBy(
                                        Software.getSchemaTableStatic().get(
                                                "Name"), true), connection);
                        ///Loop through all vuln/software relationship and get the related softwares
                        for (VulnerabilitySoftware s : softwareBridges) {
                            if (s.getAutoJoinedSoftware() != null) {
                                software.add(s.getAutoJoinedSoftware());
                            }
                        }
                        ///Get the links list
                        List<VulnerabilityLink> links = VulnerabilityLinkPeer
                                .doSelect(new Criteria().where("VulnerabilityID",
                                        vID), connection);
                        ///Populate the links' summary fields
                        VulnerabilityLinkPeer.populateSummaryFields(links, context);
                        ///Save the related software 
                        vulnerabilitySoftwareMap.put(vID, software);
                        ///Save the related links 
                        vulnerabilityLinkMap.put(vID, links);
                    }
                    
                }
                ///If this payload filter 2 need configuration and it is never
                ///edited by users. And there is no other error messages.
                ///A warning message will be displayed.
                if(currentPayloadFilter2.getRequiresConfiguration() 
                        && !currentPayloadFilter2.getUserEdited()
                        && getMessageText().length() == 0) {
                    setMessage(Severity.WARNING, rm.getString(SCREEN_SETTING_KEY+"requiresConfigurationWarning"));
                }
                
                ///Warn when the filter was issued after the detect only date.
                if (currentPayloadFilter2.getIssued() != null) {
                    Date detectOnlyAfterDate = SecurityUpdateUtilities
                            .getDetectOnlyAfterDate(connection);
                    if (detectOnlyAfterDate != null) {
                        // Both times are cut to whole seconds before comparing, so milliseconds
                        // never trigger the warning. For example, issued at 1,700,000,000,900 ms
                        // and a detect-only date of 1,700,000,000,100 ms both become 1,700,000,000
                        // s, and no warning is set.
                        if (currentPayloadFilter2.getIssued().getTime()/1000 > detectOnlyAfterDate.getTime()/1000) {
                            detectOnlyWarning = true;
                        }
                    }
                }
                
                // For an authoritative filter, the displayed fields are reset to the stored
                // values, even after a postback. Posted edits to name, description, severity,
                // connection type, priority, recommendations mode and CVSS scores are therefore
                // never shown back. Clearing displayXML hides the rule XML.
                if (isCurrentDranoTixFilter()) {
                    thePayloadFilter2.setName(currentPayloadFilter2.getName());
                    thePayloadFilter2.setDescription(currentPayloadFilter2.getDescription());
                    thePayloadFilter2.setSeverity(currentPayloadFilter2.getSeverity());
                    thePayloadFilter2.setConnectionTypeID(currentPayloadFilter2.getConnectionTypeID());
                    thePayloadFilter2.setPriority(currentPayloadFilter2.getPriority());
                    thePayloadFilter2.setRecommendationsMode(currentPayloadFilter2.getRecommendationsMode());
                    thePayloadFilter2.setCvssScore(currentPayloadFilter2.getCvssScore());
                    thePayloadFilter2.setSummaryCvssScore(currentPayloadFilter2.getSummaryCvssScore());
                    additionalParameters.put("displayXML", "");
                    
                    // Without GDL, gDLDocument, details and the GDL control lists are left as they
                    // were.
                    if(currentPayloadFilter2.getGDL().length() > 0) {
                        MetadataValueProvider vp = new MetadataValueProvider(this);
                        // The stored GDL is wrapped in a single <GDL> root element so that the
                        // fragment parses as one XML document.
                        gDLDocument = StringUtilities.parseXmlFile("<GDL>" + currentPayloadFilter2.getGDL() + "</GDL>", false);
                        /// Walk through the prepared GDL Document and build index type according informations
                        GDLUtilities.prepairGDL(gDLDocument, vp, gDLNamedControls, gDLRadioGroups, gDLRadioGroupLengths, "");
                        details = GDLUtilities.parseDetails(this.gDLDocument);
                    }
                    
                }
                
                /// Load the related hosts and security profiles
                if (!isNew()) {
                    // The clear is required because crit still carries the rule-context ordering.
                    crit.clear();
                    // The left join is narrowed to matching rows by the where on the bridge table.
                    // setDistinct keeps each profile once.
                    crit.join(Joins.LEFT, SecurityProfilePayloadFilter2.class,
                            "SecurityProfileID", "securityprofiles", "SecurityProfileID");
                    crit.where("securityprofilepayloadfilter2s","PayloadFilter2ID", 
                            Where.EQUAL, Types.INTEGER, thePayloadFilter2.getPayloadFilter2ID());
                    crit.setDistinct();
                    ///Order by security profile name
                    crit.orderBy("securityprofiles", SecurityProfile.getSchemaTableStatic().get("Name"),true);
                    /// Get the security profiles references to this filter 
                    securityProfiles = LightSecurityProfilePeer.doSelect(crit, connection);

                    //find all the hosts related to the current payload filter
                    crit.clear();
                    crit.join(Joins.LEFT, HostInterface.class, "HostID", "hosts", "HostID");
                    crit.join(Joins.LEFT, HostPayloadFilter2.class, "HostID","hosts", "HostID");
                    crit.join(Joins.LEFT, HostInterfacePayloadFilter2.class,"HostInterfaceID", "hostinterfaces","HostInterfaceID");
                    // A host matches when the filter is assigned either to the host itself or to
                    // any of its interfaces.
                    Where w1 = new Where("hostpayloadfilter2s", "PayloadFilter2ID", 
                            Where.EQUAL, Types.INTEGER,thePayloadFilter2.getPayloadFilter2ID());
                    Where w2 = new Where("hostinterfacepayloadfilter2s", "PayloadFilter2ID", 
                            Where.EQUAL, Types.INTEGER,thePayloadFilter2.getPayloadFilter2ID());
                    crit.where(w1, Where.OR, w2);
                    // Without this, a host would appear once for each matching interface or bridge
                    // row.
                    crit.setDistinct();
                    crit.orderBy("hosts", Host.getSchemaTableStatic().get("Hostname"), true);
                    
                    ///Retrieve the record use the value of the criteria
                    hosts = LightHostPeer.doSelectNoHidden(crit, connection);
                }
            }

            /// load top level tab
            for (PayloadFilter2PropertiesTab tab : getTabList()) {
                if (tab != null)
                    tab.onLoad(this, coreRM, context);
            }

        } catch (Exception ex) {
            // Any failure in the second phase is wrapped the same way as in the first.
            throw new ModelException("Error loading data", ex);
        } finally {
            context.close(connection);
        }

        // This always returns true. Errors are reported through messages or a thrown
        // ModelException.
        return true;
    }

    /**
     * Gets the payload filter being edited.
     * 
     * @return The payload filter.
     */
    public PayloadFilter2 getPayloadFilter2() {
        return thePayloadFilter2;
    }

    /**
     * Gets the payload filter's unique ID.
     * 
     * @return The payload filter ID.
     */
    public Integer getPayloadFilter2ID() {
        return thePayloadFilter2.getPayloadFilter2ID();
    }

    /**
     * Gets the payload filter's name.
     * 
     * @return The payload filter name.
     */
    public String getName() {
        return thePayloadFilter2.getName();
    }

    /**
     * Gets the payload filter's description.
     * 
     * @return The payload filter's description.
     */
    public String getDescription() {
        return thePayloadFilter2.getDescription();
    }

    /**
     * Gets the payload filter's minimum agent version (summary version).
     * 
     * @return The payload filter's minimum agent version.
     */
    public String getSummaryMinimumAgentVersion() {
        return thePayloadFilter2.getSummaryMinimumAgentVersion();
    }

    /**
     * Gets the title of the window for displaying this bean.
     * 
     * @return The title of the payload filter properties dialog.
     */
    @Override
    public String getTitle() {
        return rm.format(SCREEN_SETTING_KEY+"title",
                new Object[] { thePayloadFilter2.getName() });
    }

    /**
     * Specifies whether or not the payload filter being edited is a new
     * payloadfilter, or a existing payload filter.
     * 
     * @return True if we are editing a new payload filter, false otherwise.
     */
    public boolean isNew() {
        return thePayloadFilter2.isNew();
    }

    /**
     * Gets the payload filter's priority.
     * 
     * @return The payload filter priority.
     */
    public int getPriority() {
        return thePayloadFilter2.getPriority();
    }

    /**
     * Gets the ID of this payload filter's connection type.
     * 
     * @return ID of the connection type.
     */
    public Integer getConnectionTypeID() {
        return thePayloadFilter2.getConnectionTypeID();
    }

    /**
     * Gets all connection types, ordered by name.
     * 
     * @return List of connection types.
     */
    public List<ConnectionType> getConnectionTypes() {
        return connectionTypes;
    }

    /**
     * Gets the ID of this payload filter's schedule.
     * 
     * @return ID of the schedule.
     */
    public Integer getScheduleID() {
        return thePayloadFilter2.getScheduleID();
    }

    /**
     * Gets all schedules, ordered by name.
     * 
     * @return List of schedules
     */
    public List<Schedule> getSchedules() {
        return schedules;
    }

    /**
     * Gets the ID of this payload filter's rule context.
     * 
     * @return ID of the rule context.
     */
    public Integer getRuleContextID() {
        return thePayloadFilter2.getRuleContextID();
    }

    /**
     * Gets all rule contexts, ordered by name.
     * 
     * @return List of rule contexts.
     */
    public List<RuleContext> getRuleContexts() {
        return ruleContexts;
    }

    /**
     * Returns the list of hosts related to this payload filter.
     * 
     * @return List of hosts objects.
     */
    public List<LightHost> getHosts() {
        return hosts;
    }

    /**
     * Returns the list of security profiles related to this payload filter.
     * 
     * @return List of security profile objects.
     */
    public List<LightSecurityProfile> getSecurityProfiles() {
        return securityProfiles;
    }

    /**
     * Specifies if this payload filter has its log disabled.
     * 
     * @return True if the log is disabled, false otherwise.
     */
    public boolean isDisableLog() {
        return thePayloadFilter2.getDisableLog();
    }

    /**
     * Specifies if the payload filter should log its packet.
     * 
     * @return True if the packet data should be logged, false otherwise.
     */
    public boolean isIncludePacketData() {
        return thePayloadFilter2.getIncludePacketData();
    }

    /**
     * Specifies if the payload filter is in debug mode.
     * 
     * @return True if the payload filter is in debug mode, false otherwise.
     */
    public boolean isDebugMode() {
        return thePayloadFilter2.getDebugMode();
    }
    
    /**
     * Specifies if the log packet drop for this payload filter.
     * 
     * @return True if the log packet drop, false otherwise.
     */
    public boolean isLogPacketDrop() {
        return thePayloadFilter2.getLogPacketDrop();
    }
    
    public boolean getNoIPS(){
        return thePayloadFilter2.getFlagNoIPS();
    }


    /**
     * Gets the rule XML of this payload filter for display.
     * 
     * @return The display XML string.
     */
    public String getRuleXML() {
        return this.additionalParameters.getParameterAsString("displayXML");
    }

    /**
     * Gets the payload filter as stored in the database (an empty payload filter
     * if the one being edited is new).
     * 
     * @return The stored payload filter.
     */
    public PayloadFilter2 getCurrentPayloadFilter2() {
        return currentPayloadFilter2;
    }

    /**
     * Returns true if the current payload filter is an authoritative (issued) payload filter.
     * 
     * @return True if the current payload filter is authoritative. False
     *         otherwise.
     */
    public boolean isCurrentDranoTixFilter() {
        // currentPayloadFilter2 is null until processRequest reaches its second phase, so calling
        // this earlier throws.
        return currentPayloadFilter2.isAuthoritative();
    }

    /**
     * Gets the severity of this payload filter.
     * 
     * @return The severity of this payload filter.
     */
    public int getSeverity() {
        return thePayloadFilter2.getSeverity();
    }

    /**
     * Gets the summary CVSS score.
     * 
     * @return The CVSS score.
     */
    public String getCvssScore() {
        return thePayloadFilter2.getSummaryCvssScore();
    }

    /**
     * Returns true if the payload filter should passive.
     * 
     * @return True if the payload filter is in passive mode.
     */
    public boolean isPassive() {
        return thePayloadFilter2.getMode() == 1;
    }

    /**
     * Gets a list of payloadFilterMetadatas to be updated associated to this payload filter. 
     * 
     * @return List of PayloadFilter2Metadata.
     */
    public List<PayloadFilter2Metadata> getPayloadFilter2Metadatas() {
        return payloadFilter2Metadatas;
    }

    /**
     * Gets the prepared GDL Document.
     * @return the Document
     */
    public Document getGDLDocument() {
        return gDLDocument;
    }

    
    /**
     * Gets the list of field names in the GDL
     * @return the list of field (or named control) names
     */
    public List<String> getGDLNamedControls() {
        return gDLNamedControls;
    }
    
    /**
     * Gets the lengths of the radio groups in the GDL
     * @return the list of radio group lengths
     */
    public List<Integer> getGDLRadioGroupLengths() {
        return gDLRadioGroupLengths;
    }
    
    /**
     * Gets the list of radio group names
     * @return the list of radio group names
     */
    public List<String> getGDLRadioGroups() {
        return gDLRadioGroups;
    }

    /**
     * Gets the integer value from the AdditionalParameters which specifies the
     * payload filter's template.
     * 
     * @return Template number from AdditionalParameters.
     */
    public int getTemplate() {
        return this.additionalParameters.getParameterAsInt("template");
    }

    /**
     * Gets the template1 action from the AdditionalParameters which specifies the
     * action that payload filter 2 take when the match happened.
     * 
     * @return The template1 action.
     */
    public String getTemplate1Action() {
        return this.additionalParameters.getParameterAsString("template1Action");
    }

    /**
     * Gets the boolean from AdditionalParameters defining whether template1 is
     * case sensitive or not.
     * 
     * @return True if template1 is case sensitive, false otherwise.
     */
    public boolean isTemplate1CaseSensitive() {
        return this.additionalParameters.getParameterAsBoolean("template1CaseSensitive");
    }

    /**
     * Gets the template1 signature string from AdditionalParameters.
     * 
     * @return Template signature string.
     */
    public String getTemplate1Signature() {
        return this.additionalParameters.getParameterAsString("template1Signature");
    }

    /**
     * Gets the template2 action from the AdditionalParameters which specifies the
     * action that payload filter 2 take when the match happened in template2.
     * 
     * @return The template2 action.
     */
    public String getTemplate2Action() {
        return this.additionalParameters.getParameterAsString("template2Action");
    }

    /**
     * Gets the boolean from AdditionalParameters defining whether template2 is
     * case sensitive or not.
     * 
     * @return True if template2 is case sensitive, false otherwise.
     */
    public boolean isTemplate2CaseSensitive() {
        return this.additionalParameters.getParameterAsBoolean("template2CaseSensitive");
    }

    /**
     * Gets the template2 end string from AdditionalParameters which represents
     * the end pattern of the whole template2.
     * 
     * @return The end pattern string.
     */
    public String getTemplate2End() {
        return this.additionalParameters.getParameterAsString("template2End");
    }
    
    /**
     * Gets the template2 if string from AdditionalParameters which represents
     * the pattern sub template2 patterns.
     * 
     * @return The if pattern string.
     */
    public String getTemplate2If() {
        return this.additionalParameters.getParameterAsString("template2If");
    }    

    /**
     * Gets the template2 patterns string from AdditionalParameters which
     * represents the sub template patterns of the whole template.
     * 
     * @return The sub template patterns string.
     */
    public String getTemplate2Patterns() {
        return this.additionalParameters.getParameterAsString("template2Patterns");
    }

    /**
     * Gets the template2 start string from AdditionalParameters which
     * represents the start pattern of the whole template.
     * 
     * @return The start pattern string.
     */
    public String getTemplate2Start() {
        return this.additionalParameters.getParameterAsString("template2Start");
    }

    /**
     * Returns true if the payload filter was issued after the detect only date.
     * 
     * @return True if the detect only warning should be displayed.
     */
    public boolean isDetectOnlyWarning() {
        return detectOnlyWarning;
    }

    /**
     * Returns true if the payload filter is depended-on.
     * 
     * @return True if the payload filter is depended-on.
     */
    public boolean isDependedOnWarning() {
        // The null check allows this to be called before processRequest has set the stored filter.
        if (currentPayloadFilter2 == null) {
            return false;
        }
        return currentPayloadFilter2.getDependedOn();
    }

    /**
     * Gets a list of Vulnerabilities that are associated to this payload filter.
     * 
     * @return the vulnerabilities.
     */
    public List<Vulnerability> getVulnerabilities() {
        return vulnerabilities;
    }

    /**
     * Gets a list of Software which are associated to a given Vulnerability.
     * 
     * @param vID
     *            the Vulnerability ID
     * 
     * @return the list of Software for vID
     */
    public List<Software> getVulnerabilitySoftwareListFor(Integer vID) {
        // Returns null for an ID that was not among the loaded vulnerabilities.
        return vulnerabilitySoftwareMap.get(vID);
    }

    /**
     * Gets a list of VulnerabilityLinks which are associated to a given Vulnerability.
     * 
     * @param vID
     *            the Vulnerability ID
     * 
     * @return the list of VulnerabilityLinks for vID
     */
    public List<VulnerabilityLink> getVulnerabilityLinkListFor(Integer vID) {
        return vulnerabilityLinkMap.get(vID);
    }
    
    /**
     * Returns the list of PayloadFilter2Metadata to be saved into the db
     * @param payloadFilter2
     * @return List of PayloadFilter2Metadata
     * @throws Exception
     */
    private List<PayloadFilter2Metadata> getToSaveMetaDatas(PayloadFilter2 payloadFilter2) throws Exception {
        List<PayloadFilter2Metadata> toSaveMetadatas = new ArrayList<PayloadFilter2Metadata>();  
        /// Only metadatas that are modified and still used in the GDL Document are saved
        
        if(payloadFilter2.getGDL().length() > 0){
            // The GDL is re-parsed from the filter as edited, replacing any document built during
            // loading. When the GDL is empty, gDLDocument keeps its previous value, which may be
            // null.
            gDLDocument = StringUtilities.parseXmlFile("<GDL>" + payloadFilter2.getGDL() + "</GDL>", false);
        }
    
        if (payloadFilter2Metadatas != null) {
            // Validation runs over the full metadata list before the modified-and-in-use filtering
            // below. Values come through MetadataValueProvider, which reads the posted metadata_
            // parameters on a postback.
            GDLUtilities.validateAndTranscribeMetadata(gDLDocument, new MetadataValueProvider(this), payloadFilter2Metadatas);
            /// Goto through the metadatas
            for(PayloadFilter2Metadata m:payloadFilter2Metadatas){
                // A metadata entry is saved only if it was modified and its name is still
                // referenced by the current GDL. Entries dropped from an edited GDL are never
                // written.
                if(m.isModified()){
                    ///GDL may change, we need to check if the metadata named 'm' in use in current GDL setting
                    /// if it is, we like to save it. otherwise, we don't care this metadata at all.
                    if(GDLUtilities.inUseInGDL(gDLDocument, m.getName())) {
                        toSaveMetadatas.add(m);    
                    }
                }
            }
        }
        
        return toSaveMetadatas; 
    }
    
    
    /**
     * Returns true if payload filter alert is enable.
     * 
     * @return alert
     */
    public boolean isAlert() {
        return thePayloadFilter2.getAlert();
    }
    
    /**
     * This exposes the bean's metadata lookups to GDLUtilities through IMetadataValueProvider.
     */
    public class MetadataValueProvider implements IMetadataValueProvider{
        PayloadFilter2PropertiesBean b = null;
        
        public MetadataValueProvider(PayloadFilter2PropertiesBean b){
            this.b = b;
        }
        public String getMetadataValue(String metadataName) {
            return b.getMetadataValue(metadataName);
        }
        public boolean isUserEditable(String metadataName) {
            return b.isMetadataEditable(metadataName);
        }
    }
    
    public String getMetadataValue(String name) {
        // On a postback, the value comes from the request parameter named metadata_ plus the name.
        // Otherwise it comes from the first stored metadata entry with that name.
        if (isPostback()){
            return getParameterAsString("metadata_" + name);        
        } else {
            if (payloadFilter2Metadatas != null) {
                for (PayloadFilter2Metadata meta : payloadFilter2Metadatas) {
                    if (meta.getName().equals(name)) {
                        return meta.getValue();
                    }
                }
            }
        }
        // An empty string is returned when no metadata list is loaded or no entry has the name.
        return "";
    }
    
    public boolean isMetadataEditable(String name){
        if(payloadFilter2Metadatas != null){
            for(PayloadFilter2Metadata meta : payloadFilter2Metadatas) {
                if(meta.getName().equals(name)) {
                    return meta.getUserEditable();
                }
            }
        }
        // The first entry with the name decides.
        return true; // if we can not find the key then it must just have been added and therefore it must be editable
    }
    
    /**
     * Returns true if auto assign is enable.
     * 
     * @return autoAssign
     */
    public boolean isAutoAssign() {
        return autoAssign;
    }
    
    /**
     * Will return true if this obejct can be edited.
     * @return Is this object editable.
     */
    public boolean canEdit(){
        return editable;
    }
    
    public boolean isRecommendationsIgnored(){
        return thePayloadFilter2.isIgnoreRecommendations();
    }
    
    /**
     * Returns true if recommendations for this payload filter 2 can be ignored.
     * 
     * @return True if the payload filter 2's recommendations are ignorable.
     */
    public boolean isRecommendationsIgnorable(){
        return thePayloadFilter2.isRecommendationsIgnorable();
    }
    
    public boolean isRecommendationsAutoAppliable() {
        // Like isCurrentDranoTixFilter, this needs processRequest to have set the stored
        // filter first.
        return currentPayloadFilter2.canAutoApplyDuringRecommendation();
    }

    /**
     * Gets the details for the current payloadfilter's description field
     * @return A document describing the details
     */
    public Document getDetails(){
        return this.details;
    }
    
    /**
     * Returns the preferred width of the dialog.
     * @param object rm The resource manager.
     * @return int Preferred Width.
     */
    public static int getWidth(ResourceManager rm) {
        return getWidth(rm.getLocale());
    }
    
    /**
     * Returns the preferred width of the dialog.
     * @param object locale The locale to display resources in.
     * @return int Preferred Width.
     */
    public static int getWidth(Locale locale){
        // The width comes from the screen-width setting, with 510 as the fallback, plus 20. For
        // example, a setting of 510 gives 530.
        return (new CommonBean.Width(locale)).
                screenWidth(NetworkPluginConstants.NAMESPACE, "payloadFilter2Properties", 510) + 20;
    }   

    /**
     * Returns the rightlist.
     * @return PayloadFilter exist rights
     */
    public List<Rights> getRightlist(){
        return rightlist;
    }
    
    
    /**
     * This registry is static and shared by every bean instance. All access is synchronized on the
     * registry object itself.
     */
    private static ThingsByNamespace<List<PayloadFilter2PropertiesTab>> tabFactoryList = new ThingsByNamespace<List<PayloadFilter2PropertiesTab>>();
    
    /**
     * This abstract class may be used to provide additional tabs to the payload filter properties dialog. 
     * It provides the methods for driving the tab.
     */
    public static abstract class PayloadFilter2PropertiesTab {
        protected com.pelsavio.ds.platform.objects.Namespace namespace = null;
        protected String prefix = "";
        protected com.pelsavio.ds.platform.objects.Resource tabName = null;
        protected String jspPath = "";

        /**
         * Returns the namespace of this tab.
         * 
         * @return Namespace The namespace of this tab.
         */
        public Namespace getNamespace(){
            return namespace;
        }

        /**
         * Returns the prefix (bean unique) of this tab.
         * 
         * @return String The prefix of this tab.
         */
        public String getPrefix(){
            return prefix;
        }

        /**
         * Returns the resource for the name of this tab.
         * 
         * @return Resource The name of this tab.
         */
        public Resource getTabName(){
            return tabName;
        }

        /**
         * Returns the JSP for drawing this tab.
         * 
         * @return String Path to the JSP for this tab.
         */
        public String getJspPath(){
            return jspPath;
        }

        /**
         * Returns a copy of this tab object through abstract inheritance.
         * @return PayloadFilter2PropertiesTab The new PayloadFilter tab.
         */
        public abstract PayloadFilter2PropertiesTab getInstance();

        /**
         * Performs this tab's data loading.
         * @param bean PayloadFilter2PropertiesBean in use.
         * @param rm ResourceManager for localization lookups.
         * @param context the context for database connections
         */
        public void onLoad(ScreenBean bean, ResourceManager rm, Context context) throws com.dranotix.commoncore.webclient.util.ModelException{}
        
        /**
         * Returns true if this tab should be visible.
         * @return boolean Visible or not.
         */
        public boolean isVisible() {
            // Tabs are hidden unless a subclass overrides this.
            return false;
        }
        
        /**
         * False indicates this tab should be enabled, true means disabled.
         * @return whether the tab is disabled or enabled.
         */
       public boolean isDisabled(){
           return false;
       }
    }

    /**
     * Static method to register a new tab for all PayloadFilter2PropertiesBean objects.
     * 
     * @param namespace Namespace This tab should appear in.
     * @param factory PayloadFilter2PropertiesTab The tab to add.
     */
    public static void registerPropertiesTab(Namespace namespace, PayloadFilter2PropertiesTab factory){
        // Each namespace keeps exactly one list. The existing list is reused, or a new one is
        // created, the tab is appended, and the namespace entry is replaced. Registering the same
        // tab twice adds it twice.
        synchronized(tabFactoryList) {
            List<PayloadFilter2PropertiesTab> factoryList = null;
            
            Collection<List<PayloadFilter2PropertiesTab>> set = tabFactoryList.getAllFrom(namespace);
            if(set.isEmpty()) {
                factoryList = new ArrayList<PayloadFilter2PropertiesTab>();
            } else {
                factoryList = set.iterator().next();
            }
            factoryList.add(factory);
            tabFactoryList.removeAllFrom(namespace);
            tabFactoryList.addTo(namespace, factoryList);
        }
    }
    
    /**
     * Returns a list of all registered tabs.
     * @return List of all registered tabs, empty if none.
     */
    public List<PayloadFilter2PropertiesTab> getTabList() {
        List<PayloadFilter2PropertiesTab> combinedList;
        
        synchronized(tabFactoryList) {
            // The copy is built under the lock, so callers can iterate without holding it. The tab
            // objects themselves are shared, not copied.
            combinedList = new ArrayList<PayloadFilter2PropertiesTab>();
            for(List<PayloadFilter2PropertiesTab> factoryList : tabFactoryList.getAll()) {
                combinedList.addAll(factoryList);
            }
        }

        return combinedList;
    }
    
    /**
     * Returns the Tab whose prefix matches what is supplied.
     * @return PayloadFilter2PropertiesTab which tab to return.
     */
    public PayloadFilter2PropertiesTab getTab(String prefix) {
        for(PayloadFilter2PropertiesTab tab : getTabList()) {
            // The first registered tab with a matching prefix wins. Null is returned when there is
            // no match.
            if(tab.getPrefix().equals(prefix)) return tab;
        }

        return null;
    }
    
    /**
     * Clears out all old tabs for a given namespace that is performing a plugin action.
     * @param namespace which plugin to unregister from.
     */
    public static void deregisterAll(Namespace namespace) {
        synchronized(tabFactoryList) {
            // This removes every tab registered for the namespace at once.
            tabFactoryList.removeAllFrom(namespace);
        }
    }
    
    public void setSelectedTab(String name) {
        this.selectedTab = name;
    }
    
    public String getSelectedTab() {
        return this.selectedTab;
    }
    
}

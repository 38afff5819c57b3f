/*
 * Backs the properties screen for a single packet filter: it loads or creates the filter record,
 * applies submitted form values, saves on request, and exposes the result to the page through
 * getters. All work happens in processRequest, in two connection phases. The first phase retrieves
 * the filter, checks rights, licensing and the tenant logging setting, and builds an override
 * warning; then a postback is applied and possibly saved. The second phase runs only when the
 * window stays open: it loads the selectable lists and, for a stored filter, the security profiles
 * and hosts that use it. Nearly every getter reads the filter field, so processRequest must run
 * before the page reads them.
 */
package com.pelsavio.ds.network.models;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.util.ExceptionUtilities;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostInterface;
import com.dranotix.manager.core.db.HostInterfaceIP;
import com.dranotix.manager.core.db.IPList;
import com.dranotix.manager.core.db.IPListPeer;
import com.dranotix.manager.core.db.PortList;
import com.dranotix.manager.core.db.PortListPeer;
import com.dranotix.manager.core.db.Schedule;
import com.dranotix.manager.core.db.SchedulePeer;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.core.db.view.LightHost;
import com.dranotix.manager.core.db.view.LightHostPeer;
import com.dranotix.manager.core.db.view.LightSecurityProfile;
import com.dranotix.manager.core.db.view.LightSecurityProfilePeer;
import com.dranotix.manager.core.util.OverrideUtilities;
import com.dranotix.manager.webclient.CommonBean;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Joins;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.core.command.PacketFilterSaveCommand;
import com.pelsavio.ds.network.db.HostInterfaceIPPacketFilter;
import com.pelsavio.ds.network.db.HostInterfacePacketFilter;
import com.pelsavio.ds.network.db.HostPacketFilter;
import com.pelsavio.ds.network.db.MACList;
import com.pelsavio.ds.network.db.MACListPeer;
import com.pelsavio.ds.network.db.PacketFilter;
import com.pelsavio.ds.network.db.PacketFilterOverridePeer;
import com.pelsavio.ds.network.db.PacketFilterPeer;
import com.pelsavio.ds.network.db.RuleContext;
import com.pelsavio.ds.network.db.RuleContextPeer;
import com.pelsavio.ds.network.db.SecurityProfilePacketFilter;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Request-scoped model for the screen; fields are filled by processRequest and read back by the
 * page through the accessors below.
 */
public class PacketFilterPropertiesBean extends ScreenBean {
    /**
     * The base localization property key for this bean.
     */
    public static final String SCREEN_SETTING_KEY = "packetFilterProperties.";
    /**
     * Set at the start of processRequest; the delegating accessors dereference it, so calling them
     * before processRequest throws a NullPointerException.
     */
    private PacketFilter thePacketFilter = null;
    /**
     * These five choice lists are filled in the second phase of processRequest, each ordered by
     * name ascending, and stay null when the window is closing.
     */
    private List<IPList> iPLists = null;
    private List<PortList> portLists = null;
    private List<MACList> mACLists = null;
    private List<Schedule> schedules = null;
    private List<RuleContext> ruleContexts = null;
    /**
     * Loaded only for a filter that already exists, so it stays null for a new filter as well as
     * when closing.
     */
    private List<LightSecurityProfile> securityProfiles = null;
    /**
     * Hosts using this filter at host, interface or interface IP level; like securityProfiles, it
     * is null for a new filter.
     */
    private List<LightHost> hosts = null;
    /**
     * processRequest adds the update right to this list, and getRightlist exposes it to the page.
     */
    private List<Rights> rightlist = new ArrayList<>();
    /**
     * Changed only when an autoAssign request parameter is present; when true, a successful save
     * passes the filter ID back to the opener.
     */
    private boolean autoAssign = false;
    /**
     * True only when the user holds the create right (new filter) or update right (stored filter)
     * and the FW license is present.
     */
    private boolean editable = false;
    /**
     * Starts true and is cleared in processRequest only for a non-T0 context with tenant logging
     * restricted and a filter that does not already include packet data.
     */
    private boolean allowIncludePacketDataOption = true;
    public static final int DIALOG_DEFAULT_HEIGHT = 710;

    /**
     * Plugs the packet filter override table into the generic override warning logic in
     * OverrideUtilities.
     */
    static class PacketFilterOverrideCounter extends OverrideUtilities.OverrideCounter {
        /**
         * Returns the row count that PacketFilterOverridePeer reports for the given criteria,
         * using the caller's session.
         */
        public int doCount(Criteria criteria, TNSession m_dbSession) throws SQLException {
            return PacketFilterOverridePeer.doCount(criteria, m_dbSession);
        }

    }

    /**
     * Holds no state, so a single shared instance serves every request.
     */
    private final static OverrideUtilities.OverrideCounter COUNTER_INSTANCE =
            new PacketFilterOverrideCounter();

    /**
     * Drives the whole request and returns true whenever it does not throw; load failures become
     * ModelException, while save failures become screen messages instead.
     */
    public boolean processRequest() throws ModelException {
        TNConnection connection = null;
        try {
            // First connection, used only for loading the filter and building warnings; the
            // finally block closes it before the rights checks run.
            connection = context.beginConnection();
            // Receives this bean as well as the connection; every later step, including isNew(),
            // depends on the filter it returns.
            thePacketFilter = PacketFilterPeer.createOrRetrievePacketFilter(this, connection);
            // Only the first display of a new filter gets a generated unique name from the
            // localized default; on postback the name comes from the submitted form.
            if (!isPostback() && isNew()) {
                thePacketFilter.setName(PacketFilterPeer.getUniqueName(rm.getString(SCREEN_SETTING_KEY
                        + "new."
                        + "name"), connection));
            }
            // allow for Tenant Logging restriction setting
            if (!context.isT0() && Settings.loadSystemSettingAsBoolean(SystemSettingHidden.restrictTenantLogging, connection) && !thePacketFilter.getIncludePacketData()) {
                // Because of short-circuit evaluation, the hidden system setting is read only for
                // non-T0 contexts; a filter that already includes packet data keeps the option
                // visible.
                allowIncludePacketDataOption = false;
            }
            // The warning is built from the packetFilterID, hostID and securityProfileID request
            // parameters, and rows are counted through COUNTER_INSTANCE; a null result means no
            // warning is shown.
            String overrideWarning = OverrideUtilities.getOverrideWarning(rm.getString("all.objects.PacketFilter"), //$NON-NLS-1$
                    "PacketFilterID", getParameterAsInteger("packetFilterID"), "HostID", getParameterAsInteger("hostID"), "SecurityProfileID", //$NON-NLS-1$
                    getParameterAsInteger("securityProfileID"), locale, COUNTER_INSTANCE, connection); //$NON-NLS-1$ //$NON-NLS-2$
            if (overrideWarning != null) {
                // The warning is informational only; processing continues normally.
                setMessage(Severity.WARNING, overrideWarning);
            }
        } catch (Exception ex) {
            // Any load failure, including a failure from the override warning, aborts the request;
            // the connection is still closed in finally.
            throw new ModelException("Error loading data", ex); //$NON-NLS-1$
        } finally {
            context.close(connection);
        }

        // Must come after the filter is loaded, because isNew() reads the filter object.
        Rights right = isNew() ? NetworkPluginConstants.PACKET_FILTER_CREATE : NetworkPluginConstants.PACKET_FILTER_UPDATE;
        // Both conditions are required; for example, a user with the update right but without the
        // FW license gets editable false.
        editable = can(right) && ManagerGlobals.isLicensed(NetworkPluginConstants.FW, context);

        // Only the update right is added, whether the filter is new or stored.
        rightlist.add(NetworkPluginConstants.PACKET_FILTER_UPDATE);

        // When the parameter is absent, the field keeps its default of false.
        if (!isParameterNull("autoAssign")) {
            autoAssign = getParameterAsBoolean("autoAssign");
        }

        // Postback branch: form values are applied first, then any "created" callback command,
        // then a possible save.
        if (isPostback()) { // has form been submitted?
            boolean validInputs = true;

            // read in all parameters regardless
            try {
                // Runs before any command so that user edits survive redisplay; a validation
                // failure is recorded in validInputs, which blocks a save but not the callback
                // commands below.
                thePacketFilter.readParameters(this);
            } catch (ValidationException ve) {
                validInputs = false;
                setMessage(Severity.ERROR, ve.getMessage(locale));
            }

            // Callback after a new IP list is created; the new ID arrives as the command argument,
            // and "SOURCE" in newSourceOrDest targets the source side, while any other value,
            // including a missing one, targets the destination side.
            if (isCommand("IP_LIST_CREATED")) {
                if (editable) {
                    if ("SOURCE".equals(getParameterAsString("newSourceOrDest"))) { //$NON-NLS-1$ //$NON-NLS-2$
                        thePacketFilter.setSourceIPListID(getArgumentsAsInteger());
                    } else {
                        thePacketFilter.setDestinationIPListID(getArgumentsAsInteger());
                    }
                } else {
                    // Without edit rights the callback is refused with a rights error, and the
                    // filter keeps its previous list.
                    setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
                }
            } else if (isCommand("MAC_LIST_CREATED")) {
                if (editable) {
                    if ("SOURCE".equals(getParameterAsString("newSourceOrDest"))) { //$NON-NLS-1$ //$NON-NLS-2$
                        thePacketFilter.setSourceMACListID(getArgumentsAsInteger());
                    } else {
                        thePacketFilter.setDestinationMACListID(getArgumentsAsInteger());
                    }
                } else {
                    setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
                }
            } else if (isCommand("PORT_LIST_CREATED")) {
                if (editable) {
                    if ("SOURCE".equals(getParameterAsString("newSourceOrDest"))) { //$NON-NLS-1$ //$NON-NLS-2$
                        thePacketFilter.setSourcePortListID(getArgumentsAsInteger());
                    } else {
                        thePacketFilter.setDestinationPortListID(getArgumentsAsInteger());
                    }
                } else {
                    setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
                }
            } else if (isCommand("SCHEDULE_CREATED")) {
                if (editable) {
                    thePacketFilter.setScheduleID(getArgumentsAsInteger());
                } else {
                    setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
                }
            } else if (isCommand("RULE_CONTEXT_CREATED")) {
                if (editable) {
                    thePacketFilter.setRuleContextID(getArgumentsAsInteger());
                } else {
                    setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
                }
            }

            // A validation error from readParameters suppresses the save, and its message stays on
            // the screen.
            if (isCommand("SAVE") && validInputs) {
                try {
                    // The save command receives the edited filter together with the request
                    // context.
                    PacketFilterSaveCommand saveCommand = new PacketFilterSaveCommand(
                            thePacketFilter, context);
                    saveCommand.execute();
                    // For example, a filter saved with ID 57 posts AUTOASSIGNPACKETFILTER with the
                    // argument "57" to the opener; otherwise the opener receives a plain post.
                    if (autoAssign) {
                        // call opener to autoassign to profile
                        onloadPostOpener("AUTOASSIGNPACKETFILTER",
                                String.valueOf(thePacketFilter.getPacketFilterID()));
                    } else {
                        onloadPostOpener();
                    }
                    // Also close the window if the [Save and Close] button was pressed.
                    if ("CLOSE".equals(getArgumentsAsString())) {
                        // Only the argument "CLOSE" closes the window; any other save keeps the
                        // screen open and marks the form as unchanged.
                        onloadClose();
                    } else {
                        setChanged(false);
                    }
                } catch (AuthorizationException ae) {
                    // A rights failure during the save is reported with the generic rights message
                    // instead of being logged.
                    setMessage(Severity.ERROR,
                            PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
                } catch (ValidationException ex) {
                    setMessage(Severity.ERROR, ex.getMessage(locale));
                } catch (Exception e) {
                    // Any integrity constraint violation is reported as a name-in-use warning.
                    if (ExceptionUtilities.isIntegrityConstraintViolation(e)) {
                        setMessage(Severity.WARNING, rm.getString("error.packetFilterNameInUse"));
                    } else {
                        // Other failures are logged, and the message depends on whether the filter
                        // object still reports itself as new.
                        log.error("Unable to save: ", e); //$NON-NLS-1$
                        if (isNew()) {
                            setMessage(Severity.ERROR,
                                    PlatformResources.ERROR_FALLBACK_UNABLE_TO_CREATE_NEW.getString(locale));
                        } else {
                            setMessage(Severity.ERROR,
                                    PlatformResources.ERROR_FALLBACK_UNABLE_TO_SAVE.getString(locale));
                        }
                    }
                }
            }
        }
        // When the window is closing, the lists are not loaded, so their getters return null.
        if (!isClosing()) {
            // load lists with data from the database
            try {
                // A second connection is needed because the first one was closed in the earlier
                // finally block.
                connection = context.beginConnection();

                // Get the existing lists
                Criteria crit = new Criteria();
                // Each query clears the shared Criteria first, so order-by clauses from the
                // previous list do not carry over.
                crit.clear();
                crit.orderBy(IPList.getSchemaTableStatic().get("Name"), true);
                iPLists = IPListPeer.doSelect(crit, connection);
                crit.clear();
                crit.orderBy(PortList.getSchemaTableStatic().get("Name"), true);
                portLists = PortListPeer.doSelect(crit, connection);
                crit.clear();
                crit.orderBy(MACList.getSchemaTableStatic().get("Name"), true);
                mACLists = MACListPeer.doSelect(crit, connection);
                crit.clear();
                crit.orderBy(Schedule.getSchemaTableStatic().get("Name"), true);
                schedules = SchedulePeer.doSelect(crit, connection);

                crit.clear();
                crit.orderBy(RuleContext.getSchemaTableStatic().get("Name"), true);
                ruleContexts = RuleContextPeer.doSelect(crit, connection);
                // A new filter has no ID yet, so the usage queries are skipped.
                if (!isNew()) {
                    crit.clear();
                    // The join links security profiles to their packet filter assignments; the
                    // where clause below keeps only rows for this filter's ID.
                    crit.join(Joins.LEFT, SecurityProfilePacketFilter.class, "SecurityProfileID", "securityprofiles", "SecurityProfileID");
                    crit.where("securityprofilepacketfilters", "PacketFilterID", Where.EQUAL, Types.INTEGER, thePacketFilter.getPacketFilterID());
                    // A profile linked to this filter by more than one assignment row would
                    // otherwise appear more than once.
                    crit.setDistinct();
                    crit.orderBy("securityprofiles", SecurityProfile.getSchemaTableStatic().get("Name"), true);
                    securityProfiles = LightSecurityProfilePeer.doSelect(crit, connection);

                    crit.clear();
                    // These joins walk from hosts to interfaces to interface IPs, and attach the
                    // assignment table at each of the three levels.
                    crit.join(Joins.LEFT, HostInterface.class, "HostID", "hosts", "HostID");
                    crit.join(Joins.LEFT, HostInterfaceIP.class, "HostInterfaceID", "hostinterfaces", "HostInterfaceID");
                    crit.join(Joins.LEFT, HostPacketFilter.class, "HostID", "hosts", "HostID");
                    crit.join(Joins.LEFT, HostInterfacePacketFilter.class, "HostInterfaceID", "hostinterfaces", "HostInterfaceID");
                    crit.join(Joins.LEFT, HostInterfaceIPPacketFilter.class, "HostInterfaceIPID", "hostinterfaceips", "HostInterfaceIPID");
                    Where w1 = new Where("hostpacketfilters", "PacketFilterID", Where.EQUAL, Types.INTEGER, thePacketFilter.getPacketFilterID());
                    Where w2 = new Where("hostinterfacepacketfilters", "PacketFilterID", Where.EQUAL, Types.INTEGER, thePacketFilter.getPacketFilterID());
                    Where w3 = new Where("hostinterfaceippacketfilters", "PacketFilterID", Where.EQUAL, Types.INTEGER, thePacketFilter.getPacketFilterID());
                    // A host matches if the filter is assigned at any of the three levels; for
                    // example, a filter assigned to two interfaces of one host yields two joined
                    // rows, which setDistinct collapses into one host.
                    crit.where(w1, Where.OR, new Where(w2, Where.OR, w3));
                    crit.setDistinct();
                    crit.orderBy("hosts", Host.getSchemaTableStatic().get("Hostname"), true);
                    // Uses doSelectNoHidden rather than doSelect, the method used for the other
                    // lists.
                    hosts = LightHostPeer.doSelectNoHidden(crit, connection);
                }
            } catch (Exception ex) {
                // A list-loading failure also aborts the request, after the connection is closed.
                throw new ModelException("Error loading data", ex); //$NON-NLS-1$
            } finally {
                context.close(connection);
            }
        }

        // Reached on every path that does not throw, whether or not the save succeeded.
        return true;
    }

    /**
     * Accessor for PacketFilterID
     * @return
     */
    public Integer getPacketFilterID() {
        return thePacketFilter.getPacketFilterID();
    }

    /**
     * Accessor for Name
     * @return
     */
    public String getName() {
        return thePacketFilter.getName();
    }

    /**
     * Accessor for Description
     * @return
     */
    public String getDescription() {
        return thePacketFilter.getDescription();
    }

    /**
     * Accessor for AnyFlags
     * @return
     */
    public boolean isAnyFlags() {
        return thePacketFilter.getAnyFlags();
    }

    /**
     * Accessor for DestinationIP
     * @return
     */
    public String getDestinationIP() {
        // Pairs with getDestinationSingleIP: for type code 4, this getter returns "", and for any
        // other type the single-IP getter returns "", so the page fills only one of the two
        // fields.
        if (thePacketFilter.getDestinationIPType() != 4) {
            return thePacketFilter.getDestinationIP();
        } else {
            return "";
        }
    }

    /**
     * Accessor for DestinationIPs
     * @return
     */
    public String getDestinationIPs() {
        return thePacketFilter.getDestinationIPs();
    }

    /**
     * Accessor for DestinationIP, only when the DestinationIPType is Single.
     * @return
     */
    public String getDestinationSingleIP() {
        // Mirror of getDestinationIP's test.
        if (thePacketFilter.getDestinationIPType() == 4) {
            return thePacketFilter.getDestinationIP();
        } else {
            return "";
        }
    }

    /**
     * Accessor for DestinationIPListID
     * @return
     */
    public Integer getDestinationIPListID() {
        return thePacketFilter.getDestinationIPListID();
    }

    /**
     * Accessor for DestinationIPRangeFrom
     * @return
     */
    public String getDestinationIPRangeFrom() {
        return thePacketFilter.getDestinationIPRangeFrom();
    }

    /**
     * Accessor for DestinationIPRangeTo
     * @return
     */
    public String getDestinationIPRangeTo() {
        return thePacketFilter.getDestinationIPRangeTo();
    }

    /**
     * Accessor for DestinationIPMask
     * @return
     */
    public String getDestinationIPMask() {
        return thePacketFilter.getDestinationIPMask();
    }

    /**
     * Accessor for DestinationIPNot
     * @return
     */
    public boolean isDestinationIPNot() {
        return thePacketFilter.getDestinationIPNot();
    }

    /**
     * Accessor for DestinationIPType
     * @return
     */
    public int getDestinationIPType() {
        return thePacketFilter.getDestinationIPType();
    }

    /**
     * Accessor for DestinationPorts
     * @return
     */
    public String getDestinationPorts() {
        return thePacketFilter.getDestinationPorts();
    }

    /**
     * Accessor for DestinationPortListID
     * @return
     */
    public Integer getDestinationPortListID() {
        return thePacketFilter.getDestinationPortListID();
    }

    /**
     * Accessor for DestinationPortNot
     * @return
     */
    public boolean isDestinationPortNot() {
        return thePacketFilter.getDestinationPortNot();
    }

    /**
     * Accessor for DestinationPortType
     * @return
     */
    public int getDestinationPortType() {
        return thePacketFilter.getDestinationPortType();
    }

    /**
     * Accessor for DisabledLog
     * @return
     */
    public boolean isDisabledLog() {
        return thePacketFilter.getDisabledLog();
    }

    /**
     * Accessor for FilterAction
     * @return
     */
    public int getFilterAction() {
        return thePacketFilter.getFilterAction();
    }

    /**
     * Accessor for IcmpCode
     * @return
     */
    public int getIcmpCode() {
        return thePacketFilter.getIcmpCode();
    }

    /**
     * Accessor for IcmpType
     * @return
     */
    public int getIcmpType() {
        return thePacketFilter.getIcmpType();
    }

    /**
     * Accessor for IcmpNot
     * @return
     */
    public boolean isIcmpNot() {
        return thePacketFilter.getIcmpNot();
    }

    /**
     * Accessor for PacketDirection
     * @return
     */
    public int getPacketDirection() {
        return thePacketFilter.getPacketDirection();
    }

    /**
     * Accessor for Priority
     * @return
     */
    public int getPriority() {
        return thePacketFilter.getPriority();
    }

    /**
     * Accessor for ProtocolType
     * @return
     */
    public int getProtocolType() {
        return thePacketFilter.getProtocolType();
    }

    /**
     * Accessor for Protocol
     * @return
     */
    public int getProtocol() {
        return thePacketFilter.getProtocol();
    }

    /**
     * Accessor for SourceIP
     * @return
     */
    public String getSourceIP() {
        // Same split as the destination side: type code 4 sends the stored value to
        // getSourceSingleIP, and any other type sends it here.
        if (thePacketFilter.getSourceIPType() != 4) {
            return thePacketFilter.getSourceIP();
        } else {
            return "";
        }
    }

    /**
     * Accessor for SourceIPs
     * @return
     */
    public String getSourceIPs() {
        return thePacketFilter.getSourceIPs();
    }

    /**
     * Accessor for SourceIP, only when the SourceIPType is Single.
     * @return
     */
    public String getSourceSingleIP() {
        // Mirror of getSourceIP's test.
        if (thePacketFilter.getSourceIPType() == 4) {
            return thePacketFilter.getSourceIP();
        } else {
            return "";
        }
    }

    /**
     * Accessor for SourceIPListID
     * @return
     */
    public Integer getSourceIPListID() {
        return thePacketFilter.getSourceIPListID();
    }

    /**
     * Accessor for SourceIPRangeFrom
     * @return
     */
    public String getSourceIPRangeFrom() {
        return thePacketFilter.getSourceIPRangeFrom();
    }

    /**
     * Accessor for SourceIPRangeTo
     * @return
     */
    public String getSourceIPRangeTo() {
        return thePacketFilter.getSourceIPRangeTo();
    }

    /**
     * Accessor for SourceIPMask
     * @return
     */
    public String getSourceIPMask() {
        return thePacketFilter.getSourceIPMask();
    }

    /**
     * Accessor for SourceIPNot
     * @return
     */
    public boolean isSourceIPNot() {
        return thePacketFilter.getSourceIPNot();
    }

    /**
     * Accessor for SourceIPType
     * @return
     */
    public int getSourceIPType() {
        return thePacketFilter.getSourceIPType();
    }

    /**
     * Accessor for SourcePorts
     * @return
     */
    public String getSourcePorts() {
        return thePacketFilter.getSourcePorts();
    }

    /**
     * Accessor for SourcePortListID
     * @return
     */
    public Integer getSourcePortListID() {
        return thePacketFilter.getSourcePortListID();
    }

    /**
     * Accessor for SourcePortNot
     * @return
     */
    public boolean isSourcePortNot() {
        return thePacketFilter.getSourcePortNot();
    }

    /**
     * Accessor for SourcePortType
     * @return
     */
    public int getSourcePortType() {
        return thePacketFilter.getSourcePortType();
    }

    /**
     * Accessor for TcpFlags
     * @return
     */
    public int getTcpFlags() {
        return thePacketFilter.getTcpFlags();
    }

    /**
     * Accessor for Type
     * @return
     */
    public int getType() {
        return thePacketFilter.getType();
    }

    /**
     * Accessor for TcpNot
     * @return
     */
    public boolean isTcpNot() {
        return thePacketFilter.getTcpNot();
    }

    /**
     * Accessor for title
     * @return
     */
    @Override
    public String getTitle() {
        // On the first display of a new filter, the title shows the generated unique name.
        return rm.format(SCREEN_SETTING_KEY + "title", new Object[]{thePacketFilter.getName()}); //$NON-NLS-1$
    }

    /**
     * Accessor for new
     * @return
     */
    public boolean isNew() {
        // Used throughout processRequest to choose the right, the default name, the usage queries
        // and the save error message.
        return thePacketFilter.isNew();
    }

    /**
     * Accessor for iPLists
     *
     * @return
     */
    public List<IPList> getIPLists() {
        return iPLists;
    }

    /**
     * Accessor for portLists
     *
     * @return
     */
    public List<PortList> getPortLists() {
        return portLists;
    }

    /**
     * Accessor for hosts
     *
     * @return
     */
    public List<LightHost> getHosts() {
        return hosts;
    }

    /**
     * Accessor for securityProfiles
     *
     * @return
     */
    public List<LightSecurityProfile> getSecurityProfiles() {
        return securityProfiles;
    }

    /**
     * Accessor for ScheduleID
     * @return
     */
    public Integer getScheduleID() {
        return thePacketFilter.getScheduleID();
    }

    /**
     * Accessor for schedules
     *
     * @return
     */
    public List<Schedule> getSchedules() {
        return schedules;
    }

    /**
     * Accessor for RuleContextID
     * @return
     */
    public Integer getRuleContextID() {
        return thePacketFilter.getRuleContextID();
    }

    /**
     * Accessor for ruleContexts
     *
     * @return
     */
    public List<RuleContext> getRuleContexts() {
        return ruleContexts;
    }

    /**
     * Accessor for mACLists
     *
     * @return
     */
    public List<MACList> getMACLists() {
        return mACLists;
    }

    /**
     * Accessor for DestinationMAC
     * @return
     */
    public String getDestinationMAC() {
        return thePacketFilter.getDestinationMAC();
    }

    /**
     * Accessor for DestinationMACs
     * @return
     */
    public String getDestinationMACs() {
        return thePacketFilter.getDestinationMACs();
    }

    /**
     * Accessor for DestinationMACListID
     * @return
     */
    public Integer getDestinationMACListID() {
        return thePacketFilter.getDestinationMACListID();
    }

    /**
     * Accessor for DestinationMACNot
     * @return
     */
    public boolean isDestinationMACNot() {
        return thePacketFilter.getDestinationMACNot();
    }

    /**
     * Accessor for DestinationMACType
     * @return
     */
    public int getDestinationMACType() {
        return thePacketFilter.getDestinationMACType();
    }

    /**
     * Accessor for SourceMAC
     * @return
     */
    public String getSourceMAC() {
        return thePacketFilter.getSourceMAC();
    }

    /**
     * Accessor for SourceMACs
     * @return
     */
    public String getSourceMACs() {
        return thePacketFilter.getSourceMACs();
    }

    /**
     * Accessor for SourceMACListID
     * @return
     */
    public Integer getSourceMACListID() {
        return thePacketFilter.getSourceMACListID();
    }

    /**
     * Accessor for SourceMACNot
     * @return
     */
    public boolean isSourceMACNot() {
        return thePacketFilter.getSourceMACNot();
    }

    /**
     * Accessor for SourceMACType
     * @return
     */
    public int getSourceMACType() {
        return thePacketFilter.getSourceMACType();
    }

    /**
     * Accessor for Frame
     * @return
     */
    public int getFrame() {
        return thePacketFilter.getFrame();
    }

    /**
     * Accessor for FrameHex
     * @return
     */
    public String getFrameHex() {
        // Masking keeps only the low 16 bits; for example, -1 becomes 65535 and renders as "ffff".
        String fx = Integer.toHexString(thePacketFilter.getFrame() & 0xFFFF);
        // Pads on the left to four digits; for example, 0x800 gives "800", then "0800", and 0
        // gives "0000".
        while (fx.length() < 4) {
            fx = "0" + fx;
        }
        // Uppercases the hex digits only, so "0800" is unchanged and "ffff" becomes "FFFF".
        return fx.toUpperCase();
    }

    /**
     * Accessor for FrameNot
     * @return
     */
    public boolean isFrameNot() {
        return thePacketFilter.getFrameNot();
    }

    /**
     * Accessor for FrameType
     * @return
     */
    public int getFrameType() {
        return thePacketFilter.getFrameType();
    }

    /**
     * Accessor for ProtocolNot
     * @return
     */
    public boolean isProtocolNot() {
        return thePacketFilter.getProtocolNot();
    }

    /**
     * Accessor for autoAssign
     * @return
     */
    public boolean isAutoAssign() {
        return autoAssign;
    }

    /**
     * Accessor for Alert
     * @return
     */
    public boolean isAlert() {
        return thePacketFilter.getAlert();
    }

    /**
     * Accessor for editable
     * @return
     */
    public boolean canEdit() {
        // Reflects the rights and license check made in processRequest, not the form state.
        return editable;
    }

    /**
     * Accesor for Include Packet Data
     * @return
     */
    public boolean isIncludePacketData() {
        return thePacketFilter.getIncludePacketData();
    }

    /**
     * Accesor for allow Include Packet Data
     * @return
     */
    public boolean allowIncludePacketDataOption() {
        // False only in the restricted-tenant case decided in processRequest.
        return allowIncludePacketDataOption;
    }

    /**
     * Same result as the Locale overload called with rm.getLocale(); both ask for the wide screen
     * width under the plugin namespace.
     */
    public static int getWidth(ResourceManager rm) {
        return new CommonBean.Width(rm.getLocale()).screenWidthWide(
                NetworkPluginConstants.NAMESPACE, "packetFilterProperties");
    }

    /**
     * Static, so callers can size the window before any bean instance exists.
     */
    public static int getWidth(Locale locale) {
        return new CommonBean.Width(locale).screenWidthWide(NetworkPluginConstants.NAMESPACE,
                "packetFilterProperties");
    }

    /**
     * Returns the live list rather than a copy, so changes made by callers stay in the bean.
     */
    public List<Rights> getRightlist() {
        return rightlist;
    }

    /**
     * Accessor for outer TD1 width.
     * @return
     */
    public int getTD1Width() {
        // Width of the outer first column, taken from the plugin constant for the bean's locale.
        return NetworkPluginConstants.PACKET_FILTER_PROPERTIES_TD1.getWidth(locale);
    }
}

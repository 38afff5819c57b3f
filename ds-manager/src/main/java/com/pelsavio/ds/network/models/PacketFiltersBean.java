/*
 * Backs the packet filter list screen. It searches, sorts, pages and groups filters, and runs bulk
 * commands on the filter IDs posted with a request: duplicate, delete, the alert and logging
 * toggles, and auto-assign. It also reads and saves filter assignments for hosts (at host,
 * interface and interface-IP level) and for security profiles (at profile and interface-type
 * level). In a request, setupHelpers configures the helpers and processCommands handles any posted
 * command. The inherited list is then loaded through doSelect, given summary text and, while
 * assigning, overlaid with overrides. postProcessRequest then builds the per-filter rights that
 * the four JavaScript rights getters read, so those getters only work after it has run.
 */
package com.pelsavio.ds.network.models;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.util.ExceptionUtilities;
import com.dranotix.commoncore.util.ScriptingUtilities;
import com.dranotix.commoncore.webclient.helpers.AdvancedSearch2;
import com.dranotix.commoncore.webclient.helpers.Grouping2;
import com.dranotix.commoncore.webclient.helpers.IMultiColumnSearch;
import com.dranotix.commoncore.webclient.helpers.Paging2;
import com.dranotix.commoncore.webclient.helpers.Sorting2;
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
import com.dranotix.manager.core.util.SecurityProfileChainUtils;
import com.dranotix.manager.webclient.ComplexAssignableCollectionModelBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Joins;
import com.dranotix.persistence1.Select;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.dranotix.ui1.BooleanGroupProvider;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.core.command.PacketFilterDeleteCommand;
import com.pelsavio.ds.network.core.command.PacketFilterSaveCommand;
import com.pelsavio.ds.network.db.HostInterfaceIPPacketFilter;
import com.pelsavio.ds.network.db.HostInterfaceIPPacketFilterPeer;
import com.pelsavio.ds.network.db.HostInterfacePacketFilter;
import com.pelsavio.ds.network.db.HostInterfacePacketFilterPeer;
import com.pelsavio.ds.network.db.HostPacketFilter;
import com.pelsavio.ds.network.db.HostPacketFilterPeer;
import com.pelsavio.ds.network.db.MACList;
import com.pelsavio.ds.network.db.MACListPeer;
import com.pelsavio.ds.network.db.PacketFilter;
import com.pelsavio.ds.network.db.PacketFilterOverride;
import com.pelsavio.ds.network.db.PacketFilterOverridePeer;
import com.pelsavio.ds.network.db.PacketFilterPeer;
import com.pelsavio.ds.network.db.RuleContext;
import com.pelsavio.ds.network.db.RuleContextPeer;
import com.pelsavio.ds.network.db.SecurityProfilePacketFilter;
import com.pelsavio.ds.network.db.SecurityProfilePacketFilterInterfaceType;
import com.pelsavio.ds.network.db.SecurityProfilePacketFilterInterfaceTypePeer;
import com.pelsavio.ds.network.db.SecurityProfilePacketFilterPeer;
import com.pelsavio.ds.network.security.SpecialPacketFilterRights;
import com.pelsavio.ds.network.util.NetworkGroupOrderDefinitions;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.WidthKey;
import com.pelsavio.ds.platform.objects.audit.SystemEventType;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * The generic base class drives the request and owns the shared list, context, locale and resource
 * state used here. This class supplies the packet-filter-specific queries, commands, grouping and
 * assignment bridges.
 */
public class PacketFiltersBean extends ComplexAssignableCollectionModelBean<PacketFilter> implements
        IMultiColumnSearch<PacketFilter> {
    /**
     * Prefix returned by getSettingKey, under which this screen's stored settings are keyed.
     */
    public static final String SCREEN_SETTING_KEY = "packetFilters.";

    /**
     * The search helper is given this bean so it can call back into it as the IMultiColumnSearch
     * implementation.
     */
    private AdvancedSearch2<PacketFilter> search = new AdvancedSearch2<PacketFilter>(this);
    private Sorting2<PacketFilter> sorting = new Sorting2<PacketFilter>();
    private Paging2 paging = new Paging2();
    private Grouping2 grouping = new Grouping2();

    /**
     * Stays null until postProcessRequest fills it, so the get...Rights(String) methods must not
     * run before then.
     */
    private SpecialPacketFilterRights rights = null;
    
    @Override
    protected void setupHelpers() {
        // Only the name column is tied to a table, a column and an SQL type; the summary columns
        // below are registered by property name alone.
        search.addSearchColumnMap("name", "packetfilters", "Name", Types.VARCHAR);
        
        search.addSearchColumnMap("summaryDescription");
        search.addSearchColumnMap("summaryActionType");
        search.addSearchColumnMap("summaryPriority");
        search.addSearchColumnMap("summaryDirection");
        search.addSearchColumnMap("summaryFrameType");
        search.addSearchColumnMap("summaryProtocol");
        search.addSearchColumnMap("summarySourceIP");
        search.addSearchColumnMap("summarySourceMAC");
        search.addSearchColumnMap("summarySourcePort");
        search.addSearchColumnMap("summaryDestinationIP");
        search.addSearchColumnMap("summaryDestinationMAC");
        search.addSearchColumnMap("summaryDestinationPort");
        search.addSearchColumnMap("summarySpecificFlags");
        search.addSearchColumnMap("summarySchedule");
        search.addSearchColumnMap("summaryRuleContext");

        // The number of advanced search bars comes from a hidden system setting rather than a
        // constant.
        search.setNumberOfAdvancedSearchBars(Settings.loadSystemSettingAsInt(SystemSettingHidden.availableAdvancedSearchBars, context));
        NetworkSortingDefinitions.setSortingForPacketFilters(sorting);
        // Grouping labels follow the request locale, so it must be set before any group headers
        // are built.
        grouping.setLocale(locale);
    }

    @Override
    protected void processCommands() {
        // Duplicating needs the create right; without it, no transaction is opened and only an
        // error message is set.
        if (isCommand("DUPLICATE")) {
            if (can(NetworkPluginConstants.PACKET_FILTER_CREATE)) {
                TNTransaction transaction = null;
                try {
                    // All duplicates share one transaction, so a failure on any filter undoes
                    // every copy made earlier in the loop.
                    transaction = context.beginTransaction();

                    Integer[] ids = getArgumentsAsIntegers();
                    // The selected filters are loaded in a single IN query. Duplicate IDs in the
                    // arguments therefore yield each row only once, and IDs with no row are
                    // skipped.
                    List<PacketFilter> packetFilters = PacketFilterPeer.doSelect(new Criteria().where(
                            "PacketFilterID", Where.IN, Types.INTEGER, ids), transaction);

                    String selected = "";
                    for (PacketFilter packetFilter : packetFilters) {
                        // Each loaded object is made into a duplicate, then saved and audited. The
                        // ID read after save is the one collected for selecting rows in the table.
                        packetFilter.createDuplicate(transaction);
                        packetFilter.save(transaction);
                        packetFilter.auditCreated(transaction);

                        // Joins IDs with commas. For example, new IDs 41 and 42 give "41,42" and
                        // the script "mainTableSelectItems([41,42])".
                        if (!selected.isEmpty()) {
                            selected += ",";
                        }
                        selected += packetFilter.getPacketFilterID();
                    }
                    onloadCustom("mainTableSelectItems([" + selected + "])");
                    // Commit comes last, after the selection script has been registered with
                    // onloadCustom.
                    context.commit(transaction);
                } catch (Exception e) {
                    log.error("Error unable to create new item: ", e);
                    setMessage(Severity.WARNING, PlatformResources.ERROR_FALLBACK_UNABLE_TO_CREATE_NEW.getString(locale));
                } finally {
                    // The finally block runs on every path, including after a commit and when
                    // beginTransaction failed and transaction is still null.
                    context.rollback(transaction);
                }
            } else {
                setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
            }
        } else if (isCommand("DELETE")) {
            // Delete has no rights check here; the command itself signals missing rights with
            // AuthorizationException, which is caught below.
            try {
                Integer[] ids = getArgumentsAsIntegers();
                PacketFilterDeleteCommand deleteCommand = new PacketFilterDeleteCommand(Arrays.asList(ids), context);
                deleteCommand.execute();
                // Assignments for the deleted IDs are dropped only after the command's execute
                // returns without an exception.
                removeAssignmentsFor(ids);
            } catch (AuthorizationException ae) {
                setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
            } catch (Exception e) {
                // A constraint violation means another record still references a filter, so the
                // user gets the "in use" warning instead of the generic delete error.
                if (ExceptionUtilities.isIntegrityConstraintViolation(e)) {
                    setMessage(Severity.WARNING, rm.getString("error.packetFilterInUse"));
                } else {
                    log.error("Error unable to delete: ", e);
                    setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_DELETE.getString(locale));
                }
            }
        } else if (isCommand("ALERTONANYHOST")) {
            // Sets alert on the chosen filters, but only where the current user holds the
            // alert-on-any-host right for that filter.
            Integer[] ids = getArgumentsAsIntegers();

            TNConnection connection = null;
            try {
                connection = context.beginConnection();
                List<PacketFilter> filters = PacketFilterPeer.doSelect(new Criteria().where(
                        "PacketFilterID", Where.IN, Types.INTEGER, ids), connection);
                // Rights are worked out for just the loaded filters. Each rights map is keyed by
                // PacketFilterID with a Boolean per filter.
                SpecialPacketFilterRights r = new SpecialPacketFilterRights(context, filters);

                for (PacketFilter filter : filters) {
                    // A filter whose right is false keeps its value, yet it is still passed to the
                    // save command below with the others.
                    if (r.getAlertOnAnyHostRights().get(filter.getPacketFilterID())) {
                        filter.setAlert(true);
                    }
                }

                // The save command gets the request context, not the connection opened above; that
                // connection is used only for the select.
                new PacketFilterSaveCommand(filters, context).execute();
            } catch (Exception ex) {
                log.error("Error unable to update: ", ex);
                setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_UPDATE.getString(locale));
            } finally {
                // The connection is closed on every path. If beginConnection failed, it is still
                // null when passed here.
                context.close(connection);
            }
        } else if (isCommand("DONOTALERT")) {
            // Clears alert on the chosen filters, limited by the do-not-alert right per filter;
            // the load, check and save steps match ALERTONANYHOST.
            Integer[] ids = getArgumentsAsIntegers();

            TNConnection connection = null;
            try {
                connection = context.beginConnection();
                List<PacketFilter> filters = PacketFilterPeer.doSelect(new Criteria().where(
                        "PacketFilterID", Where.IN, Types.INTEGER, ids), connection);
                SpecialPacketFilterRights r = new SpecialPacketFilterRights(context, filters);

                for (PacketFilter filter : filters) {
                    if (r.getDoNotAlertRights().get(filter.getPacketFilterID())) {
                        filter.setAlert(false);
                    }
                }

                new PacketFilterSaveCommand(filters, context).execute();
            } catch (Exception ex) {
                log.error("Error unable to update: ", ex);
                setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_UPDATE.getString(locale));
            } finally {
                context.close(connection);
            }
        } else if (isCommand("DISABLELOGGING")) {
            // Turns logging off on the permitted filters, limited by the disable-logging right per
            // filter.
            Integer[] ids = getArgumentsAsIntegers();

            TNConnection connection = null;
            try {
                connection = context.beginConnection();
                List<PacketFilter> filters = PacketFilterPeer.doSelect(new Criteria().where(
                        "PacketFilterID", Where.IN, Types.INTEGER, ids), connection);
                SpecialPacketFilterRights r = new SpecialPacketFilterRights(context, filters);

                for (PacketFilter filter : filters) {
                    if (r.getDisableLoggingRights().get(filter.getPacketFilterID())) {
                        filter.setDisabledLog(true);
                        // Alerting is cleared together with logging, so a filter never ends up
                        // with logging disabled but alert still on through this command.
                        filter.setAlert(false);
                    }
                }

                new PacketFilterSaveCommand(filters, context).execute();
            } catch (Exception ex) {
                log.error("Error unable to update: ", ex);
                setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_UPDATE.getString(locale));
            } finally {
                context.close(connection);
            }
        } else if (isCommand("ENABLELOGGING")) {
            // Turns logging back on, limited by the enable-logging right per filter. Alert is left
            // as it is, so filters switched off by DISABLELOGGING stay non-alerting.
            Integer[] ids = getArgumentsAsIntegers();

            TNConnection connection = null;
            try {
                connection = context.beginConnection();
                List<PacketFilter> filters = PacketFilterPeer.doSelect(new Criteria().where(
                        "PacketFilterID", Where.IN, Types.INTEGER, ids), connection);
                SpecialPacketFilterRights r = new SpecialPacketFilterRights(context, filters);

                for (PacketFilter filter : filters) {
                    if (r.getEnableLoggingRights().get(filter.getPacketFilterID())) {
                        filter.setDisabledLog(false);
                    }
                }

                new PacketFilterSaveCommand(filters, context).execute();
            } catch (Exception ex) {
                log.error("Error unable to update: ", ex);
                setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_UPDATE.getString(locale));
            } finally {
                context.close(connection);
            }
        } else if (isCommand("AUTOASSIGNPACKETFILTER")) {
            // Auto-assign takes a single integer argument, unlike the other commands, which take a
            // list of IDs.
            assignIfNeeded(getArgumentsAsInteger());
        }
    }

    @Override
    protected List<PacketFilter> doSelect(Criteria crit, TNSession connection) throws SQLException {
        return PacketFilterPeer.doSelect(crit, connection);
    }

    @Override
    protected void populateSummaryFields(TNSession connection) throws SQLException {
        // Every IP, port and MAC list, schedule and rule context is loaded without a filter. The
        // summary builder can then resolve references for all filters in the list from memory
        // instead of querying per filter.
        List<IPList> iPLists = IPListPeer.doSelect(new Criteria(), connection);
        List<PortList> portLists = PortListPeer.doSelect(new Criteria(), connection);
        List<MACList> mACLists = MACListPeer.doSelect(new Criteria(), connection);
        List<Schedule> schedules = SchedulePeer.doSelect(new Criteria(), connection);
        List<RuleContext> ruleContexts = RuleContextPeer.doSelect(new Criteria(), connection);

        PacketFilterPeer.populateSummaryFields(list, iPLists, portLists, mACLists, schedules, ruleContexts, connection);
    }

    @Override
    protected void applyOverrides(TNSession connection) throws SQLException {
        // Overrides only matter while assigning to a host or profile; the plain list screen shows
        // filters unchanged.
        if (isAssigning()) {
            Integer hostIDParam = null;
            Integer securityProfileParam = null;
            // For a host, both the host ID and the host's security profile are used. For a
            // profile, the host stays null and only the profile chain counts.
            if (isForHost()) {
                hostIDParam = getHostID();
                securityProfileParam = getHostSecurityProfileID();
            } else {
                securityProfileParam = getSecurityProfileID();
            }

            // The chain covers the profile and the profiles it inherits from. It decides which
            // profiles' overrides are loaded and how they are layered.
            LinkedList<Integer> profileChain = SecurityProfileChainUtils.getProfileInheritanceChain(securityProfileParam, connection);
            List<PacketFilterOverride> packetFilterOverrides = PacketFilterOverridePeer.getPacketFilterOverridesFor(hostIDParam, profileChain,
                    connection);
            // The security-profile flag tells apply whether the overrides are being shown in a
            // profile or a host setting.
            PacketFilterOverridePeer.apply(list, packetFilterOverrides, isForSecurityProfile(), profileChain);
        }
    }

    @Override
    protected void applyEmbeddedScreenGrouping() {
        // Embedded screens are shown ungrouped; an empty column name clears any grouping set
        // earlier.
        if (isEmbedded()) {
            grouping.setColumnName("");
        }
    }
    
    @Override
    protected void applyCustomGrouping(TNSession connection) throws SQLException {
        if (isEmbedded()) {
            grouping.setColumnName("");
        } else if (grouping.columnIs("disableLogIcon")) {
            BooleanGroupProvider gp = new BooleanGroupProvider(rm.getString("packetFilters.column.disableLog"),
                    PlatformResources.ON.getString(locale), PlatformResources.OFF.getString(locale));
            for (PacketFilter filter : list) {
                gp.addIconToTextMap(filter.getDisableLogIcon(), filter.getDisabledLog());
            }
            grouping.setGroupProvider(gp);
        } else if (grouping.columnIs("alertIcon")) {
            BooleanGroupProvider gp = new BooleanGroupProvider(rm.getString("packetFilters.column.alert"),
                    PlatformResources.ON.getString(locale), PlatformResources.OFF.getString(locale));
            for (PacketFilter filter : list) {
                gp.addIconToTextMap(filter.getAlertIcon(), filter.getAlert());
            }
            grouping.setGroupProvider(gp);
        } else if (grouping.columnIs("summaryPriority")) {
            // Priority groups follow a fixed defined order rather than sorting group labels as
            // text.
            grouping.setAbsoluteOrder(NetworkGroupOrderDefinitions.getPacketFilterAbsoluteGroupOrder(0, rm));
        }
    }

    @Override
    protected void postProcessRequest(TNSession session) throws Exception {
        // The base processing runs first so that rights are computed from the final list that will
        // be shown.
        super.postProcessRequest(session);

        rights = new SpecialPacketFilterRights(context, list);
    }
    
    @Override
    protected Set<Assignment> getHostAssignments(Integer forHostID, TNSession connection) throws SQLException {
        // A new manager is created per call; each one holds no state between load and save.
        return new HostAssignments().load(forHostID, connection);
    }

    @Override
    protected Set<Assignment> getSecurityProfileAssignments(Integer forSecurityProfileID, TNSession connection) throws SQLException {
        return new SecurityProfileAssignments().load(forSecurityProfileID, connection);
    }

    @Override
    protected void saveHostAssignments(Host host, Set<Assignment> set, TNSession connection) throws ValidationException, Exception {
        new HostAssignments().save(host.getHostID(), set, connection);
    }

    @Override
    protected void saveSecurityProfileAssignments(SecurityProfile securityProfile, Set<Assignment> set, TNSession connection)
            throws ValidationException, Exception {
        new SecurityProfileAssignments().save(securityProfile.getSecurityProfileID(), set, connection);
    }

    /**
     * Reads and writes host assignments through three bridge tables: host-wide, per host interface
     * and per interface IP. Each is found from the host ID.
     */
    public final class HostAssignments extends HostAssignmentManager {

        public HostAssignments() {
            super(PacketFiltersBean.this);
        }

        @Override
        public HostPacketFilter newBridge() {
            return new HostPacketFilter();
        }

        @Override
        public HostInterfacePacketFilter newInterfaceBridge() {
            return new HostInterfacePacketFilter();
        }

        @Override
        public HostInterfaceIPPacketFilter newInterfaceIPBridge() {
            return new HostInterfaceIPPacketFilter();
        }

        @Override
        public List<HostPacketFilter> loadBridges(Integer forHostID, TNSession connection) throws SQLException {
            Criteria crit = new Criteria();
            crit.where("HostID", forHostID);
            return HostPacketFilterPeer.doSelect(crit, connection);
        }

        @Override
        public List<HostInterfacePacketFilter> loadInterfaceBridges(Integer forHostID, TNSession connection) throws SQLException {
            Criteria crit = new Criteria();
            // Interface bridges have no HostID column, so hostinterfaces is joined in to filter by
            // the owning host.
            crit.join(Joins.LEFT, HostInterface.class, "HostInterfaceID", "hostinterfacepacketfilters", "HostInterfaceID");
            crit.where("hostinterfaces", "HostID", Where.EQUAL, Types.INTEGER, forHostID);
            return HostInterfacePacketFilterPeer.doSelect(crit, connection);
        }

        @Override
        public List<HostInterfaceIPPacketFilter> loadInterfaceIPBridges(Integer forHostID, TNSession connection) throws SQLException {
            Criteria crit = new Criteria();
            // Interface IP bridges reach HostID through two joins: interface IP to interface, then
            // interface to host.
            crit.join(Joins.LEFT, HostInterfaceIP.class, "HostInterfaceIPID", "hostinterfaceippacketfilters", "HostInterfaceIPID");
            crit.join(Joins.LEFT, HostInterface.class, "HostInterfaceID", "hostinterfaceips", "HostInterfaceID");
            crit.where("hostinterfaces", "HostID", Where.EQUAL, Types.INTEGER, forHostID);
            
            return HostInterfaceIPPacketFilterPeer.doSelect(crit, connection);
        }

        @Override
        public void deleteBridges(Integer forHostID, TNSession connection) throws SQLException {
            // Host-level bridges carry HostID directly, so a plain equality delete is enough.
            HostPacketFilterPeer.doDelete(new Where("HostID", forHostID),  connection);
        }

        @Override
        public void deleteInterfaceBridges(Integer forHostID, TNSession connection) throws SQLException {
            // Deletes interface bridges whose interface belongs to the host, using a subselect of
            // that host's interface IDs.
            HostInterfacePacketFilterPeer.doDelete(
                    new Where("HostInterfaceID", Where.IN, 
                            Select.SelectHelper.create("hostinterfaces", "HostInterfaceID", new Where("HostID", forHostID))
                            ), connection);        }

        @Override
        public void deleteInterfaceIPBridges(Integer forHostID, TNSession connection) throws SQLException {
            // Nests two subselects: the host's interfaces, then those interfaces' IPs. Only IP
            // bridges under this host are deleted.
            HostInterfaceIPPacketFilterPeer.doDelete(
                    new Where("HostInterfaceIPID", Where.IN, 
                            Select.SelectHelper.create("hostinterfaceips", "HostInterfaceIPID", 
                                    new Where("HostInterfaceID", Where.IN, 
                                            Select.SelectHelper.create("hostinterfaces", "HostInterfaceID", new Where("HostID", forHostID)))
                                    ))
                    , connection);
        }
    }

    /**
     * Reads and writes security profile assignments through a profile-level bridge and an
     * interface-type bridge.
     */
    public final class SecurityProfileAssignments extends SecurityProfileAssignmentManager {

        public SecurityProfileAssignments() {
            super(PacketFiltersBean.this);
        }

        @Override
        public SecurityProfilePacketFilter newBridge() {
            return new SecurityProfilePacketFilter();
        }

        @Override
        public SecurityProfilePacketFilterInterfaceType newInterfaceBridge() {
            return new SecurityProfilePacketFilterInterfaceType();
        }

        @Override
        public List<SecurityProfilePacketFilter> loadBridges(Integer securityProfileID, TNSession connection) throws SQLException {
            return SecurityProfilePacketFilterPeer.doSelect(new Criteria().where("SecurityProfileID", securityProfileID),
                    connection);
        }

        @Override
        public List<SecurityProfilePacketFilterInterfaceType> loadInterfaceTypeBridges(Integer[] interfaceTypeIDs, TNSession connection)
                throws SQLException {
            return SecurityProfilePacketFilterInterfaceTypePeer.doSelect(
                    new Criteria().where("InterfaceTypeID", Where.IN, Types.INTEGER, interfaceTypeIDs),
                    connection);
        }

        @Override
        public void deleteBridges(Integer forSecurityProfileID, TNSession connection) throws SQLException {
            // Deletes the profile-level bridge rows for the given profile.
            SecurityProfilePacketFilterPeer.doDelete(new Where("SecurityProfileID", forSecurityProfileID), connection);
        }

    }

    @Override
    protected boolean supportsRecommendations() {
        return false;
    }

    @Override
    protected SystemEventType getExportSystemEventType() {
        // Exports from this screen are audited under the packet filter export event.
        return NetworkPluginConstants.PACKET_FILTER_EXPORTED;
    }

    @Override
    protected Integer getID(PacketFilter obj) {
        return obj.getPacketFilterID();
    }

    @Override
    protected String getName(PacketFilter obj) {
        return obj.getName();
    }

    @Override
    protected Class<PacketFilter> getObjectClass() {
        return PacketFilter.class;
    }

    @Override
    public Sorting2<PacketFilter> getSorting() {
        return sorting;
    }

    @Override
    public AdvancedSearch2<PacketFilter> getSearch() {
        return search;
    }

    @Override
    public Paging2 getPaging() {
        return paging;
    }

    @Override
    public Grouping2 getGrouping() {
        return grouping;
    }

    @Override
    public String getDefaultSortColumn() {
        return "name";
    }

    @Override
    public boolean getDefaultSortAscending() {
        return true;
    }

    public String getDefaultGroupByColumn() {
        return "summaryActionType";
    }

    @Override
    public String getSettingKey() {
        return SCREEN_SETTING_KEY;
    }

    public String getAlertOnAnyHostRights(String variableName) {
        // Renders the rights map as a JavaScript array declaration named variableName, so the page
        // script can enable a menu action per filter ID.
        return ScriptingUtilities.convertMapToJavascriptArray(variableName, rights.getAlertOnAnyHostRights());
    }

    public String getDoNotAlertRights(String variableName) {
        return ScriptingUtilities.convertMapToJavascriptArray(variableName, rights.getDoNotAlertRights());
    }

    public String getDisableLoggingRights(String variableName) {
        return ScriptingUtilities.convertMapToJavascriptArray(variableName, rights.getDisableLoggingRights());
    }

    public String getEnableLoggingRights(String variableName) {
        return ScriptingUtilities.convertMapToJavascriptArray(variableName, rights.getEnableLoggingRights());
    }

    @Override
    public boolean isAssignableIPs() {
        return true;
    }

    @Override
    public boolean implementsASearchConverter() {
        return false;
    }

    @Override
    public boolean isFeatureLicensed() {
        // The screen counts as licensed only when the FW feature is licensed for this context.
        return ManagerGlobals.isLicensed(NetworkPluginConstants.FW, context);
    }

    @Override
    public boolean warnLimitedContent() {
        return false;
    }

    @Override
    protected Resource getOverrideToolTipForProfile() {
        return new Resource(NetworkPluginConstants.NAMESPACE, "all.override.securityProfile.PacketFilter");
    }

    @Override
    protected Resource getOverrideToolTipForHost() {
        return new Resource(NetworkPluginConstants.NAMESPACE, "all.override.host.PacketFilter");
    }
    
    @Override
    public int getActionsMenuWidth() {
        // The default width comes from the packet filter action menu key. On a security profile
        // screen a separate width key is read, with that default as its fallback.
        int defaultWidth = NetworkPluginConstants.PACKET_FILTER_SUBCONTEXT_ACTION_MENU.getWidth(locale);
        if (isForSecurityProfile()) {
            return new WidthKey(NetworkPluginConstants.NAMESPACE, "dimensions.securityProfilePacketFilterSubcontextActionsMenu.width", defaultWidth).getWidth(locale);
        } else {
            return defaultWidth;
        }
    }

    public String getRulesEditPath() {
        // Builds the PacketFilters screen path with the host ID for a host, otherwise with the
        // security profile ID.
        if (isForHost()) {
            return getScreenPath("PacketFilters", "hostID=" + getHostID()).getEffectivePath();
        } else {
            return getScreenPath("PacketFilters", "securityProfileID=" + getSecurityProfileID()).getEffectivePath();
        }
    }
}

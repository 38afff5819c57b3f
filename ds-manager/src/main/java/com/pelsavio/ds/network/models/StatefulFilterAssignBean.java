/*
 * Backs a page that assigns stateful filters to a single host or to a security profile: one filter
 * for all interfaces and, optionally, one per interface. loadData first reads the interface list
 * and gives every interface the inherit placeholder 0. It then resolves inherited choices from the
 * profile inheritance chain and the global system setting, and finally overlays the explicit
 * assignments stored for the host or profile. doPostback updates these in-memory choices from
 * request parameters. doSaveWithAuditAndUpdate writes back only the non-inherit choices by
 * deleting prior rows and inserting new ones, while getDetails, getBridges and getInterfaceIDs
 * turn the shared state into per-row view data.
 */
package com.pelsavio.ds.network.models;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.HostBridge;
import com.dranotix.manager.core.db.HostBridgePeer;
import com.dranotix.manager.core.db.HostInterface;
import com.dranotix.manager.core.db.HostInterfacePeer;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.InterfaceType;
import com.dranotix.manager.core.db.InterfaceTypePeer;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SecurityProfilePeer;
import com.dranotix.manager.core.db.SystemSetting;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.IHostSettingInfo;
import com.dranotix.manager.core.util.SecurityProfileChainUtils;
import com.dranotix.manager.webclient.AssignableCollectionModelBean;
import com.dranotix.manager.webclient.MajorFeatureModelBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Joins;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.NetworkSecurityProfile;
import com.pelsavio.ds.network.db.HostInterfaceStatefulFilter;
import com.pelsavio.ds.network.db.HostInterfaceStatefulFilterPeer;
import com.pelsavio.ds.network.db.NetworkHost;
import com.pelsavio.ds.network.db.NetworkHostPeer;
import com.pelsavio.ds.network.db.SecurityProfileStatefulFilter;
import com.pelsavio.ds.network.db.SecurityProfileStatefulFilterPeer;
import com.pelsavio.ds.network.db.StatefulFilter;
import com.pelsavio.ds.network.db.StatefulFilterPeer;
import com.pelsavio.ds.network.db.settings.NetworkSettingEditable;
import com.pelsavio.ds.platform.objects.PlatformAssetPaths;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.utils.io.XMLWriter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jfree.util.ObjectUtilities;

public class StatefulFilterAssignBean extends MajorFeatureModelBean {

    /**
     * Object ID meaning no explicit choice, so the row inherits. It is the first option value in
     * Details, it is skipped on save, and it is the sentinel checked throughout inheritance
     * resolution.
     */
    public final static Integer INHERIT_OBJECT_ID = 0;
    /**
     * Pseudo bridge IDs that group rows in the view. BRIDGE_GLOBAL marks the all-interfaces row
     * and BRIDGE_OTHER marks interfaces with no host bridge.
     */
    public final static Integer BRIDGE_GLOBAL = -1;
    public final static Integer BRIDGE_OTHER = -2;

    /**
     * Explicit choice for all interfaces on this host or profile. It holds 0 until a stored or
     * posted value replaces it.
     */
    private AssignableCollectionModelBean.Assignment globalAllInterfaceAssignment = new AssignableCollectionModelBean.Assignment(INHERIT_OBJECT_ID);    
    /**
     * Global filter inherited from the profile chain, or failing that from the global system
     * setting. It stays 0 when neither supplies one.
     */
    private AssignableCollectionModelBean.Assignment globalInheritedAssignment = new AssignableCollectionModelBean.Assignment(INHERIT_OBJECT_ID);

    /**
     * Stateful filter assigned to each interface.
     */
    private Map<Integer, AssignableCollectionModelBean.Assignment> interfaceAssignment = new HashMap<Integer, AssignableCollectionModelBean.Assignment>();
    /**
     * Per-interface choice inherited from the profile chain, keyed like interfaceAssignment. An
     * entry stays 0 unless a profile row matches that interface's type.
     */
    private Map<Integer, AssignableCollectionModelBean.Assignment> interfaceInheritedAssignment = new HashMap<Integer, AssignableCollectionModelBean.Assignment>();

    /**
     * Rows of the page: the profile's interface types on profile pages, or the host's interfaces
     * on host pages. Interface.id is the key for both assignment maps.
     */
    private List<Interface> interfaces = new ArrayList<Interface>();
    /**
     * All stateful filters, used for the selection list and to turn IDs into names in getDetails.
     */
    private List<StatefulFilter> statefulFilters = new ArrayList<StatefulFilter>();
    /**
     * Bridges of the current host; this list stays empty on profile pages.
     */
    private List<HostBridge> hostBridges = new ArrayList<HostBridge>();

    @Override
    public boolean processMultiLevelRequest() throws ModelException, AuthenticationException {
        return true;
    }

    @Override
    public void doPostback() throws ModelException {

        // Restores the placeholders if either field is null, so the comparisons below and in
        // getDetails never dereference null.
        if (globalAllInterfaceAssignment == null) {
            globalAllInterfaceAssignment = new AssignableCollectionModelBean.Assignment(INHERIT_OBJECT_ID);
        }
        if (globalInheritedAssignment == null) {
            globalInheritedAssignment = new AssignableCollectionModelBean.Assignment(INHERIT_OBJECT_ID);
        }

        // Get all of the global selections.
        Integer globalObjectID = getParameterAsInteger("a");
        // A missing parameter leaves the current global choice unchanged. A value of 0 resets it
        // to inherit, and any other value becomes a global assignment with no interface ID; e.g.
        // a=5 selects filter 5 for all interfaces.
        if (globalObjectID != null) {
            if (globalObjectID.equals(INHERIT_OBJECT_ID)) {
                globalAllInterfaceAssignment = new AssignableCollectionModelBean.Assignment(INHERIT_OBJECT_ID);
            } else {
                globalAllInterfaceAssignment = new AssignableCollectionModelBean.Assignment(globalObjectID);
            }
        }
        
        //Check the Profiles for Interfaces
        for (int i = 0; i < interfaces.size(); i++) {
            Integer interfaceID = interfaces.get(i).id;
            // Each interface row posts its choice as "a_" plus the interface ID, matching
            // Details.id. For example, a_12=3 stores filter 3 for interface 12, while a_12=0
            // stores an inherit placeholder with no interface ID, which saving skips.
            Integer interfaceObjectID = getParameterAsInteger("a_" + interfaceID.intValue());
            if (interfaceObjectID != null) {
                if (interfaceObjectID.equals(INHERIT_OBJECT_ID)) {
                    interfaceAssignment.put(interfaceID, new AssignableCollectionModelBean.Assignment(INHERIT_OBJECT_ID));
                } else {
                    interfaceAssignment.put(interfaceID, new AssignableCollectionModelBean.Assignment(interfaceObjectID, interfaceID));
                }
            }
        }

        // Sets one choice from the command argument: the global row when no lastInterfaceID is
        // posted, otherwise that interface's row. The bean is then marked as changed so the choice
        // is saved.
        if (isCommand("AUTOASSIGNSTATEFULFILTER")) {
            // Pull off the last profile we were working on.
            Integer lastInterfaceID = getParameterAsInteger("lastInterfaceID");

            // Get the new stateful filter assignment out.
            Integer newStatefulFilterID = getArgumentsAsInteger();
            
            if (lastInterfaceID == null) {
                globalAllInterfaceAssignment = new AssignableCollectionModelBean.Assignment(newStatefulFilterID);
            } else {
                interfaceAssignment.put(lastInterfaceID, new AssignableCollectionModelBean.Assignment(newStatefulFilterID, lastInterfaceID));
            }
            
            setChanged(true);
        }

        // Runs after the parameters above are read, so stored assignments replace posted ones.
        // Interfaces with no stored row keep whatever value was posted.
        if (isCommand("REFRESH")) {
            loadAssignmentFromDB();
        }
    }

    @Override
    protected void loadData() {
        TNConnection connection = null;
        try {
            connection = context.beginConnection();

            // First load the interface list.
            loadInterfaces(connection);

            // Rebuilds the map from the fresh interface list, giving every interface an inherit
            // placeholder so getDetails and inheritance resolution always find an entry.
            // interfaceInheritedAssignment is only added to here, not rebuilt.
            interfaceAssignment = new HashMap<Integer, AssignableCollectionModelBean.Assignment>(interfaces.size());
            for (int i = 0; i < interfaces.size(); i++) {
                Integer interfaceID = interfaces.get(i).id;
                interfaceAssignment.put(interfaceID, new AssignableCollectionModelBean.Assignment(INHERIT_OBJECT_ID, interfaceID));
                interfaceInheritedAssignment.put(interfaceID, new AssignableCollectionModelBean.Assignment(INHERIT_OBJECT_ID, interfaceID));
            }
            
            // Must follow the loop above, because inheritance resolution reads the existing
            // inherited entry for each interface and replaces only placeholders.
            loadInheritedAssignments(connection);

            // Load the stateful filters.
            statefulFilters = StatefulFilterPeer.doSelect(new Criteria(), connection);
            
            // Bridges only apply to host pages.
            if (isForHost()) {
                hostBridges = HostBridgePeer.doSelect(new Criteria().where("HostID", getHostID()), connection);
            }
        } catch (Exception ex) {
            // A failure is only logged, which keeps whatever lists were loaded before it. The
            // stored assignments are still loaded afterwards.
            log.error("Could not load data", ex);
        } finally {
            context.close(connection);
        }

        // Now try to load the assignment.
        loadAssignmentFromDB();
    }

    /**
     * This is used when we are on a host edit page. We must include assignments
     * that exist in the profile tree all the way upward.
     *
     * @param session
     * @throws com.dranotix.commoncore.webclient.util.ModelException
     */
    private void loadInheritedAssignments(TNSession session) throws ModelException {

        try {
            Set<AssignableCollectionModelBean.Assignment> asForGlobalInherited = null;
            Set<AssignableCollectionModelBean.Assignment> asForInterfaceInherited = null;

            // If this host page (specific).
            List<Integer> chain = null;
            // On a host page the chain starts at the host's own profile. On a profile page it
            // starts at the parent, because the profile's own choices are explicit rather than
            // inherited. With no profile or no parent, chain stays null and only the system
            // setting is consulted.
            if (isForHost()) {

                // Get the profile created on the host page.
                if (getSecurityProfileID() != null) {
                    chain = SecurityProfileChainUtils.getProfileInheritanceChain(getSecurityProfileID(), session);
                }
            } else if (isForSecurityProfile()) {

                // Get the profile created on the profile page.  (Not default)
                if (getCurrentSecurityProfile().getParentSecurityProfileID() != null) {
                    chain = SecurityProfileChainUtils.getProfileInheritanceChain(getCurrentSecurityProfile().getParentSecurityProfileID(), session);
                }
            }

            // Now walk the inheritance chain; the first assignment found is kept.
            if (chain != null) {
                // Because entries are replaced only while they are still 0, a profile earlier in
                // the chain takes precedence over any later one.
                for (Integer id : chain) {

                    // Get the assignments for the profile.
                    asForInterfaceInherited = getSecurityProfileAssignments(id, session);
                    // Both names refer to the same set; within it, profile assignments without an
                    // interface ID are the global ones.
                    asForGlobalInherited = asForInterfaceInherited;

                    // Now get the inherited assignments for everything.
                    if (globalInheritedAssignment.getObjectID().intValue() == INHERIT_OBJECT_ID) {
                        for (AssignableCollectionModelBean.Assignment a : asForGlobalInherited) {
                            if (a.isForGlobal()) {
                                globalInheritedAssignment = a;
                                break;
                            }
                        }
                    }
                    
                    // Get the stateful filter for the profile.
                    if (asForInterfaceInherited != null) {
                        for (AssignableCollectionModelBean.Assignment a : asForInterfaceInherited) {
                            if (!a.isForGlobal()) {
                                //Find the matching interface for this inheritance
                                for (Interface i : interfaces) {
                                    // Profile rows store an interface type ID, so they are matched
                                    // against the interface type of each host interface. One
                                    // profile row can therefore apply to several host interfaces
                                    // of the same type.
                                    if (ObjectUtilities.equal(i.interfaceTypeID, a.getInterfaceID())) {
                                        //Only inherit if it hasn't been inherited before
                                        AssignableCollectionModelBean.Assignment prev = interfaceInheritedAssignment.get(i.id);
                                        // prev is never null for a loaded interface, because
                                        // loadData filled the map for every interface beforehand.
                                        if (prev.getObjectID().equals(INHERIT_OBJECT_ID)) {
                                            interfaceInheritedAssignment.put(i.id, a);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Falls back to the system-wide setting only when no profile in the chain set a global
            // filter.
            if (globalInheritedAssignment.getObjectID().intValue() == INHERIT_OBJECT_ID) {

                // Get the global inherited assignments.
                asForGlobalInherited = getGlobalAssignments(session);
                if (asForGlobalInherited != null) {
                    for (AssignableCollectionModelBean.Assignment a : asForGlobalInherited) {
                        if (a.isForGlobal()) {
                            // getGlobalAssignments returns a single global entry, so taking the
                            // last match is the same as taking that one.
                            globalInheritedAssignment = a;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Wraps any failure, including SQL errors, in ModelException; loadData catches and
            // logs it.
            throw new ModelException(ex);
        }
    }

    /**
     * Overlays the explicit assignments stored for the current host or profile onto the in-memory
     * choices. The entry without an interface ID replaces the global choice, and each other entry
     * replaces the row with that interface ID. Rows absent from storage are left unchanged, and
     * errors are only logged.
     */
    protected void loadAssignmentFromDB() {
        TNConnection connection = null;
        try {
            connection = context.beginConnection();

            // Need to select all except those that were inherited.
            Set<AssignableCollectionModelBean.Assignment> assignmentSet = null;
            if (isForHost()) {
                assignmentSet = getHostAssignments(getHostID(), connection);
            } else {
                // Every non-host page reads the profile's rows, which are keyed by interface type
                // ID and so match Interface.id on profile pages.
                assignmentSet = getSecurityProfileAssignments(getSecurityProfileID(), connection);
            }

            for (AssignableCollectionModelBean.Assignment assignment : assignmentSet) {
                if (assignment.isForGlobal()) {
                    globalAllInterfaceAssignment = assignment;
                } else {
                    interfaceAssignment.put(assignment.getInterfaceID(), assignment);
                }
            }
        } catch (Exception ex) {
            log.error("Could not load data", ex);
        } finally {
            context.close(connection);
        }
    }

    @Override
    protected void doSave(TNTransaction transaction) throws Exception {
        // Saving from the page always audits and flags hosts for update, and passes no XML writer.
        doSaveWithAuditAndUpdate(true, null, true, transaction);
    }

    /**
     * Builds the set of explicit choices and writes it to the host or the profile. It then
     * optionally flags affected hosts for update, saves the owner and records an audit entry.
     * Placeholders with object ID 0 are left out, so an inheriting row gets no stored row and
     * keeps inheriting.
     */
    @Override
    protected void doSaveWithAuditAndUpdate(boolean doAudit, XMLWriter xmlWriter, boolean doRequireUpdate, TNTransaction transaction)
            throws Exception {
        Set<AssignableCollectionModelBean.Assignment> set = new HashSet<AssignableCollectionModelBean.Assignment>();

        // Add in global assignment (not inherit).
        if (!globalAllInterfaceAssignment.getObjectID().equals(INHERIT_OBJECT_ID)) {
            set.add(globalAllInterfaceAssignment);
        }

        // Add in all interface assignments (not inherit).
        for (AssignableCollectionModelBean.Assignment a : interfaceAssignment.values()) {
            if (!a.getObjectID().equals(INHERIT_OBJECT_ID)) {
                set.add(a);
            }
        }

        if (isForHost()) {
            // Host assignments live on the host's network extension, which is fetched by the
            // plugin namespace and cast.
            NetworkHost networkHost = (NetworkHost) getCurrentHost().getExtension(NetworkPluginConstants.NAMESPACE);
            saveHostAssignments(networkHost, set, transaction);
            if (doRequireUpdate) {
                getCurrentHost().setRequiresUpdateIfPossible(transaction);
            }
            getCurrentHost().save(transaction);
            if (doAudit) {
                getCurrentHost().auditUpdated(transaction);
            }
        } else {
            saveSecurityProfileAssignments(getCurrentSecurityProfile(), set, transaction);
            if (doRequireUpdate) {
                // A profile change affects every host that uses the profile, so all of them are
                // flagged when an update is required.
                HostPeer.requireUpdateOnAllHostsUsingSecurityProfile(getSecurityProfileID(), transaction);
            }
            getCurrentSecurityProfile().save(transaction);
            if (doAudit) {
                getCurrentSecurityProfile().auditUpdated(transaction);
            }
        }
    }

    /**
     * Rebuilds interfaces from scratch. On host pages each host interface becomes a row, and its
     * summary fields are filled using the profile's interface types, which are queried only when
     * the host has a profile. On other pages each interface type of the profile becomes a row.
     */
    private void loadInterfaces(TNSession session) throws ModelException {
        try {
            interfaces = new ArrayList<Interface>();

            if (isForHost()) {
                List<InterfaceType> interfaceTypes = new ArrayList<InterfaceType>();
                // interface types only matter if the host is using a profile.
                if (getSecurityProfileID() != null) {
                    interfaceTypes = InterfaceTypePeer.doSelect(new Criteria().where("SecurityProfileID", getSecurityProfileID()), session);
                }
                List<HostInterface> hostInterfaces = HostInterfacePeer.doSelect(new Criteria().where("HostID", getHostID()), session);
                HostInterfacePeer.populateSummaryFields(hostInterfaces, interfaceTypes, session);
                for (HostInterface hi : hostInterfaces) {
                    interfaces.add(new Interface(hi));
                }
            } else {
                List<InterfaceType> interfaceTypes = InterfaceTypePeer.doSelect(new Criteria().where("SecurityProfileID", getSecurityProfileID()), session);
                for (InterfaceType it : interfaceTypes) {
                    interfaces.add(new Interface(it));
                }
            }
        } catch (Exception ex) {
            throw new ModelException(ex);
        }
    }

    /**
     * Reads the global stateful configuration system setting and extracts the filter ID from its
     * stored string. It returns that ID as a single global assignment with no interface ID.
     */
    protected Set<AssignableCollectionModelBean.Assignment> getGlobalAssignments(TNSession session) throws SQLException {
        Set<AssignableCollectionModelBean.Assignment> set = new HashSet<AssignableCollectionModelBean.Assignment>();
        Integer statefulFilterConfigID = NetworkSettingEditable.TNSettingInfoGlobalStatefulConfigAssignment.getStatefulFilterConfigID(Settings.loadSystemSetting(NetworkSettingEditable.globalStatefulConfig, session).getValueAsString());
        set.add(new AssignableCollectionModelBean.Assignment(statefulFilterConfigID));
        return set;
    }

    /**
     * Collects a host's explicit choices: the host-level filter as the global entry, plus one
     * entry per host interface row. The host interface table is joined in so rows can be filtered
     * by HostID, since the filter rows are keyed by host interface ID.
     */
    protected Set<AssignableCollectionModelBean.Assignment> getHostAssignments(Integer forHostID, TNSession session) throws SQLException {
        Set<AssignableCollectionModelBean.Assignment> set = new HashSet<AssignableCollectionModelBean.Assignment>();

        // Get the stateful filter assignment for the entire host.
        NetworkHost host = NetworkHostPeer.retrieveByHostID(forHostID, session);
        if (host.getStatefulFilterID() != null) {
            set.add(new AssignableCollectionModelBean.Assignment(host.getStatefulFilterID()));
        }

        // Get the stateful filter assignments for a specific interface.
        Criteria crit = new Criteria();
        crit.join(Joins.LEFT, HostInterface.class, "HostInterfaceID", "hostinterfacestatefulfilters", "HostInterfaceID");
        crit.where("hostinterfaces", "HostID", Where.EQUAL, Types.INTEGER, host.getHostID());
        List<HostInterfaceStatefulFilter> bridges = HostInterfaceStatefulFilterPeer.doSelect(crit, session);
        for (HostInterfaceStatefulFilter bridge : bridges) {
            set.add(new AssignableCollectionModelBean.Assignment(bridge.getStatefulFilterID(), bridge.getHostInterfaceID()));
        }
        return set;
    }

    /**
     * Collects a profile's explicit choices: the profile extension's filter as the global entry,
     * plus one entry per profile row, keyed by interface type ID.
     */
    protected Set<AssignableCollectionModelBean.Assignment> getSecurityProfileAssignments(Integer forSecurityProfileID, TNSession session) throws SQLException {
        Set<AssignableCollectionModelBean.Assignment> set = new HashSet<AssignableCollectionModelBean.Assignment>();

        // Get the stateful filter assignment for the entire SecurityProfile.
        SecurityProfile securityProfile = SecurityProfilePeer.retrieveByPK(forSecurityProfileID, session);
        NetworkSecurityProfile networkSecurityProfile = (NetworkSecurityProfile) securityProfile.getExtension(NetworkPluginConstants.NAMESPACE);

        if (networkSecurityProfile.getStatefulFilterID() != null) {
            set.add(new AssignableCollectionModelBean.Assignment(networkSecurityProfile.getStatefulFilterID()));
        }

        // Get the stateful filter assignments for a specific interface.
        Criteria crit = new Criteria();
        crit.where("SecurityProfileID", forSecurityProfileID);
        List<SecurityProfileStatefulFilter> bridges = SecurityProfileStatefulFilterPeer.doSelect(crit, session);
        for (SecurityProfileStatefulFilter bridge : bridges) {
            set.add(new AssignableCollectionModelBean.Assignment(bridge.getStatefulFilterID(), bridge.getInterfaceTypeID()));
        }
        return set;
    }

    /**
     * Writes each global entry of the set to the global stateful configuration setting as a
     * prefixed string, validating every entry other than 0 first. When doAudit is true the writes
     * are wrapped in a SystemSettings element, so xmlWriter must then be non-null.
     */
    protected void saveGlobalAssignments(boolean doAudit, XMLWriter xmlWriter, Set<AssignableCollectionModelBean.Assignment> set, TNSession session)
            throws ValidationException, Exception {
        // Save the global assignment to system settings.
        if (doAudit) {
            xmlWriter.writeStartElement(SystemSetting.class.getSimpleName() + "s");
        }
        for (AssignableCollectionModelBean.Assignment a : set) {
            if (a.getInterfaceID() == null) {
                String valueToSave = NetworkSettingEditable.TNSettingInfoGlobalStatefulConfigAssignment.getPrefixedSystemSettingString(a.getObjectID().toString());
                if (!(a.getObjectID().equals(INHERIT_OBJECT_ID))) {
                    NetworkSettingEditable.globalStatefulConfig.validate(valueToSave, true, session);
                }
                Settings.saveSystemSetting(NetworkSettingEditable.globalStatefulConfig, valueToSave, xmlWriter, session);
            }
        }
        if (doAudit) {
            xmlWriter.writeEndElement();
        }
    }

    /**
     * Rejects a null set, and any entry whose lookup by object ID throws an SQLException; both
     * cases raise the same not-found message. Entries with object ID 0 do not arrive from
     * doSaveWithAuditAndUpdate, since they are filtered out there.
     */
    private void validateStatefulFilterAssignment(Set<AssignableCollectionModelBean.Assignment> set, TNSession session) throws ValidationException {
        if (set == null) {
            throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.invalidAssignmentStatefulConfigNotFound"));
        } else {
            for (AssignableCollectionModelBean.Assignment a : set) {
                try {
                    StatefulFilterPeer.retrieveByPK(a.getObjectID(), session);
                } catch (SQLException ex) {
                    throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.invalidAssignmentStatefulConfigNotFound"));
                }
            }
        }
    }

    /**
     * Replaces a host's choices in four steps: validate, delete the host's existing interface
     * rows, clear the host-level filter, then apply the set. The current host itself is saved by
     * doSaveWithAuditAndUpdate afterwards.
     */
    protected void saveHostAssignments(NetworkHost host, Set<AssignableCollectionModelBean.Assignment> set, TNSession session) throws ValidationException, Exception {
        // Validation runs before the delete, so a rejected set throws before any stored row is
        // removed.
        validateStatefulFilterAssignment(set, session);
        Integer hostID = host.getHostID();

        // Remove prior stateful filter assignments for this host interfaces.
        Criteria crit = new Criteria();
        crit.join(Joins.LEFT, HostInterface.class, "HostInterfaceID", "hostinterfacestatefulfilters", "HostInterfaceID");
        crit.where("hostinterfaces", "HostID", Where.EQUAL, Types.INTEGER, hostID);
        List<HostInterfaceStatefulFilter> hostInterfaceStatefulFilters = HostInterfaceStatefulFilterPeer.doSelect(crit, session);
        Object[] hostInterfaceStatefulFilterIDs = new Object[hostInterfaceStatefulFilters.size()];
        for (int i = 0; i < hostInterfaceStatefulFilters.size(); i++) {
            HostInterfaceStatefulFilter item = hostInterfaceStatefulFilters.get(i);
            hostInterfaceStatefulFilterIDs[i] = item.getHostInterfaceStatefulFilterID();
        }

        // The delete runs only when rows were found, which avoids an IN clause with no values.
        if (hostInterfaceStatefulFilterIDs.length > 0) {
            Where where = new Where("HostInterfaceStatefulFilterID", Where.IN, Types.INTEGER, hostInterfaceStatefulFilterIDs);
            HostInterfaceStatefulFilterPeer.doDelete(where, session);
        }

        // Clear the global flag
        host.setStatefulFilterID(null);

        // Add in the selected assignments.
        for (AssignableCollectionModelBean.Assignment a : set) {
            // Because the host-level filter was just cleared, a set with no global entry leaves
            // the host inheriting. For example, {(5), (3, interface 12)} sets filter 5 on the host
            // and inserts a row linking interface 12 to filter 3.
            if (a.getInterfaceID() == null) {
                // Global
                host.setStatefulFilterID(a.getObjectID());
            } else {
                // Per interface assignment
                HostInterfaceStatefulFilter securityProfileStatefulFilter = new HostInterfaceStatefulFilter();
                securityProfileStatefulFilter.setHostInterfaceID(a.getInterfaceID());
                securityProfileStatefulFilter.setStatefulFilterID(a.getObjectID());
                securityProfileStatefulFilter.save(session);
            }
        }
    }

    /**
     * Uses the same replace pattern for a profile: validate, delete all of the profile's rows by
     * SecurityProfileID, clear the profile-level filter, then apply the set. The profile itself is
     * saved by the caller.
     */
    protected void saveSecurityProfileAssignments(SecurityProfile securityProfile, Set<AssignableCollectionModelBean.Assignment> set, TNSession session)
            throws ValidationException, Exception {
        validateStatefulFilterAssignment(set, session);

        NetworkSecurityProfile networkSecurityProfile = (NetworkSecurityProfile) securityProfile.getExtension(NetworkPluginConstants.NAMESPACE);

        Integer securityProfileID = securityProfile.getSecurityProfileID();

        // Remove prior stateful filter assignments for this profile.
        Where where = new Where("SecurityProfileID", securityProfileID);
        SecurityProfileStatefulFilterPeer.doDelete(where, session);

        // Clear the global flag
        networkSecurityProfile.setStatefulFilterID(null);

        // Add in the selected assignments.
        for (AssignableCollectionModelBean.Assignment a : set) {
            if (a.getInterfaceID() == null) {
                // Global
                networkSecurityProfile.setStatefulFilterID(a.getObjectID());
            } else {
                // Per interface assignment
                SecurityProfileStatefulFilter securityProfileStatefulFilter = new SecurityProfileStatefulFilter();
                securityProfileStatefulFilter.setSecurityProfileID(securityProfileID);
                // On profile pages Interface.id is the interface type ID, so the assignment's
                // interface ID is stored as the type.
                securityProfileStatefulFilter.setInterfaceTypeID(a.getInterfaceID());
                securityProfileStatefulFilter.setStatefulFilterID(a.getObjectID());
                securityProfileStatefulFilter.save(session);
            }
        }
    }

    /**
     * View item for grouping rows by host bridge. The Integer constructor builds the BRIDGE_GLOBAL
     * and BRIDGE_OTHER pseudo entries, which have no icon or label.
     */
    public final class Bridge {

        protected Integer hostBridgeID;
        protected String icon = null;
        protected String label = null;

        public Bridge(Integer hostBridgeID) {
            this.hostBridgeID = hostBridgeID;
        }

        public Bridge(HostBridge hb) {
            hostBridgeID = hb.getHostBridgeID();
            icon = hb.getIcon();
            label = hb.getName();
        }

        public Integer getHostBridgeID() {
            return hostBridgeID;
        }

        public String getIcon() {
            return icon;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * One row of the page. id is the interface type ID on profile pages and the host interface ID
     * on host pages; only host rows carry interfaceTypeID, which is used to match inherited
     * profile rows.
     */
    public final class Interface {

        protected Integer id;
        protected String name;
        protected Integer interfaceTypeID = null; //SecurityProfile setting            
        protected Integer hostBridgeID = BRIDGE_OTHER; //Host setting          
        protected String icon; //Icon to show

        public Interface(InterfaceType it) {
            id = it.getInterfaceTypeID();
            name = it.getName();
            icon = it.getIcon();
        }

        public Interface(HostInterface hi) {
            id = hi.getHostInterfaceID();
            name = hi.getSummaryDisplayName();
            interfaceTypeID = hi.getInterfaceTypeID();
            icon = hi.getIcon();
            hostBridgeID = hi.getHostBridgeID();

            // Interfaces with no bridge are grouped under BRIDGE_OTHER.
            if (hostBridgeID == null) {
                hostBridgeID = BRIDGE_OTHER;
            }
        }
    }

    /**
     * Display data for one row, built by getDetails. The defaults describe the global row, whose
     * select is named "a" and whose first option posts 0 to inherit.
     */
    public final class Details {

        protected String id = "a"; // default is "a", otherwise "a_" + interfaceID
        protected String icon = PlatformAssetPaths.ICON_INTERFACE_MULTIPLE.getEffectivePath();
        protected String label = "";
        protected Integer objectID = null;
        protected Integer hostBridgeID = BRIDGE_OTHER;
        protected String firstOptionText = "";
        /**
         * doPostback maps this posted 0 to an inherit placeholder.
         */
        protected String firstOptionValue = String.valueOf(INHERIT_OBJECT_ID);

        public String getId() {
            return id;
        }

        public String getIcon() {
            return icon;
        }

        public String getLabel() {
            return label;
        }

        /**
         * Object ID is what is selected.  It is 0 when inheriting.
         *
         * @return the selected object ID
         */
        public Integer getObjectID() {
            return objectID;
        }

        public Integer getHostBridgeID() {
            return hostBridgeID;
        }

        public String getFirstOptionText() {
            return firstOptionText;
        }

        public String getFirstOptionValue() {
            return firstOptionValue;
        }
    }
    
// APIs for view

    public List<Integer> getInterfaceIDs() {
        // Returns the row keys in display order: null first for the global row, then each
        // interface ID. The capacity counts that extra null entry.
        List<Integer> ids = new ArrayList<Integer>(interfaces.size() + 1);
        ids.add(null); // represents global
        for (Interface i : interfaces) {
            ids.add(i.id);
        }
        return ids;
    }

    public List<StatefulFilter> getStatefulFilters() {
        return statefulFilters;
    }

    /**
     * Returns bridge groups in display order: the global pseudo bridge, then the host's bridges,
     * then BRIDGE_OTHER for unbridged interfaces. On profile pages only the two pseudo entries
     * appear.
     */
    public List<Bridge> getBridges() {
        List<Bridge> bridges = new ArrayList<Bridge>();
        bridges.add(new Bridge(BRIDGE_GLOBAL));
        
        for (HostBridge hostBridge : hostBridges)
            bridges.add(new Bridge(hostBridge));
        
        bridges.add(new Bridge(BRIDGE_OTHER));

        return bridges;
    }

    /**
     * Builds the display data for one row, where a null interfaceID means the global row. With
     * idOnly set, only the select name is filled in. For an interface row, interfaceID must belong
     * to a loaded interface, because its assignment entry is read without a null check.
     */
    public Details getDetails(Integer interfaceID, boolean idOnly) {
        Details d = new Details();
        if (interfaceID != null) {
            d.id = "a_" + interfaceID.intValue();
        }
        if (idOnly) {
            return d;
        }
        // Sets defaults before the lookup: the global row goes under BRIDGE_GLOBAL and an
        // unmatched interface under BRIDGE_OTHER. A matching interface supplies its own name, icon
        // and bridge.
        d.hostBridgeID = (interfaceID == null ? BRIDGE_GLOBAL : BRIDGE_OTHER);
        d.label = rm.getString("statefulFilterAssign.global");
        if (interfaceID != null) {
            for (Interface i : interfaces) {
                if (i.id.equals(interfaceID)) {
                    d.label = i.name;
                    d.icon = i.icon;
                    d.hostBridgeID = i.hostBridgeID;
                    break;
                }
            }
        }
        
        if (interfaceID == null) { // we're building the GLOBAL section ...
            d.objectID = globalAllInterfaceAssignment.getObjectID();

            // This is the inheritance chain (for host or profile).
            if (globalInheritedAssignment.getObjectID().equals(INHERIT_OBJECT_ID)) {
                d.firstOptionText = rm.getString("statefulFilterAssign.none");

                if (isForHost()) {
                    d.firstOptionText = rm.format("statefulFilterAssign.inherited", new Object[]{rm.getString("statefulFilterAssign.none")});
                } else if (isForSecurityProfile()) {
                    d.firstOptionText = rm.format("statefulFilterAssign.inherited", new Object[]{rm.getString("statefulFilterAssign.none")});
                }
            } else {
                d.firstOptionText = rm.format("statefulFilterAssign.inherited", new Object[]{getStatefulFilterName(globalInheritedAssignment.getObjectID())});
            }
        } else { // we're building an INTERFACE section ...
            // On profile pages an interface inherits this profile's own global choice first, then
            // the global inherited from the chain or the system setting.
            AssignableCollectionModelBean.Assignment a = interfaceAssignment.get(interfaceID);
            d.objectID = a.getObjectID();
            d.firstOptionText = rm.format("statefulFilterAssign.inherited", new Object[]{rm.getString("statefulFilterAssign.none")});

            if (isForSecurityProfile()) {
                if (!globalAllInterfaceAssignment.getObjectID().equals(INHERIT_OBJECT_ID)) {
                    d.firstOptionText = rm.format("statefulFilterAssign.inherited", new Object[]{getStatefulFilterName(globalAllInterfaceAssignment.getObjectID())});
                } else if (!globalInheritedAssignment.getObjectID().equals(INHERIT_OBJECT_ID)) {
                    d.firstOptionText = rm.format("statefulFilterAssign.inherited", new Object[]{getStatefulFilterName(globalInheritedAssignment.getObjectID())});
                }
            } else if (isForHost()) {
                // On host pages the order is the interface's inherited profile row, then the
                // host's own global choice, then the inherited global. For example, with no
                // profile row and a host global of filter 3 named Web, the first option is
                // formatted with Web.
                String statefulFilterName = "";
                if (!interfaceInheritedAssignment.get(interfaceID).getObjectID().equals(INHERIT_OBJECT_ID)) {
                    statefulFilterName = getStatefulFilterName(interfaceInheritedAssignment.get(interfaceID).getObjectID());
                } else if (!globalAllInterfaceAssignment.getObjectID().equals(INHERIT_OBJECT_ID)) {
                    statefulFilterName = getStatefulFilterName(globalAllInterfaceAssignment.getObjectID());
                } else if (!globalInheritedAssignment.getObjectID().equals(INHERIT_OBJECT_ID)) {
                    statefulFilterName = getStatefulFilterName(globalInheritedAssignment.getObjectID());
                }

                if (statefulFilterName != "") {
                    d.firstOptionText = rm.format("statefulFilterAssign.inherited", new Object[]{statefulFilterName});
                }
            }
        }

        return d;
    }

    /**
     * Linear search of the loaded filters; returns an empty string when no loaded filter has the
     * given ID.
     */
    private String getStatefulFilterName(Integer i) {
        for (StatefulFilter sf : statefulFilters) {
            if (sf.getStatefulFilterID().equals(i)) {
                return sf.getName();
            }
        }
        return "";
    }

    /**
     * No recommended setting is auto-applied for this feature, and both recommendation names are
     * null.
     */
    @Override
    protected IHostSettingInfo getAutoApplyRecommendedSetting() {
        return null;
    }

    @Override
    public String getRecommendationObjectName() {
        return null;
    }

    @Override
    public String getRecommendationPluralObjectName() {
        return null;
    }

    /**
     * The page counts as licensed only when the network plugin's FW feature is licensed.
     */
    @Override
    public boolean isFeatureLicensed() {
        return ManagerGlobals.isLicensed(NetworkPluginConstants.FW, context);
    }
}

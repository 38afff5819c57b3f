/*
 * Base model bean for assignment lists where an object can be assigned to a whole host or security
 * profile, or only to chosen interfaces, interface types or interface IPs, and where each object
 * gets a checkbox control showing that state. Setup hooks load shared data into fields: the host's
 * interfaces, IPs and bridges, or the interface types across a security profile's inheritance
 * chain. extendSetupForControls then turns the current and inherited assignments into ID sets, and
 * setupControlsFor reads those sets for each row, so it must run first. The inner
 * HostAssignmentManager and SecurityProfileAssignmentManager convert between Assignment sets and
 * bridge rows, with subclasses supplying the queries and bridge objects.
 */
package com.dranotix.manager.webclient;

import com.dranotix.commoncore.util.CommaSeparatedStringBuilder;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.db.HostBridge;
import com.dranotix.manager.core.db.HostBridgePeer;
import com.dranotix.manager.core.db.HostInterface;
import com.dranotix.manager.core.db.HostInterfaceIP;
import com.dranotix.manager.core.db.HostInterfaceIPPeer;
import com.dranotix.manager.core.db.HostInterfacePeer;
import com.dranotix.manager.core.db.IAssignable;
import com.dranotix.manager.core.db.IHostBridge;
import com.dranotix.manager.core.db.IHostInterfaceBridge;
import com.dranotix.manager.core.db.IHostInterfaceIPBridge;
import com.dranotix.manager.core.db.IInterfaceTypeBridge;
import com.dranotix.manager.core.db.ISecurityProfileBridge;
import com.dranotix.manager.core.db.InterfaceType;
import com.dranotix.manager.core.db.InterfaceTypePeer;
import com.dranotix.manager.core.db.SecurityProfilePeer;
import com.dranotix.manager.core.util.SecurityProfileChainUtils;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.dranotix.ui1.encoding.EncodingUtilities;
import com.pelsavio.ds.platform.objects.PlatformAssetPaths;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jfree.util.ObjectUtilities;

public abstract class ComplexAssignableCollectionModelBean<T> extends AssignableCollectionModelBean<T>
{
    /**
     * Maps each host interface ID to its interface type ID; filled only by
     * extendSetupAssignableForHost.
     */
    protected Map<Integer,Integer> hostInterfaceToInterfaceType = null;
    protected List<HostInterface> hostInterfaces = null;
    protected List<HostBridge> hostBridges = null;
    protected List<HostInterfaceIP> hostInterfaceIPs = null;
    protected List<InterfaceType> interfaceTypes = null;
    /**
     * Object IDs with an assignment at any level, whether global or per interface; built in
     * extendSetupForControls and read by setupControlsFor.
     */
    protected Set<Integer> assignedObjectIDs = null;
    /**
     * Inherited object IDs kept after filtering in extendSetupForControls; used only to decide the
     * partial state.
     */
    protected Set<Integer> inheritedObjectIDs = null;
    /**
     * The subset of assignedObjectIDs whose assignment is global; only these make the checkbox
     * checked.
     */
    protected Set<Integer> globalAssignedObjectIDs = null;
    /**
     * Object IDs inherited through a global assignment; these render as checked, disabled and
     * carrying a tooltip.
     */
    protected Set<Integer> globalInheritedObjectIDs = null;

    //control formats use {0} for html id, {1} for checked, {2} for disabled, {3} for extra assign box icon attributes, {4} for the object ID, {5} for partial check icon, {6} for the assignment prefix, {7} for trailing content, {8} for the tooltip attribute
    static final String CONTROL_FORMAT=
        "<div style=\"white-space:nowrap;\">" +
        "<input id=\"{0}\" name=\"{0}\" type=\"checkbox\" {8} value=\"true\" {1} {2} onclick=\"complexAssignableCheckGlobal({6}, this, {4});\" />" +
        "<img id=\"{0}_p\" src=\"{5}\" style=\"display:none;vertical-align:middle\" onclick=\"complexAssignableOpenAssignBox({6}, event, this, {4}, false);\" />" +
        "<img id=\"{0}_i\" src=\"i_control/complex_assign.gif\" {3} onmouseover=\"this.src=''i_control/complex_assign_over.gif'';\" onmouseout=\"this.src=''i_control/complex_assign.gif'';\" onclick=\"complexAssignableOpenAssignBox({6}, event, this, {4}, true);\" />" +
        "{7}</div>";
    /**
     * Same placeholders as CONTROL_FORMAT, but the checkbox is hidden and the partial-check image
     * is shown, for objects assigned only at interface or IP level. The doubled single quotes are
     * MessageFormat escapes and come out as single quotes in the JavaScript.
     */
    static final String CONTROL_FORMAT_PARTIAL=
        "<div style=\"white-space:nowrap;\">" +
        "<input id=\"{0}\" name=\"{0}\" type=\"checkbox\" {8} value=\"true\" {1} {2} onclick=\"complexAssignableCheckGlobal({6}, this, {4});\" style=\"display:none\" />" +
        "<img id=\"{0}_p\" style=\"vertical-align:middle\" src=\"{5}\" onclick=\"complexAssignableOpenAssignBox({6}, event, this, {4}, false);\" />" +
        "<img id=\"{0}_i\" src=\"i_control/complex_assign.gif\" {3} style=\"vertical-align:middle\" onmouseover=\"this.src=''i_control/complex_assign_over.gif'';\" onmouseout=\"this.src=''i_control/complex_assign.gif'';\" onclick=\"complexAssignableOpenAssignBox({6}, event, this, {4}, true);\" />" +
        "{7}</div>";


    /**
     * Fallback without the assign-box images, used when there are no interfaces or interface types
     * to assign to. It leaves out {3} and {5}, so those arguments are ignored.
     */
    static final String SIMPLE_CONTROL_FORMAT=
        "<input id=\"{0}\" name=\"{0}\" type=\"checkbox\" {8} value=\"true\" {1} {2} onclick=\"complexAssignableCheckGlobal({6}, this, {4});\">"+
        "{7}";

    /**
     * Rebuilt for each setup in extendSetupForControls; may be swapped for the simple format
     * there.
     */
    protected MessageFormat controlFormat = null;
    protected MessageFormat controlFormatPartial = null;

    @Override
    public void formHiddenInputs( Map<String,String> map ){
        super.formHiddenInputs(map);
        // The hidden input is written whenever assigning, even for non-host beans, where nothing
        // gets appended to the builder.
        if (isAssigning()){
            CommaSeparatedStringBuilder inheritedAssignmentsCssb = new CommaSeparatedStringBuilder();
            if(isForHost()){
                // Inherited assignments are rewritten in host terms; those that are neither global
                // nor interface-level add nothing.
                for (Assignment a : getInheritedAssignments()){
                    if (a.isForGlobal()){
                        inheritedAssignmentsCssb.append(a.toString());
                    } else if (a.isForInterface()){
                        // An inherited interface-level assignment holds an interface type ID, so
                        // it is expanded to one entry per host interface of that type. For
                        // example, object 7 on type 3, with host interfaces 10 and 11 both of type
                        // 3, yields the entries (7,10) and (7,11).
                        for (HostInterface hi : hostInterfaces){
                            if (ObjectUtilities.equal(hi.getInterfaceTypeID(), a.getInterfaceID())){
                                inheritedAssignmentsCssb.append(new Assignment(a.getObjectID(), hi.getHostInterfaceID()).toString());
                            }
                        }

                    }
                }
            }
            map.put("a_inheritedAssignments", inheritedAssignmentsCssb.toString());
        }
    }

    @Override
    protected void extendSetupAssignableForHost(TNSession connection) throws SQLException {
        // Loads this host's interfaces first, because their IDs drive the IP query below.
        hostInterfaces = HostInterfacePeer.doSelect(new Criteria().where("HostID", getHostID()), connection);
        hostInterfaceToInterfaceType = new HashMap<Integer, Integer>(hostInterfaces.size());
        // The ID array feeds the IN clause that selects only the IPs belonging to this host's
        // interfaces.
        Integer ids[] = new Integer[hostInterfaces.size()];
        int i=0;
        for(HostInterface h : hostInterfaces){
            Integer id = h.getHostInterfaceID();
            ids[i++] = id;
            hostInterfaceToInterfaceType.put(id, h.getInterfaceTypeID());
        }
        hostInterfaceIPs = HostInterfaceIPPeer.doSelect(new Criteria().where("HostInterfaceID", Where.IN, Types.INTEGER, ids), connection);
        hostBridges = HostBridgePeer.doSelect(new Criteria().where("HostID", getHostID()), connection);

        Integer hostSecurityProfileID = getHostSecurityProfileID();
        // Interface types come from every profile in the host profile's inheritance chain. When
        // the host has no security profile, interfaceTypes keeps its earlier value.
        if (hostSecurityProfileID != null) {
            // For Interface Types
            LinkedList<Integer> profileChain = SecurityProfileChainUtils.getProfileInheritanceChain(hostSecurityProfileID, connection);
            interfaceTypes = InterfaceTypePeer.doSelect(new Criteria().where("SecurityProfileID", Where.IN, Types.INTEGER, profileChain.toArray()), connection);
        }

        // Summary fields are filled only after all lists are loaded; the interface summaries
        // receive the interface types loaded above.
        HostInterfacePeer.populateSummaryFields(hostInterfaces, interfaceTypes, connection);
        HostInterfaceIPPeer.populateSummaryFields(hostInterfaceIPs, connection);
        HostBridgePeer.populateSummaryFields(hostBridges, connection);
    }

    @Override
    protected void extendSetupAssignableForSecurityProfile(TNSession connection) throws SQLException {
        // For Interface Types
        LinkedList<Integer> profileChain = SecurityProfileChainUtils.getProfileInheritanceChain(getSecurityProfileID(), connection);
        // Collects the interface types defined anywhere in this profile's inheritance chain, so
        // inherited types can be assigned too.
        interfaceTypes = InterfaceTypePeer.doSelect(new Criteria().where("SecurityProfileID", Where.IN, Types.INTEGER, profileChain.toArray()), connection);
    }
    

    @Override
    protected void digestAssignments(
            Set<Assignment> newAssignments,
            Set<Integer> previousObjectsDisplayed,
            Set<Assignment> previousAssignments
        )
        throws ModelException {
        // Previous assignments are merged into the new set. For a host, the merged set is then
        // checked against the loaded interfaces and IPs, and a ModelException aborts the digest on
        // any mismatch.
        newAssignments.addAll(previousAssignments);
        if (isForHost()) validateComplexAssignmentsUseOfInterfaces(newAssignments);
    }

    @Override
    protected void extendSetupForControls(
            Set<Assignment> forAssignments,
            Set<Assignment> forInheritedAssignments,
            TNSession connection
        ) throws SQLException {

        // Formats are built with Locale.US so that the object IDs, which are passed as strings,
        // and the markup are never localized.
        controlFormat = new MessageFormat(CONTROL_FORMAT, Locale.US);
        controlFormatPartial = new MessageFormat(CONTROL_FORMAT_PARTIAL, Locale.US);

        Set<Integer> validInterfaceTypeIDs = new HashSet<Integer>();
        // For a host, inherited per-type assignments count only if the host has an interface of
        // that type; validInterfaceTypeIDs stays empty for a security profile.
        if (isForHost()){
            for (HostInterface i : hostInterfaces){
                Integer interfaceTypeID = i.getInterfaceTypeID();
                if (interfaceTypeID != null) validInterfaceTypeIDs.add(interfaceTypeID);
            }
        }

        assignedObjectIDs = new HashSet<Integer>(forAssignments.size());
        globalAssignedObjectIDs = new HashSet<Integer>(forAssignments.size());
        // Every assignment marks its object as assigned at some level; only global ones also mark
        // it as globally assigned.
        for (Assignment a : forAssignments){
            assignedObjectIDs.add(a.objectID);
            if (a.isForGlobal()) globalAssignedObjectIDs.add(a.objectID);
        }

        if (forInheritedAssignments != null){
            inheritedObjectIDs = new HashSet<Integer>(forInheritedAssignments.size());
            globalInheritedObjectIDs = new HashSet<Integer>(forInheritedAssignments.size());
            for (Assignment a : forInheritedAssignments){
                // An inherited assignment is kept if it is global, if it targets a type present on
                // the host, or, for a security profile, if the profile ID differs from the
                // assignment's object ID. globalInheritedObjectIDs still records every global one.
                if (a.isForGlobal()
                    || validInterfaceTypeIDs.contains(a.getInterfaceID())
                    || (isForSecurityProfile() && !getSecurityProfileID().equals(a.getObjectID()))
                )
                {
                    inheritedObjectIDs.add(a.objectID);
                }
                if (a.isForGlobal()) globalInheritedObjectIDs.add(a.objectID);
            }
        }
        
        boolean noInterfaces = false;
        if (isForHost()) noInterfaces = hostInterfaces.isEmpty();
        if (isForSecurityProfile()) noInterfaces = interfaceTypes.isEmpty();
        // Only controlFormat is replaced here, so controlFormatPartial keeps its icon markup.
        if (noInterfaces){
            //we're going to make do without the icons and just use plaintext
            controlFormat = new MessageFormat(SIMPLE_CONTROL_FORMAT, Locale.US);
        }
    }

    @Override
    protected void setupControlsFor(IAssignable assignable, Integer forObjectID, TNSession connection) {

        // A global inheritance forces the box to be checked and locked, because it cannot be
        // changed at this level.
        boolean inherited = globalInheritedObjectIDs.contains(forObjectID);
        boolean checked = globalAssignedObjectIDs.contains(forObjectID) || inherited;
        boolean disabled = !isEditable() || inherited;
        String id = "a_" + String.valueOf(forObjectID);

        boolean assignedAtAnyLevel = assignedObjectIDs.contains(forObjectID);
        boolean inheritedAtAnyLevel = inheritedObjectIDs.contains(forObjectID);

        // Partial means assigned or inherited somewhere without a global check. For example,
        // object 5 assigned only to interface 10 gives checked false and assignedAtAnyLevel true,
        // so partial is true and the state "2" is set.
        boolean partial = !checked && (assignedAtAnyLevel || inheritedAtAnyLevel);

        // The disabled variant of the partial icon is chosen below whenever the control is
        // disabled, so locked rows look distinct.
        String partialCheckPath=PlatformAssetPaths.ICONTROL_PARTIAL_CHECK.getEffectivePath();
        String partialCheckDisabled=PlatformAssetPaths.ICONTROL_PARTIAL_CHECK_DISABLED.getEffectivePath();
        
        String assignmentCheckboxTooltip="";

        // Only inherited objects get the tooltip. The policy name is
        // HTML-encoded because it goes inside the title attribute.
        if(inherited){
            // Name the policy the object's assignment comes from
            String policyName = EncodingUtilities.encodeHTML(policyNames.get(policyIdOfObect.get(forObjectID)));
            assignmentCheckboxTooltip="title=\""+PlatformResources.RULES_ASSIGNED_FROM_PARENT.format(locale, new Object[]{policyName})+"\"";
        }
        // Argument order must match placeholders {0} to {8}. The "'a'" value becomes a JavaScript
        // string literal in the onclick handlers, and "a_" plus the object ID gives the checkbox
        // id, from which the image ids _p and _i are derived.
        assignable.setControlCheck((partial ? controlFormatPartial : controlFormat).format(new Object[]{
            id,
            checked ? "checked=\"checked\"" : "",
            disabled ? "disabled=\"disabled\"" : "",
            "",
            String.valueOf(forObjectID),
            disabled? partialCheckDisabled : partialCheckPath,
            "'a'",
            "",
            assignmentCheckboxTooltip,
        }));
        // State code: "2" is partial, "1" is checked, "0" is unchecked.
        assignable.setControlChecked(partial ? "2" : (checked ? "1" : "0"));
    }

    
    
    public boolean hasInterfaces() {
        // A host counts its own interfaces; a security profile counts the interface types in its
        // chain; any other bean reports none.
        if (isForHost()) return hostInterfaces.size() > 0;
        if (isForSecurityProfile()) return interfaceTypes.size() > 0;
        return false;
    }

    //----------------------------------------------------
    //-------------------LOADING and SAVING---------------
    //----------------------------------------------------

    //--------------------------------------
    //-----------for HOST
    //--------------------------------------

    public abstract class HostAssignmentManager<X extends IHostBridge, Y extends IHostInterfaceBridge, Z extends IHostInterfaceIPBridge> {

        public HostAssignmentManager() {
        }

        /**
         * For the modules' managers, which name the bean they belong to (it is the enclosing
         * bean).
         */
        public HostAssignmentManager(ComplexAssignableCollectionModelBean<?> bean) {
        }

        /**
         * Builds one Assignment per host bridge (global), per interface bridge (object plus
         * interface) and per IP bridge (object, owning interface and IP). Looking up the owning
         * interface uses hostInterfaceIPs, so extendSetupAssignableForHost must have run first.
         */
        public Set<Assignment> load (Integer forHostID, TNSession connection) throws SQLException{

            // Object IDs
            Set<Assignment> set = new HashSet<Assignment>();
            List<X> bridges = loadBridges(forHostID, connection);
            for (X bridge : bridges) {
                Integer objectID = bridge.getObjectID();
                set.add(new Assignment(objectID));
            }

            // Interface IDs
            List<Y> interfaceBridges = loadInterfaceBridges(forHostID, connection);
            for (Y item : interfaceBridges) {
                set.add(new Assignment(item.getObjectID(), item.getHostInterfaceID()));
            }

            // IP IDs
            List<Z> interfaceIPBridges = loadInterfaceIPBridges(forHostID, connection);
            List<HostInterfaceIP> ips = hostInterfaceIPs;
            for (Z item : interfaceIPBridges) {
                Integer hostInterfaceID = null;
                // Scans all IPs of the host; if no IP matches, the interface ID stays null, and if
                // several match, the last one wins.
                for (HostInterfaceIP hostInterfaceIP : ips) {
                    if (hostInterfaceIP.getHostInterfaceIPID().equals(item.getHostInterfaceIPID())) {
                        hostInterfaceID = hostInterfaceIP.getHostInterfaceID();
                    }
                }
                // IP ID Assignment (Include for reference)
                set.add(new Assignment(item.getObjectID(), hostInterfaceID, item.getHostInterfaceIPID()));
            }
            return set;
        }

        /**
         * Saving is a full replace: all three bridge kinds for the host are deleted, then one
         * bridge is written per assignment.
         */
        public void save(Integer forHostID, Set<Assignment> set, TNSession connection) throws SQLException{

            deleteBridges(forHostID, connection);
            deleteInterfaceBridges(forHostID, connection);
            deleteInterfaceIPBridges(forHostID, connection);

            for (Assignment a : set) {
                // For Global ObjectID (All Interfaces)
                if (a.isForGlobal()) {
                    X b = newBridge();
                    b.setHostID(forHostID);
                    b.setObjectID(a.getObjectID());
                    b.save(connection);
                }
                // For Interface ID
                else if (a.isForInterface()) {
                    Y b = newInterfaceBridge();
                    b.setHostInterfaceID(a.getInterfaceID());
                    b.setObjectID(a.getObjectID());
                    b.save(connection);
                }
                // For IP ID
                else {
                    Z b = newInterfaceIPBridge();
                    b.setHostInterfaceIPID(a.getIpID());
                    b.setObjectID(a.getObjectID());
                    b.save(connection);
                }
            }
        }
        
        public abstract List<X> loadBridges (Integer forHostID, TNSession connection) throws SQLException;
        public abstract List<Y> loadInterfaceBridges (Integer forHostID, TNSession connection) throws SQLException;
        public abstract List<Z> loadInterfaceIPBridges (Integer forHostID, TNSession connection) throws SQLException;

        public abstract void deleteBridges(Integer forHostID, TNSession connection) throws SQLException;
        public abstract void deleteInterfaceBridges(Integer forHostID, TNSession connection) throws SQLException;
        public abstract void deleteInterfaceIPBridges(Integer forHostID, TNSession connection) throws SQLException;

        public abstract X newBridge();
        public abstract Y newInterfaceBridge();
        public abstract Z newInterfaceIPBridge();
    }






    public abstract class SecurityProfileAssignmentManager <X extends ISecurityProfileBridge, Y extends IInterfaceTypeBridge> {
        /**
         * Set once the interface type bridges are loaded, so that loadNonGlobal runs at most once
         * per manager instance.
         */
        private boolean nonGlobalLoaded = false;
        List<Y> interfaceTypeBridges = null;

        public SecurityProfileAssignmentManager() {
        }

        /** As HostAssignmentManager's: the bean is the enclosing one. */
        public SecurityProfileAssignmentManager(ComplexAssignableCollectionModelBean<?> bean) {
        }

        // Lazy load for Interface Type assignments
        private void loadNonGlobal(Integer forSecurityProfileID, TNSession connection) throws SQLException {
            // Reuses the bean's interface types when they are loaded for a profile. For a host
            // they are always re-queried from the given profile's chain, and with no profile the
            // list is empty.
            List<InterfaceType> ourInterfaceTypes = interfaceTypes;
            boolean isForHost = isForHost();
            if (isForHost || ourInterfaceTypes == null) {
                if (forSecurityProfileID != null) {
                    LinkedList<Integer> profileChain = SecurityProfileChainUtils.getProfileInheritanceChain(forSecurityProfileID, connection);
                    ourInterfaceTypes = InterfaceTypePeer.doSelect(new Criteria().where("SecurityProfileID", Where.IN, Types.INTEGER, profileChain.toArray()), connection);
                } else {
                    ourInterfaceTypes = new ArrayList<InterfaceType>();
                }
            }

            // Query and lazy load the Interface Type Assignments
            Integer[] interfaceTypeIDs = new Integer[ourInterfaceTypes.size()];
            int i = 0;
            for (InterfaceType interfaceType : ourInterfaceTypes) {
                interfaceTypeIDs[i++] = interfaceType.getInterfaceTypeID();
            }
            // Loads the bridges for all the type IDs in one call; the result is matched by bridge
            // ID in load.
            interfaceTypeBridges = loadInterfaceTypeBridges(interfaceTypeIDs, connection);
            nonGlobalLoaded = true;
        }

        /**
         * Gathers the bridges of every profile in the inheritance chain, so assignments inherited
         * from parent profiles appear alongside the profile's own.
         */
        public Set<Assignment> load(Integer forSecurityProfileID, TNSession connection) throws SQLException{
            Set<Assignment> set = new HashSet<Assignment>();
            List<X> bridges = new ArrayList<X>();
            LinkedList<Integer> profileChain = SecurityProfileChainUtils.getProfileInheritanceChain(forSecurityProfileID, connection);
            for (Integer securityProfileID : profileChain) {
                bridges.addAll(loadBridges(securityProfileID, connection));
            }
            for (X bridge : bridges) {
                Integer objectID = bridge.getObjectID();
                Integer spID = bridge.getSecurityProfileID();
                // Profile names are cached in policyNames so each profile is retrieved only once,
                // however many bridges it has; they later feed the inherited-assignment tooltip.
                if (!policyNames.containsKey(spID)) {
                    policyNames.put(spID, SecurityProfilePeer.retrieveByPK(bridge.getSecurityProfileID(), connection).getName());
                }
                // A bridge that covers all interface types becomes a global Assignment. Any other
                // bridge yields one Assignment per interface type bridge hanging off it.
                if (bridge.getAllInterfaceTypes()) {
                    set.add(new Assignment(objectID));
                    policyIdOfObect.put(objectID, spID);
                } else {
                    // Lazy loaded (for now maps to InterfaceType)
                    if (!nonGlobalLoaded) loadNonGlobal(forSecurityProfileID, connection);
                    for (Y interfaceTypeBridge: interfaceTypeBridges) {
                        if (bridge.getBridgeID().equals(interfaceTypeBridge.getSecurityProfileBridgeID())) {
                            set.add(new Assignment(objectID, interfaceTypeBridge.getInterfaceTypeID()));
                            // The profile recorded per object is overwritten by each later bridge
                            // for the same object, so the last bridge processed decides the
                            // tooltip.
                            policyIdOfObect.put(objectID, spID);
                        }
                    }
                }
            }
            return set;
        }

        /**
         * Bridges are rebuilt from the set after deleteBridges. Each object keeps at most one
         * parent bridge in objectIDToBridgeID, which its interface type rows point to.
         */
        public void save(Integer forSecurityProfileID, Set<Assignment> set, TNSession connection) throws SQLException{
            // First, remove all previous bridges
            deleteBridges(forSecurityProfileID, connection);

            // Save bridges again
            Map<Integer, Integer> objectIDToBridgeID = new HashMap<Integer, Integer>();
            for (Assignment a : set) {
                // For Global ObjectID (All Interface Types)
                if (a.isForGlobal()) {
                    X b = newBridge();
                    b.setSecurityProfileID(forSecurityProfileID);
                    b.setObjectID(a.getObjectID());
                    b.setAllInterfaceTypes(true);
                    b.save(connection);
                    objectIDToBridgeID.put(a.getObjectID(), b.getBridgeID());
                }
                // For Interface Type ID
                else {
                    // An interface type assignment reuses whatever bridge is already mapped for
                    // its object, creating a bridge with allInterfaceTypes false only when none
                    // exists yet.
                    Integer bridgeID = objectIDToBridgeID.get(a.getObjectID());
                    if (bridgeID == null) {
                        X b = newBridge();
                        b.setSecurityProfileID(forSecurityProfileID);
                        b.setObjectID(a.getObjectID());
                        b.setAllInterfaceTypes(false);
                        b.save(connection);
                        bridgeID = b.getBridgeID();
                        objectIDToBridgeID.put(a.getObjectID(), bridgeID);
                    }
                    Y b = newInterfaceBridge();
                    b.setSecurityProfileBridgeID(bridgeID);
                    b.setInterfaceTypeID(a.getInterfaceID());
                    b.save(connection);
                }
            }
 
        }

        public abstract List<X> loadBridges(Integer securityProfileID, TNSession connection) throws SQLException;
        public abstract List<Y> loadInterfaceTypeBridges(Integer[] interfaceTypeIDs, TNSession connection) throws SQLException;

        public abstract void deleteBridges(Integer forSecurityProfileID, TNSession connection) throws SQLException;

        public abstract X newBridge();
        public abstract Y newInterfaceBridge();
    }





    /**
     * Null until extendSetupAssignableForHost has run.
     */
    public List<HostInterface> getHostInterfaces() {
        return hostInterfaces;
    }

    public List<HostBridge> getHostBridges() {
        return hostBridges;
    }

    public List<HostInterfaceIP> getHostInterfaceIPs() {
        return hostInterfaceIPs;
    }

    public List<InterfaceType> getInterfaceTypes() {
        return interfaceTypes;
    }

    public boolean isAssignableIPs() {
        // Override and add in your Interface IP UI
        return false;
    }

    public HashMap<Integer, List<Integer>> getCSeriesChildMap(){
        // Override to supply a child map
        return null;
    }


    /**
     * Global assignments pass unchecked. IP assignments must name one of this host's IPs and
     * interface assignments one of its interfaces, or a ModelException is thrown.
     */
    protected void validateComplexAssignmentsUseOfInterfaces(Set<Assignment> assignments) throws ModelException {
        Set<Integer> validInterfaces = new HashSet<Integer>();
        for (HostInterface i: hostInterfaces ) validInterfaces.add(i.getHostInterfaceID());
        Set<Integer> validIPs = new HashSet<Integer>();
        for (HostInterfaceIP ip: hostInterfaceIPs) validIPs.add(ip.getHostInterfaceIPID());
        for (Assignment a: assignments) {
            // The IP check comes first, so an assignment that is for an IP is never tested against
            // the interface set.
            if (a.isForIP()) {
                if (!validIPs.contains(a.getIpID()))throw new ModelException("Assignment not for current host's IP");
            }
            else
                if (a.isForInterface() && !validInterfaces.contains(a.getInterfaceID()))throw new ModelException("Assignment not for current host's IP");
        }
    }
}

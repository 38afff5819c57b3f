package com.dranotix.manager.webclient;

import com.dranotix.manager.core.db.IAssignable;
import com.dranotix.manager.core.db.IHostBridge;
import com.dranotix.manager.core.db.ISecurityProfileBridge;
import com.dranotix.manager.core.db.SecurityProfilePeer;
import com.dranotix.manager.core.util.SecurityProfileChainUtils;
import com.dranotix.ui1.encoding.EncodingUtilities;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * A model bean of assignable items where the control is a simple checkbox.
 * 
 */
public abstract class SimpleAssignableCollectionModelBean<T> extends AssignableCollectionModelBean<T>
{
    /**
     * A simple policy assignment manager for assignments to hosts.
     *
     * @param <X> the bridge object type for host assignments
     */
    public abstract static class HostAssignmentManager<X extends IHostBridge>
    {
        /**
         * Load all the objects assigned to a host.
         *
         * @param forHostID
         * @param connection
         * @return a set of assigned objects
         * @throws java.sql.SQLException
         */
        public Set<Assignment> load(Integer forHostID, TNSession connection)
                throws SQLException
        {
            // Each bridge row becomes one Assignment holding only its object ID, and the order of
            // rows is not kept.
            Set<Assignment> set = new HashSet<Assignment>();

            List<X> bridges = loadBridges(forHostID, connection);

            for (IHostBridge bridge : bridges)
            {
                Integer objectID = bridge.getObjectID();

                set.add(new Assignment(objectID));
            }

            return set;
        }

        /**
         * Save the objects assigned to a host.
         *
         * @param forHostID
         * @param set
         * @param connection
         * @throws java.sql.SQLException
         */
        public void save(Integer forHostID, Set<Assignment> set, TNSession connection)
                throws SQLException
        {
            // Every existing bridge for the host is deleted before the new ones are written, so
            // the set replaces all assignments and an empty set clears them.
            deleteBridges(forHostID, connection);

            for (Assignment assignment : set)
            {
                X bridge = newBridge();

                bridge.setHostID(forHostID);
                bridge.setObjectID(assignment.getObjectID());
                bridge.save(connection);
            }
        }

        public abstract List<X> loadBridges(Integer forHostID, TNSession connection)
                throws SQLException;

        public abstract void deleteBridges(Integer forHostID, TNSession connection)
                throws SQLException;

        public abstract X newBridge();
    }

    /**
     * A simple policy assignment manager for assignments to security profiles.
     *
     * @param <X> the bridge object type for policy assignments
     */
    public abstract class SecurityProfileAssignmentManager<X extends ISecurityProfileBridge>
    {
        public SecurityProfileAssignmentManager()
        {
        }

        /**
         * For the modules' managers, which name the bean they belong to (it is the enclosing
         * bean).
         */
        public SecurityProfileAssignmentManager(SimpleAssignableCollectionModelBean<?> bean)
        {
        }

        /**
         * Load all the policies assigned to a security profile.
         * <P>
         * Note <b>all</b> assignments through security profile inheritance are loaded.
         *
         * @param leafSecurityProfileID
         * @param connection
         * @return a set of assigned policies
         * @throws java.sql.SQLException
         */
        public Set<Assignment> load(Integer leafSecurityProfileID, TNSession connection)
                throws SQLException
        {
            Set<Assignment> set = new HashSet<Assignment>();

            // Bridges are gathered from every profile in the inheritance chain, so assignments
            // made on ancestor profiles are loaded along with the leaf's own.
            List<Integer> profileChain = SecurityProfileChainUtils.getProfileInheritanceChain(leafSecurityProfileID, connection);
            List<X> bridges = new ArrayList<X>();

            for (Integer profileID : profileChain)
            {
                bridges.addAll(loadBridges(profileID, connection));
            }

            for (ISecurityProfileBridge bridge : bridges)
            {
                Integer spID  = bridge.getSecurityProfileID();
                
                // A profile name is looked up only the first time its ID is seen, and is then kept
                // in policyNames.
                if (!policyNames.containsKey(spID))
                {
                    // get the name from the profile the bridge belongs to
                    policyNames.put(spID, SecurityProfilePeer.retrieveByPK(bridge.getSecurityProfileID(), connection).getName());
                }
                
                Integer objectID = bridge.getObjectID();

                if (bridge.getAllInterfaceTypes())
                {
                    set.add(new Assignment(objectID));
                    // If the same object is assigned on several profiles in the chain, the profile
                    // seen last in chain order is the one recorded here.
                    policyIdOfObect.put(objectID, spID);
                }
                else
                {
                    // This loader handles only assignments that cover all interface types, so any
                    // other bridge aborts the whole load.
                    throw new SQLException("Invalid use of a single level loader");
                }
            }

            return set;
        }

        /**
         * Save the policies assigned to a security profile.
         *
         * @param forSecurityProfileID assigned the rules
         * @param set of assigned
         * @param connection to the database
         * @throws java.sql.SQLException for any database errors
         */
        public void save(Integer forSecurityProfileID, Set<Assignment> set, TNSession connection)
                throws SQLException
        {
            // Every assignment in the set is written against this one profile, including any that
            // load() picked up from ancestor profiles.
            deleteBridges(forSecurityProfileID, connection);

            for (Assignment assignment : set)
            {
                X bridge = newBridge();

                bridge.setSecurityProfileID(forSecurityProfileID);
                bridge.setObjectID(assignment.getObjectID());
                bridge.save(connection);
            }
        }

        public abstract List<X> loadBridges(Integer forSecurityProfileID, TNSession connection)
                throws SQLException;

        public abstract void deleteBridges(Integer forSecurityProfileID, TNSession connection)
                throws SQLException;

        public abstract X newBridge();
    }

    Set<Integer> globalAssignedObjectIDs = null;
    Set<Integer> globalInheritedObjectIDs = null;

    /**
     * Placeholders are {0} id and name, {1} checked attribute, {2} disabled attribute, {3} object
     * ID, {4} quoted tag, and {5} title attribute. The quotes in "'a'" come in as an argument, so
     * MessageFormat does not treat them as an escape.
     */
    final static String CONTROL_FORMAT = "<input id=\"{0}\" name=\"{0}\" type=\"checkbox\" {5} value=\"true\" {1} {2} "
        + "onclick=\"assignableUpdate({4}, this.checked, {3}, null, null);\">";
    private MessageFormat controlFormat = null;

    /**
     * Earlier assignments are carried over unchanged. Nothing from the displayed checkboxes is
     * merged in here.
     */
    @Override
    protected void digestAssignments(Set<Assignment> newAssignments, Set<Integer> previousObjectsDisplayed,
        Set<Assignment> previousAssignments)
    {
        // edit none
        newAssignments.addAll(previousAssignments);
    }

    @Override
    protected void extendSetupForControls(Set<Assignment> forAssignments,
            Set<Assignment> forInheritedAssignments, TNSession connection)
            throws SQLException
    {
        // Every argument passed to this format is already a string, so the fixed locale only keeps
        // the output the same everywhere.
        controlFormat = new MessageFormat(CONTROL_FORMAT, Locale.US);

        // Only global assignments decide whether a checkbox starts checked.
        globalAssignedObjectIDs = new HashSet<Integer>(forAssignments.size());

        for (Assignment assignment : forAssignments)
        {
            if (assignment.isForGlobal())
            {
                globalAssignedObjectIDs.add(assignment.objectID);
            }
        }

        if (forInheritedAssignments != null)
        {
            globalInheritedObjectIDs = new HashSet<Integer>(forInheritedAssignments.size());

            for (Assignment assignment : forInheritedAssignments)
            {
                if (assignment.isForGlobal())
                {
                    globalInheritedObjectIDs.add(assignment.objectID);
                }
            }
        }
    }

    @Override
    protected void setupControlsFor(IAssignable assignable, Integer forObjectID, TNSession connection)
    {
        // Relies on the ID sets built in extendSetupForControls, so that method must run before
        // this one.
        boolean inherited = globalInheritedObjectIDs.contains(forObjectID);

        // checked initially if assigned or inherited
        boolean checked = globalAssignedObjectIDs.contains(forObjectID) || inherited;
        // An inherited object is shown checked and locked, because it can only be changed on the
        // profile it comes from.
        boolean disabled = !isEditable() || inherited;

        // Object 42 gives "a_42", which is used for both the id and the name of the input.
        String id = "a_" + String.valueOf(forObjectID);
        String assignmentCheckboxTooltip = "";

        // The tooltip names the profile recorded for this object in policyIdOfObect. The name is
        // HTML-encoded before it goes inside the title attribute.
        if (inherited)
        {
            // generate text as html
            String policyName = EncodingUtilities.encodeHTML(
                    policyNames.get(policyIdOfObect.get(forObjectID)));

            // TODO make generic (this could be a rule or an event?)
            assignmentCheckboxTooltip = "title=\""
                    + PlatformResources.RULES_ASSIGNED_FROM_PARENT.format(locale, new Object[]{policyName}) + "\"";
        }

        assignable.setControlCheck(controlFormat.format(
                new Object[]
                {
                    id, checked ? "checked=\"true\"" : "", disabled ? "disabled=\"true\"" : "", String.valueOf(forObjectID), "'a'", assignmentCheckboxTooltip
                }));
        // Mirrors the checked state as "1" or "0".
        assignable.setControlChecked(checked ? "1" : "0");
    }
}

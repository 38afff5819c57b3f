/*
 * Handles a modal dialog that assigns a security profile to hosts, picked either as a
 * comma-separated ID list (type "ids") or as all non-hidden hosts of a host group, a null group
 * meaning hosts without a group. On a postback it checks that the user may view the chosen profile
 * and update the hosts, then reads the host IDs over one connection and closes it. It then runs
 * one SecurityProfileAssignToHostCommand per host before closing the dialog, poking the host
 * scheduler and refreshing alerts. Every request that passes the rights checks then builds a tree
 * of the profiles the user may view, which the page reads through the getters together with the
 * label and the preselected profile. getWidth gives the dialog width for a locale.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.util.IntegerUtilities;
import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.alerts.Alerts;
import com.dranotix.manager.core.command.SecurityProfileAssignToHostCommand;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostGroup;
import com.dranotix.manager.core.db.HostGroupPeer;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SecurityProfilePeer;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.core.util.SecurityProfileChainUtils;
import com.dranotix.manager.webclient.ModalBean;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.dranotix.ui1.TreeviewItem;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.WidthKey;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AssignSecurityProfileBean extends ModalBean {

    //d::descriptive fields (read only), loaded from data given...
    private String assign = "";
    private String ids = "";
    private Integer hostGroupID = 0;
    /**
     * Holds the posted profile on postback; the display phase replaces it with the first listed
     * host's profile in ids mode, or null in group mode.
     */
    private Integer securityProfileID = null;
    private String type = "";
    /**
     * Root of the profile tree shown in the dialog, built at the end of processRequest from the
     * filtered profile list.
     */
    private TreeviewItem securityProfileTreeRoot = null;
    /**
     * Created with the bean and handed to the tree builder along with the profile list.
     */
    private Map<Integer, TreeviewItem> securityProfileMap = new HashMap<Integer, TreeviewItem>();

    static public final int DIALOG_DEFAULT_HEIGHT = 350;
    /**
     * Width setting with a default of 500, resolved per locale by getWidth; the height is the
     * fixed constant above.
     */
    private static final WidthKey ASSIGN_SECURITY_PROFILE_SCREEN_WIDTH = new WidthKey(CoreNamespace.CNS, "dimensions.assignSecurityProfileScreen.width", 500);

    @Override
    public boolean processRequest() throws ModelException, AuthenticationException {
        //grab request, all data required to load a bean...
        hostGroupID = getParameterAsInteger("hostGroupID");
        ids = getParameterAsString("ids");
        type = getParameterAsString("type");
        securityProfileID = getParameterAsInteger("securityProfileID");

        //check if user can view an optional host group
        checkUserCanViewHostGroup(hostGroupID);

        //d::get data
        if (isPostback()) {
            TNConnection con = null;
            try {
                con = context.beginConnection();
                //check if user can view the new securityProfile
                if (!canViewSecurityProfile(securityProfileID)) {
                    setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
                    return true;
                }

                Where where = null;
                Criteria criteria = null;
                if ("ids".equals(type)) {
                    // For example "12,15" gives {12, 15}; the Where matches exactly those host
                    // IDs, and the same array goes to the rights check.
                    Integer[] idsa = IntegerUtilities.getIntegerArrayFromCommaDelimitedStringOfIDs(ids);
                    where = new Where("HostID", Where.IN, Types.INTEGER, idsa);

                    // check if user can update all hosts
                    if (!canWithHosts(Rights.QualifiedRight.HOST_UPDATE, idsa)) {
                        setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
                        return true;
                    }
                } else {
                    where = new Where("HostGroupID", hostGroupID);
                    // Without a group the equality Where is swapped for IS NULL, selecting the
                    // hosts that have no group.
                    if (hostGroupID == null) {
                        where = new Where("HostGroupID", Where.IS_NULL);
                    }

                    // check if user can update all hosts
                    if (!canWithHostGroup(Rights.QualifiedRight.HOST_UPDATE, hostGroupID)) {
                        setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
                        return true;
                    }
                }


                // Only HostID is populated and hidden hosts are left out; the IDs are all the
                // commands need.
                criteria = new Criteria().setWhere(where).addPropertyToPopulate("HostID");
                List<Host> hosts = HostPeer.doSelectNoHidden(criteria, con);
                // The connection is closed as soon as the IDs are read, so it is not held while
                // the commands run.
                context.close(con);

                // Each host gets its own one-element list and its own command, so hosts are
                // handled one at a time. An exception on one host stops the loop after the earlier
                // commands have run and skips closing the dialog.
                for (Host h : hosts) {
                    List<Integer> hostIDs = new ArrayList<Integer>();
                    hostIDs.add(h.getHostID());
                    SecurityProfileAssignToHostCommand command = new SecurityProfileAssignToHostCommand(securityProfileID, hostIDs, context);
                    command.execute();
                }

                onloadClose();
                // The scheduler and the alerts are poked only after every command has returned.
                pokeScheduler(JobScheduler.Type.HOST);

                //refresh alerts after the assignment
                Alerts.poke(context);
            } catch (Exception ex) {
                log.error("Error unable to perform operation: ", ex);
                setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_PERFORM.getString(locale));
            } finally {
                // The explicit close above runs only on the normal path; this guard lets early
                // returns and exceptions before it still reach a close, and skips the close when
                // isConnectionClear reports true.
                if (con != null && !con.isConnectionClear()) {
                    context.close(con);
                }
            }
        }

        // Runs after first loads and after postbacks, including failed ones, so the dialog is
        // drawn again with current data.
        TNConnection connection = null;
        try {
            connection = context.beginConnection();

            if ("ids".equals(type)) {
                Integer[] idsa = IntegerUtilities.getIntegerArrayFromCommaDelimitedStringOfIDs(ids);

                assign = rm.getString("assignSecurityProfile.multipleHosts");
                // With ids "12" the label is host 12's name and its profile is preselected; with
                // "12,15" the label is the multiple-hosts text and host 12's profile is still
                // preselected. An empty list keeps the generic label and the posted profile.
                if (idsa.length > 0) {
                    //check if user can view this host
                    checkUserCanViewHost(idsa[0]);

                    Host host = HostPeer.retrieveByPK(idsa[0], connection);
                    securityProfileID = host.getSecurityProfileID();
                    if (idsa.length == 1) {
                        assign = host.getName();
                    }
                }

            } else {
                // Group mode preselects nothing, whatever profile was posted.
                securityProfileID = null;

                if (hostGroupID == null) {
                    assign = rm.getString("assignSecurityProfile.allHostsInHosts");
                } else {
                    HostGroup hostGroup = HostGroupPeer.retrieveByPK(hostGroupID, connection);
                    assign = rm.getString("assignSecurityProfile.allHostsIn") + " " + hostGroup.getName();
                }
            }
            // Profiles are sorted by Name, and the restriction added below narrows them to those
            // the user may view, in line with the canViewSecurityProfile check made on postback.
            Criteria crit = new Criteria();
            crit.orderBy(SecurityProfile.getSchemaTableStatic().get("Name"), true);
            //add rights filter
            Security.appendToCriteriaSecurityProfileViewRestrictions(context, crit, "securityprofiles", "SecurityProfileID");

            List<SecurityProfile> securityProfiles = SecurityProfilePeer.doSelect(crit, connection);
            // The tree builder receives the map field, the filtered profiles and the locale, and
            // the root it returns is what the page renders.
            securityProfileTreeRoot = SecurityProfileChainUtils.getTreeview(securityProfileMap, securityProfiles, true, locale);
        } catch (SQLException ex) {
            // A database failure here shows the load error and returns, leaving the tree root
            // null.
            log.error("Error unable to load host groups: ", ex);
            setMessage(ScreenBean.Severity.ERROR, rm.getString("error.unableToLoadHostGroups"));
            return true;
        } finally {
            context.close(connection);
        }

        return true;

    }

    //methods for the jsp to pull data needed for display of information
    public String getAssign() {
        return assign;
    }

    public String getIds() {
        return ids;
    }

    public Integer getHostGroupID() {
        return hostGroupID;
    }

    public Integer getSecurityProfileID() {
        return securityProfileID;
    }

    public TreeviewItem getSecurityProfileTreeRoot() {
        return securityProfileTreeRoot;
    }

    public String getType() {
        return type;
    }

    /**
     * Static, so the width can be found without a bean instance, from the locale of the given
     * resource manager.
     */
    public static int getWidth(ResourceManager rm) {
        return ASSIGN_SECURITY_PROFILE_SCREEN_WIDTH.getWidth(rm.getLocale());
    }
}// end class

/*
 * Handles a modal dialog that assigns one relay list to a set of hosts, chosen either as an
 * explicit comma-separated ID list (type "ids") or as every non-hidden host of a host group, with
 * a null group meaning hosts without a group. On a postback it resolves the host IDs inside a
 * short transaction, commits it, and hands the whole ID list to a single
 * RelayListAssignToHostCommand. Every request that passes the rights checks then loads the dialog
 * label, the relay list to preselect and all relay lists sorted by name, which the page reads
 * through the getters. A failed rights check returns before that loading.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.util.IntegerUtilities;
import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.command.RelayListAssignToHostCommand;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostGroup;
import com.dranotix.manager.core.db.HostGroupPeer;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.RelayList;
import com.dranotix.manager.core.db.RelayListPeer;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.dranotix.manager.webclient.ModalBean;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class AssignRelayListBean extends ModalBean {

    //d::descriptive fields (read only), loaded from data given...
    private String assign = "";
    private String ids = "";
    private Integer hostGroupID = 0;
    /**
     * Holds the posted relay list on postback; the display phase replaces it with the first listed
     * host's relay list in ids mode, or null in group mode.
     */
    private Integer relayListID = null;
    private List<RelayList> relayLists = null;
    private String type = "";
    /**
     * Read from the request on every call, so a value set through the setter before processRequest
     * is replaced.
     */
    private boolean patternsOnlyUpdates = Boolean.FALSE;

    public static final int DIALOG_DEFAULT_WIDTH = 440;
    public static final int DIALOG_DEFAULT_HEIGHT = 170;

    @Override
    public boolean processRequest() throws ModelException, AuthenticationException {
        //grab request, all data required to load a bean...
        hostGroupID = getParameterAsInteger("hostGroupID");
        ids = getParameterAsString("ids");
        type = getParameterAsString("type");
        relayListID = getParameterAsInteger("relayListID");
        patternsOnlyUpdates = getParameterAsBoolean("patternsOnlyUpdates");

        //checking if user can view an optional hostGroup
        checkUserCanViewHostGroup(hostGroupID);

        //d::get data
        if (isPostback()) {
            TNTransaction t = null;
            try {
                // The transaction is opened before the rights checks, so on an early return or an
                // exception the finally block is what rolls it back.
                t = context.beginTransaction();
                relayListID = getParameterAsInteger("relayListID");
                Where where = null;
                Criteria criteria = null;
                if ("ids".equals(type)) {
                    // For example "3,4,10" gives {3, 4, 10}; the Where matches exactly those host
                    // IDs, and the same array is passed to the rights check.
                    Integer[] idsa = IntegerUtilities.getIntegerArrayFromCommaDelimitedStringOfIDs(ids);
                    where = new Where("HostID", Where.IN, Types.INTEGER, idsa);

                    // ensure that user can update all hosts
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

                    // ensure that user can update all hosts
                    if (!canWithHostGroup(Rights.QualifiedRight.HOST_UPDATE, hostGroupID)) {
                        setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
                        return true;
                    }
                }
                // Only HostID is populated, and hidden hosts are left out of the selection.
                criteria = new Criteria().setWhere(where).addPropertyToPopulate("HostID");
                List<Host> hosts = HostPeer.doSelectNoHidden(criteria, t);
                
                // Plain IDs are collected so the transaction can end before the command runs; the
                // command is given the context, not this transaction.
                List<Integer> hostIDs = new ArrayList<Integer>();
                for(Host host : hosts){
                    hostIDs.add(host.getHostID());
                }
                context.commit(t); // end the transaction
                // Clearing t after the commit means the finally rollback receives null instead of
                // the committed transaction.
                t = null;
                // One command covers every host at once; if it throws, the catch shows the generic
                // error and the dialog stays open, because onloadClose is skipped.
                RelayListAssignToHostCommand cmd = new RelayListAssignToHostCommand(relayListID, hostIDs, context);
                cmd.execute();

                onloadClose();
                // The scheduler is poked for host jobs only after the command has returned.
                pokeScheduler(JobScheduler.Type.HOST);
            } catch (Exception ex) {
                log.error("Error unable to perform operation: ", ex);
                setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_PERFORM.getString(locale));
            } finally {
                context.rollback(t);
            }

        }//end post back

        // Runs after first loads and after postbacks, including failed ones, so the dialog is
        // drawn again with current data.
        TNConnection con = null;
        try {
            con = context.beginConnection();

            if ("ids".equals(type)) {
                Integer[] idsa = IntegerUtilities.getIntegerArrayFromCommaDelimitedStringOfIDs(ids);

                assign = rm.getString("assignRelayList.multipleHosts");
                // With ids "7" the label is host 7's name and its relay list is preselected; with
                // "7,8" the label is the multiple-hosts text and host 7's relay list is still
                // preselected. An empty list keeps the generic label and the posted relay list.
                if (idsa.length > 0) {

                    //check to see if user can view this host
                    checkUserCanViewHost(idsa[0]);

                    Host host = HostPeer.retrieveByPK(idsa[0], con);
                    relayListID = host.getRelayListID();
                    if (idsa.length == 1) {
                        assign = host.getName();
                    }
                }

            } else {
                // Group mode preselects nothing, whatever relay list was posted.
                relayListID = null;

                if (hostGroupID == null) {
                    assign = rm.getString("assignRelayList.allHostsInHosts");
                } else {
                    HostGroup hostGroup = HostGroupPeer.retrieveByPK(hostGroupID, con);
                    assign = rm.getString("assignRelayList.allHostsIn") + " " + hostGroup.getName();
                }
            }
            Criteria crit = new Criteria();
            // Relay lists are sorted by Name with the sort flag true; the Criteria carries only
            // this ordering.
            crit.orderBy(RelayList.getSchemaTableStatic().get("Name"), true);

            relayLists = RelayListPeer.doSelect(crit, con);

        } catch (SQLException ex) {
            // A database failure here shows the load error and returns, leaving the relay list
            // collection null.
            log.error("Error unable to load host groups: ", ex);
            setMessage(ScreenBean.Severity.ERROR, rm.getString("error.unableToLoadHostGroups"));
            return true;
        } finally {
            context.close(con);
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

    public Integer getRelayListID() {
        return relayListID;
    }

    public List<RelayList> getRelayLists() {
        return relayLists;
    }

    public String getType() {
        return type;
    }

    public boolean isPatternsOnlyUpdates() {
        return patternsOnlyUpdates;
    }

    public void setPatternsOnlyUpdates(boolean patternsOnlyUpdates) {
        this.patternsOnlyUpdates = patternsOnlyUpdates;
    }
}

/*
 * Handles a modal dialog that sets the asset importance value on a set of hosts: either an
 * explicit comma-separated list of host IDs (type "ids") or every non-hidden host of a host group,
 * where a null group means hosts without a group. processRequest first applies the chosen value
 * when the request is a postback. On every request it then loads the label, the value to preselect
 * and the list of importance values, which the page reads back through the getters. Rights are
 * checked before anything is written, and a refused check returns before the display data is
 * loaded.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.util.IntegerUtilities;
import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostAssetImportance;
import com.dranotix.manager.core.db.HostAssetImportancePeer;
import com.dranotix.manager.core.db.HostGroup;
import com.dranotix.manager.core.db.HostGroupPeer;
import com.dranotix.manager.core.db.HostPeer;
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
import java.util.List;

public class AssignHostAssetImportanceBean extends ModalBean {

    //d::descriptive fields (read only), loaded from data given...
    private String assign = "";
    /**
     * Raw comma-separated host ID string, kept as posted and returned to the page by its getter.
     */
    private String ids = "";
    private Integer hostGroupID = 0;
    /**
     * Holds the value to assign on postback; after the display phase it holds the value to
     * preselect instead: the first host's current value in ids mode, or null in group mode.
     */
    private Integer hostAssetImportanceID = null;
    private List<HostAssetImportance> assetValues = null;
    private String type = "";

    static public final int DIALOG_DEFAULT_WIDTH = 400;
    static public final int DIALOG_DEFAULT_HEIGHT = 170;

    @Override
    public boolean processRequest() throws ModelException, AuthenticationException {
        //grab request, all data required to load a bean...
        hostGroupID = getParameterAsInteger("hostGroupID");
        ids = getParameterAsString("ids");
        type = getParameterAsString("type");
        hostAssetImportanceID = getParameterAsInteger("hostAssetImportanceID");

        // Runs on every request, before any write or load.
        checkUserCanViewHostGroup(hostGroupID);

        //d::get data
        if (isPostback()) {
            TNTransaction t = null;
            try {
                hostAssetImportanceID = getParameterAsInteger("hostAssetImportanceID");
                Where where = null;
                Criteria criteria = null;
                List<Host> hosts = null;
                if ("ids".equals(type)) {
                    // For example "5,9" gives {5, 9}, and the Where then matches exactly those
                    // host IDs; the update right is checked against the same array.
                    Integer[] idsa = IntegerUtilities.getIntegerArrayFromCommaDelimitedStringOfIDs(ids);
                    where = new Where("HostID", Where.IN, Types.INTEGER, idsa);
                    if (!canWithHosts(Rights.QualifiedRight.HOST_UPDATE, idsa)) {
                        setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
                        return true;
                    }

                } else {
                    where = new Where("HostGroupID", hostGroupID);
                    // The equality Where is replaced when no group is given, so hosts with no
                    // group are selected rather than rows compared to a null value.
                    if (hostGroupID == null) {
                        where = new Where("HostGroupID", Where.IS_NULL);
                    }

                    if (!canWithHostGroup(Rights.QualifiedRight.HOST_UPDATE, hostGroupID)) {
                        setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
                        return true;
                    }
                }

                // The select runs on a read connection that is closed before any write, so the
                // updates below each run in their own transaction.
                TNConnection c = null;
                try {
                    c = context.beginConnection();
                    criteria = new Criteria().setWhere(where).addPropertyToPopulate("HostID");
                    // Only HostID is populated and hidden hosts are left out, so each host is
                    // reloaded in full before it is changed.
                    hosts = HostPeer.doSelectNoHidden(criteria, c);
                } finally {
                    context.close(c);
                }
                // Each host is saved in a separate transaction, so a failure part way leaves the
                // hosts already committed updated; the exception then goes to the outer catch,
                // which skips closing the dialog.
                for (Host h : hosts) {
                    try {
                        t = context.beginTransaction();
                        Host host = HostPeer.retrieveByPK(h.getHostID(), t);
                        host.setHostAssetImportanceID(hostAssetImportanceID);
                        // The audit entry goes through the same transaction t as the save and the
                        // commit.
                        host.auditAssignedHostAssetImportance(t);
                        host.save(t);
                        context.commit(t);
                    } finally {
                        // If the save or the commit throws, this undoes the current host's work
                        // before the exception leaves the loop.
                        context.rollback(t);
                    }
                }


                // Reached only after every host was saved: the page is told to close the dialog
                // and the scheduler is poked for host jobs.
                onloadClose();
                pokeScheduler(JobScheduler.Type.HOST);
            } catch (Exception ex) {
                log.error("Error unable to perform operation: ", ex);
                setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_PERFORM.getString(locale));
            }

        }

        // Runs after first loads and after postbacks, including failed ones, so the dialog can be
        // drawn again with fresh data.
        TNConnection c = null;
        try {
            c = context.beginConnection();

            if ("ids".equals(type)) {
                Integer[] idsa = IntegerUtilities.getIntegerArrayFromCommaDelimitedStringOfIDs(ids);

                assign = rm.getString("assignHostAssetImportance.multipleHosts");
                // With ids "5,9" the label stays the multiple-hosts text and host 5's current
                // value is preselected; with "5" alone the label becomes host 5's name. An empty
                // list keeps the generic label and the posted value.
                if (idsa.length > 0) {
                    checkUserCanViewHost(idsa[0]);

                    Host host = HostPeer.retrieveByPK(idsa[0], c);
                    hostAssetImportanceID = host.getHostAssetImportanceID();
                    if (idsa.length == 1) {
                        assign = host.getName();
                    }
                }

            } else {
                // Group mode preselects nothing, whatever value was posted.
                hostAssetImportanceID = null;

                if (hostGroupID == null) {
                    assign = rm.getString("assignHostAssetImportance.allHostsInHosts");
                } else {
                    HostGroup hostGroup = HostGroupPeer.retrieveByPK(hostGroupID, c);
                    assign = rm.getString("assignHostAssetImportance.allHostsIn") + " " + hostGroup.getName();
                }
            }
            Criteria crit = new Criteria();
            // Importance values are ordered on the Rank column with the sort flag false.
            crit.orderBy(HostAssetImportance.getSchemaTableStatic().get("Rank"), false);

            assetValues = HostAssetImportancePeer.doSelect(crit, c);

        } catch (SQLException ex) {
            // A database failure here shows the load error; the method returns true on every path.
            log.error("Error unable to load host groups: ", ex);
            setMessage(ScreenBean.Severity.ERROR, rm.getString("error.unableToLoadHostGroups"));
            return true;
        } finally {
            context.close(c);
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

    public Integer getHostAssetImportanceID() {
        return hostAssetImportanceID;
    }

    public List<HostAssetImportance> getAssetValues() {
        return assetValues;
    }

    public String getType() {
        return type;
    }
}

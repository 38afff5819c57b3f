/*
 * Lets a user with the directory-management right either delete a chosen host or replace another
 * host that has no activated agent with it. The replacement deletes the target host and gives the
 * chosen host the target's group and name. processRequest reads the request parameters into the
 * fields. On an EXECUTE postback it runs the chosen change in one transaction, then rebuilds both
 * host lists for the selected group tree. The getters, option builders and canExecute read those
 * fields, so they reflect a request only after processRequest has run.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostGroupPeer;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.util.DirectoryUtilities;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.dranotix.ui1.encoding.EncodingUtilities;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.manager.core.messaging.ManagerMessages;

import java.util.ArrayList;
import java.util.List;

public class DirectoryCleanupBean extends ScreenBean {

    /**
     * Selected operation, CHOICE_DELETE or CHOICE_RENAME; processRequest replaces it from the
     * request and falls back to CHOICE_DELETE when the parameter is missing.
     */
    private Integer choice = 0;
    /**
     * A value of 0 means no host is selected, matching the value of the placeholder option in the
     * selectors.
     */
    private Integer oldHostID = 0;
    private Integer newHostID = 0;
    private Integer hostGroupID = 0;

    /**
     * Hosts offered in the first selector: those in the group tree whose directory sync state is
     * 2, rebuilt on every processRequest.
     */
    private List<Host> oldHostList = new ArrayList<Host>();
    /**
     * Hosts offered as the rename target: hosts in the tree that are not in oldHostList and have
     * no activated agent.
     */
    private List<Host> newHostList = new ArrayList<Host>();
    
    public static final int CHOICE_DELETE = 0;
    public static final int CHOICE_RENAME = 1;

    public static final int DIALOG_DEFAULT_WIDTH = 460;
    public static final int DIALOG_DEFAULT_HEIGHT = 335;

    public DirectoryCleanupBean()
    {
    }

    @Override
    public boolean processRequest() throws ModelException {

        // Without the right the screen only shows an error and loads no hosts, so both selectors
        // contain just the placeholder.
        if (!can(Rights.Right.MANAGE_DIRECTORIES)) {
            setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
            return true;
        }

        // Each missing parameter gets a default so later code can unbox and compare without null
        // checks.
        choice = getParameterAsInteger("choice");
        if (choice == null) {
            choice = CHOICE_DELETE;
        }

        oldHostID = getParameterAsInteger("oldHostID");
        if (oldHostID == null) {
            oldHostID = 0;
        }

        newHostID = getParameterAsInteger("newHostID");
        if (newHostID == null) {
            newHostID = 0;
        }

        hostGroupID = getParameterAsInteger("hostGroupID");
        if (hostGroupID == null) {
            hostGroupID = 0;
        }

        if (isPostback()) {
            if (isCommand("EXECUTE")) {
                TNTransaction connection = null;
                // Set only when a rename actually ran, which adds an extra broadcast after the
                // commit.
                boolean hostname_changed = false;
                try{
                    connection = context.beginTransaction();

                    // A choice other than the two constants matches no case, so the transaction
                    // commits with no changes and the IDs are still reset.
                    switch (choice) {
                        case CHOICE_DELETE:
                            {
                                // Delete existing agent host
                                Host oldHost = HostPeer.retrieveByPK(oldHostID, connection);
                                // An ID with no matching host, such as 0 from the placeholder, is
                                // skipped without any message.
                                if (oldHost != null)
                                {
                                    Integer oldGroupID = oldHost.getHostGroupID();

                                    // User permissions are verified at beginning of processRequest()
                                    oldHost.auditDeleted(connection);
                                    oldHost.deleteWithoutConstraints(connection);

                                    ArrayList<Integer> list = new ArrayList<Integer>();
                                    list.add(oldGroupID);
                                    // Passes only the host's former group, so removeEmptyGroups
                                    // can drop that group if this deletion left it empty.
                                    DirectoryUtilities.removeEmptyGroups(connection, list);
                                }
                            }
                            break;
                        case CHOICE_RENAME:
                            {
                                // Delete existing agentless host
                                // Move and rename the old agent host
                                // Reset some fields of the old host
                                Host oldHost = HostPeer.retrieveByPK(oldHostID, connection);
                                Host newHost = HostPeer.retrieveByPK(newHostID, connection);
                                // Both hosts must exist; otherwise nothing changes, but the commit
                                // and broadcast still happen.
                                if (oldHost != null && newHost != null)
                                {
                                    hostname_changed = true;
                                
                                    // The group ID and name are read before newHost is deleted on
                                    // the next lines.
                                    Integer oldGroupID = oldHost.getHostGroupID();
                                    Integer id = newHost.getHostGroupID();
                                    String name = newHost.getName();

                                    // With its sync state reset to 0, oldHost no longer qualifies
                                    // for oldHostList when the lists are rebuilt below.
                                    newHost.deleteWithoutConstraints(connection);
                                    oldHost.setHostGroupID(id);
                                    oldHost.setHostname(name);
                                    oldHost.setDirectorySyncState(0);
                                    oldHost.save(connection);
                                    oldHost.auditUpdated(connection);

                                    ArrayList<Integer> list = new ArrayList<Integer>();
                                    list.add(oldGroupID);
                                    DirectoryUtilities.removeEmptyGroups(connection, list);
                                }
                            }
                            break;
                    }

                    context.commit(connection);
                    if (hostname_changed)
                    {
                        ManagerMessages.broadcast(ManagerMessages.Type.NOTIFY_SECURITY_OR_STRUCTURAL_CHANGE, context);
                    }

                    // Reset only after a successful commit, so the rebuilt selectors return to the
                    // placeholder and canExecute returns false; on failure the user's selection is
                    // kept.
                    oldHostID = 0;
                    newHostID = 0;
                    ManagerMessages.broadcast(ManagerMessages.Type.NOTIFY_SECURITY_OR_STRUCTURAL_CHANGE, context);
                } catch (Exception ex) {
                    log.error("Error unable to perform operation: ", ex);
                    setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_PERFORM.getString(locale));
                } finally {
                    // Runs on every path, including when an exception is thrown between
                    // beginTransaction and commit.
                    context.rollback(connection);
                }
            }
        }

        TNConnection connection = null;
        try
        {
            connection = context.beginConnection();

            // hostGroupID defaults to 0 and is passed as is, so the lists hold whatever hosts
            // belong to the IDs returned for it.
            Integer[] ids = HostGroupPeer.getIDsForGroupAndSubGroupsOf(hostGroupID, connection);
            newHostList = new ArrayList<Host>();
            oldHostList = new ArrayList<Host>();

            Criteria hostCrit = new Criteria(new Where("hosts", "HostGroupID", Where.IN, Types.INTEGER, ids));
            List<Host> hostList = HostPeer.doSelectNoHidden(hostCrit, connection);
            for (Host host : hostList) {
                // A host with sync state 2 goes only to oldHostList, even if it has an activated
                // agent; because of the else-branch, no host is in both lists.
                if (host.getDirectorySyncState() == 2)
                {
                    oldHostList.add(host);
                }
                else if (!host.isAgentActivated())
                {
                    // only include hosts that are not agents
                    newHostList.add(host);
                }
            }
        }
        catch (Exception ex)
        {
            // Loading errors abort the screen, unlike execution errors above, which are only shown
            // as a message.
            throw new ModelException("Error loading data", ex);
        }
        finally
        {
            context.close(connection);
        }
        return true;
    }

    public Integer getHostGroupID()
    {
        return this.hostGroupID;
    }

    public Integer getChoice()
    {
        return this.choice;
    }

    public String getOldHostSelectOptions()
    {
        StringBuilder html = new StringBuilder();
        
        // The placeholder option has value 0 and is selected when nothing is chosen; with
        // oldHostID 12, host 12's option is selected instead.
        html.append("<option value=\"0\" "
                + ((oldHostID.equals(0))? "selected=\"true\"" : "") + ">"
                + rm.getString("directoryCleanup.selectHost") + "</option>");
        
        for (Host host : oldHostList) {
            // Host names are HTML-encoded because they are written directly into the option
            // markup.
            html.append("<option value=\"" + String.valueOf(host.getHostID())
                    + "\" " + ((oldHostID.equals(host.getHostID()))? "selected=\"true\"" : "")
                    + ">" + EncodingUtilities.encodeHTML(host.getName()) + "</option>");
        }

        return html.toString();
    }
    
    /**
     * Same markup as getOldHostSelectOptions, built from newHostList and newHostID.
     */
    public String getNewHostSelectOptions()
    {
        StringBuilder html = new StringBuilder();
        
        html.append("<option value=\"0\" "
                + ((newHostID.equals(0))? "selected=\"true\"" : "") + ">"
                + rm.getString("directoryCleanup.selectHost") + "</option>");
        
        for (Host host : newHostList) {
            html.append("<option value=\"" + String.valueOf(host.getHostID())
                    + "\" " + ((newHostID.equals(host.getHostID()))? "selected=\"true\"" : "")
                    + ">" + EncodingUtilities.encodeHTML(host.getName()) + "</option>");
        }

        return html.toString();
    }

    /**
     * Example: choice 0 with oldHostID 12 and newHostID 0 returns true; choice 1 with the same IDs
     * returns false until a target is selected.
     */
    public boolean canExecute()
    {
        if (oldHostID == 0)
        {
            // no choice selected
            return false;
        } 
        if (choice == CHOICE_DELETE)
        {
            // all we need is oldHostID in this case
            return true;
        }
        if (newHostID == 0)
        {
            // no choice selected
            return false;
        }
        return true;
    }
}

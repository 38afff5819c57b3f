/*
 * Detaches a host group tree from its directory in one of three ways. It can delete the groups and
 * mark their hosts for termination, keep the structure but clear every directory field, or move
 * all hosts into the top group and delete its subgroups. processRequest checks the right and the
 * group, then on postback runs the chosen static operation inside one transaction. After the
 * commit it tells the opener page to show hosts, refresh its menu and close the dialog. The three
 * operations work on any session passed in and leave committing to the caller.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.db.Directory;
import com.dranotix.manager.core.db.DirectoryPeer;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostGroup;
import com.dranotix.manager.core.db.HostGroupPeer;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.ScheduledTask;
import com.dranotix.manager.core.db.ScheduledTaskPeer;
import com.dranotix.manager.webclient.ModalBean;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.WidthKey;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.manager.core.messaging.ManagerMessages;

import java.util.ArrayList;
import java.util.List;

public class DirectoryConversionBean extends ModalBean {

    public static final int DIALOG_DEFAULT_HEIGHT = 155;
    /**
     * The values start at 1, so a choice of 0 matches no case and the postback commits without
     * changes.
     */
    public static final int CHOICE_DELETE = 1;
    public static final int CHOICE_CONVERT = 2;
    public static final int CHOICE_FLATTEN = 3;

    private Integer hostGroupID = 0;
    private Integer choice = 0;

    /**
     * Dialog width looked up per locale, with 450 given as its default.
     */
    private static final WidthKey DIRECTORY_CONVERSION_SCREEN_WIDTH = new WidthKey(CoreNamespace.CNS,
            "dimensions.screen.directoryConversion.width", 450);

    public DirectoryConversionBean() {
        
    }

    @Override
    public boolean processRequest() throws ModelException, AuthenticationException {

        if (!can(Rights.Right.MANAGE_DIRECTORIES)) {
            setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
            return true;
        }

        hostGroupID = getParameterAsInteger("hostGroupID");
        // This check runs before any postback work, so every operation below acts on a group that
        // has already gone through checkUserCanViewHostGroup.
        checkUserCanViewHostGroup(hostGroupID);

        choice = getParameterAsInteger("choice");

        if (isPostback()) {
            TNTransaction connection = null;
            try {
                connection = context.beginTransaction();

                switch (choice) {
                    case CHOICE_DELETE:
                        deleteDirectory(connection, hostGroupID);
                        break;
                    case CHOICE_CONVERT:
                        convertDirectory(connection, hostGroupID);
                        break;
                    case CHOICE_FLATTEN:
                        flattenDirectory(connection, hostGroupID);
                        break;
                }

                context.commit(connection);
                // These onload actions are queued only after a successful commit; on failure the
                // dialog stays open with the error message.
                onloadCustomForModal("getModalOpener().doGoToHosts();");
                onloadRefreshOpenerMenu();
                onloadClose();
                ManagerMessages.broadcast(ManagerMessages.Type.NOTIFY_SECURITY_OR_STRUCTURAL_CHANGE, context);
                return true;
            } catch (Exception ex) {
                log.error("Error unable to perform operation: ", ex);
                setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_PERFORM.getString(locale));
            } finally {
                // Runs on every path, so changes from a failed operation are never committed.
                context.rollback(connection);
            }
        }
        return true;
    }

    public Integer getHostGroupID()
    {
        return this.hostGroupID;
    }

    /**
     * Removes the whole tree rooted at hostGroupID. Hosts are marked for termination and audited
     * rather than deleted here; then the groups and the directory rows attached to the top group
     * are deleted.
     */
    public static void deleteDirectory(TNSession connection, Integer hostGroupID) throws Exception
    {
        Integer[] ids = HostGroupPeer.getIDsForGroupAndSubGroupsOf(hostGroupID, connection);

        Criteria hostCrit = new Criteria(new Where("hosts", "HostGroupID", Where.IN, Types.INTEGER, ids));
        List<Host> hosts = HostPeer.doSelectNoHidden(hostCrit, connection);
        HostPeer.doMarkHostsForTermination(hosts, connection);
        HostPeer.doAuditDeleted(hosts, connection);
        List<HostGroup> hostGroups = new ArrayList<HostGroup>();
        // Groups are collected from the last ID to the first, all audited first, then deleted in
        // that same order.
        for (int i = ids.length - 1; i >= 0; --i)
        {
            hostGroups.add(HostGroupPeer.retrieveByPK(ids[i], connection));
        }
        for (HostGroup hostGroup : hostGroups) {
            hostGroup.auditDeleted(connection);
        }
        for (HostGroup hostGroup : hostGroups) {
            hostGroup.deleteWithoutConstraints(connection);
        }
        // Only directories keyed to the top group are removed; subgroup IDs are not queried.
        Criteria dirCrit = new Criteria(new Where("HostGroupID", hostGroupID));
        List<Directory> dirList = DirectoryPeer.doSelect(dirCrit, connection);
        for (Directory dir : dirList) {
            dir.auditDeleted(connection);
            dir.delete(connection);
        }
    }
    
    /**
     * Keeps every host and group but detaches them from the directory. It clears each host's DN,
     * unique ID and sync state, sets directory ID 0 on each group in the tree, and deletes the top
     * group's scheduled tasks and directory rows.
     */
    public static void convertDirectory(TNSession connection, Integer hostGroupID) throws Exception
    {
        Integer[] ids = HostGroupPeer.getIDsForGroupAndSubGroupsOf(hostGroupID, connection);

        Criteria hostCrit = new Criteria(new Where("hosts", "HostGroupID", Where.IN, Types.INTEGER, ids));
        List<Host> hostList = HostPeer.doSelectNoHidden(hostCrit, connection);
        for (Host host : hostList) {
            // auditUpdated is called before the fields change, and save follows; the groups below
            // use the same order.
            host.auditUpdated(connection);
            host.setDirectoryDN("");
            host.setDirectoryUniqueID("");
            host.setDirectorySyncState(0);
            host.save(connection);
        }
        for (int i = ids.length - 1; i >= 0; --i)
        {
            HostGroup subGroup = HostGroupPeer.retrieveByPK(ids[i], connection);
            subGroup.auditUpdated(connection);
            subGroup.setDirectoryID(0);
            subGroup.save(connection);
        }
        Criteria taskCrit = new Criteria(new Where("HostGroupID", hostGroupID));
        List<ScheduledTask> taskList = ScheduledTaskPeer.doSelect(taskCrit, connection);
        for (ScheduledTask task : taskList) {
            task.auditDeleted(connection);
            task.delete(connection);
        }
        Criteria dirCrit = new Criteria(new Where("HostGroupID", hostGroupID));
        List<Directory> dirList = DirectoryPeer.doSelect(dirCrit, connection);
        for (Directory dir : dirList) {
            dir.auditDeleted(connection);
            dir.delete(connection);
        }
    }
    
    /**
     * Collapses the tree into its top group. Example: for top group 5 with subgroups 7 and 9,
     * hosts in 5, 7 and 9 end up in group 5 with directory fields cleared, groups 7 and 9 are
     * deleted, and group 5 remains with directory ID 0.
     */
    public static void flattenDirectory(TNSession connection, Integer hostGroupID) throws Exception
    {
        Integer[] ids = HostGroupPeer.getIDsForGroupAndSubGroupsOf(hostGroupID, connection);

        Criteria hostCrit = new Criteria(new Where("hosts", "HostGroupID", Where.IN, Types.INTEGER, ids));
        List<Host> hostList = HostPeer.doSelectNoHidden(hostCrit, connection);
        for (Host host : hostList) {
            host.auditUpdated(connection);
            host.setDirectoryDN("");
            host.setDirectoryUniqueID("");
            host.setDirectorySyncState(0);
            // The selected hosts are moved into the top group before any subgroup is deleted.
            host.setHostGroupID(hostGroupID);
            host.save(connection);
        }
        List<HostGroup> hostGroups = new ArrayList<HostGroup>();
        for (int i = ids.length - 1; i >= 0; --i)
        {
            // do not add the top group to the list
            if (!ids[i].equals(hostGroupID))
            {
                hostGroups.add(HostGroupPeer.retrieveByPK(ids[i], connection));
            }
        }
        for (HostGroup hostGroup : hostGroups) {
            hostGroup.auditDeleted(connection);
        }
        for (HostGroup hostGroup : hostGroups) {
            hostGroup.deleteWithoutConstraints(connection);
        }
        // The top group is kept and only detached from the directory, unlike in deleteDirectory.
        HostGroup topGroup = HostGroupPeer.retrieveByPK(hostGroupID, connection);
        topGroup.auditUpdated(connection);
        topGroup.setDirectoryID(0);
        topGroup.save(connection);
        
        Criteria taskCrit = new Criteria(new Where("HostGroupID", hostGroupID));
        List<ScheduledTask> taskList = ScheduledTaskPeer.doSelect(taskCrit, connection);
        for (ScheduledTask task : taskList) {
            task.auditDeleted(connection);
            task.delete(connection);
        }
        Criteria dirCrit = new Criteria(new Where("HostGroupID", hostGroupID));
        List<Directory> dirList = DirectoryPeer.doSelect(dirCrit, connection);
        for (Directory dir : dirList) {
            dir.auditDeleted(connection);
            dir.delete(connection);
        }
    }
    
    /**
     * Returns the dialog width for the locale of the given resource manager.
     */
    public static int getWidth(ResourceManager rm)
    {
        return DIRECTORY_CONVERSION_SCREEN_WIDTH.getWidth(rm.getLocale());
    }

}

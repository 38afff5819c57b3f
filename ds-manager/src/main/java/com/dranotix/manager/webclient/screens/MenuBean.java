/*
 * Backs the host-group tree menu of a manager web screen. Each request first decodes the selected
 * menu item into a host group ID. It then runs at most one named command: deleting or
 * synchronizing a group, directory, virtual, cloud provider, Amazon account or connector, or
 * toggling empty-group visibility. Finally it rebuilds the menu tree. The command step and the
 * rebuild share state through fields: menuSelected and selectedGroupID from the postback decide
 * which command applies, and a command can change the groups the rebuild sees, so a deleted
 * selection falls back to the root. The view then reads the tree, the encoded selection, the
 * per-group rights maps and any onload script through the getters.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.util.ExceptionUtilities;
import com.dranotix.commoncore.util.ScriptingUtilities;
import com.dranotix.commoncore.util.StringUtilities;
import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.command.AmazonAccountDeleteCommand;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.command.AwsConnectorManualSyncCommand;
import com.dranotix.manager.core.command.CloudProviderDeleteCommand;
import com.dranotix.manager.core.command.ConnectorDeleteCommand;
import com.dranotix.manager.core.command.HostGroupDeleteCommand;
import com.dranotix.manager.core.db.Directory;
import com.dranotix.manager.core.db.DirectoryPeer;
import com.dranotix.manager.core.db.HostGroup;
import com.dranotix.manager.core.db.HostGroupPeer;
import com.dranotix.manager.core.db.SmartFolderPeer;
import com.dranotix.manager.core.db.SystemEvent;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.db.Virtual;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.core.general.ExternalHostAndGroupType;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.DirectorySynchronizeJob;
import com.dranotix.manager.core.util.HostGroupUtilities;
import com.dranotix.manager.core.util.MenuFactory;
import com.dranotix.manager.core.virtual.NSXSync;
import com.dranotix.manager.core.virtual.VirtualSync;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.exceptions.ObjectNotFoundSQLException;
import com.dranotix.ui1.TreeviewItem;
import com.dranotix.ui1.encoding.EncodingUtilities;
import com.pelsavio.ds.connector.common.ConnectorException;
import com.pelsavio.ds.connector.common.ConnectorManager;
import com.pelsavio.ds.connector.common.ConnectorProviderType;
import com.pelsavio.ds.connector.common.job.IConnectorJob;
import com.pelsavio.ds.connector.common.job.JobStatus;
import com.pelsavio.ds.dstelemetry.DSTelemetry;
import com.pelsavio.ds.platform.objects.AdminSettingKey;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.ds.platform.objects.ui.MenuLevel;
import com.pelsavio.manager.core.cloud.CloudSync;
import com.pelsavio.manager.core.messaging.ManagerMessages;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;

/**
 * The menu bean serves as the backing bean for all the screen-specific menu beans. Almost all functionality
 * related to a menu is contained here.
 */

public class MenuBean extends ScreenBean {
    /**
     * menuSelected holds the raw menu_selected parameter of the last postback, or an ID chosen by
     * the preference search; skipSeek is an item ID that the fallback search passes over.
     */
    protected String menuSelected = "", skipSeek = "";
    /**
     * Root of the tree built by MenuFactory at the end of processRequest; null until a request has
     * run.
     */
    protected TreeviewItem menuRoot = null;

    /**
     * Loaded only at the COMPUTERS_INDEX level; stays null otherwise.
     */
    private List<Directory> directories = null;
    /**
     * Hash computed by HostGroupUtilities from the same host group list that feeds the rights
     * maps; set only at COMPUTERS_INDEX.
     */
    private int menuHash = 0;
    // This hashmap gets populated with an boolean that is true if the user
    // has rights to add or move hosts to a group, and false if he does not.
    private HashMap<Integer, Boolean> hostGroupAddRemoveRights = new HashMap<Integer, Boolean>();
    /**
     * Keyed like hostGroupAddRemoveRights, but holds whether the user may update hosts in that
     * group; key 0 is the root.
     */
    private HashMap<Integer, Boolean> hostGroupHostUpdateRights = new HashMap<Integer, Boolean>();
    /**
     * Kept across requests on this bean: a postback whose menu item carries no recognised ID
     * leaves the previous value in place.
     */
    protected Integer selectedGroupID = null;
    /**
     * Label for the add-virtual button, chosen at COMPUTERS_INDEX from the allowOnlyVCenter hidden
     * setting.
     */
    private String virtualButtonText = "";

    /**
     * Key, under the bean's namespace, of the administrator setting that stores the empty-group
     * visibility choice.
     */
    public static final String EMPTY_HOSTGROUP_VISIBILITY_SETTING = "hostgroups.empty.visible";
    // Used for temporarily saving the value when visiting other menus;
    protected Boolean showEmptyHostGroups = null;

    /**
     * Chooses which menu MenuFactory builds and which menu.preference.<level> setting is read; it
     * must be non-null when goToPreferred or goToID is present, because its toString is called
     * there.
     */
    protected MenuLevel level = null;

    /**
     * Connector menu IDs are split on underscores: token 1 is the host group ID, token 3 the
     * connector ID and token 5 the provider type code.
     */
    public static final String CONNECTOR_PREFIX = "connectorRootFolder_";

    // Prefixes of menu item IDs that carry a host group ID; the first match wins
    protected static final String[] prefixArray = { "group_", "virtop_", "virmid_", "dirtop_", "dirmid_", "ext_", "cloudtop_", "cloudmid_",
            "cloudamazon_", "nonsyncamazon_", "nonsyncregion_", "amazonaccount_", "amazonregion_", "amazonvpc_", "amazonsubnet_", "amazonworkspaces_",
            "amazondirectory_", "smart_folder_", CONNECTOR_PREFIX };

    /**
     * Always returns true. Only an SQLException from the menu load escapes, wrapped as a
     * ModelException, while each command catches its own expected failures and reports them
     * through setMessage. Commands run before the menu is rebuilt, so the tree reflects their
     * effect in the same response.
     */
    @Override
    public boolean processRequest() throws ModelException, AuthenticationException  {

        HostGroup hg = null;

        // Example: menu_selected "group_42" matches "group_" and yields "42", and "dirtop_7"
        // yields "7".
        if (isPostback()) {
            menuSelected = getParameterAsString("menu_selected");
            String group = null;

            // None of the listed prefixes is the start of another, so at most one of them can
            // match a given ID.
            for (String prefix : prefixArray) {
                if (menuSelected.startsWith(prefix)) {
                    // Connector IDs carry further tokens after the group ID, so only token 1 is
                    // taken: "connectorRootFolder_12_x_3_y_1" yields "12".
                    if (prefix.equals(CONNECTOR_PREFIX)) {
                        // ID from connectorRootFolder will always be the first
                        group = menuSelected.split("_")[1];
                    } else {
                        group = menuSelected.substring(prefix.length());
                    }
                    break;
                }
            }

            // Items whose prefix is not in prefixArray are offered to each registered external
            // type in turn; the first non-null ID wins.
            if (group == null) {
                for (ExternalHostAndGroupType type: ExternalHostAndGroupType.getAllRegisteredTypes()) {
                    group = type.isMenuSelectedThisType(menuSelected);
                    if (group != null) {
                        break;
                    }
                }
            }

            // Integer.valueOf throws NumberFormatException on a non-numeric remainder, and this
            // method does not catch it.
            if (group != null) {
                selectedGroupID = Integer.valueOf(group);
            }
            // Runs on every postback, with either the newly parsed ID or the one left from an
            // earlier request.
            checkUserCanViewHostGroup(selectedGroupID);
        }

        // The command branches are exclusive, so one request runs at most one command.
        if (isCommand("REMOVEGROUP")) { // remove host group action
            if (selectedGroupID != null) {
                try {
                    // Rights and validation are left to the command. Its ValidationException text
                    // is shown as is, and any other failure is logged and shown as a generic
                    // message.
                    HostGroupDeleteCommand deleteCommand = new HostGroupDeleteCommand(selectedGroupID, context);
                    deleteCommand.execute();
                } catch (ValidationException ex) {
                    this.setMessage(ScreenBean.Severity.ERROR, ex.getMessage(locale));
                } catch (AuthorizationException ae) {
                	this.setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
                } catch (Exception e) {
                    log.error("Unable to remove group: ", e);
                    this.setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_REMOVE.getString(locale));
                }
            }
        } else if (isCommand("SYNCHRONIZE_DIRECTORY")) {
            if (can(Rights.Right.MANAGE_DIRECTORIES)) {
                // Only the top-level directory item starts a sync; indexOf == 0 works as a
                // starts-with test.
                if (menuSelected.indexOf("dirtop_") == 0) {
                    TNTransaction t = null;
                    TNConnection c = null;
                    try {
                        // The work is split into three units. A plain connection looks up the
                        // group and its directory and records the request event. A transaction
                        // runs the sync. A new connection then carries the broadcast and the
                        // finished event. Each unit is closed or committed before the next one
                        // begins.
                        c = context.beginConnection();
                        hg = HostGroupPeer.retrieveByPK(selectedGroupID, c);
                        Directory d = DirectoryPeer.retrieveByPK(hg.getDirectoryID(), c);
                        SystemEventPeer.saveEvent(SystemEvent.Type.DIRECTORY_SYNC_REQUESTED, Directory.class, d.getDirectoryID(), hg.getName(), new Resource(CoreNamespace.CNS,
                                "all.systemEvents.descriptions.directorySyncRequested", new Object[] { hg.getName() }), c);
                        context.close(c);
                        t = context.beginTransaction();
                        DirectorySynchronizeJob job = new DirectorySynchronizeJob(hg.getHostGroupID(), context);
                        job.syncDirectory(t);
                        context.commit(t);
                        c = context.beginConnection();
                        // The broadcast and the finished event come only after the commit has
                        // succeeded.
                        ManagerMessages.broadcast(ManagerMessages.Type.NOTIFY_SECURITY_OR_STRUCTURAL_CHANGE, context);
                        SystemEventPeer.saveEvent(SystemEvent.Type.DIRECTORY_SYNC_FINISHED, Directory.class, d.getDirectoryID(), hg.getName(), new Resource(CoreNamespace.CNS,
                                "all.systemEvents.descriptions.directorySyncSuccess", new Object[] { hg.getName() }), c);
                        setMessage(ScreenBean.Severity.CHECK, rm.getString("all.directory.synchronizeComplete"));
                        onloadCustom("refreshRightSide();");
                    } catch (Exception ex) {
                        this.setMessage(ScreenBean.Severity.ERROR, rm.getString("error.unableToSynchronizeDirectory"));
                    } finally {
                        // Called on both the success and failure paths, so whatever transaction or
                        // connection is still held gets released.
                        context.rollback(t);
                        context.close(c);
                    }
                }
            }
        } else if (isCommand("SYNCHRONIZE_VIRTUAL")) {
            if (can(Rights.Right.MANAGE_VIRTUAL)) {
                // Only the top-level virtual item can be synchronized.
                if (menuSelected.indexOf("virtop_") == 0) {
                    TNConnection connection2 = null;
                    try {
                        connection2 = context.beginConnection();
                        hg = HostGroupPeer.retrieveByPK(selectedGroupID, connection2);
                        SystemEventPeer.saveEvent(SystemEvent.Type.VIRTUAL_SYNC_REQUESTED, Virtual.class, hg.getVirtualID(), hg.getName(), new Resource(CoreNamespace.CNS,
                                "all.systemEvents.descriptions.virtualSyncRequested", new Object[] { hg.getName() }), connection2);
                        // Closing and nulling the connection before the syncs means none is held
                        // while VirtualSync and NSXSync run, and the finally block then skips it.
                        context.close(connection2);
                        connection2 = null;
                        // The virtual sync for the group runs first, then the NSX sync for the
                        // group's virtual ID; a failure in either gives the same error message.
                        VirtualSync.doLockedSync(hg.getHostGroupID(), true, context);
                        NSXSync.doLockedNSXSync(hg.getVirtualID(),context);
                        this.setMessage(ScreenBean.Severity.CHECK, rm.getString("all.virtual.synchronizeComplete"));
                        onloadCustom("refreshRightSide();");
                    } catch (Exception ex) {
                        this.setMessage(ScreenBean.Severity.ERROR, rm.getString("error.unableToSynchronizeVirtual"));
                    } finally {
                        if (connection2 != null) {
                            context.close(connection2);
                        }
                    }
                }
            }
        } else if (isCommand("REMOVE_CLOUD_PROVIDER")) {
            if (can(Rights.Right.MANAGE_CLOUD)) {
                // Deletion is keyed by the selected group ID for both the cloud top item and the
                // Amazon cloud item.
                if (menuSelected.indexOf("cloudtop_") == 0 || menuSelected.indexOf("cloudamazon_") == 0) {
                    try {
                        CloudProviderDeleteCommand deleteCommand = new CloudProviderDeleteCommand(selectedGroupID, context);
                        deleteCommand.execute();
                    } catch (ValidationException ex) {
                    	this.setMessage(ScreenBean.Severity.ERROR, ex.getMessage(locale));
                    } catch (AuthorizationException ae) {
                    	this.setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
                    } catch (ObjectNotFoundSQLException ex) {
                        log.warn("Unable to remove group: ", ex);
                        this.setMessage(ScreenBean.Severity.WARNING, PlatformResources.ERROR_FALLBACK_UNABLE_TO_REMOVE.getString(locale));
                    } catch (Exception e) {
                        // A constraint violation means other rows still refer to the group, so it
                        // is shown as the group-in-use warning and is not logged.
                        if (ExceptionUtilities.isIntegrityConstraintViolation(e)) {
                            this.setMessage(ScreenBean.Severity.WARNING, rm.getString("error.groupInUse"));
                        } else {
                            log.error("Unable to remove group: ", e);
                            this.setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_REMOVE.getString(locale));
                        }
                    }
                }
            }
        } else if (isCommand("REMOVE_AMAZON_ACCOUNT")) {
            if (can(Rights.Right.MANAGE_CLOUD)) {
                // Both the synchronized and the non-synchronized Amazon account items can be
                // removed.
                if (menuSelected.indexOf("amazonaccount_") == 0 || menuSelected.indexOf("nonsyncamazon_") == 0) {
                    try {
                        AmazonAccountDeleteCommand deleteCommand = new AmazonAccountDeleteCommand(selectedGroupID, context);
                        deleteCommand.execute();
                    } catch (ValidationException ex) {
                        this.setMessage(ScreenBean.Severity.ERROR, ex.getMessage(locale));
                    } catch (AuthorizationException ae) {
                    	this.setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
                    } catch (Exception e) {
                        // Unlike the other delete branches, every unexpected failure is logged
                        // here, including constraint violations.
                        log.error("Unable to remove group: ", e);

                        if (ExceptionUtilities.isIntegrityConstraintViolation(e)) {
                            this.setMessage(ScreenBean.Severity.WARNING, rm.getString("error.groupInUse"));
                        } else {
                            this.setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_REMOVE.getString(locale));
                        }
                    }
                }
            }
        } else if (isCommand("REMOVE_CONNECTOR")) {
            if (can(Rights.Right.MANAGE_CLOUD)) {
                if (menuSelected.indexOf(CONNECTOR_PREFIX) == 0) {
                    try {
                        // Example: "connectorRootFolder_12_x_3_y_1" gives host group 12, connector
                        // 3 and provider type 1. An ID with fewer tokens throws
                        // ArrayIndexOutOfBoundsException, which falls into the generic catch
                        // below.
                        String[] elements = menuSelected.split("_");
                        Integer hostgroupID = Integer.valueOf(elements[1]);
                        Integer connectorID = Integer.valueOf(elements[3]);
                        Integer providerType = Integer.valueOf(elements[5]);
                        ConnectorDeleteCommand deleteCommand = new ConnectorDeleteCommand(connectorID, hostgroupID, providerType, context);
                        deleteCommand.execute();
                    } catch (ValidationException ex) {
                        this.setMessage(ScreenBean.Severity.ERROR, ex.getMessage(locale));
                    } catch (AuthorizationException ae) {
                        this.setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
                    } catch (Exception e) {
                        if (ExceptionUtilities.isIntegrityConstraintViolation(e)) {
                            this.setMessage(ScreenBean.Severity.WARNING, rm.getString("error.groupInUse"));
                        } else {
                            log.error("Unable to remove group: ", e);
                            this.setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_REMOVE.getString(locale));
                        }
                    }
                }
            }
        } else if (isCommand("SYNCHRONIZE_CLOUD")) {
            if (can(Rights.Right.MANAGE_CLOUD)) {
                // Region items use the same cloud sync as the provider items but get
                // region-specific messages.
                if (menuSelected.indexOf("cloudtop_") == 0 || menuSelected.indexOf("nonsyncregion_") == 0 || menuSelected.indexOf("cloudamazon_") == 0) {
                    boolean isRegion = menuSelected.indexOf("nonsyncregion_") == 0;
                    TNConnection c = null;
                    try {
                        c = context.beginConnection();
                        hg = HostGroupPeer.retrieveByPK(selectedGroupID, c);
                        context.close(c);
                        c = null;
                        // The connection has already been closed and nulled, so none is held
                        // during the locked sync.
                        CloudSync.getInstance().doLockedSync(context, hg.getHostGroupID());
                        if (isRegion) {
                            this.setMessage(ScreenBean.Severity.CHECK, rm.getString("all.cloudProvider.regionSynchronizeComplete"));
                        } else {
                            this.setMessage(ScreenBean.Severity.CHECK, rm.getString("all.cloudProvider.synchronizeComplete"));
                        }
                        onloadCustom("refreshRightSide();");
                    } catch (IllegalMonitorStateException ex) {
                        if (isRegion) {
                            this.setMessage(ScreenBean.Severity.WARNING, rm.getString("error.unableToSynchronizeRegionConcurrently"));
                        } else {
                            this.setMessage(ScreenBean.Severity.WARNING, rm.getString("error.unableToSynchronizeCloudConcurrently"));
                        }
                    } catch (Exception ex) {
                        if (isRegion) {
                            this.setMessage(ScreenBean.Severity.ERROR, rm.getString("error.unableToSynchronizeRegion"));
                        } else {
                            this.setMessage(ScreenBean.Severity.ERROR, rm.getString("error.unableToSynchronizeCloud"));
                        }
                    } finally {
                        // c is nulled after the lookup, so this closes it only when the lookup
                        // itself failed.
                        if (c != null && !c.isConnectionClear()) {
                            context.close(c);
                        }
                    }
                }
            }
        } else if (isCommand("SYNCHRONIZE_AMAZON_ACCOUNT")) {
            if (can(Rights.Right.MANAGE_CLOUD)) {
                if (menuSelected.indexOf("amazonaccount_") == 0) {
                    TNConnection con = null;
                    try {
                        con = context.beginConnection();
                        hg = HostGroupPeer.retrieveByPK(selectedGroupID, con);
                        context.close(con);
                        con = null;
                        // The sync is keyed by the Amazon account ID stored on the group, not by
                        // the group ID.
                        AwsConnectorManualSyncCommand awsConnectorManualSyncCommand = new AwsConnectorManualSyncCommand(context, hg.getAmazonAccountID());
                        awsConnectorManualSyncCommand.execute();
                        setMessage(ScreenBean.Severity.CHECK, rm.getString("amazon.synchronizeComplete"));
                        onloadCustom("refreshRightSide();");
                    } catch (Exception ex) {
                        this.setMessage(ScreenBean.Severity.ERROR, rm.getString("error.unableToSynchronizeAmazonAccount"));
                    } finally {
                        context.close(con);
                    }
                }
            }
        } else if (isCommand("SYNCHRONIZE_CONNECTOR")) {
            if (can(Rights.Right.MANAGE_CLOUD)) {
                if (menuSelected.indexOf(CONNECTOR_PREFIX) == 0) {
                    try {
                        // isSyncJobFinished treats an empty result as still running. Presetting
                        // FAILED for non-Google types makes the wait loop exit at once and report
                        // failure.
                        String connectorSyncResult = "";
                        String[] elements = menuSelected.split("_");
                        Integer connectorID = Integer.valueOf(elements[3]);
                        Integer providerTypeCode = Integer.valueOf(elements[5]);
                        IConnectorJob connectorJob = null;
                        if (providerTypeCode.equals(ConnectorProviderType.GOOGLE.getTypeCode())) {
                            connectorJob = ConnectorManager.syncConnector(ConnectorProviderType.GOOGLE, connectorID, context);
                        } else {
                            connectorSyncResult = JobStatus.FAILED.toString();
                        }
                        Long connectorJobID = connectorJob == null ? null : connectorJob.getConnectorJobID();
                        IConnectorJob result = null;
                        // Polls every 3 seconds for at most 15 * 60 * 1000 = 900000 ms, blocking
                        // this request the whole time; a job still unfinished at the deadline is
                        // reported as failed.
                        long timeOutSyncTime = System.currentTimeMillis() + 15 * 60 * 1000;
                        while (!isSyncJobFinished(connectorSyncResult) && System.currentTimeMillis() < timeOutSyncTime) {
                            Thread.sleep(3 * 1000);
                            // Status is always requested as a Google job, which matches the only
                            // provider type that starts one.
                            result = ConnectorManager.getConnectorJob(ConnectorProviderType.GOOGLE, connectorJobID, context);
                            connectorSyncResult = JobStatus.getStatus(result.getStatus()).toString();
                        }
                        if (JobStatus.SUCCESS.toString().equals(connectorSyncResult)) {
                            log.info("Google Connector sync successfully.");
                            setMessage(ScreenBean.Severity.CHECK, rm.getString("gcp.synchronize.complete"));
                            onloadCustom("refreshRightSide();");
                        } else {
                            log.warn("Google Connector sync failed.");
                            setMessage(ScreenBean.Severity.ERROR, rm.getString("gcp.synchronize.failed"));
                            onloadCustom("refreshRightSide();");
                        }
                    } catch (ConnectorException e) {
                        log.error("DS-connector cannot sync the connector:", e);
                        setMessage(ScreenBean.Severity.ERROR, rm.getString("gcp.synchronize.failed"));
                    } catch (InterruptedException e) {
                        log.error("InterruptedException while waiting for get sync job status.", e);
                        // Restores the interrupt flag that sleep cleared; no screen message is set
                        // on this path.
                        Thread.currentThread().interrupt();
                    }
                }
            }
        } else if (isCommand("HIDE_EMPTY_HOST_GROUPS")) {
            // These toggles only store the choice; the menu rebuilt below reads it through
            // isEmptyHostGroupsVisible in the same request.
            setShowEmptyHostGroups(false);
        } else if (isCommand("SHOW_EMPTY_HOST_GROUPS")) {
            setShowEmptyHostGroups(true);
        }

        // ---- Load some information needed for the menu. -----

        TNConnection connection2 = null;
        try {
            connection2 = this.context.beginConnection();

            // The group list, the rights maps and the directories are loaded only for the
            // computers index; other levels build just the tree.
            if (level == MenuLevel.COMPUTERS_INDEX) {
                Criteria crit = new Criteria();
                // Only the ID, name and parent are populated, which is enough for the hash and for
                // the existence and rights checks below.
                crit.addPropertiesToPopulate(new String[] { "HostGroupID", "Name", "ParentHostGroupID" });
                crit.orderBy(HostGroup.getSchemaTableStatic().get("HostGroupID"), true);
                List<HostGroup> hostGroups = HostGroupPeer.doSelect(crit, connection2);
                if (Settings.loadSystemSettingAsBoolean(SystemSettingHidden.allowOnlyVCenter, connection2)) {
                    virtualButtonText = rm.getString("all.buttons.addVCenter");
                } else {
                    virtualButtonText = rm.getString("all.buttons.addVirtual");
                }

                menuHash = HostGroupUtilities.getHashFromList(hostGroups);

                // After a command such as REMOVEGROUP, the selected group may no longer exist; the
                // page is then sent to the hosts view with root selected.
                if (isPostback()) {
                    boolean found = true;

                    // With no selected ID there is nothing to check, so found stays true.
                    if (selectedGroupID != null) {

                        found = false;

                        for (HostGroup hostGroup : hostGroups) {
                            if (selectedGroupID.equals(hostGroup.getHostGroupID()))
                                found = true;
                        }
                    }

                    // Smart folder items do not name host groups, so they always count as found.
                    if (menuSelected.startsWith("smart_folder_"))
                        found = true;

                    if (!found) {
                        onloadCustom("doGoToHosts();");
                        menuSelected = "root";
                    }
                }

                // Record, per host group ID, whether the user may add/remove groups or update hosts;
                // ID 0 stands for the root.
                for (HostGroup hostGroup : hostGroups) {
                    hostGroupAddRemoveRights.put(hostGroup.getHostGroupID(), canWithHostGroup(Rights.QualifiedRight.HOST_GROUP_ADD_AND_REMOVE, hostGroup.getHostGroupID()));
                    hostGroupHostUpdateRights.put(hostGroup.getHostGroupID(), canWithHostGroup(Rights.QualifiedRight.HOST_UPDATE, hostGroup.getHostGroupID()));
                }
                // Root entries use key 0 and pass a null group to canWithHostGroup.
                hostGroupAddRemoveRights.put(0, canWithHostGroup(Rights.QualifiedRight.HOST_GROUP_ADD_AND_REMOVE, null));
                hostGroupHostUpdateRights.put(0, canWithHostGroup(Rights.QualifiedRight.HOST_UPDATE, null));
                directories = DirectoryPeer.doSelect(new Criteria(), connection2);
            }

            // Built on this request's connection, so it must run before the finally block closes
            // that connection.
            MenuFactory menuFactory = new MenuFactory(level, null, null, connection2);
            menuFactory.setShowEmptyHostGroups(isEmptyHostGroupsVisible());
            menuRoot = menuFactory.getMenu();

            // goToID takes precedence over the stored per-level preference; both lead to the same
            // search.
            if (getParameterAsBoolean("goToPreferred") || !isParameterNull("goToID")) {
                String preference = getAdministratorSettingAsString(new AdminSettingKey(CoreNamespace.CNS, "menu.preference." + level.toString()), "");

                if (!isParameterNull("goToID")) {
                    preference = getParameterAsString("goToID");
                }

                TreeviewItem goTo = null;
                boolean preferenceFound = false;

                List<TreeviewItem> treeviewItems = menuRoot.getAll();

                if (preference != null && preference.length() > 0) {
                    // "smart_folder_" is 13 characters long, so "smart_folder_9" looks up smart
                    // folder 9. If it exists it is selected, but goTo stays null, so no onload
                    // script is queued.
                    if (preference.startsWith("smart_folder")) {
                        try {
                            SmartFolderPeer.retrieveByPK(Long.valueOf(preference.substring(13)), connection2);
                            menuSelected = preference;
                            preferenceFound = true;

                        } catch (Exception e) {
                            // Ignore because we will search for the next menu item later.
                        }
                    } else {
                        for (TreeviewItem ti : treeviewItems) {
                            if (ti.getId().equals(preference)) {
                                menuSelected = preference;
                                preferenceFound = true;
                                goTo = ti;
                                break;
                            }
                        }
                    }
                }

                // Fallback: the first item, in getAll order, whose onclick contains linkTo and
                // whose ID is non-empty and differs from skipSeek.
                if (!preferenceFound) {
                    for (TreeviewItem ti : treeviewItems) {
                        if (ti.getOnclick() != null && ti.getOnclick().contains("linkTo") && ti.getId().length() > 0) {
                            if (!ti.getId().equals(skipSeek)) {
                                menuSelected = ti.getId();
                                goTo = ti;
                                break;
                            }
                        }
                    }
                }

                if (goTo != null) {
                    // The onclick is reused as onload script: double quotes become single quotes
                    // and the event argument becomes null.
                    String javascript = goTo.getOnclick().replaceAll("\"", "'").replace("event,", "null,");
                    // Splices the passed query string in right after the first '?':
                    // "linkTo('hosts.screen?a=1')" becomes
                    // "linkTo('hosts.screen?'+__queryStringToPass+'a=1')".
                    if (!isParameterNull("encodedQueryString") && javascript.contains("?")) {
                        StringBuilder sb = new StringBuilder();
                        sb.append(javascript.substring(0, javascript.indexOf("?") + 1));
                        sb.append("'+__queryStringToPass+'");
                        sb.append(javascript.substring(javascript.indexOf("?") + 1));
                        javascript = sb.toString();
                    }
                    onloadCustom(javascript);
                }
            }
        } catch (SQLException ex) {
            // Only SQLException is wrapped; the finally block closes the connection in every case.
            throw new ModelException("Unable to load data: ", ex);
        } finally {
            context.close(connection2);
        }

        return true;
    }

    public TreeviewItem getMenuRoot() {
        return menuRoot;
    }

    /**
     * HTML-encoded because the value comes from the menu_selected request parameter.
     */
    public String getMenuSelected() {
        return EncodingUtilities.encodeHTML(menuSelected);
    }

    public List<Directory> getDirectories() {
        return directories;
    }

    public int getMenuHash() {
        return menuHash;
    }

    public MenuLevel getLevel() {
        return level;
    }

    public String getHostGroupAddRemoveRights(String variableName) {
        // The map is rendered by ScriptingUtilities under the given script variable name; it has
        // entries only after a COMPUTERS_INDEX request.
        return ScriptingUtilities.convertMapToJavascriptArray(variableName, hostGroupAddRemoveRights);
    }

    public String getHostGroupHostUpdateRights(String variableName) {
        return ScriptingUtilities.convertMapToJavascriptArray(variableName, hostGroupHostUpdateRights);
    }

    public boolean isActiveDirectoryDisabled() {
        return ManagerGlobals.isActiveDirectoryDisabled();
    }

    public String getVirtualButtonText() {
        return virtualButtonText;
    }

    public String getQueryStringToPass() {
        // The parameter holds hex of UTF-8 bytes: "613d31" decodes to "a=1". Bad hex is logged
        // with the sanitised input, and the method then returns "".
        if (getParameterAsString("encodedQueryString").length() > 0) {
            try {
                return new String(Hex.decodeHex(getParameterAsString("encodedQueryString").toCharArray()), "UTF-8");
            } catch (Exception ex) {
                log.warn("Unable to decode hex: " + StringUtilities.sanitizeUserInputForLog(getParameterAsString("encodedQueryString")));
            }
        }
        return "";
    }

    /**
     * Check if a running sync job status is finished
     * 
     * @param connectorSyncResult
     *            {@link String}
     * @return {@link Boolean} true if sync job is finished else false.
     */
    public boolean isSyncJobFinished(String connectorSyncResult) {
        // A blank, running or any other status counts as not finished; only SUCCESS and FAILED end
        // the wait.
        return StringUtils.isNotBlank(connectorSyncResult) && (JobStatus.SUCCESS.toString().equals(connectorSyncResult) || JobStatus.FAILED.toString().equals(connectorSyncResult));
    }

    /**
     * Sets the new value for show empty host groups both in the session and in the administrator settings.
     *
     * @param showEmptyHostGroups whether empty host groups are shown
     */
    private void setShowEmptyHostGroups(Boolean showEmptyHostGroups) {
        // The session field is set before anything is persisted, so the current session uses the
        // new value even if saving the setting or publishing telemetry throws; those errors are
        // only logged.
        this.showEmptyHostGroups = showEmptyHostGroups;
        try {
            this.setAdministratorSettingAsBoolean(new AdminSettingKey(namespace, EMPTY_HOSTGROUP_VISIBILITY_SETTING), showEmptyHostGroups);
            // Publish a telemetry event for every administrator selection to hide/show empty host groups in the user interface:
            Integer administratorId = context.getUserInfo().getID();
            DSTelemetry.getInstance().publishTelemetryEvent(new HostGroupVisibilityTelemetryEvent.Builder()
                .withTenantGuid(context.getTenantInfo().getTenantGUID())
                .withAdministratorId(administratorId)
                .withEmptyGroupsVisible(showEmptyHostGroups)
            );
        } catch (Exception ex) {
            if (log.isErrorEnabled()) {
                log.error("Error while attempting to add adminstrator settings: ", ex);
            }
        }
    }

    /**
     * Returns whether empty host groups are visible; first check the session value, and
     * if that is not available, use the stored value from the administrator settings.
     *
     * @return true if empty host groups are shown
     */
    public boolean isEmptyHostGroupsVisible() {
        // Once a toggle has set the session value, it overrides the stored setting for the life of
        // this bean.
        if (showEmptyHostGroups != null) {
            return showEmptyHostGroups;
        } else {
            return getAdminBoolean(EMPTY_HOSTGROUP_VISIBILITY_SETTING);
        }
    }

}

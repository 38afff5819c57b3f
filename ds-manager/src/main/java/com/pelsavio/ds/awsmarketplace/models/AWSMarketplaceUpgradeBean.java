/*
 * Backs a modal that offers to upgrade the Manager to the latest marketplace version.
 * processRequest first checks the MANAGE_NODES right. Then, on a single connection, it refuses to
 * go on if an upgrade is already running or any node is offline. Each refusal goes through
 * setErrorMessage and still returns true, so the page renders with isError set. Only a postback
 * carrying the UPGRADE command starts a daemon UpgradeThread from the current version to the
 * latest one, sets isUpgrading and queues the progress-monitor script; the getters then feed the
 * page.
 */
package com.pelsavio.ds.awsmarketplace.models;

import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.Version;
import com.dranotix.manager.core.db.ManagerNode;
import com.dranotix.manager.core.db.ManagerNodePeer;
import com.dranotix.manager.core.upgrade.UpgradeUtilities;
import com.dranotix.manager.webclient.ModalBean;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.awsmarketplace.upgrade.AWSMarketplaceManagerUpgrader;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.DSMLogThread;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Checks the Manager version & the latest AWS Marketplace version, then presents upgrade options
 */
public class AWSMarketplaceUpgradeBean extends ModalBean {

    private boolean isUpgrading = false;
    private boolean error = false;
    private String errorMessage = "";

    /**
     * The guards return early, so a failed check never reaches the command handling below, whether
     * the request is a first load or a postback.
     */
    public boolean processRequest() throws ModelException {
        if (!can(Rights.Right.MANAGE_NODES)) {
            setErrorMessage(PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
            return true;
        }

        try (T0Connection conn = context.beginT0Connection()) {
            // There cannot be any upgrades running
            if (UpgradeUtilities.isUpgradeRunning(conn)) {
                setErrorMessage(rm.getString("awsMarketplaceUpgrade.error.upgradeAlreadyInProgress"));
                return true;
            }

            // check if any nodes are offline
            int offlineNodesCount = ManagerNodePeer.doCount(new Criteria().where(ManagerNode.SHUTDOWNDATE.isNotNull()), conn);
            if (offlineNodesCount > 0) {
                setErrorMessage(rm.getString("awsMarketplaceUpgrade.error.nodesOffline"));
                return true;
            }
        } catch (SQLException e) {
            throw new ModelException(e);
        }

        if (isPostback()) {
            if (isCommand("UPGRADE")) {
                try {
                    // Create upgrade thread
                    UpgradeThread upgradeThread = new UpgradeThread(context, getVersion(), AWSMarketplaceManagerUpgrader.getLatestMarketplaceUpdate());
                    // As a daemon thread it does not by itself keep the JVM alive, and start lets
                    // the request return while the upgrade runs.
                    upgradeThread.setDaemon(true);
                    upgradeThread.start();
                    isUpgrading = true;
                    // isUpgrading and the onload script are set only after start succeeds, so a
                    // thrown exception leaves the page in its non-upgrading state.
                    onloadCustomForModal("startProgressMonitor();");
                } catch (Exception e) {
                    // Catch exceptions and display them.
                    setMessage(ScreenBean.Severity.ERROR, e.getMessage());
                }
            }
        } else {
            // First time load
            super.firstTimeLoad = true;
        }

        return true;
    }

    /**
     * Nothing in this bean clears the flag, so once set it stays true for the rest of this
     * instance.
     */
    private void setErrorMessage(String errorMessage) {
        this.error = true;
        this.errorMessage = errorMessage;
    }

    public String getVersion() {
        return Version.productVersionString();
    }

    /**
     * Any failure is logged and turned into an empty string, so getMessageText still formats, just
     * with a blank latest version.
     */
    public String getLatestVersion() {
        try {
            return AWSMarketplaceManagerUpgrader.getLatestMarketplaceUpdate();
        } catch (Exception ex) {
            log.error("Unable to get marketplace version", ex);
        }

        return "";
    }

    public boolean isUpgrading() {
        return isUpgrading;
    }

    @Override
    public String getMessageText() {
        return rm.format("awsMarketplaceUpgrade.message", new Object[]{getVersion(), getLatestVersion()});
    }

    public boolean isError() {
        return error;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Counts every node, offline ones included; a SQL failure is logged and reported as 0.
     */
    public int getNumberOfManagerNodes() {
        int result = 0;
        try (T0Connection conn = context.beginT0Connection()) {
            result = ManagerNodePeer.doCount(new Criteria(), conn);
        } catch (SQLException ex) {
            log.error("Error retrieving number of Manager nodes", ex);
        }

        return result;
    }

    /**
     * Runs startUpgrade off the request thread; any exception is only logged, so the page learns
     * of failure only through whatever the progress monitor reports.
     */
    public static class UpgradeThread extends DSMLogThread {

        protected static final Log log = LogFactory.getLog(UpgradeThread.class);
        private Context context;
        private String versionFrom;
        private String versionTo;

        public UpgradeThread(Context context, String versionFrom, String versionTo) {
            super(context);
            this.context = context;
            this.versionFrom = versionFrom;
            this.versionTo = versionTo;
        }

        @Override
        public void run() {
            try {
                UpgradeUtilities.startUpgrade(context, versionFrom, versionTo);
            } catch (Exception ex) {
                log.error("Error running command.: ", ex);
            }
        }
    }
}

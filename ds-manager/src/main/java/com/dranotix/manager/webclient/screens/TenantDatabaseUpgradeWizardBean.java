/*
 * A wizard screen that upgrades one tenant's database on a background thread. On first load it
 * reads the tenant id from the calling page and looks up the tenant's name. Leaving the confirm
 * page starts a daemon thread, which upgrades the core tables, then each installed plugin's
 * tables, then sets the tenant ACTIVE in the T0 database. The thread stores a Result under its
 * progress GUID in a static synchronized map and marks the progress complete. The bean's accessors
 * read that map by the page's GUID to show the outcome, and on success the opener is told which
 * tenant was upgraded.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.webclient.helpers.Progress;
import com.dranotix.commoncore.webclient.helpers.ProgressPool;
import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.Version;
import com.dranotix.manager.core.db.AllPersistentObjects;
import com.dranotix.manager.core.db.Tenant;
import com.dranotix.manager.core.db.TenantPeer;
import com.dranotix.manager.core.db.upgrade.TenantCoreUpgrader;
import com.dranotix.manager.webclient.CommonBean;
import com.dranotix.manager.webclient.FlowWizardModelBean;
import com.dranotix.manager.webclient.ScreenBean;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.WidthKey;
import com.pelsavio.ds.platform.objects.mt.DSMLog;
import com.pelsavio.ds.platform.objects.mt.DSMLogThread;
import com.pelsavio.ds.platform.objects.mt.SystemContext;
import com.pelsavio.ds.platform.objects.mt.T0Transaction;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TenantInfo;
import com.pelsavio.ds.platform.objects.mt.TenantState;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.ds.platform.plugin.IPlugin;
import com.pelsavio.ds.platform.plugin.PluginManager;
import com.pelsavio.ds.platform.plugin.TenantPluginUpgrader;
import com.pelsavio.ds.platform.rest.ObjectExistsException;
import com.pelsavio.ds.utils.featureflags.FeatureFlagClient;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TenantDatabaseUpgradeWizardBean extends FlowWizardModelBean
{
    public static final int DIALOG_DEFAULT_HEIGHT = 485;
    public static final int DIALOG_DEFAULT_WIDTH = 700;
    private static final WidthKey TENANT_DATABASE_UPGRADE_WIZARD_COLUMN = new WidthKey(CoreNamespace.CNS, "dimensions.tenantDatabaseUpgradeWizardColumn.width", 400);

    public final static String PAGE_UPGRADE_CONFIRM = "Confirm";
    public final static String PAGE_UPGRADE_PROGRESS = "Progress Tenant Database Upgrade";
    public final static String PAGE_ERROR = "Error";
    public final static String PAGE_RESULTS = "Results";

    /**
     * Page order is confirm, progress, results, then Close; back() returns indices into this
     * order.
     */
    public static Flow FLOWCREATION = new Flow(new String[]
    {
        PAGE_UPGRADE_CONFIRM,
        PAGE_UPGRADE_PROGRESS,
        PAGE_RESULTS,
        "Close"
    },
    new int[] { 0 }, new int[] { 1 }, new int[] { 2 });

    private String selectedTenantId = null;
    private String tenantName = null;

    private String summaryErrorMessage;
    private boolean errors;
    /**
     * Static, so every bean instance and every worker thread share it. It is synchronized because
     * the worker thread writes through setResult while request threads read by GUID.
     */
    private static Map<String, Result> results = Collections.synchronizedMap(new HashMap<String, Result>());

    public static enum OPERATION_STATUS {UNDEFINED, SUCCESS, FAILURE};

    @Override
    public boolean canBegin() throws AuthenticationException
    {
        // Throws instead of returning false, so a user without a T0 context or this right never
        // reaches the first page.
        if (!isT0Context() || !can(Rights.Right.CREATE_AND_EDIT_TENANT_DATABASE_SERVERS))
        {
            throw new AuthenticationException("Invalid access, this user is not allowed to view the screen.");
        }
        return true;
    }

    @Override
    public Flow getFlow()
    {
        return FLOWCREATION;
    }

    @Override
    public void loadData() throws ModelException
    {
        // Stricter than canBegin because it also requires multi-tenant readiness. All three
        // failures report the same not-ready message.
        if (!isT0Context() || !isMultiTenantReady() || !can(Rights.Right.CREATE_AND_EDIT_TENANT_DATABASE_SERVERS))
        {
            throw new ModelException(rm.getString("error.tenant.multiTenantIsNotReady"));
        }

        // Runs only on the first request. A missing or non-numeric tenantId, or an unknown tenant,
        // is logged and leaves tenantName null, and the wizard still opens.
        if (!isPostback())
        {
            try
            {
                // get retrieve tenant id from calling page
                selectedTenantId = getParameterAsString("tenantId");
                TenantInfo selectedTenantInfo = Tenants.getTenantInfo(Integer.valueOf(selectedTenantId));
                tenantName = selectedTenantInfo.getTenantName();
            }
            catch(Exception e)
            {
                log.error("Error during retrieval of selected tenant", e);
                e.printStackTrace();
            }
        }
    }


    @Override
    public void next(String fromPage, String toPage) throws ValidationException
    {
        if (fromPage.equals(PAGE_UPGRADE_CONFIRM))
        {
            // The id is read again from the request, so the confirm page must post tenantId.
            selectedTenantId = this.getParameterAsString("tenantId");
            // The thread constructor parses the id, so a non-numeric id throws
            // NumberFormatException here in the request thread before any thread starts.
            startTenantDatabaseUpgradeThread();
        }
        else if (fromPage.equals(PAGE_UPGRADE_PROGRESS))
        {
            // result is null while the thread is still running. isResultSuccess checks for null
            // first, so getTenantName is only called on a stored result.
            Result result = results.get(getGuid());
            String resultTenantName = "";

            if (isResultSuccess())
            {
                resultTenantName = result.getTenantName();
                this.onloadPostOpener("TENANT_UPGRADE_DONE", resultTenantName);
            }
        }

    }

    @Override
    public int back(String fromPage, String toPage, int currentIndex) throws ValidationException
    {
        // Going back onto the progress page would land on a finished run, so the wizard goes to
        // index 0, the confirm page, instead. For example, a back step from Results (index 2)
        // whose target is the progress page returns 0.
        if (toPage.equals(PAGE_UPGRADE_PROGRESS))
        {
            return (0);
        }
        else
        {
            return (currentIndex-1);
        }
    }

    @Override
    public void close()
    {
        this.onloadClose();
    }

    @Override
    public boolean canContinue()
    {
        // Checks only the T0 context and multi-tenant readiness, not the user's rights.
        if (!isT0Context() || !isMultiTenantReady())
        {
            log.error("No right to create tenant template.");
            setMessage(ScreenBean.SEVERITY_ERROR, rm.getString("error.noRightToTenantTemplateCreation"));
            return false;
        }
        return true;
    }

    @Override
    public String getStartingPage()
    {
        return PAGE_UPGRADE_CONFIRM;
    }

    @Override
    public boolean canGoBackAfterProgress()
    {
        // Back is allowed once the thread has stored any result for this GUID, whether it
        // succeeded or failed.
        if (isTenantExist())
        {
            return true;
        }
        else
            return false;
    }

    private void startTenantDatabaseUpgradeThread()
    {
        // The thread stores its Result under progress.getGuid(), and the accessors look it up with
        // getGuid(), so both must refer to the same key.
        Progress progress = ProgressPool.getInstance(getGuid());
        TenantDatabaseUpgradeThread tenantDatatbaseUpgradeThread = new TenantDatabaseUpgradeThread(selectedTenantId, progress, context);
        // A daemon thread does not keep the JVM alive if it is shutting down during an upgrade.
        tenantDatatbaseUpgradeThread.setDaemon(true);
        tenantDatatbaseUpgradeThread.start();

        // Start the client-side progress monitor once the page loads
        this.onloadCustom("startProgressDatabaseUpgradeMonitor();");
    }

    /**
     * Returns false both while the upgrade is still running (no entry yet) and after a failure.
     */
    public boolean isResultSuccess()
    {
        Result result = results.get(getGuid());
        if (result == null || (!result.getOperationStatus().equals(OPERATION_STATUS.SUCCESS)))
        {
            return false;
        }
        else
            return true;
    }

    public String getResultMessage()
    {
        Result result = results.get(getGuid());

        // A failed run stores the empty message from the default Result constructor, so both a
        // missing result and a failure give "".
        if (result == null || result.getStatusMessage().isEmpty())
        {
            return "";
        }
        else
        {
            return (result.getStatusMessage());
        }
    }

    public boolean isTenantExist()
    {
        Result result = results.get(getGuid());
        if (result == null)
        {
            return false;
        }
        else
            return true;
    }

    public String getResultTenantName()
    {
        Result result = results.get(getGuid());

        if (result == null || result.getTenantName() == null)
        {
            return null;
        }
        else
        {
            return (result.getTenantName());
        }
    }

    public static class TenantDatabaseUpgradeThread extends DSMLogThread
    {
        protected static final Log log = LogFactory.getLog(TenantDatabaseUpgradeThread.class);
        Integer tenantId = null;
        Progress progress = null;
        UserContext context = null;

        /**
         * Integer.valueOf throws NumberFormatException on a null or non-numeric id, in the
         * caller's thread.
         */
        public TenantDatabaseUpgradeThread(String tenantId, Progress progress, UserContext context)
        {
            super(context);
            this.tenantId = Integer.valueOf(tenantId);
            this.progress = progress;
            this.context = context;
        }

        @Override
        public void run()
        {
            // Starts as UNDEFINED with an empty message. The catch blocks only set FAILURE, so a
            // failed result keeps the empty message.
            Result result = new Result();
            try
            {
                log.info("Upgrading tenant: " + tenantId);
                SystemContext tenantContext = Tenants.getTenantSystemContext(tenantId);
                // The name is recorded before any upgrade step, so a failed result still carries
                // the tenant name.
                result.setTenantName(tenantContext.getTenantInfo().getTenantName());
                TNConnection tnConnection = null;

                // A core upgrade exception is logged as a warning and rethrown. Plugin upgrades and
                // the ACTIVE state change are skipped, and the outer catch records FAILURE.
                try
                {
                    log.info("Upgrading core tables");
                    // Upgrade logging goes to the tenant's log context. The finally block switches
                    // it back to T0 on every path.
                    DSMLog.setLogContext(tenantContext);
                    TenantCoreUpgrader tenantUpgrader = new TenantCoreUpgrader(tenantContext, AllPersistentObjects.getAllCorePersistentObjects(), Version.productVersionString(), FeatureFlagClient.instance());
                    tenantUpgrader.upgradeTenant(tenantContext.getTenantInfo().getID());
                }
                catch (SQLException ex)
                {
                    log.warn("Failed on tenant database upgrade ", ex);
                    throw ex;
                }
                catch (Exception ex)
                {
                    log.warn("Failed on tenant database upgrade ", ex);
                    throw ex;
                }
                finally
                {
                    try
                    {
                        // A failure to restore the context is logged, not thrown, so it cannot
                        // replace an exception from the core upgrade.
                        DSMLog.setLogContext(Tenants.getT0SystemContext());
                    }
                    catch (Exception ex)
                    {
                        log.error("Failed to set logging context backt to T0", ex);
                    }
                    tenantContext.close(tnConnection);
                }

                // Reached only after the core upgrade succeeds. An exception from one plugin ends
                // the loop, skips the remaining plugins and the state change, and goes to the
                // outer catch. Plugins already upgraded stay upgraded.
                List<IPlugin> installedPlugins = PluginManager.getPlugins();
                for (IPlugin plugin : installedPlugins)
                {
                    log.info("Upgrading plugin " + plugin.getClass());
                    TenantPluginUpgrader tenantUpgrader = new TenantPluginUpgrader(tenantContext, plugin, plugin.getPluginContext().getVersion().toString(), FeatureFlagClient.instance());
                    tenantUpgrader.upgradeTenant(tenantContext.getTenantInfo().getID());
                    plugin.installedOrUpgraded(false, tenantContext);
                }

                // If the state change below throws, the outer catch changes the status to FAILURE,
                // and the message set here stays as it is.
                result.setOperationStatus(OPERATION_STATUS.SUCCESS);
                result.setStatusMessage("Tenant database upgrade was successful");

                //reload if needed to set db info and set state to active
                T0Transaction t0Transaction = null;
                try
                {
                    t0Transaction = context.beginT0Transaction();
                    Tenant tenantFromDB = TenantPeer.retrieveByPK(tenantId, t0Transaction);
                    // A tenant pending deletion keeps that state. Any other state becomes ACTIVE
                    // and is saved, audited and committed in one T0 transaction.
                    if (tenantFromDB.getStateAsTenantState() != TenantState.PENDING_DELETION)
                    {
                        tenantFromDB.setState(TenantState.ACTIVE);
                        tenantFromDB.save(t0Transaction);
                        tenantFromDB.auditUpdated(t0Transaction);
                        context.commit(t0Transaction);
                    }
                    // Runs whether or not the state was changed, so the in-memory tenant list
                    // picks up the upgraded database.
                    Tenants.reloadAndRebalanceIfNeeded(true);
                }
                catch(SQLException sqlEx)
                {
                    // Wraps the error in a localized message and keeps the original as the cause.
                    SQLException retExp = new SQLException(PlatformResources.ERROR_FALLBACK_UNABLE_TO_UPDATE.getString(context.getLocale()), sqlEx);
                    log.error(retExp);
                    throw retExp;
                }
                finally
                {
                    // Runs on every path, so a transaction is not left open when save, audit or
                    // commit throws.
                    context.rollback(t0Transaction);
                }
                log.info("Tenant upgrade complete: " + tenantId);
            }
            catch (ObjectExistsException e)
            {
                result.setOperationStatus(OPERATION_STATUS.FAILURE);
                log.error("Error during tenant database upgrade.", e);
            }
            catch (Exception e)
            {
                result.setOperationStatus(OPERATION_STATUS.FAILURE);
                log.error("Error during tenant database upgrade.", e);
            }
            finally
            {
                // setResult runs before setComplete, so when the client sees that the progress is
                // complete, the result is already in the map.
                if (progress != null)
                {
                    setResult(progress.getGuid(), result);
                    progress.setComplete();
                }
            }
        }
    }

    public int getModuleNameColumnWidth()
    {
        // Resolves the column width key for the current locale.
        return (TENANT_DATABASE_UPGRADE_WIZARD_COLUMN.getWidth(locale));
    }

    public boolean getErrors()
    {
        return errors;
    }

    public String getSummaryErrorMessage()
    {
        return summaryErrorMessage;
    }

    /**
     * Static so the worker thread can publish its result without holding a reference to the bean.
     */
    public static void setResult(String guid, Result result)
    {
        results.put(guid, result);
    }

    public static int getWidth(ResourceManager rm)
    {
        return (new CommonBean.Width(rm.getLocale()).wizardWidth(CoreNamespace.CNS, "tenantDatabaseUpgradeWizard"));
    }

    // Holds the selected tenant id
    public String getSelectedTenantId()
    {
        return selectedTenantId;
    }

    public String getTenantName()
    {
        return tenantName;
    }
    
    /**
     * A mutable holder. The worker thread fills it in and then publishes it once through
     * setResult.
     */
    public static class Result
    {
        private OPERATION_STATUS operationStatus;
        private String statusMessage;
        private String tenantName = null;

        public Result()
        {
            this.operationStatus = OPERATION_STATUS.UNDEFINED;
            this.statusMessage = "";
        }

        public Result(OPERATION_STATUS operationStatus, String statusMessage)
        {
            this.operationStatus = operationStatus;
            this.statusMessage = statusMessage;
        }

        public OPERATION_STATUS getOperationStatus()
        {
            return operationStatus;
        }

        public String getStatusMessage()
        {
            return statusMessage;
        }

        public void setOperationStatus(OPERATION_STATUS operationStatus)
        {
            this.operationStatus = operationStatus;
        }

        public void setStatusMessage(String statusMessage)
        {
            this.statusMessage = statusMessage;
        }

        public void setTenantName(String tenantName)
        {
            this.tenantName = tenantName;
        }

        public String getTenantName()
        {
            return tenantName;
        }
    }

    // utility methods for jsp
    public boolean isT0Context()
    {
        return this.context.isT0();
    }

    public boolean isMultiTenantReady()
    {
        // Uses ManagerGlobals for the multi-tenant check on this user's context.
        return ManagerGlobals.isMultiTenant(this.context);
    }
}

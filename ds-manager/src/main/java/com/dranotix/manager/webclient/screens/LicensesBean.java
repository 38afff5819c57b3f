/*
 * Backs the licenses screen. Each request checks the viewing rights and handles the two postback
 * commands of a license update. It then reloads the filtered module status list, the
 * no-activation-code flag and the last-updated date for the page. An UPDATE command starts a
 * daemon LicenseUpdateThread, which runs the license update command and reports through a Progress
 * registered in ProgressPool under the constant key PROGRESS_GUID. A later UPDATECOMPLETE reads
 * that Progress back, turns any error code into a message and deregisters it. The key is the same
 * constant for every request of this screen.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.util.DateUtilities;
import com.dranotix.commoncore.webclient.helpers.Progress;
import com.dranotix.commoncore.webclient.helpers.ProgressPool;
import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.command.Command;
import com.dranotix.manager.core.command.LicenseUpdateCommand;
import com.dranotix.manager.core.db.ActivationCodePeer;
import com.dranotix.manager.core.db.ModuleStatus;
import com.dranotix.manager.core.db.ModuleStatusPeer;
import com.dranotix.manager.core.db.Proxy;
import com.dranotix.manager.core.db.ProxyPeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.core.license.LicenseException;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.LicenseCode;
import com.pelsavio.ds.platform.objects.ModuleCode;
import com.pelsavio.ds.platform.objects.WidthKey;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.DSMLogThread;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LicensesBean extends ScreenBean
{
    /**
     * Key under which the update thread's Progress is registered in ProgressPool. Unlike
     * ModulePropertiesBean, which generates a GUID per dialog, this is a constant.
     */
    public static final String PROGRESS_GUID = "LicensesUpdateLicense";
    /**
     * Rows left after filtering in processRequest; null until the query in processRequest has run.
     */
    private List<ModuleStatus> moduleStatuses = null;
    private String           lastUpdated = null;
    /**
     * True only when the activation-code table has no rows at all.
     */
    private boolean          noACs = false;
    /**
     * Set in the request that started an update, and cleared only when UPDATECOMPLETE finds the
     * Progress complete.
     */
    private boolean          updateRunning = false;
    /**
     * Set only when UPDATECOMPLETE found the Progress complete, whether or not the update failed.
     */
    private boolean          updateFinished = false;
    /**
     * Empty unless a finished update reported an error; then it holds the localized text chosen by
     * handleError.
     */
    private String           errorString = "";

    /**
     * Locale-dependent widths for the page's controls; the third argument is the default handed to
     * WidthKey.
     */
    private final static WidthKey VIEW_DETAILS_BUTTON = new WidthKey(
            CoreNamespace.CNS, "dimensions.viewDetailsButton.width", 100);
    public final static WidthKey LICENSES_STATUS_COLUMN = new WidthKey(
            CoreNamespace.CNS, "dimensions.licensesStatusColumn.width", 210);
    public final static WidthKey UPDATE_INFORMATION_BUTTON = new WidthKey(
            CoreNamespace.CNS, "dimensions.updateInformationButton.width", 180);
    
    @Override
    public boolean processRequest() throws AuthenticationException, ModelException
    {
        // Viewing rights are checked before any postback command, so a user without LICENSE_VIEW
        // can neither start nor finish an update.
        if (!can(Rights.Right.LICENSE_VIEW))
        {
            throw new AuthenticationException("Invalid access, this user is not allowed to view the screen.");
        }
        // The T0 context may always use the screen; a tenant context may use it only when
        // per-tenant licensing is on.
        if (!context.isT0() && !ManagerGlobals.isPerTenantLicensing(context))
        {
            throw new AuthenticationException("Invalid access, tenant is not controlling licenses.");
        }
        
        if (isPostback())
        {
            // UPDATE also needs LICENSE_CHANGE; without it the command falls through and the page
            // just reloads.
            if (isCommand("UPDATE") && can(Rights.Right.LICENSE_CHANGE))
            {
                // The thread writes its result into this Progress, and UPDATECOMPLETE reads it
                // back under the same key.
                Progress progress = ProgressPool.getInstance(PROGRESS_GUID);
                LicenseUpdateThread licenseUpdateThread = new LicenseUpdateThread(progress, context);
                // A daemon thread does not keep the JVM alive, so a running update does not block
                // shutdown.
                licenseUpdateThread.setDaemon(true);
                licenseUpdateThread.start(); 
                updateRunning = true;
                onloadCustom("startProgressMonitor();");
            }
            else if (isCommand("UPDATECOMPLETE"))
            {
                // The lookup may return null, as the check shows. A null or unfinished Progress
                // leaves every flag unchanged, so a later UPDATECOMPLETE can look again.
                Progress progress = ProgressPool.getProgress(PROGRESS_GUID);
                if (progress!=null && progress.isComplete())
                {
                    updateRunning = false;
                    updateFinished = true;
                    if (progress.isError())
                    {
                        handleError(progress.getErrorCode());
                    }
                    else
                    {
                        errorString = "";
                    }
                    // The entry is removed only once the update is complete, so an update that is
                    // still running keeps its entry.
                    ProgressPool.deregister(PROGRESS_GUID);
                }
            }
        }
        TNConnection connection = null;
        try
        {
            // A SOCKS5 outbound proxy only adds an info message; the status list below still
            // loads.
            Integer proxyID = ProxyPeer.getManagerOutboundProxyID();
            if (proxyID != null) {
                Proxy proxy = ProxyPeer.retrieveFromT0ByPK(proxyID);
                // protocol 2 is SOCKS5
                if (proxy.getProtocol().intValue() == 2) {
                    setMessage(SEVERITY_INFO, rm.getString("licenses.unsupportedSocks5Proxy"));
                }
            }
            connection = context.beginConnection();
            // The empty Criteria selects every module status row, and their summary fields are
            // filled on the same connection.
            moduleStatuses = ModuleStatusPeer.doSelect(new Criteria(), connection);
            ModuleStatusPeer.populateSummaryFields(moduleStatuses, connection);
            Iterator<ModuleStatus> iterator = moduleStatuses.iterator();
            // Drops rows whose license code is no longer known and the ALL_MODULES row. In a
            // tenant context it also drops rows whose license code belongs to a non-protection
            // module.
            while (iterator.hasNext()) {
                ModuleStatus ms = iterator.next();
                LicenseCode lc = ModuleCode.getLicenseCode(ms.getLicenseCode());
                if (lc == null) {
                	// license code has been removed.
                	iterator.remove();
                } else if (lc.getCode() == LicenseCode.ALL_MODULES) {
                    iterator.remove();
                }
                if (!context.isT0()) {
                    // remove non protection options in tenant version
                    Set<ModuleCode> nonProtectionModuleCodes = ModuleCode.getAllNonProtection();
                    for (ModuleCode m : nonProtectionModuleCodes) {
                        if (m.getLicenseCode().equals(lc)) {
                            iterator.remove();
                        }
                    }
                }
            }
            // For example, a system with no activation code entered yet gives a count of 0, so
            // noACs is true.
            noACs = ActivationCodePeer.doCount(new Criteria(), connection) == 0;
            // The hidden licenseInfoLastUpdated setting holds the time of the last update,
            // formatted here for the context.
            lastUpdated = DateUtilities.getDate(context, Settings.loadSystemSetting(SystemSettingHidden.licenseInfoLastUpdated, connection).getValueAsDate());
        }
        catch (Exception ex)
        {
            // Load failures are logged and the page still renders, with whatever fields were set
            // before the failure.
            log.error("Error unable to load: ", ex);
            return true;
        }
        finally
        {
            // Runs on every path; connection may still be null here if beginConnection threw.
            context.close(connection);            
        }
        return true;
    }
    
    /**
     * Maps the error code stored in the Progress to localized text; any code other than 8 gives
     * the general failure text.
     */
    private void handleError(int errorCode) {
        switch (errorCode)
        {
            // error code 8: unsupported SOCKS5 proxy protocol
            case 8:
                errorString = rm.getString("licenses.updateFailed.unsupportedProxyProtocolSocks5");
                break;
            default:
                errorString = rm.getString("licenses.updateFailed.general");
                break;
        }
    }
    
    public List<ModuleStatus> getModuleStatuses()
    {
        return moduleStatuses;
    }

    public boolean canAddLicense()
    {
        return can(Rights.Right.LICENSE_CHANGE);
    }

    public String getLastUpdated()
    {
        return lastUpdated;
    }

    public boolean getNoACs()
    {
        return noACs;
    }

    public boolean isUpdateRunning()
    {
        return updateRunning;
    }

    public boolean isUpdateFinished()
    {
        return updateFinished;
    }
    
    public String getErrorString()
    {
        return errorString;
    }
    
    /**
     * Runs the license update off the request thread. The finally block marks the Progress
     * complete on every path. On failure the error flag is set first and, for a LicenseException,
     * its error code as well.
     */
    public static class LicenseUpdateThread extends DSMLogThread
    {
        protected final static Log log = LogFactory.getLog(LicenseUpdateThread.class);
        
        Progress progress = null;
        Context context = null;

        public LicenseUpdateThread(Progress progress, ILimitedContext context)
        {
            super(context);
            this.progress = progress;
            // Any ILimitedContext that is not a Context fails here with a ClassCastException.
            this.context = (Context)context;
        }

        public void run()
        { 
            try
            {
                // small delay between presentation thread and logic thread so the user gets automatically to the progress screen
                try { Thread.sleep(2 * 1000); } catch (Exception e){}
                Command licenseUpdateCommand = new LicenseUpdateCommand(true, context);
                licenseUpdateCommand.execute();
            }
            catch (LicenseException e)
            {
                log.error("Error while updating licenses: ", e);
                progress.setError();
                progress.setErrorCode(e.getErrorCode());
                // This return still runs the finally block, so setComplete follows setError and
                // setErrorCode.
                return;
            }
            catch (Exception e)
            {
                log.error("Error while updating licenses: ", e);
                progress.setError();
                return;
            }
            finally
            {
                // In program order this comes after the error fields, on success and on failure
                // alike.
                progress.setComplete();
            }      
        }
    }

    /**
     * The width is resolved for the request locale on each call.
     */
    public int getDetailsButtonWidth()
    {
        return VIEW_DETAILS_BUTTON.getWidth(locale);
    }

    public int getLicenseStatusColumnWidth()
    {
        return LICENSES_STATUS_COLUMN.getWidth(locale);
    }

    public int getUpdateInformationButtonWidth()
    {
        return UPDATE_INFORMATION_BUTTON.getWidth(locale);
    }
}

/*
 * Backs the properties dialog of a single licensed module, with the same access checks and
 * license-update flow as the licenses screen. Here each dialog gets its own Progress key. A GUID
 * is generated on first display and round-tripped as the guid parameter. UPDATE uses that key to
 * register the Progress, and UPDATECOMPLETE uses it to read and deregister it. After the commands,
 * every request reloads the status row of the module named by moduleID, its activation code when
 * one is linked, and the last-updated date. A load failure is thrown as a ModelException.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.general.GUIDGenerator;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.util.DateUtilities;
import com.dranotix.commoncore.webclient.helpers.Progress;
import com.dranotix.commoncore.webclient.helpers.ProgressPool;
import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.command.Command;
import com.dranotix.manager.core.command.LicenseUpdateCommand;
import com.dranotix.manager.core.db.ActivationCode;
import com.dranotix.manager.core.db.ActivationCodePeer;
import com.dranotix.manager.core.db.ModuleStatus;
import com.dranotix.manager.core.db.ModuleStatusPeer;
import com.dranotix.manager.core.db.Proxy;
import com.dranotix.manager.core.db.ProxyPeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.core.license.LicenseException;
import com.dranotix.manager.webclient.CommonBean;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.WidthKey;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.DSMLogThread;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.security.Rights;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ModulePropertiesBean extends ScreenBean
{
    /**
     * Progress key for this dialog; empty until processRequest sets it from the postback or from a
     * new GUID.
     */
    private String              guid = "";
    /**
     * Taken from the moduleID parameter on each request and used to select the status row.
     */
    private Integer             moduleID = null;
    private ModuleStatus        moduleStatus = null;
    /**
     * Null when the module has no linked activation code; getActivationCode then returns the
     * localized N/A text.
     */
    private ActivationCode      activationCode = null;
    private String              lastUpdated = null;
    private boolean             updateRunning = false;
    private boolean             updateFinished = false;
    private String              errorString = "";
    
    public static final int DIALOG_DEFAULT_HEIGHT = 540;
    
    /**
     * Locale-dependent column widths; the third argument is the default handed to WidthKey.
     */
    private final static WidthKey MODULE_PROPERTIES_LABEL_COLUMN = new WidthKey(CoreNamespace.CNS, "dimensions.modulePropertiesLabelColumn.width", 110);
    private final static WidthKey MODULE_PROPERTIES_STATUS_COLUMN = new WidthKey(CoreNamespace.CNS, "dimensions.modulePropertiesStatusColumn.width", 100);
    
    @Override
    public boolean processRequest() throws ModelException, AuthenticationException
    {
        if (!can(Rights.Right.LICENSE_VIEW))
        {
            throw new AuthenticationException("Invalid access, this user is not allowed to view the screen.");
        }
        if (!context.isT0() && !ManagerGlobals.isPerTenantLicensing(context))
        {
            throw new AuthenticationException("Invalid access, tenant is not controlling licenses.");
        }
        //get module id
        moduleID = getParameterAsInteger("moduleID");
        
        if (isPostback())
        {
            //make sure the guid is set
            guid = getParameterAsString("guid");
            
            // UPDATE also needs LICENSE_CHANGE; without it the command falls through and the
            // dialog just reloads.
            if (isCommand("UPDATE") && can(Rights.Right.LICENSE_CHANGE))
            {
                // The key comes from this dialog, so two dialogs open at once register separate
                // Progress entries.
                Progress progress = ProgressPool.getInstance(guid);
                LicenseUpdateThread licenseUpdateThread = new LicenseUpdateThread(progress, context);
                licenseUpdateThread.setDaemon(true);
                licenseUpdateThread.start(); 
                updateRunning = true;
                onloadCustom("startProgressMonitor();");
            }
            else if (isCommand("UPDATECOMPLETE"))
            {
                Progress progress = ProgressPool.getProgress(guid);
                // A null or unfinished Progress leaves the flags unchanged, so a later
                // UPDATECOMPLETE can look again.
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
                    ProgressPool.deregister(guid);
                }
            }
        }
        else
        {
            //generate a new guid
            guid = new GUIDGenerator().toString();
        }
        
        TNConnection con = null;
        try
        {
            // A SOCKS5 outbound proxy only adds an info message before the module data loads.
            Integer proxyID = ProxyPeer.getManagerOutboundProxyID();
            if (proxyID != null) {
                Proxy proxy = ProxyPeer.retrieveFromT0ByPK(proxyID);
                // protocol 2 is SOCKS5
                if (proxy.getProtocol().intValue() == 2) {
                    setMessage(SEVERITY_INFO, rm.getString("licenses.unsupportedSocks5Proxy"));
                }
            }
            con = context.beginConnection();
            Criteria criteria = new Criteria();
            // Filters on the Module column. get(0) takes the first match, so an empty result
            // throws IndexOutOfBoundsException, which becomes the ModelException below.
            criteria.where("Module", moduleID);
            moduleStatus = (ModuleStatus) ModuleStatusPeer.doSelect(criteria, con).get(0);
            moduleStatus.populateSummaryFields(con);
            // The activation code is loaded only when the status row links one; otherwise
            // activationCode stays null.
            if (moduleStatus.getActivationCodeID() != null)
            {
                activationCode = ActivationCodePeer.retrieveByPK(moduleStatus.getActivationCodeID(), con);
            }
            // The setting is loaded through the context here, while the module rows use the open
            // connection.
            lastUpdated = DateUtilities.getDate(context, Settings.loadSystemSetting(SystemSettingHidden.licenseInfoLastUpdated, context).getValueAsDate()); 
        }
        catch(Exception ex)
        {
            // Unlike the licenses screen, a load failure aborts the request instead of rendering a
            // partial page.
            throw new ModelException("Error loading data", ex);
        }
        finally
        {
            context.close(con);       
        }        
        return true;
    }

    /**
     * Maps the error code stored in the Progress to the dialog's localized text; any code other
     * than 8 gives the general failure text.
     */
    private void handleError(int errorCode) {
        switch (errorCode)
        {
            // error code 8: unsupported SOCKS5 proxy protocol
            case 8:
                errorString = rm.getString("moduleProperties.updateFailed.unsupportedProxyProtocolSocks5");
                break;
            default:
                errorString = rm.getString("moduleProperties.updateFailed.general");
                break;
        }
    }
    
    public String getGuid() {
        return guid;
    }
    
    public Integer getModuleID() {
        return moduleID;
    }
    
    /**
     * These getters read summary fields filled by populateSummaryFields, so they need moduleStatus
     * loaded in this request.
     */
    public String getModuleName() {
        return moduleStatus.getSummaryModuleName();
    }

    public String getModuleLightIcon() {
        return moduleStatus.getSummaryModuleLightIcon();
    }
    
    public String getModuleStatus() {
        return moduleStatus.getSummaryModuleStatus();
    }
    
    public String getVersionType() {
        return moduleStatus.getSummaryVersionType();
    }
    
    public String getExpires() {
        return moduleStatus.getSummaryExpires();
    }
    
    public boolean hasActivationCode() {
        return activationCode != null;
    }
    
    public String getActivationCode() {
        // Falls back to the localized N/A text when no code is linked, so the page never gets null
        // here.
        if (activationCode != null) {
            return activationCode.getActivationCode();
        }
        return PlatformResources.NA.getString(locale);
    }
    
    public String getLastUpdated() {
        return lastUpdated;
    }
    
    public boolean canAddLicense() {
        return can(Rights.Right.LICENSE_CHANGE);
    }
    
    public boolean isUpdateRunning() {
        return updateRunning;
    }

    public boolean isUpdateFinished() {
        return updateFinished;
    }
    
    public String getErrorString() {
        return errorString;
    }
    
    /**
     * Static, needing only a ResourceManager: returns the dialog width for its locale under the
     * moduleProperties key, with 700 as the default passed to screenWidth.
     */
    public static int getWidth(ResourceManager rm) {
        CommonBean.Width width = new CommonBean.Width(rm.getLocale());
        return width.screenWidth(CoreNamespace.CNS, "moduleProperties", 700);
    }

    
    /**
     * Runs the license update off the request thread and reports through the Progress registered
     * under this dialog's GUID. The finally block marks that Progress complete on every path,
     * after any error flag and error code.
     */
    public static class LicenseUpdateThread extends DSMLogThread
    {
        protected final static Log log = LogFactory.getLog(LicenseUpdateThread.class);

        Progress progress = null;
        Context context   = null;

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
                // This return still runs the finally block, so setComplete follows the error
                // fields.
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
                progress.setComplete();
            }      
        }
    }

    public int getLabelColumnWidth()
    {
        return MODULE_PROPERTIES_LABEL_COLUMN.getWidth(locale);
    }
    
    public int getStatusColumnWidth()
    {
        return MODULE_PROPERTIES_STATUS_COLUMN.getWidth(locale);
    }

    public int getUpdateInformationButtonWidth()
    {
        // Reuses the licenses screen's width key, so the update button has the same width on both
        // screens.
        return com.dranotix.manager.webclient.screens.LicensesBean.UPDATE_INFORMATION_BUTTON.getWidth(locale);
    }
}

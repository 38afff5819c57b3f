/*
 * A wizard screen that builds a tenant template from a chosen active tenant other than the primary
 * one. On first load it preselects the first tenant by name, and postbacks take the selected id
 * from the request. Leaving the introduction page checks that a tenant is selected and looks up
 * its name. Leaving the confirm page starts a daemon thread that calls
 * TenantTemplateService.generateTemplate, stores a Result under the progress GUID in a static
 * synchronized map, and marks the progress complete. The accessors read that map by the page's
 * GUID, and on success the opener is told which tenant's template was created.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.webclient.helpers.Progress;
import com.dranotix.commoncore.webclient.helpers.ProgressPool;
import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.webclient.CommonBean;
import com.dranotix.manager.webclient.FlowWizardModelBean;
import com.dranotix.manager.webclient.ScreenBean;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.WidthKey;
import com.pelsavio.ds.platform.objects.mt.DSMLogThread;
import com.pelsavio.ds.platform.objects.mt.TenantInfo;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.ds.platform.rest.ObjectExistsException;
import com.pelsavio.ds.platform.rest.utils.MultiTenantHelper;
import com.pelsavio.manager.mt.TenantTemplateService;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TenantTemplateCreationWizardBean extends FlowWizardModelBean {
    public static final int DIALOG_DEFAULT_HEIGHT = 485;
    public static final int DIALOG_DEFAULT_WIDTH = 700;
    private static final WidthKey TENANT_TEMPLATE_CREATION_WIZARD_COLUMN = new WidthKey(CoreNamespace.CNS, "dimensions.tenantTemplateCreationWizardColumn.width", 400);

    public final static String PAGE_CREATION_TEMPLATE = "Introduction";
    public final static String PAGE_CREATION_CONFIRM = "Confirm";
    public final static String PAGE_CREATION_PROGRESS = "Progress Tenant Template Creation";
    public final static String PAGE_ERROR = "Error";
    public final static String PAGE_RESULTS = "Results";

    /**
     * Page order is introduction, confirm, progress, results, then Close. back() returns indices
     * into this order.
     */
    public static Flow FLOWCREATION = new Flow(new String[]
    {
        PAGE_CREATION_TEMPLATE,
        PAGE_CREATION_CONFIRM,
        PAGE_CREATION_PROGRESS,
        PAGE_RESULTS,
        "Close"
    },
    new int[] { 1 }, new int[] { 2 }, new int[] { 3 });

    private String selectedTenantId = null;
    private String tenantName = null;

    private String summaryErrorMessage;
    private boolean errors;
    /**
     * Static and synchronized, and shared by every bean instance and worker thread. The worker
     * writes through setResult, and request threads read by GUID.
     */
    private static Map<String, Result> results = Collections.synchronizedMap(new HashMap<String, Result>());

    public static enum OPERATION_STATUS {UNDEFINED, SUCCESS, FAILURE};

    @Override
    public boolean canBegin() throws ModelException, AuthenticationException
    {
        // Throws instead of returning false, so access needs both a T0 context and the
        // EDIT_TENANT_SETTINGS right.
        if (!isT0Context() || !can(Rights.Right.EDIT_TENANT_SETTINGS))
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
        // Adds a multi-tenant readiness check to canBegin's checks. All three failures report the
        // same message.
        if (!isT0Context() || !isMultiTenantReady() || !can(Rights.Right.EDIT_TENANT_SETTINGS))
        {
            throw new ModelException(rm.getString("error.tenant.multiTenantIsNotReady"));
        }

        // For example, if the active non-primary tenants are "beta" and "alpha", the sorted list
        // starts with "alpha" and its id is preselected. With none, the id becomes "", which
        // next() rejects.
        if (!isPostback())
        {
            // Set default selected tenant id to the first tenant in the tenant list
            List<TenantInfo> allActiveTenantsExcludingPrimary = this.getActiveTenantsExcludingPrimary();
            if (allActiveTenantsExcludingPrimary.size() >= 1)
            {
                selectedTenantId = allActiveTenantsExcludingPrimary.get(0).getID().toString();
            }
            else
            {
                selectedTenantId = "";
            }
        }
        else 
        {
            // Take the selected tenant id posted back from the page
            selectedTenantId = this.getParameterAsString("tenantId");         
        }
    }

    // Returns a list of active TenantInfo objects, excluding the primary tenant
    private List<TenantInfo> getActiveTenantsExcludingPrimary() 
    {
        // The active tenants are copied into a new list, so removing the primary tenant and
        // sorting do not change the list returned by Tenants.
        List<TenantInfo> allActiveTenantsExcludingPrimary = new ArrayList<TenantInfo>();
        try
        {
            List<TenantInfo> allActiveTenants = Tenants.getAllActiveTenantInfo();
            // Tenant id 0 is treated as the primary tenant. remove() matches by equals and drops
            // only the first match.
            TenantInfo primaryTenant = Tenants.getTenantInfo(0);
            allActiveTenantsExcludingPrimary.addAll(allActiveTenants);
            allActiveTenantsExcludingPrimary.remove(primaryTenant);
            if (!allActiveTenantsExcludingPrimary.isEmpty()) 
            {
                TenantInfoComparator tenantInfoComparator = new TenantInfoComparator();  
                Collections.sort(allActiveTenantsExcludingPrimary,tenantInfoComparator);
            }
        }
        catch (SQLException e)
        {
            // Both lookups run before addAll, so on SQLException the list is always empty.
            // loadData then preselects "".
            log.error("Error during retrieval of active tenants", e);
        }
        return allActiveTenantsExcludingPrimary;
    }

    @Override
    public void next(String fromPage, String toPage) throws ValidationException
    {
        if (fromPage.equals(PAGE_CREATION_TEMPLATE))
        {
            // A null or empty selection raises a validation error instead of moving to the confirm
            // page.
            if (selectedTenantId == null || selectedTenantId.equals(""))
            {
                throw new ValidationException(new Resource(CoreNamespace.CNS, "error.tenantTemplateCreationWizard.tenantNotSelected"));
            }
            else
            {
                // get selected tenant name
                try
                {
                    // Any lookup failure leaves tenantName as it was, which is null if no earlier
                    // lookup succeeded.
                    tenantName = Tenants.getTenantInfo(Integer.valueOf(selectedTenantId)).getTenantName();
                }
                catch(Exception e) 
                {
                }
            }
        }
        else if (fromPage.equals(PAGE_CREATION_CONFIRM))
        {
            // Uses the id from the latest postback; loadData sets it on each postback.
            startCreateTenantTemplateThread();
        }
        else if (fromPage.equals(PAGE_CREATION_PROGRESS))
        {
            // result is null while the thread is still running. isResultSuccess checks for null
            // first, so getTenantName is only reached on a stored result.
            Result result = results.get(getGuid());
            String resultTenantName = "";
            
            if (isResultSuccess())
            {               
                resultTenantName = result.getTenantName();
                this.onloadPostOpener("TENANT_TEMPLATE_CREATED", resultTenantName);
            }            
        }
    }

    @Override
    public int back(String fromPage, String toPage, int currentIndex) throws ValidationException
    {
        // Avoids returning onto a finished progress page by going to index 0, the introduction
        // page. Any other back step moves one page back.
        if (toPage.equals(PAGE_CREATION_PROGRESS))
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
        // Checks only the T0 context and multi-tenant readiness, not rights.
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
        return PAGE_CREATION_TEMPLATE;
    }

    @Override
    public boolean canGoBackAfterProgress()
    {
        // Back is allowed once any result, success or failure, is stored for this GUID.
        if (isTenantExist())
        {
            return true;
        }
        else
            return false;
    }

    private void startCreateTenantTemplateThread()
    {
        // The thread stores its result under progress.getGuid(), and the accessors read with
        // getGuid(), so these must be the same key.
        Progress progress = ProgressPool.getInstance(getGuid());
        TenantTemplateCreationThread tenantCreationThread = new TenantTemplateCreationThread(selectedTenantId, progress, context);
        // A daemon thread does not keep the JVM alive during shutdown.
        tenantCreationThread.setDaemon(true);
        //start to create tenant template
        tenantCreationThread.start();

        // Start the client-side progress monitor once the page loads
        this.onloadCustom("startProgressCreationMonitor();");
    }

    /**
     * Returns false while the thread is still running (no entry yet) and after a failure.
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

        // A failed run keeps the default empty message, so both a missing result and a failure
        // give "".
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

    public static class TenantTemplateCreationThread extends DSMLogThread
    {
        protected static final Log log = LogFactory.getLog(TenantTemplateCreationThread.class);
        String tenantId = null;
        Progress progress = null;
        UserContext context = null;


        public TenantTemplateCreationThread(String tenantId, Progress progress, UserContext context)
        {
            super(context);
            // The id stays a string until run() parses it, so a bad id becomes a FAILURE result
            // instead of an exception in the request thread.
            this.tenantId = tenantId;
            this.progress = progress;
            this.context = context;
        }

        @Override
        public void run()
        {
            Result result = new Result();
            TenantTemplateService tenantCustomFileService = TenantTemplateService.getInstance();
            try
            {
                // Parsing happens inside the try, so a NumberFormatException is caught below and
                // recorded as FAILURE.
                TenantInfo selectedTenant = Tenants.getTenantInfo(Integer.valueOf(tenantId));
                //generate the template from the selected tenant
                tenantCustomFileService.generateTemplate(selectedTenant);
                
                result.setOperationStatus(OPERATION_STATUS.SUCCESS);
                result.setStatusMessage("Create new tenant template successfully");
                // The name is set only on success, so after a failure getResultTenantName returns
                // null.
                result.setTenantName(selectedTenant.getTenantName());
            }
            catch (ObjectExistsException e)
            {
                result.setOperationStatus(OPERATION_STATUS.FAILURE);
                log.error("Error during create tenant template.", e);
            }
            catch (Exception e)
            {
                result.setOperationStatus(OPERATION_STATUS.FAILURE);
                log.error("Error during create tenant template.", e);
            }
            finally
            {
                // setResult runs before setComplete, so a client that sees the progress complete
                // finds the result already stored.
                setResult(progress.getGuid(), result);
                progress.setComplete();
            }
        }
    }

    public int getModuleNameColumnWidth()
    {
        return (TENANT_TEMPLATE_CREATION_WIZARD_COLUMN.getWidth(locale));
    }
    
    public boolean getErrors()
    {
        return errors;
    }
    
    public String getSummaryErrorMessage()
    {
        return summaryErrorMessage;
    }
    
    public static void setResult(String guid, Result result)
    {
        results.put(guid, result);
    }
    
    public static int getWidth(ResourceManager rm)
    {
        return (new CommonBean.Width(rm.getLocale()).wizardWidth(CoreNamespace.CNS, "tenantTemplateCreationWizard"));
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
    
    /** Static class to hold the result of the background processing. **/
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
    public List<TenantInfo> getTenantSelectOptions()
    {
        // Builds the list again on every call, querying the tenants each time the page asks for
        // options.
        return getActiveTenantsExcludingPrimary();
    }

    public boolean isT0Context()
    {
        return this.context.isT0();
    }

    public boolean isMultiTenantReady()
    {
        // Uses MultiTenantHelper for the readiness check on this user's context.
        return MultiTenantHelper.isMultiTenantReady(this.context);
    }
    
    // Used to sort the tenant names
    private class TenantInfoComparator implements Comparator<TenantInfo> 
    {
        public TenantInfoComparator()
        {
        }

        @Override
        public int compare(TenantInfo o1, TenantInfo o2) 
        {
            // String.compareTo is case-sensitive, so "Beta" sorts before "alpha" because uppercase
            // letters have lower code points. A null tenant name throws NullPointerException.
            return o1.getTenantName().compareTo(o2.getTenantName());
        }
    }
}

package com.dranotix.manager.webclient.scheduler.jobschedulers.jobs;

import com.dranotix.manager.core.TenantCacheActionInfo;
import com.dranotix.manager.core.TenantCacheFacade;
import com.dranotix.manager.core.db.Tenant;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.Job;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.rest.impl.TenantAPI;
import com.pelsavio.ds.platform.rest.object.tenant.TenantElement;
import com.pelsavio.manager.mt.TenantSchemaCreationLocker;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Job used to initialize a tenant that is in the requires initialization state.
 */
public class TenantInitializationJob extends Job {
    protected static final Log log = LogFactory.getLog(TenantInitializationJob.class);

    private final Integer tenantID;
    private final TenantCacheFacade.CacheKey cacheKey;

    public TenantInitializationJob(Integer tenantID, TenantCacheFacade.CacheKey cacheKey, ILimitedContext context) {
        super(context);
        this.tenantID = tenantID;
        this.cacheKey = cacheKey;
    }
    
    @Override
    protected void onRun() {
        doJobAction();
    }

    /**
     * Runs only for a tenant in the requires-initialization state. On any failure it deletes the
     * tenant row so a later job can initialize the tenant again.
     */
    public void doJobAction() {
        if (tenantID == null) {
            log.warn("TenantInitializationJob created but have a null tenant ID, cannot continue.");
            return;
        }

        // Created outside the try so both catch blocks can use it to delete the tenant.
        TenantAPI tenantAPI = new TenantAPI();

        try {
            TenantCacheFacade cache = TenantCacheFacade.getFacade();
            Tenant tenantForInit = cache.getTenantForInitialization(tenantID, context);
            if (tenantForInit == null) {
                log.warn("No tenant " + tenantID + " in requires initialization state found");
                return;
            }

            // Passes the tenant from the cache to addTenant as the one being initialized, not a
            // new one.
            TenantCacheActionInfo addInfo = new TenantCacheActionInfo(TenantCacheActionInfo.CacheAction.INITIALIZING, tenantForInit);
            // No admin account, password, email, activation codes or base URL are supplied; the
            // tenant is marked as a trial and needs no confirmation.
            boolean confirmationRequired = false;
            boolean isTrialAccount = true;
            String[] activationCodes = null;
            String adminAcct = null;
            String adminPass = null;
            String adminEmail = null;
            String baseURL = null;

            // Recreate the enough of the Tenant Element so that tenant creation does not fail.
            // Except for language and name there is nothing in this element we care about, so just make
            // up a bunch of default stuff
            TenantElement tenantElement = new TenantElement(TenantCacheFacade.getUniquePlaceHolderName(), cacheKey.getLanguage(), cacheKey.getCountry(), context.getTimeZone().getID());
            tenantElement.setDatabaseServerID(null); // Allow addTenant to choose any database server

            tenantAPI.addTenant(tenantElement, adminAcct, adminPass, adminEmail,
                    activationCodes, context, confirmationRequired, isTrialAccount, baseURL, addInfo, null);

        } catch (TenantSchemaCreationLocker.MTTenantSchemaCreationDisallowedDuringUpgradeException ex) {
            // The upgrade refusal is logged at debug level only; the cleanup is the same as for
            // any other failure.
            log.debug("Could not initialize tenant " + tenantID, ex);

            // Don't keep the tenant row around if there is an error, else subsequent attempts to init this tenant will fail.
            deleteTenantDueToError(tenantAPI);
        } catch (Exception ex) {
            log.error("Could not initialize tenant " + tenantID, ex);

            // Don't keep the tenant row around if there is an error, else subsequent attempts to init this Tenant will fail.
            deleteTenantDueToError(tenantAPI);
        }

    }

    /**
     * Deletion errors are logged and swallowed, so the error path never throws out of the job.
     */
    private void deleteTenantDueToError(TenantAPI tenantAPI) {
        try {
            tenantAPI.deleteTenantById(tenantID, context);
        } catch (Exception ex) {
            log.error("Error while deleting broken tenant", ex);
        }
    }

}

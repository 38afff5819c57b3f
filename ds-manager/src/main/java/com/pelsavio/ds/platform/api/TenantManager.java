/*
 * Lets a platform hook into tenant handling by forwarding each callback or plugin to a static
 * registry, mostly keyed by platform.getNamespace(). The hooks cover tenant add, save, state
 * change, module configuration, delete, history saves, the properties screen and the BIF export.
 * deregisterAll later passes that namespace back to those registries. The confirmation email
 * generator sits in a single shared slot, so the manager keeps a flag that records whether its own
 * generator took that slot.
 */
package com.pelsavio.ds.platform.api;

import com.dranotix.manager.core.command.TenantDeleteCommand;
import com.dranotix.manager.core.command.TenantSaveCommand;
import com.dranotix.manager.core.db.TenantHistory;
import com.dranotix.manager.core.db.TenantPeer;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.BIFFeedbackJob;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.BIFFeedbackPlugin;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.MaintenanceJob;
import com.dranotix.manager.webclient.screens.TenantPropertiesBean;
import com.pelsavio.ds.platform.objects.IVoidCallback;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.mt.ITenantConfirmationEmailGenerator;
import com.pelsavio.ds.platform.objects.mt.ITenantPasswordExpiryEmailGenerator;

import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@SuppressWarnings({"UnusedDeclaration"})
public class TenantManager extends AbstractManager {
    public static final Log log = LogFactory.getLog(TenantManager.class);
    // This is true only after TenantSaveCommand has accepted this manager's generator.
    // deregisterAll reads the flag and resets it.
    private boolean registeredConfirmationEmailGenerator = false;

    protected TenantManager(Platform platform) {
        super(platform);
    }

    // The factory is set with no namespace, through a setter on TenantPeer.
    public void registerSummaryFieldOverrideFactory(TenantPeer.TenantSummaryFieldOverrideFactory summaryFieldOverrideFactory) {
        TenantPeer.setSummaryFieldOverrideFactory(summaryFieldOverrideFactory);
    }

    // Here the namespace is the caller's argument, not this platform's. In deregisterAll these
    // callbacks are cleared by a call that takes no namespace.
    public void registerOnTenantAddedCallback(Namespace ns, IVoidCallback<TenantSaveCommand.TenantAddedCallbackData, Exception> cb) {
        TenantSaveCommand.registerOnTenantAddedCallback(ns, cb);
    }

    /**
     * Registration for additional tabs on the tenant properties screen.
     */
    public void registerPropertiesTab(TenantPropertiesBean.TenantTab tenantTab) {
        TenantPropertiesBean.registerPropertiesTab(platform.getNamespace(), tenantTab);
    }

    public void registerTenantHistorySaveCallback(IVoidCallback<TenantHistory.SaveCallbackData, SQLException> cb) {
        TenantHistory.registerSaveCallback(platform.getNamespace(), cb);
    }

    /**
     * This is how you add fields to the BIF export.
     */
    public void registerBIFCallback(BIFFeedbackPlugin BIFPlugin) {
        BIFFeedbackJob.registerBIFCallback(platform.getNamespace(), BIFPlugin);
    }

    /**
     * Callback for tenant state changes.
     */
    public void registerTenantStateChangeCallback(IVoidCallback<TenantSaveCommand.TenantStateChangeCallbackData, SQLException> cb) {
        // The same callback is registered in both TenantPropertiesBean and TenantSaveCommand under
        // one namespace. deregisterAll passes that namespace to both, through
        // TenantPropertiesBean.deregisterAll and deregisterAllTenantStateChangeCallbacks.
        TenantPropertiesBean.registerStateChangeCallback(platform.getNamespace(), cb);
        TenantSaveCommand.registerTenantStateChangeCallback(platform.getNamespace(), cb);
    }

    public void registerTenantModuleConfiguredCallback(IVoidCallback<TenantSaveCommand.TenantModuleConfiguredCallbackData, Exception> cb) {
        TenantSaveCommand.registerOnTenantModuleConfiguredCallback(platform.getNamespace(), cb);
    }

    public void registerTenantConfirmationEmailGenerator(ITenantConfirmationEmailGenerator emailGenerator) {
        // No namespace is passed here. The generator lives in one slot shared by all platforms,
        // which is why the flag below is needed.
        // Currently only one plugin can be registered with this; a later one is refused.
        if (TenantSaveCommand.registerTenantConfirmationEmailGenerator(emailGenerator)) {
            // The flag is set only on a true return. A refused generator leaves it false, so this
            // manager never claims the slot it did not get.
            registeredConfirmationEmailGenerator = true;
        }
    }

    /**
     * Email generator for notifying a tenant a password is about to expire.
     */
    public void registerTenantPasswordExpiryEmailGenerator(ITenantPasswordExpiryEmailGenerator emailGenerator) {
        // The generator goes to MaintenanceJob with no namespace.
        MaintenanceJob.registerTenantPasswordExpiryEmailGenerator(emailGenerator);
    }

    public void registerTenantDeleteCallback(IVoidCallback<TenantDeleteCommand.TenantDeleteCallbackData, SQLException> deleteCb) {
        TenantDeleteCommand.registerTenantDeletionCallback(platform.getNamespace(), deleteCb);
    }

    @Override
    public void deregisterAll() {
        // The properties tabs and the state-change callbacks held by TenantPropertiesBean are
        // dropped together, under this namespace.
        TenantPropertiesBean.deregisterAll(platform.getNamespace());
        TenantHistory.deregisterAllSaveCallbacks(platform.getNamespace());
        // This is the only clear here that takes no namespace, because the matching register
        // method used the caller's namespace.
        TenantSaveCommand.deregisterAllTenantAddedCallbacks();
        TenantSaveCommand.deregisterAllTenantStateChangeCallbacks(platform.getNamespace());
        TenantSaveCommand.deregisterAllTenantModuleConfiguredCallbacks(platform.getNamespace());
        TenantDeleteCommand.deregisterAllTenantDeletionCallbacks(platform.getNamespace());

        // Suppose platform A's generator took the slot and platform B's was refused. Only A has
        // the flag set, so B's deregisterAll leaves A's generator in place. Resetting the flag
        // stops a second call from clearing a generator that another platform registered in the
        // meantime.
        if (registeredConfirmationEmailGenerator) {
            TenantSaveCommand.deregisterTenantConfirmationEmailGenerator();
            registeredConfirmationEmailGenerator = false;
        }

        // The namespace goes to BIFFeedbackJob, the class that registerBIFCallback wrote to.
        BIFFeedbackJob.deregisterAllSaveCallbacks(platform.getNamespace());
    }
}

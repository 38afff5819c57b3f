/*
 * Listens for a tenant module being configured and hands the event's data on to
 * PluginManager.configureNewTenant, so that plugin setup runs for the new tenant.
 */
package com.pelsavio.ds.platform.plugin.callbacks;

import com.dranotix.manager.core.command.TenantSaveCommand;
import com.pelsavio.ds.platform.objects.IVoidCallback;
import com.pelsavio.ds.platform.plugin.PluginManager;

public class OnTenantPluginConfiguredCallback implements IVoidCallback<TenantSaveCommand.TenantModuleConfiguredCallbackData, Exception>{
    
    public OnTenantPluginConfiguredCallback() {}
    
    @Override
    public void performVoidCallback(TenantSaveCommand.TenantModuleConfiguredCallbackData callbackData) throws Exception {
        // Each getter's value is passed straight through in the order that configureNewTenant
        // takes its parameters. Any exception it throws reaches the caller of the callback.
        PluginManager.configureNewTenant( 
            callbackData.getContext(), 
            callbackData.getTenantInfo(), 
            callbackData.getAdminUsername(), 
            callbackData.getAdminPassword(), 
            callbackData.getAdminEmail(),
            callbackData.getActivationCodes(), 
            callbackData.isConfirmationRequired(), 
            callbackData.getCacheInfo()
           );
    }
}

package com.pelsavio.ds.platform.api;

import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.license.LicenseStatus;
import com.pelsavio.ds.platform.objects.LicenseCode;
import com.pelsavio.ds.platform.objects.ModuleCode;
import com.pelsavio.ds.platform.objects.mt.Context;

import java.sql.SQLException;
import java.util.Collection;

/**
 * Functions related to modules
 */
public class ModuleManager extends AbstractManager {

    protected ModuleManager(Platform platform) {
        super(platform);
    }

    /**
     * Register the provided module code and add its license code for the specified context.
     * 
     * @param mc
     * @param context
     */
    public void installModuleCode(ModuleCode mc, Context context) throws SQLException {
        // Add the module code under this namespace
        ModuleCode.addModuleCode(mc, platform.getNamespace());
        // enable it ...
        ManagerGlobals.addLicenseCode(mc.getLicenseCode(), context);
        // and clear the statuses to force them all to re-test
        ManagerGlobals.clearTenantLicenseStatus();
    }

    /**
     * Register the provided module code.
     * 
     * @param mc
     */
    public void registerModuleCode(ModuleCode mc) throws SQLException {
        // Add the module code under this namespace
        ModuleCode.addModuleCode(mc, platform.getNamespace());
        // and clear the statuses to force them all to re-test
        ManagerGlobals.clearTenantLicenseStatus();
    }

    /**
     * Register a metadata provider for the provided LicenseCode
     * 
     * @param lc
     * @param provider
     */
    public void registerLicenseMetadataProvider(LicenseCode lc, LicenseStatus.MetadataProvider provider) {
        // No namespace is passed here; the provider is removed in deregisterAll through the
        // license codes of this namespace's module codes.
        LicenseStatus.registerMetadataProvider(lc, provider);
    }

    /**
     * Undoes what this platform's namespace registered: its module codes and the metadata
     * providers keyed by their license codes.
     */
    @Override
    public void deregisterAll() {
        // FIXME - is there anything other than the Module Code themselves to deregister?
        Collection<ModuleCode> moduleCodes = ModuleCode.getAllFrom(platform.getNamespace());
        // The codes are read before they are removed, because the license codes they carry are
        // still needed afterwards to drop each metadata provider.
        ModuleCode.removeModuleCodes(platform.getNamespace());
        for (ModuleCode mc : moduleCodes) {
            LicenseStatus.deregisterMetadataProvider(mc.getLicenseCode());
        }
    }

}

package com.dranotix.manager.webclient.screens.objects;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.status.ModuleStatusProvider;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.core.util.PopulatedSingleSecurityProfile;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.PlatformSettingsKeys;
import com.pelsavio.ds.platform.objects.ThingsByNamespace;
import com.pelsavio.ds.platform.objects.mt.UserContext;

import java.util.Collection;
import java.util.Iterator;

import javax.servlet.ServletContext;

/**
 * SecurityProfileStatus is a screen object that encapsulates any information that is to be
 * displayed on the security profile status screen. Your marjor business logic be in a
 * manager or dao.
 */
public class SecurityProfileStatus {
    // Registry of extensions to add status information to this object
    private static ThingsByNamespace<ModuleStatusProvider<SecurityProfile>> registeredProviders = new ThingsByNamespace<>();


    /**
     * Register a Provider which can inject status into the Security Profile Status page
     *
     * @param namespace namespace for provider
     * @param provider the provider to register
     */
    public static void registerProvider(Namespace namespace, ModuleStatusProvider<SecurityProfile> provider) {
        // This registry is separate from the HostStatus ones, so registering here adds nothing to
        // the host page.
        registeredProviders.addTo(namespace, provider);
    }

    /**
     * Deregister ALL Providers which can inject status into the Security Profile Status page, from the given namespace
     *
     * @param namespace namespace to deregister
     */
    public static void deregisterAllProviders(Namespace namespace) {
        // Removes only providers registered under this namespace; providers under other namespaces
        // stay registered.
        registeredProviders.removeAllFrom(namespace);
    }
    
    /**
     * Returns a collection of all the currently registered Providers.
     *
     * @return Collection of Provider, or an empty collection if no Providers
     * are currently registered.
     */
    public static Collection<ModuleStatusProvider<SecurityProfile>> getProviders() {
        return registeredProviders.getAll();
    }

    /**
     * Returns the currently registered Provider corresponding to the given
     * provider name.
     *
     * @param name String identifying the module status provider provider.
     *
     * @return Provider if there is one registered matching the given
     * provider name, null otherwise.
     */
    public static ModuleStatusProvider<SecurityProfile> getProvider(String name) {
        // Returns the first provider whose module code string equals the name, in getAll order. A
        // null name never matches, so it returns null.
        Iterator<ModuleStatusProvider<SecurityProfile>> iter = registeredProviders.getAll().iterator();
        while (iter.hasNext()) {
            ModuleStatusProvider<SecurityProfile> provider = iter.next();
            if (provider.getModuleCode().getModuleCodeString().equals(name))
                return provider;
        }
        return null;
    }
    

    // Constructor variables
    private SecurityProfile securityProfile;
    
    
    // Display variables
    private boolean preview = false;
    private boolean hideUnlicensedModules = false;
    
    
    /**
     * Constructor
     *
     * @param preview whether we are displaying in preview mode
     */
    public SecurityProfileStatus(PopulatedSingleSecurityProfile securityProfilePopulator, boolean preview, ServletContext servletContext, ResourceManager rm, String backgroundColor, UserContext context) throws Exception {
        // The populator must be non-null; the other constructor arguments besides preview and
        // context are not read here.
        this.securityProfile     = securityProfilePopulator.getSecurityProfile();

        // Display mode
        this.preview             = preview;
        
        // Read once at construction, so a later change to the setting is not reflected in this
        // object.
        hideUnlicensedModules = Security.getAdministratorSettingAsBoolean(context, PlatformSettingsKeys.HIDE_UNLICENSED_MODULES);
    }


    // Accessor methods
    public SecurityProfile getSecurityProfile() {
        return securityProfile;
    }
    
    public boolean isPreview() {
        return preview;
    }

    public boolean hideUnlicensedModules() {
        return hideUnlicensedModules;
    }
}

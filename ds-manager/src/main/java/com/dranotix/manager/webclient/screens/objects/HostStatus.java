package com.dranotix.manager.webclient.screens.objects;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.VirtualESX;
import com.dranotix.manager.core.db.VirtualVM;
import com.dranotix.manager.core.db.status.ModuleStatusProvider;
import com.dranotix.manager.core.db.status.RightColumnModuleStatusProvider;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.core.util.PopulatedSingleHost;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.PlatformSettingsKeys;
import com.pelsavio.ds.platform.objects.ThingsByNamespace;
import com.pelsavio.ds.platform.objects.mt.UserContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletContext;

/**
 * HostStatus is a screen object that encapsulates any information that is to be
 * displayed on the Host Status screen. Your marjor business logic be in a
 * manager or dao.
 */
public class HostStatus {
    // Registry of extensions to add status information to this object
    private static ThingsByNamespace<ModuleStatusProvider<Host>> registeredProviders = new ThingsByNamespace<>();
    /**
     * Right-column providers live in their own registry, so getProviders and getProvider never
     * return them.
     */
    private static ThingsByNamespace<RightColumnModuleStatusProvider<Host>> registeredRightColumnProviders = new ThingsByNamespace<>();

    /**
     * Guest list size constants for getGuestListWidth and getGuestListHeight; the tall height
     * applies once the guest list holds more than five hosts.
     */
    public static final int FEATURE_LOCATION_WIDTH = 300;
    public static final int FEATURE_LOCATION_HEIGHT = 100;
    public static final int FEATURE_LOCATION_HEIGHT_TALL = 150;

    // Constructor variables
    private Host host;
    private List<Host> protectionStatus;
    private VirtualVM virtualVM;
    private VirtualESX virtualESX;


    /**
     * Register a Provider which can inject status into the Host Status page
     *
     * @param namespace namespace for provider
     * @param provider the provider to register
     */
    public static void registerProvider(Namespace namespace, ModuleStatusProvider<Host> provider) {
        registeredProviders.addTo(namespace, provider);
    }

    /**
     * Register a right column Provider which can inject status into the Host Status page
     *
     * @param namespace namespace for provider
     * @param provider the provider to register
     */
    public static void registerRightColumnProvider(Namespace namespace, RightColumnModuleStatusProvider<Host> provider) {
        registeredRightColumnProviders.addTo(namespace, provider);
    }

    /**
     * Deregister ALL Providers which can inject status into the Host Status page, from the given namespace
     *
     * @param namespace namespace to deregister
     */
    public static void deregisterAllProviders(Namespace namespace) {
        registeredProviders.removeAllFrom(namespace);
    }

    /**
     * Deregister ALL right column Providers which can inject status into the HostStatus page, from the given namespace
     *
     * @param namespace namespace to deregister
     */
    public static void deregisterAllRightColumnProviders(Namespace namespace) {
        registeredRightColumnProviders.removeAllFrom(namespace);
    }

    /**
     * Returns a collection of all the currently registered Providers.
     *
     * @return Collection of Provider, or an empty collection if no Providers
     * are currently registered.
     */
    public static Collection<ModuleStatusProvider<Host>> getProviders() {
        return registeredProviders.getAll();
    }

    /**
     * Returns the currently registered Provider corresponding to the given
     * provider name.
     *
     * @param name String identifying the module status provider provider.
     *
     * @return Provider if there is one registered matching the given
     * name, null otherwise.
     */
    public static ModuleStatusProvider<Host> getProvider(String name) {
        // Linear scan returning the first provider whose module code string equals the name, in
        // the order getAll yields them. If two providers share a code, that order decides which
        // wins. A null name never matches, so it returns null.
        Iterator<ModuleStatusProvider<Host>> iter = registeredProviders.getAll().iterator();
        while (iter.hasNext()) {
            ModuleStatusProvider<Host> provider = iter.next();
            if (provider.getModuleCode().getModuleCodeString().equals(name))
                return provider;
        }
        return null;
    }

    /**
     * Returns a collection of all the currently registered right column Providers.
     *
     * @return Collection of Provider, or an empty collection if no Providers
     * are currently registered.
     */
    public static Collection<RightColumnModuleStatusProvider<Host>> getRightColumnProviders() {
        return registeredRightColumnProviders.getAll();
    }

    /**
     * Returns the currently registered right column Provider corresponding to the given
     * provider name.
     *
     * @param name String identifying the module status provider provider.
     *
     * @return Provider if there is one registered matching the given
     * name, null otherwise.
     */
    public static ModuleStatusProvider<Host> getRightColumnProvider(String name) {
        // Declared as ModuleStatusProvider, so callers must cast to reach right-column methods.
        // Matching follows the same first-match rule as getProvider.
        Iterator<RightColumnModuleStatusProvider<Host>> iter = registeredRightColumnProviders.getAll().iterator();
        while (iter.hasNext()) {
            ModuleStatusProvider<Host> provider = iter.next();
            if (provider.getModuleCode().getModuleCodeString().equals(name))
                return provider;
        }
        return null;
    }


    // Display variables
    private boolean fullStatusDisplayed = false;
    private boolean esxDetailsDisplayed = false;
    private boolean guestListDisplayed = false;
    private String guestListLabel = "";
    private List<Host> guestListHost = null;
    private List<Host> guestList = null;
    private boolean preview = false;
    private boolean relationsDisplayed = false;
    // Preloaded appliance display variables
    private boolean applianceActivated = false;
    private boolean applianceDeployed = false;
    private String applianceName = "";
    private String hypervisorName = "";
    private String applianceLink = "";
    private String hypervisorLink = "";
    private String applianceIcon = "";
    private String hypervisorIcon = "";
    private boolean showFeatures = true;
    private boolean hideUnlicensedModules = false;
    private String managedByLink = "";
    private String managedByName = "";


    /**
     * Constructor
     *
     * @param preview whether we are displaying in preview mode
     */
    public HostStatus(PopulatedSingleHost hostPopulator, boolean preview, ServletContext servletContext, ResourceManager rm, String backgroundColor, UserContext context) throws Exception {
        this.host                = hostPopulator.getHost();
        this.protectionStatus    = hostPopulator.getProtectionStatus();
        this.virtualVM           = hostPopulator.getVirtualVM();
        this.virtualESX          = hostPopulator.getVirtualESX();

        // Display mode
        this.preview             = preview;
        // Preview mode never shows the full status; only a non-preview screen sets this flag.
        if (!preview)
            fullStatusDisplayed = true;

        // Read once here, so a later change to the setting is not seen by an existing HostStatus.
        hideUnlicensedModules = Security.getAdministratorSettingAsBoolean(context, PlatformSettingsKeys.HIDE_UNLICENSED_MODULES);

        // Virtual display
        if ((host.getVirtualType() == 1) || host.isCloudObject()) {
            relationsDisplayed = host.getVirtualType() == 1;
            // Parent
            if (virtualVM != null && virtualVM.getSummaryParent() != null) {
                hypervisorName = virtualVM.getSummaryParent().getName();
                hypervisorIcon = virtualVM.getSummaryParent().getIcon();

                if (Security.canViewHost(context, virtualVM.getSummaryParent().getHostID()))
                    hypervisorLink = "javascript:doOpenHost(" + virtualVM.getSummaryParent().getHostID() + ");";
            }

            // Appliance - must check the 3 levels of appliance -- protecting, deployed-activated and deployed-not-activated
            // Also need to set the appliance deployed and appliance activated flags
            if (hostPopulator.getProtectingAppliance() != null) {
                applianceDeployed = true;
                applianceActivated = true;
                applianceName = hostPopulator.getProtectingAppliance().getName();
                applianceIcon = hostPopulator.getProtectingAppliance().getIcon();
                if (Security.canViewHost(context, hostPopulator.getProtectingAppliance().getHostID()))
                    applianceLink = "javascript:doOpenHost(" + hostPopulator.getProtectingAppliance().getHostID() + ");";
            }
            else if (hostPopulator.getDeployedActivatedAppliance() != null) {
                applianceDeployed = true;
                applianceActivated = true;
                applianceName = hostPopulator.getDeployedActivatedAppliance().getName();
                applianceIcon = hostPopulator.getDeployedActivatedAppliance().getIcon();
                if (Security.canViewHost(context, hostPopulator.getDeployedActivatedAppliance().getHostID()))
                    applianceLink = "javascript:doOpenHost(" + hostPopulator.getDeployedActivatedAppliance().getHostID() + ");";
            }
            else if (hostPopulator.getDeployedNonActivatedAppliance() != null) {
                applianceDeployed = true;
                applianceActivated = false;
            }
            else {
                applianceDeployed = false;
                applianceActivated = false;
            }

            // A managed-by host takes precedence over a tenant. A tenant gives a name but never a
            // link.
            if(hostPopulator.getManagedByHost() != null){
                managedByName = hostPopulator.getManagedByHost().getName();
                if (Security.canViewHost(context, hostPopulator.getManagedByHost().getHostID()))
                    managedByLink = "javascript:doOpenHost(" + hostPopulator.getManagedByHost().getHostID() + ");";
            }
            else if(hostPopulator.getManagedByTenant() != null){
                managedByName = hostPopulator.getManagedByTenant().getTenantName();
            }

            // Guest list display
        } else if (host.getVirtualType() == 2) {
            guestListDisplayed = true;
            guestListLabel = rm.getString("all.host.guests");
            // With no ESX record the guest list stays null, and callers must handle that.
            if (virtualESX != null) 
                guestList = virtualESX.getSummaryVMList();
            showFeatures = false;
        } else if (host.getVirtualType() == 3) {
            // guestListHost stays null without a VM record, and is an empty list when the VM has
            // no summary parent.
            if (virtualVM != null) {
                guestListHost = new ArrayList<>();
                if (virtualVM.getSummaryParent() != null)
                    guestListHost.add(virtualVM.getSummaryParent());
            }
            guestListDisplayed = true;
            guestListLabel = rm.getString("all.host.protectedGuestsOn");
            // Uses the protected guests from the populator, not the ESX summary list used for type
            // 2.
            guestList = hostPopulator.getProtectedGuests();
            showFeatures = false;
        }


    }


    // Accessor methods
    public Host getHost() {
        return host;
    }

    public boolean isFullStatusDisplayed() {
        return fullStatusDisplayed;
    }
    
    public boolean isEsxDetailsDisplayed() {
        return esxDetailsDisplayed;
    }
    
    public boolean isGuestListDisplayed() {
        return guestListDisplayed;
    }

    public String getGuestListLabel() {
        return guestListLabel;
    }
    
    public VirtualVM getVirtualVM() {
        return virtualVM;
    }
    
    public VirtualESX getVirtualESX() {
        return virtualESX;
    }
    
    public List<Host> getGuestList() {
        return guestList;
    }

    public boolean isPreview() {
        return preview;
    }
    
    public List<Host> getGuestListHost() {
        return guestListHost;
    }
    
    public boolean isRelationsDisplayed() {
        return relationsDisplayed;
    }
    
    public String getApplianceName() {
        return applianceName;
    }
    
    public String getHypervisorName() {
        return hypervisorName;
    }
    
    public String getApplianceLink() {
        return applianceLink;
    }
    
    public String getHypervisorLink() {
        return hypervisorLink;
    }
    
    public String getApplianceIcon() {
        return applianceIcon;
    }
    
    public String getHypervisorIcon() {
        return hypervisorIcon;
    }
    
    public boolean showFeatures() {
        return showFeatures;
    }

    public boolean hideUnlicensedModules() {
        return hideUnlicensedModules;
    }

    public boolean isApplianceActivated() {
        return applianceActivated;
    }

    public boolean isApplianceDeployed() {
        return applianceDeployed;
    }
    
    public List<Host> getProtectionStatus() {
        return protectionStatus;
    }

    public String getManagedByLink() {
      return managedByLink;
    }

    public String getManagedByName() {
      return managedByName;
    }
    
    public boolean showLegend(){
        // An empty protection status list always gives false. The DSVA test is on this screen's
        // host, not on each entry, so for a DSVA host any non-empty list gives true.
        for(Host h:getProtectionStatus()){
            if(h.isAgentActivated() || h.isESX() || host.isDSVA())
                return true;
        }
        return false;
    }
    
    public int getGuestListWidth() {
        return FEATURE_LOCATION_WIDTH;
    }
    
    public int getGuestListHeight() {
        // For example, 6 guests give the tall height, while 5 guests or a null list give the
        // normal height.
        return (this.guestList != null && this.guestList.size() > 5) ? FEATURE_LOCATION_HEIGHT_TALL : FEATURE_LOCATION_HEIGHT;
    }
}

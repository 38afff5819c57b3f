/*
 * Lets a module plug host and security-profile extensions into the manager's static registries.
 * Each register method passes its argument, along with the namespace read from the platform given
 * to the constructor, to a registry on the class that uses it. Those classes range from the Host,
 * SecurityProfile and HostPeer database objects, through the hosts and security-profiles screens
 * and status providers, to updater jobs and virtualization hooks. deregisterAll removes these
 * registrations by namespace in one pass, so a module can be unloaded without tracking what it
 * added. Two exceptions: the TPM visibility tester is not keyed by namespace, and
 * addPossibleIconValues registers nothing.
 */
package com.pelsavio.ds.platform.api;

import com.dranotix.manager.core.command.SecurityProfileDuplicateCommand;
import com.dranotix.manager.core.db.AbstractAgentTypeProvider;
import com.dranotix.manager.core.db.FeatureReportingObject;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostGroupChangeListener;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.ParentSecurityProfileChangeListener;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SecurityProfileChangeListener;
import com.dranotix.manager.core.db.TenantHostUsageExtensionUtil;
import com.dranotix.manager.core.db.TenantHostUsagePeer;
import com.dranotix.manager.core.db.settings.IHostSettingInfo;
import com.dranotix.manager.core.db.status.ModuleStatusProvider;
import com.dranotix.manager.core.db.status.RightColumnModuleStatusProvider;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.HostUpdaterCommandIssueAgentRequestedCommands;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.HostUpdaterJob;
import com.dranotix.manager.core.util.ConfigurationInformationProvider;
import com.dranotix.manager.core.virtual.VirtualUtilities;
import com.dranotix.manager.webclient.screens.HostGeneralBean;
import com.dranotix.manager.webclient.screens.HostsBean;
import com.dranotix.manager.webclient.screens.HostsBeanBitmap;
import com.dranotix.manager.webclient.screens.HostsBeanColumn;
import com.dranotix.manager.webclient.screens.HostsBeanCommand;
import com.dranotix.manager.webclient.screens.HostsBeanToolbarItem;
import com.dranotix.manager.webclient.screens.SecurityProfileWizardBean;
import com.dranotix.manager.webclient.screens.SecurityProfilesBean;
import com.dranotix.manager.webclient.screens.objects.HostStatus;
import com.dranotix.manager.webclient.screens.objects.SecurityProfileStatus;
import com.pelsavio.ds.platform.objects.AbstractVisibilityTester;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.ModuleCode;
import com.pelsavio.ds.platform.objects.Resource;

/**
 * Keeps no state of its own. The platform field used on every line comes from AbstractManager, and
 * each call reads the namespace from it afresh.
 */
public class HostManager extends AbstractManager {
    /**
     * Package-private, so only classes in com.pelsavio.ds.platform.api can create a HostManager.
     */
    HostManager(Platform platform) {
        super(platform);
    }
    
    /**
     * A plugin added here stays registered under this namespace until deregisterAll calls
     * Host.deregisterHostPlugin with the same namespace.
     */
    public void registerHostPlugin(Host.HostPlugin plugin) {
        Host.registerHostPlugin(platform.getNamespace(), plugin); 
    }
    
    public void registerSecurityProfilePlugin(SecurityProfile.SecurityProfilePlugin plugin) {
        SecurityProfile.registerSecurityProfilePlugin(platform.getNamespace(), plugin);
    }
    
    /**
     * The HostPeer method is also named registerHostPlugin but takes a HostPeerPlugin.
     * deregisterAll clears it through HostPeer.deregisterHostPlugin, separately from Host's
     * plugins.
     */
    public void registerHostPeerPlugin(HostPeer.HostPeerPlugin plugin) {
        HostPeer.registerHostPlugin(platform.getNamespace(), plugin);
    }

    public void registerHostBitmapContributor(HostsBeanBitmap.Contributor contributor) {
        HostsBeanBitmap.registerContributor(platform.getNamespace(), contributor);
    }
    
    /**
     * IllegalArgumentException is unchecked, so this clause only advertises that the registry may
     * reject the command. Nothing here catches it, so the exception reaches the caller, as in the
     * other methods declaring it.
     */
    public void registerHostsBeanCommand(HostsBeanCommand beanCommand) throws IllegalArgumentException {
        HostsBeanCommand.registerCommand(platform.getNamespace(), beanCommand);
    }
    
    /**
     * Host columns and toolbar items go to HostsBean itself, while commands go to
     * HostsBeanCommand. deregisterAll clears each of the three with its own call.
     */
    public void registerHostsBeanColumn(HostsBeanColumn<Host> column) throws IllegalArgumentException {
        HostsBean.registerColumn(platform.getNamespace(), column);
    }
    
    public void registerHostsBeanToolbarItem(HostsBeanToolbarItem toolbarItem) throws IllegalArgumentException {
    	HostsBean.registerToolbarItem(platform.getNamespace(), toolbarItem);
    }
    
    /**
     * Uses the same HostsBeanColumn type as the hosts list, here typed on SecurityProfile, and
     * registers it with SecurityProfilesBean instead.
     */
    public void registerSecurityProfilesBeanColumn(HostsBeanColumn<SecurityProfile> column) throws IllegalArgumentException {
        SecurityProfilesBean.registerColumn(platform.getNamespace(), column);
    }
    
	/**
	 * Adds six possible values to the caller's column builder, in a fixed order, each pairing a
	 * traffic-light icon path with a label from the core namespace CNS rather than the platform's.
	 * GREY is used twice, labelled not capable and not activated, so two values share one icon.
	 * The wildcard type accepts a builder of any row type. It registers nothing, so deregisterAll
	 * has nothing to undo for it.
	 */
	public void addPossibleIconValues(HostsBeanColumn.ColumnBuilder<?> featureColumnBuilder) {
		featureColumnBuilder.addPossibleValue(new HostsBeanColumn.HostColumnEnumValue(FeatureReportingObject.Light.GREEN.getIconPath(), new Resource(CoreNamespace.CNS, "hosts.Feature.On")));
		featureColumnBuilder.addPossibleValue(new HostsBeanColumn.HostColumnEnumValue(FeatureReportingObject.Light.ORANGE.getIconPath(), new Resource(CoreNamespace.CNS, "hosts.Feature.Warnings")));
		featureColumnBuilder.addPossibleValue(new HostsBeanColumn.HostColumnEnumValue(FeatureReportingObject.Light.RED.getIconPath(), new Resource(CoreNamespace.CNS, "hosts.Feature.Errors")));
		featureColumnBuilder.addPossibleValue(new HostsBeanColumn.HostColumnEnumValue(FeatureReportingObject.Light.GREY.getIconPath(), new Resource(CoreNamespace.CNS, "hosts.Feature.NotCapable")));
		featureColumnBuilder.addPossibleValue(new HostsBeanColumn.HostColumnEnumValue(FeatureReportingObject.Light.GREY.getIconPath(), new Resource(CoreNamespace.CNS, "hosts.Feature.NotActivated")));
		featureColumnBuilder.addPossibleValue(new HostsBeanColumn.HostColumnEnumValue(FeatureReportingObject.Light.NONE.getIconPath(), new Resource(CoreNamespace.CNS, "hosts.Feature.None")));
	}

    /**
     * Plain status providers and right-column providers sit behind separate HostStatus methods.
     * deregisterAll removes them with deregisterAllProviders and deregisterAllRightColumnProviders
     * respectively.
     */
    public void registerHostModuleStatusProvider(ModuleStatusProvider<Host> statusProvider) {
        HostStatus.registerProvider(platform.getNamespace(), statusProvider);
    }
    
    public void registerHostRightColumnModuleStatusProvider(RightColumnModuleStatusProvider<Host> statusProvider) {
    	HostStatus.registerRightColumnProvider(platform.getNamespace(), statusProvider);
    }
    
    /**
     * Security profiles have only the plain kind of status provider, with no right-column
     * counterpart.
     */
    public void registerSecurityProfileModuleStatusProvider(ModuleStatusProvider<SecurityProfile> statusProvider) {
        SecurityProfileStatus.registerProvider(platform.getNamespace(), statusProvider);
    }

    public void registerSecurityProfileWizardFactory(SecurityProfileWizardBean.SecurityProfileWizardFactory factory) {
    	SecurityProfileWizardBean.registerFactory(platform.getNamespace(), factory);
    }
    
    public void registerConfigurationInformationProviderHelper(ConfigurationInformationProvider.ConfigurationInformationProviderHelper helper) {
        ConfigurationInformationProvider.registerHelper(platform.getNamespace(), helper);
    }
    
    /**
     * The duplicate callback is stored on the command class SecurityProfileDuplicateCommand, not
     * on SecurityProfile, and is removed there by deregisterDuplicateCallbacks.
     */
    public void registerSecurityProfileDuplicateCallback(SecurityProfileDuplicateCommand.ISecurityProfileDuplicateCallback callback) {
    	SecurityProfileDuplicateCommand.registerDuplicateCallback(platform.getNamespace(), callback);
    }

	public void registerHostRequestedCommandCallback(HostUpdaterCommandIssueAgentRequestedCommands.ICommandCallback callback) {
      HostUpdaterCommandIssueAgentRequestedCommands.registerCommandCallback(platform.getNamespace(), callback);
	}

	public void registerTPMChangeMonitor(VirtualUtilities.ITPMChangeMonitor monitor) {
		VirtualUtilities.registerTPMChangeMonitor(platform.getNamespace(), monitor);
	}
	
	/**
	 * Unlike the other register methods, this one passes no namespace. deregisterAll removes the
	 * tester with HostGeneralBean.deregisterTPMVisibilityTester, which takes none either.
	 */
	public void registerTPMVisibilityTester(AbstractVisibilityTester tester) {
		HostGeneralBean.registerTPMVisibilityTester(tester);
	}
	
	public void registerHostCapabilitiesMonitor(HostUpdaterJob.IHostCapabilitiesMonitor monitor) {
		HostUpdaterJob.registerHostCapabilitiesMonitor(platform.getNamespace(), monitor);
	}
	
	public void registerTenantHostUsageExtension(TenantHostUsageExtensionUtil usageExtension) {
		TenantHostUsagePeer.registerTenantHostUsageExtension(platform.getNamespace(), usageExtension);
	}
	
	/**
	 * Ties a module code and a host setting to an affinity group under this namespace. There is no
	 * call here to remove a single binding; deregisterAll drops every binding for the namespace at
	 * once.
	 */
	public void registerCombinedModeAffinity(ModuleCode moduleCode, IHostSettingInfo settingInfo, VirtualUtilities.AFFINITY_GROUP affinityGroup) {
		VirtualUtilities.registerCombinedModeAffinity(platform.getNamespace(), moduleCode, settingInfo, affinityGroup);
	}
	
  public void registerAgentTypeProvider(AbstractAgentTypeProvider agentTypeProvider) {
    Host.registerAgentTypeProvider(platform.getNamespace(), agentTypeProvider);
  }
  
	/**
	 * Listeners for host-group changes and for security-profile changes both register on Host.
	 * Listeners for parent security-profile changes register on SecurityProfile instead.
	 */
	public void registerHostGroupChangeListener(HostGroupChangeListener listener) {
		Host.registerHostGroupChangeListener(platform.getNamespace(), listener);
	}
	
	public void registerSecurityProfileChangeListener(SecurityProfileChangeListener listener) {
		Host.registerSecurityProfileChangeListener(platform.getNamespace(), listener);
	}
	
	public void registerParentSecurityProfileChangeListener(ParentSecurityProfileChangeListener listener) {
		SecurityProfile.registerParentSecurityProfileChangeListener(platform.getNamespace(), listener);
	}
    
	@Override
	public void deregisterAll() {
		Host.deregisterHostPlugin(platform.getNamespace());
    Host.deregisterAgentTypeProviders(platform.getNamespace());
    Host.deregisterHostGroupChangeListeners(platform.getNamespace());
    Host.deregisterSecurityProfileChangeListeners(platform.getNamespace());
    SecurityProfile.deregisterSecurityProfilePlugin(platform.getNamespace());
    SecurityProfile.deregisterParentSecurityProfileChangeListeners(platform.getNamespace());
		HostPeer.deregisterHostPlugin(platform.getNamespace());
		HostsBeanCommand.deregisterAllCommands(platform.getNamespace());
		HostsBean.deregisterAllColumns(platform.getNamespace());
		HostsBean.deregisterAllToolbarItems(platform.getNamespace());
		HostsBeanBitmap.deregisterAllContributors(platform.getNamespace());
		HostStatus.deregisterAllProviders(platform.getNamespace());
		HostStatus.deregisterAllRightColumnProviders(platform.getNamespace());
		SecurityProfilesBean.deregisterAllColumns(platform.getNamespace());
		SecurityProfileStatus.deregisterAllProviders(platform.getNamespace());
		SecurityProfileWizardBean.deregisterFactorys(platform.getNamespace());
	    ConfigurationInformationProvider.deregisterHelper(platform.getNamespace());
	    SecurityProfileDuplicateCommand.deregisterDuplicateCallbacks(platform.getNamespace());
		HostUpdaterCommandIssueAgentRequestedCommands.deregisterAllCommandCallbacks(platform.getNamespace());
		VirtualUtilities.deregisterAllTPMChangeMonitors(platform.getNamespace());
		// Takes no namespace, matching registerTPMVisibilityTester.
		HostGeneralBean.deregisterTPMVisibilityTester();
		HostUpdaterJob.deregisterAllHostCapabilitiesMonitors(platform.getNamespace());
		TenantHostUsagePeer.deregisterAllTenantHostUsageExtensions(platform.getNamespace());
		VirtualUtilities.deregisterAllCombinedModeAffinities(platform.getNamespace());
	}
	
}

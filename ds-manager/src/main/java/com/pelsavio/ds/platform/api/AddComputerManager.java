package com.pelsavio.ds.platform.api;

import com.dranotix.manager.core.general.ExternalHostAndGroupType;
import com.dranotix.manager.webclient.screens.ComputersMenuBean;
import com.dranotix.manager.webclient.screens.HostsBean;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.hosts.AbstractExternalHostAndGroupTypeProvider;
import com.pelsavio.ds.platform.objects.ui.AddComputerDropMenuItem;
import com.pelsavio.ds.platform.objects.ui.ComputersMenuContextItem;

/**
 * Registers add computer menu items and external host and group types.
 */
public class AddComputerManager extends AbstractManager {

    public AddComputerManager(Platform platform) {
        super(platform);
    }

    /**
     * Allows for external menu items to be added to the add computers menu.
     * 
     * @param item
     */
    public void registerAddComputerDropMenuItem(Namespace namespace, AddComputerDropMenuItem item) {
        HostsBean.registerMenuItem(namespace, item);
    }

    /**
     * Allows for external menu items to be added to the context menu.
     * 
     * @param item
     */
    public void registerComputersMenuContextItem(Namespace namespace, ComputersMenuContextItem item) {
        ComputersMenuBean.registerContextItem(namespace, item);
    }

    /**
     * Allows for external host and group types to be registered.
     * 
     * @param item
     */
    public void registerExternalHostAndGroupType(Namespace namespace, ExternalHostAndGroupType item) {
        ExternalHostAndGroupType.registerExternalHostAndGroupType(namespace, item);
    }

    public void registerExternalHostAndGroupTypeProvider(Namespace namespace, AbstractExternalHostAndGroupTypeProvider item) {
        ExternalHostAndGroupType.registerExternalHostAndGroupTypeProvider(namespace, item);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deregisterAll() {
        // Clears the same four kinds of entry as deregisterAllFrom, but always for the platform's
        // namespace.
        HostsBean.deregisterAllMenuItems(platform.getNamespace());
        ComputersMenuBean.deregisterAllContextItems(platform.getNamespace());
        ExternalHostAndGroupType.deregisterAllExternalHostAndGroupTypes(platform.getNamespace());
        ExternalHostAndGroupType.deregisterAllExternalHostAndGroupTypeProvider(platform.getNamespace());
    }

    /**
     * Deregisters everything registered under the given namespace.
     * 
     * @param namespace
     */
    public void deregisterAllFrom(Namespace namespace) {
        HostsBean.deregisterAllMenuItems(namespace);
        ComputersMenuBean.deregisterAllContextItems(namespace);
        ExternalHostAndGroupType.deregisterAllExternalHostAndGroupTypes(namespace);
        ExternalHostAndGroupType.deregisterAllExternalHostAndGroupTypeProvider(namespace);
    }

}

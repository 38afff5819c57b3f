/*
 * Keeps static, process-wide registries of link-menu providers, one for a help menu and one for an
 * account menu, both keyed by Namespace. It also holds a static flag for always hiding the
 * standard header. Extensions register providers under their namespace, and
 * deregisterAllMenuItemExtensions removes a namespace's providers from both registries at once.
 * The getters ask every registered provider for its LinkItems in the given context and flatten the
 * results into one list.
 */
package com.dranotix.manager.webclient.localtags;

import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.ThingsByNamespace;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.ui.AbstractLinkMenuHandler;
import com.pelsavio.ds.platform.objects.ui.LinkItem;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

public class StandardHeaderTag {

    protected static boolean alwaysHideStandardHeader = false;

    private final static ThingsByNamespace<AbstractLinkMenuHandler> registeredHelpMenuItems = new ThingsByNamespace<>();

    public static void registerHelpMenuItemExtensions(final Namespace ns, final AbstractLinkMenuHandler helpMenuProvider) {
        registeredHelpMenuItems.addTo(ns, helpMenuProvider);
    }

    public static List<LinkItem> getRegisteredHelpMenuItemExtensions(final ILimitedContext context) {
        // Each provider may contribute zero or more items, and the list follows the order that
        // getAll returns the providers in.
        return registeredHelpMenuItems.getAll().stream().map(menuItem -> menuItem.getMenuLinkItems(context))
                .flatMap(Collection::stream).collect(java.util.stream.Collectors.toList());
    }

    private final static ThingsByNamespace<AbstractLinkMenuHandler> registeredAccountMenuItems = new ThingsByNamespace<>();

    /**
     * Whatever the parameter name says, providers passed here go into the account menu registry.
     */
    public static void registerAccountMenuItemExtensions(final Namespace ns, final AbstractLinkMenuHandler helpMenuProvider) {
        registeredAccountMenuItems.addTo(ns, helpMenuProvider);
    }

    public static List<LinkItem> getRegisteredAccountMenuItems(final ILimitedContext context) {
        return registeredAccountMenuItems.getAll().stream().map(menuItem -> menuItem.getMenuLinkItems(context))
                .flatMap(Collection::stream).collect(Collectors.toList());
    }

    public static void deregisterAllMenuItemExtensions(final Namespace ns) {
        registeredHelpMenuItems.removeAllFrom(ns);
        registeredAccountMenuItems.removeAllFrom(ns);
    }

    public static boolean menuItemsContainId(final List<LinkItem> linkItems, final String menuId) {
        // Returns false for a null list. An item matches only when its resource is non-null and
        // its id equals menuId.
        return linkItems != null && linkItems.stream().anyMatch(item -> item.getResource() != null && item.getId().equals(menuId));
    }

    public static void setAlwaysHideStandardHeader(final boolean alwaysHideStandardHeader) {
        StandardHeaderTag.alwaysHideStandardHeader = alwaysHideStandardHeader;
    }

    public static boolean getAlwaysHideStandardHeader() {
        return alwaysHideStandardHeader;
    }

}

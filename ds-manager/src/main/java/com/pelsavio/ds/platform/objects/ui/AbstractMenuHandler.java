package com.pelsavio.ds.platform.objects.ui;

import java.sql.SQLException;

import com.pelsavio.ds.platform.objects.mt.TNSession;

/**
 * Adds a module's entries to a menu. The menu factory calls every handler registered for the kind
 * of menu it builds (see MenuManager) with the menu's root.
 */
public abstract class AbstractMenuHandler {

    /**
     * Adds this handler's items to the menu.
     *
     * @param root                  the item to add children to
     * @param menuLevel             the menu being built
     * @param object                the computer (IHost) or policy (ISecurityProfile) the menu is for,
     *                              or null for the index menus
     * @param hideUnlicensedModules whether the user hides modules the tenant is not licensed for
     * @param session               an open session of the user's context
     */
    public abstract void handle(MenuItem root, MenuLevel menuLevel, Object object, boolean hideUnlicensedModules,
            TNSession session) throws SQLException;
}

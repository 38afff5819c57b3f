/*
 * Sets the menu level to the administration index, then hands off to the inherited MenuBean
 * request handling, which runs with that level.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.pelsavio.ds.platform.objects.ui.MenuLevel;

public class AdministrationMenuBean extends MenuBean {

    @Override
    public boolean processRequest() throws ModelException, AuthenticationException {
        level = MenuLevel.ADMINISTRATION_INDEX;
        return super.processRequest();
    }

}

/*
 * Shows the policy index menu: processRequest sets the menu level to POLICY_INDEX, then leaves the
 * rest of the request to MenuBean.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.pelsavio.ds.platform.objects.ui.MenuLevel;

public class PoliciesMenuBean extends MenuBean
{
    public boolean processRequest() throws ModelException, AuthenticationException
    {
        this.level = MenuLevel.POLICY_INDEX;
	    return super.processRequest();
    }
}

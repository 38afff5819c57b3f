/*
 * Screen bean for the help header; it needs no request processing and always reports success.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.webclient.ScreenBean;

public class HelpHeaderBean extends ScreenBean
{
    @Override
    public boolean processRequest() throws ModelException
    {
        return true;
    }
}

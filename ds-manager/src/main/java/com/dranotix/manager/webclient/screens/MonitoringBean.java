/*
 * Screen bean for the monitoring page with no request logic: processRequest accepts every request
 * and loads nothing.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.webclient.ScreenBean;

public class MonitoringBean extends ScreenBean 
{
    public MonitoringBean() 
    {
        super();
    }

    @Override
    public boolean processRequest() throws ModelException
    {
        return true;
    }
}

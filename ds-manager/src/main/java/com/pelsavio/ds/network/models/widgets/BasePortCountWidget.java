/*
 * Abstract data-link widget base that holds a CounterPort list, null until a subclass fills it;
 * the getter returns it directly.
 */
package com.pelsavio.ds.network.models.widgets;

import com.dranotix.manager.core.util.CounterPort;
import com.dranotix.manager.webclient.screens.widgets.BaseDataLinkWidget;

import java.util.List;

public abstract class BasePortCountWidget extends BaseDataLinkWidget
{
    protected List<CounterPort> portCounts = null;
    
    public BasePortCountWidget()
    {
    }
    
    public List<CounterPort> getPortCounts()
    {
        return portCounts;
    }
}

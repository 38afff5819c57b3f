/*
 * Abstract data-link widget base that holds a CounterPayload list, null until a subclass assigns
 * it; getCounterPayloadFilter2s returns that same list reference.
 */
package com.pelsavio.ds.network.models.widgets;

import com.dranotix.manager.webclient.screens.widgets.BaseDataLinkWidget;
import com.pelsavio.ds.network.util.CounterPayload;

import java.util.List;

public abstract class BaseCounterPayloadWidget extends BaseDataLinkWidget
{
    protected List<CounterPayload> counterPayloads = null;
    
    public BaseCounterPayloadWidget()
    {
    }
    
    public List<CounterPayload> getCounterPayloadFilter2s()
    {
        return counterPayloads;
    }
}

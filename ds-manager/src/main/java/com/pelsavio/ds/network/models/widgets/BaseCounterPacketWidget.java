/*
 * Abstract data-link widget base that holds a list of CounterPacket rows, null until a subclass
 * assigns it; the getter returns that same list.
 */
package com.pelsavio.ds.network.models.widgets;

import com.dranotix.manager.webclient.screens.widgets.BaseDataLinkWidget;
import com.pelsavio.ds.network.util.CounterPacket;

import java.util.List;

public abstract class BaseCounterPacketWidget extends BaseDataLinkWidget
{
    protected List<CounterPacket> counterPackets = null;
    
    public BaseCounterPacketWidget()
    {
    }
    
    public List<CounterPacket> getCounterPackets()
    {
        return counterPackets;
    }
}

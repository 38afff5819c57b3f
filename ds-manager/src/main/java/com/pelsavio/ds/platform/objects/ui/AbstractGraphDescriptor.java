package com.pelsavio.ds.platform.objects.ui;

import java.util.List;

import com.dranotix.manager.core.diagnostic.SystemInformation;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;

/**
 * A graph of the System Information screen, drawn from the manager nodes' information.
 */
public abstract class AbstractGraphDescriptor {

    /** The graph's type, as the screen's graph selection names it. */
    public abstract String getGraphType();

    /** The graph's name in the selection. */
    public abstract Resource getName();

    /**
     * Draws the graph.
     *
     * @return the drawn graph, or null when this descriptor does not draw it
     */
    public abstract GraphInformation handle(List<SystemInformation.ManagerNodeInformation> managerNodeInformationList,
            ILimitedContext context) throws Exception;
}

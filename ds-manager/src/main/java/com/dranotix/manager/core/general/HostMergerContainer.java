package com.dranotix.manager.core.general;

import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.ThingsByNamespace;
import com.pelsavio.ds.platform.objects.hosts.AbstractHostMerger;

import java.util.ArrayList;
import java.util.List;

/**
 * The plugins' host mergers, which fold a computer found by a sync (cloud or directory) into a
 * computer that is already known.
 */
public class HostMergerContainer
{
    private static final ThingsByNamespace<AbstractHostMerger> mergers = new ThingsByNamespace<AbstractHostMerger>();

    public static void registerHostMerger(Namespace namespace, AbstractHostMerger merger)
    {
        mergers.addTo(namespace, merger);
    }

    public static void deregisterHostMerger(Namespace namespace)
    {
        mergers.removeAllFrom(namespace);
    }

    /** All registered mergers, in registration order. */
    public static List<AbstractHostMerger> getHostMergers()
    {
        return new ArrayList<AbstractHostMerger>(mergers.getAll());
    }
}

package com.dranotix.manager.core.vs;

import com.pelsavio.ds.platform.objects.ThingsByNamespace;
import com.pelsavio.ds.platform.objects.vs.IApplierFactory;

/**
 * The applier factories of the core and the modules; a security update is applied by the
 * appliers they make (see SecurityUpdateApplier).
 */
public class AllApplierFactories
{
    public static final ThingsByNamespace<IApplierFactory> factories = new ThingsByNamespace<IApplierFactory>();
}

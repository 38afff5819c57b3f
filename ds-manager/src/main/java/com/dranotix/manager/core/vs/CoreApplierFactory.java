package com.dranotix.manager.core.vs;

import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.vs.IApplier;
import com.pelsavio.ds.platform.objects.vs.IApplierFactory;
import com.pelsavio.ds.platform.objects.vs.ISecurityUpdateParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The core's appliers of a security update: the port lists, which every module's rules refer to.
 * Registered by the platform start (GlobalPlatformHook).
 */
public class CoreApplierFactory implements IApplierFactory
{
    @Override
    public List<IApplier> getAppliers(IApplier portListApplier, Set<Integer> updateSecurityProfileIDsToAudit,
            Set<Integer> updateHostIDsToAudit, boolean licenseCheck, ILimitedContext context)
    {
        List<IApplier> appliers = new ArrayList<IApplier>();
        appliers.add(portListApplier);
        return appliers;
    }

    @Override
    public List<ISecurityUpdateParser> getParsers()
    {
        return new ArrayList<ISecurityUpdateParser>();
    }
}

package com.pelsavio.ds.platform.objects.vs;

import com.pelsavio.ds.platform.objects.mt.ILimitedContext;

import java.util.List;
import java.util.Set;

/**
 * Makes a module's appliers and parsers of security updates; modules register one
 * (SecurityUpdateApplierManager).
 */
public interface IApplierFactory {

    /**
     * @param portListApplier the core's port list applier, which rules refer to
     * @param updateSecurityProfileIDsToAudit filled with the policies whose change is audited
     * @param updateHostIDsToAudit filled with the hosts whose change is audited
     * @param licenseCheck whether only licensed modules apply
     * @return the module's appliers, in the order they apply
     */
    List<IApplier> getAppliers(IApplier portListApplier, Set<Integer> updateSecurityProfileIDsToAudit, Set<Integer> updateHostIDsToAudit,
                    boolean licenseCheck, ILimitedContext context);

    List<ISecurityUpdateParser> getParsers();
}

package com.pelsavio.ds.platform.objects.hosts;

import com.dranotix.manager.core.general.ExternalHostAndGroupType;

import java.util.List;

/**
 * Supplies types of hosts and groups that come from outside the manager (cloud accounts,
 * directories ...) whose set changes while the manager runs; modules register theirs
 * (AddComputerManager).
 */
public abstract class AbstractExternalHostAndGroupTypeProvider {

    /**
     * @return the types there are now
     */
    public abstract List<ExternalHostAndGroupType> getExternalHostAndGroupTypes();
}

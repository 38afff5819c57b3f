/*
 * Adds job scheduler factories, described by PluggableJobSchedulerData, to the
 * JobSchedulerFactoryManager returned by getInstance, keyed by the platform's namespace.
 * deregisterAll asks the same instance to remove all factories added under that namespace.
 */
package com.pelsavio.ds.platform.api;

import com.dranotix.manager.core.scheduler.jobschedulers.JobSchedulerFactoryManager;
import com.dranotix.manager.core.scheduler.jobschedulers.PluggableJobSchedulerData;

public class JobSchedulerManager extends AbstractManager {

    public JobSchedulerManager(Platform platform) {
        super(platform);
    }
    
    public void registerJobSchedulerFactory(PluggableJobSchedulerData tenantLicenseJobSchedulerData) {
        JobSchedulerFactoryManager.getInstance().addNewJobSchedulerFactory(platform.getNamespace(), tenantLicenseJobSchedulerData);
    }
    
    @Override
	public void deregisterAll() {
        JobSchedulerFactoryManager.getInstance().removeAllJobSchedulerFactory(platform.getNamespace());
	}
}

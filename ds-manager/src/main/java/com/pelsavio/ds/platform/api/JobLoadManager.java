/*
 * Adds offboard load helpers to JobLoad.offboardLoadHelpers under the platform's namespace with
 * addTo. deregisterAll removes that namespace's entries with removeAllFrom.
 */
package com.pelsavio.ds.platform.api;

import com.dranotix.manager.core.scheduler.JobLoad;
import com.pelsavio.ds.platform.objects.jobs.IJobLoadOffboardLoadHelper;

public class JobLoadManager extends AbstractManager {

    JobLoadManager(Platform platform) {
        super(platform);
    }
    
    public void registerJobLoadOffboardLoadHelper(IJobLoadOffboardLoadHelper helper) {
        JobLoad.offboardLoadHelpers.addTo(platform.getNamespace(), helper);
    }

    @Override
	public void deregisterAll() {
    	JobLoad.offboardLoadHelpers.removeAllFrom(platform.getNamespace());
	}

}

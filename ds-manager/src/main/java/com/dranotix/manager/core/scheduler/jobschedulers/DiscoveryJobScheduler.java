package com.dranotix.manager.core.scheduler.jobschedulers;

import com.dranotix.manager.core.db.DiscoveryJob;
import com.dranotix.manager.core.db.DiscoveryJobPeer;
import com.dranotix.manager.core.db.ManagerJob;
import com.dranotix.manager.core.scheduler.ManagerJobBuilder;
import com.dranotix.manager.core.scheduler.ManagerJobs;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.DiscoverHostsJob;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.Job;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.SystemContext;
import com.pelsavio.ds.platform.objects.mt.TNConnection;

import java.util.List;

/**
 * Runs the requests to discover computers: each row of discoveryjobs (made by the discover-computers screen
 * or a discover-computers scheduled task) is spooled as a discovery manager job, oldest first, and a node
 * runs it as a {@link DiscoverHostsJob}. Cancelling removes the rows and the queued manager jobs.
 */
public class DiscoveryJobScheduler extends JobSchedulerDistributedSpooling {

    private static final long serialVersionUID = 1L;

    /**
     * Makes the discovery of a manager job: the object ID is the discoveryjobs row.
     */
    public static class DiscoverHostsJobFactory implements IJobFactory {
        public Job createJob(ManagerJob managerJob, SystemContext context) {
            return new DiscoverHostsJob(managerJob.getObjectID(), context);
        }
    }

    private static final DiscoverHostsJobFactory jobFactory = new DiscoverHostsJobFactory();

    @Override
    public Type getType() {
        return Type.DISCOVERY;
    }

    @Override
    protected ManagerJobs.Type getManagerJobType() {
        return ManagerJobs.Type.DISCOVERY;
    }

    @Override
    protected IJobFactory getJobFactory() {
        return jobFactory;
    }

    /**
     * Spools a manager job for each request that has none queued or running.
     */
    @Override
    protected void lookForJobsToSpool(Context context) throws Exception {
        List<DiscoveryJob> requests;
        try (TNConnection connection = context.beginConnection()) {
            Criteria criteria = new Criteria();
            criteria.orderBy(DiscoveryJob.getSchemaTableStatic().get(DiscoveryJob.DISCOVERYJOBID), true);
            requests = DiscoveryJobPeer.doSelect(criteria, connection);
        }
        for (DiscoveryJob request : requests) {
            if (ManagerJobs.getUncompletedJobsCount(ManagerJobs.Type.DISCOVERY, request.getDiscoveryJobID(), context) == 0) {
                new ManagerJobBuilder(ManagerJobs.Type.DISCOVERY).setObjectID(request.getDiscoveryJobID()).spool(this, context);
            }
        }
    }
}

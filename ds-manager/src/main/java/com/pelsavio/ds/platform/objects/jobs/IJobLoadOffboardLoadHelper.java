package com.pelsavio.ds.platform.objects.jobs;

import com.dranotix.persistence1.Criteria;

/**
 * Tells the job load balancing which hosts a module is busy with (a scan in progress, for
 * example), so that their jobs are not moved to another manager node; modules register one
 * (JobLoadManager).
 */
public interface IJobLoadOffboardLoadHelper {

    /**
     * @return a query of the hosts (joined from the module's host table)
     */
    Criteria getCriteria();

    /**
     * @return the same query as parts of SQL
     */
    CriteriaInfo getCriteriaInfo();

    /**
     * The query of {@link IJobLoadOffboardLoadHelper#getCriteria()} as parts of SQL: the table
     * joined to hosts, its column equal to hosts.HostID, and the where clause.
     */
    public static class CriteriaInfo {
        public String tableToJoinToHosts;
        public String columnToEqualHostID;
        public String where;
    }
}

/*
 * Reports how many hosts are running an integrity scan or rebuilding a baseline, as localized
 * status resources. getResult runs two host counts that share the same join and host filters and
 * differ only in which integrity state column must be non-zero. getStatus then picks the plural
 * key for counts above 1, the singular key for exactly 1, and adds nothing for 0.
 */
package com.pelsavio.ds.integrity;

import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.scheduler.jobschedulers.HostJobScheduler;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Joins;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.integrity.db.IntegrityHost;
import com.pelsavio.ds.platform.api.DatabaseManager;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.ui.AbstractStatusProvider;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class IntegrityStatusProvider extends AbstractStatusProvider {

    public List<Resource> getStatus(TNSession connection) throws SQLException {
        List<Resource> list = new ArrayList<Resource>();
        Result r = getResult(connection);
        // Example: 3 scanning hosts yield the plural key with 3, 1 yields the singular key, and 0
        // adds no entry.
        if (r.integrityScanning > 1) {
            list.add(new Resource(IntegrityPluginConstants.NAMESPACE, "all.status.plural.IntegrityScanning", r.integrityScanning));
        } else if (r.integrityScanning > 0) {
            list.add(new Resource(IntegrityPluginConstants.NAMESPACE, "all.status.singular.IntegrityScanning", r.integrityScanning));
        }
        if (r.baselineRebuilding > 1) {
            list.add(new Resource(IntegrityPluginConstants.NAMESPACE, "all.status.plural.BaselineRebuilding", r.baselineRebuilding));
        } else if (r.baselineRebuilding > 0) {
            list.add(new Resource(IntegrityPluginConstants.NAMESPACE, "all.status.singular.BaselineRebuilding", r.baselineRebuilding));
        }   
        return list;
    }
    
    /**
     * Holds both counts from one getResult call. Each count starts at 0 until the queries fill it.
     */
    static class Result {
        int integrityScanning = 0;
        int baselineRebuilding = 0;
    }

    /**
     * Builds two separate Criteria rather than one shared object, since each query adds its own
     * final condition. The joins and filters are otherwise identical.
     */
    private static Result getResult(TNSession con) throws SQLException {
        Result r = new Result();
        
        // Hosts with agent state code 501 are excluded
        Criteria baselineStatusQuery = new Criteria();
        // Inner join, so only hosts that have an integrity row are counted.
        baselineStatusQuery.join(Joins.INNER, IntegrityHost.class, DatabaseManager.getHostForeignKeyColumn().uniqueKey().getName(), "hosts", "HostID");
        baselineStatusQuery.where("hosts", "AgentStateCode", Where.NOT_EQUAL, Types.INTEGER, Integer.valueOf(501));
        // Adds the scheduler's virtual-agent condition, so both counts use the same host
        // eligibility as HostJobScheduler.
        baselineStatusQuery.where(Where.AND, HostJobScheduler.getWhereNotVirtualAgentOrVirtualAgentAndVMPoweredOn());
        // Any non-zero rebuild state counts as rebuilding.
        baselineStatusQuery.where(Where.AND, new Where("integrityhosts", "RebuildBaselineState", Where.NOT_EQUAL, Types.INTEGER, Integer.valueOf(0)));
        
        Criteria integrityScanStatusQuery = new Criteria();
        integrityScanStatusQuery.join(Joins.INNER, IntegrityHost.class, DatabaseManager.getHostForeignKeyColumn().uniqueKey().getName(), "hosts", "HostID");
        integrityScanStatusQuery.where("hosts", "AgentStateCode", Where.NOT_EQUAL, Types.INTEGER, Integer.valueOf(501));
        integrityScanStatusQuery.where(Where.AND, HostJobScheduler.getWhereNotVirtualAgentOrVirtualAgentAndVMPoweredOn());
        // Any non-zero scan state counts as scanning.
        integrityScanStatusQuery.where(Where.AND, new Where("integrityhosts", "IntegrityScanState", Where.NOT_EQUAL, Types.INTEGER, Integer.valueOf(0)));
        
        r.baselineRebuilding = HostPeer.doCountWithHidden(baselineStatusQuery, con);
        r.integrityScanning = HostPeer.doCountWithHidden(integrityScanStatusQuery, con);
        
        return r;
    }
}

package com.pelsavio.ds.appcontrol.jobs;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Joins;
import com.pelsavio.ds.appcontrol.db.AppControlHost;
import com.pelsavio.ds.platform.api.DatabaseManager;
import com.pelsavio.ds.platform.objects.jobs.IJobLoadOffboardLoadHelper;

/**
 * A job helper that selects the hosts whose inventory is being built.
 */
public class BuildInventoryJobLoadOffboardLoadHelper implements IJobLoadOffboardLoadHelper {

    /**
     * Selects app control hosts in inventory building state 2. The inner join drops rows that have
     * no matching host.
     */
    public Criteria getCriteria() {
        Criteria crit = new Criteria();

        crit.join(								// we will need to join to hosts to use the criteria below
                Joins.INNER, 				// use an inner join: only return app control hosts that match
                AppControlHost.class,
                DatabaseManager.getHostForeignKeyColumn().uniqueKey().getName(),
                "hosts", 					// the hosts table
                "HostID"
        );

        crit.setWhere(AppControlHost.INVENTORYBUILDINGSTATE.eq(2));
        return crit;
    }

    /**
     * Same selection as getCriteria in raw SQL pieces. Both must use the same state value or the
     * two disagree.
     */
    public CriteriaInfo getCriteriaInfo() {
        CriteriaInfo crit = new CriteriaInfo();

        crit.tableToJoinToHosts = "appcontrolhosts";
        crit.columnToEqualHostID = DatabaseManager.getHostForeignKeyColumn().uniqueKey().getName();
        crit.where = "appcontrolhosts."+AppControlHost.INVENTORYBUILDINGSTATE+"="+2;

        return crit;
    }
}

/*
 * Supplies the criteria, both as an object and as strings, that pick hosts whose integrity scan
 * state or rebuild baseline state is 2. The integrity hosts table is joined to hosts on the host
 * foreign key column.
 */
package com.pelsavio.ds.integrity.jobs;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Joins;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.integrity.db.IntegrityHost;
import com.pelsavio.ds.platform.api.DatabaseManager;
import com.pelsavio.ds.platform.objects.jobs.IJobLoadOffboardLoadHelper;

public class IntegrityJobLoadOffboardLoadHelper implements IJobLoadOffboardLoadHelper {

	public IntegrityJobLoadOffboardLoadHelper() {
	}
	
    public Criteria getCriteria() {
        Criteria integrityQuery = new Criteria();
                
        // The inner join drops hosts without an integrity row, so only hosts that have one can
        // match.
        integrityQuery.join(Joins.INNER, IntegrityHost.class, DatabaseManager.getHostForeignKeyColumn().uniqueKey().getName(), "hosts", "HostID");
        
        Where whereIntegrityScanning  = new Where("integrityhosts", "IntegrityScanState", Where.EQUAL, Types.INTEGER, Integer.valueOf(2));
        Where whereRebuildingBaseline = new Where("integrityhosts", "RebuildBaselineState", Where.EQUAL, Types.INTEGER, Integer.valueOf(2));
        integrityQuery.setWhere( new Where(whereIntegrityScanning, Where.OR, whereRebuildingBaseline) );
                
        return integrityQuery;
    }        
    
    /**
     * Returns the query of getCriteria() in string form.
     * 
     * @return the join table, join column and where clause
     */
    public CriteriaInfo getCriteriaInfo() {
    	CriteriaInfo returnInfo = new CriteriaInfo();
    	// must match the query in getCriteria()
    	returnInfo.tableToJoinToHosts = "integrityhosts"; 
    	// Read from the same foreign key column as the join in getCriteria, so the two stay
    	// aligned if that column's name changes.
    	returnInfo.columnToEqualHostID = DatabaseManager.getHostForeignKeyColumn().uniqueKey().getName();

    	String whereIntegrityScanning = "integrityhosts.IntegrityScanState = 2";
    	String whereRebuildingBaseline = "integrityhosts.RebuildBaselineState = 2";
    	
    	// Yields "integrityhosts.IntegrityScanState = 2 OR integrityhosts.RebuildBaselineState =
    	// 2", the string twin of the Where built in getCriteria.
    	returnInfo.where = whereIntegrityScanning + " OR " + whereRebuildingBaseline;
    	    	
    	return returnInfo;
    }
}

/*
 * Static data access for payload filter rules. Most methods pass the PayloadFilter2 class or the
 * "payloadfilter2s" table name straight to PersistentPeer. The remaining helpers prepare selects
 * for override application, pick unused names, fill summary fields for a batch of rules, and
 * create or load a rule from request parameters. One more builds a severity-to-rank map from five
 * system settings.
 */
package com.pelsavio.ds.network.db;

import com.dranotix.commoncore.general.IParameters;
import com.dranotix.commoncore.util.CollectionUtilities;
import com.dranotix.manager.core.db.CheckedOutObject;
import com.dranotix.manager.core.db.Schedule;
import com.dranotix.manager.core.db.SchedulePeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.util.HostRecommendationContainer;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.ITNSession;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.network.db.settings.DeepPacketInspectionSettingEditable;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.utils.io.XMLWriter;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;

public class PayloadFilter2Peer extends PersistentPeer
{
    public static PayloadFilter2 retrieveByPK(Integer primaryKeyID, TNSession session)
        throws SQLException
    {
        return (PayloadFilter2)PersistentPeer.retrieveByPK(new PayloadFilter2(), primaryKeyID, session);
    }

    public static List<PayloadFilter2> doSelect(Criteria criteria, ITNSession session)
        throws SQLException
    {
        return PersistentPeer.doSelect(PayloadFilter2.class, criteria, session);
    }
    
    /**
     * The caller's Criteria is changed in place, so DisableLog stays in its property list if that
     * Criteria is reused; a null or empty property list is left as it is.
     */
    public static List<PayloadFilter2> doSelectForOverride(Criteria criteria, ITNSession session)
            throws SQLException
    {
    	// when only some properties are populated, make sure DisableLog is among them
    	if (CollectionUtils.isNotEmpty(criteria.getPropertiesToPopulate()))
	    {
	    	criteria.addPropertiesToPopulate(new String[] {"DisableLog"});
	    }
	    return PersistentPeer.doSelect(PayloadFilter2.class, criteria, session);
    }
    
    public static int doCount(Criteria criteria, TNSession session)
    	throws SQLException
    {
    	return PersistentPeer.doCount(PayloadFilter2.class, criteria, session);
    }

    public static void doUpdate(Values values, Where where, TNSession session)
        throws SQLException
    {
        PersistentPeer.doUpdate("payloadfilter2s", values, where, session);
    }

    public static void doDelete(PayloadFilter2 toDelete, TNSession session)
        throws SQLException
    {
        PersistentPeer.doDelete(toDelete, session);
    }
    
    public static void doDelete(Where where, TNSession session)
        throws SQLException
    {
        PersistentPeer.doDelete("payloadfilter2s", where, session);
    }
    
    public static void toXML(Collection<PayloadFilter2> items, XMLWriter writer, ITNSession session) 
		throws Exception
	{
		PersistentPeer.toXML(PayloadFilter2.class, items, writer, session);
	}

    /**
     * Asks PersistentPeer for a value of the Name column, based on defaultName, for PayloadFilter2
     * rows.
     */
    public static String getUniqueName(String defaultName, TNSession session)
		throws SQLException
	{
    	return PersistentPeer.getUniqueName(PayloadFilter2.class, "Name", defaultName, session);
	}
    
    /**
     * Fills summary fields for each rule in the list. A null schedule, connection type or rule
     * context list is loaded in full here, once for the whole batch, so callers that already hold
     * these lists can pass them in to avoid the queries. The checked-out objects, the date and the
     * recommendation container are passed through exactly as given.
     */
    public static void populateSummaryFields(List<PayloadFilter2> payloadFilters, List<Schedule> schedules, List<ConnectionType> connectionTypes, List<CheckedOutObject> checkedOutObjects, Date detectOnlyAfterDate, List<RuleContext> ruleContexts, HostRecommendationContainer hostRecommendationContainer, TNSession session) throws SQLException
    {
        if (schedules == null)
        {
        	schedules = SchedulePeer.doSelect(new Criteria(), session);
        }
        if (connectionTypes == null)
        {
        	connectionTypes = ConnectionTypePeer.doSelect(new Criteria(), session);
        }
        if (ruleContexts == null)
        {
            ruleContexts = RuleContextPeer.doSelect(new Criteria(), session);
        }
        
        // Connection types are indexed by ID once per call, and the same map is shared by every
        // rule in the batch.
        Map<Integer, ConnectionType> connectionTypeMap = CollectionUtilities.createIndex(connectionTypes, 
        				new CollectionUtilities.IndexFunction<Integer, ConnectionType>() {
                            @Override
                            public Integer index(ConnectionType t) {
                                return t.getConnectionTypeID();
                            }
                        }
                        );
        for (PayloadFilter2 p : payloadFilters)
	    {
	    	p.populateSummaryFields(schedules, connectionTypes, connectionTypeMap, checkedOutObjects, detectOnlyAfterDate, ruleContexts, hostRecommendationContainer, session);
	    }
    }
    
    /**
     * Creates a new PayloadFilter2 object when the "payloadFilter2ID" parameter is 0; otherwise, 
     * it retrieves the PayloadFilter2 object with the given PayloadFilter2 object ID.
     *
     * @param parameters
     * @return the new or retrieved PayloadFilter2 object
     */
    public static PayloadFilter2 createOrRetrievePayloadFilter2(IParameters parameters, TNSession session) 
    	throws SQLException 
    {
        PayloadFilter2 returnPayloadFilter2 = null;
        Integer payloadFilter2ID = parameters.getParameterAsInteger("payloadFilter2ID");

        // Any value other than 0, including a negative one, goes to retrieveByPK; the new object
        // made for 0 is not saved here.
        if (payloadFilter2ID.equals(new Integer(0)))
        {
            returnPayloadFilter2 = new PayloadFilter2();
        }
        else
        {
            returnPayloadFilter2 = retrieveByPK(payloadFilter2ID, session);
        } 
        
        return returnPayloadFilter2;
    }
    
    /**
     * Reads five rank settings on every call. Keys 4, 3, 2 and 1 map to the critical, high, medium
     * and low ranks. The null key holds the error rank, which HashMap allows, so looking up a null
     * severity returns it; for example, map.get(3) returns the configured high rank.
     */
    public static HashMap<Integer, Integer> getSeverityToRankMap(TNSession session) throws SQLException
    {
    	HashMap<Integer, Integer> map = new HashMap<Integer, Integer>();

    	map.put(4, Settings.loadSystemSetting(DeepPacketInspectionSettingEditable.payloadFilterCriticalRank, session).getValueAsInt());
        map.put(3, Settings.loadSystemSetting(DeepPacketInspectionSettingEditable.payloadFilterHighRank, session).getValueAsInt());
        map.put(2, Settings.loadSystemSetting(DeepPacketInspectionSettingEditable.payloadFilterMediumRank, session).getValueAsInt());
        map.put(1, Settings.loadSystemSetting(DeepPacketInspectionSettingEditable.payloadFilterLowRank, session).getValueAsInt());
        map.put(null, Settings.loadSystemSetting(DeepPacketInspectionSettingEditable.payloadFilterErrorRank, session).getValueAsInt());

    	return map;
    }
}

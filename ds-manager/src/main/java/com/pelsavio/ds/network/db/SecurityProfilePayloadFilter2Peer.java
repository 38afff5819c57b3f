package com.pelsavio.ds.network.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.ITNSession;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.utils.io.XMLWriter;

import java.sql.SQLException;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class SecurityProfilePayloadFilter2Peer extends PersistentPeer
{
    public static SecurityProfilePayloadFilter2 retrieveByPK(Integer primaryKeyIDIn, TNSession sessionIn)
        throws SQLException
    {
        return (SecurityProfilePayloadFilter2)
            PersistentPeer.retrieveByPK(new SecurityProfilePayloadFilter2(), primaryKeyIDIn, sessionIn);
    }

    public static List<SecurityProfilePayloadFilter2> doSelect(Criteria criteriaIn, TNSession sessionIn)
        throws SQLException
    {
        return PersistentPeer.doSelect(SecurityProfilePayloadFilter2.class, criteriaIn, sessionIn);
    }

    public static int doCount(Criteria criteriaIn, TNSession sessionIn)
        throws SQLException
    {
        return PersistentPeer.doCount(SecurityProfilePayloadFilter2.class, criteriaIn, sessionIn);
    }

    /**
     * Changes the caller's Criteria by adding SecurityProfileID as the property to populate and a
     * count over it. Reusing the same Criteria later still carries these additions.
     */
    public static List<SecurityProfilePayloadFilter2> doCountPerSecurityProfile(Criteria criteriaIn, TNSession sessionIn)
    	throws SQLException
    {
    	// SecurityProfileID is the only property requested, so the returned objects are not full
    	// rows.
    	criteriaIn.addPropertiesToPopulate(new String[] {SecurityProfilePayloadFilter2.SECURITYPROFILEID})
    		.withCount(SecurityProfilePayloadFilter2.TABLE_NAME, SecurityProfilePayloadFilter2.SECURITYPROFILEID);

    	return PersistentPeer.doSelect(SecurityProfilePayloadFilter2.class, criteriaIn, sessionIn);
    }

    public static void doUpdate(Values valuesIn, Where whereIn, TNSession sessionIn)
        throws SQLException
    {
        PersistentPeer.doUpdate(SecurityProfilePayloadFilter2.TABLE_NAME, valuesIn, whereIn, sessionIn);
    }

    public static void doDelete(Where whereIn, TNSession sessionIn)
        throws SQLException
    {
        PersistentPeer.doDelete(SecurityProfilePayloadFilter2.TABLE_NAME, whereIn, sessionIn);
    }

    public static void toXML(Collection<SecurityProfilePayloadFilter2> securityProfilePayloadFilter2sIn, XMLWriter writerIn, ITNSession sessionIn)
        throws Exception
    {
        PersistentPeer.toXML(SecurityProfilePayloadFilter2.class, securityProfilePayloadFilter2sIn, writerIn, sessionIn);
    }

    /**
     * Returns the payload filter 2 ids of the securityprofilepayloadfilter2s
     * records matching the given where criteria
     * @param whereIn
     * @param sessionIn
     * @return list of payloadfilter2ids
     * @throws SQLException
     */
    public static List<Integer> getPayloadFilter2Ids(Where whereIn, TNSession sessionIn) throws SQLException
    {
        // Ids come back in doSelect order. A payload filter used by several matching rows appears
        // once per row, and no match gives an empty list.
        List<Integer> ret = new LinkedList<Integer>();

        // Loads whole rows, although only PayloadFilter2ID is read.
        Criteria crit = new Criteria(whereIn);
        List<SecurityProfilePayloadFilter2> recordset = SecurityProfilePayloadFilter2Peer.doSelect(crit, sessionIn);
        for (SecurityProfilePayloadFilter2 record : recordset)
        {
            ret.add(record.getPayloadFilter2ID());
        }

        return ret;
    }
}

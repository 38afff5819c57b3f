/*
 * Static data-access helpers for SecurityProfilePacketFilter link rows, mostly thin delegations to
 * PersistentPeer using this class or its TABLE_NAME. Two helpers add logic of their own.
 * doCountPerSecurityProfile extends a caller's Criteria with a count on SecurityProfileID before
 * selecting. getPacketFilterIds selects the rows that match a Where and returns only their packet
 * filter IDs.
 */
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

public class SecurityProfilePacketFilterPeer extends PersistentPeer
{
    public static SecurityProfilePacketFilter retrieveByPK(Integer primaryKeyIDIn, TNSession sessionIn)
        throws SQLException
    {
        return (SecurityProfilePacketFilter)
            PersistentPeer.retrieveByPK(new SecurityProfilePacketFilter(), primaryKeyIDIn, sessionIn);
    }

    public static List<SecurityProfilePacketFilter> doSelect(Criteria criteriaIn, TNSession sessionIn)
        throws SQLException
    {
        return PersistentPeer.doSelect(SecurityProfilePacketFilter.class, criteriaIn, sessionIn);
    }

    public static int doCount(Criteria criteriaIn, TNSession sessionIn)
        throws SQLException
    {
        return PersistentPeer.doCount(SecurityProfilePacketFilter.class, criteriaIn, sessionIn);
    }

    /**
     * Changes criteriaIn in place: it adds SecurityProfileID to the properties to populate and
     * adds a count on that column of this table, then runs an ordinary select. The caller's
     * Criteria keeps these additions afterwards, so reusing it for another query carries them
     * along.
     */
    public static List<SecurityProfilePacketFilter> doCountPerSecurityProfile(Criteria criteriaIn, TNSession sessionIn)
    	throws SQLException
    {
    	criteriaIn.addPropertiesToPopulate(new String[] {SecurityProfilePacketFilter.SECURITYPROFILEID})
    		.withCount(SecurityProfilePacketFilter.TABLE_NAME, SecurityProfilePacketFilter.SECURITYPROFILEID);

    	return PersistentPeer.doSelect(SecurityProfilePacketFilter.class, criteriaIn, sessionIn);
    }

    public static void doUpdate(Values valuesIn, Where whereIn, TNSession sessionIn)
        throws SQLException
    {
        // Updates by table name, so the Values are applied to every row the Where matches, without
        // loading objects.
        PersistentPeer.doUpdate(SecurityProfilePacketFilter.TABLE_NAME, valuesIn, whereIn, sessionIn);
    }

    public static void doDelete(Where whereIn, TNSession sessionIn)
        throws SQLException
    {
        PersistentPeer.doDelete(SecurityProfilePacketFilter.TABLE_NAME, whereIn, sessionIn);
    }

    public static void toXML(Collection<SecurityProfilePacketFilter> securityProfilePackgetFiltersIn, XMLWriter writerIn, ITNSession sessionIn)
        throws Exception
    {
        PersistentPeer.toXML(SecurityProfilePacketFilter.class, securityProfilePackgetFiltersIn, writerIn, sessionIn);
    }

    /**
     * Returns the packet filter ids of the securityprofilepacketfilters
     * records matching the given where criteria
     * @param whereIn
     * @param sessionIn
     * @return list of packetfilterids
     * @throws SQLException
     */
    public static List<Integer> getPacketFilterIds(Where whereIn, TNSession sessionIn) throws SQLException
    {
        // The result follows the select's order. No match gives an empty list, and a packet filter
        // linked to several profiles appears once per link row.
        List<Integer> ret = new LinkedList<Integer>();

        // The Where is wrapped in a new Criteria, so only the caller's conditions shape this
        // select.
        Criteria crit = new Criteria(whereIn);
        List<SecurityProfilePacketFilter> recordset = SecurityProfilePacketFilterPeer.doSelect(crit, sessionIn);
        for (SecurityProfilePacketFilter record : recordset)
        {
            ret.add(record.getPacketFilterID());
        }

        return ret;
    }
}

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
import java.util.List;

/**
 * Static helpers that bind the generic PersistentPeer calls to
 * SecurityProfilePayloadFilter2InterfaceType and its table.
 */
public class SecurityProfilePayloadFilter2InterfaceTypePeer extends PersistentPeer
{
    public static SecurityProfilePayloadFilter2InterfaceType retrieveByPK(Integer primaryKeyIDIn, TNSession sessionIn)
        throws SQLException
    {
        // A fresh instance supplies the schema for the lookup, and the result is cast back to this
        // type.
        return (SecurityProfilePayloadFilter2InterfaceType)
            PersistentPeer.retrieveByPK(new SecurityProfilePayloadFilter2InterfaceType(), primaryKeyIDIn, sessionIn);
    }

    public static List<SecurityProfilePayloadFilter2InterfaceType> doSelect(Criteria criteriaIn, TNSession sessionIn)
        throws SQLException
    {
        return PersistentPeer.doSelect(SecurityProfilePayloadFilter2InterfaceType.class, criteriaIn, sessionIn);
    }

    public static int doCount(Criteria criteriaIn, TNSession sessionIn)
        throws SQLException
    {
        return PersistentPeer.doCount(SecurityProfilePayloadFilter2InterfaceType.class, criteriaIn, sessionIn);
    }

    public static void doUpdate(Values valuesIn, Where whereIn, TNSession sessionIn)
        throws SQLException
    {
        // Reads the non-final TABLE_NAME at call time, so it uses whatever name is current,
        // including after a reinitialize.
        PersistentPeer.doUpdate(SecurityProfilePayloadFilter2InterfaceType.TABLE_NAME, valuesIn, whereIn, sessionIn);
    }

    public static void doDelete(Where whereIn, TNSession sessionIn)
        throws SQLException
    {
        PersistentPeer.doDelete(SecurityProfilePayloadFilter2InterfaceType.TABLE_NAME, whereIn, sessionIn);
    }

    public static void toXML(Collection<SecurityProfilePayloadFilter2InterfaceType> securityProfilePayloadFilter2InterfaceTypesIn,
                             XMLWriter writerIn,
                             ITNSession sessionIn)
        throws Exception
    {
        PersistentPeer.toXML(SecurityProfilePayloadFilter2InterfaceType.class, securityProfilePayloadFilter2InterfaceTypesIn, writerIn, sessionIn);
    }

}

/*
 * Gives static, stateless access to stored SecurityProfileStatefulFilter rows by handing each call
 * to the matching PersistentPeer method. Selects, counts and XML export pass the entity class,
 * lookup by key passes a fresh instance, and update and delete pass only the table name. Every
 * method runs on the session the caller supplies.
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
import java.util.List;

public class SecurityProfileStatefulFilterPeer extends PersistentPeer
{
    public static SecurityProfileStatefulFilter retrieveByPK(Integer primaryKeyIDIn, TNSession sessionIn)
        throws SQLException
    {
        // The fresh instance names the entity type for the shared lookup, and the result is cast
        // back, so any other returned type would throw ClassCastException.
        return (SecurityProfileStatefulFilter)
            PersistentPeer.retrieveByPK(new SecurityProfileStatefulFilter(), primaryKeyIDIn, sessionIn);
    }

    public static List<SecurityProfileStatefulFilter> doSelect(Criteria criteriaIn, TNSession sessionIn)
        throws SQLException
    {
        return PersistentPeer.doSelect(SecurityProfileStatefulFilter.class, criteriaIn, sessionIn);
    }

    public static int doCount(Criteria criteriaIn, TNSession sessionIn)
        throws SQLException
    {
        return PersistentPeer.doCount(SecurityProfileStatefulFilter.class, criteriaIn, sessionIn);
    }

    public static void doUpdate(Values valuesIn, Where whereIn, TNSession sessionIn)
        throws SQLException
    {
        // Takes the table name rather than the class, so valuesIn alone sets what changes and
        // whereIn alone picks the rows.
        PersistentPeer.doUpdate(SecurityProfileStatefulFilter.TABLE_NAME, valuesIn, whereIn, sessionIn);
    }

    public static void doDelete(Where whereIn, TNSession sessionIn)
        throws SQLException
    {
        PersistentPeer.doDelete(SecurityProfileStatefulFilter.TABLE_NAME, whereIn, sessionIn);
    }

    public static void toXML(Collection<SecurityProfileStatefulFilter> securityProfileStatefulFiltersIn, XMLWriter writerIn, ITNSession sessionIn)
        throws Exception
    {
        PersistentPeer.toXML(SecurityProfileStatefulFilter.class, securityProfileStatefulFiltersIn, writerIn, sessionIn);
    }
}

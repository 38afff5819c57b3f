/*
 * Static helpers send proxies table queries, counts, updates, deletes and XML export to
 * PersistentPeer with the Proxy class or table name. They also resolve the proxies named in system
 * settings. Setting values are parsed into IDs by proxyID, and the manager's update and cloud
 * proxies are then read from the primary tenant over a short-lived T0 connection. Read errors
 * there are logged and turned into null, so callers see the same result for "no proxy set" as for
 * "could not read".
 */
package com.dranotix.manager.core.db;

import com.dranotix.commoncore.general.IParameters;
import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.db.settings.TNSettingInfo;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.IDBSession;
import com.dranotix.persistence1.ITNSession;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.utils.io.XMLWriter;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

/**
 * Static access to the proxies table, and the proxies the settings name.
 */
public class ProxyPeer extends PersistentPeer
{
    public static Proxy retrieveByPK(Integer primaryKeyID, TNSession session)
        throws SQLException
    {
        // A null key returns null straight away. Otherwise the generic lookup fills a fresh Proxy,
        // and the result is cast back.
        return primaryKeyID == null ? null : (Proxy)PersistentPeer.retrieveByPK(new Proxy(), primaryKeyID, session);
    }

    public static List<Proxy> doSelect(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doSelect(Proxy.class, criteria, session);
    }

    public static int doCount(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doCount(Proxy.class, criteria, session);
    }

    public static void doUpdate(Values values, Where where, TNSession session)
        throws SQLException
    {
        PersistentPeer.doUpdate(Proxy.TABLE_NAME, values, where, session);
    }

    public static void doDelete(Where where, TNSession session)
        throws SQLException
    {
        PersistentPeer.doDelete(Proxy.TABLE_NAME, where, session);
    }

    public static void toXML(Collection<Proxy> items, XMLWriter writer, ITNSession session)
        throws Exception
    {
        PersistentPeer.toXML(Proxy.class, items, writer, session);
    }

    /**
     * A name like the default that no row has yet.
     */
    public static String getUniqueName(String defaultName, TNSession session)
        throws SQLException
    {
        return PersistentPeer.getUniqueName(Proxy.class, "Name", defaultName, session);
    }

    /**
     * A new object when the request's proxyID is missing or 0, else the stored one.
     */
    public static Proxy createOrRetrieveProxy(IParameters parameters, TNSession session)
        throws SQLException
    {
        Integer id = parameters.getParameterAsInteger("proxyID");
        if (id == null || id.intValue() == 0)
        {
            return new Proxy();
        }
        return retrieveByPK(id, session);
    }

    private static final Log log = LogFactory.getLog(ProxyPeer.class);

    /**
     * The proxies of a database on another session (the primary tenant's, for its settings).
     */
    public static List<Proxy> doSelect(Criteria criteria, IDBSession session)
        throws SQLException
    {
        // Same query as the TNSession form, but taking any IDBSession, so it can run on a
        // connection to another tenant's database.
        return PersistentPeer.doSelect(Proxy.class, criteria, session);
    }

    public static Stream<Proxy> doStream(Criteria criteria, TNSession session)
        throws SQLException
    {
        // The whole result is loaded into a list first, and the stream then runs over that list;
        // nothing is read lazily.
        return doSelect(criteria, session).stream();
    }

    public static void populateSummaryFields(List<Proxy> proxies, ILimitedContext context)
    {
        // A proxy's list columns are its own fields; the password is never shown.
        for (Proxy proxy : proxies)
        {
            proxy.populateSummaryFields(context);
            // Only a non-empty password is masked, so an empty one stays empty and the screen can
            // tell there is none. resetModified comes right after, so the mask is not left flagged
            // as an edit of the proxy.
            if (proxy.getPassword() != null && !proxy.getPassword().isEmpty())
            {
                proxy.setPassword("********");
                proxy.resetModified();
            }
        }
    }

    /**
     * The primary tenant's proxy of that ID, or null.
     */
    public static Proxy retrieveFromT0ByPK(Integer proxyID, ILimitedContext context)
        throws SQLException
    {
        // A null ID returns before any connection is opened.
        if (proxyID == null)
        {
            return null;
        }
        // try-with-resources closes the T0 connection after the read, and also when the read
        // throws.
        try (T0Connection connection = context.beginT0Connection())
        {
            return (Proxy)PersistentPeer.retrieveByPK(new Proxy(), proxyID, connection);
        }
    }

    public static Proxy retrieveFromT0ByPK(Integer proxyID)
        throws SQLException
    {
        // Uses the primary tenant's system context. That context is fetched even when the ID is
        // null, and only afterwards is the null ID returned without a database read.
        return retrieveFromT0ByPK(proxyID, Tenants.getT0SystemContext());
    }

    private static Integer proxyID(String settingValue)
    {
        String id = TNSettingInfo.TNSettingInfoGlobalProxyAssignment.getProxyID(settingValue);
        try
        {
            // Whitespace is trimmed before parsing, so " 12 " gives 12. An empty value gives null,
            // and so do text like "abc" and a value made only of spaces, because trimming "  "
            // leaves "" and the parse throws NumberFormatException, which is caught here.
            return id.isEmpty() ? null : Integer.valueOf(id.trim());
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }

    /**
     * The proxy agents download updates through (the tenant's setting), or null for none.
     */
    public static Integer getAgentUpdateProxyID(TNSession session)
        throws SQLException
    {
        // Read from the calling tenant's own settings, unlike the two manager proxies, which
        // always come from the primary tenant.
        return proxyID(Settings.loadSystemSettingAsString(SystemSettingEditable.agentUpdateProxyID, session));
    }

    /**
     * The manager's proxy for updates and other outbound connections, or null.
     */
    public static Integer getManagerOutboundProxyID()
    {
        // This reads the managerUpdateProxyID setting; getManagerUpdateProxy turns the ID into the
        // proxy itself.
        return proxyID(Settings.loadT0SystemSettingFromT0AsString(SystemSettingEditable.managerUpdateProxyID));
    }

    /**
     * The manager's proxy for cloud services, or null.
     */
    public static Integer getManagerCloudProxyID()
    {
        return proxyID(Settings.loadT0SystemSettingFromT0AsString(SystemSettingEditable.managerCloudProxyID));
    }

    public static Proxy getManagerUpdateProxy()
    {
        return t0Proxy(getManagerOutboundProxyID());
    }

    public static Proxy getManagerCloudProxy()
    {
        return t0Proxy(getManagerCloudProxyID());
    }

    private static Proxy t0Proxy(Integer proxyID)
    {
        try
        {
            // A null ID reaches this call and comes back as null without a database read.
            return retrieveFromT0ByPK(proxyID);
        }
        catch (SQLException e)
        {
            // The failure is logged and then swallowed, so callers get null and no exception to
            // handle.
            log.warn("Could not read proxy " + proxyID + " of the primary tenant", e);
            return null;
        }
    }
}

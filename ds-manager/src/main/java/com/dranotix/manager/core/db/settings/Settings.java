package com.dranotix.manager.core.db.settings;

import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.db.HostSystemSetting;
import com.dranotix.manager.core.db.HostSystemSettingPeer;
import com.dranotix.manager.core.db.SecurityProfileSystemSetting;
import com.dranotix.manager.core.db.SecurityProfileSystemSettingPeer;
import com.dranotix.manager.core.db.SystemSetting;
import com.dranotix.manager.core.db.SystemSettingPeer;
import com.dranotix.manager.core.util.SecurityProfileChainUtils;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.DBSession;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.T0Transaction;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.utils.io.XMLWriter;
import com.pelsavio.manager.core.messaging.SettingChangeHandler;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Loads and saves the values of settings.
 * <p>
 * A system setting has one value, in the systemsettings row of its key: in the tenant's database
 * for a TN setting, in the primary tenant's (T0) for a T0 one. A host setting's row there holds
 * its system value, which policies inherit; a policy can set its own value
 * (securityprofilesystemsettings), which its child policies inherit, and a host its own
 * (hostsystemsettings). A value is looked up from the host, through its policy and the policy's
 * ancestors, to the system value and last the setting's default. Clearing a host's or policy's
 * value (saving "" or defaulting it) makes it inherit again.
 * <p>
 * The systemsettings rows of each database are cached for a few seconds. Sessions inside a
 * transaction read the database, and every save clears the cache of its database (once more when
 * its transaction commits).
 */
public class Settings
{
    private static final Log log = LogFactory.getLog(Settings.class);

    /** The element of the audit XML that records a changed value. */
    public static final String AUDIT_ELEMENT = "Setting";

    private static final long CACHE_MILLIS = 5000;

    /** By tenant ID (0 for the primary tenant's database). */
    private static final Map<Integer, CachedRows> cache = new ConcurrentHashMap<Integer, CachedRows>();

    private static final class CachedRows
    {
        final long loaded = System.currentTimeMillis();
        final Map<String, String> values = new HashMap<String, String>();
    }

    private Settings()
    {
    }

    // ----------------------------------------------------------------------------------------
    // Sessions

    /**
     * Whether the setting's value is kept in the primary tenant's database.
     */
    private static boolean inT0(ISettingInfo info)
    {
        return info.isT0();
    }

    private static Integer tenantID(DBSession session)
    {
        return session.getTenantInfo() == null ? Integer.valueOf(0) : session.getTenantInfo().getID();
    }

    /**
     * Whether the session is on the primary tenant's database.
     */
    private static boolean onT0Database(DBSession session)
    {
        return session.isT0Session() || session.isT0Context();
    }

    private interface Reader<T>
    {
        T read(DBSession session) throws SQLException;
    }

    /**
     * Runs the reader on a session of the database the setting is kept in: the given one, or a
     * connection to the primary tenant's database for a T0 setting read by a tenant.
     */
    private static <T> T onDatabaseOf(ISettingInfo info, DBSession session, Reader<T> reader) throws SQLException
    {
        if (inT0(info) && !onT0Database(session))
        {
            try (T0Connection connection = session.getContext().beginT0Connection())
            {
                return reader.read(connection);
            }
        }
        return reader.read(session);
    }

    /**
     * Runs the reader on a connection of its own; a database failure comes back unchecked, as the
     * callers of the context variants (which hold no connection) don't handle SQLException.
     */
    private static <T> T onDatabaseOf(ISettingInfo info, ILimitedContext context, Reader<T> reader)
    {
        try
        {
            if (inT0(info))
            {
                try (T0Connection connection = context.beginT0Connection())
                {
                    return reader.read(connection);
                }
            }
            try (TNConnection connection = context.beginConnection())
            {
                return reader.read(connection);
            }
        }
        catch (SQLException e)
        {
            throw new IllegalStateException("Could not read setting " + info.getKey(), e);
        }
    }

    // ----------------------------------------------------------------------------------------
    // systemsettings rows

    /**
     * The stored value of the key on the session's database, or null when it has no row.
     */
    private static String loadRowValue(String key, DBSession session) throws SQLException
    {
        if (session instanceof TNTransaction || session instanceof T0Transaction)
        {
            SystemSetting row = SystemSettingPeer.retrieveByUniqueKey(key, session);
            return row == null ? null : row.getValue();
        }
        Integer tenantID = tenantID(session);
        CachedRows rows = cache.get(tenantID);
        if (rows == null || System.currentTimeMillis() - rows.loaded > CACHE_MILLIS)
        {
            rows = new CachedRows();
            for (SystemSetting row : SystemSettingPeer.doSelect(new Criteria(), session))
            {
                rows.values.put(row.getUniqueKey(), row.getValue());
            }
            cache.put(tenantID, rows);
        }
        return rows.values.get(key);
    }

    /**
     * The row of the setting on the session's database, made with the setting's default when it
     * has none.
     */
    private static SystemSetting getOrCreateRow(ISettingInfo info, DBSession session) throws SQLException
    {
        SystemSetting row = SystemSettingPeer.retrieveByUniqueKey(info.getKey(), session);
        if (row == null)
        {
            row = new SystemSetting();
            row.setUniqueKey(info.getKey());
            row.setValue(info.getDefaultString());
            SystemSettingPeer.save(row, session);
            cache.remove(tenantID(session));
            row = SystemSettingPeer.retrieveByUniqueKey(info.getKey(), session);
        }
        return row;
    }

    /**
     * Forgets the cached rows of the session's database.
     */
    public static void clearCache(DBSession session)
    {
        cache.remove(tenantID(session));
    }

    /**
     * Forgets the cached rows of the context's tenant, and reads them again now when reload.
     */
    public static void refreshCache(boolean reload, ILimitedContext context) throws SQLException
    {
        Integer tenantID = context.getTenantInfo() == null ? Integer.valueOf(0) : context.getTenantInfo().getID();
        cache.remove(tenantID);
        if (reload)
        {
            try (TNConnection connection = context.beginConnection())
            {
                loadRowValue("", connection);
            }
        }
    }

    // ----------------------------------------------------------------------------------------
    // System settings (and the system value of host settings)

    public static Setting loadSystemSetting(final ISettingInfo info, DBSession session) throws SQLException
    {
        return onDatabaseOf(info, session, new Reader<Setting>()
        {
            public Setting read(DBSession s) throws SQLException
            {
                return systemValue(info, s);
            }
        });
    }

    /**
     * The system value, a database failure thrown unchecked (for the As* forms, which the
     * callers use where they handle no SQLException).
     */
    private static Setting systemSetting(ISettingInfo info, DBSession session)
    {
        try
        {
            return loadSystemSetting(info, session);
        }
        catch (SQLException e)
        {
            throw new IllegalStateException("The setting " + info.getKey() + " cannot be read", e);
        }
    }

    private static Setting systemSetting(ISettingInfo info, ILimitedContext context)
    {
        return onDatabaseOf(info, context, new Reader<Setting>()
        {
            public Setting read(DBSession s) throws SQLException
            {
                return systemValue(info, s);
            }
        });
    }

    public static Setting loadSystemSetting(final ISettingInfo info, ILimitedContext context) throws SQLException
    {
        try
        {
            return systemSetting(info, context);
        }
        catch (IllegalStateException e)
        {
            if (e.getCause() instanceof SQLException)
            {
                throw (SQLException)e.getCause();
            }
            throw e;
        }
    }

    private static Setting systemValue(ISettingInfo info, DBSession session) throws SQLException
    {
        String value = loadRowValue(info.getKey(), session);
        if (value == null)
        {
            return new Setting(info, info.getDefaultString(), Setting.Scope.DEFAULT, null, true);
        }
        return new Setting(info, value, Setting.Scope.SYSTEM, null, false);
    }

    public static String loadSystemSettingAsString(ISettingInfo info, DBSession session)
    {
        return systemSetting(info, session).getValueAsString();
    }

    public static String loadSystemSettingAsString(ISettingInfo info, ILimitedContext context)
    {
        return systemSetting(info, context).getValueAsString();
    }

    public static int loadSystemSettingAsInt(ISettingInfo info, DBSession session)
    {
        return systemSetting(info, session).getValueAsInt();
    }

    public static int loadSystemSettingAsInt(ISettingInfo info, ILimitedContext context)
    {
        return systemSetting(info, context).getValueAsInt();
    }

    public static long loadSystemSettingAsLong(ISettingInfo info, DBSession session)
    {
        return systemSetting(info, session).getValueAsLong();
    }

    public static long loadSystemSettingAsLong(ISettingInfo info, ILimitedContext context)
    {
        return systemSetting(info, context).getValueAsLong();
    }

    public static boolean loadSystemSettingAsBoolean(ISettingInfo info, DBSession session)
    {
        return systemSetting(info, session).getValueAsBoolean();
    }

    public static boolean loadSystemSettingAsBoolean(ISettingInfo info, ILimitedContext context)
    {
        return systemSetting(info, context).getValueAsBoolean();
    }

    public static Date loadSystemSettingAsDate(ISettingInfo info, DBSession session)
    {
        return systemSetting(info, session).getValueAsDate();
    }

    public static Date loadSystemSettingAsDate(ISettingInfo info, ILimitedContext context)
    {
        return systemSetting(info, context).getValueAsDate();
    }

    /**
     * The value of the setting in the primary tenant's database; the setting's default when that
     * cannot be read.
     */
    private static Setting loadFromT0(ISettingInfo info)
    {
        try (T0Connection connection = Tenants.getT0SystemContext().beginT0Connection())
        {
            return systemValue(info, connection);
        }
        catch (SQLException e)
        {
            log.warn("Could not read setting " + info.getKey() + " of the primary tenant; using its default", e);
            return new Setting(info, info.getDefaultString(), Setting.Scope.DEFAULT, null, true);
        }
    }

    public static String loadT0SystemSettingFromT0AsString(ISettingInfo info)
    {
        return loadFromT0(info).getValueAsString();
    }

    public static int loadT0SystemSettingFromT0AsInt(ISettingInfo info)
    {
        return loadFromT0(info).getValueAsInt();
    }

    public static boolean loadT0SystemSettingFromT0AsBoolean(ISettingInfo info)
    {
        return loadFromT0(info).getValueAsBoolean();
    }

    /**
     * A tenant setting's value of the primary tenant.
     */
    public static String loadTNSystemSettingFromT0AsString(ISettingInfo info)
    {
        return loadFromT0(info).getValueAsString();
    }

    public static int loadTNSystemSettingFromT0AsInt(ISettingInfo info)
    {
        return loadFromT0(info).getValueAsInt();
    }

    public static boolean loadTNSystemSettingFromT0AsBoolean(ISettingInfo info)
    {
        return loadFromT0(info).getValueAsBoolean();
    }

    /**
     * The tenant's value of a tenant setting, or the primary tenant's when the primary tenant
     * forces its value (the force flag, a T0 setting, is on).
     */
    public static Setting loadTNSystemSetting(ISettingInfo info, ISettingInfo forceT0Setting, ILimitedContext context)
    {
        if (!context.isT0() && loadT0SystemSettingFromT0AsBoolean(forceT0Setting))
        {
            return loadFromT0(info);
        }
        return systemSetting(info, context);
    }

    public static String loadTNSystemSettingAsString(ISettingInfo info, ISettingInfo forceT0Setting, ILimitedContext context)
    {
        return loadTNSystemSetting(info, forceT0Setting, context).getValueAsString();
    }

    public static int loadTNSystemSettingAsInt(ISettingInfo info, ISettingInfo forceT0Setting, ILimitedContext context)
    {
        return loadTNSystemSetting(info, forceT0Setting, context).getValueAsInt();
    }

    public static boolean loadTNSystemSettingAsBoolean(ISettingInfo info, ISettingInfo forceT0Setting, ILimitedContext context)
    {
        return loadTNSystemSetting(info, forceT0Setting, context).getValueAsBoolean();
    }

    /**
     * Stores the value and, when it changed, records the change in the audit XML (when given)
     * and tells the plug-ins that follow the setting.
     */
    public static void saveSystemSetting(ISettingInfo info, String value, XMLWriter xmlWriter, DBSession session) throws SQLException
    {
        saveSystemValue(info, value, xmlWriter, session, true);
    }

    public static void saveSystemSetting(ISettingInfo info, boolean value, XMLWriter xmlWriter, DBSession session) throws SQLException
    {
        saveSystemValue(info, String.valueOf(value), xmlWriter, session, true);
    }

    public static void saveSystemSetting(ISettingInfo info, int value, XMLWriter xmlWriter, DBSession session) throws SQLException
    {
        saveSystemValue(info, String.valueOf(value), xmlWriter, session, true);
    }

    public static void saveSystemSetting(ISettingInfo info, long value, XMLWriter xmlWriter, DBSession session) throws SQLException
    {
        saveSystemValue(info, String.valueOf(value), xmlWriter, session, true);
    }

    public static void saveSystemSetting(ISettingInfo info, Date value, XMLWriter xmlWriter, DBSession session) throws SQLException
    {
        saveSystemValue(info, value == null ? info.getDefaultString() : String.valueOf(value.getTime()), xmlWriter, session, true);
    }

    /**
     * Stores the value without telling the plug-ins that follow the setting.
     */
    public static void saveSystemSettingWithoutManagerNotification(ISettingInfo info, String value, XMLWriter xmlWriter, DBSession session)
        throws SQLException
    {
        saveSystemValue(info, value, xmlWriter, session, false);
    }

    /**
     * Puts the setting's default back.
     */
    public static void defaultSystemSetting(ISettingInfo info, XMLWriter xmlWriter, DBSession session) throws SQLException
    {
        saveSystemValue(info, info.getDefaultString(), xmlWriter, session, true);
    }

    private static void saveSystemValue(ISettingInfo info, String value, XMLWriter xmlWriter, DBSession session, boolean notify)
        throws SQLException
    {
        final String newValue = value == null ? "" : value;
        if (inT0(info) && !onT0Database(session))
        {
            try (T0Transaction transaction = session.getContext().beginT0Transaction())
            {
                writeSystemValue(info, newValue, xmlWriter, transaction, notify);
                transaction.commit();
            }
            return;
        }
        writeSystemValue(info, newValue, xmlWriter, session, notify);
    }

    private static void writeSystemValue(ISettingInfo info, String value, XMLWriter xmlWriter, DBSession session, boolean notify)
        throws SQLException
    {
        SystemSetting row = getOrCreateRow(info, session);
        String previous = row.getValue();
        if (!previous.equals(value))
        {
            row.setValue(value);
            SystemSettingPeer.save(row, session);
            audit(xmlWriter, info, Setting.Scope.SYSTEM, null, previous, value);
        }
        final Integer tenantID = tenantID(session);
        cache.remove(tenantID);
        session.performWhenChangesVisible(() -> cache.remove(tenantID));
        if (notify && !previous.equals(value) && info instanceof ISystemSettingInfo)
        {
            SettingChangeHandler.onSystemSettingChanged((ISystemSettingInfo)info, value, session.getTenantInfo());
        }
    }

    // ----------------------------------------------------------------------------------------
    // Host settings: the system (global) value

    public static Setting loadGlobalSetting(IHostSettingInfo info, DBSession session) throws SQLException
    {
        return loadSystemSetting(info, session);
    }

    public static Setting loadGlobalSetting(IHostSettingInfo info, ILimitedContext context) throws SQLException
    {
        return loadSystemSetting(info, context);
    }

    public static String loadGlobalSettingAsString(IHostSettingInfo info, DBSession session)
    {
        return systemSetting(info, session).getValueAsString();
    }

    public static String loadGlobalSettingAsString(IHostSettingInfo info, ILimitedContext context)
    {
        return systemSetting(info, context).getValueAsString();
    }

    public static int loadGlobalSettingAsInt(IHostSettingInfo info, DBSession session)
    {
        return systemSetting(info, session).getValueAsInt();
    }

    public static int loadGlobalSettingAsInt(IHostSettingInfo info, ILimitedContext context)
    {
        return systemSetting(info, context).getValueAsInt();
    }

    public static boolean loadGlobalSettingAsBoolean(IHostSettingInfo info, DBSession session)
    {
        return systemSetting(info, session).getValueAsBoolean();
    }

    public static boolean loadGlobalSettingAsBoolean(IHostSettingInfo info, ILimitedContext context)
    {
        return systemSetting(info, context).getValueAsBoolean();
    }

    public static void saveGlobalSetting(IHostSettingInfo info, String value, XMLWriter xmlWriter, DBSession session) throws SQLException
    {
        saveSystemValue(info, value, xmlWriter, session, true);
    }

    public static void saveGlobalSetting(IHostSettingInfo info, int value, XMLWriter xmlWriter, DBSession session) throws SQLException
    {
        saveSystemValue(info, String.valueOf(value), xmlWriter, session, true);
    }

    public static void saveGlobalSetting(IHostSettingInfo info, boolean value, XMLWriter xmlWriter, DBSession session) throws SQLException
    {
        saveSystemValue(info, String.valueOf(value), xmlWriter, session, true);
    }

    public static void defaultGlobalSetting(IHostSettingInfo info, XMLWriter xmlWriter, DBSession session) throws SQLException
    {
        saveSystemValue(info, info.getDefaultString(), xmlWriter, session, true);
    }

    // ----------------------------------------------------------------------------------------
    // Host settings: policies and hosts

    /**
     * The value of the first policy of the chain that sets one, else the system value (or the
     * default). asked is the policy (or host) the caller asked for.
     */
    private static Setting chainValue(IHostSettingInfo info, List<Integer> chain, Integer askedPolicyID, TNSession session)
        throws SQLException
    {
        if (chain != null && !chain.isEmpty())
        {
            SystemSetting row = SystemSettingPeer.retrieveByUniqueKey(info.getKey(), session);
            if (row != null)
            {
                Map<Integer, String> byPolicy = new HashMap<Integer, String>();
                for (SecurityProfileSystemSetting policyValue : SecurityProfileSystemSettingPeer.doSelect(new Criteria()
                    .where(new Where(SecurityProfileSystemSetting.SYSTEMSETTINGID, row.getSystemSettingID()))
                    .and(new Where(SecurityProfileSystemSetting.SECURITYPROFILEID, Where.IN, Types.INTEGER, chain.toArray())), session))
                {
                    byPolicy.put(policyValue.getSecurityProfileID(), policyValue.getValue());
                }
                for (Integer policyID : chain)
                {
                    String value = byPolicy.get(policyID);
                    if (value != null)
                    {
                        return new Setting(info, value, Setting.Scope.SECURITYPROFILE, policyID, !policyID.equals(askedPolicyID));
                    }
                }
            }
        }
        Setting system = systemValue(info, session);
        return new Setting(info, system.getValueAsString(), system.getScope(), null, true);
    }

    private static List<Integer> chainOf(Integer securityProfileID, TNSession session) throws SQLException
    {
        if (securityProfileID == null)
        {
            return Collections.emptyList();
        }
        return SecurityProfileChainUtils.getProfileInheritanceChain(securityProfileID, session);
    }

    /**
     * The value in force for the policy: its own, else the nearest of its ancestors', else the
     * system value.
     */
    public static Setting loadSecurityProfileSetting(IHostSettingInfo info, Integer securityProfileID, TNSession session) throws SQLException
    {
        return chainValue(info, chainOf(securityProfileID, session), securityProfileID, session);
    }

    public static Setting loadSecurityProfileSetting(IHostSettingInfo info, Integer securityProfileID, ILimitedContext context)
        throws SQLException
    {
        try (TNConnection connection = context.beginConnection())
        {
            return loadSecurityProfileSetting(info, securityProfileID, connection);
        }
    }

    /**
     * The value in force for the first policy of the chain (the policy, then its ancestors).
     */
    public static Setting loadSecurityProfileSetting(IHostSettingInfo info, List<Integer> securityProfileChain, TNSession session)
        throws SQLException
    {
        Integer asked = securityProfileChain == null || securityProfileChain.isEmpty() ? null : securityProfileChain.get(0);
        return chainValue(info, securityProfileChain, asked, session);
    }

    public static Setting loadSecurityProfileSetting(IHostSettingInfo info, List<Integer> securityProfileChain, ILimitedContext context)
        throws SQLException
    {
        try (TNConnection connection = context.beginConnection())
        {
            return loadSecurityProfileSetting(info, securityProfileChain, connection);
        }
    }

    /**
     * The value the policy would have without its own: that of its parent chain, else the
     * system value.
     */
    public static Setting loadInheritedSecurityProfileSetting(IHostSettingInfo info, Integer securityProfileID, TNSession session)
        throws SQLException
    {
        List<Integer> chain = new ArrayList<Integer>(chainOf(securityProfileID, session));
        if (!chain.isEmpty())
        {
            chain.remove(0);
        }
        Setting setting = chainValue(info, chain, null, session);
        return new Setting(info, setting.getValueAsString(), setting.getScope(), setting.getObjectID(), true);
    }

    public static Setting loadInheritedSecurityProfileSetting(IHostSettingInfo info, Integer securityProfileID, ILimitedContext context)
        throws SQLException
    {
        try (TNConnection connection = context.beginConnection())
        {
            return loadInheritedSecurityProfileSetting(info, securityProfileID, connection);
        }
    }

    /**
     * The value in force for the host: its own, else that of its policy chain, else the system
     * value.
     */
    public static Setting loadHostSettingWithSecurityProfile(IHostSettingInfo info, Integer hostID, Integer securityProfileID,
        TNSession session) throws SQLException
    {
        return loadHostSettingWithSecurityProfile(info, hostID, chainOf(securityProfileID, session), session);
    }

    public static Setting loadHostSettingWithSecurityProfile(IHostSettingInfo info, Integer hostID, Integer securityProfileID,
        ILimitedContext context) throws SQLException
    {
        try (TNConnection connection = context.beginConnection())
        {
            return loadHostSettingWithSecurityProfile(info, hostID, securityProfileID, connection);
        }
    }

    public static Setting loadHostSettingWithSecurityProfile(IHostSettingInfo info, Integer hostID, List<Integer> securityProfileChain,
        TNSession session) throws SQLException
    {
        if (hostID != null)
        {
            HostSystemSetting own = hostRow(info, hostID, session);
            if (own != null)
            {
                return new Setting(info, own.getValue(), Setting.Scope.HOST, hostID, false);
            }
        }
        Setting setting = chainValue(info, securityProfileChain, null, session);
        return new Setting(info, setting.getValueAsString(), setting.getScope(), setting.getObjectID(), true);
    }

    public static Setting loadHostSettingWithSecurityProfile(IHostSettingInfo info, Integer hostID, List<Integer> securityProfileChain,
        ILimitedContext context) throws SQLException
    {
        try (TNConnection connection = context.beginConnection())
        {
            return loadHostSettingWithSecurityProfile(info, hostID, securityProfileChain, connection);
        }
    }

    private static HostSystemSetting hostRow(IHostSettingInfo info, Integer hostID, TNSession session) throws SQLException
    {
        SystemSetting row = SystemSettingPeer.retrieveByUniqueKey(info.getKey(), session);
        if (row == null)
        {
            return null;
        }
        List<HostSystemSetting> found = HostSystemSettingPeer.doSelect(new Criteria()
            .where(new Where("HostID", hostID))
            .and(new Where("SystemSettingID", row.getSystemSettingID())), session);
        return found.isEmpty() ? null : found.get(0);
    }

    private static SecurityProfileSystemSetting policyRow(IHostSettingInfo info, Integer securityProfileID, TNSession session)
        throws SQLException
    {
        SystemSetting row = SystemSettingPeer.retrieveByUniqueKey(info.getKey(), session);
        if (row == null)
        {
            return null;
        }
        List<SecurityProfileSystemSetting> found = SecurityProfileSystemSettingPeer.doSelect(new Criteria()
            .where(new Where(SecurityProfileSystemSetting.SECURITYPROFILEID, securityProfileID))
            .and(new Where(SecurityProfileSystemSetting.SYSTEMSETTINGID, row.getSystemSettingID())), session);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Sets the host's own value; "" clears it, so the host inherits again.
     */
    public static void saveHostSetting(IHostSettingInfo info, Integer hostID, String value, XMLWriter xmlWriter, TNSession session)
        throws SQLException
    {
        if (value == null || value.isEmpty())
        {
            defaultHostSetting(info, hostID, xmlWriter, session);
            return;
        }
        HostSystemSetting own = hostRow(info, hostID, session);
        String previous = own == null ? "" : own.getValue();
        if (own == null)
        {
            own = new HostSystemSetting();
            own.setHostID(hostID);
            own.setSystemSettingID(getOrCreateRow(info, session).getSystemSettingID());
        }
        else if (previous.equals(value))
        {
            return;
        }
        own.setValue(value);
        own.save(session);
        audit(xmlWriter, info, Setting.Scope.HOST, hostID, previous, value);
    }

    public static void saveHostSetting(IHostSettingInfo info, Integer hostID, boolean value, XMLWriter xmlWriter, TNSession session)
        throws SQLException
    {
        saveHostSetting(info, hostID, String.valueOf(value), xmlWriter, session);
    }

    public static void saveHostSetting(IHostSettingInfo info, Integer hostID, int value, XMLWriter xmlWriter, TNSession session)
        throws SQLException
    {
        saveHostSetting(info, hostID, String.valueOf(value), xmlWriter, session);
    }

    /**
     * Deletes a setting row (a row has no rule that forbids its deletion).
     */
    private static void deleteRow(com.dranotix.persistence1.TNPersistentObject row, TNSession session)
        throws SQLException
    {
        try
        {
            row.delete(session);
        }
        catch (com.dranotix.persistence1.exceptions.ValidationException e)
        {
            throw new SQLException(e.getMessage(), e);
        }
    }

    /**
     * Clears the host's own value, so the host inherits again.
     */
    public static void defaultHostSetting(IHostSettingInfo info, Integer hostID, XMLWriter xmlWriter, TNSession session)
        throws SQLException
    {
        HostSystemSetting own = hostRow(info, hostID, session);
        if (own != null)
        {
            deleteRow(own, session);
            audit(xmlWriter, info, Setting.Scope.HOST, hostID, own.getValue(), "");
        }
    }

    /**
     * Sets the policy's own value; "" clears it, so the policy inherits again.
     */
    public static void saveSecurityProfileSetting(IHostSettingInfo info, Integer securityProfileID, String value, XMLWriter xmlWriter,
        TNSession session) throws SQLException
    {
        if (value == null || value.isEmpty())
        {
            defaultSecurityProfileSetting(info, securityProfileID, xmlWriter, session);
            return;
        }
        SecurityProfileSystemSetting own = policyRow(info, securityProfileID, session);
        String previous = own == null ? "" : own.getValue();
        if (own == null)
        {
            own = new SecurityProfileSystemSetting();
            own.setSecurityProfileID(securityProfileID);
            own.setSystemSettingID(getOrCreateRow(info, session).getSystemSettingID());
        }
        else if (previous.equals(value))
        {
            return;
        }
        own.setValue(value);
        own.save(session);
        audit(xmlWriter, info, Setting.Scope.SECURITYPROFILE, securityProfileID, previous, value);
    }

    public static void saveSecurityProfileSetting(IHostSettingInfo info, Integer securityProfileID, boolean value, XMLWriter xmlWriter,
        TNSession session) throws SQLException
    {
        saveSecurityProfileSetting(info, securityProfileID, String.valueOf(value), xmlWriter, session);
    }

    public static void saveSecurityProfileSetting(IHostSettingInfo info, Integer securityProfileID, int value, XMLWriter xmlWriter,
        TNSession session) throws SQLException
    {
        saveSecurityProfileSetting(info, securityProfileID, String.valueOf(value), xmlWriter, session);
    }

    /**
     * Clears the policy's own value, so the policy inherits again.
     */
    public static void defaultSecurityProfileSetting(IHostSettingInfo info, Integer securityProfileID, XMLWriter xmlWriter,
        TNSession session) throws SQLException
    {
        SecurityProfileSystemSetting own = policyRow(info, securityProfileID, session);
        if (own != null)
        {
            deleteRow(own, session);
            audit(xmlWriter, info, Setting.Scope.SECURITYPROFILE, securityProfileID, own.getValue(), "");
        }
    }

    /**
     * Clears all the policy's own values of the settings the filter takes in (all with a null
     * filter).
     */
    public static void clearAllSettingsForSecurityProfile(Integer securityProfileID, SettingFilter filter, XMLWriter xmlWriter,
        TNSession session) throws SQLException
    {
        Map<Integer, String> keys = new HashMap<Integer, String>();
        for (SystemSetting row : SystemSettingPeer.doSelect(new Criteria(), session))
        {
            keys.put(row.getSystemSettingID(), row.getUniqueKey());
        }
        for (SecurityProfileSystemSetting own : SecurityProfileSystemSettingPeer.doSelect(
            new Criteria(new Where(SecurityProfileSystemSetting.SECURITYPROFILEID, securityProfileID)), session))
        {
            String key = keys.get(own.getSystemSettingID());
            if (key != null && (filter == null || filter.match(key)))
            {
                deleteRow(own, session);
                ISettingInfo info = SystemSetting.getInfoForUniqueKey(key);
                if (info != null)
                {
                    audit(xmlWriter, info, Setting.Scope.SECURITYPROFILE, securityProfileID, own.getValue(), "");
                }
            }
        }
    }

    /**
     * The number of settings the filter takes in (all with a null filter) that the policy has its
     * own value of.
     */
    public static int countSecurityProfileSettings(Integer securityProfileID, SettingFilter filter, TNSession session) throws SQLException
    {
        Map<Integer, SystemSetting> rows = rowsByID(session);
        int count = 0;
        for (SecurityProfileSystemSetting own : SecurityProfileSystemSettingPeer.doSelect(
            new Criteria(new Where(SecurityProfileSystemSetting.SECURITYPROFILEID, securityProfileID)), session))
        {
            SystemSetting row = rows.get(own.getSystemSettingID());
            if (row != null && (filter == null || filter.match(row.getUniqueKey())))
            {
                count++;
            }
        }
        return count;
    }

    /**
     * Writes the policy's own values as Setting elements (name: the stored key, value).
     */
    public static void writeSecurityProfileSettingsXML(Integer securityProfileID, XMLWriter xmlWriter, TNSession session) throws SQLException
    {
        Map<Integer, SystemSetting> rows = rowsByID(session);
        for (SecurityProfileSystemSetting own : SecurityProfileSystemSettingPeer.doSelect(
            new Criteria(new Where(SecurityProfileSystemSetting.SECURITYPROFILEID, securityProfileID)), session))
        {
            SystemSetting row = rows.get(own.getSystemSettingID());
            if (row != null)
            {
                xmlWriter.writeStartElement("Setting");
                xmlWriter.writeAttributeString("name", row.getUniqueKey());
                xmlWriter.writeAttributeString("value", own.getValue());
                xmlWriter.writeEndElement();
            }
        }
    }

    /**
     * Gives the host, as its own value, the value in force for it of another setting (cleared
     * when the host only inherits that value).
     */
    public static void cloneSettingValueForHost(Integer hostID, Integer securityProfileID, IHostSettingInfo from, IHostSettingInfo to,
        XMLWriter xmlWriter, TNSession session) throws SQLException
    {
        Setting source = loadHostSettingWithSecurityProfile(from, hostID, securityProfileID, session);
        if (source.getScope() == Setting.Scope.HOST)
        {
            saveHostSetting(to, hostID, source.getValueAsString(), xmlWriter, session);
        }
        else
        {
            defaultHostSetting(to, hostID, xmlWriter, session);
        }
    }

    /**
     * Gives the policy, as its own value, its own value of another setting (cleared when it has
     * none).
     */
    public static void cloneSettingValueForSecurityProfile(Integer securityProfileID, IHostSettingInfo from, IHostSettingInfo to,
        XMLWriter xmlWriter, TNSession session) throws SQLException
    {
        Setting source = loadSecurityProfileSetting(from, securityProfileID, session);
        if (!source.isInherited())
        {
            saveSecurityProfileSetting(to, securityProfileID, source.getValueAsString(), xmlWriter, session);
        }
        else
        {
            defaultSecurityProfileSetting(to, securityProfileID, xmlWriter, session);
        }
    }

    // ----------------------------------------------------------------------------------------
    // Which settings hold a value

    /**
     * The labels of the settings whose host values, policy values or system values (as asked)
     * are the value; a system value as "Global: label".
     */
    public static List<String> settingUsingValue(String value, boolean hosts, boolean securityProfiles, boolean system, TNSession session)
        throws SQLException
    {
        Locale locale = session.getLocale();
        Set<String> labels = new LinkedHashSet<String>();
        Map<Integer, SystemSetting> rows = rowsByID(session);
        if (system)
        {
            for (SystemSetting row : rows.values())
            {
                ISettingInfo info = SystemSetting.getInfoForUniqueKey(row.getUniqueKey());
                if (info != null && value.equals(row.getValue()))
                {
                    labels.add(PlatformResources.SETTINGS_GLOBAL.format(locale, info.getFullLabel(locale)));
                }
            }
        }
        for (ISettingInfo info : settingInfoUsingValue(value, hosts, securityProfiles, rows, session))
        {
            labels.add(info.getFullLabel(locale));
        }
        return new ArrayList<String>(labels);
    }

    /**
     * The settings that some host or policy (as asked) has the value of.
     */
    public static List<ISettingInfo> settingInfoUsingValue(String value, boolean hosts, boolean securityProfiles, TNSession session)
        throws SQLException
    {
        return settingInfoUsingValue(value, hosts, securityProfiles, rowsByID(session), session);
    }

    private static Map<Integer, SystemSetting> rowsByID(TNSession session) throws SQLException
    {
        Map<Integer, SystemSetting> rows = new HashMap<Integer, SystemSetting>();
        for (SystemSetting row : SystemSettingPeer.doSelect(new Criteria(), session))
        {
            rows.put(row.getSystemSettingID(), row);
        }
        return rows;
    }

    private static List<ISettingInfo> settingInfoUsingValue(String value, boolean hosts, boolean securityProfiles,
        Map<Integer, SystemSetting> rows, TNSession session) throws SQLException
    {
        Set<Integer> settingIDs = new LinkedHashSet<Integer>();
        if (hosts)
        {
            for (HostSystemSetting own : HostSystemSettingPeer.doSelect(new Criteria(new Where("Value", value)), session))
            {
                settingIDs.add(own.getSystemSettingID());
            }
        }
        if (securityProfiles)
        {
            for (SecurityProfileSystemSetting own : SecurityProfileSystemSettingPeer.doSelect(
                new Criteria(new Where(SecurityProfileSystemSetting.VALUE, value)), session))
            {
                settingIDs.add(own.getSystemSettingID());
            }
        }
        List<ISettingInfo> infos = new ArrayList<ISettingInfo>();
        for (Integer settingID : settingIDs)
        {
            SystemSetting row = rows.get(settingID);
            ISettingInfo info = row == null ? null : SystemSetting.getInfoForUniqueKey(row.getUniqueKey());
            if (info != null && !infos.contains(info))
            {
                infos.add(info);
            }
        }
        return infos;
    }

    /**
     * Whether the setting has the value as its system value, or for some host or policy (as
     * asked).
     */
    public static boolean isSettingBeingUsed(ISettingInfo info, String value, boolean hosts, boolean securityProfiles, TNSession session)
        throws SQLException
    {
        if (value.equals(loadSystemSetting(info, session).getValueAsString()))
        {
            return true;
        }
        return settingInfoUsingValue(value, hosts, securityProfiles, session).contains(info);
    }

    // ----------------------------------------------------------------------------------------
    // Audit

    /**
     * How a host's or policy's recommendation scan state shows in the audit: inherited (-1), off
     * (0) or ongoing (1).
     */
    public static String getAuditDetectionEngineState(Locale locale, int state)
    {
        return stateLabel(locale, state, new Resource(CoreNamespace.CNS, "all.ongoing"));
    }

    /**
     * How a host's or policy's automatic update setting shows in the audit: inherited (-1), off
     * (0) or on (1).
     */
    public static String getAuditAutoRequiresUpdate(Locale locale, int state)
    {
        return stateLabel(locale, state, PlatformResources.ON);
    }

    private static String stateLabel(Locale locale, int state, Resource on)
    {
        if (state < 0)
        {
            return new Resource(CoreNamespace.CNS, "all.inherited").getString(locale);
        }
        return state == 0 ? PlatformResources.OFF.getString(locale) : on.getString(locale);
    }

    /**
     * Records in the audit XML the change of a value that is not a setting (a host's or policy's
     * own field shown on the settings page).
     */
    public static void addCustomAdvancedSetting(XMLWriter xmlWriter, Resource label, String previousValue, String value)
    {
        if (xmlWriter == null)
        {
            return;
        }
        xmlWriter.writeStartElement(AUDIT_ELEMENT);
        xmlWriter.writeAttributeString("label", label.encode());
        xmlWriter.writeAttributeString("oldValue", previousValue == null ? "" : previousValue);
        xmlWriter.writeAttributeString("newValue", value == null ? "" : value);
        xmlWriter.writeEndElement();
    }

    /**
     * Records a changed value: the setting's key, the level (and host or policy) changed and the
     * old and new values, a secret's masked.
     */
    private static void audit(XMLWriter xmlWriter, ISettingInfo info, Setting.Scope scope, Integer objectID, String previousValue,
        String value)
    {
        if (xmlWriter == null)
        {
            return;
        }
        boolean secret = info instanceof SettingInfo.SettingInfoPassword;
        xmlWriter.writeStartElement(AUDIT_ELEMENT);
        xmlWriter.writeAttributeString("key", info.getKey());
        xmlWriter.writeAttributeString("scope", scope.name());
        if (objectID != null)
        {
            xmlWriter.writeAttributeString("objectID", objectID.toString());
        }
        xmlWriter.writeAttributeString("oldValue", secret ? SettingInfo.SettingInfoPassword.MASK : previousValue);
        xmlWriter.writeAttributeString("newValue", secret ? SettingInfo.SettingInfoPassword.MASK : value);
        xmlWriter.writeEndElement();
    }
}

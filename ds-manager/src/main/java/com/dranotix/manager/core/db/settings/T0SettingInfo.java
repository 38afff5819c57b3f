/*
 * Describes the setting types whose values are kept in the primary tenant's database, one nested
 * class per value type. Each class passes the shared settingsMap, its SETTING_TYPE, host-update
 * flag, key and default to a base type in SettingInfo, and tags itself IT0SystemSettingInfo so it
 * can be told apart from the per-tenant kinds. Most classes only fix constructor arguments. The
 * proxy class turns stored IDs into names through lookupName and lookupNames. The manager-node
 * class instead fills the inherited nameMap in loadNameMap and reads it in formatString, so node
 * names show only after a load has run.
 */
package com.dranotix.manager.core.db.settings;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.db.ManagerNode;
import com.dranotix.manager.core.db.ManagerNodePeer;
import com.dranotix.manager.core.db.Proxy;
import com.dranotix.manager.core.db.ProxyPeer;
import com.dranotix.manager.core.db.SystemSetting.REQUIRES_HOST_UPDATE;
import com.dranotix.manager.core.db.SystemSetting.SETTING_TYPE;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.SettingKey;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The settings of the whole manager, kept in the primary tenant's database, one class a value
 * type.
 */
public final class T0SettingInfo
{
    /**
     * Private so the holder class is never instantiated; it only groups the nested setting types.
     */
    private T0SettingInfo()
    {
    }

    public static class T0SettingInfoBoolean extends SettingInfo.SettingInfoBoolean implements IT0SystemSettingInfo
    {
        private static final long serialVersionUID = 1L;

        public T0SettingInfoBoolean(Map<String, ISettingInfo> settingsMap, SETTING_TYPE type, REQUIRES_HOST_UPDATE hostUpdate,
            SettingKey key, boolean defaultValue)
        {
            super(settingsMap, type, hostUpdate, key, defaultValue);
        }
    }

    public static class T0SettingInfoString extends SettingInfo.SettingInfoString implements IT0SystemSettingInfo
    {
        private static final long serialVersionUID = 1L;

        public T0SettingInfoString(Map<String, ISettingInfo> settingsMap, SETTING_TYPE type, REQUIRES_HOST_UPDATE hostUpdate,
            SettingKey key, String defaultValue, int format)
        {
            // This form passes null for the rights argument; the overload below forwards the
            // caller's Rights instead.
            super(settingsMap, type, hostUpdate, key, defaultValue, format, null);
        }

        public T0SettingInfoString(Map<String, ISettingInfo> settingsMap, SETTING_TYPE type, REQUIRES_HOST_UPDATE hostUpdate,
            SettingKey key, String defaultValue, int format, Rights rights)
        {
            super(settingsMap, type, hostUpdate, key, defaultValue, format, rights);
        }
    }

    public static class T0SettingInfoPassword extends SettingInfo.SettingInfoPassword implements IT0SystemSettingInfo
    {
        private static final long serialVersionUID = 1L;

        public T0SettingInfoPassword(Map<String, ISettingInfo> settingsMap, SETTING_TYPE type, REQUIRES_HOST_UPDATE hostUpdate,
            SettingKey key, String defaultValue)
        {
            super(settingsMap, type, hostUpdate, key, defaultValue);
        }
    }

    public static class T0SettingInfoInteger extends SettingInfo.SettingInfoInteger implements IT0SystemSettingInfo
    {
        private static final long serialVersionUID = 1L;

        public T0SettingInfoInteger(Map<String, ISettingInfo> settingsMap, SETTING_TYPE type, REQUIRES_HOST_UPDATE hostUpdate,
            SettingKey key, int defaultValue, int units)
        {
            // Gives the base the whole int range as its bounds, so no narrower limit is set here;
            // T0SettingInfoIntegerRange is the variant that takes caller-chosen bounds.
            super(settingsMap, type, hostUpdate, key, Integer.MIN_VALUE, Integer.MAX_VALUE, defaultValue, units);
        }
    }

    public static class T0SettingInfoIntegerRange extends SettingInfo.SettingInfoInteger implements IT0SystemSettingInfo
    {
        private static final long serialVersionUID = 1L;

        public T0SettingInfoIntegerRange(Map<String, ISettingInfo> settingsMap, SETTING_TYPE type, REQUIRES_HOST_UPDATE hostUpdate,
            SettingKey key, int minimum, int maximum, int defaultValue, int units)
        {
            // Minimum, maximum and default go to the base unchanged, in that order, followed by
            // units.
            super(settingsMap, type, hostUpdate, key, minimum, maximum, defaultValue, units);
        }
    }

    public static class T0SettingInfoLong extends SettingInfo.SettingInfoLong implements IT0SystemSettingInfo
    {
        private static final long serialVersionUID = 1L;

        public T0SettingInfoLong(Map<String, ISettingInfo> settingsMap, SETTING_TYPE type, REQUIRES_HOST_UPDATE hostUpdate,
            SettingKey key, long defaultValue, int units)
        {
            super(settingsMap, type, hostUpdate, key, defaultValue, units);
        }
    }

    public static class T0SettingInfoDate extends SettingInfo.SettingInfoDate implements IT0SystemSettingInfo
    {
        private static final long serialVersionUID = 1L;

        public T0SettingInfoDate(Map<String, ISettingInfo> settingsMap, SETTING_TYPE type, REQUIRES_HOST_UPDATE hostUpdate,
            SettingKey key, Date defaultValue)
        {
            super(settingsMap, type, hostUpdate, key, defaultValue);
        }
    }

    public static class T0SettingInfoCustomSet extends SettingInfo.SettingInfoCustomSet implements IT0SystemSettingInfo
    {
        private static final long serialVersionUID = 1L;

        public T0SettingInfoCustomSet(Map<String, ISettingInfo> settingsMap, SETTING_TYPE type, REQUIRES_HOST_UPDATE hostUpdate,
            SettingKey key, SettingInfo.VRPair[] pairs, String defaultValue, int units)
        {
            super(settingsMap, type, hostUpdate, key, pairs, defaultValue, units);
        }
    }

    /**
     * A proxy of the primary tenant, stored as "PROXYID:<id>"; the empty value means a direct
     * connection.
     */
    public static class T0SettingInfoGlobalProxyAssignment extends SettingInfo.SettingInfoObjectReference implements IT0SystemSettingInfo
    {
        private static final long serialVersionUID = 1L;
        /**
         * Same text as TNSettingInfoGlobalProxyAssignment.PREFIX. getProxyID below depends on
         * that, because it strips the tenant class's prefix rather than this one.
         */
        public static final String PREFIX = "PROXYID:";

        public T0SettingInfoGlobalProxyAssignment(Map<String, ISettingInfo> settingsMap, SETTING_TYPE type, REQUIRES_HOST_UPDATE hostUpdate,
            SettingKey key, String defaultValue, Resource noneResource)
        {
            super(settingsMap, type, hostUpdate, key, PREFIX, defaultValue, noneResource);
        }

        public static String getPrefixedSystemSettingString(String proxyID)
        {
            // Plain concatenation with no parsing or checks, e.g. "12" becomes "PROXYID:12".
            return PREFIX + proxyID;
        }

        /**
         * The proxy ID of a value, without its prefix ("" for none).
         */
        public static String getProxyID(String value)
        {
            // Delegates to the tenant class. The result is right here only while both classes
            // share the prefix "PROXYID:". A value starting with it, e.g. "PROXYID:5", gives "5",
            // and null gives "".
            return TNSettingInfo.TNSettingInfoGlobalProxyAssignment.getProxyID(value);
        }

        @Override
        protected String lookupName(Integer id, TNSession session) throws SQLException
        {
            // Reads the proxy row from the primary tenant's tables through the session's context
            // rather than the tenant session. The name is null when no row has that key.
            Proxy proxy = ProxyPeer.retrieveFromT0ByPK(id, session.getContext());
            return proxy == null ? null : proxy.getName();
        }

        @Override
        protected Map<Integer, String> lookupNames(TNSession session) throws SQLException
        {
            Map<Integer, String> names = new HashMap<Integer, String>();
            // The try-with-resources block closes the T0 connection even when the select throws,
            // and any SQLException goes on to the caller.
            try (T0Connection connection = session.getContext().beginT0Connection())
            {
                for (Proxy proxy : ProxyPeer.doSelect(new Criteria(), connection))
                {
                    // Keyed by proxy ID, so a later row with the same ID would replace an earlier
                    // one's name.
                    names.put(proxy.getProxyID(), proxy.getName());
                }
            }
            return names;
        }
    }

    /**
     * A manager node, by its ID; the none value leaves the choice of node to the manager.
     */
    public static class T0SettingInfoManagerNodeAssignment extends SettingInfo.SettingInfoInteger implements IT0SystemSettingInfo
    {
        private static final long serialVersionUID = 1L;
        /**
         * The stored number meaning "no node". validate accepts it without looking it up, and it
         * is never required to exist in the node table.
         */
        private final int noneValue;

        public T0SettingInfoManagerNodeAssignment(Map<String, ISettingInfo> settingsMap, SETTING_TYPE type, REQUIRES_HOST_UPDATE hostUpdate,
            SettingKey key, int defaultValue, int noneValue)
        {
            // Unbounded like T0SettingInfoInteger, with UNITS_NONE from the base because a node ID
            // has no unit.
            super(settingsMap, type, hostUpdate, key, Integer.MIN_VALUE, Integer.MAX_VALUE, defaultValue, UNITS_NONE);
            this.noneValue = noneValue;
        }

        public int getNoneValue()
        {
            return noneValue;
        }

        @Override
        public void validate(String value, boolean isImport, TNSession session) throws ValidationException
        {
            // The base check runs first. A null value then returns at once, so the node lookup
            // below is reached only for non-null text.
            super.validate(value, isImport, session);
            if (value == null)
            {
                return;
            }
            // The value is trimmed before parsing, so " 3 " is read as 3. Text that is not an
            // integer makes parseInt throw NumberFormatException, not ValidationException.
            int nodeID = Integer.parseInt(value.trim());
            // Imports and the none value skip the database check, so an imported ID need not match
            // any node that exists here.
            if (nodeID == noneValue || isImport)
            {
                return;
            }
            try (T0Connection connection = session.getContext().beginT0Connection())
            {
                // Looks the ID up in the manager node table over a T0 connection; no row means the
                // value is rejected.
                if (ManagerNodePeer.retrieveByPK(nodeID, connection) == null)
                {
                    throw invalid(value);
                }
            }
            catch (SQLException e)
            {
                // A database error is reported the same way as a missing node, so callers get
                // ValidationException in both cases and cannot tell them apart.
                throw invalid(value);
            }
        }

        @Override
        public void loadNameMap(TNSession session) throws SQLException
        {
            // Cleared before refilling, so nodes removed since the last load drop out instead of
            // lingering with old names.
            nameMap.clear();
            try (T0Connection connection = session.getContext().beginT0Connection())
            {
                for (ManagerNode node : ManagerNodePeer.doSelect(new Criteria(), connection))
                {
                    // Maps node ID to display name; this is the only place in this class that
                    // fills nameMap.
                    nameMap.put(node.getManagerNodeID(), node.getName());
                }
            }
        }

        @Override
        public String formatString(java.util.Locale locale, String value)
        {
            // The value is trimmed and parsed, then looked up in nameMap. For example, "2" with
            // node 2 loaded shows that node's name. An ID with no entry, including the none value,
            // shows as the raw text. A null value or non-numeric text throws, is caught as a
            // RuntimeException, and also returns the input unchanged.
            try
            {
                String name = nameMap.get(Integer.valueOf(value.trim()));
                return name == null ? value : name;
            }
            catch (RuntimeException e)
            {
                return value;
            }
        }
    }
}

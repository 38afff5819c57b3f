/*
 * Describes the setting types whose values live in each tenant's own database, one nested class
 * per value type. Each class passes settingsMap, SETTING_TYPE, host-update flag, key and default
 * to a base in SettingInfo and marks itself ITNSystemSettingInfo. Every class except
 * TNSettingInfoDate is also IHostSettingInfo. The object-reference classes store a value as a
 * fixed prefix plus an ID, build that text with getPrefixedSystemSettingString, and read it back
 * with the inherited parseID. They supply lookupName for one ID and lookupNames for all rows, both
 * querying the tenant session. The T0 proxy class reuses this file's getProxyID, so the two
 * PROXYID prefixes must stay equal.
 */
package com.dranotix.manager.core.db.settings;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.db.IPList;
import com.dranotix.manager.core.db.IPListPeer;
import com.dranotix.manager.core.db.PortList;
import com.dranotix.manager.core.db.PortListPeer;
import com.dranotix.manager.core.db.Proxy;
import com.dranotix.manager.core.db.ProxyPeer;
import com.dranotix.manager.core.db.ScanCachePolicyObject;
import com.dranotix.manager.core.db.ScanCachePolicyObjectPeer;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SecurityProfilePeer;
import com.dranotix.manager.core.db.SyslogConfiguration;
import com.dranotix.manager.core.db.SyslogConfigurationPeer;
import com.dranotix.manager.core.db.SystemSetting.REQUIRES_HOST_UPDATE;
import com.dranotix.manager.core.db.SystemSetting.SETTING_TYPE;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.SettingKey;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The settings kept in each tenant's database, one class a value type. Each is a system setting
 * of the tenant or a host setting (with policy and host overrides), as its SETTING_TYPE says.
 */
public final class TNSettingInfo
{
    /**
     * Private so the holder is never instantiated; only the nested classes are used.
     */
    private TNSettingInfo()
    {
    }

    public static class TNSettingInfoBoolean extends SettingInfo.SettingInfoBoolean implements ITNSystemSettingInfo, IHostSettingInfo
    {
        private static final long serialVersionUID = 1L;

        public TNSettingInfoBoolean(Map<String, ISettingInfo> settingsMap, SETTING_TYPE type, REQUIRES_HOST_UPDATE hostUpdate,
            SettingKey key, boolean defaultValue)
        {
            super(settingsMap, type, hostUpdate, key, defaultValue);
        }
    }

    public static class TNSettingInfoString extends SettingInfo.SettingInfoString implements ITNSystemSettingInfo, IHostSettingInfo
    {
        private static final long serialVersionUID = 1L;

        public TNSettingInfoString(Map<String, ISettingInfo> settingsMap, SETTING_TYPE type, REQUIRES_HOST_UPDATE hostUpdate,
            SettingKey key, String defaultValue, int format)
        {
            // Passes null rights. The second constructor forwards the caller's Rights for strings
            // that need a permission check.
            super(settingsMap, type, hostUpdate, key, defaultValue, format, null);
        }

        public TNSettingInfoString(Map<String, ISettingInfo> settingsMap, SETTING_TYPE type, REQUIRES_HOST_UPDATE hostUpdate,
            SettingKey key, String defaultValue, int format, Rights rights)
        {
            super(settingsMap, type, hostUpdate, key, defaultValue, format, rights);
        }
    }

    public static class TNSettingInfoPassword extends SettingInfo.SettingInfoPassword implements ITNSystemSettingInfo, IHostSettingInfo
    {
        private static final long serialVersionUID = 1L;

        public TNSettingInfoPassword(Map<String, ISettingInfo> settingsMap, SETTING_TYPE type, REQUIRES_HOST_UPDATE hostUpdate,
            SettingKey key, String defaultValue)
        {
            super(settingsMap, type, hostUpdate, key, defaultValue);
        }
    }

    public static class TNSettingInfoInteger extends SettingInfo.SettingInfoInteger implements ITNSystemSettingInfo, IHostSettingInfo
    {
        private static final long serialVersionUID = 1L;

        public TNSettingInfoInteger(Map<String, ISettingInfo> settingsMap, SETTING_TYPE type, REQUIRES_HOST_UPDATE hostUpdate,
            SettingKey key, int defaultValue, int units)
        {
            // Gives the base the whole int range as its bounds; TNSettingInfoIntegerRange is the
            // variant that takes caller bounds.
            super(settingsMap, type, hostUpdate, key, Integer.MIN_VALUE, Integer.MAX_VALUE, defaultValue, units);
        }
    }

    public static class TNSettingInfoIntegerRange extends SettingInfo.SettingInfoInteger implements ITNSystemSettingInfo, IHostSettingInfo
    {
        private static final long serialVersionUID = 1L;

        public TNSettingInfoIntegerRange(Map<String, ISettingInfo> settingsMap, SETTING_TYPE type, REQUIRES_HOST_UPDATE hostUpdate,
            SettingKey key, int minimum, int maximum, int defaultValue, int units)
        {
            // Minimum, maximum and default go to the base unchanged, followed by units.
            super(settingsMap, type, hostUpdate, key, minimum, maximum, defaultValue, units);
        }
    }

    public static class TNSettingInfoIntegerSet extends SettingInfo.SettingInfoIntegerSet implements ITNSystemSettingInfo, IHostSettingInfo
    {
        private static final long serialVersionUID = 1L;

        public TNSettingInfoIntegerSet(Map<String, ISettingInfo> settingsMap, SETTING_TYPE type, REQUIRES_HOST_UPDATE hostUpdate,
            SettingKey key, int[] values, int defaultValue, int units)
        {
            // The array of permitted integers goes to the base together with a separate default
            // and units.
            super(settingsMap, type, hostUpdate, key, values, defaultValue, units);
        }
    }

    public static class TNSettingInfoLong extends SettingInfo.SettingInfoLong implements ITNSystemSettingInfo, IHostSettingInfo
    {
        private static final long serialVersionUID = 1L;

        public TNSettingInfoLong(Map<String, ISettingInfo> settingsMap, SETTING_TYPE type, REQUIRES_HOST_UPDATE hostUpdate,
            SettingKey key, long defaultValue, int units)
        {
            super(settingsMap, type, hostUpdate, key, defaultValue, units);
        }
    }

    public static class TNSettingInfoFloat extends SettingInfo.SettingInfoFloat implements ITNSystemSettingInfo, IHostSettingInfo
    {
        private static final long serialVersionUID = 1L;

        public TNSettingInfoFloat(Map<String, ISettingInfo> settingsMap, SETTING_TYPE type, REQUIRES_HOST_UPDATE hostUpdate,
            SettingKey key, float defaultValue, int units)
        {
            // Same shape as the long variant, but the default and stored value are floats.
            super(settingsMap, type, hostUpdate, key, defaultValue, units);
        }
    }

    /**
     * Implements only ITNSystemSettingInfo, so unlike its siblings in this file it is not typed as
     * a host setting and cannot be treated as one.
     */
    public static class TNSettingInfoDate extends SettingInfo.SettingInfoDate implements ITNSystemSettingInfo
    {
        private static final long serialVersionUID = 1L;

        public TNSettingInfoDate(Map<String, ISettingInfo> settingsMap, SETTING_TYPE type, REQUIRES_HOST_UPDATE hostUpdate,
            SettingKey key, Date defaultValue)
        {
            super(settingsMap, type, hostUpdate, key, defaultValue);
        }
    }

    public static class TNSettingInfoCustomSet extends SettingInfo.SettingInfoCustomSet implements ITNSystemSettingInfo, IHostSettingInfo
    {
        private static final long serialVersionUID = 1L;

        public TNSettingInfoCustomSet(Map<String, ISettingInfo> settingsMap, SETTING_TYPE type, REQUIRES_HOST_UPDATE hostUpdate,
            SettingKey key, SettingInfo.VRPair[] pairs, String defaultValue, int units)
        {
            // Takes the value and resource pairs that list the allowed choices, then the default
            // and units.
            super(settingsMap, type, hostUpdate, key, pairs, defaultValue, units);
        }
    }

    public static class TNSettingInfoRestrictedCustomSet extends SettingInfo.SettingInfoRestrictedCustomSet
        implements ITNSystemSettingInfo, IHostSettingInfo
    {
        private static final long serialVersionUID = 1L;

        public TNSettingInfoRestrictedCustomSet(Map<String, ISettingInfo> settingsMap, SETTING_TYPE type, REQUIRES_HOST_UPDATE hostUpdate,
            SettingKey key, SettingInfo.VRPair[] pairs, String[] restrictedValues, String defaultValue, String restrictedDefaultValue,
            int units)
        {
            // Passes both the full choice list and the restricted values, plus two defaults, to
            // the base in the order the base constructor declares them.
            super(settingsMap, type, hostUpdate, key, pairs, restrictedValues, defaultValue, restrictedDefaultValue, units);
        }
    }

    /**
     * An IP list, stored as "IPLISTID:<id>".
     */
    public static class TNSettingInfoIPList extends SettingInfo.SettingInfoObjectReference implements ITNSystemSettingInfo, IHostSettingInfo
    {
        private static final long serialVersionUID = 1L;
        /**
         * Marks a stored value as an IP list reference; the text after it is the list's ID.
         */
        public static final String PREFIX = "IPLISTID:";

        public TNSettingInfoIPList(Map<String, ISettingInfo> settingsMap, SETTING_TYPE type, REQUIRES_HOST_UPDATE hostUpdate,
            SettingKey key, String defaultValue, Resource noneResource)
        {
            super(settingsMap, type, hostUpdate, key, PREFIX, defaultValue, noneResource);
        }

        public static String getPrefixedSystemSettingString(Integer ipListID)
        {
            // Concatenates the Integer, e.g. 7 becomes "IPLISTID:7".
            return PREFIX + ipListID;
        }

        @Override
        protected String lookupName(Integer id, TNSession session) throws SQLException
        {
            // Filters the tenant's IP list rows on IPLISTID through the session. Only the first
            // match's name is used, and the result is null when nothing matches.
            List<IPList> found = IPListPeer.doSelect(new Criteria(new Where(IPList.IPLISTID, id)), session);
            return found.isEmpty() ? null : found.get(0).getName();
        }

        @Override
        protected Map<Integer, String> lookupNames(TNSession session) throws SQLException
        {
            Map<Integer, String> names = new HashMap<Integer, String>();
            // An empty Criteria selects every IP list row, giving the full ID-to-name map for the
            // tenant.
            for (IPList list : IPListPeer.doSelect(new Criteria(), session))
            {
                names.put(list.getIPListID(), list.getName());
            }
            return names;
        }
    }

    /**
     * A port list, stored as "PORTLISTID:<id>".
     */
    public static class TNSettingInfoPortList extends SettingInfo.SettingInfoObjectReference implements ITNSystemSettingInfo, IHostSettingInfo
    {
        private static final long serialVersionUID = 1L;
        /**
         * Marks a stored value as a port list reference, followed by the numeric ID.
         */
        public static final String PREFIX = "PORTLISTID:";

        public TNSettingInfoPortList(Map<String, ISettingInfo> settingsMap, SETTING_TYPE type, REQUIRES_HOST_UPDATE hostUpdate,
            SettingKey key, String defaultValue, Resource noneResource)
        {
            super(settingsMap, type, hostUpdate, key, PREFIX, defaultValue, noneResource);
        }

        public static String getPrefixedSystemSettingString(Integer portListID)
        {
            // Concatenates the Integer, e.g. 3 becomes "PORTLISTID:3".
            return PREFIX + portListID;
        }

        @Override
        protected String lookupName(Integer id, TNSession session) throws SQLException
        {
            // Filters the tenant's port list rows on PORTLISTID. The name is taken from the first
            // match, or is null when none exists.
            List<PortList> found = PortListPeer.doSelect(new Criteria(new Where(PortList.PORTLISTID, id)), session);
            return found.isEmpty() ? null : found.get(0).getName();
        }

        @Override
        protected Map<Integer, String> lookupNames(TNSession session) throws SQLException
        {
            Map<Integer, String> names = new HashMap<Integer, String>();
            // Selects every port list row with an empty Criteria and maps each ID to its name; a
            // repeated ID would keep the last name.
            for (PortList list : PortListPeer.doSelect(new Criteria(), session))
            {
                names.put(list.getPortListID(), list.getName());
            }
            return names;
        }
    }

    /**
     * A policy, stored as "SECURITYPROFILEID:<id>".
     */
    public static class TNSettingInfoSecurityProfile extends SettingInfo.SettingInfoObjectReference
        implements ITNSystemSettingInfo, IHostSettingInfo
    {
        private static final long serialVersionUID = 1L;
        /**
         * Marks a stored value as a policy reference, followed by the policy's ID.
         */
        public static final String PREFIX = "SECURITYPROFILEID:";

        public TNSettingInfoSecurityProfile(Map<String, ISettingInfo> settingsMap, SETTING_TYPE type, REQUIRES_HOST_UPDATE hostUpdate,
            SettingKey key, String defaultValue, Resource noneResource)
        {
            super(settingsMap, type, hostUpdate, key, PREFIX, defaultValue, noneResource);
        }

        public static String getPrefixedSystemSettingString(Integer securityProfileID)
        {
            // Concatenates the Integer, e.g. 9 becomes "SECURITYPROFILEID:9".
            return PREFIX + securityProfileID;
        }

        /**
         * True when the value names a policy.
         */
        public static boolean isSecurityProfileID(String value)
        {
            // A value counts as a policy exactly when the inherited parseID finds an ID after this
            // prefix; any other text gives false.
            return parseID(PREFIX, value) != null;
        }

        /**
         * The policy a value names, or null.
         */
        public static Integer getSecurityProfileID(String value)
        {
            // Uses the same parse as isSecurityProfileID, so the two always agree: non-null here
            // means true there.
            return parseID(PREFIX, value);
        }

        @Override
        protected String lookupName(Integer id, TNSession session) throws SQLException
        {
            // Filters the tenant's policy rows on SECURITYPROFILEID; the first match gives the
            // name, and no match gives null.
            List<SecurityProfile> found = SecurityProfilePeer.doSelect(
                new Criteria(new Where(SecurityProfile.SECURITYPROFILEID, id)), session);
            return found.isEmpty() ? null : found.get(0).getName();
        }

        @Override
        protected Map<Integer, String> lookupNames(TNSession session) throws SQLException
        {
            Map<Integer, String> names = new HashMap<Integer, String>();
            // Reads all policy rows for the tenant and keys their names by profile ID.
            for (SecurityProfile profile : SecurityProfilePeer.doSelect(new Criteria(), session))
            {
                names.put(profile.getSecurityProfileID(), profile.getName());
            }
            return names;
        }
    }

    /**
     * A syslog configuration, stored as "SYSLOGCONFIGURATIONID:<id>"; "0" (the usual default)
     * names none.
     */
    public static class TNSettingInfoSyslogConfiguration extends SettingInfo.SettingInfoObjectReference
        implements ITNSystemSettingInfo, IHostSettingInfo
    {
        private static final long serialVersionUID = 1L;
        public static final String PREFIX = "SYSLOGCONFIGURATIONID:";

        public TNSettingInfoSyslogConfiguration(Map<String, ISettingInfo> settingsMap, SETTING_TYPE type, REQUIRES_HOST_UPDATE hostUpdate,
            SettingKey key, String defaultValue, Resource noneResource)
        {
            super(settingsMap, type, hostUpdate, key, PREFIX, defaultValue, noneResource);
        }

        public static String getPrefixedSystemSettingString(Integer syslogConfigurationID)
        {
            // Concatenates the Integer, e.g. 4 becomes "SYSLOGCONFIGURATIONID:4".
            return PREFIX + syslogConfigurationID;
        }

        /**
         * The configuration a value names, or null.
         */
        public static Integer getSyslogConfigurationID(String value)
        {
            // Parses with this class's prefix; the result is null when parseID finds no ID in the
            // value.
            return parseID(PREFIX, value);
        }

        @Override
        public void validate(String value, boolean isImport, TNSession session) throws ValidationException
        {
            // The literal "0" is accepted before the base check, even though it has no prefix.
            // Only that exact text qualifies: " 0" or "SYSLOGCONFIGURATIONID:0" still goes to
            // super.validate.
            if ("0".equals(value))
            {
                return;
            }
            super.validate(value, isImport, session);
        }

        @Override
        protected String lookupName(Integer id, TNSession session) throws SQLException
        {
            // Filters the tenant's syslog configuration rows on SYSLOGCONFIGURATIONID, returning
            // the first match's name or null.
            List<SyslogConfiguration> found = SyslogConfigurationPeer.doSelect(
                new Criteria(new Where(SyslogConfiguration.SYSLOGCONFIGURATIONID, id)), session);
            return found.isEmpty() ? null : found.get(0).getName();
        }

        @Override
        protected Map<Integer, String> lookupNames(TNSession session) throws SQLException
        {
            Map<Integer, String> names = new HashMap<Integer, String>();
            // Collects every syslog configuration for the tenant into an ID-to-name map.
            for (SyslogConfiguration configuration : SyslogConfigurationPeer.doSelect(new Criteria(), session))
            {
                names.put(configuration.getSyslogConfigurationID(), configuration.getName());
            }
            return names;
        }
    }

    /**
     * A scan cache configuration, stored as "SCANCACHEOBJECTID:<id>".
     */
    public static class TNSettingInfoScanCacheObject extends SettingInfo.SettingInfoObjectReference
        implements ITNSystemSettingInfo, IHostSettingInfo
    {
        private static final long serialVersionUID = 1L;
        /**
         * The prefix text reads SCANCACHEOBJECTID while the table and ID names say
         * ScanCachePolicyObject; stored values use this prefix as written.
         */
        public static final String PREFIX = "SCANCACHEOBJECTID:";

        public TNSettingInfoScanCacheObject(Map<String, ISettingInfo> settingsMap, SETTING_TYPE type, REQUIRES_HOST_UPDATE hostUpdate,
            SettingKey key, String defaultValue, Resource noneResource)
        {
            super(settingsMap, type, hostUpdate, key, PREFIX, defaultValue, noneResource);
        }

        public static String getPrefixedSystemSettingString(Integer scanCachePolicyObjectID)
        {
            // Concatenates the Integer, e.g. 6 becomes "SCANCACHEOBJECTID:6".
            return PREFIX + scanCachePolicyObjectID;
        }

        @Override
        protected String lookupName(Integer id, TNSession session) throws SQLException
        {
            // Filters the tenant's scan cache rows on SCANCACHEPOLICYOBJECTID, returning the first
            // match's name or null.
            List<ScanCachePolicyObject> found = ScanCachePolicyObjectPeer.doSelect(
                new Criteria(new Where(ScanCachePolicyObject.SCANCACHEPOLICYOBJECTID, id)), session);
            return found.isEmpty() ? null : found.get(0).getName();
        }

        @Override
        protected Map<Integer, String> lookupNames(TNSession session) throws SQLException
        {
            Map<Integer, String> names = new HashMap<Integer, String>();
            // Selects every scan cache row and keys its name by scan cache policy object ID.
            for (ScanCachePolicyObject object : ScanCachePolicyObjectPeer.doSelect(new Criteria(), session))
            {
                names.put(object.getScanCachePolicyObjectID(), object.getName());
            }
            return names;
        }
    }

    /**
     * A proxy of the tenant, stored as "PROXYID:<id>"; the empty value means a direct connection.
     */
    public static class TNSettingInfoGlobalProxyAssignment extends SettingInfo.SettingInfoObjectReference
        implements ITNSystemSettingInfo, IHostSettingInfo
    {
        private static final long serialVersionUID = 1L;
        /**
         * Shared with the T0 proxy class, whose getProxyID calls this class. Changing this text
         * alters how both classes strip prefixes.
         */
        public static final String PREFIX = "PROXYID:";

        public TNSettingInfoGlobalProxyAssignment(Map<String, ISettingInfo> settingsMap, SETTING_TYPE type, REQUIRES_HOST_UPDATE hostUpdate,
            SettingKey key, String defaultValue, Resource noneResource)
        {
            super(settingsMap, type, hostUpdate, key, PREFIX, defaultValue, noneResource);
        }

        public static String getPrefixedSystemSettingString(String proxyID)
        {
            // Plain concatenation of the given text, e.g. "12" becomes "PROXYID:12".
            return PREFIX + proxyID;
        }

        /**
         * The proxy ID of a value, without its prefix ("" for none).
         */
        public static String getProxyID(String value)
        {
            // A null value is treated as "", the same as the direct-connection value.
            if (value == null)
            {
                return "";
            }
            // Strips the prefix when present, so "PROXYID:12" gives "12". Other text, including ""
            // and a bare "12", comes back unchanged. An empty value therefore stays empty, and a
            // bare ID is read as already stripped.
            return value.startsWith(PREFIX) ? value.substring(PREFIX.length()) : value;
        }

        @Override
        protected String lookupName(Integer id, TNSession session) throws SQLException
        {
            // Filters on PROXYID through the tenant session, unlike the T0 class, which reads the
            // primary database. Returns the first match's name or null.
            List<Proxy> found = ProxyPeer.doSelect(new Criteria(new Where(Proxy.PROXYID, id)), session);
            return found.isEmpty() ? null : found.get(0).getName();
        }

        @Override
        protected Map<Integer, String> lookupNames(TNSession session) throws SQLException
        {
            Map<Integer, String> names = new HashMap<Integer, String>();
            // Reads every proxy of the tenant and maps proxy ID to name for display.
            for (Proxy proxy : ProxyPeer.doSelect(new Criteria(), session))
            {
                names.put(proxy.getProxyID(), proxy.getName());
            }
            return names;
        }
    }
}

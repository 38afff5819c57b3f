/*
 * Describes settings whose values are kept, checked and shown as strings, and supplies the typed
 * kinds (flags, text, numbers, dates, choices, object references) that concrete settings extend.
 * Each constructor adds the setting to the map passed in and to a static registry keyed by the
 * stored key, so getRegisteredSetting finds any setting built so far. Subtypes differ in
 * getDefaultString, validate, formatString and their list of options; the with… methods change API
 * and export flags after construction and return the object for chaining. Choice settings can gain
 * and drop temporary pairs at run time, and object references show names only after loadNameMap
 * has filled nameMap.
 */
package com.dranotix.manager.core.db.settings;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.db.SystemSetting;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.HiddenSettingKey;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.NonLocalizableResource;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.SettingKey;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.io.Serializable;
import java.net.IDN;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * The common part of every setting description, and the value types (boolean, string, integer,
 * choice, ...) that the tenant (TNSettingInfo) and primary-tenant (T0SettingInfo) settings are
 * built from. Building one adds it to the map it is given (keyed by its stored key) and to the
 * manager-wide list of known settings.
 */
public abstract class SettingInfo implements ISettingInfo, Serializable
{
    private static final long serialVersionUID = 1L;

    /** No unit. */
    public static final int UNITS_NONE = 0;
    /**
     * Values a setting's units can take; SettingInfoString stores its FORMAT_ value in the same
     * field, and its validate reads it back through getUnits.
     */
    public static final int UNITS_SECONDS = 1;
    public static final int UNITS_MINUTES = 2;
    public static final int UNITS_HOURS = 3;
    public static final int UNITS_DAYS = 4;
    public static final int UNITS_MILLISECONDS = 8;
    public static final int UNITS_BYTES = 9;
    public static final int UNITS_KILOBYTES = 10;
    public static final int UNITS_PERCENT = 20;
    /** A string that must be a TCP or UDP port number (1 to 65535). */
    public static final int FORMAT_PORT = 21;
    /** A string that must be a host name or an IP address. */
    public static final int FORMAT_HOSTNAME = 22;

    /**
     * Accepts 1 to 253 characters in all, as dot-separated labels of 1 to 63 letters, digits,
     * underscores and inner hyphens, with an optional final dot; "web-01.example.com" matches,
     * "-web.example.com" does not because a label may not begin with a hyphen.
     */
    private static final Pattern HOSTNAME = Pattern.compile(
        "^(?=.{1,253}$)([A-Za-z0-9_]([A-Za-z0-9_-]{0,61}[A-Za-z0-9_])?)(\\.[A-Za-z0-9_]([A-Za-z0-9_-]{0,61}[A-Za-z0-9_])?)*\\.?$");
    /**
     * A loose check used for anything containing a colon: only hex digits, colons and dots, with
     * an optional zone suffix such as "%eth0"; the number and length of the groups are not
     * checked.
     */
    private static final Pattern IPV6 = Pattern.compile("^[0-9A-Fa-f:.]+(%\\w+)?$");

    /** Every setting built, by stored key; a later one of the same key replaces the earlier. */
    private static final Map<String, ISettingInfo> registered = new ConcurrentHashMap<String, ISettingInfo>();

    private final SettingKey settingsKey;
    private final SystemSetting.SETTING_TYPE settingType;
    private final boolean requiresHostUpdate;
    /**
     * A UNITS_ constant for number settings, or FORMAT_PORT, FORMAT_HOSTNAME or UNITS_NONE for
     * string settings.
     */
    private final int units;
    private final Rights rights;
    private String apiFriendlyName;
    private String apiFriendlyDescription;
    private boolean hiddenFromAPI;
    /**
     * The flags start out permissive (settable externally, exportable, not hidden, not limited to
     * the primary tenant) until a with… method changes them.
     */
    private boolean settableExternally = true;
    private boolean exportable = true;
    private boolean t0SettableOnly;

    /**
     * What an ID-valued setting's formatString shows for each ID, filled by loadNameMap.
     */
    protected final NameMap nameMap = new NameMap();

    protected SettingInfo(Map<String, ISettingInfo> settingsMap, SystemSetting.SETTING_TYPE settingType,
        SystemSetting.REQUIRES_HOST_UPDATE requiresHostUpdate, SettingKey settingsKey, int units, Rights rights)
    {
        this.settingsKey = settingsKey;
        this.settingType = settingType;
        this.requiresHostUpdate = requiresHostUpdate == SystemSetting.REQUIRES_HOST_UPDATE.TRUE;
        this.units = units;
        this.rights = rights;
        // getKey encodes settingsKey, so settingsKey has to be assigned before this call.
        String key = getKey();
        // The settings map may be null, in which case the setting is only added to the registry.
        if (settingsMap != null)
        {
            settingsMap.put(key, this);
        }
        // A setting built again under the same key replaces the earlier one here, as it does in
        // the map.
        registered.put(key, this);
    }

    /**
     * The setting of that stored key among all built so far, or null.
     */
    public static ISettingInfo getRegisteredSetting(String key)
    {
        // ConcurrentHashMap rejects null keys, so a null key is answered with null here instead of
        // a NullPointerException.
        return key == null ? null : registered.get(key);
    }

    public static List<ISettingInfo> getRegisteredSettings()
    {
        // A copy, so callers can keep or change it without touching the registry; its order is
        // unspecified.
        return new ArrayList<ISettingInfo>(registered.values());
    }

    @Override
    public String getKey()
    {
        return settingsKey.encode();
    }

    @Override
    public String getShortKey()
    {
        return settingsKey.getKey();
    }

    @Override
    public SettingKey getSettingsKey()
    {
        return settingsKey;
    }

    @Override
    public Namespace getNamespace()
    {
        return settingsKey.getNamespace();
    }

    public SystemSetting.SETTING_TYPE getSettingType()
    {
        return settingType;
    }

    public int getUnits()
    {
        return units;
    }

    /**
     * The right needed to change the setting, or null when the settings right is enough.
     */
    public Rights getRights()
    {
        return rights;
    }

    /**
     * The label of a hidden setting is its description; that of another is the string of its key
     * in its namespace.
     */
    @Override
    public String getLabel(Locale locale)
    {
        // A hidden key with a description shows that text as it is, in every locale.
        if (settingsKey instanceof HiddenSettingKey && ((HiddenSettingKey)settingsKey).getDescription() != null)
        {
            return ((HiddenSettingKey)settingsKey).getDescription();
        }
        // Otherwise the short key is looked up as a resource in the setting's namespace.
        return new Resource(getNamespace(), getShortKey()).getString(locale);
    }

    /**
     * The label, with the name of the setting's plug-in before it when the setting is not the
     * core's.
     */
    @Override
    public String getFullLabel(Locale locale)
    {
        Namespace namespace = getNamespace();
        // Core settings, and any without a namespace, get the plain label; a plug-in setting reads
        // as its namespace's friendly name, " - " and the label.
        if (namespace == null || namespace.equals(CoreNamespace.CNS))
        {
            return getLabel(locale);
        }
        return namespace.getFriendlyName(locale) + " - " + getLabel(locale);
    }

    @Override
    public boolean isT0()
    {
        // Decided by type: only classes implementing IT0SystemSettingInfo count as primary-tenant
        // settings.
        return this instanceof IT0SystemSettingInfo;
    }

    @Override
    public boolean isHostSetting()
    {
        // isHostSetting and isSystemSetting both compare the stored setting type, so a type that
        // is neither gives false for both.
        return settingType == SystemSetting.SETTING_TYPE.HOST;
    }

    @Override
    public boolean isSystemSetting()
    {
        return settingType == SystemSetting.SETTING_TYPE.SYSTEM;
    }

    @Override
    public boolean isRequiresHostUpdate()
    {
        return requiresHostUpdate;
    }

    @Override
    public boolean isExportable()
    {
        return exportable;
    }

    @Override
    public boolean isHiddenFromAPI()
    {
        return hiddenFromAPI;
    }

    @Override
    public boolean isSettableExternally()
    {
        return settableExternally;
    }

    @Override
    public boolean isT0SettableOnly()
    {
        return t0SettableOnly;
    }

    /**
     * The name the API gives the setting; the last part of its key, capitalized, when none was
     * given.
     */
    @Override
    public String getApiFriendlyName()
    {
        if (apiFriendlyName != null)
        {
            return apiFriendlyName;
        }
        String suffix = getSettingSuffix();
        // Example: a short key "scan.pollInterval" gives the suffix "pollInterval" and the name
        // "PollInterval"; an empty suffix is returned unchanged because charAt(0) would fail on
        // it.
        return suffix.isEmpty() ? suffix : Character.toUpperCase(suffix.charAt(0)) + suffix.substring(1);
    }

    @Override
    public String getApiFriendlyDescription()
    {
        // Without its own description, the API shows the English label.
        return apiFriendlyDescription == null ? getLabel(Locale.ENGLISH) : apiFriendlyDescription;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends ISettingInfo> T withApiFriendlyName(String apiFriendlyName)
    {
        this.apiFriendlyName = apiFriendlyName;
        // The cast is unchecked, so assigning the result to a type this setting does not have
        // fails with a ClassCastException at the caller.
        return (T)this;
    }

    @SuppressWarnings("unchecked")
    public <T extends ISettingInfo> T withApiFriendlyDescription(String apiFriendlyDescription)
    {
        this.apiFriendlyDescription = apiFriendlyDescription;
        return (T)this;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends ISettingInfo> T withHiddenFromAPI(boolean hiddenFromAPI)
    {
        this.hiddenFromAPI = hiddenFromAPI;
        return (T)this;
    }

    @SuppressWarnings("unchecked")
    public <T extends ISettingInfo> T withSettableExternally(boolean settableExternally)
    {
        this.settableExternally = settableExternally;
        return (T)this;
    }

    @SuppressWarnings("unchecked")
    public <T extends ISettingInfo> T withExportable(boolean exportable)
    {
        this.exportable = exportable;
        return (T)this;
    }

    @SuppressWarnings("unchecked")
    public <T extends ISettingInfo> T withT0SettableOnly(boolean t0SettableOnly)
    {
        // Each with… method only sets its field; the map and the registry already hold this same
        // object, so nothing there needs updating.
        this.t0SettableOnly = t0SettableOnly;
        return (T)this;
    }

    @Override
    public String getSettingSuffix()
    {
        String key = getShortKey();
        // lastIndexOf gives -1 when there is no dot, so the whole short key is then the suffix;
        // "a.b.c" gives "c".
        return key.substring(key.lastIndexOf('.') + 1);
    }

    @Override
    public final void validate(String value, TNSession session) throws ValidationException
    {
        // The two-argument form treats the value as not imported, so object references are checked
        // against the database.
        validate(value, false, session);
    }

    /**
     * Checks the value against the type's rules; a null value (the setting reset to its default) is
     * always valid.
     */
    @Override
    public void validate(String value, boolean isImport, TNSession session) throws ValidationException
    {
    }

    /**
     * The error of a value the setting does not allow.
     */
    protected ValidationException invalid(String value)
    {
        // The label in the message is always English, whatever the user's locale.
        return new ValidationException(new Resource(CoreNamespace.CNS, "error.invalidSettingValue",
            value == null ? "" : value, getFullLabel(Locale.ENGLISH)));
    }

    @Override
    public String formatString(Locale locale, String value)
    {
        // The base shows and converts values as they are and offers no options, so any index
        // passed to the option getters below is out of range.
        return value;
    }

    @Override
    public void loadNameMap(TNSession session) throws SQLException
    {
    }

    @Override
    public String fromValueToOptionText(String value)
    {
        return value;
    }

    @Override
    public String fromOptionTextToValue(String optionText)
    {
        return optionText;
    }

    @Override
    public int getOptionCount()
    {
        return 0;
    }

    @Override
    public String getOptionText(Locale locale, int index)
    {
        throw new IndexOutOfBoundsException(String.valueOf(index));
    }

    @Override
    public String getOptionValue(Locale locale, int index)
    {
        throw new IndexOutOfBoundsException(String.valueOf(index));
    }

    @Override
    public String toString()
    {
        // A setting prints as its stored key.
        return getKey();
    }

    /**
     * IDs and what an ID-valued setting shows for them. get returns the value as the type its
     * caller assigns it to.
     */
    public static class NameMap implements Serializable
    {
        private static final long serialVersionUID = 1L;
        /**
         * ConcurrentHashMap holds no null keys or values, which is why put drops pairs with either
         * null, and get and containsKey answer null and false for a null ID.
         */
        private final Map<Integer, Object> map = new ConcurrentHashMap<Integer, Object>();

        public void put(Integer id, Object value)
        {
            if (id != null && value != null)
            {
                map.put(id, value);
            }
        }

        @SuppressWarnings("unchecked")
        public <T> T get(Integer id)
        {
            // The cast is unchecked: assigning the result to the wrong type fails at the caller
            // with a ClassCastException.
            return id == null ? null : (T)map.get(id);
        }

        public boolean containsKey(Integer id)
        {
            return id != null && map.containsKey(id);
        }

        public void clear()
        {
            map.clear();
        }

        public boolean isEmpty()
        {
            return map.isEmpty();
        }
    }

    /**
     * A choice of a setting: the stored value and the label shown for it. A temporary pair holds
     * a stored value that is not one of the choices, so that it can be shown until it is changed.
     */
    public static class VRPair implements Serializable
    {
        private static final long serialVersionUID = 1L;
        private final String value;
        private final Resource resource;
        private final boolean temp;

        /**
         * A choice whose label is its value.
         */
        public VRPair(String value)
        {
            // The cast selects the Resource constructor rather than the String one, which would
            // also accept a null.
            this(value, (Resource)null);
        }

        public VRPair(String value, Resource resource)
        {
            this.value = value;
            this.resource = resource;
            this.temp = false;
        }

        /**
         * A choice with a label that is already in the user's language.
         */
        public VRPair(String value, String label)
        {
            // A label given as text is wrapped so it reads the same in every locale; a null label
            // leaves the pair showing its value.
            this(value, label == null ? (Resource)null : new NonLocalizableResource(label));
        }

        public VRPair(String value, boolean temp)
        {
            this.value = value;
            this.resource = null;
            // A temporary pair has no label, so it shows its raw value.
            this.temp = temp;
        }

        public String getValue()
        {
            return value;
        }

        public Resource getResource()
        {
            return resource;
        }

        public boolean isTemp()
        {
            return temp;
        }

        public String getLabel(Locale locale)
        {
            // Without a resource, the stored value is the label.
            return resource == null ? value : resource.getString(locale);
        }
    }

    /**
     * true or false.
     */
    public abstract static class SettingInfoBoolean extends SettingInfo
    {
        private static final long serialVersionUID = 1L;
        private static final Resource YES = new Resource(CoreNamespace.CNS, "all.yes");
        private final boolean defaultValue;

        protected SettingInfoBoolean(Map<String, ISettingInfo> settingsMap, SystemSetting.SETTING_TYPE settingType,
            SystemSetting.REQUIRES_HOST_UPDATE requiresHostUpdate, SettingKey key, boolean defaultValue)
        {
            super(settingsMap, settingType, requiresHostUpdate, key, UNITS_NONE, null);
            this.defaultValue = defaultValue;
        }

        public boolean getDefaultValue()
        {
            return defaultValue;
        }

        @Override
        public String getDefaultString()
        {
            return String.valueOf(defaultValue);
        }

        @Override
        public void validate(String value, boolean isImport, TNSession session) throws ValidationException
        {
            super.validate(value, isImport, session);
            if (value == null)
            {
                return;
            }
            // Case is ignored, so "TRUE" and "False" pass; "yes", "1" and the empty string are
            // refused.
            if (!"true".equalsIgnoreCase(value) && !"false".equalsIgnoreCase(value))
            {
                throw invalid(value);
            }
        }

        @Override
        public String formatString(Locale locale, String value)
        {
            // Any value that does not parse as true, including null, shows as No.
            return Boolean.parseBoolean(value) ? YES.getString(locale) : PlatformResources.NO.getString(locale);
        }

        @Override
        public int getOptionCount()
        {
            return 2;
        }

        @Override
        public String getOptionText(Locale locale, int index)
        {
            return formatString(locale, getOptionValue(locale, index));
        }

        @Override
        public String getOptionValue(Locale locale, int index)
        {
            // Option 0 is "true" and option 1 is "false"; getOptionText above shows them through
            // formatString as the localized yes and no.
            if (index < 0 || index > 1)
            {
                throw new IndexOutOfBoundsException(String.valueOf(index));
            }
            return index == 0 ? "true" : "false";
        }
    }

    /**
     * Free text, checked as a port number or a host name when its format says so.
     */
    public abstract static class SettingInfoString extends SettingInfo
    {
        private static final long serialVersionUID = 1L;
        private final String defaultValue;

        protected SettingInfoString(Map<String, ISettingInfo> settingsMap, SystemSetting.SETTING_TYPE settingType,
            SystemSetting.REQUIRES_HOST_UPDATE requiresHostUpdate, SettingKey key, String defaultValue, int format, Rights rights)
        {
            super(settingsMap, settingType, requiresHostUpdate, key, format, rights);
            // A null default becomes the empty string, so getDefaultString never returns null.
            this.defaultValue = defaultValue == null ? "" : defaultValue;
        }

        public String getDefaultValue()
        {
            return defaultValue;
        }

        @Override
        public String getDefaultString()
        {
            return defaultValue;
        }

        @Override
        public void validate(String value, boolean isImport, TNSession session) throws ValidationException
        {
            super.validate(value, isImport, session);
            // The empty value is allowed for every format, as is null.
            if (value == null || value.isEmpty())
            {
                return;
            }
            // The format was passed in as units, so getUnits tells which check applies; any other
            // units value applies no check.
            if (getUnits() == FORMAT_PORT && !isPort(value))
            {
                throw new ValidationException(new Resource(CoreNamespace.CNS, "settings.warning.invalidPortNumber", value));
            }
            if (getUnits() == FORMAT_HOSTNAME && !isHostnameOrIP(value))
            {
                throw new ValidationException(new Resource(CoreNamespace.CNS, "settings.warning.invalidHostnameOrIP", value));
            }
        }

        static boolean isPort(String value)
        {
            try
            {
                // Surrounding spaces are ignored: " 443 " passes, while "0", "70000" and "443a"
                // fail.
                int port = Integer.parseInt(value.trim());
                return port >= 1 && port <= 65535;
            }
            catch (NumberFormatException e)
            {
                return false;
            }
        }

        static boolean isHostnameOrIP(String value)
        {
            String v = value.trim();
            // Square brackets around an address, as in "[::1]", are removed before the check.
            if (v.startsWith("[") && v.endsWith("]"))
            {
                v = v.substring(1, v.length() - 1);
            }
            // Any colon sends the value to the IPv6 pattern, so "host:8080" is refused because "h"
            // and "o" are not hex digits.
            if (v.indexOf(':') >= 0)
            {
                return IPV6.matcher(v).matches();
            }
            try
            {
                // IDN.toASCII turns a name with non-ASCII letters into its ASCII form before the
                // pattern sees it; a name it cannot convert throws IllegalArgumentException and is
                // refused.
                return HOSTNAME.matcher(IDN.toASCII(v)).matches();
            }
            catch (IllegalArgumentException e)
            {
                return false;
            }
        }
    }

    /**
     * A secret: stored as given, shown masked.
     */
    public abstract static class SettingInfoPassword extends SettingInfoString
    {
        private static final long serialVersionUID = 1L;
        public static final String MASK = "********";

        protected SettingInfoPassword(Map<String, ISettingInfo> settingsMap, SystemSetting.SETTING_TYPE settingType,
            SystemSetting.REQUIRES_HOST_UPDATE requiresHostUpdate, SettingKey key, String defaultValue)
        {
            super(settingsMap, settingType, requiresHostUpdate, key, defaultValue, UNITS_NONE, null);
        }

        @Override
        public String formatString(Locale locale, String value)
        {
            // Every non-empty secret shows as the same eight asterisks, whatever its length.
            return value == null || value.isEmpty() ? "" : MASK;
        }
    }

    /**
     * A whole number between a minimum and a maximum (by default any int).
     */
    public abstract static class SettingInfoInteger extends SettingInfo
    {
        private static final long serialVersionUID = 1L;
        private final int defaultValue;
        private final int minimum;
        private final int maximum;

        protected SettingInfoInteger(Map<String, ISettingInfo> settingsMap, SystemSetting.SETTING_TYPE settingType,
            SystemSetting.REQUIRES_HOST_UPDATE requiresHostUpdate, SettingKey key, int minimum, int maximum, int defaultValue, int units)
        {
            super(settingsMap, settingType, requiresHostUpdate, key, units, null);
            this.minimum = minimum;
            this.maximum = maximum;
            this.defaultValue = defaultValue;
        }

        public int getDefaultValue()
        {
            return defaultValue;
        }

        public int getMinimum()
        {
            return minimum;
        }

        public int getMaximum()
        {
            return maximum;
        }

        @Override
        public String getDefaultString()
        {
            return String.valueOf(defaultValue);
        }

        @Override
        public void validate(String value, boolean isImport, TNSession session) throws ValidationException
        {
            super.validate(value, isImport, session);
            if (value == null)
            {
                return;
            }
            int number;
            try
            {
                // The value is trimmed, so " 30 " is read as 30.
                number = Integer.parseInt(value.trim());
            }
            catch (NumberFormatException e)
            {
                throw invalid(value);
            }
            // Both bounds are inclusive: with 1 to 60, the values 1 and 60 pass, and 0 and 61 are
            // reported together with the range.
            if (number < minimum || number > maximum)
            {
                throw new ValidationException(new Resource(CoreNamespace.CNS, "error.settingOutOfRange",
                    value, getFullLabel(Locale.ENGLISH), minimum, maximum));
            }
        }
    }

    /**
     * A whole number that must be one of a list of values.
     */
    public abstract static class SettingInfoIntegerSet extends SettingInfoInteger
    {
        private static final long serialVersionUID = 1L;
        private final int[] values;

        protected SettingInfoIntegerSet(Map<String, ISettingInfo> settingsMap, SystemSetting.SETTING_TYPE settingType,
            SystemSetting.REQUIRES_HOST_UPDATE requiresHostUpdate, SettingKey key, int[] values, int defaultValue, int units)
        {
            // The full int range makes the parent check only that the value is a whole number; the
            // list check below does the rest.
            super(settingsMap, settingType, requiresHostUpdate, key, Integer.MIN_VALUE, Integer.MAX_VALUE, defaultValue, units);
            // The array is copied here and in getValues, so neither the caller's array nor a
            // returned one can change the allowed values.
            this.values = values.clone();
        }

        public int[] getValues()
        {
            return values.clone();
        }

        @Override
        public void validate(String value, boolean isImport, TNSession session) throws ValidationException
        {
            super.validate(value, isImport, session);
            if (value == null)
            {
                return;
            }
            // This cannot throw: the parent validate has already parsed the same trimmed text and
            // refused it if it is not an int.
            int number = Integer.parseInt(value.trim());
            for (int allowed : values)
            {
                if (allowed == number)
                {
                    return;
                }
            }
            throw invalid(value);
        }

        /**
         * The allowed value nearest to the value (the lower of two as near), or null when there
         * is none.
         */
        public Integer getClosestValue(int value)
        {
            Integer closest = null;
            for (int allowed : values)
            {
                // Distances are computed in long so that, for example, Integer.MAX_VALUE minus a
                // negative value does not overflow. With values {10, 20, 30} and 15, both 10 and
                // 20 lie 5 away and the lower, 10, wins; 26 gives 30; an empty list gives null.
                if (closest == null || Math.abs((long)allowed - value) < Math.abs((long)closest - value)
                    || (Math.abs((long)allowed - value) == Math.abs((long)closest - value) && allowed < closest))
                {
                    closest = allowed;
                }
            }
            return closest;
        }

        @Override
        public int getOptionCount()
        {
            return values.length;
        }

        @Override
        public String getOptionText(Locale locale, int index)
        {
            // Each allowed value is its own label and stored value; an index outside the array
            // throws ArrayIndexOutOfBoundsException.
            return String.valueOf(values[index]);
        }

        @Override
        public String getOptionValue(Locale locale, int index)
        {
            return String.valueOf(values[index]);
        }
    }

    public abstract static class SettingInfoLong extends SettingInfo
    {
        private static final long serialVersionUID = 1L;
        private final long defaultValue;

        protected SettingInfoLong(Map<String, ISettingInfo> settingsMap, SystemSetting.SETTING_TYPE settingType,
            SystemSetting.REQUIRES_HOST_UPDATE requiresHostUpdate, SettingKey key, long defaultValue, int units)
        {
            super(settingsMap, settingType, requiresHostUpdate, key, units, null);
            this.defaultValue = defaultValue;
        }

        public long getDefaultValue()
        {
            return defaultValue;
        }

        @Override
        public String getDefaultString()
        {
            return String.valueOf(defaultValue);
        }

        @Override
        public void validate(String value, boolean isImport, TNSession session) throws ValidationException
        {
            super.validate(value, isImport, session);
            if (value == null)
            {
                return;
            }
            try
            {
                // Any long passes, with no range; surrounding spaces are ignored.
                Long.parseLong(value.trim());
            }
            catch (NumberFormatException e)
            {
                throw invalid(value);
            }
        }
    }

    public abstract static class SettingInfoFloat extends SettingInfo
    {
        private static final long serialVersionUID = 1L;
        private final float defaultValue;

        protected SettingInfoFloat(Map<String, ISettingInfo> settingsMap, SystemSetting.SETTING_TYPE settingType,
            SystemSetting.REQUIRES_HOST_UPDATE requiresHostUpdate, SettingKey key, float defaultValue, int units)
        {
            super(settingsMap, settingType, requiresHostUpdate, key, units, null);
            this.defaultValue = defaultValue;
        }

        public float getDefaultValue()
        {
            return defaultValue;
        }

        @Override
        public String getDefaultString()
        {
            return String.valueOf(defaultValue);
        }

        @Override
        public void validate(String value, boolean isImport, TNSession session) throws ValidationException
        {
            super.validate(value, isImport, session);
            if (value == null)
            {
                return;
            }
            try
            {
                float f = Float.parseFloat(value.trim());
                // Float.parseFloat accepts "NaN" and "Infinity", and turns a number too large such
                // as "1e39" into infinity; all of these are refused. The ValidationException
                // thrown here is no NumberFormatException, so the catch below lets it through.
                if (Float.isNaN(f) || Float.isInfinite(f))
                {
                    throw invalid(value);
                }
            }
            catch (NumberFormatException e)
            {
                throw invalid(value);
            }
        }
    }

    /**
     * A point in time, stored as its milliseconds since 1970; the default is that start.
     */
    public abstract static class SettingInfoDate extends SettingInfo
    {
        private static final long serialVersionUID = 1L;
        private final Date defaultValue;

        protected SettingInfoDate(Map<String, ISettingInfo> settingsMap, SystemSetting.SETTING_TYPE settingType,
            SystemSetting.REQUIRES_HOST_UPDATE requiresHostUpdate, SettingKey key, Date defaultValue)
        {
            super(settingsMap, settingType, requiresHostUpdate, key, UNITS_MILLISECONDS, null);
            // The given date is copied, and copied again by getDefaultValue, so changing a Date
            // passed in or returned leaves the default as it was; a null default becomes 0, the
            // start of 1970.
            this.defaultValue = defaultValue == null ? new Date(0) : new Date(defaultValue.getTime());
        }

        public Date getDefaultValue()
        {
            return new Date(defaultValue.getTime());
        }

        @Override
        public String getDefaultString()
        {
            return String.valueOf(defaultValue.getTime());
        }

        @Override
        public void validate(String value, boolean isImport, TNSession session) throws ValidationException
        {
            super.validate(value, isImport, session);
            if (value == null)
            {
                return;
            }
            try
            {
                Long.parseLong(value.trim());
            }
            catch (NumberFormatException e)
            {
                throw invalid(value);
            }
        }

        @Override
        public String formatString(Locale locale, String value)
        {
            try
            {
                // Medium date and time in the locale given, or the JVM's default locale when it is
                // null.
                return java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM, java.text.DateFormat.MEDIUM,
                    locale == null ? Locale.getDefault() : locale).format(new Date(Long.parseLong(value.trim())));
            }
            catch (RuntimeException e)
            {
                // A null or non-numeric value shows as it is instead of failing.
                return value;
            }
        }
    }

    /**
     * One of a list of choices. A stored value that is none of them can be added as a temporary
     * choice, so that a page shows it until it is changed.
     */
    public abstract static class SettingInfoCustomSet extends SettingInfo
    {
        private static final long serialVersionUID = 1L;
        /**
         * Every method that reads or changes the list is synchronized on this object, and callers
         * get copies rather than the list.
         */
        private final List<VRPair> pairs = new ArrayList<VRPair>();
        private final String defaultValue;

        protected SettingInfoCustomSet(Map<String, ISettingInfo> settingsMap, SystemSetting.SETTING_TYPE settingType,
            SystemSetting.REQUIRES_HOST_UPDATE requiresHostUpdate, SettingKey key, VRPair[] pairs, String defaultValue, int units)
        {
            super(settingsMap, settingType, requiresHostUpdate, key, units, null);
            this.pairs.addAll(Arrays.asList(pairs));
            // Without a default, the first choice is the default, and the empty string when there
            // are no choices.
            this.defaultValue = defaultValue != null ? defaultValue : (pairs.length > 0 ? pairs[0].getValue() : "");
        }

        public synchronized List<VRPair> getVRPairs()
        {
            // A copy taken under the lock, so iterating it is not affected by later additions or
            // removals of temporary pairs.
            return new ArrayList<VRPair>(pairs);
        }

        public synchronized VRPair getVRPair(String value)
        {
            for (VRPair pair : pairs)
            {
                // Exact, case-sensitive comparison; a null value matches no pair.
                if (pair.getValue().equals(value))
                {
                    return pair;
                }
            }
            return null;
        }

        /**
         * Adds the pair unless its value is a choice already.
         */
        public synchronized void addVRPair(VRPair pair)
        {
            // A value already present is not added again, so a temporary pair can never shadow a
            // real choice of the same value.
            if (getVRPair(pair.getValue()) == null)
            {
                pairs.add(pair);
            }
        }

        public synchronized boolean hasTempVRPairs()
        {
            for (VRPair pair : pairs)
            {
                if (pair.isTemp())
                {
                    return true;
                }
            }
            return false;
        }

        public synchronized void removeTempVRPairs()
        {
            // Removal goes through the iterator, so the list can be changed while it is walked.
            for (Iterator<VRPair> i = pairs.iterator(); i.hasNext();)
            {
                if (i.next().isTemp())
                {
                    i.remove();
                }
            }
        }

        public String getDefaultValue()
        {
            return defaultValue;
        }

        @Override
        public String getDefaultString()
        {
            return defaultValue;
        }

        @Override
        public void validate(String value, boolean isImport, TNSession session) throws ValidationException
        {
            super.validate(value, isImport, session);
            if (value == null)
            {
                return;
            }
            VRPair pair = getVRPair(value);
            // A temporary pair only keeps an old value visible; saving it again is refused like
            // any value not in the list.
            if (pair == null || pair.isTemp())
            {
                throw invalid(value);
            }
        }

        @Override
        public String formatString(Locale locale, String value)
        {
            VRPair pair = getVRPair(value);
            // An unknown value shows as it is.
            return pair == null ? value : pair.getLabel(locale);
        }

        @Override
        public String fromValueToOptionText(String value)
        {
            VRPair pair = getVRPair(value);
            // The API always sees the English label.
            return pair == null ? value : pair.getLabel(Locale.ENGLISH);
        }

        /**
         * The value of the choice whose English label is the text (in any case); the text itself
         * when it names no choice.
         */
        @Override
        public String fromOptionTextToValue(String optionText)
        {
            // Walks a copy, so the lock is not held while labels are resolved; when two labels
            // differ only in case, the first choice wins.
            for (VRPair pair : getVRPairs())
            {
                if (pair.getLabel(Locale.ENGLISH).equalsIgnoreCase(optionText))
                {
                    return pair.getValue();
                }
            }
            return optionText;
        }

        @Override
        public synchronized int getOptionCount()
        {
            return pairs.size();
        }

        @Override
        public synchronized String getOptionText(Locale locale, int index)
        {
            // The index counts temporary pairs too; an index outside the list throws
            // IndexOutOfBoundsException.
            return pairs.get(index).getLabel(locale);
        }

        @Override
        public synchronized String getOptionValue(Locale locale, int index)
        {
            return pairs.get(index).getValue();
        }
    }

    /**
     * A choice of which some values (the restricted ones) may not be chosen where logging is
     * restricted: the tenants of a manager that restricts their logging. There the restricted
     * choices are offered only while they are the current value, and the restricted default
     * replaces a restricted default.
     */
    public abstract static class SettingInfoRestrictedCustomSet extends SettingInfoCustomSet
    {
        private static final long serialVersionUID = 1L;
        private final List<String> restrictedValues;
        private final String restrictedDefaultValue;

        protected SettingInfoRestrictedCustomSet(Map<String, ISettingInfo> settingsMap, SystemSetting.SETTING_TYPE settingType,
            SystemSetting.REQUIRES_HOST_UPDATE requiresHostUpdate, SettingKey key, VRPair[] pairs, String[] restrictedValues,
            String defaultValue, String restrictedDefaultValue, int units)
        {
            super(settingsMap, settingType, requiresHostUpdate, key, pairs, defaultValue, units);
            // The restricted values are copied into a fixed-size list.
            this.restrictedValues = Arrays.asList(restrictedValues.clone());
            this.restrictedDefaultValue = restrictedDefaultValue;
        }

        public boolean isRestricted(String value)
        {
            // Exact match against the list given at construction; a value equal to none of them,
            // null included, is unrestricted.
            return restrictedValues.contains(value);
        }

        /**
         * The choices offered (label to value): where logging is restricted, the restricted ones
         * only when the current value is one of them.
         */
        public Map<String, String> getCustomOptions(String currentValue, boolean restrictLogging, Locale locale)
        {
            Map<String, String> options = new LinkedHashMap<String, String>();
            for (VRPair pair : getVRPairs())
            {
                // A choice is offered when logging is not restricted, when the choice is not
                // restricted, or when it is the current value; the map is keyed by label in choice
                // order, so two choices with the same label keep only the later value.
                if (!restrictLogging || !isRestricted(pair.getValue()) || pair.getValue().equals(currentValue))
                {
                    options.put(pair.getLabel(locale), pair.getValue());
                }
            }
            return options;
        }

        /**
         * The default offered: where logging is restricted and the default is a restricted
         * choice, the restricted default.
         */
        public String getCustomOptionsDefault(String currentValue, boolean restrictLogging, Locale locale)
        {
            // Only a restricted default is replaced, and only while logging is restricted;
            // otherwise the setting's own default is offered.
            if (restrictLogging && isRestricted(getDefaultString()))
            {
                return restrictedDefaultValue;
            }
            return getDefaultString();
        }

        /**
         * Refuses a restricted choice when the manager restricts the tenant's logging.
         */
        public void validateRestricted(String value, TNSession session) throws ValidationException
        {
            // Unrestricted values, and any value set in the primary tenant's context, pass without
            // the setting below being read.
            if (!isRestricted(value) || session.isT0Context())
            {
                return;
            }
            // The value is refused only when restrictTenantLogging is true; the message names the
            // value's label and the setting's label in the session's language.
            if (Settings.loadSystemSettingAsBoolean(SystemSettingHidden.restrictTenantLogging, session))
            {
                throw new ValidationException(new Resource(CoreNamespace.CNS, "error.settingRestricted",
                    formatString(session.getLocale(), value), getFullLabel(session.getLocale())));
            }
        }
    }

    /**
     * The ID of an object of the database (a list, a policy, a proxy, ...), stored with a prefix
     * ("PROXYID:12"). The empty value refers to nothing and shows as the "none" label.
     */
    public abstract static class SettingInfoObjectReference extends SettingInfoString
    {
        private static final long serialVersionUID = 1L;
        private final String prefix;
        private final Resource noneResource;

        protected SettingInfoObjectReference(Map<String, ISettingInfo> settingsMap, SystemSetting.SETTING_TYPE settingType,
            SystemSetting.REQUIRES_HOST_UPDATE requiresHostUpdate, SettingKey key, String prefix, String defaultValue,
            Resource noneResource)
        {
            super(settingsMap, settingType, requiresHostUpdate, key, defaultValue, UNITS_NONE, null);
            this.prefix = prefix;
            // Without a none label, the platform's NONE resource is used, so noneResource is never
            // null.
            this.noneResource = noneResource == null ? PlatformResources.NONE : noneResource;
        }

        public String getPrefix()
        {
            return prefix;
        }

        public Resource getNoneResource()
        {
            return noneResource;
        }

        /**
         * The ID in a stored value, or null when it holds none.
         */
        public Integer getObjectID(String value)
        {
            return parseID(prefix, value);
        }

        static Integer parseID(String prefix, String value)
        {
            // Example with the prefix "PROXYID:": "PROXYID:12" and "PROXYID: 12" give 12, while
            // "LISTID:3", "PROXYID:x" and null give null.
            if (value == null || !value.startsWith(prefix))
            {
                return null;
            }
            try
            {
                return Integer.valueOf(value.substring(prefix.length()).trim());
            }
            catch (NumberFormatException e)
            {
                return null;
            }
        }

        /**
         * The name of the object of that ID, or null when there is no such object.
         */
        protected abstract String lookupName(Integer id, TNSession session) throws SQLException;

        /**
         * The names of all the objects a value may refer to, by ID.
         */
        protected abstract Map<Integer, String> lookupNames(TNSession session) throws SQLException;

        @Override
        public void validate(String value, boolean isImport, TNSession session) throws ValidationException
        {
            // Null, empty and imported values are not looked up: the empty value refers to
            // nothing, and an imported file may refer to objects not stored yet.
            if (value == null || value.isEmpty() || isImport)
            {
                return;
            }
            Integer id = getObjectID(value);
            try
            {
                // A value without the prefix, or whose ID names no object, is refused.
                if (id == null || lookupName(id, session) == null)
                {
                    throw invalid(value);
                }
            }
            catch (SQLException e)
            {
                // A database error becomes the same invalid-value message, labelled in the
                // session's language, with the SQLException kept as its cause.
                throw new ValidationException(new Resource(CoreNamespace.CNS, "error.invalidSettingValue", value,
                    getFullLabel(session.getLocale())), e);
            }
        }

        @Override
        public void loadNameMap(TNSession session) throws SQLException
        {
            // Cleared first, so the names of objects no longer returned are dropped; an entry with
            // a null name is skipped by NameMap.put.
            nameMap.clear();
            for (Map.Entry<Integer, String> entry : lookupNames(session).entrySet())
            {
                nameMap.put(entry.getKey(), entry.getValue());
            }
        }

        @Override
        public String formatString(Locale locale, String value)
        {
            // An empty value, or one without this prefix, shows as the none label.
            Integer id = getObjectID(value);
            if (id == null)
            {
                return noneResource.getString(locale);
            }
            // Names come only from nameMap, so before loadNameMap has run, or for an ID it did not
            // return, the none label is shown.
            String name = nameMap.get(id);
            return name == null ? noneResource.getString(locale) : name;
        }
    }
}

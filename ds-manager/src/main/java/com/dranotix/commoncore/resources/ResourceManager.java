package com.dranotix.commoncore.resources;

import com.pelsavio.ds.platform.objects.Namespace;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The strings of one bundle in one locale. Each namespace has its own bundle (see
 * Namespace.getResourceBundleKey()); bundles are properties files in UTF-8 found through the
 * context class loader, with the usual fallback from the locale to the base bundle. A key with no
 * string gives the key itself from getString, so a missing translation shows but breaks nothing.
 * <p>
 * Instances are cached per bundle and locale. A factory set with setFactory makes them instead, for
 * plug-ins that override strings and for pseudo-localization.
 */
public class ResourceManager {
    protected static final Log log = LogFactory.getLog(ResourceManager.class);

    private static final Map<String, ResourceManager> cache = new ConcurrentHashMap<>();
    private static volatile IResourceManagerFactory factory;

    protected final Locale locale;
    protected final String bundleName;
    protected ResourceBundle bundle;

    public ResourceManager(Locale locale, String bundle) {
        this.locale = locale == null ? Locale.getDefault() : locale;
        this.bundleName = bundle;
        try {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            if (cl == null) {
                cl = ResourceManager.class.getClassLoader();
            }
            this.bundle = ResourceBundle.getBundle(bundle, this.locale, cl, new UTF8Control());
        } catch (MissingResourceException ex) {
            log.warn("Resource bundle (" + bundle + ", " + this.locale + ") not found");
            this.bundle = null;
        }
    }

    public static ResourceManager getInstance(Locale locale, Namespace namespace) {
        return getInstance(locale, namespace.getResourceBundleKey());
    }

    /**
     * The bundle in the default locale.
     */
    public static ResourceManager getInstance(String bundle) {
        return getInstance(Locale.getDefault(), bundle);
    }

    public static ResourceManager getInstance(Locale locale, String bundle) {
        Locale l = locale == null ? Locale.getDefault() : locale;
        IResourceManagerFactory f = factory;
        String key = bundle + "|" + l;
        ResourceManager cached = cache.get(key);
        if (cached != null) {
            return cached;
        }
        // Made outside the map: making one may log, while a thread that holds the log's lock may be asking for one.
        ResourceManager made = f != null ? f.getResourceManager(l, bundle) : new ResourceManager(l, bundle);
        cached = cache.putIfAbsent(key, made);
        return cached != null ? cached : made;
    }

    /**
     * @param resourceManagerFactory the factory of all later instances, or null for plain ones
     */
    public static void setFactory(IResourceManagerFactory resourceManagerFactory) {
        factory = resourceManagerFactory;
        cache.clear();
    }

    public Locale getLocale() {
        return locale;
    }

    /**
     * @return the bundle, or an empty one when the bundle does not exist
     */
    public ResourceBundle getBundle() {
        if (bundle == null) {
            return new ResourceBundle() {
                @Override
                protected Object handleGetObject(String key) {
                    return null;
                }

                @Override
                public java.util.Enumeration<String> getKeys() {
                    return java.util.Collections.emptyEnumeration();
                }
            };
        }
        return bundle;
    }

    /**
     * @return the string, or null when the bundle has none for the key
     */
    public String get(String key, boolean bWarnIfMissing) {
        if (bundle != null && key != null) {
            try {
                return bundle.getString(key);
            } catch (MissingResourceException ex) {
                // reported below
            }
        }
        if (bWarnIfMissing) {
            log.warn("Missing resource '" + key + "' in bundle " + bundleName + " (" + locale + ")");
        }
        return null;
    }

    /**
     * @return the string, or the key when there is none
     */
    public String getString(String key) {
        String s = get(key, true);
        return s == null ? key : s;
    }

    /**
     * @return the string, or "" when there is none (then nothing is logged unless asked)
     */
    public String getString(String key, boolean bWarnIfMissing) {
        String s = get(key, bWarnIfMissing);
        return s == null ? "" : s;
    }

    /**
     * The string of the key as a number; 0 when it is missing or not a number.
     */
    public int getInt(String key, boolean bWarnIfMissing) {
        String s = get(key, bWarnIfMissing);
        if (s == null) {
            return 0;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public int getInt(String key) {
        return getInt(key, true);
    }

    /**
     * The string of the key as a MessageFormat pattern, filled with the objects. Resources among
     * the objects, and ${key} references in strings among them, are localized first.
     */
    public String format(String key, Object... objects) {
        String pattern = getString(key);
        if (objects == null || objects.length == 0) {
            return pattern;
        }
        try {
            return new MessageFormat(pattern, locale).format(ResourceUtilities.findResourcesAndReplace(locale, objects, this));
        } catch (IllegalArgumentException ex) {
            log.warn("Unable to format resource '" + key + "' in bundle " + bundleName, ex);
            return pattern;
        }
    }

    /**
     * Replaces each ${key} in the text with the string of that key in this bundle.
     */
    public String replaceResourceReferences(String text) {
        if (text == null || text.indexOf("${") < 0) {
            return text;
        }
        StringBuilder sb = new StringBuilder(text.length() + 32);
        int from = 0;
        while (true) {
            int start = text.indexOf("${", from);
            int end = start < 0 ? -1 : text.indexOf('}', start + 2);
            if (start < 0 || end < 0) {
                sb.append(text, from, text.length());
                break;
            }
            sb.append(text, from, start).append(getString(text.substring(start + 2, end)));
            from = end + 1;
        }
        return sb.toString();
    }
}

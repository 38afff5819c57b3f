package com.dranotix.manager.core.util;

import com.dranotix.manager.core.ManagerGlobals;
import com.pelsavio.ds.platform.objects.mt.ITimeZoneAndLocaleProvider;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Locale strings ("en_US") and the language choices of the console, which offer the locales
 * that the manager supports.
 */
public class LocaleUtilities
{
    /**
     * The locale of a string such as "en", "en_US", "en-US" or "ja_JP_JP"; the system default
     * locale for null or an empty string.
     */
    public static Locale parseLocale(String value)
    {
        if (value == null || value.trim().isEmpty())
        {
            return ManagerGlobals.getSystemDefaultLocale();
        }
        String[] parts = value.trim().replace('-', '_').split("_", 3);
        if (parts.length == 1)
        {
            return new Locale(parts[0]);
        }
        if (parts.length == 2)
        {
            return new Locale(parts[0], parts[1]);
        }
        return new Locale(parts[0], parts[1], parts[2]);
    }

    /** The supported locales, each named as the manager's settings name it. */
    public static String getLocaleOptions(String selectedLocale)
    {
        Properties supported = ManagerGlobals.getSupportedLocales();
        List<String[]> options = new ArrayList<String[]>();
        for (String key : supported.stringPropertyNames())
        {
            options.add(new String[] { key, supported.getProperty(key) });
        }
        return toOptions(options, selectedLocale, Locale.getDefault());
    }

    /** The supported locales, each named in the administrator's language. */
    public static String getLocaleOptionsByUserLocale(String selectedLocale, ITimeZoneAndLocaleProvider user)
    {
        List<String[]> options = new ArrayList<String[]>();
        for (String key : ManagerGlobals.getSupportedLocales().stringPropertyNames())
        {
            options.add(new String[] { key, ManagerGlobals.getCoreRM(user).getString("locale.language." + key) });
        }
        return toOptions(options, selectedLocale, user.getLocale());
    }

    /**
     * The supported locales for the sign-in page, where the reader's language is not known yet:
     * each named in its own language.
     */
    public static String getLocaleOptionsByUserLocaleForSignIn(String selectedLocale, ITimeZoneAndLocaleProvider user)
    {
        List<String[]> options = new ArrayList<String[]>();
        for (String key : ManagerGlobals.getSupportedLocales().stringPropertyNames())
        {
            options.add(new String[] { key, ManagerGlobals.getCoreRM(parseLocale(key)).getString("locale.language." + key) });
        }
        return toOptions(options, selectedLocale, user.getLocale());
    }

    /** HTML options (value, label) in label order, the selected locale selected. */
    private static String toOptions(List<String[]> options, String selectedLocale, Locale sortLocale)
    {
        final Collator collator = Collator.getInstance(sortLocale == null ? Locale.getDefault() : sortLocale);
        Collections.sort(options, new Comparator<String[]>()
        {
            @Override
            public int compare(String[] a, String[] b)
            {
                return collator.compare(a[1], b[1]);
            }
        });
        String selected = selectedLocale == null ? "" : selectedLocale.replace('-', '_');
        StringBuilder html = new StringBuilder();
        for (String[] option : options)
        {
            html.append("<option value=\"").append(StringEscapeUtils.escapeHtml4(option[0])).append("\"")
                .append(option[0].equalsIgnoreCase(selected) ? " selected=\"true\"" : "").append(">")
                .append(StringEscapeUtils.escapeHtml4(option[1])).append("</option>");
        }
        return html.toString();
    }
}

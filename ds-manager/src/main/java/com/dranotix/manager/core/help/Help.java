package com.dranotix.manager.core.help;

import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.ThingsByNamespace;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * Conditional help content. Help pages mark a block that depends on a visibility attribute (such
 * as "im" for integrity monitoring) with the class cv_NAME, shown only while the attribute is
 * true, or cv_not_NAME, shown only while it is false. The plugins decide the attributes for a
 * tenant through their HelpVisibilityProviders.
 */
public class Help
{
    public static final String CLASS_PREFIX = "cv_";
    public static final String NOT_PREFIX = "not_";
    /** The cookie that keeps the attributes for help pages read without a session. */
    public static final String COOKIE_NAME = "Help";

    /**
     * Sets a plugin's visibility attributes for a tenant.
     */
    public static abstract class HelpVisibilityProvider
    {
        public abstract void addAttributes(HashMap<String, Boolean> attributeMap, ILimitedContext context);
    }

    private static final ThingsByNamespace<HelpVisibilityProvider> providers = new ThingsByNamespace<HelpVisibilityProvider>();

    public static void registerHelpVisibilityPlugin(Namespace namespace, HelpVisibilityProvider provider)
    {
        providers.addTo(namespace, provider);
    }

    public static void deregisterHelpVisibilityPlugin(Namespace namespace)
    {
        providers.removeAllFrom(namespace);
    }

    /**
     * The attributes of all registered providers for this tenant, sorted by name. T0 (the
     * primary tenant) is one attribute of its own.
     */
    public static Map<String, Boolean> getAttributeMap(ILimitedContext context)
    {
        HashMap<String, Boolean> attributes = new HashMap<String, Boolean>();
        attributes.put("t0", Boolean.valueOf(context.isT0()));
        for (HelpVisibilityProvider provider : providers.getAll())
        {
            provider.addAttributes(attributes, context);
        }
        return new TreeMap<String, Boolean>(attributes);
    }

    /**
     * The visibility style sheet for a signed-in user. The attributes are also kept in the Help
     * cookie ("[a=true, b=false]"), which the style sheet falls back on without a session.
     */
    public static String createHelpVisibilityCSS(String sheet, ILimitedContext context, HttpServletResponse response)
    {
        Map<String, Boolean> attributes = getAttributeMap(context);
        StringBuilder value = new StringBuilder("[");
        for (Map.Entry<String, Boolean> entry : attributes.entrySet())
        {
            if (value.length() > 1)
            {
                value.append(",");
            }
            value.append(entry.getKey()).append('=').append(entry.getValue());
        }
        value.append(']');
        try
        {
            Cookie cookie = new Cookie(COOKIE_NAME, value.toString());
            cookie.setPath("/");
            cookie.setHttpOnly(true);
            response.addCookie(cookie);
        }
        catch (IllegalArgumentException e)
        {
            // A container whose cookie rules refuse the list format keeps only the session path.
        }
        return createHelpVisibilityCSS(sheet, attributes);
    }

    /**
     * Appends to the style sheet one rule per attribute that hides the blocks that must not show.
     */
    public static String createHelpVisibilityCSS(String sheet, Map<String, Boolean> attributeMap)
    {
        StringBuilder css = new StringBuilder(sheet == null ? "" : sheet);
        for (Map.Entry<String, Boolean> entry : new TreeMap<String, Boolean>(attributeMap).entrySet())
        {
            if (!entry.getKey().matches("[A-Za-z0-9_-]+"))
            {
                continue;
            }
            css.append("\n.").append(hiddenClass(entry.getKey(), Boolean.TRUE.equals(entry.getValue())))
                    .append(" { display: none !important; }");
        }
        return css.append('\n').toString();
    }

    /** The class of the blocks to hide when the attribute has this value. */
    static String hiddenClass(String attribute, boolean value)
    {
        return value ? CLASS_PREFIX + NOT_PREFIX + attribute : CLASS_PREFIX + attribute;
    }

    /**
     * Removes from a help page the blocks that must not show for this tenant.
     *
     * @param helpDirectory the folder of the help pages (kept for pages that include others)
     */
    public static String editHelpPageVisibility(String html, String helpDirectory, ILimitedContext context)
    {
        Map<String, Boolean> attributes = getAttributeMap(context);
        List<String> hidden = new ArrayList<String>();
        for (Map.Entry<String, Boolean> entry : attributes.entrySet())
        {
            hidden.add(hiddenClass(entry.getKey(), Boolean.TRUE.equals(entry.getValue())));
        }
        return removeElementsWithClass(html, hidden);
    }

    private static final Pattern START_TAG = Pattern.compile("<([A-Za-z][A-Za-z0-9]*)\\b([^>]*)>");
    private static final Pattern CLASS_ATTRIBUTE = Pattern.compile("\\bclass\\s*=\\s*(\"([^\"]*)\"|'([^']*)')", Pattern.CASE_INSENSITIVE);

    /**
     * Removes each element (with everything inside it) that has one of the classes. Nested
     * elements of the same tag name are matched, so the right end tag is found. An element without
     * an end tag is removed up to the end of the page.
     */
    static String removeElementsWithClass(String html, List<String> classes)
    {
        if (html == null || classes.isEmpty())
        {
            return html;
        }
        StringBuilder out = new StringBuilder();
        int at = 0;
        Matcher m = START_TAG.matcher(html);
        while (m.find(at))
        {
            if (!hasClass(m.group(2), classes))
            {
                out.append(html, at, m.end());
                at = m.end();
                continue;
            }
            out.append(html, at, m.start());
            at = endOfElement(html, m.group(1), m.end(), m.group(2).trim().endsWith("/"));
        }
        out.append(html.substring(Math.min(at, html.length())));
        return out.toString();
    }

    private static boolean hasClass(String attributes, List<String> classes)
    {
        Matcher c = CLASS_ATTRIBUTE.matcher(attributes);
        if (!c.find())
        {
            return false;
        }
        String value = c.group(2) != null ? c.group(2) : c.group(3);
        for (String name : value.trim().split("\\s+"))
        {
            if (classes.contains(name))
            {
                return true;
            }
        }
        return false;
    }

    private static int endOfElement(String html, String tag, int from, boolean selfClosing)
    {
        if (selfClosing)
        {
            return from;
        }
        Pattern p = Pattern.compile("<(/?)" + Pattern.quote(tag) + "\\b[^>]*?(/?)>", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(html);
        int depth = 1;
        int at = from;
        while (m.find(at))
        {
            if (m.group(1).isEmpty())
            {
                if (m.group(2).isEmpty())
                {
                    depth++;
                }
            }
            else if (--depth == 0)
            {
                return m.end();
            }
            at = m.end();
        }
        return html.length();
    }

    /**
     * The words of an HTML fragment: scripts, styles and tags dropped, the common entities
     * decoded and white space folded to single spaces.
     */
    public static String keywordAString(String html)
    {
        if (html == null)
        {
            return "";
        }
        String text = html.replaceAll("(?is)<(script|style)\\b.*?</\\1\\s*>", " ");
        text = text.replaceAll("(?s)<!--.*?-->", " ");
        text = text.replaceAll("<[^>]*>", " ");
        text = text.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&amp;", "&");
        return text.replaceAll("\\s+", " ");
    }
}

/*
 * Serves CSS in three forms, chosen by the end of the URI. A path ending in file.csa names one
 * stylesheet under lib/, custom_styles/ or components/, which is read from the web application and
 * kept in FILE_CACHE. conditional_visibility.css is read the same way, rewritten by Help for the
 * current user or for settings in a Help cookie, and sent uncached. Any other name is a folder
 * link from getFolderLink: the folder's .css files are joined, their ${key} placeholders are
 * filled from the locale's string bundle, and the result is cached per folder and locale in
 * FOLDER_CACHE. Nothing is stored in either cache while developer mode is on.
 */
package com.dranotix.manager.webclient;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.util.FileUtilities;
import com.dranotix.commoncore.webclient.util.AdvancedHttpServletRequest;
import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.commoncore.webclient.util.BaseCommonServlet;
import com.dranotix.commoncore.webclient.util.LimitedHttpServletRequest;
import com.dranotix.manager.core.help.Help;
import com.pelsavio.ds.platform.objects.Globals;
import com.pelsavio.ds.platform.objects.mt.UserContext;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Processes a URL request for css templates for a screen.
 *
 */
public class CSAServlet extends ContentCacheServlet {

    private static final long serialVersionUID = 1L;
    protected static final Log log = LogFactory.getLog(CSAServlet.class);
    /**
     * Maps folder name to locale to the joined, placeholder-filled CSS; both levels are concurrent
     * maps.
     */
    protected static Map<String, Map<Locale, String>> FOLDER_CACHE = new ConcurrentHashMap<String, Map<Locale, String>>();
    /**
     * Keyed by the path taken from the URI, such as /lib/grid, and holding the raw file text.
     */
    protected static ConcurrentHashMap<String, String> FILE_CACHE = new ConcurrentHashMap<String, String>();
    /**
     * Serializes all folder loads in loadFolderIfNeeded.
     */
    private static Object mutex = new Object();

    @Override
    public UserContext authenticate(LimitedHttpServletRequest request, HttpServletResponse response)
            throws AuthenticationException, IOException {
        return null;
    }

    public void processRequest(final AdvancedHttpServletRequest request, final HttpServletResponse response, UserContext context)
            throws IOException, ServletException {
        final String uri = request.getRequestURI();
        String sheet = null;
        boolean cache = true;
        // Example: /WebClient/lib/grid-7file.csa takes the text from /lib/ up to the last '-',
        // giving /lib/grid, and reads /lib/grid.css. A URI in none of the three folders leaves
        // fileName and sheet null, which ends in the 500 reply below.
        if (uri.endsWith("file.csa")) {
            String fileName = null;
            if (uri.contains("/lib/")) {
                fileName = uri.substring(uri.indexOf("/lib/"), uri.lastIndexOf("-"));
            } else if (uri.contains("/custom_styles/")) {
                fileName = uri.substring(uri.indexOf("/custom_styles/"), uri.lastIndexOf("-"));
            } else if (uri.contains("/components/")) {
                fileName = uri.substring(uri.indexOf("/components/"), uri.lastIndexOf("-"));
            }
            if (fileName != null) {
                sheet = FILE_CACHE.get(fileName);
                if (sheet == null) {
                    // A name containing .. is never read, which leaves sheet null and gives the
                    // 500 reply.
                    if (!fileName.contains("..")) {
                        sheet = new String(FileUtilities.getFileContents(getServletContext().getRealPath(fileName
                                + ".css")), "UTF-8");
                        if (!Globals.get().isDeveloperMode()) {
                            FILE_CACHE.put(fileName, sheet);
                        }
                    } else {
                        // Someone appended paths to jump to parent directory
                        log.warn("Invalid file path: " + fileName);
                    }
                }
            }
        } else if (uri.endsWith("conditional_visibility.css")) {
            Map<String, Boolean> attributeMap = new HashMap<String, Boolean>();
            try {
                // Uses the inherited authenticate rather than this class's override, which returns
                // null. If that fails, the Help cookie supplies the visibility settings instead.
                context = super.authenticate(request, response);
            } catch (AuthenticationException e) {
                final Cookie[] cookies = request.getCookies();
                if (cookies == null) {
                    throw new ServletException(e);
                }

                for (final Cookie cookie : cookies) {
                    if ("Help".equals(cookie.getName())) {
                        String value = cookie.getValue();
                        // The first and last characters of the value are dropped before splitting,
                        // so [a=true, b=false] gives the pairs a=true and b=false. Pairs without
                        // exactly one '=' are ignored, and new Boolean is true only for 'true' in
                        // any case.
                        value = value.substring(1, value.length() - 1);
                        String attributes[] = value.split(",");
                        for (String attribute : attributes) {
                            String keyValue[] = attribute.trim().split("=");
                            if (keyValue.length == 2) {
                                attributeMap.put(keyValue[0], new Boolean(keyValue[1]));
                            }
                        }
                        break;
                    }
                }
                // No cookies, no Help cookie or no usable pair leaves neither a user nor settings,
                // so the request fails with the original authentication error.
                if (attributeMap.isEmpty()) {
                    throw new ServletException(e);
                }
            }
            // substring(10) removes /WebClient but keeps the slash after it, so
            // /WebClient/x/conditional_visibility.css becomes /x/conditional_visibility.css.
            String fileName = uri.startsWith("/WebClient/") ? uri.substring(10) : uri;
            sheet = FILE_CACHE.get(fileName);
            if (sheet == null) {
                sheet = new String(FileUtilities.getFileContents(getServletContext().getRealPath(fileName)), "UTF-8");
                if (!Globals.get().isDeveloperMode()) {
                    FILE_CACHE.put(fileName, sheet);
                }
            }
            // An empty map means authentication succeeded, so the CSS is built from the context;
            // otherwise it is built from the cookie settings.
            if (attributeMap.isEmpty()) {
                sheet = Help.createHelpVisibilityCSS(sheet, context, response);
            } else {
                sheet = Help.createHelpVisibilityCSS(sheet, attributeMap);
            }
            // The rewritten sheet depends on the user, so this reply is marked no-cache even
            // though the raw file text stays in FILE_CACHE.
            cache = false;
        } else {
            final String pageName = uri.substring(uri.lastIndexOf("/") + 1);
            final String[] parts = pageName.split("-");
            // With fewer than three '-' parts the method returns without writing anything, not
            // even a content type.
            if (parts.length < 3) {
                return;
            }
            // The locale part may contain "_". For example, "sheets-en_US-42.csa" gives folder
            // "sheets" and locale en_US.
            final int underscore = parts[1].indexOf("_");
            final String language = underscore < 0 ? parts[1] : parts[1].substring(0, underscore);
            final String country = underscore < 0 ? "" : parts[1].substring(underscore + 1);
            final Locale locale = new Locale(language, country);
            final String folder = parts[0];
            // With ^ and $, find succeeds only if the whole folder name is letters, digits and
            // underscores, so no slash or dot reaches getRealPath. A failing name leaves sheet
            // null.
            final Pattern p = Pattern.compile("^([a-zA-Z0-9_])*$");
            final Matcher m = p.matcher(folder);
            if (m.find()) {
                sheet = loadFolderIfNeeded(folder, locale);
            }
        }
        response.setContentType("text/css");
        if (cache) {
            // Cacheable replies get a one-year lifetime. Links from getFolderLink and getFileLink
            // include StartupNumber.get(), so a different number yields a different URL.
            response.setDateHeader("Last-Modified", compiled);
            response.setHeader("Cache-Control", "public,max-age=" + YEAR_IN_SECONDS); // 1 year
            response.setDateHeader("Date", System.currentTimeMillis());
        } else {
            BaseCommonServlet.setNoCacheHeaders(response);
        }
        if (sheet == null) {
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            // Replaces the Cache-Control set above, so a failed load is not kept by clients.
            response.setHeader("Cache-Control", "no-cache");
            response.getWriter().append("Unable to load sheets.");
        } else {
            response.setCharacterEncoding("UTF-8");
            // The content length is the UTF-8 byte count, which exceeds the character count for
            // non-ASCII text.
            response.setContentLength(sheet.getBytes("UTF-8").length);
            response.getWriter().append(sheet);
        }
    }

    /**
     * Double-checked load. The unlocked test skips the mutex once the folder and locale are
     * cached. The second test inside the lock lets a waiting thread skip a load another thread has
     * just finished and fall through to the cached value. In developer mode nothing is stored, so
     * every call reloads under the lock.
     */
    private String loadFolderIfNeeded(final String folder, final Locale locale) throws IOException {
        if (FOLDER_CACHE.get(folder) == null || FOLDER_CACHE.get(folder).get(locale) == null) {
            synchronized (mutex) {
                if (FOLDER_CACHE.get(folder) == null || FOLDER_CACHE.get(folder).get(locale) == null) {
                    return loadSheetFolder(folder, locale);
                }
            }
        }
        return FOLDER_CACHE.get(folder).get(locale);
    }

    private String loadSheetFolder(final String folder, final Locale locale) throws IOException {
        if (getServletContext() == null) {
            log.error("Null Servlet context");
            return null;
        }
        final StringBuilder sb = new StringBuilder();
        String sheetsFolderName = getServletContext().getRealPath(folder);
        // If getRealPath gives null for a name without a leading slash, it is retried with one.
        if (sheetsFolderName == null && !folder.startsWith("/")) {
            sheetsFolderName = getServletContext().getRealPath("/" + folder); // try in case this is getting run from a test environment so is not a relative path
        }
        final File sheetsFolder = new File(sheetsFolderName);
        // A missing or unreadable folder gives empty CSS, which still gets the @charset line and
        // is cached.
        if (sheetsFolder.isDirectory() && sheetsFolder.canRead()) {
            final File[] files = sheetsFolder.listFiles();
            // Every .css file directly in the folder is appended with a trailing newline, in the
            // order listFiles returns, which is not guaranteed to be sorted.
            for (File f : files) {
                if (f.getName().endsWith(".css")) {
                    sb.append(new String(FileUtilities.getFileContents(f), "UTF-8"));
                    sb.append("\n");
                }
            }
        }
        String css = sb.toString();

        try {
            final ResourceManager rm = ResourceManager.getInstance(locale, "com.dranotix.manager.core.Strings");
            int leftIndex = css.indexOf("${");
            int rightIndex = css.indexOf("}", leftIndex);
            // Each pass replaces the first ${key} with the bundle's string and searches again from
            // the start, so text inserted by a replacement is scanned too. Example:
            // a{content:'${title}'}, with title mapped to Home, becomes a{content:'Home'}. An
            // exception stops the loop, but replacements already made are kept.
            while (leftIndex != -1 && rightIndex != -1 && leftIndex < rightIndex) {
                css = css.substring(0, leftIndex) + rm.getString(css.substring(leftIndex + 2, rightIndex), false)
                        + css.substring(rightIndex + 1, css.length());
                leftIndex = css.indexOf("${");
                rightIndex = css.indexOf("}", leftIndex);
            }
        } catch (Exception ex) {
            log.warn("Unable to load " + folder, ex);
        }
        // The @charset rule is placed before the joined files.
        css = "@charset \"UTF-8\";\r\n" + css;
        if (!Globals.get().isDeveloperMode()) {
            Map<Locale, String> map = FOLDER_CACHE.get(folder);
            if (map == null) {
                map = new ConcurrentHashMap<Locale, String>();
                FOLDER_CACHE.put(folder, map);
            }
            map.put(locale, css);
        }
        return css;
    }

    /**
     * This method constructs a unique link including the realized folder name,
     * locale, and time that the files in that folder are valid.
     *
     * @param folder the folder to include in the link.
     * @param locale the user locale for which this folder is valid.
     * @return a link that reflects the uniqueness of the folder/locale.
     */
    public static String getFolderLink(final String folder, final Locale locale) {
        // The parts are joined with '-', which processRequest splits back into folder, locale and
        // number, so the folder must also pass the letters, digits and underscore check there.
        return folder + "-" + locale.toString() + "-" + StartupNumber.get() + ".csa";
    }

    public static String getFileLink(final String file) {
        if (file.startsWith("lib/") || file.startsWith("custom_styles/") || file.startsWith("components/")) {
            // Drops the extension and appends '-', the startup number and file.csa. With number 7,
            // lib/grid.css gives lib/grid-7file.csa, which processRequest maps back to
            // /lib/grid.css.
            return file.substring(0, file.lastIndexOf(".")) + "-" + StartupNumber.get() + "file.csa";
        }
        throw new RuntimeException("Only css files in lib/, custom_styles/, or components/ can be included by full filename");
    }
}

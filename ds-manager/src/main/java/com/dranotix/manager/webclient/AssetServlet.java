/*
 * Serves static assets (PDF, images, SVG, CSS and JavaScript) that are packaged on the classpath.
 * processRequest checks the last URI segment and maps its extension to a content type. It then
 * either writes bytes from the shared in-memory cache or resolves a classpath path through
 * getResourcePath and streams that resource to the response. A streamed resource that is small
 * enough and is not a PDF is stored in assetCache and handed to ETagCache.createETag under the
 * URI. Cached bytes are keyed by the final path segment, while ETag lookups use the full URI.
 */
package com.dranotix.manager.webclient;

import com.dranotix.commoncore.webclient.util.AdvancedHttpServletRequest;
import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.commoncore.webclient.util.LimitedHttpServletRequest;
import com.dranotix.manager.core.util.ValidationUtilities;
import com.pelsavio.ds.platform.objects.Globals;
import com.pelsavio.ds.platform.objects.mt.UserContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Servlet to handle static asset files such as PDF, Image and CSS file.
 */
public class AssetServlet extends CommonServlet {

    protected static final Log log = LogFactory.getLog(AssetServlet.class);
    /**
     * Shared by every request and thread through a synchronized map. Keys are the file name
     * segment of the URI and values are the full bytes of assets no larger than MAX_CACHE_SIZE;
     * this class never removes entries.
     */
    protected static Map<String, byte[]> assetCache = Collections.synchronizedMap(new HashMap<String, byte[]>());
    private static final long serialVersionUID = 1L;
    private static final int BUFFER = 4096;
    /**
     * Assets longer than this many bytes (524288) are still streamed but are not cached.
     */
    private static final int MAX_CACHE_SIZE = 512 * 1024; // max size of cached items -> 512Kb

    /**
     * Keys are the request extensions, which carry an extra leading 'a' before the real file
     * extension; getResourcePath drops that first character, so apng resolves to a .png resource.
     */
    protected static Map<String, String> mimeType = new HashMap<String, String>();

    static {
        mimeType.put("apdf", "application/pdf");
        mimeType.put("agif", "image/gif");
        mimeType.put("apng", "image/png");
        mimeType.put("asvg", "image/svg+xml");
        mimeType.put("ajpg", "image/jpeg");
        mimeType.put("acss", "text/css");
        mimeType.put("ajs", "text/javascript");
    }

    @Override
    public UserContext authenticate(LimitedHttpServletRequest request, HttpServletResponse response) throws AuthenticationException, IOException {
        // Returns null for every request; processRequest never reads its context argument.
        return null;
    }

    public void processRequest(final AdvancedHttpServletRequest request, final HttpServletResponse response, final UserContext context)
        throws java.io.IOException, javax.servlet.ServletException {
        try {
            final String uri = request.getRequestURI();
            // Takes everything after the last '/', so /x/com.foo-icons-logo.apng gives
            // com.foo-icons-logo.apng.
            final String filename = uri.substring(uri.lastIndexOf("/") + 1, uri.length());
            if (!ValidationUtilities.stringContainsOnlyAlphaNumericCharacters(filename, new char[]{'_', '-', ' ', '.'})) {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid request");
                return;
            }
            // With no '.' in the name, lastIndexOf gives -1 and the whole name becomes the
            // extension, which normally fails the content-type lookup below with 400.
            final String extension = filename.substring(filename.lastIndexOf(".") + 1, filename.length());
            if (log.isDebugEnabled()) {
                log.debug("Request for: " + filename);
            }
            if (mimeType.get(extension) == null) {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unsupported type: " + extension);
                return;
            }
            response.setContentType(mimeType.get(extension));
            boolean cacheHit = assetCache.containsKey(filename);
            // do not cache non-image files in developer mode
            if (Globals.get().isDeveloperMode()) {
                // Only the read is bypassed: on a miss below, non-image assets are still stored,
                // so they are served from the cache once developer mode is off.
                if (!mimeType.get(extension).contains("image")) {
                    cacheHit = false;
                }
            }
            if (cacheHit) {
                if (log.isDebugEnabled()) {
                    log.debug("Cache Hit For: " + filename);
                }
                response.addHeader("Cache-Control", "public,max-age=" + 3600); // 1 hour
                // When resourceNotModified returns true no body is written; the Cache-Control
                // header above was added first, so it is set on that reply too.
                if (ETagCache.get().resourceNotModified(request.getRawRequest(), response, uri)) {
                    return;
                }
                response.getOutputStream().write(assetCache.get(filename));
            } else {
                final String[] filenameHolder = {""};
                // filenameHolder is an out-parameter: getResourcePath stores the last '-' part
                // (logo in the example) in its first slot, and that value names a downloaded PDF.
                final String resourcePath = getResourcePath(uri, extension, filenameHolder);
                if (log.isDebugEnabled()) {
                    log.debug("Loading stream: " + resourcePath.toString());
                }
                boolean allowCache = true;
                // PDFs are sent as attachments named after that last part plus .pdf and are never
                // cached.
                if ("apdf".equals(extension)) {
                    response.addHeader("Content-Disposition", "attachment; filename=" + filenameHolder[0] + ".pdf");
                    allowCache = false;
                }
                InputStream is = null;
                try {
                    is = getClass().getClassLoader().getResourceAsStream(resourcePath.toString());
                    // A path with no matching classpath resource gives a null stream, which is
                    // answered with 404.
                    if (is == null) {
                        response.sendError(HttpServletResponse.SC_NOT_FOUND, "Resource not found");
                        return;
                    }

                    response.addHeader("Cache-Control", "public,max-age=" + 3600); // 1 hour
                    final OutputStream os = response.getOutputStream();
                    final ByteArrayOutputStream baos = new ByteArrayOutputStream(BUFFER);
                    final byte[] buffer = new byte[BUFFER];
                    int count = 0;
                    int size = 0;
                    // Each chunk is written to the client as soon as it is read. The copy in baos
                    // stops growing once the next chunk would take it past MAX_CACHE_SIZE, so
                    // memory stays bounded for large files.
                    while ((count = is.read(buffer)) != -1) {
                        size += count;
                        os.write(buffer, 0, count);
                        if (baos.size() + count <= MAX_CACHE_SIZE) {
                            baos.write(buffer, 0, count);
                        }
                    }
                    // size counts every byte sent, so a file over the limit is not cached even
                    // though baos holds its first part.
                    if (allowCache && (size <= MAX_CACHE_SIZE)) {
                        final byte[] cacheBuffer = baos.toByteArray();
                        assetCache.put(filename, cacheBuffer);
                        ETagCache.get().createETag(uri, cacheBuffer);
                        if (log.isDebugEnabled()) {
                            log.debug("Asset cached - size: " + size);
                        }
                    }
                } finally {
                    if (is != null) {
                        is.close();
                    }
                }
            }
        } catch (Throwable t) {
            // Any other failure is logged only and no error status is
            // sent.
            log.error("Unable to service request for: " + request.getRequestURI(), t);
        }
    }

    /**
     * Builds the classpath path from the text between the last '/' and the last '.', split on '-'.
     * The first part has its dots turned into folders and is followed by /assets/, later parts
     * become nested folders, and the extension loses its first character. Example:
     * /x/com.foo-icons-logo.apng gives com/foo/assets/icons/logo.png, with filenameHolder[0] set
     * to logo.
     */
    static String getResourcePath(String uri, String extension, String[] filenameHolder) {
        final StringBuilder resourcePath = new StringBuilder();
        final String[] parts = uri.substring(uri.lastIndexOf("/") + 1, uri.lastIndexOf(".")).split("-");
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            // Empty parts, as from '--', are skipped and add no folder.
            if (part.length() > 0) {
                if (i == 0) {
                    resourcePath.append(part.replaceAll("\\.", "/"));
                    resourcePath.append("/assets/");
                } else {
                    // A later part made only of dots, such as '..', is rejected with
                    // IllegalArgumentException, which processRequest's catch logs.
                    if (part.matches("\\.+")) {
                        throw new IllegalArgumentException("Invalid asset name: " + uri);
                    }
                    resourcePath.append(part);
                    if (i + 1 < parts.length) {
                        resourcePath.append("/");
                    }
                }
            }
        }
        resourcePath.append(".");
        resourcePath.append(extension.substring(1));
        if (filenameHolder != null) {
            filenameHolder[0] = parts[parts.length - 1];
        }
        return resourcePath.toString();
    }
}

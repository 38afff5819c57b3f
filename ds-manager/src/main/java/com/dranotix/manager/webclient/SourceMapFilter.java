/*
 * Lets requests for source map files through only when they are allowed. Only GET requests whose
 * URI ends in .map reach the rest of the filter chain, and only while developer mode is on or both
 * SPA debug and global debug logging are enabled. Other methods and disabled maps get a 400. A URI
 * with any other extension gets a 500, which signals that the filter was mapped to paths it should
 * not see. The filter keeps no state, and init and destroy do nothing.
 */
package com.dranotix.manager.webclient;

import com.dranotix.manager.core.DebugLoggingConfigCache;
import com.pelsavio.ds.platform.objects.Globals;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SourceMapFilter implements Filter {
    protected static final Log log = LogFactory.getLog(SourceMapFilter.class);

    private static final String SOURCE_MAP_EXT = ".map";
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void destroy() {

    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest)request;
        HttpServletResponse httpResponse = (HttpServletResponse)response;

        // Make sure people don't try inserting file writing sites...
        if (!httpRequest.getMethod().equals("GET"))
        {
            httpResponse.sendError(HttpServletResponse.SC_BAD_REQUEST, "Can only perform GET on static assets.");
            return;
        }

        // Make sure people don't use this filter for any file other than source map files...
        String uri = httpRequest.getRequestURI();

        // Takes the extension from the last dot, so "/js/app.js.map" yields ".map", while
        // "/v1.2/file" yields ".2/file" and is refused below.
        int index = uri.lastIndexOf(".");
        if (index < 0)
        {
            //just to be safe- make sure there is a period in the URI...
            httpResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Configuration error: FrontEndServlet should only be used for files it will filter.");
            return;
        }

        String extension = uri.substring(index);

        if (StringUtils.isEmpty(extension) || !extension.equals(SOURCE_MAP_EXT)) {
            httpResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Configuration error: FrontEndServlet should only be used for files it will filter.");
            return;
        }

        // Evaluated on every request, so a change to developer mode or to either debug flag
        // applies to the next request.
        boolean sourceMapsEnabled = Globals.get().isDeveloperMode() || (DebugLoggingConfigCache.getInstance().getAppcontrolSPADebugEnabled() && DebugLoggingConfigCache.getInstance().getGlobalDebugLogEnabled());

        if (sourceMapsEnabled) {
            if(log.isDebugEnabled()) {
                log.debug(String.format("Filter allowing access to source map file %s", httpRequest.getRequestURI()));
            }
            filterChain.doFilter(httpRequest, response);
        } else {
            // Hidden maps get a bare 400 with no message, the same status a non-GET request gets.
            httpResponse.sendError(HttpServletResponse.SC_BAD_REQUEST);
        }
    }
}

/*
 * Routes servlet requests through a registry of plug-in IHTTPFilters that all instances share
 * through static fields. Registration builds a new list and swaps it into a volatile field under
 * the class lock, so doFilter iterates a snapshot without locking. The empty flag lets requests
 * skip the plug-in filters entirely, and non-HTTP requests always skip them.
 */
package com.pelsavio.ds.platform.plugin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PluginFilter implements Filter {
    protected static Log log = LogFactory.getLog(PluginFilter.class);
    private static volatile List<IHTTPFilter> filters = null;
    private static FilterConfig filterConfig = null;
    /**
     * True until the first successful add; set back to true by destroy or by a remove that leaves
     * the list empty.
     */
    private static volatile boolean empty = true;

    /**
     * Add a HTTP filter
     * 
     * @param filter
     *            The filter to add
     */
    public static synchronized void addHTTPFilter(IHTTPFilter filter) {
        List<IHTTPFilter> newFilters = new ArrayList<IHTTPFilter>();
        if (filters != null) {
            newFilters.addAll(filters);
        }

        // Init the filter
        try {
            // Filters are initialized with the shared config from init or setFilterConfig, which
            // is null before either runs; a filter whose init throws is logged and never
            // registered.
            filter.init(PluginFilter.filterConfig);
        } catch (Exception ex) {
            log.error("Unable to add HTTP Filter.", ex);
            return;
        }

        newFilters.add(filter);
        filters = newFilters;
        empty = false;
    }

    /**
     * Remove a HTTP filter
     * 
     * @param filter
     *            The filter to remove
     */
    public static synchronized void removeHTTPFilter(IHTTPFilter filter) {
        List<IHTTPFilter> newFilters = new ArrayList<IHTTPFilter>();
        if (filters != null) {
            newFilters.addAll(filters);
        }

        // Removes only the first element equal to the argument; removing an unregistered filter
        // leaves the list unchanged.
        newFilters.remove(filter);

        // The removed filter is not destroyed

        if (newFilters.isEmpty()) {
            empty = true;
        }
        filters = newFilters;
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws ServletException,
                    IOException {
        try {
            if (empty) {
                chain.doFilter(req, res);
            } else {
                if (req instanceof HttpServletRequest) {
                    HttpServletRequest httpReq = (HttpServletRequest) req;
                    HttpServletResponse httpRes = (HttpServletResponse) res;
                    FilterChain last = chain;
                    for (IHTTPFilter filter : filters) {
                        // Each filter wraps the chain built so far, so the last-registered filter
                        // runs first: with [A, B], B runs, its chain runs A, and A's chain is the
                        // container's.
                        last = new PluginFilterChain(filter, last);
                    }
                    last.doFilter(httpReq, httpRes);
                } else {
                    chain.doFilter(req, res);
                }
            }
        } catch (Throwable t) {
            // Servlet and I/O exceptions keep their type; any other throwable, including errors,
            // is wrapped in a ServletException.
            if (t instanceof ServletException) {
                throw (ServletException) t;
            } else if (t instanceof IOException) {
                throw (IOException) t;
            } else {
                throw new ServletException(t);
            }
        }
    }

    public FilterConfig getFilterConfig() {
        return filterConfig;
    }

    public void setFilterConfig(FilterConfig filterConfig) {
        PluginFilter.filterConfig = filterConfig;
    }

    @Override
    public void destroy() {
        // Only sets the bypass flag; the list is kept, so a later addHTTPFilter clears the flag
        // and every retained filter runs again.
        empty = true;
        // The plug-in filters are not destroyed, only bypassed
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        // Assigns the static field, so the latest init across all instances wins.
        this.filterConfig = filterConfig;
    }

}

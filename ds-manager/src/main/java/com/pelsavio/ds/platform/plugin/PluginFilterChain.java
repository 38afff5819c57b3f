package com.pelsavio.ds.platform.plugin;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Adapts one IHTTPFilter into a FilterChain link: doFilter runs the filter and hands it the next
 * chain, and with a null filter the request goes no further.
 */
public class PluginFilterChain implements FilterChain {
    protected IHTTPFilter filter = null;
    protected FilterChain filterChain = null;

    public PluginFilterChain(IHTTPFilter filter, FilterChain filterChain) {
        this.filter = filter;
        this.filterChain = filterChain;
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse res) throws IOException, ServletException {
        if (filter != null) {
            // The casts assume HTTP objects, which PluginFilter checks before building these
            // links.
            filter.doFilter((HttpServletRequest) req, (HttpServletResponse) res, filterChain);
        }
    }

}

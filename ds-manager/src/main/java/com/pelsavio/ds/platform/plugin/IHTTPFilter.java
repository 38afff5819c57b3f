/*
 * Declares a plug-in filter that mirrors the servlet Filter's init and doFilter, but takes HTTP
 * request and response types directly, so implementations need no casting.
 */
package com.pelsavio.ds.platform.plugin;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A filter used to customize http responses from plug-ins.
 * 
 */
public interface IHTTPFilter {
    void init(FilterConfig filterConfig) throws ServletException;
    void doFilter(HttpServletRequest req, HttpServletResponse res, FilterChain chain) throws ServletException, IOException;
}

/*
 * Screens requests before they reach the rest of the filter chain. A method outside a fixed set
 * gets 405, and a non-secure request gets 403 unless developer mode is on. A RESTEasy
 * UnhandledException about a missing text/html body writer becomes 406. The checks run in that
 * order, so an unsupported method over plain HTTP gets 405 rather than 403.
 */
package com.dranotix.manager.webclient;

import com.pelsavio.ds.platform.objects.Globals;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jboss.resteasy.spi.UnhandledException;

public class HttpRequestFilter implements Filter 
{
	/**
	 * Filled once in the static block and only read afterwards, so any method not listed, such as
	 * OPTIONS or TRACE, is rejected.
	 */
	private static final Set<String> ALLOWED_METHODS = new HashSet<String>();
	
	static
	{
		ALLOWED_METHODS.addAll(Arrays.asList("HEAD", "GET", "PUT", "POST", "DELETE"));
	}
	
	@Override
	public void init(FilterConfig filterConfig) throws ServletException 
	{
	}

	@Override
	public void destroy() 
	{
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException 
	{
		if (!ALLOWED_METHODS.contains(((HttpServletRequest)request).getMethod()))
		{
			HttpServletResponse httpResponse = (HttpServletResponse)response;

			httpResponse.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
			
			return;
		}
		
		// Per the servlet API, isSecure reports whether the request arrived over a secure channel
		// such as HTTPS.
		if (!request.isSecure() && !Globals.get().isDeveloperMode())
		{
			HttpServletResponse httpResponse = (HttpServletResponse)response;

			httpResponse.sendError(HttpServletResponse.SC_FORBIDDEN);
			
			return;
		}
		
		// If no message body writer exists for a text/html response, answer
		// with 406 Not Acceptable instead of propagating the exception.
		
		try
		{	
			filterChain.doFilter(request, response);
		}
		catch (UnhandledException e)
		{
			// Detection relies on the exception message text containing both fragments; every
			// other UnhandledException is rethrown unchanged.
			if (e.getMessage().contains("NoMessageBodyWriterFound") && e.getMessage().contains("text/html"))
			{
				HttpServletResponse httpResponse = (HttpServletResponse)response;

				httpResponse.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE);
				return;
			} 
			else 
			{
				throw e;
			}
		}
	}
}

/*
 * Adds security headers to each HTTP response, then passes it down the filter chain. Optional
 * policies and on/off flags come from system settings through a tenant-0 system context. All
 * headers are set before the chain runs, so they are in place before any body is written.
 * Afterwards, an UnhandledException whose cause chain holds a client-abort exception is swallowed,
 * and any other one is rethrown.
 */
package com.dranotix.manager.webclient;

import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jboss.resteasy.spi.UnhandledException;

public class HttpResponseFilter implements Filter 
{
	public void init(FilterConfig filterConfig) throws ServletException 
	{
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException 
	{
		if (response instanceof HttpServletResponse) 
		{
			HttpServletResponse httpResponse = (HttpServletResponse)response;

			// clickjacking protection
			httpResponse.addHeader("X-Frame-Options", "SAMEORIGIN");
			
			// The settings are read through this context on every request rather than being stored
			// in the filter.
			ILimitedContext settingsContext = Tenants.getT0NoRoleSystemContext();
			
			// The trim means a setting holding only whitespace counts as empty, so no header is
			// sent.
			String contentSecurityPolicy = Settings.loadSystemSettingAsString(SystemSettingEditable.contentSecurityPolicy, settingsContext).trim();
			if (!contentSecurityPolicy.isEmpty())
			{
				boolean reportOnly = Settings.loadSystemSettingAsBoolean(SystemSettingEditable.contentSecurityPolicyReportOnly, settingsContext);
				
				String header = reportOnly ? "Content-Security-Policy-Report-Only" : "Content-Security-Policy";
				
				// Turns a multi-line setting into one header value: each newline and its
				// surrounding whitespace become "; ". For example, "default-src 'self'\n  img-src
				// *" becomes "default-src 'self'; img-src *".
				httpResponse.addHeader(header, contentSecurityPolicy.replaceAll("\\s*\n\\s*", "; "));
			}
			
			String publicKeyPinningPolicy = Settings.loadSystemSettingAsString(SystemSettingEditable.publicKeyPinPolicy, settingsContext).trim();
			// Follows the same pattern as the content security policy: an optional value, a
			// report-only switch and newline-to-"; " joining.
			if (!publicKeyPinningPolicy.isEmpty())
			{
				boolean reportOnly = Settings.loadSystemSettingAsBoolean(SystemSettingEditable.publicKeyPinPolicyReportOnly, settingsContext);
				
				String header = reportOnly ? "Public-Key-Pins-Report-Only" : "Public-Key-Pins";
				
				httpResponse.addHeader(header, publicKeyPinningPolicy.replaceAll("\\s*\n\\s*", "; "));
			}
			
			// Adding X-XSS-Protection header for all responses
			httpResponse.addHeader("X-XSS-Protection", "1;mode=block");
			
			if (Settings.loadSystemSettingAsBoolean(SystemSettingEditable.enableHttpStrictTransportSecurity, settingsContext))
			{
				// A max-age of 31536000 seconds is 365 days.
				httpResponse.addHeader("Strict-Transport-Security", "max-age=31536000; includeSubDomains; preload");
			}
			
			// Preventing caching for requests in webservice
			String path = ((HttpServletRequest)request).getRequestURI() != null ? ((HttpServletRequest)request).getRequestURI() : "";
			
			// This is a substring match, so any URI containing this path gets the no-cache
			// headers; setHeader replaces any earlier value.
			if (path.contains("/webservice/Manager"))
			{
				((HttpServletResponse) response).setHeader("Cache-Control", "no-cache,no-store");
				((HttpServletResponse) response).setHeader("Pragma", "no-cache");
			}
		}
		
		// Wrap in a try/catch block so that a ClientAbortException anywhere in the cause chain is silently ignored
		try {
			filterChain.doFilter(request, response);
		} catch (UnhandledException ex) {
			// Silently ignore the case were this is a ClientAbortException (the client broke the connection)
			Throwable throwable = ex.getCause();
			// The walk starts at the cause, not at ex itself, and matches by class-name substring.
			// A match leaves throwable non-null, while reaching the end of the chain leaves it
			// null, which triggers the rethrow below.
			while (throwable != null) {
				if (throwable.getClass().getName().contains("ClientAbortException")) {
					break;
				}
				throwable = throwable.getCause();
			}
			if (throwable == null) {
				throw ex;
			}
		}
	}

	public void destroy() 
	{
	}
}

/*
 * Refuses direct requests for JSP pages other than index.jsp. The last 64 characters of the
 * cleaned and decoded URI are checked for a .jsp suffix. A match gets a 403 and a localized
 * message naming the file, stored on the request; other requests continue down the chain.
 */
package com.dranotix.manager.webclient;

import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.ui1.encoding.EncodingUtilities;
import com.pelsavio.ds.platform.objects.PlatformResources;

import java.io.IOException;
import java.net.URLDecoder;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class JspRequestFilter implements Filter {
	
	/**
	 * Only this many trailing characters are kept, which is enough for the suffix check and limits
	 * the name put into the message.
	 */
	private static final int MAX_FILENAME_LENGTH  = 64;
	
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
		String filename = "*.jsp";
		try {
			String uri = httpRequest.getRequestURI();
			if(uri != null && !uri.isEmpty()) {
				// Drops path parameters, then decodes, so an encoded ".jsp" suffix is still caught. A null or empty URI,
				// or a decode failure, leaves "*.jsp", which is forbidden.
				uri = uri.replaceAll(";[^/]*", "");
				uri = URLDecoder.decode(uri, "UTF-8");
				int length = uri.length();
				if(uri.length() <= MAX_FILENAME_LENGTH) {
					filename = uri;
				} else {
					// A 100-character URI keeps characters 36 to 99.
					filename = uri.substring(length-MAX_FILENAME_LENGTH, length);
				}
			}
		} catch (Exception ex) {
			filename = "*.jsp";
		}
		
		// Trimming stops trailing blanks from hiding the suffix.
		filename = filename.trim();
		
		// "/app/index.jsp" passes, but "/app/myindex.jsp" is refused, since the slash is part of
		// the match.
		if (filename.endsWith(".jsp") && (!filename.endsWith("/index.jsp"))) {
			filename = EncodingUtilities.encodeHTML(filename); // prevent XSS
            httpResponse.sendError(HttpServletResponse.SC_FORBIDDEN);
            String errorString = PlatformResources.ERROR_FALLBACK_FILE_NOT_ALLOWED.format(ManagerGlobals.getCoreSystemDefaultRM().getLocale(), new Object[]{filename});
            request.setAttribute("__ModelExceptionCustomErrorMessage", errorString);
            return;
        }
		
		filterChain.doFilter(request, response);
	}

	
}

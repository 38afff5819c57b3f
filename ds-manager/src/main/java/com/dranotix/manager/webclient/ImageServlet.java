/*
 * Serves SVG images by a name taken from the request path. Logo images come from LogoUtilities
 * with a one-hour public cache header and skip the login check. Any other name is looked up in
 * GraphCache for the user's context.
 */
package com.dranotix.manager.webclient;

import com.dranotix.commoncore.images.GraphCache;
import com.dranotix.commoncore.webclient.util.AdvancedHttpServletRequest;
import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.commoncore.webclient.util.LimitedHttpServletRequest;
import com.dranotix.manager.core.util.LogoUtilities;
import com.pelsavio.ds.platform.objects.mt.UserContext;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ImageServlet extends CommonServlet {
	
	private static final long serialVersionUID = 1L;
	public static final String LOGO_PREFIX = "Logo-";
	protected static final Log log = LogFactory.getLog(ImageServlet.class);

	@Override
	public UserContext authenticate(LimitedHttpServletRequest request, HttpServletResponse response) throws AuthenticationException, IOException {			
		String uri = request.getRequestURI();
		// Takes the text between the last '/' and the last '.', e.g. "/img/Logo-main.svg" gives
		// "Logo-main".
		String image = uri.substring(uri.lastIndexOf("/") + 1, uri.lastIndexOf("."));
		// Returns no user context for logo names instead of running the base check.
		return (image.startsWith(LOGO_PREFIX)) ? null : super.authenticate(request, response);
	}	
		
	public void processRequest(AdvancedHttpServletRequest request, HttpServletResponse response, UserContext context) throws IOException, ServletException {

		String uri = request.getRequestURI();
		String image = uri.substring(uri.lastIndexOf("/") + 1, uri.lastIndexOf("."));
		// strip any prefix ending in "--" from the image name
		int namespacePos = image.indexOf("--"); 
		// Only a '--' after the first character counts: "ns--chart1" becomes "chart1", while
		// "--chart1" stays as it is.
		if (namespacePos > 0) {
			image = image.substring(namespacePos + 2);
		}
		
		try {
			
			if (image.startsWith(LOGO_PREFIX)) {
				/* Be cache-friendly for logo image requests. */
				response.addHeader("Cache-Control", "public,max-age=3600");
				response.setContentType("image/svg+xml");
				response.getOutputStream().write(LogoUtilities.getBytes());
			} else {
				// Graphs are looked up by name together with the user context.
				if (GraphCache.contains(image, context)) {
					response.setContentType("image/svg+xml");
					response.getOutputStream().write(GraphCache.get(image, context).getImage());
				} else {
					// A missing graph is only logged, and the response is left with no body.
					log.error("Image not found for uri: '" + uri + "'");
				}
			}
		
		} catch (NumberFormatException ex) {
			log.error("Number format exception in image servlet.", ex);
		} catch (Exception ex) {
			log.error("Unable to deliver image.", ex);
		}	
	}
}

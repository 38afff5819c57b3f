/*
 * Turns a session token, passed as the token request parameter, into an sID cookie. processRequest
 * redirects to SignIn.screen when the token is missing, when the configured expiration is zero,
 * when the token cannot be resolved to a user context, or when the session is older than the
 * expiration time. Otherwise it sets the cookie for path / and redirects to Application.screen.
 * authenticate returns null for every request, and processRequest obtains its own context from the
 * token.
 */
package com.dranotix.manager.webclient;

import com.dranotix.commoncore.webclient.util.AdvancedHttpServletRequest;
import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.commoncore.webclient.util.LimitedHttpServletRequest;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.core.security.AllowType;
import com.dranotix.manager.core.security.Security;
import com.pelsavio.ds.platform.objects.mt.UserContext;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AuthenticationServlet extends CommonServlet {
    private static final long serialVersionUID = 9162300270208483012L;

    protected static final Log log = LogFactory.getLog(AuthenticationServlet.class);
    private static final String DEFAULT_AUTHENTICATED_PAGE = "Application.screen";
    private static final String DEFAULT_SIGNIN_PAGE = "SignIn.screen";

    /**
     * @see javax.servlet.GenericServlet#init(javax.servlet.ServletConfig)
     */
    @Override
    public void init(final ServletConfig config) throws ServletException {
        super.init(config);
    }

    @Override
    public UserContext authenticate(LimitedHttpServletRequest request, HttpServletResponse response)
            throws AuthenticationException, IOException {
        return null;
    }

    public void processRequest(final AdvancedHttpServletRequest request, final HttpServletResponse response, UserContext context)
        throws IOException, ServletException {
        // The setting is in seconds and is read before the try block, so a failure while reading
        // it is not turned into a sign-in redirect. Example: 300 becomes 300000 ms.
        int sessionExpirationTime = Settings.loadT0SystemSettingFromT0AsInt(SystemSettingHidden.ssoSessionTokenExpirationTime) * 1000; // convert to millis second
        //FIXME We should never pass session ID around in URL
        String sID = request.getNonMultiPartParameter("token");
        String url = request.getNonMultiPartParameter("l");
        String resourceId = request.getNonMultiPartParameter("resourceId");
        try {
            if(StringUtils.isEmpty(sID)) {
                response.sendRedirect(DEFAULT_SIGNIN_PAGE);
                return;
            }

            // The l parameter is only logged; processing continues, and its value is never used as
            // a redirect target.
            if(StringUtils.isNotEmpty(url)) {
                log.warn("The url redirect with parameter l is obsolete.");
            }

            // A resourceId ends the request after the warning, with no redirect, cookie or status
            // set here.
            if(!StringUtils.isEmpty(resourceId)) {
                log.warn("Azure SSO request is obsolete.");
                return;
            }

            if(log.isDebugEnabled()) {
                log.debug("sessionExpirationTime: " + sessionExpirationTime);
            }
            // Zero disables token sign-in, so every token is sent to the sign-in page.
            if (sessionExpirationTime == 0) {
                response.sendRedirect(DEFAULT_SIGNIN_PAGE);
                return;
            }
            // Any exception from resolving the token is caught below and answered with the sign-in
            // redirect. This includes a NullPointerException on the next line if no context comes
            // back.
            context = Security.getUserContext(sID, AllowType.GUI_ONLY, false);
            long createdTime = context.getSessionCreated().getTime();
            long currentTime = System.currentTimeMillis();
            // Age is measured from session creation. With 300000 ms, a session created 301 seconds
            // ago gives 301000 > 300000 and is refused, while an age of exactly 300000 still
            // passes.
            if((currentTime - createdTime ) > sessionExpirationTime) {
                log.warn("An expired session token is trying to get authentication from host(" + request.getRemoteHost() + ") IP(" + request.getRemoteAddr() + ")");
                response.sendRedirect(DEFAULT_SIGNIN_PAGE);
                return;
            }
        } catch (Exception ex) {
            log.warn("Invalidate session token from host(" + request.getRemoteHost() + ") IP(" + request.getRemoteAddr() + ")");
            response.sendRedirect(DEFAULT_SIGNIN_PAGE);
            return;
        }
        request.getCookies();
        // The cookie carries the token unchanged, under the name sID, for the whole site path.
        final Cookie someCookie = new Cookie("sID", sID);
        someCookie.setPath("/");
        response.addCookie(someCookie);
        response.sendRedirect(DEFAULT_AUTHENTICATED_PAGE);
    }
}

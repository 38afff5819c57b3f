/*
 * Keeps an optional goToHash parameter in the context's cache, then redirects to
 * Application.screen. It passes filters and area along only when both are non-empty.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.webclient.ScreenBean;

import java.io.IOException;
import java.net.URLEncoder;

public class CookieCheckBean extends ScreenBean
{
    public boolean processRequest()
        throws ModelException
    {
        try {

            // Save the goToHash value, if it has been set, to the cache of this context.

            String goToHash = getParameterAsString("goToHash");
            // An absent or empty value leaves any cached goToHash as it was.
            if (goToHash != null && goToHash.length() > 0) {
                Security.setCachedObject(context, "goToHash", goToHash);
            }

            // Both values are URL-encoded as UTF-8 so they survive as query parameters.
            if (request.getParameterAsString("filters").length() != 0  && request.getParameterAsString("area").length() != 0)
                response.sendRedirect("Application.screen?filters=" + URLEncoder.encode(request.getParameterAsString("filters"), "UTF-8")  + "&area=" + URLEncoder.encode(request.getParameterAsString("area"), "UTF-8"));
            else
                response.sendRedirect("Application.screen?");
            return false;
        } catch (IOException e) {
            // A failed redirect is rethrown as a ModelException.
            throw new ModelException("Unable to redirect", e);
        }
    }

}

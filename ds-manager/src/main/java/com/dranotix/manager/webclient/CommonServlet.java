/*
 * Serves as the shared base for manager servlets. It turns the Security session lookup into a user
 * context or an AuthenticationException. It answers HTTP 412 until the platform hook reports that
 * it is initialized. It also supplies the base servlet with a multipart size limit, a temp
 * directory and localized error texts. The size limit and temp directory are looked up on first
 * use and then kept for this servlet instance, while the message getters read the core system
 * default resource manager on every call.
 */
package com.dranotix.manager.webclient;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.commoncore.webclient.util.BaseCommonServlet;
import com.dranotix.commoncore.webclient.util.LimitedHttpServletRequest;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.core.security.AllowType;
import com.dranotix.manager.core.security.CookieNotFoundException;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.core.security.TimeoutException;
import com.dranotix.manager.core.util.FolderUtilities;
import com.dranotix.manager.platform.initialization.GlobalPlatformHook;
import com.pelsavio.ds.platform.objects.mt.UserContext;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class CommonServlet extends BaseCommonServlet {

    protected final static Log log = LogFactory.getLog(CommonServlet.class);

    private static final long serialVersionUID = 1L;

    /**
     * Null until the first getMultipartMaxSize call; after that it holds a byte count, either from
     * settings or the fallback.
     */
    private Long multipartMaxSize = null;
    /**
     * Null until the first getMultipartTempDirectory call, then reused.
     */
    private File multipartTempDirectory = null;

    /**
     * Authenticate this request.
     *
     * @param req HTTP Servlet Request
     * @param response HTTP Servlet Response
     * @return Composite UserContext
     */
    public UserContext authenticate(LimitedHttpServletRequest req, HttpServletResponse response) throws AuthenticationException, IOException {
        UserContext userContext = null;
        // Every failure of the lookup, including the cookie and timeout cases, is rethrown as
        // AuthenticationException wrapping the cause, so callers handle one exception type; the
        // separate catches only give each case its own debug message.
        try {
            userContext = Security.getUserContext(req, response, false, AllowType.GUI_ONLY);
        } catch (CookieNotFoundException ex) {
            if (log.isDebugEnabled()) {
                log.debug("Session cookie not found, unable to serve request.");
            }
            throw new AuthenticationException(ex);
        } catch (TimeoutException ex) {
            if (log.isDebugEnabled()) {
                log.debug("Session timedout, unable to serve request.");
            }
            throw new AuthenticationException(ex);
        } catch (Exception ex) {
            if (log.isDebugEnabled()) {
                log.debug("Session security exception, unable to serve request.");
            }
            throw new AuthenticationException(ex);
        }
        return userContext;
    }

    /**
     * 
     * @param response
     * @return if the preconditions for serving the request are met
     * @throws IOException
     * @throws ServletException
     */
    protected boolean precondition(HttpServletResponse response) throws IOException, ServletException {

        // sendError sends the 412 with the localized uninitialized text, so a false result means
        // the response is already answered and the caller should write nothing more.
        if (!GlobalPlatformHook.isInitialized()) {
            response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED, getUninitializedMessage());
            return false;
        }
        return true;
    }

    /**
     * 
     * @return the max multipart file size in bytes
     */
    @Override
    public long getMultipartMaxSize() {
        // The limit is computed only once per instance; later calls return the cached value even
        // if the setting changes.
        if(multipartMaxSize == null) {
            try {
                // The long literal in the following multiply makes it run in long arithmetic, so
                // large kilobyte values cannot overflow int; for example, 2048 KB becomes
                // 2,097,152 bytes.
                int globalMaxFileSize = Settings.loadTNSystemSettingFromT0AsInt(SystemSettingHidden.multipartMaxSizeKB);

                //multiply by 1024 to get the value in byte, since its stored in Kilobyte
                multipartMaxSize = globalMaxFileSize * 1024L;
            } catch (Exception ex) {
                log.error("Unable to read the max file size, using the default", ex);
                // The fallback is 640 × 1024 × 1024 = 671,088,640 bytes; it is cached as well, so
                // a failed settings read is not retried by this instance.
                multipartMaxSize = 640L * 1024L * 1024L;
            }
        }
        return multipartMaxSize;
    }

    public String getUninitializedMessage() {
        // Each message getter looks up a fixed key in the core system default resource manager at
        // call time, so changes to that manager's strings show up without restarting the servlet.
        ResourceManager rm = ManagerGlobals.getCoreSystemDefaultRM();
        return rm.getString("error.http.uninitializedMessage");
    }

    public String getUnsupportedEncodingExceptionErrorMessage() {
        ResourceManager rm = ManagerGlobals.getCoreSystemDefaultRM();
        return rm.getString("error.http.unsupportedEncodingExceptionErrorMessage");
    }

    public String getSizeLimitExceededExceptionMessage(final long permittedSize, final long actualSize) {
        ResourceManager rm = ManagerGlobals.getCoreSystemDefaultRM();
        return rm.getString("error.http.sizeLimitExceededExceptionMessage");
    }

    public String getUnknownSizeException() {
        ResourceManager rm = ManagerGlobals.getCoreSystemDefaultRM();
        return rm.getString("error.http.unknownSizeException");
    }

    public String getInvalidContentTypeException() {
        ResourceManager rm = ManagerGlobals.getCoreSystemDefaultRM();
        return rm.getString("error.http.invalidContentTypeException");
    }

    public String getFileUploadException() {
        ResourceManager rm = ManagerGlobals.getCoreSystemDefaultRM();
        return rm.getString("error.http.fileUploadException");
    }

    /**
     *
     * @return the temp directory files will be stored in
     */
    @Override
    public File getMultipartTempDirectory() {
        if (multipartTempDirectory == null) {
            // Built from FolderUtilities.getTempFolder(true) on first use and shared by all later
            // uploads handled by this instance.
            multipartTempDirectory = new File(FolderUtilities.getTempFolder(true));
        }
        return multipartTempDirectory;
    }
}

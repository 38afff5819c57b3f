package com.dranotix.manager.webclient;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.util.ValidationUtilities;
import com.dranotix.commoncore.webclient.util.AdvancedHttpServletRequest;
import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.commoncore.webclient.util.BaseCommonBean;
import com.dranotix.commoncore.webclient.util.LimitedHttpServletRequest;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.SystemEvent;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.security.AllowType;
import com.dranotix.manager.core.security.CookieNotFoundException;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.core.security.TimeoutException;
import com.dranotix.manager.webclient.screens.SignInBean;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.RoleInfo;
import com.pelsavio.ds.platform.objects.ScreenPath;
import com.pelsavio.ds.platform.objects.UserInfo;
import com.pelsavio.ds.platform.objects.mt.DSMLog;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TenantInfo;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.profiling.ProfiledCode;
import com.pelsavio.ds.profiling.ProfilingService;
import com.pelsavio.ds.utils.io.CsvWriter;

import java.io.BufferedWriter;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.mail.internet.MimeUtility;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Servlet that dispatches screen requests to their models and JSPs.
 */
public final class ScreenServlet extends CommonServlet
{
    
	private static final long serialVersionUID = 1L;

	private static final String SIGN_IN = "SignIn";
    private static final String ERROR = "Error";
    private static final String PERMISSION_DENIED = "PermissionDenied";
    private static final String DISABLED = "Disabled";
    private static final String TERMS_AND_CONDITIONS = "TermsAndConditions";
    private static final String SAML = "SAML";
	private static final String APPLICATION_SCREEN = "Application.screen";
    /**
     * These values are passed to the client-side doSignOut as the reason for sign-out.
     */
    public static final String SESSION_COOKIE_NOT_FOUND = "cookieNotFound";
    public static final String SESSION_NO_SESSION = "noSession";
    public static final String SESSION_SECURITY = "security";
    public static final String SESSION_TIMEOUT = "timeout";
    
    protected static final Log log = LogFactory.getLog(ScreenServlet.class);
    private static List<ScreenPath> unsecureScreens = new ArrayList<ScreenPath>();
    /**
     * Public, keyed by bare screen name, and read on every request without locking.
     */
    public static ConcurrentMap<String, Namespace> overrideScreenModels = new ConcurrentHashMap<String, Namespace>();
    public static ConcurrentMap<String, Namespace> overrideScreenJSPs = new ConcurrentHashMap<String, Namespace>();
    
    /**
     * Method init.<br/>
     * @param config ServletConfig
     * @throws ServletException
     * @see javax.servlet.GenericServlet#init(javax.servlet.ServletConfig)
     */
    @Override
    public void init(final ServletConfig config) throws ServletException
    {
        super.init(config);
    }

    /**
     * Method authenticate.
     * @param request LimitedHttpServletRequest
     * @param response HttpServletResponse
     * @return UserContext
     * @throws AuthenticationException
     * @throws IOException
     */
    @Override
    public UserContext authenticate(final LimitedHttpServletRequest request, final HttpServletResponse response) throws AuthenticationException, IOException
    {
        String uri = request.getRequestURI();
        // The screen name is the last path segment without its suffix, e.g. "/x/Dashboard.screen"
        // -> "Dashboard". With no dot, or a dot at position 0, the whole segment is upper-cased
        // instead, e.g. "dashboard" -> "DASHBOARD". Keep this parsing the same as in
        // processRequest so the name checked here matches the one processed there.
        String screen = uri.substring(uri.lastIndexOf("/") + 1);
        
        int index = screen.lastIndexOf(".");
        if (index > 0)
            screen = screen.substring(0, index);
        else
            screen = screen.toUpperCase();
        
        UserContext context = null;
        
        // Unsecure screens get no user context. processUnauthenticatedOrAuthenticated builds a
        // locale-only context for them.
        if (!secure(screen))
        {
            return null;
        }
        else
        {
            try
            {
                // The userDriven result decides whether this request counts as user activity.
                // Periodic reloads must not count.
                context = Security.getUserContext(request, response, userDriven(request, screen), AllowType.GUI_ONLY);
                return context;
            }
            catch (CookieNotFoundException ex)
            {
                if (log.isDebugEnabled())
                    log.debug("Session cookie not found, returning the user to the sign in screen.", ex);

                // if signing out go back to cookie check if sending redirect will be ignored because the forward keeps the same URL as the signin page
                // we are passing back a complete HTML document to set the hash value so the signin screen works
                if (screen.equals("CookieCheck"))
                {
                    PrintWriter out = response.getWriter();
                    out.println(signOut(SESSION_COOKIE_NOT_FOUND));
                }
                else
                {
                    exceptionRedirect(request, response, signOut(SESSION_NO_SESSION));
                }

                // Thrown only after the sign-out page or redirect has already been written to the
                // response.
                throw new AuthenticationException(ex);
            }
            catch (TimeoutException ex)
            {
                if (log.isDebugEnabled())
                    log.debug("Session timedout, returning the user to the sign in screen.", ex);

                // if timing out sending redirect will be ignored because the forward keeps the same URL as the signin page
                // we are passing back a complete HTML document to set the hash value so the signin screen works
                exceptionRedirect(request, response, signOut(SESSION_TIMEOUT));
                throw new AuthenticationException(ex);
            }
            catch (Exception ex)
            {
                if (log.isDebugEnabled())
                    log.debug("Session security exception, returning the user to the sign in screen.", ex);

                // if signing out go back to cookie check if sending redirect will be ignored because the forward keeps the same URL as the signin page
                // we are passing back a complete HTML document to set the hash value so the signin screen works
                exceptionRedirect(request, response, signOut(SESSION_SECURITY));
                throw new AuthenticationException(ex);
            }
        }
    }
    
    /**
     * Method processRequest.
     * @param request AdvancedHttpServletRequest
     * @param response HttpServletResponse
     * @param context UserContext
     * @throws IOException
     * @throws ServletException
     */
    public void processRequest(final AdvancedHttpServletRequest request, final HttpServletResponse response, final UserContext context) throws IOException, ServletException
    {
        //Determine what the screen request type is and standardize it.  The screen will be left with no screen identifying suffix
        //	so the URL may come in as .htm or .screen or it may be absent.
        String uri = request.getRequestURI();
    	String screen = uri.substring(uri.lastIndexOf("/") + 1);
        
    	int index = screen.lastIndexOf(".");
        if (index > 0)
            screen = screen.substring(0, index);
        else
            screen = screen.toUpperCase();
        
        // Only the exact name "SignIn" is checked, and before any namespace prefix is split off.
        if (SIGN_IN.equals(screen))
        {
            if (SignInBean.canSkipSignInScreen(request, response))
            {
                response.sendRedirect(APPLICATION_SCREEN);
                return;
            }
        }
               
        // get the namespace and remove prefix
        Namespace namespace = CoreNamespace.CNS;
        // "--" separates a namespace prefix from the screen, e.g. "abc--Foo" -> namespace "abc",
        // screen "Foo". Any segments after the second are dropped.
        if (screen.contains("--"))
        {
            String[] screenAndNS = screen.split("--", -1);
            namespace = Namespace.getNamespace(screenAndNS[0]);
            screen = screenAndNS[1];
        }

        processUnauthenticatedOrAuthenticated(getServletContext(), request, response, context, namespace, screen);
    }

    /**
     * Process an authenticated or unauthenticated request.
     * 
     * @param servletContext
     * @param request
     * @param response
     * @param context
     * @param namespace
     * @param screen
     * @throws IOException
     * @throws ServletException
     */
    private static void processUnauthenticatedOrAuthenticated(final ServletContext servletContext, final AdvancedHttpServletRequest request, final HttpServletResponse response, UserContext context, Namespace namespace, final String screen) throws IOException, ServletException
    {
        ResourceManager coreRM = null;
        ResourceManager localRM = null;
        
        if (context != null)
        {
            coreRM = ManagerGlobals.getCoreRM(context);
            // Non-core namespaces get their own bundle. For core screens both managers are the
            // same instance.
            if (!namespace.isCore())
                localRM = ResourceManager.getInstance(context.getLocale(), namespace.getResourceBundleKey());
            else
                localRM = coreRM;
        }
        else
        {
            Locale unsecureLocale = getUnsecureLocale(request);
            coreRM = ManagerGlobals.getCoreRM(unsecureLocale);
            if (!namespace.isCore())
            	localRM = ResourceManager.getInstance(unsecureLocale, namespace.getResourceBundleKey());
            else
            	localRM = coreRM;
            // For unauthenticated requests, create a context purely to pass the locale to the subcomponents for localization
            context = new UserContext(TenantInfo.getT0(), RoleInfo.NO_ROLE, UserInfo.NO_USER, unsecureLocale, "", "", null, TimeZone.getDefault(), 24);
            
            // For unauthenticated requests, create a log context with at least the unsecure locale
            DSMLog.setLogContext(context);
        }

        processWithContext(servletContext, request, response, context, localRM, coreRM, namespace, screen);
    }

    /**
     * Process an unauthenticated or authenticated request with context.
     * 
     * @param servletContext
     * @param request
     * @param response
     * @param context
     * @param localRM
     * @param coreRM
     * @param namespace
     * @param screen
     * @throws IOException
     * @throws ServletException
     */
    private static void processWithContext(final ServletContext servletContext, final AdvancedHttpServletRequest request, final HttpServletResponse response, UserContext context,
            ResourceManager localRM, ResourceManager coreRM, Namespace namespace, String screen)
                    throws IOException, ServletException
    {
        // screen is reassigned to Error/Disabled/PermissionDenied below. The requested name is
        // kept for the event log messages.
        String originalRequestScreen = screen; //save off the original screen in case it needs to be passed in one of the messages.
        
        try
        {
            //Determine which model to use and create the dispatch JSP
            ScreenBean model;
            try
            {
                model = null; //Create the model, do the work of the form and set up the destination JSP.
                
                String rID = context.getRID(); //only grab the rID if in a session.  If not, then everything will fail any way.

                // The name is later joined into a model class name and a JSP path. Only non-empty
                // alphanumeric names get past here. A dot-only segment such as ".screen" was
                // upper-cased to ".SCREEN" during parsing and ends up on the Error page.
                if (screen == null || screen.length() == 0 || !ValidationUtilities.isAlphaNumeric(screen)) //Default screen (Errors come here)
                {
                    log.error("Invalid screen request, the request screen was null, 0 length or non alpha-numeric. Sending the user to the error page.");
                    logInvalidRequest(context, new Resource(CoreNamespace.CNS, "all.systemEvents.descriptions.administratorInvalidRequest.nonValidScreenName", new Object[0]));
                    screen = ERROR;
                    localRM = coreRM;
                    namespace = CoreNamespace.CNS; // revert back to core namespace
                }
                else if (secure(screen) && request.isPostback() && rID.length() > 0 && !request.getParameterAsString("rID").equals(rID))
                {
                    log.error("Invalid screen request (" + screen + "), the request was a postback to a secure screen that did not include a valid rID (For Cross-site Request Forgery prevention). Sending the user to the error page.");
                    logInvalidRequest(context, new Resource(CoreNamespace.CNS, "all.systemEvents.descriptions.administratorInvalidRequest.invalidPostRID", new Object[]{originalRequestScreen}));
                    screen = ERROR;
                    localRM = coreRM;
                    namespace = CoreNamespace.CNS; // revert back to core namespace
                }
                else if (namespace.isCore() && !ManagerGlobals.featureEnabled("screen." + screen))
                {
                    log.error("Invalid screen request, the screen has been disabled. Sending the user to the error page.");
                    logInvalidRequest(context, new Resource(CoreNamespace.CNS, "all.systemEvents.descriptions.administratorInvalidRequest.disabled", new Object[]{originalRequestScreen}));
                    screen = DISABLED;
                    localRM = coreRM;
                    namespace = CoreNamespace.CNS; // revert back to core namespace
                }
                else //Otherwise instantiate the model for the screen.
                {
                    try
                    {
                        Namespace packageNamespace = namespace;
                        // check for overrides
                        if (overrideScreenModels.containsKey(screen))
                            packageNamespace = overrideScreenModels.get(screen);
                        
                        // Class name is the models package + "." + screen + "Bean", e.g.
                        // "Dashboard" -> "<package>.DashboardBean". A missing class, a class that
                        // is not a ScreenBean, or a failing constructor all fall through to the
                        // Error page.
                        model = ((ScreenBean)Class.forName(packageNamespace.getModelsPackage() + "." + screen + "Bean").newInstance());
                    }
                    catch (Exception t)
                    {
                        log.error("Unable to instance the model for this request. Sending the user to the error page: ", t);
                        logInvalidRequest(context, new Resource(CoreNamespace.CNS, "all.systemEvents.descriptions.administratorInvalidRequest.nonExistantPage", new Object[]{originalRequestScreen}));
                        screen = ERROR;
                        localRM = coreRM;
                        namespace = CoreNamespace.CNS; // revert back to core namespace
                    }
                }
                
                // Stays true when no model was created, so the Error/Disabled JSP is still
                // rendered.
                boolean dispatch = true;
                try
                {
                    //Finally process the work of the model in the request
                    if (model != null)
                    {
                        ProfilingService profilingService = ProfilingService.getService(context.getTenantInfo(), ProfilingService.ServiceName.SCREEN);
                        
                        // Record the number of screens and the requests per second.
                        ProfiledCode.ProfiledCodeRequest samplingRequest = new ServletSamplingRequest(screen);
                        profilingService.requestStarting(samplingRequest);
                        // requestFinished runs in finally so started and finished counts stay
                        // paired even when the model throws.
                        try
                        {
                            model.init(namespace, request, response, servletContext, localRM, coreRM, context);
                            // A false return means no JSP is dispatched for this request.
                            dispatch = model.processRequest();
                        }
                        finally
                        {
                            profilingService.requestFinished(samplingRequest);
                        }
                    }
                }
                catch (ModelException ex)
                {
                    if (ex.getLogAsError())
                        log.error("Caught a model exception while processing a model. Sending the user the error page: ", ex);
                    else
                        log.debug("Caught a model exception while processing a model. Sending the user the error page: ", ex);
                    logInvalidRequest(context, new Resource(CoreNamespace.CNS, "all.systemEvents.descriptions.administratorInvalidRequest.modelException", new Object[]{getScreenName(localRM, originalRequestScreen)}));
                    screen = ERROR;
                    localRM = coreRM;
                    namespace = CoreNamespace.CNS; // revert back to core namespace
                    model = null;
                    if (ex.getCustomErrorMessage() != null)
                        request.setAttribute("__ModelExceptionCustomErrorMessage", ex.getCustomErrorMessage());
                }
                catch (AuthenticationException ex)
                {
                    log.warn("Caught an authentication exception while processing a model. Sending the user the permission denied page: ", ex);
                    logInvalidRequest(context, new Resource(CoreNamespace.CNS, "all.systemEvents.descriptions.administratorInvalidRequest.authenticationException", new Object[]{getScreenName(localRM, originalRequestScreen)}));
                    screen = PERMISSION_DENIED;
                    localRM = coreRM;
                    namespace = CoreNamespace.CNS; // revert back to core namespace
                    model = null;
                }
                catch (Exception ex)
                {
                    log.error("Caught an exception while processing a model. Sending the user the error page: ", ex);
                    logInvalidRequest(context, new Resource(CoreNamespace.CNS, "all.systemEvents.descriptions.administratorInvalidRequest.otherException", new Object[]{getScreenName(localRM, originalRequestScreen)}));
                    screen = ERROR;
                    localRM = coreRM;
                    namespace = CoreNamespace.CNS; // revert back to core namespace
                    model = null;
                }
                
                if (dispatch)
                {
                    if (log.isDebugEnabled())
                        log.debug("Dispatching screen (Request: " + originalRequestScreen + " Response: " + screen + ")");
                        
                    //Set the user context into the request so the JSP can find it.
                    request.setAttribute("context", context);
                    
                    // Read from the raw request. A non-null value switches from JSP rendering to a
                    // file download.
                    Object export = request.getRawRequest().getAttribute("export");
                    
                    if (export != null) // if this is an export render it to the response rather then dispatch
                    {
                        boolean table = "table".equals(export);
                        boolean csv = "csv".equals(export);
                        boolean xml = "xml".equals(export);
                        // Only used when the encoding setting cannot be loaded.
                        String characterEncoding = "US-ASCII";

                        // "table" and "csv" use the configured export encoding. "xml" and any
                        // other value use UTF-8. A value other than the three still gets text/csv
                        // and export.csv and is served from exportBytes.
                        if (table || csv)
                        {
                            // get the character encoding from system settings
                            TNConnection con = null;
                            try
                            {
                                con = context.beginConnection();
                                characterEncoding = Settings.loadSystemSetting(SystemSettingEditable.exportedFileCharacterEncoding, con).getValueAsString();
                            }
                            catch (Exception ex)
                            {
                                log.warn("Unable to load character encoding, using the default", ex);
                            }
                            finally
                            {
                                context.close(con);
                            }
                        }
                        else
                            characterEncoding = "UTF-8";

                        response.setContentType(xml ? "text/xml" : "text/csv; charset=" + characterEncoding);
                        String filename = "export." + (xml ? "xml" : "csv");
                        String type = "attachment;";
                        
                        // determine the content disposition (tag in response header)
                        Object customFilename = request.getRawRequest().getAttribute("exportFilename");
                        // Names starting with "." are ignored and the default export.* name is
                        // kept.
                        if (customFilename != null && customFilename instanceof String && !((String)customFilename).startsWith("."))
                            filename = (String) customFilename;
                        Object customType = request.getRawRequest().getAttribute("exportType");
                        // Replaces "attachment;". The header comes out as e.g. "attachment;
                        // filename=export.csv;".
                        if (customType != null && customType instanceof String)
                            type = (String) customType;

                        // properly encode the file name using UTF-8: 
                        // Firefox: MimeUtility
                        // others: UTF-8 Url Encode
                        String userAgent = request.getUserAgent();
                        // Firefox gets a MIME encoded-word (Q encoding). Other agents get URL
                        // encoding, where a space becomes "+", e.g. "my report.csv" ->
                        // "my+report.csv".
                        String fileName = null != userAgent && userAgent.toLowerCase().contains("firefox") ?
                                MimeUtility.encodeWord(filename, "UTF-8", "Q") :
                                URLEncoder.encode(filename, "UTF-8");

                        response.addHeader("Content-Disposition", type + " filename=" + fileName + ";");

                        Writer out = null;
                        try
                        {
                            if (table)
                            {
                                out = new BufferedWriter(new OutputStreamWriter(response.getOutputStream(), characterEncoding));
                                request.setAttribute("datatable2TagCsvWriter", new CsvWriter(out));

                                // to simulate page context for export, we ignore the JSP and modify the content type for writer use
                                final HttpServletResponse dispatchResponse = new IgnoreJSPResponseWrapper(response);

                                // The JSP writes its rows through the CsvWriter attribute, which
                                // sits on the real output stream. Under the servlet API, getWriter
                                // fails once getOutputStream has been used. The wrapper therefore
                                // hands the JSP a writer whose text is buffered and never sent,
                                // and it drops the JSP's content type so the text/csv header set
                                // above stays.
                                dispatchJSP(namespace, screen, servletContext, request, dispatchResponse, localRM, coreRM, model);
                            }
                            else
                            {
                                byte[] bytes = null;
                                Object exportBytes = request.getRawRequest().getAttribute("exportBytes");
                                if (exportBytes != null && exportBytes instanceof byte[])
                                    bytes = (byte[]) exportBytes;

                                // Without exportBytes the response carries only the headers and an
                                // empty body.
                                if (bytes != null)
                                {
                                    response.setContentLength(bytes.length);
                                    response.getOutputStream().write(bytes, 0, bytes.length);
                                }
                            }
                        }
                        catch (Exception ex)
                        {
                            boolean logged = false;
                            // Log socket exceptions (abort, dropped, etc.) as debug messages
                            // These are not server problems they are most often user abort messages
                            if (ex.getCause() != null
                                    && ex.getCause() instanceof SocketException)
                            {
                                log.debug("Socket Exception on export, most likely user aborted the export: ", ex);
                                logged = true;
                            }

                            if (!logged)
                                log.error("Error unable to export: ", ex);
                        }
                        finally
                        {
                            // Closing the writer also closes the response output stream.
                            if (out != null)
                            {
                                out.flush();
                                out.close();
                            }
                        }
                        // Commits the headers even when nothing was written.
                        response.flushBuffer();
                    }
                    else // normal rendering using the screen JSP files
                        dispatchJSP(namespace, screen, servletContext, request, response, localRM, coreRM, model);
                }
            }
            catch (IOException ex)
            {
                log.error("Screen servlet IO exception. ", ex);
                throw ex;
            }
            catch (Exception ex)
            {
                log.error("Screen servlet exception. ", ex);
                throw new ServletException(ex.toString(), ex);
            }
            model = null;
        }
        finally
        {
            // Runs on every path, including exceptions, so connections left open by a model are
            // always reported.
            context.warnIfOpenConnections();
        }
        
        localRM = null;
        coreRM = null;
        context = null;
    }
    
    /**
     * This function acts as the rendering mechanism for all screens.
     */
    private static void dispatchJSP(final Namespace namespace, final String screen, final ServletContext context, final AdvancedHttpServletRequest request, final HttpServletResponse response, final ResourceManager localRM, final ResourceManager coreRM, final BaseCommonBean model) throws ServletException, IOException
    {
        String url;
        Namespace packageNamespace = namespace;
        // check for overrides
        if (overrideScreenJSPs.containsKey(screen))
            packageNamespace = overrideScreenJSPs.get(screen);
        
        if (packageNamespace.isCore())
        {
            // Core screens map to "/screens/" + lower-case name, e.g. "Dashboard" ->
            // "/screens/dashboard.jsp". Other namespaces map to
            // "/<directory>/views/dashboard.jsp".
            url = "/screens/" + screen.toLowerCase() + ".jsp";
            dispatch(context, request, response, url, localRM, coreRM, model);
        }
        else
        {
            // get the directory name from the package namespace
            url = "/" + packageNamespace.toDirectoryNotation() + "/views/" + screen.toLowerCase() + ".jsp";
            dispatch(context, request, response, url, localRM, coreRM, model);
        }
    }
    
    /**
     * Looks up the localized title of the screen, falling back to the requested screen name.
     */
    private static String getScreenName(final ResourceManager rm, final String requestScreen)
    {
        String screenName = requestScreen;
        try
        {
            if (rm != null)
            {
                // Title key is the name with its first letter lower-cased, e.g. "Dashboard" ->
                // "dashboard.title". Any exception, including one on an empty name, keeps the
                // requested name.
                String screenTitle = rm.getString(requestScreen.substring(0, 1).toLowerCase() + requestScreen.substring(1) + ".title", false);
                if (screenTitle != null)
                    screenName = screenTitle;
            }
        }
        catch (Exception e) //Just in case we can't find the screen title.
        {
            //Do nothing, the screenName is set to the default screen request
        }
            
        return screenName;
    }
    
    /**
     * Checks to see if the use did this via their browser or if it happened without their review.
     * 
     * @param request
     * @param screenName
     * @return true if it was user-driven (i.e. mouse click)
     */
    public static boolean userDriven(final LimitedHttpServletRequest request, final String screenName)
    {
        //Removing top level periodic reloads.
        if ("Status".equals(screenName) || "Widget".equals(screenName) || "Application".equals(screenName))
            return false;
        
        //check for menu screens that are not the same as screen access rights and remove them from the update
        if (screenName != null && screenName.contains("Menu"))
            return false;

        // Read without parsing a multipart body.
        String cmd = request.getNonMultiPartParameter("command");
        if (cmd != null)
        {
            //this is a special command which is used by some programmatic screen requests.
            //These may have null in them or be typed in from error pages.  In either case we
            //  want the lastActivity so that logging out doesn't occur with an ill-placed refresh.
            //To do this we use a command that by default is rejected so we still don't believe 
            //  a human did it.
            if (cmd.equals("NOUPDATELASTACTIVITY"))
                return false;
            
        }
        
        return true;
    }
    
    /**
     * Adds a ScreenPath to the unsecureScreens list.
     * @param sp ScreenPath
     */
    public static synchronized void registerUnsecureScreenPath(final ScreenPath sp)
    {
        // Copy-on-write. The list is replaced rather than changed, so secure() can iterate without
        // a lock while register/deregister are serialized by synchronized.
        List<ScreenPath> newUnsecureScreens = new ArrayList<ScreenPath>();
        newUnsecureScreens.addAll(unsecureScreens);
        newUnsecureScreens.add(sp);
        unsecureScreens = newUnsecureScreens;
    }

    /**
     * Removes a ScreenPath from the unsecureScreens list.
     * @param sp ScreenPath
     */
    public static synchronized void deregisterUnsecureScreenPath(final ScreenPath sp)
    {
        List<ScreenPath> newUnsecureScreens = new ArrayList<ScreenPath>();
        newUnsecureScreens.addAll(unsecureScreens);
        // ArrayList.remove drops only the first equal entry. A path registered twice stays
        // unsecure until it is deregistered twice.
        newUnsecureScreens.remove(sp);
        unsecureScreens = newUnsecureScreens;
    }

    /**
     * Method secure.
     * @param screenName - the screen name string
     * @return - boolean, true if screen is secure (in effect, if is not the sign-in screen, a Common Error screen, or an explicitly added unsecure screen)
     */
    public static boolean secure(final String screenName)
    {
        if (SIGN_IN.equals(screenName))
            return false;
        
        if (ERROR.equals(screenName))
            return false;
        
        if (PERMISSION_DENIED.equals(screenName))
            return false;
        
        if (DISABLED.equals(screenName))
            return false;
        
        if (TERMS_AND_CONDITIONS.equals(screenName))
            return false;     
        
        if (SAML.equals(screenName))
            return false;

        // Compared against each registered path's effective screen name. A null name is never
        // matched, so it counts as secure.
        for (ScreenPath s : unsecureScreens)
        {
            if (s.getEffectiveScreenName().equals(screenName))
                return false;
        }
            
        return true;
    }
    
    /**
     * This will log an system event for requests that can't be found. 
     * @param context - The UserContext of the currently logged in user.
     * @param description - The description of the system event.
     */
    private static void logInvalidRequest(final UserContext context, final Resource description)
    {
        // With no context nothing is logged.
        if (context != null)
        {
            TNConnection c = null;
            try
            {
                c = context.beginConnection();
                SystemEventPeer.saveEventLogOnException(SystemEvent.Type.ADMINISTRATOR_INVALID_REQUEST, description, c);
            }
            catch (Exception ex)
            {
                // Failure to save the event is only debug-logged, so the error page is still
                // rendered.
                log.debug("Unable to save event", ex);
            }
            finally
            {
                context.close(c);
            }
        }
    }
    
    
    static class ServletSamplingRequest extends ProfiledCode.ProfiledCodeRequest
    {
        public ServletSamplingRequest(String screenName)
        {
            super(screenName);
        }
    }
    
    /**
     * Response wrapper that modifies javax.servlet and javax.servlet.http methods so JSP scriptlets can run without error
     */
	public static class IgnoreJSPResponseWrapper extends HttpServletResponseWrapper
	{
		/**
		 * Buffers whatever the JSP prints through getWriter. Nothing ever reads this buffer, so
		 * that text never reaches the client; only the CsvWriter output on the real stream does.
		 */
		private CharArrayWriter output = new CharArrayWriter();

		public IgnoreJSPResponseWrapper(HttpServletResponse response)
		{
			super(response);
		}

		@Override
		public PrintWriter getWriter()
		{
			return new PrintWriter(output);
		}

		/**
		 * Header and content-type calls from the JSP are dropped so they cannot change the export
		 * response.
		 */
		@Override
		public void setCharacterEncoding(final String charset)
		{
			// we ignore this for our JSP
		}

		@Override
		public void setContentType(final String type)
		{
			// we ignore this for our JSP
		}

		@Override
		public void setDateHeader(final String name, final long date)
		{
			// we ignore this for our JSP
		}

		@Override
		public void setHeader(final String name, final String value)
		{
			// we ignore this for our JSP
		}
	}
        
	protected static Locale getUnsecureLocale(final LimitedHttpServletRequest request)
	{
            // Get the locale from cookie
            Locale l = getUnsecureLocaleFromCookie(request);
            if (null != l)
                return l;

            // fallback to server default
            return ManagerGlobals.getSystemDefaultLocale(); 
	}
	
	public static Locale getUnsecureLocaleFromCookie(final LimitedHttpServletRequest request) 
	{
	    try
	    {
                Cookie[] cookies = request.getCookies();
		for (int i = 0; i < cookies.length; i++)
		{
                    Cookie c = cookies[i];
                    String name = c.getName();
                    if ("unsecureLocale".equals(name))
                    {
                        // construct locale from supported locales
                        Locale cookieLocale = Locale.forLanguageTag(c.getValue().replaceAll("_", "-"));
                        if (ManagerGlobals.getSupportedLocales().containsKey(cookieLocale.toString()))
                            return cookieLocale;
                    }
		}
		return null;	    
	    }
	    catch (Exception e)
	    {
	        return null;
	    }
	}
        
        /**
         * Sign out and send exception to the client.  Also carry through filters and area.
         * @param request
         * @param response
         * @param exception
         * @throws IOException 
         */
        private void exceptionRedirect(final LimitedHttpServletRequest request, final HttpServletResponse response, final String exception) throws IOException
        {
            PrintWriter out = response.getWriter();
            // When "filters" is present, the client is redirected to SignIn with its filters and
            // area. Otherwise the sign-out page is written as the body.
            if (request.getNonMultiPartParameter("filters") != null) //if this is request is for a screen in a share ...
            {
                response.sendRedirect(SIGN_IN + ".screen?filters=" + URLEncoder.encode(request.getNonMultiPartParameter("filters"), "UTF-8") + "&area=" + URLEncoder.encode(String.valueOf(request.getNonMultiPartParameter("area")), "UTF-8"));
            }
            else
            {
                out.println(exception);
            }
        }
        
        /**
         * This will create the HTML response that signs the user out. NOTE: In the JS in the resulting HTML, the character "&" has to be escaped as "&amp;".
         */
        private String signOut(final String session)
        {
            // The page calls doSignOut with one of the SESSION_* values and the current URL hash
            // without its '#', e.g. "#dashboard" -> "dashboard". Per the note above, any "&"
            // inside the script must be written as "&amp;".
            return "<html><head><script src='lib/jquery/jquery-3.4.1.min.js'></script><script src='scripts/api.js'></script><script src='scripts/common.js'></script><script>doSignOut({ session: '" + session + "', goToHash: window.location.hash.replace('#','') });</script></head></html>";
        }

}

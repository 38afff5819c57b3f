package com.dranotix.manager.webclient;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.util.ValidationUtilities;
import com.dranotix.commoncore.webclient.util.AdvancedHttpServletRequest;
import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.commoncore.webclient.util.LimitedHttpServletRequest;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.security.AllowType;
import com.dranotix.manager.core.security.CookieNotFoundException;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.core.security.TimeoutException;
import com.dranotix.persistence1.exceptions.ObjectNotFoundSQLException;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.RoleInfo;
import com.pelsavio.ds.platform.objects.UserInfo;
import com.pelsavio.ds.platform.objects.mt.DSMLog;
import com.pelsavio.ds.platform.objects.mt.TenantInfo;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.profiling.ProfiledCode;
import com.pelsavio.ds.profiling.ProfilingService;

import java.io.IOException;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Servlet class for handling RPC's (Remote Procedure Calls). The requested model is instantiated,
 * initialized and asked to process the request; its output is enclosed in RPC tags.
 */
public class RPCServlet extends CommonServlet {

	/**
	 * Codes at or above TERMINAL_MIN are treated as unrecoverable; this one works out to 101 and
	 * is set only when a model exception's direct cause is ObjectNotFoundSQLException.
	 */
	public static final int GENERAL_MODEL_EXCEPTION = 1;
	public static final int TERMINAL_MIN = 100; // anything equal or above is an unknown, unrecoverable error
	public static final int OBJECT_NOT_FOUND_MODEL_EXCEPTION = TERMINAL_MIN + 1;

	public static final int BUILTIN_SESSION_NOT_FOUND = 1001;
	public static final int BUILTIN_SESSION_TIMED_OUT = 1002;
	public static final int BUILTIN_SECURITY = 1003;

	public static final int BUILTIN_INVALID_REQUEST_NAME = 1004;
	public static final int BUILTIN_INVALID_REQUEST_MODEL = 2001;
	/** Unique Serial ID */
	private static final long serialVersionUID = 1L;
	/** Local Log instance for this class. */
	protected static final Log log = LogFactory.getLog(RPCServlet.class);

	/** Map of RPC names to the namespace whose package supplies their model. */
	public static ConcurrentMap<String, Namespace> overrideRPCModels = new ConcurrentHashMap<String, Namespace>();

	/**
	 * Ensures that the current HTTP Request is authenticated and conforms to the security requirements for this servlet.
	 */
	@Override
	public UserContext authenticate(final LimitedHttpServletRequest pRequest, final HttpServletResponse pResponse) throws AuthenticationException,
			IOException {
		// Set before authentication so the error bodies written below also go out as UTF-8 XML.
		pResponse.setContentType("application/xml; charset=UTF-8");
		pResponse.setCharacterEncoding("UTF-8");

		UserContext lUserContext = null;

		try {
			lUserContext = Security.getUserContext(pRequest, pResponse, false, AllowType.GUI_ONLY);
		} catch (final CookieNotFoundException e) {
			if (log.isDebugEnabled()) {
				log.debug("Session cookie not found, unable to serve request.");
			}
			// The RPC name has not been parsed yet, so these errors carry an empty request
			// attribute; each writes a body and then rethrows.
			pResponse.getWriter().print(
					"<RPC request=\"\"><RPCError errorCode=\"" + BUILTIN_SESSION_NOT_FOUND + "\" errorMessage=\"Session cookie not found\" /></RPC>");
			throw new AuthenticationException(e);
		} catch (final TimeoutException e) {
			if (log.isDebugEnabled()) {
				log.debug("Session timedout, unable to serve request.");
			}
			pResponse.getWriter().print(
					"<RPC request=\"\"><RPCError errorCode=\"" + BUILTIN_SESSION_TIMED_OUT + "\" errorMessage=\"Session timed out\" /></RPC>");
			throw new AuthenticationException(e);
		} catch (final Exception e) {
			if (log.isDebugEnabled()) {
				log.debug("Session security exception, unable to serve request.");
			}
			pResponse.getWriter()
					.print("<RPC request=\"\"><RPCError errorCode=\"" + BUILTIN_SECURITY + "\" errorMessage=\"Security exception\" /></RPC>");
			throw new AuthenticationException(e);
		}

		return lUserContext;
	}

	/**
	 * Processes the HTTP Request by loading the requested RPC and giving it the resources it needs to complete its role.
	 */
	public void processRequest(final AdvancedHttpServletRequest pRequest, final HttpServletResponse pResponse, UserContext pUserContext)
			throws IOException, ServletException {
		// Cheat and just extract the RPC name from the URL instead of passing in a cmd arg.
		final String lURI = pRequest.getRequestURI();
		// Takes the text between the last "/" and the last "."; "/x/Foo.rpc" gives "Foo". A URI
		// with no "." after its last "/" makes substring throw.
		String lRPCName = lURI.substring(lURI.lastIndexOf("/") + 1, lURI.lastIndexOf("."));
		Namespace lNamespace = CoreNamespace.CNS;
		// Check to see if the current RPC's prefix indicates the RPC belongs to another bundle.
		if (lRPCName.contains("--")) {
			// "ns--Name" selects namespace "ns" and RPC "Name"; for "a--b--c" only "b" is used as
			// the name.
			final String[] lRPCAndNS = lRPCName.split("--", -1);
			lNamespace = Namespace.getNamespace(lRPCAndNS[0]);
			lRPCName = lRPCAndNS[1];
		}

		// this is just to eliminate some potential NPE's.
		ResourceManager lLocalRM = null;
		ResourceManager lCoreRM = null;
		if (pUserContext != null) {
			lCoreRM = ManagerGlobals.getCoreRM(pUserContext);
			// A core namespace shares the core resource manager rather than loading a second
			// bundle.
			if (!lNamespace.isCore()) {
				lLocalRM = ResourceManager.getInstance(pUserContext.getLocale(), lNamespace.getResourceBundleKey());
			} else {
				lLocalRM = lCoreRM;
			}
		} else {
			lCoreRM = ManagerGlobals.getCoreSystemDefaultRM();
			if (!lNamespace.isCore()) {
				lLocalRM = ResourceManager.getInstance(ManagerGlobals.getSystemDefaultLocale(), lNamespace.getResourceBundleKey());
			} else {
				lLocalRM = lCoreRM;
			}
			// No user context was supplied, so fall back to a default system context.
			pUserContext = new UserContext(TenantInfo.getT0(), RoleInfo.NO_ROLE, UserInfo.NO_USER, ManagerGlobals.getSystemDefaultLocale(), "",
					"", null, TimeZone.getDefault(), 24);
			DSMLog.setLogContext(pUserContext);
		}

		try {

			// Limiting the name to letters and digits keeps the class name built below inside the
			// namespace package, since no "." can reach another one. It also lets the name go
			// unescaped into the request attributes.
			if (!ValidationUtilities.isAlphaNumeric(lRPCName)) {
				pResponse.getWriter().print(
						"<RPC request=\"\"><RPCError errorCode=\"" + BUILTIN_INVALID_REQUEST_NAME + "\" errorMessage=\"Invalid RPC name in URL.\" /></RPC>");
				return;
			}

			RPCBean lModel = null;
			try {
				// See if we have an override model and use that instead.
				Namespace lPackageNamespace = lNamespace;
				// An override changes only the package the class is loaded from; init still
				// receives the namespace taken from the URL.
				if (overrideRPCModels.containsKey(lRPCName)) {
					lPackageNamespace = overrideRPCModels.get(lRPCName);
				}

				// Instantiate the model
				lModel = (RPCBean) Class.forName(lPackageNamespace.getRPCsPackage() + "." + lRPCName + "Bean").newInstance();
			} catch (final Throwable e) {
				// Catching Throwable sends a missing class, a class that is not an RPCBean, or a
				// failed constructor all to error 2001.
				log.error("Unable to instance the model: ", e);
				pResponse.getWriter().print(
						"<RPC request=\"" + lRPCName + "\"><RPCError errorCode=\"" + BUILTIN_INVALID_REQUEST_MODEL + "\" errorMessage=\"Unable to find class\" /></RPC>");
				return;
			}

			// Opened before the model runs so everything it writes, and any RPCError below, ends
			// up inside the RPC element.
			pResponse.getWriter().print("<RPC request=\"" + lRPCName + "\">");

			try {
				final ProfilingService lService = ProfilingService.getService(pUserContext.getTenantInfo(), ProfilingService.ServiceName.RPC);
				final ProfiledCode.ProfiledCodeRequest lRequest = new ScreenServlet.ServletSamplingRequest(lRPCName);
				lService.requestStarting(lRequest);
				try {
					// init the model
					lModel.init(lNamespace, pRequest, pResponse, getServletContext(), lLocalRM, lCoreRM, pUserContext);

					// request for processing/responding (only output what the model writes to the response and enclose in RPC tags)
					lModel.processRequest();
				} finally {
					// In a finally block so the profiling sample is closed even when the model
					// throws.
					lService.requestFinished(lRequest);
				}
			} catch (final ModelException | AuthenticationException rpce) {
				int lErrorCode = GENERAL_MODEL_EXCEPTION;
				String lErrorMessage = rpce.getMessage();

				if (lErrorMessage == null) {
					lErrorMessage = "";
				}
				// escape the message so it cannot break out of the XML attribute
				lErrorMessage = lErrorMessage.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");

				// Only the immediate cause is checked, so a not-found exception wrapped more
				// deeply still gets code 1.
				if (rpce.getCause() != null) {
					if (rpce.getCause() instanceof ObjectNotFoundSQLException) {
						lErrorCode = OBJECT_NOT_FOUND_MODEL_EXCEPTION;
					}
				}

				log.error("RPC exception (code: " + lErrorCode + "): ", rpce);

				pResponse.getWriter().print("<RPCError errorCode=\"" + lErrorCode + "\" errorMessage=\"" + lErrorMessage + "\" />");
			}

			pResponse.getWriter().print("</RPC>");

			// clean up
			lModel = null;
			lLocalRM = null;
			lCoreRM = null;
		} finally {
			// Runs on the early returns above as well.
			pUserContext.warnIfOpenConnections();
		}

		// clean up on aisle 5
		pUserContext = null;
	}

	/**
	 * @return <code>true</code> if this servlet is served in response to a user-driven HTTP request
	 */
	public boolean userDriven() {
		return false;
	}

}

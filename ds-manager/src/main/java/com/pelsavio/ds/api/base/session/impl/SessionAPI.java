/*
 * Implements the sessions resource on top of the core Security layer. `createSession` and the
 * private `login` authenticate credentials and turn the resulting core session into an API
 * Session. `describeSession` reads the caller's session, and `endSession` ends it. `login` is
 * where authentication failures are logged and mapped to NotAuthorizedException, each with its own
 * message key. `createSession` sets the session ID as the sID cookie and `endSession` expires it.
 * Both `describeSession` and `endSession` read the caller's UserContext from the same request
 * attribute key, so it must already be set when they run.
 */
package com.pelsavio.ds.api.base.session.impl;

import com.dranotix.commoncore.util.StringUtilities;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.ClientSession;
import com.dranotix.manager.core.security.AccessType;
import com.dranotix.manager.core.security.AccessTypeException;
import com.dranotix.manager.core.security.CookieNotFoundException;
import com.dranotix.manager.core.security.ISessionInformation;
import com.dranotix.manager.core.security.MaxSessionsException;
import com.dranotix.manager.core.security.PasswordExpiredException;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.core.security.TimeoutException;
import com.pelsavio.ds.api.API;
import com.pelsavio.ds.api.APIPlugin;
import com.pelsavio.ds.api.base.session.contract.ISessionAPI;
import com.pelsavio.ds.api.base.session.objects.DSCredentials;
import com.pelsavio.ds.api.base.session.objects.Session;
import com.pelsavio.ds.api.exceptions.BadRequestException;
import com.pelsavio.ds.api.exceptions.NotAuthorizedException;
import com.pelsavio.ds.api.exceptions.NotFoundException;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.RoleInfo;
import com.pelsavio.ds.platform.objects.UserInfo;
import com.pelsavio.ds.platform.objects.mt.DSMLog;
import com.pelsavio.ds.platform.objects.mt.TenantInfo;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.utils.io.SanitizeStringUtils;

import java.sql.SQLException;
import java.util.TimeZone;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

public class SessionAPI extends API<Integer> implements ISessionAPI {

	public SessionAPI() {
		// Binds the API base class to the ClientSession schema table.
		super(ClientSession.getSchemaTableStatic());
	}

	/**
	 * Authenticates a user and returns session info.
	 * 
	 * @throws java.lang.Exception if an exception in session creation.
	 * @throws com.pelsavio.ds.api.exceptions.NotAuthorizedException if the credentials are wrong.
	 * @see com.dranotix.manager.core.security.Security
	 */
	private Session login(DSCredentials credentials, Session.AccessType accessType) throws Exception {
		// This repeats the null check in `createSession`, so `login` does not rely on its caller
		// for this precondition. Without it, the tenant name lookup below would throw
		// NullPointerException.
		if (credentials == null) {
			throw new BadRequestException();
		}

		// `tenantNameForLog` only feeds the log lines, and authentication below still receives the
		// raw tenant name. A null or blank tenant is logged as Primary, and a name containing @ is
		// sanitized first.
		String tenantNameForLog = credentials.getTenantName();
		if (StringUtils.isBlank(tenantNameForLog)) {
			tenantNameForLog = "Primary";
		}
		if (tenantNameForLog.contains("@")) {
			tenantNameForLog = SanitizeStringUtils.sanitizeEmailAddressForLog(tenantNameForLog);
		}

		//Create a new UserContext for log purpose on login
		UserContext userContext = new UserContext(TenantInfo.getT0(), RoleInfo.NO_ROLE, UserInfo.NO_USER, ManagerGlobals.getSystemDefaultLocale(), StringUtils.EMPTY, StringUtils.EMPTY, null, TimeZone.getDefault(), 24);
		//Set UserContext to log for current thread which will be used in all log methods for current thread
		DSMLog.setLogContext(userContext);

		// The session is created inside `Security.authenticate`, so `getSession` runs afterwards
		// with the returned context, and that context's SID becomes the API session ID.
		// `AccessType.valueOf(accessType.name())` maps the API enum to the core enum by constant
		// name. If no core constant has that name, valueOf throws IllegalArgumentException, which
		// the final catch turns into the otherException key.
		try {
			//authenticate the user and create a session
			userContext = Security.authenticate(credentials.getTenantName(),
					credentials.getUserName(), credentials.getPassword(),
					AccessType.valueOf(accessType.name()),credentials.getMfaCode());

			//get session info since session should have been created by this point
			return convert(Security.getSession(userContext), userContext.getSID());

		} catch(SecurityException e) {
			// Each catch logs the user and the log-safe tenant, then rethrows
			// NotAuthorizedException with a key specific to the failure. The caught exception goes
			// into the message arguments, not the log line. The Exception clause must stay last so
			// these specific types keep their own keys.
			log.warn("SecurityException happened when authenticating user ["+credentials.getUserName()+"] on tenant ["+tenantNameForLog+"].");
			throw new NotAuthorizedException(new Resource(APIPlugin.NAMESPACE, "error.authorization.user.securityException", new Object[]{credentials.getUserName(), e}));
		} catch(AccessTypeException e) {
			log.warn("AccessTypeException happened when authenticating user ["+credentials.getUserName()+"] on tenant ["+tenantNameForLog+"].");
			throw new NotAuthorizedException(new Resource(APIPlugin.NAMESPACE, "error.authorization.user.accessTypeException", new Object[]{credentials.getUserName(), e}));
		} catch(MaxSessionsException e) {
			log.warn("MaxSessionsException happened when authenticating user ["+credentials.getUserName()+"] on tenant ["+tenantNameForLog+"].");
			throw new NotAuthorizedException(new Resource(APIPlugin.NAMESPACE, "error.authorization.user.maxSessionsException", new Object[]{credentials.getUserName(), e}));
		} catch(CookieNotFoundException e) {
			log.warn("CookieNotFoundException happened when authenticating user ["+credentials.getUserName()+"] on tenant ["+tenantNameForLog+"].");
			throw new NotAuthorizedException(new Resource(APIPlugin.NAMESPACE, "error.authorization.user.cookieNotFoundException", new Object[]{credentials.getUserName(), e}));
		} catch(PasswordExpiredException e) {
			log.warn("PasswordExpiredException happened when authenticating user ["+credentials.getUserName()+"] on tenant ["+tenantNameForLog+"].");
			throw new NotAuthorizedException(new Resource(APIPlugin.NAMESPACE, "error.authorization.user.passwordExpiredException", new Object[]{credentials.getUserName(), e}));
		} catch (TimeoutException e) {
			log.warn("Session timed out when authenticating user ["+credentials.getUserName()+"] on tenant ["+tenantNameForLog+"].");
			throw new NotAuthorizedException(new Resource(APIPlugin.NAMESPACE, "error.authorization.user.timeoutException", new Object[]{credentials.getUserName(), e}));
		} catch (SQLException e) {
			// Database errors are logged at error level, unlike the warn-level authentication
			// failures above, but the caller still receives NotAuthorizedException.
			log.error("SQLException happened when authenticating user ["+credentials.getUserName()+"] on tenant ["+tenantNameForLog+"].");
			throw new NotAuthorizedException(new Resource(APIPlugin.NAMESPACE, "error.authorization.user.sqlException", new Object[]{credentials.getUserName(), e}));
		} catch (Exception e) {
			log.error("Exception happened when authenticating user ["+credentials.getUserName()+"] on tenant ["+tenantNameForLog+"].");
			throw new NotAuthorizedException(new Resource(APIPlugin.NAMESPACE, "error.authorization.user.otherException", new Object[]{credentials.getUserName(), e}));
		}
	}

	/**
	 * Creates session and adds to a Set-Cookie Response header to use in subsequent calls.
	 * 
	 * @throws java.lang.Exception if an exception in session creation.
	 */
	@Override
	public Session createSession(HttpServletRequest request, HttpServletResponse response, DSCredentials credentials) throws Exception {
		// Rejected here because the sanitizing line below dereferences credentials before `login`
		// gets its own null check.
		if (credentials == null) {
			throw new BadRequestException();
		}
		// User input from request param should be sanitized before being used for log message, to prevent Anti-Log Forging attack.
		credentials.setUserName(StringUtilities.sanitizeUserInputForLog(credentials.getUserName()));
		// `credentials` now holds the sanitized user name, so `login` authenticates and logs with
		// that value. WEB_SERVICE is the only access type this endpoint requests.
		Session session = login(credentials, Session.AccessType.WEB_SERVICE);
		//create the cookie.
		Cookie cookie = new Cookie("sID", session.getSessionID());
		// Path / makes the client send sID with every request to this host, and HttpOnly keeps it
		// away from page scripts.
		cookie.setPath("/");
		cookie.setHttpOnly(true);

		// Secure is set only when the manager requires secure connections and this request itself
		// arrived over a secure channel. Otherwise the flag stays off, so a cookie issued over
		// plain HTTP can still be returned.
		if (ManagerGlobals.isRequireSecure() && request.isSecure()) {
			cookie.setSecure(true);
		}
		response.addCookie(cookie);
		return session;
	}

	/**
	 * Ends the client session.
	 * 
	 * @see com.dranotix.manager.core.security.Security
	 */
	@Override
	public void endSession(HttpServletRequest request, HttpServletResponse response) {
		UserContext uc = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
		// A null or empty SID means no session is tied to this request context, so there is
		// nothing to end and NotFoundException is thrown instead.
		if (!StringUtils.isEmpty(uc.getSID())) {
			// logout the user and invalidate the session
			// the given session ID will not be usable after this call
			Security.endClientSession(uc.getSID());
			// clear the cookie
			Cookie cookie = new Cookie("sID", null);
			// The clearing cookie repeats the name, path and flags of the one set in
			// `createSession` so the client matches and replaces it. A max age of 0 tells the
			// client to discard it at once.
			cookie.setPath("/");
			cookie.setHttpOnly(true);
			cookie.setMaxAge(0);
			if (ManagerGlobals.isRequireSecure() && request.isSecure()) {
				cookie.setSecure(true);
			}
			response.addCookie(cookie);
		} else {
			throw new NotFoundException(new Resource(APIPlugin.NAMESPACE, "error.cannotFindSID"));
		}

	}

	/**
	 * Describes session details of the current session.
	 */
	@Override
	public Session describeSession(HttpServletRequest request) {

		UserContext uc = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
		// Same SID precondition as `endSession`. The session is looked up from the whole context,
		// while the SID passed to `convert` only fills the sessionID field.
		if (!StringUtils.isEmpty(uc.getSID())) {
			return convert(Security.getSession(uc), uc.getSID());
		} else {
			throw new NotFoundException(new Resource(APIPlugin.NAMESPACE, "error.cannotFindSID"));
		}
	}

	/**
	 * Copies core session fields into an API Session. The access type string is mapped with
	 * valueOf, so it must equal a Session.AccessType constant name or IllegalArgumentException is
	 * thrown. Timestamps become epoch milliseconds; for example, an Instant one second after the
	 * epoch gives 1000.
	 */
	private Session convert(ISessionInformation coreSession, String sID) {
		return new Session().withAdministratorID(coreSession.getAdministratorID())
				.withAccessType(Session.AccessType.valueOf(coreSession.getAccessType()))
				.withCreated(new Long(coreSession.getCreateDate().toEpochMilli()))
				.withLastActivity(new Long(coreSession.getLastActivity().toEpochMilli()))
				.withRequestID(coreSession.getRID())
				.withSessionID(sID);
	}
}

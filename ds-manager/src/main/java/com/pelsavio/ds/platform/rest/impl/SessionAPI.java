/*
 * Implements session endpoints: describing the caller's session, ending a session by ID, and
 * exchanging a SAML assertion for a new web-service session. describeSession authenticates through
 * AuthorizedAPI, then converts the session information into a Session object. That object includes
 * the rights of the administrator's role, read over a short-lived connection. assumeRoleWithSAML
 * validates the request, asks SAMLResponse for a user context and returns its session ID, counting
 * each outcome in Stats.
 */
package com.pelsavio.ds.platform.rest.impl;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.db.AdministratorRole;
import com.dranotix.manager.core.db.AdministratorRolePeer;
import com.dranotix.manager.core.db.Right;
import com.dranotix.manager.core.security.AccessType;
import com.dranotix.manager.core.security.IAdministratorInformation;
import com.dranotix.manager.core.security.ISessionInformation;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.core.util.SAMLIdentity;
import com.dranotix.manager.core.util.SAMLResponse;
import com.pelsavio.ds.Stats;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.rest.api.ISessionAPI;
import com.pelsavio.ds.platform.rest.object.administrators.Administrator;
import com.pelsavio.ds.platform.rest.object.sessions.AssumeRoleWithSAMLRequest;
import com.pelsavio.ds.platform.rest.object.sessions.AssumeRoleWithSAMLResponse;
import com.pelsavio.ds.platform.rest.object.sessions.DescribeSessionResponse;
import com.pelsavio.ds.platform.rest.object.sessions.Session;

import java.sql.SQLException;
import java.time.Instant;
import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.NotFoundException;

public class SessionAPI extends AuthorizedAPI implements ISessionAPI {

	@Override
	public DescribeSessionResponse describeSession(String sessionID) throws SecurityException, SQLException {
		UserContext context = authenticate(sessionID);

		ISessionInformation sessionInfo = Security.getSession(context);
		// A missing session maps to NotFoundException, which JAX-RS reports as HTTP 404.
		if (sessionInfo == null) {
			throw new NotFoundException();
		}

		return new DescribeSessionResponse().withSession(this.convert(sessionInfo, context));
	}
	
	@Override
	public void endSession(String sessionID) {
		Security.endClientSession(sessionID);
	}
	
    @Override
    public AssumeRoleWithSAMLResponse assumeRoleWithSAML(AssumeRoleWithSAMLRequest request) throws Exception {
 
    	try {
    			// Counters: attempted is increased on every call, succeeded on return, failed for
    			// validation problems (including the provider and role checks below), and error
    			// for any other exception.
    			Stats.get().samlAPISignInAttempted.incrementAndGet();
    		
    			// Built before the provider and role checks, so any exception its constructor
    			// throws takes precedence over them.
    			SAMLResponse samlResponse = new SAMLResponse(request.getSAML(), Tenants.getT0SystemContext());
    			if ((request.getIdentityProvider() == null) || (request.getIdentityProvider().contains(","))) {
    				throw new ValidationException(new Resource(CoreNamespace.CNS, "error.assumeRoleWithSAML.invalidIdentityProviderRequested"));
    			}
    			if ((request.getRole() == null) || (request.getRole().contains(","))) {
    				throw new ValidationException(new Resource(CoreNamespace.CNS, "error.assumeRoleWithSAML.invalidRoleRequested"));
    			}
    			SAMLIdentity identity = new SAMLIdentity();
    			// Provider and role are joined into one attribute value, so idp1 and Admin give
    			// "idp1,Admin". A comma inside either part would make the split point ambiguous,
    			// which is why such values are rejected above.
    			identity.setAttributeValue(request.getIdentityProvider()+","+request.getRole());
    			// The session is opened for AccessType.WEB_SERVICE, and its SID becomes the
    			// response's session ID.
    			UserContext userContext = samlResponse.getUserContext(identity, null, AccessType.WEB_SERVICE);
    			Stats.get().samlAPISignInSucceeded.incrementAndGet();
    			return new AssumeRoleWithSAMLResponse().withSessionID(userContext.getSID());
        		
    	} catch (SAMLResponse.SAMLResponseValidationException e) {
    		
    		Stats.get().samlAPISignInFailed.incrementAndGet();

    		// Prefers the detailed message resource and falls back to the overall one when no
    		// detail is set.
    		Resource r = e.getDetailResource();
    		if (r == null) { r = e.getOverallResource();}
			throw new ValidationException(r);

		} catch (ValidationException e) {
    		
    		Stats.get().samlAPISignInFailed.incrementAndGet();
			throw e;

    	} catch (Exception e) {

    		Stats.get().samlAPISignInError.incrementAndGet();
			throw e;
		}
 	}

	/**
	 * Copies administrator fields and the creation time from the session; the locale becomes a BCP
	 * 47 language tag and the time zone becomes its ID.
	 */
	private Session convert(ISessionInformation sessionInfo, UserContext context) throws SQLException {
		IAdministratorInformation adminInfo = sessionInfo.getAdministratorInformation();
		Session session = new Session()
				.withAdministrator(
						new Administrator()
								.withID(adminInfo.getAdministratorID())
								.withUsername(adminInfo.getUsername())
								.withRoleID(adminInfo.getAdministratorRoleID())
								.withLocale(adminInfo.getLocale().toLanguageTag())
								.withTimeZone(adminInfo.getTimeZone().getID())
								.withTimeFormat(Administrator.TimeFormat.forValue(adminInfo.getTimeFormat()))
								.withMfaType(Administrator.MFAType.forValue(sessionInfo.getMfaType().getValue()))
				)
				.withCreated(this.convert(sessionInfo.getCreateDate()));
		
		// Get the rights
		try(TNConnection connection = context.beginConnection()) {
			// Rights come from the administrator's role, fetched over a connection that
			// try-with-resources closes afterwards; each right is reduced to its unique key.
			AdministratorRole role = AdministratorRolePeer.retrieveByPK(adminInfo.getAdministratorRoleID(), connection);
			List<Right> rights = role.getRights(connection);
			session.setRights(rights.stream().map(r -> r.getUniqueKey()).collect(Collectors.toList()));
		}

		return session;
	}

	private Long convert(Instant instant) {
		// Returns epoch milliseconds, so an instant one second after the epoch gives 1000; a null
		// instant stays null.
		return instant == null ? null : instant.toEpochMilli();
	}
}

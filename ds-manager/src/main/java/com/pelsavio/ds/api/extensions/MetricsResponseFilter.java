package com.pelsavio.ds.api.extensions;

import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.db.APIEvent;
import com.dranotix.manager.core.db.ClientSession;
import com.dranotix.manager.core.util.APIMetrics;
import com.pelsavio.ds.platform.objects.mt.UserContext;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriInfo;
import javax.ws.rs.ext.Provider;

/**
 * The {@link ContainerResponseFilter} publishes API metrics for a request
 * once its response has been produced.
 * @see MetricsRequestFilter
 */

@Provider
public class MetricsResponseFilter implements ContainerResponseFilter {

	@Context
	private HttpServletRequest httpRequest;

	/**
	 * All work is inside a try, so a metrics failure never alters the response. Failures become an
	 * asynchronous warning.
	 */
	@Override
	public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext){
		try{
			UriInfo uriInfo = requestContext.getUriInfo();
			if (BaseMetricsFilter.checkIfMetricsRequired(uriInfo.getPath()) == false) {
				return;
			}

			MultivaluedMap<String, String> parameterMap = uriInfo.getQueryParameters();

			/*
			 * Process for Authorization Type and TenantGUID
			 * Check if the API secret key exists in the header
			 *  	**the api secret key is provided as-is as the header value**
			 *  If it does, figure out if its a microservices apikey session, microservices tenant session or a regular apikey session
			 *  Set its AuthorizationType appropriately and its tenantGUID
			 *  If it does not, check for a session ID in the cookies, then in the query parameters
			 *  If none is found, AuthorizationType = UNKNOWN, TenantGUID = ""
			 *  If one is found, AuthorizationType = SID, TenantGUID = tenantGUID of the session
			 */
			APIEvent.AuthorizationType authorizationType = APIEvent.AuthorizationType.UNKNOWN;
			// UNKNOWN and "" remain when there is neither a key header nor an sID.
			// isMicroserviceTenant stays null outside the two microservice branches.
			String tenantGUID = "";
			Boolean isMicroserviceTenant = null;
			MultivaluedMap<String, String> headers = requestContext.getHeaders();

			// Get the context from the requests
			UserContext userContext = (UserContext) requestContext.getProperty("com.pelsavio.ds.api.UserContext");

			if (headers.containsKey("api-secret-key")) {

				// The microservice key is checked before the microservice tenant. The gateway key
				// case records no tenant GUID.
				if (userContext != null && userContext.isMicroserviceAPIKey()) {
					// Microservices Gateway APIKEY
					authorizationType = APIEvent.AuthorizationType.MICROSERVICES_APIKEY;
					isMicroserviceTenant = false;

				} else if (userContext != null && userContext.isMicroserviceTenant()) {
					// Microservices Tenant APIKEY
					authorizationType = APIEvent.AuthorizationType.MICROSERVICES_APIKEY;
					tenantGUID = userContext.getTenantInfo().getTenantGUID();
					isMicroserviceTenant = true;

				} else {
					// Regular APIKEY
					authorizationType = APIEvent.AuthorizationType.APIKEY;
					String apikey = headers.getFirst("api-secret-key");
					// "abc:def:ghi" has three parts and yields "abc". Two or four parts, or an
					// empty first part, yield "".
					String apiKeySplit[] = apikey.split(":"); // Three colon-separated parts, the first is the tenantGUID
					tenantGUID = (apiKeySplit.length == 3 && !apiKeySplit[0].isEmpty()) ? apiKeySplit[0] : "";
				}
			} else { // No api secret key header
				String retrievedSID = null;

				Map<String,Cookie> cookieMap = requestContext.getCookies();
				// The cookie takes precedence over the query parameter.
				Cookie cookie = cookieMap.get("sID");
				if (cookie != null) {
					retrievedSID = cookie.getValue();
				} else {
					// See if we can't get a sID from parameterMap
					retrievedSID = parameterMap.getFirst("sID");
				}
				if (retrievedSID != null) {
					authorizationType = APIEvent.AuthorizationType.SID;
					// If the lookup returns null, the tenant GUID stays "" while the type is still
					// SID.
					String rTenantGUID = ClientSession.getTenantGUIDFromSID(retrievedSID);
					if (rTenantGUID != null) {
						tenantGUID = rTenantGUID;
					}
				}
			}

			long processingDurationMS = 0;
			// A missing start time gives a duration of 0.
			final Long requestTimeProperty = (Long) requestContext.getProperty("ds.api.metrics.start.time");
			if (requestTimeProperty != null) {
				processingDurationMS = System.currentTimeMillis() - requestTimeProperty;
			}

			// Retrieve number of items returned and DB items pulled from httpRequest properties
			Integer responseItemCount = (Integer) httpRequest.getAttribute("com.pelsavio.ds.api.ResponseItemCount");
			Integer databaseItemsPulled = (Integer) httpRequest.getAttribute("com.pelsavio.ds.api.DATABASE_ITEMS_PULLED");
			// Example: 50 pulled and 40 returned gives true. The value is null when either
			// attribute is absent.
			Boolean didAPIIgnoreItems = (databaseItemsPulled != null && responseItemCount != null) ? !databaseItemsPulled.equals(responseItemCount)
					: null;
			APIMetrics.publish(APIEvent.ApiType.REST.getValue(),
					requestContext.getMethod(),
					tenantGUID,
					uriInfo.getRequestUri().getPath(),
					processingDurationMS,
					responseContext.getStatus(),
					authorizationType,
					headers.getFirst("user-agent"),
					(String) httpRequest.getAttribute("com.pelsavio.ds.api.ExpandParameter"),
					responseItemCount,
					didAPIIgnoreItems,
					APIMetrics.getRequestPort(httpRequest),
					APIMetrics.isMicroservicePort(httpRequest),
					isMicroserviceTenant);
		}catch (Exception ex){
			// If getting the T0 system context fails, that failure is dropped, so this filter
			// never throws.
			try {
				APILogThread.warn("Could not publish api event. " + ex.getMessage(), null , Tenants.getT0SystemContext());
			}
			catch(Exception e){
				//Ignore processing exceptions from getting T0 system context
			}
		}
	}
}

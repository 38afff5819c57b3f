/*
 * Resolves an agent's identity request to a host record and returns that host's ID and
 * certificate. The request is validated first. Its hostInfo text is then parsed into a map with
 * lower-cased keys, and its activation parameters lose their x-dsa-userdata- prefix. When a system
 * setting allows it, a hostname override is picked from either map. These pieces form a
 * ComputerIdentityRequest, which ComputerIdentityRouter resolves under the tenant's system
 * context. If the lookup fails, the error is logged, published as a failure telemetry event with
 * its duration, and rethrown.
 */
package com.pelsavio.ds.api.base.computeridentity.impl;

import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.pelsavio.ds.api.API;
import com.pelsavio.ds.api.base.computeridentity.contract.IComputerIdentityAPI;
import com.pelsavio.ds.api.base.computeridentity.objects.IdentityRequest;
import com.pelsavio.ds.api.base.computeridentity.objects.IdentityResponse;
import com.pelsavio.ds.api.exceptions.BadRequestException;
import com.pelsavio.ds.comms.ComputerIdentityRequest;
import com.pelsavio.ds.comms.ComputerIdentityRouter;
import com.pelsavio.ds.dstelemetry.DSTelemetry;
import com.pelsavio.ds.dstelemetry.telemetryevents.TelemetryEvent;
import com.pelsavio.ds.platform.objects.NonLocalizableResource;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.SystemContext;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.utils.log.MDC;
import com.pelsavio.manager.core.telemetry.ComputerIdentityVerifiedTelemetryEvent;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ComputerIdentityAPI extends API<Integer> implements IComputerIdentityAPI {
	static final Log log = LogFactory.getLog(ComputerIdentityAPI.class);

	public ComputerIdentityAPI() {
		super(null);
	}

	@Override
	public IdentityResponse retrieveComputerIdentity(HttpServletRequest request, IdentityRequest identityRequest) throws Exception {
		// Validation runs before anything else reads the request. Later steps can therefore rely
		// on a non-empty agentID, correlationID and hostInfo, and on non-null socket info,
		// bootstrap flag and activation parameters.
		validate(identityRequest);
		// Tags later log lines with the correlation ID under the CCID key; validation has already
		// guaranteed that the ID is non-empty.
		MDC.put("CCID", identityRequest.getCorrelationID());

		UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
		Host host = null;

		if (log.isDebugEnabled()) {
			log.debug("Received computer identity API request: " + identityRequest.toString());
		}

		long requestStartTime = System.nanoTime();
		Map<String, String> hostInfoMap = getHostInfoMap(identityRequest);
		Map<String, String> userHeaders = transformHeaders(identityRequest.getActivationParameters());
		// A null result means no override applies, and the hostname then comes from the agent's
		// InetAddress.
		String overriddenHostName = overrideHostname(userHeaders, hostInfoMap, context);

		try {
			ComputerIdentityRequest convertedRequest = new ComputerIdentityRequest(identityRequest.getTenantSecret(), identityRequest.getAgentGUID(),
					identityRequest.getAgentID(), identityRequest.getCorrelationID(), identityRequest.getIsBootstrapAgent(),
					overriddenHostName != null ? overriddenHostName : identityRequest.getAgentSocketInfo().getAgentIPAddress().getHostName(),
					identityRequest.getAgentSocketInfo().getAgentIPAddress().getHostAddress(), hostInfoMap, userHeaders);

			// The host lookup runs under the system context of the caller's tenant, not under the
			// user context itself.
			final SystemContext systemContext = Tenants.getTenantSystemContext(context.getTenantInfo());
			host = ComputerIdentityRouter.findHost(convertedRequest, systemContext);
		} catch (Exception ex) {
			log.error("There was an error finding a matching host during a /computers/identities API call", ex);
			// The duration is converted from nanoseconds to whole milliseconds by integer
			// division, so 2,500,000 ns is reported as 2 ms.
			TelemetryEvent.Builder telemetryEvent = new ComputerIdentityVerifiedTelemetryEvent.Builder().withDurationMs((System.nanoTime() - requestStartTime) / 1000000)
					.withStatus(ComputerIdentityVerifiedTelemetryEvent.Status.FAILURE).withErrorMessage(ex.getMessage())
					.withTenantGuid(context.getTenantInfo().getTenantGUID());

			DSTelemetry.getInstance().publishTelemetryEvent(telemetryEvent);
			// The original exception is rethrown after telemetry is published, so the caller sees
			// the same failure.
			throw ex;
		}

		return new IdentityResponse(host.getHostID(), host.getCertificate());
	}

	/**
	 * Splits hostInfo on newlines and keeps each line whose first colon is past position 0. For
	 * each kept line it stores the trimmed, lower-cased name and the trimmed remainder. For
	 * example, the lines "OS: Linux", "HostName : web1" and "noise" yield {os=Linux,
	 * hostname=web1}, and "a:b:c" maps a to "b:c". Any exception while parsing, or a result with
	 * no pairs, becomes a BadRequestException.
	 */
	private Map<String, String> getHostInfoMap(IdentityRequest identityRequest) throws BadRequestException {
		Map<String, String> hostInfoMap = new HashMap<>();

		try {
			for (String s : identityRequest.getHostInfo().split("\n")) {
				int index = s.indexOf(':');

				if (index > 0) {
					String name = s.substring(0, index).trim();
					String value = s.substring(index + 1).trim();
					// Lower-casing the names lets overrideHostname find hostname whatever case the
					// agent used; a repeated name keeps its last value.
					hostInfoMap.put(name.toLowerCase(), value);
				}
			}
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				log.debug("IdentityResponse contained incorrectly formatted hostInfo=" + identityRequest.getHostInfo());
			}

			throw new BadRequestException(new NonLocalizableResource("hostInfo is not in a valid format with one key:value pair per line"));
		}

		if (hostInfoMap.isEmpty()) {
			if (log.isDebugEnabled()) {
				log.debug("IdentityResponse contained no valid key:value pairs in hostInfo=" + identityRequest.getHostInfo());
			}

			throw new BadRequestException(new NonLocalizableResource("hostInfo contains no valid key:value pairs"));
		}

		return hostInfoMap;
	}

	/**
	 * Copies every header, dropping a leading x-dsa-userdata- prefix that is matched without
	 * regard to case. X-DSA-UserData-hostname becomes hostname, and the rest of the key keeps its
	 * case. If a prefixed key and an unprefixed key reduce to the same name, the HashMap's
	 * iteration order decides which value survives.
	 */
	private Map<String, String> transformHeaders(Map<String, String> headers) {
		Map<String, String> userHeaders = new HashMap<>();

		for (String key : headers.keySet()) {
			if (key.toLowerCase().startsWith("x-dsa-userdata-")) {
				userHeaders.put(key.substring("x-dsa-userdata-".length()), headers.get(key));
			} else {
				userHeaders.put(key, headers.get(key));
			}
		}

		return userHeaders;
	}

	private void validate(IdentityRequest identityRequest) throws BadRequestException {
		if (StringUtils.isEmpty(identityRequest.getAgentID())) {
			throw new BadRequestException(new NonLocalizableResource("agentID cannot be empty"));
		}

		if (StringUtils.isEmpty(identityRequest.getCorrelationID())) {
			throw new BadRequestException(new NonLocalizableResource("correlationID cannot be empty"));
		}

		if (StringUtils.isEmpty(identityRequest.getHostInfo())) {
			throw new BadRequestException(new NonLocalizableResource("hostInfo cannot be empty"));
		}

		if (identityRequest.getAgentSocketInfo() == null) {
			throw new BadRequestException(new NonLocalizableResource("agentSocketInfo must be provided"));
		}

		if (identityRequest.getIsBootstrapAgent() == null) {
			throw new BadRequestException(new NonLocalizableResource("isBootstrapInfo cannot be null"));
		}

		if (identityRequest.getActivationParameters() == null) {
			throw new BadRequestException(new NonLocalizableResource("activationParameters cannot be null"));
		}
	}

	/**
	 * Applies only when the agentInitiatedActivationAllowHostname setting is true for this
	 * context. In that case a hostname entry in the user headers wins over one in hostInfo. The
	 * header lookup is case-sensitive, so only a key that is exactly hostname after prefix removal
	 * counts.
	 */
	private String overrideHostname(Map<String, String> userHeaders, Map<String, String> hostInfo, ILimitedContext context) {
		if (Settings.loadSystemSettingAsBoolean(SystemSettingEditable.agentInitiatedActivationAllowHostname, context)) {
			if (userHeaders.get("hostname") != null) {
				return userHeaders.get("hostname");
			} else if (hostInfo.get("hostname") != null) {
				return hostInfo.get("hostname");
			}
		}

		return null;
	}

}

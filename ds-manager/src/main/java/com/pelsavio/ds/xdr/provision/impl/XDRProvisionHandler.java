/*
 * Runs the XDR provisioning lifecycle for a tenant against remote HTTP services: register,
 * describe, unregister and update, plus allow and disallow, which toggle availability through a
 * state machine. Each public operation creates a telemetry builder and starts a timer, then hands
 * the builder to a private worker that fills it step by step. The worker resolves the tenant
 * context, reads URLs, timeout and the stored client certificate from settings, sends one HTTP
 * call through ServicePlatformClient and parses the JSON reply. A successful registration writes
 * the returned credentials and URLs into tenant settings. Describe, unregister and update then
 * read those settings back to authenticate their own calls, so registration must succeed first.
 */
package com.pelsavio.ds.xdr.provision.impl;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.dranotix.persistence1.IContext;
import com.dranotix.persistence1.ITenantInfo;
import com.pelsavio.ds.dstelemetry.IDSTelemetry;
import com.pelsavio.ds.utils.featureflags.IFeatureFlagClient;
import com.pelsavio.ds.xdr.provision.api.IContextProvider;
import com.pelsavio.ds.xdr.provision.api.IProvisionHandler;
import com.pelsavio.ds.xdr.provision.api.IProvisionState;
import com.pelsavio.ds.xdr.provision.api.IProxyProvider;
import com.pelsavio.ds.xdr.provision.api.ISettingsProvider;
import com.pelsavio.ds.xdr.provision.api.ISettingsUpdater;
import com.pelsavio.ds.xdr.provision.exception.ExceptionType;
import com.pelsavio.ds.xdr.provision.exception.ProvisionBaseException;
import com.pelsavio.ds.xdr.provision.exception.XDRAvailabilityException;
import com.pelsavio.ds.xdr.provision.exception.XDRProvisionException;
import com.pelsavio.ds.xdr.provision.model.DescriptionResponse;
import com.pelsavio.ds.xdr.provision.model.ProvisionResponseDataObject;
import com.pelsavio.ds.xdr.provision.model.ProvisionResponseObject;
import com.pelsavio.ds.xdr.provision.model.ProxyConfiguration;
import com.pelsavio.ds.xdr.provision.model.RegisterRequestObject;
import com.pelsavio.ds.xdr.provision.model.RegisterResponse;
import com.pelsavio.ds.xdr.provision.model.UnregisterResponse;
import com.pelsavio.ds.xdr.provision.model.UpdateRequestObject;
import com.pelsavio.ds.xdr.provision.model.UpdateResponse;
import com.pelsavio.ds.xdr.provision.telemetry.DescriptionTelemetryEvent;
import com.pelsavio.ds.xdr.provision.telemetry.RegistrationTelemetryEvent;
import com.pelsavio.ds.xdr.provision.telemetry.UnregisterTelemetryEvent;
import com.pelsavio.ds.xdr.provision.telemetry.UpdateTelemetryEvent;
import com.pelsavio.ds.xdr.provision.telemetry.XDRAvailabilityTelemetryEvent;
import com.pelsavio.ds.xdr.provision.util.ClientCertParser;
import com.pelsavio.ds.xdr.provision.util.ServicePlatformClient;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.sql.SQLException;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The only fields are collaborators set once in the constructor. All per-call data, such as the
 * timer, request JSON and trace ID, lives in locals and in the telemetry builder that each public
 * method creates.
 */
public class XDRProvisionHandler implements IProvisionHandler {

    private static Logger log = LoggerFactory.getLogger(XDRProvisionHandler.class);

    private static Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    /**
     * Base URL for registration, used only when the registration URL override setting is null or
     * empty.
     */
    public static final String DEFAULT_REGISTRATION_URL = "https://api.registration.example/";
    /**
     * First token of the activation code string built by getCustomizedAC.
     */
    public static final String AC_PREFIX = "DS_V1";
    /**
     * Sixty seconds, used by getTimeoutMs whenever the override setting is missing, zero or
     * negative.
     */
    public static final Integer DEFAULT_TIMEOUT_MILLISECONDS = 60000;
    /**
     * Cap, in characters, on an unparsable response body copied into an exception message and body
     * field. A 5000-character body keeps only its first 2048.
     */
    public static final Integer MAX_RESPONSE_LOGGING_LENGTH = 2048;

    public static final String PRODUCT_ID_DS_ONPREM = "pds";
    public static final String PRODUCT_ID_DSAAS = "sds";

    //XDR Registration State
    @Deprecated
    public static final String REGISTRATION_STATE_NONE = "none";
    @Deprecated
    public static final String REGISTRATION_STATE_FAILED = "failed";
    @Deprecated
    public static final String REGISTRATION_STATE_PENDING = "pending";
    @Deprecated
    public static final String REGISTRATION_STATE_REGISTERED = "registered";

    /**
     * Setting keys are full dotted paths and must match the stored keys exactly, including their
     * spelling.
     */
    public static final String SETTINGS_REGISTRATION_PRODUCT_ID = "settings.configuration.TrendXDR.registrationProductId";
    public static final String SETTINGS_REGISTRATION_STATE = "settings.configuration.TrendXDR.registrationState";
    public static final String SETTINGS_REGISTRATION_URL_OVERRIDE = "settings.configuration.TrendXDR.registrationUrlOverride";
    /**
     * Read as an int with a default of 0, so an absent value falls back to
     * DEFAULT_TIMEOUT_MILLISECONDS.
     */
    public static final String SETTINGS_SERVICEPLATFORM_TIMEOUT_OVERRIDE = "settings.configuration.TrendXDR.servicePlatformTimeoutOvrride";
    /**
     * Holds the same key string as SETTINGS_API_URL. The apiUrl that saveXDRSettings stores is
     * therefore the base URL that getIdpUicUrl later reads for describe, unregister and update.
     */
    public static final String SETTINGS_IDP_UIC_URL = "settings.configuration.TrendXDR.idpApiUrl";
    @Deprecated
    public static final String SETTINGS_CLIENT_CERT = "settings.configuration.TrendXDR.clientCertificate";
    /**
     * Set to true as the final write of saveXDRSettings and to false as the final write of
     * clearXDRSettings.
     */
    public static final String SETTINGS_XDR_ENABLED = "settings.configuration.TrendXDR.enableTrendXDR";

    /**
     * The keys from here to SETTINGS_DATALAKE_API_URL are filled from the registration response
     * data and blanked to "" by clearXDRSettings.
     */
    public static final String SETTINGS_CUSTOMER_ID = "settings.configuration.TrendXDR.companyID";
    public static final String SETTINGS_ETDL_CALLING_USER = "settings.configuration.TrendXDR.apiUser";
    public static final String SETTINGS_ETDL_REQUESTER_KEY = "settings.configuration.TrendXDR.apiKey";
    public static final String SETTINGS_DATALAKE_URL = "settings.configuration.TrendXDR.serverLogAddress";
    public static final String SETTINGS_DATALAKE_API_URL = "settings.configuration.TrendXDR.serverApiAddress";

    /**
     * Holds the same key as the deprecated SETTINGS_CLIENT_CERT. The PEM stored here at
     * registration is what getClientCertPEM returns for the certificate-authenticated calls.
     */
    public static final String SETTINGS_CLIENT_CERTIFICATE = "settings.configuration.TrendXDR.clientCertificate";
    public static final String SETTINGS_API_URL = "settings.configuration.TrendXDR.idpApiUrl";
    public static final String SETTINGS_LOG_RECEIVER_URL = "settings.configuration.TrendXDR.commonLogReceiverUrl";
    /**
     * Written only by allow (true) and disallow (false). Registration and clearing leave it
     * untouched.
     */
    public static final String SETTINGS_IS_TREND_XDR_AVAILABLE = "settings.configuration.TrendXDR.isTrendXDRAvailable";

    public static final String DATA_ERROR_CODE_EXPIRED_TOKEN = "ExpiredToken";

    /**
     * Reads tenant-scoped settings. Every lookup passes the IContext that getContext resolved.
     */
    private final ISettingsProvider settingsProvider;
    /**
     * Persists tenant-scoped settings. Its saveSetting calls may throw, so callers wrap them.
     */
    private final ISettingsUpdater settingsUpdater;
    private final IProxyProvider proxyProvider;
    private final IFeatureFlagClient featureFlagClient;
    private final IDSTelemetry dsTelemetry;

    /**
     * May be null. getContext then returns a null context, while allow and disallow call this
     * provider directly without that guard.
     */
    private IContextProvider dsmContextProvider;

    /**
     * Only stores the collaborators, with no null checks. A null collaborator other than the
     * context provider fails at its first use.
     */
    public XDRProvisionHandler(
            ISettingsProvider settingsProvider,
            ISettingsUpdater settingsUpdater,
            IProxyProvider proxyProvider,
            IContextProvider dsmContextProvider,
            IFeatureFlagClient featureFlagClient,
            IDSTelemetry dsTelemetry) {
        this.proxyProvider = proxyProvider;
        this.settingsProvider = settingsProvider;
        this.settingsUpdater = settingsUpdater;
        this.dsmContextProvider = dsmContextProvider;
        this.featureFlagClient = featureFlagClient;
        this.dsTelemetry = dsTelemetry;
    }

    @Override
    public RegisterResponse register(Integer tenantID, String jwt, String productId, String deviceId, String deviceVersion,
            Integer retentionPeriodDays, Date expiredDate, Integer gracePeriodDays, String hostName, List<String> ip, String apiKey, List<String> capability) throws XDRProvisionException {

        // The builder travels into doRegister, which adds the request, tenant, URL, proxy, status,
        // trace ID and response as each becomes known, so partial data survives a failure.
        RegistrationTelemetryEvent.Builder telemetryBuilder = new RegistrationTelemetryEvent.Builder().withJwtToken(jwt);
        // Start of the timed span. Its length in milliseconds becomes the telemetry duration in
        // publishRegistrationTelemetry.
        Instant startTime = Instant.now();

        try {
            return doRegister(telemetryBuilder, tenantID, jwt, productId, deviceId, deviceVersion, retentionPeriodDays, expiredDate, gracePeriodDays, hostName, ip, apiKey, capability);
        } catch (XDRProvisionException e) {
            // The trace ID is only set once an HTTP response arrived. Earlier failures, such as a
            // missing context or an IO error, log the message alone.
            if (telemetryBuilder.getXTraceId() != null)
                log.error("X-Trace-ID: {}. {}", telemetryBuilder.getXTraceId(), e.getMessage());
            else
                log.error(e.getMessage());

            // The exception's type and message override any fail reason set earlier, and the same
            // exception is rethrown unchanged.
            telemetryBuilder.withExceptionType(e.getType()).withFailReason(e.getMessage());
            throw e;
        } finally {
            // Runs on success, on an early normal return, on XDRProvisionException and on any
            // other exception, so one event is published per call.
            publishRegistrationTelemetry(telemetryBuilder, startTime);
        }
    }

    /**
     * Builds and sends the registration request. It validates the reply and, on HTTP 200, saves
     * the returned settings. Missing responses or entities return a RegisterResponse carrying only
     * the status code instead of throwing.
     */
    private RegisterResponse doRegister(RegistrationTelemetryEvent.Builder telemetryBuilder, Integer tenantID, String jwt, String productId, String deviceId, String deviceVersion,
            Integer retentionPeriodDays, Date expiredDate, Integer gracePeriodDays, String hostName, List<String> ip, String apiKey, List<String> capability) throws XDRProvisionException {

        // Computed before anything else. A null expiredDate throws NullPointerException here,
        // before any telemetry is recorded.
        String ac = getCustomizedAC(retentionPeriodDays, expiredDate, gracePeriodDays);
        RegisterRequestObject requestObj = new RegisterRequestObject()
                .withDeviceProductId(productId)
                .withDeviceId(deviceId)
                .withDeviceVersion(deviceVersion)
                .withAc(ac)
                .withHostName(hostName)
                .withIp(ip)
                .withApiKey(apiKey)
                .withCapability(capability);

        // The request object, including the API key field, is handed to telemetry before the
        // context is resolved.
        telemetryBuilder.withRequestBody(requestObj);

        IContext context = null;
        try {
            context = getContext(tenantID);
            // The Optional chain yields a null GUID when the context or its tenant info is null
            // instead of throwing.
            String tenantGuid = Optional.ofNullable(context).map(IContext::getTenantInfo).map(ITenantInfo::getTenantGUID).orElse(null);
            telemetryBuilder.withTenantGuid(tenantGuid);
        } catch (SQLException e) {
            // A context lookup failure is reported as INTERNAL_GENERAL, tagged with the REGISTER
            // action.
            throw new XDRProvisionException.Builder().withMessage("Cannot get context").withCause(e).withType(ExceptionType.INTERNAL_GENERAL).withApiAction(XDRExternalAPIAction.REGISTER).build();
        }

        // The context may be null here, for example when no context provider was set. It is passed
        // on unchanged to the settings lookups.
        String registrationURL = getRegistrationUrl(context);
        telemetryBuilder.withBaseUrl(registrationURL);

        Integer timeout = getTimeoutMs(context);
        ProxyConfiguration proxyConfig = proxyProvider.getProxy();
        telemetryBuilder.withProxyConfiguration(proxyConfig);

        // Serialized once and reused both as the POST body and as the request body attached to any
        // exception raised later.
        String jsonString = gson.toJson(requestObj);

        // The request body carries the API key, so it is not logged
        log.info("Register to {} for Tenant ID: {}", registrationURL, tenantID);

        HttpResponse httpResponse = null;
        try {
            // An IOException from the POST becomes EXTERNAL_REGISTRATION_SERVICE with the URL,
            // proxy, request body and JWT attached for diagnosis.
            httpResponse = ServicePlatformClient.doPostRegistration(registrationURL, jwt, jsonString, proxyConfig, timeout);
        } catch (IOException e) {
            String reason = "Can not register for Tenant " + tenantID + ".";
            throw new XDRProvisionException.Builder()
                    .withMessage(reason)
                    .withCause(e)
                    .withType(ExceptionType.EXTERNAL_REGISTRATION_SERVICE)
                    .withApiAction(XDRExternalAPIAction.REGISTER)
                    .withBaseURL(registrationURL)
                    .withProxyConfig(proxyConfig)
                    .withRequestBody(jsonString)
                    .withJwtHead(jwt)
                    .build();
        }

        // -1 remains as the status code only when no HttpResponse came back.
        int statusCode = -1;
        // A null response is recorded as a telemetry failure but returns normally with status -1
        // and no body. Callers must check the code rather than rely on an exception.
        if (httpResponse == null) {
            final String reason = "Can not get response from registration service.";
            log.error(reason);
            telemetryBuilder.withFailReason(reason).withExceptionType(ExceptionType.INTERNAL_GENERAL);
            return new RegisterResponse(statusCode);
        } else {
            // The status is captured before the body is read, so telemetry and exceptions carry it
            // even when body parsing fails.
            statusCode = httpResponse.getStatusLine().getStatusCode();
            if (log.isDebugEnabled()) {
                log.debug(httpResponse.getStatusLine().toString());
                log.debug(getHttpResponseHeaderString(httpResponse));
            }
            telemetryBuilder.withResponseHttpCode(statusCode);
        }

        HttpEntity responseEntity = httpResponse.getEntity();
        // The trace ID is recorded before the entity check so that register's catch block can
        // include it in its error log.
        String xTraceId = getXTraceId(httpResponse);
        telemetryBuilder.withXTraceId(xTraceId);
        // With no entity there is nothing to parse. The status code is returned alone and
        // telemetry is marked INTERNAL_GENERAL.
        if (responseEntity == null) {
            final String reason = "There is no response entity.";
            log.error("X-Trace-ID: {}. {}", xTraceId, reason);
            telemetryBuilder.withFailReason(reason).withExceptionType(ExceptionType.INTERNAL_GENERAL);
            return new RegisterResponse(statusCode);
        }

        // Reading the body consumes the entity. The result is null when the body is empty, because
        // Gson returns null for empty input.
        ProvisionResponseObject responseObj = getRegisterResponseObject(jwt, jsonString, registrationURL, proxyConfig, statusCode, responseEntity);
        telemetryBuilder.withResponseBody(responseObj);
        // Validate response object
        if (responseObj != null) {
            // Validation runs for every status code. A missing code or message throws even for
            // non-200 replies, before any setting is written.
            validateResponseObject(statusCode, responseObj, jwt, jsonString, registrationURL, proxyConfig);

            // Only exactly 200 saves settings. Any other status, including other 2xx codes, is
            // logged as a warning and returned without touching settings.
            if (statusCode == 200) {
                if (log.isDebugEnabled()) {
                    log.debug("Response Http Status: {}, X-Trace-ID: {}, Body: {}", httpResponse.getStatusLine(), xTraceId, responseObj);
                }
                ProvisionResponseDataObject data = responseObj.getData();
                try {
                    // Settings written before a failing saveSetting call are not reverted here.
                    // The failure surfaces as INTERNAL_SAVING with the full request and response
                    // attached.
                    saveXDRSettings(context, data);
                } catch (Exception e1) {
                    String reason = "Can not save settings to DSM for Tenant " + tenantID + ".";
                    throw new XDRProvisionException.Builder()
                            .withMessage(reason)
                            .withCause(e1)
                            .withApiAction(XDRExternalAPIAction.REGISTER)
                            .withType(ExceptionType.INTERNAL_SAVING)
                            .withBaseURL(registrationURL)
                            .withProxyConfig(proxyConfig)
                            .withRequestBody(jsonString)
                            .withJwtHead(jwt)
                            .withResponseStatusCode(statusCode)
                            .withResponseBody(responseObj.toString())
                            .build();
                }
            } else {
                if (log.isWarnEnabled()) {
                    log.warn("Response HTTP status is not 200 OK. Response Http Status: {}, X-Trace-ID: {}, Body: {}", httpResponse.getStatusLine(), xTraceId, responseObj);
                }
            }
        }

        // On success and on non-200 replies alike, the caller receives both the status and the
        // parsed body.
        return new RegisterResponse(statusCode).withResponse(responseObj);
    }

    @Override
    public DescriptionResponse describe(Integer tenantID, String productId, String deviceId) throws XDRProvisionException {

        // The product and device IDs go into telemetry up front, so they are present even if the
        // context lookup fails.
        DescriptionTelemetryEvent.Builder telemetryBuilder = new DescriptionTelemetryEvent.Builder().withDeviceProductId(productId).withDeviceId(deviceId);
        Instant startTime = Instant.now();
        try {
            return doDescribe(telemetryBuilder, tenantID, productId, deviceId);
        } catch (XDRProvisionException e) {
            // As in register, the trace ID appears in the log only when a response was received
            // before the failure.
            if (telemetryBuilder.getXTraceId() != null)
                log.error("X-Trace-ID: {}. {}", telemetryBuilder.getXTraceId(), e.getMessage());
            else
                log.error(e.getMessage());

            telemetryBuilder.withFailReason(e.getMessage()).withExceptionType(e.getType());
            throw e;
        } finally {
            // Publishes exactly once per describe call, whatever the outcome.
            publishDescriptionTelemetry(telemetryBuilder, startTime);
        }
    }

    /**
     * Queries the registration for one product and device using the stored client certificate. The
     * reply is returned as is; nothing is validated or saved.
     */
    private DescriptionResponse doDescribe(DescriptionTelemetryEvent.Builder telemetryBuilder, Integer tenantID, String productId, String deviceId) throws XDRProvisionException {
        IContext context = null;
        try {
            context = getContext(tenantID);
            String tenantGuid = Optional.ofNullable(context).map(IContext::getTenantInfo).map(ITenantInfo::getTenantGUID).orElse(null);
            telemetryBuilder.withTenantGuid(tenantGuid);
        } catch (SQLException e) {
            throw new XDRProvisionException.Builder().withMessage("Cannot get context").withCause(e).withType(ExceptionType.INTERNAL_GENERAL).withApiAction(XDRExternalAPIAction.DESCRIBE).build();
        }

        // No default applies here. The URL comes only from the apiUrl saved at registration and
        // may be null if that never happened.
        String idpUicUrl = getIdpUicUrl(context);
        if (log.isDebugEnabled()) {
            log.debug("Describe XDR registration from {} for Tenant ID: {}", idpUicUrl, tenantID);
        }
        telemetryBuilder.withBaseUrl(idpUicUrl);

        ClientCertParser clientCertParser = new ClientCertParser();
        // The certificate is parsed before the registration state is checked. A stored certificate
        // that does not parse therefore reports a parse error even when the state would also be
        // rejected.
        if (!clientCertParser.parsePEMClientCertString(getClientCertPEM(context))) {
            String reason = "Client certificate parse error.";
            throw new XDRProvisionException.Builder()
                    .withMessage(reason)
                    .withType(ExceptionType.INTERNAL_CLIENT_CERTIFICATE_PARSE_ERROR)
                    .withApiAction(XDRExternalAPIAction.DESCRIBE)
                    .withBaseURL(idpUicUrl)
                    .build();
        }
        // The certificate and key come from the same parsed PEM and are passed together to the
        // HTTP client.
        X509Certificate cert = clientCertParser.getX509Certificate();
        PrivateKey privateKey = clientCertParser.getPrivateKey();

        Integer timeout = getTimeoutMs(context);
        ProxyConfiguration proxyConfig = proxyProvider.getProxy();
        telemetryBuilder.withProxyConfiguration(proxyConfig);

        // The state object decides whether DESCRIBE is allowed. The message re-reads the raw state
        // setting so it can show the stored value.
        if (!getState(context).isValid(XDRExternalAPIAction.DESCRIBE)) {
            throw new XDRProvisionException.Builder()
                    .withMessage("The registration state " + getRegistrationState(context) + " is not one of the allowed states.")
                    .withType(ExceptionType.INTERNAL_INVALID_REGISTRATION_STATE)
                    .withApiAction(XDRExternalAPIAction.DESCRIBE)
                    .withBaseURL(idpUicUrl)
                    .withProxyConfig(proxyConfig)
                    .build();
        }

        HttpResponse httpResponse = null;
        try {
            // An IOException here is classed as EXTERNAL_IDP_UIC_SERVICE. No request body or JWT
            // is attached, because this call sends neither.
            httpResponse = ServicePlatformClient.doGetDescription(idpUicUrl, productId, deviceId, cert, privateKey, proxyConfig, timeout);
        } catch (IOException e) {
            String reason = "Can not describe for Tenant " + tenantID + ".";
            throw new XDRProvisionException.Builder()
                    .withMessage(reason)
                    .withCause(e)
                    .withType(ExceptionType.EXTERNAL_IDP_UIC_SERVICE)
                    .withApiAction(XDRExternalAPIAction.DESCRIBE)
                    .withBaseURL(idpUicUrl)
                    .withProxyConfig(proxyConfig)
                    .build();
        }

        int statusCode = -1;
        // Same contract as register: a missing response returns status -1 without throwing.
        if (httpResponse == null) {
            final String reason = "Can not get response from registration service.";
            log.error(reason);
            telemetryBuilder.withFailReason(reason).withExceptionType(ExceptionType.INTERNAL_GENERAL);
            return new DescriptionResponse(statusCode);
        } else {
            statusCode = httpResponse.getStatusLine().getStatusCode();
            if (log.isDebugEnabled()) {
                log.debug(httpResponse.getStatusLine().toString());
                log.debug(getHttpResponseHeaderString(httpResponse));
            }
            telemetryBuilder.withResponseHttpCode(statusCode);
        }

        HttpEntity responseEntity = httpResponse.getEntity();
        String xTraceId = getXTraceId(httpResponse);
        telemetryBuilder.withXTraceId(xTraceId);
        // A missing entity returns the status alone and flags INTERNAL_GENERAL in telemetry.
        if (responseEntity == null) {
            final String reason = "There is no response entity.";
            log.error("X-Trace-ID: {}. {}", xTraceId, reason);
            telemetryBuilder.withFailReason(reason).withExceptionType(ExceptionType.INTERNAL_GENERAL);
            return new DescriptionResponse(statusCode);
        }

        // Unlike registration, the parsed body is not checked for code, message or data fields.
        ProvisionResponseObject responseObj = getIdpUicResponseObject(XDRExternalAPIAction.DESCRIBE, idpUicUrl, proxyConfig, statusCode, responseEntity);
        telemetryBuilder.withResponseBody(responseObj);

        // Only exactly 200 is logged at debug. Other statuses are logged as warnings and returned
        // to the caller unchanged.
        if (statusCode == 200) {
            if (log.isDebugEnabled()) {
                log.debug("Response Http Status: {}, X-Trace-ID: {}, Body: {}", httpResponse.getStatusLine(), xTraceId, responseObj);
            }
        } else {
            if (log.isWarnEnabled()) {
                log.warn("Response HTTP status is not 200 OK. Response Http Status: {}, X-Trace-ID: {}, Body: {}", httpResponse.getStatusLine(), xTraceId, responseObj);
            }
        }

        return new DescriptionResponse(statusCode).withResponse(responseObj);
    }

    @Override
    public UnregisterResponse unregister(Integer tenantID, String productId, String deviceId) throws XDRProvisionException {

        // The product and device IDs go into telemetry before any work, so even early failures
        // report which device was targeted.
        UnregisterTelemetryEvent.Builder telemetryBuilder = new UnregisterTelemetryEvent.Builder().withDeviceProductId(productId).withDeviceId(deviceId);
        Instant startTime = Instant.now();
        try {
            return doUnregister(telemetryBuilder, tenantID, productId, deviceId);
        } catch (XDRProvisionException e) {
            if (telemetryBuilder.getXTraceId() != null)
                log.error("X-Trace-ID: {}. {}", telemetryBuilder.getXTraceId(), e.getMessage());
            else
                log.error(e.getMessage());

            telemetryBuilder.withFailReason(e.getMessage()).withExceptionType(e.getType());
            throw e;
        } finally {
            // Publishes exactly once per unregister call, whatever the outcome.
            publishUnregisterTelemetry(telemetryBuilder, startTime);
        }
    }

    /**
     * Deletes the remote registration for one product and device. Local settings are left as they
     * are whatever the reply; clearing them is a separate call to clearXDRSettings.
     */
    private UnregisterResponse doUnregister(UnregisterTelemetryEvent.Builder telemetryBuilder, Integer tenantID, String productId, String deviceId) throws XDRProvisionException {
        IContext context = null;
        try {
            context = getContext(tenantID);
            String tenantGuid = Optional.ofNullable(context).map(IContext::getTenantInfo).map(ITenantInfo::getTenantGUID).orElse(null);
            telemetryBuilder.withTenantGuid(tenantGuid);
        } catch (SQLException e) {
            throw new XDRProvisionException.Builder().withMessage("Cannot get context").withCause(e).withType(ExceptionType.INTERNAL_GENERAL).withApiAction(XDRExternalAPIAction.UNREGISTER).build();
        }

        String idpUicUrl = getIdpUicUrl(context);
        if (log.isDebugEnabled()) {
            log.debug("Delete XDR registration from {} for Tenant ID: {}", idpUicUrl, tenantID);
        }
        telemetryBuilder.withBaseUrl(idpUicUrl);

        ClientCertParser clientCertParser = new ClientCertParser();
        // Uses the stored PEM from registration. If it cannot be parsed, the call fails before the
        // state check and before any network traffic.
        if (!clientCertParser.parsePEMClientCertString(getClientCertPEM(context))) {
            String reason = "Client certificate parse error.";
            throw new XDRProvisionException.Builder()
                    .withMessage(reason)
                    .withApiAction(XDRExternalAPIAction.UNREGISTER)
                    .withType(ExceptionType.INTERNAL_CLIENT_CERTIFICATE_PARSE_ERROR)
                    .withBaseURL(idpUicUrl)
                    .build();
        }
        X509Certificate cert = clientCertParser.getX509Certificate();
        PrivateKey privateKey = clientCertParser.getPrivateKey();

        Integer timeout = getTimeoutMs(context);
        ProxyConfiguration proxyConfig = proxyProvider.getProxy();
        telemetryBuilder.withProxyConfiguration(proxyConfig);

        // The state object must accept UNREGISTER, or the call fails with
        // INTERNAL_INVALID_REGISTRATION_STATE before any HTTP request is sent.
        if (!getState(context).isValid(XDRExternalAPIAction.UNREGISTER)) {
            throw new XDRProvisionException.Builder()
                    .withMessage("The registration state " + getRegistrationState(context) + " is not one of the allowed states")
                    .withApiAction(XDRExternalAPIAction.UNREGISTER)
                    .withType(ExceptionType.INTERNAL_INVALID_REGISTRATION_STATE)
                    .withBaseURL(idpUicUrl)
                    .withProxyConfig(proxyConfig)
                    .build();
        }

        HttpResponse httpResponse = null;
        try {
            // The client certificate and key from the stored PEM accompany the delete request.
            httpResponse = ServicePlatformClient.doDeleteRegistration(idpUicUrl, productId, deviceId, cert, privateKey, proxyConfig, timeout);
        } catch (IOException e) {
            String reason = "Can not delete XDR registration for Tenant " + tenantID + ".";
            throw new XDRProvisionException.Builder()
                    .withMessage(reason)
                    .withCause(e)
                    .withApiAction(XDRExternalAPIAction.UNREGISTER)
                    .withType(ExceptionType.EXTERNAL_IDP_UIC_SERVICE)
                    .withBaseURL(idpUicUrl)
                    .withProxyConfig(proxyConfig)
                    .build();
        }

        int statusCode = -1;
        // A missing response returns status -1 with no exception.
        if (httpResponse == null) {
            final String reason = "Can not get response from registration service.";
            log.error(reason);
            telemetryBuilder.withFailReason(reason).withExceptionType(ExceptionType.INTERNAL_GENERAL);
            return new UnregisterResponse(statusCode);
        } else {
            statusCode = httpResponse.getStatusLine().getStatusCode();
            if (log.isDebugEnabled()) {
                log.debug(httpResponse.getStatusLine().toString());
                log.debug(getHttpResponseHeaderString(httpResponse));
            }
            telemetryBuilder.withResponseHttpCode(statusCode);
        }

        HttpEntity responseEntity = httpResponse.getEntity();
        String xTraceId = getXTraceId(httpResponse);
        telemetryBuilder.withXTraceId(xTraceId);
        // A missing entity returns the status alone and flags INTERNAL_GENERAL in telemetry.
        if (responseEntity == null) {
            final String reason = "There is no response entity.";
            log.error("X-Trace-ID: {}. {}", xTraceId, reason);
            telemetryBuilder.withFailReason(reason).withExceptionType(ExceptionType.INTERNAL_GENERAL);
            return new UnregisterResponse(statusCode);
        }

        ProvisionResponseObject responseObj = getIdpUicResponseObject(XDRExternalAPIAction.UNREGISTER, idpUicUrl, proxyConfig, statusCode, responseEntity);
        telemetryBuilder.withResponseBody(responseObj);

        // Any 2xx status counts as success here. A 204 is logged at debug, where describe and
        // update would warn for it.
        if (statusCode >= 200 && statusCode < 300) {
            if (log.isDebugEnabled()) {
                log.debug("Response Http Status: {}, X-Trace-ID: {}, Body: {}", httpResponse.getStatusLine(), xTraceId, responseObj);
            }
        } else {
            if (log.isWarnEnabled()) {
                log.warn("Response HTTP status is not OK. Response Http Status: {}, X-Trace-ID: {}, Body: {}", httpResponse.getStatusLine(), xTraceId, responseObj);
            }
        }

        return new UnregisterResponse(statusCode).withResponse(responseObj);
    }

    @Override
    public UpdateResponse update(Integer tenantID, String productId, String deviceId, String deviceVersion,
            Integer retentionPeriodDays, Date expiredDate, Integer gracePeriodDays, boolean isCertRequested) throws XDRProvisionException {

        // The product and device IDs are set on the builder before the worker runs.
        UpdateTelemetryEvent.Builder telemetryBuilder = new UpdateTelemetryEvent.Builder().withDeviceProductId(productId).withDeviceId(deviceId);
        Instant startTime = Instant.now();
        try {
            return doUpdate(telemetryBuilder, tenantID, productId, deviceId, deviceVersion, retentionPeriodDays, expiredDate, gracePeriodDays, isCertRequested);
        } catch (XDRProvisionException e) {
            if (telemetryBuilder.getXTraceId() != null)
                log.error("X-Trace-ID: {}. {}", telemetryBuilder.getXTraceId(), e.getMessage());
            else
                log.error(e.getMessage());

            telemetryBuilder.withFailReason(e.getMessage()).withExceptionType(e.getType());
            throw e;
        } finally {
            // Publishes exactly once per update call, whatever the outcome.
            publishUpdateTelemetry(telemetryBuilder, startTime);
        }
    }

    /**
     * Sends a new version, activation code and certificate-request flag for one device. The parsed
     * reply goes back to the caller, and nothing in this method stores it.
     */
    private UpdateResponse doUpdate(UpdateTelemetryEvent.Builder telemetryBuilder, Integer tenantID, String productId, String deviceId, String deviceVersion,
            Integer retentionPeriodDays, Date expiredDate, Integer gracePeriodDays, boolean isCertRequested) throws XDRProvisionException {
        IContext context = null;
        try {
            context = getContext(tenantID);
        } catch (SQLException e) {
            throw new XDRProvisionException.Builder().withMessage("Cannot get context").withCause(e).withType(ExceptionType.INTERNAL_GENERAL).withApiAction(XDRExternalAPIAction.UPDATE).build();
        }

        String idpUicUrl = getIdpUicUrl(context);
        if (log.isDebugEnabled()) {
            log.debug("update XDR certificate and license from {} for Tenant ID: {}", idpUicUrl, tenantID);
        }
        telemetryBuilder.withBaseUrl(idpUicUrl);

        ClientCertParser clientCertParser = new ClientCertParser();
        // Authentication material again comes from the PEM saved at registration.
        if (!clientCertParser.parsePEMClientCertString(getClientCertPEM(context))) {
            String reason = "Client certificate parse error.";
            throw new XDRProvisionException.Builder()
                    .withMessage(reason)
                    .withApiAction(XDRExternalAPIAction.UPDATE)
                    .withType(ExceptionType.INTERNAL_CLIENT_CERTIFICATE_PARSE_ERROR)
                    .withBaseURL(idpUicUrl)
                    .build();
        }

        X509Certificate cert = clientCertParser.getX509Certificate();
        PrivateKey privateKey = clientCertParser.getPrivateKey();

        // Unlike describe and unregister, no registration-state check runs before this request is
        // sent.
        Integer timeout = getTimeoutMs(context);
        ProxyConfiguration proxyConfig = proxyProvider.getProxy();
        telemetryBuilder.withProxyConfiguration(proxyConfig);

        // The same format as registration, so a null expiredDate fails here with
        // NullPointerException.
        String ac = getCustomizedAC(retentionPeriodDays, expiredDate, gracePeriodDays);

        UpdateRequestObject requestObj = new UpdateRequestObject()
                .withDeviceVersion(deviceVersion)
                .withCertRequested(isCertRequested)
                .withAc(ac);

        // This body carries no API key. It is logged in full at info level on the next line.
        String jsonString = gson.toJson(requestObj);

        log.info("Update certificate and license for Tenant ID: {} with Request: {}", tenantID, jsonString);

        HttpResponse httpResponse = null;
        try {
            // An IOException becomes EXTERNAL_IDP_UIC_SERVICE with the URL and proxy attached.
            httpResponse = ServicePlatformClient.doUpdate(idpUicUrl, productId, deviceId, cert, privateKey, jsonString, proxyConfig, timeout);
        } catch (IOException e) {
            String reason = "Can not update XDR certificate and license for Tenant " + tenantID + ".";
            throw new XDRProvisionException.Builder()
                    .withMessage(reason)
                    .withCause(e)
                    .withApiAction(XDRExternalAPIAction.UPDATE)
                    .withType(ExceptionType.EXTERNAL_IDP_UIC_SERVICE)
                    .withBaseURL(idpUicUrl)
                    .withProxyConfig(proxyConfig)
                    .build();
        }

        int statusCode = -1;
        // A missing response returns status -1 with no exception.
        if (httpResponse == null) {
            final String reason = "Can not get response from XDR update service.";
            log.error(reason);
            telemetryBuilder.withFailReason(reason).withExceptionType(ExceptionType.INTERNAL_GENERAL);
            return new UpdateResponse(statusCode);
        } else {
            statusCode = httpResponse.getStatusLine().getStatusCode();
            if (log.isDebugEnabled()) {
                log.debug(httpResponse.getStatusLine().toString());
                log.debug(getHttpResponseHeaderString(httpResponse));
            }
            telemetryBuilder.withResponseHttpCode(statusCode);
        }

        HttpEntity responseEntity = httpResponse.getEntity();
        String xTraceId = getXTraceId(httpResponse);
        telemetryBuilder.withXTraceId(xTraceId);
        // Unlike the other operations, the missing-entity log line here omits the trace ID.
        if (responseEntity == null) {
            final String reason = "There is no response entity.";
            log.error(reason);
            telemetryBuilder.withFailReason(reason).withExceptionType(ExceptionType.INTERNAL_GENERAL);
            return new UpdateResponse(statusCode);
        }

        // The update reply is parsed but not validated. Any certificate it returns is left for the
        // caller to handle.
        ProvisionResponseObject responseObj = getIdpUicResponseObject(XDRExternalAPIAction.UPDATE, idpUicUrl, proxyConfig, statusCode, responseEntity);
        telemetryBuilder.withResponseBody(responseObj);

        // Only exactly 200 is logged at debug. Other statuses are warned about and returned
        // unchanged.
        if (statusCode == 200) {
            if (log.isDebugEnabled()) {
                log.debug("Response Http Status: {}, X-Trace-ID: {}, Body: {}", httpResponse.getStatusLine(), xTraceId, responseObj);
            }
        } else {
            if (log.isWarnEnabled()) {
                log.warn("Response HTTP status is not 200 OK. Response Http Status: {}, Body: {}", httpResponse.getStatusLine(), responseObj);
            }
        }

        return new UpdateResponse(statusCode).withResponse(responseObj);
    }

    /**
     * Blanks every credential and URL written by saveXDRSettings, stores nextState as the
     * registration state, and disables XDR. The writes run in a fixed order, and those before a
     * failure are not undone here.
     */
    @Override
    public void clearXDRSettings(IContext context, String nextState) throws ProvisionBaseException {
        try {
            settingsUpdater.saveSetting(SETTINGS_CUSTOMER_ID, "", context);
            settingsUpdater.saveSetting(SETTINGS_CLIENT_CERTIFICATE, "", context);
            settingsUpdater.saveSetting(SETTINGS_API_URL, "", context);
            settingsUpdater.saveSetting(SETTINGS_LOG_RECEIVER_URL, "", context);
            settingsUpdater.saveSetting(SETTINGS_DATALAKE_API_URL, "", context);
            settingsUpdater.saveSetting(SETTINGS_DATALAKE_URL, "", context);
            settingsUpdater.saveSetting(SETTINGS_ETDL_CALLING_USER, "", context);
            settingsUpdater.saveSetting(SETTINGS_ETDL_REQUESTER_KEY, "", context);
            // nextState is stored verbatim, with no check that it names a known state.
            settingsUpdater.saveSetting(SETTINGS_REGISTRATION_STATE, nextState, context);
            // The enabled flag is written last, matching saveXDRSettings, where enabling is also
            // the final write.
            settingsUpdater.saveSetting(SETTINGS_XDR_ENABLED, false, context);
        } catch (Exception e) {
            // Any failure, checked or unchecked, is wrapped together with the intended next state.
            throw new ProvisionBaseException("Failed to clear XDR settings and set state to " + nextState + ".", e);
        }
    }

    @Override
    public void allow(int tenantID, String deviceId) throws XDRAvailabilityException {
        IContext context = null;
        try {
            context = dsmContextProvider.getContext(tenantID);
            // The state is derived from the stored registration-state string on each call.
            IProvisionState state = getState(context);

            // The state decides the next state and invokes the callback, which persists only the
            // new state value.
            state.handle(XDRProvisionAction.LEAVE_FREEMIUM, context,
                    (nextState, ctx) -> settingsUpdater.saveSetting(SETTINGS_REGISTRATION_STATE, nextState.getValue(), ctx));

            // Written only after the transition returns, so availability does not change if the
            // transition throws.
            settingsUpdater.saveSetting(SETTINGS_IS_TREND_XDR_AVAILABLE, true, context);

            // Success telemetry carries the value true with no exception type or reason.
            publishAvailabilityTelemetry(true, null, null, context);
        } catch (Exception e) {
            publishAvailabilityTelemetry(true, ExceptionType.INTERNAL_SAVING, "Cannot allow tenantID " + tenantID + " forwarding XDR logs", context);
            throw new XDRAvailabilityException("Cannot save setting", e);
        }
    }

    @Override
    public void disallow(int tenantID, String deviceId) throws XDRAvailabilityException {
        IContext context = null;
        try {
            context = dsmContextProvider.getContext(tenantID);
            IProvisionState state = getState(context);

            state.handle(XDRProvisionAction.ENTER_FREEMIUM, context,
                    (nextState, ctx) -> {
                        // Only a transition to FREEMIUM_NONE wipes credentials and URLs through
                        // clearXDRSettings, which also stores that state. Any other next state is
                        // stored alone, so existing credentials stay in place.
                        if (nextState.getValue().equals(XDRProvisionState.StateData.FREEMIUM_NONE.getValue())) {
                            clearXDRSettings(ctx, nextState.getValue());
                        } else {
                            settingsUpdater.saveSetting(SETTINGS_REGISTRATION_STATE, nextState.getValue(), ctx);
                        }
                    });

            // Written after the transition completes. If the transition throws, availability keeps
            // its old value.
            settingsUpdater.saveSetting(SETTINGS_IS_TREND_XDR_AVAILABLE, false, context);

            publishAvailabilityTelemetry(false, null, null, context);
        } catch (Exception e) {
            // The failure event carries false as its value, matching the requested direction and
            // not the current stored value.
            publishAvailabilityTelemetry(false, ExceptionType.INTERNAL_SAVING, "Cannot disallow tenantID " + tenantID + " forwarding XDR logs", context);
            throw new XDRAvailabilityException("Cannot save setting", e);
        }
    }

    /**
     * Joins the prefix, retention days, expiry in epoch seconds and grace days with underscores.
     * For 30 days, an expiredDate of 1500 ms and 7 days, the result is DS_V1_30_1_7, since integer
     * division truncates 1500/1000 to 1. A null retention or grace value is formatted as the text
     * null.
     */
    private String getCustomizedAC(Integer retentionPeriodDays, Date expiredDate, Integer gracePeriodDays) {
        long expiredDateUTCTimestampInSec = expiredDate.getTime() / 1000L;
        String ac = String.format("%1$s_%2$d_%3$d_%4$d", AC_PREFIX, retentionPeriodDays, expiredDateUTCTimestampInSec, gracePeriodDays);
        return ac;
    }

    /**
     * Duration is measured at publish time. The returned boolean is not used by any caller shown.
     */
    private boolean publishUpdateTelemetry(UpdateTelemetryEvent.Builder telemetryBuilder, Instant startTime) {
        return dsTelemetry.publishTelemetryEvent(telemetryBuilder.withDuration(startTime == null ? null : Duration.between(startTime, Instant.now()).toMillis()));
    }

    /**
     * Adds the elapsed milliseconds since startTime, or null when startTime is null, before
     * publishing.
     */
    private boolean publishRegistrationTelemetry(RegistrationTelemetryEvent.Builder telemetryBuilder, Instant startTime) {
        return dsTelemetry.publishTelemetryEvent(telemetryBuilder.withDuration(startTime == null ? null : Duration.between(startTime, Instant.now()).toMillis()));
    }

    /**
     * Checks are applied in a fixed order, and the first missing field throws with its own
     * ExceptionType. Every exception carries the REGISTER action, URL, proxy, request body, JWT,
     * status and response body.
     */
    private void validateResponseObject(int statusCode, ProvisionResponseObject responseObj, String jwt, String jsonString, String registrationURL, ProxyConfiguration proxyConfig)
            throws XDRProvisionException {
        // Validation
        XDRProvisionException.Builder exceptionBuilder = new XDRProvisionException.Builder()
                .withApiAction(XDRExternalAPIAction.REGISTER)
                .withBaseURL(registrationURL)
                .withProxyConfig(proxyConfig)
                .withRequestBody(jsonString)
                .withJwtHead(jwt)
                .withResponseStatusCode(statusCode)
                .withResponseBody(responseObj.toString());
        // The code and message fields are required for every status. A 400 reply without a message
        // is rejected here.
        if (responseObj.getCode() == null) {
            throw exceptionBuilder.withMessage("Validation Failed. Missing 'code' field.").withType(ExceptionType.EXTERNAL_VALIDATION_CODE).build();
        }
        if (responseObj.getMessage() == null) {
            throw exceptionBuilder.withMessage("Validation Failed. Missing 'message' field.").withType(ExceptionType.EXTERNAL_VALIDATION_MESSAGE).build();
        }
        // A 200 reply must carry data. A non-200 reply with code and message passes even without
        // data.
        if (statusCode == 200 && responseObj.getData() == null) {
            throw exceptionBuilder.withMessage("Validation Failed. Missing 'data' field.").withType(ExceptionType.EXTERNAL_VALIDATION_DATA).build();
        }

        // For a 200 reply, data must include a customer ID, a parsable PEM certificate, a log
        // receiver URL and an API URL. Data-lake and ETDL fields are not checked.
        if (statusCode == 200 && responseObj.getData() != null) {
            ProvisionResponseDataObject data = responseObj.getData();
            if (data.getCustomerId() == null)
                throw exceptionBuilder.withMessage("Validation Failed. Missing 'customerId' field.").withType(ExceptionType.EXTERNAL_VALIDATION_DATA_CUSTOMERID).build();
            if (data.getClientCertificate() == null)
                throw exceptionBuilder.withMessage("Validation Failed. Missing 'clientCertificate' field.").withType(ExceptionType.EXTERNAL_VALIDATION_DATA_CLIENTCERTIFICATE).build();
            // Parsing here means the certificate saved by saveXDRSettings has already parsed once.
            ClientCertParser clientCertParser = new ClientCertParser();
            if (!clientCertParser.parsePEMClientCertString(data.getClientCertificate()))
                throw exceptionBuilder.withMessage("Validation Failed. Can not parse 'clientCertificate' field.").withType(ExceptionType.EXTERNAL_VALIDATION_DATA_CLIENTCERTIFICATE).build();
            // Both URL checks only test for null; an empty string passes.
            if (data.getLogReceiverUrl() == null)
                throw exceptionBuilder.withMessage("Validation Failed. Can not parse 'logReceiverUrl' field.").withType(ExceptionType.EXTERNAL_VALIDATION_DATA_LOGRECEIVERURL).build();
            if (data.getApiUrl() == null)
                throw exceptionBuilder.withMessage("Validation Failed. Can not parse 'apiUrl' field.").withType(ExceptionType.EXTERNAL_VALIDATION_DATA_APIURL).build();
        }
    }

    /**
     * Stores the validated registration data under the tenant's context. Any exception propagates
     * so that doRegister can report it as INTERNAL_SAVING.
     */
    private void saveXDRSettings(IContext context, ProvisionResponseDataObject data) throws Exception {
        settingsUpdater.saveSetting(SETTINGS_CUSTOMER_ID, data.getCustomerId(), context);
        settingsUpdater.saveSetting(SETTINGS_CLIENT_CERTIFICATE, data.getClientCertificate(), context);
        settingsUpdater.saveSetting(SETTINGS_API_URL, data.getApiUrl(), context);
        settingsUpdater.saveSetting(SETTINGS_LOG_RECEIVER_URL, data.getLogReceiverUrl(), context);
        settingsUpdater.saveSetting(SETTINGS_DATALAKE_API_URL, data.getDataLakeApiUrl(), context);
        settingsUpdater.saveSetting(SETTINGS_DATALAKE_URL, data.getDataLakeUrl(), context);
        settingsUpdater.saveSetting(SETTINGS_ETDL_CALLING_USER, data.getEtdlCallingUser(), context);
        settingsUpdater.saveSetting(SETTINGS_ETDL_REQUESTER_KEY, data.getEtdlRequesterKey(), context);
        // REGISTERED is stored before the enabled flag. A failure between the two leaves the state
        // registered with XDR still disabled.
        settingsUpdater.saveSetting(SETTINGS_REGISTRATION_STATE, XDRProvisionState.StateData.REGISTERED.getValue(), context);
        //do last
        settingsUpdater.saveSetting(SETTINGS_XDR_ENABLED, true, context);
    }

    /**
     * Reads the whole entity as UTF-8 and maps it to a ProvisionResponseObject. Each failure is
     * turned into an XDRProvisionException that already carries the request context.
     */
    private ProvisionResponseObject getRegisterResponseObject(String jwt, String requestJSONString, String registrationURL, ProxyConfiguration proxyConfig, int statusCode,
            HttpEntity responseEntity) throws XDRProvisionException {
        XDRProvisionException.Builder exceptionBuilder = new XDRProvisionException.Builder()
                .withApiAction(XDRExternalAPIAction.REGISTER)
                .withBaseURL(registrationURL)
                .withProxyConfig(proxyConfig)
                .withRequestBody(requestJSONString)
                .withJwtHead(jwt)
                .withResponseStatusCode(statusCode);
        // Starts as "" so the JSON-error branch can measure and truncate whatever was read before
        // parsing failed.
        String responseJsonString = "";
        try {
            // The charset argument is the fallback used when the entity declares none. Reading
            // consumes the entity, so it can be read only once.
            responseJsonString = EntityUtils.toString(responseEntity, "UTF-8");
            // Non-200 bodies are logged raw at debug level before parsing, so they are visible
            // even when the JSON is malformed.
            if (statusCode != 200) {
                log.debug("Status Code: " + statusCode + ", Response Body: " + responseJsonString);
            }
            // Returns null for an empty body rather than throwing.
            ProvisionResponseObject responseObj = gson.fromJson(responseJsonString, ProvisionResponseObject.class);
            return responseObj;
        } catch (ParseException e) {
            throw exceptionBuilder
                    .withMessage("Can not parse response object from entity.")
                    .withCause(e)
                    .withType(ExceptionType.EXTERNAL_ENTITY_PARSEEXCEPTION)
                    .build();
        } catch (JsonSyntaxException e) {
            // The body is truncated before it goes into the message, so a malformed body longer
            // than 2048 characters adds at most 2048 characters there.
            if (responseJsonString.length() > MAX_RESPONSE_LOGGING_LENGTH)
                responseJsonString = responseJsonString.substring(0, MAX_RESPONSE_LOGGING_LENGTH);
            throw exceptionBuilder
                    .withMessage("Can not parse response to JSON Object. Response Content: " + responseJsonString)
                    .withCause(e)
                    .withType(ExceptionType.EXTERNAL_ENTITY_PARSEEXCEPTION)
                    .withResponseBody(responseJsonString)
                    .build();
        } catch (IOException e) {
            // An IO failure while reading the body counts as internal, unlike the external parse
            // failures above.
            throw exceptionBuilder
                    .withMessage("Can not get response object from entity.")
                    .withCause(e)
                    .withType(ExceptionType.INTERNAL_ENTITY_IOEXCEPTION)
                    .build();
        }
    }

    private boolean publishDescriptionTelemetry(DescriptionTelemetryEvent.Builder telemetryBuilder, Instant startTime) {
        return dsTelemetry.publishTelemetryEvent(telemetryBuilder.withDuration(startTime == null ? null : Duration.between(startTime, Instant.now()).toMillis()));
    }

    /**
     * Publishes one availability event built from scratch. A null context gives a null tenant
     * GUID, so a failed context lookup can still be reported.
     */
    private boolean publishAvailabilityTelemetry(Boolean value, ExceptionType exType, String failReason, IContext context) {
        String tenantGuid = null;
        if (context != null) {
            tenantGuid = context.getTenantInfo().getTenantGUID();
        }
        return dsTelemetry.publishTelemetryEvent(
                new XDRAvailabilityTelemetryEvent.Builder()
                        .withValue(value)
                        .withTenantGuid(tenantGuid)
                        .withExceptionType(exType)
                        .withFailReason(failReason));
    }

    /**
     * Same reading and parsing as getRegisterResponseObject, but the exceptions carry the given
     * action and no request body or JWT, and non-200 bodies are not logged.
     */
    private ProvisionResponseObject getIdpUicResponseObject(XDRExternalAPIAction apiAction, String idpUicURL, ProxyConfiguration proxyConfig, int statusCode, HttpEntity responseEntity)
            throws XDRProvisionException {
        XDRProvisionException.Builder exceptionBuilder = new XDRProvisionException.Builder()
                .withApiAction(apiAction)
                .withBaseURL(idpUicURL)
                .withProxyConfig(proxyConfig)
                .withResponseStatusCode(statusCode);
        String responseJsonString = "";
        try {
            responseJsonString = EntityUtils.toString(responseEntity, "UTF-8");
            // An empty body yields null, which the callers pass through to their responses.
            ProvisionResponseObject responseObj = gson.fromJson(responseJsonString, ProvisionResponseObject.class);
            return responseObj;
        } catch (ParseException e) {
            throw exceptionBuilder
                    .withMessage("Can not parse " + apiAction + " response object from entity.")
                    .withCause(e)
                    .withType(ExceptionType.EXTERNAL_ENTITY_PARSEEXCEPTION)
                    .build();
        } catch (JsonSyntaxException e) {
            // The same 2048-character cap applies before the body is embedded in the message and
            // response body.
            if (responseJsonString.length() > MAX_RESPONSE_LOGGING_LENGTH)
                responseJsonString = responseJsonString.substring(0, MAX_RESPONSE_LOGGING_LENGTH);
            throw exceptionBuilder
                    .withMessage("Can not parse " + apiAction + " response to JSON Object. Response Content: " + responseJsonString)
                    .withCause(e)
                    .withType(ExceptionType.EXTERNAL_ENTITY_PARSEEXCEPTION)
                    .withResponseBody(responseJsonString)
                    .build();
        } catch (IOException e) {
            // An IO failure while reading the entity is classed INTERNAL_ENTITY_IOEXCEPTION,
            // although the message reuses the parse wording.
            throw exceptionBuilder
                    .withMessage("Can not parse " + apiAction + " response object from entity.")
                    .withCause(e)
                    .withType(ExceptionType.INTERNAL_ENTITY_IOEXCEPTION)
                    .build();
        }
    }

    /**
     * Picks the per-tenant timeout in milliseconds. An override of 5000 yields 5000; an override
     * of 0, -1 or null yields 60000.
     */
    private Integer getTimeoutMs(IContext context) {
        Integer timeoutOverride = settingsProvider.getIntSetting(SETTINGS_SERVICEPLATFORM_TIMEOUT_OVERRIDE, 0, context);
        log.debug("Timeout Override: {}", timeoutOverride);
        Integer timeout = (timeoutOverride != null && timeoutOverride > 0) ? timeoutOverride : DEFAULT_TIMEOUT_MILLISECONDS;
        log.debug("Timeout: {}", timeout);
        return timeout;
    }

    /**
     * A null or empty override falls back to DEFAULT_REGISTRATION_URL. A non-empty override such
     * as a staging host is used exactly as stored.
     */
    private String getRegistrationUrl(IContext context) {
        String registrationUrlOverride = settingsProvider.getSetting(SETTINGS_REGISTRATION_URL_OVERRIDE, context);
        log.debug("Registration URL Override: {}", registrationUrlOverride);
        String registrationURL = (registrationUrlOverride != null && !registrationUrlOverride.isEmpty()) ? registrationUrlOverride : DEFAULT_REGISTRATION_URL;
        log.debug("Registration URL: {}", registrationURL);
        return registrationURL;
    }

    /**
     * No fallback applies. The value is whatever registration saved from apiUrl, or null if it was
     * never set or was cleared to "" by clearXDRSettings.
     */
    private String getIdpUicUrl(IContext context) {
        String idpUicUrl = settingsProvider.getSetting(SETTINGS_IDP_UIC_URL, context);
        log.debug("IdP/UIC URL: {}", idpUicUrl);
        return idpUicUrl;
    }

    /**
     * Returns the PEM text saved at registration. After clearXDRSettings this is "", which the
     * parser must reject before any request is sent.
     */
    private String getClientCertPEM(IContext context) {
        return settingsProvider.getSetting(SETTINGS_CLIENT_CERTIFICATE, context);
    }

    /**
     * Returns the raw stored string. getState maps it to a state object, and the error messages
     * quote it.
     */
    private String getRegistrationState(IContext context) {
        String registrationState = settingsProvider.getSetting(SETTINGS_REGISTRATION_STATE, context);
        log.debug("Registration State: {}", registrationState);
        return registrationState;
    }

    /**
     * Fetch the DSM context for local operations
     */
    private IContext getContext(Integer tenantID) throws SQLException {
        // Returns null when no context provider is set, and callers tolerate a null context. A
        // provider SQLException is rewrapped with the tenant ID in its message and the original as
        // the cause.
        IContext context = null;
        if (dsmContextProvider != null) {
            try {
                context = dsmContextProvider.getContext(tenantID);
            } catch (SQLException e) {
                throw new SQLException("Can not get context from context provider for Tenant " + tenantID + ".", e);
            }
        }
        return context;
    }

    /**
     * Builds one "Name: value" line per header, in response order, including repeated headers. It
     * is used only for debug logging.
     */
    private String getHttpResponseHeaderString(HttpResponse response) {
        StringBuilder sb = new StringBuilder();
        Header[] headers = response.getAllHeaders();
        for (Header header : headers) {
            sb.append(header.getName() + ": " + header.getValue() + "\n");
        }
        return sb.toString();
    }

    /**
     * Returns the value of the first X-Trace-ID header, or null when the response has none.
     */
    private String getXTraceId(HttpResponse httpResponse) {
        return (httpResponse.getFirstHeader("X-Trace-ID") != null) ? httpResponse.getFirstHeader("X-Trace-ID").getValue() : null;
    }

    /**
     * Adds the elapsed milliseconds since startTime, or null when startTime is null, before
     * publishing.
     */
    private boolean publishUnregisterTelemetry(UnregisterTelemetryEvent.Builder telemetryBuilder, Instant startTime) {
        return dsTelemetry.publishTelemetryEvent(telemetryBuilder.withDuration(startTime == null ? null : Duration.between(startTime, Instant.now()).toMillis()));
    }

    @Override
    public IProvisionState getState(IContext context) {
        String stateValue = getRegistrationState(context);
        return getState(stateValue);
    }

    @Override
    public IProvisionState getState(String stateValue) {
        // StateData.of decides how each stored string, including unknown ones, maps to a state.
        // The state object it returns is what the checks and transitions above run against.
        return XDRProvisionState.StateData.of(stateValue).getStateObject();
    }
}

/*
 * Serves the XDR registration endpoints: create, list, describe and delete. Every entry point
 * follows the same order: it reads the caller's UserContext from the request, tags logging with
 * it, and rejects the call with 403 when the registration feature flag is off. It then builds a
 * provision handler and reads the current provisioning state, which decides what the call may do.
 * Only one registration, with ID 1, is ever exposed. Register responses and provisioning
 * exceptions are translated into HTTP-style API exceptions, and forced deletion tolerates remote
 * failures so that local settings are still cleared.
 */
package com.pelsavio.ds.api.base.xdrregistration.impl;

import com.dranotix.commoncore.util.StringUtilities;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.SystemEvent;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.pelsavio.ds.antimalware.AntiMalwarePluginConstants;
import com.pelsavio.ds.api.APIPlugin;
import com.pelsavio.ds.api.base.xdrregistration.contract.IXdrRegistrationAPI;
import com.pelsavio.ds.api.base.xdrregistration.objects.XdrRegistration;
import com.pelsavio.ds.api.base.xdrregistration.objects.XdrRegistrations;
import com.pelsavio.ds.api.exceptions.BadRequestException;
import com.pelsavio.ds.api.exceptions.ConflictException;
import com.pelsavio.ds.api.exceptions.ForbiddenException;
import com.pelsavio.ds.api.exceptions.NotFoundException;
import com.pelsavio.ds.api.exceptions.ServiceUnavailableException;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.DSMLog;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.xdr.provision.api.IProvisionHandler;
import com.pelsavio.ds.xdr.provision.api.IProvisionState;
import com.pelsavio.ds.xdr.provision.api.IProxyProvider;
import com.pelsavio.ds.xdr.provision.exception.ProvisionBaseException;
import com.pelsavio.ds.xdr.provision.exception.ValidationException;
import com.pelsavio.ds.xdr.provision.exception.XDRProvisionException;
import com.pelsavio.ds.xdr.provision.impl.XDRExternalAPIAction;
import com.pelsavio.ds.xdr.provision.impl.XDRProvisionAction;
import com.pelsavio.ds.xdr.provision.impl.XDRProvisionState;
import com.pelsavio.ds.xdr.provision.model.ProvisionResponseDataObject;
import com.pelsavio.ds.xdr.provision.model.ProvisionResponseObject;
import com.pelsavio.ds.xdr.provision.model.RegisterResponse;
import com.pelsavio.ds.xdr.provision.model.UnregisterResponse;
import com.pelsavio.manager.core.xdr.XDRComponentFactory;
import com.pelsavio.manager.core.xdr.XDRProvisionUtilities;

import java.io.InterruptedIOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds no instance state, so one instance can serve concurrent requests; each call rebuilds its
 * handler and state from the request's context.
 */
public class XdrRegistrationAPI implements IXdrRegistrationAPI {

    private static final Log log = LogFactory.getLog(XdrRegistrationAPI.class);
    /**
     * The one registration ID this API knows; every XdrRegistration it returns carries it, and
     * describe rejects any other ID.
     */
    private static final long DEFAULT_REGISTRATION_ID = 1L;

    /**
     * Succeeds only when the feature flag is on, the token is present, the state and license
     * preconditions hold and the remote response passes validateRegisterResponse. Only then is the
     * system event saved and a REGISTERED result with ID 1 returned.
     */
    @Override
    public XdrRegistration createXdrRegistration(HttpServletRequest request, XdrRegistration xdrRegistration)
            throws SQLException, XDRProvisionException {
        // All later lookups (feature flag, license, tenant, product IDs) are scoped by this
        // context.
        UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
        // Set before any check so that log lines written while validating this request are tagged
        // with the caller.
        DSMLog.setLogContext(context);

        if (!XDRProvisionUtilities.isXDRRegistrationFeatureEnabled(context)) {
            throw new ForbiddenException(new Resource(APIPlugin.NAMESPACE, "error.featureFlagDisabled"));
        }

        validateRegisterRequest(xdrRegistration);

        // getProxyProvider falls back to a direct connection when the configured proxy fails
        // validation, so registration can still proceed.
        IProvisionHandler xdrHandler = XDRComponentFactory.getProvisionHandler(getProxyProvider(context), context);

        IProvisionState state = xdrHandler.getState(context);
        // The state the REGISTER action would lead to, computed from the current state before any
        // remote call is made.
        IProvisionState nextState = state.handle(XDRProvisionAction.REGISTER);

        validateRegisterPreconditions(state, nextState, context);

        try {
            Date expirationDate = ManagerGlobals.getExpirationDateWithoutGracePeriod(AntiMalwarePluginConstants.LICENSE_SYSTEM_SECURITY, context);
            // Math.toIntExact throws ArithmeticException if the grace period does not fit in an
            // int.
            Integer gracePeriodDays = Math.toIntExact(ManagerGlobals.getGracePeriodDays(AntiMalwarePluginConstants.LICENSE_SYSTEM_SECURITY, context));
            String productId = XDRProvisionUtilities.getProductId(context);
            String productDeviceId = XDRProvisionUtilities.getProductDeviceId(context);
            // By default the manager URL prefix is reported as host, and ip stays null.
            String hostName = ManagerGlobals.getUrlPrefix();
            List<String> ip = null;
            // For "sds", report the load balancer (or manager) host name and the tenant name instead
            if (productId.equals("sds")) {
                hostName = Settings.loadT0SystemSettingFromT0AsString(SystemSettingEditable.systemLoadBalancerManagerHostname);
                // An empty setting means no load balancer is configured, so the manager's own host
                // name, formatted for appending a port, is used instead.
                if (hostName.isEmpty()) {
                    hostName = StringUtilities.getHostNameForPortConcat(ManagerGlobals.getManagerHostname());
                }
                // A one-element mutable list holding the tenant name, sent in the ip slot.
                ip = new ArrayList<>(Arrays.asList(context.getTenantInfo().getTenantName()));
            }
            // Both are sent as null on every registration.
            String apiKey = null;
            List<String> capability = null;

            RegisterResponse response =
                    xdrHandler.register(XDRProvisionUtilities.getTenantId(context), xdrRegistration.getRegistrationToken(), productId,
                            productDeviceId, XDRProvisionUtilities.getProductVersion(), XDRProvisionUtilities.RETENTION_PERIOD_DAYS,
                            expirationDate, gracePeriodDays, hostName, ip, apiKey, capability);

            // Throws for any response other than HTTP 200 with code 0, so the event below is
            // recorded only for a confirmed registration.
            validateRegisterResponse(response);

            SystemEventPeer.saveEventLogOnException(SystemEvent.Type.XDR_REGISTRATION_CREATED, SystemEvent.Type.XDR_REGISTRATION_CREATED.getDescriptionResource(), context);

            return new XdrRegistration().withId(DEFAULT_REGISTRATION_ID).withStatus(XdrRegistration.Status.REGISTERED);

        } catch (XDRProvisionException e) {

            // Logged before mapping so that the request body and status code are kept in the debug
            // log, even though the client receives only a generic message.
            logRegistrationException(e);

            switch (e.getType()) {
                case EXTERNAL_REGISTRATION_SERVICE:

                    // SocketTimeoutException is an InterruptedIOException, so a connect or read
                    // timeout yields the timeout message rather than the generic server error.
                    if (e.getCause() instanceof InterruptedIOException) {
                        throw new ServiceUnavailableException(
                                new Resource(AntiMalwarePluginConstants.NAMESPACE, "error.xdrConnectionTimeout"), e);
                    }

                    throw new ServiceUnavailableException(new Resource(AntiMalwarePluginConstants.NAMESPACE, "error.xdrServerError"), e);
                // A reply that could not be parsed or failed field validation is reported as a
                // server-side fault (503), not as the caller's error.
                case EXTERNAL_ENTITY_PARSEEXCEPTION:
                case EXTERNAL_VALIDATION_CODE:
                case EXTERNAL_VALIDATION_MESSAGE:
                case EXTERNAL_VALIDATION_DATA:
                case EXTERNAL_VALIDATION_DATA_CUSTOMERID:
                case EXTERNAL_VALIDATION_DATA_CLIENTCERTIFICATE:
                case EXTERNAL_VALIDATION_DATA_LOGRECEIVERURL:
                case EXTERNAL_VALIDATION_DATA_APIURL:
                    throw new ServiceUnavailableException(new Resource(AntiMalwarePluginConstants.NAMESPACE, "error.xdrServerError"), e);
                default:
                    // Any other provisioning failure type is rethrown unchanged.
                    throw e;
            }
        }
    }

    /**
     * Includes the request body only when the exception carries one.
     */
    private void logRegistrationException(XDRProvisionException e) {
        if (e.getRequestBody() != null) {
            log.debug("XDR Registration failed for " + e.getType().toString() + ". Request Body: " + e.getRequestBody()
                    + ". Status Code: " + e.getResponseStatusCode(), e);
        } else {
            log.debug("XDR Registration failed for " + e.getType().toString() + ". Status Code: " + e.getResponseStatusCode(), e);
        }
    }

    /**
     * When force is true, the message notes that deletion continues despite the failure.
     */
    private void logUnreigsterException(XDRProvisionException e, boolean force) {
        if (force) {
            log.debug("XDR Deregistration failed for " + e.getType().toString() + ". Status Code: " + e.getResponseStatusCode()
                    + ". Force deletion will continue.", e);
        } else {
            log.debug("XDR Deregistration failed for " + e.getType().toString() + ". Status Code: " + e.getResponseStatusCode(), e);
        }
    }

    /**
     * A ValidationException from the manager's proxy settings downgrades to DEFAULT_PROXY_PROVIDER
     * with a warning, while SQLException still propagates.
     */
    private IProxyProvider getProxyProvider(UserContext context) throws SQLException {
        IProxyProvider proxyProvider = null;
        try {
            proxyProvider = XDRComponentFactory.DSMProxyProvider.getInstance(context);
        } catch (ValidationException ex) {
            log.warn("Cannot initialize proxy. Direct connection is used.", ex);
            proxyProvider = IProxyProvider.DEFAULT_PROXY_PROVIDER;
        }
        return proxyProvider;
    }

    /**
     * A null or empty token gives a 400 with no message resource; a whitespace-only token passes
     * this check.
     */
    void validateRegisterRequest(XdrRegistration xdrRegistration) {
        if (xdrRegistration.getRegistrationToken() == null || xdrRegistration.getRegistrationToken().isEmpty()) {
            throw new BadRequestException();
        }
    }

    /**
     * The order matters: a FREEMIUM_NONE state yields 403 before the generic state check can turn
     * it into 400, and the license check runs only for states that allow registration.
     */
    void validateRegisterPreconditions(IProvisionState state, IProvisionState nextState, UserContext context) {

        if (XDRProvisionState.StateData.FREEMIUM_NONE.getValue().equals(state.getValue())) {
            log.debug("Registration is not allowed because the current state is " + state.getValue());
            throw new ForbiddenException();
        }

        if (!state.isValid(XDRExternalAPIAction.REGISTER)) {
            log.debug("Registration is invalid because the current state is " + state.getValue());
            throw new BadRequestException();
        }

        if (!ManagerGlobals.isLicensed(AntiMalwarePluginConstants.SENSOR, context)) {
            log.warn("The Activity Monitoring module is not licensed, can not do Trend Micro XDR registration.");
            throw new BadRequestException();
        }
    }

    /**
     * Checks run in order and the first match throws. For example, 401/4010000 with data code
     * "ExpiredToken" gives token expired, but 401 with any other data code falls through to the
     * generic 4xx failure. 400/6002 means already registered, 400/6020 means no add-on license,
     * and 200/0 passes.
     */
    void validateRegisterResponse(RegisterResponse response) {
        // The Optional chain turns a missing response, data object or data code into an empty
        // value instead of a NullPointerException, which is why it can run before the null checks
        // below.
        Optional<String> servicePlatformDataErrorCode =
                Optional.ofNullable(response.getResponse()).map(ProvisionResponseObject::getData).map(ProvisionResponseDataObject::getCode);

        // An HTTP code of -1 is treated the same as no response at all.
        if (response.getHttpCode() == null || response.getHttpCode() == -1 || response.getResponse() == null) {
            log.warn("XDR Registration failed without response entity.");

            throw new ServiceUnavailableException(new Resource(AntiMalwarePluginConstants.NAMESPACE, "error.xdrServerError"));
        }

        if (response.getResponse().getCode() == null) {
            log.debug("XDR Registration failed with HTTP status code " + response.getHttpCode().toString() + ", but error code is missing.");
            throw new ServiceUnavailableException(new Resource(AntiMalwarePluginConstants.NAMESPACE, "error.xdrServerError"));
        }

        if (response.getHttpCode() == 401 && response.getResponse().getCode() == 4010000 && servicePlatformDataErrorCode.isPresent()
                && "ExpiredToken".equals(servicePlatformDataErrorCode.get())) {
            log.debug("XDR Registration failed with HTTP status code 401 and error code " + response.getResponse().getCode()
                    + " with data error code " + servicePlatformDataErrorCode.get());

            throw new BadRequestException(new Resource(AntiMalwarePluginConstants.NAMESPACE, "error.xdrTokenExpired"));
        }

        // These two specific 400 codes are checked before the generic 4xx branch, which would
        // otherwise hide them.
        if (response.getHttpCode() == 400 && response.getResponse().getCode() == 6002) {
            logRegistrationAPIErrorCode(response);

            throw new BadRequestException(new Resource(AntiMalwarePluginConstants.NAMESPACE, "error.xdrTokenAlreadyRegistered"));
        }

        if (response.getHttpCode() == 400 && response.getResponse().getCode() == 6020) {
            logRegistrationAPIErrorCode(response);

            throw new BadRequestException(new Resource(AntiMalwarePluginConstants.NAMESPACE, "error.xdrNoAddonLicense"));
        }

        if (response.getHttpCode() >= 400 && response.getHttpCode() < 500) {
            logRegistrationAPIErrorCode(response);

            throw new BadRequestException(new Resource(AntiMalwarePluginConstants.NAMESPACE, "error.xdrRegistrationFailed"));
        }

        // Anything that is not exactly 200 with code 0 ends here, such as 500, 302, or 200 with a
        // non-zero code, and is reported as 503.
        if (!(response.getHttpCode() == 200 && response.getResponse().getCode() == 0)) {
            logRegistrationAPIErrorCode(response);

            throw new ServiceUnavailableException(new Resource(AntiMalwarePluginConstants.NAMESPACE, "error.xdrServerError"));
        }
    }

    /**
     * Called only after the null checks above have passed, so getResponse() is non-null here.
     */
    private void logRegistrationAPIErrorCode(RegisterResponse response) {
        log.debug("XDR Registration failed with HTTP status code " + response.getHttpCode() + " and error code "
                + response.getResponse().getCode());
    }

    /**
     * Returns either an empty list or a one-element list, depending on whether the state counts as
     * a registration.
     */
    @Override
    public XdrRegistrations listXdrRegistrations(HttpServletRequest request) throws SQLException {
        XdrRegistrations list = new XdrRegistrations();
        UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");

        DSMLog.setLogContext(context);

        if (!XDRProvisionUtilities.isXDRRegistrationFeatureEnabled(context)) {
            throw new ForbiddenException(new Resource(APIPlugin.NAMESPACE, "error.featureFlagDisabled"));
        }

        getXdrRegistration(context).ifPresent(list::add);
        return list;
    }

    @Override
    public XdrRegistration describeXdrRegistration(HttpServletRequest request, Long xdrRegistrationID)
            throws SQLException {
        UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
        DSMLog.setLogContext(context);

        if (!XDRProvisionUtilities.isXDRRegistrationFeatureEnabled(context)) {
            throw new ForbiddenException(new Resource(APIPlugin.NAMESPACE, "error.featureFlagDisabled"));
        }

        // The Long is unboxed, so this compares values; any ID other than 1 is 404 without
        // consulting the provisioning state.
        if (xdrRegistrationID != DEFAULT_REGISTRATION_ID) {
            throw new NotFoundException();
        }

        // ID 1 is also 404 when the state shows no registration.
        return getXdrRegistration(context).orElseThrow(NotFoundException::new);
    }

    /**
     * Shared by list and describe; NONE and FREEMIUM_NONE mean no registration exists, and every
     * other state is mapped to a status.
     */
    Optional<XdrRegistration> getXdrRegistration(UserContext context) throws SQLException {

        IProvisionHandler xdrHandler = XDRComponentFactory.getProvisionHandler(getProxyProvider(context), context);
        IProvisionState state = xdrHandler.getState(context);

        if (XDRProvisionState.StateData.FREEMIUM_NONE.getValue().equals(state.getValue())
                || XDRProvisionState.StateData.NONE.getValue().equals(state.getValue())) {
            return Optional.empty();
        }

        return Optional.of(new XdrRegistration().withId(DEFAULT_REGISTRATION_ID).withStatus(mapStringToStatus(state.getValue())));

    }

    /**
     * Deletion may call the remote unregister, then clears local XDR settings to the next state
     * and records an event. With force, remote failures are logged and the local cleanup still
     * happens.
     */
    @Override
    public void deleteXdrRegistration(HttpServletRequest request, Long xdrRegistrationID, Boolean force)
            throws SQLException, ProvisionBaseException {
        UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
        DSMLog.setLogContext(context);

        if (!XDRProvisionUtilities.isXDRRegistrationFeatureEnabled(context)) {
            throw new ForbiddenException(new Resource(APIPlugin.NAMESPACE, "error.featureFlagDisabled"));
        }

        IProvisionHandler xdrHandler = XDRComponentFactory.getProvisionHandler(getProxyProvider(context), context);
        IProvisionState state = xdrHandler.getState(context);

        if (log.isTraceEnabled()) {
            log.trace("XDR Deregistration started. xdrRegistrationID: " + xdrRegistrationID + " force: " + force + " state: " + state.getValue());
        }

        // Force selects FORCE_UNREGISTER, which is also the only action permitted on a
        // FREEMIUM_REGISTERED state.
        XDRProvisionAction action = force ? XDRProvisionAction.FORCE_UNREGISTER : XDRProvisionAction.UNREGISTER;

        // Checked before handle() so that a forbidden action never computes a transition.
        validateUnregisterPreconditions(state, action);

        IProvisionState nextState = state.handle(action);

        if (log.isTraceEnabled()) {
            log.trace("action: " + action + " nextState: " + nextState.getValue());
        }

        // When the action leaves the state unchanged, the call returns without a remote call,
        // settings change or event.
        if (!nextState.equals(state)) {
            // When the current state does not allow the external unregister call, the remote step
            // is skipped but local settings are still cleared below.
            if (!state.isValid(XDRExternalAPIAction.UNREGISTER)) {
                log.trace("XDR is not connected; skip the unregister call.");
            } else {

                try {
                    UnregisterResponse unregisterResponse =
                            xdrHandler.unregister(XDRProvisionUtilities.getTenantId(context), XDRProvisionUtilities.getProductId(context),
                                    XDRProvisionUtilities.getProductDeviceId(context));

                    validateUnregisterResponse(unregisterResponse, force);

                } catch (XDRProvisionException e) {
                    logUnreigsterException(e, force);

                    // Without force, a remote failure aborts with 409 before the settings are
                    // cleared; with force, execution falls through to the cleanup.
                    if (!force) {
                        throw new ConflictException(new Resource(AntiMalwarePluginConstants.NAMESPACE, "error.xdrServerError"), e);
                    }
                }
            }
            log.trace("clear XDR settings.");
            // Passes the next state's value so that the stored state becomes the transition's
            // target.
            xdrHandler.clearXDRSettings(context, nextState.getValue());
            SystemEventPeer.saveEventLogOnException(SystemEvent.Type.XDR_REGISTRATION_DELETED, SystemEvent.Type.XDR_REGISTRATION_DELETED.getDescriptionResource(), context);
        }

    }

    /**
     * Only plain UNREGISTER on FREEMIUM_REGISTERED is rejected; FORCE_UNREGISTER is allowed.
     */
    void validateUnregisterPreconditions(IProvisionState state, XDRProvisionAction action) {
        if (action.equals(XDRProvisionAction.UNREGISTER)
                && XDRProvisionState.StateData.FREEMIUM_REGISTERED.getValue().equals(state.getValue())) {
            throw new ForbiddenException();
        }
    }

    /**
     * The same three failure cases as registration, but all collapse into one outcome: a log line,
     * plus a 409 only when not forced. For example, HTTP 500 with code 3 logs "...status code 500
     * and error code 3.".
     */
    void validateUnregisterResponse(UnregisterResponse response, Boolean force) {
        boolean failed = false;
        String message = "";

        if (response.getHttpCode() == null || response.getHttpCode() == -1 || response.getResponse() == null) {
            failed = true;
            message = "XDR Deregistration failed without response entity.";
        } else if (response.getResponse().getCode() == null) {
            failed = true;
            message = "XDR Deregistration failed with HTTP status code " + response.getHttpCode().toString() + ", but error code is missing.";
        } else if (!(response.getHttpCode() == 200 && response.getResponse().getCode() == 0)) {
            failed = true;
            message = "XDR Deregistration failed with HTTP status code " + response.getHttpCode().toString() + " and error code "
                    + response.getResponse().getCode() + ".";
        }

        if (failed) {
            logUnsuccessfulUnregisterResponse(message, force);
            throwConflictExceptionIfNotForced(force);
        }
    }

    /**
     * A forced deletion returns normally here, so the caller goes on to clear settings.
     */
    private void throwConflictExceptionIfNotForced(Boolean force) {
        if (!force) {
            throw new ConflictException(new Resource(AntiMalwarePluginConstants.NAMESPACE, "error.xdrServerError"));
        }
    }

    /**
     * The message suffix is built only when debug logging is on.
     */
    private void logUnsuccessfulUnregisterResponse(String message, Boolean force) {
        if (log.isDebugEnabled()) {
            String extra = "";

            if (force) {
                extra = " Force deletion will continue.";
            }

            log.debug(message + extra);
        }
    }


    /**
     * FREEMIUM_REGISTERED and REGISTERED both map to REGISTERED, and any state not listed maps to
     * NONE.
     */
    private XdrRegistration.Status mapStringToStatus(String state) {
        XDRProvisionState.StateData stateData = XDRProvisionState.StateData.of(state);

        switch (stateData) {
            case FREEMIUM_REGISTERED:
            case REGISTERED:
                return XdrRegistration.Status.REGISTERED;
            case PENDING:
                return XdrRegistration.Status.PENDING;
            case FAILED:
                return XdrRegistration.Status.FAILED;
            case CERTIFICATE_EXPIRED:
                return XdrRegistration.Status.CERT_EXPIRED;
            case CONNECTOR_NOT_FOUND:
                return XdrRegistration.Status.CONNECTOR_NOT_FOUND;
            default:
                return XdrRegistration.Status.NONE;
        }
    }
}

/*
 * Talks to a container registry scanner's REST API over HTTP. It opens a session with stored
 * credentials, then uses the session token to register, ping, replace and delete a webhook for
 * completed scans, and to page through registries and their images. login must succeed first,
 * because every other request builds its Authorization header from the session field that login
 * sets; logout deletes that session on the server. Every request carries the same X-API-Version
 * header and goes through the inherited makeRequest. At debug level, each request is logged with
 * tokens masked in the request headers and response body. Non-success statuses go to
 * mapErrorStatusToException, except in logout, which only warns.
 */
package com.pelsavio.ds.containercontrol.registryscanner.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.db.Proxy;
import com.pelsavio.ds.containercontrol.ContainerControlPluginConstants;
import com.pelsavio.ds.containercontrol.db.RegistryScanner;
import com.pelsavio.ds.containercontrol.registryscanner.api.objects.RegistryScannerSession;
import com.pelsavio.ds.containercontrol.registryscanner.api.objects.SmartCheckCreateSessionRequest;
import com.pelsavio.ds.containercontrol.registryscanner.api.objects.SmartCheckCreateSessionResponse;
import com.pelsavio.ds.containercontrol.registryscanner.api.objects.SmartCheckRegistries;
import com.pelsavio.ds.containercontrol.registryscanner.api.objects.SmartCheckRegistry;
import com.pelsavio.ds.containercontrol.registryscanner.api.objects.SmartCheckRegistryImage;
import com.pelsavio.ds.containercontrol.registryscanner.api.objects.SmartCheckRegistryImages;
import com.pelsavio.ds.containercontrol.registryscanner.api.objects.SmartCheckWebhook;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNConnection;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.entity.EntityBuilder;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;

/**
 * The Client that interacts with Smart Check
 */

public class SmartCheckClient extends RegistryScannerClient {
    private static final Log log = LogFactory.getLog(SmartCheckClient.class);
    /**
     * The webhook subscribes to this single event type, so the scanner only calls back when a scan
     * finishes.
     */
    private static final SmartCheckWebhook.SmartCheckEventType[] LISTEN_EVENTS = {
            SmartCheckWebhook.SmartCheckEventType.SCAN_COMPLETED
    };
    private static final String AUTHORIZATION_HEADER = "Authorization";
    private static final String BEARER_HEADER = "Bearer";
    private static final String SMARTCHECK_SESSION_API = "/api/sessions";
    private static final String SMARTCHECK_WEBHOOK_API = "/api/webhooks";
    private static final String SMARTCHECK_REGISTRIES_API = "/api/registries";
    private static final String API_VERSION_HEADER = "X-API-Version";
    /**
     * Sent as the X-API-Version header on every request, including the unauthenticated login POST.
     */
    private static final String API_VERSION = "2018-05-01";
    /**
     * Display name given to every webhook this client registers.
     */
    private static final String WEBHOOK_NAME = "Deep Security Manager";

    /**
     * Holds the token and id of the current server session. Only login assigns it, and only after
     * the token is checked as non-blank. Every authenticated call and logout read it.
     */
    private SmartCheckCreateSessionResponse session;

    public SmartCheckClient(ILimitedContext limitedContext, Proxy cspiProxy, RegistryScanner registryScanner) {
        super(limitedContext, cspiProxy, registryScanner);
    }

    /**
     * Posts the user name and decrypted password as UTF-8 JSON to the sessions endpoint, with no
     * Authorization header because no token exists yet. A 2xx body is parsed into a session, and
     * that session replaces the stored one only after validateSuccessfullLogin passes. A rejected
     * or blank-token reply therefore leaves any previous session in place. Other statuses go to
     * mapErrorStatusToException.
     */
    @Override
    public void login() throws Exception {
        SmartCheckCreateSessionRequest loginRequest = new SmartCheckCreateSessionRequest(registryScanner.getScannerUser(), registryScanner.getDecryptedScannerPwd(context));
        ObjectMapper objectMapper = new ObjectMapper();
        String jsonRequest = objectMapper.writeValueAsString(loginRequest);
        EntityBuilder entityBuilder = EntityBuilder.create().setContentType(
                ContentType.create(ContentType.APPLICATION_JSON.getMimeType(), StandardCharsets.UTF_8)
        ).setText(jsonRequest);
        URI loginURL = getSessionURL(registryScanner.getScannerUri());
        HttpPost postRequest = new HttpPost(loginURL);
        postRequest.addHeader(API_VERSION_HEADER, API_VERSION);
        postRequest.setEntity(entityBuilder.build());

        RegistryScannerResponse scResponse = makeRequest(postRequest);
        if (log.isDebugEnabled()) {
            String requestHeaderStr = headersToString(postRequest.getAllHeaders());
            logResponseMessage(loginURL, requestHeaderStr, scResponse);
        }
        if (RegistryScannerServiceUnavailabeRetryStrategy.isSuccessfulRequest(scResponse.getStatusCode())) {
            SmartCheckCreateSessionResponse newSession = objectMapper.readValue(scResponse.getBodyStr(), SmartCheckCreateSessionResponse.class);
            validateSuccessfullLogin(newSession);
            this.session = newSession;
            return;
        }

        RegistryScannerServiceUnavailabeRetryStrategy.mapErrorStatusToException("login", scResponse);
    }

    /**
     * Builds the URI used to create a session, i.e. the sessions collection path with no id
     * segment.
     */
    private URI getSessionURL(String scannerURL) throws URISyntaxException, ValidationException{
        return getSessionURL(scannerURL, null);
    }

    /**
     * setPath replaces any path already in the scanner URI while keeping its scheme, host and
     * port. For example, a scanner URI with path /base and session id 42 becomes the same host
     * with path /api/sessions/42. A null id gives /api/sessions. A blank scanner URI raises a
     * ValidationException instead of building a relative URI.
     */
    private URI getSessionURL(String scannerURL, String sessionID) throws URISyntaxException, ValidationException{
        if (StringUtils.isNotBlank(scannerURL)) {
            URIBuilder builder = new URIBuilder(scannerURL);
            if (sessionID == null) {
                builder.setPath(SMARTCHECK_SESSION_API);
            } else {
                builder.setPath(String.format("%s/%s",SMARTCHECK_SESSION_API, sessionID));
            }
            return builder.build();
        } else {
            throw new ValidationException(new Resource(ContainerControlPluginConstants.NAMESPACE, "error.registryScannerUri.blank"));
        }
    }

    /**
     * Treats a 2xx reply with no body object or a blank token as a failed login. The error message
     * is formatted with the scanner URI.
     */
    private void validateSuccessfullLogin(SmartCheckCreateSessionResponse newSession) throws ValidationException {
        if (newSession == null || StringUtils.isBlank(newSession.getToken())) {
            throw new ValidationException(
                    new Resource(ContainerControlPluginConstants.NAMESPACE, "error.blankSmartCheckToken").setFormatObjects(new Object[] {registryScanner.getScannerUri()})
            );
        }
    }

    /**
     * Builds an active webhook that posts JSON for completed scans to webhookURL, signed with the
     * given secret. insecureSkipVerify is the inverse of enableCertificateCheck, so passing true
     * asks the scanner to verify the callback's certificate. The 2xx reply is parsed into the
     * webhook the scanner created, which carries its id. A parse failure is logged and rethrown as
     * a bare RuntimeException. If mapErrorStatusToException returns without throwing, the method
     * returns null.
     */
    @Override
    public SmartCheckWebhook registerWebhook(String webhookURL, String secret, boolean enableCertificateCheck) throws Exception {
        SmartCheckWebhook webhook = new SmartCheckWebhook();
        webhook.setHookUrl(webhookURL);
        webhook.setEvents(LISTEN_EVENTS);
        webhook.setName(WEBHOOK_NAME);
        webhook.setActive(true);
        webhook.setSecret(secret);
        webhook.setContentType(ContentType.APPLICATION_JSON.getMimeType());
        webhook.setInsecureSkipVerify(!enableCertificateCheck);

        ObjectMapper objectMapper = new ObjectMapper();
        String jsonRequest = objectMapper.writeValueAsString(webhook);
        EntityBuilder entityBuilder = EntityBuilder.create().setContentType(
                ContentType.create(ContentType.APPLICATION_JSON.getMimeType(), StandardCharsets.UTF_8)
        ).setText(jsonRequest);

        // The POST goes to the webhooks collection path, so no webhook id is involved when
        // creating one.
        URI createWebhookURL = getWebhookURL(registryScanner.getScannerUri()).build();
        HttpPost postRequest = new HttpPost(createWebhookURL);
        postRequest.addHeader(AUTHORIZATION_HEADER, getSmartCheckAuthorizationHeader());
        postRequest.addHeader(API_VERSION_HEADER, API_VERSION);
        postRequest.setEntity(entityBuilder.build());

        RegistryScannerResponse scResponse = makeRequest(postRequest);
        if (log.isDebugEnabled()) {
            String requestHeaderStr = headersToString(postRequest.getAllHeaders());
            logResponseMessage(createWebhookURL, requestHeaderStr, scResponse);
        }
        if (RegistryScannerServiceUnavailabeRetryStrategy.isSuccessfulRequest(scResponse.getStatusCode())) {
            try {
                return objectMapper.readValue(scResponse.getBodyStr(), SmartCheckWebhook.class);
            } catch (IOException e) {
                log.error("Error parsing Webhook registration result:", e);
                throw new RuntimeException();
            }
        } else {
            RegistryScannerServiceUnavailabeRetryStrategy.mapErrorStatusToException("registerWebhook", scResponse);
        }
        return null;
    }

    private URIBuilder getWebhookURL(String scannerURL) throws URISyntaxException, ValidationException {
        return getWebhookURLWithID(scannerURL, null, false);
    }

    /**
     * Chooses among three paths: a null id gives /api/webhooks, an id with forPing true gives
     * /api/webhooks/{id}/ping, and an id otherwise gives /api/webhooks/{id}. It returns the
     * builder rather than a URI so checkPermission can add a query parameter before building.
     */
    private URIBuilder getWebhookURLWithID(String scannerURL, String webhookId, boolean forPing) throws URISyntaxException, ValidationException {
        if (StringUtils.isNotBlank(scannerURL)) {
            URIBuilder builder = new URIBuilder(scannerURL);
            if (webhookId == null) {
                builder.setPath(SMARTCHECK_WEBHOOK_API);
            } else if (forPing) {
                builder.setPath(String.format("%s/%s/ping",SMARTCHECK_WEBHOOK_API, webhookId));
            } else{
                builder.setPath(String.format("%s/%s",SMARTCHECK_WEBHOOK_API, webhookId));
            }
            return builder;
        } else {
            throw new ValidationException(new Resource(ContainerControlPluginConstants.NAMESPACE, "error.registryScannerUri.blank"));
        }
    }

    /**
     * Formats the value as "Bearer " followed by the session token. login must have stored a
     * session first, since session is dereferenced directly and a null session throws
     * NullPointerException.
     */
    private String getSmartCheckAuthorizationHeader() {
        StringBuilder sb = new StringBuilder();
        sb.append(BEARER_HEADER).append(" ").append(session.getToken());
        return sb.toString();
    }

    /**
     * Posts to the ping path of the webhook id stored on the registry scanner. Any non-success
     * status is passed to mapErrorStatusToException; success returns nothing.
     */
    @Override
    public void pingWebhook() throws Exception {
        URI pingWebhookURI = getWebhookURLWithID(registryScanner.getScannerUri(), registryScanner.getWebhookID(), true).build();
        HttpPost postRequest = new HttpPost(pingWebhookURI);
        postRequest.addHeader(AUTHORIZATION_HEADER, getSmartCheckAuthorizationHeader());
        postRequest.addHeader(API_VERSION_HEADER, API_VERSION);

        RegistryScannerResponse scResponse = makeRequest(postRequest);
        if (log.isDebugEnabled()) {
            String requestHeaderStr = headersToString(postRequest.getAllHeaders());
            logResponseMessage(pingWebhookURI, requestHeaderStr, scResponse);
        }
        if (!RegistryScannerServiceUnavailabeRetryStrategy.isSuccessfulRequest(scResponse.getStatusCode())) {
            RegistryScannerServiceUnavailabeRetryStrategy.mapErrorStatusToException("pingWebhook", scResponse);
        }
    }

    /**
     * Follows cursor pagination. The first request has no cursor because "" fails the blank check
     * in getListRegistriesURL. Each parsed page is appended, and its next value becomes the cursor
     * for the following request. For example, page one returns next "c1", so the second request
     * adds cursor=c1; page two returns a null or empty next, so the loop ends. Parse errors are
     * logged and rethrown as the original IOException.
     */
    @Override
    public List<SmartCheckRegistry> getRegistries() throws URISyntaxException, ValidationException, RegistryScannerConnectionException, IOException {
        List<SmartCheckRegistry> registries = new ArrayList<>();
        String nextCursor = "";
        do {
            URI listRegistriesURL = getListRegistriesURL(registryScanner.getScannerUri(), nextCursor);
            HttpGet getRequest = new HttpGet(listRegistriesURL);
            getRequest.addHeader(AUTHORIZATION_HEADER, getSmartCheckAuthorizationHeader());
            getRequest.addHeader(API_VERSION_HEADER, API_VERSION);

            RegistryScannerResponse scResponse = makeRequest(getRequest);
            if (log.isDebugEnabled()) {
                String requestHeaderStr = headersToString(getRequest.getAllHeaders());
                logResponseMessage(listRegistriesURL, requestHeaderStr, scResponse);
            }
            ObjectMapper objectMapper = new ObjectMapper();
            if (RegistryScannerServiceUnavailabeRetryStrategy.isSuccessfulRequest(scResponse.getStatusCode())) {
                try {
                    SmartCheckRegistries registriesResponse = objectMapper.readValue(scResponse.getBodyStr(), SmartCheckRegistries.class);
                    // Arrays.asList wraps the page's registry array, so a page whose registries
                    // array is null would throw here rather than add nothing.
                    registries.addAll(Arrays.asList(registriesResponse.getRegistries()));
                    nextCursor = registriesResponse.getNext();
                } catch (IOException e) {
                    log.error("Error parsing list registries result");
                    throw e;
                }
            } else {
                RegistryScannerServiceUnavailabeRetryStrategy.mapErrorStatusToException("listRegistries", scResponse);
            }
        } while (!(nextCursor == null || nextCursor.isEmpty()));

        return registries;
    }

    /**
     * Lists every registry, then pages through each registry's images, keyed by image digest. An
     * image whose digest appears more than once, within or across registries, is kept only as the
     * last one seen, so the result holds one entry per digest in HashMap order.
     */
    @Override
    public List<SmartCheckRegistryImage> getImageScanResult() throws Exception {
        List<SmartCheckRegistry> registries = getRegistries();
        HashMap<String, SmartCheckRegistryImage> registryImagesMap = new HashMap<>();
        String nextCursor = "";
        for (SmartCheckRegistry registry : registries) {
            do {
                URI listRegistriesImagesURL = getListRegistryImagesURL(registryScanner.getScannerUri(), registry.getId(), nextCursor);
                HttpGet getRequest = new HttpGet(listRegistriesImagesURL);
                getRequest.addHeader(AUTHORIZATION_HEADER, getSmartCheckAuthorizationHeader());
                getRequest.addHeader(API_VERSION_HEADER, API_VERSION);
                RegistryScannerResponse scResponse = makeRequest(getRequest);
                if (log.isDebugEnabled()) {
                    String requestHeaderStr = headersToString(getRequest.getAllHeaders());
                    logResponseMessage(listRegistriesImagesURL, requestHeaderStr, scResponse);
                }
                ObjectMapper objectMapper = new ObjectMapper();
                if (RegistryScannerServiceUnavailabeRetryStrategy.isSuccessfulRequest(scResponse.getStatusCode())) {
                    try {
                        SmartCheckRegistryImages registryImageResponse = objectMapper.readValue(scResponse.getBodyStr(), SmartCheckRegistryImages.class);
                        Arrays.asList(registryImageResponse.getImages()).forEach(image -> {
                            // Map.put overwrites an earlier image with the same digest, which is
                            // what removes duplicates.
                            SmartCheckRegistryImage previousImage = registryImagesMap.put(image.getDigest(), image);
                        });
                        nextCursor = registryImageResponse.getNext();
                    } catch (IOException e) {
                        log.error("Error parsing list registry images result:", e);
                        // The parse failure is logged with its cause, and a RuntimeException with
                        // no message or cause is thrown.
                        throw new RuntimeException();
                    }
                } else {
                    RegistryScannerServiceUnavailabeRetryStrategy.mapErrorStatusToException("listRegistryImages", scResponse);
                }

            } while (!(nextCursor == null || nextCursor.isEmpty()));
        }
        // A fresh list copied from the map's values, so callers can modify it without affecting
        // the map.
        return new ArrayList(registryImagesMap.values());
    }

    /**
     * With a single argument, isNoneBlank behaves like isNotBlank, so the cursor parameter is
     * added only for a non-null, non-whitespace cursor. For example, "abc" gives
     * /api/registries?cursor=abc.
     */
    private URI getListRegistriesURL(String scannerURL, String nextCursor) throws URISyntaxException, ValidationException {
        if (StringUtils.isNotBlank(scannerURL)) {
            URIBuilder builder = new URIBuilder(scannerURL);
            builder.setPath(SMARTCHECK_REGISTRIES_API);
            if(org.apache.commons.lang3.StringUtils.isNoneBlank(nextCursor)) {
                builder.setParameter("cursor", nextCursor);
            }
            return builder.build();
        } else {
            throw new ValidationException(new Resource(ContainerControlPluginConstants.NAMESPACE, "error.registryScannerUri.blank"));
        }
    }
    /**
     * Produces /api/registries/{registryId}/images, with the same cursor rule as
     * getListRegistriesURL. The registry id is inserted into the path as given.
     */
    private URI getListRegistryImagesURL(String scannerURL, String registryId, String nextCursor) throws URISyntaxException, ValidationException {
        if (StringUtils.isNotBlank(scannerURL)) {
            URIBuilder builder = new URIBuilder(scannerURL);
            builder.setPath(String.format("%s/%s/images", SMARTCHECK_REGISTRIES_API, registryId));
            if(org.apache.commons.lang3.StringUtils.isNoneBlank(nextCursor)) {
                builder.setParameter("cursor", nextCursor);
            }
            return builder.build();
        } else {
            throw new ValidationException(new Resource(ContainerControlPluginConstants.NAMESPACE, "error.registryScannerUri.blank"));
        }
    }

    /**
     * Sends DELETE to /api/webhooks/{id}, using the webhook id stored on the registry scanner. A
     * non-success status goes to mapErrorStatusToException.
     */
    @Override
    public void unregisterWebhook() throws Exception {
        URI deleteWebhookURI = getWebhookURLWithID(registryScanner.getScannerUri(), registryScanner.getWebhookID(), false).build();
        HttpDelete deleteRequest = new HttpDelete(deleteWebhookURI);
        deleteRequest.addHeader(AUTHORIZATION_HEADER, getSmartCheckAuthorizationHeader());
        deleteRequest.addHeader(API_VERSION_HEADER, API_VERSION);

        RegistryScannerResponse scResponse = makeRequest(deleteRequest);
        if (log.isDebugEnabled()) {
            String requestHeaderStr = headersToString(deleteRequest.getAllHeaders());
            logResponseMessage(deleteWebhookURI, requestHeaderStr, scResponse);
        }
        if (!RegistryScannerServiceUnavailabeRetryStrategy.isSuccessfulRequest(scResponse.getStatusCode())) {
            RegistryScannerServiceUnavailabeRetryStrategy.mapErrorStatusToException("unregisterWebhook", scResponse);
        }
    }

    /**
     * Does nothing when no session exists or its token is blank. Otherwise it deletes
     * /api/sessions/{session id}. A failed delete is only logged as a warning, so logout never
     * throws for a bad status, and the session field is not cleared either way.
     */
    @Override
    public void logout() throws Exception {
        if (session == null
                || StringUtils.isBlank(session.getToken())) {
            // not logged in
            return;
        }
        URI logoutURL = getSessionURL(registryScanner.getScannerUri(), session.getId());
        HttpDelete deleteRequest = new HttpDelete(logoutURL);
        deleteRequest.addHeader(AUTHORIZATION_HEADER, getSmartCheckAuthorizationHeader());
        deleteRequest.addHeader(API_VERSION_HEADER, API_VERSION);
        RegistryScannerResponse scResponse = makeRequest(deleteRequest);
        if (log.isDebugEnabled()) {
            String requestHeaderStr = headersToString(deleteRequest.getAllHeaders());
            logResponseMessage(logoutURL, requestHeaderStr, scResponse);
        }
        if (!RegistryScannerServiceUnavailabeRetryStrategy.isSuccessfulRequest(scResponse.getStatusCode())) {
            log.warn(String.format("Failed to delete session, Http Status Code: %d", scResponse.getStatusCode()));
        }
    }

    /**
     * Reads the stored secret first, removes the current webhook, then registers a new one with
     * that secret. The new webhook's id is stored on the registry scanner and saved through the
     * given connection. The id is saved only after registration returns, so if registration
     * throws, the old, now-deleted id remains stored.
     */
    @Override
    public void updateWebhook(String webhookURL, boolean eanbleCertificateCheck, TNConnection connection) throws Exception {
        String secret = registryScanner.getDecryptedSecret(connection);
        unregisterWebhook();
        SmartCheckWebhook webhook = registerWebhook(webhookURL, secret, eanbleCertificateCheck);
        registryScanner.setWebhookID(webhook.getId());
        registryScanner.save(connection);
    }

    /**
     * Request headers and the response body pass through maskSecrets before logging; response
     * headers are logged as returned.
     */
    private void logResponseMessage(URI url, String requestHeader, RegistryScannerResponse responseObj) {
        log.debug("RegistryScanner request " + url.toString() + " :\n" +
                "Header : " + maskSecrets(requestHeader) + "\n" +
                "RegistryScanner Response: \n" +
                "Header : " + responseObj.getHeadersStr() + "\n" +
                "Body : " + maskSecrets(responseObj.getBodyStr()) + "\n" +
                "HttpStatusCode : " + responseObj.getStatusCode()
        );
    }

    // Hides bearer tokens and session tokens before they reach the log
    private static String maskSecrets(String text) {
        if (text == null) {
            return null;
        }
        // The first pattern turns "Authorization: Bearer abc.def" into "Authorization: Bearer
        // ****". The second keeps the key and opening quote of a JSON token field, so
        // {"token":"xyz"} becomes {"token":"****"}.
        return text.replaceAll("Bearer\\s+\\S+", "Bearer ****")
                .replaceAll("(\"token\"\\s*:\\s*\")[^\"]*", "$1****");
    }

    /**
     * Sends DELETE with dryrun=true to the stored webhook's path and uses the returned status as
     * the permission check. A non-success status is passed to mapErrorStatusToException, so a
     * successful return means the check passed.
     */
    @Override
    public void checkPermission() throws RegistryScannerConnectionException, URISyntaxException, ValidationException {
        URI uri = getWebhookURLWithID(registryScanner.getScannerUri(), registryScanner.getWebhookID(), false).addParameter("dryrun", "true").build();
        HttpDelete dryRunDeleteRequest = new HttpDelete(uri);
        dryRunDeleteRequest.addHeader(AUTHORIZATION_HEADER, getSmartCheckAuthorizationHeader());
        dryRunDeleteRequest.addHeader(API_VERSION_HEADER, API_VERSION);
        RegistryScannerResponse scResponse = makeRequest(dryRunDeleteRequest);
        if (log.isDebugEnabled()) {
            String requestHeaderStr = headersToString(dryRunDeleteRequest.getAllHeaders());
            logResponseMessage(uri, requestHeaderStr, scResponse);
        }
        if (!RegistryScannerServiceUnavailabeRetryStrategy.isSuccessfulRequest(scResponse.getStatusCode())) {
            RegistryScannerServiceUnavailabeRetryStrategy.mapErrorStatusToException("checkPermission", scResponse);
        }
    }

    /**
     * Copies the expiry, token, scanner URI and session id of the current session into a new
     * object. It returns empty only when login has never stored a session, and it does not check
     * whether the session has expired.
     */
    @Override
    public Optional<RegistryScannerSession> createSession() {
        if (session == null) return Optional.empty();
        return Optional.of(new RegistryScannerSession()
                .withExpires(session.getExpires())
                .withToken(session.getToken())
                .withUrl(registryScanner.getScannerUri())
                .withSessionId(session.getId())
        );
    }
}

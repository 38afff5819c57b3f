/*
 * Registers an agent for IoT messaging and reads back its IoT status. An agent is reached through
 * its comms transport with HTTP-style requests to /GetIoT and /SetIoT, and a registrar is reached
 * as an AWS Lambda function. In register, a JSON request is built from the agent's certificate and
 * GUIDs, the registrar is invoked, its "body" object is checked and turned into an AgentIoTConfig,
 * the caller's wait time is set on it, and it is posted to the agent. Registration failures come
 * back inside an IoTRegistrationResult instead of being thrown. One static Gson instance with
 * Instant adapters serves every request and response here.
 */
package com.pelsavio.ds.comms.iot;

import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.pelsavio.ds.comms.AgentIdentity;
import com.pelsavio.ds.comms.IAgentCommsTransport;
import com.pelsavio.ds.comms.gson.InstantDeserializer;
import com.pelsavio.ds.comms.gson.InstantSerializer;
import com.pelsavio.ds.comms.http.legacy.HttpRequest;
import com.pelsavio.ds.comms.http.legacy.HttpResponse;
import com.pelsavio.ds.comms.http.legacy.ProtocolException;
import com.pelsavio.ds.comms.iot.protocol.AgentIoTConfig;
import com.pelsavio.ds.comms.iot.protocol.AgentIoTRespPayload;
import com.pelsavio.ds.comms.ssl.CryptoUtil;
import com.pelsavio.ds.comms.ssl.NoAgentIdentityException;

import java.io.IOException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.core.SdkBytes;
import software.amazon.awssdk.services.lambda.model.InvokeRequest;
import software.amazon.awssdk.services.lambda.model.InvokeResponse;

/**
 * Utility methods for interacting with an agent with respect to IoT registration
 */
public class AgentIoTUtilities {

    private static final Logger logger = LoggerFactory.getLogger(AgentIoTUtilities.class);

    /**
     * Matched as a substring of the lowercased last error, so this text must stay all lowercase to
     * match at all.
     */
    private static final String IOT_WAITING_FOR_HB = "waiting for first hb";

    private static final String IOT_REGISTRAR_BODY = "body";
    /**
     * Each key must be present in the registrar's "body" object; if any is absent, registration
     * fails before the agent is contacted.
     */
    private static final String[] REQUIRED_IOT_REGISTRAR_FIELDS = { "dataEndpoint", "clientId", "tenantGuid" };

    /**
     * Both Instant adapters are registered, so this one shared instance can read and write Instant
     * fields in every payload handled here.
     */
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(Instant.class, new InstantDeserializer())
            .registerTypeAdapter(Instant.class, new InstantSerializer())
            .create();

    private AgentIoTUtilities() {
    }

    /**
     * Return true if a response is an error
     *
     * @param agentResp GetIoT response
     * @return true if the response reports an error other than waiting for the first heartbeat, false otherwise
     */
    public static boolean isError(AgentIoTRespPayload agentResp) {
        // getConnection() is used without a null check, so the payload must carry a connection;
        // for example "Waiting for first HB" yields false, while "TLS handshake failed" yields
        // true.
        String lastError = agentResp.getConnection().getLastError();
        if (Strings.isNullOrEmpty(lastError)) {
            return false;
        }

        return !lastError.toLowerCase().contains(IOT_WAITING_FOR_HB);
    }

    /**
     * Return true if a response is offline based on the configured threshold
     *
     * @param agentResp GetIoT response
     * @param offlineThresholdMs threshold at which a GetIoT response is deemed as offline
     * @return true if the response  is offline based on the configured threshold, false otherwise
     */
    public static boolean isOffline(AgentIoTRespPayload agentResp, int offlineThresholdMs) {
        // A connection marked online is never offline, and an offline one with no known
        // last-online date counts as offline at once.
        if (agentResp.getConnection().isOnline()) {
            return false;
        }

        Instant lastOnlineDate = agentResp.getConnection().getLastOnlineDate();
        if (lastOnlineDate == null) {
            return true;
        }

        // With a threshold of 60000 and a last-online time 90 s ago, now minus 60 s is after it,
        // so the result is true; at 30 s ago it is false, and an exact tie is false because
        // isAfter is strict.
        return Instant.now().minus(offlineThresholdMs, ChronoUnit.MILLIS)
                .isAfter(lastOnlineDate);
    }

    /**
     * Gets the status reported by the agent
     *
     * @param act AgentCommsTransport
     * @return agent status
     * @throws ProtocolException to the caller if GetIoT failed while talking to the agent
     */
    public static Optional<AgentIoTRespPayload> getStatus(IAgentCommsTransport act)
            throws ProtocolException {
        HttpRequest agentReq = new HttpRequest("GET", "/GetIoT", "HTTP/1.1");
        if (act.getHostAddress() != null) {
            agentReq.setParameter("host", act.getHostAddress());
        }
        // A ProtocolException from the transport propagates, but a non-success reply is treated as
        // an agent without IoT support and yields empty.
        HttpResponse getIoTResp = act.sendHttpRequest(agentReq);
        // Fetched only for logging and may be null.
        AgentIdentity ai = getAgentIdentity(act);
        if (!getIoTResp.isSuccessful()) {
            logger.trace("Agent is not IoT capable; agentIdentity={}", ai);
            return Optional.empty();
        }

        try {
            // Gson returns null for empty content; a syntax error is logged and also mapped to
            // empty, so callers cannot tell unparseable output from no support.
            AgentIoTRespPayload respPayload = GSON.fromJson(getIoTResp.getContent(), AgentIoTRespPayload.class);
            if (respPayload == null) {
                logger.warn("Empty agent response to GetIoT; agentIdentity={}", ai);
                return Optional.empty();
            }
            return Optional.of(respPayload);
        } catch (JsonSyntaxException e) {
            logger.warn("Unable to parse agent response to GetIoT; agentIdentity={}, resp={}", ai, getIoTResp);
        }
        return Optional.empty();
    }

    /**
     * Invoke the IoT registrar to generate an IoT configuration for an agent. Then send the
     * IoT configuration to the agent along with a configuration wait time specifying how long the
     * agent should wait for a configuration change.
     *
     * @param act AgentCommsTransport
     * @param iotConfig IoT configuration
     * @param hostGuid Host GUID
     * @param waitMS How long the agent should wait before deciding that there is no configuration change
     * @return IoT registration result
     */
    public static IoTRegistrationResult register(IAgentCommsTransport act,
            IoTConfiguration iotConfig, String hostGuid, int waitMS) {
        // Resolved before the try so that both success and failure results carry it, possibly
        // null.
        AgentIdentity ai = getAgentIdentity(act);
        // Declared outside the try so that a failure after the registrar call still reports the
        // configuration it returned; it stays null if the failure came earlier.
        AgentIoTConfig agentIoTConfig = null;
        try {
            String reqPayload = getIoTRegistrationRequestPayload(act, iotConfig, hostGuid);
            logger.trace("Invoking IoT registrar; agentIdentity={}", ai);
            agentIoTConfig = invokeIoTRegistrar(iotConfig, reqPayload);
            // Set after deserializing, so the caller's wait time is the value that reaches the
            // agent.
            agentIoTConfig.setWaitMS(waitMS);
            String agentIoTConfigJson = GSON.toJson(agentIoTConfig);
            logger.trace("Sending IoT configuration to agent; agentIdentity={}", ai);
            HttpResponse agentResponse = sendSetIoT(act, agentIoTConfigJson);
            logger.trace("Agent response to IoT configuration: {}; agentIdentity={}",
                    agentResponse.getResponseCode(), act.getAgentIdentity());
            if (!agentResponse.isSuccessful()) {
                throw new IoTRegistrationException("/SetIoT to agent returned statusCode: "
                        + agentResponse.getResponseCode());
            }
            return new IoTRegistrationResult(true, null, ai, agentIoTConfig);
        } catch (Exception e) {
            return new IoTRegistrationResult(false, e, ai, agentIoTConfig);
        }
    }

    /**
     * Re-sends an existing configuration to /SetIoT without calling the registrar, and reports
     * success or failure the same way register does, also logging the failure.
     */
    public static IoTRegistrationResult updateSensorWaitMS(IAgentCommsTransport act, AgentIoTConfig agentIoTConfig) {
        AgentIdentity ai = getAgentIdentity(act);
        try {
            String agentIoTConfigJson = GSON.toJson(agentIoTConfig);
            logger.trace("Sending IoT configuration (with updated waitMs) to agent; agentIdentity={}", ai);
            HttpResponse agentResponse = sendSetIoT(act, agentIoTConfigJson);
            logger.trace("Agent response to IoT configuration: {}; agentIdentity={}",
                    agentResponse.getResponseCode(), ai);
            if (!agentResponse.isSuccessful()) {
                throw new IoTRegistrationException("/SetIoT to agent returned statusCode: "
                        + agentResponse.getResponseCode());
            }
            return new IoTRegistrationResult(true, null, ai, agentIoTConfig);
        } catch (Exception e) {
            logger.warn("Failed to set new IoT Configuration on agent: ", e);
            return new IoTRegistrationResult(false, e, ai, agentIoTConfig);
        }
    }

    /**
     * Clear the IoT configuration (if any) in a running agent
     *
     * @param act AgentCommsTransport
     * @throws ProtocolException
     */
    public static void clearConfig(IAgentCommsTransport act) throws ProtocolException {
        AgentIdentity ai = getAgentIdentity(act);
        logger.trace("Clearing IoT config in agent; agentIdentity={}", ai);
        // An empty body is what clears the configuration; a non-success reply is only logged, so
        // the only failure a caller sees is a ProtocolException from the transport.
        HttpResponse agentResponse = sendSetIoT(act, "");
        if (!agentResponse.isSuccessful()) {
            logger.warn("Failed to clear IoT config in agent; httpErrorCode={}, agentIdentity={}",
                    agentResponse.getResponseCode(), ai);
        } else {
            logger.trace("Cleared IoT config in agent; agentIdentity={}", ai);
        }
    }

    /**
     * Shared by register, updateSensorWaitMS and clearConfig; the body is always labelled
     * application/json, even when it is empty.
     */
    private static HttpResponse sendSetIoT(IAgentCommsTransport act, String httpContent)
            throws ProtocolException {
        HttpRequest agentReq = new HttpRequest("POST", "/SetIoT", "HTTP/1.1");
        agentReq.setContent(httpContent, "application/json");
        if (act.getHostAddress() != null) {
            agentReq.setParameter("host", act.getHostAddress());
        }
        agentReq.addContentHeaders();
        return act.sendHttpRequest(agentReq);
    }

    private static AgentIoTConfig invokeIoTRegistrar(IoTConfiguration iotConfig, String reqPayload)
            throws IoTRegistrationException {
        // The invocation waits for the registrar's reply, and SDK exceptions are not caught here,
        // so they reach register's catch block.
        InvokeRequest invokeRequest =
                InvokeRequest.builder()
                        .functionName(iotConfig.getRegisterFunctionArn())
                        .payload(SdkBytes.fromUtf8String(reqPayload))
                        .build();
        InvokeResponse iotRegistrarResp = iotConfig.getLambdaClient().invoke(invokeRequest);
        String payload = getIoTRegistrarPayload(iotRegistrarResp);
        // Only the validated inner body is deserialized, not the outer envelope.
        return GSON.fromJson(payload, AgentIoTConfig.class);
    }

    private static String getIoTRegistrationRequestPayload(IAgentCommsTransport act,
            IoTConfiguration iotConfig, String hostGuid)
            throws IOException, NoAgentIdentityException {
        AgentIdentity ai = act.getAgentIdentity();
        // Falls back to the DSM GUID when the identity has no tenant GUID.
        String tenantGuid = (ai.getDSMFriendlyTenantGUID() == null) ?
                iotConfig.getDsmGuid() : ai.getDSMFriendlyTenantGUID();
        Map<String, String> iotRequestMap = new HashMap<>();
        // Only the first certificate of the chain is sent; an empty chain throws here, and
        // register turns that into a failed result.
        iotRequestMap.put("agentCert", CryptoUtil.encodeX509CertificateToPEM(
                ai.getCertificateChain()[0]));
        iotRequestMap.put("agentGuid", ai.getDSMFriendlyAgentGUID());
        iotRequestMap.put("tenantGuid", tenantGuid);
        iotRequestMap.put("dsmGuid", iotConfig.getDsmGuid());
        iotRequestMap.put("hostGuid", hostGuid);
        iotRequestMap.put("ccid", act.getHeartbeatID());
        // Default Gson omits null map values, so a null hostGuid or ccid is left out of the JSON
        // rather than sent as null.
        return GSON.toJson(iotRequestMap);
    }

    private static String getIoTRegistrarPayload(InvokeResponse iotRegistrarResp)
            throws IoTRegistrationException {
        // Either condition fails the call; for example a 200 status that carries a function error
        // still throws.
        if (iotRegistrarResp.functionError() != null
                || iotRegistrarResp.statusCode() != 200) {
            throw new IoTRegistrationException(iotRegistrarResp.functionError(),
                    iotRegistrarResp.statusCode());
        }
        String payload = iotRegistrarResp.payload().asUtf8String();
        JsonElement parsedPayload = JsonParser.parseString(payload);
        if (!parsedPayload.isJsonObject()) {
            throw new IoTRegistrationException("IoT registrar did not return a JSON object");
        }
        JsonObject jsonPayload = JsonParser.parseString(payload).getAsJsonObject();
        if (!jsonPayload.has(IOT_REGISTRAR_BODY)) {
            throw new IoTRegistrationException(String.join("", "No ", IOT_REGISTRAR_BODY,
                    " in IoT registrar response"));
        }
        // If "body" is not a JSON object, this throws IllegalStateException, which register also
        // catches.
        JsonObject jsonPayloadBody = jsonPayload.get(IOT_REGISTRAR_BODY).getAsJsonObject();
        for (String requiredField: REQUIRED_IOT_REGISTRAR_FIELDS) {
            // Only presence is checked, so a field holding JSON null still passes.
            if (!jsonPayloadBody.has(requiredField)) {
                throw new IoTRegistrationException(""
                        .concat("IoT registrar did not return required '")
                        .concat(requiredField)
                        .concat("' field."));
            }
        }
        // Returns the body re-serialized as a JSON string for deserializing into AgentIoTConfig.
        return jsonPayloadBody.toString();
    }

    /**
     * Turns a missing identity into null so that logging and results can proceed; every caller
     * here tolerates null.
     */
    private static AgentIdentity getAgentIdentity(IAgentCommsTransport act) {
        try {
            return act.getAgentIdentity();
        } catch (NoAgentIdentityException e) {
            logger.warn("Could not retrieve agent identity, using null", e);
            return null;
        }
    }
}

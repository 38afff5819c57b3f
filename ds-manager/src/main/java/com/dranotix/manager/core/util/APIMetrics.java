/*
 * Builds one JSON object per REST call and hands it to the DSTelemetry singleton as a
 * JsonTelemetryEvent under the API category, tagged with the tenant GUID. The two request helpers
 * supply the port and microservice-port values that callers pass to publish.
 */
package com.dranotix.manager.core.util;

import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.APIEvent;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.pelsavio.ds.dstelemetry.DSTelemetry;
import com.pelsavio.ds.dstelemetry.telemetryevents.JsonTelemetryEvent;

import javax.servlet.http.HttpServletRequest;

/**
 * Publishes one telemetry event (category API, name ApiCall) per call to the REST APIs: which API,
 * method, path, status, duration, how the caller authenticated and on which port.
 */
public class APIMetrics {

    public static final String EVENT_NAME = "ApiCall";

    /**
     * One mapper is shared by every call and is used only to create empty object nodes.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    private APIMetrics() {
    }

    public static void publish(String apiType, String method, String tenantGUID, String path, long durationMS, int status,
            APIEvent.AuthorizationType authorizationType, String userAgent, String expand, Integer responseItemCount,
            Boolean didAPIIgnoreItems, int port, boolean microservicePort, Boolean microserviceTenant) {
        ObjectNode json = mapper.createObjectNode();
        json.put("apiType", apiType);
        json.put("method", method);
        json.put("path", path);
        json.put("durationMS", durationMS);
        json.put("status", status);
        // A null authorization type is recorded as UNKNOWN's value, so this field is present in
        // every event.
        json.put("authorizationType", authorizationType == null ? APIEvent.AuthorizationType.UNKNOWN.getValue() : authorizationType.getValue());
        json.put("userAgent", userAgent);
        json.put("expand", expand);
        // These three optional fields are left out of the JSON entirely when null, whereas
        // userAgent and expand are put even when null and come out as JSON null.
        if (responseItemCount != null) {
            json.put("responseItemCount", responseItemCount);
        }
        if (didAPIIgnoreItems != null) {
            json.put("didAPIIgnoreItems", didAPIIgnoreItems);
        }
        json.put("port", port);
        json.put("microservicePort", microservicePort);
        if (microserviceTenant != null) {
            json.put("microserviceTenant", microserviceTenant);
        }
        // A null tenant GUID is sent as an empty string; the event is published on the calling
        // thread as soon as it is built.
        DSTelemetry.getInstance().publishTelemetryEvent(new JsonTelemetryEvent.Builder().withJsonString(json.toString())
                .withCategory(DSTelemetryUtils.Category.API).withName(EVENT_NAME).withTenantGuid(tenantGUID == null ? "" : tenantGUID));
    }

    /**
     * The port the request came in on.
     */
    public static int getRequestPort(HttpServletRequest request) {
        // Without a request the port is reported as 0.
        return request == null ? 0 : request.getLocalPort();
    }

    /**
     * Whether the request came in on the microservices' port.
     */
    public static boolean isMicroservicePort(HttpServletRequest request) {
        // A null request counts as not on the microservice port; otherwise the request's local
        // port must equal ManagerGlobals.getMicroservicePort() exactly.
        return request != null && request.getLocalPort() == ManagerGlobals.getMicroservicePort();
    }
}

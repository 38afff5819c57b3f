/*
 * Builds JAX-RS error responses and turns Jackson mapping failures into short client messages.
 * Every createResponse overload funnels into one of two core builders that take an int status and
 * a MediaType. One wraps a plain string in a GeneralError; the other sends an ErrorBodies entity
 * as given. Overloads taking HttpHeaders choose the media type from the client's Accept
 * preferences, and the rest use JSON. getMessage is independent of the response builders and only
 * formats text.
 */
package com.pelsavio.ds.api.utils;

import com.fasterxml.jackson.databind.JsonMappingException;
import com.pelsavio.ds.api.message.error.ErrorBodies;
import com.pelsavio.ds.api.message.error.GeneralError;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class ErrorMessageUtility {
    public static Response createResponse(Response.StatusType statusType, String errorMessageString, HttpHeaders headers) {
        return createResponse(statusType.getStatusCode(), errorMessageString, headers);
    }

    public static Response createResponse(Response.StatusType statusType, ErrorBodies errorBodies, HttpHeaders headers) {
        return createResponse(statusType.getStatusCode(), errorBodies, headers);
    }
    
    /**
     * Only the first acceptable type is consulted. For example, Accept "text/html,
     * application/xml" yields JSON because HTML comes first, while Accept "application/xml" yields
     * application/xml, and the error entity is then sent as that type.
     */
    private static MediaType getMediaTypeFromHeaders(HttpHeaders headers) {
        MediaType mediaType;
        List<MediaType> mediaTypes = headers.getAcceptableMediaTypes();
        // When the preferred media type is a wildcard (e.g. '*/*' or 'application/*') or HTML, reply with JSON
        MediaType preferred = mediaTypes.get(0);
        if (preferred.isWildcardType() || preferred.isWildcardSubtype()
                || preferred.isCompatible(MediaType.TEXT_HTML_TYPE)
                || preferred.isCompatible(MediaType.APPLICATION_XHTML_XML_TYPE)) {
            mediaType = MediaType.APPLICATION_JSON_TYPE;
        } else {
            mediaType = mediaTypes.get(0);
        }
        return mediaType;
    }

    public static Response createResponse(int status, String errorMessageString, HttpHeaders headers) {
        return createResponse (status, errorMessageString, getMediaTypeFromHeaders(headers));
    }

    public static Response createResponse(int status, ErrorBodies errorBodies, HttpHeaders headers) {
        return createResponse (status, errorBodies, getMediaTypeFromHeaders(headers));
    }

    public static Response createResponse(Response.StatusType statusType, String errorMessageString) {
        return createResponse(statusType.getStatusCode(), errorMessageString, MediaType.APPLICATION_JSON_TYPE);
    }

    public static Response createResponse(Response.StatusType statusType, ErrorBodies errorBodies) {
        return createResponse(statusType.getStatusCode(), errorBodies, MediaType.APPLICATION_JSON_TYPE);
    }

    public static Response createResponse(int status, String errorMessageString) {
        return createResponse(status, errorMessageString, MediaType.APPLICATION_JSON_TYPE);
    }

    public static Response createResponse(int status, ErrorBodies errorBodies) {
        return createResponse(status, errorBodies, MediaType.APPLICATION_JSON_TYPE);
    }
    
    public static Response createResponse(Response.StatusType statusType, String errorMessageString, MediaType mediaType) {
        return createResponse(statusType.getStatusCode(), errorMessageString, mediaType);
    }

    public static Response createResponse(Response.StatusType statusType, ErrorBodies errorBodies, MediaType mediaType) {
        return createResponse(statusType.getStatusCode(), errorBodies, mediaType);
    }

    public static Response createResponse(int status, String errorMessageString, MediaType mediaType) {
        // A null message becomes "" so the GeneralError always carries a string.
        if (errorMessageString == null) {
            errorMessageString = "";
        }
        GeneralError errorMessage = new GeneralError();
        errorMessage.setMessage(errorMessageString);
        return Response.status(status)
                .type(mediaType)
                .entity(errorMessage)
                .build();
    }

    public static Response createResponse(int status, ErrorBodies errorBodies, MediaType mediaType) {
        // The ErrorBodies object is sent as the entity unchanged, without the null handling the
        // string variant has.
        return Response.status(status).type(mediaType).entity(errorBodies).build();
    }
    
    /**
     * Captures the first double-quoted text, non-greedy; for a path reference such as Foo["name"]
     * it yields name.
     */
    private static Pattern fieldPattern = Pattern.compile("\"(.*?)\"");
    /**
     * Matches a dotted identifier with at least one dot, such as java.lang.Integer. An optional
     * opening delimiter is kept in group 1 and an optional closing one is consumed. Names without
     * a dot, or starting with a digit, do not match.
     */
    private static Pattern packageNames = Pattern.compile("([\\('`]?)([a-zA-Z][A-Za-z0-9_]*(?:\\.[A-Za-z0-9_]+)+)[\\)'`]?");

    public static String getMessage(JsonMappingException e) {
        // Only the first line of the message is used; getOriginalMessage gives the text without
        // Jackson's location details.
        String[] messages = e.getOriginalMessage().split("\n");
       
        String firstMessage = messages[0];
        
        String description = "";
        Matcher matcher = packageNames.matcher(firstMessage);
        StringBuffer sb = new StringBuffer();
        while(matcher.find()) {
            // Strip qualified class names, keeping only the leading delimiter
            String replacement = matcher.group(1);
            // Group 1 holds only '(', a single quote, a backtick or nothing, so it has no '$' or
            // '\' for appendReplacement to treat specially. For example, "type `java.lang.Integer`
            // from" becomes "type ` from".
            matcher.appendReplacement(sb, replacement);
        }
        matcher.appendTail(sb);

        description = sb.toString();
        // Removes this exact text, with two spaces. That text is what remains when an undelimited
        // dotted name between "disable " and " to allow" has been stripped.
        description = description.replace(": disable  to allow", "");

        String fieldName = "";
        matcher = fieldPattern.matcher(e.getPathReference());
        // Only the first quoted segment of the path becomes the field prefix; with no quoted
        // segment the message has no prefix.
        if (matcher.find()) {
            fieldName = matcher.group(1) + " - ";
        }

        String message = fieldName + description;
        
        // Ensures a trailing period, so "name - Bad value" becomes "name - Bad value." and an
        // empty result becomes just ".".
        if (!message.endsWith(".")) {
            message = message + ".";
        }
        
        return message;
    }
}

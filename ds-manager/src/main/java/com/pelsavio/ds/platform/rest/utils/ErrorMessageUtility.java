/*
 * Builds JAX-RS error responses whose entity is an ErrorMessage holding a text, and shortens
 * Jackson mapping errors into such a text. Every createResponse overload ends in the int-status,
 * MediaType form: Status variants pass getStatusCode, forms without a type use JSON, and the
 * HttpHeaders form picks the type from the client's Accept list. getMessage works only on the
 * exception's message string.
 */
package com.pelsavio.ds.platform.rest.utils;

import com.fasterxml.jackson.databind.JsonMappingException;
import com.pelsavio.ds.platform.rest.message.error.ErrorMessage;

import java.util.List;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class ErrorMessageUtility {

    public static Response createResponse(Response.Status httpStatus, String errorMessageString, HttpHeaders headers) {
        return createResponse(httpStatus.getStatusCode(), errorMessageString, headers);
    }

    /**
     * Only the first Accept entry is used, and a wildcard type or subtype, or HTML, falls back to
     * JSON. JAX-RS reports a missing Accept header as a single wildcard.
     */
    public static Response createResponse(int errorInHTTPCode, String errorMessageString, HttpHeaders headers) {
        List<MediaType> acceptableMediaTypes = headers.getAcceptableMediaTypes();
        MediaType mediaType;
        MediaType preferred = acceptableMediaTypes.get(0);
        if (preferred.isWildcardType() || preferred.isWildcardSubtype()
                || preferred.isCompatible(MediaType.TEXT_HTML_TYPE)
                || preferred.isCompatible(MediaType.APPLICATION_XHTML_XML_TYPE)) {
            // default media type
            mediaType = MediaType.APPLICATION_JSON_TYPE;
        } else {
            mediaType = acceptableMediaTypes.get(0);
        }
        return createResponse(errorInHTTPCode, errorMessageString, mediaType);
    }

    public static Response createResponse(Response.Status httpStatus, String errorMessageString) {
        return createResponse(httpStatus.getStatusCode(), errorMessageString, MediaType.APPLICATION_JSON_TYPE);
    }

    public static Response createResponse(int errorInHTTPCode, String errorMessageString) {
        return createResponse(errorInHTTPCode, errorMessageString, MediaType.APPLICATION_JSON_TYPE);
    }

    public static Response createResponse(Response.Status httpStatus, String errorMessageString, MediaType mediaType) {
        return createResponse(httpStatus.getStatusCode(), errorMessageString, mediaType);
    }

    public static Response createResponse(int errorInHTTPCode, String errorMessageString, MediaType mediaType) {
        // A null text becomes empty so the entity always carries a message value.
        if (errorMessageString == null) {
            errorMessageString = "";
        }
        ErrorMessage error = new ErrorMessage();
        error.setMessage(errorMessageString);
        // The status is a plain int, so codes not listed in Response.Status can be sent too.
        return Response.status(errorInHTTPCode).type(mediaType).entity(error).build();
    }

    public static String getMessage(JsonMappingException jme) {
        // Keeps the first line only and cuts from the first "(" (and the spaces before it) to the
        // end. For "Problem at [com.a.b.Item] (near x)" this leaves "Problem at [com.a.b.Item]".
        String output = jme.getMessage().split("\n", 2)[0].replaceAll(" *\\(.*", "");
        // Only the first "com." is shortened, and only when a "]" follows it: "com.a.b.Item"
        // becomes "Item", giving "Problem at [Item]", then "Problem at [Item]." after the period
        // step.
        int start = output.indexOf("com.");
        if (start != -1) {
            int end = output.indexOf("]", start);
            if (end != -1) {
                String s = output.substring(start, end);
                int lastdot = s.lastIndexOf(".");
                // Leaves a name ending in a dot alone, since cutting at that dot would leave
                // nothing.
                if (lastdot != -1 && lastdot < s.length() - 1) {
                    String pre = output.substring(0, start);
                    s = s.substring(lastdot + 1);
                    String post = output.substring(end);
                    output = pre + s + post;
                }
            }
        }
        // Ensures the text ends with exactly one added period when it has none.
        if (!output.endsWith(".")) {
            output += ".";
        }
        return output;
    }
}

/*
 * Builds HTTP 200 responses, either empty or carrying an Integer as text, where null becomes
 * "null".
 */
package com.pelsavio.ds.platform.rest.utils;

import javax.ws.rs.core.Response;

public class RestHelper {

    public static Response createSuccessResponse() {
        return Response.ok().build();
    }

    public static Response createSuccessResponse(Integer successOutput) {
        return Response.ok(String.valueOf(successOutput)).build();
    }

}

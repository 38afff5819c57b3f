/*
 * Tests the static helpers of HttpRequestParserUtil on agent requests, and HttpMessageConverter
 * turning the legacy HttpRequest into a Netty DefaultFullHttpRequest. The conversion test builds a
 * request with a body, a parameter and content headers, then checks that the method, URI, headers
 * and body bytes carry over.
 */
package com.pelsavio.ds.comms.http.legacy;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.HttpHeaderNames;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class HttpRequestParserUtilTest {

    @Test
    void onlyAgentCommandUrisBecomeTags() {
        // A single-segment path becomes the tag, with any query string dropped; a path of two
        // segments, or null, gives null.
        assertEquals("GetIoT", HttpRequestParserUtil.getUriTag("/GetIoT"));
        assertEquals("SetSecurityProfile", HttpRequestParserUtil.getUriTag("/SetSecurityProfile?x=1"));
        assertNull(HttpRequestParserUtil.getUriTag("/a/b"));
        assertNull(HttpRequestParserUtil.getUriTag(null));
    }

    @Test
    void eventTypeIsReadFromGetEventsMessages() {
        HttpRequest getEvents = new HttpRequest();
        // The event type comes from the type attribute of a GetEvents element. The same attribute
        // on any other element is ignored.
        getEvents.setContent("<Message><GetEvents lastEventID=\"5\" type=\"integrity\"/></Message>");
        assertEquals("integrity", HttpRequestParserUtil.getEventType(getEvents));

        HttpRequest other = new HttpRequest();
        other.setContent("<Message><GetEntitys type=\"x\"/></Message>");
        assertNull(HttpRequestParserUtil.getEventType(other));
    }

    @Test
    void conversionKeepsRequestLineHeadersAndBody() {
        HttpRequest request = new HttpRequest("POST", "/SetIoT", "HTTP/1.1");
        // The expected Content-Length of "7" is the UTF-8 byte count of {"a":1}. addContentHeaders
        // runs after the body and parameter are set.
        request.setContent("{\"a\":1}", "application/json");
        // A parameter set under the name host is expected back as the Netty header host.
        request.setParameter("host", "10.0.0.1");
        request.addContentHeaders();

        // The converted request holds a reference-counted content buffer. The finally block
        // releases it whether or not an assertion fails.
        DefaultFullHttpRequest netty = HttpMessageConverter.convertDranoTixRequestToNetty(request);
        try {
            assertEquals("POST", netty.method().name());
            assertEquals("/SetIoT", netty.uri());
            assertEquals("10.0.0.1", netty.headers().get("host"));
            assertEquals("application/json", netty.headers().get(HttpHeaderNames.CONTENT_TYPE));
            assertEquals("7", netty.headers().get(HttpHeaderNames.CONTENT_LENGTH));
            // Copies exactly the readable bytes, so the comparison covers the whole body and
            // nothing more.
            byte[] body = new byte[netty.content().readableBytes()];
            netty.content().readBytes(body);
            assertArrayEquals("{\"a\":1}".getBytes(StandardCharsets.UTF_8), body);
        } finally {
            netty.release();
        }
    }
}

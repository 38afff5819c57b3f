package com.pelsavio.ds.comms.http.legacy;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;

import java.util.Map;

/**
 * Converts the manager's {@link HttpRequest} to the Netty form written on agent channels.
 */
public final class HttpMessageConverter {

    private HttpMessageConverter() {
    }

    /**
     * The request line, every header parameter and the body are copied. The body length always
     * sets Content-Length, and the content type fills Content-Type when no parameter gave one.
     */
    public static DefaultFullHttpRequest convertDranoTixRequestToNetty(HttpRequest request) {
        byte[] content = request.getContentBytes();
        DefaultFullHttpRequest nettyRequest = new DefaultFullHttpRequest(
                HttpVersion.valueOf(request.getVersion()),
                HttpMethod.valueOf(request.getMethod()),
                request.getUrl(),
                Unpooled.wrappedBuffer(content));

        for (Map.Entry<String, String> parameter : request.getParameters().entrySet()) {
            if (parameter.getValue() != null) {
                nettyRequest.headers().set(parameter.getKey(), parameter.getValue());
            }
        }
        if (request.getContentType() != null && !nettyRequest.headers().contains(HttpHeaderNames.CONTENT_TYPE)) {
            nettyRequest.headers().set(HttpHeaderNames.CONTENT_TYPE, request.getContentType());
        }
        HttpUtil.setContentLength(nettyRequest, content.length);
        return nettyRequest;
    }
}

/*
 * Pairs an HTTP response with its body bytes in fields set once by the constructor; NO_RESULT is a
 * shared instance holding null for both.
 */
package com.pelsavio.ds.comms.nio;

import com.pelsavio.ds.comms.http.legacy.HttpResponse;

class ChannelWriteResult {
    protected static final ChannelWriteResult NO_RESULT = new ChannelWriteResult(null, null);

    private final HttpResponse httpResponse;
    private final byte[] httpContent;

    ChannelWriteResult(HttpResponse httpResponse, byte[] httpContent) {
        this.httpResponse = httpResponse;
        this.httpContent = httpContent;
    }

    HttpResponse getHttpResponse() {
        return httpResponse;
    }

    /**
     * Returns the stored array itself, so callers share its contents.
     */
    byte[] getHttpContent() {
        return httpContent;
    }
}
